/*
 * Executor that runs each command synchronously on the thread calling execute.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class DirectExecutor implements Executor {
    public final void execute(Runnable command) {
        command.run();
    }
}
