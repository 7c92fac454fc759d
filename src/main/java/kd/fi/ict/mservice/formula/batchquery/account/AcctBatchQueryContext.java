/*
 * Builds, once per batch of account float formulas, the lookup data that later evaluation reads.
 * It resolves each formula's account table, then the accounts the formula names, their direct
 * children and their leaf descendants. It also resolves the assist types, the ids behind assist
 * value numbers and ranges, and one hg result set per flex field. The constructor runs these steps
 * in a fixed order, because each step reads maps that earlier steps filled, including the org,
 * book type, period and account book maps of the parent context. Account loading reads account ids
 * per use org and account table by SQL, then loads the account objects in one call, then filters
 * them by each formula's period end date. All results are kept in fields that the getters return
 * as they are.
 */
package kd.fi.ict.mservice.formula.batchquery.account;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.google.common.collect.Table.Cell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.ict.accsys.AccSysUtil;
import kd.fi.ict.mservice.formula.batchquery.param.FloatQueryContext;
import kd.fi.ict.mservice.formula.common.FormulaCommon;
import kd.fi.ict.mservice.formula.common.utils.AcctUtil;
import kd.fi.ict.mservice.formula.common.utils.MakeBaseDateDetailHelper;

/**
 * Every init step reads maps from FloatQueryContext (org number to id, book type number to id,
 * formula key to period, account books, batch query param), so the super call must complete before
 * any of them run.
 */
public class AcctBatchQueryContext extends FloatQueryContext {

    /**
     * Assist valuetype for which both the value lookup and the range lookup add a group filter on
     * the assist's assistanttype.
     */
    private static final String AUXILIARY_DATA_TYPE = "2";
    /**
     * Assist valuetype whose value numbers serve as their own ids with no entity query; flex
     * fields of check items with this valuetype read hg from gl_assist_txt.
     */
    private static final String MANUAL_DIMENSION = "3";
    /**
     * Account fctrlstrategy value for accounts with no use-org rows; getAccountDynTable copies
     * them to every requested org.
     */
    private static final String CTRL_STRATEGY_GLOBAL_SHARE = "5";
    /**
     * Property path of the account table id on an account book object, used when no period account
     * table is found.
     */
    private static final String ACCOUNT_TABLE_ID = "accounttable.id";

    /**
     * Properties loaded per account from bd_accountview; the matching steps here read id, number,
     * startdate, enddate, longnumber, level and isleaf.
     */
    private static final String[] selectFields = {"id", "org.id", ACCOUNT_TABLE_ID, "number", "startdate", "enddate",
            "parent", "longnumber", "level", "isleaf", "dc"};

    private final Log log = LogFactory.getLog(AcctBatchQueryContext.class.getName());

    /**
     * Formula key to account number to the account object valid at that formula's period end; a
     * formula with no matched account has no entry.
     */
    private Map<String, Map<String, DynamicObject>> formulaToAccountsMap;
    /**
     * Formula key to account table id; it can hold 0, and formulas skipped in initAccountTable
     * have no key.
     */
    private Map<String, Long> accountTableIdMap;
    /**
     * Account id to masterid for each id gathered in initAllAcctFlexFields that bd_accountview
     * returned.
     */
    private Map<Long, Long> accountIdToMasterIdMap;
    /**
     * Account id to the ids of its direct children valid at the period end, or to a set holding
     * only itself when none were found.
     */
    private Map<Long, Set<Long>> directChildAccountMap;
    /**
     * Account id to the ids of the leaf accounts whose longnumber starts with its own, or to a set
     * holding only itself when none were found.
     */
    private Map<Long, Set<Long>> allDetailedAccountMap;
    /**
     * Assist number to its bd_asstacttype row with number, valuetype, assistanttype, valuesource
     * and flexfield; only rows with flexid 2 are loaded.
     */
    private Map<String, DynamicObject> assistMap;
    /**
     * Account id to the flex fields of its check items.
     */
    private Map<Long, Set<String>> accountIdToFlexFieldMap;
    /**
     * Flex field to the entity its hg rows are read from, either gl_assist_txt or gl_assist_bd.
     */
    private Map<String, String> flexFieldToAssistEntityMap;
    /**
     * Row key is org number and column key is assist number; the cell maps each value number to
     * the ids it resolves to.
     */
    private Table<String, String, Map<String, Set<Object>>> assistValueNumberToIdTable;
    /**
     * Row key is org number and column key is assist number; the cell maps each full range string,
     * brackets included, to the ids it covers.
     */
    private Table<String, String, Map<String, Set<Object>>> assistRangeValToIdTable;
    /**
     * Account id to account number; when an id appears in several cells, the first number seen is
     * kept.
     */
    private Map<Long, String> accountIdToNumberMap;
    /**
     * Flex field to the DataSet of hg rows that initHgByFlexField queried; the sets are stored
     * open.
     */
    private Map<String, DataSet> flexFieldToHgMap;
    /**
     * Reverse of the value table: org number and assist number, then value id to the value numbers
     * that resolve to it.
     */
    private Table<String, String, Map<Object, Set<String>>> assistValIdToNumTable;
    /**
     * standardMap and groupMap are caches handed to AcctUtil.queryAssistValByGroup;
     * queryAssistRangeValueId recreates both.
     */
    private Map<String, Long> standardMap;
    private Map<String, DataSet> groupMap;

    /**
     * Reordering these calls breaks lookups. initAccountMap needs accountTableIdMap and also fills
     * flexFieldToAssistEntityMap. initAssistValueId needs assistMap. initHgByFlexField needs
     * assistMap, both value-id tables and flexFieldToAssistEntityMap.
     */
    public AcctBatchQueryContext(FormulaCommon acctFormulaCommon, List<AcctFloatFormula> formulas) {
        super(acctFormulaCommon, formulas);
        initAccountTable(formulas);
        initAccountMap(formulas);
        initAssistMap(formulas);
        initAssistValueId(formulas);
        initHgByFlexField(formulas);
    }

    /**
     * Builds a UNION of two selects. The first returns accounts with status 'C' that have a
     * use-org row for one of the orgs. The second returns accounts with control strategy '5', with
     * 0 in the use-org column.
     */
    private static SqlBuilder getSqlBuilder(Collection<Long> orgIds,
        Collection<Long> accountTableIds) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT c.fid id, u.fuseorgid useorgid, c.faccounttableid accounttableid, "
            + "c.fctrlstrategy ctrlstrategy "
            + "FROM T_BD_ACCOUNT AS c LEFT JOIN T_BD_ACCOUNT_U AS u ON u.fdataid = c.fid WHERE");
        sql.append("c.fstatus='C'");
        // The account table filter is added only when ids are given; getAccountDynTable always
        // passes a non-empty collection.
        if (CollectionUtils.isNotEmpty(accountTableIds)) {
            sql.appendIn("AND c.faccounttableid", accountTableIds.toArray());
        }
        // orgIds must not be empty here; getAccountDynTable calls this only when it is non-empty.
        sql.append("AND").appendIn("u.fuseorgid", orgIds.toArray());
        // globally shared accounts have no use-org rows, so they are selected separately
        sql.append("UNION ")
            .append("SELECT c.fid id, 0 as fuseorgid, c.faccounttableid accounttableid, c.fctrlstrategy ctrlstrategy "
                + " FROM T_BD_ACCOUNT as c where c.fctrlstrategy = '5'");
        // The shared part is filtered only by account table, not by org or status; its rows are
        // spread across orgs by getAccountDynTable.
        if (CollectionUtils.isNotEmpty(accountTableIds)) {
            sql.appendIn("AND c.faccounttableid", accountTableIds.toArray());
        }
        return sql;
    }

    /**
     * Records one account table id per formula key, used as the column key when picking that
     * formula's accounts.
     */
    private void initAccountTable(List<AcctFloatFormula> formulas) {
        this.accountTableIdMap = new HashMap<>(8);
        for (AcctFloatFormula formula : formulas) {
            String orgNumber = formula.getOrgNumber();
            String bookTypeNumber = formula.getBootTypeNumber();
            Long orgId = getOrgNumberToIdMap().getOrDefault(orgNumber, 0L);
            Long bookTypeId = getBookTypeNumberToIdMap().getOrDefault(bookTypeNumber, 0L);
            DynamicObject period = getPeriodMap().get(formula.getfKey());

            // A formula with an unknown org, book type or period gets no entry, so
            // getAccountListFromTable returns an empty list for it and it matches no accounts.
            if (period == null || orgId == 0L || bookTypeId == 0L) {
                continue;
            }
            long periodId = period.getLong("id");
            // The account table in force for the period is tried first; 0 means none was found, so
            // the account book keyed by org number and book type number joined with '*' supplies
            // its own table.
            long acctTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
            if (acctTableId == 0L) {
                DynamicObject bookInfo = getAccountBookMap().get(orgNumber + "*" + bookTypeNumber);
                if (bookInfo != null) {
                    acctTableId = bookInfo.getLong(ACCOUNT_TABLE_ID);
                }
            }
            // 0 is stored as is when both lookups fail, and it is passed into the account query
            // together with the other ids.
            accountTableIdMap.put(formula.getfKey(), acctTableId);
        }
        log.info("AcctBatchQueryContext_initAccountTable accountTableIdMap:" + accountTableIdMap);
    }

    /**
     * The three matching steps share accountDynList: each one appends the accounts it matched, and
     * later steps read what earlier ones added.
     */
    private void initAccountMap(List<AcctFloatFormula> formulas) {
        long startTime = System.currentTimeMillis();
        // One query covers every org and account table of all formulas; each formula later picks
        // its own cell by org id and account table id.
        Table<Long, Long, List<DynamicObject>> accountDynTable = getAccountDynTable(getOrgNumberToIdMap().values(),
            accountTableIdMap.values(), selectFields);
        initAccountIdToNumber(accountDynTable);
        List<DynamicObject> accountDynList = new ArrayList<>(8);
        initCurrentAccount(formulas, accountDynTable, accountDynList);
        initDirectChildAccount(formulas, accountDynTable, accountDynList);
        initDetailedAccount(formulas, accountDynTable, accountDynList);
        // Runs after all three matching steps, so every collected account, including added
        // children and leaves, gets a self entry where it has no children or leaves.
        dealDetailAccount(accountDynList);
        // Must come after the child maps are filled, because it gathers account ids from
        // formulaToAccountsMap and from both child maps.
        initAllAcctFlexFields();
        long endTime = System.currentTimeMillis();
        log.info("init accounts cost time：" + (endTime - startTime));
    }

    /**
     * Merges the value numbers and range values of all formulas per org number and assist number,
     * so each distinct pair is resolved once.
     */
    private void initAssistValueId(List<AcctFloatFormula> formulas) {
        long startTime = System.currentTimeMillis();
        this.assistValueNumberToIdTable = HashBasedTable.create();
        this.assistRangeValToIdTable = HashBasedTable.create();
        Table<String, String, Set<String>> allAssistToValueNumberTable = HashBasedTable.create();
        Table<String, String, Set<String>> allAssistToRangeValueTable = HashBasedTable.create();

        for (AcctFloatFormula formula : formulas) {
            String orgNumber = formula.getOrgNumber();
            Map<String, List<String>> assistToValueNumberMap = formula.getAssistToValueNumberMap();
            for (Map.Entry<String, List<String>> assistToValueNumberEntry : assistToValueNumberMap.entrySet()) {
                String assistNumber = assistToValueNumberEntry.getKey();
                List<String> valueNumberList = assistToValueNumberEntry.getValue();
                // An empty or null list adds nothing, so a pair that has only empty lists never
                // reaches the lookups.
                if (CollectionUtils.isEmpty(valueNumberList)) {
                    continue;
                }
                // Example: formulas for org O1 and assist A with values [a, b] and [b, c] merge
                // into one cell holding {a, b, c}.
                if (allAssistToValueNumberTable.contains(orgNumber, assistNumber)) {
                    Set<String> allValueNumSet = allAssistToValueNumberTable.get(orgNumber, assistNumber);
                    allValueNumSet.addAll(valueNumberList);
                } else {
                    Set<String> allValueNumSet = new HashSet<>(valueNumberList);
                    allAssistToValueNumberTable.put(orgNumber, assistNumber, allValueNumSet);
                }
            }
            Map<String, List<String>> assistToRangeValueMap = formula.getAssistToRangeValueMap();
            for (Map.Entry<String, List<String>> assistToRangeValueEntry : assistToRangeValueMap.entrySet()) {
                String assistNumber = assistToRangeValueEntry.getKey();
                List<String> rangeValueList = assistToRangeValueEntry.getValue();
                if (CollectionUtils.isEmpty(rangeValueList)) {
                    continue;
                }
                if (allAssistToRangeValueTable.contains(orgNumber, assistNumber)) {
                    Set<String> allRangeValueSet = allAssistToRangeValueTable.get(orgNumber, assistNumber);
                    allRangeValueSet.addAll(rangeValueList);
                } else {
                    Set<String> allRangeValueSet = new HashSet<>(rangeValueList);
                    allAssistToRangeValueTable.put(orgNumber, assistNumber, allRangeValueSet);
                }
            }
        }

        // Both lookups read assistMap and fill the two value-id tables that initHgByFlexField
        // reads.
        queryAssistValueId(allAssistToValueNumberTable);
        queryAssistRangeValueId(allAssistToRangeValueTable);
        long endTime = System.currentTimeMillis();
        log.info("init assistValueId cost time：" + (endTime - startTime));
    }

    /**
     * Loads one bd_asstacttype row per assist number used by any formula, in a single query.
     */
    private void initAssistMap(List<AcctFloatFormula> formulas) {
        long startTime = System.currentTimeMillis();
        Set<String> allAssistNumberSet = new HashSet<>();
        for (AcctFloatFormula formula : formulas) {
            allAssistNumberSet.addAll(formula.getAllAssistNumber());
        }
        this.assistMap = new HashMap<>(allAssistNumberSet.size());
        QFilter numberQF = new QFilter("number", "in", allAssistNumberSet);
        // Only assist types with flexid 2 are kept; numbers without such a row get no entry in
        // assistMap, and every later step skips them.
        QFilter flexIdQF = new QFilter("flexid", "=", 2L);
        DynamicObjectCollection assistDyns = QueryServiceHelper
            .query("bd_asstacttype", "number, valuetype, assistanttype, valuesource, flexfield",
                new QFilter[] {numberQF, flexIdQF});
        // If several rows share a number, the last row read wins.
        for (DynamicObject assistDyn : assistDyns) {
            assistMap.put(assistDyn.getString("number"), assistDyn);
        }
        log.info("AcctBatchQueryContext_initAssistMap assistMap：" + assistMap);
        long endTime = System.currentTimeMillis();
        log.info("init assist cost time：" + (endTime - startTime));
    }

    /**
     * Fills assistValueNumberToIdTable with value number to ids for every merged pair. It also
     * fills assistValIdToNumTable with id to numbers for manual values and for the values listed
     * in the batch query's ref params.
     */
    private void queryAssistValueId(Table<String, String, Set<String>> allAssistToValueNumberTable) {
        this.assistValIdToNumTable = HashBasedTable.create();
        for (Cell<String, String, Set<String>> allAssistToValueNumberCell : allAssistToValueNumberTable.cellSet()) {
            String orgNumber = allAssistToValueNumberCell.getRowKey();
            long orgId = getOrgNumberToIdMap().getOrDefault(orgNumber, 0L);
            // Pairs whose org number has no id are skipped here; range values for such orgs are
            // still resolved, only without an org filter.
            if (orgId == 0L) {
                continue;
            }
            String assistNumber = allAssistToValueNumberCell.getColumnKey();
            DynamicObject assistDyn = assistMap.get(assistNumber);
            Set<String> valueNumberSet = allAssistToValueNumberCell.getValue();
            if (assistDyn == null) {
                continue;
            }
            // Manual values are their own ids: each number maps to a set holding only itself in
            // both tables, e.g. 'X' to {'X'}. No entity is queried, and the reverse entries cover
            // every number, not only the ref-param ones.
            if (MANUAL_DIMENSION.equals(assistDyn.getString("valuetype"))) {
                Map<String, Set<Object>> valueNumToIdMap = new HashMap<>(valueNumberSet.size());
                if (assistValueNumberToIdTable.contains(orgNumber, assistNumber)) {
                    valueNumToIdMap = assistValueNumberToIdTable.get(orgNumber, assistNumber);
                }
                Map<Object, Set<String>> valueIdToNumsMap = new HashMap<>(8);
                if (assistValIdToNumTable.contains(orgNumber, assistNumber)) {
                    valueIdToNumsMap = assistValIdToNumTable.get(orgNumber, assistNumber);
                }
                for (String valueNumber : valueNumberSet) {
                    valueNumToIdMap.put(valueNumber, new HashSet<>(Collections.singleton(valueNumber)));
                    valueIdToNumsMap.put(valueNumber, new HashSet<>(Collections.singleton(valueNumber)));
                }
                assistValueNumberToIdTable.put(orgNumber, assistNumber, valueNumToIdMap);
                assistValIdToNumTable.put(orgNumber, assistNumber, valueIdToNumsMap);
                continue;
            }
            // Other valuetypes are looked up in the entity named by valuesource, with the
            // platform's base data filter for that entity and org; valuetype 2 also adds a group
            // filter.
            String entityId = assistDyn.getString("valuesource");
            List<QFilter> filters = new ArrayList<>(8);
            if (entityId != null) {
                QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
                if (orgFilter != null) {
                    filters.add(orgFilter);
                }
            }
            if (AUXILIARY_DATA_TYPE.equals(assistDyn.get("valuetype"))) {
                QFilter groupFilter = new QFilter("group", "=", assistDyn.getLong("assistanttype"));
                filters.add(groupFilter);
            }
            MakeBaseDateDetailHelper detailHelper = new MakeBaseDateDetailHelper();
            // getDetailAssists returns value number to a set of ids; each set is copied into a new
            // set of Object so it fits the table's type.
            Map<String, Set<Long>> valueNumToIdsMap = detailHelper.getDetailAssists(entityId, valueNumberSet, filters);
            Map<String, Set<Object>> valNumToIdMap = new HashMap<>(8);
            if (assistValueNumberToIdTable.contains(orgNumber, assistNumber)) {
                valNumToIdMap = assistValueNumberToIdTable.get(orgNumber, assistNumber);
            }
            for (Entry<String, Set<Long>> valueNumToIdsEntry : valueNumToIdsMap.entrySet()) {
                valNumToIdMap.put(valueNumToIdsEntry.getKey(), new HashSet<>(valueNumToIdsEntry.getValue()));
            }
            assistValueNumberToIdTable.put(orgNumber, assistNumber, valNumToIdMap);

            Map<String, Object> floatValueNumberMap = getBatchQueryParam().getRefParamMap();
            // Only the values listed in the batch query's ref params for this assist number get
            // the id-to-number reverse entries. The entry is cast to List<String>; no ref params means none.
            List<String> assistValueNumList = floatValueNumberMap == null ? null : (List<String>) floatValueNumberMap.get(assistNumber);
            if (CollectionUtils.isEmpty(assistValueNumList)) {
                continue;
            }
            // Every id found for a requested number points back to that number, so one id collects
            // several numbers when several requested values resolve to it.
            for (String assistValueNumber : assistValueNumList) {
                Set<Long> valueIdSet = valueNumToIdsMap.get(assistValueNumber);
                if (CollectionUtils.isEmpty(valueIdSet)) {
                    continue;
                }
                Map<Object, Set<String>> valueIdToNumsMap = new HashMap<>(8);
                if (assistValIdToNumTable.contains(orgNumber, assistNumber)) {
                    valueIdToNumsMap = assistValIdToNumTable.get(orgNumber, assistNumber);
                }
                for (Long valueId : valueIdSet) {
                    Set<String> idToValueNumberSet = valueIdToNumsMap.computeIfAbsent(valueId, key -> new HashSet<>(8));
                    idToValueNumberSet.add(assistValueNumber);
                }
                assistValIdToNumTable.put(orgNumber, assistNumber, valueIdToNumsMap);
            }
        }
        log.info("AcctBatchQueryContext_queryAssistValueId assistValueNumberToIdTable："
            + assistValueNumberToIdTable);
        log.info("AcctBatchQueryContext_queryAssistValueId assistValIdToNumTable：" + assistValIdToNumTable);
    }

    /**
     * Fills assistRangeValToIdTable with, per org and assist, each range string mapped to the ids
     * it covers.
     */
    private void queryAssistRangeValueId(Table<String, String, Set<String>> allAssistToRangeValueTable) {
        // Both caches are created fresh here and then shared by every classified range in this
        // call, so a result fetched for one range value can serve later ones.
        standardMap = new HashMap<>(8);
        groupMap = new HashMap<>(8);

        MakeBaseDateDetailHelper detailHelper = new MakeBaseDateDetailHelper();
        for (Cell<String, String, Set<String>> allAssistToRangeValueCell : allAssistToRangeValueTable.cellSet()) {
            String orgNumber = allAssistToRangeValueCell.getRowKey();
            long orgId = getOrgNumberToIdMap().getOrDefault(orgNumber, 0L);
            String assistNumber = allAssistToRangeValueCell.getColumnKey();
            DynamicObject assistDyn = assistMap.get(assistNumber);
            Set<String> assistRangeValueSet = allAssistToRangeValueCell.getValue();
            if (assistDyn == null) {
                continue;
            }
            String entityId = assistDyn.getString("valuesource");
            // With no valuesource the range is not looked up. Its inner text is split on commas
            // and each piece is kept as an id string, so "[a,b]" maps to {"a","b"}. A value
            // shorter than two characters makes substring throw.
            if (StringUtils.isBlank(entityId)) {
                Map<String, Set<Object>> rangeValueIdMap = new HashMap<>(8);
                if (assistRangeValToIdTable.contains(orgNumber, assistNumber)) {
                    rangeValueIdMap = assistRangeValToIdTable.get(orgNumber, assistNumber);
                }
                for (String rangeValueNum : assistRangeValueSet) {
                    String rangeValue = rangeValueNum.substring(1, rangeValueNum.length() - 1);
                    Set<Object> rangeValueIdSet = rangeValueIdMap.computeIfAbsent(rangeValueNum, key -> new HashSet<>());
                    rangeValueIdSet.addAll(Arrays.asList(rangeValue.split(",")));
                }
                assistRangeValToIdTable.put(orgNumber, assistNumber, rangeValueIdMap);
                continue;
            }
            List<QFilter> filters = new ArrayList<>(8);
            // An org with no id still proceeds here, just without the org filter.
            if (orgId != 0L) {
                QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
                if (orgFilter != null) {
                    filters.add(orgFilter);
                }
            }
            if (AUXILIARY_DATA_TYPE.equals(assistDyn.get("valuetype"))) {
                QFilter groupFilter = new QFilter("group", "=", assistDyn.getLong("assistanttype"));
                filters.add(groupFilter);
            }

            Map<String, Set<Object>> rangeValNumToIdMap = new HashMap<>(8);
            if (assistRangeValToIdTable.contains(orgNumber, assistNumber)) {
                rangeValNumToIdMap = assistRangeValToIdTable.get(orgNumber, assistNumber);
            }
            for (String rangeValueNum : assistRangeValueSet) {
                // A value containing '#' goes to the group query, which receives none of the
                // filters built above. Any other value is read as a continuous number range and
                // queried with those filters.
                boolean isClassify = rangeValueNum.contains("#");
                DataSet assistDataSet = null;
                if (isClassify) {
                    assistDataSet = AcctUtil.queryAssistValByGroup(rangeValueNum, entityId, standardMap, groupMap);
                } else {
                    String rangeValue = rangeValueNum.substring(1, rangeValueNum.length() - 1);
                    String[] continueValNum = rangeValue.split(",");
                    assistDataSet = AcctUtil.queryContinueNumber(Arrays.asList(continueValNum), filters, "masterid",
                        entityId);
                }
                // Ids are read from the masterid column of either result; a null result leaves the
                // set empty.
                Set<Object> rangeValueIdSet = new HashSet<>(8);
                if (assistDataSet != null) {
                    for (Row assist : assistDataSet) {
                        rangeValueIdSet.add(assist.getLong("masterid"));
                    }
                    // A classified set stays open in groupMap for later range values.
                    if (!isClassify) {
                        assistDataSet.close();
                    }
                }
                Set<Object> allRangeValIdSet = new HashSet<>(8);
                if (CollectionUtils.isNotEmpty(rangeValueIdSet)) {
                    allRangeValIdSet.addAll(rangeValueIdSet);
                }
                // When the entity has a parent, the ids that getDetailAssisttContinueNumbers
                // returns for the matched ids are added as well.
                if (detailHelper.hasParent(entityId)) {
                    Set<Object> detailAssistIdSet = detailHelper
                        .getDetailAssisttContinueNumbers(entityId, rangeValueIdSet, filters);
                    allRangeValIdSet.addAll(detailAssistIdSet);
                }
                // Each range is stored under its full original string, brackets included, which is
                // the key initHgByFlexField uses to read it back.
                rangeValNumToIdMap.put(rangeValueNum, allRangeValIdSet);
            }
            assistRangeValToIdTable.put(orgNumber, assistNumber, rangeValNumToIdMap);
        }
    }

    /**
     * Ensures every collected account has a non-empty set in both child maps. For example, account
     * 101 with nothing found under it ends as 101 to {101} in each map, so a lookup for any
     * collected account yields at least that account.
     */
    private void dealDetailAccount(List<DynamicObject> accountDynList) {
        Set<Long> allAccountIdSet = new HashSet<>(8);
        accountDynList.forEach(accountDyn -> {
            // List entries can be null where the account load returned no object for an id.
            if (accountDyn != null) {
                allAccountIdSet.add(accountDyn.getLong("id"));
            }
        });
        for (Long accountId : allAccountIdSet) {
            // Accounts that already have children or leaves keep their sets unchanged; only empty
            // sets receive the account itself.
            Set<Long> directChildAccountIdSet = directChildAccountMap.computeIfAbsent(accountId, key -> new HashSet<>());
            if (directChildAccountIdSet.isEmpty()) {
                directChildAccountIdSet.add(accountId);
            }
            Set<Long> detailedAccountIdSet = allDetailedAccountMap.computeIfAbsent(accountId, key -> new HashSet<>());
            if (detailedAccountIdSet.isEmpty()) {
                detailedAccountIdSet.add(accountId);
            }
        }
        log.info("AcctBatchQueryContext_dealDetailAccount directChildAccountMap：" + directChildAccountMap);
        log.info("AcctBatchQueryContext_dealDetailAccount allDetailedAccountMap：" + allDetailedAccountMap);
    }

    /**
     * Gathers every account id known so far: formula accounts plus the keys and members of both
     * child maps. It reads their masterid and the flex field and value type of their check items
     * in one query.
     */
    private void initAllAcctFlexFields() {
        this.accountIdToMasterIdMap = new HashMap<>(8);
        this.accountIdToFlexFieldMap = new HashMap<>(8);
        this.flexFieldToAssistEntityMap = new HashMap<>(8);
        Set<Long> allAccountIdSet = new HashSet<>(8);
        for (Entry<String, Map<String, DynamicObject>> accountMapEntry : formulaToAccountsMap.entrySet()) {
            Map<String, DynamicObject> accountMap = accountMapEntry.getValue();
            Collection<DynamicObject> accounts = accountMap.values();
            for (DynamicObject account : accounts) {
                if (account != null) {
                    allAccountIdSet.add(account.getLong("id"));
                }
            }
        }
        for (Entry<Long, Set<Long>> directChildAccountEntry : directChildAccountMap.entrySet()) {
            allAccountIdSet.add(directChildAccountEntry.getKey());
            allAccountIdSet.addAll(directChildAccountEntry.getValue());
        }
        for (Entry<Long, Set<Long>> detailedAccountEntry : allDetailedAccountMap.entrySet()) {
            allAccountIdSet.add(detailedAccountEntry.getKey());
            allAccountIdSet.addAll(detailedAccountEntry.getValue());
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview",
            "id, number, masterid, checkitementry.asstactitem.flexfield flexfield, checkitementry.asstactitem.valuetype valuetype",
            new QFilter[] {new QFilter("id", "in", allAccountIdSet)}, null);
        // Rows for the same account put the same masterid again and add their flex fields to one
        // set.
        for (Row row : dataSet) {
            long accountId = row.getLong("id");
            long masterId = row.getLong("masterid");
            this.accountIdToMasterIdMap.put(accountId, masterId);

            String flexField = row.getString("flexfield");
            Set<String> flexFieldSet = accountIdToFlexFieldMap.computeIfAbsent(accountId, key -> new HashSet<>());
            flexFieldSet.add(flexField);

            String valueType = row.getString("valuetype");
            // Flex fields of manual-valued check items read hg from gl_assist_txt, all others from
            // gl_assist_bd; if rows disagree for one flex field, the last row read wins.
            if (MANUAL_DIMENSION.equals(valueType)) {
                this.flexFieldToAssistEntityMap.put(flexField, "gl_assist_txt");
            } else {
                this.flexFieldToAssistEntityMap.put(flexField, "gl_assist_bd");
            }
        }
        // The DataSet is closed once fully read, because the loop above consumes every row.
        dataSet.close();
        log.info("AcctBatchQueryContext_initAllAcctFlexFields accountIdToMasterIdMap：" + accountIdToMasterIdMap);
        log.info("AcctBatchQueryContext_initAllAcctFlexFields accountIdToFlexFieldMap：" + accountIdToFlexFieldMap);
        log.info(
            "AcctBatchQueryContext_initAllAcctFlexFields flexFieldToAssistEntityMap：" + flexFieldToAssistEntityMap);
    }

    /**
     * Returns, per org id and account table id, the loaded account objects filed there. If either
     * collection is empty, no query runs and the table comes back empty.
     */
    private Table<Long, Long, List<DynamicObject>> getAccountDynTable(Collection<Long> orgIds,
        Collection<Long> accountTableIds, String[] selectFields) {
        Table<Long, Long, List<DynamicObject>> accountDynTable = HashBasedTable.create();
        if (CollectionUtils.isNotEmpty(orgIds) && CollectionUtils.isNotEmpty(accountTableIds)) {
            SqlBuilder sqlBuilder = getSqlBuilder(orgIds, accountTableIds);
            Set<Long> allAccountIdSet = new HashSet<>(8);
            Table<Long, Long, Set<Long>> orgAndAcctTableToAcctIDTable = HashBasedTable.create();
            // The try block closes the SQL result before the account objects are loaded.
            try (DataSet dataSet = DB.queryDataSet("AcctBatchQueryContext.queryAccounts", DBRoute.of("fi"), sqlBuilder)) {
                for (Row row : dataSet) {
                    Long accountId = row.getLong("id");
                    Long useOrgId = row.getLong("useorgid");
                    Long accountTableId = row.getLong("accounttableid");
                    String ctrlStrategy = row.getString("ctrlstrategy");
                    // A shared account is filed under every requested org for its table, so each
                    // formula's lookup by org and table sees it. With orgs {1, 2}, shared account
                    // 9 in table 5 lands in cells (1, 5) and (2, 5).
                    if (CTRL_STRATEGY_GLOBAL_SHARE.equals(ctrlStrategy)) {
                        for (Long orgId : orgIds) {
                            if (!orgAndAcctTableToAcctIDTable.contains(orgId, accountTableId)) {
                                orgAndAcctTableToAcctIDTable.put(orgId, accountTableId, new HashSet<>(8));
                            }
                            orgAndAcctTableToAcctIDTable.get(orgId, accountTableId).add(accountId);
                        }
                    } else {
                        if (!orgAndAcctTableToAcctIDTable.contains(useOrgId, accountTableId)) {
                            orgAndAcctTableToAcctIDTable.put(useOrgId, accountTableId, new HashSet<>(8));
                        }
                        orgAndAcctTableToAcctIDTable.get(useOrgId, accountTableId).add(accountId);
                    }
                    // Every id, shared or not, goes into the single load below.
                    allAccountIdSet.add(accountId);
                }
            }
            String fieldsString = StringUtils.join(selectFields, ",");
            // One cached load for all ids; fields follow selectFields.
            Map<Object, DynamicObject> accountDynCol = BusinessDataServiceHelper
                .loadFromCache("bd_accountview", fieldsString,
                    new QFilter[] {new QFilter("id", "in", allAccountIdSet)});
            for (Cell<Long, Long, Set<Long>> accountIdCell : orgAndAcctTableToAcctIDTable.cellSet()) {
                Set<Long> accountIdSet = accountIdCell.getValue();
                long orgId = accountIdCell.getRowKey();
                long accountTableId = accountIdCell.getColumnKey();
                // An id absent from the load maps to a null list entry; lists follow the order of
                // each id set, not the SQL order.
                accountDynTable.put(orgId, accountTableId,
                    accountIdSet.stream().map(accountDynCol::get).collect(Collectors.toList()));
            }
        }
        log.info("AcctBatchQueryContext_getAccountDynTable accountDynTable：" + accountDynTable);
        return accountDynTable;
    }

    /**
     * Picks a formula's candidate accounts by its org id and the account table stored for its key;
     * a missing org, key or cell yields an empty list instead of null.
     */
    private List<DynamicObject> getAccountListFromTable(String orgNumber, String formulaKey,
        Table<Long, Long, List<DynamicObject>> accountDynTable) {
        Long orgId = getOrgNumberToIdMap().get(orgNumber);
        Long accountTableId = accountTableIdMap.get(formulaKey);
        List<DynamicObject> accountDynList = accountDynTable.get(orgId, accountTableId);
        return accountDynList == null ? Collections.emptyList() : accountDynList;
    }

    /**
     * Builds account id to number from every cell; a globally shared account appears under several
     * orgs, and the first number seen is kept.
     */
    private void initAccountIdToNumber(Table<Long, Long, List<DynamicObject>> accountDynTable) {
        this.accountIdToNumberMap = new HashMap<>(8);
        for (List<DynamicObject> accDys : accountDynTable.values()) {
            for (DynamicObject acc : accDys) {
                accountIdToNumberMap.computeIfAbsent(acc.getLong("id"), key -> acc.getString("number"));
            }
        }
        log.info("AcctBatchQueryContext_initAccountIdToNumber accountIdToNumberMap：" + accountIdToNumberMap);
    }

    /**
     * Matches each formula's requested account numbers and number ranges against the accounts of
     * its org and table that are valid on the period end date. Matches are written back into the
     * formula's own number map and into formulaToAccountsMap under the formula key.
     */
    private void initCurrentAccount(List<AcctFloatFormula> formulas,
        Table<Long, Long, List<DynamicObject>> accountDynTable, List<DynamicObject> accountList) {
        this.formulaToAccountsMap = new HashMap<>(formulas.size());
        for (AcctFloatFormula formula : formulas) {
            DynamicObject periodDyn = getPeriodMap().get(formula.getfKey());
            if (periodDyn == null) {
                continue;
            }
            Date periodEndDate = periodDyn.getDate("enddate");
            List<DynamicObject> accountDynList = getAccountListFromTable(formula.getOrgNumber(), formula.getfKey(),
                accountDynTable);
            // The formula's number map is keyed by the account numbers it asks for. The first loop
            // only replaces values for keys that already exist, while range matches in the second
            // loop add new keys.
            Set<String> allAccountNumberSet = formula.getAccountNumberToDynMap().keySet();
            if (!allAccountNumberSet.isEmpty() && !accountDynList.isEmpty()) {
                for (DynamicObject accountDyn : accountDynList) {
                    String accountNumber = accountDyn.getString("number");
                    Date accountStartDate = accountDyn.getDate("startdate");
                    Date accountEndDate = accountDyn.getDate("enddate");
                    // When several objects share a number, each one valid at the period end is put
                    // in turn and the last wins in both maps, while all of them are appended to
                    // accountList.
                    if (allAccountNumberSet.contains(accountNumber)
                        && isCurPeriod(accountStartDate, accountEndDate, periodEndDate)) {
                        formula.getAccountNumberToDynMap().put(accountNumber, accountDyn);
                        Map<String, DynamicObject> accountNumberToDynMap = formulaToAccountsMap
                            .computeIfAbsent(formula.getfKey(), key -> new HashMap<>(8));
                        accountNumberToDynMap.put(accountNumber, accountDyn);

                        accountList.add(accountDyn);
                    }
                }
            }
            // An account hit by both an explicit number and a range, or by two ranges, is appended
            // to accountList more than once. The later steps collect into sets, so duplicates
            // change no result.
            Set<String> accountContinueNumberSet = formula.getAccountContinueNumberSet();
            if (!accountContinueNumberSet.isEmpty() && !accountDynList.isEmpty()) {
                for (DynamicObject accountDyn : accountDynList) {
                    for (String continueNum : accountContinueNumberSet) {
                        String accountNumber = accountDyn.getString("number");
                        Date accountStartDate = accountDyn.getDate("startdate");
                        Date accountEndDate = accountDyn.getDate("enddate");
                        if (!isRangeAccountNum(accountNumber, continueNum) || !isCurPeriod(accountStartDate,
                            accountEndDate, periodEndDate)) {
                            continue;
                        }
                        // Range matches become keys of the formula's number map, so the child and
                        // leaf steps treat them like explicitly named accounts.
                        formula.getAccountNumberToDynMap().put(accountNumber, accountDyn);
                        Map<String, DynamicObject> accountNumberToDynMap = formulaToAccountsMap
                            .computeIfAbsent(formula.getfKey(), key -> new HashMap<>(8));
                        accountNumberToDynMap.put(accountNumber, accountDyn);
                        accountList.add(accountDyn);
                    }
                }
            }
        }
        log.info("AcctBatchQueryContext_initCurrentAccount formulaToAccountsMap：" + formulaToAccountsMap);
    }

    /**
     * For each formula, finds accounts exactly one level below one of its matched accounts whose
     * longnumber starts with that account's, provided the child is valid on the period end date.
     * Example: parent '1001' at level 1 and candidate '100101' at level 2 give 1001 to {100101}.
     */
    private void initDirectChildAccount(List<AcctFloatFormula> formulas,
        Table<Long, Long, List<DynamicObject>> accountDynTable, List<DynamicObject> accountList) {
        directChildAccountMap = new HashMap<>(8);
        for (AcctFloatFormula formula : formulas) {
            // Reads the number map that initCurrentAccount filled, so this step must run after it.
            Set<DynamicObject> allCurAccountSet = new HashSet<>(formula.getAccountNumberToDynMap().values());
            DynamicObject periodDyn = getPeriodMap().get(formula.getfKey());
            List<DynamicObject> accountDynList = getAccountListFromTable(formula.getOrgNumber(), formula.getfKey(),
                accountDynTable);
            if (CollectionUtils.isNotEmpty(allCurAccountSet) && periodDyn != null
                && CollectionUtils.isNotEmpty(accountDynList)) {
                Date periodEndDate = periodDyn.getDate("enddate");
                for (DynamicObject accountDyn : accountDynList) {
                    if (accountDyn == null) {
                        continue;
                    }
                    Date accountStartDate = accountDyn.getDate("startdate");
                    Date accountEndDate = accountDyn.getDate("enddate");
                    for (DynamicObject curAccount : allCurAccountSet) {
                        if (curAccount == null) {
                            continue;
                        }
                        String curAcctLongNumber = curAccount.getString("longnumber");
                        String longNumber = accountDyn.getString("longnumber");
                        int curAcctLevel = curAccount.getInt("level");
                        int level = accountDyn.getInt("level");
                        if (isDirectChildAccount(curAcctLongNumber, longNumber, curAcctLevel, level)
                            && isCurPeriod(accountStartDate, accountEndDate, periodEndDate)) {
                            Long directChildAccountId = accountDyn.getLong("id");
                            Long accountId = curAccount.getLong("id");
                            Set<Long> directChildAccountIdSet = directChildAccountMap
                                .computeIfAbsent(accountId, key -> new HashSet<>());
                            directChildAccountIdSet.add(directChildAccountId);
                            // Children go into accountList so that initDetailedAccount also finds
                            // leaves under them and dealDetailAccount gives them self entries.
                            accountList.add(accountDyn);
                            // The search stops at the first matching parent, so a candidate is
                            // recorded under one parent even when two matched objects qualify.
                            break;
                        }
                    }
                }
            }
        }
        log.info("AcctBatchQueryContext_initDirectChildAccount directChildAccountMap：" + directChildAccountMap);
    }

    /**
     * Maps each collected account id to the leaf accounts whose longnumber starts with its own and
     * that are valid on the period end date. A leaf in the list matches itself, so leaf 100101
     * maps to a set containing 100101.
     */
    private void initDetailedAccount(List<AcctFloatFormula> formulas,
        Table<Long, Long, List<DynamicObject>> accountDynTable, List<DynamicObject> accountList) {
        allDetailedAccountMap = new HashMap<>(8);
        Set<DynamicObject> accountSet = new HashSet<>(8);
        for (AcctFloatFormula formula : formulas) {
            DynamicObject periodDyn = getPeriodMap().get(formula.getfKey());
            // Formulas with no matched account or no period contribute no leaves.
            if (formula.getAccountNumberToDynMap().isEmpty() || periodDyn == null) {
                continue;
            }
            Date periodEndDate = periodDyn.getDate("enddate");
            List<DynamicObject> accountDynList = getAccountListFromTable(formula.getOrgNumber(), formula.getfKey(),
                accountDynTable);
            for (DynamicObject accountDyn : accountDynList) {
                String longNumber = accountDyn.getString("longnumber");
                Date accountStartDate = accountDyn.getDate("startdate");
                Date accountEndDate = accountDyn.getDate("enddate");
                boolean isLeaf = accountDyn.getBoolean("isleaf");
                // accountList holds the accounts gathered so far for all formulas, not only
                // this formula's. A leaf is matched against each of them by longnumber prefix.
                for (DynamicObject curAccountDyn : accountList) {
                    if (curAccountDyn == null) {
                        continue;
                    }
                    String curLongNumber = curAccountDyn.getString("longnumber");
                    Long curAccountId = curAccountDyn.getLong("id");
                    // Only leaves count; the prefix test is plain string startsWith on longnumber,
                    // and the date test uses the formula's period end.
                    boolean isLeafAndMatchPeriod =
                        isLeaf && longNumber.startsWith(curLongNumber) && isCurPeriod(accountStartDate, accountEndDate,
                            periodEndDate);
                    if (isLeafAndMatchPeriod) {
                        Set<Long> accountIdSet = allDetailedAccountMap
                            .computeIfAbsent(curAccountId, key -> new HashSet<>(8));
                        accountIdSet.add(accountDyn.getLong("id"));
                        accountSet.add(accountDyn);
                    }
                }
            }
        }
        // Leaves are added only after the loop, because accountList is being iterated above.
        accountList.addAll(accountSet);
        log.info("AcctBatchQueryContext_initDetailedAccount allDetailedAccountMap：" + allDetailedAccountMap);
    }

    /**
     * True when longNumber starts with the parent's longnumber as a plain string and is exactly
     * one level deeper; an account compared with itself fails on level.
     */
    private boolean isDirectChildAccount(String curAcctLongNumber, String longNumber, int curAcctLevel, int level) {
        return longNumber.startsWith(curAcctLongNumber) && (level == curAcctLevel + 1);
    }

    /**
     * Inclusive on both ends, so an account that starts or ends on the check date counts; a null
     * date makes compareTo throw.
     */
    private boolean isCurPeriod(Date startDate, Date endDate, Date checkDate) {
        return startDate.compareTo(checkDate) <= 0 && endDate.compareTo(checkDate) >= 0;
    }

    /**
     * Collects, per flex field, the assist value ids that all formulas ask for. It then runs one
     * hg query per flex field against the entity in flexFieldToAssistEntityMap and stores each
     * DataSet open in flexFieldToHgMap.
     */
    private void initHgByFlexField(List<AcctFloatFormula> formulas) {
        long startTime = System.currentTimeMillis();
        this.flexFieldToHgMap = new HashMap<>(8);
        Map<String, Set<Object>> allFlexFieldToValueMap = new HashMap<>(8);
        for (AcctFloatFormula formula : formulas) {
            String orgNumber = formula.getOrgNumber();
            Map<String, List<String>> assistToValueNumberMap = formula.getAssistToValueNumberMap();
            for (Entry<String, List<String>> assistToValueNumberEntry : assistToValueNumberMap.entrySet()) {
                String assistNumber = assistToValueNumberEntry.getKey();
                List<String> valueNumberList = assistToValueNumberEntry.getValue();
                DynamicObject assistDyn = assistMap.get(assistNumber);
                if (assistDyn == null || CollectionUtils.isEmpty(valueNumberList)) {
                    continue;
                }
                String flexField = assistDyn.getString("flexfield");
                Set<Object> assistValueIdSet = new HashSet<>(valueNumberList.size());
                for (String valueNumber : valueNumberList) {
                    // Value numbers with no resolved ids add nothing. If no number of an entry
                    // resolves, the entry still creates an empty set below, which the check after
                    // it then reads as no value filter.
                    if (assistValueNumberToIdTable.get(orgNumber, assistNumber) != null && CollectionUtils
                        .isNotEmpty(assistValueNumberToIdTable.get(orgNumber, assistNumber).get(valueNumber))) {
                        assistValueIdSet.addAll(assistValueNumberToIdTable.get(orgNumber, assistNumber).get(valueNumber));
                    }
                }
                // an empty set means the flex field is queried without a value filter
                if (allFlexFieldToValueMap.containsKey(flexField) && !Objects.isNull(allFlexFieldToValueMap.get(flexField)) && allFlexFieldToValueMap.get(flexField).isEmpty()) {
                    continue;
                }
                Set<Object> allAssistValueIdSet = allFlexFieldToValueMap.computeIfAbsent(flexField, key -> new HashSet<>());
                allAssistValueIdSet.addAll(assistValueIdSet);
            }
            Map<String, List<String>> assistToRangeValueMap = formula.getAssistToRangeValueMap();
            for (Entry<String, List<String>> assistToRangeValueEntry : assistToRangeValueMap.entrySet()) {
                String assistNumber = assistToRangeValueEntry.getKey();
                List<String> rangeValueList = assistToRangeValueEntry.getValue();
                DynamicObject assistDyn = assistMap.get(assistNumber);
                if (assistDyn == null || CollectionUtils.isEmpty(rangeValueList)) {
                    continue;
                }
                String flexField = assistDyn.getString("flexfield");
                Set<Object> assistValueIdSet = new HashSet<>(rangeValueList.size());
                for (String rangeValue : rangeValueList) {
                    // This lookup finds an entry for every non-empty range list whose assist is in
                    // assistMap, because queryAssistRangeValueId stores each range value it
                    // receives under its full string.
                    assistValueIdSet.addAll(assistRangeValToIdTable.get(orgNumber, assistNumber).get(rangeValue));
                }
                if (allFlexFieldToValueMap.containsKey(flexField) && !Objects.isNull(allFlexFieldToValueMap.get(flexField)) && allFlexFieldToValueMap.get(flexField).isEmpty()) {
                    continue;
                }
                Set<Object> allAssistValueIdSet = allFlexFieldToValueMap.computeIfAbsent(flexField, key -> new HashSet<>());
                allAssistValueIdSet.addAll(assistValueIdSet);
            }
            // Assists in the formula's all-value set replace their flex field's set with an empty
            // one. This drops ids gathered so far, and later entries skip that flex field, so it
            // is queried without an assval filter.
            Set<String> allValueAssistNumberSet = formula.getAllValueAssistNumberSet();
            for (String assistNumber : allValueAssistNumberSet) {
                DynamicObject assistDyn = assistMap.get(assistNumber);
                if (assistDyn == null) {
                    continue;
                }
                String flexField = assistDyn.getString("flexfield");
                allFlexFieldToValueMap.put(flexField, new HashSet<>());
            }
        }
        for (Entry<String, Set<Object>> allFlexFieldToValueEntry : allFlexFieldToValueMap.entrySet()) {
            String flexField = allFlexFieldToValueEntry.getKey();
            Set<Object> allAssistValueIdSet = allFlexFieldToValueEntry.getValue();
            // Flex fields not found on any loaded account's check items have no entity and are not
            // queried.
            String entityId = flexFieldToAssistEntityMap.get(flexField);
            if (StringUtils.isEmpty(entityId)) {
                continue;
            }
            List<QFilter> filters = new ArrayList<>(8);
            filters.add(new QFilter("asstype", "=", flexField));
            // An empty set adds no assval filter, so every hg row of that flex field is read.
            if (CollectionUtils.isNotEmpty(allAssistValueIdSet)) {
                filters.add(new QFilter("assval", "in", allAssistValueIdSet));
            }
            // The select string is 'hg, assval' followed by the flex field, which, like the alias
            // syntax of the account query, names the assval column after the flex field.
            String selectFields = "hg, assval " + flexField;
            DataSet hg = queryHgByFlexField(entityId, selectFields, filters, null);
            this.flexFieldToHgMap.put(flexField, hg);
        }
        long endTime = System.currentTimeMillis();
        log.info("init hg cost time：" + (endTime - startTime));
    }

    /**
     * Runs a DataSet query through QueryServiceHelper with this class's name as the key; orderBys
     * may be null, as the only call here passes.
     */
    public DataSet queryHgByFlexField(String entityId, String selectFields, List<QFilter> filters, String orderBys) {
        return QueryServiceHelper
            .queryDataSet(this.getClass().getName(), entityId, selectFields, filters.toArray(new QFilter[0]),
                orderBys);
    }

    // rangeNum is a bracketed "start,end" pair of account numbers
    private boolean isRangeAccountNum(String accountNum, String rangeNum) {
        // Strips the outer characters, then needs exactly two parts, a string comparison and a
        // length equal to the start. With "[1001,1099]", "1050" matches; "10500" passes both
        // comparisons but fails on length.
        String[] rangeNums = rangeNum.substring(1, rangeNum.length() - 1).split(",");
        return rangeNums.length == 2 && accountNum.compareTo(rangeNums[0]) >= 0
            && accountNum.compareTo(rangeNums[1]) <= 0 && accountNum.length() == rangeNums[0].length();
    }

    /**
     * Returns the field itself, so changes made through the returned map are seen by this context.
     */
    public Map<String, Map<String, DynamicObject>> getFormulaToAccountsMap() {
        return formulaToAccountsMap;
    }

    /**
     * Replaces the field only; maps derived from it earlier are not rebuilt.
     */
    public void setFormulaToAccountsMap(Map<String, Map<String, DynamicObject>> formulaToAccountsMap) {
        this.formulaToAccountsMap = formulaToAccountsMap;
    }

    /**
     * Values can be 0 for formulas whose account table was not found by either lookup.
     */
    public Map<String, Long> getAccountTableIdMap() {
        return accountTableIdMap;
    }

    public void setAccountTableIdMap(Map<String, Long> accountTableIdMap) {
        this.accountTableIdMap = accountTableIdMap;
    }

    public Map<Long, Long> getAccountIdToMasterIdMap() {
        return accountIdToMasterIdMap;
    }

    public void setAccountIdToMasterIdMap(Map<Long, Long> accountIdToMasterIdMap) {
        this.accountIdToMasterIdMap = accountIdToMasterIdMap;
    }

    /**
     * Every collected account has a non-empty set here, holding itself when no child was found.
     */
    public Map<Long, Set<Long>> getDirectChildAccountMap() {
        return directChildAccountMap;
    }

    public void setDirectChildAccountMap(Map<Long, Set<Long>> directChildAccountMap) {
        this.directChildAccountMap = directChildAccountMap;
    }

    /**
     * Every collected account has a non-empty set here, holding itself when no leaf was found.
     */
    public Map<Long, Set<Long>> getAllDetailedAccountMap() {
        return allDetailedAccountMap;
    }

    public void setAllDetailedAccountMap(Map<Long, Set<Long>> allDetailedAccountMap) {
        this.allDetailedAccountMap = allDetailedAccountMap;
    }

    public Map<String, DynamicObject> getAssistMap() {
        return assistMap;
    }

    public void setAssistMap(Map<String, DynamicObject> assistMap) {
        this.assistMap = assistMap;
    }

    public Map<Long, Set<String>> getAccountIdToFlexFieldMap() {
        return accountIdToFlexFieldMap;
    }

    public void setAccountIdToFlexFieldMap(Map<Long, Set<String>> accountIdToFlexFieldMap) {
        this.accountIdToFlexFieldMap = accountIdToFlexFieldMap;
    }

    public Map<String, String> getFlexFieldToAssistEntityMap() {
        return flexFieldToAssistEntityMap;
    }

    public void setFlexFieldToAssistEntityMap(Map<String, String> flexFieldToAssistEntityMap) {
        this.flexFieldToAssistEntityMap = flexFieldToAssistEntityMap;
    }

    /**
     * Manual values map to a set holding only themselves; others map to the ids that
     * getDetailAssists returned.
     */
    public Table<String, String, Map<String, Set<Object>>> getAssistValueNumberToIdTable() {
        return assistValueNumberToIdTable;
    }

    public void setAssistValueNumberToIdTable(
        Table<String, String, Map<String, Set<Object>>> assistValueNumberToIdTable) {
        this.assistValueNumberToIdTable = assistValueNumberToIdTable;
    }

    public Table<String, String, Map<String, Set<Object>>> getAssistRangeValToIdTable() {
        return assistRangeValToIdTable;
    }

    public void setAssistRangeValToIdTable(
        Table<String, String, Map<String, Set<Object>>> assistRangeValToIdTable) {
        this.assistRangeValToIdTable = assistRangeValToIdTable;
    }

    public Map<Long, String> getAccountIdToNumberMap() {
        return accountIdToNumberMap;
    }

    public void setAccountIdToNumberMap(Map<Long, String> accountIdToNumberMap) {
        this.accountIdToNumberMap = accountIdToNumberMap;
    }

    /**
     * The DataSets are the results initHgByFlexField stored open; nothing in this class reads or
     * closes them after that.
     */
    public Map<String, DataSet> getFlexFieldToHgMap() {
        return flexFieldToHgMap;
    }

    public void setFlexFieldToHgMap(Map<String, DataSet> flexFieldToHgMap) {
        this.flexFieldToHgMap = flexFieldToHgMap;
    }

    /**
     * Filled for every manual value and, for other types, only for values listed in the batch
     * query's ref params.
     */
    public Table<String, String, Map<Object, Set<String>>> getAssistValIdToNumTable() {
        return assistValIdToNumTable;
    }

    public void setAssistValIdToNumTable(
        Table<String, String, Map<Object, Set<String>>> assistValIdToNumTable) {
        this.assistValIdToNumTable = assistValIdToNumTable;
    }

}
