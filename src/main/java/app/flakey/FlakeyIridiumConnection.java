/*
 * Sends a download request with simulated satellite disconnects and slow links layered on top.
 * start() marks the download REQUEST_QUEUED and rolls 1..100 against the shared disconnect
 * percentage. A hit drops the Iridium GO link, flags the next attempt to go through, resets the
 * percentage and returns without sending. Otherwise it pauses the downloader, may sleep a random
 * 3–20 s, executes the request and, if nothing was sent, hands itself back to the downloader. The
 * percentage, the pending-disconnect flag and a 90-second DisconnectTimer are static and shared by
 * every instance. This constructor and the parent's both throw BaseRuntimeException, so
 * construction never completes.
 */
package app.flakey;

import android.util.Log;

import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.dwnld.DownloadState;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.ported.DownloadCallbacks;
import com.evledor.offshore.ported.HttpRequest;
import com.evledor.offshore.ported.RequestFactory;
import app.files.IridiumGOHelper;

public class FlakeyIridiumConnection extends FlakeyHttpConnection {

    private static final String TAG = "e";

    public FlakeyIridiumConnection(final DownloadCallbacks pDownloader,
                                   final RequestFactory pRequestFactory) {
        super(pDownloader, pRequestFactory);

        // this connection type is refused in this build
        throw new BaseRuntimeException("Non-Debug build trying to use 'FlakeyIridiumConnection'. FAIL!");
    }

    /**
     * A zero disconnect percentage also switches off the slow-link delay. Otherwise the lower
     * bound is the satellite or terrestrial constant.
     */
    private int getShortDelay() {
        final int pShortDelay;
        final int pp = getDisconnectPercentage();

        if (pp == 0) {
            // user doesn't want discos at all
            pShortDelay = 0;
        } else if (isSatellite()) {
            // isSatellite always returns true, so a non-zero percentage gives 3 s here.
            pShortDelay = TEST_SATELLITE_SHORT_DELAY_SECS;
        } else {
            pShortDelay = TEST_TERRESTRIAL_SHORT_DELAY_SECS;
        }

        return pShortDelay;
    }

    /**
     * Upper bound of the random delay: 0 when the percentage is 0, else 20 s on the satellite
     * path.
     */
    private int getLongDelay() {
        final int longDelay2;
        final int pp = getDisconnectPercentage();

        if (pp == 0) {
            // user doesn't want discos
            longDelay2 = 0;
        } else if (isSatellite()) {
            longDelay2 = TEST_SATELLITE_LONG_DELAY_SECS;
        } else {
            longDelay2 = TEST_TERRESTRIAL_LONG_DELAY_SECS;
        }

        return longDelay2;
    }

    //region disconnect stuff
    private static void resetDisconnectPercent() {
        // Restores DISCONNECT_PERCENTAGE, 13.
        setDisconnectPercentage(DISCONNECT_PERCENTAGE);
    }

    /**
     * Stops and forgets the shared timer so that the next non-disconnect roll creates a fresh one,
     * then resets the percentage to 13.
     */
    public static void clearDisconnectTimer() {
        if (mDisconnectTimer != null) {
            mDisconnectTimer.stopTimer();
        }
        mDisconnectTimer = null;

        resetDisconnectPercent();
    }

    /**
     * Static, so it changes the odds for every instance. The value is compared against a 1..100
     * roll, so 0 disables disconnects and delays, and 100 always disconnects.
     */
    public static void setDisconnectPercentage(int percentage) {
        mDisconnectPercent = percentage;

        CLogger.logAtPriority(TAG, Log.VERBOSE, "mDisconnectPercentage -- now: " + mDisconnectPercent);
    }

    /**
     * E.g. at 13 percent, a roll of 13 disconnects and a roll of 14 does not. A roll that does not
     * disconnect also ensures the 90-second DisconnectTimer is running. The result is logged at
     * ERROR level.
     */
    private boolean shouldSimulateDisconnect() {
        boolean disconnected = false;

        final String TAG_FN = TAG + ".shouldSimulateDisconnect";
        final String baseErrMsg = TAG_FN + " -- ";

        if (ALLOW_DISCONNECTIONS) {
            int dbgEmulateDisconnectFreqPercent = getDisconnectPercentage();
            int rand = AppUtils.randomInt(1, 100);
            disconnected = rand <= dbgEmulateDisconnectFreqPercent;

            if (!disconnected) {
                startDisconnectionTimer();
            }

            String resultStr = String.valueOf(disconnected);
            CLogger.logAtPriority(TAG, Log.ERROR, baseErrMsg + "returning: " + resultStr);
        }

        return disconnected;
    }

    /**
     * Creates and starts a timer only when none is held, so repeated calls keep the first one.
     */
    private static void startDisconnectionTimer() {
        if (null == FlakeyIridiumConnection.mDisconnectTimer) {
            FlakeyIridiumConnection.mDisconnectTimer = new DisconnectTimer();

            final long secs = 90;
            boolean success = FlakeyIridiumConnection.mDisconnectTimer.startTimer(secs);

            CLogger.logAtPriority(TAG, Log.VERBOSE, "startDisconnectionTimer -- Timer started? " + success);
        }
    }
    //endregion disconnect stuff

    private boolean isSatellite() {
        // every connection is treated as a satellite one
        boolean pIsSatellite = true;
        return pIsSatellite;
    }

    /**
     * Reads the shared volatile once and logs it. Until a setter runs, it is the field default 0.
     */
    public static int getDisconnectPercentage() {
        final String TAG_FN = TAG + ".getDisconnectPercentage";
        final String baseErrMsg = TAG_FN + " -- ";
        int pp = mDisconnectPercent;

        CLogger.logAtPriority(TAG, Log.ERROR, baseErrMsg + "now: " + mDisconnectPercent);
        return pp;
    }

    @Override
    protected void start() {
        DownloadCallbacks downloader = getConnectionDelegate();
        HttpRequest request = getRequest();
        String requestName = getName() + ": ";
        boolean sent = false;
        final String baseErrMsg = "attemptConnection -- ";
        int priority;

        try {
            if (request != null) {
                if (downloader != null) {
                    try {
                        // Without connectivity nothing is sent, and control falls through to the
                        // startRequest retry below.
                        if (BaseDownloader.getInstance().isConnected(false)) {
                            downloader.setState(DownloadState.REQUEST_QUEUED);

                            // Both bounds are read before the disconnect roll, which can reset the
                            // percentage.
                            int shortDelay = getShortDelay();
                            int longDelay = getLongDelay();

                            boolean shouldSimulateDisconnect = shouldSimulateDisconnect();

                            // After a simulated disconnect, the next attempt is forced through
                            // regardless of its own roll. E.g. attempt 1 disconnects and attempt 2
                            // sends. The roll has already run, so it may still have started the
                            // DisconnectTimer.
                            if (mPendingDisconnect) {
                                mPendingDisconnect = false;
                                // we're reconnected
                                shouldSimulateDisconnect = false;
                            }

                            if (shouldSimulateDisconnect) {
                                // Collapses the delay range to its lower bound. The method then
                                // returns before the delay is used.
                                longDelay = shortDelay;  // so we'll disconnect now

                                priority = Log.VERBOSE;
                                String msg = baseErrMsg + requestName + "Simulating 'satellite' DISCONNECT.";
                                CLogger.logAtPriority(requestName, priority, msg);

                                // drop radio conn if using Iridium GO
                                IridiumGOHelper.disconnect();

                                // next time around we'll reconnect
                                mPendingDisconnect = true;

                                // it's time to reset the 'disconnect percentage' value
                                clearDisconnectTimer();
                            }

                            // With the percentage at 0, both bounds are 0, so delay is 0 and no
                            // sleep happens.
                            int delay = AppUtils.randomInt(shortDelay, longDelay);
                            boolean shouldDelay = delay > 0;

                            // Leaves start() from inside the try, skipping the not-sent retry. A
                            // simulated disconnect sends nothing and does not call startRequest.
                            if (shouldSimulateDisconnect) {
                                return;
                            }

                            // The downloader is paused before the simulated slow link sleeps on
                            // this thread.
                            downloader.pause();

                            if (shouldDelay) {
                                priority = Log.VERBOSE;
                                String msg = baseErrMsg + requestName + "Simulating slow connection; sleep for " + delay + " seconds";
                                CLogger.logAtPriority(requestName, priority, msg);
                                // Seconds to milliseconds, e.g. 20 gives 20,000.
                                int millis = delay * 1000;
                                try {
                                    Thread.sleep(millis);
                                } catch (InterruptedException e) {
                                    priority = Log.WARN;
                                    String errMsg = "interrupted: ";
                                    CLogger.logAtPriorityWithThrowable(TAG, priority, baseErrMsg + errMsg, e);
                                }
                            }

                            // sent takes execute's result for the parent's callback.
                            sent = request.execute(createCallback());

                            if (sent) {
                                String msg = baseErrMsg + requestName + "Sent Request; waiting for response";
                                CLogger.logAtPriority(requestName, Log.VERBOSE, msg);
                            }
                        }
                    } catch (Exception ex) {
                        priority = Log.ERROR;
                        String errMsg = "Response exception thrown: ";
                        CLogger.logAtPriorityWithThrowable(TAG, priority, baseErrMsg + requestName + errMsg, ex);
                    }

                    // Reached when the link is down, execute returned false or an exception was
                    // caught. The downloader is asked to start this attempt again.
                    if (!sent) {
                        priority = Log.WARN;
                        String msg = baseErrMsg + requestName + "Sending request failed.";
                        CLogger.logAtPriority(requestName, priority, msg);
                        downloader.startRequest(this);
                    }
                } else {
                    // A missing delegate leaves nothing to retry through, so the attempt is only
                    // logged.
                    priority = Log.WARN;
                    String msg = baseErrMsg + requestName + "Skipped, connectionDelegate is null!";
                    CLogger.logAtPriority(TAG, priority, msg);
                }
            } else {
                priority = Log.WARN;
                String msg = baseErrMsg + requestName + "Request skipped, request is null!";
                CLogger.logAtPriority(TAG, priority, msg);
            }
        } catch (Exception ex) {
            priority = Log.ERROR;
            String errMsg = "Exception thrown at top level: ";
            CLogger.logAtPriorityWithThrowable(TAG, priority, baseErrMsg + requestName + errMsg, ex);
        }
    }

    /**
     * Keeps the parent's verdict only on a 1..100 roll of 50 or less, otherwise answers false. The
     * combined chance is therefore at most the parent's.
     */
    @Override
    protected boolean shouldFailRandomly() {
        final String TAG_SFR = TAG + ".shouldGenerateFakeException";
        final String baseErrMsg = TAG_SFR + " -- ";
        boolean shouldFail = super.shouldFailRandomly();

        int rand = AppUtils.randomInt(1, 100);
        boolean good = rand <= 50;
        if (!good) {
            shouldFail = false;
        }

        String repStr = String.valueOf(shouldFail);
        CLogger.logAtPriority(TAG, Log.ERROR, baseErrMsg + "returning: " + repStr);
        return shouldFail;
    }

    //region member vars
    private static final boolean ALLOW_DISCONNECTIONS = true;
    private static final int TEST_TERRESTRIAL_SHORT_DELAY_SECS = 0;
    private static final int TEST_TERRESTRIAL_LONG_DELAY_SECS = 0;
    private static final int TEST_SATELLITE_SHORT_DELAY_SECS = 3;
    private static final int TEST_SATELLITE_LONG_DELAY_SECS = 20;
    private static final boolean USE_FAKE_EXCEPTION = false;
    /**
     * Set after a simulated disconnect and cleared by the next start, which then always sends.
     */
    private static volatile boolean mPendingDisconnect;

    /**
     * Starts at 0, which disables disconnects and delays until setDisconnectPercentage or a reset
     * runs.
     */
    private static volatile int mDisconnectPercent;
    /**
     * The value a reset restores: a roll of 13 or less out of 1..100 disconnects.
     */
    private static int DISCONNECT_PERCENTAGE = 13;
    /**
     * Static, so all instances share a single disconnect timer.
     */
    private static volatile DisconnectTimer mDisconnectTimer;
    //endregion member vars
}
