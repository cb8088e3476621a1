package com.evledor.mobile.android.util;

import android.util.Log;

import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.ported.AppDelegate;
import com.evledor.util.CountDownThread;

/**
 * The 'ExitTimer' controls the timer that shuts down device support when it expires
 * while no activity is visible.
 */
public class ExitTimer {
	private static final String TAG = ExitTimer.class.getSimpleName();
	private static final String TIMER_TAG = "Dev.Timer";

	/**
	 * Volatile so values written in one thread are seen by others.
	 */
	private volatile CountDownThread timer ;
	private volatile long startMillis;
	private volatile boolean hasTicked;
	private volatile AppDelegate delegate;

	public ExitTimer(final AppDelegate appDelegate) {
		resetState();
		this.delegate = appDelegate;
	}

	/**
	 * Clears the timer state.
	 */
	private void resetState() {
		startMillis = 0;
		timer = null;
		hasTicked = false;
	}

	private boolean isRunning() { return (timer != null); } 

	/**
	 * Starts the timer unless one is already running.
	 * @param delaySecs - duration for the countdown.
	 * @return true if a new timer has started, else false.
	 */	
	public boolean start(long delaySecs) {
		try {
			// Only one countdown at a time. A second start shares the running one and returns
			// false.
			if (null != timer) {
				CLogger.logAtPriority(TIMER_TAG, Log.VERBOSE, "startTimer -- " + "existing exit timer. Keeping/sharing old timer!");
				return false;
			}
			startMillis = DateUtils.unixNowUTC();
			// Zero or negative delays become 1 second.
			delaySecs = Math.max(1, delaySecs);	// -- Avoid possibility of not waiting at all!
			
			timer = new CountDownThread(TIMER_TAG) {	// NOTE: Thread name for debugging...
				@Override
				public void onTick(long remaining) {
					CLogger.logAtPriority(TIMER_TAG, Log.VERBOSE, "onTick - remaining: " + remaining);
					hasTicked = true;
					@SuppressWarnings("unused")
					long nowSecs = DateUtils.unixNowUTC();
					@SuppressWarnings("unused")
					long secs = nowSecs - startMillis;

					// A visible activity cancels the countdown on the next tick.
					if (OffshoreApp.isActivityVisible()) {
						CLogger.logAtPriority(TAG, Log.VERBOSE, "startTimer -- " + "onTick; cancelling timer as we have new activity");
						cancel();
					}
				}

				@Override
				public void onFinish(boolean finished) {
					// Shutdown runs only when finished is false, a delegate is set, and no
					// activity is visible.
					boolean timedOut = !finished; 
					AppDelegate parent = delegate;

					if (timedOut && (parent != null)) {
						if (!OffshoreApp.isActivityVisible()) {
							AppDelegate.shutdownDeviceSupport();
						}   
					}
					CLogger.logAtPriority(TIMER_TAG, Log.VERBOSE, "onFinish -- reason: " + (timedOut ? "timed-out": "cancelled"));
					// Clears timer, so isRunning is false and a later start can create a new one.
					resetState();
				}

			};

			if (null != timer) {
				timer.setDuration(delaySecs).start();
				return true;
			}
		} catch (Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in startTimer", ex);	
		}
		return false;
	}

	/**
	 * Cancels the timer, or clears the state if no timer is running. 
	 */	
	public void cancel() {
		// With no timer running, this only resets the state.
		if (isRunning()) {
			timer.cancel(); 

		} else {
			resetState();
		}
	}
}
