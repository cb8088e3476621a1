/*
 * Runs DownloadSpecial's poll on a java.util.Timer, once immediately and then every
 * intervalMillis, with a default of one minute. startTimer and stopTimer both lock on the
 * TIMER_TAG constant. A stop sets the shared timer to null, so the next start creates a fresh
 * Timer and task, while a start made while a timer exists reuses it. setInterval only affects the
 * next schedule call.
 */
package com.evledor.offshore.ported;

import android.os.Looper;
import android.util.Log;

import com.evledor.mobile.android.util.CLogger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Manages the periodic timer that makes DownloadSpecial poll.
 */
public class SyncTimer {
  private static final String TAG = "i";

  private static final String TIMER_TAG = "DSSync.Timer"; //log tag

  private static final int SYNC_INTERVAL = 60000;

  private static Timer timer = null;
  private static TimerTask timerTask = null;
  private static long intervalMillis = SYNC_INTERVAL;

  private static final SyncTimer instance = new SyncTimer();

  /**
   * private constructor for singleton instance
   */
  private SyncTimer() {
    super();
  }

  public static SyncTimer getInstance() { return SyncTimer.instance; }

  /**
   * The task also stores itself in the static timerTask field; run executes on the Timer's own
   * background thread, not on the caller's thread.
   */
  private static TimerTask createTask() {
    timerTask = new TimerTask() {
      @Override
      public void run() {
        DownloadSpecial synchronizer = DownloadSpecial.getInstance();
        CLogger.logAtPriority(TIMER_TAG, Log.VERBOSE, "calling 'poll'");
        synchronizer.poll();
      }
    };
    return timerTask;
  }

  public static void startTimer() {
    synchronized (TIMER_TAG) {
      cleanupTimer();
      if (null == timer) {
        // Looper.prepare is called only when the current thread has no Looper, since preparing a
        // thread twice throws.
        Looper myLooper = Looper.myLooper();
        if (null == myLooper) { Looper.prepare(); }

        timer = new Timer();
        timerTask = createTask();
        try {
          timer.schedule(timerTask, 0L, intervalMillis); //run immediately
          CLogger.unconditionalInfo(TIMER_TAG, "startTimer -- timer started");
        }
        catch (Exception e) {
          CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in startTimer; probably not started!", e);
        }
      }
      else {
        CLogger.unconditionalInfo(TIMER_TAG, "startTimer -- timer still running. re-using it");
      }
    }
  }

  private static void cleanupTimer() {
    synchronized (TIMER_TAG) {
      CLogger.logAtPriority(TIMER_TAG, Log.DEBUG, "startCleanupTimer -- starting....");
    }
    CLogger.logAtPriority(TIMER_TAG, Log.DEBUG, "stopCleanupTimer - done");
  }

  public static void stopTimer() {
    synchronized (TIMER_TAG) {
      CLogger.unconditionalInfo(TIMER_TAG, "stopTimer -- starting ...");
      // Clearing the fields before cancel lets the next startTimer build a new Timer, since a
      // cancelled Timer cannot schedule further tasks.
      Timer tmr = timer;
      timer = null;
      timerTask = null;
      if (null != tmr) {
        tmr.cancel();
        tmr.purge();
        cleanupTimer();
      }
      CLogger.unconditionalInfo(TIMER_TAG, "stopTimer -- cleanup completed");
    }
  }

  /**
   * Not synchronized, and read only at schedule time, so a running timer keeps its old period
   * until stopTimer and startTimer run again.
   */
  public void setInterval(long millis) {
    intervalMillis = millis;
  }
}
