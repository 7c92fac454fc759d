/*
 * Turns the codes used in a batch of account formulas into database ids and builds the lookup maps
 * and hg datasets that callers read through the getters. The codes are the organization, book
 * type, business organizations, currencies, fiscal periods, accounts and assist-dimension values.
 * All the work runs in the constructor. parseAcctFormula first gathers every code into the sets
 * and maps below and converts the organization, book type and currency codes. It then resolves
 * periods, picks the account table, and runs queryAcctId, queryDLAndALAcct and queryAssistId in
 * that order, because each one reads maps the earlier steps filled. The getters return the
 * instance's own mutable maps, so any change a caller makes is visible to every other reader of
 * the same instance.
 */
package kd.fi.ict.mservice.formula.single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.ict.accsys.AccSysUtil;
import kd.fi.ict.accsys.AccountBookInfo;
import kd.fi.ict.mservice.formula.common.FormulaCommon;
import kd.fi.ict.mservice.formula.common.exception.FormulaException;
import kd.fi.ict.mservice.formula.common.utils.AcctPeriodUtil;
import kd.fi.ict.mservice.formula.common.utils.AcctUtil;
import kd.fi.ict.mservice.formula.common.utils.MakeBaseDateDetailHelper;
import kd.fi.ict.mservice.formula.common.utils.ReClassUtils;
import kd.fi.ict.mservice.formula.single.account.AcctFormula;
import kd.fi.ict.mservice.formula.single.account.AcctFormulaParser;
import kd.fi.ict.mservice.formula.single.param.AcctPropertyParam;

public class NumberTransID {
    /**
     * Entity queried for hg rows of any flex whose assist type has a source entity, and of any
     * flex whose account check item has a value type other than 3.
     */
    private static final String ASSISTBD = "gl_assist_bd";
    /**
     * Entity queried for hg rows of text-valued flexes: value type 3 on the account check item, or
     * an assist type with no source entity.
     */
    private static final String ASSISTTXT = "gl_assist_txt";
    /**
     * Assist dimension type entity, looked up by number in getFlexToAssistTypeMap.
     */
    private static final String ASSIST_TYPE = "bd_asstacttype";
    private static final String FLEXFIELD = "flexfield";
    private static final String VALUETYPE = "valuetype";
    /**
     * Keys of the form "fy,period" from formulas without a two-month scope; fy may be an absolute
     * year or an offset from the common year, as initPeriodFromYear shows.
     */
    private Set<String> periodNumberSet = new HashSet<>(32);
    /**
     * Single account codes, split on commas from the account part of each formula.
     */
    private Set<String> acctNumberSet = new HashSet<>(128);
    /**
     * Account ranges kept exactly as written, for example "[1001,1122]"; the raw string later keys
     * acctRangeKeyToIdsMap.
     */
    private Set<String> acctRangeNumberSet = new HashSet<>(128);

    /**
     * Assist type number to its single value codes; an entry whose set is empty is never extended
     * again by getBatchAcctAndAssist.
     */
    private Map<String, Set<String>> assistToValNumbersMap = new HashMap<>(8);
    /**
     * Assist type number to raw range strings, either bracketed "[A,B]" or containing "#".
     */
    private Map<String, Set<String>> assistToValRangeNumbersMap = new HashMap<>(8);

    /**
     * These four maps start as code-to-0L placeholders so their key sets carry the codes;
     * numberToIDParam then replaces each of them wholesale with the map ReClassUtils returns.
     */
    private Map<String, Long> orgNumberToIdsMap = new HashMap<>(32);
    private Map<String, Long> opOrgNumberToIdsMap = new HashMap<>(32);
    private Map<String, Long> bookTypeNumberToIdsMap = new HashMap<>(32);
    private Map<String, Long> currencyNumberToIdsMap = new HashMap<>(8);
    /**
     * Period id by "year,period"; adjustment periods numbered 12 or lower use "year,periodT", and
     * periods numbered 13 or higher are stored under both forms.
     */
    private Map<String, Long> periodIdsMap = new HashMap<>(32);
    private Map<String, Long> acctNumberToIdsMap = new HashMap<>(128);
    /**
     * Keyed by the account row id read from the id column, not by a master id; the value is the
     * account's dc column.
     */
    private Map<Long, String> acctMasterToDcMap = new HashMap<>(128);
    /**
     * Raw range string to the ids of the accounts in that range whose number has the same length
     * as the range's start code.
     */
    private Map<String, Set<Long>> acctRangeKeyToIdsMap = new HashMap<>(128);

    //按数据包id查询所有科目id对应的主数据id
    private Map<Long, Long> acctIdToMasterIdMap = new HashMap<>(128);
    /**
     * Account id to the ids of accounts whose parent it is; an account with no children maps to a
     * set holding only itself.
     */
    private Map<Long, Set<Long>> acctToDirectLeafMap = new HashMap<>(128);
    /**
     * Account id to its leaf accounts that pass the validity and account-table filter; an account
     * with none maps to a set holding only itself.
     */
    private Map<Long, Set<Long>> acctToAllLeafMap = new HashMap<>(128);

    /**
     * Account id to the flex fields of its check items; the value is null when the last row read
     * for that account had no flex field.
     */
    private Map<Long, Set<String>> acctToFlexsMap = new HashMap<>(128);
    private Map<Long, String> acctToNumberMap = new HashMap<>(128);
    /**
     * Assist type number to its flex field name, from bd_asstacttype; assist numbers that are
     * missing here are skipped in every branch of queryAssistId.
     */
    private Map<String, String> assistToFlexMap = new HashMap<>(8);
    /**
     * Flex field to ASSISTBD or ASSISTTXT; addFlexAllVal uses this to pick which entity to query.
     */
    private Map<String, String> flexToAssistEntityMap = new HashMap<>(8);
    /**
     * Key "assistNumber*valueCode" to the resolved value: the code itself for text types,
     * otherwise what getDetailAssists returned; the document-field branch replaces the whole map.
     */
    private Map<String, Object> assistValNumberToObjMap = new HashMap<>(8);
    /**
     * Key "assistNumber*rawRange" to the master ids, or for text types the codes, that the range
     * covers.
     */
    private Map<String, Set<Object>> assistValRangeNumberToObjsMap = new HashMap<>(8);
    /**
     * Flex field to a dataset of hg plus the value column aliased as the flex name, built by
     * addFlexAllVal.
     */
    private Map<String, DataSet> flexToIDHgSet = new HashMap<>(8);

    /**
     * Assist numbers written with an empty value, which means every value of that dimension.
     */
    private Set<String> assistNumberAllVal = new HashSet<>(8);
    /**
     * Flexes whose hg dataset is not filtered by value; addFlexAllVal also adds any flex whose
     * value set turns out empty.
     */
    private Set<String> flexAllVal = new HashSet<>(8);
    /**
     * "fy,month" keys for formulas with a two-entry scope period list; querySeasonPeriodId
     * resolves them.
     */
    private Set<String> periodYearAndMonthSet = new HashSet<>(8);
    private Map<String, Long> seasonPeriodIdMap = new HashMap<>(8);

    /**
     * Assist number to the document field names taken from "field:values" value strings.
     */
    private Map<String, Set<String>> assistNumToDocumentFiledMap = new HashMap<>(16);
    /**
     * Key "assistNumber*field" to the property values listed after the field name.
     */
    private Map<String, Set<String>> assistFieldToPropertyValMap = new HashMap<>(16);
    /**
     * Replaced with the AcctPropertyParam result whenever any document-field value exists.
     */
    private Map<String, Set<Long>> assistFieldValToIdMap = new HashMap<>(16);
    private Map<String, Set<String>> fieldToEntryFieldMap = new HashMap<>(8);
    private Map<String, List<String>> periodFromYearMap = new HashMap<>(8); //年份对应的整个年度下的所有具体期间编码

    /**
     * These stay 0 until parseAcctFormula resolves them; an acctTableId of 0 after the period
     * lookup makes the book's default table the one used.
     */
    private long orgId = 0;
    private long bookTypeId = 0;
    private long acctTableId = 0;
    private static final Log log = LogFactory.getLog(NumberTransID.class);
    private AcctFormulaParser parser;

    /**
     * Does all the resolution eagerly. bookStr must be "orgNumber,bookTypeNumber". A
     * FormulaException ends construction when the organization, book type or book cannot be found,
     * or when no period resolves at all.
     */
    public NumberTransID(AcctFormulaParser parser, List<AcctFormula> acctflst, String bookStr) {
        this.parser = parser;
        parseAcctFormula(acctflst, bookStr);
    }

    //解析缩略语句
    private void parseAcctFormula(List<AcctFormula> acctflst, String bookStr) {
        // Gather codes first, convert them, then resolve periods and the account table, and only
        // then query accounts and assist values, which need both the table and the period end
        // date.
        FormulaCommon fCommon = parser.getfCommon();
        // Only the first two comma-separated parts are read; a string with fewer than two parts
        // throws ArrayIndexOutOfBoundsException at index 1.
        String[] orgBookTypes = bookStr.split(",");
        //参数组装
        //组织id
        String orgNumber = orgBookTypes[0];
        // The 0L is only a placeholder; numberToIDParam reads just the key.
        orgNumberToIdsMap.put(orgNumber, 0L);
        //账簿类型id
        String bookTypeNumber = orgBookTypes[1];
        bookTypeNumberToIdsMap.put(bookTypeNumber, 0L);

        for (AcctFormula accf : acctflst) {
            //业务核算组织id
            opOrgNumberToIdsMap.put(accf.getOpOrgNumber(), 0L);
            //科目、核算维度
            String acctToAssistStr = accf.getAccountAndassgrp();
            // Splits "account|assist|value|..." into the shared account and assist sets and maps.
            getBatchAcctAndAssist(acctToAssistStr, accf.getfKey());
            // 财年弹性期间
            if (accf.getfCommon().getScopePeriods().size() == 2) {
                    for (Integer month : accf.getfCommon().getScopePeriods()) {
                        periodYearAndMonthSet.add(accf.getFy() + "," + month);
                    }
            } else {
                //期间
                periodNumberSet.add(accf.getFy() + "," + accf.getPeriod());
            }
            //币别
            currencyNumberToIdsMap.put(accf.getCurrencyNumber(), 0L);
        }
        //数字->ID转化参数
        numberToIDParam();
        if (orgNumberToIdsMap.get(orgNumber) == null) {
            throw new FormulaException(String.format(ResManager.loadKDString("组织编码:%s，找不到对应组织信息;", "", ""), orgNumber));
        }
        orgId = orgNumberToIdsMap.get(orgNumber);
        if (bookTypeNumberToIdsMap.get(bookTypeNumber) == null) {
            throw new FormulaException(String.format(ResManager.loadKDString("账簿类型编码:%s，找不到对应账簿类型信息;", "", ""), bookTypeNumber));
        }
        bookTypeId = bookTypeNumberToIdsMap.get(bookTypeNumber);
        // orgId and bookTypeId must be set before this point, because initPeriodFromYear,
        // queryPeriodIdByBook and querySeasonPeriodId all read the fields rather than taking
        // parameters.
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgNumberToIdsMap.get(orgNumber), bookTypeNumberToIdsMap.get(bookTypeNumber));
        if (bookInfo == null) {
            throw new FormulaException(String.format(ResManager.loadKDString("组织:%1$s和账簿类型:%2$s，未建立账簿", "", ""), orgNumber, bookTypeNumber));
        }
        //查询期间id
        int comFy = fCommon.getFy(); //年度;
        // 初始化年度和期间编码的的 Map
        initPeriodFromYear(comFy);
        int comPeriod = fCommon.getPeriod(); //期间编码;
        String comAdjustPeriod = fCommon.getAdjustPeriod();

        queryPeriodIdByBook(comFy, comPeriod, comAdjustPeriod);

        querySeasonPeriodId();
        // Picks the period that decides the account table. The common fy and period win when
        // resolved; otherwise the first value of periodIdsMap in HashMap order; otherwise the
        // largest season period id.
        long periodId = 0L;
        if (periodIdsMap.get(comFy + "," + comPeriod) != null) {
            periodId = periodIdsMap.get(comFy + "," + comPeriod);
        } else {
            // Both maps are empty only when neither plain nor season periods matched any bd_period
            // row.
            if (periodIdsMap.isEmpty() && seasonPeriodIdMap.isEmpty()) {
                log.info("ACCT重分类parseAcctFormula:orgNumber:" + orgNumber + "," + orgId + ";bookTypeNumber:" + bookTypeNumber + "," + bookTypeId + ";accountTableId:" + acctTableId + ";periodNumber:" + periodNumberSet);
                throw new FormulaException(ResManager.loadKDString("找不到期间，请确认期间是否存在：%s", "NumberTransID_0", "fi-ict-mservice", periodNumberSet));
            }
            if (!periodIdsMap.isEmpty()) {
                periodId = periodIdsMap.values().iterator().next();
            } else {
                // Keeps the largest id: season ids {501, 498} give 501, because the first value
                // replaces 0 and later values replace it only when they are larger.
                for (Long tempPeriodId : seasonPeriodIdMap.values()) {
                    if (periodId != 0 && tempPeriodId <= periodId) {
                        continue;
                    } else {
                        periodId = tempPeriodId;
                    }
                }
            }
        }
        // Only a period taken from periodIdsMap can select a period-specific account table;
        // season-only resolution, or a result of 0, falls back to the book's default table.
        if (!periodIdsMap.isEmpty()) {
            acctTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
        }
        if(acctTableId==0){
            acctTableId = bookInfo.getAccountTableId();
        }

        QFilter facctBaseData = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        // When several periods resolved and the common period is a normal one (below 13), its
        // entry is removed from periodIdsMap and another resolved period supplies the end date
        // below. The removal happens after the account table was chosen and changes what
        // getPeriodIdsMap returns.
        if (periodIdsMap.size() > 1 && comPeriod < 13) {
            periodIdsMap.remove(comFy + "," + comPeriod);
            periodId = periodIdsMap.values().iterator().next();
        }
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate",
                new QFilter("id", "=", periodId).toArray());
        // An account qualifies when its validity window covers the chosen period's end date and it
        // belongs to the selected account table.
        facctBaseData = facctBaseData.and(new QFilter("startdate", "<=", period.getDate("enddate")))
                .and(new QFilter("enddate", ">=", period.getDate("enddate")));
        facctBaseData = facctBaseData.and(new QFilter("accounttable", "=", acctTableId));

        log.info("ACCT重分类parseAcctFormula:orgNumber:" + orgNumber + "," + orgId + ";bookTypeNumber:" + bookTypeNumber + ","
                +
                bookTypeId + ";accountTableId:" + acctTableId + ";periodId:" + periodId);
        //科目和科目id
        queryAcctId(facctBaseData.copy());
        //直接下级，所有下级科目id
        queryDLAndALAcct(facctBaseData.copy());
        //核算项目、核算维度
        queryAssistId();
    }

    // 获取科目和它的数据包中对应的所有辅助核算项目
    private void queryAllAcctFlexs(Set<Long> acctIds) {
        // The entry field makes the query return one row per check item, so flex fields build up
        // per account across rows; this also records the number and master id of every account
        // passed in.
        DataSet acctSet = queryDataSet(this.getClass().getName(), "bd_accountview",
                "id, number, masterid, checkitementry.asstactitem.flexfield flexfield, checkitementry.asstactitem.valuetype valuetype",
                new QFilter[] { new QFilter("id", "in", acctIds) });
        for (Row row : acctSet) {
            long acctId = row.getLong("id");
            long masterId = row.getLong("masterid");
            acctToNumberMap.put(acctId, row.getString("number"));
            String flexField = row.getString("flexfield");
            acctIdToMasterIdMap.put(acctId, masterId);
            // A row with no flex field stores null for the account, which discards any set built
            // from earlier rows of the same account.
            if (flexField == null) {
                acctToFlexsMap.put(acctId, null);
                continue;
            }
            Set<String> flexSet = acctToFlexsMap.get(acctId) == null ? new HashSet<>(8) : acctToFlexsMap.get(acctId);
            flexSet.add(flexField);
            acctToFlexsMap.put(acctId, flexSet);
            String valueType = row.getString("valuetype");
            // Value type 3 is text and maps to gl_assist_txt, while every other type maps to
            // gl_assist_bd; getFlexToAssistTypeMap, which runs later in queryAssistId, overwrites
            // these entries for the flexes it finds.
            if ("3".equals(valueType)) {
                flexToAssistEntityMap.put(flexField, ASSISTTXT);
            } else {
                flexToAssistEntityMap.put(flexField, ASSISTBD);
            }
        }
    }

    // 查询科目对应的所有末级下级科目、科目编码和数据包的ID
    private void queryDLAndALAcct(QFilter facctBaseData) {
        // Starts from every single and ranged account id and then fills acctToDirectLeafMap,
        // acctToAllLeafMap and the flex maps for them and for their descendants.
        Set<Long> acctIds = new HashSet<>(128);
        acctIds.addAll(acctNumberToIdsMap.values());
        for (Collection<Long> ids : acctRangeKeyToIdsMap.values()) {
            acctIds.addAll(ids);
        }
        // Grows acctIds in place with master ids and every account sharing those master ids, so
        // the child query below also covers those rows.
        getMasterIdByAcctId(acctIds);
        // 子级科目
        queryDirectLeafAcct(acctIds, facctBaseData);
        // 末级科目
        Map<Long, Set<Long>> idToLeafMap = queryAcctAllLeaf(facctBaseData);
        //根据末级科目，反向获取取数区间非末级科目的ID和数据包ID
        uLeafAcctIdAndMid(idToLeafMap, facctBaseData);
        //直接下级或末级下级为空时，以科目自身作为下级
        for (long acctId : acctIds) {
            Set<Long> leafAcctIds =
                    acctToDirectLeafMap.get(acctId) == null ? new HashSet<>(128) : acctToDirectLeafMap.get(acctId);
            if (leafAcctIds.isEmpty()) {
                leafAcctIds.add(acctId);
                acctToDirectLeafMap.put(acctId, leafAcctIds);
            }
            Set<Long> allLeafAcctIds =
                    acctToAllLeafMap.get(acctId) == null ? new HashSet<>(128) : acctToAllLeafMap.get(acctId);
            if (allLeafAcctIds.isEmpty()) {
                allLeafAcctIds.add(acctId);
                acctToAllLeafMap.put(acctId, allLeafAcctIds);
            }
        }
        // 查询取数科目(含区间)的所有字段值
        Set<Long> allActtIds = new HashSet<>(128);
        for (Map.Entry<Long, Set<Long>> entry : acctToDirectLeafMap.entrySet()) {
            allActtIds.add(entry.getKey());
            allActtIds.addAll(entry.getValue());
        }
        for (Map.Entry<Long, Set<Long>> entry : acctToAllLeafMap.entrySet()) {
            allActtIds.add(entry.getKey());
            allActtIds.addAll(entry.getValue());
        }
        log.info("ACCT重分类科目过滤后acctToAllLeafMap：" + acctToAllLeafMap);
        log.info("ACCT重分类科目过滤后acctToDirectLeafMap：" + acctToDirectLeafMap);
        // 获取科目和它的数据包中对应的所有辅助核算项目
        queryAllAcctFlexs(allActtIds);
    }

    //根据末级科目，反向获取取数区间非末级科目的ID和数据包ID
    private void uLeafAcctIdAndMid(Map<Long, Set<Long>> idToLeafMap, QFilter fbasedata) {
        // Leaf sets arrive keyed by account id. Leaf sets whose ids share a number are merged,
        // filtered to leaves that pass the validity and table filter, and written into
        // acctToAllLeafMap.
        Set<Long> idSet = idToLeafMap.keySet();
        DataSet acctSet = queryDataSet(this.getClass().getName(), "bd_accountview", "id, number, masterid, parent",
                new QFilter[] { new QFilter("id", "in", idSet) });

        Map<Long, String> idToNumberMap = new HashMap<>(16);
        for (Row row : acctSet) {
            idToNumberMap.put(row.getLong("id"), row.getString("number"));
        }
        // 根据科目编码进行归类
        Map<String, Set<Long>> numberToLeafMap = new HashMap<>(128);
        // Ids sharing a number get their leaf sets merged into one set for that number.
        for (Map.Entry<Long, Set<Long>> entry : idToLeafMap.entrySet()) {
            String number = idToNumberMap.get(entry.getKey());
            Set<Long> ids = numberToLeafMap.computeIfAbsent(number, x -> new HashSet<>(128));
            ids.addAll(entry.getValue());
        }
        // 以编码+它的末级下级id更新以ID和ID列表的Map
        for (Map.Entry<String, Set<Long>> entry : numberToLeafMap.entrySet()) {
            String number = entry.getKey();
            // Stores each merged set under the id acctNumberToIdsMap holds for that number; the
            // unboxing requires the number to be present there.
            long acctId = acctNumberToIdsMap.get(number);
            idToLeafMap.put(acctId, entry.getValue());
        }
        Set<Long> allLeafSet = new HashSet<>(128);
        Collection<Set<Long>> collLeafIds = idToLeafMap.values();
        for (Set<Long> set : collLeafIds) {
            allLeafSet.addAll(set);
        }

        // 必须包含在有效期内的且高级过滤中的
        DataSet leafAcctDS = queryDataSet(this.getClass().getName(), "bd_accountview", "id, number, masterid, parent",
                new QFilter[] { new QFilter("id", "in", allLeafSet), fbasedata });
        Set<Long> leafAcctSet = new HashSet<>(128);
        for (Row row : leafAcctDS) {
            leafAcctSet.add(row.getLong("id"));
        }
        for (Map.Entry<Long, Set<Long>> entry : idToLeafMap.entrySet()) {
            Set<Long> leafSet = entry.getValue();
            // retainAll trims each set in place, so the sets in idToLeafMap and acctToAllLeafMap
            // are the same objects.
            leafSet.retainAll(leafAcctSet);
            acctToAllLeafMap.put(entry.getKey(), leafSet);
        }

    }

    //查询直接下级科目
    private void queryDirectLeafAcct(Set<Long> acctIds, QFilter fbasedata) {
        // Direct children only, which need not be leaves; rows are grouped by their parent id and
        // limited to accounts that pass fbasedata.
        DataSet filterAcctSet = queryDataSet(this.getClass().getName(), "bd_accountview", "id, masterid, parent",
                new QFilter[] { new QFilter("parent", "in", acctIds), fbasedata.copy() });
        for (Row row : filterAcctSet) {
            long leafAcctId = row.getLong("id");
            long acctId = row.getLong("parent");
            Set<Long> directLeafAcctIds = acctToDirectLeafMap.get(acctId) == null ? new HashSet<>(128)
                    : acctToDirectLeafMap.get(acctId);
            directLeafAcctIds.add(leafAcctId);
            acctToDirectLeafMap.put(acctId, directLeafAcctIds);
        }

    }

    // 根据科目返回主数据ID和所有的数据包ID
    private void getMasterIdByAcctId(Set<Long> acctIds) {
        // 存入acctIdToMasterIdMap
        DataSet acctSet = queryDataSet(this.getClass().getName(), "bd_accountview", "id, masterid, number",
                new QFilter[] { new QFilter("id", "in", acctIds) });
        // Adds each master id into the caller's own set, so the second query, and the caller
        // afterwards, see the expanded set.
        for (Row row : acctSet) {
            long id = row.getLong("id");
            long masterId = row.getLong("masterid");
            acctIds.add(masterId);
            acctIdToMasterIdMap.put(id, masterId);

        }
        DataSet numebrAcctSet = queryDataSet(this.getClass().getName(), "bd_accountview", "id, masterid",
                new QFilter[] { new QFilter("masterid", "in", acctIds) });
        // Every account whose masterid is in the expanded set is added as well.
        for (Row row : numebrAcctSet) {
            acctIds.add(row.getLong("id"));
        }
    }

    //查询末级科目
    private Map<Long, Set<Long>> queryAcctAllLeaf(QFilter baseFilter) {
        // Scans every leaf account that passes the filter and splits its longnumber on "_". For
        // example, "1001_100101_10010101" adds that leaf to the set of 1001's id when 1001 was
        // requested. Segments that match no requested number are ignored.
        Map<Long, Set<Long>> idToAllLeafMap = new HashMap<>(128);
        DataSet leafAcctSet = queryDataSet(this.getClass().getName(), "bd_accountview", "id, masterid, number, longnumber",
                new QFilter[] { baseFilter, new QFilter("isleaf", "=", '1') });
        for (Row row : leafAcctSet) {
            String longNumber = row.getString("longnumber");
            String[] split = longNumber.split("_");
            for (String number : split) {
                if (acctNumberToIdsMap.get(number) != null) {
                    long acctId = acctNumberToIdsMap.get(number);
                    Set<Long> leafSet = idToAllLeafMap.computeIfAbsent(acctId, x -> new HashSet<>(128));
                    leafSet.add(row.getLong("id"));
                }
            }
        }
        return idToAllLeafMap;
    }

    //核算项目id
    private void queryAssistId() {
        // Resolves all assist codes into flex value sets: document-field values first, then single
        // values, then ranges, then "all" values. Any flex marked as all ends up with an empty
        // set, and addFlexAllVal turns every entry into an hg dataset.
        Map<String, Set<Object>> flexToValIdsMap = new HashMap<>(assistNumberAllVal.size());
        Set<String> asstactTypeNumbers = new HashSet<>();

        // 汇总所有核算维度编码，一次性查询对应的核算维度信息
        asstactTypeNumbers.addAll(assistNumberAllVal);
        if (!assistToValNumbersMap.isEmpty()) {
            asstactTypeNumbers.addAll(assistToValNumbersMap.keySet());
        }
        if (!assistToValRangeNumbersMap.isEmpty()) {
            asstactTypeNumbers.addAll(assistToValRangeNumbersMap.keySet());
        }
        if(!assistNumToDocumentFiledMap.isEmpty()) {
            asstactTypeNumbers.addAll(assistNumToDocumentFiledMap.keySet());
        }
        //如果核算项目类型定义在gl_assist_bd或bos_assistantdata_detail，
        //获取核算项目类型对应的数据包，缓存到分类到对应的数据包
        // number-entity Map
        Map<String, Long> numberToDetailGroupMap = new HashMap<>(8);
        Map<String, String> assistNnumberToEntityMap = new HashMap<>(8);
        // Fills assistToFlexMap and flexToAssistEntityMap as side effects. An assist number whose
        // type is not found gets no flex and is skipped below.
        this.getFlexToAssistTypeMap(assistNnumberToEntityMap, numberToDetailGroupMap, asstactTypeNumbers);

        List<QFilter> filters = new ArrayList<>(8);
        //核算维度值取关联单据字段
        if(!assistNumToDocumentFiledMap.isEmpty()){
            AcctPropertyParam acctPropertyParam = new AcctPropertyParam(assistNumToDocumentFiledMap, assistNnumberToEntityMap,assistFieldToPropertyValMap, orgId,numberToDetailGroupMap);
            assistFieldValToIdMap = acctPropertyParam.getAssistFieldValToIdMap();
            assistValNumberToObjMap = acctPropertyParam.getAssistNumToIdsMap();
            fieldToEntryFieldMap = acctPropertyParam.getFiledMap();
            //核算项目值 为单据分录字段取值：核算维度可能会有多个属性，即，多个核算项目的值来自于单据字段
            Map<String, Set<String>> assistFieldToNumbersMap = acctPropertyParam.getAssistFieldToNumbersMap();
            // Loops over every collected assist number, not only the document-field ones. Any
            // number without document values adds 0L, so its flex set is non-empty and
            // addFlexAllVal filters by value instead of taking all rows, unless the "all" step at
            // the end replaces the set.
            for(String assistNumber : asstactTypeNumbers) {
                Set<String> valNumbers = assistFieldToNumbersMap.get(assistNumber);
                String flex = assistToFlexMap.get(assistNumber);
                if (StringUtils.isBlank(flex)) {continue;}
                if (null == valNumbers||valNumbers.isEmpty()) {
                    flexToValIdsMap.computeIfAbsent(flex, k -> new HashSet<>()).add(0L);
                    continue;
                }
               // 若A核算维度对应了X,Y,Z个关联单据属性，则该A核算维度的核算项目值值为X,Y,Z核算项目ID合集
                for(String valNumber : valNumbers){
                    // Each property value adds the object stored under "assistNumber*valueCode",
                    // which may be a collection; addFlexAllVal flattens it.
                    flexToValIdsMap.computeIfAbsent(flex, k -> new HashSet<>()).add(assistValNumberToObjMap.get(assistNumber + "*" + valNumber));
                }
            }
        }
        MakeBaseDateDetailHelper detailHelper = new MakeBaseDateDetailHelper();
        //单值
        for (Map.Entry<String, Set<String>> entry : assistToValNumbersMap.entrySet()) {
            String assistNumber = entry.getKey();
            String entityId = assistNnumberToEntityMap.get(assistNumber);
            Set<String> valNumbers = entry.getValue();
            filters.clear();
            QFilter fbasedata = null;
            // 多核算组织模式数据过滤
            if (orgId != 0 && entityId != null) {
                fbasedata = dealBasedataFilter(entityId, orgId);
                if (fbasedata != null) {
                    filters.add(fbasedata);
                }
            }
            if ("bos_assistantdata_detail".equals(entityId)) {
                // Assistant data detail rows are limited to the type's group; the unboxing
                // requires getFlexToAssistTypeMap to have stored a group for this number.
                long assistGroupId = numberToDetailGroupMap.get(assistNumber);
                filters.add(new QFilter("group", "=", assistGroupId));
            }
            Map<String, Object> numberToObjsMap = new HashMap<>(64);
            // Text-valued types have no entity, so each code stands for itself.
            if (entityId == null) {
                for (String vnum : valNumbers) {
                    numberToObjsMap.put(vnum, vnum);
                }
            } else {
                // getDetailAssists returns a set of ids for each code; those sets are stored as
                // values and flattened later.
                Map<String, Set<Long>> numberToIdsMap =
                        detailHelper.getDetailAssists(entityId, valNumbers, filters);
                numberToObjsMap.putAll(numberToIdsMap);
            }
            for (Map.Entry<String, Object>  numberEntry : numberToObjsMap.entrySet()) {
                // Keys are "assistNumber*valueCode", for example "X*V1" for type X and value V1.
                assistValNumberToObjMap.put(assistNumber + "*" + numberEntry.getKey(), numberEntry.getValue());
            }

            String flex = assistToFlexMap.get(assistNumber);
            if (StringUtils.isBlank(flex)) {continue;}
            flexToValIdsMap.computeIfAbsent(flex, k -> new HashSet<>()).addAll(numberToObjsMap.values());
        }
        //区间
        for (Map.Entry<String, Set<String>> entry : assistToValRangeNumbersMap.entrySet()) {
            // 核算类型编码
            String assistNumber = entry.getKey();
            // 核算类型编码所属的实体编码
            String entityId = assistNnumberToEntityMap.get(assistNumber);
            // 核算类型编码所有核算项目编码
            Set<String> rangeValNumber = entry.getValue();
            filters.clear();
            QFilter fbasedata = null;
            if (orgId != 0 && entityId != null) {
                fbasedata = dealBasedataFilter(entityId, orgId);
            }
            if ("bos_assistantdata_detail".equals(entityId)) {
                long assistGroupId = numberToDetailGroupMap.get(assistNumber);
                filters.add(new QFilter("group", "=", assistGroupId));
            }
            Set<Object> allValIds = new HashSet<>(128);
            for (String assistRangeNumber : rangeValNumber) {

                // The raw string, brackets included, is the key stored in
                // assistValRangeNumberToObjsMap.
                String key = assistRangeNumber;
                Set<Object> assistValIds = new HashSet<>(128);
                List<QFilter> rangFilters = new ArrayList<>(8);
                rangFilters.addAll(filters);

                // A "#" value is split as it stands, while a bracketed value loses its first and
                // last characters: "[A,B]" becomes "A,B".
                boolean isNoCategory = assistRangeNumber.contains("#");
                //区间的话，都取核算项目本身和下级
                if (!isNoCategory) {
                    assistRangeNumber = assistRangeNumber.substring(1, assistRangeNumber.length() - 1);
                }
                String[] assisttContinueNumbers = assistRangeNumber.split(",");

                // Text types record the split codes themselves and query nothing.
                if (entityId == null) {
                    assistValIds.addAll(Arrays.asList(assisttContinueNumbers));
                    allValIds.addAll(assistValIds);
                    assistValRangeNumberToObjsMap.put(assistNumber + "*" + key, assistValIds);
                    continue;
                }
                DataSet assistSet = null;
                // Only bracketed values are queried, selecting master ids whose numbers fall
                // between the two bounds.
                if (!isNoCategory) {
                    if (fbasedata != null) { rangFilters.add(fbasedata.copy());}
                    // 非末级，编码前后编码顺序
                    assistSet = queryContinueNumber(
                            Arrays.asList(assisttContinueNumbers), rangFilters, "masterid", entityId);
                }
                // The dataset stays null for "#" values and for ranges without exactly two bounds,
                // so nothing is recorded for them when the type has an entity.
                if (assistSet == null) {
                   continue;
                }
                for (Row row : assistSet) {
                    assistValIds.add(row.getLong("masterid"));
                }
                if (assistValIds.size() == 0) {continue;}
                // For entities with a hierarchy, the ids found are extended with the ids that
                // getDetailAssisttContinueNumbers returns for them.
                if (!isNoCategory && detailHelper.hasParent(entityId)) {
                    Set<Object> assistValIds1 = detailHelper.getDetailAssisttContinueNumbers(entityId, assistValIds, filters);
                    assistValIds.addAll(assistValIds1);
                }
                assistValRangeNumberToObjsMap.put(assistNumber + "*" + key, assistValIds);
                allValIds.addAll(assistValIds);

            }
            String flex = assistToFlexMap.get(assistNumber);
            if (StringUtils.isBlank(flex)) {continue;}

            Set<Object> valIds = flexToValIdsMap.get(flex) == null ? new HashSet<>(128) : flexToValIdsMap.get(flex);
            valIds.addAll(allValIds);
            flexToValIdsMap.put(flex, valIds);

        }
        // 无限制
        for (String assistNumber : assistNumberAllVal) {
            String flex = assistToFlexMap.get(assistNumber);
            if (StringUtils.isBlank(flex)) {continue;}
            flexAllVal.add(flex);
        }

        for (String flex : flexAllVal) {
            // 取全部值的核算维度置为空值集合
            flexToValIdsMap.put(flex, new HashSet<>(128));
        }
        // 将核算项目值为【取全部】的编码封装成hgid的过滤条件
        addFlexAllVal(flexToValIdsMap);
    }

    /**
     * Builds one hg dataset per flex, limited to the flex's asstype and, when possible, to its
     * value ids. Small value sets are filtered inside the query, large ones after it. Flexes with
     * no values, or listed in flexAllVal, are not filtered by value, and an empty set also adds
     * its flex to flexAllVal.
     */
    public void addFlexAllVal(Map<String,Set<Object>> flexToValIdsMap) {
        for (Map.Entry<String, Set<Object>> assistEntry : flexToValIdsMap.entrySet()) {
            List<QFilter> filters = new ArrayList<>(8);

            String flex = assistEntry.getKey();
            Set<Object> valIds = assistEntry.getValue();
            QFilter typeFilter = new QFilter("asstype", "=", flex);
            filters.add(typeFilter);
            if (valIds == null) {
                valIds = new HashSet<>(128);
            }
            Set<Object> newValIds = new HashSet<>(valIds.size());
            // Values may be single ids, codes or whole collections from getDetailAssists;
            // collections are flattened so the filters receive plain elements.
            for (Object valId : valIds) {
                if (valId instanceof Collection) {
                    newValIds.addAll((Collection<? extends Object>)valId);
                } else {
                    newValIds.add(valId);
                }
            }
            String entityId = flexToAssistEntityMap.get(flex);
            // Example: 200 ids go into an "assval in" query filter, while 1500 ids leave the query
            // unfiltered by value and are applied to the dataset afterwards.
            boolean isFilterVal = newValIds.size() < 1000; // 值数量少于1000时直接在查询中过滤

            if (isFilterVal && newValIds.size() != 0 && !flexAllVal.contains(flex)) { // 过滤核算项目值集合
                QFilter ValFilter = new QFilter("assval", "in", newValIds);
                filters.add(ValFilter);
            } else if (newValIds.size() == 0) { // 值为空，应该取该核算维度类型下的全部核算项目
                flexAllVal.add(flex);
            }
            // Selects hg and assval, with assval aliased as the flex name so the later filter
            // expression and the callers can refer to it by that name.
            DataSet hgSet = ReClassUtils.queryDataSet(entityId, "hg, assval " + flex, filters);

            // 过滤核算值id集合
            if (!isFilterVal && newValIds.size() != 0 && !flexAllVal.contains(flex)) {
                // 核算维度中的值id集合量太大时（>1000），则取不过滤的辅助核算值数据集，再取交集
                Map<String, Object> filterMap = new HashMap<>(8);
                // The set is passed as the named parameter valIds that the filter expression
                // refers to.
                filterMap.put("valIds", newValIds);
                hgSet = hgSet.filter(flex + " in valIds", filterMap);
            }
            flexToIDHgSet.put(flex, hgSet);
        }
    }

    private QFilter dealBasedataFilter(String entityId, long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
    }

    //如果核算项目类型定义在gl_assist_bd或bos_assistantdata_detail,
    // 获取核算项目类型对应的数据包，缓存到分类到对应的数据包
    private void getFlexToAssistTypeMap(Map<String, String> numberToEntityMap,
            Map<String, Long> numberToDetailGroupMap, Set<String> asstactTypeNumbers) {
        // Only assist types with flexid 2 and one of the given numbers are read.
        QFilter fnumber = new QFilter("number", "in", asstactTypeNumbers);
        QFilter fflexid = new QFilter("flexid", "=", 2L);
        DataSet asstactSet = this.queryDataSet(this.getClass().getName(), ASSIST_TYPE,
                "number,valuetype,assistanttype,valuesource," + FLEXFIELD, new QFilter[] { fnumber, fflexid });
        for (Row row : asstactSet) {
            long assistGroupId = 0L;
            String valType = row.getString(VALUETYPE);
            String entityId = null;
            // Value type 1 takes its entity from valuesource, type 2 uses assistant data details
            // within the group in assistanttype, and type 3 (text) has no entity.
            switch (valType) {
                case "1":
                    entityId = row.getString("valuesource");
                    break;
                case "2":
                    entityId = "bos_assistantdata_detail";
                    assistGroupId = row.getLong("assistanttype");
                    break;
                case "3":
                    entityId = null;
                    break;
                default:
                    break;
            }
            String number = row.getString("number");
            String flex = row.getString(FLEXFIELD);
            // A known entity stores hg rows in gl_assist_bd, and no entity means gl_assist_txt;
            // this overwrites what queryAllAcctFlexs set for the same flex.
            if (entityId != null) {
                flexToAssistEntityMap.put(flex, ASSISTBD);
                } else {
                flexToAssistEntityMap.put(flex, ASSISTTXT);
            }
            assistToFlexMap.put(number, flex);
            if (assistGroupId != 0L) {
                numberToDetailGroupMap.put(number, assistGroupId);
            }
            // A null entity is stored too, and queryAssistId reads it as a text type.
            numberToEntityMap.put(number, entityId);
        }
    }

    /**
     * 获取解析后的科目,核算项目,核算值
     *
     * @param acctAssistListStr 科目集合字符串
     */
    private void getBatchAcctAndAssist(String acctAssistListStr, String fKey) {
        // Putting a space after every "|" keeps empty trailing parts from being dropped by split:
        // "1001|ct018|" becomes ["1001", " ct018", " "], so a trailing empty value is still read
        // at i + 1 and then trimmed to blank.
        acctAssistListStr = acctAssistListStr.replaceAll("\\|", "\\| ");
        String[] accountValues = acctAssistListStr.split("\\|");// 科目和所有核算维度与维度值的数组
        String accountNumberStr = accountValues[0];
        // The account part is either one range string or a comma-separated list of single codes.
        boolean isContinueAcct = AcctUtil.isContinueNumber(accountNumberStr);
        if (isContinueAcct) { // 科目就是范围
            acctRangeNumberSet.add(accountNumberStr);
        } else {
            String[] accts = accountNumberStr.split(",");
            acctNumberSet.addAll(Arrays.asList(accts));
        }
        // After the account, the parts alternate between an assist type number and its value
        // string.
        for (int i = 1; i < accountValues.length; i += 2) {
            String assistNumber = accountValues[i].trim(); // 核算维度编码
            if (StringUtils.isBlank(assistNumber)) {continue;}
            Set<String> vals = new HashSet<>(128);
            String rangeVals = ""; // 核算维度编码中的值，存在范围
            String valStr = accountValues[i + 1].trim(); // 核算维度编码中取的值取值串
            // An empty value string means every value of the dimension.
            if (StringUtils.isBlank(valStr)) { // 空值，代表取该核算维度的全部值，如 0022.ct018()
                assistNumberAllVal.add(assistNumber);
            } else if ((valStr.startsWith("[") && valStr.endsWith("]")) || valStr.contains("#")) {
                rangeVals = valStr;
                Set<String> rangeValNumbers = assistToValRangeNumbersMap.get(assistNumber) == null ? new HashSet<>(128)
                        : assistToValRangeNumbersMap.get(assistNumber);
                rangeValNumbers.add(rangeVals);
                assistToValRangeNumbersMap.put(assistNumber, rangeValNumbers);
            } else if (valStr.contains(":")){
                //核算维度值取关联单据字段
                String[] documentFieldAndPropertyVals = valStr.replaceAll(":", ",").split(",");
                String documentField = documentFieldAndPropertyVals[0];
                assistNumToDocumentFiledMap.computeIfAbsent(assistNumber, k -> new HashSet<>(16)).add(documentField);
                Set<String> propertyValuesSet = assistFieldToPropertyValMap.computeIfAbsent(buildAssistAndFiledKey(new Object[]{assistNumber, documentField},"*"), k -> new HashSet<>(16));
                for(int j = 1; j< documentFieldAndPropertyVals.length; j++){
                    propertyValuesSet.add(documentFieldAndPropertyVals[j].trim());
                }
            } else {
                // Plain comma-separated codes merge with codes from earlier formulas for the same
                // assist number.
                String[] valList = valStr.split(",");
                vals.addAll(Arrays.asList(valList));
                Set<String> valNumbers = assistToValNumbersMap.get(assistNumber);
                if (valNumbers == null) {
                    valNumbers = new HashSet<>(128);
                    valNumbers.addAll(vals);
                } else {
                    // An existing empty set is kept empty and is never extended.
                    if (valNumbers.size() == 0) {
                        // 核算项目只要出现一次取全部，认为全部
                        continue;
                    }
                    valNumbers.addAll(vals);
                }
                assistToValNumbersMap.put(assistNumber, valNumbers);
            }
        }
    }

    private String buildAssistAndFiledKey(Object[] fields, String separator){
        // Joins the parts with the separator: {"X", "field"} with "*" gives "X*field".
        return StringUtils.join(Arrays.stream(fields).toArray(), separator);
    }

    private void numberToIDParam() {
        // Each call swaps in a new map from ReClassUtils, so the placeholder maps are dropped and
        // only codes that ReClassUtils returned remain.
        orgNumberToIdsMap = ReClassUtils.numbersToIds("bos_org", orgNumberToIdsMap.keySet(), null);
        opOrgNumberToIdsMap = ReClassUtils.numbersToIds("bos_org", opOrgNumberToIdsMap.keySet(), null);
        bookTypeNumberToIdsMap = ReClassUtils.numbersToIds("bd_accountbookstype",
                bookTypeNumberToIdsMap.keySet(), null);
        currencyNumberToIdsMap = ReClassUtils.numbersToIds("bd_currency", currencyNumberToIdsMap.keySet(),
                null);

    }
    /**
     * 初始化年度编码下，关联的整个年度下的所有的期间 Map
     */
    private void initPeriodFromYear(int comYear) {
        // For each "year,period" key, a year above 1000 is taken as an absolute year and anything
        // else as an offset from comYear; the year and the year before it are both queried. For
        // example, offset 0 with common year Y gives {Y, Y-1}, and offset -1 gives {Y-1, Y-2}.
        Set<Integer> yearSet = new HashSet<>(8);
        // 遍历所有期间构造疑似跨年取数的年度Set
        for (String periodNumber : periodNumberSet) {
            String[] yearPeriodNumber = periodNumber.split(",");
            if (yearPeriodNumber.length == 2 && !StringUtils.isBlank(yearPeriodNumber[0])) {
                if(Integer.parseInt(yearPeriodNumber[0])>1000){
                    yearSet.add(Integer.parseInt(yearPeriodNumber[0]));
                    yearSet.add(Integer.parseInt(yearPeriodNumber[0])-1);
                }else{
                    yearSet.add(comYear + Integer.parseInt(yearPeriodNumber[0]));
                    yearSet.add(comYear + Integer.parseInt(yearPeriodNumber[0])-1);
                }
            }
        }

        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter("periodyear", "in", yearSet));
        // parseAcctFormula has already thrown when no book exists, so this early return leaves
        // periodFromYearMap empty only when called in some other way.
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(this.orgId,this.bookTypeId);
        if(bookInfo==null){
            return;
        }
        qFilters.add(new QFilter("periodtype", "=", bookInfo.getPeriodTypeId()));
        DataSet periodDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period",
                "id, number, periodnumber, periodyear, isadjustperiod", qFilters.toArray(new QFilter[0]), "number");
        if (periodDataSet != null) {
            for (Row row : periodDataSet) {
                String periodYear = String.valueOf(row.getInteger("periodyear"));
                boolean isAdjustPeriod = row.getBoolean("isadjustperiod");
                String periodNumber = String.valueOf(row.getInteger("periodnumber"));
                // Adjustment periods numbered 12 or lower get a "T" suffix, which keeps them apart
                // from the normal period of the same number.
                if (isAdjustPeriod && Integer.parseInt(periodNumber) <= 12) {
                    periodNumber = periodNumber + "T";
                }
                if (periodFromYearMap.containsKey(periodYear)) {
                    periodFromYearMap.get(periodYear).add(periodNumber);
                } else {
                    List<String> periodNumberList = new ArrayList<>(8);
                    periodNumberList.add(periodNumber);
                    periodFromYearMap.put(periodYear, periodNumberList);
                }
            }
        }

        if (DebugTrace.enable()) {
            log.info("ReClassNumberIDParam_periodFromYearMap : " +  periodFromYearMap);
        }
    }
    /**
     * 将当前账簿数据下的，起始期间和年度转成当前账簿下可用的期间数据
     *
     * @param comFy
     */
    private void queryPeriodIdByBook(int comFy, int comPeriod, String comAdjustPeriod) {
        // Each "year,period" key is normalized through AcctPeriodUtil.dealYearAndPeriod into
        // "year-period", and the matching bd_period ids of the book's period type are stored in
        // periodIdsMap.
        Set<Integer> yearList = new HashSet<>(this.periodNumberSet.size());
        Set<String> periodList = new HashSet<>(this.periodNumberSet.size());

        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(this.orgId,this.bookTypeId);
        if(bookInfo==null){
            return;
        }
        //负数期间
        Map<Integer, Set<Integer>> negativePeriodMap = new HashMap<>(32);
        for(String str:this.periodNumberSet){
            String[] yearPeriodNumber = str.split(",");
            if (yearPeriodNumber.length != 2) {
                continue;
            }
            String yearStr = yearPeriodNumber[0];
            String periodStr = yearPeriodNumber[1];
            // Keys whose period part fails AcctUtil.checkPeriodFormat are skipped.
            if (!AcctUtil.checkPeriodFormat(periodStr)) {
                continue;
            }
            String periodAndYearKey = AcctPeriodUtil.dealYearAndPeriod(periodStr,comPeriod,comAdjustPeriod,yearStr,comFy,periodFromYearMap);
            String[] yearAndPeriod = periodAndYearKey.split("-");
            // Years and periods are collected separately, so the query matches every combination
            // of them and periodIdsMap can hold keys that were never requested.
            if (yearAndPeriod.length == 2) {
                yearList.add(Integer.valueOf(yearAndPeriod[0]));
                periodList.add(yearAndPeriod[1]);
            }
        }

        // 账簿的会计期间类型
        long periodTypeId = bookInfo.getPeriodTypeId();
        Map<Integer, Integer> yearMaxPeriodMap = new HashMap<>(32);
        DataSet periodDataSet = this.queryPeriodByNumber("periodyear, periodnumber, id, isadjustperiod", yearList, periodList, periodTypeId);
        for (Row row : periodDataSet) {
            int year = row.getInteger("periodyear");
            int periodNumber = row.getInteger("periodnumber");
            boolean isAdjustPeriod = row.getBoolean("isadjustperiod");
            // Example: period 13 of year Y is stored as both "Y,13" and "Y,13T", an adjustment
            // period 6 as "Y,6T", and a normal period 6 as "Y,6".
            if(periodNumber>=13){
                periodIdsMap.put(year + "," + periodNumber, row.getLong("id"));
                periodIdsMap.put(year + "," + periodNumber+"T", row.getLong("id"));
            }else{
                if(isAdjustPeriod){
                    periodIdsMap.put(year + "," + periodNumber + "T", row.getLong("id"));
                }else{
                    periodIdsMap.put(year + "," + periodNumber, row.getLong("id"));
                }
            }

            int maxPeriod = yearMaxPeriodMap.get(year) == null ? 1 : yearMaxPeriodMap.get(year);
            if (periodNumber > maxPeriod) {
                maxPeriod = periodNumber;
            }

            yearMaxPeriodMap.put(year, maxPeriod);
        }

        if(!negativePeriodMap.isEmpty()){
            for(Map.Entry<Integer, Set<Integer>> nEntry:negativePeriodMap.entrySet()){
                int year = nEntry.getKey();
                Set<Integer> periodNumberSet = nEntry.getValue();
                for(Integer nperiod:periodNumberSet){
                    if(yearMaxPeriodMap.get(year)==null){
                        continue;
                    }
                    int maxPeriod = yearMaxPeriodMap.get(year);
                    int period = maxPeriod + nperiod;
                    if(periodIdsMap.get(year + "," +period)==null){
                        continue;
                    }
                    long periodId = periodIdsMap.get(year + "," +period);
                    periodIdsMap.put(year + "," +nperiod,periodId);
                }
            }
        }

    }

    private DataSet queryPeriodByNumber(String selFields, Set<Integer> fys, Set<String> periodNumbers,
            long periodTypeId) {
        // With null or empty period codes, only the type and year filters apply, so every period
        // of those years is returned.
        List<QFilter> filters = new ArrayList<>(8);
        QFilter fperiodTypeId = new QFilter("periodtype", "=", periodTypeId);
        QFilter ffy = new QFilter("periodyear", "in", fys);
        filters.add(fperiodTypeId);
        filters.add(ffy);
        if (periodNumbers != null && periodNumbers.size() > 0) {
            Set<Integer> adjPeriodNumbers = new HashSet<>(8);
            Set<Integer> nAdjPeriodNumbers = new HashSet<>(8);
            for (String periodStr : periodNumbers) {
                // Codes without "T" up to 12 must match non-adjustment periods; "T" codes, with
                // the suffix removed, and codes above 12 match by number alone. For example, {"3",
                // "3T", "13"} gives (periodnumber in {3} and not adjustment) or periodnumber in
                // {3, 13}.
                if (!periodStr.endsWith("T") && Integer.parseInt(periodStr) <= 12) {
                    nAdjPeriodNumbers.add(Integer.parseInt(periodStr));
                } else {
                    if (periodStr.endsWith("T")) {
                        adjPeriodNumbers.add(Integer.parseInt(periodStr.substring(0, periodStr.length()-1)));
                    }else{
                        adjPeriodNumbers.add(Integer.parseInt(periodStr));
                    }

                }
            }
            QFilter fperiod = null;
            if (!nAdjPeriodNumbers.isEmpty()) {
                fperiod = (new QFilter("periodnumber", "in", nAdjPeriodNumbers))
                        .and(new QFilter("isadjustperiod", "=", '0'));
            }
            if (!adjPeriodNumbers.isEmpty()) {
                // The second condition is added with OR, so it is not limited by the adjustment
                // flag.
                fperiod = (fperiod == null) ? new QFilter("periodnumber", "in", adjPeriodNumbers)
                        : fperiod.or(new QFilter("periodnumber", "in", adjPeriodNumbers));
            }
            if(fperiod!=null){
                filters.add(fperiod);
            }
        }
        return this.queryDataSet(this.getClass().getName(), "bd_period", selFields,
                filters.toArray(new QFilter[] {}));
    }

    //查询科目表对应的科目
    private void queryAcctId(QFilter facctBaseData) {
        // Single codes are matched exactly within the account table and base filter, and each
        // range is expanded through queryContinueNumber; both fill acctNumberToIdsMap and
        // acctMasterToDcMap.
        QFilter filterAcctTable = new QFilter("accounttable", "=", acctTableId);
        QFilter fnumbers = new QFilter("number", "in", acctNumberSet);
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(filterAcctTable);
        filters.add(facctBaseData.copy());
        filters.add(fnumbers);
        // 非区间的科目
        String sel = "id, number, masterid,dc";
        DataSet acctSet = ReClassUtils.queryDataSet("bd_accountview", sel, filters);
        for (Row row : acctSet) {
            long acctId = row.getLong("id");
            String number = row.getString("number");
            acctNumberToIdsMap.put(number, acctId);
            acctMasterToDcMap.put(acctId, row.getString("dc"));
        }
        //区间范围内的所有科目
        boolean isOnlyRange = acctRangeNumberSet.size() == 1;
        List<String> allRangeNumbers = new ArrayList<>(128);
        for (String acctRangeNumber : acctRangeNumberSet) {
            List<QFilter> rangFilters = new ArrayList<>(8);
            rangFilters.add(filterAcctTable);
            rangFilters.add(facctBaseData.copy());
            if (isOnlyRange) {
                log.info("ACCT重分类取数isOnlyRange：" + facctBaseData.toString());
            }
            String key = acctRangeNumber;
            // Removes the surrounding brackets: "[1001,1122]" becomes "1001" and "1122".
            acctRangeNumber = acctRangeNumber.substring(1, acctRangeNumber.length() - 1);
            String[] acctContinueNumbers = acctRangeNumber.split(",");
            DataSet rangeAcctSet = this.queryContinueNumber(Arrays.asList(acctContinueNumbers),
                    rangFilters, "id,masterid,dc,level,number", "bd_accountview");
            if (rangeAcctSet == null) { continue;}
            // 只取与区间起始编码长度相同的科目
            Set<Long> acctIds = new HashSet<>(128);
            String cNumber = acctContinueNumbers[0];
            int cNumberLength = cNumber.length();
            for (Row row : rangeAcctSet) {
                String number = row.getString("number");
                allRangeNumbers.add(number);
                // Example: "[1001,1122]" returns 1001, 100101 and 1122 by string order, but only
                // the four-character codes 1001 and 1122 are kept.
                if (cNumberLength != number.length()){ continue;}
                String dc = row.getString("dc");
                long acctId = row.getLong("id");
                acctIds.add(acctId);
                acctMasterToDcMap.put(acctId, dc);
                acctNumberToIdsMap.put(number, acctId);
            }
            // The key is the raw bracketed string, the same form stored in acctRangeNumberSet.
            acctRangeKeyToIdsMap.put(key, acctIds);
        }
        log.info("ICTACCT重分类取数acctMasterToDcMap：" + acctMasterToDcMap.toString());
        log.info("ICTACCT重分类取数acctNumberToIdsMap：" + acctNumberToIdsMap.toString());
        log.info("ICTACCT重分类取数acctRangeKeyToIdsMap：" + acctRangeKeyToIdsMap.toString());
        if (isOnlyRange) {
            log.info("ICTACCT重分类取数isOnlyRange-allRangeNumbers：" + allRangeNumbers.toString());
        }
    }

    /**
     * Works only with exactly two bounds and returns null otherwise. Bounds are compared as
     * strings, so "100101" falls between "1001" and "1122"; callers filter the rows further where
     * needed.
     */
    private DataSet queryContinueNumber(List<String> acctNumbers, List<QFilter> filters, String sel,
            String entityName) {

        if (acctNumbers != null && acctNumbers.size() == 2) {
            String acctNumber0 = acctNumbers.get(0);
            String acctNumber1 = acctNumbers.get(1);

            QFilter filterMin = new QFilter("number", ">=", acctNumber0);
            QFilter filterMax = new QFilter("number", "<=", acctNumber1);

            List<QFilter> filterList = new ArrayList<>(8);
            filterList.addAll(filters);
            filterList.add(filterMin);
            filterList.add(filterMax);
            return QueryServiceHelper.queryDataSet("ReClassUtils.queryDataSet", entityName, sel,
                    filterList.toArray(new QFilter[0]), "number");
        }
        return null;
    }


    private DataSet queryDataSet(String algoKey, String entityId, String sel, QFilter[] filters) {
        // Passes no order-by, so rows come back in whatever order the query returns.
        return QueryServiceHelper.queryDataSet(algoKey, entityId, sel, filters, null);
    }

    /**
     * 封装期间季度取值逻辑
     */
    private void querySeasonPeriodId() {
        // Resolves each "fy,month" key of a two-month scope to a period id. The last normal period
        // of a year is redirected to that year's highest adjustment period when the adjustment
        // period has the larger number.
        Set<Integer> periodYearSet = new HashSet<>(this.periodNumberSet.size());
        for (String periodYearAndMonth : periodYearAndMonthSet) {
            String[] yearAndMonth = periodYearAndMonth.split(",");
            if (yearAndMonth.length == 2) {
                periodYearSet.add(Integer.parseInt(yearAndMonth[0]));
            }
        }

        // No null check here; parseAcctFormula has already thrown when the book is missing.
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(this.orgId, this.bookTypeId);
        // 账簿的会计期间类型
        long periodTypeId = bookInfo.getPeriodTypeId();
        DataSet dataSet = this.queryPeriodByNumber("periodyear, periodnumber, id, isadjustperiod", periodYearSet, null,
                periodTypeId);
        Map<String, String> maxNoAdjustPeriodKeyMap = new HashMap<>(8);
        Map<String, String> maxAdjustPeriodKeyMap = new HashMap<>(8);
        Map<String, Long> maxAdjustPeriodIdMap = new HashMap<>(8);
        Map<String, Long> allPeriodIdMap = new HashMap<>(8);
        for (Row period : dataSet) {
            String year = period.getString("periodyear");
            String month = period.getString("periodnumber");
            Boolean isAdjustPeriod = period.getBoolean("isadjustperiod");
            Long periodId = period.getLong("id");
            // The first row seen for a key is kept unless a later row is an adjustment period,
            // which then overwrites it.
            if (!allPeriodIdMap.containsKey(year + "," + month) ||(isAdjustPeriod != null && isAdjustPeriod)) {
                allPeriodIdMap.put(year + "," + month, periodId);
            }

            // Tracks, for each year, the highest adjustment period number and its id, and
            // separately the highest normal period number.
            if (isAdjustPeriod != null && isAdjustPeriod) {
                if (!StringUtils.isBlank(maxAdjustPeriodKeyMap.get(year))
                        && Integer.parseInt(month) <= Integer.parseInt(maxAdjustPeriodKeyMap.get(year))) {
                    continue;
                }
                maxAdjustPeriodKeyMap.put(year, month);
                maxAdjustPeriodIdMap.put(year, periodId);

            } else {
                if (!StringUtils.isBlank(maxNoAdjustPeriodKeyMap.get(year))
                        && Integer.parseInt(month) <= Integer.parseInt(maxNoAdjustPeriodKeyMap.get(year))) {
                    continue;
                }
                maxNoAdjustPeriodKeyMap.put(year, month);
            }
        }
        for (Map.Entry<String, String> maxAdjustPeriodKeyEntry : maxAdjustPeriodKeyMap.entrySet()) {
            String year = maxAdjustPeriodKeyEntry.getKey();
            String month = maxAdjustPeriodKeyEntry.getValue();

            String noAdjustPeriodNum = maxNoAdjustPeriodKeyMap.get(year);
            if (StringUtils.isNotBlank(noAdjustPeriodNum)
                    && Integer.parseInt(month) > Integer.parseInt(noAdjustPeriodNum)) {
                allPeriodIdMap.put(year + "," + noAdjustPeriodNum, maxAdjustPeriodIdMap.get(year));
            }
        }
        // Only the requested keys are copied; keys with no period stay absent.
        for (String periodYearAndMonth : periodYearAndMonthSet) {
            if (allPeriodIdMap.get(periodYearAndMonth) != null) {
                seasonPeriodIdMap.put(periodYearAndMonth, allPeriodIdMap.get(periodYearAndMonth));
            }
        }
    }

    /**
     * @return the opOrgNumberToIdsMap
     */
    public Map<String, Long> getOpOrgNumberToIdsMap() {
        // Keyed by each formula's business organization code.
        return opOrgNumberToIdsMap;
    }

    /**
     * @return the currencyNumberToIdsMap
     */
    public Map<String, Long> getCurrencyNumberToIdsMap() {
        // Keyed by each formula's currency code.
        return currencyNumberToIdsMap;
    }

    /**
     * @return the acctMasterToDcMap
     */
    public Map<Long, String> getAcctMasterToDcMap() {
        return acctMasterToDcMap;
    }

    /**
     * @return the acctNumberToIdsMap
     */
    public Map<String, Long> getAcctNumberToIdsMap() {
        return acctNumberToIdsMap;
    }

    /**
     * @return the periodIdsMap
     */
    public Map<String, Long> getPeriodIdsMap() {
        // Keys are "year,period" or "year,periodT"; the common period entry may have been removed
        // during construction when several periods resolved.
        return periodIdsMap;
    }

    /**
     * @return the orgId
     */
    public long getOrgId() {
        return orgId;
    }

    /**
     * @return the bookTypeId
     */
    public long getBookTypeId() {
        return bookTypeId;
    }

    /**
     * @return the acctTableId
     */
    public long getAcctTableId() {
        // The period-specific table when one was found, otherwise the book's default table.
        return acctTableId;
    }

    /**
     * @return the acctRangeKeyToIdsMap
     */
    public Map<String, Set<Long>> getAcctRangeKeyToIdsMap() {
        // Keyed by the raw bracketed range string from the formula.
        return acctRangeKeyToIdsMap;
    }

    /**
     * @return the acctToDirectLeafMap
     */
    public Map<Long, Set<Long>> getAcctToDirectLeafMap() {
        // Every queried account has a non-empty set here, holding itself when it has no children.
        return acctToDirectLeafMap;
    }

    /**
     * @return the acctToAllLeafMap
     */
    public Map<Long, Set<Long>> getAcctToAllLeafMap() {
        return acctToAllLeafMap;
    }

    /**
     * @return the acctToFlexsMap
     */
    public Map<Long, Set<String>> getAcctToFlexsMap() {
        // A value may be null for accounts whose last row had no flex field.
        return acctToFlexsMap;
    }

    /**
     * @return the acctToNumberMap
     */
    public Map<Long, String> getAcctToNumberMap() {
        return acctToNumberMap;
    }

    /**
     * @return the assistToFlexMap
     */
    public Map<String, String> getAssistToFlexMap() {
        return assistToFlexMap;
    }

    public Map<String, Object> getassistValNumberToObjMap() {
        // Keys are "assistNumber*valueCode"; values are codes, ids or id collections depending on
        // the assist type.
        return assistValNumberToObjMap;
    }

    public Map<String, Set<Object>> getassistValRangeNumberToObjsMap() {
        // Keys are "assistNumber*rawRange"; ranges that matched nothing are absent.
        return assistValRangeNumberToObjsMap;
    }

    /**
     * @return the flexToIDHgSet
     */
    public Map<String, DataSet> getFlexToIDHgSet() {
        // Datasets built by addFlexAllVal, one per flex.
        return flexToIDHgSet;
    }

    /**
     * @param orgId the orgId to set
     */
    public void setOrgId(long orgId) {
        // Changes only the field; the maps resolved in the constructor are not recomputed.
        this.orgId = orgId;
    }

    /**
     * @param bookTypeId the bookTypeId to set
     */
    public void setBookTypeId(long bookTypeId) {
        // Changes only the field; no period or account lookup runs again.
        this.bookTypeId = bookTypeId;
    }

    /**
     * @return the seasonPeriodIdMap
     */
    public Map<String, Long> getSeasonPeriodIdMap() {
        // Keys are "fy,month" from two-month scope formulas that resolved to a period.
        return seasonPeriodIdMap;
    }

    /**
     * 返回关联单据事务属性字段参数对应的属性值对应的核算项目Id
     */
    public Map<String, Set<Long>> getAssistFieldValToIdMap() {
        // Filled only when some assist value named a document field.
        return assistFieldValToIdMap;
    }

    public Map<String, Set<String>> getFieldToEntryFieldMap() {
        return fieldToEntryFieldMap;
    }

    public Map<String, List<String>> getPeriodFromYearMap() {
        // Year string to period codes in number order, with "T" on adjustment periods numbered 12
        // or lower.
        return periodFromYearMap;
    }

    public AcctFormulaParser getParser() {
        return parser;
    }
}
