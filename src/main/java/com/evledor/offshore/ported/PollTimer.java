package com.evledor.offshore.ported;

import android.os.Looper;
import android.util.Log;

import app.files.IridiumGOHelper;

import com.evledor.mobile.android.util.CLogger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer used to poll the BaseDownloader to see if any downloads are completed.
 */

public class PollTimer {
    private static final String TAG = PollTimer.class.getSimpleName();

    /**
     * timer and timerTask are read and written only while holding TIMER_TAG. A non-null timer
     * means polling is active.
     */
    private static Timer timer = null;
    private static TimerTask timerTask = null;
    /**
     * Also the monitor for all timer state. String literals are interned, so any code locking the
     * same literal shares this lock.
     */
    private static final String TIMER_TAG = "Poll.Timer";


    private PollTimer() { // NB: singleton, never get instance
    }

    /**
     * PollTimer is a singleton--never create an instance
     */
    private final static PollTimer instance = new PollTimer();

    /**
     * 1 * 1000 gives 1000 ms.
     */
    private static final int DOWNLOAD_CHECK_INTERVAL = Double.valueOf(1 * 1000).intValue();         // 1.0 second: polling interval

    // Creates the polling task and starts download detection.
    private static TimerTask createPollTask() {
        // Runs on the Timer's own thread and skips the poll while no BaseDownloader instance
        // exists.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                BaseDownloader bd = BaseDownloader.getInstance();
                if (bd != null) {
                    bd.poll();
                }
            }
        };

        // when creating timer, ensure detection manager is started
        BaseDownloader bd = BaseDownloader.getInstance();
        // Detection starts once per new Timer, on the caller's thread, before the first poll is
        // scheduled.
        if (bd != null) {
            bd.resetDetectionState();
        }

        return timerTask;
    }

    /**
     * StartTimer called so the Downloads can be polled every DOWNLOAD_CHECK_INTERVAL.
     * Reuses (does not create multiple concurrent) existing Timers.
     *
     * Also stops any previously started IridiumGO Folder-Cleanup Timer.
     */
    public static void startTimer() {

        synchronized(TIMER_TAG) {

            // The IridiumGO cleanup timer is stopped on every call, even when polling is already
            // running.
            startCleanup();

            if (timer == null) {
                // Looper.prepare throws if the thread already has a Looper, hence the check.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                timer = new Timer();
                timerTask = createPollTask();
                // 1st: timerTask will run immediately afterwards
                // 2nd: timerTask runs every DOWNLOAD_CHECK_INTERVAL
                try {
                    // A zero delay polls at once. This schedule is fixed-delay, so a slow poll
                    // pushes later runs back instead of bunching them.
                    timer.schedule(timerTask, 0, DOWNLOAD_CHECK_INTERVAL);
                    CLogger.unconditionalInfo(TIMER_TAG, "startTimer -- timer started");
                } catch (Exception e) {
                    // try/catch just to be defensive
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in startTimer; probably not started!", e);
                }
            } else {
                // Ignore, Timer already running!
                CLogger.unconditionalInfo(TIMER_TAG, "startTimer -- timer still running. re-using it");
            }
        }
    }

    private static void startCleanup() {
        // Monitors are reentrant, so calling this while startTimer holds the lock cannot deadlock.
        synchronized (TIMER_TAG) {
            CLogger.logAtPriority(TIMER_TAG, Log.DEBUG, "startCleanupTimer -- starting....");
            IridiumGOHelper.stopCleanupTimer();
        }
        CLogger.logAtPriority(TIMER_TAG, Log.DEBUG, "stopCleanupTimer - done");
    }

    public static void stopTimer() {
        synchronized(TIMER_TAG) {
            CLogger.unconditionalInfo(TIMER_TAG, "stopTimer -- starting ...");
            // Clearing the fields under the lock makes isRunning false at once. cancel() lets a
            // poll already running finish.
            Timer timerCleanup = timer;
            timer = null;
            timerTask = null;
            if (timerCleanup != null) {
                timerCleanup.cancel();
                timerCleanup.purge();
                startCleanup();
            }
            CLogger.unconditionalInfo(TIMER_TAG, "stopTimer -- cleanup completed");
        }
    }

    /**
     * This value can change as soon as the lock is released.
     */
    public static boolean isRunning() {
        boolean isRunning;
        synchronized(TIMER_TAG) {
            isRunning = (timer != null);
        }
        return isRunning;
    }

}
