package app.threads;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.ported.DownloadTypeRegistry;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool for posted tasks, with up to one thread per download type and a bounded queue.
 */
public class BZipThreadPool {
    @SuppressWarnings("unused")
    private static final String TAG = "d";

    private static final int KEEP_ALIVE_TIME = 10; //seconds

    private static BZipThreadPool instance;

    private static ThreadPoolExecutor executor;

    private static LinkedBlockingQueue<Runnable> workQueue;

    private BZipThreadPool() {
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
        String METHOD = TAG + ".finish -- ";

        // Nothing to clean up before the first post has created the pool.
        if (instance == null) return;

        try {
            if (workQueue != null) {
                workQueue.clear();
            }

            if (executor != null) {
                executor.shutdown();
                // The running tasks may finish; queued tasks were already cleared above.
                executor.purge();
            }
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD + "problem cleaning up queue/pool: ", e);
        } finally {
            // Always reset, even after an error, so the next post builds a fresh queue and
            // executor.
            reset();
        }
    }

    /***
     * Create the work queue and thread pool executor
     *
     * @return a configured executor service.
     */
    private static ThreadPoolExecutor createExecutor() {
        if (workQueue == null) {
            // Capacity 100; threads beyond the single core thread start only once this queue is
            // full.
            workQueue = new LinkedBlockingQueue<>(100);
        }

        if (executor == null) {
            /** where we get designation of the number of maximum threads we're going to need and
             * make sure at least ONE thread is designated.*/
            int maxThreads = Math.max(1, DownloadTypeRegistry.countDownloadTypes());

            // With 3 download types, up to 3 threads run and 100 wait, so the 104th concurrent
            // post is rejected; extra threads exit after 10 idle seconds.
            executor = new ThreadPoolExecutor(1, maxThreads, KEEP_ALIVE_TIME, TimeUnit.SECONDS, workQueue, new BZipThreadFactory(1));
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
        if (instance == null) {
            // Created lazily; the constructor fills the static executor used below.
            instance = new BZipThreadPool();
        }

        try {
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "post -- Failed to execute task", e);
        } catch (Exception e) {
            // A null task throws NullPointerException, which lands here; post then returns false.
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "post -- Failed: ", e);
        }

        return false;
    }
}
