package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in for the host platform: a transaction on one connection. Closing the handle that began
 * it commits, or rolls back after markRollback on any of its handles.
 */
public class TXHandle implements AutoCloseable {

    private final TXHandle owner;
    private final TXHandle previous = TX.CURRENT.get();
    private final Connection connection;
    private boolean rollback;

    TXHandle(TXHandle joined) {
        owner = joined == null ? this : joined.owner;
        connection = joined == null ? DB.open() : joined.connection;
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("tx", e.getMessage()));
        }
        TX.CURRENT.set(this);
    }

    public Connection getConnection() {
        return connection;
    }

    public void markRollback() {
        owner.rollback = true;
    }

    @Override
    public void close() {
        TX.CURRENT.set(previous);
        if (owner != this) {
            return;
        }
        try (Connection c = connection) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("tx", e.getMessage()));
        }
    }
}
