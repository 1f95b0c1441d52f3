package kd.bos.entity;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;

/**
 * Stand-in for the host platform: entity E is table t_E. Field id is column fid; field f is column
 * f&lt;f&gt;id where the table has it (a reference, followed by its foreign key), else f&lt;f&gt;;
 * x_id is the id held by reference x.
 */
public class MainEntityType {

    private final String name;
    private final Set<String> columns = new HashSet<>();
    private final Map<String, String> references = new HashMap<>();

    MainEntityType(String name) {
        this.name = name;
        DB.run(connection -> {
            DatabaseMetaData meta = connection.getMetaData();
            String table = getAlias().toUpperCase();
            try (ResultSet rs = meta.getColumns(null, null, table, null)) {
                while (rs.next()) {
                    columns.add(rs.getString("COLUMN_NAME").toLowerCase());
                }
            }
            try (ResultSet rs = meta.getImportedKeys(null, null, table)) {
                while (rs.next()) {
                    references.put(rs.getString("FKCOLUMN_NAME").toLowerCase(), rs.getString("PKTABLE_NAME").toLowerCase().substring(2));
                }
            }
            return null;
        });
    }

    /** The table. */
    public String getAlias() {
        return "t_" + name;
    }

    public String getColumn(String field) {
        String property = field.trim().toLowerCase();
        if (property.endsWith("_id")) {
            return "f" + property.substring(0, property.length() - 3) + "id";
        }
        return columns.contains("f" + property + "id") ? "f" + property + "id" : "f" + property;
    }

    /** The entity that a reference column points at. */
    public String getReference(String column) {
        return references.get(column);
    }
}
