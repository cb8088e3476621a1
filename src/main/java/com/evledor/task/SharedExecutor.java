/*
 * A process-wide single-thread executor: tasks passed to execute run one at a time, in submission
 * order, on one background thread. shutdown stops new work and nulls the executor. After that,
 * execute logs an error and drops each task, because nothing recreates the executor.
 */
package com.evledor.task;

import android.os.Handler;
import android.util.Log;

import com.evledor.mobile.android.util.CLogger;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SharedExecutor
{
    private static final String TAG = "g";
    private static final int NUMBER_OF_THREADS = 1;
    private static final SharedExecutor INSTANCE = new SharedExecutor();
    protected Handler handler;
    private ExecutorService executorService;

    //--------------------------------------------------------------------------------------------
    private SharedExecutor()
    {
        // reset nulls both fields before the pool is created; shutdown uses the same reset to
        // detach the executor.
        reset();

        executorService = Executors.newFixedThreadPool( NUMBER_OF_THREADS );
    }

    //--------------------------------------------------------------------------------------------
    public static void execute( Runnable task )
    {
        if ( null == task ) {
            // A null task is ignored without logging.
            return;
        }

        try {
            Executor executor = getInstance().getExecutorService();

            if ( null == executor ) {
                String msg = "execute -- ExecutorService is NULL. Exiting!";
                CLogger.logAtPriority( TAG, Log.ERROR, msg );
                return;
            }

            // Failures during hand-off, such as rejection after the service has been shut down,
            // are logged here rather than thrown to the caller.
            executor.execute( task );
        } catch ( Exception ex ) {
            String msg = "execute -- problem: ";
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, msg, ex );
        }
    }

    //--------------------------------------------------------------------------------------------
    private ExecutorService getExecutorService()
    {
        return executorService;
    }

    //--------------------------------------------------------------------------------------------
    private static SharedExecutor getInstance()
    {
        return INSTANCE;
    }

    //--------------------------------------------------------------------------------------------
    private void reset()
    {
        executorService = null;
        handler = null;
    }

    public static synchronized void shutdown()
    {
        String msg = TAG + ".shutdown";

        SharedExecutor inst = getInstance();

        if ( null == inst ) {
            return;
        }

        try {
            ExecutorService executorService = inst.getExecutorService();

            if ( null != executorService ) {
                // shutdown lets tasks already submitted finish, but accepts no new ones and does
                // not wait for them.
                executorService.shutdown();
            }
        } catch ( Exception ex ) {
            msg += "problem: ";
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, msg, ex );
        } finally {
            // This runs even if shutdown throws, so the instance is left without an executor
            // either way.
            inst.reset();
        }
    }
}
