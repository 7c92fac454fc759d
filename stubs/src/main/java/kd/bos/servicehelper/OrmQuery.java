// Stands in for the host platform's ORM query engine: builds one SQL SELECT on the stand-in database from
// entity metadata. Dotted paths through references become LEFT JOINs (one table alias per distinct path
// prefix), paths through an entry become a LEFT JOIN on the child table (one row per entry row), a bare
// reference (or "<ref>_id", "<ref>.id") is its id column; QFilters become a WHERE with bound parameters,
// and QFilter.join(...) filters turn the join of their path into an INNER/LEFT join with an extra ON condition.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;

final class OrmQuery {
    /** Result: output column names (the caller's aliases) and the rows. */
    static final class Result {
        final List<String> columns = new ArrayList<>();
        final List<Object[]> rows = new ArrayList<>();
    }

    private static final class Col {
        final String sql;
        final String type;

        Col(String sql, String type) {
            this.sql = sql;
            this.type = type;
        }
    }

    private final DynamicObjectType root;
    private final Map<String, String> aliases = new HashMap<>();
    private final Map<String, QFilter> joinFilters = new LinkedHashMap<>();
    private final StringBuilder joinSql = new StringBuilder();
    private final List<Object> joinParams = new ArrayList<>();

    private OrmQuery(DynamicObjectType root) {
        this.root = root;
    }

    /**
     * Runs the query. {@code fields}: comma-separated "path [alias]"; an unaliased path names its column by
     * the path itself. With {@code withId} the primary key is added as a last value of each row (not named in
     * columns). {@code orderBy}: one property path, or null. {@code top} > 0 limits the rows.
     */
    static Result run(DynamicObjectType type, String fields, QFilter[] filters, String orderBy, int top, boolean withId) {
        return new OrmQuery(type).execute(fields, filters, orderBy, top, withId);
    }

    private Result execute(String fields, QFilter[] filters, String orderBy, int top, boolean withId) {
        Result result = new Result();
        List<QFilter> where = new ArrayList<>();
        for (QFilter f : filters) {
            if (f.isJoin()) {
                joinFilters.put(f.getProperty(), f);
            } else {
                where.add(f);
            }
        }
        for (QFilter f : joinFilters.values()) {
            resolve(f.getProperty() + ".id", true);   // makes the join even if nothing else uses it
        }
        StringBuilder select = new StringBuilder();
        List<String> types = new ArrayList<>();
        for (String field : fields.split(",")) {
            String[] t = field.trim().split("\\s+");
            Col c = resolve(t[0], false);
            select.append(select.length() == 0 ? "" : ", ").append(c.sql).append(" c").append(types.size());
            types.add(c.type);
            result.columns.add(t[t.length - 1]);
        }
        if (withId) {
            select.append(", ").append(pkColumn(root, "t0")).append(" c").append(types.size());
            types.add("long");
        }
        List<Object> params = new ArrayList<>();
        StringBuilder whereSql = new StringBuilder();
        for (QFilter f : where) {
            whereSql.append(whereSql.length() == 0 ? " WHERE " : " AND ").append(condition(f, params));
        }
        params.addAll(0, joinParams);
        String sql = "SELECT " + select + " FROM " + root.getAlias() + " t0" + joinSql + whereSql
                + (orderBy == null ? "" : " ORDER BY " + resolve(orderBy, false).sql) + (top > 0 ? " LIMIT " + top : "");
        for (Row r : DB.queryDataSet(null, null, sql, params.toArray())) {
            Object[] row = new Object[types.size()];
            for (int i = 0; i < row.length; i++) {
                Object v = r.get("c" + i);
                row[i] = v != null && "bool".equals(types.get(i)) ? "1".equals(v) : v;   // booleans as Boolean
            }
            result.rows.add(row);
        }
        return result;
    }

    /** The SQL column of a property path (joining what the path passes through) and its data type. */
    private Col resolve(String path, boolean forJoin) {
        String[] segs = path.split("\\.");
        DynamicObjectType type = root;
        String alias = "t0";
        String prefix = "";
        for (int i = 0; ; i++) {
            String seg = segs[i];
            DynamicProperty p = type.getProperty(seg);
            if (p == null && seg.endsWith("_id")) {
                return new Col(alias + "." + type.getProperty(seg.substring(0, seg.length() - 3)).getAlias(), "long");
            }
            if (p == null) {
                throw new IllegalArgumentException("property '" + seg + "' not found on " + type.getName() + " (path " + path + ")");
            }
            if (i == segs.length - 1) {
                return new Col(alias + "." + p.getAlias(), p.getDataType());
            }
            prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
            if (p instanceof BasedataProp) {
                if (!forJoin && i + 2 == segs.length && "id".equals(segs[i + 1])) {
                    return new Col(alias + "." + p.getAlias(), "long");   // <ref>.id is the reference's id column
                }
                DynamicObjectType target = ((BasedataProp) p).getComplexType();
                alias = join(prefix, target, alias + "." + p.getAlias(), null);
                type = target;
            } else {
                DynamicObjectType item = ((EntryProp) p).getItemType();
                alias = join(prefix, item, pkColumn(type, alias), p.getAlias());
                type = item;
            }
        }
    }

    /**
     * Joins the table of {@code target} once per path prefix and returns its table alias. A reference joins
     * target id (or a QFilter.join property) = {@code parentColumn} (the reference's id column); an entry
     * joins {@code entryFk} (the child's parent-id column) = {@code parentColumn} (the parent's primary key).
     */
    private String join(String prefix, DynamicObjectType target, String parentColumn, String entryFk) {
        String a = aliases.get(prefix);
        if (a != null) {
            return a;
        }
        a = "t" + (aliases.size() + 1);
        aliases.put(prefix, a);
        String kind = "LEFT JOIN";
        String on;
        if (entryFk != null) {
            on = a + "." + entryFk + " = " + parentColumn;
        } else {
            QFilter jf = joinFilters.get(prefix);
            if (jf == null) {
                on = pkColumn(target, a) + " = " + parentColumn;
            } else {
                String jp = jf.getJoinProperty();
                kind = jf.getJoinHint() == ORMHint.JoinHint.INNER ? "INNER JOIN" : "LEFT JOIN";
                on = a + "." + target.getProperty(jp.substring(jp.lastIndexOf('.') + 1)).getAlias() + " = " + parentColumn
                        + " AND " + condition(jf.getJoinFilter(), joinParams);
            }
        }
        joinSql.append(' ').append(kind).append(' ').append(target.getAlias()).append(' ').append(a).append(" ON ").append(on);
        return a;
    }

    private static String pkColumn(DynamicObjectType type, String alias) {
        return alias + "." + type.getProperty("id").getAlias();
    }

    /** SQL of a filter and what was combined into it, grouped left to right. */
    private String condition(QFilter f, List<Object> params) {
        String s = leaf(f, params);
        for (Object[] n : f.getNests()) {
            s = "(" + s + " " + n[0] + " " + condition((QFilter) n[1], params) + ")";
        }
        return s;
    }

    /** {@code =}, {@code !=} (with null: IS [NOT] NULL), {@code <=}, {@code >=}, {@code in} (none: false). */
    private String leaf(QFilter f, List<Object> params) {
        String col = resolve(f.getProperty(), false).sql;
        String op = f.getCP();
        Object v = f.getValue();
        if (!"in".equals(op)) {
            if (v == null) {
                return col + ("=".equals(op) ? " IS NULL" : " IS NOT NULL");
            }
            params.add(v);
            return col + " " + op + " ?";
        }
        List<Object> values = QFilter.valueList(v);
        params.addAll(values);
        return values.isEmpty() ? "1=0" : col + " IN (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
    }
}
