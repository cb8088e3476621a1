/*
 * Runs a countdown that reports the remaining wait and then asks for downloads to restart, both
 * through the event bus. startTimer creates one CountDownThread under a lock shared by all
 * instances and declines while a timer is held; stopTimer cancels and clears it. Each tick posts
 * UpdateWaiting with the seconds left. Finishing posts RestartDownloads with a flag that is true
 * only for an uncancelled finish.
 */
package app.flakey;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.RestartDownloads;
import com.evledor.offshore.eventbus.UpdateWaiting;
import com.evledor.offshore.ported.MathHelper;
import com.evledor.util.CountDownThread;

public class RestartTimer {
    private static final String TAG = "l";

    private static final String TIMER_TAG = "Restart.Timer";

    private volatile CountDownThread timer;
    private volatile boolean ticked;

    private static final Object lock = new Object();

    public RestartTimer() {
        synchronized(lock) {
            timer = null;
            ticked = false;
        }
    }
    public boolean startTimer(long timeoutMillis) {
        boolean success = false;
        try {
            // Clamped to at least 1, then divided by 1000 with integer division when passed to
            // setDuration, so 90000 gives 90 and anything below 1000 gives 0.
            final long duration = Math.max(1, timeoutMillis);
            synchronized (lock) {
                // if existing timer, DO NOT START NEW
                if (null != timer) {
                    CLogger.logAtPriority(TIMER_TAG, Log.VERBOSE, "startTimer -- " + "existing disconnection timer. Keeping.sharing old timer!");
                    return false;
                }

                timer = new CountDownThread(TIMER_TAG) {
                    @Override
                    public void onFinish(boolean cancelled) {
                        BusHelper.post(new RestartDownloads("RestartTimer.onFinish", !cancelled));
                        CLogger.logAtPriority(TIMER_TAG, 2, "onFinish - timeout");
                        synchronized (lock) {
                            // Only clears the field if it still refers to this timer, so a timer
                            // started after stopTimer is not dropped.
                            if (timer == this) {
                                timer = null;
                            }
                        }
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        CLogger.logAtPriority(TIMER_TAG, Log.VERBOSE, "onTick - remaining: " + millisUntilFinished);
                        ticked = true;

                        // Rounds up, so 2500 ms remaining posts 3 and 1 ms posts 1.
                        int secondsRemaining = (int) MathHelper.ceil((millisUntilFinished / 1000.0));
                        BusHelper.post(new UpdateWaiting("RestartTimer.onTick", secondsRemaining));
                    }
                };
                if (null != timer) {
                    timer.setDuration(duration / 1000).start();
                    success = true;
                }
            }
        }
        catch(Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "startTimer -- problem: ", e);
        }
        return success;
    }

    public void stopTimer() {
        String prefix = TAG + ".stopTimer -- ";
        synchronized(lock) {
            if(isTimerRunning()) {
                try {
                    timer.cancel();
                }
                catch(Exception e) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefix + "problem: ", e);
                }
                finally {
                    // The field is cleared in finally, so a throwing cancel still frees the slot
                    // for the next startTimer.
                    timer = null;
                }
            }
        }
    }

    public boolean isTimerRunning() {
        synchronized(lock) {
            return (null !=  timer);
        }
    }
}
