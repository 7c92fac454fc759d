// Stands in for the host platform's data object: the values of one query row by column name (case-insensitive;
// dotted paths and "<ref>_id" keys as selected), with converting getters.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class DynamicObject {
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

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
        return v == null ? 0L : ((Number) v).longValue();
    }

    public int getInt(String name) { return (int) getLong(name); }

    public boolean getBoolean(String name) { return Boolean.TRUE.equals(values.get(name)); }

    public Date getDate(String name) { return (Date) values.get(name); }

    @Override
    public String toString() { return values.toString(); }
}
