/*
 * Derives a new value from a finished task, and may throw to fail.
 */
package app.tasks;

public interface Continuation<TResult, TContinuationResult> {

    TContinuationResult then(Task<TResult> task) throws Exception;

}
