// Stands in for the host platform's SQL builder: fragments joined by a space, parameters bound in order.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String fragment, Object... args) {
        if (fragment != null && !fragment.isEmpty()) {
            if (sql.length() > 0 && !Character.isWhitespace(sql.charAt(sql.length() - 1))
                    && !Character.isWhitespace(fragment.charAt(0))) {
                sql.append(' ');
            }
            sql.append(fragment);
        }
        if (args != null) {
            Collections.addAll(params, args);
        }
        return this;
    }

    /** Renders {@code prefix IN (?,...)} and binds the values; no values match nothing. */
    public SqlBuilder appendIn(String prefix, Object[] values) {
        int n = values == null ? 0 : values.length;
        StringBuilder in = new StringBuilder(prefix).append(" IN (");
        for (int i = 0; i < n; i++) {
            in.append(i == 0 ? "?" : ",?");
        }
        in.append(n == 0 ? "NULL)" : ")");
        return append(in.toString(), n == 0 ? new Object[0] : values);
    }

    public String getSql() { return sql.toString(); }

    public Object[] getParams() { return params.toArray(); }

    @Override
    public String toString() { return sql + " " + params; }
}
