/*
 * Wraps an Android CountDownTimer so one object can be started, restarted or cancelled and tell a
 * single listener which way it ended. start replaces any running timer, cancel reports
 * webTimerCancelled, and expiry reports webTimerExpired. The listener is cleared after either, so
 * it hears at most one of them per start.
 */
package com.evledor.mobile.android.web;

import android.os.CountDownTimer;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Keep;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils;

/**
 * Countdown timer that notifies a listener when it expires or is cancelled.
 */
public class WebTimer {
    private static final String WEB_TAG = "Web.T";
    private static final String TAG = "WebTimer";

    private volatile Listener listener;
    private volatile CountDownTimer timer;
    private volatile boolean ticked;


    @Keep
    public interface Listener {
        public void webTimerCancelled();
        public void webTimerExpired();
    }

    public WebTimer() {
        initialize();
    }

    public void setListener(Listener l) {
        listener = l;
    }

    private Listener getListener() {
        return listener;
    }

    //-- local methods --

    private void reset() {
        timer = null;
        setListener(null);
    }

    private void initialize() {
        reset();
        ticked = false;
    }

    //-- public API --

    public WebTimer start(long delaySeconds, Listener l) {
        // A timer still present is cancelled first, which reports webTimerCancelled to the
        // previous listener before l replaces it.
        try {
            if (timer != null) {
                CLogger.logAtPriority(WEB_TAG, Log.VERBOSE, "startWebTimer -- " + "existing timer was not stopped!!!");
                cancel(); //-- stop existing timer
            }
            setListener(l);

            // CountDownTimer needs a Looper on the calling thread, so one is prepared here when
            // missing; the ticks and the finish are then delivered through that thread's Looper.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            final long NOW_SECONDS = DateUtils.unixNowUTC();
            // Example: delaySeconds 30 gives a 30000 ms countdown with a tick every 1000 ms.
            final long milliseconds = delaySeconds * 1000;
            //-- report when timer expires
            String expires = DateUtils.formatTimestampOptionalSeconds(NOW_SECONDS + delaySeconds, true);
            CLogger.logAtPriority(TAG, Log.VERBOSE, "startWebTimer -- starting timer; expiry at: " + expires);

            timer = new android.os.CountDownTimer(milliseconds, 1000) { //-- every second
                public void onTick(long millisUntilFinished) {
                    CLogger.logAtPriority(WEB_TAG, Log.VERBOSE, "onTick - remaining: " + millisUntilFinished);
                    ticked = true;
                }

                public void onFinish() {
                    Listener listener = getListener();
                    // Clearing the listener before calling it, and before the cancel below, keeps
                    // cancel from also reporting webTimerCancelled.
                    setListener(null);

                    if (listener != null) {
                        listener.webTimerExpired();
                    }
                    CLogger.logAtPriority(WEB_TAG, Log.VERBOSE, "onFinish - signalled wait over");
                    WebTimer.this.cancel();
                }
            };

            if (timer != null) {
                timer.start();
            }

            return this;

        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(WEB_TAG, Log.ERROR,
                            "startWebTimer -- " + "problem: ", e);
            // Any exception makes the result null, so callers must check it before using the
            // returned timer.
            return null;
        }
    }

    public void cancel() {
        if (isRunning()) {
            timer.cancel();
        }
        if (listener != null) {
            listener.webTimerCancelled();
        }
        reset();
    }

    /**
     * True from a successful start until cancel or expiry resets the timer field.
     */
    public boolean isRunning() {
        return (timer != null);
    }
}
