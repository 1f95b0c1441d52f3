package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

/** Stand-in for the host platform: one row of a DataSet; a field that it lacks throws. */
public class Row {

    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        String name = field.toLowerCase();
        if (!values.containsKey(name)) {
            throw new IllegalArgumentException("no field " + field);
        }
        return values.get(name);
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : ((Number) value).longValue();
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }

    public BigDecimal getBigDecimal(String field) {
        return (BigDecimal) get(field);
    }
}
