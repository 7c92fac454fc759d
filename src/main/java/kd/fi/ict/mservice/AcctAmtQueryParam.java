/*
 * Holds the balance query request that the service decodes from JSON: selectors, group-by fields,
 * organisation, book type, period, currency, a map from account ID to assistant-value lists, and
 * two flags. toQueryParam turns the request into an AcctPuchAmtQueryParam. A zero currency becomes
 * no currency filter, the map's keys become an id-in account filter, and the single period is used
 * as both the begin and the end period. toString serialises the object through JSONUtils.
 */
package kd.fi.ict.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import kd.fi.ict.puchamt.acct.AcctPuchAmtQueryParam;

/**
 * 取数接口入参
 *
 */
public class AcctAmtQueryParam {

    /**
     * Each entry is a field expression, optionally followed by whitespace and an alias; the
     * service's splitStr separates the two parts.
     */
    private List<String> selectors = new ArrayList<String>();

    private long orgId; // 组织ID

    private Long[] orgIds; //组织ID

    private Long[] opOrgIds; // 业务单元ID

    private long accountTableId; // 科目表ID（可为空）

    private long bookTypeId; // 核算账簿

    private long periodId; // 会计期间 ID

    private long currencyId; // 币别 ID （可为空）

    /**
     * Keys are account IDs. A non-empty map sends the service down the assistant-helper path, and
     * toQueryParam turns the keys into the account filter.
     */
    private Map<Long, List<Map<String, Long>>> accountAssgrp = new HashMap<>(); // 科目与辅助核算

    private List<String> groupBys = new ArrayList<String>(); // 汇总条件

    private boolean isSpecialAccount = true; // 是否包含特殊科目

    private boolean returnZeroResult = false; // 是否返回全部为0值的行（默认false）

    public List<String> getSelector() {
        return selectors;
    }

    public void addSelector(String selector) {
        this.selectors.add(selector);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Long[] getOpOrgIds() {
        return opOrgIds;
    }

    public void setOpOrgIds(Long[] opOrgIds) {
        this.opOrgIds = opOrgIds;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public Map<Long, List<Map<String, Long>>> getAccountAssgrp() {
        return accountAssgrp;
    }

    /**
     * Adds or replaces the entry for one account, so a second call with the same ID overwrites the
     * earlier list.
     */
    public void setAccountAssgrp(Long accountId, List<Map<String, Long>> asstTypeValues) {
        this.accountAssgrp.put(accountId, asstTypeValues);
    }

    public List<String> getGroupBy() {
        return groupBys;
    }

    public void addGroupBy(String groupBy) {
        this.groupBys.add(groupBy);
    }

    @Override
    public String toString() {
        // JSON failures are rethrown unchecked as a system error, because toString cannot declare
        // a checked exception.
        try {
            return JSONUtils.toString(this);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.systemError, e);
        }
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public Long[] getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Long[] orgIds) {
        this.orgIds = orgIds;
    }

    public boolean isSpecialAccount() {
        return isSpecialAccount;
    }

    public void setSpecialAccount(boolean isSpecialAccount) {
        this.isSpecialAccount = isSpecialAccount;
    }

    public boolean isReturnZeroResult() {
        return returnZeroResult;
    }

    public void setReturnZeroResult(boolean returnZeroResult) {
        this.returnZeroResult = returnZeroResult;
    }

    /**
     * sels is a selector string that has already been built; the selectors list itself is not
     * passed on. Assistant sums are always switched on, and periodId fills both ends of the period
     * range, so the query covers exactly one period.
     */
    public AcctPuchAmtQueryParam toQueryParam(String sels) {
        AcctPuchAmtQueryParam param = new AcctPuchAmtQueryParam();
        // Zero means no currency was given, so null is passed instead of a one-element array. For
        // example, currencyId 7 gives [7] and 0 gives null.
        Long[] currencyIds = this.getCurrencyId() == 0 ? null : new Long[]{this.getCurrencyId()};
        AcctPuchAmtQueryParam.AcctParam acctParam = param.getAcctParam();

        acctParam.setCurrencyIds(currencyIds);
        acctParam.setSpecialAccount(this.isSpecialAccount());
        acctParam.setSumAssgrp(true);

        Map<Long, List<Map<String, Long>>> accountAssgrp = this.getAccountAssgrp();
        // An empty key set leaves the account filter unset rather than building an empty
        // in-filter.
        Set<Long> faccountIds = getAccountFilter(accountAssgrp);
        if (!faccountIds.isEmpty()) {
            QFilter filterAccount = new QFilter("id", "in", faccountIds);
            acctParam.setAccountFilter(filterAccount);
        }
        param.setSelector(sels);
        // orgIds is what reaches the query; the service uses orgId to look up the account table
        // when none is given.
        param.setOrgIds(this.orgIds);
        param.setOpOrgIds(this.opOrgIds);
        param.setBookTypeId(this.bookTypeId);
        param.setAccountTableId(this.accountTableId);
        param.setBeginPeriodId(this.periodId);
        param.setEndPeriodID(this.periodId);
        return param;
    }

    /**
     * 取出科目与辅助核算中的全部科目ID，用作科目过滤条件
     */
    private HashSet<Long> getAccountFilter(Map<Long, List<Map<String, Long>>> accountAssgrp) {
        // A null map yields an empty set, which toQueryParam treats as no account filter.
        if (accountAssgrp == null) {
            return new HashSet<>();
        }
        HashSet<Long> accountIds = new HashSet<>();
        for (Map.Entry<Long, List<Map<String, Long>>> entry : accountAssgrp.entrySet()) {
            Long accId = entry.getKey();
            accountIds.add(accId);
        }
        return accountIds;
    }

}
