/*
 * Runs NamedTask work on one background thread with a bounded waiting queue. post creates the
 * singleton on first use, which builds the queue and the executor, then hands the task over and
 * reports whether it was accepted. post refuses all work while AppDelegate says thread creation is
 * being avoided. Threads come from PriorityThreadFactory at urgent-display priority.
 */
package com.evledor.task;

import android.os.Process;
import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.ported.AppDelegate;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskQueue {
    private static final String TAG = "e";
    private static final int KEEP_ALIVE_TIME = 10;
    private static final int MIN_THREADS = 1;
    private static final int MAX_THREADS = 1;
    /**
     * This is the capacity of the waiting queue. With one thread, one task can run while ten wait,
     * and the next post is rejected and returns false.
     */
    private static final int MAX_ITEMS = 10;
    private static TaskQueue instance;
    private static ThreadPoolExecutor executor;
    private static LinkedBlockingQueue<Runnable> queue;

    //--------------------------------------------------------------------------------------------
    private TaskQueue() {
        // Ensure we have an executor
        ensureExecutor();
    }

    //--------------------------------------------------------------------------------------------
    private static ThreadPoolExecutor ensureExecutor() {
        if (null == queue) {
            queue = new LinkedBlockingQueue<Runnable>(MAX_ITEMS);
        }

        if (null == executor) {
            // With both the core and maximum sizes at one thread, extra tasks are queued rather
            // than given new threads, so they run strictly one after another in posting order.
            executor = new ThreadPoolExecutor(
                    MIN_THREADS,
                    MAX_THREADS,
                    KEEP_ALIVE_TIME,
                    TimeUnit.SECONDS,
                    queue,
                    new PriorityThreadFactory(Process.THREAD_PRIORITY_URGENT_DISPLAY)
            );
        }

        return executor;
    }

    //--------------------------------------------------------------------------------------------
    private static int getQueueSize() {
        return (null == queue) ? 0 : queue.size();
    }

    //--------------------------------------------------------------------------------------------
    // Hands the task to the background executor; returns whether it was accepted
    public static synchronized boolean post(NamedTask task) {
        String tag = TAG + ".post";

        tag += " -- ";

        String msg = null;

        boolean posted = false;

        if (AppDelegate.avoidingThreadCreation()) {
            msg = tag + "not presently allowed; avoiding thread creation!";

            CLogger.logAtPriority(TAG, Log.ERROR, msg);

            return posted;
        }

        // Created under the class lock held by post, so the static queue and executor are built
        // only once.
        if (null == instance) {
            instance = new TaskQueue();
        }

        // Read before execute so that a rejection log shows how full the queue was at that moment,
        // for example 10 when it is full.
        final int queueCount = getQueueSize();

        String taskDesc = task.getName() + " ; ";

        try {
            executor.execute(task);

            posted = true;
        } catch (RejectedExecutionException ree) {
            msg = tag + "Failed to execute task: " + taskDesc + " ; queue count: " + queueCount + " ";

            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, msg, ree);
        } catch (Exception ex) {
            msg = tag + "Failed: " + taskDesc;

            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, msg, ex);
        }

        return posted;
    }
}
