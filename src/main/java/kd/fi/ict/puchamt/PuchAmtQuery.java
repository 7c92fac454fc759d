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
        long[] beginPosition = periods.get(begin);
        long[] endPosition = periods.get(end);
        if (beginPosition != null && endPosition != null) {
            Map<List<Object>, List<Object[]>> stored = read(entity, type, filters, keys, pass, amounts, beginPosition, endPosition, carry);
            int accountKey = Arrays.asList(keys).indexOf("account");
            for (Map.Entry<List<Object>, List<Object[]>> entry : stored.entrySet()) {
                BigDecimal[] keyAmounts = compute(entry.getValue(), amounts, beginPosition, endPosition);
                List<Object> key = entry.getKey();
                Long acct = accountKey < 0 ? null : (Long) key.get(accountKey);
                for (Long outAcct : accountOutputs == null ? Collections.singletonList(acct) : accountOutputs.apply(acct)) {
                    Object[] row = new Object[items.size()];
                    for (int i = 0; i < row.length; i++) {
                        Item item = items.get(i);
                        if (item.kind == Kind.AMOUNT) {
                            row[i] = keyAmounts[item.src];
                        } else if (item.kind == Kind.KEY) {
                            row[i] = key.get(item.src);
                        } else if (item.kind == Kind.PASS) {
                            row[i] = key.get(keys.length + item.src);
                        } else if ("account".equals(item.dim)) {
                            row[i] = outAcct;
                        } else if ("period".equals(item.dim)) {
                            row[i] = begin;
                        } else if ("endperiod".equals(item.dim)) {
                            row[i] = end;
                        }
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
        for (Item item : items) {
            aliases.add(item.alias);
            (item.kind == Kind.AMOUNT ? sums : groups).add(item.alias);
        }
        GroupbyDataSet grouped = new ListDataSet(aliases, out).groupBy(groups.toArray(new String[0]));
        for (String s : sums) {
            grouped.sum(s);
        }
        return grouped.finish().select(aliases.toArray(new String[0]));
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
            String[] tokens = part.trim().split("\\s+");
            if (tokens[0].isEmpty()) {
                continue;
            }
            String expr = tokens[0];
            String alias = expr;
            if (tokens.length > 2 && "as".equalsIgnoreCase(tokens[1])) {
                alias = tokens[2];
            } else if (tokens.length > 1) {
                alias = tokens[1];
            }
            String lower = expr.toLowerCase();
            int dot = lower.indexOf('.');
            String dim = dot < 0 ? lower : lower.substring(0, dot);
            String path = dot < 0 ? "id" : expr.substring(dot + 1);
            boolean idOnly = "id".equalsIgnoreCase(path);
            Item item;
            if (amounts.contains(lower)) {
                item = new Item(alias, Kind.AMOUNT, amounts.indexOf(lower), dim, null);
            } else if (REF_ENTITIES.containsKey(dim)) {
                item = new Item(alias, idOnly ? Kind.REF_ID : Kind.REF, 0, dim, path);
            } else if (idOnly && keys.contains(dim)) {
                item = new Item(alias, Kind.KEY, keys.indexOf(dim), dim, null);
            } else {
                item = new Item(alias, Kind.PASS, pass.size(), dim, null);
                pass.add(expr);
            }
            items.add(item);
        }
        return items;
    }

    /** (periodyear, periodnumber, id) of the given bd_period ids. */
    private static Map<Long, long[]> periodPositions(long begin, long end) {
        Map<Long, long[]> map = new HashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, "bd_period", "id, periodyear, periodnumber",
                new QFilter[] {new QFilter("id", "in", Arrays.asList(begin, end))}, null)) {
            for (Row row : ds) {
                map.put(row.getLong("id"), new long[] {row.getLong("periodyear"), row.getLong("periodnumber"), row.getLong("id")});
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
            String[] keys, List<String> pass, String[] amounts, long[] beginPosition, long[] endPosition, boolean carry) {
        StringBuilder sel = new StringBuilder("period p_id, period.periodyear p_year, period.periodnumber p_num");
        select(sel, Arrays.asList(keys), " k");
        select(sel, pass, " x");
        select(sel, Arrays.asList(amounts), " a");
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter("period.periodyear", "<=", (int) endPosition[0]));
        if (!carry) {
            all.add(new QFilter("period.periodyear", ">=", (int) beginPosition[0]));
        }
        QFilter[] arr = all.toArray(new QFilter[0]);
        Map<List<Object>, List<Object[]>> stored = new LinkedHashMap<>();
        try (DataSet ds = type == null ? QueryServiceHelper.queryDataSet(ALGO, entity, sel.toString(), arr, null)
                : QueryServiceHelper.queryDataSet(ALGO, type, sel.toString(), arr, null)) {
            for (Row row : ds) {
                long[] pos = {row.getLong("p_year"), row.getLong("p_num"), row.getLong("p_id")};
                if (cmp(pos, endPosition) > 0) {
                    continue;
                }
                List<Object> key = new ArrayList<>(keys.length + pass.size());
                for (int i = 0; i < keys.length; i++) {
                    key.add(row.getLong("k" + i));
                }
                for (int i = 0; i < pass.size(); i++) {
                    key.add(row.get("x" + i));
                }
                Object[] record = new Object[amounts.length + 1];
                record[0] = pos;
                for (int i = 0; i < amounts.length; i++) {
                    BigDecimal value = row.getBigDecimal("a" + i);
                    record[i + 1] = value == null ? BigDecimal.ZERO : value;
                }
                stored.computeIfAbsent(key, k -> new ArrayList<>()).add(record);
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
    private static BigDecimal[] compute(List<Object[]> rows, String[] amounts, long[] beginPosition, long[] endPosition) {
        rows.sort((x, y) -> cmp((long[]) x[0], (long[]) y[0]));
        Object[] atBegin = null;
        Object[] atEnd = null;
        BigDecimal[] range = new BigDecimal[amounts.length];
        Arrays.fill(range, BigDecimal.ZERO);
        for (Object[] record : rows) {
            atEnd = record;
            int order = cmp((long[]) record[0], beginPosition);
            if (order <= 0) {
                atBegin = record;
            }
            for (int i = 0; order >= 0 && i < amounts.length; i++) {
                range[i] = range[i].add((BigDecimal) record[i + 1]);
            }
        }
        boolean endYear = ((long[]) atEnd[0])[0] == endPosition[0];
        boolean ownBegin = atBegin != null && cmp((long[]) atBegin[0], beginPosition) == 0;
        List<String> names = Arrays.asList(amounts);
        BigDecimal[] values = new BigDecimal[amounts.length];
        for (int i = 0; i < amounts.length; i++) {
            String a = amounts[i];
            if (a.contains("year")) {
                values[i] = endYear ? (BigDecimal) atEnd[i + 1] : BigDecimal.ZERO;
            } else if (a.matches("[pc]begin.*")) {
                if (atBegin == null) {
                    values[i] = BigDecimal.ZERO;
                } else if (ownBegin) {
                    values[i] = (BigDecimal) atBegin[1 + i];
                } else {
                    values[i] = (BigDecimal) atBegin[1 + names.indexOf(a.replace("begin", "end"))];
                }
            } else if (a.matches("[pc]end.*")) {
                values[i] = (BigDecimal) atEnd[i + 1];
            } else {
                values[i] = range[i];
            }
        }
        return values;
    }

    /** Replaces the ids held in REF cells by the referenced entity's values at the item's path. */
    private static void resolveRefs(List<Item> items, List<Object[]> rows) {
        Map<String, List<Integer>> columns = new HashMap<>();
        for (int column = 0; column < items.size(); column++) {
            if (items.get(column).kind == Kind.REF) {
                columns.computeIfAbsent(items.get(column).dim, d -> new ArrayList<>()).add(column);
            }
        }
        for (Map.Entry<String, List<Integer>> entry : columns.entrySet()) {
            // every column of one dimension holds the same id
            int first = entry.getValue().get(0);
            Set<Object> ids = new HashSet<>();
            StringBuilder sel = new StringBuilder("id r_id");
            rows.forEach(row -> ids.add(row[first]));
            entry.getValue().forEach(column -> sel.append(", ").append(items.get(column).path).append(" r").append(column));
            Map<Long, Map<Integer, Object>> values = new HashMap<>();
            try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, REF_ENTITIES.get(entry.getKey()), sel.toString(),
                    new QFilter[] {new QFilter("id", "in", ids)}, null)) {
                for (Row refRow : ds) {
                    Map<Integer, Object> refValues = new HashMap<>();
                    entry.getValue().forEach(column -> refValues.put(column, refRow.get("r" + column)));
                    values.put(refRow.getLong("r_id"), refValues);
                }
            }
            for (Object[] row : rows) {
                Map<Integer, Object> refValues = values.getOrDefault(row[first], Collections.emptyMap());
                entry.getValue().forEach(column -> row[column] = refValues.get(column));
            }
        }
    }
}
