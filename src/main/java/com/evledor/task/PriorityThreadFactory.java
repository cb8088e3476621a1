/*
 * Creates threads for executors and makes each thread run its task at a given Android thread
 * priority. Each thread is named from a prefix and a counter shared by all factory instances. Each
 * thread also gets a handler that logs uncaught exceptions.
 */
package com.evledor.task;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class PriorityThreadFactory implements ThreadFactory {
    private static final String BGTF_TAG = "BkgrdThreadFactory";

    /**
     * The counter is static, so numbering continues across factories: the first thread created
     * anywhere is BkgrdThread#1, the next BkgrdThread#2, and so on.
     */
    private static AtomicInteger threadCounter = new AtomicInteger();

    private String namePrefix;

    private int priority;

    //--------------------------------------------------------------------------------------------
    public PriorityThreadFactory(int priority) {
        this.namePrefix = "BkgrdThread#";
        this.priority = priority;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public Thread newThread(Runnable runnable) {

        //make up a name for the 'mystery' runnable...
        final String wrapperName = "wrapperRunnable";

        final Runnable wrapperRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // This is set from inside the new thread because the single-argument call
                    // changes the priority of the calling thread; the value comes from the
                    // constructor. If the call fails, the error is logged and the task still runs.
                    android.os.Process.setThreadPriority(priority);
                } catch ( Throwable t ) {
                    CLogger.logAtPriorityWithThrowable(BGTF_TAG, Log.ERROR, "newThread.run -- failed to set thread priority!", t);
                }

                runnable.run();
            }
        };

        Thread thread = new Thread( wrapperRunnable );

        final String name = namePrefix + threadCounter.incrementAndGet();

        thread.setName(name);

        // The handler only logs the error and its stack trace. The exception is not passed to the
        // default handler, so the thread dies without taking the process down.
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread th, Throwable ex) {
                String msg = th.getName() + " encountered an error: " + ex.getMessage();
                CLogger.logAtPriorityWithThrowable(BGTF_TAG, Log.ERROR, msg, ex);
            }
        });

        CLogger.logAtPriority(BGTF_TAG, Log.VERBOSE, "newThread -- created new thread: " + thread.getName());

        return thread;
    }
}
