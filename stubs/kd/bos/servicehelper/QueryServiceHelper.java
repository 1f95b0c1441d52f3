package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/** Stand-in for the host platform: queries fields, "field alias, field2, ...", into a DataSet. */
public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String> fields = new ArrayList<>();
        StringJoiner columns = new StringJoiner(", ");
        for (String selectField : selectFields.split(",")) {
            String[] fieldAndAlias = selectField.trim().split("\\s+");
            String alias = fieldAndAlias[fieldAndAlias.length - 1].toLowerCase();
            fields.add(alias);
            columns.add(type.getColumn(fieldAndAlias[0]) + " as \"" + alias + "\"");
        }
        List<Object> params = new ArrayList<>();
        String sql = "select " + columns + " from " + type.getAlias() + QFilter.toSql(type, filters, params);
        if (orderBys != null) {
            // In this stub orderBys is mapped as a single field, so a comma-separated list is not
            // mapped field by field as on the platform.
            sql += " order by " + type.getColumn(orderBys);
        }
        return new DataSet(fields, DB.query(sql, params));
    }
}
