/*
 * Callback invoked with a task once that task has finished.
 */
package app.tasks;

public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);

}
