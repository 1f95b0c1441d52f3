package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

/** Stand-in for the host platform: inserts new objects and updates loaded ones. */
public class SaveServiceHelper {

    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Map<String, Object> values = object.getValues();
            String table = object.getDataEntityType().getAlias();
            List<Object> params = new ArrayList<>(values.values());
            if (object.isFromDatabase()) {
                // a row deleted meanwhile stays deleted
                params.add(values.get("fid"));
                DB.update("update " + table + " set " + String.join(" = ?, ", values.keySet()) + " = ? where fid = ?", params);
            } else {
                DB.update("insert into " + table + " (" + String.join(", ", values.keySet()) + ") values ("
                        + String.join(", ", Collections.nCopies(values.size(), "?")) + ")", params);
                object.setFromDatabase(true);
            }
        }
    }
}
