package kd.fi.ict.mservice.formula.single.param;

import java.util.HashMap;
import java.util.Map;

/**
 * 一个末级科目编码及其一组核算维度值（flex -> 值）。
 */
public class DetailAcctParam {

    private final String acctNumber;

    private final Map<String, Object> assistGroup;

    /**
     * A null assist group is stored as an empty map, the same key QueryTask builds for rows of an
     * account without assists.
     */
    public DetailAcctParam(String acctNumber, Map<String, Object> assistGroup) {
        this.acctNumber = acctNumber;
        this.assistGroup = assistGroup == null ? new HashMap<>(0) : assistGroup;
    }

    public String getAcctNumber() {
        return acctNumber;
    }

    public Map<String, Object> getAssistGroup() {
        return assistGroup;
    }
}
