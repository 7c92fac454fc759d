/*
 * Supports formula evaluation over ledger data. It splits formula strings of the form
 * "items|assist|value|assist|value" into caller-owned maps and sets, resolves numbers to ids
 * through QueryServiceHelper queries, and walks category trees down to their descendants. It also
 * narrows balance DataSets by assist flex fields, turns assist value combinations into
 * FormulaFloatKey sets, picks reclassified account sets with a style code per account, and checks
 * period strings. Most methods write into maps the caller passes in. queryAssistValByGroup keeps
 * its query results in the caller's standardMap and groupMap, so later calls with the same keys
 * reuse them. parseAcctAssistList and acctReClassDeal read lookup maps that must already be filled
 * in the NumberTransID they receive.
 */
package kd.fi.ict.mservice.formula.common.utils;

import com.google.common.collect.Lists;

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
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.ict.mservice.formula.batchquery.param.FormulaFloatKey;
import kd.fi.ict.mservice.formula.common.combination.AssistCombination;
import kd.fi.ict.mservice.formula.single.NumberTransID;

/**
 * The two instance methods, acctReClassDeal and parseAcctAssistList, read and write only their
 * arguments, so any instance behaves like any other.
 */
public class AcctUtil {
    /**
     * Returned by getPeriodParam when no period is given.
     */
    public static final String ZERO_PERIOD = "0";
    /**
     * Escaped because split and replaceAll take a regular expression, and a bare "|" would match
     * the empty string.
     */
    private final static String ASSIST_SEPARATOR = "\\|";
    /**
     * Separates discrete numbers inside one segment, such as "1001,1002".
     */
    private final static String DISPERSED_SEPARATOR = ",";
    /**
     * A value segment equal to this marks a floating assist whose values come from the floatParam
     * map.
     */
    private final static String FLOAT_KEY = "@";
    /**
     * 这里批量大小为1000
     */
    private final static int BATCH_SIZE = 1000;

    /**
     * Returns true for the bracketed range form, such as "[1001,1009]", and for any text holding
     * '#', such as "std#01", which queryAssistValByGroup splits into standard and category. Plain
     * "1001,1002" gives false. So does "[1001" without a closing bracket. A null argument throws
     * NullPointerException.
     */
    public static boolean isContinueNumber(final String valueNumber) {
        return ((valueNumber.startsWith("[") && valueNumber.endsWith("]")) || valueNumber.contains("#"));
    }

    /**
     * 编号字段对应的集合到编码id映射
     */
    public static Map<String, Long> numbersToIds(final String entityName,
            Set<String> numbers, List<QFilter> filters) {

        // Works on a copy, so adding the number filter never changes the caller's list.
        List<QFilter> qFilters = new ArrayList<>();
        if(filters != null && !filters.isEmpty()){
            qFilters.addAll(filters);
        }

        final Map<String, Long> numberToIdMap = new HashMap<>();
        // When numbers is empty, no number filter is added, and the query returns number and id
        // for every row that the other filters let through.
        if (CollectionUtils.isNotEmpty(numbers)) {
            QFilter filter = new QFilter("number", "in", numbers);
            qFilters.add(filter);
        }


        DataSet querySet = QueryServiceHelper.queryDataSet(AcctUtil.class.getName(), entityName, "number, id",
                qFilters.toArray(new QFilter[0]), null);
        for (Row row : querySet) {
            // If two rows share a number, the later row's id overwrites the earlier one.
            numberToIdMap.put(row.getString("number"), row.getLong("id"));
        }
        querySet.close();

        return numberToIdMap;
    }

    public static boolean hasMasteridProp(String entityId) {
        // This entity id returns true at once, without a metadata lookup.
        if ("bos_assistantdata_detail".equals(entityId)) {
            return true;
        }
        // 因 masterid 冗余字段需要查询是否含有该属性
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        DynamicProperty masterid = type.getProperty("masterid");
        // True only when the entity declares a masterid property and that property has an alias,
        // that is, a mapped column.
        return Objects.nonNull(masterid) && Objects.nonNull(masterid.getAlias());
    }

    public static DataSet queryDataSet(String entityName, String selFields, List<QFilter> filters) {
        // The filters argument must be non-null. No order is requested.
        return QueryServiceHelper.queryDataSet(AcctUtil.class.getName(), entityName, selFields,
                filters.toArray(new QFilter[0]), null);
    }

    /**
     * categoryNumber must look like "standard#category". Standard ids are cached in standardMap
     * under "entityId*standard", and detail DataSets in groupMap under
     * "entityId*standard*category". A cache hit hands back the same DataSet object stored earlier.
     */
    public static DataSet queryAssistValByGroup(String categoryNumber, String entityId,
            Map<String, Long> standardMap, Map<String, DataSet> groupMap) {
        // 从 entityId 中提取出 groupKey
        String groupKey = entityId.substring(3);
        // Without a '#', categoryList has one element, and reading categoryList[1] below throws
        // ArrayIndexOutOfBoundsException.
        String[] categoryList = categoryNumber.split("#");
        String standardNumber = categoryList[0];
        // Stays 0 when no standard row matches. That 0 is cached too, and since it is non-null, it
        // is not queried again.
        long standardId = 0L;

        if (standardMap.get(entityId + "*" + standardNumber) == null) {
            // 查询标准id
            DataSet standardSet = QueryServiceHelper.queryDataSet(AcctUtil.class.getName(),
                    entityId + "groupstandard", "id",
                    new QFilter[]{new QFilter("number", "=", standardNumber)}, null);
            // If several standards share the number, the id of the last row read is kept.
            for (Row row : standardSet) {
                standardId = row.getLong("id");
            }
            standardSet.close();
            standardMap.put(entityId + "*" + standardNumber, standardId);
        } else {
            standardId = standardMap.get(entityId + "*" + standardNumber);
        }

        // 核算类别编码
        String groupNumber = categoryList[1];
        DataSet assistDataSet = null;
        // The cache key holds entityId, standard number and category number.
        if (groupMap.get(entityId + "*" + standardNumber + "*" + groupNumber) == null) {
            // Holds the ids of the matched categories together with every descendant, leaf or not.
            // The detail query then matches all of them.
            Set<Long> allGroupIds = queryLeafCategory(groupNumber, entityId);
            // 得到所有辅助资料
            QFilter groupIdFilter = new QFilter("group", "in", allGroupIds);
            QFilter standardIdFilter = new QFilter("standard", "=", standardId);
            // 从 groupkey 中提取子表字段作为核算项目
            String sel = groupKey + " masterid";
            assistDataSet = QueryServiceHelper.queryDataSet(AcctUtil.class.getName(),
                    entityId + "groupdetail", sel,
                    new QFilter[]{groupIdFilter, standardIdFilter}, null);
            // The freshly opened DataSet is cached, so later calls with the same standard and
            // category reuse it instead of querying again.
            groupMap.put(entityId + "*" + standardNumber + "*" + groupNumber, assistDataSet);
        } else {
            assistDataSet = groupMap.get(entityId + "*" + standardNumber + "*" + groupNumber);
        }

        return assistDataSet;
    }

    /**
     * Queries the "<entityId>group" entity. categoryNumber is either "[start,end]" or a comma list
     * of numbers. The matched rows seed a level-by-level descent through the parent links.
     */
    private static Set<Long> queryLeafCategory(String categoryNumber, String entityId) {
        // 得到核算类别
        entityId += "group";
        String[] assistContinueNumbers = null;
        String sel = "parent pid, id, isleaf";
        DataSet dataSet = null;
        // Strips the brackets, so "[01,05]" becomes the two ends "01" and "05". Any other count of
        // ends leaves dataSet null, and the method then returns an empty set.
        if (categoryNumber.startsWith("[")) {
            categoryNumber = categoryNumber.substring(1, categoryNumber.length() - 1);
            assistContinueNumbers = categoryNumber.split(DISPERSED_SEPARATOR);
            if (assistContinueNumbers.length == 2) {
                // Runs with no extra filters. It selects parent as pid along with id and isleaf,
                // ordered by number.
                dataSet = queryContinueNumber(Arrays.asList(assistContinueNumbers),
                        new ArrayList<>(), sel, entityId);
            }
        } else {
            // Discrete form: "01,02" matches categories numbered exactly 01 or 02.
            String[] categoryList = categoryNumber.split(",");
            QFilter numberFilter = new QFilter("number", "in", categoryList);
            dataSet = QueryServiceHelper.queryDataSet(AcctUtil.class.getName(), entityId, sel,
                    new QFilter[]{numberFilter}, null);
        }

        // allIds gathers every id found. noLeafIds holds only the current level's non-leaf ids
        // that still need expanding.
        Set<Long> allIds = new HashSet<>();
        Set<Long> noLeafIds = new HashSet<>();

        // 得到所有子节点中的叶子节点和非叶子节点，叶子节点直接结束，非叶子节点查找自已下面的节点
        getLeafAndNoLeaf(dataSet, noLeafIds, allIds);
        // 得到所有子节点中的叶子节点
        getAllLeaf(noLeafIds, entityId, allIds);

        return allIds;
    }

    /**
     * 得到所有叶子节点和非叶子节点
     */
    private static void getLeafAndNoLeaf(DataSet childSet, Set<Long> noLeafIds, Set<Long> allIds) {
        // A null set comes from a bracketed range without exactly two ends and adds nothing.
        if (childSet == null) {
            return;
        }
        // Every id is kept, leaf or not. Only non-leaf ids are also queued for the next level.
        for (Row row : childSet) {
            long id = row.getLong("id");
            if (row.getBoolean("isleaf")) {
                // 是叶子节点，直接结束
                allIds.add(id);
            } else {
                // 是非叶子节点
                allIds.add(id);
                noLeafIds.add(id);
            }
        }
        // The caller's DataSet is closed here once read, so it cannot be iterated again.
        childSet.close();
    }

    /**
     * 得到所有叶子节点
     */
    private static void getAllLeaf(Set<Long> noLeafIds, String entityId, Set<Long> leafIds) {
        // Recursion stops at the first level with no non-leaf nodes left. Each level costs one
        // query for the children of all its non-leaf ids together.
        if (noLeafIds.isEmpty()) {
            // 说明没有了非叶子
            return;
        }
        // 得到父编码的数据
        QFilter parentFilter = new QFilter("parent", "in", noLeafIds);
        String sel = "id, isleaf";
        DataSet childSet = QueryServiceHelper.queryDataSet(AcctUtil.class.getName(), entityId, sel,
                new QFilter[]{parentFilter}, null);
        // Cleared after the query is issued, so it collects only the next level's non-leaf ids.
        noLeafIds.clear();
        // 得到所有子节点中的叶子节点和非叶子节点
        getLeafAndNoLeaf(childSet, noLeafIds, leafIds);
        getAllLeaf(noLeafIds, entityId, leafIds);
    }

    /**
     * assistNumbers needs at least two elements; the first is the inclusive lower bound and the
     * second the inclusive upper bound. The bounds are compared with the number column's values as
     * text, so "10500" falls between "1001" and "1099". Rows come back ordered by number.
     */
    public static DataSet queryContinueNumber(List<String> assistNumbers, List<QFilter> filters,
            String sel, String entityName) {
        // 取得开始和结束编号
        final String startNumber = assistNumbers.get(0);
        final String endNumber = assistNumbers.get(1);
        final QFilter filterMin = new QFilter("number", ">=", startNumber),
                filterMax = new QFilter("number", "<=", endNumber);
        // 去全部编号
        final List<QFilter> filterList = new ArrayList<>(filters);
        filterList.add(filterMin);
        filterList.add(filterMax);
        return QueryServiceHelper.queryDataSet(AcctUtil.class.getName(), entityName, sel,
                filterList.toArray(new QFilter[0]), "number");
    }

    /**
     * 获取DataSet中的所有字段
     */
    public static List<String> getDataSetCols(final DataSet ds) {

        // Reads only the row metadata, so no rows of ds are consumed. Names come back in column
        // order.
        final RowMeta rowMeta = ds.getRowMeta();
        final Field[] fields = rowMeta.getFields();
        List<String> list = new ArrayList<>(fields.length);
        for (Field field : fields) {
            list.add(field.getName());
        }
        return list;
    }

    /**
     * Reads "items|assist|value|assist|value..." into the given collections. The first segment
     * names the items. Each following pair is an assist number and a value, and the value's form
     * decides which collection receives the assist.
     */
    public static void parseItemAndAssist(String itemAndAssistStr, Map<String, Object> floatParam,
            Set<String> itemContinueNumberSet, Map<String, DynamicObject> itemNumberToDynMap,
            Map<String, List<String>> assistToValueNumberMap,
            Map<String, List<String>> assistToRangeValueMap, Set<String> allValueAssistNumberSet,
            List<String> floatTypeNumberList) {

        // Adds a space after each pipe because String.split drops trailing empty strings.
        // "1001|dept|" would split into only two parts, but "1001| dept| " keeps a third part, "
        // ", which trims to blank and marks "all values".
        itemAndAssistStr = itemAndAssistStr.replaceAll(ASSIST_SEPARATOR, "\\| ");

        String[] itemAndAssistSplit = itemAndAssistStr.split(ASSIST_SEPARATOR);

        // A range or '#' item goes into itemContinueNumberSet only when that set is non-null.
        // Otherwise the segment is split on commas, and each number becomes a key with a null
        // value.
        String itemStr = itemAndAssistSplit[0];
        if (Objects.nonNull(itemContinueNumberSet) && isContinueNumber(itemStr)) {
            itemContinueNumberSet.add(itemStr);
        } else {
            String[] itemNumbers = itemStr.split(DISPERSED_SEPARATOR);
            for (String itemNumber : itemNumbers) {
                itemNumberToDynMap.put(itemNumber, null);
            }
        }

        // Entries already in floatTypeNumberList are moved behind the ones found in this string.
        // If the list holds ["dept"] and the string adds "cust", it ends as ["cust","dept"].
        final List<String> tempFloatTypeNumberList = new ArrayList<>(floatTypeNumberList);
        floatTypeNumberList.clear();

        // Segments must come in pairs after the item segment. "1001|dept" has only two parts, so
        // reading index + 1 throws ArrayIndexOutOfBoundsException.
        for (int index = 1; index < itemAndAssistSplit.length; index += 2) {
            final String assistNumber = itemAndAssistSplit[index].trim();
            final String valueNumber = itemAndAssistSplit[index + 1].trim();
            // For "@", the value list is taken from floatParam under the assist number, which is
            // null if floatParam lacks it, and the assist is recorded as floating.
            if (FLOAT_KEY.equals(valueNumber)) {
                assistToValueNumberMap.put(assistNumber,
                        (List<String>) floatParam.get(assistNumber));
                floatTypeNumberList.add(assistNumber);
            } else if (StringUtils.isBlank(valueNumber)) {
                allValueAssistNumberSet.add(assistNumber);
            } else if (isContinueNumber(valueNumber)) {
                // Range values build up: "dept|[01,03]|dept|[07,09]" leaves two ranges under dept.
                List<String> rangeValueList = assistToRangeValueMap.computeIfAbsent(assistNumber,
                        key -> new ArrayList<>(8));
                rangeValueList.add(valueNumber);
            } else {
                // Discrete values replace any earlier list for the same assist. The new ArrayList
                // keeps the stored list modifiable.
                assistToValueNumberMap.put(assistNumber,
                        new ArrayList<>(Arrays.asList(valueNumber.split(DISPERSED_SEPARATOR))));
            }
        }

        floatTypeNumberList.addAll(tempFloatTypeNumberList);
    }

    /**
     * 通过辅助字段对科目余额进行过滤
     */
    public static DataSet filterBalanceByAssist(DataSet balance, Set<String> assistNumberSet,
            Map<String, DynamicObject> assistMap) {

        // 如果不是所有辅助，则需要进行过滤
        if (!assistNumberSet.isEmpty()) {

            // Builds an expression such as "f1 != null and f2 != null" from the flexfield of each
            // assist. Assist numbers that are missing from assistMap add nothing.
            final StringBuilder assistFilter = new StringBuilder();
            for (String assistNumber : assistNumberSet) {
                DynamicObject assistDyn = assistMap.get(assistNumber);
                if (assistDyn != null) {
                    String flexField = assistDyn.getString("flexfield");
                    assistFilter.append(flexField).append(" != null and ");
                }
            }
            if (assistFilter.length() > 0) {
                // Drops the last four characters, "and ", leaving "f1 != null and f2 != null "
                // with a trailing space.
                assistFilter.delete(assistFilter.length() - 4, assistFilter.length());
            }
            // 利用表达式进行过滤
            return balance.filter(assistFilter.toString());
        }
        // An empty assistNumberSet returns the input DataSet untouched.
        return balance;
    }

    /**
     * 用于处理选择辅助项目编号、浮动辅助项目编号共存的情况。从余额数据集中解析辅助项目valueId，筛选准备取数的辅助项目valueNumber
     *
     * @param floatTypeNumberList 浮动辅助项目编号列表
     * @param assistMap 辅助项目编号映射
     * @param row 数值行
     * @param assistValIdToNumMap 辅助项目valueId 至 valueNumber映射
     */
    public static Set<Map<String, Object>> buildAssistValueKeys(List<String> floatTypeNumberList,
            Map<String, DynamicObject> assistMap, Row row,
            Map<String, Map<Object, Set<String>>> assistValIdToNumMap) {

        // Holds, for each floating assist, the value numbers that match the row's value id.
        Map<String, Set<Object>> combineAssistMap = new HashMap<>(8);

        // Every floating assist except "oporg" must resolve, or the whole row yields an empty set.
        // That empty set leads buildFormulaFloatKey to a single key with no assist values.
        for (String floatTypeNumber : floatTypeNumberList) {
            // 组织特殊处理
            if ("oporg".equals(floatTypeNumber)) {
                continue;
            }

            // assistMap must hold every floating number other than "oporg", or getString is called
            // on null.
            String flexField = assistMap.get(floatTypeNumber).getString("flexfield");
            Object assistValueId = row.get(flexField);
            Map<Object, Set<String>> valueIdToNumMap = assistValIdToNumMap.get(floatTypeNumber);
            if (valueIdToNumMap != null && !valueIdToNumMap.isEmpty()) {
                // Looks up the value id found in the row's flex-field column, such as a department
                // id, to get the value numbers it stands for.
                Set<String> valueNumberSet = valueIdToNumMap.get(assistValueId);
                if (CollectionUtils.isNotEmpty(valueNumberSet)) {
                    // 是否有必要新建HashSet
                    combineAssistMap.put(floatTypeNumber, new HashSet<>(valueNumberSet));
                } else {
                    return Collections.EMPTY_SET;
                }
            } else {
                return Collections.EMPTY_SET;
            }
        }

        Set<Map<String, Object>> assistCombinationSet = new HashSet<>(8);
        // Each map that AssistCombination.parts hands to the callback is added to a HashSet, so
        // equal maps are kept once.
        AssistCombination.parts(combineAssistMap, assistCombinationSet::add);
        return assistCombinationSet;
    }

    /**
     * 用于将辅助项目组合变为formulaFloatKey，以备每次循环时保证辅助项目的不重复。
     *
     * @param opOrgNumber 组织编号
     * @param assistValueKeys 辅助项目组合
     */
    public static Set<FormulaFloatKey> buildFormulaFloatKey(String opOrgNumber,
            Set<Map<String, Object>> assistValueKeys) {

        // A null or empty assistValueKeys still gives exactly one key, for the organisation with
        // null assist values. Otherwise there is one key per combination.
        Set<FormulaFloatKey> formulaFloatKeySet = new HashSet<>(8);
        if(CollectionUtils.isEmpty(assistValueKeys)){
            formulaFloatKeySet.add(new FormulaFloatKey(opOrgNumber, null));
        }else{
            for (Map<String, Object> assistValueKey : assistValueKeys) {
                formulaFloatKeySet.add(new FormulaFloatKey(opOrgNumber, assistValueKey));
            }
        }

        return formulaFloatKeySet;
    }

    /**
     * 科目余额表科目重分类方法处理
     *
     * @param acctReClass 重分方式
     * @param acctIdToAssistMap 科目ID对应辅助项
     * @param acctToAssistStyleMap 科目ID对应的来源枚举
     * @param acctToRCAcctIdsMap 科目ID对应重分类后科目ID集合
     * @param numberIDParam 维度字典
     */
    public void acctReClassDeal(int acctReClass,
            Map<Long, Map<String, Set<Object>>> acctIdToAssistMap,
            Map<Long, Integer> acctToAssistStyleMap, Map<Long, Set<Long>> acctToRCAcctIdsMap,
            NumberTransID numberIDParam) {
        // For each account, picks the account ids used after reclassification and a style code.
        // Style 2 always marks an account whose assists were selected. Whether styles 1 and 3
        // apply depends on the case and on whether the account has flex fields. Leaf sets are
        // stored as the same objects held by numberIDParam, and an account missing from a leaf map
        // stores null.
        final Map<Long, Set<Long>> directLeafMap = numberIDParam.getAcctToDirectLeafMap();
        final Map<Long, Set<Long>> allLeafMap = numberIDParam.getAcctToAllLeafMap();
        final Map<Long, Set<String>> acctToFlexMap = numberIDParam.getAcctToFlexsMap();
        // Only case 1 loops over this shallow copy. Its inner assist maps are the same objects as
        // in acctIdToAssistMap.
        Map<Long, Map<String, Set<Object>>> acctIdToAssistMapFor = new HashMap<>(64);
        acctIdToAssistMapFor.putAll(acctIdToAssistMap);

        switch (acctReClass) {
            // Selected assists give just the account itself, style 2. No flex fields give its
            // direct leaves, style 1. Otherwise all its leaves, style 3.
            case 1://末级
                for (final Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMapFor
                        .entrySet()) {
                    final long acctId = entry.getKey();
                    boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);

                    if (isSelectAssist) {
                        Set<Long> acctIds = new HashSet<>(64);
                        acctIds.add(acctId);
                        acctToRCAcctIdsMap.put(acctId, acctIds);
                        acctToAssistStyleMap.put(acctId, 2);
                    } else if (!isContainAssist) {
                        Set<Long> directLeafIds = directLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 1);
                    } else {
                        Set<Long> allLeafIds = allLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, allLeafIds);
                        acctToAssistStyleMap.put(acctId, 3);
                    }
                }
                break;
            // Every branch stores all leaves. The style is 2 when assists are selected, else 3.
            case 2://非末级
                for (final Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap
                        .entrySet()) {
                    final long acctId = entry.getKey();
                    boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                    if (isSelectAssist) {
                        Set<Long> allLeafIds = allLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, allLeafIds);
                        acctToAssistStyleMap.put(acctId, 2);
                    } else if (!isContainAssist) {
                        Set<Long> allLeafIds = allLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, allLeafIds);
                        acctToAssistStyleMap.put(acctId, 3);
                    } else {
                        Set<Long> allLeafIds = allLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, allLeafIds);
                        acctToAssistStyleMap.put(acctId, 3);
                    }

                }
                break;
            // Direct leaves are stored in every branch. The style is 2 if assists are selected, 1
            // if the account has no flex fields, 3 otherwise.
            case 3://启用辅助
                for (final Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap
                        .entrySet()) {
                    final long acctId = entry.getKey();
                    boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                    Set<Long> directLeafIds = directLeafMap.get(acctId);
                    if (isSelectAssist) {
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 2);
                    } else if (!isContainAssist) {
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 1);
                    } else {
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 3);
                    }
                }
                break;
            // All leaves are stored. The style is 2 when assists are selected, else 1, whether or
            // not flex fields exist.
            case 4://未启用辅助
                for (final Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap
                        .entrySet()) {
                    final long acctId = entry.getKey();
                    boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                    Set<Long> allLeafIds = allLeafMap.get(acctId);
                    acctToRCAcctIdsMap.put(acctId, allLeafIds);
                    if (isSelectAssist) {
                        acctToAssistStyleMap.put(acctId, 2);
                    } else if (!isContainAssist) {
                        acctToAssistStyleMap.put(acctId, 1);
                    } else {
                        acctToAssistStyleMap.put(acctId, 1);
                    }
                }
                break;
            // Direct leaves are stored. The style is 2 when assists are selected, else 1.
            case 5://启用辅助+选择辅助
                // 不用考虑科目底下的子科目
                for (final Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap
                        .entrySet()) {
                    final long acctId = entry.getKey();
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                    boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                    Set<Long> directLeafIds = directLeafMap.get(acctId);
                    if (isSelectAssist) {
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 2);
                    } else if (!isContainAssist) {
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 1);
                    } else {
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 1);
                    }
                }
                break;
            // Selected assists give all leaves, style 2. Otherwise the account alone, style 1.
            case 6://全部科目+选择辅助
                for (final Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap
                        .entrySet()) {
                    final long acctId = entry.getKey();
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                    boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                    if (isSelectAssist) {
                        Set<Long> allLeafIds = allLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, allLeafIds);
                        acctToAssistStyleMap.put(acctId, 2);
                    } else if (!isContainAssist) {
                        Set<Long> acctIds = new HashSet<>(16);
                        acctIds.add(acctId);
                        acctToRCAcctIdsMap.put(acctId, acctIds);
                        acctToAssistStyleMap.put(acctId, 1);
                    } else {
                        Set<Long> acctIds = new HashSet<>(16);
                        acctIds.add(acctId);
                        acctToRCAcctIdsMap.put(acctId, acctIds);
                        acctToAssistStyleMap.put(acctId, 1);
                    }
                }
                break;
            // Any other acctReClass value leaves both output maps unchanged.
            default:
                break;
        }
    }

    /**
     * 科目是否包含辅助项判断
     */
    private boolean acctIsContainAssistMap(Map<Long, Set<String>> acctToFlexMap, long acctId) {
        // An account missing from acctToFlexMap, or mapped to an empty set, counts as having no
        // assists.
        boolean isContainAssist = true;
        Set<String> flexs = acctToFlexMap.get(acctId);
        if (flexs == null || flexs.size() == 0) {
            isContainAssist = false;
        }
        return isContainAssist;
    }

    /**
     * 科目是否选择辅助项判断
     */
    private boolean isSelectAssist(Map<Long, Map<String, Set<Object>>> acctIdToAssistMap,
            long acctId) {
        // An account counts as selected only when it maps to a non-empty assist map.
        Map<String, Set<Object>> assistMap = acctIdToAssistMap.get(acctId);
        return assistMap != null && !assistMap.isEmpty();
    }

    /**
     * 解析科目编码、辅助项和辅助属性值id
     *
     * @param accountListStr 科目编码和辅助字段
     * @param numberIDParam 过滤器dto
     * @param fKey 科目对应的映射关系
     */
    public Map<Long, Map<String, Set<Object>>> parseAcctAssistList(String accountListStr,
            NumberTransID numberIDParam, String fKey) {

        // Both maps must already be filled in numberIDParam. Plain account numbers are looked up
        // in the first, and range strings such as "[1001,1009]" in the second.
        Map<String, Long> numberToIdMap = numberIDParam.getAcctNumberToIdsMap();
        Map<String, Set<Long>> rangeNumberToIdsMap = numberIDParam.getAcctRangeKeyToIdsMap();

        // Only element 0 is used here, so trailing empty parts do not matter. Text starting with
        // "|" gives an empty account segment.
        String[] accountValues = accountListStr.split(ASSIST_SEPARATOR);
        String acctsStr = accountValues[0];
        boolean isContinueAcct = isContinueNumber(acctsStr);
        Map<Long, Map<String, Set<Object>>> acctIdToAssistMap = new HashMap<>(64);

        // One asstMap object becomes the value of every account, so all accounts share the same
        // flex-to-value-ids map.
        Map<String, Set<Object>> asstMap = new HashMap<>(8);
        Set<Long> acctIds = new HashSet<>(16);

        // Fills asstMap from the assist pairs and returns the account segment. It returns "" when
        // the pairs are uneven.
        String accountNumber = parseAssistStr(accountListStr, asstMap, numberIDParam);
        if (isContinueAcct) {
            // The range string must be a key of rangeNumberToIdsMap; otherwise acctIds is null and
            // the loop throws NullPointerException.
            acctIds = rangeNumberToIdsMap.get(accountNumber);
            for (long acctId : acctIds) {
                acctIdToAssistMap.put(acctId, asstMap);

            }
        } else {
            // 科目为空
            if (StringUtils.isEmpty(acctsStr)) {
                //使用辅助项拼接
                StringBuilder flexsStr = new StringBuilder();

                // The joined flex names, such as "f1*f2*", go only into flexsStr.
                Set<String> flexs = asstMap.keySet();

                for (String flex : flexs) {
                    flexsStr.append(flex);
                    flexsStr.append("*");
                }

                // acctIds here is still the empty set created above, so an empty account segment
                // gives an empty result map.
                for (long acctId : acctIds) {
                    acctIdToAssistMap.put(acctId, asstMap);
                }
            } else {
                // Account numbers not found in numberToIdMap are skipped without notice.
                String[] accountList = acctsStr.split(",");
                for (String acctNumberStr : accountList) {
                    Long acctId = numberToIdMap.get(acctNumberStr);
                    if (acctId != null) {
                        acctIds.add(acctId);
                        acctIdToAssistMap.put(acctId, asstMap);
                    }
                }
            }
        }
        return acctIdToAssistMap;
    }

    /**
     * 解析辅助数据id字段
     *
     * @param accountStr 全部辅助数据
     * @param asstMap 辅助数据id字段结果集
     */
    private String parseAssistStr(String accountStr, Map<String, Set<Object>> asstMap,
            NumberTransID numberIDParam) {
        // The same pipe-plus-space step as in parseItemAndAssist keeps a trailing empty value as a
        // blank part.
        accountStr = accountStr.replaceAll(ASSIST_SEPARATOR, "\\| ");
        String[] accountValues = accountStr.split(ASSIST_SEPARATOR);
        String accountNumber = "";
        //仅含有一个科目id组合
        if (accountValues.length == 1) {
            accountNumber = accountValues[0];
        } else {
            // After the account part, the count must be even. "1001| dept| 01" has three parts and
            // passes. "1001| dept" has two, so the method returns "" and asstMap stays empty.
            if ((accountValues.length - 1) % 2 != 0) {
                return accountNumber;
            } else {
                accountNumber = accountValues[0];
            }
        }
        Map<String, String> assistNumberToFlexMap = numberIDParam.getAssistToFlexMap();

        Map<String, Object> valNumberToIdsMap = numberIDParam.getassistValNumberToObjMap();
        Map<String, Set<Object>> valRangeNumberToIdsMap = numberIDParam
                .getassistValRangeNumberToObjsMap();
        Map<String, Set<Long>> assistFieldValToIdMap = numberIDParam.getAssistFieldValToIdMap();
        Map<String, Set<String>> filedMap = numberIDParam.getFieldToEntryFieldMap();

        // Odd indexes hold assist numbers, and each value sits at i + 1. Assists with no flex
        // mapping are skipped, and the others store their value ids in asstMap under the flex
        // field.
        for (int i = 1; i < accountValues.length; i++) {

            if (i % 2 == 1) {
                String assistNumber = accountValues[i].trim();
                String flex = assistNumberToFlexMap.get(assistNumber);
                if (!needContinue(flex, assistNumber, valNumberToIdsMap, asstMap, assistNumberToFlexMap,
                        accountValues, valRangeNumberToIdsMap, i, assistFieldValToIdMap, filedMap)) {
                    continue;
                }
            }
        }
        return accountNumber;
    }

    //辅助项编号、字段、值；flex为空时不处理并返回false
    private boolean needContinue(String flex, String assistNumber, Map<String, Object> valNumberToIdsMap,
            Map<String, Set<Object>> asstMap, Map<String, String> assistNumberToFlexMap, String[] accountValues,
            Map<String, Set<Object>> valRangeNumberToIdsMap, int i, Map<String, Set<Long>> assistFieldValToIdMap,
            Map<String, Set<String>> filedMap) {

        // Without a flex field nothing is stored and false is returned.
        if (StringUtils.isBlank(flex)) {
            return false;
        }
        Set<Object> valIds = new HashSet<>(16);
        // A blank value stores an empty id set under the flex field.
        if (StringUtils.isNotEmpty(accountValues[i + 1].trim())) {
            String valStr = accountValues[i + 1].trim();
            // A "field:v1,v2" value becomes one lookup key per value. With assist "dept",
            // "name:A,B" gives "dept*name*A" and "dept*name*B".
            if (valStr.contains(":")) {
                String[] valStrs = accountValues[i + 1].trim().replaceAll("\\:","\\,").split("\\,");
                String fieldNumber = valStrs[0];
                List<String> assistFieldVals = new ArrayList<>(10);
                for (int j = 1; j < valStrs.length; j++) {
                    assistFieldVals.add(buildKey(new Object[] {assistNumber, fieldNumber, valStrs[j]}));
                }
                // When there is no lookup map, or no values follow the field, the set holds only
                // 0L.
                if (null == assistFieldValToIdMap || assistFieldValToIdMap.isEmpty() || assistFieldVals.isEmpty()) {
                    valIds.add(0L);
                } else {
                    for (String assistFieldVal : assistFieldVals) {
                        Set<Long> assistVals = assistFieldValToIdMap.get(assistFieldVal);
                        if (null != assistVals && !assistVals.isEmpty()) {
                            valIds.addAll(assistVals);
                        } else {
                            // When the direct key misses, a field whose entry-field set contains
                            // the key supplies a new key, built from that field's name and the
                            // text after the colon in this pair's value string. If several fields match,
                            // the last match wins.
                            for (Map.Entry<String, Set<String>> fieldMapEntry : filedMap.entrySet()) {
                                if (fieldMapEntry.getValue().contains(assistFieldVal)) {
                                    assistFieldVal = buildKey(new Object[] {fieldMapEntry.getKey(), accountValues[i + 1].split(":")[1]});
                                    assistVals = assistFieldValToIdMap.get(assistFieldVal);
                                }
                            }
                            // A value that still has no ids adds 0L. Because valIds is a set,
                            // several misses leave a single 0L.
                            if (assistVals != null && !assistVals.isEmpty()) {
                                valIds.addAll(assistVals);
                            } else {
                                valIds.add(0L);
                            }
                        }
                    }
                }
            } else {
                boolean isContinue = isContinueNumber(valStr);
                // A range or '#' value uses the set stored under "assist*value". That set is kept
                // as it is, not copied, and a miss gives {0L}.
                if (isContinue) {
                    Set<Object> valueIdSet = valRangeNumberToIdsMap
                            .get(assistNumber + "*" + valStr);
                    if (valueIdSet != null) {
                        valIds = valueIdSet;
                    } else {
                        valIds.add(0L);
                    }

                } else {
                    // Each discrete number maps to its id, or to 0L when unknown. With only
                    // "dept*01" known, "01,02" gives {id of 01, 0L}.
                    String[] valList = valStr.split(",");
                    for (String valNumber : valList) {
                        valIds.add(valNumberToIdsMap.get(assistNumber + "*" + valNumber) == null ? 0L
                                : valNumberToIdsMap.get(assistNumber + "*" + valNumber));
                    }
                }
            }
        }
        // A later pair with the same flex field replaces the earlier entry.
        asstMap.put(flex, valIds);
        return true;
    }

    private static String buildKey(Object[] field) {
        // Joins the parts with "*". {"dept","name","A"} gives "dept*name*A", the key form used by
        // the assist lookup maps.
        return StringUtils.join(field, "*");
    }

    /**
     * 校验期间格式
     */
    public static boolean checkPeriodFormat(String periodStr) {
        // Blank input is rejected before any character checks.
        if (StringUtils.isBlank(periodStr)) {
            return Boolean.FALSE;
        }
        // The "nT" form needs at least one digit before the T and nothing but digits there. "5T"
        // passes, while "T" and "5aT" fail.
        if (periodStr.endsWith("T")) {
            //支持5T的形式
            periodStr = periodStr.substring(0, periodStr.length() - 1);
            if (StringUtils.isBlank(periodStr)) {
                return Boolean.FALSE;
            }
            for (char ch : periodStr.toCharArray()) {
                if (!Character.isDigit(ch)) {
                    return Boolean.FALSE;
                }
            }
        } else {
            //支持-005的形式
            char[] chars = periodStr.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // A minus sign is allowed only in the first position and only with characters
                // after it. "-005" passes, while "-", "5-" and "+5" fail.
                if (i == 0 && '-' == chars[i] && chars.length > 1) {
                    continue;
                }
                if (!Character.isDigit(chars[i])) {
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 期间未传入时输出0
     */
    public static String getPeriodParam(String periodParam) {
        // Any non-blank text is returned unchanged, even if checkPeriodFormat would reject it.
        if (StringUtils.isNotBlank(periodParam)) {
            return periodParam;
        }
        return ZERO_PERIOD;
    }

    /**
     * 根据组织编码获取组织id
     *
     * @param orgNumberSet 组织编码
     */
    public static Map<String, Long> getOrgNumToIdMap (Set < String > orgNumberSet){
        // Results from all batches go into one map. A number missing from bos_org simply has no
        // entry.
        Map<String, Long> orgNumToIdMap = new HashMap<>();
        // Splits the numbers into batches of BATCH_SIZE, so 2500 numbers cost three queries, of
        // 1000, 1000 and 500. An empty set gives no batch and no query. Each batch's DataSet is
        // closed by try-with-resources, even if reading it fails.
        Lists.partition(Arrays.asList(orgNumberSet.toArray()), BATCH_SIZE).forEach(batch -> {
            try (DataSet dt = QueryServiceHelper.queryDataSet(AcctUtil.class.getName(), "bos_org", "id,number",
                    new QFilter("number", "in", batch).toArray(), null)) {
                Row row = null;
                while (dt.hasNext()) {
                    row = dt.next();
                    String number = row.getString("number");
                    long orgId = row.getLong("id");
                    orgNumToIdMap.put(number, orgId);
                }
            }
        });
        return orgNumToIdMap;
    }
}
