/*
 * Answers a JSON request for account balance amounts. It parses the request and builds a selector
 * string and query parameters for one period. It then runs the balance query, either directly or
 * through the auxiliary-group helper, and renames, sums and flattens the data set into alias-keyed
 * maps that are returned as JSON. getSelector must run first, because it fills the alias maps and
 * the shared deriveMap that sum and the final column pruning read. deriveMap carries the aliases
 * of the direction, auxiliary-group and account columns, plus flags saying whether the caller
 * asked for them; unrequested ones are still fetched for signing and grouping, then dropped from
 * the output.
 */
package kd.fi.ict.mservice.fetch.acct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.ict.puchamt.AcctPuchAmtQueryExecutor;
import kd.fi.ict.puchamt.acct.AcctPuchAmtQueryParam;
import kd.fi.ict.service.fetch.AcctPuchService;
import kd.fi.ict.mservice.util.ICTServiceUtils;

public class AcctPuchServiceImpl implements AcctPuchService {

    private static final Log LOGGER = LogFactory.getLog(AcctPuchServiceImpl.class);

    /**
     * Entry point. An empty or null param skips the query and serialises an empty list. Any
     * failure, including JSON parsing, is rethrown as a KDBizException with the ict "fetch error"
     * code.
     */
    @Override
    public String getPuchData(String param) {

        try {
            LOGGER.info("-ict-PuchServiceImpl 取数参数:{}", param);
            List<Map<String, Object>> data = new ArrayList<>();
            if (StringUtils.isNotEmpty(param)) {
                AcctPuchQueryParam queryParam = JSONUtils.cast(param, AcctPuchQueryParam.class);
                data = getPuchData(queryParam);
            }
            LOGGER.info("-ict-PuchServiceImpl 取数结果:{}", data);
            // data is null here when the private overload finds no selectors or no account table
            // id.
            return JSONUtils.toString(data);
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("ict", "fetch error"));
        }
    }

    private List<Map<String, Object>> getPuchData(AcctPuchQueryParam queryParam) {

        if (null == queryParam.getSelectors() || queryParam.getSelectors().isEmpty()) {
            return null;
        }
        if (queryParam.getAccountTableId() == 0) {
            return null;
        }

        // By default the helper columns get the aliases dc, ass_id and acct_id, and their flags
        // are false. getSelector swaps in the caller's alias and sets the flag when the request
        // names account.dc, assgrp or account itself.
        Map<String, Object> deriveMap = new HashMap<>(16);

        deriveMap.put("aliasDc", "dc");
        deriveMap.put("aliasAssgrp", "ass_id");
        deriveMap.put("aliasAcct", "acct_id");
        deriveMap.put("flagDc", false);
        deriveMap.put("flagAss", false);
        deriveMap.put("flagAcct", false);

        Map<String, String> selFiledMap = new HashMap<>();
        Map<String, String> selAssMap = new HashMap<>();

        // sels holds only fields whose root is a balance field, plus the helper columns.
        // selFiledMap maps those names to aliases, and selAssMap collects every other field as an
        // auxiliary dimension.
        String sels = getSelector(queryParam.getSelectors(), queryParam.getGroupBys(), selFiledMap, selAssMap, deriveMap);

        // 按辅助组取数标识
        Map<Long, List<Map<String, Long>>> accountAssgrp = queryParam.getAccountAssgrp();

        AcctPuchAmtQueryParam param = new AcctPuchAmtQueryParam();
        param.setOrgIds(queryParam.getOrgIds());
        param.setAccountTableId(queryParam.getAccountTableId());
        param.setBookTypeId(queryParam.getBookTypeId());
        // Begin and end period are the same id, so the query covers only the requested period.
        param.setBeginPeriodId(queryParam.getPeriodId());
        param.setEndPeriodID(queryParam.getPeriodId());
        param.setSelector(sels);

        AcctPuchAmtQueryParam.AcctParam acctParam = param.getAcctParam();
        acctParam.setSumAssgrp(true);

        if (!queryParam.getAccountIds().isEmpty()) {
            acctParam.setAccountFilter(new QFilter("id", "in", queryParam.getAccountIds()));
        }

        acctParam.setSpecialAccount(queryParam.isSpecialAccount());

        // A currency id of 0 passes null, so no currency is set; any other id becomes a
        // one-element array.
        acctParam.setCurrencyIds(queryParam.getCurrencyId() == 0 ? null : new Long[]{queryParam.getCurrencyId()});

        DataSet puchAmtDs = null;
        List<Map<String, Object>> result = null;
        try {
            // An empty account-to-auxiliary-group map uses the plain executor; otherwise the
            // helper receives the same param, selector and deriveMap.
            if (accountAssgrp.isEmpty()) {
                //按非辅助组取数
                puchAmtDs = AcctPuchAmtQueryExecutor.getInstance().getPuchAmt(param);
            } else {
                //按辅助组取数
                puchAmtDs = AcctPuchAssgrpHelper.getAssgrpData(sels, queryParam, param, deriveMap);
            }
            // Auxiliary columns are renamed to their aliases first, because splitGroupFields, sum
            // and trans2List all address columns by alias.
            puchAmtDs = dealAssgrpAlias(puchAmtDs, selAssMap);

            Tuple<Set<String>, Set<String>> tuple = splitGroupFields(queryParam.getGroupBys());
            Set<String> selAlias = new HashSet<>(selFiledMap.values());
            Set<String> assAlias = new HashSet<>(selAssMap.values());
            puchAmtDs = sum(puchAmtDs, tuple.item1, tuple.item2, selFiledMap, assAlias, deriveMap);

            // Helper columns the caller did not request are removed from the output keys,
            // mirroring the pruning inside sum, so each row map carries only requested aliases.
            if (!(boolean) deriveMap.get("flagDc")) {
                selAlias.remove(deriveMap.get("aliasDc"));
            }
            if (!(boolean) deriveMap.get("flagAss")) {
                selAlias.remove(deriveMap.get("aliasAssgrp"));
            }
            if (!(boolean) deriveMap.get("flagAcct")) {
                selAlias.remove(deriveMap.get("aliasAcct"));
            }
            selAlias.addAll(assAlias);

            result = trans2List(selAlias, puchAmtDs);
        } catch (Exception e) {
            // Query errors are logged and passed on, so the outer catch reports them as a fetch error.
            LOGGER.info("取数异常：{}", e);
            throw e;
        } finally {
            // Closes whichever data set puchAmtDs refers to when the try block ends, on success or
            // failure.
            if (puchAmtDs != null) {
                puchAmtDs.close();
            }
        }
        return result;
    }


    /**
     * Keys ending in "for" or "local" count as amounts and are summed; all others pass through as
     * dimensions. For example, pendlocal rows of 100 and 50 on an account with dc '-1', grouped by
     * the same account number, become -150. It throws if ds lacks any expected alias.
     */
    private DataSet sum(DataSet ds, Set<String> balGroupFields, Set<String> assGroupField, Map<String, String> selFieldMap, Set<String> assFields, Map<String, Object> deriveMap) {
        List<String> allFields = new LinkedList<>(); //要返回的所有字段
        Set<String> compareFields = new HashSet<>(8);
        List<String> amountFields = new ArrayList<>(8);

        selFieldMap.forEach((k, v) -> {
            if (!k.endsWith("for") && !k.endsWith("local")) {
                allFields.add(v);
                compareFields.add(v);
                return;
            }
            allFields.add(replaceFieldByDc(k, v, deriveMap));
            amountFields.add(v);
            compareFields.add(v);
        });
        allFields.addAll(assFields);
        compareFields.addAll(assFields);
        // Unrequested helper columns leave the output list but remain in ds, so the direction case
        // expression built above can still read the dc column during select.
        if (!(boolean) deriveMap.get("flagDc")) {
            allFields.remove(deriveMap.get("aliasDc"));
            compareFields.remove(deriveMap.get("aliasDc"));
        }
        if (!(boolean) deriveMap.get("flagAss")) {
            allFields.remove(deriveMap.get("aliasAssgrp"));
            compareFields.remove(deriveMap.get("aliasAssgrp"));
        }
        if (!(boolean) deriveMap.get("flagAcct")) {
            allFields.remove(deriveMap.get("aliasAcct"));
            compareFields.remove(deriveMap.get("aliasAcct"));
        }

        List<String> fieldSet = ICTServiceUtils.getFieldsByDs(ds);
        // The check compares aliases, so auxiliary columns must already be renamed. A missing
        // column raises a KDBizException that lists both field sets.
        if (fieldSet.containsAll(compareFields)) {
            ds = ds.select(allFields.toArray(new String[0]));
            // The auxiliary group aliases are merged into balGroupFields, which is the caller's
            // set and is changed in place.
            if (assGroupField != null) {
                balGroupFields.addAll(assGroupField);
            }
            // 按分组字段对金额求和
            if (balGroupFields != null && !balGroupFields.isEmpty()) {
                GroupbyDataSet gpRs = ds.groupBy(balGroupFields.toArray(new String[0]));
                for (String str : amountFields) {
                    gpRs.sum(str);
                }
                ds = gpRs.finish();
            }
            return ds;
        }
        throw new KDBizException(String.format(ResManager.loadKDString("过滤字段跟查询字段不一致，请检查过滤字段：%1$s；和查询字段%2$s",
                "BalanceQueryParamApi_0", "fi-gl-webapi"), fieldSet, compareFields));
    }

    // 根据借贷方向取数
    private String replaceFieldByDc(String name, String amountField, Map<String, Object> deriveMap) {
        if (dcFields.contains(name)) {
            // Balance fields are signed by the account's direction: a dc value of '1' keeps the
            // amount, anything else negates it, so pendlocal 100 on an account with dc '-1' yields
            // -100, whatever alias the caller gave it. The expression keeps that alias so later
            // steps still find the column.
            return "case when " + deriveMap.get("aliasDc") + "='1' then " + amountField + " else -1*" + amountField + " end as " + amountField;
        }
        // Debit, credit and yearly amounts, and any name outside dcFields, keep their stored sign.
        return amountField;
    }

    /**
     * Merges groupBy and selector into one set, so duplicates collapse and order follows the
     * HashSet. For example, "account.number num" and "pendlocal" give the selector "account.number
     * num,pendlocal,account.dc dc,assgrp.id ass_id,account.id acct_id" in some order, with
     * selAliasMap mapping each name to num, pendlocal, dc, ass_id and acct_id.
     */
    private String getSelector(List<String> selector, List<String> groupBy, Map<String, String> selAliasMap, Map<String, String> selAssFields, Map<String, Object> deriveMap) {

        StringBuilder sels = new StringBuilder();
        Set<String> fs = new HashSet<>();
        if (groupBy != null && !groupBy.isEmpty()) {
            fs.addAll(groupBy);
        }
        fs.addAll(selector);
        for (String f : fs) {
            String[] filedOrAlias = splitStr(f);
            String name = filedOrAlias[0];
            String alias = filedOrAlias[1];
            // The root is the text before the first dot, so both account.number and account match
            // account in puchAmtFields.
            String[] nameArray = name.split("\\.");
            String filedName = nameArray.length == 0 ? name : nameArray[0];
            if (puchAmtFields.contains(filedName)) {
                if ("account.dc".equalsIgnoreCase(name)) {
                    deriveMap.put("aliasDc", alias);
                    deriveMap.put("flagDc", true);
                } else if ("assgrp.id".equalsIgnoreCase(name) || "assgrp".equalsIgnoreCase(name)) {
                    deriveMap.put("aliasAssgrp", alias);
                    deriveMap.put("flagAss", true);
                } else if ("account.id".equalsIgnoreCase(name) || "account".equalsIgnoreCase(name)) {
                    deriveMap.put("aliasAcct", alias);
                    deriveMap.put("flagAcct", true);
                } else if (dcFields.contains(name)) {
                    // Records the alias of each requested direction-signed balance under the name
                    // plus "_bal", for example pendlocal_bal.
                    deriveMap.put(name + "_bal", alias);
                }
                // The entry is appended exactly as written, so the query sees the caller's alias
                // text.
                sels.append(f).append(",");
                selAliasMap.put(name, alias);
                continue;
            }
            // Fields with any other root are left out of the balance query; dealAssgrpAlias
            // renames them later.
            selAssFields.put(name, alias);
        }

        // Helper columns are added only when at least one field was requested, using the default
        // aliases unless the caller already selected them.
        if (fs.size() > 0) {
            if (!(boolean) deriveMap.get("flagDc")) {
                sels.append("account.dc ").append(deriveMap.get("aliasDc")).append(",");
                selAliasMap.put("account.dc", (String) deriveMap.get("aliasDc"));
            }
            if (!(boolean) deriveMap.get("flagAss")) {
                sels.append("assgrp.id ").append(deriveMap.get("aliasAssgrp")).append(",");
                selAliasMap.put("assgrp.id", (String) deriveMap.get("aliasAssgrp"));
            }
            if (!(boolean) deriveMap.get("flagAcct")) {
                sels.append("account.id ").append(deriveMap.get("aliasAcct")).append(",");
                selAliasMap.put("account.id", (String) deriveMap.get("aliasAcct"));
            }
        }

        // Strips the trailing comma; an empty builder gives an empty string.
        if (sels.length() > 0) {
            return sels.substring(0, sels.length() - 1);
        }
        return sels.toString();
    }

    // 字段 alias拆分
    public String[] splitStr(String filed) {
        // Splits on runs of whitespace, so "assgrp.id  grp" gives name assgrp.id and alias grp. A
        // single token is its own alias, and with three or more tokens the alias also falls back
        // to the first token.
        String[] strs = filed.trim().split("\\s+");
        String alias = strs.length == 2 ? strs[1].trim() : strs[0].trim();
        String name = strs[0].trim();
        return new String[]{name, alias};
    }

    /**
     * Each auxiliary name found as a column is replaced by "name alias" and moved to the end of
     * the list. Names not in the data set are ignored, and all other columns are kept unchanged.
     */
    private DataSet dealAssgrpAlias(DataSet dataSet, Map<String, String> assAliasMap) {
        List<String> allFields = ICTServiceUtils.getFieldsByDs(dataSet);
        assAliasMap.forEach((k, v) -> {
            if (allFields.contains(k)) {
                allFields.remove(k);
                allFields.add(k + " " + v);
            }
        });
        return dataSet.select(allFields.toArray(new String[0]));
    }

    /**
     * Returns aliases, not names: item1 holds the group fields whose root is a balance field, and
     * item2 holds the auxiliary ones.
     */
    private Tuple<Set<String>, Set<String>> splitGroupFields(List<String> groupFields) {
        Tuple<Set<String>, Set<String>> tuple = Tuple.create(new HashSet<>(0), new HashSet<>(0));
        for (String fields : groupFields) {
            String[] filedOrAlias = splitStr(fields);
            String name = filedOrAlias[0];
            String alias = filedOrAlias[1];
            String[] nameArray = name.split("\\.");
            String filedName = nameArray.length == 0 ? name : nameArray[0];
            if (puchAmtFields.contains(filedName)) {
                tuple.item1.add(alias);
                continue;
            }
            tuple.item2.add(alias);
        }
        return tuple;
    }

    /**
     * Each row becomes one map holding only the given aliases; a column absent from the row is
     * still read through row.get.
     */
    private List<Map<String, Object>> trans2List(Set<String> selector, DataSet ds) {

        List<Map<String, Object>> result = new ArrayList<>(16);
        int selSize = selector.size();

        Iterator<Row> rowIt = ds.iterator();
        // Every row of the data set becomes one map.
        while (rowIt.hasNext()) {
            Row row = rowIt.next();
            Map<String, Object> rowData = new HashMap<>(selSize);
            for (String sel : selector) {
                rowData.put(sel, row.get(sel));
            }
            result.add(rowData);
        }
        return result;
    }

    /**
     * Roots the balance query understands; any requested field whose root is not listed here is
     * treated as an auxiliary dimension.
     */
    public Set<String> puchAmtFields = new HashSet<String>() {
        {
            add("org");
            add("booktype");
            add("accounttable");
            add("oporg");
            add("period");
            add("endperiod");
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
        }
    };

    // 期初期末余额，按借贷方向取数
    public Set<String> dcFields = new HashSet<String>() {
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
}
