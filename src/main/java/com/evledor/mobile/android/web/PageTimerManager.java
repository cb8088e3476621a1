/*
 * Keeps a static registry of page load timers, one per webview fragment, matched by the fragment's
 * instance id string. createTimer adds an entry only when no entry with that id exists. getTimer
 * and isTimerRunning look entries up by scanning the whole set in findTimerEntry. cleanupTimer
 * removes the entry and then tears its timer down. Lookups and cleanup are static, but createTimer
 * is an instance method, so callers go through getInstance to add a timer.
 */
package com.evledor.mobile.android.web;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;

import java.util.HashSet;

/**
 * Manages page timers for each of our PWGWebViewFragment instances.
 * A timer is kept per webview fragment instance.
 */
public class PageTimerManager {

  // Private constructor prevents instantiation from other classes
  private PageTimerManager() {

    // nothing..
  }

  /**
   * Does nothing for a null fragment. An unknown instance id is only logged at error level. Any
   * exception is logged, and the method still logs "Done!".
   */
  public static void cleanupTimer( PWGWebViewFragment webFragment ) {

    final String MTHD_TAG = "cleanupTimer -- ";

    if (webFragment == null) {
      return; // early!
    }

    try {

      TimerEntry matchingEntry = findTimerEntry( webFragment );

      if (matchingEntry == null) {

        CLogger.logAtPriority( TAG, Log.ERROR, MTHD_TAG + "failed to find timer for instance: " + webFragment.getInstance() );

      } else {

        // The entry leaves the set before its timer's cleanup runs, so an exception thrown by
        // cleanup still leaves the registry without the stale entry.
        PageTimerManager.timers.remove( matchingEntry );
        
        if (matchingEntry.timer != null) {

          matchingEntry.timer.cleanup();
        }
      }

    } catch (Exception e) {

      CLogger.unconditionalInfoWithThrowable( TAG, MTHD_TAG + "problem: ", e );
    }

    CLogger.infoWithTag( TAG, MTHD_TAG + "Done!" );
  }


  public static PageTimerManager getInstance() {

    return instance;
  }


  /**
   * Returns null both for a null fragment and for an instance id with no registered entry; the
   * caller cannot tell these apart.
   */
  public static PageLoadTimer getTimer( PWGWebViewFragment webFragment ) {

    if (webFragment == null) {

      return null;
    }

    TimerEntry entry = findTimerEntry( webFragment );

    if (entry == null) {
      return null;

    } else {

      CLogger.infoWithTag( TAG, "Getting timer for instance: " + entry.instanceId );

      return entry.timer;
    }
  }


  /**
   * True only when an entry exists and its timer currently holds a URL, meaning a start call
   * stored one and no stop call has cleared it yet. A missing entry is logged and gives false.
   */
  public static boolean isTimerRunning( PWGWebViewFragment webFragment ) {

    final String MTHD_TAG = "timerRunning -- ";

    boolean result = false;

    if (webFragment == null) {

      return false; // early!
    }

    try {

      TimerEntry matchingEntry = findTimerEntry( webFragment );

      if (matchingEntry == null) {

        CLogger.logAtPriority( TAG, Log.ERROR, MTHD_TAG + "failed to find timer for instance: " + webFragment.getInstance() );

      } else {

        if (matchingEntry.timer == null) {

          return false;

        } else {

          result = matchingEntry.timer.hasUrl();
        }
      }

    } catch (Exception e) {

      CLogger.unconditionalInfoWithThrowable( TAG, MTHD_TAG + "problem: ", e );
    }

    return result;
  }


  /**
   * The early return on an existing entry keeps at most one timer per instance id, so repeated
   * calls for the same fragment are no-ops.
   */
  public void createTimer( PWGWebViewFragment webFragment ) {

    final String MTHD_TAG = "PWGPageTimerMgr <ctor> -- ";

    if (webFragment == null) {

      CLogger.infoWithTag( TAG, MTHD_TAG + "webview fragment was null! Timer not created!!!" );
      return; // early!
    }

    TimerEntry entry = findTimerEntry( webFragment );

    if (entry != null) { // need at most 1!
      return; // early
    }

    String activityName = webFragment.getActivity().getClass().getSimpleName();

    String instanceId = webFragment.getInstance();

    PageLoadTimer timer = new PageLoadTimer( webFragment ); // just 1 per webview now
    TimerEntry newEntry = new TimerEntry( activityName, instanceId, timer );

    // just log the over-top scenario

    boolean weHaveABlooper = false;

    // Example: with one entry for instance "A" already present, adding "B" logs the warning, lists
    // both entries, and reports 2 active timers.
    if (PageTimerManager.timers.size() > 0) {

      weHaveABlooper = true;

      CLogger.unconditionalInfo( TAG, MTHD_TAG + "IMPORTANT: about to have more than 1 timer! (This is this a problem!?)" );
    }

    PageTimerManager.timers.add( newEntry );

    if (weHaveABlooper) {

      for (TimerEntry timerEntry : PageTimerManager.timers) {

        CLogger.infoWithTag( TAG, MTHD_TAG + "webview -- class: [" + timerEntry.activityName + "]; instance: [" + timerEntry.instanceId + "]" );
      }
    }

    CLogger.infoWithTag( TAG, MTHD_TAG + "Number of active timers now: " + PageTimerManager.timers.size() );
  }


  /**
   * Returns the first entry whose instance id equals the fragment's. Any exception during the scan
   * is logged and null is returned, so callers treat it as "not found".
   */
  private static TimerEntry findTimerEntry( PWGWebViewFragment webFragment ) {

    final String MTHD_TAG = "getTimerWebviewInfo -- ";

    TimerEntry matchingTimer = null;

    try {

      String targetInstanceId = webFragment.getInstance(); // originating id

      for (TimerEntry timerEntry : PageTimerManager.timers) {

        if (timerEntry.instanceId.equals( targetInstanceId )) {

          matchingTimer = timerEntry;
          break; // for loop
        }
      }

    } catch (Exception e) {

      CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, MTHD_TAG + "problem getting timer info: ", e );
    }

    return matchingTimer;
  }

  /** Associates a page timer with the activity and fragment instance it belongs to.
    */
  static private class TimerEntry {

    public TimerEntry( String activityName, String instanceId, PageLoadTimer timer ) { 

      this.activityName = activityName;
      this.instanceId = instanceId; 
      this.timer = timer;
    }

    String activityName;
    String instanceId;
    PageLoadTimer timer;
  }

  // static variables

  private final static String TAG = "i";

  private static PageTimerManager instance = new PageTimerManager();

  /**
   * TimerEntry defines no equals or hashCode, so the set compares entries by identity. Removal
   * therefore needs the exact object that findTimerEntry returned.
   */
  private static HashSet<TimerEntry> timers = new HashSet<TimerEntry>(); // at most 1 per (webview) instance
}
