/*
 * Lets producer code complete the task it hands out. The setters pass straight to the backing
 * task, and the try variants return the backing task's boolean answer.
 */
package app.tasks;

public class TaskCompletionSource<TResult> {
    private final TaskImpl task = new TaskImpl<>();

    public Task<TResult> getTask() {
        return task;
    }

    public void setException(Exception exception) {
        task.setException(exception);
    }

    public void setResult(TResult result) {
        task.setResult(result);
    }

    public boolean trySetException(Exception exception) {
        return task.trySetException(exception);
    }

    public boolean trySetResult(TResult result) {
        return task.trySetResult(result);
    }
}
