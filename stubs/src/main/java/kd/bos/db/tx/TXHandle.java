// Stand-in for the host platform's transaction scope: the thread's H2 transaction, committed when the
// outermost scope closes unless a scope marked it for rollback.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final Runnable onRollback;
    private final Runnable onClose;
    private boolean closed;

    public TXHandle(Runnable onRollback, Runnable onClose) {
        this.onRollback = onRollback;
        this.onClose = onClose;
    }

    public void markRollback() {
        onRollback.run();
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            onClose.run();
        }
    }
}
