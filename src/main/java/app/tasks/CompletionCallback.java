/*
 * Receives a finished task; each implementation decides where to react.
 */
package app.tasks;

interface CompletionCallback<TResult>
{
    void notifyComplete(Task task);
}
