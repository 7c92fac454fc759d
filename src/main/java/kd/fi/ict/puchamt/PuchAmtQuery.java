package kd.fi.ict.puchamt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.impl.ListDataSet;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The engine both amount executors share. A fact entity holds one row per natural key (its key
 * dimensions) and period; for a range [begin, end] each key yields:
 * <ul>
 * <li>{@code [pc]begin*}: the balance at the start of begin, i.e. the begin value of the key's row
 * at begin, else the end value of its latest earlier row (0 when none);</li>
 * <li>{@code [pc]end*}: the end value of the key's latest row up to end;</li>
 * <li>{@code *year*}: the year-to-date value of that same row when it lies in end's fiscal year,
 * else 0;</li>
 * <li>every other amount (debit, credit, curc*, curn*, cash-flow period amounts): the sum over
 * the key's rows in [begin, end].</li>
 * </ul>
 * A key with no row up to end is absent. Periods are ordered by bd_period (periodyear,
 * periodnumber, id). The selector's items come back under their aliases, grouped by the non-amount
 * items with the amounts summed (BigDecimal).
 */
public final class PuchAmtQuery {

    private static final String ALGO = "kd.fi.ict.puchamt.PuchAmtQuery";
    /** Selector dimensions resolved here rather than on the fact row. */
    private static final Map<String, String> REF_ENTITIES = new HashMap<>();

    static {
        REF_ENTITIES.put("account", "bd_accountview");
        REF_ENTITIES.put("period", "bd_period");
        REF_ENTITIES.put("endperiod", "bd_period");
    }

    /** Amount; key dimension id; path read on the fact row; id / path of account, period or endperiod. */
    private enum Kind { AMOUNT, KEY, PASS, REF_ID, REF }

    private static final class Item {
        final String alias;
        final Kind kind;
        final int src; // index into the amounts, keys or pass-through expressions
        final String dim; // first path segment
        final String path; // rest of the path, for REF items

        Item(String alias, Kind kind, int src, String dim, String path) {
            this.alias = alias;
            this.kind = kind;
            this.src = src;
            this.dim = dim;
            this.path = path;
        }
    }

    private PuchAmtQuery() {
    }

    /**
     * @param entity         fact entity name, used when {@code type} is null
     * @param type           a run-time clone of the entity, or null
     * @param keys           the entity's natural key dimensions (reference properties, read as ids)
     * @param amounts        every amount property of the entity
     * @param carry          true when balances carry over from earlier years (account entity)
     * @param accountOutputs for the key dimension {@code account}: the output accounts a stored
     *                       row's account counts under; null keeps the stored account
     */
    public static DataSet query(String entity, MainEntityType type, String selector, Collection<QFilter> filters,
            long begin, long end, String[] keys, String[] amounts, boolean carry,
            Function<Long, List<Long>> accountOutputs) {
        List<String> pass = new ArrayList<>();
        List<Item> items = parse(selector, Arrays.asList(keys), Arrays.asList(amounts), pass);
        List<Object[]> out = new ArrayList<>();
        Map<Long, long[]> periods = periodPositions(begin, end);
        long[] pb = periods.get(begin);
        long[] pe = periods.get(end);
        if (pb != null && pe != null) {
            Map<List<Object>, List<Object[]>> stored = read(entity, type, filters, keys, pass, amounts, pb, pe, carry);
            int accountKey = Arrays.asList(keys).indexOf("account");
            for (Map.Entry<List<Object>, List<Object[]>> e : stored.entrySet()) {
                BigDecimal[] amt = compute(e.getValue(), amounts, pb, pe);
                List<Object> key = e.getKey();
                Long acct = accountKey < 0 ? null : (Long) key.get(accountKey);
                for (Long outAcct : accountOutputs == null ? Collections.singletonList(acct) : accountOutputs.apply(acct)) {
                    Object[] row = new Object[items.size()];
                    for (int i = 0; i < row.length; i++) {
                        Item it = items.get(i);
                        Long ref = "account".equals(it.dim) ? outAcct
                                : "period".equals(it.dim) ? (Long) begin : "endperiod".equals(it.dim) ? (Long) end : null;
                        row[i] = it.kind == Kind.AMOUNT ? amt[it.src] : it.kind == Kind.KEY ? key.get(it.src)
                                : it.kind == Kind.PASS ? key.get(keys.length + it.src) : ref;
                    }
                    out.add(row);
                }
            }
            if (!out.isEmpty()) {
                resolveRefs(items, out);
            }
        }
        List<String> aliases = new ArrayList<>();
        List<String> groups = new ArrayList<>();
        List<String> sums = new ArrayList<>();
        for (Item it : items) {
            aliases.add(it.alias);
            (it.kind == Kind.AMOUNT ? sums : groups).add(it.alias);
        }
        GroupbyDataSet g = new ListDataSet(aliases, out).groupBy(groups.toArray(new String[0]));
        for (String s : sums) {
            g.sum(s);
        }
        return g.finish().select(aliases.toArray(new String[0]));
    }

    /** Adds {@code property in ids} unless the ids are null or empty (no filter). */
    public static void addIn(List<QFilter> filters, String property, Long[] ids) {
        if (ids != null && ids.length > 0) {
            filters.add(new QFilter(property, "in", Arrays.asList(ids)));
        }
    }

    public static void addIn(List<QFilter> filters, String property, long[] ids) {
        addIn(filters, property, ids == null ? null : Arrays.stream(ids).boxed().toArray(Long[]::new));
    }

    /** Splits {@code expr [[as] alias]} items; the alias defaults to the whole path. */
    private static List<Item> parse(String selector, List<String> keys, List<String> amounts, List<String> pass) {
        List<Item> items = new ArrayList<>();
        for (String part : selector.split(",")) {
            String[] t = part.trim().split("\\s+");
            if (t[0].isEmpty()) {
                continue;
            }
            String expr = t[0];
            String alias = t.length > 2 && "as".equalsIgnoreCase(t[1]) ? t[2] : t.length > 1 ? t[1] : expr;
            String lower = expr.toLowerCase();
            int dot = lower.indexOf('.');
            String dim = dot < 0 ? lower : lower.substring(0, dot);
            String path = dot < 0 ? "id" : expr.substring(dot + 1);
            boolean idOnly = "id".equalsIgnoreCase(path);
            Item it;
            if (amounts.contains(lower)) {
                it = new Item(alias, Kind.AMOUNT, amounts.indexOf(lower), dim, null);
            } else if (REF_ENTITIES.containsKey(dim)) {
                it = new Item(alias, idOnly ? Kind.REF_ID : Kind.REF, 0, dim, path);
            } else if (idOnly && keys.contains(dim)) {
                it = new Item(alias, Kind.KEY, keys.indexOf(dim), dim, null);
            } else {
                it = new Item(alias, Kind.PASS, pass.size(), dim, null);
                pass.add(expr);
            }
            items.add(it);
        }
        return items;
    }

    /** (periodyear, periodnumber, id) of the given bd_period ids. */
    private static Map<Long, long[]> periodPositions(long begin, long end) {
        Map<Long, long[]> map = new HashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, "bd_period", "id, periodyear, periodnumber",
                new QFilter[] {new QFilter("id", "in", Arrays.asList(begin, end))}, null)) {
            for (Row r : ds) {
                map.put(r.getLong("id"), new long[] {r.getLong("periodyear"), r.getLong("periodnumber"), r.getLong("id")});
            }
        }
        return map;
    }

    private static int cmp(long[] a, long[] b) {
        for (int i = 0; i < 3; i++) {
            if (a[i] != b[i]) {
                return a[i] < b[i] ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Stored rows up to end, by key values followed by pass-through values; each row is its period
     * position followed by its amounts.
     */
    private static Map<List<Object>, List<Object[]>> read(String entity, MainEntityType type, Collection<QFilter> filters,
            String[] keys, List<String> pass, String[] amounts, long[] pb, long[] pe, boolean carry) {
        StringBuilder sel = new StringBuilder("period p_id, period.periodyear p_year, period.periodnumber p_num");
        select(sel, Arrays.asList(keys), " k");
        select(sel, pass, " x");
        select(sel, Arrays.asList(amounts), " a");
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter("period.periodyear", "<=", (int) pe[0]));
        if (!carry) {
            all.add(new QFilter("period.periodyear", ">=", (int) pb[0]));
        }
        QFilter[] arr = all.toArray(new QFilter[0]);
        Map<List<Object>, List<Object[]>> stored = new LinkedHashMap<>();
        try (DataSet ds = type == null ? QueryServiceHelper.queryDataSet(ALGO, entity, sel.toString(), arr, null)
                : QueryServiceHelper.queryDataSet(ALGO, type, sel.toString(), arr, null)) {
            for (Row r : ds) {
                long[] pos = {r.getLong("p_year"), r.getLong("p_num"), r.getLong("p_id")};
                if (cmp(pos, pe) > 0) {
                    continue;
                }
                List<Object> key = new ArrayList<>(keys.length + pass.size());
                for (int i = 0; i < keys.length; i++) {
                    key.add(r.getLong("k" + i));
                }
                for (int i = 0; i < pass.size(); i++) {
                    key.add(r.get("x" + i));
                }
                Object[] rec = new Object[amounts.length + 1];
                rec[0] = pos;
                for (int i = 0; i < amounts.length; i++) {
                    BigDecimal v = r.getBigDecimal("a" + i);
                    rec[i + 1] = v == null ? BigDecimal.ZERO : v;
                }
                stored.computeIfAbsent(key, k -> new ArrayList<>()).add(rec);
            }
        }
        return stored;
    }

    /** Appends ", expression alias" per expression, the alias being the prefix and its index. */
    private static void select(StringBuilder sel, List<String> expressions, String aliasPrefix) {
        for (int i = 0; i < expressions.size(); i++) {
            sel.append(", ").append(expressions.get(i)).append(aliasPrefix).append(i);
        }
    }

    /** The range amounts of one key from its stored rows (all at or before end). */
    private static BigDecimal[] compute(List<Object[]> rows, String[] amounts, long[] pb, long[] pe) {
        rows.sort((x, y) -> cmp((long[]) x[0], (long[]) y[0]));
        Object[] atBegin = null;
        Object[] atEnd = null;
        BigDecimal[] range = new BigDecimal[amounts.length];
        Arrays.fill(range, BigDecimal.ZERO);
        for (Object[] r : rows) {
            atEnd = r;
            int c = cmp((long[]) r[0], pb);
            if (c <= 0) {
                atBegin = r;
            }
            for (int i = 0; c >= 0 && i < amounts.length; i++) {
                range[i] = range[i].add((BigDecimal) r[i + 1]);
            }
        }
        boolean endYear = ((long[]) atEnd[0])[0] == pe[0];
        boolean ownBegin = atBegin != null && cmp((long[]) atBegin[0], pb) == 0;
        List<String> names = Arrays.asList(amounts);
        BigDecimal[] v = new BigDecimal[amounts.length];
        for (int i = 0; i < amounts.length; i++) {
            String a = amounts[i];
            if (a.contains("year")) {
                v[i] = endYear ? (BigDecimal) atEnd[i + 1] : BigDecimal.ZERO;
            } else if (a.matches("[pc]begin.*")) {
                v[i] = atBegin == null ? BigDecimal.ZERO
                        : (BigDecimal) atBegin[1 + (ownBegin ? i : names.indexOf(a.replace("begin", "end")))];
            } else if (a.matches("[pc]end.*")) {
                v[i] = (BigDecimal) atEnd[i + 1];
            } else {
                v[i] = range[i];
            }
        }
        return v;
    }

    /** Replaces the ids held in REF cells by the referenced entity's values at the item's path. */
    private static void resolveRefs(List<Item> items, List<Object[]> rows) {
        Map<String, List<Integer>> columns = new HashMap<>();
        for (int c = 0; c < items.size(); c++) {
            if (items.get(c).kind == Kind.REF) {
                columns.computeIfAbsent(items.get(c).dim, d -> new ArrayList<>()).add(c);
            }
        }
        for (Map.Entry<String, List<Integer>> e : columns.entrySet()) {
            // every column of one dimension holds the same id
            int first = e.getValue().get(0);
            Set<Object> ids = new HashSet<>();
            StringBuilder sel = new StringBuilder("id r_id");
            rows.forEach(row -> ids.add(row[first]));
            e.getValue().forEach(c -> sel.append(", ").append(items.get(c).path).append(" r").append(c));
            Map<Long, Map<Integer, Object>> values = new HashMap<>();
            try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, REF_ENTITIES.get(e.getKey()), sel.toString(),
                    new QFilter[] {new QFilter("id", "in", ids)}, null)) {
                for (Row r : ds) {
                    Map<Integer, Object> v = new HashMap<>();
                    e.getValue().forEach(c -> v.put(c, r.get("r" + c)));
                    values.put(r.getLong("r_id"), v);
                }
            }
            for (Object[] row : rows) {
                Map<Integer, Object> v = values.getOrDefault(row[first], Collections.emptyMap());
                e.getValue().forEach(c -> row[c] = v.get(c));
            }
        }
    }
}
