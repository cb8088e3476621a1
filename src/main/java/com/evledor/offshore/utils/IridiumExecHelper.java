/*
 * Keeps two request flags for the Iridium exec layer, requestStatus and requestConnection, in
 * static volatile fields and mirrors them into SettingsManager keys; setSMRequestStatus and
 * setSMRequestConnection write those keys on the main thread, posting to a main-Looper Handler
 * when called from another thread. A lazily created singleton registers itself as an
 * OffshoreSettingsManager observer, and its onUpdate callback trims changed keys at '^' and hands
 * them to handleExecSettings on the main thread. handleExecSettings reloads changed request flags
 * from settings and calls IridiumExec.notifySettingsChanged. It destroys the singleton once the
 * shutdown key reads true, and otherwise forwards signal and status keys to BaseDownloader.
 * setupHelper clears the shutdown key, creates the instance and writes both request keys false;
 * shutdownHelper only sets the shutdown key, and teardown follows when handleExecSettings sees it.
 */
package com.evledor.offshore.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evledor.interop.IridiumExec;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.sm.SMNotifyChanges;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.DataException;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.ported.DiallerStatus;
import com.evledor.offshore.ported.SignalStatus;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;

import app.files.Subject;

import java.util.ArrayList;

public class IridiumExecHelper implements Observer {
    private static final String TAG = "IridiumExecHelper";

    /**
     * True while this singleton is registered with OffshoreSettingsManager; while false, no
     * onUpdate reaches handleExecSettings, so the doUpdate methods call notifyExecSettingsChanged
     * themselves.
     */
    private static boolean observerRegistered;

    private static IridiumExecHelper instance = null;    // this class is a singleton

    /**
     * Serialises setupHelper, shutdownHelper and logState; it is reentrant, so logState can take
     * it again while setupHelper holds it.
     */
    private static final Object stateLock = new Object();

    /**
     * Guards the request-key writes in doUpdateRequestConnection and doUpdateRequestStatus, as
     * well as each handleExecSettings run started from onSettingsUpdated.
     */
    private static final Object settingsLock = new Object();

    private static final int mLogSMVarPriority = 6;
    private static final String mLogSMVarTag = "Exec-SMVars";

    /**
     * Volatile because a caller thread sets these flags and main-thread Runnables read them later.
     * A posted write uses the flag's value when the Runnable runs, not when it was posted.
     */
    private static volatile boolean helperInitialized;
    private static volatile boolean requestStatus;
    private static volatile boolean requestConnection;


    ///////////////////////////
    private IridiumExecHelper() {
        initFlags();
        registerObserver();
    }

    /**
     * True only when a connection has been requested and the stored dialler status code is still
     * below CONNECTED's code.
     */
    public static boolean isConnectPending() {
        if(!getRequestConnection()) return false;
        if(getConnectionStatus().code < DiallerStatus.CONNECTED.code) return true;
        else return false;
    }

    public static boolean isSupported() {
        return true;
    }

    /**
     * Needs both the in-memory request and a connected status, so a modem that is still connected
     * after the request is cleared gives false.
     */
    public static boolean isActivelyConnected() {
        if(!getRequestConnection()) return false;
        return isConnected();
    }

    public static void logState() {
        final String PTAG = TAG + ".logState -- ";

        // Each value is read fresh from SettingsManager. An exception while building the text is
        // logged instead of thrown, and a null signal status prints as "null".
        synchronized (stateLock) {

            try {
                CLogger.logAtPriority(TAG, Log.ERROR, PTAG + "***" + "  "
                        + "mExecHelperInitialized: " + helperInitialized
                        + "\n ** mRequestStatus: " + requestStatus + " ** mRequestConnection: " + requestConnection
                        + " ** \n ** getConnectionStatus: " + getConnectionStatus()
                        + " ** getConnectionStatusText: " + getConnectionStatusText()
                        + " ** \n ** getSignalStatus: " + getSignalStatus() + " ** getSignalStrength: " + getSignalStrength()
                        + " ** "
                        + "\n" + "***" + " ");
            }
            catch(Exception ex) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, PTAG + "problem; logging failed: ", ex);
            }

        }
    }

    /**
     * Notify IridiumExec that settings have been changed.
     */
    private static void notifyExecSettingsChanged() {
        final String PTAG = TAG + ".notifySettingsChanged -- ";

        CLogger.logAtPriority(TAG, Log.ERROR, PTAG + "*** Exec native call: notifySettingsChanged ***");

        doNothing();

        // An exception from IridiumExec is logged and not rethrown, so the settings write or
        // update handler that called this carries on.
        try {
            IridiumExec.instance().notifySettingsChanged();
        }
        catch(Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, PTAG + "problem: ", ex);
        }
    }

    private void unregisterObserver() {
        final String PTAG = TAG + ".removeObserver -- ";

        // A missing settings manager is raised as a DataException only to reach the log in the
        // catch; observerRegistered then keeps its value until resetState clears it.
        try {
            // unregister as change-listener during shutdown!
            SMNotifyChanges sm = OffshoreSettingsManager.getInstance();

            if (sm == null) {
                String msg = "Unable to remove observer -- OffshoreSettingsManager not setup!";
                throw new DataException(PTAG + msg);
            }

            // remove IridiumExec as a settings observer
            sm.removeObserver(this);
            observerRegistered = false;
            return;
        }
        catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, PTAG + "failed to remove DS as SM-observer: ", ex);
        }

    }

    private static void resetState() {
        // initFlags sets helperInitialized to true, so the false assignment must come after it;
        // observerRegistered is cleared as well.
        initFlags();
        helperInitialized = false;
    }

    public static void setRequestConnection(boolean value) {
        // Changes only the in-memory flag; setSMRequestConnection also writes it to settings.
        requestConnection = value;
    }

    public static void setRequestStatus(boolean value) {
        requestStatus = value;
    }

    /**
     * Set the SM request 'connection' state; the setting itself is written on the 'main' Thread.
     */
    public static void setSMRequestConnection(final boolean connect, final String source) {
        final String PTAG = TAG + ".setSMRequestConnection -- ";

        // The flag is set first because doUpdateRequestConnection reads it back, whether it runs
        // right away or later from the posted Runnable.
        setRequestConnection(connect);

        if (AppUtils.isOnMainThread()) {
            doUpdateRequestConnection(source); // update it now!
            return;
        }

         // not on main Thread ... so do it there!
        final String TASK_TAG = "R-SM-RequestConnection";

        // A null Handler means nothing is written; the in-memory flag has still changed, so
        // settings and memory differ until the next write.
        Handler h = createMainHandler();
        if (h == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, PTAG + "handler null; failed to update setting");
            return;
        }

        h.post(new Runnable() {
            @Override
            public void run() {
                doUpdateRequestConnection(source);
            }
        });
    }

    public static void setSMRequestStatus(boolean value) {
        // Follows the same pattern as setSMRequestConnection; the posted Runnable reaches
        // doUpdateRequestStatus through applyRequestStatus.
        setRequestStatus(value);

        if (AppUtils.isOnMainThread()) {
            doUpdateRequestStatus();
            return;
        }

        // not main Thread ... so do it there!
        final String TASK_TAG = "R-SM-RequestStatus";

        Handler h = createMainHandler();
        if (h == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, "setSMRequestStatus -- handler null; failed to update setting");
            return;
        }

        h.post(new Runnable() {
            @Override
            public void run() {
                applyRequestStatus();
            }
        });
    }

    /**
     * Setup this helper class
     */
    public static void setupHelper() {
        String TASK_NAME = TAG + ".setupHelper";
        final String PTAG = TASK_NAME + " -- ";

        // Order is: clear the shutdown key, create and register the singleton, then write both
        // request keys false. A failure at any step is logged, the remaining steps are skipped,
        // and logState still runs.
        synchronized (stateLock) {
            try {
                // clear any pending shutdown flag!
                updateShutdownFlag(false);

                IridiumExecHelper helper = getInstance();

                if(null == helper) {
                    String msg = PTAG + "failed to create helper!";
                    CLogger.logAtPriority(TAG, Log.ERROR, PTAG + msg);
                    // Thrown inside the try, so it lands in the catch below and setupHelper itself
                    // does not throw to its caller.
                    throw new BaseRuntimeException(PTAG + msg);
                }

                // now initialize Iridium Exec 'requestConnection' and 'requestStatus' states to 'false'
                setSMRequestStatus(false);
                setSMRequestConnection(false, TASK_NAME);
            }
            catch(Exception ex) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, PTAG + "problem; setup failed: ", ex);
            }

            logState();
        }

    }

    public static void shutdownHelper() {

        // Only records the request in the shutdown key; the singleton is torn down when
        // handleExecSettings later sees that key as true.
        synchronized (stateLock) {
            // mark shutdown request as pending
            updateShutdownFlag(true);
            logState();
        }

    }

    private static void updateShutdownFlag(boolean value) {

        // A write error is logged and not thrown, so setup and shutdown continue past it.
        try {
            final String SM_SHUTDOWN_KEY = "IridiumExec_RequestShutdown";
            SettingsManager.addSettingNative(SM_SHUTDOWN_KEY, value, "updateShutdownFlag");
        }
        catch(Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG + ".setShutdownFlag -- problem: ", ex);
        }
    }

    private void onSettingsUpdated(ArrayList<String> updatedKeys) {
        final String PTAG = TAG + ".updatedSettings -- ";

        synchronized (settingsLock) {
            // A null list counts as empty and ends in the early return below.
            int len = updatedKeys == null ? 0 : updatedKeys.size();

            ArrayList<String> keysFiltered = new ArrayList<>();

            for (int i = 0; i < len; i++) {

                int colonIdx;
                String key = updatedKeys.get(i);
                // Only the part of a key before '^' is kept; for example
                // "IridiumExec_SignalStatus^x" becomes "IridiumExec_SignalStatus", and a key
                // without '^' passes through unchanged.
                colonIdx = key.indexOf("^");

                if (-1 != colonIdx) {
                    key.substring(colonIdx + 1);
                    key = key.substring(0, colonIdx);
                }

                keysFiltered.add(key);
            }

            // create a new array-list
            final ArrayList<String> keysCopy = new ArrayList<>(keysFiltered);

            // Nothing is dispatched when the list is empty.
            if (0 == keysCopy.size()) return;

            // ok .. handle the setting changes!
            if (AppUtils.isOnMainThread()) {
                try {
                    handleExecSettings(keysCopy); // pass filtered updates list
                } catch (Exception ex) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, PTAG + "problem: ", ex);
                }
                return;
            }

            // must do this on Main Thread!
            final String TASK_TAG = "R-SM-RequestStatus";

            Handler h = createMainHandler();
            if (h == null) {
                CLogger.logAtPriority(TAG, Log.ERROR, PTAG + "handler null; failed to update IridiumExec settings(s)");
                return;
            }

            // post returns at once and the outer lock is released, so the Runnable takes
            // settingsLock again before it handles the keys.
            h.post(new Runnable() {
                @Override
                public void run() {

                    synchronized (settingsLock) {
                        try {
                            handleExecSettings(keysCopy); // pass filtered updates list
                        } catch (Exception ex) {
                            CLogger.logAtPriorityWithThrowable(TASK_TAG, Log.ERROR, PTAG + " -- problem: ", ex);
                        }
                    }

                }
            });
        }
    }

    /**
     * Package-level entry that makes the same key write as the main-thread branch of
     * setSMRequestStatus.
     */
    static void applyRequestStatus() {
        doUpdateRequestStatus();
    }

    private void registerObserver() {
        final String PTAG = TAG + ".addObserver -- ";

        // On success observerRegistered becomes true, which stops doUpdateRequestConnection and
        // doUpdateRequestStatus from notifying IridiumExec directly; a failure is logged and the
        // flag stays false.
        try {
            // register ourselves as a change-listener in order to handle updates to
            // Offshore settings
            SMNotifyChanges sm = OffshoreSettingsManager.getInstance();

            if (sm == null) {
                String msg = " Unable to setup observer -- OffshoreSettingsManager not setup!";
                throw new DataException(PTAG + msg);
            }

            // add IridiumExec as a settings observer
            sm.addObserver(this);    // add ourselves as an observer to receive notification of updates
            observerRegistered = true;
            return;
        }
        catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, PTAG + "failed to add DS as SM-observer: ", ex);
        }

    }

    /**
     * Asks the manager to drop this observer before the reference is cleared, and resetState
     * leaves helperInitialized false; the next getInstance call builds and registers a new helper.
     * handleExecSettings calls this when the shutdown key reads true.
     */
    public static void destroy() {
        if(null == instance) return;

        instance.unregisterObserver();
        resetState();

        // free reference to help garbage-collection!
        instance = null;
    }

    public static void doNothing() {
        // no-op
    }

    /**
     * Delegates to DiallerStatus.canConnect on the stored status, where NOT_DETECTED's code is
     * passed as the default.
     */
    public static boolean canConnect() {
        DiallerStatus status = getConnectionStatus();

        return status.canConnect();
    }

    public static boolean isConnected() {
        return getConnectionStatus().isConnected();
    }

    public static boolean isReadyToConnect() {
        boolean initOK = getRequestStatus();

        // ready when connection is one of the states allowed by canConnect()
        boolean modemOK = canConnect();

        // isReadyToConnect = [ requestStatus == true && stateOK == true ]
        boolean isReady = initOK && modemOK;
        return isReady;
    }

    private static void doUpdateRequestConnection(String source) {
        final String PTAG = TAG + ".doUpdateRequestConnection";

        // Runs on the main thread when reached through setSMRequestConnection, so the write cannot
        // interleave with a handleExecSettings run that holds the same lock.
        synchronized(settingsLock) {
            try {
                // Reads the flag at run time, so two quick calls may both write the latest value;
                // source appears only in the log line.
                boolean requst = getRequestConnection();
                SettingsManager.addSettingNative("IridiumExec_RequestConnection", requst, PTAG);

                // notify explicitly only when not registered as a settings observer
                if(!observerRegistered) {
                    notifyExecSettingsChanged();
                }
                CLogger.logAtPriority(TAG, Log.VERBOSE, PTAG + " ; just updated IridiumExec_RequestConnection -> " + requst
                        + " for: " + source);
            }
            catch (Exception ex) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, PTAG + " -- problem; failed writing key: IridiumExec_RequestConnection", ex);
            }
        }
    }

    private static void doUpdateRequestStatus() {
        final String PTAG = TAG + ".doUpdateRequestStatus";

        synchronized(settingsLock) {
            try {
                // Reads the current in-memory flag, like the connection variant, so a posted write
                // stores the latest value.
                boolean status = getRequestStatus();
                SettingsManager.addSettingNative("IridiumExec_RequestStatus", status, PTAG);

                // notify explicitly only when not registered as a settings observer
                if(!observerRegistered) {
                    notifyExecSettingsChanged();
                }
                CLogger.logAtPriority(TAG, Log.VERBOSE, PTAG + " ; just updated IridiumExec_RequestStatus -> " + status);
            }
            catch (Exception ex) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, PTAG + " -- problem; failed writing key: IridiumExec_RequestStatus", ex);
            }
        }

    }

    public static boolean getRequestConnection() {
        return requestConnection;
    }

    public static boolean getRequestStatus() {
        return requestStatus;
    }

    public static DiallerStatus getConnectionStatus() {
        String key = "IridiumExec_ConnectionStatus";
        // The stored long is narrowed to int before DiallerStatus.valueOf, and NOT_DETECTED's code
        // is passed as the default.
        long code = SettingsManager.getSettingAsLongOrDefault(key, DiallerStatus.NOT_DETECTED.code);
        return DiallerStatus.valueOf((int)code);
    }

    public static String getConnectionStatusText() {
        String key = "IridiumExec_ConnectionStatusText";
        return SettingsManager.getSettingAsStringWithConversion(key);
    }

    private static Handler createMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * Reads the stored key, unlike getRequestConnection, which returns the in-memory flag; a read
     * failure is logged and gives false.
     */
    public static boolean getSMRequestConnection() {

        boolean request_connection = false;

        try {
            request_connection = SettingsManager.getSettingAsBoolean("IridiumExec_RequestConnection");
        }
        catch (Exception ex) {
            String PTAG = TAG + ".getSMRequestConnection -- ";
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, PTAG + "FATAL; reading key: IridiumExec_RequestConnection", ex);
        }

        return request_connection;
    }

    /**
     * Reads the stored key rather than the in-memory flag; a read failure is logged and gives
     * false.
     */
    public static boolean getSMRequestStatus() {

        boolean request_status = false;

        try {
            request_status = SettingsManager.getSettingAsBoolean("IridiumExec_RequestStatus");
        }
        catch (Exception ex) {

            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getSMRequestStatus -- FATAL; reading key: IridiumExec_RequestStatus", ex);
        }

        return request_status;
    }

    public static SignalStatus getSignalStatus() {
        SignalStatus status = null;

        try {
            String key = "IridiumExec_SignalStatus";
            long val = SettingsManager.getSettingAsLong(key);
            // An integer that SignalStatus.valueOf does not match becomes FAILED rather than null.
            status = SignalStatus.valueOf((int)val);
            if(null == status) status = SignalStatus.FAILED;
        }
        catch(Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in getSignalStatus; failed reading key: " + "IridiumExec_SignalStatus", ex);
        }

        // null when the setting could not be read
        return status;
    }

    public static long getSignalStrength() {
        long strength;
        // -1 is passed as the default; handleExecSettings floors the value at 0 before forwarding
        // it.
        strength = SettingsManager.getSettingAsLongOrDefault("IridiumExec_SignalStrength", -1);
        return strength;
    }

    /**
     * Provides access to the single Iridium Exec settings helper class and
     * initialize it if NULL reference is found.
     *
     * @return IridiumExecHelper singleton reference.
     */
    public static IridiumExecHelper getInstance() {
        // Construction runs registerObserver, so the first call also subscribes this helper to
        // settings changes.
        if (null == instance) {
            instance = new IridiumExecHelper();
        }
        return instance;
    }

    private void handleExecSettings(ArrayList<String> keys) {
        String requestKeys = "IridiumExec_RequestStatus";

        try {
            if (keys.size() == 0) return;

            // keep only the IridiumExec keys
            ArrayList<String> execKeys = new ArrayList<>();
            // Only keys starting with "IridiumExec_" are kept; for example ["Other",
            // "IridiumExec_SignalStrength"] leaves just the signal-strength key.
            for (String key : keys) {
                if (key.startsWith("IridiumExec_")) {
                    execKeys.add(key);
                }
            }

            if (execKeys.size() == 0) return;

            boolean hasRequestStatus = execKeys.contains("IridiumExec_RequestStatus");
            boolean hasRequestConnection = execKeys.contains("IridiumExec_RequestConnection");
            boolean hasRequestShutdown = execKeys.contains("IridiumExec_RequestShutdown");

            // requestKeys only builds log text: with both request keys it reads
            // "IridiumExec_RequestStatus , IridiumExec_RequestConnection", and with only the
            // shutdown key it is empty.
            if (hasRequestStatus || hasRequestConnection || hasRequestShutdown) {
                if (!hasRequestStatus) {
                    requestKeys = "";
                }
                if (hasRequestConnection) {
                    if (requestKeys.length() != 0) {
                        requestKeys = requestKeys + " , ";
                    }
                    requestKeys = requestKeys + "IridiumExec_RequestConnection";
                }

                CLogger.logAtPriority(TAG, Log.VERBOSE, "handleExecSettings -- about to call notifySettingsChanged for key(s): " + requestKeys);

                // Each changed request flag is refreshed from settings.
                if (hasRequestStatus) {
                    setRequestStatus(getSMRequestStatus());
                }
                if (hasRequestConnection) {
                    setRequestConnection(getSMRequestConnection());
                }

                logState();
                // Notification happens here for any changed request or shutdown key; while the
                // helper is registered, this is the only place the doUpdate writes lead to
                // IridiumExec being notified.
                notifyExecSettingsChanged();

                // A change of the shutdown key to true tears the helper down, and modem state is
                // then not forwarded.
                if (hasRequestShutdown && SettingsManager.getSettingAsBoolean("IridiumExec_RequestShutdown")) {
                    destroy();
                    return;
                }
            }

            // forward modem state changes to the downloader
            BaseDownloader downloader = BaseDownloader.getInstance();
            if (downloader == null) return;

            if (execKeys.contains("IridiumExec_SignalStatus")) {
                downloader.setIridiumExecSignalStatus(getSignalStatus());
            }
            if (execKeys.contains("IridiumExec_ConnectionStatusText")) {
                downloader.setIridiumExecStatusText(getConnectionStatusText());
            }
            if (execKeys.contains("IridiumExec_SignalStrength")) {
                // Narrowed to int and floored at 0, so the -1 default arrives as 0.
                downloader.setIridiumExecSignalStrength(Math.max(0, (int) getSignalStrength()));
            }

            logState();
        }
        catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "handleExecSettings -- problem: ", ex);
        }
    }

    /**
     * Sets helperInitialized true and observerRegistered false; resetState overwrites
     * helperInitialized afterwards.
     */
    private static void initFlags() {
        helperInitialized = true;
        observerRegistered = false;
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void checkSubject(Subject sub, SourceType type) {

        // Rejects a null subject, and any type other than SETTING including null, with a
        // DataException; the subject itself is not stored.
        if (sub == null) {
            String msg = TAG + " -- Cannot set a 'Null' Subject";
            throw new DataException(msg);
        }

        String ctype = (type == null ? "-null-" : type.toString());

        // accept SourceType.Setting only
        if (SourceType.SETTING != type) {

            String msg = TAG + " -- unexpected SourceType(" + ctype + "). Huh?";
            throw new DataException(msg);
        }

    }

    /**
     * Callback from Subject when an update occurs that affects this Observer
     *
     * @param type     - identifies the source of the update
     * @param changes - list of the SettingsManager (SM) keys that changed
     */
    @Override
    public void onUpdate(SourceType type, ArrayList<String> changes) {

        // Only SETTING updates with a non-null list are handled, and DATA and others are ignored;
        // a null type makes this enum switch throw NullPointerException.
        switch (type) {
            case SETTING:
                // 'changes' holds the SettingsManager keys that were written
                String sval = (changes == null ? "-null-" : changes.toString());

                if(changes != null) {
                    String msg = "SM Update received: " + sval;
                    // The list is passed on as given; onSettingsUpdated builds its own trimmed
                    // copy before it hands keys to the main thread.
                    onSettingsUpdated(changes);
                }
                break;
            case DATA:
                // ignore!
                break;
            default:
                // ignore!
        }

    }
}
