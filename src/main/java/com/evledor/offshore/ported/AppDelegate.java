/*
 * Acts as the app-level lifecycle hub: it extends OffshoreApp and registers itself with
 * ProcessLifecycleOwner in onCreate. From then on, a process start leads to notifyForegrounded,
 * and a process stop leads to notifyExiting when signalUserExiting has set the exit flag, or to
 * notifyBackgrounded otherwise. Foregrounding turns on device location and queues
 * BkgrdDeviceSetupTask. That task runs a chain of native, settings, Iridium, GMN and server-sync
 * setup steps under DEVICE_LOCK and records the outcome in a volatile flag and in a private
 * preferences file. Exiting tears the same pieces down under the same lock and queues a task that
 * ends the process. Static helpers clear cached data groups and map routing-mode and boat-polar
 * settings to and from small integer indexes.
 */
package com.evledor.offshore.ported;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.files.AssetTiles;
import app.files.GmnHelper;
import app.files.IridiumGOHelper;

import com.evledor.interop.GMN;
import com.evledor.interop.GribManager;
import com.evledor.interop.Native;
import com.evledor.mobile.android.locn.DeviceLocation;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.PrefsWrapper;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.ExitTimer;
import com.evledor.mobile.android.util.JsonUtils;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.okhttp.IridiumUsageChecker;
import com.evledor.offshore.pref.mgr.DataManager;
import com.evledor.offshore.pref.mgr.OffshoreDataManager;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;
import com.evledor.offshore.utils.IridiumExecHelper;
import com.evledor.task.AsyncTaskBase;
import com.evledor.task.BaseNetworkTask;
import com.evledor.task.ErrorTaskResult;
import com.evledor.task.SharedExecutor;
import com.evledor.task.TaskResult;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keep stops code shrinking from removing or renaming this class, so anything that looks it up by
 * name still finds it.
 */
@Keep
public class AppDelegate extends OffshoreApp implements DefaultLifecycleObserver
{
    /**
     * Base log tag; most methods build a local "TAGg" prefix from it so each log line names the
     * method it came from.
     */
    private static final String TAG = "AppDelegate";

    // instance data .....................................................

    private static volatile boolean mGMNTestRunning = false;

    /**
     * In-memory copy of whether device setup finished successfully. devicesInitialized reads it
     * under DEVICE_LOCK, writeDevicesInitialized sets it and resetDeviceState clears it; volatile
     * makes a write visible to other threads without taking the lock.
     */
    private static volatile boolean mDevicesInitialized = false;

    /**
     * Exit request flag shared by every instance. signalUserExiting sets it, the constructor,
     * onCreate and resetUserExiting clear it, and onStop reads it to choose between exiting and
     * merely backgrounding.
     */
    private static volatile boolean mUserRequestedExit = false;

    /**
     * Internal half of avoidingThreadCreation; it is set true when an exit begins and cleared
     * again by the constructor.
     */
    private static volatile boolean mAvoidThreadCreation = false;

    // exit handling (device)
    private ExitTimer mDeviceTimer = null;

    /**
     * Key under which the device-initialised boolean is stored in DEVICE_PREF_FILE;
     * devicesInitializedPref reads it and writeDevicesInitialized writes it.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static final String KEY_DEVICES_INITIALIZED = "devices_initialized";

    /**
     * Monitor that serialises device setup, device shutdown and the init-flag reads and writes.
     * Java monitors are re-entrant, so writeDevicesInitialized and devicesInitialized can lock it
     * again from inside the setup task or shutdownDeviceSupport without deadlocking.
     */
    private static final Object DEVICE_LOCK = new Object();

    /**
     * Name of the private preferences file that getPrefs opens for the persisted device state.
     */
    private static final String DEVICE_PREF_FILE = "DevicePrefsFile";

    // singleton instance object .....................................

    private static final AppDelegate mSingleton = new AppDelegate();

    // ..................................................................

    /** ctor */
    public AppDelegate()
    {
        // The flags are static, so building any instance, including the singleton built when the
        // class loads, clears the shared exit request.
        resetUserExiting();

        // Also clears the internal avoid-threads flag, so a freshly built instance reports false
        // from avoidingThreadCreation until an exit starts.
        setAvoidThreadCreation(false);

        CLogger.logAtPriority(TAG, Log.VERBOSE, "ctor");
    }

    // ..................................................................

    public static void applyClearDataItems(ArrayList<String> actions)
    {
        // Runs the clear action for each known clear-data key found in actions, then saves each
        // handled key back to false. For example, actions holding the GRIB and routes keys calls
        // clearGRIBs and clearRoutes and resets just those two prefs. Keys that match none of the
        // seven checks are ignored, and a null list throws NullPointerException at the first
        // contains call.
        String key = null;

        // Holds only the keys that were acted on, so prefs the user did not tick are never
        // rewritten.
        ArrayList<String> triggers = new ArrayList<>();

//////////////////////////////////////////////////

        key = PrefKeys.cleardataCleargribsKey();

        // The checks always run in the same fixed order: GRIBs, observations, routes, GMDSS,
        // satellite imagery, tracking, AIS. The order of entries in actions does not matter, and a
        // key listed twice is still handled once because contains only tests presence.
        if(actions.contains(key))
        {
            triggers.add(key);

        //////////////////////////////////////////////

            clearGRIBs();

            // Logged at error priority even though it is a normal outcome; the message text says
            // so explicitly.
            CLogger.logAtPriority(TAG, Log.ERROR, "applyClearDataItems -- Cleared GRIBs (Not an error)");
        }

//////////////////////////////////////////////////

        key = PrefKeys.cleardataClearobservationsKey();

        if(actions.contains(key))
        {
            triggers.add(key);

        //////////////////////////////////////////////

            clearObservations();

            CLogger.logAtPriority(TAG, Log.ERROR, "applyClearDataItems -- Cleared Observations (Not an error)");
        }

//////////////////////////////////////////////////

        key = PrefKeys.cleardataClearroutesKey();

        if(actions.contains(key))
        {
            triggers.add(key);

        //////////////////////////////////////////////

            clearRoutes();

            CLogger.logAtPriority(TAG, Log.ERROR, "applyClearDataItems -- Cleared Routes (Not an error)");
        }

//////////////////////////////////////////////////

        key = PrefKeys.cleardataCleargmdssKey();

        if(actions.contains(key))
        {
            triggers.add(key);

        //////////////////////////////////////////////

            clearGMDSS();

            CLogger.logAtPriority(TAG, Log.ERROR, "applyClearDataItems -- Cleared GMDSS Data (Not an error)");
        }

//////////////////////////////////////////////////

        key = PrefKeys.cleardataClearsatimgryKey();

        if(actions.contains(key))
        {
            triggers.add(key);

        //////////////////////////////////////////////

            clearSatImgry();

            CLogger.logAtPriority(TAG, Log.ERROR, "applyClearDataItems -- Cleared SatImgry Data (Not an error)");
        }

//////////////////////////////////////////////////

        key = PrefKeys.cleardataCleartrackingKey();

        if(actions.contains(key))
        {
            triggers.add(key);

        //////////////////////////////////////////////

            clearTracking();

            CLogger.logAtPriority(TAG, Log.ERROR, "applyClearDataItems -- Cleared Tracking (Not an error)");
        }

//////////////////////////////////////////////////

        key = PrefKeys.cleardataClearaisdataKey();

        if(actions.contains(key))
        {
            triggers.add(key);

        //////////////////////////////////////////////

            clearAISData();

            CLogger.logAtPriority(TAG, Log.ERROR, "applyClearDataItems -- Cleared AIS Data (Not an error)");
        }

//////////////////////////////////////////////////

        // reset each handled 'clear' pref back to false

        int count = triggers.size();

        OffshoreSettingsManager mgr = OffshoreSettingsManager.getInstance();

        // Second pass, after every clear has run: each handled trigger pref is turned off so the
        // same clear does not fire again next time.
        for(int ii = 0; ii < count; ii++)
        {
            key = triggers.get(ii);

            // A null trigger can only appear if a PrefKeys method returned null and actions also
            // contained null; such an entry is skipped rather than saved.
            if(key != null)
            try
            {
                // A failed save is logged and the loop goes on with the next key, so one bad pref
                // does not leave the others set.
                OffshoreSettingsManager.saveSetting(key, Boolean.FALSE);
            }
            catch(Exception ex)
            {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "applyClearDataItems -- problem reseting pref: " + key, ex);
            }
        }
    }

    // ..................................................................

    public static boolean avoidingThreadCreation()
    {
        // Reports whether callers should hold off starting new threads: true while the user is
        // exiting or while the internal flag is set.
        final String TAGg = TAG + ".avoidingThreadCreation -- ";

        // Starts as true, so if reading either flag throws, the method still answers true.
        boolean avoid = true;

        try
        {
            boolean userExit = userExiting();

            boolean internalFlag = getAvoidThreadCreation();

            // Either flag is enough. For example, userExit false and internalFlag true gives true;
            // only both false gives false.
            avoid = userExit || internalFlag;

            CLogger.logAtPriority(TAG, Log.VERBOSE, TAGg + "userExiting: " + userExit + " ; "
                    + "avoidCreation: " + internalFlag);
        }
        catch(Exception ex)
        {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAGg + "problem: ", ex);
        }

        return avoid;
    }

    /**
     * Delegates to the data manager, which owns the stored AIS data.
     */
    public static void clearAISData()
    {
        OffshoreDataManager.clearAISData();
    }

    /**
     * Removes the single GMDSS graphics entry plus every entry whose key begins with the GMDSS
     * region prefix, however many regions were stored.
     */
    public static void clearGMDSS()
    {
        JSONArray rootNames = new JSONArray();

        // The exact key name must match what the data manager stored; a different spelling would
        // leave the data in place.
        rootNames.put("GMDSS-Graphics");

        OffshoreDataManager.removeDataForKeys(rootNames);

        OffshoreDataManager.removeDataForKeysWithPrefix("GMDSS-Region-");
    }

    /**
     * GRIB files are cleared through GribManager rather than the data manager.
     */
    public static void clearGRIBs()
    {
        GribManager.instance().clearGribs();
    }

    /**
     * Observations are stored under one fixed key, so removing that key clears them.
     */
    public static void clearObservations()
    {
        JSONArray rootNames = new JSONArray();

        rootNames.put("ObservationsTileset");

        OffshoreDataManager.removeDataForKeys(rootNames);
    }

    /**
     * Removes the stored results for weather routing, trip planning and destination forecast in
     * one call.
     */
    public static void clearRoutes()
    {
        JSONArray rootNames = new JSONArray();

        rootNames.put("WeatherRoutingResult");
        rootNames.put("TripPlanningResult");
        rootNames.put("DestinationForecastResult");

        OffshoreDataManager.removeDataForKeys(rootNames);
    }

    public static void clearSatImgry()
    {
        // Prefix match: every stored satellite image key starting with this text is removed.
        OffshoreDataManager.removeDataForKeysWithPrefix("Satellite-Image-");
    }

    public static void clearTracking()
    {
        // Tracking has a dedicated clear call on the data manager.
        OffshoreDataManager.clearAllTrackingData();
    }

    /**
     * Returns true on every call, so the location enable, disable and shutdown branches in
     * onLaunchOrForegrounded, notifyBackgrounded and notifyExiting always run.
     */
    private boolean deviceLocationSupported()
    {
        boolean supported = true;

        return supported;
    }

    /**
     * Reads only the in-memory flag, never the preference file; the lock keeps the read in step
     * with a setup or shutdown running on another thread.
     */
    private static boolean devicesInitialized()
    {
        synchronized(DEVICE_LOCK)
        {
            return mDevicesInitialized;
        }
    }

    /** reads the persisted 'devices initialized' state */
    private static boolean devicesInitializedPref()
    {
        // Returns the persisted init flag. A missing file, a missing key, a read exception or a
        // stored value that is not a Boolean all give false.
        boolean state = false;

        Object result = null;

        try
        {
            // If the read throws, result stays null and the null branch below turns it into false.
            result = readDevicePref(KEY_DEVICES_INITIALIZED);
        }
        catch(Exception ex)
        {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "devicesInitializedPref -- problem reading device preference: ", ex);
        }

        if(result == null)
        {
            CLogger.logAtPriority(TAG, Log.VERBOSE, "devicesInitializedPref -- setting did not exist! returning false.");

            state = false;
        }
        else
        if(result instanceof Boolean)
        {
            // Unboxes the stored Boolean; this branch runs only for a non-null Boolean, so
            // unboxing cannot fail.
            state = (Boolean)result;
        }
        else
        {
            CLogger.logAtPriority(TAG, Log.ERROR, "devicesInitializedPref -- device preference is the wrong type!");

            state = false;
        }

        return state;
    }

    // ..................................................................

    private static boolean isBoatPolarType(String typeDesired)
    {
        // The stored polar type string, or null if the setting could not be read.
        String current = getCurrentPolarType();

        // Objects.equals treats two nulls as equal, so asking about a null type while the setting
        // is also null returns true.
        return Objects.equals(current, typeDesired);
    }

    /** called when App launched or foregrounded */
    private void onLaunchOrForegrounded()
    {
        // Runs at launch and on every foreground, so location is turned back on each time the app
        // returns.
        final String TAGg = TAG + ".onLaunchOrForegrounded -- ";

        if(deviceLocationSupported())
        {
            try
            {
                DeviceLocation locn = DeviceLocation.getInstance();

                // A failure to enable location is logged and swallowed, so launching or
                // foregrounding carries on without GPS.
                locn.enable();
            }
            catch(Exception ex)
            {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAGg + "problem with GPS activation: ", ex);
            }
        }
    }   //onLaunchOrForegrounded

    // ....................................................................

    private static void runTests()
    {
    }

    // ..................................................................

    private static void writeDevicesInitialized(boolean setting)
    {
        // Updates the init state in the preference file and then in memory, all under DEVICE_LOCK.
        final String TAGg = TAG + ".writeDevicesInitialized -- ";

        synchronized(DEVICE_LOCK)
        {
            boolean currentSetting = false;
            boolean writeFlag = false;

            try
            {
                // The previous persisted value is read only so the log line can show the change,
                // for example "false -> true".
                currentSetting = devicesInitializedPref();

                // Saves synchronously through updateBoolDevicePref, which reports failure as false
                // rather than throwing.
                writeFlag = updateBoolDevicePref(KEY_DEVICES_INITIALIZED, setting);

                // The memory flag takes the new value whether or not the save reported success;
                // only an exception thrown before this step leaves it unchanged.
                mDevicesInitialized = setting;

                CLogger.logAtPriority(TAG, Log.VERBOSE, TAGg + "init state: " + currentSetting + " -> " + mDevicesInitialized + " ; "
                        + "(write success: " + writeFlag + ")");
            }
            catch(Exception ex)
            {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAGg + "problem: ", ex);
            }
        }
    }

    // ...................................................................

    private void exit()
    {
        // checkingForLeaks is protected; here it returns false, and a subclass returning true
        // makes exit return without ending the process.
        if(checkingForLeaks())
        {
            return;
        }

        // Local task that ends the process from the task queue instead of from the calling
        // lifecycle callback.
        class ExitTask extends AsyncTaskBase<Void, Void, Void>
        {
            private final String className = ExitTask.class.getSimpleName();

            @Override
            public Void   doInBackground(Void arg0)
            {
                try
                {
                    // Waits one second before ending the process; an interrupt only cuts the wait
                    // short, because exit follows anyway.
                    Thread.sleep(1000);
                }
                catch(InterruptedException e)
                {
                    // ignored; exiting anyway
                }

                CLogger.logAtPriority("exit", Log.ERROR, "Exiting now!");

                // System.exit ends the Java process, so the return below is never reached.
                System.exit(0);

                return null;
            }

            @Override
            public String getClassname()
            {
                return className;
            }
        }


        // Queued through the same addTask path as the other background tasks in this class.
        addTask(new ExitTask(), null);
    }   //exit

    // ...................................................................

    private static boolean getAvoidThreadCreation()
    {
        return mAvoidThreadCreation;
    }

    public static String getCurrentPolarType()
    {
        // Returns the raw boat polar type setting, or null if reading it throws; isBoatPolarType
        // and routeBoatPolarTypeIndex both rely on it.
        final String TAGg = TAG + ".getCurrentPolarType -- ";

        String type = null;

        try
        {
            type = SettingsManager.getSettingAsString("Routing_BoatPolarType");
        }
        catch(Exception ex)
        {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAGg + "problem: ", ex);

            type = null;
        }

        return type;
    }

    public static String getCurrentRoutingMode()
    {
        // Returns the stored routing mode key (the same strings that setRoutingCurrentModeIndex
        // writes), or null when the read fails.
        String mode = null;

        // The setting key comes from PrefKeys, so readers and writers of the routing mode agree on
        // it.
        String keyRoutingIntent = PrefKeys.dwnldRouteModeKey();

        try
        {
            mode = SettingsManager.getSettingAsString(keyRoutingIntent);
        }
        catch(Exception ex)
        {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getCurrentRoutingMode -- problem: ", ex);

            mode = null;
        }

        return mode;
    }

    // ..................................................................

    private static PrefsWrapper.EditorWrapper getPrefEditor()
    {
        // Returns an editor for the device prefs file, or null when the file could not be opened;
        // every caller must check for null.
        PrefsWrapper.EditorWrapper editor = null;

        PrefsWrapper prefs = getPrefs();

        if(prefs == null)
        {
            CLogger.logAtPriority(TAG, Log.VERBOSE, "getPrefEditor -- prefs is null!");

            editor = null;
        }
        else
        {
            editor = prefs.edit();
        }

        return editor;
    }

    // ..................................................................

    private static PrefsWrapper getPrefs()
    {
        // Opens the device prefs file in private mode on each call; nothing is cached between
        // calls.
        PrefsWrapper prefs = null;

        prefs = PrefsWrapper.open(DEVICE_PREF_FILE, Context.MODE_PRIVATE);

        CLogger.logAtPriority(TAG, Log.VERBOSE, "getPrefs -- returning: " + prefs);

        return prefs;
    }

    // ..................................................................

    public static AppDelegate getSingleton()
    {
        // Returns the instance built when the class first loads.
        return mSingleton;
    }

    // ..................................................................

    private void initialiseManagers()
    {
        // The only manager step here queues the tile-preparation task; nothing is waited for.
        initializeBzip();
    }

    // ..................................................................

    private void initialiseSettingsAndData()
    {
        // Settings are initialised with this object; device setup calls this step only after the
        // native run loop has started.
        OffshoreSettingsManager.getInstance().initialiseSettings(this);

        OffshoreSettingsManager.getInstance();
    }

    // ..................................................................

    private void initializeBzip()
    {
        // Background task that runs AssetTiles.prepareMissingTile and keeps any exception inside
        // the task, logged under the task's class name.
        class TaskX1 extends AsyncTaskBase<Void, Void, Void>
        {
            private final String className = TaskX1.class.getSimpleName();

            @Override
            public Void   doInBackground(Void arg0)
            {
                try
                {
                    AssetTiles.prepareMissingTile();
                }
                catch(Exception ex)
                {
                    CLogger.logAtPriorityWithThrowable(className, Log.ERROR, "Problem: ", ex);
                }
                return null;
            }

            @Override
            public String getClassname()
            {
                return className;
            }
        }   //class TaskX1

        TaskX1 task = new TaskX1();

        // Queued with no extra argument; the caller returns immediately and does not learn whether
        // tile preparation worked.
        OffshoreApp.addTask(task, null);
    }

    // ...................................................................

    private static boolean isLeakCheckDisabled()
    {
        return true;
    }

    protected boolean checkingForLeaks()
    {
        // Hook for subclasses. Returning true here stops exit from ending the process.
        return false;
    }

    // ..................................................................

    public void initialiseDeviceSupport()
    {
        // A new setup task is queued on every call, and notifyForegrounded makes this call on
        // every foreground. Repeated runs return early once devicesInitialized reports true.
        OffshoreApp.addTask(new BkgrdDeviceSetupTask(), null);
    }

    // ...................................................................

    /** does the actual device initialisation; runs in a background thread */
    private class BkgrdDeviceSetupTask extends BaseNetworkTask
    {
        /**
         * Kept against shrinking because getClassname returns this name and the log lines use it.
         */
        @Keep
        private final String TAG = BkgrdDeviceSetupTask.class.getSimpleName();

        @Override
        public String getClassname()
        {
            return TAG;
        }

        @Override
        public TaskResult doInBackground(Void arg0)
        {
            // Local prefix that shadows the field of the same name; the final log lines use it to
            // tag their messages.
            final String TAG = BkgrdDeviceSetupTask.this.TAG + ".doInBackground -- ";

            // Collects one message per failed step through appendError; onPostExecute later shows
            // them if setup failed.
            ErrorTaskResult result = new ErrorTaskResult();

            // The whole setup runs holding DEVICE_LOCK, so two queued setup tasks run one after
            // the other and shutdownDeviceSupport cannot interleave with them. The second task
            // then sees the flag set and returns at once.
            synchronized (DEVICE_LOCK)
            {
                String TAGg = BkgrdDeviceSetupTask.this.TAG + ".doInBackground -- ";

                CLogger.logAtPriority(BkgrdDeviceSetupTask.this.TAG, Log.ERROR, TAGg + "starting...");

                boolean devicesAlreadyInitialized = devicesInitialized();

                // Already set up: report success and stop without repeating any step.
                if (devicesAlreadyInitialized)
                {
                    CLogger.logAtPriority(BkgrdDeviceSetupTask.this.TAG, Log.ERROR, TAGg + "device init already done!?");

                    runTests();

                    result.setSuccessful(true);
                    return result;
                }

                // success gates the remaining steps. Once a required step fails, every later step
                // guarded by it is skipped, while steps marked non-fatal only add an error
                // message. toLog names the current step so failure messages can say which one
                // broke.
                boolean success = true;

                String toLog = "-unknown-";

                ///////////////

                try
                {
                    toLog = "native-initialise";

                    // Required step: a failure here skips everything below that is gated on
                    // success.
                    Native.instance().initialise();

                    CLogger.logAtPriority(BkgrdDeviceSetupTask.this.TAG, Log.DEBUG, toLog);
                }
                catch (Exception ex)
                {
                    success = false;

                    result.appendError(toLog + " failed. ");

                    CLogger.logAtPriorityWithThrowable(BkgrdDeviceSetupTask.this.TAG, Log.ERROR, "problem in '" + toLog + "': ", ex);
                }

                ///////////////

                if (success)
                {
                    // start execution thread

                    try
                    {
                        toLog = "starting run-loop";

                        // Requires native initialisation to have succeeded; shutdownDeviceSupport
                        // stops this run loop again.
                        Native.instance().startRunLoop();

                        CLogger.logAtPriority(BkgrdDeviceSetupTask.this.TAG, Log.DEBUG, toLog);
                    }
                    catch (Exception ex)
                    {
                        success = false;

                        result.appendError(toLog + " failed. ");

                        CLogger.logAtPriorityWithThrowable(BkgrdDeviceSetupTask.this.TAG, Log.ERROR, "problem in '" + toLog + "': ", ex);
                    }
                }

                if (success)
                {
                    try
                    {
                        toLog = "settings & data initialization";

                        // Settings and data are set up only after the native run loop is running.
                        initialiseSettingsAndData();

                        CLogger.logAtPriority(BkgrdDeviceSetupTask.this.TAG, Log.DEBUG, toLog);
                    } catch (Exception ex)
                    {
                        success = false;

                        result.appendError(toLog + " failed. ");

                        CLogger.logAtPriorityWithThrowable(BkgrdDeviceSetupTask.this.TAG, Log.ERROR, "problem in '" + toLog + "': ", ex);
                    }
                }

                ///////////////

                if (success)
                {
                    try
                    {
                        toLog = "Iridium usage setup";

                        // Non-fatal: an exception appends an error but leaves success true, so the
                        // Iridium GO setup below still runs.
                        IridiumUsageChecker.resetState();

                        CLogger.logAtPriority(BkgrdDeviceSetupTask.this.TAG, Log.DEBUG, toLog);
                    }
                    catch (Exception ex)
                    {
                        // not fatal: setup continues

                        result.appendError(toLog + " failed. ");

                        CLogger.logAtPriorityWithThrowable(BkgrdDeviceSetupTask.this.TAG, Log.ERROR, "problem in '" + toLog + "': ", ex);
                    }
                }   //if (success)

                ///////////////

                if (success)
                {
                    try
                    {
                        toLog = "Iridium GO! setup";

                        // Required: a failure here also skips the exec helper, the GMN checks,
                        // interface wiring and server sync.
                        IridiumGOHelper.setupGO();

                        CLogger.logAtPriority(BkgrdDeviceSetupTask.this.TAG, Log.DEBUG, toLog);
                    }
                    catch (Exception ex)
                    {
                        success = false;

                        result.appendError(toLog + " failed. ");

                        CLogger.logAtPriorityWithThrowable(BkgrdDeviceSetupTask.this.TAG, Log.ERROR, "problem in '" + toLog + "': ", ex);
                    }
                }

                if (success)
                {
                    try
                    {
                        toLog = "Iridium GO! Exec setup";

                        // Required, and run only after the GO setup succeeded.
                        IridiumExecHelper.setupHelper();

                        CLogger.logAtPriority(BkgrdDeviceSetupTask.this.TAG, Log.DEBUG, toLog);
                    }
                    catch (Exception ex)
                    {
                        success = false;

                        result.appendError(toLog + " failed. ");

                        CLogger.logAtPriorityWithThrowable(BkgrdDeviceSetupTask.this.TAG, Log.ERROR, "problem in '" + toLog + "': ", ex);
                    }
                }

                ///////////////

                if (!BaseDownloader.isInitialized())
                {
                    success = false;

                    // This check runs even when an earlier step failed. For example, if
                    // startRunLoop threw, the error text becomes "starting run-loop failed. " and,
                    // when the downloader is also uninitialised, "BaseDownloader setup failed. "
                    // is appended after it.
                    result.appendError("BaseDownloader setup failed. ");
                }

                // Fetched even when the check above failed; in that case success is false, so the
                // interface setters below never run.
                BaseDownloader downloader = BaseDownloader.getInstance();

                // Only the null check uses this value; the interface getters below are static
                // calls on GmnHelper.
                GmnHelper gmn = GmnHelper.getInstance();

                ///////////////

                if (success)
                {
                    if (gmn == null)
                    {
                        success = false;

                        result.appendError("GMNHelper setup failed. ");
                    }
                }

                 // assign GMN interfaces to the downloader
                 if(success)
                 {
                     try
                     {
                         toLog = "Optimizer setup";

                         // Non-fatal: if this throws, only the optimizer interface is left unset
                         // and the SatFi step still runs.
                         GMN.OptimizerInterface interfaz = GmnHelper.getOptimizerInterface();

                         downloader.setOptimizerInterface(interfaz);

                         CLogger.logAtPriority(BkgrdDeviceSetupTask.this.TAG, Log.DEBUG, "optimizer interface set: " + interfaz);
                     }
                     catch(Exception ex)
                     {
                         // not fatal: setup continues

                         result.appendError(toLog + " failed. ");

                         CLogger.logAtPriorityWithThrowable(BkgrdDeviceSetupTask.this.TAG, Log.ERROR, "problem in '" + toLog + "': ", ex);
                     }
                 }   //if (success)

                if (success)
                {
                     try {
                         toLog = "SatFi setup";

                         // Non-fatal, like the optimizer step: its failure leaves success true.
                         final GMN.SatFiInterface interfaz = GmnHelper.getSatFiInterface();

                         downloader.setSatFiInterface(interfaz);

                         CLogger.logAtPriority(BkgrdDeviceSetupTask.this.TAG, Log.DEBUG, "satfi interface set: " + interfaz);
                     }
                     catch (Exception ex)
                     {
                         // not fatal: setup continues

                         result.appendError(toLog + " failed. ");

                         CLogger.logAtPriorityWithThrowable(BkgrdDeviceSetupTask.this.TAG, Log.ERROR, "problem in '" + toLog + "': ", ex);
                     }
                 }

                ///////////////

                if(success)
                {
                    // sync with server

                    try
                    {
                        toLog = "Syncing setup";

                        // Non-fatal: server sync problems are logged and recorded, but setup can
                        // still be marked successful.
                        OffshoreApp.synchroniseWithServer();
                    }
                    catch(Exception ex)
                    {
                        // not fatal: setup continues

                        result.appendError(toLog + " failed. ");

                        CLogger.logAtPriorityWithThrowable(BkgrdDeviceSetupTask.this.TAG, Log.ERROR, "problem in '" + toLog + "': ", ex);
                    }
                }   //if(success)

                ///////////////

                try
                {
                    // The final flag combines every required step; non-fatal messages may sit in
                    // the result even when this is true.
                    result.setSuccessful(success);

                    if (success)
                    {
                        // Recording true makes later setup tasks return early and lets
                        // shutdownDeviceSupport do its full teardown.
                        writeDevicesInitialized(true);

                        runTests();
                    } else
                    {
                        // Recording false, both in memory and in the preference file, means the
                        // next foreground runs the whole setup chain again.
                        writeDevicesInitialized(false);

                        CLogger.logAtPriority(BkgrdDeviceSetupTask.this.TAG, Log.ERROR, TAG + "FATAL problem; device initialization incomplete!");
                    }

                    // Marked completed on both the success and the failure path.
                    result.setCompleted(true);

                    CLogger.logAtPriority(BkgrdDeviceSetupTask.this.TAG, Log.VERBOSE, "Device setup done!");
                } catch (Exception ex)
                {
                    CLogger.logAtPriorityWithThrowable(BkgrdDeviceSetupTask.this.TAG, Log.ERROR, TAG + "problem completing init: ", ex);
                }

                // Returning inside the synchronized block releases DEVICE_LOCK as the method
                // exits.
                return result;
            }   //synchronized (DEVICE_LOCK)
        }

        @Override
        protected void onPostExecute(TaskResult result)
        {
            // Tells the user only when setup failed. A null result counts as failure too.
            String TAG = BkgrdDeviceSetupTask.this.TAG + ".onPostExecute -- ";

           try
            {
                boolean failure = false;

                if (result == null || !result.isSuccessful())
                {
                    failure = true;
                }

                String error = null;

                // The error text comes only from an ErrorTaskResult; any other result type leaves
                // error null.
                if (result instanceof ErrorTaskResult)
                {
                    ErrorTaskResult error_result = (ErrorTaskResult) result;

                    error = error_result.getErrorMessage();
                }

                if (failure)
                {
                    String message = "Device setup failed. ";

                    if (error != null)
                    {
                        // Example: with error "native-initialise failed. " the message becomes
                        // "Device setup failed. " followed by two newlines and "(native-initialise
                        // failed. )".
                        message += "\n\n(" + error + ")";
                    } else
                    {
                        // With no error text, the message ends with a generic warning instead.
                        message += "Satellite devices may be unusable.";
                    }

                    Context context = OffshoreApp.getContext();

                    // A toast needs a Context; without one the message goes only to the log.
                    if (context != null)
                    {
                        AppUtils.showToast(context, message);
                    } else
                    {
                        CLogger.logAtPriority(BkgrdDeviceSetupTask.this.TAG, Log.ERROR, TAG + message);
                    }
                }
            }
           catch(Exception ex)
           {
               CLogger.logAtPriorityWithThrowable(BkgrdDeviceSetupTask.this.TAG, Log.ERROR,
                       "Problem in cleanup ["+getClassname()+']', ex);
           }
           finally
            {
                // Runs in finally, so the base post-execute step and the cache dump happen even if
                // showing the message throws.
                super.onPostExecute(result);

                DataManager.dumpCacheInfo();
            }
        }
    }

    // ..................................................................

    @Override
    public void applicationDidFinishLaunching()
    {
        // The base launch work runs first; then the tile task is queued and location is enabled.
        super.applicationDidFinishLaunching();

        initialiseManagers();

        onLaunchOrForegrounded();
    }

    // ..................................................................

    @Override
    protected void applicationWillTerminate()
    {
        // On termination, shuts the data manager down and performs a one-time full data wipe if
        // the user requested it.
        final String TAGg = TAG + ".applicationWillTerminate -- ";

        try
        {
            OffshoreSettingsManager.getInstance();

            DataManager dataMgr = DataManager.getInstance();

            // The data manager shuts down before the optional wipe below.
            dataMgr.shutdown();

            // One-shot flag: after the wipe it is set back to false, so a later termination wipes
            // again only if the user sets it again.
            if(SettingsManager.getSettingAsBoolean("App_RemoveAllDataOnExit"))
            {
                DataManager.clearAllData();

                SettingsManager.addSettingNative("App_RemoveAllDataOnExit", Boolean.FALSE, TAGg);
            }
        }
        catch(Exception ex)
        {
            // An exception here skips the rest of the try block, but the base termination below
            // still runs.
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAGg + "problem: ", ex);
        }

        CLogger.error(TAG, TAGg + "done");

        super.applicationWillTerminate();
    }

    // ..................................................................

    @Override
    public void notifyBackgrounded()
    {
        // The local TAG shadows the class field and is used as a message prefix, while
        // AppDelegate.TAG stays the log tag.
        final String TAG = AppDelegate.TAG + ".notifyBackgrounded -- ";

        try
        {
            // Errors in the base class are logged, so location is still disabled below.
            super.notifyBackgrounded();
        }
        catch (Exception ex)
        {
            CLogger.logAtPriorityWithThrowable(AppDelegate.TAG, Log.ERROR, TAG + "problem in OffshoreApp.notifyBackgrounded: ", ex);
        }

        if (deviceLocationSupported())
        {
            try
            {
                {
                    DeviceLocation mgr = DeviceLocation.getInstance();

                    // Location is disabled while backgrounded and enabled again by
                    // onLaunchOrForegrounded.
                    mgr.disable();
                }
            } catch (Exception ex)
            {
                CLogger.logAtPriorityWithThrowable(AppDelegate.TAG, Log.ERROR, TAG + "problem with GPS activation: ", ex);
            }
        }
    }


    // ..................................................................

    /** perform cleanup */
    @Override
    public void   notifyExiting()
    {
        // Tears down in a fixed order: devices, DownloadSpecial, location, own state reset, base
        // class, then process exit. Each step has its own try, so one failure does not skip the
        // later ones.
        final String TAG = AppDelegate.TAG + ".notifyExiting -- ";

        try
        {
            // Stops poll timer, Iridium, GMN, native run loop and shared executor under
            // DEVICE_LOCK before anything else is released.
            shutdownDeviceSupport();
        }
        catch (Exception ex)
        {
            CLogger.logAtPriorityWithThrowable(AppDelegate.TAG, Log.ERROR, TAG + "problem shutting down devices: ", ex);
        }

        try
        {
            DownloadSpecial.destroyInstance();
        }
        catch (Exception ex)
        {
            CLogger.logAtPriorityWithThrowable(AppDelegate.TAG, Log.ERROR, TAG + "problem with DownloadSpecial cleanup: ", ex);
        }

        if (deviceLocationSupported())
        {
            try
            {
                {
                    DeviceLocation mgr = DeviceLocation.getInstance();

                    // shutdown rather than disable, since the process is about to end.
                    mgr.shutdown();
                }
            }
            catch (Exception ex)
            {
                CLogger.logAtPriorityWithThrowable(AppDelegate.TAG, Log.ERROR, TAG + "problem with GPS activation: ", ex);
            }
        }

        try
        {
            // Runs the base reset and then clears the device flags in memory.
            reset();
        } catch (Exception ex)
        {
            CLogger.logAtPriorityWithThrowable(AppDelegate.TAG, Log.ERROR, TAG + "problem calling reset: ", ex);
        }

        //must be BEFORE exit call
        super.notifyExiting();

        // Queues the task that waits one second and then ends the process.
        exit();
    }

    // ..................................................................

    /** perform startup */
    @Override
    public void   notifyForegrounded()
    {
        // Runs the base foreground work, then enables location and queues device setup.
        final String TAG = AppDelegate.TAG + ".notifyForegrounded -- ";

        //must be BEFORE 'onLaunchOrForegrounded()' call
        try
        {
            super.notifyForegrounded();
        }
        catch (Exception ex)
        {
            CLogger.logAtPriorityWithThrowable(AppDelegate.TAG, Log.ERROR, TAG + "problem in OffshoreApp.notifyForegrounded: ", ex);
        }

        onLaunchOrForegrounded();

        // Queues a setup task on every foreground; it does nothing more once devices are
        // initialised.
        initialiseDeviceSupport();
    }

    // .................................................................

    @Override
    public void   onCreate(LifecycleOwner owner)
    {
        // These pass-through overrides call the interface defaults, which do nothing; only onStart
        // and onStop carry behaviour.
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    // ..................................................................

    @Override
    public void	  onCreate()
    {
        try
        {
            // Clears any stale exit request before the process lifecycle observer starts
            // delivering stop events.
            resetUserExiting();

            // observe process start/stop (onStart / onStop)
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

            // Empty here; a subclass can override it.
            onCreateLeakCanary();
        }
        catch(Exception ex)
        {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in onCreate", ex);
        }

        // Outside the try, so the base onCreate runs even if observer registration or the hook
        // throws.
        super.onCreate();   //OffshoreApp
    }

    // ..................................................................

    protected void onCreateLeakCanary()
    {
    }

    // ..................................................................

    @Override
    public void   onDestroy(LifecycleOwner owner)
    {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    // ..................................................................

    @Override
    public void   onPause(LifecycleOwner owner)
    {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    // ..................................................................

    @Override
    public void   onResume(LifecycleOwner owner)
    {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    // ...................................................................

    @Override
    public void	 onStart(LifecycleOwner owner)
    {
        // A process-level start is treated as coming to the foreground.
        notifyForegrounded();
    }

    // ...................................................................

    @Override
    public void	 onStop(LifecycleOwner owner)
    {
        // A process-level stop means exiting only after signalUserExiting; otherwise the app is
        // just backgrounded and keeps its device setup.
        if(userExiting())
        {
            // Set before teardown starts, so avoidingThreadCreation reports true throughout
            // notifyExiting.
            setAvoidThreadCreation(true);

            notifyExiting();
        }
        else
        {
            notifyBackgrounded();
        }
    }

    // ..................................................................

    @Override
    protected void reset()
    {
        // The base reset runs first, then the device flags, including mDevicesInitialized, are
        // cleared.
        super.reset();

        resetDeviceState();
    }

    // .................................................................

    private static Object readDevicePref(String key)
    {
        // Returns the raw stored value for key, of whatever type it was stored as. It returns null
        // when the file cannot be opened, holds no entries or lacks the key.
        PrefsWrapper prefs = getPrefs();

        if(prefs == null)
        {
            CLogger.logAtPriority(TAG, Log.VERBOSE, "readDevicePref -- prefs is null!");

            return null;
        }

        // getAll gives every entry in the file, so the type check is left to the caller.
        Map<?, ?> all = prefs.getAll();

        if((all == null) || all.isEmpty())
        {
            return null;
        }

        if(!all.containsKey(key))
        {
            return null;
        }

        return all.get(key);
    }

    // .................................................................

    private static void requestWebviewReload()
    {
        // make sure prefs are FRESH.

        OffshoreSettingsManager.getInstance();

        // Sets the webview reload flag to true through the native settings path.
        SettingsManager.addSettingNative("Internal_ReloadWebview", Boolean.TRUE, "requestWebviewReload -- ");
    }

    // ..................................................................

    private static void resetDeviceState()
    {
        // Clears the memory flags only; the persisted init preference is left as it was.
        mGMNTestRunning = false;
        mDevicesInitialized = false;
    }

    // ..................................................................

    public static void resetUserExiting()
    {
        mUserRequestedExit = false;
    }

    // ..................................................................

    private static Integer routeBoatPolarTypeIndex()
    {
        // Maps the stored polar type to its position in routeBoatPolarTypes; for example "sail"
        // gives 2.
        String type = getCurrentPolarType();

        JSONArray types = routeBoatPolarTypes();

        // Any negative index is raised to 0, so an unknown or missing type maps to index 0,
        // "predefined".
        return Math.max(JsonUtils.indexOfObject(types, type), 0);
    }

    // ..................................................................

    private static JSONArray  routeBoatPolarTypes()
    {
        // Order fixes the indexes: predefined 0, power 1, sail 2, advanced 3, none 4.
        // setRouteBoatPolarTypeIndex reads the same list, so a change to the order changes what
        // both sides mean.
        JSONArray types = new JSONArray();

        types.put("predefined");
        types.put("power");
        types.put("sail");
        types.put("advanced");
        types.put("none");

        return types;
    }

    // ..................................................................

    private static Integer routeModeDeparturePlanning()
    {
        // Returns 1 only when the current routing mode is departure planning, otherwise null; null
        // also covers a mode that could not be found.
        Integer mode = routingCurrentModeIndex();

        if(mode == null)
        {
            return null;
        }

        // Matches the position of "planning" in routeVsTripOptions.
        final int DEPARTURE_PLANNING = 1;

        if(DEPARTURE_PLANNING == mode)
        {
            return mode;
        }
        else
        {
            return null;
        }
    }

    // ..................................................................

    private static Integer routeModeDestinationForecast()
    {
        // Returns 2 only when the current mode is destination forecast, otherwise null.
        Integer mode = routingCurrentModeIndex();

        if(mode == null)
        {
            return null;
        }
        else
        {
            // Matches the position of "forecast" in routeVsTripOptions.
            final int DESTINATION_FORECAST = 2;

            if(DESTINATION_FORECAST == mode)
            {
                return mode;
            }
            else
            {
                return null;
            }
        }
    }

    // ..................................................................

    private static Integer routeModeWeatherRouting()
    {
        // Returns 0 only when the current mode is weather routing, otherwise null.
        Integer mode = routingCurrentModeIndex();

        if(mode == null)
        {
            return null;
        }
        else
        {
            // Matches the position of "routing" in routeVsTripOptions.
            final int WEATHER_ROUTING = 0;

            if(WEATHER_ROUTING == mode)
            {
                return mode;
            }
            else
            {
                return null;
            }
        }
    }

    // ..................................................................

    private static JSONObject  routeVsTripOptions()
    {
        // Keys are the values stored in the routing-mode setting and the values are display
        // labels. Android's JSONObject keeps insertion order, so names() lists routing, planning,
        // forecast as indexes 0, 1, 2.
        JSONObject options = new JSONObject();

        try
        {
            options.put("routing", "Weather Routing");
            options.put("planning", "Departure Planning");
            options.put("forecast", "Destination Forecast Only");
        }
        catch(Exception ex)
        {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "routeVsTripOptions -- problem: ", ex);
        }

        return options;
    }

    // ..................................................................

    private static Integer routingCurrentModeIndex()
    {
        // Finds the position of the stored routing mode among the option keys. For example, a
        // stored "forecast" gives 2, while a null, empty or unknown value, such as a display
        // label, gives null.
        JSONObject options = routeVsTripOptions();

        int length = (options == null) ? 0 : options.length();

        String searchKey = getCurrentRoutingMode();

        // Guards against a JSONObject with no names, which makes names() return null.
        JSONArray names = options.names();

        if (names == null)
        {
            return null;
        }

        for (int index = 0; index < length; index++)
        {
            String key = names.optString(index);

            // Empty keys never match, so an empty stored mode falls through to null.
            if (!TextUtils.isEmpty(key) && key.equals(searchKey))
            {
                // found.
                return index;
            }
        }

        return null;
    }

    // ===========================================================

    private static void saveToFile(PrefsWrapper.EditorWrapper editor, boolean saveSync)
    {
        // Writes the editor's pending changes, with commit when saveSync is true and apply
        // otherwise; a null editor throws BaseRuntimeException.
        if(editor == null)
        {
            throw new BaseRuntimeException("saveToFile -- editor cannot be null!");
        }

        if(saveSync)
        {
            // commit writes synchronously and returns only after the write completes.
            editor.commit();
        }
        else
        {
            // apply returns at once and finishes the write in the background.
            editor.apply();
        }
    }

    // ..................................................................

    private static void saveToFile(PrefsWrapper.EditorWrapper editor)
    {
        // Defaults to a synchronous save, so callers return only after the file is written.
        saveToFile(editor, true);   // default saveSync
    }

    // ..................................................................

    private static void setAvoidThreadCreation(boolean avoidCreation)
    {
        mAvoidThreadCreation = avoidCreation;
    }

    // flags arrive as unsigned byte values; only the low byte counts

    private static void setBoatPolarType(String   polarType, Integer index)
    {
        final String TAGg = TAG + ".setBoatPolarType -- ";

        // Writes only when the low byte is nonzero. For example, 1 writes, 256 has low byte 0 and
        // does not write, and -1 has low byte 255 and writes.
        if((index != null) && ((index.byteValue() & 0xff) > 0))
        {
            SettingsManager.addSettingNative("Routing_BoatPolarType", polarType, TAGg);
        }
    }

    // ..................................................................

    private static void setRouteBoatPolarTypeIndex(Integer index)
    {
        final String TAGg = TAG + ".setRouteBoatPolarTypeIndex -- ";

        if(index == null)
        {
            // A null index is treated as 0, which selects "predefined".
            index = Integer.valueOf(0);
        }

        // Only the low byte is used, so 258 becomes 2 and selects "sail". After masking the value
        // is always 0 to 255, so only the upper bound check can reject it, as with 7.
        int ndx = index.byteValue() & 0xff;

        JSONArray options = routeBoatPolarTypes();

        int count = options.length();

        if((ndx >= 0) && (ndx < count))
        {
            // optString with a null default returns null for a missing entry, and the check below
            // then skips the save.
            String value = options.optString(ndx, null);

            if(value != null)
            {
                SettingsManager.addSettingNative("Routing_BoatPolarType", value, TAGg);
            }
        }
    }

    // ..................................................................

    private static void setRouteModeDeparturePlanning(Integer index)
    {
        // A nonzero low byte selects departure planning, index 1; zero or null changes nothing.
        if((index != null) && ((index.byteValue() & 0xff) > 0))
        {
            setRoutingCurrentModeIndex(1);
        }
    }

    // ..................................................................

    private static void setRouteModeDestinationForecast(Integer index)
    {
        // A nonzero low byte selects destination forecast, index 2.
        if((index != null) && ((index.byteValue() & 0xff) > 0))
        {
            setRoutingCurrentModeIndex(2);
        }
    }

    // ..................................................................

    private static void setRouteModeWeatherRouting(Integer index)
    {
        // A nonzero low byte selects weather routing, index 0.
        if((index != null) && ((index.byteValue() & 0xff) > 0))
        {
            setRoutingCurrentModeIndex(0);
        }
    }

    // ..................................................................

    private static void setRoutingCurrentModeIndex(Number index)
    {
        // Stores the option key found at the given position; for example 1 stores "planning". A
        // null index changes nothing.
        if(index != null)
        {
            String keyRoutingIntent = PrefKeys.dwnldRouteModeKey();

            JSONObject options = routeVsTripOptions();

            // intValue drops any fraction, so 1.9 becomes 1.
            int ndx = index.intValue();

            JSONArray names = options.names();
            if (names == null)
            {
                return;
            }

            // For an index outside 0 to 2, optString returns an empty string, and that empty
            // string is what gets stored.
            SettingsManager.addSettingNative(keyRoutingIntent, names.optString(ndx), "setRoutingCurrentModeIndex -- ");
        }
    }

    // ..................................................................

    public static void shutdownDeviceSupport()
    {
        // Stops device support under DEVICE_LOCK, so it cannot overlap a running setup task.
        final String TAGg = "shutdownDeviceSupport -- ";

        CLogger.logAtPriority(TAG, Log.WARN, TAGg + "Device shutdown starting (Iridium/GMN & PollTimer etc)");

        synchronized(DEVICE_LOCK)
        {
            if(!devicesInitialized())
            {
                // With nothing set up, only the memory flags are cleared; the persisted preference
                // is not touched.
                resetDeviceState();

                CLogger.logAtPriority(TAG, Log.ERROR, TAGg + "devices not setup! Nothing to shutdown!?");
            }
            else
            {
                try
                {
                    // Each stop runs in its own try, so a failure in one step is logged and the
                    // later steps still run.
                    PollTimer.stopTimer();

                    CLogger.logAtPriority(TAG, Log.DEBUG, TAGg + "called 'PollTimer.stopTimer'");
                }
                catch(Exception ex)
                {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAGg + "Problem stopping poll loop", ex);
                }

                try
                {

                    IridiumGOHelper.shutdownGO();

                    CLogger.logAtPriority(TAG, Log.DEBUG, TAGg + "called 'IridiumGOHelper.shutdownGO'");
                }
                catch(Exception ex)
                {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAGg + "Problem stopping Iridium GO! ", ex);
                }

                try
                {

                    IridiumExecHelper.shutdownHelper();

                    CLogger.logAtPriority(TAG, Log.DEBUG, TAGg + "called 'IridiumExecHelper.shutdownHelper'");
                }
                catch(Exception ex)
                {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAGg + "Problem stopping Iridium GO! exec: ", ex);
                }

                try
                {
                    GmnHelper.shutdownAll();

                    CLogger.logAtPriority(TAG, Log.DEBUG, TAGg + "called 'GMNHelper.shutdownGMN'");
                }
                catch(Exception ex)
                {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAGg + "Problem stopping 'GMN' interfaces", ex);
                }

                try
                {
                    // The native run loop is stopped after the Iridium and GMN helpers have shut
                    // down, while setup started it before them.
                    Native.instance().stopRunLoop();

                    CLogger.logAtPriority(TAG, Log.DEBUG, TAGg + "called 'Native.instance().stopRunLoop'");
                }
                catch(Exception ex)
                {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAGg + "Problem stopping 'run-loop'", ex);
                }

                try
                {
                    // The shared executor is shut down after everything that might still use it
                    // has stopped.
                    SharedExecutor.shutdown();
                }
                catch(Exception ex)
                {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAGg + "Problem stopping 'DeviceExecutor'", ex);
                }

                try
                {
                    // Records false in the preference file and in memory, so the next foreground
                    // runs the full setup chain again.
                    writeDevicesInitialized(false);

                    resetDeviceState();
                }
                catch(Exception ex)
                {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAGg + "Problem changing init state: ", ex);
                }

                CLogger.logAtPriority(TAG, Log.WARN, TAGg + "Device shutdown complete!");
            }
        }

    }

    // ..................................................................

    public static void signalUserExiting()
    {
        // must be first ...

        setAvoidThreadCreation(true);

        // Read by onStop, which then calls notifyExiting instead of notifyBackgrounded.
        mUserRequestedExit = true;
    }

    // ..................................................................

    private void startDeviceTimer()
    {
        // Builds and starts a timer only while the field is null; later calls do nothing.
        if (mDeviceTimer == null)
        {
            try
            {
                mDeviceTimer = new ExitTimer(this);

                // The boolean from start is only logged; it does not change any state here.
                boolean timerStarted = mDeviceTimer.start(10L);

                CLogger.logAtPriority(TAG, Log.VERBOSE, "startDeviceTimer -- Timer started? " + timerStarted);
            } catch (Exception ex)
            {
                 CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "startDeviceTimer -- " + "failed to create exit timer", ex);
            }
        }
    }

    // ..................................................................

    private void stopDeviceTimer()
    {
        if (mDeviceTimer == null)
        {
            // done.
            return;
        }

        // Only cancels the timer; the field still refers to it afterwards.
        mDeviceTimer.cancel();
    }

    // ..................................................................

    private static boolean updateBoolDevicePref(String key, boolean val)
    {
        // Returns true when an editor was obtained and the put plus synchronous save ran without
        // throwing. It returns false when the editor is null or any step throws.
        boolean result = false;

        try
        {
            PrefsWrapper.EditorWrapper editor = getPrefEditor();

            if(editor == null)
            {
                CLogger.logAtPriority(TAG, Log.ERROR, "updateBoolDevicePref -- failed to get 'editor' (null)");

                result = false;
            }
            else
            {
                editor.putBoolean(key, val);

                // Uses the synchronous default, so the value is on disk before this method
                // returns.
                saveToFile(editor);

                result = true;
            }
        }
        catch(Exception ex)
        {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "updateBoolDevicePref -- problem saving pref", ex);

            result = false;
        }

        return result;
    }

    // ..................................................................

    private static boolean userExiting()
    {
        // Plain read of the volatile flag, with no lock needed.
        return mUserRequestedExit;
    }

}   //class AppDelegate
