/*
 * Creates named threads for a thread pool. Each thread sets its own OS priority before running the
 * submitted task, and an uncaught exception in it is logged through CLogger.
 */
package com.evledor.mobile.android.web;

import android.os.Process;
import android.util.Log;

import com.evledor.mobile.android.util.CLogger;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class JsThreadFactory implements ThreadFactory {

    private String namePrefix = "JSThread#";
    private static final String JSTF_TAG = "JSThreadFactory";
    private static AtomicInteger threadCounter = new AtomicInteger();

    private int priority;

    public JsThreadFactory(int priority) {
        this.priority = priority;
    }

    /**
     * Process.setThreadPriority changes the priority of the calling thread, so it must run inside
     * the new thread; if it fails, the error is logged and the task still runs.
     */
    public Thread newThread(Runnable r) {
        // Wrap the Runnable so the thread priority is set from inside the new thread
        Runnable wrapperRunnable = new Runnable() {

            private final String wrapperName = "wrapperRunnable"; // not used

            public void run() {
                try {
                    Process.setThreadPriority(priority);
                } catch (Throwable t) {
                    CLogger.logAtPriorityWithThrowable(JSTF_TAG, Log.ERROR,
                                    "failed to set thread priority!", t);
                }
                // call the original Runnable!
                r.run();
            }
        };

        Thread t = new Thread(wrapperRunnable);

        // threadCounter is static, so numbering is shared by every factory instance: the first
        // thread is JSThread#1, the next JSThread#2.
        t.setName(namePrefix + threadCounter.incrementAndGet());
        // The handler logs only the thread name and the exception message, not the stack trace.
        t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable ex) {
                    CLogger.logAtPriority(JSTF_TAG, Log.ERROR, t.getName() + " encountered an error: " + ex.getMessage());
                }
        });

        CLogger.logAtPriority(JSTF_TAG, Log.VERBOSE, "newThread -- created new thread: " + t.getName());

        return t;
    }
}
