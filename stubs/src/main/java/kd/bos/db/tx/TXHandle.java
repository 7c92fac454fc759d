// Stands in for the host platform's transaction handle: close() commits, or rolls back after markRollback().
// A transaction opened inside another one becomes a savepoint of the outer one.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {
    private final Connection conn;
    private final Savepoint savepoint;
    private boolean rollback;
    private boolean closed;

    TXHandle() {
        synchronized (DB.class) {
            conn = DB.getConnection();
            try {
                if (conn.getAutoCommit()) {
                    conn.setAutoCommit(false);
                    savepoint = null;
                } else {
                    savepoint = conn.setSavepoint();
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    public void markRollback() { rollback = true; }

    public boolean isRollback() { return rollback; }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        synchronized (DB.class) {
            try {
                if (savepoint != null) {
                    if (rollback) {
                        conn.rollback(savepoint);
                    } else {
                        conn.releaseSavepoint(savepoint);
                    }
                } else {
                    try {
                        if (rollback) {
                            conn.rollback();
                        } else {
                            conn.commit();
                        }
                    } finally {
                        conn.setAutoCommit(true);
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}
