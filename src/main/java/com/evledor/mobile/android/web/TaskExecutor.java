/*
 * Lazily builds one static ThreadPoolExecutor with a single worker thread and a queue of at most
 * 10 waiting tasks, and lets callers post LabeledTask instances to it. post and shutdown are
 * synchronized on the class, so creation, submission and teardown don't interleave. shutdown drops
 * queued tasks, stops the pool and nulls all static state, so the next post builds a fresh pool.
 */
package com.evledor.mobile.android.web;

import android.os.Process;
import android.util.Log;

import com.evledor.mobile.android.util.CLogger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs 'LabeledTask' instances on a single-thread pool with a bounded queue.
 */
public class TaskExecutor {
    private static final String TAG = "b";

    //-- Thread configuration --

    //-- run a single thread at most
    private static final int MIN_THREADS = 1;
    /**
     * With core and maximum both 1 the pool never grows past one thread, so a full queue means
     * rejection rather than a new thread.
     */
    private static final int MAX_THREADS = 1;

    private static final int MAX_ITEMS = 10; //-- arbitrary..
    /**
     * ThreadPoolExecutor applies keep-alive only to threads above the core size, which here is 1.
     */
    private static int keepAliveSeconds = 10; //-- make thread "eligible" for termination

    private static LinkedBlockingQueue<Runnable> queue;
    private static ThreadPoolExecutor executor;

    private static TaskExecutor instance = null;

    //-- private C'tor --

    private TaskExecutor() {
        // Calling getExecutor here means that creating the singleton also creates the queue and
        // pool that post uses.
        TaskExecutor.getExecutor(); //-- setup thread executor
    }


    public static synchronized void shutdown() {
        if (instance == null) {
            return;
        }
        try {
            if (queue != null) {
                // Clearing first discards the waiting tasks; executor.shutdown then lets a task
                // already running finish but accepts no new ones.
                queue.clear();
            }
            if (executor != null) {
                executor.shutdown();
                executor.purge();
            }
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                            "finish" + "problem cleaning up queue/pool: ", e);
        } finally {
            reset();
        }
    }

    private static ThreadPoolExecutor getExecutor() {
        if (queue == null) {
            // Capacity 10 bounds the waiting tasks, so at most 11 are held at once: one running
            // and ten queued.
            queue = new LinkedBlockingQueue<Runnable>(MAX_ITEMS);
        }
        if (executor == null) {
            executor = new ThreadPoolExecutor(
                            MIN_THREADS,
                            MAX_THREADS,
                            keepAliveSeconds, TimeUnit.SECONDS,
                            queue,
                            new JsThreadFactory(Process.THREAD_PRIORITY_URGENT_AUDIO));
        }
        return executor;
    }

    private static int getQueueSize() {
        return (queue == null) ? 0 : queue.size();
    }

    //-- Post a Runnable to the thread pool.
    //-- Note: Only 1 thread in this pool, so don't use for long running tasks!
    public static synchronized boolean post(final LabeledTask task) {
        if (instance == null) {
            instance = new TaskExecutor();
        }

        int queueSize = getQueueSize();
        // task.getLabel is called before the try, so a null task throws NullPointerException out
        // of post; a null label prints as null ; .
        String label = task.getLabel() + " ; ";
        boolean scheduled = true;

        try {
            // Example: with the worker busy and 10 tasks queued, execute throws
            // RejectedExecutionException and post returns false; queueSize was read before the
            // call for this log line.
            executor.execute(task);
        } catch (RejectedExecutionException ree) {
            scheduled = false;

            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                            "post -- Failed to execute task: " + label + " ; queue count: " + queueSize + " ", ree);
        } catch (Exception e) {
            scheduled = false;
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                            "post -- Failed: " + label, e);
        }

        return scheduled;
    }

    private static void reset() {
        instance = null;
        executor = null;
        queue = null;
    }
}
