// Stands in for the host platform's data object: the values of one query row by column name (case-insensitive;
// dotted paths and "<ref>_id" keys as selected), with converting getters.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class DynamicObject {
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObject() { }

    public DynamicObject(Map<String, Object> values) { this.values.putAll(values); }

    public Object get(String name) { return values.get(name); }

    public void set(String name, Object value) { values.put(name, value); }

    public boolean containsProperty(String name) { return values.containsKey(name); }

    public String getString(String name) {
        Object v = values.get(name);
        return v == null ? null : v.toString();
    }

    /** 0 when the value is null. */
    public long getLong(String name) {
        Object v = values.get(name);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String name) { return (int) getLong(name); }

    /** True for true, '1', "1" and "true". */
    public boolean getBoolean(String name) {
        Object v = values.get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public Date getDate(String name) {
        Object v = values.get(name);
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        return (Date) v;
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = values.get(name);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    @Override
    public String toString() { return values.toString(); }
}
