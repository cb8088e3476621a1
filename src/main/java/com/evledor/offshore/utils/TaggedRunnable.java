package com.evledor.offshore.utils;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;

/**
 * Runnable that carries a tag for its log lines: {@link #run()} calls {@link #doWork()}, logs
 * anything it throws under {@link #getTag()}, then calls {@link #onComplete()}.
 */
public abstract class TaggedRunnable implements Runnable {

    protected abstract String getTag();

    protected abstract void doWork();

    protected abstract void onComplete();

    @Override
    public void run() {
        try {
            doWork();
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(getTag(), Log.ERROR, "run -- problem: ", e);
        }
        onComplete();
    }
}
