package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Stand-in for the host platform: one row of an entity, by field or dotted path. */
public class DynamicObject {

    private final MainEntityType type;
    private final Map<String, Object> values;
    private boolean fromDatabase;

    /** The values are keyed by column. */
    public DynamicObject(MainEntityType type, Map<String, Object> values, boolean fromDatabase) {
        this.type = type;
        this.values = values;
        this.fromDatabase = fromDatabase;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return values.get(type.getColumn(name));
        }
        DynamicObject reference = getDynamicObject(name.substring(0, dot));
        return reference == null ? null : reference.get(name.substring(dot + 1));
    }

    /** A reference takes its id, or the object itself. */
    public void set(String name, Object value) {
        values.put(type.getColumn(name), value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
    }

    public DynamicObject getDynamicObject(String name) {
        long id = getLong(name);
        return id == 0L ? null : BusinessDataServiceHelper.loadSingle(id, type.getReference(type.getColumn(name)), "id");
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) get(name);
    }
}
