package app.billing;

import com.google.android.gms.internal.play_billing.b0_2;

import java.util.concurrent.Future;

/**
 * Scheduled to run after a deadline; it cancels the task only if the task is still running at that
 * time.
 */
public final class TimeoutRunnable implements Runnable {
    /**
     * Async task that is cancelled if it has not finished when this runs.
     */
    public final Future future;
    /** Run after the task has been cancelled; may be null. */
    public final Runnable onTimeout;

    public TimeoutRunnable(Future future, Runnable onTimeout) {
        this.future = future;
        this.onTimeout = onTimeout;
    }

    @Override
    public final void run() {
        // A task that already finished or was cancelled is left alone, so onTimeout runs at most
        // once and only on a real timeout.
        if (!future.isDone() && !future.isCancelled()) {
            // Passing true interrupts the worker thread instead of just marking the future.
            future.cancel(true);
            b0_2.i("BillingClient", "Async task is taking too long, cancel it!");
            if (onTimeout != null) {
                onTimeout.run();
            }
        }
    }
}
