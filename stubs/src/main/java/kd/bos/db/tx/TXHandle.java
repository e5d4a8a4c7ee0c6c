/*
 * Stand-in for the host platform class kd.bos.db.tx.TXHandle: a transaction scope. A rollback is only
 * recorded; the in-memory store undoes nothing.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }
}
