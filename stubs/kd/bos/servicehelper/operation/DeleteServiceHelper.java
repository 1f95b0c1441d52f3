package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/** Stand-in for the host platform: deletes the rows that match the filters. */
public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<Object> params = new ArrayList<>();
        return DB.update("delete from " + type.getAlias() + QFilter.toSql(type, filters, params), params);
    }
}
