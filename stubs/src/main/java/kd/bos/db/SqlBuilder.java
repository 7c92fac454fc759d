// Stands in for the host platform's SQL builder: fragments joined by a space, parameters bound in order.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String fragment, Object... args) {
        sql.append(' ').append(fragment);
        Collections.addAll(params, args);
        return this;
    }

    /** Renders {@code prefix IN (?,...)} and binds the values. */
    public SqlBuilder appendIn(String prefix, Object[] values) {
        return append(prefix + " IN (" + String.join(",", Collections.nCopies(values.length, "?")) + ")", values);
    }

    public String getSql() { return sql.toString(); }

    public Object[] getParams() { return params.toArray(); }
}
