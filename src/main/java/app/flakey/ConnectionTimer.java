/*
 * Watches one DownloadTask with a CountDownThread and decides, tick by tick, whether data is
 * arriving fast enough. startTimer records the start second and starts the thread. Each onTick
 * posts an UpdateConnection countdown, then divides the download's chunk length by the elapsed
 * seconds. A slow rate, or no data after timeoutSecs, goes to stopWithTimeout, which reports a
 * failed connection. The first adequate tick goes to stopWithoutTimeout. Both stop paths detach
 * the download (posting a zero countdown), cancel the thread and clear the references, all under
 * one static lock.
 */
package app.flakey;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.UpdateConnection;
import com.evledor.offshore.ported.DownloadTask;
import com.evledor.offshore.ported.MathHelper;
import com.evledor.util.CountDownThread;

public class ConnectionTimer {

    /**
     * Used as the log tag and as the prefix of the caller names in UpdateConnection events and of
     * the timer thread name.
     */
    private static final String TAG = "b";

    /**
     * Static, so a single monitor serialises every ConnectionTimer instance, not just this one.
     * timer, download and startTime are written under it; ticking is set in onTick outside it.
     */
    private static final Object LOCK = new Object();
    private static final String TIMER_TAG = "Conn.Timer";

    /**
     * Whole seconds since the epoch. onTick subtracts it from DateUtils.unixNowUTC() to get the
     * elapsed time for the rate.
     */
    private volatile long startTime;
    private volatile boolean ticking;
    private volatile CountDownThread timer;
    /**
     * Null means detached: onTick then exits the thread, and detachDownload posts nothing.
     */
    private volatile DownloadTask download;

    /**
     * Rejects a null download with IllegalArgumentException. timer starts null so that the first
     * startTimer creates a thread instead of keeping an old one.
     */
    public ConnectionTimer(DownloadTask dl) {
        super();
        
        final String baseErrMsg = TAG + " <ctor> -- ";
        timer = null;
        ticking = false;

        synchronized (LOCK) {
            if (dl == null) {
                throw new IllegalArgumentException(baseErrMsg + "download cannot be null");
            }
            download = dl;
        }
    }

    static String getTag() {
        return TAG;
    }

    /**
     * Returns the previously attached download, or null if already detached. The id is read before
     * the task's connection timer is reset. A zero-second update is posted only when something was
     * attached, so repeated calls post at most once. Callers hold LOCK.
     */
    private DownloadTask detachDownload(String caller) {
        DownloadTask oldDl = download;

        if (download != null) {
            download = null;

            int id = downloadId(oldDl);
            oldDl.resetConnectionTimer();

            sendUpdate(caller, id, 0);
        }

        return oldDl;
    }

    /**
     * -1 stands for "no download", and sendUpdate refuses to post for it.
     */
    private int downloadId(DownloadTask dl) {
        return (dl == null) ? -1 : dl.getId();
    }

    /**
     * Posts UpdateConnection(caller, id, seconds) on the event bus. An id of -1 is logged as an
     * error and nothing is posted.
     */
    private void sendUpdate(String caller, int id, int seconds) {
        final String baseErrMsg = "sendUpdateConnection -- ";

        if (-1 == id) {
            int priority = Log.ERROR;
            String msgRemainder = "'id' is invalid. Exiting.";
            CLogger.logAtPriority(getTag(), priority, baseErrMsg + msgRemainder);
            return;
        }

        int priority = Log.DEBUG;

        BusHelper.post(new UpdateConnection(caller, id, seconds));

        CLogger.logAtPriority(TIMER_TAG, priority, baseErrMsg + "posted 'UpdateConnection' event for 'id: " + id);
    }

    /**
     * Success path: detaches (posting a zero countdown) and cancels the thread. The finally block
     * nulls timer and download even if either step threw, so isTimerRunning turns false and
     * startTimer can begin afresh.
     */
    private void stopWithoutTimeout() {
        final String baseErrMsg = "stopNoTimeout -- ";
        int priority;

        synchronized (LOCK) {
            try {
                detachDownload(TAG + ".stopNoTimeout");
                stopTimer();
            } catch (Exception ex) {
                priority = Log.ERROR;
                String errMsg = "problem: ";
                CLogger.logAtPriorityWithThrowable(getTag(), priority, baseErrMsg + errMsg, ex);
            } finally {
                clearTimer();
            }
        }
    }

    /**
     * Called from onTick with false (too slow) and from onFinish with the thread's own flag.
     * onConnectionFailed runs only when timedOut is false and a download was still attached. A
     * second call therefore does nothing beyond cancelling and clearing.
     */
    private void stopWithTimeout(boolean timedOut) {
        final String baseMsg = TAG + ".stopWithTimeout(" + timedOut + ")";
        int priority;

        synchronized (LOCK) {
            try {
                DownloadTask which = detachDownload(baseMsg);
                if (!timedOut && which != null) {
                    which.onConnectionFailed(which.getConnection(), true);
                }
                stopTimer();
                
            } catch (Exception ex) {
                priority = Log.ERROR;
                String errMsg = "stopWithTimeout --  -- problem: ";
                CLogger.logAtPriorityWithThrowable(getTag(), priority, errMsg, ex);
            } finally {
                clearTimer();
            }
        }
    }

    /**
     * Drops the references without cancelling the thread; stopTimer is the method that cancels.
     */
    public void clearTimer() {
        synchronized (LOCK) {
            timer = null;
            download = null;
        }
    }

    /**
     * Returns true only when a new thread was created and started. It returns false when a timer
     * is already held or when anything threw, and the exception is logged rather than rethrown.
     */
    public boolean startTimer(final long timeoutSecs) {
        final String TAG_ST = TAG + ".startTimer";
        final String baseErrMsg = TAG_ST + " -- ";
        int priority;
        boolean started = false;

        final long UNIT_MSEC = 1000;

        try {
            // Truncates to whole seconds, e.g. 5,999 ms since the epoch gives 5.
            long now = System.currentTimeMillis() / UNIT_MSEC;

            // Clamps the timeout to at least 1, so 0 or a negative value becomes 1. The same
            // number is added to now and passed to setDuration.
            long timeoutMsecs = Math.max(1, timeoutSecs);

            long expiryTime = now + timeoutMsecs;
            // expiryTime only feeds this log message.
            String expirationAsAStr = DateUtils.formatTimestampOptionalSeconds(expiryTime, true);

            String logMsg = "starting CountDownTimer; expiry at: " + expirationAsAStr;
            priority = Log.VERBOSE;
            CLogger.logAtPriority(TAG, priority, baseErrMsg + logMsg);

            synchronized (LOCK) {
                // An existing timer wins. startTime is left untouched, so its elapsed-time basis
                // stays intact.
                if (timer != null) {
                    logMsg = baseErrMsg + "existing timer. Keeping old timer";
                    CLogger.logAtPriority(TIMER_TAG, Log.VERBOSE, logMsg);
                    return false;
                }

                startTime = now; // basis for speed calcs

                // The thread name carries the download id, or -1 when nothing is attached.
                final String mTag = TAG + "#" + downloadId(download);

                timer = new CountDownThread(mTag) {
                    @Override
                    public void onFinish(boolean timedOut) {
                        final String fnMsg = "onFinish -- ";
                        String logRemainder = "signalled timeout";
                        try {
                            stopWithTimeout(timedOut);
                        } catch (Exception ex) {
                            String errMsg = "problem: ";
                            CLogger.logAtPriorityWithThrowable(getTag(), Log.ERROR, fnMsg + errMsg, ex);
                        } finally {
                            CLogger.logAtPriority(TIMER_TAG, Log.VERBOSE, fnMsg + logRemainder);
                        }
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        final String fnMsg = "onTick -- ";
                        int logLevel;

                        // The download was detached by another path, so the thread stops itself
                        // without posting an update.
                        if (download == null) {
                            logLevel = Log.ERROR;
                            String logRemainder = "download is null; exiting...";
                            CLogger.logAtPriority(getTag(), logLevel, fnMsg + logRemainder);
                            exit();
                            return;
                        }

                        try {
                            String uriSpec = " for downld: " + download.getUrlOverride() + " ; chunk:" + download.getStartCount();
                            logLevel = Log.VERBOSE;
                            CLogger.logAtPriority(TIMER_TAG, logLevel, "onTick - remaining(msec): " + millisUntilFinished + uriSpec);

                            ticking = true;
                            // Elapsed seconds since startTimer. If this is 0 and data has arrived,
                            // the double division below yields Infinity, which never counts as
                            // slow.
                            long elapsed = DateUtils.unixNowUTC() - startTime; // secs

                            double Kb = download.getChunkLength();
                            // E.g. a chunk length of 512 after 60 s gives 8.53, below 10.24, so
                            // the download times out. A length of 2048 after 60 s gives 34.1,
                            // which is fast enough.
                            double rate = Kb / elapsed;

                            boolean doTimeout = false;

                            // With no data yet, the timer times out only after the unclamped
                            // timeoutSecs has passed, e.g. timeoutSecs 30 and elapsed 31.
                            if (Kb == 0) {
                                // very early; do sanity test
                                if (elapsed > timeoutSecs) {
                                    doTimeout = true;
                                }
                            } else {
                                if (10.24 > rate) {
                                    doTimeout = true;
                                }
                            }
                            // Remaining time in seconds for the countdown event, e.g. 2,500 ms is
                            // 2.5 before MathHelper.ceil and the int cast.
                            int countdown = (int) MathHelper.ceil(millisUntilFinished / 1000.0);

                            int id = downloadId(download);
                            // The countdown is posted before the stop decision, so a stopping tick
                            // is followed by a second update with 0 from detachDownload.
                            sendUpdate(getTag() + ".onTick", id, countdown);

                            // The first tick with any data ends the timer either way: slow data
                            // fails the connection, otherwise it stops quietly. Only zero-length
                            // ticks within the timeout keep the countdown going.
                            if (doTimeout) {
                                stopWithTimeout(false);
                            } else if (Kb != 0) {
                                // data is arriving fast enough
                                stopWithoutTimeout();
                            }
                        } catch (Exception ex) {
                            String errMsg = "problem: ";
                            CLogger.logAtPriorityWithThrowable(getTag(), Log.ERROR, fnMsg + errMsg, ex);

                            // A failure inside a tick cancels the thread. The references stay set
                            // until something clears them.
                            cancel();
                        }
                    }
                };

                if (timer != null) {
                    // started is set only after start() returns, so an exception here leaves the
                    // result false.
                    timer.setDuration(timeoutMsecs).start();
                    started = true;
                }
            }
        } catch (Exception ex) {
            priority = Log.ERROR;
            String errMsg = "problem: ";
            CLogger.logAtPriorityWithThrowable(TAG, priority, baseErrMsg + errMsg, ex);
        }

        return started;
    }

    /**
     * Cancels a held thread but keeps the reference, so isTimerRunning stays true until
     * clearTimer. With no timer held, it also detaches the download by clearing both fields.
     */
    public void stopTimer() {
        final String TAG_ST = TAG + ".stopTimer";
        final String baseErrMsg = TAG_ST + " -- ";
        int priority;

        synchronized (LOCK) {
            if (isTimerRunning()) {
                try {
                    timer.cancel();
                } catch (Exception ex) {
                    priority = Log.ERROR;
                    String errMsg = "problem: ";
                    CLogger.logAtPriorityWithThrowable(TAG, priority, baseErrMsg + errMsg, ex);
                }
            } else {
                clearTimer();
            }
        }
    }

    /**
     * Reports whether a timer reference is held, not whether the thread is alive. A cancelled but
     * uncleared timer still counts as running.
     */
    public boolean isTimerRunning() {
        boolean running;
        synchronized (LOCK) {
            running = timer != null;
        }
        return running;
    }
}
