package com.evledor.mobile.android.web;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.util.BaseDialogFragment;

/**
 * Manages our webview page load timer
 */
public class PageLoadTimer implements WebTimer.Listener {

  private static final String TAG = "{gpt}";
  
  /**
   * Phase 1 warns after 20 seconds. Phase 2 then runs another 40 seconds, for 60 seconds in total,
   * the value of PAGE_ERROR_TIMEOUT_SECS.
   */
  private static final int PAGE_WARNING_TIMEOUT_SECS = 20; // seconds

  private static final int PAGE_ERROR_TIMEOUT_SECS = 60; // seconds

  private static final int COMPLETE = 100; // web progress complete (as reported by webview)

  private static final int NO_PROGRESS = -1; // initial progress value not updated (by webview)

  /**
    * Construct a new PWG Web Page Timer.
    * 
    * @param webFragment The Web Fragment instance that hosts the page being loaded
    */
  PageLoadTimer( PWGWebViewFragment webFragment ) {

    final String MTHD_TAG = "PWGPageTimer <ctor>";

    // All shared state is guarded by lock. resetState and getUrl take it again, which Java
    // monitors allow.
    synchronized (lock) {

      if (webFragment == null) {

        throw new IllegalArgumentException( MTHD_TAG + "webfrag cannot be null!" );
      }
      
      this.webFragment = webFragment;

      resetState(); // sets some initial state
      
      this.url = null;
      
      this.phase = 1;
    }
  }

  public void cleanup() {
  
    final String MTHD_TAG = "cleanup -- ";
  
    synchronized ( this.lock ) {
  
      // resetState clears this flag only when a timer object exists, so it is cleared here as
      // well.
      this.timerActive = false;
      
      resetState();
      
      dismissDialog();
      
      // Once cleanup() has run, callbacks find webFragment null. Those that skip the null check
      // have their exception logged.
      this.webFragment = null;
      this.timer = null;
    }

    CLogger.infoWithTag( TAG, MTHD_TAG + "Done!" );
  }

  
  public String getUrl() {

    synchronized (this.lock) {

      return this.url;
    }
  }

  
  public boolean hasUrl() {

    synchronized (this.lock) {

      return (this.url != null);
    }
  }

  /**
    * Start a timer for the given page URL. This version starts the timer with a default timeout period. 
    * 
    * @param checkUrl The page URL to start the timer for. 
    * @return Returns the current page URL, or "untimed" for local pages. 
    */
  public String startTimerDefault( String checkUrl ) {

    return startTimer( checkUrl, PAGE_WARNING_TIMEOUT_SECS ); // 20 secs - first warning time...
  }

  /**
    * Stop our page load timer.
    * 
    * @param checkUrl The URL to check against the URL specified when the timer was started. A mismatch is logged.
    * @return Returns the current URL, or "untimed" for local pages. 
    */
  public String stopTimer( String checkUrl ) {

    final String MTHD_TAG = "stopTimer -- ";

    synchronized (this.lock) {

      // get a snapshot of current URL to return at the end

      String result = null;

      try {

        if (PageLoadTimer.this.timerActive) {

          if (checkUrl != null) {

            // not really part of normal state
            
            if (!checkUrl.equals( this.url ) && (checkUrl.startsWith( "file" ) || checkUrl.startsWith( "about:blank" ) || checkUrl.endsWith( "#" ))) {

              return "untimed"; // early
            }
      
            // A mismatch is only logged; the timer is still stopped and reset below.
            if (!checkUrl.equals( this.url )) {
      
              CLogger.logAtPriority( TAG, Log.WARN, MTHD_TAG + "Page URL doesn't match.\nExpecting " + this.url + " ; got " + checkUrl );
            }
          }
        }
        
        result = getUrl(); // picks up current URL

        resetState();

      } catch (Exception e) {

        CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, MTHD_TAG + "problem: ", e );
      }

      // Runs even when the reset throws, so hasUrl() is false after every stop that gets past the
      // early return.
      this.url = null;

      return result;
    } 
  }


  public void updateProgress( int newProgress ) {

    final String MTHD_TAG = "updateProgress -- ";

    // onPageLoaded fires only on the change to 100, not for a repeated 100. resetState sets
    // progress to -1, so the next load can complete again.
    if (this.progress == newProgress) {

      CLogger.logAtPriority( TAG, Log.WARN, MTHD_TAG + "progress updated to SAME value: " + newProgress );
      
    } else {

      this.progress = newProgress;

      final boolean COMPLETED = (COMPLETE == this.progress); // see if loading completed...

      if (COMPLETED && this.webFragment != null) {

        this.webFragment.onPageLoaded();
      }
    }
  }

  // WebTimer.Listener

  @Override
  public void webTimerCancelled() {

    final int LOG_LEVEL = 3;

    CLogger.logAtPriority( TAG, LOG_LEVEL, "webTimerCancelled -- Finished with timer for: " + (this.webFragment == null ? "-webfrag-ref-cleared-" : this.webFragment.getInstance()) );
  }


  @Override
  public void webTimerExpired() {

    // The snackbar and the timeout handling run on the main thread. From other threads they are
    // posted through the fragment's handler.
    final boolean ON_MAIN_THD = AppUtils.isOnMainThread();

    Handler handler = getHandler();

    if (1 == this.phase) {

      if (ON_MAIN_THD) {

        showSlowConnectionDialog();

      } else {

        if (handler != null) {

          handler.post( new Runnable() {

            public void run () {

               showSlowConnectionDialog();
            }
          } );

        } else {

          CLogger.logAtPriority( TAG, Log.WARN, "webTimerExpired -- handler was null. Exiting (Phase 1)" );
          // Without a handler the phase-2 timer is never started, so this page gets no final
          // timeout.
          return;
        }
      }
      
      // Runs on the calling thread, even when the snackbar was posted for later.
      restartTimer(); // timer restart calls startTimer; so returns to webfragment until final counter expires
      
    } else {

      // Final Phase_2 counter has expired - tell webview that connection has timed out
      
      if (ON_MAIN_THD) {

        finalTimeout();
        
      } else {

        if (handler != null) {

          handler.post( new Runnable() {

            public void run () {

              finalTimeout();
            }
          } );

        } else {

          CLogger.logAtPriority( TAG, Log.WARN, "webTimerExpired -- handler was null. Exiting (Phase 2)" );
        }
      }

    }
  }

  // private methods

  private void restartTimer() {

    // start the final timer for the same page
    
    final String MTHD_TAG = "restartTimer -- "; 
    
    synchronized (this.lock) {

      String currUrl = getUrl();
      
      if (currUrl == null) {
        
        // A null URL means stopTimer already ran for this page.
        CLogger.logAtPriority( TAG, 6, MTHD_TAG + "unable to restart timer, no url" );
        
        return;
      }
      
      // The expired timer is released, not cancelled. Clearing timerActive lets startTimer's guard
      // create the phase-2 timer.
      this.timer = null;
      this.timerActive = false;
      this.phase = 2;
      
      // 20 + 40 = 60 seconds from the start of the load to the final timeout.
      startTimer( currUrl, 40 );
    }
  }


  private void dismissDialog() {
    
    // The fragment's dialog is dismissed only when this timer recorded one. The field is cleared
    // in either case.
    if (this.dialog != null && this.webFragment != null) {

      this.webFragment.dismissDialogFragment();
    }
    
    this.dialog = null;
  }


  private Handler getHandler() {

    return (this.webFragment != null) ? this.webFragment.getHandler() : null;
  }

  private void resetState() {
    
    synchronized ( this.lock ) {

      this.warningShown = false;

      this.timeoutShown = false;

      this.completed = false;

      this.progress = NO_PROGRESS;

      this.phase = 1;

      if (this.timer != null) {

        // The running timer is cancelled before release, so an old page's timer does not go on to
        // expire.
        this.timer.cancel();

        this.timer = null;
        this.timerActive = false;
      }
    }
  }


  private void showSlowConnectionDialog() {

    final String MTHD_TAG = "showSlowConnectionDialog -- ";

    try {

      Activity activity = this.webFragment.getParentActivity();

      Resources resources = activity.getResources();

      String title = resources.getString( R.string.dialog_slowconnection_title );
      String message = resources.getString( R.string.dialog_slowconnection_body );

      this.webFragment.showSnackbarMessage( title, message );

    } catch (Exception e) {

      CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, MTHD_TAG + "problem with Phase_1 dialog: ", e );
    }
  }


  private String startTimer( final String checkUrl, int timeoutSecs ) {

    final String MTHD_TAG = "startTimer#2 -- ";

    synchronized (this.lock) {

      try {

        // While a timer is active no new one is created, but the URL below is still replaced.
        if (this.timerActive == false) {

          // Local pages return before the URL is stored, so hasUrl() keeps its previous answer.
          if (checkUrl != null && (checkUrl.startsWith( "file" ) || checkUrl.startsWith( "about:blank" ))) {

            return "untimed";
          }

          this.timer = new WebTimer().start( timeoutSecs, this );

          this.timerActive = true;
        }

      } catch (Exception e) {

        CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, MTHD_TAG + "problem: ", e );
      }

      this.url = checkUrl;

      return getUrl();
    }
  }


  private void finalTimeout() {

    final String MTHD_TAG = "finalTimeout -- ";

    try {
      
      // Dismisses any progress dialog before the fragment is told the page timed out.
      this.webFragment.dismissDialogFragment(); // just stop the current please wait

      this.webFragment.onPageTimeout();

    } catch (Exception e) {

      CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, MTHD_TAG + "problem: ", e );
    }
  }

  // private variables

  private int phase; // 1 == first (warning) phase; 2 == final phase after the first timer expired

  private final Object lock = new Object();

  private WebTimer timer;

  private boolean timerActive = false;

  private boolean warningShown = false;

  private boolean timeoutShown = false;

  private boolean completed = false;

  private int progress = NO_PROGRESS;

  private String url = null; // the URL of the page being timed

  private BaseDialogFragment dialog = null;

  private PWGWebViewFragment webFragment = null;

}
