// Stands in for the host platform's query filter: "property op value" conditions on entity property paths,
// combined left to right by and()/or() (which change the receiver and return it), or a join condition
// made by join(). Turned into SQL by kd.bos.servicehelper.QueryServiceHelper.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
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
        f.joinHint = hint;
        return f;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{"AND", other});
        return this;
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{"OR", other});
        return this;
    }

    /** A copy of this filter and everything combined into it, so combining more into the copy leaves this alone. */
    public QFilter copy() {
        QFilter f = new QFilter(property, cp, value);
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
    public QFilter getJoinFilter() { return (QFilter) value; }

    /** The value as a list: a collection, an array, or one value. */
    public static List<Object> valueList(Object v) {
        return v instanceof Collection ? new ArrayList<>((Collection<?>) v)
                : v instanceof Object[] ? Arrays.asList((Object[]) v) : Collections.singletonList(v);
    }

    @Override
    public String toString() {
        String s = property + " " + cp + " " + (value instanceof Object[] ? valueList(value) : value);
        for (Object[] n : nests) {
            s = "(" + s + " " + n[0] + " " + n[1] + ")";
        }
        return s;
    }
}
