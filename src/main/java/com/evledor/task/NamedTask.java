/*
 * A LoopWorker with a settable name, which TaskQueue uses in its log messages. The beforeIteration
 * and onExit hooks write a starting or exiting line that names the worker, but only when
 * isDebugEnabled is true. Since isDebugEnabled returns false, these hooks write nothing.
 */
package com.evledor.task;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.util.LoopWorker;

public abstract class NamedTask extends LoopWorker {
    private static final String TAG = "c";
    /**
     * Volatile so that a name set on one thread is seen by the worker thread that reads it for
     * logging.
     */
    private volatile String name;

    //--------------------------------------------------------------------------------------------
    private int getLogLevel() {
        // Passed as the log priority for the starting and exiting lines.
        return 3;
    }

    //--------------------------------------------------------------------------------------------
    private boolean isDebugEnabled() {
        return false;
    }

    //--------------------------------------------------------------------------------------------
    private String describeState(boolean onStartQ) {
        String msg = (onStartQ ? "starting -- " : "exiting -- ");

        // get name, if any...
        String who = getName();

        if (who == null) {
            // An unnamed task is reported as, for example, 'starting -- run()/main()'.
            who = "run()/main()";
        }

        msg += who;

        return msg;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    protected String getLogTag() {
        return TAG;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    protected void beforeIteration() {
        if (isDebugEnabled()) {
            String msg = describeState(true);

            CLogger.logAtPriority(getLogTag(), getLogLevel(), msg);
        }
    }

    //--------------------------------------------------------------------------------------------
    @Override
    protected void onExit() {
        if (isDebugEnabled()) {
            String msg = describeState(false);

            CLogger.logAtPriority(getLogTag(), getLogLevel(), msg);
        }
    }

    //--------------------------------------------------------------------------------------------
    public String getName() {
        return this.name;
    }

    //--------------------------------------------------------------------------------------------
    public void setName(String name) {
        this.name = name;
    }
}
