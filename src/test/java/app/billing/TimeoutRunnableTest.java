/*
 * Checks TimeoutRunnable against a FutureTask: on an unfinished task, run cancels it, logs one
 * warning under the BillingClient tag and calls the onTimeout callback, and a second run adds
 * nothing. A finished task is left alone with no log, and a null callback still lets the cancel
 * happen. ShadowLog captures the log.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TimeoutRunnableTest {
    /**
     * A new test object per test, so each count starts at zero.
     */
    private final AtomicInteger timeouts = new AtomicInteger();

    @Test
    public void cancelsARunningTaskLogsAndRunsOnTimeoutOnce() {
        FutureTask<Void> task = new FutureTask<>(() -> null);
        TimeoutRunnable timeout = new TimeoutRunnable(task, timeouts::incrementAndGet);
        timeout.run();
        // By now the task is cancelled, which makes it done, and the count must stay 1.
        timeout.run();

        assertTrue(task.isCancelled());
        assertEquals(1, timeouts.get());
        ShadowLog.LogItem log = ShadowLog.getLogsForTag("BillingClient").get(0);
        assertEquals(Log.WARN, log.type);
        assertEquals("Async task is taking too long, cancel it!", log.msg);
    }

    @Test
    public void leavesAFinishedTaskAlone() {
        FutureTask<Void> task = new FutureTask<>(() -> null);
        // Runs the task to completion so it is done before the timeout fires.
        task.run();
        new TimeoutRunnable(task, timeouts::incrementAndGet).run();

        assertFalse(task.isCancelled());
        assertEquals(0, timeouts.get());
        assertTrue(ShadowLog.getLogsForTag("BillingClient").isEmpty());
    }

    @Test
    public void cancelsWithoutAnOnTimeout() {
        FutureTask<Void> task = new FutureTask<>(() -> null);
        new TimeoutRunnable(task, null).run();

        assertTrue(task.isCancelled());
    }
}
