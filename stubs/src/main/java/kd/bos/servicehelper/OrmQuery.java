// Stands in for the host platform's ORM query engine: builds one SQL SELECT on the stand-in database from
// entity metadata. Dotted paths through references become LEFT JOINs (one table alias per distinct path
// prefix), paths through an entry become a LEFT JOIN on the child table (one row per entry row), a bare
// reference (or "<ref>_id", "<ref>.id") is its id column; QFilters become a WHERE with bound parameters,
// and QFilter.join(...) filters turn the join of their path into an INNER/LEFT join with an extra ON condition.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;

final class OrmQuery {
    /** Marks a value that cannot be compared with a column (e.g. a non-numeric text against an id column). */
    private static final Object NO_MATCH = new Object();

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
    private final Map<String, QFilter> joinFilters = new java.util.LinkedHashMap<>();
    private final StringBuilder joinSql = new StringBuilder();
    private final List<Object> joinParams = new ArrayList<>();

    private OrmQuery(DynamicObjectType root) {
        this.root = root;
    }

    /**
     * Runs the query. {@code fields}: comma-separated "path [alias]" ("path as alias" also read); an unaliased
     * path names its column by the path itself. With {@code withId} the primary key is added as a last value
     * of each row (not named in columns). {@code top} > 0 limits the rows.
     */
    static Result run(DynamicObjectType type, String fields, QFilter[] filters, String orderBy, int top, boolean withId) {
        return new OrmQuery(type).execute(fields, filters, orderBy, top, withId);
    }

    private Result execute(String fields, QFilter[] filters, String orderBy, int top, boolean withId) {
        Result result = new Result();
        List<QFilter> where = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && f.isJoin()) {
                joinFilters.put(f.getProperty().trim().toLowerCase(), f);
            } else if (f != null) {
                where.add(f);
            }
        }
        for (QFilter f : joinFilters.values()) {
            resolve(f.getProperty().trim() + ".id", true);   // makes the join even if nothing else uses it
        }
        StringBuilder select = new StringBuilder();
        List<String> types = new ArrayList<>();
        for (String field : fields == null ? new String[0] : fields.split(",")) {
            String[] t = field.trim().split("\\s+");
            if (t[0].isEmpty()) {
                continue;
            }
            String alias = t.length == 1 ? t[0] : t.length == 2 ? t[1] : t.length == 3 && "as".equalsIgnoreCase(t[1]) ? t[2] : null;
            if (alias == null) {
                throw new IllegalArgumentException("cannot read select field '" + field.trim() + "'");
            }
            Col c = resolve(t[0], false);
            select.append(select.length() == 0 ? "" : ", ").append(c.sql).append(" c").append(types.size());
            types.add(c.type);
            result.columns.add(alias);
        }
        if (withId) {
            select.append(select.length() == 0 ? "" : ", ").append(pkColumn(root, "t0")).append(" c").append(types.size());
            types.add("long");
        }
        if (select.length() == 0) {
            throw new IllegalArgumentException("no select fields for " + root.getName());
        }
        List<Object> whereParams = new ArrayList<>();
        StringBuilder whereSql = new StringBuilder();
        for (QFilter f : where) {
            whereSql.append(whereSql.length() == 0 ? " WHERE " : " AND ").append(condition(f, whereParams));
        }
        StringBuilder order = new StringBuilder();
        for (String o : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] t = o.trim().split("\\s+");
            if (!t[0].isEmpty()) {
                order.append(order.length() == 0 ? " ORDER BY " : ", ").append(resolve(t[0], false).sql)
                        .append(t.length > 1 && "desc".equalsIgnoreCase(t[1]) ? " DESC" : "");
            }
        }
        String sql = "SELECT " + select + " FROM " + root.getAlias() + " t0" + joinSql + whereSql + order
                + (top > 0 ? " LIMIT " + top : "");
        List<Object> params = new ArrayList<>(joinParams);
        params.addAll(whereParams);
        DB.query(sql, params.toArray(), (ResultSet rs) -> {
            while (rs.next()) {
                Object[] row = new Object[types.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = output(rs.getObject(i + 1), types.get(i));
                }
                result.rows.add(row);
            }
            return null;
        });
        return result;
    }

    /** The SQL column of a property path (joining what the path passes through) and its data type. */
    private Col resolve(String path, boolean forJoin) {
        String[] segs = path.trim().split("\\.");
        DynamicObjectType type = root;
        String alias = "t0";
        String prefix = "";
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            boolean last = i == segs.length - 1;
            DynamicProperty p = type.getProperty(seg);
            if (p == null && last && seg.toLowerCase().endsWith("_id")
                    && type.getProperty(seg.substring(0, seg.length() - 3)) instanceof BasedataProp) {
                return new Col(alias + "." + type.getProperty(seg.substring(0, seg.length() - 3)).getAlias(), "long");
            }
            if (p == null) {
                throw new IllegalArgumentException("property '" + seg + "' not found on " + type.getName() + " (path " + path + ")");
            }
            if (last) {
                if (p instanceof EntryProp) {
                    throw new IllegalArgumentException("entry '" + seg + "' is not a column (path " + path + ")");
                }
                return new Col(alias + "." + p.getAlias(), p.getDataType());
            }
            prefix = prefix.isEmpty() ? seg.toLowerCase() : prefix + "." + seg.toLowerCase();
            if (p instanceof BasedataProp) {
                DynamicObjectType target = ((BasedataProp) p).getComplexType();
                String next = segs[i + 1];
                boolean idOfTarget = i + 1 == segs.length - 1 && "id".equalsIgnoreCase(next);
                if (idOfTarget && !forJoin) {
                    return new Col(alias + "." + p.getAlias(), "long");   // <ref>.id is the reference's id column
                }
                if (target == null) {
                    if (idOfTarget) {
                        return new Col(alias + "." + p.getAlias(), "long");
                    }
                    throw new IllegalArgumentException("reference '" + seg + "' names no entity (path " + path + ")");
                }
                alias = join(prefix, target, alias + "." + p.getAlias(), null);
                type = target;
            } else if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getItemType();
                alias = join(prefix, item, pkColumn(type, alias), p.getAlias());
                type = item;
            } else {
                throw new IllegalArgumentException("'" + seg + "' is not a reference (path " + path + ")");
            }
        }
        throw new IllegalArgumentException("empty property path");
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
        List<Object> ps = new ArrayList<>();
        String on;
        if (entryFk != null) {
            on = a + "." + entryFk + " = " + parentColumn;
        } else {
            QFilter jf = joinFilters.get(prefix);
            String targetCol = pkColumn(target, a);
            if (jf != null) {
                String jp = jf.getJoinProperty() == null ? "" : jf.getJoinProperty().trim();
                if (!jp.isEmpty()) {
                    DynamicProperty tp = target.getProperty(jp.substring(jp.lastIndexOf('.') + 1));
                    if (tp == null) {
                        throw new IllegalArgumentException("join property '" + jp + "' not found on " + target.getName());
                    }
                    targetCol = a + "." + tp.getAlias();
                }
                kind = jf.getJoinHint() == ORMHint.JoinHint.INNER ? "INNER JOIN" : "LEFT JOIN";
            }
            on = targetCol + " = " + parentColumn;
            if (jf != null && jf.getJoinFilter() != null) {
                on += " AND " + condition(jf.getJoinFilter(), ps);
            }
        }
        joinSql.append(' ').append(kind).append(' ').append(target.getAlias()).append(' ').append(a).append(" ON ").append(on);
        joinParams.addAll(ps);
        return a;
    }

    private static String pkColumn(DynamicObjectType type, String alias) {
        DynamicProperty pk = type.getProperty("id");
        return alias + "." + (pk == null ? "fid" : pk.getAlias());
    }

    /** SQL of a filter and what was combined into it, grouped left to right. */
    private String condition(QFilter f, List<Object> params) {
        String s = f.isJoin() ? "1=1" : leaf(f, params);
        for (Object[] n : f.getNests()) {
            s = "(" + s + " " + n[0] + " " + condition((QFilter) n[1], params) + ")";
        }
        return s;
    }

    private String leaf(QFilter f, List<Object> params) {
        Col c = resolve(f.getProperty(), false);
        String op = f.getCP() == null ? "=" : f.getCP().trim().toLowerCase().replaceAll("\\s+", " ");
        Object v = f.getValue();
        switch (op) {
            case "=":
            case "==":
            case "!=":
            case "<>": {
                boolean eq = op.startsWith("=");
                if (v == null) {
                    return c.sql + (eq ? " IS NULL" : " IS NOT NULL");
                }
                Object x = coerce(v, c.type);
                if (x == NO_MATCH) {
                    return eq ? "1=0" : c.sql + " IS NOT NULL";
                }
                params.add(x);
                return c.sql + (eq ? " = ?" : " <> ?");
            }
            case ">":
            case ">=":
            case "<":
            case "<=": {
                Object x = coerce(v, c.type);
                params.add(x == NO_MATCH ? v : x);
                return c.sql + " " + op + " ?";
            }
            case "in":
            case "not in": {
                Set<Object> xs = new LinkedHashSet<>();
                for (Object o : QFilter.valueList(v)) {
                    Object x = o == null ? NO_MATCH : coerce(o, c.type);
                    if (x != NO_MATCH) {
                        xs.add(x);
                    }
                }
                if (xs.isEmpty()) {
                    return "in".equals(op) ? "1=0" : "1=1";
                }
                StringBuilder sb = new StringBuilder(c.sql).append("in".equals(op) ? " IN (" : " NOT IN (");
                for (Object x : xs) {
                    sb.append(sb.charAt(sb.length() - 1) == '(' ? "?" : ",?");
                    params.add(x);
                }
                return sb.append(')').toString();
            }
            case "like":
            case "not like":
                params.add(String.valueOf(v));
                return c.sql + ("like".equals(op) ? " LIKE ?" : " NOT LIKE ?");
            case "is null":
                return c.sql + " IS NULL";
            case "is not null":
                return c.sql + " IS NOT NULL";
            default:
                throw new IllegalArgumentException("unsupported QFilter operator '" + f.getCP() + "'");
        }
    }

    /** The value in the column's type; NO_MATCH when it cannot equal any value of the column. */
    private static Object coerce(Object v, String type) {
        if (v instanceof Character) {
            v = v.toString();
        }
        switch (type == null ? "" : type) {
            case "long":
            case "int":
            case "decimal": {
                BigDecimal d;
                if (v instanceof Boolean) {
                    d = (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
                } else if (v instanceof BigDecimal) {
                    d = (BigDecimal) v;
                } else if (v instanceof Number) {
                    d = new BigDecimal(v.toString());
                } else {
                    try {
                        d = new BigDecimal(v.toString().trim());
                    } catch (NumberFormatException e) {
                        return NO_MATCH;
                    }
                }
                if ("decimal".equals(type)) {
                    return d;
                }
                try {
                    return "int".equals(type) ? (Object) d.intValueExact() : (Object) d.longValueExact();
                } catch (ArithmeticException e) {
                    return NO_MATCH;
                }
            }
            case "bool":
                if (v instanceof Boolean) {
                    return (Boolean) v ? "1" : "0";
                }
                if (v instanceof Number) {
                    return ((Number) v).intValue() != 0 ? "1" : "0";
                }
                String s = v.toString().trim();
                return "true".equalsIgnoreCase(s) ? "1" : "false".equalsIgnoreCase(s) ? "0" : s;
            case "string":
                return v.toString();
            case "date":
                return v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)
                        ? new Timestamp(((java.util.Date) v).getTime()) : v;
            default:
                return v;
        }
    }

    /** Row values as handed out: booleans as Boolean, dates as java.util.Date, the rest as read. */
    private static Object output(Object v, String type) {
        if (v == null) {
            return null;
        }
        if ("bool".equals(type)) {
            String s = v.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        if (v instanceof java.time.LocalDateTime) {
            return Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        return v;
    }
}
