// Stands in for the host platform's data-set engine (kd.bos.algo): an in-memory DataSet.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * A DataSet over a list of rows held in memory. The rows are never modified, so operators share
 * them freely; every operator returns a new instance. Column names are matched case-insensitively
 * and reported as the caller spelled them. {@link #close()} releases nothing, so a cached instance
 * stays readable.
 */
public class ListDataSet implements DataSet {

    private final String[] columns;
    private final Map<String, Integer> index = new HashMap<>();
    private final List<Object[]> rows;
    private int cursor;

    /**
     * @param columns output column names, in order
     * @param rows    one array per row, each as long as {@code columns}; the arrays are copied
     */
    public ListDataSet(List<String> columns, List<Object[]> rows) {
        this(columns.toArray(new String[0]), copyRows(rows, columns.size()));
    }

    private ListDataSet(String[] columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
        for (int i = 0; i < columns.length; i++) {
            if (columns[i] == null) {
                throw new IllegalArgumentException("column name is null at position " + i);
            }
            index.putIfAbsent(key(columns[i]), i);
        }
    }

    private static List<Object[]> copyRows(List<Object[]> rows, int width) {
        List<Object[]> copy = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows != null) {
            for (Object[] r : rows) {
                if (r == null || r.length != width) {
                    throw new IllegalArgumentException("row has " + (r == null ? "no" : r.length)
                            + " values, expected " + width);
                }
                copy.add(r.clone());
            }
        }
        return copy;
    }

    private static String key(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }

    private int col(String name) {
        Integer i = name == null ? null : index.get(key(name));
        if (i == null) {
            throw new IllegalArgumentException("no column '" + name + "' in " + Arrays.toString(columns));
        }
        return i;
    }

    private static String[] concat(String[] a, String[] b) {
        String[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private Expr.Item[] items(String[] fields) {
        Expr.Item[] items = new Expr.Item[fields == null ? 0 : fields.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = Expr.item(fields[i], index, null);
        }
        return items;
    }

    private static String[] names(Expr.Item[] items) {
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            names[i] = items[i].name;
        }
        return names;
    }

    private static Object[] evalAll(Expr.Item[] items, Object[] row) {
        Object[] out = new Object[items.length];
        for (int i = 0; i < items.length; i++) {
            out[i] = items[i].node.eval(row);
        }
        return out;
    }

    // ---------------------------------------------------------------- DataSet

    @Override
    public RowMeta getRowMeta() {
        final Field[] fields = new Field[columns.length];
        for (int i = 0; i < columns.length; i++) {
            final String name = columns[i];
            fields[i] = new Field() {
                @Override
                public String getAlias() {
                    return name;
                }

                @Override
                public String getName() {
                    return name;
                }

                @Override
                public String toString() {
                    return name;
                }
            };
        }
        return () -> fields.clone();
    }

    @Override
    public DataSet select(String... fields) {
        Expr.Item[] items = items(fields);
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            out.add(evalAll(items, r));
        }
        return new ListDataSet(names(items), out);
    }

    @Override
    public DataSet filter(String expr) {
        return filter(expr, null);
    }

    @Override
    public DataSet filter(String expr, Map<String, Object> params) {
        if (expr == null || expr.trim().isEmpty()) {
            return copy();
        }
        Expr.Node cond = Expr.condition(expr, index, params);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (Expr.truthy(cond.eval(r))) {
                out.add(r);
            }
        }
        return new ListDataSet(columns, out);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupBy(this, items(fields));
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        if (!(other instanceof ListDataSet)) {
            throw new IllegalArgumentException("can only join another " + ListDataSet.class.getSimpleName());
        }
        return new Join(this, (ListDataSet) other, type == null ? JoinType.INNER : type);
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(columns, rows);
    }

    @Override
    public DataSet addNullField(String... fields) {
        String[] added = fields == null ? new String[0] : fields;
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            out.add(Arrays.copyOf(r, r.length + added.length));
        }
        return new ListDataSet(concat(columns, added), out);
    }

    @Override
    public DataSet addField(String expr, String alias) {
        Expr.Node node = Expr.item(expr, index, null).node;
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] n = Arrays.copyOf(r, r.length + 1);
            n[r.length] = node.eval(r);
            out.add(n);
        }
        return new ListDataSet(concat(columns, new String[]{alias}), out);
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> out = new ArrayList<>(rows);
        if (other instanceof ListDataSet) {
            ListDataSet o = (ListDataSet) other;
            if (o.columns.length != columns.length) {
                throw new IllegalArgumentException("union of " + Arrays.toString(columns)
                        + " with " + Arrays.toString(o.columns) + ": column counts differ");
            }
            out.addAll(o.rows);
        } else if (other != null) {
            Field[] fields = other.getRowMeta().getFields();
            if (fields.length != columns.length) {
                throw new IllegalArgumentException("union: column counts differ");
            }
            for (Row row : other) {
                Object[] r = new Object[fields.length];
                for (int i = 0; i < r.length; i++) {
                    r[i] = row.get(fields[i].getName());
                }
                out.add(r);
            }
        }
        return new ListDataSet(columns, out);
    }

    @Override
    public void close() {
        // Nothing to release: the rows live on the heap and may be read again.
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            private int i;

            @Override
            public boolean hasNext() {
                return i < rows.size();
            }

            @Override
            public Row next() {
                if (i >= rows.size()) {
                    throw new NoSuchElementException();
                }
                return new ListRow(rows.get(i++));
            }
        };
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (cursor >= rows.size()) {
            throw new NoSuchElementException();
        }
        return new ListRow(rows.get(cursor++));
    }

    @Override
    public String toString() {
        return "DataSet" + Arrays.toString(columns) + " (" + rows.size() + " rows)";
    }

    // ---------------------------------------------------------------- Row

    private final class ListRow implements Row {
        private final Object[] values;

        ListRow(Object[] values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return values[col(field)];
        }

        @Override
        public Long getLong(String field) {
            Object v = get(field);
            if (v == null) {
                return 0L; // a missing reference reads as 0, as callers unbox it
            }
            if (v instanceof Long) {
                return (Long) v;
            }
            BigDecimal d = Expr.toDecimal(v);
            return d == null ? 0L : d.longValue();
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            if (v == null || v instanceof String) {
                return (String) v;
            }
            if (v instanceof BigDecimal) {
                return ((BigDecimal) v).toPlainString();
            }
            if ((v instanceof Double || v instanceof Float) && ((Number) v).doubleValue() == Math.rint(((Number) v).doubleValue())
                    && !Double.isInfinite(((Number) v).doubleValue())) {
                return BigDecimal.valueOf(((Number) v).doubleValue()).toBigInteger().toString();
            }
            return v.toString();
        }

        @Override
        public Boolean getBoolean(String field) {
            Object v = get(field);
            return v == null ? null : Expr.truthy(v);
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return Expr.toDecimal(get(field));
        }

        @Override
        public Integer getInteger(String field) {
            Object v = get(field);
            if (v == null || v instanceof Integer) {
                return (Integer) v;
            }
            BigDecimal d = Expr.toDecimal(v);
            return d == null ? null : d.intValue();
        }

        @Override
        public String toString() {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < columns.length; i++) {
                m.put(columns[i], values[i]);
            }
            return m.toString();
        }
    }

    // ---------------------------------------------------------------- groupBy

    private static final class GroupBy implements GroupbyDataSet {
        private final ListDataSet source;
        private final Expr.Item[] groups;
        private final List<Expr.Item> sums = new ArrayList<>();

        GroupBy(ListDataSet source, Expr.Item[] groups) {
            this.source = source;
            this.groups = groups;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            Expr.Item item = Expr.item(field, source.index, null);
            for (Expr.Item s : sums) {
                if (s.name.equalsIgnoreCase(item.name)) {
                    return this; // already registered
                }
            }
            sums.add(item);
            return this;
        }

        @Override
        public DataSet finish() {
            Map<List<Object>, Object[]> out = new LinkedHashMap<>();
            int g = groups.length;
            for (Object[] r : source.rows) {
                Object[] values = evalAll(groups, r);
                List<Object> k = new ArrayList<>(g);
                for (Object v : values) {
                    k.add(Expr.normalizeKey(v));
                }
                Object[] acc = out.get(k);
                if (acc == null) {
                    acc = Arrays.copyOf(values, g + sums.size());
                    Arrays.fill(acc, g, acc.length, BigDecimal.ZERO);
                    out.put(k, acc);
                }
                for (int i = 0; i < sums.size(); i++) {
                    BigDecimal d = Expr.toDecimal(sums.get(i).node.eval(r));
                    if (d != null) {
                        acc[g + i] = ((BigDecimal) acc[g + i]).add(d);
                    }
                }
            }
            return new ListDataSet(concat(names(groups), names(sums.toArray(new Expr.Item[0]))),
                    new ArrayList<>(out.values()));
        }
    }

    // ---------------------------------------------------------------- join

    private static final class Join implements JoinDataSet {
        private final ListDataSet left;
        private final ListDataSet right;
        private final JoinType type;
        private final List<int[]> keys = new ArrayList<>();
        private Expr.Item[] leftItems;
        private Expr.Item[] rightItems;

        Join(ListDataSet left, ListDataSet right, JoinType type) {
            this.left = left;
            this.right = right;
            this.type = type;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            keys.add(new int[]{left.col(leftField), right.col(rightField)});
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            leftItems = left.items(leftFields);
            rightItems = right.items(rightFields);
            return this;
        }

        private List<Object> keyOf(Object[] row, int side) {
            List<Object> k = new ArrayList<>(keys.size());
            for (int[] key : keys) {
                Object v = row[key[side]];
                if (v == null) {
                    return null; // null never matches
                }
                k.add(Expr.normalizeKey(v));
            }
            return k;
        }

        @Override
        public DataSet finish() {
            Expr.Item[] li = leftItems != null ? leftItems : left.items(left.columns);
            Expr.Item[] ri = rightItems != null ? rightItems : right.items(right.columns);
            Map<List<Object>, List<Object[]>> byKey = new HashMap<>();
            for (Object[] r : right.rows) {
                List<Object> k = keyOf(r, 1);
                if (k != null) {
                    byKey.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
                }
            }
            List<Object[]> out = new ArrayList<>();
            for (Object[] l : left.rows) {
                List<Object> k = keyOf(l, 0);
                List<Object[]> matches = k == null ? null : byKey.get(k);
                Object[] lv = evalAll(li, l);
                if (matches == null || matches.isEmpty()) {
                    if (type == JoinType.LEFT) {
                        out.add(Arrays.copyOf(lv, li.length + ri.length));
                    }
                    continue;
                }
                for (Object[] r : matches) {
                    Object[] row = Arrays.copyOf(lv, li.length + ri.length);
                    System.arraycopy(evalAll(ri, r), 0, row, li.length, ri.length);
                    out.add(row);
                }
            }
            return new ListDataSet(concat(names(li), names(ri)), out);
        }
    }
}
