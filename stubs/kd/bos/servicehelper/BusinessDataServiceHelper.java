package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/** Stand-in for the host platform: loads whole rows as objects, and makes new ones. */
public class BusinessDataServiceHelper {

    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() << 10);

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return load(type, new QFilter[]{new QFilter("id", "in", Arrays.asList(pks))});
    }

    /**
     * In this stub selectProperties is ignored and every column is loaded, unlike the platform,
     * which loads only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(EntityMetadataCache.getDataEntityType(entityName), filters);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(entityName, selectProperties, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objects = load(entityName, selectProperties, filters);
        return objects.length == 0 ? null : objects[0];
    }

    /** The new object has its id at once. */
    public static DynamicObject newDynamicObject(String entityName) {
        Map<String, Object> values = new HashMap<>();
        values.put("fid", IDS.incrementAndGet());
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName), values, false);
    }

    private static DynamicObject[] load(MainEntityType type, QFilter[] filters) {
        List<Object> params = new ArrayList<>();
        return DB.query("select * from " + type.getAlias() + QFilter.toSql(type, filters, params), params).stream()
                .map(row -> new DynamicObject(type, row, true)).toArray(DynamicObject[]::new);
    }
}
