package app.location;

import android.util.Log;

import com.evledor.mobile.android.locn.DeviceLocation;
import com.evledor.mobile.android.util.DateUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.util.CountDownThread;

public class LocationTimer {
    private static final String TAG = "b";
    private static final String TIMER_TAG = "Locn.Timer";

    /**
     * These fields are written by the timer callbacks as well as by the public methods.
     */
    private volatile boolean hasTicked;
    private volatile long startedAt;
    private volatile CountDownThread timer;

    public LocationTimer() {
        reset();
    }

    private void reset() {
        timer = null;
        startedAt = 0;
        hasTicked = false;
    }

    /**
     * Clears the timer field on DeviceLocation on both outcomes; only a timeout also calls
     * timerEvent.
     */
    private void onTimeout(boolean timedOut) {
        String methodTag = TAG + ".timeoutAction -- ";

        DeviceLocation deviceLocation = DeviceLocation.getInstance();
        if (deviceLocation == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, methodTag
                    + "DeviceLocation is null. Can't notify!");
            return;
        }

        deviceLocation.clearTimerField();

        if (timedOut) {
            deviceLocation.timerEvent();
        }
    }


    private boolean isTimerRunning() {
        return null != timer;
    }

    /**
     * Starts the countdown timer. Note: only one timer is allowed to run at any given time!
     *
     * @param durationSeconds duration in seconds (at least 1)
     * @param intervalMillis  tick interval
     * @return true if timer started. false otherwise.
     */
    public boolean startTimer(long durationSeconds, long intervalMillis) {
        try {
            // Returns false when a timer already exists, without restarting or extending it.
            if (timer != null) {
                CLogger.logAtPriority(TIMER_TAG, Log.VERBOSE, "startTimer -- "
                        + "existing exit timer. Keeping/sharing old timer!");

                return false;
            }

            startedAt = DateUtils.unixNowUTC();
            // Durations below 1 are raised to 1. For example, 0 or -5 gives a 1-second timer,
            // which is logged as 1000 ms.
            long maxDuration = Math.max(1, durationSeconds);
            timer = new CountDownThread(TIMER_TAG) {
                @Override
                public void onFinish(boolean completedOkay) {
                    // completedOkay true is reported as cancelled and false as timed-out.
                    boolean timedOut = !completedOkay;
                    CLogger.logAtPriority(TIMER_TAG, Log.VERBOSE, "onFinish -- reason: "
                            + (timedOut ? "timed-out" : "cancelled"));

                    // Reset runs before onTimeout. A startTimer call made from timerEvent
                    // therefore finds no timer and can start a new one.
                    LocationTimer.this.reset();
                    LocationTimer.this.onTimeout(timedOut);
                }

                @Override
                public void onTick(long delta) {
                    CLogger.logAtPriority(TIMER_TAG, Log.VERBOSE,
                            "onTick - remaining(ms): " + delta);
                    hasTicked = true;
                    long remaining = maxDuration - (DateUtils.unixNowUTC() - startedAt);
                }
            };

            if (timer != null) {
                timer.setDuration(maxDuration).setInterval(intervalMillis).start();
                CLogger.logAtPriority(TIMER_TAG, Log.VERBOSE, "onStart -- remaining(ms): "
                        + 1000L * maxDuration);

                return true;
            }
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in startTimer: ", e);
        }

        return false;
    }

    /**
     * When a timer exists, cancelling leaves the reset to onFinish. With no timer, state is reset
     * here directly.
     */
    public void stopTimer() {
        if (isTimerRunning()) {
            timer.cancel();
        } else {
            reset();
        }
    }
}
