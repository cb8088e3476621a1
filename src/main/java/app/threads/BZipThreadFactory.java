package app.threads;

import android.os.Process;
import android.util.Log;

import com.evledor.mobile.android.util.CLogger;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory that names its threads with a numbered prefix and runs them at the given priority.
 */
public class BZipThreadFactory implements ThreadFactory {
    private static final String BZTF_TAG = "c";

    private static AtomicInteger threadCount = new AtomicInteger();

    private int priority;

    private String namePrefix = "BZipThread#";

    /***
     * Public Constructor that takes the thread priority as a parameter.
     *
     * @param priority the priority for the threads in the pool.
     * @see android.os.Process Priority constants
     */
    public BZipThreadFactory(int priority) {
        this.priority = priority;
    }

    /***
     * @return the tag
     */
    static String getTag() {
        return BZTF_TAG;
    }

    public Thread newThread(final Runnable runnable) {
        Runnable wrapperRunnable = new Runnable() {
            @SuppressWarnings("unused")
            private String TAG = "wrapperRunnable";

            public void run() {
                try {
                    // Set from inside the new thread, because setThreadPriority applies to the
                    // calling thread.
                    Process.setThreadPriority(priority);
                } catch (Throwable t) {
                    // A failed priority change is only logged; the task still runs.
                    CLogger.logAtPriorityWithThrowable(BZipThreadFactory.getTag(), Log.ERROR, "failed to set thread priority!", t);
                }

                runnable.run();
            }
        };

        Thread thread = new Thread(wrapperRunnable);
        // Counter is static, so numbers start at 1 and stay unique across all factory instances.
        thread.setName(namePrefix + threadCount.incrementAndGet());

        // This handler only logs the message, so the default uncaught-exception handler is not
        // called for these threads.
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                CLogger.logAtPriority(BZipThreadFactory.getTag(), Log.ERROR, "" + t.getName() + " encountered an error: " + e.getMessage());
            }
        });

        // Logged once per thread created, not per task.
        CLogger.logAtPriority(BZTF_TAG, Log.VERBOSE, "newThread -- created new thread: " + thread.getName());

        return thread;
    }
}
