/*
 * Runs at most one countdown to a given Unix time, and when it finishes resets the downloader's
 * don't-reconnect-before value to -1. startWaitTimer, stopWaitTimer and isWaitTimerRunning all
 * lock the singleton instance, so creating, cancelling and testing the shared waitTimer field do
 * not interleave. When the countdown finishes it clears the field, which lets the next start build
 * a fresh timer.
 */
package com.evledor.offshore.ported;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils;
import com.evledor.util.CountDownThread;

//-----------------------------------------------------------------
// WAIT TIMER MANAGER SINGLETON
//-----------------------------------------------------------------

public class WaitTimerManager
 {
	//=========================================================
	// private (static) attributes
	//=========================================================

    private static final String TAG = "e0";
    private static final String WAIT_TAG = "Wait.Dialup";

    //=========================================================
    // static attributes
    //=========================================================

    private static volatile CountDownThread waitTimer = null;
    /**
     * Set true by each tick; volatile so a write by one thread is seen by others without taking
     * the lock.
     */
    private static volatile boolean waitTicked = false;
    private static final WaitTimerManager instance = new WaitTimerManager();

    //=========================================================
    // static methods
    //=========================================================

    public static WaitTimerManager getInstance() {
        return instance;
    }

    public static void startWaitTimer( long set_clock_seconds )
     {
    	int nPriority;
         String str;
         long seconds;

         synchronized( WaitTimerManager.getInstance() )
          {
             try
              {
                 // An existing timer is kept as is, so a second call cannot move its expiry.
                 if ( null == waitTimer )
                  {
                 	seconds = DateUtils.unixNowUTC();

                 	// ensure @least 1 sec hold
                 	long holdSecondsRemaining = Math.max( 1, (set_clock_seconds - seconds) );

                 	str = DateUtils.formatTimestampOptionalSeconds( seconds + holdSecondsRemaining, true );
                 	nPriority = Log.VERBOSE;
                     CLogger.logAtPriority( TAG, nPriority, "startWaitTimer -- starting CountDownTimer; expiry at: " + str );

                     waitTimer = new CountDownThread( WAIT_TAG ) {
						@Override
						public void onTick( long remaining ) {
		                    CLogger.logAtPriority( WAIT_TAG, Log.VERBOSE, "onTick - remaining: " + remaining );
		                    waitTicked = true;
						}

						@Override
						public void onFinish( boolean normal_coincident ) {
		                    BaseDownloader downloader = BaseDownloader.getInstance();
		                    if ( null != downloader )
		                		downloader.setDontReconnectBefore( -1 );

		                    CLogger.logAtPriority( WAIT_TAG, Log.VERBOSE, "onFinish - signalled wait over" );
		                    // Clearing the field lets isWaitTimerRunning report false and lets a
		                    // later startWaitTimer build a new countdown.
		                    WaitTimerManager.waitTimer = null;
						}
                     };

                     if ( null != waitTimer )
                         waitTimer.setDuration( holdSecondsRemaining ).start();
                  }
                 else {
                 	nPriority = Log.VERBOSE;
                     CLogger.logAtPriority( WAIT_TAG, nPriority, "startWaitTimer -- " + "existing timer. Exiting" );
                  }
              }
             catch ( Exception e ) {
                 // Exceptions are logged here and not rethrown to the caller.
                 CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "problem in startWaitTimer", e );
              }
          }
      }

    public static void stopWaitTimer() {
       synchronized( WaitTimerManager.getInstance() ) {
           // isWaitTimerRunning takes the same monitor again, which Java's reentrant locks allow.
           if ( isWaitTimerRunning() )
               waitTimer.cancel();

           // Cleared here without waiting on any callback, so a start right after stop creates a
           // new timer.
           waitTimer = null;
       }
   }

    public static boolean isWaitTimerRunning() {
        synchronized( WaitTimerManager.getInstance() ) {
            return (null != waitTimer);
        }
    }

    //=========================================================
    // Private (static) methods
    //=========================================================

    private WaitTimerManager() { }
}
