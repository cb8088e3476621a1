/*
 * Runs a countdown that raises the shared disconnect percentage in FlakeyIridiumConnection on each
 * tick, and disconnects through IridiumGOHelper when it finishes without being cancelled.
 * startTimer creates one CountDownThread under a lock shared by all instances and refuses to start
 * another while one is held; stopTimer cancels and drops it. The tick handler stops the loop early
 * once the percentage reaches 100. The finish handler clears the connection's timer reference only
 * if this timer is still the current one.
 */
package app.flakey;

import android.util.Log;

import app.files.IridiumGOHelper;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils;
import com.evledor.offshore.ported.MathHelper;
import com.evledor.util.CountDownThread;

public class DisconnectTimer {
    private static final String TAG = "j";

    private static final String TIMER_TAG = "IGO.Dcon.Timer";

    private volatile CountDownThread timer=null;
    private volatile boolean ticked=false;

    private static final Object lock = new Object();
    /**
     * Set when the timer starts and read on each tick to measure elapsed time against duration.
     */
    private volatile long startTime;

    public boolean startTimer(long timeoutMillis) {
        try {
            synchronized (lock) {
                // if existing timer, DO NOT START NEW
                if (null == timer) {
                    startTime = DateUtils.unixNowUTC();
                    // Clamped to at least 1 so the percentage below never divides by zero.
                    final long duration = Math.max(1, timeoutMillis);
                    timer = new CountDownThread(TIMER_TAG) {
                        @Override
                        public void onFinish(boolean cancelled) {
                            // Only a natural finish disconnects; a stopped or replaced timer leaves
                            // the shared timer state to whoever stopped it.
                            if(!cancelled)
                                IridiumGOHelper.disconnect();

                            synchronized (lock) {
                                // The identity check keeps a finishing old timer from clearing a
                                // newer one started after stopTimer.
                                if (this == timer) {
                                    FlakeyIridiumConnection.clearDisconnectTimer();
                                    timer = null;
                                }
                            }
                            CLogger.logAtPriority(TIMER_TAG, 2, "onFinish - timeout => disconnected?");
                        }

                        @Override
                        public void onTick(long millisUntilFinished) {
                            CLogger.logAtPriority(TIMER_TAG, Log.VERBOSE, "onTick - remaining: " + millisUntilFinished);
                            ticked = true;
                            long now = DateUtils.unixNowUTC();
                            long elapsed = now - startTime;

                            // Example: duration 10000 and elapsed 2500 give pct 25.0, so a random
                            // value between 1 and 25 is added; from 80, a draw of 25 yields
                            // min(105, 100) = 100, which stops the loop.
                            double pct = (elapsed * 100L) / (double) duration;
                            int pctRandom =  AppUtils.randomInt(1, (int) MathHelper.ceil(pct));
                            int disconnectPct = Math.min(FlakeyIridiumConnection.getDisconnectPercentage() + pctRandom, 100);

                            FlakeyIridiumConnection.setDisconnectPercentage(disconnectPct);

                            if (100 == disconnectPct) {
                                CLogger.logAtPriority(TAG, Log.VERBOSE, "startTimer -- " + "onTick; cancelling timer as now at 100%");
                                stopLoop();
                            }
                        }
                    };
                    if (null != timer) {
                        timer.setDuration(duration).start();
                        return true;
                    }
                    return false;
                }
                else {
                    CLogger.logAtPriority(TIMER_TAG, Log.VERBOSE, "startTimer -- " + "existing disconnection timer. Keeping.sharing old timer!");
                    return false;
                }
            }
        }
        catch(Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in startTimer", e);
            return false;
        }
    }

    public void stopTimer() {
        synchronized(lock) {
            // isTimerRunning takes the same lock, which Java lets this thread re-enter; timer is
            // nulled even when nothing was running.
            if (isTimerRunning()) {
                timer.cancel();
            }
            timer = null;
        }
    }

    public boolean isTimerRunning() {
        synchronized(lock) {
            return (null !=  timer);
        }
    }
}
