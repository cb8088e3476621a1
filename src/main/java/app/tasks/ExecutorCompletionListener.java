/*
 * Adapts a continuation into a completion callback: each notification posts a ContinuationRunnable
 * to the given executor. That runnable feeds the finished task to the continuation and settles the
 * stored dependent task, reading the private fields through the static getters.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class ExecutorCompletionListener implements CompletionCallback {
    private final Executor executor;

    private final Continuation continuation;

    private final TaskImpl task;

    @SuppressWarnings("unchecked")
    public ExecutorCompletionListener(Executor executor, Continuation continuation, TaskImpl task) {
        this.executor = executor;
        this.continuation = continuation;
        this.task = task;
    }

    static Continuation getContinuation(ExecutorCompletionListener cl) {
        return cl.continuation;
    }

    static TaskImpl getTask(ExecutorCompletionListener cl) {
        return cl.task;
    }

    public final void notifyComplete(Task task) {
        executor.execute(new ContinuationRunnable(this, task));
    }
}
