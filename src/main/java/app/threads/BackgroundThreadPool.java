package app.threads;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Single-thread pool with a small bounded queue for running posted background tasks.
 */
public class BackgroundThreadPool {
    @SuppressWarnings("unused")
    private static final String TAG = "a";

    private static final int KEEP_ALIVE_TIME = 10; //seconds

    private static BackgroundThreadPool instance;

    private static ThreadPoolExecutor executor;

    private static LinkedBlockingQueue<Runnable> workQueue;

    private BackgroundThreadPool() {
        createExecutor();
    }

    private static void reset() {
        instance = null;
        executor = null;
        workQueue = null;
    }

    /**
     * Clean up the thread pool: clears the queue, shuts down the executor and resets the pool.
     */
    public static synchronized void shutdown() {
        // Nothing to clean up before the first post has created the pool.
        if (instance == null) return;

        try {
            if (workQueue != null) {
                workQueue.clear();
            }

            if (executor != null) {
                executor.shutdown();
                // The running task may finish; queued tasks were already cleared above.
                executor.purge();
            }
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "finish" + "problem cleaning up queue/pool: ", e);
        } finally {
            // Always reset, even after an error, so the next post builds a fresh queue and
            // executor.
            reset();
        }
    }

    /***
     * Create the work queue and thread pool executor
     *
     * @return the executor
     */
    private static ThreadPoolExecutor createExecutor() {
        if (workQueue == null) {
            // Capacity 5: with the single thread busy and five tasks waiting, a sixth post is
            // rejected and returns false.
            workQueue = new LinkedBlockingQueue<>(5);
        }

        if (executor == null) {
            // Core and max are both 1, so tasks run one at a time in posting order; the factory
            // applies priority -8.
            executor = new ThreadPoolExecutor(1, 1, KEEP_ALIVE_TIME, TimeUnit.SECONDS, workQueue, new BackgroundThreadFactory(-8));
        }

        return executor;
    }

    /***
     * Post a task to the queue to be run in a background thread.
     *
     * @param task to be run
     * @return true if the task was accepted and is queued up
     */
    public static synchronized boolean post(Runnable task) {
        // Created lazily; the constructor fills the static executor used below.
        if (instance == null) {
            instance = new BackgroundThreadPool();
        }

        try {
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "post -- Failed to execute task", e);
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "post -- Failed: ", e);
        }

        return false;
    }
}
