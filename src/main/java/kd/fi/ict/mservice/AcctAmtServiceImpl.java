/*
 * Answers balance-table amount queries. getAcctAmt decodes a JSON AcctAmtQueryParam, runs
 * getAcctAmtData and returns the rows as JSON. getAcctAmtData resolves the account table and
 * builds a selector string with getSelector, which also fills the alias maps and a shared
 * deriveMap of direction, assistant-group and account aliases and flags. It then fetches a
 * DataSet, through AcctAndAssistHelper when accounts with assistant values are given and through
 * AcctPuchAmtQueryExecutor otherwise, renames assistant fields, groups and sums amounts in sum,
 * and turns the rows into maps in trans2List. getSelector must fill deriveMap before sum and the
 * output step read its flags. Helper fields the caller did not ask for are added to the query and
 * dropped again before output.
 */
package kd.fi.ict.mservice;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.ict.exception.BOSException;
import kd.fi.ict.mservice.util.AcctAndAssistHelper;
import kd.fi.ict.mservice.util.ICTServiceUtils;
import kd.fi.ict.puchamt.AcctPuchAmtQueryExecutor;
import kd.fi.ict.service.AcctAmtService;

public class AcctAmtServiceImpl implements AcctAmtService {

    private Log log = LogFactory.getLog(this.getClass().getName());

    @Override
    public String getAcctAmt(String param) {
        try {
            log.info("余额表取数接收参数：" + param);

            // A null or blank request returns null rather than an empty JSON array.
            if (param == null || StringUtils.isBlank(param)) {
                return null;
            }
            AcctAmtQueryParam queryParam = JSONUtils.cast(param, AcctAmtQueryParam.class);
            List<Map<String, Object>> data = getAcctAmtData(queryParam);

            log.info("余额表取数返回数据：" + data);
            return JSONUtils.toString(data);
        } catch (Exception e) {
            // Any failure, including JSON decoding and the KDBizException thrown by
            // getAcctAmtData, is wrapped in BOSException.
            throw new BOSException(e);
        }
    }

    public List<Map<String, Object>> getAcctAmtData(AcctAmtQueryParam param) {
        // 1. 查询的分录是哪个科目表
        // 2. 解析查询条件
        Map<String, Object> deriveMap = new HashMap<>();
        // These are the default aliases for the helper fields account.dc, assgrp.id and
        // account.id. getSelector overwrites an alias and sets its flag to true when the caller
        // selects that field. A false flag marks a field that was added only internally and must
        // be removed before grouping and output.
        deriveMap.put("aliasDc", "dc");
        deriveMap.put("aliasAssgrp", "ass_id");
        deriveMap.put("aliasAcct", "acct_id");
        deriveMap.put("flagDc", false);
        deriveMap.put("flagAss", false);
        deriveMap.put("flagAcct", false);

        // With no selectors there is nothing to return, so null comes back before any query runs.
        if (param.getSelector() == null || param.getSelector().isEmpty()) {
            return null;
        }

        long accounttableId;
        // A zero account table ID is looked up from the account book of orgId and bookTypeId. If
        // that lookup finds nothing, the ID stays 0 and the method returns null.
        if (param.getAccountTableId() == 0) {
            accounttableId = getAccountTableId(param.getOrgId(), param.getBookTypeId());
        } else {
            accounttableId = param.getAccountTableId();
        }
        if (accounttableId == 0) {
            return null;
        }
        // Writing the resolved ID back is needed because toQueryParam and the assistant helper
        // read it from param.
        param.setAccountTableId(accounttableId);
        Map<Long, List<Map<String, Long>>> accountAssgrp = param.getAccountAssgrp();

        Map<String, String> selFiledMap = new HashMap<>();
        Map<String, String> selAssMap = new HashMap<>();
        Set<String> selAmtAlias = Sets.newHashSetWithExpectedSize(10);
        // Fills four structures: selFiledMap maps each balance field name to its alias, selAssMap
        // holds the non-balance fields, deriveMap receives the helper aliases, and selAmtAlias
        // collects amount aliases for zero-row detection.
        String sels = getSelector(param.getSelector(), param.getGroupBy(), selFiledMap, selAssMap, deriveMap, selAmtAlias);
        DataSet ds = null;
        try {
            // A non-empty account-to-assistant map selects the helper path, which also receives
            // deriveMap. Otherwise the plain balance query runs with the same selector string.
            if (!accountAssgrp.isEmpty()) {
                AcctAndAssistHelper acctAssistHelper = new AcctAndAssistHelper();
                ds = acctAssistHelper.getAssFilterAndAssDs(sels, param, accountAssgrp, deriveMap);
            } else {
                ds = AcctPuchAmtQueryExecutor.getInstance().getPuchAmt(param.toQueryParam(sels));
            }

            // Renaming happens before summing, so the assistant aliases used in selectors and
            // group-by match the DataSet's field names.
            ds = dealAssgrpAlias(ds, selAssMap);

            Set<String> balGroupFields = new HashSet<>();
            Set<String> assGroupFields = new HashSet<>();
            // Group-by entries go through the same balanceFields test as selectors, and only their
            // aliases are kept.
            splitGroupFields(param.getGroupBy(), balGroupFields, assGroupFields);
            Set<String> selAlias = getMapValue(selFiledMap);
            Set<String> assAlias = getMapValue(selAssMap);

            log.info("余额表取数sum前参数：" + balGroupFields + ";" + assGroupFields + ";" + assAlias + ";" + deriveMap);

            ds = sum(ds, balGroupFields, assGroupFields, selFiledMap, assAlias, deriveMap);

            // Helper columns the caller did not request are removed from the output. For example,
            // if only 'pendfor' was selected, selAlias holds pendfor, dc, ass_id and acct_id, and
            // only pendfor remains after these three checks.
            if (!(boolean)deriveMap.get("flagDc")) {
                selAlias.remove(deriveMap.get("aliasDc"));
            }
            if (!(boolean)deriveMap.get("flagAss")) {
                selAlias.remove(deriveMap.get("aliasAssgrp"));
            }
            if (!(boolean)deriveMap.get("flagAcct")) {
                selAlias.remove(deriveMap.get("aliasAcct"));
            }

            // Assistant aliases are added after the removals, so they are output even though they
            // are not balance fields.
            selAlias.addAll(assAlias);
            List<Map<String, Object>> rs = trans2List(selAlias, deriveMap, ds, selAmtAlias, param.isReturnZeroResult());

            log.info("余额表取数返回结果：" + rs);

            return rs;
        } catch (Exception e) {
            // The message and stack trace are logged at info level before the exception is
            // rethrown as a system error.
            log.info("余额表取数异常e.getMessage()：" + e.getMessage());
            log.info("余额表取数异常e.getStackTrace()：" + Arrays.toString(e.getStackTrace()));
            throw new KDBizException(e, BosErrorCode.systemError);
        } finally {
            // ds holds the latest DataSet of the chain, and it is closed whether the method
            // returns or throws.
            if (ds != null) {
                ds.close();
            }
        }
    }

    /**
     * Rebuilds the select list from every existing field, replacing each assistant field found in
     * the DataSet with 'field alias'. For example, the map {'f.id':'fid'} turns 'f.id' into 'f.id
     * fid'. Renamed fields move to the end of the list, and map entries whose field is absent are
     * ignored.
     */
    private DataSet dealAssgrpAlias(DataSet dataSet, Map<String, String> assAliasMap) {
        List<String> allFields = ICTServiceUtils.getFieldsByDs(dataSet);
        for (Map.Entry<String, String> assAliasMapEntry : assAliasMap.entrySet()) {
            String assField = assAliasMapEntry.getKey();
            if (allFields.contains(assField)) {
                allFields.remove(assField);
                allFields.add(assField + " " + assAliasMapEntry.getValue());
            }
        }
        return dataSet.select(allFields.toArray(new String[0]));
    }

    /**
     * long[] convert to Long[]
     */
    public Long[] toLongArray(long[] values) {
        // Boxes each element in order; an empty input gives an empty array.
        Long[] value = new Long[values.length];
        for (int i = 0; i < values.length; i++) {
            value[i] = values[i];
        }
        return value;
    }

    /**
     * Duplicate aliases collapse into one entry.
     */
    private Set<String> getMapValue(Map<String, String> selMap) {
        Set<String> aliasList = new HashSet<>();
        aliasList.addAll(selMap.values());
        return aliasList;
    }

    /**
     * Reads the account table of the first gl_accountbook row that matches both org and book type,
     * and returns 0 when no row matches. The try-with-resources closes the DataSet.
     */
    private long getAccountTableId(long orgId, long bookTypeId) {
        QFilter orgFilter = new QFilter("org.id", "=", orgId);
        QFilter bookFilter = new QFilter("bookstype.id", "=", bookTypeId);
        long accounttableId = 0;
        try (DataSet set = QueryServiceHelper.queryDataSet("BalanceService", "gl_accountbook",
                "accounttable.id accounttableId", new QFilter[] {orgFilter, bookFilter}, null)) {
            Iterator<Row> it = set.iterator();
            if (it.hasNext()) {
                Row row = it.next();
                accounttableId = row.getLong("accounttableId");
            }
        }
        return accounttableId;
    }

    private List<Map<String, Object>>
        trans2List(Set<String> selector, Map<String, Object> deriveMap, DataSet ds, Set<String> selAmtAlias, boolean isZeroResult) {
        List<Map<String, Object>> rs = new ArrayList<>();
        int selSize = selector.size();
        Iterator<Row> rowIt = ds.iterator();
        // The row cap comes from the system property fi.ict.service.balance.limit and defaults to
        // 100000. A non-numeric value makes parseInt throw NumberFormatException.
        String balanceLimit = AppHelper.getSystemProperty("fi.ict.service.balance.limit", "100000");
        int limit = Integer.parseInt(balanceLimit);
        while (rowIt.hasNext()) {
            Row row = rowIt.next();
            // A row counts as zero only when every selected amount alias compares equal to zero;
            // non-amount columns are ignored. For example, pendfor 0 and pdebitfor 0.00 make a
            // zero row, because compareTo ignores scale.
            boolean isZero = true;
            Map<String, Object> rowData = new HashMap<>(selSize);
            for (String sel : selector) {
                Object value = row.get(sel);
                rowData.put(sel, value);
                if (isZero && selAmtAlias.contains(sel) && BigDecimal.ZERO.compareTo((BigDecimal)value) != 0) {
                    isZero = false;
                }
            }
            // Rows whose amounts are all zero are kept only when isZeroResult is true.
            if (!isZero || isZeroResult) {
                rs.add(rowData);
            }
            // 最多返回配置的行数（默认10万行）
            if (rs.size() == limit) {
                // Only kept rows count toward the limit, so skipped zero rows do not use it up.
                return rs;
            }
        }
        return rs;
    }

    /**
     * Names ending in 'for' or 'local' are amount fields: they pass through replaceFieldByDc and
     * are summed later, while other fields keep just their alias. compareFields holds the aliases
     * the DataSet must already contain. Helper aliases whose flag is false are removed from both
     * lists, so they are neither projected nor checked.
     */
    private DataSet sum(DataSet ds, Set<String> balGroupFields, Set<String> assGroupFields, Map<String, String> selFiledMap, Set<String> assFields,
        Map<String, Object> deriveMap) {
        List<String> allFields = new LinkedList<>();

        Set<String> compareFields = new HashSet<>(8);
        List<String> amountFields = new ArrayList<>(8);
        for (Map.Entry<String, String> entry : selFiledMap.entrySet()) {
            String name = entry.getKey();
            String alias = entry.getValue();
            // The suffix test marks amount columns: 'pendfor' and 'pdebitlocal' match, but
            // 'account.dc' does not. 'pdebitfor' is not in dcFields, so replaceFieldByDc returns
            // its alias unsigned.
            if (name.endsWith("for") || name.endsWith("local")) {
                allFields.add(replaceFieldByDc(name, alias, deriveMap));
                amountFields.add(alias);
                compareFields.add(alias);
            } else {
                allFields.add(alias);
                compareFields.add(alias);
            }
        }
        allFields.addAll(assFields);
        compareFields.addAll(assFields);

        if (!(boolean)deriveMap.get("flagDc")) {
            allFields.remove(deriveMap.get("aliasDc"));
            compareFields.remove(deriveMap.get("aliasDc"));
        }
        if (!(boolean)deriveMap.get("flagAss")) {
            allFields.remove(deriveMap.get("aliasAssgrp"));
            compareFields.remove(deriveMap.get("aliasAssgrp"));
        }
        if (!(boolean)deriveMap.get("flagAcct")) {
            allFields.remove(deriveMap.get("aliasAcct"));
            compareFields.remove(deriveMap.get("aliasAcct"));
        }
        Set<String> fieldSet = dataSetFields(ds);
        // Every expected alias must exist in the DataSet; otherwise a KDBizException lists the
        // DataSet's aliases and the expected ones.
        if (fieldSet.containsAll(compareFields)) {
            ds = ds.select(allFields.toArray(new String[0]));
            // Assistant group fields are merged into balGroupFields, so the caller's set changes
            // too. With no group fields at all, the projected rows are returned unsummed.
            if (assGroupFields != null)
                balGroupFields.addAll(assGroupFields);
            if (balGroupFields != null && !balGroupFields.isEmpty()) {
                GroupbyDataSet gpRs = ds.groupBy(balGroupFields.toArray(new String[0]));
                for (String str : amountFields) {
                    gpRs.sum(str);
                }
                ds = gpRs.finish();
            }
            return ds;
        } else {
            throw new KDBizException(String.format(
                ResManager.loadKDString("过滤字段跟查询字段不一致，请检查过滤字段：%1$s；和查询字段%2$s。", "AcctAmtQueryParamApi_8", "fi-ict-webapi"), fieldSet,
                compareFields));
        }
    }

    /**
     * Collects aliases rather than names, because sum compares them against the aliases in
     * compareFields.
     */
    private Set<String> dataSetFields(DataSet ds) {
        Set<String> fieldList = new HashSet<>(8);
        Field[] fields = ds.getRowMeta().getFields();
        for (Field field : fields) {
            String alias = field.getAlias();
            fieldList.add(alias);
        }
        return fieldList;
    }

    /**
     * Fields in dcFields take their sign from the account direction. With direction alias "dc",
     * "pendfor" becomes "case when dc='1' then pendfor else -1*pendfor end as pendfor", so 500 on
     * an account whose dc is not '1' reads -500. Matching is on the field name, so an aliased
     * balance ("pendlocal bal") is signed too.
     */
    private String replaceFieldByDc(String name, String amountField, Map<String, Object> deriveMap) {
        if (dcFields.contains(name)) {
            return "case when " + deriveMap.get("aliasDc") + "='1' then " + amountField + " else -1*" + amountField + " end as " + amountField;
        }
        return amountField;
    }

    /**
     * Splits on runs of whitespace: 'pendfor bal' gives ['pendfor','bal'], and 'pendfor' gives
     * ['pendfor','pendfor']. With three or more tokens the alias falls back to the first token.
     */
    public String[] splitStr(String str, String name, String alias) {
        String[] strs = str.trim().split("\\s+");
        alias = strs.length == 2 ? strs[1].trim() : strs[0].trim();
        name = strs[0].trim();
        String[] nameAndAlias = new String[] {name, alias};
        return nameAndAlias;
    }

    /**
     * Merges groupBy and selector into one set, so a field in both is selected once, in HashSet
     * order rather than input order. A field is a balance field when its first dotted segment is
     * in balanceFields. Such a field is appended as written, its name and alias are recorded, and
     * its alias is marked as an amount when the segment is in amtFields. Any other field goes only
     * into selAssFields and is left out of the returned string.
     */
    private String getSelector(List<String> selector, List<String> groupBy, Map<String, String> selAliasMap, Map<String, String> selAssFields,
        Map<String, Object> deriveMap, Set<String> selAmtAlias) {
        String name = "";
        String alias = "";
        StringBuilder sels = new StringBuilder();
        Set<String> fs = new HashSet<>();
        if (groupBy != null && !groupBy.isEmpty()) {
            fs.addAll(groupBy);
        }
        fs.addAll(selector);
        boolean flagSplit = false;
        for (String f : fs) {
            name = "";
            alias = "";
            String[] nameAndAlias = splitStr(f, name, alias);
            name = nameAndAlias[0];
            alias = nameAndAlias[1];
            String[] nameArray = name.split("\\.");
            // Takes the text before the first dot, so 'account.dc' gives 'account'. An empty split
            // result falls back to the whole name.
            String fieldName = nameArray.length == 0 ? name : name.split("\\.")[0];
            if (balanceFields.contains(fieldName)) {
                // The comparison ignores case, so 'ACCOUNT.DC d' also sets the direction alias to
                // d.
                if (("account.dc").equalsIgnoreCase(name)) {
                    deriveMap.put("aliasDc", alias);
                    deriveMap.put("flagDc", true);
                } else if (("assgrp.id").equalsIgnoreCase(name) || ("assgrp").equalsIgnoreCase(name)) {
                    deriveMap.put("aliasAssgrp", alias);
                    deriveMap.put("flagAss", true);
                } else if (("account.id").equalsIgnoreCase(name) || ("account").equalsIgnoreCase(name)) {
                    deriveMap.put("aliasAcct", alias);
                    deriveMap.put("flagAcct", true);
                } else if (dcFields.contains(name)) {
                    // Records the alias of a signed balance under '<name>_bal' in deriveMap; for
                    // example, 'pendfor bal' stores pendfor_bal → bal.
                    deriveMap.put(name + "_bal", alias);
                }
                // flagSplit puts commas only between items.
                if (flagSplit) {
                    sels.append(",").append(f);
                } else {
                    sels.append(f);
                    flagSplit = true;
                }
                selAliasMap.put(name, alias);
                if (amtFields.contains(fieldName)) {
                    selAmtAlias.add(alias);
                }
            } else {
                selAssFields.put(name, alias);
            }
        }
        // Helper fields that were not requested are appended with their default aliases, because
        // signing, output filtering and the assistant path read them. For example, selecting only
        // 'pendfor' gives 'pendfor,account.dc dc,assgrp.id ass_id,account.id acct_id'.
        if (fs.size() > 0) {
            if (!(boolean)deriveMap.get("flagDc")) {
                sels.append(",account.dc ").append(deriveMap.get("aliasDc"));
                selAliasMap.put("account.dc", (String)deriveMap.get("aliasDc"));
            }
            if (!(boolean)deriveMap.get("flagAss")) {
                sels.append(",assgrp.id ").append(deriveMap.get("aliasAssgrp"));
                selAliasMap.put("assgrp.id", (String)deriveMap.get("aliasAssgrp"));
            }
            if (!(boolean)deriveMap.get("flagAcct")) {
                sels.append(",account.id ").append(deriveMap.get("aliasAcct"));
                selAliasMap.put("aliasAcct.id", (String)deriveMap.get("aliasAcct"));
            }
        }
        return sels.toString();
    }

    /**
     * Classifies each group-by entry with the same first-segment test as getSelector and stores
     * only its alias; for example, 'period.id p' adds p to bals.
     */
    private void splitGroupFields(List<String> groupFields, Set<String> bals, Set<String> ass) {
        String name = "";
        String alias = "";
        for (String fields : groupFields) {
            name = "";
            alias = "";
            String[] nameAndAlias = splitStr(fields, name, alias);
            name = nameAndAlias[0];
            alias = nameAndAlias[1];
            String[] nameArray = name.split("\\.");
            String fieldName = nameArray.length == 0 ? name : name.split("\\.")[0];
            if (balanceFields.contains(fieldName)) {
                bals.add(alias);
            } else {
                ass.add(alias);
            }
        }
    }

    /**
     * Fields whose first dotted segment is listed here are read from the balance query; every
     * other field is treated as an assistant field.
     */
    public HashSet<String> balanceFields = new HashSet<String>() {
        {
            add("org");
            add("oporg");
            add("booktype");
            add("period");
            add("endperiod");
            add("accounttable");
            add("account");
            add("assgrp");
            add("currency");
            add("pbeginfor");
            add("pbeginlocal");
            add("pdebitfor");
            add("pdebitlocal");
            add("pcreditfor");
            add("pcreditlocal");
            add("pyeardebitfor");
            add("pyeardebitlocal");
            add("pyearcreditfor");
            add("pyearcreditlocal");
            add("pendfor");
            add("pendlocal");
            add("cbeginfor");
            add("cbeginlocal");
            add("cdebitfor");
            add("cdebitlocal");
            add("ccreditfor");
            add("ccreditlocal");
            add("cyeardebitfor");
            add("cyeardebitlocal");
            add("cyearcreditfor");
            add("cyearcreditlocal");
            add("cendfor");
            add("cendlocal");
            add("curcdebitfor");
            add("curcdebitlocal");
            add("curccreditfor");
            add("curccreditlocal");
            add("curndebitfor");
            add("curndebitlocal");
            add("curncreditfor");
            add("curncreditlocal");
        }
    };

    /**
     * These balances are signed by account direction in replaceFieldByDc. Debit, credit and year
     * amounts are not listed and stay unsigned.
     */
    public HashSet<String> dcFields = new HashSet<String>() {
        {
            add("pbeginfor");
            add("pbeginlocal");
            add("pendfor");
            add("pendlocal");
            add("cbeginfor");
            add("cbeginlocal");
            add("cendfor");
            add("cendlocal");
        }
    };

    /**
     * The aliases of these fields decide in trans2List whether a row is all zero; dimension
     * columns such as org or account never do.
     */
    public HashSet<String> amtFields = new HashSet<String>() {
        {
            add("pbeginfor");
            add("pbeginlocal");
            add("pdebitfor");
            add("pdebitlocal");
            add("pcreditfor");
            add("pcreditlocal");
            add("pyeardebitfor");
            add("pyeardebitlocal");
            add("pyearcreditfor");
            add("pyearcreditlocal");
            add("pendfor");
            add("pendlocal");
            add("cbeginfor");
            add("cbeginlocal");
            add("cdebitfor");
            add("cdebitlocal");
            add("ccreditfor");
            add("ccreditlocal");
            add("cyeardebitfor");
            add("cyeardebitlocal");
            add("cyearcreditfor");
            add("cyearcreditlocal");
            add("cendfor");
            add("cendlocal");
            add("curcdebitfor");
            add("curcdebitlocal");
            add("curccreditfor");
            add("curccreditlocal");
            add("curndebitfor");
            add("curndebitlocal");
            add("curncreditfor");
            add("curncreditlocal");
        }
    };

}
