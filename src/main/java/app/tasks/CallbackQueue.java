/*
 * Collects completion callbacks under one lock and later hands each one the finished task.
 * Callbacks run outside the lock, and a running flag keeps two concurrent drains from delivering
 * the same queue at once.
 */
package app.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

final class CallbackQueue {
    private final Object lock = new Object();

    @GuardedBy("mLock")
    private Queue queue;

    @GuardedBy("mLock")
    private boolean running;

    public final void enqueue(CompletionCallback callback) {
        synchronized (lock) {
            if (queue == null) queue = new ArrayDeque();
            queue.add(callback);
        }
    }

    public final void drain(Task task) {
        CompletionCallback callback;
        synchronized (lock) {
            // Either nothing was ever enqueued, or another thread is already draining and will
            // pick up new entries before it stops.
            if (queue == null || running) {
                return;
            }
            running = true;
        }
        while (true) {
            synchronized (lock) {
                callback = (CompletionCallback) queue.poll();
                if (callback == null) {
                    // Cleared under the lock in the same step that sees the queue empty, so a
                    // callback enqueued afterwards is delivered by the next drain.
                    running = false;
                    return;
                }
            }
            callback.notifyComplete(task);
        }

    }
}
