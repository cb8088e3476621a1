/*
 * Calls the owner's listener with the task while holding the owner's lock, and skips the call when
 * no listener is set.
 */
package app.tasks;

final class ListenerRunnable implements Runnable {
    final ListenerCallback owner;
    final Task task;

    ListenerRunnable(ListenerCallback callback, Task task) {
        this.owner = callback;
        this.task = task;
    }

    public final void run() {
        synchronized (ListenerCallback.getLock(owner)) {
            if (ListenerCallback.getListener(owner) != null) {
                ListenerCallback.getListener(owner).onComplete(task);
            }
        }
    }
}
