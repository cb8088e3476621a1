/*
 * Extends the uncaught-exception handler so that, before the exception is logged,
 * DownloadListActivity is told through its static onUncaughtException hook.
 */
package com.evledor.offshore.dwnld;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.PWActivityBase;
import com.evledor.util.UncaughtHandler;

/**
 * Specialized version of {@link UncaughtHandler} that lets
 * {@link DownloadListActivity} react before the exception is handled.
 */
public class DownloadExceptionHandler extends UncaughtHandler {
    private static final String TAG = "a";

    public DownloadExceptionHandler(PWActivityBase caller){
        super(caller);
    }

    @Override
    protected void logException(Thread currentThread, Throwable throwable){
        final String methodId = TAG + ".handleException -- ";

        // Any exception from the hook is caught and logged, so the original throwable still
        // reaches super.logException.
        try {
            DownloadListActivity.onUncaughtException();
        }
        catch (Exception e1) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, methodId + "problem: ", e1);
        }

        super.logException(currentThread, throwable);

    }
}
