package com.evledor.util;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;

/**
 * Runnable that repeatedly calls doWork() while it is running and not paused.
 */
 abstract public class LoopWorker implements Runnable {

    private static final String TAG = "v"; // debug

    private volatile boolean running = false; // note that this flag is per-instance; each LoopWorker instance has one
    private volatile boolean paused = false;

    /**
     * doWork runs at most once per unpaused span. pause() after each pass makes shouldContinue
     * false, so the loop exits unless another thread clears paused first.
     */
    private void mainLoop() {
        while (shouldContinue()) {

            beforeIteration();

            // An interrupt ends only this pass, and other exceptions are logged. The loop then
            // pauses as usual.
            try {
                doWork();
            } catch (InterruptedException ie) {
                // interrupted; ignored
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(getLogTag(), Log.ERROR, "problem in main", e);
            }

            // pause after each pass; ends the loop until unpaused
            pause();
        } // while

        // Reached only on a normal exit. An exception from beforeIteration goes to run's catch and
        // skips onExit.
        onExit();

    } // mainLoop

    public boolean isRunning() {
        return running;
    }

    protected void onExit() {
        CLogger.logAtPriority(getLogTag(), Log.DEBUG, "exiting -- run()/main() has stopped");
    } // onExit

    protected String getLogTag() { return TAG; };

    /**
     * Advise the subclass if the main loop is still running
     *
     * @return -- true while running and not paused
     */
    public boolean shouldContinue() {

        // A worker paused before run() is called does no work at all.
        return (!(isPaused()) && isRunning());
    } // shouldContinue

    protected void setPaused(boolean p) {
        if (paused != p) {
            paused = p;
        }
    }

    /**
     * Hook called before each iteration of the main loop; default does nothing.
     */
    protected void beforeIteration() {
    }

    protected abstract void doWork() throws InterruptedException;

    /*
     * Pause the main task.
     */
    public void pause() {
        setPaused(true);    // sets paused state
    }

    public boolean isPaused() {
        return paused;
    }

    /*
     * Stop the main task; the loop exits before its next pass.
     */
    public void stop() {
        running = false;
    }
    
    @Override
    public void run() {
        // save previous name so we can restore it when we exit
        String threadName = Thread.currentThread().getName();
        // set this thread name
        Thread.currentThread().setName(getLogTag());

        try {
            running = true;
            mainLoop();
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(getLogTag(), Log.ERROR, "problem in run", e);
        } finally {
            // Restores the saved name even after a failure, so the thread keeps its own name once
            // run returns.
            Thread.currentThread().setName(threadName);
            running = false;
        }
    }
}
