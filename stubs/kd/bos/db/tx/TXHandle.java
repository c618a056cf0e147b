// Stand-in of the platform (see README): a transaction handle; close() after markRollback() puts the store back as it was when the handle was made.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Platform;

public class TXHandle implements AutoCloseable {

    private final Map<Long, DynamicObject> state = Platform.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Platform.restore(state);
        }
    }
}
