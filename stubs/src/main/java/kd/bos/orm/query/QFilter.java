// Stands in for the host platform's query filter: "property op value" conditions on entity property paths,
// combined left to right by and()/or() (which change the receiver and return it), or a join condition
// made by join(). Turned into SQL by kd.bos.servicehelper.QueryServiceHelper.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.orm.ORMHint;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    /** Later conditions: each {"AND"|"OR", QFilter}, applied left to right: ((this op1 f1) op2 f2)... */
    private final List<Object[]> nests = new ArrayList<>();
    // join() filters: the property path joined, the target property it joins on, and the join kind
    private String joinProperty;
    private ORMHint.JoinHint joinHint;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /**
     * A join of the reference path {@code entityAlias} on {@code joinProperty} (a property of the referenced
     * entity that is matched against the reference's id column), with {@code filter} as an extra ON condition.
     */
    public static QFilter join(String entityAlias, String joinProperty, QFilter filter, ORMHint.JoinHint hint, boolean b) {
        QFilter f = new QFilter(entityAlias, "join", filter);
        f.joinProperty = joinProperty;
        f.joinHint = hint == null ? ORMHint.JoinHint.LEFT : hint;
        return f;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"AND", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) { return and(new QFilter(property, cp, value)); }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"OR", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) { return or(new QFilter(property, cp, value)); }

    /** An independent copy of this filter and everything combined into it. */
    public QFilter copy() {
        Object v = value;
        if (v instanceof QFilter) {
            v = ((QFilter) v).copy();
        } else if (v instanceof Collection) {
            v = new ArrayList<Object>((Collection<?>) v);
        }
        QFilter f = new QFilter(property, cp, v);
        f.joinProperty = joinProperty;
        f.joinHint = joinHint;
        for (Object[] n : nests) {
            f.nests.add(new Object[]{n[0], ((QFilter) n[1]).copy()});
        }
        return f;
    }

    public QFilter[] toArray() { return new QFilter[]{this}; }

    public String getProperty() { return property; }

    public String getCP() { return cp; }

    public Object getValue() { return value; }

    /** The combined conditions, each {"AND"|"OR", QFilter}. */
    public List<Object[]> getNests() { return nests; }

    public boolean isJoin() { return joinHint != null; }

    public String getJoinProperty() { return joinProperty; }

    public ORMHint.JoinHint getJoinHint() { return joinHint; }

    /** The ON condition of a join() filter. */
    public QFilter getJoinFilter() { return isJoin() ? (QFilter) value : null; }

    /** The value as a list: a collection, an (object or primitive) array, or one value. */
    public static List<Object> valueList(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0, n = Array.getLength(v); i < n; i++) {
                list.add(Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }

    @Override
    public String toString() {
        String s;
        if (isJoin()) {
            s = joinHint + " JOIN " + property + " ON " + joinProperty + (value == null ? "" : " AND " + value);
        } else {
            Object v = value;
            if (v != null && !(v instanceof Collection) && v.getClass().isArray()) {
                v = valueList(v);
            }
            s = property + " " + cp + " " + (v instanceof CharSequence || v instanceof Character ? "'" + v + "'" : v);
        }
        for (Object[] n : nests) {
            s = "(" + s + " " + n[0] + " " + n[1] + ")";
        }
        return s;
    }
}
