/*
 * Builds the error raised when a task is completed twice, naming how it first completed.
 */
package app.tasks;

public final class DuplicateCompletionException extends IllegalStateException {

    private DuplicateCompletionException(String message, Throwable cause) {
        super(message, cause);
    }

    public static IllegalStateException create(Task<?> task) {
        // On an unfinished task this returns a plain IllegalStateException instead of this type.
        if (!task.isComplete()) {
            return new IllegalStateException("DuplicateTaskCompletionException can only be created from completed Task.");
        }
        String str;
        Exception e = task.getException();
        // Checks run in the order failure, result, cancellation. A task that succeeded with 5
        // gives "Complete with: result 5" and a null cause, while a failed task keeps its
        // exception as the cause.
        if (e != null) {
            str = "failure";
        } else {
            if (task.isSuccessful()) {
                str = "result ".concat(String.valueOf(task.getResult()));
            } else {
                if (task.isCanceled()) {
                    str = "cancellation";
                } else {
                    str = "unknown issue";
                }
            }
        }
        return new DuplicateCompletionException("Complete with: ".concat(String.valueOf(str)), e);
    }
}
