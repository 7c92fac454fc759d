package kd.fi.ict.puchamt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ict.puchamt.acct.AcctPuchAmtQueryParam;

/**
 * Account amounts of entity {@code ict_acctpuchamt} (stored per org, book type, account table,
 * counter-org, leaf account, assist group, currency and period, debit-positive) for a period
 * range; see {@link PuchAmtQuery} for the range rules. Accounts: every leaf of the account table, or
 * with an account filter the leaves among the filtered accounts and their descendants. With
 * {@code onlyLeafAcctAmt} false every ancestor of those leaves comes back too, each non-leaf account
 * with the sum of its leaves among them.
 */
public class AcctPuchAmtQueryExecutor {

    private static final String ENTITY = "ict_acctpuchamt";
    private static final String[] KEYS = {"org", "booktype", "accounttable", "oporg", "account", "assgrp", "currency"};
    private static final String[] AMOUNTS;

    static {
        List<String> names = new ArrayList<>();
        for (String p : new String[] {"p", "c"}) {
            for (String f : new String[] {"begin", "debit", "credit", "yeardebit", "yearcredit", "end"}) {
                names.add(p + f);
            }
        }
        names.addAll(Arrays.asList("curcdebit", "curccredit", "curndebit", "curncredit"));
        List<String> all = new ArrayList<>();
        for (String n : names) {
            all.add(n + "for");
            all.add(n + "local");
        }
        AMOUNTS = all.toArray(new String[0]);
    }

    private static final AcctPuchAmtQueryExecutor INSTANCE = new AcctPuchAmtQueryExecutor();

    protected AcctPuchAmtQueryExecutor() {
    }

    public static AcctPuchAmtQueryExecutor getInstance() {
        return INSTANCE;
    }

    public DataSet getPuchAmt(AcctPuchAmtQueryParam param) {
        AcctPuchAmtQueryParam.AcctParam acct = param.getAcctParam();
        List<QFilter> filters = new ArrayList<>();
        PuchAmtQuery.addIn(filters, "org", param.getOrgIds());
        PuchAmtQuery.addIn(filters, "oporg", param.getOpOrgIds());
        PuchAmtQuery.addIn(filters, "currency", acct.getCurrencyIds());
        filters.add(new QFilter("booktype", "=", param.getBookTypeId()));
        QFilter table = new QFilter("accounttable", "=", param.getAccountTableId());
        filters.add(table);

        // The chart's accounts by longnumber (numbers from the root joined by '_'); versions share it.
        Map<Long, String> longNumbers = new HashMap<>();
        Map<String, Long> latestId = new HashMap<>();
        Set<Long> leaves = new HashSet<>();
        for (Row account : accounts(new QFilter[] {table})) {
            Long id = account.getLong("id");
            String ln = account.getString("longnumber");
            longNumbers.put(id, ln);
            latestId.merge(ln, id, Math::max);
            if (account.getBoolean("isleaf")) {
                leaves.add(id);
            }
        }
        // The filtered accounts and their descendants.
        Set<String> chosen = new HashSet<>(longNumbers.values());
        if (acct.getAccountFilter() != null) {
            Set<String> roots = new HashSet<>();
            for (Row account : accounts(new QFilter[] {acct.getAccountFilter(), table})) {
                roots.add(longNumbers.get(account.getLong("id")));
            }
            chosen.removeIf(ln -> ancestorsOrSelf(ln).stream().noneMatch(roots::contains));
        }
        Set<Long> leafIds = new HashSet<>();
        for (Long id : leaves) {
            if (chosen.contains(longNumbers.get(id))) {
                leafIds.add(id);
            }
        }
        filters.add(new QFilter("account", "in", leafIds));
        if (acct.getCustomFilter() != null) {
            filters.addAll(acct.getCustomFilter());
        }

        Function<Long, List<Long>> outputs = leaf -> {
            List<Long> out = new ArrayList<>();
            out.add(leaf);
            if (!acct.isOnlyLeafAcctAmt()) {
                List<String> up = ancestorsOrSelf(longNumbers.get(leaf));
                for (String ln : up.subList(1, up.size())) {
                    out.add(latestId.get(ln));
                }
            }
            return out;
        };
        return PuchAmtQuery.query(ENTITY, param.getPuchEntityType(), param.getSelector(), filters,
                param.getBeginPeriodId(), param.getEndPeriodID(), KEYS, AMOUNTS, true, outputs);
    }

    private static List<Row> accounts(QFilter[] filters) {
        List<Row> rows = new ArrayList<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(AcctPuchAmtQueryExecutor.class.getName(), "bd_accountview",
                "id, longnumber, isleaf", filters, null)) {
            ds.forEach(rows::add);
        }
        return rows;
    }

    /** "a_b_c" gives [a_b_c, a_b, a]. */
    private static List<String> ancestorsOrSelf(String longNumber) {
        List<String> list = new ArrayList<>();
        for (String ln = longNumber; ln != null; ln = ln.lastIndexOf('_') < 0 ? null : ln.substring(0, ln.lastIndexOf('_'))) {
            list.add(ln);
        }
        return list;
    }
}
