package app.device;

/**
 * A one-shot latch with a value. It settles once, by complete(), fail() or cancel(); await
 * returns at once when it is already settled. A waiter's timeout does not settle it, so other
 * waiters and the thread that settles it are not affected.
 */
public class CancelToken {
    private static final int PENDING = 0, COMPLETED = 1, FAILED = 2, CANCELLED = 3;

    private int state = PENDING;
    private Object value;

    public synchronized void await() {
        while (state == PENDING) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public synchronized void await(long timeout) {
        long end = System.currentTimeMillis() + timeout;
        long left;
        while (state == PENDING && (left = end - System.currentTimeMillis()) > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private synchronized void settle(int to) {
        if (state == PENDING) {
            state = to;
            notifyAll();
        }
    }

    public void complete() {
        settle(COMPLETED);
    }

    public void fail() {
        settle(FAILED);
    }

    public void cancel() {
        settle(CANCELLED);
    }

    public synchronized void setValue(Object value) {
        this.value = value;
    }

    public synchronized Object getValue() {
        return value;
    }

    public synchronized boolean isCompleted() {
        return state == COMPLETED;
    }

    /**
     * True once the token is settled in any way, so a loop that runs until it is cancelled also
     * ends when it completes or fails.
     */
    public synchronized boolean isCancelled() {
        return state != PENDING;
    }

    /**
     * True while nothing has settled the token, as after an await that ran out of time.
     */
    public synchronized boolean isTimedOut() {
        return state == PENDING;
    }
}
