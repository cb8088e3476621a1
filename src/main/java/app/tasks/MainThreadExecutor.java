/*
 * Posts each command to a Handler on the main Looper, so it runs later on the main thread.
 */
package app.tasks;

import android.os.Handler;
import android.os.Looper;


import java.util.concurrent.Executor;

final class MainThreadExecutor implements Executor {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public final void execute(Runnable command) {
        handler.post(command);
    }
}
