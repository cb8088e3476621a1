/*
 * Delivers a finished task to an OnCompleteListener on the given executor through a
 * ListenerRunnable. The lock and listener are exposed to that runnable, which checks the listener
 * again under the same lock.
 */
package app.tasks;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

final class ListenerCallback implements CompletionCallback {
    private final Object lock = new Object();
    private final Executor executor;

    @Nullable
    @GuardedBy("mLock")
    private OnCompleteListener listener;

    public ListenerCallback(Executor executor, OnCompleteListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    static OnCompleteListener getListener(ListenerCallback callback) {
        return callback.listener;
    }

    static Object getLock(ListenerCallback callback) {
        return callback.lock;
    }

    public final void notifyComplete(Task task) {
        synchronized (lock) {
            // Skips posting when there is no listener; the runnable repeats this check under the
            // lock when it runs.
            if (listener == null) return;
        }
        executor.execute(new ListenerRunnable(this, task));
    }
}
