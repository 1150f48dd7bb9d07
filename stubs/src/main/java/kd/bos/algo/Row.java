// Stands in for the host platform: one row of a DataSet.
package kd.bos.algo;

import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public Integer getInteger(String field) {
        Object v = values.get(field);
        return v == null ? null : ((Number) v).intValue();
    }

    public Long getLong(String field) {
        Object v = values.get(field);
        return v == null ? null : ((Number) v).longValue();
    }
}
