package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in for the host platform: one H2 database at the setting db.url; its first use runs
 * schema.sql. Work runs on the thread's transaction, else on a connection that commits at once.
 */
public class DB {

    private static final String URL = System.getProperty("db.url", "jdbc:h2:mem:gl;DB_CLOSE_DELAY=-1");
    private static boolean schemaCreated;

    public interface SqlWork<T> {
        T apply(Connection connection) throws SQLException;
    }

    public static Connection open() {
        try {
            Connection connection = DriverManager.getConnection(URL);
            synchronized (DB.class) {
                if (!schemaCreated) {
                    try (Statement statement = connection.createStatement()) {
                        statement.execute("runscript from 'classpath:/schema.sql'");
                    }
                    schemaCreated = true;
                }
            }
            return connection;
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("db", e.getMessage()));
        }
    }

    public static <T> T run(SqlWork<T> work) {
        TXHandle tx = TX.current();
        try {
            if (tx != null) {
                return work.apply(tx.getConnection());
            }
            try (Connection connection = open()) {
                return work.apply(connection);
            }
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("db", e.getMessage()));
        }
    }

    /** Rows keyed by their lower-case column labels. */
    public static List<Map<String, Object>> query(String sql, List<Object> params) {
        return run(connection -> {
            try (PreparedStatement statement = prepare(connection, sql, params);
                 ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                List<Map<String, Object>> rows = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(row);
                }
                return rows;
            }
        });
    }

    public static int update(String sql, List<Object> params) {
        return run(connection -> {
            try (PreparedStatement statement = prepare(connection, sql, params)) {
                return statement.executeUpdate();
            }
        });
    }

    /**
     * In this stub the route is ignored and the statement runs on the one database, unlike the
     * platform, where the route picks the database it runs on.
     */
    public static void execute(DBRoute route, SqlBuilder sql) {
        update(sql.getSql(), sql.getParams());
    }

    private static PreparedStatement prepare(Connection connection, String sql, List<Object> params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            Object param = params.get(i);
            statement.setObject(i + 1, param instanceof Date ? new Timestamp(((Date) param).getTime()) : param);
        }
        return statement;
    }
}
