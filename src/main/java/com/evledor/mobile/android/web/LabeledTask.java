/*
 * Adds a settable label to LoopWorker and uses it to build start and exit log lines, which are
 * written only when isVerbose returns true.
 */
package com.evledor.mobile.android.web;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.util.LoopWorker;

/**
 * LoopWorker with an optional label used in its log messages.
 */
public abstract class LabeledTask extends LoopWorker {
    private   static final String TAG = "a";
    /**
     * volatile so a label set from another thread is visible to the thread running the task.
     */
    private   volatile String label;

    private int logLevel() {
        // 3 is the value of android.util.Log.DEBUG.
        return 3; // DEBUG
    }

    /**
     * Example: starting with a null label gives starting -- run()/main(); exiting with label sync
     * gives exiting -- sync.
     */
    private String describe(boolean starting) {
        String desc = (starting) ? "starting -- " : "exiting -- ";
        desc += ((label == null) ? "run()/main()" : label);

        return desc;
    }

    private boolean isVerbose() {
        return false;
    }

    @Override
    protected void onExit() {
        if (isVerbose()) {
            CLogger.logAtPriority(getLogTag(), logLevel(), describe(false));
        }
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected void beforeIteration() {
        if (isVerbose()) {
            CLogger.logAtPriority(getLogTag(), logLevel(), describe(true));
        }
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
