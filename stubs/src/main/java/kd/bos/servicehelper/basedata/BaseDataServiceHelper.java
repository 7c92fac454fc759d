// Stands in for the host platform's base-data service. The org filter of an entity whose table has a use-org
// table (<table>_U: fdataid, fuseorgid) keeps globally shared rows (ctrlstrategy '5') and the rows assigned
// to the org; any other entity (or a blank one) gets a filter that keeps every row. Never null.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        QFilter all = new QFilter("id", "!=", null);
        if (entityName == null || entityName.trim().isEmpty() || !EntityMetadataCache.exists(entityName.trim())) {
            return all;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName.trim());
        String useTable = type.getAlias() + "_U";
        if (DB.queryDataSet(null, null, "SELECT COUNT(*) n FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = ?",
                new Object[]{useTable.toUpperCase()}).next().getLong("n") == 0) {
            return all;
        }
        List<Long> ids = new ArrayList<>();
        for (Row r : DB.queryDataSet(null, null, "SELECT fdataid FROM " + useTable + " WHERE fuseorgid = ?", new Object[]{orgId})) {
            ids.add(r.getLong("fdataid"));
        }
        QFilter assigned = new QFilter("id", "in", ids);
        return type.getProperty("ctrlstrategy") == null ? assigned : new QFilter("ctrlstrategy", "=", "5").or(assigned);
    }
}
