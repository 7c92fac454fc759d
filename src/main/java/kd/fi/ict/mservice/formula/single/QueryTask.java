/*
 * Fetches account amount data for a group of formulas and hands each returned row to the formulas
 * whose key it matches. Callers build a QueryTask with book, period and account-table ids, fill
 * its AcctQueryTaskParams through the add methods, then call query. query runs queryPuch, which
 * picks the amount columns from the requested puch and fetch types and builds the query parameter.
 * It then runs the amount query, joins auxiliary dimension data on the "hg" column and, in reclass
 * mode, regroups the rows. Each row is then matched once per registered flex-field combination
 * against formulasMap.
 */
package kd.fi.ict.mservice.formula.single;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.ict.enums.PuchType;
import kd.fi.ict.mservice.formula.common.facct.AcctFetchType;
import kd.fi.ict.mservice.formula.single.param.FormulaParam;
import kd.fi.ict.puchamt.AcctPuchAmtQueryExecutor;
import kd.fi.ict.puchamt.acct.AcctPuchAmtQueryParam;

public class QueryTask {
    private NumberTransID param;

    // key=a|o|c|h、value=rfs
    private Map<AcctKeyObject, Set<FormulaParam>> formulasMap;

    /**
     * Each inner set is one combination of flex fields; query builds one lookup key per
     * combination for every row.
     */
    private Set<Set<String>> valFlexsSet = new HashSet<>(64);

    private static final Log log = LogFactory.getLog(QueryTask.class);

    /**
     * Holds the query criteria that the add methods fill in; its inner class reaches back to this
     * same instance through QueryTask.this.taskParams.
     */
    private AcctQueryTaskParams taskParams = new AcctQueryTaskParams();

    public QueryTask(long bookTypeId, long startPeriodId, long endPeriodId, long accountTableId, Map<AcctKeyObject, Set<FormulaParam>> formulasMap,
                     NumberTransID param, Set<String> allFlexs) {
        this.taskParams.bookTypeId = bookTypeId;
        this.taskParams.accountTableId = accountTableId;
        this.taskParams.startPeriodId = startPeriodId;
        this.taskParams.endPeriodId = endPeriodId;
        this.formulasMap = formulasMap;
        this.param = param;
        this.taskParams.allFlexs = allFlexs;
    }

    public Map<AcctKeyObject, Set<FormulaParam>> getMap() {
        return formulasMap;
    }

    public void setMap(Map<AcctKeyObject, Set<FormulaParam>> table) {
        this.formulasMap = table;
    }

    public void addOrgIds(long orgId) {
        this.taskParams.orgIds.add(orgId);
    }

    public void addOpOrgIds(long opOrgId) {
        this.taskParams.opOrgIds.add(opOrgId);
    }

    public void addCurrencyIds(long currencyId) {
        this.taskParams.currencyIds.add(currencyId);
    }

    public void addAcctIds(String acctNumber) {
        this.taskParams.acctNumbers.add(acctNumber);
    }

    public void addLeafAcctIds(Set<Long> leafAccts) {
        this.taskParams.leafAcctIds.addAll(leafAccts);
    }

    public void addPuchType(PuchType puchType) {
        this.taskParams.puchTypes.add(puchType);
    }

    public void addFetchTypes(String fetchType) {
        this.taskParams.fetchTypes.add(fetchType);
    }

    /**
     * The combinations are merged by set equality, so adding the same flex combination twice
     * registers it only once.
     */
    public void addValFlexsSet(Set<Set<String>> valFlexsSet) {
        this.valFlexsSet.addAll(valFlexsSet);
    }

    /**
     * A single row can feed several formula sets, one for each flex combination whose key exists
     * in formulasMap; rows with no matching key are skipped.
     */
    public void query() {
        try (DataSet ds = queryPuch()) {
            // 给每一个任务赋值
            for (Row row : ds) {
                // 按核算项目拆分
                for (Set<String> assistSet : valFlexsSet) { // 按核算项目匹配指标
                    AcctKeyObject key = buildKeyByRow(row, assistSet, this.taskParams.isBaseCurrency());
                    Set<FormulaParam> ps = formulasMap.get(key);
                    if (null == ps) {
                        continue;
                    }
                    for (FormulaParam p : ps) {
                        p.addValue(row);
                    }
                }
            }
        }
    }

    /**
     * In base-currency mode the key's currency is fixed at 0, because getSelectFields leaves the
     * currency column out of the selection then.
     */
    private AcctKeyObject buildKeyByRow(Row row, Set<String> flexs, boolean isBaseCurrency) {
        Map<String, Object> assgrpMap = new HashMap<>(flexs.size());
        for (String flex : flexs) {
            assgrpMap.put(flex, row.get(flex));
        }

        long currencyId = isBaseCurrency ? 0L : row.getLong("currency");
        return new AcctKeyObject(row.getLong("org"), row.getLong("oporg"), currencyId, row.getString("account"), assgrpMap);
    }

    private DataSet queryPuch() {
        // 查余额
        Set<String> sumFileds = getSumFields();
        // buildQueryParam runs first and may replace acctNumbers through dealLeafAcctNumbers.
        AcctPuchAmtQueryParam queryParam = this.taskParams.buildQueryParam();
        // Must run before getSelectFields and balJoinAssist, which both read the reclass flag; it
        // needs at least one fetch type, otherwise the iterator throws NoSuchElementException.
        this.taskParams.setReClass();
        queryParam.setSelector(getSelectFields(sumFileds));
        DataSet balSet = AcctPuchAmtQueryExecutor.getInstance().getPuchAmt(queryParam);
        balSet = balJoinAssist(balSet, sumFileds, this.taskParams);
        return balSet;
    }

    /**
     * Collects the union of amount columns for every requested puch type, each resolved against
     * all fetch types under that type's prefix.
     */
    private Set<String> getSumFields() {
        Set<String> sumFileds = new HashSet<>();
        for (PuchType puchType : this.taskParams.puchTypes) {
            sumFileds.addAll(getSelFields(PuchType.getPrefix(puchType)));
        }
        return sumFileds;
    }

    /**
     * Resolves each fetch type to a calculator by key lookup. For fetch types in FETCHTYPE_CUR it
     * tries prefix+type first, then falls back to "C_L"+type in base currency or to "C_"+type in
     * the foreign-currency map. For other fetch types, with prefix "X" and type "Y" it tries "XY"
     * and then, in base currency, "XLY"; otherwise it tries "XY" in the foreign map. A type that
     * resolves to nothing adds no columns.
     */
    private Set<String> getSelFields(String prefix) {
        Set<String> sumFileds = new HashSet<>();
        Map<String, AcctFetchType.AmtCaluatorField> fetchjtypeFieldMap = AcctFetchType.getFetchTypeField();
        Map<String, AcctFetchType.AmtCaluatorField> fetchjtypeForFieldMap = AcctFetchType.getFetchTypeForField();
        for (String fetchType : this.taskParams.fetchTypes) {
            String curFeatch = prefix + fetchType;
            AcctFetchType.AmtCaluatorField formulaCalulator;
            if (AcctFetchType.FETCHTYPE_CUR.contains(fetchType)) {
                if (fetchjtypeFieldMap.containsKey(curFeatch)) {
                    formulaCalulator = fetchjtypeFieldMap.get(curFeatch);
                } else {
                    if (this.taskParams.isBaseCurrency()) {
                        formulaCalulator = fetchjtypeFieldMap.get("C_L" + fetchType);
                    } else {
                        formulaCalulator = fetchjtypeForFieldMap.get("C_" + fetchType);
                    }
                }
            } else if (fetchjtypeFieldMap.containsKey(curFeatch)) {
                formulaCalulator = fetchjtypeFieldMap.get(curFeatch);
            } else {
                if (this.taskParams.isBaseCurrency()) {
                    formulaCalulator = fetchjtypeFieldMap.get(prefix + "L" + fetchType);
                } else {
                    formulaCalulator = fetchjtypeForFieldMap.get(prefix + fetchType);
                }
            }
            if (Objects.nonNull(formulaCalulator)){
                sumFileds.addAll(formulaCalulator.getCalFields());
            }
        }
        return sumFileds;
    }

    /**
     * Set.toString yields "[org, account.number account, ...]", and the brackets are stripped to
     * give a comma-separated selector; column order follows HashSet iteration and is not fixed.
     */
    public String getSelectFields(Set<String> sumFileds) {
        // 组织字段
        Set<String> balFields = new HashSet<>();
        balFields.add("org");
        if (this.taskParams.opOrgIds.size() > 0) {
            balFields.add("oporg");
        }
        // 本位币时不查币别字段
        if (!this.taskParams.isBaseCurrency()) {
            balFields.add("currency");
        }
        balFields.add("account.number account");
        // The "hg" column is selected whenever there are flex fields or reclass is on, because
        // balJoinAssist joins on it.
        if (this.taskParams.isReClass() || this.taskParams.allFlexs.size() > 0) {
            balFields.add("assgrp hg");
        }

        balFields.addAll(sumFileds);
        String selFields = balFields.toString();
        // 去除头尾的中括号
        selFields = selFields.substring(1, selFields.length() - 1);
        if (DebugTrace.enable()) {
            log.info("QueryTask_queryBalance : selFields = " + selFields);
        }
        return selFields;
    }

    /**
     * Each flex with a dataset in param is left-joined on "hg", so amount rows without auxiliary
     * data are kept with empty flex columns.
     */
    private DataSet balJoinAssist(DataSet balSet, Set<String> sumFileds, final AcctQueryTaskParams taskParams) {
        // 关联核算维表

        Set<String> flexFields = new HashSet<>();
        for (String flex : taskParams.allFlexs) {
            if (null != param.getFlexToIDHgSet().get(flex)) {
                // Joins against a copy, so the shared dataset in param stays available for other
                // uses.
                DataSet assistSet = param.getFlexToIDHgSet().get(flex).copy();
                // Read inside the loop because each earlier join adds columns that the next select
                // must carry forward.
                List<String> balFields = getDataSetCols(balSet);
                flexFields.add(flex);
                List<String> assistList = getDataSetCols(assistSet);
                assistList.remove("hg");
                balSet = balSet.join(assistSet, JoinType.LEFT).on("hg", "hg")
                        .select(balFields.toArray(new String[]{}), assistList.toArray(new String[]{}))
                        .finish();
            }
        }
        // Groups by every remaining column except the amount columns and "hg", so rows that differ
        // only in "hg" are merged into one row with summed amounts. This happens only when at
        // least one flex was actually joined.
        if (taskParams.isReClass() && !flexFields.isEmpty()) {
            List<String> balFields = getDataSetCols(balSet);
            balFields.removeAll(sumFileds);
            balFields.remove("hg");
            GroupbyDataSet gDataSet = balSet.groupBy(balFields.toArray(new String[]{}));
            for (String sumField : sumFileds) {
                gDataSet.sum(sumField);
            }
            balSet = gDataSet.finish();
        }
        return balSet;
    }

    /**
     * Returns the column names in row-meta order.
     */
    public static List<String> getDataSetCols(DataSet ds) {
        RowMeta rowMeta = ds.getRowMeta();
        Field[] fields = rowMeta.getFields();
        List<String> list = new ArrayList<>(fields.length);
        for (Field field : fields) {
            list.add(field.getName());
        }
        return list;
    }

    /**
     * Inner class, so it can read the enclosing task's fields.
     */
    class AcctQueryTaskParams {
        private Set<Long> orgIds = new HashSet<>(8);
        private long bookTypeId;
        private long accountTableId;
        private Set<Long> opOrgIds = new HashSet<>(8);
        private Set<String> acctNumbers = new HashSet<>(128);
        private Set<Long> currencyIds = new HashSet<>(8);
        private long startPeriodId;
        private long endPeriodId;
        private Set<PuchType> puchTypes = new HashSet<>(3);
        private Set<String> fetchTypes = new HashSet<>(8);
        private boolean isReClass = false;
        private Set<String> allFlexs = new HashSet<>(8);
        private Set<Long> leafAcctIds = new HashSet<>(128);

        public AcctQueryTaskParams setOrgIds(Set<Long> orgIds) {
            this.orgIds = orgIds;
            return this;
        }

        public AcctQueryTaskParams setBookTypeId(long bookTypeId) {
            this.bookTypeId = bookTypeId;
            return this;
        }

        public AcctQueryTaskParams setAccountTableId(long accountTableId) {
            this.accountTableId = accountTableId;
            return this;
        }

        public AcctQueryTaskParams setEndPeriodId(long endPeriodId) {
            this.endPeriodId = endPeriodId;
            return this;
        }

        public boolean isReClass() {
            return isReClass;
        }

        public AcctQueryTaskParams setReClass() {
            // Only the first fetch type the set yields decides reclass mode.
            String fetchField = QueryTask.this.taskParams.fetchTypes.iterator().next();
            this.isReClass = AcctFetchType.getFetchTypeReclass().contains(fetchField);
            return this;
        }

        public boolean isBaseCurrency() {
            // A null currency set, or a first currency id of 0, means base currency; an empty set
            // throws NoSuchElementException.
            return this.currencyIds == null || this.currencyIds.iterator().next() == 0;
        }

        public AcctPuchAmtQueryParam.AcctParam getAcctParam() {
            AcctPuchAmtQueryParam.AcctParam acctParam = new AcctPuchAmtQueryParam.AcctParam();
            acctParam.setSpecialAccount(false);
            // When account numbers are given, the filter matches them by number and turns off
            // leaf-only amounts.
            if (this.acctNumbers != null && !this.acctNumbers.isEmpty()) {
                dealLeafAcctNumbers();
                acctParam.setOnlyLeafAcctAmt(false);
                acctParam.setAccountFilter(new QFilter("number", "in", this.acctNumbers));
            }
            if (!isBaseCurrency()) {
                acctParam.setCurrencyIds(this.currencyIds.toArray(new Long[0]));
            }
            return acctParam;
        }

        private void dealLeafAcctNumbers() {
            // With flex fields present, the caller's account numbers are discarded and replaced by
            // the database result. If leafAcctIds is empty, that result is an empty set.
            if (!this.allFlexs.isEmpty()) {
                Set<String> allAcctNumbers = getAcctMumbersByFlexFields();
                this.acctNumbers.clear();
                this.acctNumbers.addAll(allAcctNumbers);
            }
        }

        public Set<String> getAcctMumbersByFlexFields() {
            if (this.leafAcctIds.isEmpty()) {
                return new HashSet<>();
            }

            // Maps each flex field name to its auxiliary type id; getAcctMumbersByFlexFields later
            // uses the id for the matching join.
            DynamicObjectCollection acttypeColl = QueryServiceHelper.query("bd_asstacttype", "id,flexfield", new QFilter("flexfield", "in", this.allFlexs).toArray());

            Map<String, Long> typeMap = new HashMap<>();
            for (DynamicObject acttype : acttypeColl) {
                typeMap.put(acttype.getString("flexfield"), acttype.getLong("id"));
            }

            StringBuffer sql = new StringBuffer();
            sql.append("select a.fnumber from T_BD_Account a ");
            StringBuffer where = new StringBuffer();
            where.append(" WHERE a.faccounttableid = ? ");


            // Bind values follow placeholder order: account table id first, then one value per
            // leaf account id, then one type id per flex. The loop below appends joins and
            // conditions in the same flex order. For example, 2 leaf ids and 2 flexes give 5
            // values.
            List<Long> sp = new ArrayList<>(this.allFlexs.size());
            sp.add(QueryTask.this.taskParams.accountTableId);
            where.append(" AND a.fid in (");
            for (Long acctId : this.leafAcctIds) {
                where.append("?,");
                sp.add(acctId);
            }
            where = where.deleteCharAt(where.length() - 1);
            where.append(')');

            Set<String> acctNumbers = new HashSet<>(32);
            int i = 1;
            for (String s : this.allFlexs) {

                // One inner join per flex field, so an account is returned only when it carries
                // every requested auxiliary type.
                sql.append(" INNER JOIN T_BD_AccountAsstActItem a").append(i).append(" ON a.fid=a").append(i).append(".fid");

                where.append(" and a").append(i).append(".fasstactitemid = ? ");

                sp.add(typeMap.get(s));

                i++;
            }

            // Runs against the "gl" route; duplicate numbers collapse in the result set.
            try (DataSet dataSet = DB.queryDataSet("getAcctMumbersByFlexFields", DBRoute.of("gl"),
                    sql.append(where).toString(), sp.toArray())) {
                while (dataSet.hasNext()) {
                    acctNumbers.add(dataSet.next().getString("fnumber"));
                }
            }
            return acctNumbers;
        }

        public AcctPuchAmtQueryParam buildQueryParam() {
            AcctPuchAmtQueryParam queryParam = new AcctPuchAmtQueryParam();
            // Arrays are taken from the current sets; getAcctParam runs last and may change
            // acctNumbers as a side effect.
            queryParam.setOrgIds(this.orgIds.toArray(new Long[0]));
            queryParam.setBookTypeId(this.bookTypeId);
            queryParam.setOpOrgIds(this.opOrgIds.toArray(new Long[0]));
            queryParam.setAccountTableId(this.accountTableId);
            queryParam.setBeginPeriodId(this.startPeriodId);
            queryParam.setEndPeriodID(this.endPeriodId);
            queryParam.setAcctParam(getAcctParam());
            return queryParam;
        }
    }
}
