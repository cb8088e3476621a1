/*
 * Runs a fixed sequence of setup steps when the process starts and holds static state that other
 * code reads: the app context, the frontmost activity, started tasks and device-id request flags.
 * onCreate stores the context and calls doStartup, which runs each doSetup step in turn. The first
 * step that fails records its index in mStartupIssueIndex, and the later steps then return without
 * doing any work. A lifecycle tracker keeps the frontmost activity under a lock, and a background
 * thread waits for the first shown activity before it requests a device id. notifyExiting shuts
 * services down and clears mStartupRun, so notifyForegrounded can run startup again.
 */
package com.evledor.offshore;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.LifecycleObserver;

import app.files.NetworkChangeListener;
import app.settings.PwSettings;

import com.evledor.mobile.android.intro.SplashActivity;
import com.evledor.mobile.android.menu.DataChangeListeningActivity;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.sm.SMNotifyChanges;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DataException;
import com.evledor.mobile.android.util.PwMarker;
import com.evledor.mobile.android.util.SentryLogger;
import com.evledor.mobile.android.util.UtilException;
import com.evledor.mobile.android.util.VersionInfo;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.NetworkConnectionChanged;
import com.evledor.offshore.ported.AppDelegate;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.ported.DownloadSpecial;
import com.evledor.offshore.ported.WebController;
import com.evledor.offshore.pref.mgr.DataManager;
import com.evledor.offshore.pref.mgr.OffshoreDataManager;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;
import com.evledor.offshore.utils.ConnectivityReceiver;
import com.evledor.task.AsyncTaskBase;
import com.evledor.task.BaseNetworkTask;
import com.evledor.task.DeviceRegistrationTask;
import com.evledor.task.TaskCallback;
import com.evledor.task.TaskPair;
import com.evledor.util.Alerter;
import com.evledor.util.AlerterCallback;
import com.evledor.util.AppHelper;
import com.evledor.util.SentryHelper;
import com.jaredrummler.android.device.DeviceName;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * Most state is static, so every instance shares it and static helpers can read it without an
 * instance; reset() reinitialises it each time an instance is constructed.
 */
public class OffshoreApp extends Application implements LifecycleObserver, PwMarker, NetworkChangeListener {
    private static final String TAG = "OSApp";
    private static final String NET_TAG = "{Net-Change}";
    /**
     * Lock held by the frontmost-activity getters, getLastActivityName and setFrontmostActivity
     * when they read or write the frontmost activity and the last activity name.
     */
    private static final Object mLock = new Object();
    /**
     * Makes the check-and-create of mSetupThread in waitForDeviceStrings atomic, so two concurrent
     * callers cannot both see it null and each start a thread.
     */
    private static final Object sDeviceLock = new Object();
    /**
     * Volatile because the setup thread polls it in a loop while setFrontmostActivity sets it on
     * another thread; it becomes true with the first non-null frontmost activity, and only reset()
     * sets it back to false.
     */
    private static volatile boolean mFrontmostActivityInitialized;
    private static DataChangeListeningActivity mDataChangeListeningActivity;
    private static Context mContext;
    private static boolean mContextSet;
    private static boolean mSentryInitialized;
    /**
     * Device-id requests still allowed; reset() sets it to 3 and requestDeviceId takes one off for
     * each request it sends.
     */
    private static int mRequestRetries;
    private static String mLastActivityName;
    /**
     * True while a DeviceRegistrationTask request is in flight; deviceIdResponseReceived clears it
     * so requestDeviceId may send again.
     */
    private static boolean mRequestedDeviceIdOutstanding;
    private static Thread mSetupThread;
    private static boolean mDeviceNamesInitialized;
    private static boolean mDeviceNamesRequestInProgress;
    /**
     * Tasks started through addTask, held with their callbacks until removeTask drops them.
     */
    private static ArrayList<TaskPair> mTaskList;
    /**
     * Index of the first setup step that failed in doStartup, 0 while none has. The values name
     * steps and do not follow call order: the event bus step records 12 although it runs third.
     */
    protected static int mStartupIssueIndex;
    /**
     * Set only after a doStartup in which no step failed; startupRequired() returns its negation
     * and notifyExiting clears it.
     */
    protected static boolean mStartupRun;
    /**
     * Set to this by doSetupLifecycleStuff and to null by reset(); getLifecycleDelegate returns
     * it.
     */
    private PwMarker mLifecyleDelegate;
    private static Activity mFrontmostActivity = null;
    private ConnectivityReceiver mConnectivityReceiver;
    /**
     * Keeps registerConnectivityReceiver from registering the same receiver twice.
     */
    private boolean mConnectivityReceiverRegistered;
    private FrontmostActivityTracker mActivityTracker;

    // Methods ...
    protected OffshoreApp() {
        super();
        // reset() runs first so static state left by an earlier instance is cleared; it leaves
        // mStartupRun and mTaskList alone, and the latter is replaced just below.
        reset();
        // initialise task list...
        mTaskList = new ArrayList<>();
        // Both stay cleared until setContext runs in onCreate; in between, getContext throws
        // IllegalStateException.
        mContextSet = false;
        mContext = null;
        CLogger.logAtPriority(TAG, Log.VERBOSE, "ctor");
    }

    /**
     * Records the task with its callback and connects a BaseNetworkTask to the callback before
     * execute, so the task can report to it from the start. A null task is logged and ignored. The
     * pair is added before execute, so if execute throws, the error is logged and the pair stays
     * in the list until removeTask; nothing is rethrown to the caller.
     */
    public static void addTask(AsyncTaskBase task, TaskCallback callback) {
        String errorMsg, methodName = "OSApp.addTask -- ";
        if (task == null) {
            errorMsg = methodName + "called with 'null' task. Ignoring!";
            CLogger.error(TAG, errorMsg);
            return;
        }
        TaskPair taskPair = new TaskPair(task, callback);
        try {
            getTaskList().add(taskPair); // track all tasks added
            // need cast (local) to super type BaseNetworkTask -- connectToListener() is visible only to its subtypes & package...
            if (task instanceof BaseNetworkTask) {
                ((BaseNetworkTask) task).connectToListener(callback);
            }

            task.execute();
        } catch (InternalError e) { // such as a crash...
            // An InternalError is logged at warning level as a shutdown condition; any other
            // Exception is logged as an error.
            String loggedMsg = "shutting down; unable to execute task: " + task;
            errorMsg = methodName + loggedMsg;
            CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, errorMsg, e);
        } catch (Exception e) {
            errorMsg = methodName + "problem: ";
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, errorMsg, e);
        }
    }

    /**
     * Notify Offshore infrastructure that application is exiting, then have
     * all displayed activities tear themselves down.
     */
    public static void closeAllActivitiesAndExit(Activity activity) {
        // A null activity does nothing at all, not even the exit notification.
        if (activity == null) {
            return;
        }

        // The AppDelegate is told first; getContext below throws IllegalStateException if the
        // application context was never set.
        AppDelegate.getSingleton().notifyExiting();
        Context context = OffshoreApp.getContext();
        Intent start = new Intent(context, SplashActivity.class);
        // CLEAR_TOP brings an existing SplashActivity forward and finishes the activities above
        // it, and NEW_TASK allows the start from the application context.
        int intentFlags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
        start.setFlags(intentFlags);
        start.putExtra("com.evledor.offshore.EXIT_APP", true);
        activity.startActivity(start);
        // finishAffinity finishes the calling activity and those below it in the current task that
        // share its affinity, after the splash start has been requested.
        activity.finishAffinity();
    }

    /**
     * Clears both the outstanding flag and the setup thread, so a later waitForDeviceStrings can
     * create a new waiting thread and requestDeviceId can send again while retries remain; reset()
     * calls it as well.
     */
    public static void deviceIdResponseReceived() {
        mRequestedDeviceIdOutstanding = false;
        mSetupThread = null;
    }

    protected static boolean deviceNamesInitialized() {
        return mDeviceNamesInitialized;
    }

    protected static boolean deviceNamesRequestInProgress() {
        return mDeviceNamesRequestInProgress;
    }

    /**
     * Get the base downloader going.
     * <p>
     * MUST BE INVOKED AFTER: {@link SettingsManager} and {@link OffshoreDataManager} SETUP STEPS!
     *
     * @return true if setup ok, otw false
     */
    @Keep
    private boolean doSetupBaseDownloader() {
        boolean ok = false;
        String methodName = "doSetupBaseDownloader -- ";

        // Like the other doSetup steps, this does nothing and reports failure once an earlier step
        // has set mStartupIssueIndex, so doStartup keeps only the first failing index.
        if (mStartupIssueIndex != 0)
            return ok;

        try {
            // Both managers are checked first because the downloader is registered as an observer
            // of each; a null from either throws an exception, which the catch below turns into
            // false.
            SMNotifyChanges smSingleton = OffshoreSettingsManager.getInstance();
            if (smSingleton == null) {
                throw new BaseRuntimeException(
                        "Unable to setup BaseDownloader -- OffshoreSettingsManager not setup!");
            }
            DataManager dmSingleton = OffshoreDataManager.getInstance2();
            if (dmSingleton == null) {
                throw new BaseRuntimeException(
                        "Unable to setup BaseDownloader -- OffshoreDataManager not setup!");
            }

            // startup must come before getInstance. rebuildNow runs before the downloader is
            // registered with the managers.
            BaseDownloader.startup();
            BaseDownloader singleton = BaseDownloader.getInstance();
            if (singleton == null) {
                throw new BaseRuntimeException(
                        "Unable to setup BaseDownloader -- getSingleton returned null!");
            }
            singleton.rebuildNow("OSApp");
            smSingleton.addObserver(singleton);
            dmSingleton.addObserver(singleton);
            // Reached only when startup, rebuild and both observer registrations have succeeded.
            ok = true;
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                    methodName + "Problem with BaseDownloader setup: ", e);
        }
        return ok;
    }

    /**
     * Setup our connectivity receiver.
     * <p>
     * See also, {@link #registerConnectivityReceiver()} and {@link ConnectivityReceiver}.
     *
     * @return true if setup ok, otw false
     */
    @Keep
    private boolean doSetupConnectivityReceiver() {
        boolean ok = false;
        String methodName = "doSetupConnectivityReceiver -- ";

        if (mStartupIssueIndex != 0)
            return ok;

        try {
            // registerConnectivityReceiver returns true at once if the receiver is already
            // registered, so a repeated doStartup does not register it a second time.
            ok = registerConnectivityReceiver();
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                    methodName + "Problem with ConnectivityReceiver setup", e);
        }
        return ok;
    }

    @Keep
    private boolean doSetupContext() {
        boolean ok = false;
        String methodName = "doSetupContext -- ";

        if (mStartupIssueIndex != 0)
            return ok;

        try {
            // setContext leaves mContextSet false when getApplicationContext returns null; the
            // getContext call then throws IllegalStateException, which lands in the catch and
            // makes this step fail with index 2.
            setContext(); // first access app context...
            Context ctx = getContext();
            ok = true;
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                    methodName + "Problem context setup", e);
        }
        return ok;
    }

    @Keep
    private boolean doSetupDataManager() {
        boolean ok = false;
        String methodName = "doSetupDataManager -- ";

        if (mStartupIssueIndex != 0)
            return ok;

        try {
            // Order: startup, initialise settings and data, reset the downloader, then register.
            // The downloader reset happens here, before BaseDownloader.startup in step 10.
            OffshoreDataManager singleton = OffshoreDataManager.getInstance2();
            singleton.startup();
            singleton.initialiseSettingsAndData(singleton);
            OffshoreDataManager.resetDownloader();
            // The data manager is registered as an observer of itself. getInstance2 is not
            // null-checked in this step, so a null result throws and is caught as a failure.
            singleton.addObserver(singleton);
            ok = true;
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                    methodName + "Problem with DataManager setup", e);
        }
        return ok;
    }

    /**
     * Request a friendly name for the host device and store it as a setting.
     *
     * @return true if setup ok, otw false
     */
    @Keep
    private boolean doSetupDeviceNames() {
        boolean ok = false;
        String methodName = "doSetupDeviceNames -- ";

        if (mStartupIssueIndex != 0)
            return ok;

        try {
            // DeviceName.init(this) is called only once, until reset() clears the flag.
            if (!deviceNamesInitialized()) {
                DeviceName.init(this);
                setDeviceNamesInitialized(true);
            }
            CLogger.logAtPriority(TAG, Log.VERBOSE, methodName + "sending request");
            // Runs when the lookup completes. It clears the in-progress flag before anything else,
            // so a failed or empty result still lets requestDeviceFriendlyNames try again on the
            // next connection.
            DeviceName.Callback callback = new DeviceName.Callback() {
                @Override
                public void onFinished(DeviceName.DeviceInfo info, Exception exception) {
                    String callbackName = "onFinished (DeviceName.Callback) -- ";
                    String infoMsg;
                    setDeviceNamesRequestInProgress(false);
                    if (exception != null) {
                        infoMsg = callbackName + "problem: ";
                        CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, infoMsg, exception);
                    } else {
                        if (info == null) {
                            infoMsg = callbackName + "returned 'info' is null. Exiting!";
                            CLogger.logAtPriority(TAG, Log.ERROR, infoMsg);
                        } else {
                            // Client_DeviceFriendlyName is the only key we are asking for
                            String value = null;
                            try {
                                value = info.getName();
                            } catch (Exception e) {
                                infoMsg = callbackName + "problem with getName: ";
                                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, infoMsg, e);
                            }
                            // Only a non-empty name is stored. With a null info, a getName failure
                            // or an empty name nothing is saved, and since the setting stays empty
                            // a later connection requests the name again.
                            if (!TextUtils.isEmpty(value)) {
                                // Called for its effect only; the returned instance is not used
                                // and the setting is written through the static SettingsManager.
                                OffshoreSettingsManager.getInstance();
                                String keyName = "Client_DeviceFriendlyName";
                                SettingsManager.addSettingNative(keyName, value, callbackName);
                                infoMsg = callbackName + "set SM variable " +
                                        "{key: " + keyName + " ; value: '" + value + "'}";
                                CLogger.logAtPriority(TAG, Log.VERBOSE, infoMsg);
                            }
                        }
                    }
                }
            };
            // The request completes asynchronously; true means it was sent, not that a name has
            // arrived.
            DeviceName.with(this).request(callback);
            ok = true;
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                    "doSetupDeviceNames -- Problem with DeviceName setup", e);
        }
        return ok;
    }

    /**
     * Install the default event bus. An already existing default instance is tolerated.
     *
     * @return true if setup ok, otw false
     */
    @Keep
    private boolean doSetupEventBus() {
        // Starts true, so unlike the other steps this one reports success when it is skipped
        // because an earlier step failed.
        boolean ok = true;

        if (mStartupIssueIndex != 0)
            return ok;

        try {
            // installDefaultEventBus throws EventBusException when a default instance already
            // exists in the process, for example when doStartup runs again after notifyExiting.
            EventBus.builder().addIndex(new SubscriberIndex()).installDefaultEventBus();
        } catch (EventBusException s) {
            String exMsg = s.getMessage();
            String expectedPrefix = "Default instance already exists.";
            // Only the already-exists case is tolerated and logged. Any other EventBusException is
            // wrapped in a BaseRuntimeException that leaves this method and also doStartup and
            // onCreate, since neither catches it.
            if (exMsg.startsWith(expectedPrefix)) {
                String methodName = "doSetupEventBus -- ";
                String errorMsg = "ignoring this exception: " + exMsg;
                CLogger.logAtPriority(TAG, Log.ERROR, methodName + errorMsg);
            } else {
                String fullErrMsg = "EventBus exception; rethrowing: Problem with EventBus setup";
                CLogger.errorWithThrowable(TAG, fullErrMsg, s);
                throw new BaseRuntimeException("Problem with EventBus setup", s);
            }
        } catch (Exception e) {
            String methodName = "doSetupEventBus -- ";
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                    methodName + "Problem with EventBus setup", e);
            ok = false;
        }
        return ok;
    }

    @Keep
    private boolean doSetupLifecycleStuff() {
        boolean ok = false;
        String methodName = "doSetupLifecycleStuff -- ";

        if (mStartupIssueIndex != 0)
            return ok;

        try {
            // The tracker is registered once per instance; without the null check, a rerun of
            // doStartup would register a second tracker and each lifecycle event would be handled
            // twice.
            if (mActivityTracker == null) {
                FrontmostActivityTracker tracker = new FrontmostActivityTracker();
                registerActivityLifecycleCallbacks(tracker);
                mActivityTracker = tracker;
            }

            setLifecyleDelegate(this);
            // Registers this app with the process lifecycle owner, which reports whole-process
            // foreground and background transitions to its observers; unlike the tracker, this
            // registration runs on every doStartup pass.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
            ok = true;
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                    methodName + "Problem with lifecycle setup", e);
        }
        return ok;
    }

    @Keep
    private boolean doSetupSentry() {
        boolean ok = false;

        if (mStartupIssueIndex != 0)
            return ok;

        try {
            // Sentry is set up only when AppHelper.isOffshore() is false. Otherwise the step still
            // succeeds, and sentryInitialized() reports false to the uncaught handler and to
            // SentryHelper.close.
            boolean verbose = !AppHelper.isOffshore();
            if (verbose) {
                SentryHelper.setupSentry(this);
                mSentryInitialized = true;
            }
            ok = true;
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                    "doSetupSentry -- Problem with Sentry setup: ", e);
        }
        return ok;
    }

    /**
     * Initialize our V2 {@link OffshoreSettingsManager}.
     * Note that there is <i>also</i> a V1 Settings Manager (look for V1Settings).
     *
     * @return true if setup ok, otw false
     */
    @Keep
    private boolean doSetupSettingsManager() {
        boolean ok = false;
        String methodName = "doSetupSettingsManager -- ";

        if (mStartupIssueIndex != 0)
            return ok;

        try {
            // A null singleton throws a DataException; the catch below turns it, like both sanity
            // failures, into a false return.
            if (OffshoreSettingsManager.getInstance() == null) {
                throw new DataException(methodName + "getSingleton returned null!");
            }
            CLogger.suppressLogging();

            // sanity check -- is setting available?
            final String KEY = "Client_AppName";
            // Sanity check: Client_AppName must exist and hold exactly the String "Offshore". A
            // missing key, a value that is not a String or any other text fails the step with
            // index 4.
            if (!SettingsManager.hasSetting(KEY)) {
                String msg = "Setting: " + KEY + " is missing! Incorrect Setup...";
                CLogger.error(TAG, msg);
                String msg2 = "********** Offshore Settings Manager NOT working, or setting missing **********";
                CLogger.infoWithTag(TAG, msg2);
                String msg3 = "Problem with Offshore Settings Manager -- " +
                        "expected setting is missing!";
                throw new DataException(msg3);
            } else {
                String expectedValue = "Offshore";
                Object keyValueObj = OffshoreSettingsManager.getSettingSafely(KEY);
                // A value that is not a String becomes null, so equals returns false instead of a
                // cast throwing ClassCastException.
                String actualValue = (keyValueObj instanceof String) ? (String) keyValueObj : null;
                boolean keyValueMatches = expectedValue.equals(actualValue);
                if (!keyValueMatches) {
                    String msg2 = "********** Offshore Settings Manager NOT working, or setting missing **********";
                    msg2 += " didnt find expected value for key: " + KEY;
                    CLogger.infoWithTag(TAG, msg2);
                    String msg3 = "Problem with Offshore Settings Manager -- " +
                            "setting value did not match our expectations!";
                    throw new DataException(msg3);
                }
            }
            ok = true;
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                    methodName + "Problem with Offshore Settings Manager", e);
        }
        return ok;
    }

    @Keep
    private boolean doSetupUncaughtExceptionHandler() {
        boolean ok = false;
        String methodName = "doSetupUncaughtExceptionHandler -- ";
        String theExpertThatWouldNotBeNamed;

        if (mStartupIssueIndex != 0)
            return ok;

        try {
            // Installs the handler field as the default for every thread in the process, replacing
            // any default handler set earlier; the field is initialised when the instance is
            // built, so it is non-null by this point.
            Thread.setDefaultUncaughtExceptionHandler(onUncaughtException);
            ok = true;
        } catch (Exception e) {
            theExpertThatWouldNotBeNamed = methodName + "Problem setting 'uncaught' exception handler";
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, theExpertThatWouldNotBeNamed, e);
        }
        return ok;
    }

    /**
     * Start the background request for the device id.
     *
     * @return true if setup ok, otw false
     */
    @Keep
    private boolean doSetupUserAgent() {
        boolean ok = false;
        String methodName = "doSetupUserAgent -- ";

        if (mStartupIssueIndex != 0)
            return ok;

        try {
            // Only starts the waiting thread and returns without blocking, so success means the
            // thread was started, not that a device id has arrived.
            waitForDeviceStrings();
            ok = true;
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                    methodName + "Problem with UserAgent setup", e);
        }
        return ok;
    }

    /**
     * Invoke the (V1) Settings Manager and have it read out the last values stored...
     *
     * @return true if setup ok, otw false
     */
    @Keep
    private boolean doSetupV1Settings() {
        boolean ok = false;
        String methodName = "doSetupV1Settings -- ";

        if (mStartupIssueIndex != 0)
            return ok;

        try {
            // The instance is obtained before loadPrefs restores the stored values, and
            // clearChanges then resets its change state after loading.
            PwSettings v1Settings = PwSettings.getInstance();
            PWSharedSettings.loadPrefs(); // restore last settings
            v1Settings.clearChanges();
            ok = true;
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                    methodName + "Problem with V1Settings setup", e);
        }
        return ok;
    }

    @Keep
    private boolean doSetupWebController() {
        boolean ok = false;
        String methodName = "doSetupWebController -- ";

        if (mStartupIssueIndex != 0)
            return ok;

        try {
            // Needs the data manager from the earlier step. The controller observes only the data
            // manager, while the downloader also observes the settings manager.
            DataManager dmSingleton = OffshoreDataManager.getInstance2();
            if (dmSingleton == null) {
                throw new BaseRuntimeException(
                        "Unable to setup WebController -- OffshoreDataManager not setup!");
            }
            WebController singleton = WebController.getSingleton();
            if (singleton == null) {
                throw new BaseRuntimeException(
                        "Unable to setup WebController -- getSingleton returned null!");
            }
            dmSingleton.addObserver(singleton);
            ok = true;
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                    methodName + "Problem with WebController setup", e);
        }
        return ok;
    }

    private ConnectivityReceiver getConnectivityReceiver() {
        // Created lazily with this app as argument and kept in the field, so repeated calls return
        // the same receiver.
        if (mConnectivityReceiver == null) {
            mConnectivityReceiver = new ConnectivityReceiver(this);
        }
        return mConnectivityReceiver;
    }

    /**
     * Access the app wide context.
     *
     * @return the application context
     */
    public static Context getContext() {
        // Throws IllegalStateException until setContext has stored a non-null application context.
        if (!mContextSet) {
            throw new IllegalStateException("Attempting to call getContext() before it was set!");
        }
        if (mContext == null) {
            String text = "getContext -- Yikes, our global application context is null! " +
                    "Things are likely to go badly... !!!";
            CLogger.logAtPriority(TAG, Log.ERROR, text);
        }
        return mContext;
    }

    public static DataChangeListeningActivity getDataChangeListeningActivity() {
        return mDataChangeListeningActivity;
    }

    /**
     * Identifies the "frontmost" Offshore activity, i.e. the one accepting user input.
     *
     * @return Offshore activity or, null
     */
    public static Activity getFrontmostActivity() {
        Activity value;
        // Read under mLock so a reader sees a whole update from setFrontmostActivity. The value is
        // null whenever no activity sits between a create, start or resume and its pause.
        synchronized (mLock) {
            value = mFrontmostActivity;
        }
        return value;
    }

    /**
     * Identifies the "frontmost" Offshore AppCompatActivity, i.e. the one accepting user input.
     *
     * @return Offshore activity or, null
     */
    public static AppCompatActivity getFrontmostAppCompatActivity() {
        AppCompatActivity value;
        synchronized (mLock) {
            // Null when nothing is frontmost or when the frontmost activity is not an
            // AppCompatActivity.
            if (mFrontmostActivity instanceof AppCompatActivity) {
                value = (AppCompatActivity) mFrontmostActivity;
            } else {
                value = null;
            }
        }
        return value;
    }

    /**
     * Frontmost Offshore activity as a context.
     *
     * @return Offshore activity or, null
     */
    public static Context getFrontmostContext() {
        Context value;
        synchronized (mLock) {
            // Same value as getFrontmostActivity, widened to Context; null when nothing is
            // frontmost.
            value = mFrontmostActivity;
        }
        return value;
    }

    private String getInitialUserAgent() {
        String methodName = "getInitialUserAgent -- ";
        // getContext is called first, so this throws IllegalStateException when the context was
        // never set.
        Context ctx = OffshoreApp.getContext();
        PwSettings v1Settings = PwSettings.getInstance();

        String ua = null;
        try {
            ua = v1Settings.getUserAgent();
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in getInitialUserAgent", e);
        }
        // A null or empty stored user agent is replaced by a placeholder through setUserAgent and
        // then read back; if either call throws, the null or empty value read first is returned.
        if (ua == null || ua.length() == 0) {
            try {
                String BOGUS_USER_AGENT_STRING = "BOGUS USER AGENT";
                v1Settings.setUserAgent(BOGUS_USER_AGENT_STRING, ctx);
                ua = v1Settings.getUserAgent(false);
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                        methodName + "problem setting user agent, then reading it again", e);
            }
        }
        return ua;
    }

    /**
     * returns "-null-" if info not available
     *
     * @return name of the last frontmost activity
     */
    public static String getLastActivityName() {
        String value;
        // mLastActivityName is set with each non-null frontmost activity and is not cleared when
        // the frontmost activity becomes null, so this still names the last one shown; only
        // reset() clears it.
        synchronized (mLock) {
            value = mLastActivityName;
            if (value == null) {
                value = "-null-";
            }
        }
        return value;
    }

    private static ArrayList<TaskPair> getTaskList() {
        return mTaskList;
    }

    /**
     * are there any activities that are currently visible?
     *
     * @return true or false; it's a boolean
     */
    public static boolean isActivityVisible() {
        // True from an activity's create, start or resume until its pause, following the tracker's
        // rules.
        return (getFrontmostActivity() != null);
    }

    /**
     * is this activity the most recent visible one?
     *
     * @return true or false; it's a boolean
     */
    public static boolean isThisActivityVisible(Activity activity) {
        Activity frontmostActivity = getFrontmostActivity();
        if (frontmostActivity == null)
            return false;
        // Compares the frontmost activity with equals; false for a null argument or when nothing
        // is frontmost.
        return frontmostActivity.equals(activity);
    }

    private boolean registerConnectivityReceiver() {
        boolean ok = false;
        // Returns true without registering again when the receiver is already registered.
        if (mConnectivityReceiverRegistered) {
            return true;
        }
        try {
            IntentFilter ifilter = new IntentFilter();
            // Matches the connectivity and Wi-Fi state broadcasts by their action strings, and the
            // one receiver gets both.
            ifilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            ifilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");

            registerReceiver(getConnectivityReceiver(), ifilter);
            mConnectivityReceiverRegistered = true;
            ok = true;
        } catch (Exception e) {
            // Only the exception message is logged and the flag stays false, so a later call tries
            // to register again.
            CLogger.logAtPriority(TAG, Log.ERROR, e.getMessage());
        }
        return ok;
    }

    /**
     * Removes an existing task and disconnects it from its listener.
     *
     * @param task
     * @return true if the task was found and removed
     */
    public static boolean removeTask(BaseNetworkTask task) {
        String errorMsg, methodName = "OSApp.removeTask -- ";
        boolean success = false;
        if (task == null) {
            errorMsg = methodName + "called with 'null' task. Ignoring!";
            CLogger.error(TAG, errorMsg);
            return success;
        }

        int count;
        TaskPair element;
        errorMsg = methodName + "Looking to find this task: " + task.getClassname();
        CLogger.debug(TAG, errorMsg);
        // Finds the first pair whose runner is this very task object (compared with ==, not
        // equals), removes it and disconnects the task; a task added twice needs two calls to be
        // removed.
        try {
            ArrayList<TaskPair> taskList = getTaskList();
            // A null list counts as empty instead of failing.
            count = taskList == null ? 0 : taskList.size();
            for (int i = 0; i < count; i++) {
                element = (TaskPair) taskList.get(i);
                if (element.runner == task) {
                    success = true;
                    mTaskList.remove(i);
                    task.disconnectFromListener();
                    break;
                }
            }
        } catch (Exception e) {
            errorMsg = methodName + "problem: ";
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, errorMsg, e);
        }
        // A task that was not found is only logged at debug level, and false is returned.
        if (!success) {
            errorMsg = methodName + "Failed to find instance of this task type: " +
                    task.getClass().getSimpleName() + " -- was it added?";
            CLogger.debug(TAG, errorMsg);
        }
        return success;
    }

    private void requestDeviceFriendlyNames() {
        boolean requestNames = true;

        // The result of getInstance is discarded; the setting is read through the static
        // SettingsManager.
        OffshoreSettingsManager.getInstance();
        String setting = "Client_DeviceFriendlyName";
        String valueAsObject = SettingsManager.getSettingAsStringWithConversion(setting);
        // A non-empty stored friendly name stops any new request, and so does a request that is
        // still in flight.
        if (!TextUtils.isEmpty(valueAsObject)) {
            requestNames = false;
        }

        if (requestNames) {
            if (deviceNamesRequestInProgress()) {
                requestNames = false;
            }
        }
        if (requestNames) {
            // The flag is set before execute, so a connection event that arrives meanwhile is
            // skipped; the DeviceName callback clears it, or DeviceNameTask does when the setup
            // call fails.
            setDeviceNamesRequestInProgress(true);
            new DeviceNameTask(this).execute();
        }
    }

    private static boolean requestDeviceId() {
        String methodName;
        boolean deviceIdIsInvalid = true;
        PwSettings.getInstance();
        methodName = "requestDeviceId -- deviceId INVALID? " + deviceIdIsInvalid;
        // Sends a registration only while retries remain and none is outstanding. Example: after
        // reset retries are 3; the first call sends and leaves 2, further calls do nothing until
        // deviceIdResponseReceived clears the outstanding flag, and after the third send no more
        // go out until reset.
        if (mRequestRetries > 0) {
            if (!mRequestedDeviceIdOutstanding) {
                new DeviceRegistrationTask().execute();
                mRequestedDeviceIdOutstanding = true;
                mRequestRetries--;
                methodName = "requestDeviceId -- Requesting deviceId from PW server. Retries left: " + mRequestRetries;
            }
        }
        // Returns whether a request is outstanding after this call, so it is also true when one
        // was already in flight.
        return mRequestedDeviceIdOutstanding;
    }

    public static boolean sentryInitialized() {
        return mSentryInitialized;
    }

    /**
     * Upon success, global {@link #mContext} will
     * be set. Otw, {@link #mContextSet} will be
     * false...
     */
    private void setContext() {
        // getApplicationContext needs the base context attached, which happens before onCreate but
        // after the constructor, so this runs from onCreate and again in doSetupContext.
        mContext = getApplicationContext();
        mContextSet = (mContext != null);
        if (!mContextSet) {
            String text = "setContext -- Failed to set global application context! " +
                    "Things are likely to go badly!?!";
            CLogger.logAtPriority(TAG, Log.ERROR, text);
        }
    }

    /**
     * {@link DataChangeListeningActivity}
     *
     * @param value
     */
    public static void setDataChangeListeningActivity(DataChangeListeningActivity value) {
        mDataChangeListeningActivity = value;
    }

    /**
     * Marks whether the device names helper has been initialised.
     *
     * @param value
     */
    protected static void setDeviceNamesInitialized(boolean value) {
        mDeviceNamesInitialized = value;
    }

    /**
     * Call before device names request is dispatched, or
     * after request has completed, to prevent sending
     * multiple requests at one time...
     *
     * @param value
     */
    protected static void setDeviceNamesRequestInProgress(boolean value) {
        mDeviceNamesRequestInProgress = value;
    }

    private static void setFrontmostActivity(Activity activity) { // Note: might be passed NULL!
        synchronized (mLock) {
            // Runs entirely under mLock, so the frontmost activity and the last name change
            // together as far as the readers can tell.
            Activity oldValue = mFrontmostActivity; // save old value
            mFrontmostActivity = activity; // overwrite old value...
            // true when switching between null and non-null
            boolean scratchThatAnyway = (activity == null && oldValue != null);
            scratchThatAnyway = scratchThatAnyway || (activity != null && oldValue == null);
            // A non-null activity marks the frontmost activity as initialized, which releases the
            // device-id setup thread, and records its simple class name for getLastActivityName.
            if (activity != null) {
                mFrontmostActivityInitialized = true;
                mLastActivityName = activity.getClass().getSimpleName();
                String msg = "setFrontmostActivity -- " + mLastActivityName;
                CLogger.infoWithTag(TAG, msg);
            }
            // Without a null/non-null switch the change is null to null or value to value. Two
            // activities with the same simple class name, as when onActivityStarted and then
            // onActivityResumed report the same activity, return silently; every other such case
            // is logged as an error. Example: a pause while nothing is frontmost gives null to
            // null and is logged.
            if (!scratchThatAnyway) {
                if (oldValue != null && activity != null) {
                    String oldName = oldValue.getClass().getSimpleName();
                    String newName = activity.getClass().getSimpleName();
                    if (oldName.equals(newName)) {
                        return;
                    }
                }
                String errorMsg = "setFrontmostActivity -- suspect activity change (null->null, or value->value -- CHECK THIS OUT";
                CLogger.error(TAG, errorMsg);
            }
        } // release lock...
    }

    private void setLifecyleDelegate(PwMarker value) {
        mLifecyleDelegate = value;
    }

    private void showNetworkChangedAlert() {
        String methodName = "showNetworkChangedAlert -- ";
        // Shown only over the frontmost activity; with none frontmost, as in the background, the
        // alert is skipped and only a verbose line is logged.
        Activity ctx = getFrontmostActivity();
        if (ctx == null) {
            String missingContextMsg = methodName + "Unable to display alert [in background]";
            CLogger.logAtPriority(TAG, Log.VERBOSE, missingContextMsg);
        } else {
            String title = "Network Information";
            String textMsg = "There was a change to your network connection.";
            boolean jiggleAlert = true;
            Alerter.show(ctx, title, textMsg, jiggleAlert, new AlerterCallback() {
                @Override
                public void onAction() { // on dismiss
                    // Dismissing closes whichever alert Alerter holds as current.
                    Alerter.dismissCurrent();
                }
            });
        }
    }

    protected static boolean startupRequired() {
        return !mStartupRun;
    }

    /**
     * Convenience method -- will only stop downloader if it is instantiated...
     */
    public static void stopSynchronisingWithServer() {
        String methodName = "OSApp.stopSynchronisingWithServer -- ";
        try {
            // Does nothing when DownloadSpecial has no instance; exceptions are logged and not
            // passed on to the caller.
            DownloadSpecial downloadSpecial = DownloadSpecial.getInstance();
            if (downloadSpecial != null) {
                downloadSpecial.stopPolling(methodName);
            }
        } catch (Exception e) {
            methodName += "problem: ";
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, methodName, e);
        }
    }

    /**
     * Convenience method -- will only start downloader if it is instantiated...
     * See {@link #stopSynchronisingWithServer()} for stop...
     */
    public static void synchroniseWithServer() {
        String methodName = "OSApp.synchroniseWithServer -- ";
        try {
            // Mirrors stopSynchronisingWithServer: polling starts only if an instance exists, and
            // the method name goes along as the caller label.
            DownloadSpecial downloadSpecial = DownloadSpecial.getInstance();
            if (downloadSpecial != null) {
                downloadSpecial.startPolling(methodName);
            }
        } catch (Exception e) {
            methodName += "problem: ";
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, methodName, e);
        }
    }

    private void testSentryUsingDivideByZeroException() {
        try {
            // Integer division by zero throws ArithmeticException at run time; the catch sends it
            // to Sentry when Sentry is initialized and otherwise logs it.
            int num = 5 / 0;
        } catch (Exception e) {
            if (sentryInitialized()) {
                Sentry.captureException(e);
            } else {
                String logMsg = "Sentry not initialized: " + e;
                CLogger.logAtPriority(TAG, Log.ERROR, logMsg);
            }
        }
    }

    /**
     * NOTE: requires deviceId in order to update...
     */
    public static void updateUserAgent() {
        PwSettings v1Settings = PwSettings.getInstance();
        // Returns without change when no device id is stored yet. Otherwise it sets the
        // placeholder user agent through setUserAgent with the application context, so the context
        // must already be set.
        if (!v1Settings.hasDeviceId()) {
            return;
        }
        String BOGUS_USER_AGENT_STRING = "BOGUS USER AGENT";
        Context ctx = OffshoreApp.getContext();
        v1Settings.setUserAgent(BOGUS_USER_AGENT_STRING, ctx);
    }

    /**
     * Starts a worker thread (once) that waits until the first activity is shown,
     * then requests the device id.
     */
    public static void waitForDeviceStrings() {

        synchronized (sDeviceLock) {

            // Creates the thread only when none exists; deviceIdResponseReceived and reset() set
            // mSetupThread back to null, after which a new call creates another one.
            if (mSetupThread == null) {

                mSetupThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Polls every 200 ms until the first non-null frontmost activity has
                            // been set, so the device id is not requested before any activity has
                            // been shown.
                            while (!mFrontmostActivityInitialized) {
                                Thread.sleep(200);
                            }
                        } catch (InterruptedException ex) {
                            // An interrupt ends the wait early, and requestDeviceId still runs
                            // even if no activity has been shown.
                            ex.printStackTrace();
                        }

                        requestDeviceId();
                    }
                };
                mSetupThread.start();
            } else {

                CLogger.infoWithTag(TAG, "waitForDeviceStrings -- thread already created.");
            }
        } // synchronized...
    }

    protected void reset() {
        mFrontmostActivity = null;
        mFrontmostActivityInitialized = false;
        mLastActivityName = null;
        mDataChangeListeningActivity = null;
        mSentryInitialized = false;
        mStartupIssueIndex = 0;
        // Also clears mSetupThread, so after reset waitForDeviceStrings can start a new waiting
        // thread.
        deviceIdResponseReceived(); // initializes some static vars...
        // Three device-id requests are allowed from this point.
        mRequestRetries = 3;
        setDeviceNamesInitialized(false);
        setDeviceNamesRequestInProgress(false);
        setLifecyleDelegate(null);
    }

    /**
     * Called by doStartup only after every step has succeeded; empty here, and protected, so a
     * subclass may override it.
     */
    protected void applicationDidFinishLaunching() {

    }

    protected void applicationWillTerminate() {
        String methodName = "OSApp.applicationWillTerminate -- ";
        try {
            final String endingMsg = "Thanks for using EvleDor Offshore";
            CLogger.warn(TAG, methodName + endingMsg);
            // getContext throws IllegalStateException before a context is set; the catch logs
            // that, so notifyExiting goes on with its later stages.
            AppUtils.showToast(getContext(), endingMsg);
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, methodName + "problem: ", e);
        }
    }

    /**
     * Synchronized on the instance, so two callers cannot run the sequence at the same time. Each
     * failing step writes its index only if none is set yet, and the later doSetup steps then skip
     * themselves. Example: if the settings manager check fails, the index becomes 4, the remaining
     * steps return without work, mStartupRun stays false, and the next notifyForegrounded runs
     * everything again.
     */
    synchronized protected void doStartup() {
        boolean debugBuild = false;
        // Cleared on each call, so a retry after a failed startup runs every step again.
        mStartupIssueIndex = 0;

        if (!startupRequired()) {
            CLogger.logAtPriority(TAG, Log.ERROR, "OSApp.doStartup -- ALREADY STARTED!");
            return;
        }

        // uncaught exception handler
        if (!doSetupUncaughtExceptionHandler()) {
            if (mStartupIssueIndex == 0) {
                mStartupIssueIndex = 1;
            }
        }

        // application context
        if (!doSetupContext()) {
            if (mStartupIssueIndex == 0) {
                mStartupIssueIndex = 2;
            }
        }

        // event bus with its subscriber index, before any step posts or registers through BusHelper
        if (!doSetupEventBus()) {
            if (mStartupIssueIndex == 0) {
                mStartupIssueIndex = 12;
            }
        }

        // -- set activity tracker...
        if (!doSetupLifecycleStuff()) {
            if (mStartupIssueIndex == 0) {
                mStartupIssueIndex = 3;
            }
        }

        // settings Manager
        if (!doSetupSettingsManager()) {
            if (mStartupIssueIndex == 0) {
                mStartupIssueIndex = 4;
            }
        }

        // V1 settings -- read in any preferences saved at the last invocation
        PwSettings v1Settings;
        // v1Settings stays null when the V1 step fails or is skipped, which turns off the debug
        // check near the end.
        if (!doSetupV1Settings()) {
            if (mStartupIssueIndex == 0) {
                mStartupIssueIndex = 5;
            }
            v1Settings = null;
        } else {
            v1Settings = PwSettings.getInstance();
        }

        try {
            VersionInfo versionInfo = VersionInfo.readFromPackage(getContext());
            String buildType = " ; buildType=";
            // debugBuild comes from AppUtils.isDisabled(). The two AppUtils answers are checked
            // independently, so buildType gets "debug", "release", both or neither.
            debugBuild = AppUtils.isDisabled();
            if (debugBuild) {
                buildType += "debug";
            }
            if (AppUtils.isEnabled()) {
                buildType += "release";
            }
            String infoMsg = "### --- OffshoreApp has started. Version Info: code=" +
                    versionInfo.versionCode + " ; name=" + versionInfo.versionName;
            infoMsg += buildType + " --- ###";
            CLogger.unconditionalInfo(TAG, infoMsg);
        } catch (Exception e) {
            // A failure reading or logging the version info is only logged and sets no issue
            // index.
            String errorMsg = "ERROR: Problem displaying version info: ";
            CLogger.unconditionalInfoWithThrowable(TAG, errorMsg, e);
        }

        // device strings...
        if (!doSetupUserAgent()) {
            if (mStartupIssueIndex == 0) {
                mStartupIssueIndex = 7;
            }
        }

        if (!doSetupSentry()) {
            if (mStartupIssueIndex == 0) {
                mStartupIssueIndex = 8;
            }
        }

        // Data Manager
        if (!doSetupDataManager()) {
            if (mStartupIssueIndex == 0) {
                mStartupIssueIndex = 9;
            }
        }

        // downloader
        if (!doSetupBaseDownloader()) {
            if (mStartupIssueIndex == 0) {
                mStartupIssueIndex = 10;
            }
        }

        if (!doSetupWebController()) {
            if (mStartupIssueIndex == 0) {
                mStartupIssueIndex = 11;
            }
        }

        // connectivity monitoring...
        if (!doSetupConnectivityReceiver()) {
            if (mStartupIssueIndex == 0) {
                mStartupIssueIndex = 13;
            }
        }

        // Debug-only round trip: setting the dirty flag must make isDirty true; the changes are
        // then cleared and the stored prefs reloaded, as the V1 step did.
        if (debugBuild && v1Settings != null) {
            // verify the V1 settings save/restore cycle
            try {
                v1Settings.setDirtyNeedsSavingFlag();
                boolean dirty = v1Settings.isDirty();
                if (!dirty) {
                    throw new UtilException(
                            "V1 Settings should require saving, but apparently didn't change!");
                }
                v1Settings.clearChanges();
                PWSharedSettings.loadPrefs();
            } catch (RuntimeException e) {
                // A RuntimeException is rethrown and escapes doStartup and onCreate; any other
                // exception is only logged.
                throw e;
            } catch (Exception e) {
                CLogger.unconditionalInfoWithThrowable(TAG, "Settings problem", e);
            }
        }

        // A non-zero index is reported through SentryLogger and leaves mStartupRun false; only a
        // run with no failed step marks startup done and calls applicationDidFinishLaunching.
        if (mStartupIssueIndex != 0) {
            String errMsg = "OffshoreApp.onCreate() -- Exiting because of " +
                    "one or more startup issues; index was: " + mStartupIssueIndex;
            SentryLogger.warn(TAG, errMsg);
        } else {
            mStartupRun = true;
            applicationDidFinishLaunching();
        }

    }

    protected PwMarker getLifecycleDelegate() {
        // Null after reset until doSetupLifecycleStuff sets it to this app.
        return mLifecyleDelegate;
    }

    /**
     * App went to the background -- stop synchronising with the server.
     */
    public void notifyBackgrounded() {
        CLogger.logAtPriority(TAG, Log.VERBOSE, "notifyBackgrounded");
        // Polling stops only if a DownloadSpecial instance exists; startup state is not touched.
        stopSynchronisingWithServer();
    }

    /**
     * App is exiting -- shut down Sentry, the downloader and the data manager.
     */
    public void notifyExiting() {
        String methodName = "notifyExiting -- ";
        CLogger.logAtPriority(TAG, Log.VERBOSE, "notifyExiting >> ");

        // Each shutdown stage has its own try, so a failure in one is logged and the later stages
        // still run: termination hook, then Sentry, downloader and data manager.
        try {
            applicationWillTerminate();
            CLogger.warn(TAG, "applicationWillTerminate...");
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, methodName + "Problem in applicationWillTerminate(): ", e);
        }

        try {
            // sentryInitialized() is static; this passes whether Sentry was set up, which is false
            // when doSetupSentry skipped it.
            SentryHelper.close(this.sentryInitialized());
            CLogger.warn(TAG, "Sentry shutdown...");
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, methodName + "Problem closing down 'Sentry': ", e);
        }

        try {
            BaseDownloader.shutdown();
            CLogger.logAtPriority(TAG, Log.VERBOSE, "BD shutdown...");
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, methodName + "Problem closing down 'BaseDownloader': ", e);
        }

        try {
            // getInstance2 has no null check here; a null result throws and the catch logs it.
            OffshoreDataManager.getInstance2().shutdown();
            CLogger.warn(TAG, "ODM shutdown...");
        } catch (Exception e) {
            String msg = "Problem closing down 'OffshoreDataManager'";
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, methodName + msg + ": ", e);
        }
        mStartupRun = false; // allow next invocation to be run...
        CLogger.logAtPriority(TAG, Log.VERBOSE, "notifyExiting << ");
    }

    public void notifyForegrounded() {
        CLogger.logAtPriority(TAG, Log.VERBOSE, "notifyForegrounded");
        // Reruns the whole startup only when none has completed since launch or since
        // notifyExiting, so a failed startup is retried each time the app comes to the foreground.
        if (startupRequired()) {
            doStartup();
        }
    }

    /**
     * Custom exception handler: reports to Sentry when available, then logs.
     */
    private Thread.UncaughtExceptionHandler onUncaughtException =
            new Thread.UncaughtExceptionHandler() {

                private final String UNCAUGHT_TAG = "OSApp.Uncaught";

                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    // Sentry is tried only when SentryLogger is enabled and Sentry was
                    // initialized. The logged line then says whether the throwable went to Sentry
                    // or was only logged, and its prefix says why sending was skipped or failed.
                    boolean messageSentToSentry = false;
                    String messagePrefix = "";
                    if (SentryLogger.isEnabled()) {
                        if (!sentryInitialized()) {
                            messagePrefix = " Sentry unavailable. Unable to send.";
                        } else {
                            try {
                                Sentry.captureException(e); // send off to Sentry...
                                messageSentToSentry = true;
                            } catch (Exception ex) {
                                messagePrefix = " Problem in PWApp.uncaughtException; unable to send to Sentry.";
                            }
                        }
                    }
                    String destMsg = " (Logged)\n";
                    if (messageSentToSentry) {
                        destMsg = " (passed to Sentry)\n";
                    }
                    CLogger.logAtPriority(UNCAUGHT_TAG, Log.ERROR, messagePrefix + destMsg);
                }
            };

    /**
     * Subsequent startups go via {@link OffshoreApp#doStartup}
     */
    @Override
    public void onCreate() {
        String methodName = "onCreate -- ";
        Log.d(TAG, methodName + "starting...");
        // super.onCreate runs first; setContext then runs before doStartup, so the context is
        // already available before doSetupContext stores it again.
        super.onCreate();

        setContext();

        doStartup();
    }

    /**
     * Posts the connectivity change on the event bus and, when connected,
     * requests the device friendly names.
     *
     * @param isConnected
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {

        String methodName = "onNetworkConnectionChanged -- ";
        // The event is posted for both states, before the connected check.
        try {
            // alert the message bus of change...
            BusHelper.post(new NetworkConnectionChanged("onNetworkConnectionChanged", isConnected));

            String logMsg = methodName + "networking now: " + (isConnected ? "connected" : "disconnected");
            CLogger.logAtPriority(NET_TAG, Log.VERBOSE, logMsg);

            // Only a connected state goes on to request friendly names; any exception is logged,
            // not rethrown.
            if (!isConnected) {
                return;
            }

            requestDeviceFriendlyNames();
        } catch (Exception ex) {
            methodName += "problem processing notification: ";
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, methodName, ex);
        }
    }

    /**
     * Tracks the frontmost activity and leaves Sentry breadcrumbs for activity lifecycle events.
     */
    private final static class FrontmostActivityTracker
            implements Application.ActivityLifecycleCallbacks {

        private final static String ACTIVITY = "Activity ";

        private String activityName(Activity activity) {
            // Simple class name, or "-null-" for a null activity; used in logs and breadcrumbs.
            String value = "-null-";
            if (activity != null) {
                value = activity.getClass().getSimpleName();
            }
            return value;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            String actName = activityName(activity);
            String text = "onActivityCreated: " + actName;
            CLogger.infoWithTag(TAG, text);
            String tag = "activity";
            // Creation also makes the activity frontmost and tags Sentry events with its name, but
            // leaves no breadcrumb.
            setFrontmostActivity(activity);
            Sentry.setTag(tag, actName);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            String actName = activityName(activity);
            String text = "onActivityDestroyed: " + actName;
            CLogger.infoWithTag(TAG, text);
            // Clears the frontmost activity only when the destroyed one is still frontmost, so
            // destroying a background activity leaves the current one in place.
            if (isThisActivityVisible(activity)) {
                setFrontmostActivity(null);
            }
            String msg = ACTIVITY + actName + " was destroyed.";
            Breadcrumb crumb = new Breadcrumb(msg);
            Sentry.addBreadcrumb(crumb);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            String actName = activityName(activity);
            String text = "onActivityPaused: " + actName;
            CLogger.infoWithTag(TAG, text);
            // A pause clears the frontmost activity, as does the destroy of an activity still
            // frontmost; stop leaves it alone. An activity therefore counts as frontmost from its
            // create, start or resume until its pause or destroy.
            setFrontmostActivity(null);
            String msg = ACTIVITY + actName + " was paused.";
            Breadcrumb crumb = new Breadcrumb(msg);
            Sentry.addBreadcrumb(crumb);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            String actName = activityName(activity);
            String text = "onActivityResumed: " + actName;
            CLogger.infoWithTag(TAG, text);
            // Resume after start of the same activity is a repeat of the same class, which
            // setFrontmostActivity accepts silently.
            setFrontmostActivity(activity);
            String msg = ACTIVITY + actName + " was resumed.";
            Breadcrumb crumb = new Breadcrumb(msg);
            Sentry.addBreadcrumb(crumb);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            String actName = activityName(activity);
            String text = "onActivitySaveInstanceState: " + actName;
            CLogger.infoWithTag(TAG, text);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            String actName = activityName(activity);
            String text = "onActivityStarted: " + actName;
            CLogger.infoWithTag(TAG, text);
            setFrontmostActivity(activity);
            String msg = ACTIVITY + activityName(activity) + " was started.";
            Breadcrumb crumb = new Breadcrumb(msg);
            Sentry.addBreadcrumb(crumb);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Stop only leaves a breadcrumb and does not change the frontmost activity.
            String msg = ACTIVITY + activityName(activity) + " was stopped.";
            Breadcrumb crumb = new Breadcrumb(msg);
            Sentry.addBreadcrumb(crumb);
        }
    }

    // Inner classes ...
    private static class DeviceNameTask extends AsyncTaskBase<Void, Void, Boolean> {

        private String className = DeviceNameTask.class.getSimpleName();
        /**
         * Weak reference, so a pending task does not keep the app object reachable; cleanup clears
         * it after completion or cancellation.
         */
        private WeakReference<OffshoreApp> appRef;

        public DeviceNameTask(OffshoreApp theApp) {
            appRef = new WeakReference<>(theApp);
        }

        private void cleanup() {
            if (appRef != null) appRef.clear();
            appRef = null;
        }

        private int logLevel() {
            return Log.VERBOSE;
        }

        @Override
        protected Boolean doInBackground(Void arg) {
            String methodName = className + ".doInBackground -- ";
            // A cancelled task, or an app that has been collected, yields false without calling
            // doSetupDeviceNames.
            if (isCancelled()) {
                return false;
            }
            boolean value = false;
            OffshoreApp appObj = appRef.get();
            if (appObj == null)
                return false;
            String text;
            try {
                // doSetupDeviceNames returns false when an earlier startup step failed or the
                // request threw; the in-progress flag is then cleared here so a later connection
                // can retry, while on success the DeviceName callback clears it.
                value = appObj.doSetupDeviceNames();
                if (!value) {
                    OffshoreApp.setDeviceNamesRequestInProgress(false);
                }
            } catch (Exception e) {
                text = methodName + "problem: ";
                CLogger.logAtPriorityWithThrowable(className, Log.ERROR, text, e);
                value = false;
                OffshoreApp.setDeviceNamesRequestInProgress(false);
            }
            return value;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // A null result shows as "-null-" in the log.
            String successMsg = success == null ? "-null-" : success.toString();
            String methodName = className + ".onPostExecute -- ";
            String msg = methodName + "task completed; success: " + successMsg;
            CLogger.logAtPriority(className, logLevel(), msg);
            cleanup();
        }

        @Override
        public String getClassname() {
            return className;
        }

        @Override
        protected void onCancelled() {
            // Cancellation also drops the app reference before logging.
            cleanup();
            String cancelMsg;
            cancelMsg = "onCancelled -- " + "cancelled";
            CLogger.logAtPriority(className, logLevel(), cancelMsg);
        }

    } // DeviceNameTask ...
}
