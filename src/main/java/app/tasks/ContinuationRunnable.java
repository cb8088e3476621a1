/*
 * Runs a continuation for one finished task and settles the owner's dependent task. That task is
 * canceled when the source was canceled, failed with the thrown exception, or given the
 * continuation's return value.
 */
package app.tasks;

final class ContinuationRunnable implements Runnable {
    final ExecutorCompletionListener owner;

    final Task task;

    ContinuationRunnable(ExecutorCompletionListener cc, Task task) {
        this.owner = cc;
        this.task = task;
    }

    public final void run() {
        if (this.task.isCanceled()) {
            ExecutorCompletionListener.getTask(owner).cancel();
            return;
        }
        Object result;
        try {
            result = ExecutorCompletionListener.getContinuation(owner).then(this.task);
        } catch (WrappedTaskException wtex) {
            // Unwraps the wrapper so the dependent task fails with the original cause when that
            // cause is an Exception, and with the wrapper itself otherwise.
            if(wtex.getCause() instanceof Exception) {
                ((TaskImpl) ExecutorCompletionListener.getTask(owner)).setException((Exception) wtex.getCause());
            } else {
                ((TaskImpl) ExecutorCompletionListener.getTask(owner)).setException(wtex);
            }
            return;
        } catch (Exception ex) {
            ((TaskImpl) ExecutorCompletionListener.getTask(owner)).setException(ex);
            return;
        }
        ExecutorCompletionListener.getTask(owner).setResult(result);
    }
}
