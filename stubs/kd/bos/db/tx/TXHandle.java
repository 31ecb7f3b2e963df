// Stand-in for the ERP platform host: a transaction; the outermost one marked for rollback puts the store back as it was.
package kd.bos.db.tx;

import kd.bos.servicehelper.DataStore;

public class TXHandle implements AutoCloseable {
    private static int depth;
    private static boolean rollback;
    private static Object snapshot;

    TXHandle() {
        synchronized (TXHandle.class) {
            if (depth++ == 0) {
                rollback = false;
                snapshot = DataStore.snapshot();
            }
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        synchronized (TXHandle.class) {
            if (--depth == 0 && rollback) {
                DataStore.restore(snapshot);
            }
        }
    }
}
