package app.files;

import android.util.Log;

import com.evledor.interop.GMN;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils;
import com.evledor.offshore.dwnld.DownloaderType;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.ported.DiallerStatus;

public class GmnHelper {

    private static final String TAG = "GMNHelper";

    /**
     * Number of times the dialler status is polled while deciding whether, or waiting until,
     * a hang up is no longer required.
     */
    private static final int TEST_FOR_HANGUP_RETRIES = 5;

    private static volatile GMN.OptimizerInterface optimizerInterface;
    private static volatile boolean optimizerReady;
    private static volatile boolean optimizerDialing;

    private static volatile GMN.SatFiInterface satFiInterface;
    private static volatile boolean satFiReady;
    private static volatile boolean satFiDialing;

    private static volatile GMN.XGateInterface xGateInterface;
    private static volatile boolean xGateReady;
    private static volatile boolean xGateDialing;

    /**
     * Read and written only inside the lock, so it needs no volatile.
     */
    private static String lastStatusTime;

    private static final Object lock = new Object(); // lock synchronization object
    private static final GmnHelper instance; // singleton instance

    static {
        instance = new GmnHelper();
    }

    /**
     * Runs once during class initialisation through the static instance, so all state starts
     * cleared.
     */
    private GmnHelper() {
        resetFields();
    }

    private static void resetFields() {
        optimizerInterface = null;
        optimizerReady = false;
        optimizerDialing = false;
        satFiInterface = null;
        satFiReady = false;
        satFiDialing = false;
        xGateInterface = null;
        xGateReady = false;
        xGateDialing = false;
    }

    /**
     * Single place to change the priority used for routine info logs.
     */
    private static int infoLevel() {
        return Log.INFO;
    }

    /**
     * Gateway to the {@link GMN.OptimizerInterface}; creates a new interface when none is ready,
     * otherwise returns the existing one.
     *
     * @return configured <code>OptimizerInterface</code> or null
     */
    @SuppressWarnings("WeakerAccess")
    public static GMN.OptimizerInterface getOptimizerInterface() {

        synchronized (lock) {
            GMN.OptimizerInterface rv = optimizerInterface;

            // A failed creation leaves the ready flag false, so the next call tries to create the
            // interface again. Callers must handle a null return.
            if (!optimizerReady) {
                rv = optimizerInterface = (GMN.OptimizerInterface) createInterface(DownloaderType.OPTIMIZER);
                optimizerReady = (optimizerInterface != null);
                CLogger.logAtPriority(TAG, infoLevel(), "makeOptimizerInterface -- created new interface; success: " + optimizerReady);
            }
            else {
                String toStr = (rv == null ? "-null-" : rv.toString());
                CLogger.logAtPriority(TAG, infoLevel(), "makeOptimizerInterface -- returned existing interface: " + toStr);
            }
            return rv;
        }
    }

    /**
     * Gateway to the {@link GMN.SatFiInterface}; creates a new interface when none is ready,
     * otherwise returns the existing one.
     *
     * @return configured <code>SatFiInterface</code> or null
     */
    @SuppressWarnings("WeakerAccess")
    public static GMN.SatFiInterface getSatFiInterface() {

        synchronized (lock) {
            GMN.SatFiInterface rv = satFiInterface;

            if (!satFiReady) {
                rv = satFiInterface = (GMN.SatFiInterface) createInterface(DownloaderType.SATFI);
                satFiReady = (satFiInterface != null);
                CLogger.logAtPriority(TAG, infoLevel(), "makeSatfiInterface -- created new interface; success: " + satFiReady);
            }
            else {
                String toStr = (rv == null ? "-null-" : rv.toString());
                CLogger.logAtPriority(TAG, infoLevel(), "makeSatfiInterface -- returned existing interface: " + toStr);
            }
            return rv;
        }
    }

    /**
     * Shuts down all configured GMN i/fs and resets the helper state.
     */
    @SuppressWarnings("WeakerAccess")
    public static void shutdownAll() {
        shutdownOptimizer();
        shutdownSatFi();
        shutdownXGate();

        // Runs after all three shutdowns. It leaves every field null or false even if a shutdown
        // failed before clearing its own fields.
        resetFields();
    }

    /**
     * Detaches the given i/f from the {@link BaseDownloader}, disconnects it and calls the GMN Lib
     * {@linkplain GMN#close()} method.
     *
     * @param gmn    interface to shut down; nothing to do if null
     * @param caller tag for 'the call-er'
     */
    @SuppressWarnings({"WeakerAccess", "UnusedReturnValue"})
    public static void shutdown(GMN gmn, String caller) {
        synchronized (lock) {
            try {
                if (gmn != null) {
                    String toStr = gmn.toString();
                    CLogger.logAtPriority(TAG, infoLevel(), "shutdownGMN -- GMN: " + gmn + " ; type: " + toStr);

                    final BaseDownloader downloader = BaseDownloader.getInstance();

                    // Fields and the downloader's reference are cleared before disconnect and
                    // close. If either of those throws, the helper still treats this type as not
                    // set up, and the next getter creates a new interface.
                    if (gmn instanceof GMN.OptimizerInterface) {
                        if (downloader != null) downloader.setOptimizerInterface(null);
                        optimizerInterface = null;
                        optimizerReady = false;
                    } else if (gmn instanceof GMN.SatFiInterface) {
                        if (downloader != null) downloader.setSatFiInterface(null);
                        satFiInterface = null;
                        satFiReady = false;
                    } else if (gmn instanceof GMN.XGateInterface) {
                        if (downloader != null) downloader.setXGateInterface(null);
                        xGateInterface = null;
                        xGateReady = false;
                    }

                    disconnect(gmn, "shutdownGMN (for " + gmn.getName() + ")");
                    setDialing(gmn, false);
                    gmn.close();

                    CLogger.logAtPriority(TAG, infoLevel(), "shutdownGMN -- caller: " + caller + " ; interface shutdown; native: close() called");
                }
                else {
                    CLogger.logAtPriority(TAG, infoLevel(), "shutdownGMN -- caller: " + caller + " ; interface not setup (nothing to do)");
                }
            }
            catch (Exception xThat) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in shutdownGMN -- shutdown failed!", xThat);
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static void shutdownOptimizer() {
        shutdown(optimizerInterface, "shutdownOptimizer");
    }

    @SuppressWarnings({"WeakerAccess", "RedundantSuppression"})
    public static void shutdownSatFi() {
        shutdown(satFiInterface, "shutdownSatFi");
    }

    @SuppressWarnings("WeakerAccess")
    public static void shutdownXGate() {
        shutdown(xGateInterface, "shutdownXGate");
    }

    /**
     * Calls the GMN Lib's {@link GMN#dialup()}.
     *
     * @param gmn to use
     */
    public static void connect(GMN gmn) {
        synchronized (lock) {
            if (gmn != null) {
                // dialup() is not guarded. If it throws, the exception reaches the caller and the
                // dialing flag is left unchanged.
                gmn.dialup();
                setDialing(gmn, true);

                CLogger.logAtPriority(TAG, infoLevel(), "connect -- native: dialup() called");
                CLogger.logAtPriority(TAG, Log.INFO, "connect -- done");
            }
            else {
                CLogger.logAtPriority(TAG, Log.ERROR, "connect -- " + "interface not setup!");
            }
        }
    }

    /**
     * Calls the GMN Lib's {@link GMN#hangup()} if {@link #requiresHangup(GMN)} reports the
     * {@code gmn} as connected, then waits for the connection to drop.
     *
     * @param gmn    that should be 'disconnected' else nothing to do
     * @param caller tag for 'the call-er'
     */
    public static void disconnect(GMN gmn, String caller) {
        // The lock is held for the whole hang-up and wait, so every other helper call blocks
        // meanwhile. Worst case: requiresHangup can poll for about 10 s (5 × 2 s), then each of up
        // to 5 one-second pauses below re-runs it, so the lock may be held for about a minute.
        synchronized (lock) {
            if (null == gmn) {
                CLogger.logAtPriority(TAG, Log.ERROR, "disconnect -- (" + caller + ") " + "disconnect -- interface not setup!");
                return;
            }

            boolean callHangup = GmnHelper.requiresHangup(gmn);
            boolean hangupCalled = false;
            if (callHangup) {
                try {
                    gmn.hangup();
                    CLogger.logAtPriority(TAG, infoLevel(), "disconnect -- native: hangup() called");
                } catch (Exception e) {
                    CLogger.unconditionalInfoWithThrowable(TAG, "problem calling hangup", e);
                }
                // This is set even when hangup() threw, so the result log reads "'hangup' called"
                // for a failed attempt too.
                hangupCalled = true;
            }

            int tt = callHangup ? TEST_FOR_HANGUP_RETRIES : 0;

            // wait for the hang up to take effect, re-testing after each pause
            while (tt > 0 && callHangup) {
                try {
                    Thread.sleep(1000); // wait a sec before testing again...
                } catch (InterruptedException e) {
                    // keep the interrupt visible to the caller and stop waiting
                    Thread.currentThread().interrupt();
                    break;
                }

                tt--;
                callHangup = GmnHelper.requiresHangup(gmn);
            }

            // Cleared whether or not the connection was seen to drop.
            setDialing(gmn, false);

            String result = hangupCalled ? "'hangup' called" : "'hangup' not required";

            CLogger.logAtPriority(TAG, Log.VERBOSE, "disconnect -- aka 'hangup' -- " + result + " ; caller: " + caller);
        }
    }

    /**
     * True if the <code>GMN</code> instance is not null and its {@link DiallerStatus} is, or
     * becomes within the allowed retries, {@linkplain DiallerStatus#CONNECTED}. While the status
     * is undecided, {@link GMN#status()} is requested between checks.
     *
     * @param gmn to check
     * @return true if gmn is <b>currently</b> dialed up
     */
    private static boolean requiresHangup(GMN gmn) {
        if (gmn == null) return false;

        DiallerStatus status = currentStatus(gmn);

        if (DiallerStatus.NOT_DETECTED == status || DiallerStatus.NOT_CONNECTED == status) {
            // nothing to do here
            return false;
        }

        if (DiallerStatus.CONNECTED == status) {
            return true;
        }

        int retries = TEST_FOR_HANGUP_RETRIES;

        // Only an undecided status reaches this loop. It polls up to TEST_FOR_HANGUP_RETRIES
        // times, asking the library for a fresh status() and pausing 2 s between checks.
        while (0 < retries && gmn != null) {

            status = currentStatus(gmn);

            if (DiallerStatus.CONNECTED == status) {
                return true;
            }

            if (DiallerStatus.NOT_DETECTED == status || DiallerStatus.NOT_CONNECTED == status) {
                // not dialed up; drop out of testing
                break;
            }

            // If status() throws, the sleep is skipped, so the next check follows immediately. An
            // interrupt stays visible to the caller and ends the polling.
            try {
                gmn.status();
                CLogger.logAtPriority(TAG, infoLevel(), "requiresHangup -- native: status() called");

                Thread.sleep(2000);
            } catch (InterruptedException xLeetMate) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "requiresHangup -- problem: ", e);
            }

            retries--;
        }

        // Retries are still above zero after a break, so this logs only when every poll stayed
        // undecided. That case is still reported as "no hang up needed".
        if (retries <= 0) {
            CLogger.logAtPriority(TAG, Log.ERROR, "requiresHangup -- exhausted retries(" + TEST_FOR_HANGUP_RETRIES + ")");
        }

        return false; // if we made it to here, hang up is not required
    }

    /**
     * Returns the current status for the {@link GMN} i/f or <code>NOT_DETECTED</code> if the i/f
     * is null.
     *
     * @param gmn to use
     * @return current status of {@link DiallerStatus}
     */
    @SuppressWarnings("WeakerAccess")
    public static DiallerStatus currentStatus(GMN gmn) {

        synchronized (lock) {
            if (gmn == null) {
                CLogger.logAtPriority(TAG, Log.VERBOSE, "getCurrentStatus -- " + "WARNING: interface was null. Returning: 'DiallerStatus.NOT_DETECTED'");
                return DiallerStatus.NOT_DETECTED;
            }

            DiallerStatus rv = gmn.getCurrentStatus();

            return rv;
        }
    }

    /**
     * Returns null unless isInterfaceSetup confirms this type, so a half-set-up interface is never
     * handed out.
     */
    private static GMN interfaceFor(DownloaderType type) {
        GMN rv = null;

        if (isInterfaceSetup(type)) {
            switch (type) {
                case OPTIMIZER:
                    rv = optimizerInterface;
                    break;
                case XGATE:
                    rv = xGateInterface;
                    break;
                case SATFI:
                    rv = satFiInterface;
                    break;
            }
        }

        return rv;
    }

    public static GmnHelper getInstance() {
        return instance;
    }

    /**
     * Interfaces of any other type are ignored.
     */
    private static void setDialing(GMN gmn, boolean dialing) {
        if (gmn instanceof GMN.OptimizerInterface) {
            optimizerDialing = dialing;
        } else if (gmn instanceof GMN.SatFiInterface) {
            satFiDialing = dialing;
        } else if (gmn instanceof GMN.XGateInterface) {
            xGateDialing = dialing;
        }
    }

    private static GMN createInterface(DownloaderType type) {
        GMN gmn = null;

        // Intrinsic locks are reentrant. The getters call this while holding lock, and shutdown
        // and currentStatus lock again on the same thread without deadlock.
        synchronized (lock) {
            try {
                // Non-null only when the interface of this type is both non-null and marked ready.
                gmn = interfaceFor(type);

                // shut down any existing interface of this type before replacing it
                if (gmn != null) {
                    shutdown(gmn, "setupGMN");
                }

                switch (type) {
                    case OPTIMIZER:
                        gmn = new GMN.OptimizerInterface();
                        break;
                    case XGATE:
                        gmn = new GMN.XGateInterface();
                        break;
                    case SATFI:
                        gmn = new GMN.SatFiInterface();
                        break;
                    default:
                        throw new IllegalStateException("setupGMN -- invalid type: " + type);
                }

                CLogger.logAtPriority(TAG, infoLevel(), "setupGMN -- interface: " + gmn + " ; type: " + type);
            }
            catch (Exception xException) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in setupGMN -- setup failed!", xException);
            }
        }
        return gmn;
    }

    /**
     * An interface counts as set up only when it is non-null and its ready flag is set. Exactly
     * one of the two being set is logged as an improper setup. A null type gives false.
     */
    private static boolean isInterfaceSetup(DownloaderType type) {
        boolean rv = false;

        if (type != null) {
            switch (type) {
                case OPTIMIZER:
                    if (optimizerInterface != null && optimizerReady) {
                        rv = true;
                    } else if (optimizerInterface != null || optimizerReady) {
                        CLogger.logAtPriority(TAG, Log.ERROR, "isInterfaceSetup -- improper setup for DownloaderType: " + type);
                    }
                    break;
                case XGATE:
                    if (xGateInterface != null && xGateReady) {
                        rv = true;
                    } else if (xGateInterface != null || xGateReady) {
                        CLogger.logAtPriority(TAG, Log.ERROR, "isInterfaceSetup -- improper setup for DownloaderType: " + type);
                    }

                    break;
                case SATFI:
                    if (satFiInterface != null && satFiReady) {
                        rv = true;
                    } else if (satFiInterface != null || satFiReady) {
                        CLogger.logAtPriority(TAG, Log.ERROR, "isInterfaceSetup -- improper setup for DownloaderType: " + type);
                    }
                    break;
                default:
                    CLogger.logAtPriority(TAG, Log.ERROR, "isInterfaceSetup -- unknown DownloaderType: " + type);
                    break;
            }
        }
        return rv;
    }

    /**
     * Calls the <b>GMN Lib</b> interface's {@link GMN#status()}.
     * @param gmn to request the status from
     */
    public static void requestStatus(GMN gmn) {
        // The null check runs before taking the lock, so a null interface never waits on a long
        // disconnect.
        if (gmn == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, "getStatus -- " + "interface not setup!");
            return;
        }

        synchronized (lock) {
            try {
                gmn.status();

                String now = DateUtils.nowFormattedWithSeconds();
                String last = lastStatusTime != null? lastStatusTime : "n/a";
                // Updated only after status() returns normally. A failed request leaves the
                // previous time in place.
                lastStatusTime = now;

                CLogger.logAtPriority(TAG, Log.DEBUG, "getStatus -- 'status' requested now @ " + now + " for i/f: " + gmn + "; previous request @ " + last + " -- done");
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getStatus -- problem: ", e);
            }
        }
    }
}
