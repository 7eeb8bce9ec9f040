/*
 * Checks three things: a waiter's timeout marks the token timed out without cancelling it,
 * completing it afterwards also counts as cancelled, and after fail() a later complete() does not
 * make it completed.
 */
package app.device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CancelTokenTest {

    @Test
    public void waiterTimeoutLeavesTokenOpenAndSettlingEndsIt() {
        CancelToken token = new CancelToken();
        token.await(10);
        assertTrue(token.isTimedOut());
        assertFalse(token.isCancelled());

        token.complete();
        token.await();
        assertTrue(token.isCompleted());
        assertTrue(token.isCancelled());

        CancelToken failed = new CancelToken();
        failed.fail();
        failed.complete();
        assertTrue(failed.isCancelled());
        assertFalse(failed.isCompleted());
    }
}
