// Stands in for the host platform: database transactions over the store; a rollback restores it.
package kd.bos.db.tx;

import kd.bos.orm.DataStore;

public class TX {
    static TXHandle current;

    /** Opens a transaction, or joins the one already open. */
    public static TXHandle required() {
        if (current != null) {
            return new TXHandle(null);
        }
        current = new TXHandle(DataStore.snapshot());
        return current;
    }

    /** Runs the action when the current transaction commits, or at once outside one. */
    public static void afterCommit(Runnable action) {
        if (current == null) {
            action.run();
        } else {
            current.afterCommit.add(action);
        }
    }
}
