// Stand-in of the platform (see README): a transaction handle; the store has no transactions, so it does nothing.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
