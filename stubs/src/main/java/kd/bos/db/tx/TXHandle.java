// Stand-in for the host platform's transaction handle: its block's part of the store's transaction.
package kd.bos.db.tx;

import host.Store;

public class TXHandle implements AutoCloseable {
    private boolean closed;

    TXHandle() {
        Store.get().begin();
    }

    /** Marks the whole transaction, joined blocks included, to roll back when it ends. */
    public void markRollback() {
        if (!closed) {
            Store.get().markRollback();
        }
    }

    /** Ends this block; the outermost block commits, or rolls back when marked. */
    @Override
    public void close() {
        if (!closed) {
            closed = true;
            Store.get().end();
        }
    }
}
