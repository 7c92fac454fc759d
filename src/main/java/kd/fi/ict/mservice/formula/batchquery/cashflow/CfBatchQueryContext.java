/*
 * Builds, once at construction, the lookup caches that cash flow batch queries read later. It
 * swaps each formula's cash flow item numbers for the queried item rows of its organization, loads
 * the assist dimension definitions and resolves assist value numbers and range strings to ids for
 * each organization and dimension. It then opens one query DataSet per flex field over the assist
 * tables. The constructor runs its four init steps in a fixed order, because each step reads the
 * maps the earlier ones filled. Organization numbers resolve through the parent's
 * getOrgNumberToIdMap, where an unknown number becomes 0.
 */
package kd.fi.ict.mservice.formula.batchquery.cashflow;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.ict.mservice.formula.batchquery.param.FloatQueryContext;
import kd.fi.ict.mservice.formula.common.FormulaCommon;
import kd.fi.ict.mservice.formula.common.utils.AcctUtil;
import kd.fi.ict.mservice.formula.common.utils.MakeBaseDateDetailHelper;

/**
 * 批量查询——现金流量表批量查询上下文(初始化工作在此处做)
 */
public class CfBatchQueryContext extends FloatQueryContext {

    /**
     * Logger created per instance under this class's name; it is used only for timing and cache
     * dumps.
     */
    private final Log log = LogFactory.getLog(CfBatchQueryContext.class.getName());
    /**
     * 辅助资料类型
     */
    private static final String AUXILIARY_DATA_TYPE = "2";
    /**
     * 手工维护
     */
    private static final String MANUAL_DIMENSION = "3";
    /**
     * 本次操作的辅助项维度全集 {number, 动态对象}
     */
    private Map<String, DynamicObject> assistMap;
    /**
     * 本次操作的异构实体集合 {flexField, entityId}
     */
    private Map<String, String> flexFieldToAssistEntityMap;
    /**
     * {org,assistNumber,valueNumberId}
     */
    private Table<String, String, Map<String, Set<Object>>> assistValueNumberToIdTable;
    /**
     * {org,assistNumber,valueNumber,id} 辅助资料范围值对应的id
     */
    private Table<String, String, Map<String, Set<Object>>> assistRangeValToIdTable;
    /**
     * {flexField, hg} 异构核算表
     */
    private Map<String, DataSet> flexFieldToHgMap;
    /**
     * 异构核算表表中存的id和核算维度数字的对应关系
     */
    private Table<String, String, Map<Object, Set<String>>> assistValIdToNumTable;
    /**
     * 标准核算项map
     */
    private Map<String, Long> standardMap;
    /**
     * 分类核算项map
     */
    private Map<String, DataSet> groupMap;

    /**
     * The order is required: initAssistValueId reads assistMap from initAssistMap, and
     * initHgByFlexField reads assistMap, flexFieldToAssistEntityMap and both id tables, so moving
     * a step earlier would meet null fields. initCashFlowTable also changes the passed formulas,
     * replacing the values of their cash flow maps.
     */
    public CfBatchQueryContext(FormulaCommon cfBatchQueryParam, List<CfFloatFormula> formulas) {
        super(cfBatchQueryParam, formulas);
        //初始化一次 现金流量表模板各个现金流量项的dynamicObject
        initCashFlowTable(formulas);
        //根据Number初始化一次 辅助项维度缓存
        initAssistMap(formulas);
        //根据Number初始化一次 辅助项维度值缓存
        initAssistValueId(formulas);
        //根据FlexField初始化一次 异构实体对象缓存
        initHgByFlexField(formulas);
    }

    /**
     * 根据组织number和现金流量项number将现金流量项缓存在table中
     */
    private void initCashFlowTable(List<CfFloatFormula> formulas) {
        //获取所有的组织number和现金流量项number
        Map<String, Set<String>> orgNumToCashNumsMap = new HashMap<>(8);
        // Groups the cash flow item numbers by organization number so each organization is queried
        // once; two formulas of one organization share a set, so repeated numbers collapse.
        formulas.forEach(formula -> {
            Set<String> cashNumSet = orgNumToCashNumsMap.computeIfAbsent(formula.getOrgNumber(), k -> new HashSet<>(8));
            cashNumSet.addAll(formula.getCashFlowNumberToDynMap().keySet());
        });
        // Organizations whose number has no id get no row in the returned table.
        Table<String, String, DynamicObject> orgCashNumToDynTable = getOrgCashNumToIdsTable(orgNumToCashNumsMap);

        //将formula对象中的现金流量项替换为Table缓存的动态对象
        formulas.forEach(formula -> {
            String orgNumber = formula.getOrgNumber();
            Map<String, DynamicObject> cashFlowNumberToDynMap = formula.getCashFlowNumberToDynMap();
            // Each key keeps its number and takes the queried row for (org, number);
            // HashBasedTable.get returns null when the org was skipped or the number was not
            // found, so such entries become null rather than being removed.
            cashFlowNumberToDynMap.replaceAll((k, v) -> orgCashNumToDynTable.get(orgNumber, k));
        });
    }

    /**
     * 批量查询现金流量表模板中的现金流项的值,并存到table中
     *
     * @param orgNumToCashNumsMap 组织和现金流量项number集合map
     * @return table
     */
    private Table<String, String, DynamicObject> getOrgCashNumToIdsTable(Map<String, Set<String>> orgNumToCashNumsMap) {
        // Rows are organization numbers and columns are cash flow item numbers, each cell holding
        // the id/number row returned for that pair.
        Table<String, String, DynamicObject> orgCashNumToDynTable = HashBasedTable.create();
        for (Map.Entry<String, Set<String>> entry : orgNumToCashNumsMap.entrySet()) {
            String orgNum = entry.getKey();
            // getOrDefault turns an unknown organization number into 0, and 0 means skip: no query
            // runs for it and its formulas later see null items.
            Long orgId = getOrgNumberToIdMap().getOrDefault(orgNum, 0L);
            if (orgId == 0) {
                continue;
            }
            //组装过滤条件
            QFilter qids = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
            // The organization's base data filter limits items to those that org may use, and the
            // in-clause limits them to the numbers its formulas name, so the cost is one query per
            // organization.
            QFilter[] qfs = {qids, new QFilter("number", QCP.in, entry.getValue())};
            DynamicObjectCollection cashFlowDyns = QueryServiceHelper.query("gl_cashflowitem", "id, number", qfs);
            for (DynamicObject cashFlowDyn : cashFlowDyns) {
                String cashNum = cashFlowDyn.getString("number");
                // If two returned rows share a number, the later put replaces the earlier one.
                orgCashNumToDynTable.put(orgNum, cashNum, cashFlowDyn);
            }
        }
        return orgCashNumToDynTable;
    }

    /**
     * 查询并缓存所有的辅助项维度信息，同时记录flexField对应的异构实体
     */
    private void initAssistMap(List<CfFloatFormula> formulas) {
        long startTime = System.currentTimeMillis();
        // A set, so a dimension named by several formulas is queried only once.
        Set<String> allAssistNumberSet = new HashSet<>();
        for (CfFloatFormula formula : formulas) {
            allAssistNumberSet.addAll(formula.getAllAssistNumber());
        }
        assistMap = new HashMap<>(allAssistNumberSet.size());
        flexFieldToAssistEntityMap = new HashMap<>(allAssistNumberSet.size());
        QFilter numberQF = new QFilter("number", QCP.in, allAssistNumberSet);
        // Only assist types whose flexid equals 2 are loaded; a number outside that result stays
        // out of assistMap, and every later step skips it.
        QFilter flexIdQF = new QFilter("flexid", QCP.equals, 2L);
        DynamicObjectCollection assistDyns = QueryServiceHelper.query("bd_asstacttype",
                "number, valuetype, assistanttype, valuesource, flexfield", new QFilter[]{numberQF, flexIdQF});
        for (DynamicObject assistDyn : assistDyns) {
            assistMap.put(assistDyn.getString("number"), assistDyn);
            String flexField = assistDyn.getString("flexfield");
            String valueType = assistDyn.getString("valuetype");
            // valuetype 3 (manual) sends the flex field to gl_assist_txt and every other value
            // type, including 2, sends it to gl_assist_bd; if several assist numbers share a flex
            // field, the last row read decides its entity.
            if (MANUAL_DIMENSION.equals(valueType)) {
                // 手工维护辅助项的异构实体表是gl_assist_txt
                flexFieldToAssistEntityMap.put(flexField, "gl_assist_txt");
            } else {
                flexFieldToAssistEntityMap.put(flexField, "gl_assist_bd");
            }
        }
        log.info("CfBatchQueryContext_initAssistMap assistMap：" + assistMap);
        long endTime = System.currentTimeMillis();
        log.info("init assist cost time：" + (endTime - startTime));
    }

    /**
     * 汇总各组织下辅助项的维度值和范围值，并查询对应的id
     */
    private void initAssistValueId(List<CfFloatFormula> formulas) {
        long startTime = System.currentTimeMillis();
        this.assistValueNumberToIdTable = HashBasedTable.create();
        this.assistRangeValToIdTable = HashBasedTable.create();
        // Working tables keyed by (org number, assist number) that union the value numbers and the
        // range values of all formulas, so each pair is resolved once below.
        Table<String, String, Set<String>> allAssistToValueNumberTable = HashBasedTable.create();
        Table<String, String, Set<String>> allAssistToRangeValueTable = HashBasedTable.create();
        for (CfFloatFormula formula : formulas) {
            String orgNumber = formula.getOrgNumber();
            Map<String, List<String>> assistToValueNumberMap = formula.getAssistToValueNumberMap();
            for (Map.Entry<String, List<String>> assistToValueNumberEntry : assistToValueNumberMap.entrySet()) {
                //维度number
                String assistNumber = assistToValueNumberEntry.getKey();
                //维度值number
                List<String> valueNumberList = assistToValueNumberEntry.getValue();
                // Null or empty lists add nothing, so a pair with no values never gets a cell.
                if (CollectionUtils.isNotEmpty(valueNumberList)) {
                    // Merges into the existing set: formula 1 giving [A, B] and formula 2 giving
                    // [B, C] for the same org and dimension leave the cell holding {A, B, C}.
                    if (allAssistToValueNumberTable.contains(orgNumber, assistNumber)) {
                        //合并到该组织下已有的维度值number
                        Set<String> allValueNumSet = allAssistToValueNumberTable.get(orgNumber, assistNumber);
                        allValueNumSet.addAll(valueNumberList);
                    } else {
                        //维度值number转为set
                        Set<String> allValueNumSet = new HashSet<>(valueNumberList);
                        allAssistToValueNumberTable.put(orgNumber, assistNumber, allValueNumSet);
                    }
                }
            }

            Map<String, List<String>> assistToRangeValueMap = formula.getAssistToRangeValueMap();
            for (Map.Entry<String, List<String>> assistToRangeValueEntry : assistToRangeValueMap.entrySet()) {
                //维度number
                String assistNumber = assistToRangeValueEntry.getKey();
                //维度范围值
                List<String> rangeValueList = assistToRangeValueEntry.getValue();
                // Range values merge the same way, with each range string such as [1,3] kept
                // whole.
                if (CollectionUtils.isNotEmpty(rangeValueList)) {
                    if (allAssistToRangeValueTable.contains(orgNumber, assistNumber)) {
                        Set<String> allRangeValueSet = allAssistToRangeValueTable.get(orgNumber, assistNumber);
                        allRangeValueSet.addAll(rangeValueList);
                    } else {
                        Set<String> allRangeValueSet = new HashSet<>(rangeValueList);
                        allAssistToRangeValueTable.put(orgNumber, assistNumber, allRangeValueSet);
                    }
                }
            }
        }
        // queryAssistValueId also creates assistValIdToNumTable, and queryAssistRangeValueId
        // creates standardMap and groupMap, so those fields stay null until these calls return.
        queryAssistValueId(allAssistToValueNumberTable);
        queryAssistRangeValueId(allAssistToRangeValueTable);
        long endTime = System.currentTimeMillis();
        log.info("init assistValueId cost time：" + (endTime - startTime));
    }


    /**
     * 根据number找id
     *
     * @param allAssistToValueNumberTable number表
     */
    private void queryAssistValueId(Table<String, String, Set<String>> allAssistToValueNumberTable) {
        // 存id和核算维度数字的对应关系
        this.assistValIdToNumTable = HashBasedTable.create();
        // Each (org, assist) cell of the working table appears once, so the maps built below start
        // fresh for each pair.
        for (Table.Cell<String, String, Set<String>> allAssistToValueNumberCell : allAssistToValueNumberTable.cellSet()) {
            String orgNumber = allAssistToValueNumberCell.getRowKey();
            Long orgId = getOrgNumberToIdMap().getOrDefault(orgNumber, 0L);
            // Unlike the range pass, an organization without id is skipped here, so its pair gets
            // no cell in assistValueNumberToIdTable; initHgByFlexField null-checks that lookup
            // before reading it.
            if (orgId == 0) {
                continue;
            }
            String assistNumber = allAssistToValueNumberCell.getColumnKey();
            //从缓存中拿对应的维度number对应的辅助项动态对象,其中包含关联实体
            DynamicObject assistDyn = assistMap.get(assistNumber);
            Set<String> valueNumberSet = allAssistToValueNumberCell.getValue();
            // Dimensions that initAssistMap did not load are skipped.
            if (assistDyn == null) {
                continue;
            }
            //手工维护直接使用number作为id
            if (MANUAL_DIMENSION.equals(assistDyn.getString("valuetype"))) {
                //存维度值number：id
                Map<String, Set<Object>> valueNumToIdMap = new HashMap<>(valueNumberSet.size());
                if (assistValueNumberToIdTable.contains(orgNumber, assistNumber)) {
                    valueNumToIdMap = assistValueNumberToIdTable.get(orgNumber, assistNumber);
                }
                // 存id和核算维度数字的对应关系
                Map<Object, Set<String>> valueIdToNumsMap = new HashMap<>(8);
                if (assistValIdToNumTable.contains(orgNumber, assistNumber)) {
                    valueIdToNumsMap = assistValIdToNumTable.get(orgNumber, assistNumber);
                }
                for (String valueNumber : valueNumberSet) {
                    // For manual dimensions the number is the id: a value abc is stored as abc to
                    // {abc} in both tables and is later looked up by the same string.
                    valueNumToIdMap.put(valueNumber, new HashSet<>(Collections.singleton(valueNumber)));
                    valueIdToNumsMap.put(valueNumber, new HashSet<>(Collections.singleton(valueNumber)));
                }

                // Writing back is a no-op for a map taken from the table and an insert for a new
                // one.
                assistValueNumberToIdTable.put(orgNumber, assistNumber, valueNumToIdMap);
                // 存id和核算维度数字的对应关系
                assistValIdToNumTable.put(orgNumber, assistNumber, valueIdToNumsMap);
            } else {
                //辅助项维度对应的基础资料实体
                String entityId = assistDyn.getString("valuesource");
                // Filters for the detail lookup: the organization's base data filter when the
                // entity is named and a filter comes back, plus a group filter for valuetype 2.
                List<QFilter> filters = new ArrayList<>(8);
                //组织的基础资料过滤条件
                if (entityId != null) {
                    QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
                    if (orgFilter != null) {
                        filters.add(orgFilter);
                    }
                }
                //分类核算项
                if (AUXILIARY_DATA_TYPE.equals(assistDyn.get("valuetype"))) {
                    // For valuetype 2, rows are narrowed to the group whose id equals the
                    // dimension's assistanttype.
                    QFilter groupFilter = new QFilter("group", QCP.equals, assistDyn.getLong("assistanttype"));
                    filters.add(groupFilter);
                }

                // getDetailAssists maps each requested value number to a set of Long ids; numbers
                // it does not return get no entry, so initHgByFlexField finds no ids for them.
                MakeBaseDateDetailHelper detailHelper = new MakeBaseDateDetailHelper();
                //维度值number：id集合
                Map<String, Set<Long>> valueNumToIdsMap = detailHelper.getDetailAssists(entityId, valueNumberSet,
                        filters);

                Map<String, Set<Object>> valNumToIdMap = new HashMap<>(8);
                if (assistValueNumberToIdTable.contains(orgNumber, assistNumber)) {
                    valNumToIdMap = assistValueNumberToIdTable.get(orgNumber, assistNumber);
                }
                for (Map.Entry<String, Set<Long>> valueNumToIdsEntry : valueNumToIdsMap.entrySet()) {
                    // Copies each Long set into a Set<Object> so it fits the shared table type,
                    // which also holds the String ids of manual dimensions.
                    valNumToIdMap.put(valueNumToIdsEntry.getKey(), new HashSet<>(valueNumToIdsEntry.getValue()));
                }
                assistValueNumberToIdTable.put(orgNumber, assistNumber, valNumToIdMap);
                //公式引用的维度值number
                Map<String, Object> floatValueNumberMap = getBatchQueryParam().getRefParamMap();
                // The stored value must be a List of strings, or this cast fails; no ref params means none.
                List<String> assistValueNumList = floatValueNumberMap == null ? null : (List<String>) floatValueNumberMap.get(assistNumber);
                // The reverse id-to-numbers map is filled only for numbers listed in the reference
                // parameters of this dimension; with none listed, the pair gets no reverse entries
                // here.
                if (CollectionUtils.isEmpty(assistValueNumList)) {
                    continue;
                }
                for (String assistValueNumber : assistValueNumList) {
                    Set<Long> valueIdSet = valueNumToIdsMap.get(assistValueNumber);
                    if (CollectionUtils.isEmpty(valueIdSet)) {
                        continue;
                    }
                    // The reverse map is fetched again for each number, so after the first put all
                    // numbers of this pair land in one shared map.
                    Map<Object, Set<String>> valueIdToNumsMap = new HashMap<>(8);
                    if (assistValIdToNumTable.contains(orgNumber, assistNumber)) {
                        valueIdToNumsMap = assistValIdToNumTable.get(orgNumber, assistNumber);
                    }
                    //修改map的值
                    for (Long valueId : valueIdSet) {
                        // One id can carry several numbers: if N1 and N2 both resolve to id 10,
                        // the map holds 10 to {N1, N2}.
                        Set<String> idToValueNumberSet = valueIdToNumsMap.computeIfAbsent(valueId, k -> new HashSet<>(8));
                        idToValueNumberSet.add(assistValueNumber);
                    }
                    //缓存维度值id和维度值number的关系
                    assistValIdToNumTable.put(orgNumber, assistNumber, valueIdToNumsMap);
                }
            }
        }
        log.info("CfBatchQueryContext_queryAssistValueId assistValueNumberToIdTable：" + assistValueNumberToIdTable);
        log.info("CfBatchQueryContext_queryAssistValueId assistValIdToNumTable：" + assistValIdToNumTable);
    }


    /**
     * 根据核算项范围值查询对应的id，在初始化时一次性执行
     *
     * @param allAssistToRangeValueTable number表
     */
    private void queryAssistRangeValueId(Table<String, String, Set<String>> allAssistToRangeValueTable) {
        // Both maps are passed to every classified lookup below, so all range values of this
        // context share them.
        this.standardMap = new HashMap<>(8);
        this.groupMap = new HashMap<>(8);
        MakeBaseDateDetailHelper detailHelper = new MakeBaseDateDetailHelper();
        //组织number_assistNumber_范围值
        for (Table.Cell<String, String, Set<String>> allAssistToRangeValueCell : allAssistToRangeValueTable.cellSet()) {
            String orgNumber = allAssistToRangeValueCell.getRowKey();
            // An organization without id is kept here, with 0 only dropping the org filter, so
            // every known (org, assist) pair gets a cell; initHgByFlexField reads this table
            // without a null check.
            long orgId = getOrgNumberToIdMap().getOrDefault(orgNumber, 0L);
            String assistNumber = allAssistToRangeValueCell.getColumnKey();
            DynamicObject assistDyn = assistMap.get(assistNumber);
            Set<String> assistRangeValueSet = allAssistToRangeValueCell.getValue();
            if (assistDyn == null) {
                continue;
            }
            //辅助项维度对应的基础资料实体
            String entityId = assistDyn.getString("valuesource");
            // A blank valuesource is treated as manual maintenance, which is a different test from
            // the valuetype check in queryAssistValueId.
            if (StringUtils.isBlank(entityId)) {
                //手工维护
                Map<String, Set<Object>> rangeValueIdMap = new HashMap<>(8);
                if (assistRangeValToIdTable.contains(orgNumber, assistNumber)) {
                    rangeValueIdMap = assistRangeValToIdTable.get(orgNumber, assistNumber);
                }
                for (String rangeValueNum : assistRangeValueSet) {
                    // Drops the first and last characters, so each range string must be at least
                    // two characters long or substring throws; [1,3] becomes 1,3.
                    String rangeValue = rangeValueNum.substring(1, rangeValueNum.length() - 1);
                    Set<Object> rangeValueIdSet = rangeValueIdMap.computeIfAbsent(rangeValueNum, k -> new HashSet<>());
                    // Manual ranges resolve to their literal parts only: [1,3] maps to {1, 3}, not
                    // to the values between them, and [A] maps to {A}.
                    rangeValueIdSet.addAll(Arrays.asList(rangeValue.split(",")));
                }
                assistRangeValToIdTable.put(orgNumber, assistNumber, rangeValueIdMap);
            } else {
                List<QFilter> filters = new ArrayList<>(8);
                //存在组织
                if (orgId != 0) {
                    // When the organization number resolved to 0 no org filter is added, so only
                    // the group filter, if any, narrows the rows.
                    QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
                    if (orgFilter != null) {
                        filters.add(orgFilter);
                    }
                }
                //分类核算项
                if (AUXILIARY_DATA_TYPE.equals(assistDyn.get("valuetype"))) {
                    QFilter groupFilter = new QFilter("group", QCP.equals,
                            assistDyn.getLong("assistanttype"));
                    filters.add(groupFilter);
                }
                // Reuses the cell's map if present, so the range values add to it rather than
                // replace it.
                Map<String, Set<Object>> rangeValNumToIdMap = new HashMap<>(8);
                if (assistRangeValToIdTable.contains(orgNumber, assistNumber)) {
                    rangeValNumToIdMap = assistRangeValToIdTable.get(orgNumber, assistNumber);
                }
                //范围值集合 [1,3] [1,4]
                for (String rangeValueNum : assistRangeValueSet) {
                    //含#的范围值按分类查询
                    boolean isClassify = rangeValueNum.contains("#");
                    DataSet assistDataSet = null;
                    if (isClassify) {
                        // Range strings containing # go to the group lookup with the shared
                        // caches; the org and group filters built above are not passed on this
                        // path.
                        assistDataSet = AcctUtil.queryAssistValByGroup(rangeValueNum, entityId, standardMap, groupMap);
                    } else {
                        // Other ranges are bracketed number lists: [1,3] splits into 1 and 3, and
                        // queryContinueNumber receives [1, 3] with the filters and selects
                        // masterid.
                        String rangeValue = rangeValueNum.substring(1, rangeValueNum.length() - 1);
                        String[] continueValNum = rangeValue.split(",");
                        assistDataSet = AcctUtil.queryContinueNumber(Arrays.asList(continueValNum), filters, "masterid", entityId);
                    }
                    Set<Object> rangeValueIdSet = new HashSet<>(8);
                    if (assistDataSet != null) {
                        // Ids are read from masterid as Long; a null DataSet leaves the set empty.
                        for (Row assist : assistDataSet) {
                            rangeValueIdSet.add(assist.getLong("masterid"));
                        }
                        // A classified set stays open in groupMap for later range values.
                        if (!isClassify) {
                            assistDataSet.close();
                        }
                    }
                    // 辅助资料的范围值也需要取出范围值下的明细辅助资料
                    Set<Object> allRangeValIdSet = new HashSet<>(8);
                    if (CollectionUtils.isNotEmpty(rangeValueIdSet)) {
                        allRangeValIdSet.addAll(rangeValueIdSet);
                    }
                    // For entities with a parent hierarchy, the detail ids found under the range's
                    // ids are added as well, so the set holds both the found ids and their
                    // details.
                    if (detailHelper.hasParent(entityId)) {
                        //查询范围内id对应的明细id
                        Set<Object> detailAssistIdSet = detailHelper.getDetailAssisttContinueNumbers(entityId, rangeValueIdSet, filters);
                        allRangeValIdSet.addAll(detailAssistIdSet);
                    }
                    // Each range string gets its own set, empty when nothing matched; an entry
                    // already stored for the same string is replaced.
                    rangeValNumToIdMap.put(rangeValueNum, allRangeValIdSet);
                }
                assistRangeValToIdTable.put(orgNumber, assistNumber, rangeValNumToIdMap);
            }
        }
    }


    /**
     * 批量查询核算维度数据
     */
    private void initHgByFlexField(List<CfFloatFormula> formulas) {
        long startTime = System.currentTimeMillis();
        // Filled here and exposed by getFlexFieldToHgMap; this class does not close the DataSets
        // it holds after construction.
        this.flexFieldToHgMap = new HashMap<>(8);
        //flexField：核算项id集合
        Map<String, Set<Object>> allFlexFieldToValueMap = new HashMap<>(8);
        // allFlexFieldToValueMap maps each flex field to the assist value ids used as a filter: a
        // set with ids filters assval by them, and an empty set means read every row of that flex
        // field.
        for (CfFloatFormula formula : formulas) {
            String orgNumber = formula.getOrgNumber();
            //value类型的公式的维度和对应的所有值
            Map<String, List<String>> assistToValueNumberMap = formula.getAssistToValueNumberMap();
            for (Map.Entry<String, List<String>> assistToValueNumberEntry : assistToValueNumberMap.entrySet()) {
                String assistNumber = assistToValueNumberEntry.getKey();
                List<String> valueNumberList = assistToValueNumberEntry.getValue();
                DynamicObject assistDyn = assistMap.get(assistNumber);
                if (assistDyn == null || CollectionUtils.isEmpty(valueNumberList)) {
                    continue;
                }
                String flexField = assistDyn.getString("flexfield");
                Set<Object> assistValueIdSet = new HashSet<>(valueNumberList.size());
                for (String valueNumber : valueNumberList) {
                    //组织number_assistNumber_维度值number
                    if (assistValueNumberToIdTable.get(orgNumber, assistNumber) != null
                            && CollectionUtils.isNotEmpty(assistValueNumberToIdTable.get(orgNumber, assistNumber).get(valueNumber))) {
                        // Ids come from the table built in queryAssistValueId; numbers that
                        // resolved to nothing add no ids.
                        assistValueIdSet.addAll(assistValueNumberToIdTable.get(orgNumber, assistNumber).get(valueNumber));
                    }
                }
                //已置为空集合的维度表示查询全部，不再追加id
                if (!allFlexFieldToValueMap.containsKey(flexField) || Objects.isNull(allFlexFieldToValueMap.get(flexField))
                        || !allFlexFieldToValueMap.get(flexField).isEmpty()) {
                    // Adds ids unless the flex field already holds an empty set, which stands for
                    // query all and must stay empty. A new flex field whose numbers resolved to no
                    // ids also enters as an empty set.
                    Set<Object> allAssistValueIdSet = allFlexFieldToValueMap.computeIfAbsent(flexField, k -> new HashSet<>());
                    allAssistValueIdSet.addAll(assistValueIdSet);
                }
            }
            //range类型的公式的维度和对应的所有值两层结构
            Map<String, List<String>> assistToRangeValueMap = formula.getAssistToRangeValueMap();
            for (Map.Entry<String, List<String>> assistToRangeValueEntry : assistToRangeValueMap.entrySet()) {
                String assistNumber = assistToRangeValueEntry.getKey();
                List<String> rangeValueList = assistToRangeValueEntry.getValue();
                DynamicObject assistDyn = assistMap.get(assistNumber);
                //rangeValueList 范围值的number集合
                if (assistDyn == null || CollectionUtils.isEmpty(rangeValueList)) {
                    continue;
                }
                String flexField = assistDyn.getString("flexfield");
                Set<Object> assistValueIdSet = new HashSet<>(rangeValueList.size());
                for (String rangeValue : rangeValueList) {
                    // Range ids come from queryAssistRangeValueId, which keeps a cell for every
                    // known pair and an entry for every range string, so these lookups find a set;
                    // for ranges [1,3] and [7,9] the result is the union of both sets.
                    assistValueIdSet.addAll(assistRangeValToIdTable.get(orgNumber, assistNumber).get(rangeValue));
                }
                if (!allFlexFieldToValueMap.containsKey(flexField) || Objects.isNull(allFlexFieldToValueMap.get(flexField))
                        || !allFlexFieldToValueMap.get(flexField).isEmpty()) {
                    Set<Object> allAssistValueIdSet = allFlexFieldToValueMap.computeIfAbsent(flexField, k -> new HashSet<>());
                    allAssistValueIdSet.addAll(assistValueIdSet);
                }
            }
            //所有value类型的核算维度置为空集合，查询时不按assval过滤
            Set<String> allValueAssistNumberSet = formula.getAllValueAssistNumberSet();
            for (String assistNumber : allValueAssistNumberSet) {
                DynamicObject assistDyn = assistMap.get(assistNumber);
                if (assistDyn == null) {
                    continue;
                }
                String flexField = assistDyn.getString("flexfield");
                // Dimensions the formula uses as whole values reset their flex field to an empty
                // set, dropping ids gathered earlier, including ids from previous formulas;
                // because the guards above skip empty sets, later formulas cannot narrow it again.
                allFlexFieldToValueMap.put(flexField, new HashSet<>());
            }
        }

        //查询异构实体
        for (Map.Entry<String, Set<Object>> allFlexFieldToValueEntry : allFlexFieldToValueMap.entrySet()) {
            String flexField = allFlexFieldToValueEntry.getKey();
            //核算项id集合
            Set<Object> allAssistValueIdSet = allFlexFieldToValueEntry.getValue();
            String entityId = flexFieldToAssistEntityMap.get(flexField);
            // Flex fields with no entity from initAssistMap are skipped and get no DataSet.
            if (StringUtils.isEmpty(entityId)) {
                continue;
            }
            List<QFilter> filters = new ArrayList<>(8);
            // Limits rows to the flex field's own assist type.
            filters.add(new QFilter("asstype", QCP.equals, flexField));
            // With an empty id set no assval filter is added, so the query returns every row of
            // that assist type.
            if (CollectionUtils.isNotEmpty(allAssistValueIdSet)) {
                filters.add(new QFilter("assval", QCP.in, allAssistValueIdSet));
            }
            // Selects hg and assval, the latter aliased to the flex field name: for flex field f1
            // the string is hg, assval f1.
            String selectFields = "hg, assval " + flexField;
            // No ordering is requested, and the DataSet is stored unread for later consumers.
            DataSet hg = queryHgByFlexField(entityId, selectFields, filters, null);
            flexFieldToHgMap.put(flexField, hg);
        }
        long endTime = System.currentTimeMillis();
        log.info("init hg cost time：" + (endTime - startTime));
    }

    /**
     * 查询异构核算表数据
     */
    public DataSet queryHgByFlexField(String entityId, String selectFields, List<QFilter> filters, String orderBys) {
        // Uses the class name as the query's algo key and turns the filter list into the array the
        // helper takes; a null orderBys requests no ordering.
        return QueryServiceHelper.queryDataSet(this.getClass().getName(),
                entityId, selectFields, filters.toArray(new QFilter[0]), orderBys);
    }

    /**
     * Returns the live map, not a copy, so changes made through it are seen by every reader of
     * this context.
     */
    public Map<String, DynamicObject> getAssistMap() {
        return assistMap;
    }

    public void setAssistMap(Map<String, DynamicObject> assistMap) {
        this.assistMap = assistMap;
    }

    public Map<String, String> getFlexFieldToAssistEntityMap() {
        return flexFieldToAssistEntityMap;
    }

    public void setFlexFieldToAssistEntityMap(Map<String, String> flexFieldToAssistEntityMap) {
        this.flexFieldToAssistEntityMap = flexFieldToAssistEntityMap;
    }

    public Table<String, String, Map<String, Set<Object>>> getAssistValueNumberToIdTable() {
        return assistValueNumberToIdTable;
    }

    public void setAssistValueNumberToIdTable(Table<String, String, Map<String, Set<Object>>> assistValueNumberToIdTable) {
        this.assistValueNumberToIdTable = assistValueNumberToIdTable;
    }

    public Table<String, String, Map<String, Set<Object>>> getAssistRangeValToIdTable() {
        return assistRangeValToIdTable;
    }

    public void setAssistRangeValToIdTable(Table<String, String, Map<String, Set<Object>>> assistRangeValToIdTable) {
        this.assistRangeValToIdTable = assistRangeValToIdTable;
    }

    public Map<String, DataSet> getFlexFieldToHgMap() {
        return flexFieldToHgMap;
    }

    public void setFlexFieldToHgMap(Map<String, DataSet> flexFieldToHgMap) {
        this.flexFieldToHgMap = flexFieldToHgMap;
    }

    public Table<String, String, Map<Object, Set<String>>> getAssistValIdToNumTable() {
        return assistValIdToNumTable;
    }

    public void setAssistValIdToNumTable(Table<String, String, Map<Object, Set<String>>> assistValIdToNumTable) {
        this.assistValIdToNumTable = assistValIdToNumTable;
    }

    /**
     * Shared with AcctUtil.queryAssistValByGroup during range resolution in
     * queryAssistRangeValueId.
     */
    public Map<String, Long> getStandardMap() {
        return standardMap;
    }

    public void setStandardMap(Map<String, Long> standardMap) {
        this.standardMap = standardMap;
    }

    /**
     * Holds the DataSets of classified range lookups, which queryAssistRangeValueId leaves open.
     */
    public Map<String, DataSet> getGroupMap() {
        return groupMap;
    }

    public void setGroupMap(Map<String, DataSet> groupMap) {
        this.groupMap = groupMap;
    }
}
