/*
 * An eagerly created singleton that pairs a fixed pool of three background threads with a Handler
 * on the main looper. Callers can run work off the main thread and post results back to it. Both
 * objects are made once, when the class loads, and are never replaced or shut down here.
 */
package com.evledor.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutors
{
    private static final int NUMBER_OF_THREADS = 3;
    private static final TaskExecutors instance = new TaskExecutors();
    private ExecutorService executorService;
    protected Handler mainHandler;

    //--------------------------------------------------------------------------------------------
    private TaskExecutors()
    {
        executorService = Executors.newFixedThreadPool( NUMBER_OF_THREADS );
        // The handler is bound to the main looper explicitly, so it can be built on whichever
        // thread first loads the class.
        mainHandler     = new Handler( Looper.getMainLooper() );
    }

    //--------------------------------------------------------------------------------------------
    public static TaskExecutors getInstance()
    {
        return instance;
    }

    //--------------------------------------------------------------------------------------------
    public ExecutorService getExecutorService()
    {
        return executorService;
    }

    //--------------------------------------------------------------------------------------------
    public Handler getMainHandler()
    {
        return mainHandler;
    }
}
