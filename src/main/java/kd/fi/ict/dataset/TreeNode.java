package kd.fi.ict.dataset;

import java.util.HashMap;
import java.util.Map;

/**
 * A node of a base-data tree: its id, parent id, master id, parent node and a bag of extra
 * properties (e.g. "number", "isleaf", "detailid").
 */
public class TreeNode {

    private final Long id;

    private Long parentId;

    private Long masterId;

    private TreeNode parent;

    private final Map<String, Object> propValues = new HashMap<>(8);

    public TreeNode(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Long getMasterId() {
        return masterId;
    }

    public void setMasterId(Long masterId) {
        this.masterId = masterId;
    }

    /**
     * A null parent marks the top of the loaded subtree.
     */
    public void setParent(TreeNode parent) {
        this.parent = parent;
    }

    public Object getPropValue(String key) {
        return propValues.get(key);
    }

    public void setPropValue(String key, Object value) {
        propValues.put(key, value);
    }
}
