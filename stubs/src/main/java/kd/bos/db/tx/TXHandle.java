// Stands in for the host platform: a handle on the current transaction; closing it commits or rolls back.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class TXHandle implements AutoCloseable {
    private final Map<String, Map<Object, DynamicObject>> snapshot;
    final List<Runnable> afterCommit = new ArrayList<>();
    private boolean rollback;

    TXHandle(Map<String, Map<Object, DynamicObject>> snapshot) {
        this.snapshot = snapshot;
    }

    public void markRollback() {
        TX.current.rollback = true;
    }

    @Override
    public void close() {
        if (snapshot == null) {
            return;
        }
        TX.current = null;
        if (rollback) {
            DataStore.restore(snapshot);
        } else {
            afterCommit.forEach(Runnable::run);
        }
    }
}
