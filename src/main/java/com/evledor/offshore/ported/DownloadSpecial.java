/*
 * Syncs server-held keys with the server through PUT requests whose JSON body lists keys to fetch,
 * each with its local timestamp, and keys to upload, each with its value. Routing parameters,
 * route boundaries and saved courses go both ways, while predefined boat polars are only fetched.
 * A singleton observes the settings and data managers and reacts to local edits, while a
 * main-looper poll and a background task run full syncs gated on credentials, well-formed routing
 * parameters, network and a minimum gap. Each DataManagerConnection binds into a shared list,
 * sends its body, unpacks the reply, stores data and timestamps, and chains a connection for keys
 * still remaining.
 */
package com.evledor.offshore.ported;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.sm.SMNotifyChanges;
import com.evledor.mobile.android.pref.mgr.sm.SettingsPrefs;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DataException;
import com.evledor.mobile.android.util.JsonUtils;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.OffshoreConstants;
import com.evledor.offshore.dwnld.DownloadState;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.NoNetwork;
import com.evledor.offshore.eventbus.RebuildSettings;
import com.evledor.offshore.eventbus.SyncStatusEnum;
import com.evledor.offshore.eventbus.SyncStatusUpdate;
import com.evledor.offshore.pref.mgr.DataManager;
import com.evledor.offshore.pref.mgr.OffshoreDataManager;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;
import com.evledor.offshore.utils.Observer;
import com.evledor.offshore.utils.SourceType;
import com.evledor.task.BaseNetworkTask;
import com.evledor.task.TaskResult;
import com.evledor.util.JsonWrapper;
import com.evledor.util.PWConnectionHelper;
import com.evledor.util.SessionHelper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import app.files.ArchiveReader;
import app.files.ExtractionState;
import app.files.Subject;

/**
 * Singleton holding all sync state. It is the Observer for settings and data changes, the
 * DownloadSpecialHandler that each DataManagerConnection calls back through owner, and the
 * DownloadDataListener for the tasks built by addDataManagerDownloads.
 */
public class DownloadSpecial implements Observer, DownloadSpecialHandler, DownloadDataListener {

    /**
     * Log tag for sync messages, so one sync can be followed apart from the class's general TAG
     * output.
     */
    @Keep
    public static final String SYNC_TAG = "DS.sync";
    /**
     * Key whose value is never stored as-is: getValue builds it from the Routing_ settings, and
     * setObjectForKey writes a received value back into those settings through
     * setRoutingParameters.
     */
    public static final String ROUTING_PARAMETERS = "RoutingParameters";

    public static final boolean DISABLE_DOWNLOADSPECIAL_SYNCING = false;
    public static final boolean DISABLE_DOWNLOADSPECIAL_EMAILSYNCING = false;

    /**
     * Fetch-only key: it is in getKeys but not in setKeys, so queueKey never uploads it, and a
     * received value is handed to setBoatPolars.
     */
    private static final String PREDEFINED_BOAT_POLARS = "PredefinedBoatPolars";

    /**
     * Routing parameter format versions carried in the 'v' field. V0 stands for a missing field,
     * and each later version adds fields on top of the one before, which is how both the builder
     * and the reader are staged.
     */
    private static final int V0 = 0;
    private static final int V1 = 1;
    private static final int V2 = 2;
    private static final int V3 = 3;
    private static final int V4 = 4;
    private static final int V5 = 5;
    private static final int V5_ENABLED = 1;
    private static final int V6 = 6;

    private static final int V1_PARAMCOUNT = 10;
    private static final int V2_PARAMCOUNT = 13;
    private static final int V2_COMFORT_PARAMCOUNT = 8;
    private static final int V3_COMFORT_PARAMCOUNT = 1;
    private static final int V4_COMFORT_PARAMCOUNT = 2;
    private static final int V5_COMFORT_PARAMCOUNT = 1;
    private static final int V6_PARAMCOUNT = 1;

    /**
     * Default for optLong reads and for the routing timestamp setting; loadFromJson skips any key
     * whose timestamp reads as this value.
     */
    private static final long NO_TIMESTAMP = -1;

    /**
     * Names of the two request-body arrays. Each holds flattened pairs: key then timestamp under
     * get, key then value under set, e.g. get = ["SavedCourses", 500, "RouteBoundaries", 0].
     */
    private static final String GET = "get";
    private static final String SET = "set";

    /**
     * Logged as the settings key for the departure-model step of generateRoutingParams, which
     * reads no single setting.
     */
    private static final String NO_KEY = "-no-key-";

    private static final String ROUTE_BOUNDARIES = "RouteBoundaries";
    private static final String SAVED_COURSES = "SavedCourses";
    /**
     * Serves both as the name of the nested comfort object in routing parameters and as the
     * optimiseFor value used when the boolean comfort setting is true; TIME is the value when it
     * is false.
     */
    private static final String COMFORT = "comfort";
    private static final String TIME = "time";

    /**
     * Settings hold percentages while the server format holds fractions: 80 is sent as 0.8 and a
     * received 0.8 is stored back as 80.
     */
    private static final double  TOPERCENTAGE = 100d;
    /**
     * Comfort wind limits are multiplied by this on the way out and divided by it on the way in,
     * so a setting of 20 is sent as 10.288 and a received 10.288 is stored as 20.
     */
    private static final double  MSTOKNOTS = 0.5144d;

    /**
     * Field names of the server's routing parameter object. generateRoutingParams and
     * setRoutingParameters each map these to the same Routing_ settings, so a name changed on one
     * side only breaks the round trip.
     */
    private static final String ROUTEPARAM_WEATHERSOURCE = "weatherSource";
    private static final String ROUTEPARAM_TIMESTAMP = "timestamp";
    private static final String ROUTEPARAM_DEPTURESPACING = "departureSpacing";
    private static final String ROUTEPARAM_MOTORINGSPEED = "motoringSpeed";
    private static final String ROUTEPARAM_MOTORINGTHRESHOLD = "motoringThreshold";
    private static final String ROUTEPARAM_MOTORINGENABLED = "motoringEnabled";
    private static final String ROUTEPARAM_WAVEPOLARENABLED = "wavePolarEnabled";
    private static final String ROUTEPARAM_CURRENTSENABLED = "currentsEnabled";
    private static final String ROUTEPARAM_OCEANCURRENTSSOURCE = "oceanCurrentsSource";
    private static final String ROUTEPARAM_POWERPOLARNOWIND = "powerPolarNoWind";
    private static final String ROUTEPARAM_POWERPOLARDOWNWIND = "powerPolarDownwind";
    private static final String ROUTEPARAM_POWERPOLAR90DEG = "powerPolar90Degrees";
    private static final String ROUTEPARAM_POWERPOLARUPWIND = "powerPolarUpwind";
    private static final String ROUTEPARAM_BASICPOLARDOWNWIND = "basicPolarDownwind";
    private static final String ROUTEPARAM_BASICPOLAR90DEG = "basicPolar90Degrees";
    private static final String ROUTEPARAM_BASICPOLARUPWIND = "basicPolarUpwind";
    private static final String ROUTEPARAM_PREDINEDPOLARNAME = "predefinedPolarName";
    private static final String ROUTEPARAM_BOATPOLARTYPE = "boatPolarType";
    private static final String ROUTEPARAM_DEPTH = "depth";
    private static final String ROUTEPARAM_TACKPENALTY = "tackpenalty";
    private static final String ROUTEPARAM_GYBEPENALTY = "gybepenalty";
    private static final String ROUTEPARAM_PEFORMANCENIGHT = "polarperformanceatnight";
    private static final String ROUTEPARAM_TWSSCALING = "twsScaling";
    private static final String ROUTEPARAM_TWDADJUSTMENT = "twdAdjustment";
    private static final String ROUTEPARAM_ADVADJUSTMENTSENABLED = "advancedAdjustmentsEnabled";
    private static final String ROUTEPARAM_MAXGWSUPWIND = "maxGWSupwind";
    private static final String ROUTEPARAM_MAXGWSREACHING = "maxGWSreaching";
    private static final String ROUTEPARAM_MAXGWSDOWNWIND = "maxGWSdownwind";
    private static final String ROUTEPARAM_MAXWAVEHEIGHTUPWIND = "maxwaveheightupwind";
    private static final String ROUTEPARAM_MAXWAVEHEIGHTREACHING = "maxwaveheightreaching";
    private static final String ROUTEPARAM_MAXWAVEHEIGHTDOWNWIND = "maxwaveheightdownwind";
    private static final String ROUTEPARAM_PEFORMANCEDOWNWIND = "performancedownwind";
    private static final String ROUTEPARAM_PERFORMANCEUPWIND = "performanceupwind";
    private static final String ROUTEPARAM_OPTIMIZEFOR = "optimiseFor";
    private static final String ROUTEPARAM_DEPARTUREMODELS = "departureModels";

    /**
     * Keys that may be fetched. hasDownload tests membership here, and mSyncKeys starts as a copy
     * of this list, so every full sync offers all four keys to queueKey.
     */
    private static final ArrayList<String> getKeys = new ArrayList<>(Arrays.asList(ROUTING_PARAMETERS, ROUTE_BOUNDARIES, SAVED_COURSES, PREDEFINED_BOAT_POLARS));
    /**
     * Keys that may be uploaded. hasSetting tests membership here, so only these keys get Sync_
     * timestamps from loadFromJson and reach addSetKey.
     */
    private static final ArrayList<String> setKeys = new ArrayList<>(Arrays.asList(ROUTING_PARAMETERS, ROUTE_BOUNDARIES, SAVED_COURSES));

    /**
     * syncLock guards the sync flags, task, start time and retry count; pollLock guards poll state
     * and the timer; settingsLock serialises settings-change handling. Java monitors are
     * reentrant, so nested use, such as resetState holding pollLock while cleanupSyncTask takes
     * syncLock, does not block the same thread.
     */
    private static final Object syncLock = new Object();
    private static final Object pollLock = new Object();
    private static final Object settingsLock = new Object();

    @Keep
    private static final String TAG = DownloadSpecial.class.getSimpleName();

    /**
     * Created lazily by getInstance and dropped by destroyInstance; synchroniseBody, and through
     * it the background task, reach the instance only through this field.
     */
    private static DownloadSpecial mInstance;

    /**
     * Connections bound by connect and not yet removed by setConnection. The list's own monitor
     * guards every access, and findConnection scans it so that a key already in flight is not
     * queued a second time.
     */
    private volatile ArrayList<DataManagerConnection> mConnections = new ArrayList<>();
    /**
     * Tasks created by addDataManagerDownloads; onDataReceived removes a task when processResponse
     * reports that nothing was saved.
     */
    private volatile ArrayList<DownloadTask> mDownloads = new ArrayList<>();
    /**
     * Keys offered to queueKey by createConnection on each full sync.
     */
    private volatile ArrayList<String> mSyncKeys = StringUtils.copyList(getKeys);

    /**
     * Set only by updatePolling when it starts the shared SyncTimer and cleared when it stops it;
     * updatePolling uses its null state to decide whether a start or stop is needed.
     */
    private volatile SyncTimer mPollTimer;
    /**
     * Interval handed to the timer when polling starts; resetState sets it to one minute.
     */
    private volatile long mPollInterval;
    private volatile DSPollState mPollState;
    /**
     * Set by clear after a 4xx response. While true, shouldPoll returns false even in POLLING
     * state; startPolling and resetState clear it.
     */
    private volatile boolean mPollingDisabledByError;

    /**
     * Makes the first online poll call synchroniseAtLaunch, which also starts the data manager
     * downloads; later polls call synchronise only.
     */
    private volatile boolean mInitialPollDone;
    /**
     * True from the claim in synchroniseViaTask until cleanupSyncTask, so a second request while a
     * task is queued or running returns early.
     */
    private volatile boolean mSyncInProgress;

    /**
     * The queued or running task; setSyncTask only stores a task that tryBeginSync lets through.
     */
    private volatile DownloadSyncTask mSyncTask;
    /**
     * Wall-clock time in milliseconds of the last accepted sync start, compared with getMinSyncGap
     * in tryBeginSync.
     */
    private volatile long mLastSyncStart;
    /**
     * True after resetSyncState until a non-4xx response calls allowSync. While true, tryBeginSync
     * skips the gap check, shouldDeferSync returns true, and network failures post NoNetwork
     * events.
     */
    private volatile boolean mSyncDisabled;
    /**
     * Counts 401 responses answered by a re-login since the last allowSync; once it reaches 3 a
     * further 401 falls through to clear.
     */
    private volatile int mSyncRetryCount;

    /**
     * Subjects recorded by checkSubject, one per source type.
     */
    private volatile Subject mSettingObservable;
    private volatile Subject mDataObservable;

    /**
     * Resets state before registering as an observer, so the first change notice already finds
     * sync disabled and polling stopped.
     */
    private DownloadSpecial() {

        init();
        addObservers();
    }

    /**
     * Lists every setting that feeds the routing parameters. handleSettingsUpdate bumps the
     * routing timestamp when any of them changes, and setRoutingParameters passes all of them to
     * ignoreUpdatedKey after writing server values. A new routing setting belongs here as well as
     * in both mapping methods.
     */
    private JSONArray getRoutingSettingKeys() {

        JSONArray routingKeys = new JSONArray();

        routingKeys.put("Routing_BoatPolarType");
        routingKeys.put("Routing_BoatPolarName");
        routingKeys.put("Routing_BasicPolarUpwind");
        routingKeys.put("Routing_BasicPolar90Degrees");
        routingKeys.put("Routing_BasicPolarDownwind");
        routingKeys.put("Routing_PowerPolarUpwind");
        routingKeys.put("Routing_PowerPolar90Degrees");
        routingKeys.put("Routing_PowerPolarDownwind");
        routingKeys.put("Routing_PowerPolarNoWind");
        routingKeys.put("Routing_EnableMotoring");
        routingKeys.put("Routing_MotoringThreshold");
        routingKeys.put("Routing_MotoringBoatSpeed");
        routingKeys.put("Routing_WavePolarEnabled");
        routingKeys.put("Routing_EnableCurrents");
        routingKeys.put("Routing_OceanCurrentsSource");
        routingKeys.put("TripPlanning_Spacing");
        routingKeys.put("Routing_ForecastModelType");
        routingKeys.put("Routing_AdvancedAdjustmentsEnabled");
        routingKeys.put("Routing_TWSScaleFactor");
        routingKeys.put("Routing_TWDAdjustment");
        routingKeys.put("Routing_OptimiseForComfort");
        routingKeys.put("Routing_ComfortWindLimitUpwind");
        routingKeys.put("Routing_ComfortWindLimitReaching");
        routingKeys.put("Routing_ComfortWindLimitDownwind");
        routingKeys.put("Routing_ComfortSwellLimitUpwind");
        routingKeys.put("Routing_ComfortSwellLimitReaching");
        routingKeys.put("Routing_ComfortSwellLimitDownwind");
        routingKeys.put("Routing_PolarSpeedAdjustmentUpwind");
        routingKeys.put("Routing_PolarSpeedAdjustmentDownwind");
        routingKeys.put("Routing_DepthAvoidance");
        routingKeys.put("Routing_TackPenalty");
        routingKeys.put("Routing_GybePenalty");
        routingKeys.put("Routing_PolarSpeedAdjustmentNight");
        routingKeys.put("Routing_DepartureModelPWG");
        routingKeys.put("Routing_DepartureModelPWE");
        routingKeys.put("Routing_DepartureModelECMWF");
        routingKeys.put("Routing_DepartureModelGFS");
        routingKeys.put("Routing_DepartureModelSPIRE");
        routingKeys.put("Routing_DepartureModelUKMO");

        return routingKeys;
    }

    /**
     * Registers with each manager in its own try block: a missing or failing manager is logged,
     * the other registration still runs, and this instance then gets no notices from the failed
     * source.
     */
    private void addObservers() {

        final String METHODTAG = TAG + ".addObservers -- ";

        try {

            SMNotifyChanges settings = OffshoreSettingsManager.getInstance();

            if (settings != null) {

                settings.addObserver(this);
            }
            else {
                throw new DataException(METHODTAG + " Unable to setup observer -- OffshoreSettingsManager not setup!");
            }
        }
        catch (Exception e) {

            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHODTAG + "failed to add DS as SM-observer", e);
        }

        try {

            DataManager dataManager = OffshoreDataManager.getInstance();

            if (dataManager != null) {

                dataManager.addObserver(this);
            }
            else {
                throw new DataException(METHODTAG + " Unable to setup observer -- OffshoreDataManager not setup!");
            }
        }
        catch (Exception e) {

            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHODTAG + "failed to add DS as DM-observer", e);
        }
    }

    /**
     * Fixed three-second delay used when polling starts and after a 401 re-login.
     */
    private void schedulePoll() {

        schedulePollAfter(3);
    }

    /**
     * Read under syncLock so it agrees with the claim made in synchroniseViaTask.
     */
    private boolean isSyncInProgress() {

        synchronized (syncLock) {

            return mSyncInProgress;
        }
    }

    /**
     * Unlocked read; synchroniseViaTask calls it while already holding syncLock.
     */
    private boolean hasSyncTask() {

        return mSyncTask != null;
    }

    /**
     * True only when both the stored username and password are non-empty; a settings read that
     * throws counts as missing credentials and returns false.
     */
    private boolean canSynchronise() {

        final String METHODTAG = TAG + ".canSynchronise -- ";

        try {

            String username = SettingsManager.getSettingAsString("User_Username");

            String userpass = SettingsManager.getSettingAsString("User_Password");

            if (TextUtils.isEmpty(username) ==  false && TextUtils.isEmpty(userpass) ==  false) {

                return true;
            }
        }
        catch ( Exception e) {

            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                    METHODTAG + "problem: ", e);
        }

        CLogger.logAtPriority(SYNC_TAG, Log.VERBOSE,
                METHODTAG + "awaiting credentials; returning false");

        return false;
    }

    /**
     * Unregisters from both managers before dropping the reference, so they stop notifying the
     * discarded instance; the next getInstance builds a fresh one with reset state.
     */
    public static void destroyInstance() {

        if (mInstance == null)
            return;

        mInstance.removeObservers();

        mInstance = null;
    }

    /**
     * <h1>cleanupSyncTask</h1>
     * resets task details
     */
    private void cleanupSyncTask() {

        final String METHODTAG = TAG + ".cleanupSyncTask -- ";

        synchronized (syncLock) {

            // Releases both the in-progress claim and the task under one lock. Called from the
            // task's onPostExecute, from resetState and when queueing a task throws, so the next
            // synchroniseViaTask can run.
            setSyncInProgress(false);
            setSyncTask(null);

            CLogger.logAtPriority(SYNC_TAG, Log.DEBUG, METHODTAG + "cleanup complete");
        }
    }

    /**
     * Body of the background sync: with the downloader present, builds one connection holding
     * every sync key that needs a request and sends it. Nothing is sent when createConnection
     * returns null, which happens without credentials or when no key was queued.
     */
    private static void synchroniseBody() {

        final String METHODTAG = TAG + ".synchroniseBody -- ";

        if (BaseDownloader.getInstance() == null) {

            CLogger.logAtPriority(SYNC_TAG, Log.VERBOSE, METHODTAG + "unable to sync (BD is null)");

            return;
        }

        DownloadSpecial dsInst = DownloadSpecial.getInstance();

        if (dsInst == null)
            return;

        DownloadSpecial.DataManagerConnection connection = dsInst.createConnection();

        if (connection != null) {

            CLogger.logAtPriority(SYNC_TAG, Log.VERBOSE, METHODTAG + "attempting to connect...");

            connection.connect();
        }
    }

    /**
     * resets sync 'state'
     */
    private void resetSyncState() {

        synchronized (syncLock) {

            // Zeroing the start time and disabling sync returns the instance to first-sync mode:
            // tryBeginSync passes without the gap check, and doFirstSync and shouldDeferSync act
            // again until a good response calls allowSync.
            mLastSyncStart = 0;
            mSyncDisabled = true;
        }
    }

    /**
     * <h1>concatByteArrays</h1>
     *
     * @return both arrays joined; null if either is null or writing failed
     */
    private byte[] concatByteArrays(byte[] first, byte[] second) {

        // Pre-sizes the stream to both lengths so one buffer holds the result, e.g. 300 plus 200
        // bytes gives a single 500-byte array. appendResponse uses this to grow the reply buffer
        // one chunk at a time.
        if (first != null && second != null) {

            int firstLength = first.length;
            int secondLength = second.length;

            ByteArrayOutputStream stream = new ByteArrayOutputStream(firstLength + secondLength);

            try {

                stream.write(first, 0, firstLength);
                stream.write(second, 0, secondLength);
            }
            catch (Exception e) {

                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "concatByteArraysproblem writing: ", e);
                return null;
            }

            return stream.toByteArray();
        }

        CLogger.logAtPriority(TAG, Log.WARN, "concatByteArraysat least one of the args were null. Result is null!");

        return null;
    }

    /**
     * Decides whether a new sync task may start and records the start time when it may. In POLLING
     * state, or while sync is still disabled, it always passes; otherwise more than getMinSyncGap
     * must have passed, e.g. with the last start at 0 ms, 60001 ms passes while 60000 ms does not.
     */
    private boolean tryBeginSync() {

        final String METHODTAG = TAG + ".syncNow -- ";

        boolean rc = false;

        long currentTime = System.currentTimeMillis();

        synchronized (syncLock) {

            DSPollState state = getPollState();

            if (DSPollState.POLLING == state) {

                mLastSyncStart = currentTime;

                rc = true;
            }
            else if (isSyncAllowed()) {

                long delta = getMinSyncGap();

                if ((mLastSyncStart + delta) < currentTime) {

                    rc = true;

                    mLastSyncStart = currentTime;
                }
            }
            else {

                mLastSyncStart = currentTime;

                rc = true;
            }

            if (rc) {

                String text = "about to start first sync.";

                CLogger.logAtPriority(SYNC_TAG, Log.VERBOSE, METHODTAG + text);
            }

            CLogger.logAtPriority(SYNC_TAG, Log.VERBOSE, METHODTAG + "returning: " + rc + " ; pollMode: " + state);
        }

        return rc;
    }


    /**
     * Brings the timer in line with shouldPoll: starts the shared SyncTimer plus a first poll
     * three seconds later when polling is wanted and no timer is held, and stops it when polling
     * is not wanted. Repeated calls in the same state change nothing.
     */
    private void updatePolling() {

        final String METHODTAG = TAG + ".updatePolling -- ";

        if (shouldPoll()) {

            if (mPollTimer == null) {

                mPollTimer = SyncTimer.getInstance();

                mPollTimer.setInterval(mPollInterval);

                SyncTimer.startTimer();

                CLogger.logAtPriority(SYNC_TAG, Log.VERBOSE, METHODTAG + "timer setup; 'poll' in 3 seconds");

                schedulePoll();
            }
        }
        else {

            if (mPollTimer != null) {

                SyncTimer.stopTimer();

                mPollTimer = null;

                CLogger.logAtPriority(SYNC_TAG, Log.VERBOSE, METHODTAG + "timer stopped");
            }
        }
    }

    /**
     * Maps the received 'v' to the expected size of the nested comfort object. V1 has none (0); V5
     * and V6 carry 12, which is 8 from V2, depth from V3, two penalties from V4 and night
     * performance from V5. V0, V2 to V4 and unknown values throw, which makes shouldSynchronise
     * return false.
     */
    private static int expectedComfortParamCount(JSONObject routingParams) throws BaseRuntimeException {

        final String METHODTAG = TAG + ".expectedComfortParamsForVersion";

        // The value read here only feeds the mismatch warning and the exception text; the switch
        // goes by the received 'v' alone.
        int desiredVersion = OffshoreConstants.maxPendingDownloads;

        int retro = routingParams == null ?  V0 : routingParams.optInt("v", V0);

        if (retro != desiredVersion) {

            CLogger.logAtPriority(SYNC_TAG, Log.WARN, METHODTAG + " -- routing version ("
                    + retro + ") not matching desired version ("
                    + desiredVersion +")");
        }

        switch (retro) {

            case V1:
                return 0; // non-comfort params, in the legacy style

            case V2:
            case V3:
            case V4:
                throw new BaseRuntimeException(METHODTAG + " -- Version too old {comfort param counts verified with server}");

            case V5:
            case V6:
                return 12;

            default:
                throw new BaseRuntimeException(METHODTAG + " << Update function` to support this Router INPUT format: "+desiredVersion);
        }
    }

    /**
     * Handles data-manager notices of the form key^details. Only a RouteBoundaries change from
     * BoundaryEditor or a SavedCourses change from WaypointsUI is pushed at once through
     * syncKeyNow; any other change waits for the next full sync.
     */
    private void handleDataUpdate( ArrayList<String> updated) {

        final String TAG = DownloadSpecial.TAG;

        int count = updated == null ? 0 : updated.size();

        if (count == 0) {
            return;
        }

        CLogger.infoWithTag(TAG, "updatedData -- " + "Starting...");

        for (int index = 0; index < count; index++) {

            String item = updated.get(index);

            // split "key^details"

            String key;
            String details = null;
            // Splits at the first caret: "SavedCourses^WaypointsUI" gives key SavedCourses and
            // details WaypointsUI. An item without a caret keeps details null, so it never matches
            // an editor below.
            int sep_index = item.indexOf("^");
            if (-1 != sep_index) {
                key = item.substring(0, sep_index);
                details = item.substring(sep_index + 1);
            }
            else
                key = item;

            // edits made in these editors are pushed to the server right away

            if (ROUTE_BOUNDARIES.equals(key) &&
                    "BoundaryEditor".equals(details)) {

                syncKeyNow(ROUTE_BOUNDARIES);
            }

            if (SAVED_COURSES.equals(key) &&
                    "WaypointsUI".equals(details)) {

                syncKeyNow(SAVED_COURSES);
            }
        }

        CLogger.infoWithTag(TAG, "updatedData -- " + "Done.");
    }

    /**
     * <h1>expectedRoutingParamCount</h1>
     * number of PARAMETERS expected for the requested version
     *
     * @param routingParams   the parameters as build for the server input
     *
     * @return  count of params expected for the requested version
     *
     * @throws BaseRuntimeException  if 'v' is missing, or the value requested is not understood
     */
    private static int expectedRoutingParamCount(JSONObject routingParams) throws BaseRuntimeException {

        final String METHODTAG = TAG + ".expectedRoutingParamsForVersion";

        int desiredVersion = OffshoreConstants.maxPendingDownloads;

        int retro = routingParams == null ?  V0 : routingParams.optInt("v", V0);

        if (retro != desiredVersion) {

            CLogger.logAtPriority(SYNC_TAG, Log.WARN, METHODTAG + " -- routing version ("
                    + retro + ") not matching desired version ("
                    + desiredVersion +")");
        }

        // Top-level field counts per version, counting 'v' and, from V2 on, the comfort object: V1
        // has 11 (ten values plus v), V3 to V5 have 24 (V1's 11, twelve V2 fields, comfort), and
        // V6 adds departureModels for 25. V0, meaning a null object or no 'v', V2 and unknown
        // versions throw.
        switch (retro) {

            case V0:
                throw new BaseRuntimeException(METHODTAG + " -- 'routingParams' null or missing version ('v')");

            case V1:
                return 11;

            case V2:
                throw new BaseRuntimeException(METHODTAG + " -- transitional version; not supported {server returns 401?}");

            case V3:
            case V4:
            case V5:
                return 24;

            case V6:
                return 25;

            default:
                throw new BaseRuntimeException(METHODTAG + " << Update function to support this Router INPUT format: " + desiredVersion);
        }
    }

    /**
     * Runs under settingsLock so overlapping notices are handled one at a time. A credential
     * change drops the session and returns to first-sync mode; while sync is not allowed it tries
     * doFirstSync instead; otherwise a change to any routing setting bumps
     * Routing_ParametersTimestamp, which makes the next queueKey upload the routing parameters.
     */
    private void handleSettingsUpdate( ArrayList<String> updated) {

        final String METHODTAG = TAG + ".updatedSettings";

        synchronized (settingsLock) {

            int count = updated == null ? 0 : updated.size();

            // convert list of keys-with-details to usable keys

            ArrayList<String> keys = new ArrayList<>();

            for (int index = 0; index < count; index++) {

                String item = updated.get(index);

                String key;
                String details = null;
                int sep_index = item.indexOf("^");
                if (-1 != sep_index) {
                    details = item.substring(sep_index + 1);
                    key = item.substring(0, sep_index);
                }
                else
                    key = item;

                // Only the key part is kept; details after the caret do not affect settings
                // handling.
                keys.add(key);
            }

            int done = keys.size();

            if (done == 0) {
                return;
            }

            boolean updatedUsername = keys.contains("User_Username");
            boolean updatedPassword = keys.contains("User_Password");

            if (updatedUsername || updatedPassword) {

                // New credentials invalidate the session and any earlier success, so the next sync
                // is treated as a first sync and skips the minimum gap.
                resetSyncState();

                SessionHelper.setSession(null);

                CLogger.logAtPriority(SYNC_TAG, Log.WARN, "cleared credentials");
            }

            // While sync is not allowed no timestamp is bumped; doFirstSync then starts a sync
            // only when credentials exist.
            if (shouldDeferSync()) {

                doFirstSync();
                return;
            }

            JSONArray routingKeys = getRoutingSettingKeys();

            for (int index = 0; index < done; index++) {

                String key = keys.get(index);

                if (!TextUtils.isEmpty(key) && JsonUtils.hasStringElement(routingKeys, key)) {

                    // One bump covers the whole batch, so the loop stops at the first routing key
                    // found.
                    OffshoreSettingsManager.updateRoutingParamsTimestamp();

                    CLogger.logAtPriority(TAG, Log.INFO, METHODTAG + " -- found a routing param; key:" + key + " ; updated timestamp: Routing_ParametersTimestamp");
                    break;
                }
            }
        }
    }

    /**
     *  findConnection:
     *          finds existing connection for sync-key
     *
     * @param key
     * @return  DMConnection if found; else null
     */
    private DataManagerConnection findConnection(String key) {

        // Returns the first bound connection whose pendingKeys holds the key, or null; hasKey
        // relies on this so queueKey and syncKeyNow skip keys already in flight.
        if ( mConnections != null ) {

            synchronized (mConnections) {

                for (DataManagerConnection dmConnection : mConnections) {

                    if (dmConnection.pendingKeys.contains(key)) {

                        return dmConnection;
                    }
                }
            }
        }
        return null;
    }

    /**
     *  shouldDeferSync
     *          asks the question, should the first sync be attempted instead?
     *
     * @return  bool: true while syncing is not yet allowed
     */
    private boolean shouldDeferSync() {

        // Both inner branches return true, so the result equals !isSyncAllowed(); canSynchronise
        // here only adds its log line. handleSettingsUpdate relies on this to route changes to
        // doFirstSync until the first good response.
        if (!isSyncAllowed()) {

            if (!canSynchronise()) {

                return true;
            }
            else if (!isSyncAllowed()) {

                return true;
            }
        }

        return false;
    }

    /**
     * <h1>generateRoutingParams</h1>
     *
     * @return JSON object of routing parameters for export to server
     */
    private synchronized JSONObject generateRoutingParams() {

        // Builds the routing object in stages, one per version, each adding fields and raising
        // 'v'. A failed V1 stage leaves params null, a failed V2 stage returns the V1 result, and
        // failures from V3 to V5 are logged and passed over so later stages can still raise 'v'.
        JSONObject params = new JSONObject();

        // Track the setting and server field being handled, so each catch block can log which pair
        // failed.
        String smK = null;
        String spK = null;

        try {

            final String defaultBoatType = "none";

            smK = "Routing_BoatPolarType";
            spK = ROUTEPARAM_BOATPOLARTYPE;

            String boatType = SettingsManager.getSettingAsString(smK);

            // An empty polar type is replaced by none and also written back to the settings, so
            // later reads and the server see the same value.
            if (TextUtils.isEmpty(boatType)) {

                boatType = defaultBoatType; // default

                SettingsManager.addSettingNative(smK, boatType, "generateRoutingParametersForServer -- ");
            }
            params.put(spK, boatType);
            smK = "Routing_BoatPolarName";
            spK = ROUTEPARAM_PREDINEDPOLARNAME;
            params.put(spK, SettingsManager.getSettingAsString(smK));
            smK = "Routing_BasicPolarUpwind";
            spK = ROUTEPARAM_BASICPOLARUPWIND;
            params.put(spK, SettingsManager.getSettingAsDouble(smK));
            smK = "Routing_BasicPolar90Degrees";
            spK = ROUTEPARAM_BASICPOLAR90DEG;
            params.put(spK, SettingsManager.getSettingAsDouble(smK));
            smK = "Routing_BasicPolarDownwind";
            spK = ROUTEPARAM_BASICPOLARDOWNWIND;
            params.put(spK, SettingsManager.getSettingAsDouble(smK));
            smK = "Routing_PowerPolarUpwind";
            spK = ROUTEPARAM_POWERPOLARUPWIND;
            params.put(spK, SettingsManager.getSettingAsDouble(smK));
            smK = "Routing_PowerPolar90Degrees";
            spK = ROUTEPARAM_POWERPOLAR90DEG;
            params.put(spK, SettingsManager.getSettingAsDouble(smK));
            smK = "Routing_PowerPolarDownwind";
            spK = ROUTEPARAM_POWERPOLARDOWNWIND;
            params.put(spK, SettingsManager.getSettingAsDouble(smK));
            smK = "Routing_PowerPolarNoWind";
            spK = ROUTEPARAM_POWERPOLARNOWIND;
            params.put(spK, SettingsManager.getSettingAsDouble(smK));
            smK = "Routing_ParametersTimestamp";
            spK = ROUTEPARAM_TIMESTAMP;
            // The routing timestamp travels with the parameters; a missing setting sends 0.
            params.put(spK, SettingsManager.getSettingAsLongOrDefault(smK, 0L));
            params.put("v", V1);

            onRoutingParamsBuilt(params);

        }
        catch (Exception e) {

            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                    "generateRoutingParametersForServer -- problem with V1 params; smKey: "+smK + " , rpKey: "+spK, e);

            params = null;
        }

        // If this stage throws, params, the finished V1 result, is what the method returns.
        JSONObject routing = JsonUtils.copyJsonObject(params);

        JSONObject comfort = new JSONObject();

        try {

            smK = "Routing_EnableMotoring";
            spK = ROUTEPARAM_MOTORINGENABLED;
            routing.put(spK, SettingsManager.getSettingAsBoolean(smK));
            smK = "Routing_MotoringThreshold";
            spK = ROUTEPARAM_MOTORINGTHRESHOLD;
            routing.put(spK, SettingsManager.getSettingAsDouble(smK));
            smK = "Routing_MotoringBoatSpeed";
            spK = ROUTEPARAM_MOTORINGSPEED;
            routing.put(spK, SettingsManager.getSettingAsDouble(smK));
            smK = "Routing_WavePolarEnabled";
            spK = ROUTEPARAM_WAVEPOLARENABLED;
            routing.put(spK, SettingsManager.getSettingAsBoolean(smK));
            smK = "Routing_EnableCurrents";
            spK = ROUTEPARAM_CURRENTSENABLED;
            routing.put(spK, SettingsManager.getSettingAsBoolean(smK));
            smK = "Routing_OceanCurrentsSource";
            spK = ROUTEPARAM_OCEANCURRENTSSOURCE;
            routing.put(spK, SettingsManager.getSettingAsString(smK));
            smK = "TripPlanning_Spacing";
            spK = ROUTEPARAM_DEPTURESPACING;
            // Spacing is held as a double but sent as an int, truncating: 6.7 becomes 6.
            routing.put(spK, (int)SettingsManager.getSettingAsDouble(smK));
            smK = "Routing_ForecastModelType";
            spK = ROUTEPARAM_WEATHERSOURCE;
            routing.put(spK, SettingsManager.getSettingAsString(smK));
            smK = "Routing_AdvancedAdjustmentsEnabled";
            spK = ROUTEPARAM_ADVADJUSTMENTSENABLED;
            routing.put(spK, SettingsManager.getSettingAsBoolean(smK));
            smK = "Routing_TWSScaleFactor";
            spK = ROUTEPARAM_TWSSCALING;
            // Percent to fraction, e.g. 110 becomes 1.1.
            routing.put(spK, SettingsManager.getSettingAsDouble(smK)/TOPERCENTAGE);
            smK = "Routing_TWDAdjustment";
            spK = ROUTEPARAM_TWDADJUSTMENT;
            routing.put(spK, SettingsManager.getSettingAsDouble(smK));

            // When the boolean Routing_OptimiseForComfort setting exists it picks comfort or time;
            // otherwise the string setting Routing_OptimiseFor is sent unchanged.
            boolean hasKey = OffshoreSettingsManager.hasSetting("Routing_OptimiseForComfort");
            String optimiseFor = hasKey ?
                    SettingsManager.getSettingAsBoolean("Routing_OptimiseForComfort") ? COMFORT : TIME :
                    SettingsManager.getSettingAsString("Routing_OptimiseFor");

            spK = ROUTEPARAM_OPTIMIZEFOR;

            routing.put(spK, optimiseFor);

            smK = "Routing_ComfortWindLimitUpwind";
            spK = ROUTEPARAM_MAXGWSUPWIND;
            // Wind limits are scaled by MSTOKNOTS here and divided back in setRoutingParameters;
            // swell limits go unscaled.
            comfort.put(spK, SettingsManager.getSettingAsDouble(smK)*MSTOKNOTS);
            smK = "Routing_ComfortWindLimitReaching";
            spK = ROUTEPARAM_MAXGWSREACHING;
            comfort.put(spK, SettingsManager.getSettingAsDouble(smK)*MSTOKNOTS);
            smK = "Routing_ComfortWindLimitDownwind";
            spK = ROUTEPARAM_MAXGWSDOWNWIND;
            comfort.put(spK, SettingsManager.getSettingAsDouble(smK)*MSTOKNOTS);
            smK = "Routing_ComfortSwellLimitUpwind";
            spK = ROUTEPARAM_MAXWAVEHEIGHTUPWIND;
            comfort.put(spK, SettingsManager.getSettingAsDouble(smK));
            smK = "Routing_ComfortSwellLimitReaching";
            spK = ROUTEPARAM_MAXWAVEHEIGHTREACHING;
            comfort.put(spK, SettingsManager.getSettingAsDouble(smK));
            smK = "Routing_ComfortSwellLimitDownwind";
            spK = ROUTEPARAM_MAXWAVEHEIGHTDOWNWIND;
            comfort.put(spK, SettingsManager.getSettingAsDouble(smK));
            smK = "Routing_PolarSpeedAdjustmentUpwind";
            spK = ROUTEPARAM_PERFORMANCEUPWIND;
            comfort.put(spK, SettingsManager.getSettingAsDouble(smK)/TOPERCENTAGE);
            smK = "Routing_PolarSpeedAdjustmentDownwind";
            spK = ROUTEPARAM_PEFORMANCEDOWNWIND;
            comfort.put(spK, SettingsManager.getSettingAsDouble(smK)/TOPERCENTAGE);
            routing.put(COMFORT, comfort);
            routing.put("v", V2);

            onRoutingParamsBuilt(routing);
        }
        catch (Exception e) {

            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                    "generateRoutingParametersForServer -- problem with V2 params; smKey: "+ smK + " , rpKey: " + spK, e);

            return params;
        }

        // Each later stage puts its fields into comfort and then re-attaches it, so a stage that
        // throws before its put leaves routing with the previous comfort and 'v', while the next
        // stage can still move 'v' past it.
        JSONObject comfortV3 = JsonUtils.copyJsonObject(comfort);

        comfort = comfortV3;

        try {

            smK = "Routing_DepthAvoidance";
            spK = ROUTEPARAM_DEPTH;
            // Depth defaults to 2.0 when the setting is absent, and the tack and gybe penalties
            // below default to 15.0, so these stages do not fail for unset values.
            comfort.put(spK, SettingsManager.getSettingAsDoubleOrDefault(smK, 2.0));
            routing.put(COMFORT, comfort);
            routing.put("v", V3);

            onRoutingParamsBuilt(routing);
        }
        catch (Exception e) {

            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                    "generateRoutingParametersForServer -- problem with V3 params; smKey: " + smK + " , rpKey: " + spK, e);
        }

        JSONObject comfortV4 = JsonUtils.copyJsonObject(comfort);

        comfort = comfortV4;

        try {

            smK = "Routing_TackPenalty";
            spK = ROUTEPARAM_TACKPENALTY;
            comfort.put(spK, SettingsManager.getSettingAsDoubleOrDefault(smK, 15.0));
            smK = "Routing_GybePenalty";
            spK = ROUTEPARAM_GYBEPENALTY;
            comfort.put(spK, SettingsManager.getSettingAsDoubleOrDefault(smK, 15.0));
            routing.put(COMFORT, comfort);
            routing.put("v", V4);

            onRoutingParamsBuilt(routing);
        }
        catch (Exception e) {

            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                    "generateRoutingParametersForServer -- problem with V4 params; smKey: " + smK + " , rpKey: " + spK, e);
        }

        JSONObject comfortV5 = JsonUtils.copyJsonObject(comfort);

        comfort = comfortV5;

        try {

            smK = "Routing_PolarSpeedAdjustmentNight";
            spK = ROUTEPARAM_PEFORMANCENIGHT;
            comfort.put(spK, SettingsManager.getSettingAsDouble(smK) / TOPERCENTAGE);
            routing.put(COMFORT, comfort);
            routing.put("v", V5);

            onRoutingParamsBuilt(routing);
        }
        catch (Exception e) {

            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                    "generateRoutingParametersForServer -- problem with V5 params; smKey: " + smK + " , rpKey: " + spK, e);
        }

        // Departure models go into routingV6, which replaces routing only after the models and the
        // version are added; a null DepartureModelSettings therefore leaves the earlier stage in
        // place.
        JSONObject routingV6 = JsonUtils.copyJsonObject(routing);

        try {

            smK = NO_KEY;
            spK = ROUTEPARAM_DEPARTUREMODELS;

            DepartureModelSettings departureModelSettings = DepartureModelSettings.getInstance();

            if (departureModelSettings != null) {

                routingV6.put(spK, departureModelSettings.getModelsJson());
                routingV6.put("v", V6);

                onRoutingParamsBuilt(routingV6);

                routing = routingV6;
            }
            else {

                CLogger.logAtPriority(TAG, Log.ERROR,
                        "generateRoutingParametersForServer -- DepartureModelSettings was null!");
            }
        }
        catch (Exception e) {

            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                    "generateRoutingParametersForServer -- problem with V3 params; smKey: " + smK + " , rpKey: " + spK, e);

            // An exception here returns the current stage at once, before the version check below.
            return routing;
        }

        // Only 1 or 3 and above pass; a result still at 2 means no stage from V3 on succeeded, and
        // it is returned as null.
        int version = routing.optInt("v");

        boolean good = V1 == version || V3 <= version;

        if (!good) {

            CLogger.logAtPriority(TAG, Log.ERROR,
                    "generateRoutingParametersForServer -- incompatible 'version' found: " + version + " ; returning null!");

            routing = null;
        }

        return routing;
    }

    /**
     * Reads the client selection for ClientSelector; null after a failed read, which makes
     * addDataManagerDownloads and connect stop early.
     */
    private String getConnectionClass() {

        String methodTag = TAG+".getConnectionClass";

        String connectionClass = null;

        try {

            connectionClass = SettingsManager.getSettingAsString("Download_ConnectionClass");
        }
        catch (Exception e) {

            CLogger.logAtPriorityWithThrowable(SYNC_TAG, Log.ERROR, methodTag + "problem reading key: " + "Download_ConnectionClass", e);
        }

        if (connectionClass == null) {

            CLogger.logAtPriority(TAG, Log.ERROR, TAG + ".getConnectionClass -- problem getting connection class");
        }

        return connectionClass;
    }

    /**
     * Looks up the download type registered under DataManager; any other type, or none, gives null
     * and is logged.
     */
    private DTDataManager getDTDataManager() {

        String dtKey = "DataManager";
        String methodTag = TAG+".getDTDataManager() -- ";

        DownloadHandler dt = DownloadTypeRegistry.getDownloadType(dtKey);

        if (dt instanceof DTDataManager) {

            return (DTDataManager)dt;
        }
        else {

            CLogger.logAtPriority(TAG, Log.ERROR, methodTag + "FAILED to find 'DownloadType' found for: " + dtKey);
        }

        return null;
    }

    /**
     * A new handler on each call, bound to the main looper, so posted work runs on the main thread
     * whatever thread calls this.
     */
    public static Handler getMainHandler() {

        return new Handler(Looper.getMainLooper());
    }

    private int getRetryCount() {

        synchronized (syncLock) {

            return mSyncRetryCount;
        }
    }

    private DSPollState getPollState() {

        return mPollState;
    }

    /**
     * Returns the stored Routing_ParametersTimestamp, NO_TIMESTAMP (-1) when the setting is
     * absent, or 0 when the read throws; getTimestamp uses it for the routing key.
     */
    private long getRawRoutingTimestamp() {

        long timestamp = 0;

        final  String timestampKey = "Routing_ParametersTimestamp";

        try {

            timestamp = SettingsManager.getSettingAsLongOrDefault(timestampKey, NO_TIMESTAMP);
        }
        catch (Exception e) {

            CLogger.logAtPriorityWithThrowable(SYNC_TAG, Log.ERROR, "getRawRoutingTimestamp -- problem reading key: " + timestampKey, e);
        }

        // Only an exact 0 is warned about; the -1 default for an absent setting passes without a
        // log line.
        if (0 == timestamp) {

            CLogger.logAtPriority(TAG, Log.WARN, TAG+"getRawRoutingTimestamp -- SM; no value yet for key: " + timestampKey + "; using 0");
        }

        return timestamp;
    }

    private DownloadSyncTask getSyncTask() {

        synchronized (syncLock) {

            return mSyncTask;
        }
    }

    /**
     * Sixty seconds in milliseconds, compared against System.currentTimeMillis in tryBeginSync.
     */
    private long getMinSyncGap() {

        return 60*1000; // 1 minute
    }

    /**
     * True only after allowSync and until the next resetSyncState.
     */
    private boolean isSyncAllowed() {

        synchronized (syncLock) {

            return !mSyncDisabled;
        }
    }

    private void incrementRetryCount() {

        synchronized (syncLock) {

            ++mSyncRetryCount;
        }
    }

    private void init() {

        final String METHODTAG = TAG + ".init -- ";

        resetState();

        CLogger.logAtPriority(TAG, Log.ERROR, METHODTAG+"done");
    }

    /**
     * Lazily creates the singleton; since the constructor registers observers, the first call also
     * starts listening for changes.
     */
    public static DownloadSpecial getInstance() {

        if (mInstance == null)
            mInstance = new DownloadSpecial();

        return mInstance;
    }
    private void logSync( String method, String message) {

        CLogger.logAtPriority(SYNC_TAG, Log.VERBOSE, method + message);
    }

    private void logSyncAtLevel( String method, String message, int level) {

        CLogger.logAtPriority(SYNC_TAG, level, method + message);
    }

    private void onRoutingParamsBuilt(JSONObject params) {
    }

    /**
     * <h1>schedulePollAfter</h1>
     * schedules polling to try in secs
     *
     * @param period in seconds
     */
    private void schedulePollAfter(int period) {

        Handler handler = new Handler(Looper.getMainLooper());

        // Seconds are converted to milliseconds for postDelayed, e.g. 3 becomes 3000; poll then
        // runs on the main thread.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                poll();
            }
        }, period * 1000);
    }

    /**
     * Mirror of addObservers; each manager is handled in its own try block so one failure does not
     * keep the other registration.
     */
    private void removeObservers() {

        final String METHODTAG = TAG + ".removeObservers -- ";

        try {

            SMNotifyChanges settings = OffshoreSettingsManager.getInstance();

            if (settings != null) {

                settings.removeObserver(this);
            }
            else {
                throw new DataException(METHODTAG + "Unable to remove observer -- OffshoreSettingsManager not setup!");
            }
        }
        catch (Exception e) {

            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHODTAG + "failed to remove DS as SM-observer:", e);
        }

        try {

            DataManager dataManager = OffshoreDataManager.getInstance();

            if (dataManager != null) {

                dataManager.removeObserver(this);
            }
            else {
                throw new DataException(METHODTAG + " Unable to remove observer -- OffshoreDataManager not setup!");
            }
        }
        catch (Exception e) {

            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHODTAG + "failed to remove DS as DM-observer: ", e);
        }
    }

    /**
     * <h1>reset</h1>
     */
    private void resetState() {

        final String METHODTAG = TAG + ".reset -- ";

        synchronized (pollLock) {

            // Under pollLock, drops any sync claim and returns to first-sync mode before restoring
            // the one-minute interval, the cleared error flag and STOPPED state; the timer itself
            // is left as it is.
            cleanupSyncTask();
            resetSyncState();

            mPollInterval = 60 * 1000; // set 1 minute polling interval
            mPollingDisabledByError = false;
            setPollState(DSPollState.STOPPED);
        }

        CLogger.logAtPriority(SYNC_TAG, Log.VERBOSE, METHODTAG + "values reset");
    }

    /**
     * Called while sync is not yet allowed, from synchronise and onError, so network trouble is
     * reported before the first successful exchange.
     */
    private static void sendNoNetworkEvent() {

        final String METHODTAG = TAG + ".sendNoNetworkEvent";

        NoNetwork event = new NoNetwork(METHODTAG, "Unable to connect to EvleDor.\nPlease check your network connection.");

        BusHelper.post(event);
    }

    /**
     * true posts SUCCESS and false posts FINISHED; only onRequestFailed passes true, once a
     * connection chain ends with nothing left to send.
     */
    private static void sendSyncEndEvent( boolean result) {

        final String METHODTAG = TAG + ".sendSyncEndEvent";

        SyncStatusEnum status = result ? SyncStatusEnum.SUCCESS : SyncStatusEnum.FINISHED;

        SyncStatusUpdate event = new SyncStatusUpdate(METHODTAG, status);

        BusHelper.post(event);
    }

    /**
     * Posted from handleRequest when a sync request begins.
     */
    private static void sendSyncStartEvent() {

        final String METHODTAG = TAG + ".sendSyncStartEvent";

        SyncStatusUpdate event = new SyncStatusUpdate(METHODTAG, SyncStatusEnum.STARTED);

        BusHelper.post(event);
    }

    /**
     * <h1>setSyncInProgress</h1>
     * lock-protected worker
     *
     * @param state
     */
    private void setSyncInProgress( boolean state) {

        synchronized (syncLock) {

            mSyncInProgress = state;
        }
    }

    /**
     * Entry used by DownloadSyncTask.doInBackground.
     */
    static void runSync() {

        synchroniseBody();
    }

    /**
     * <h1>setBoatPolars</h1>
     *              stores the boat polars and resets the selected polar name if it is not among them
     *
     * @param polars
     * @param timestamp
     */
    private void setBoatPolars(JSONArray polars, long timestamp ) {

        final String METHODTAG = TAG + ".setBoatPolars -- ";

        logSync(METHODTAG, "starting...");

        // The list is stored first with its server timestamp; a null list is stored with timestamp
        // 0.
        OffshoreDataManager.getInstance2().setObjectForKeyWithTimestamp(PREDEFINED_BOAT_POLARS, polars, polars == null ? 0 : timestamp);

        boolean success;

        String boatName;

        try {

            boatName = SettingsManager.getSettingAsString("Routing_BoatPolarName");

        } catch (Exception e) {

            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHODTAG + "problem reading SM key: " + "Routing_BoatPolarName", e);
            // When the name cannot be read, the fallback name is used, and the search below looks
            // for it instead.
            boatName = "Beneteau 40.7"; // default
        }

        try {

            // step #1 -- look for the selected polar name

            boolean found = false;

            int count = 0;

            count = polars == null ? 0 : polars.length();

            // Entries that are not objects are logged and skipped; a match needs a non-empty id
            // equal to the selected name.
            for (int index = 0; index < count; index++) {

                JSONObject json = null;

                try {

                    json = polars.getJSONObject(index);
                }
                catch (Exception ej) {

                    CLogger.logAtPriority(SYNC_TAG, Log.ERROR, METHODTAG + "problem getting polar at index: " + index);
                }

                if (json != null) {

                    String id = json.optString("id");

                    if (!TextUtils.isEmpty(id) && id.equals(boatName)) {

                        found = true;

                        break;
                    }
                }
            }

            // step #2 -- reset name to default, if not found

            if (!found) {

                // When the selection is not in the list, the fallback name is written, and then
                // replaced by none when the polar type is predefined.
                SettingsManager.addSettingNative("Routing_BoatPolarName", "Beneteau 40.7", METHODTAG);

                String type = null;

                try {

                    type = SettingsManager.getSettingAsString("Routing_BoatPolarType");

                } catch (Exception e) {

                    CLogger.logAtPriorityWithThrowable(SYNC_TAG, Log.ERROR, METHODTAG + "problem reading SM key: " + "Routing_BoatPolarType", e);
                }

                if ("predefined".equals(type)) {

                    SettingsManager.addSettingNative("Routing_BoatPolarName", "none", METHODTAG);
                }
            }
            success = true;
        }
        catch (Exception e) {

            CLogger.logAtPriorityWithThrowable(SYNC_TAG, Log.ERROR, METHODTAG + "problem: ", e);

            success = false;
        }

        CLogger.logAtPriority(SYNC_TAG, Log.INFO, METHODTAG + "success? " + success);
    }

    /**
     * <h1>allowSync</h1>
     * marks syncing as allowed
     */
    private void allowSync() {

        synchronized (syncLock) {

            // A non-4xx response marks syncing allowed and forgets earlier 401 retries, so later
            // syncs use the minimum gap and a new run of three retries.
            mSyncDisabled = false;
            mSyncRetryCount = 0;
        }
    }

    /**
     * <h1>setPollState</h1>
     */
    private void setPollState(DSPollState state) {

        mPollState = state;
    }

    /**
     * <h1>setRoutingParameters</h1>
     * stores routing parameters received from the server into the settings
     *
     * @param params as used by Router
     * @param timestamp timestamp of the received data
     *
     * @return true when every section expected for the version was stored
     */
    private boolean setRoutingParameters(JSONObject params, long timestamp) {

        String methodTag = "setRoutingParameters -- ";

        boolean success = false, v1Success = false, v2Success = false, v3Success = false, v4Success = false, v5Success = false, v6Success = false;

        // Nothing is written for a null object, and the call reports failure.
        if (params == null)
             return false;

        logSync(methodTag, "starting...");

        // Notifications are paused only if nobody paused them already, and resumed in finally only
        // in that case, so a caller's own pause stays in force.
        boolean alreadySuspended = SMNotifyChanges.isUpdatesPaused();
        boolean managedSuspension = !alreadySuspended;

        int v;

        try {

            // A missing 'v', or one that cannot be read as an int, is treated as V1, so the polar
            // section is still restored.
            v = params.has("v") ? params.getInt("v") : V1;
        }
        catch (Exception e) {

            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,  methodTag + "problem getting 'v': " + V1, e);

            v = V1;
        }

        boolean sent = false;

        try {

            if (managedSuspension) {

                SMNotifyChanges.pauseUpdates(methodTag); // pause notification of changes to SM
            }

            if (v >= V1) {

                String boatPolarType = params.optString(ROUTEPARAM_BOATPOLARTYPE);

                if (TextUtils.isEmpty(boatPolarType)) {

                    boatPolarType = "none"; // default
                }

                // Each get call throws when its field is missing or has the wrong type; the catch
                // then leaves later sections unwritten with their flags false, while settings
                // already written remain and are saved in finally.
                String routingBoatPolarName = params.getString(ROUTEPARAM_PREDINEDPOLARNAME);
                double basicPolarTWA35 = params.getDouble(ROUTEPARAM_BASICPOLARUPWIND);
                double basicPolarTWA90 = params.getDouble(ROUTEPARAM_BASICPOLAR90DEG);
                double basicPolarTWA150 = params.getDouble(ROUTEPARAM_BASICPOLARDOWNWIND);
                double powerPolarTWA35 = params.getDouble(ROUTEPARAM_POWERPOLARUPWIND);
                double powerPolarTWA90 = params.getDouble(ROUTEPARAM_POWERPOLAR90DEG);
                double powerPolarTWA150 = params.getDouble(ROUTEPARAM_POWERPOLARDOWNWIND);
                double powerPolarCalm = params.getDouble(ROUTEPARAM_POWERPOLARNOWIND);
                long serverRoutingParametersRecordedAt = params.getLong(ROUTEPARAM_TIMESTAMP);

                SettingsManager.addSettingNative("Routing_BoatPolarType", boatPolarType, methodTag);
                SettingsManager.addSettingNative("Routing_BoatPolarName", routingBoatPolarName, methodTag);
                SettingsManager.addSettingNative("Routing_BasicPolarUpwind", basicPolarTWA35, methodTag);
                SettingsManager.addSettingNative("Routing_BasicPolar90Degrees", basicPolarTWA90, methodTag);
                SettingsManager.addSettingNative("Routing_BasicPolarDownwind", basicPolarTWA150, methodTag);
                SettingsManager.addSettingNative("Routing_PowerPolarUpwind", powerPolarTWA35, methodTag);
                SettingsManager.addSettingNative("Routing_PowerPolar90Degrees", powerPolarTWA90, methodTag);
                SettingsManager.addSettingNative("Routing_PowerPolarDownwind", powerPolarTWA150, methodTag);
                SettingsManager.addSettingNative("Routing_PowerPolarNoWind", powerPolarCalm, methodTag);
                SettingsManager.addSettingNative("Routing_ParametersTimestamp", serverRoutingParametersRecordedAt, methodTag);

                logSync(methodTag, "v1Success: " + true);

                v1Success = true;
            }

            if (v >= V2) {

                boolean motoringWhenCalm = params.getBoolean(ROUTEPARAM_MOTORINGENABLED);
                double motorWindSpeedThreshold = params.getDouble(ROUTEPARAM_MOTORINGTHRESHOLD);
                double motoringSpeed = params.getDouble(ROUTEPARAM_MOTORINGSPEED);
                boolean polarHasWaveHeightingEffects = params.getBoolean(ROUTEPARAM_WAVEPOLARENABLED);
                boolean polarHasCurrentsEffects = params.getBoolean(ROUTEPARAM_CURRENTSENABLED);
                String oceanCurrentsSource = params.getString(ROUTEPARAM_OCEANCURRENTSSOURCE);
                // Read as an int and stored as a long; generateRoutingParams reads it back as a
                // double.
                long departureSpacingInHours = params.getInt(ROUTEPARAM_DEPTURESPACING);
                String weatherSourceForecastModelName = params.getString(ROUTEPARAM_WEATHERSOURCE);
                boolean advancedAdjustmentsEnabled = params.getBoolean(ROUTEPARAM_ADVADJUSTMENTSENABLED);
                double twsScaleFactor = params.getDouble(ROUTEPARAM_TWSSCALING);
                double twdAdjustment = params.getDouble(ROUTEPARAM_TWDADJUSTMENT);

                SettingsManager.addSettingNative("Routing_EnableMotoring", motoringWhenCalm, methodTag);
                SettingsManager.addSettingNative("Routing_MotoringThreshold", motorWindSpeedThreshold, methodTag);
                SettingsManager.addSettingNative("Routing_MotoringBoatSpeed", motoringSpeed, methodTag);
                SettingsManager.addSettingNative("Routing_WavePolarEnabled", polarHasWaveHeightingEffects, methodTag);
                SettingsManager.addSettingNative("Routing_EnableCurrents", polarHasCurrentsEffects, methodTag);
                SettingsManager.addSettingNative("Routing_OceanCurrentsSource", oceanCurrentsSource, methodTag);
                SettingsManager.addSettingNative("TripPlanning_Spacing", departureSpacingInHours, methodTag);
                SettingsManager.addSettingNative("Routing_ForecastModelType", weatherSourceForecastModelName, methodTag);
                SettingsManager.addSettingNative("Routing_AdvancedAdjustmentsEnabled", advancedAdjustmentsEnabled, methodTag);
                // Fraction back to percent: 1.1 is stored as 110.
                SettingsManager.addSettingNative("Routing_TWSScaleFactor", twsScaleFactor * TOPERCENTAGE, methodTag);
                SettingsManager.addSettingNative("Routing_TWDAdjustment", twdAdjustment, methodTag);

                String optimiseFor = params.getString(ROUTEPARAM_OPTIMIZEFOR);

                // Writes the same setting form that generateRoutingParams reads: the boolean when
                // Routing_OptimiseForComfort exists, true only for comfort, otherwise the string.
                if (OffshoreSettingsManager.hasSetting("Routing_OptimiseForComfort") == false) {

                    SettingsManager.addSettingNative("Routing_OptimiseFor", optimiseFor, methodTag);
                }
                else {
                    SettingsManager.addSettingNative("Routing_OptimiseForComfort", COMFORT.equals( optimiseFor ), methodTag);
                }

                JSONObject comfortParams = params.getJSONObject(COMFORT);

                // Dividing by MSTOKNOTS undoes the outbound multiplication: 10.288 becomes 20.
                double maxWaveHeightWhenSailingUpWind = comfortParams.getDouble(ROUTEPARAM_MAXGWSUPWIND) / MSTOKNOTS;
                double maxWaveHeightWhenSailingReaching = comfortParams.getDouble(ROUTEPARAM_MAXGWSREACHING) / MSTOKNOTS;
                double maxWaveHeightWhenSailingDownWind = comfortParams.getDouble(ROUTEPARAM_MAXGWSDOWNWIND) / MSTOKNOTS;
                double maxSwellWhenSailingUpWind = comfortParams.getDouble(ROUTEPARAM_MAXWAVEHEIGHTUPWIND);
                double maxSwellWhenSailingReaching = comfortParams.getDouble(ROUTEPARAM_MAXWAVEHEIGHTREACHING);
                double maxSwellWhenSailingDownWind = comfortParams.getDouble(ROUTEPARAM_MAXWAVEHEIGHTDOWNWIND);
                // Fractions back to percent, e.g. 0.95 becomes 95.
                double performanceOrReduceSpeedAdjustmentUpWind = comfortParams.getDouble(ROUTEPARAM_PERFORMANCEUPWIND)* TOPERCENTAGE;
                double performanceOrReduceSpeedAdjustmentDownWind = comfortParams.getDouble(ROUTEPARAM_PEFORMANCEDOWNWIND)* TOPERCENTAGE;

                SettingsManager.addSettingNative("Routing_ComfortWindLimitUpwind", maxWaveHeightWhenSailingUpWind, methodTag);
                SettingsManager.addSettingNative("Routing_ComfortWindLimitReaching", maxWaveHeightWhenSailingReaching, methodTag);
                SettingsManager.addSettingNative("Routing_ComfortWindLimitDownwind", maxWaveHeightWhenSailingDownWind, methodTag);
                SettingsManager.addSettingNative("Routing_ComfortSwellLimitUpwind", maxSwellWhenSailingUpWind, methodTag);
                SettingsManager.addSettingNative("Routing_ComfortSwellLimitReaching", maxSwellWhenSailingReaching, methodTag);
                SettingsManager.addSettingNative("Routing_ComfortSwellLimitDownwind", maxSwellWhenSailingDownWind, methodTag);
                SettingsManager.addSettingNative("Routing_PolarSpeedAdjustmentUpwind", performanceOrReduceSpeedAdjustmentUpWind, methodTag);
                SettingsManager.addSettingNative("Routing_PolarSpeedAdjustmentDownwind", performanceOrReduceSpeedAdjustmentDownWind, methodTag);

                v2Success = true;

                logSync(methodTag, "v2Success: " + true);

                // Sections V3 to V6 sit inside the V2 block, so they run only when v is at least 2
                // and every V2 field parsed.
                if (v >= V3) {

                    SettingsManager.addSettingNative("Routing_DepthAvoidance", comfortParams.getDouble(ROUTEPARAM_DEPTH), methodTag);

                    logSync(methodTag, "v3Success: " + true);

                    v3Success = true;
                }

                if (v >= V4) {

                    SettingsManager.addSettingNative("Routing_TackPenalty", comfortParams.getDouble(ROUTEPARAM_TACKPENALTY), methodTag);
                    SettingsManager.addSettingNative("Routing_GybePenalty", comfortParams.getDouble(ROUTEPARAM_GYBEPENALTY), methodTag);

                    logSync(methodTag, "v4Success: " + true);

                    v4Success = true;
                }

                if (v >= V5) {

                    SettingsManager.addSettingNative("Routing_PolarSpeedAdjustmentNight", comfortParams.getDouble(ROUTEPARAM_PEFORMANCENIGHT) * TOPERCENTAGE, methodTag);

                    logSync(methodTag, "v5Success: " + true);

                    v5Success = true;
                }

                // Departure models are read as text with optString and handed to
                // DepartureModelSettings; a null instance leaves v6Success false.
                if (v >= V6) {

                    // set departure models from 'router'

                    DepartureModelSettings departureModelSettings = DepartureModelSettings.getInstance();

                    if (departureModelSettings != null) {

                        String modelsAsJson = params.optString(ROUTEPARAM_DEPARTUREMODELS);

                        if (modelsAsJson != null) {

                            departureModelSettings.setDepartureModelsJson(modelsAsJson);

                            logSync(methodTag, "v6Success: " + true);

                            v6Success = true;
                        }
                    }
                    else {

                        CLogger.logAtPriority(TAG, Log.ERROR, methodTag+"DepartureModelSettings was null!");
                    }
                }
            }

            // Every routing key is passed to ignoreUpdatedKey after the writes; this loop is
            // skipped when an earlier read threw.
            SMNotifyChanges settings = OffshoreSettingsManager.getInstance();

            JSONArray allRoutingKeys = getRoutingSettingKeys();

            int length = allRoutingKeys == null ? 0 : allRoutingKeys.length();

            for (int index = 0;  index < length; index++ ) {

                String key = allRoutingKeys.optString(index);

                if (key != null) {

                    settings.ignoreUpdatedKey(key);
                }
            }

        } catch (Exception e) {

            CLogger.logAtPriorityWithThrowable(SYNC_TAG, Log.ERROR, methodTag + "problem: ", e);
        }
        finally
        {
            // Settings are saved even after a failure, so a partial write persists.
            SettingsPrefs.saveCurrentSettingsToStorage(methodTag);

            if (managedSuspension) {

                SMNotifyChanges.resumeUpdates(methodTag); // enable notification of changes to SM
            }

            // The RebuildSettings event is posted three seconds later on the main thread; sent
            // records that it was scheduled, not that it was delivered.
            Handler handler = getMainHandler();

            if (handler != null) {

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        RebuildSettings event = new RebuildSettings("setRoutingParameters -- ", "Received updated routing settings.");

                        BusHelper.post(event);
                    }
                }, 3000); // 3 seconds

                sent = true;
            }
        }

        // Overall success needs the flag of every section the version includes: for v = 4 sections
        // 1 to 4 must all be true, while departure models count only from v = 6.
        success = v1Success;

        if (v >= V2) {

            success = success && v2Success ? true : false;
        }

        if (v >= V3) {

            success = success && v3Success ? true : false;
        }

        if (v >= V4) {

            success = success && v4Success ? true : false;
        }

        if (v >= V5) {

            success = success && v5Success ? true : false;
        }

        if (v >= V6) {

            success = success && v6Success ? true : false;
        }

        logSyncAtLevel(methodTag, "Overall success: " + success + " ; rebuildSettingsEventSent? " + sent, Log.INFO);

        return success;
    }

    /**
     * <h1>setSyncTask</h1>
     * guards against starting tasks too quickly
     *
     * @param task to be set
     */
    private void setSyncTask( DownloadSyncTask task) {

        final String METHODTAG = TAG + ".setSyncTask -- ";

        synchronized (syncLock) {

            if (task == null) {

                mSyncTask = null;

                CLogger.logAtPriority(SYNC_TAG, Log.DEBUG, METHODTAG + "task cleared.");
            }
            else {

                // Setting a task goes through tryBeginSync, so a task asked for inside the minimum
                // gap is dropped and mSyncTask stays null, which synchroniseViaTask checks;
                // clearing with null always succeeds.
                if (tryBeginSync()) {

                    mSyncTask = task;

                    CLogger.logAtPriority(SYNC_TAG, Log.DEBUG, METHODTAG + "task set.");
                }
                else {

                    String warnMessage = "requesting task too soon; discarded!";

                    CLogger.logAtPriority(SYNC_TAG, Log.VERBOSE, METHODTAG + warnMessage);
                }
            }
        }
    }


    /**
     * Polling runs only in POLLING state and only while no 4xx response has disabled it.
     */
    private boolean shouldPoll() {

        boolean rc;

        synchronized (pollLock) {

            final DSPollState state = getPollState();

            rc = !mPollingDisabledByError && (DSPollState.POLLING == state);

            CLogger.logAtPriority(SYNC_TAG, Log.VERBOSE,
                    "shouldPoll = " + rc + " << [mPollingDisabledByError " + mPollingDisabledByError + " ; mPollState " + state + "]");
        }
        return rc;
    }

    /**
     * Builds the outbound routing parameters and compares their top-level and comfort field counts
     * with what their version expects. A mismatch or unsupported version returns false and
     * synchronise starts no task; a failure on the routing count returns before the comfort check.
     */
    private boolean shouldSynchronise() {

        final String METHODTAG = TAG + ".shouldSynchronise -- ";

        boolean routingParamsOk, comfortParamsOk;

        int routingParamCount = 0, comfortParamCount = 0;

        JSONObject routingParams;

        try {

            routingParams = (JSONObject) getValue(ROUTING_PARAMETERS);

            routingParamCount = routingParams == null ? 0 : routingParams.length();

            int routingParamExpectCount = expectedRoutingParamCount(routingParams);

            routingParamsOk = (routingParamExpectCount == routingParamCount);
        }
        catch (Exception e) {

            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,  METHODTAG + "problem with Routing-Params: ", e);

            CLogger.logAtPriority(SYNC_TAG, Log.ERROR,  METHODTAG + "returning: false");

            CLogger.logAtPriority(SYNC_TAG, Log.ERROR,  METHODTAG + "counts do not match expected values:\n'routingParams'(" + routingParamCount
                    + ")[false],\n'comfortParams'(0)[false] -- Returning false (disables syncing)");

            return false;
        }

        // routingParams is non-null here, since expectedRoutingParamCount throws for a null
        // object.
        try {

            JSONObject comfortParams = routingParams.optJSONObject(COMFORT);

            comfortParamCount = comfortParams == null ? 0 : comfortParams.length();

            int comfortParamExpectCount = expectedComfortParamCount(routingParams);

            comfortParamsOk = (comfortParamExpectCount == comfortParamCount);
        }
        catch (Exception e) {

            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,  METHODTAG + "problem with Comfort-Params : ", e);

            comfortParamsOk = false;
        }

        if (routingParamsOk && comfortParamsOk) {

            CLogger.logAtPriority(SYNC_TAG, Log.ERROR, METHODTAG + "returning: true");

            return true;
        }

        CLogger.logAtPriority(SYNC_TAG, Log.ERROR,  METHODTAG + "returning: false");

        CLogger.logAtPriority(SYNC_TAG, Log.ERROR,  METHODTAG + "counts do not match expected values:\n'routingParams'(" + routingParamCount
                + ")[" + routingParamsOk + "],\n'comfortParams'(" + comfortParamCount + ")[" + comfortParamsOk
                + "] -- Returning false (disables syncing)");

        return false;
    }

    /**
     * Clears any error state first so an explicit start always resumes polling, then lets
     * updatePolling start the timer when none is held.
     */
    public void startPolling(String method) {

        synchronized (pollLock) {

            mPollingDisabledByError = false;

            setPollState(DSPollState.POLLING);

            updatePolling();

            CLogger.logAtPriority(SYNC_TAG, Log.VERBOSE, "startPolling -- [mPollState " + getPollState() + "] for " + method);
        }
    }

    /**
     * Leaves the error flag as it is; updatePolling stops the timer if one is running.
     */
    public void stopPolling( String method ) {

        synchronized (pollLock) {

            setPollState(DSPollState.STOPPED);

            updatePolling();

            CLogger.logAtPriority(SYNC_TAG, Log.VERBOSE, "stopPolling -- [mPollState " + getPollState() + "] for " + method);
        }
    }

    /**
     * Creates one visible, active DownloadTask per GPS request object of the DataManager download
     * type, all using the configured connection class; results come back through onDataReceived.
     */
    public void addDataManagerDownloads() {

        final String METHODTAG = TAG + ".addDataManagerDownloads -- ";

        String connectionClass = getConnectionClass();

        if (TextUtils.isEmpty(connectionClass))
            return;  // EXIT

        DTDataManager dataManager = getDTDataManager();

        if (dataManager == null) {

            CLogger.logAtPriority(TAG, Log.ERROR, METHODTAG+"Exiting...");
            return; // EXIT
        }

        // For each request object the data manager configures the wrapper, and the configured JSON
        // becomes both the task tag and the input for UrlBuilder.
        for (JSONObject params : JsonUtils.toJsonObjectList(dataManager.toGpsJsonArray())) {

            ClientSelector selector = new ClientSelector(connectionClass, params);

            DownloadTask download = new DownloadTask(selector);

            download.setListener(this);

            mDownloads.add(download);

            // onDataReceived rebuilds its request from the tag set below, so the tag must hold the
            // configured JSON.
            JsonWrapper json = new JsonWrapper(params);

            dataManager.configureRequest(json, download);


            JSONObject ref = json.getJson();

            download.setTag(ref);

            UrlBuilder.applyToDownload(ref, download);

            download.setVisible(true);
            download.setActive(true);

            String name = download.getDefaultUrl();

            CLogger.logAtPriority(TAG, Log.ERROR, METHODTAG+"INFO: download started; name: " + name);
        }
    }

    /**
     * <h1>synchronise</h1>
     *
     */
    public synchronized void synchronise(String method) {

        final String METHODTAG = TAG + ".synchronise -- ";

        // Checks run in order: downloader initialised, credentials present, then routing
        // parameters well-formed and network available. With no network a NoNetwork event goes out
        // only before the first successful exchange; malformed routing parameters with a network
        // only log.
        if ( !BaseDownloader.isInitialized()) {

            CLogger.logAtPriority(SYNC_TAG, Log.ERROR, METHODTAG + "BD is not initialized. Exiting.");
            return;
        }

        // Without credentials nothing is started and only a verbose line is logged.
        if (canSynchronise()) {

            boolean shouldSynchronise = shouldSynchronise();
            boolean hasNetwork = PWConnectionHelper.isNetworkAvailable();

            if (shouldSynchronise && hasNetwork) {

                CLogger.logAtPriority(SYNC_TAG, Log.VERBOSE, METHODTAG +
                        "canSynchronise << yes, setting up task for caller: " + method);

                synchroniseViaTask();
            } else if (!hasNetwork) {

                CLogger.logAtPriority(SYNC_TAG, Log.VERBOSE, METHODTAG +
                        "hasNetwork << NO");

                // After a first good exchange, a missing network is logged without an event.
                if (!isSyncAllowed()) {

                    sendNoNetworkEvent();
                }
            }
        }
        else {

            CLogger.logAtPriority(SYNC_TAG, Log.VERBOSE, METHODTAG +
                    "canSynchronise << NO, caller: " + method);
        }
    }

    /**
     * Runs a normal synchronise and then, with credentials present, also starts the data manager
     * downloads; poll calls this on its first online run.
     */
    public void synchroniseAtLaunch() {

        final String METHODTAG = TAG + ".synchroniseAtLaunch";

        synchronise(METHODTAG);

        if (canSynchronise()) {

            CLogger.logAtPriority(TAG, Log.ERROR, METHODTAG+" -- calling addDataManagerDownloads...");
            addDataManagerDownloads();
        }
    }

    /**
     * Claims the in-progress flag under syncLock, then creates a DownloadSyncTask and queues it
     * with OffshoreApp. If setSyncTask drops the task because of the minimum gap, the claim is
     * released at once; if queueing throws, cleanupSyncTask releases claim and task; otherwise the
     * task's onPostExecute releases them.
     */
    public void synchroniseViaTask() {

        synchronized (syncLock) {

            if (isSyncInProgress()) {
                CLogger.logAtPriority(SYNC_TAG, Log.DEBUG, "sync already in progress. Exiting!");
                return; // EXIT
            }
            setSyncInProgress(true);

            if (isSyncInProgress()) {

                CLogger.logAtPriority(SYNC_TAG, Log.DEBUG, "synchroniseViaTask -- setting up sync task...");

                try {

                    if (!hasSyncTask()) {

                        // getSyncTask below returns null when tryBeginSync refused this task.
                        setSyncTask(new DownloadSyncTask());

                        DownloadSyncTask task = getSyncTask();

                        if (task != null) {

                            OffshoreApp.addTask(task, null);
                        }
                        else {
                            // task was discarded (requested too soon)

                            setSyncInProgress(false); // unlock
                        }
                    } else {

                        CLogger.logAtPriority(SYNC_TAG, Log.ERROR, "synchroniseViaTask -- looking to setup a new DownloadSyncTask, but one already exists. Huh?");
                    }
                }
                catch (Exception e) {

                    CLogger.logAtPriorityWithThrowable(SYNC_TAG, Log.ERROR, "synchroniseViaTask -- failed to queue sync task: ", e);

                    cleanupSyncTask();
                }
            }
        }
    }

    /**
     * True while at least one sync connection is bound, between connect and setConnection.
     */
    public boolean hasDownloads() {

        return mConnections.size() > 0;
    }

    /**
     *  doFirstSync:
     *
     */
    public synchronized boolean doFirstSync() {

        boolean rc = false;

        // Starts a sync only in first-sync mode with credentials present; returns true once
        // synchronise was called, even if synchronise then started no task.
        if (canSynchronise() && !isSyncAllowed()) {

            synchronise("doFirstSync -- start!");

            rc = true;
        }

        return rc;
    }

    /**
     * Offers every sync key to a new connection, and queueKey decides per key whether to upload,
     * fetch or skip it. Returns null without credentials or when nothing was queued; the
     * connection is bound only later, by connect.
     */
    public DataManagerConnection createConnection() {

        if (canSynchronise() == false)
            return null;

        DataManagerConnection connection = new DataManagerConnection(this);

        for (String key : mSyncKeys)
            connection.queueKey(key);

        return connection.pendingKeys.size() > 0 ? connection : null;
    }

    /**
     * <h1>DownloadSyncTask</h1>
     *
     *
     */
    class DownloadSyncTask extends BaseNetworkTask {

        @Keep
        private final String TAG = DownloadSyncTask.class.getSimpleName();

        /*************************************************************************************
         * getClassname: returns the explicit classname
         *************************************************************************************/
        @Override
        public String getClassname() {
            return TAG;
        }

        /*************************************************************************************
         * doInBackground
         *************************************************************************************/
        @Override
        public TaskResult doInBackground(Void ignoredParams) {

            final String METHODTAG = TAG + ".doInBackground -- ";

            TaskResult retval = new TaskResult();

            CLogger.logAtPriority(SYNC_TAG, Log.DEBUG, METHODTAG + "task running");

            // The result is marked completed whether or not runSync threw; the exception is only
            // logged.
            try {

                runSync();

                CLogger.logAtPriority(SYNC_TAG, Log.DEBUG, METHODTAG + "synchroniseBody -- done.");
            } catch (Exception e) {

                CLogger.logAtPriorityWithThrowable(SYNC_TAG, Log.ERROR, METHODTAG + "problem sync step #2: ", e);
            }

            retval.setCompleted(true);

            return retval;
        }

        /*************************************************************************************
         * onPostExecute: should be called once the task-work returns
         *************************************************************************************/
        @Override
        protected void onPostExecute(TaskResult result) {

            final String METHODTAG = TAG + ".onPostExecute -- ";

            try {

                super.onPostExecute(result);
            } catch (Exception e) {

                CLogger.logAtPriorityWithThrowable(SYNC_TAG, Log.ERROR, METHODTAG + "Problem: ", e);
            } finally {

                // cleanupSyncTask in finally releases the claim and the task even when the base
                // handler throws, so synchroniseViaTask can start the next sync.
                cleanupSyncTask();
            }
        }
    }

    /**
     *  class DataManagerConnection
     *          represents one 'connection'
     *          allows multiple requests to occur for one send
     */
    class DataManagerConnection implements DownloadCallbacks {

        @Keep
        private final String TAG = DataManagerConnection.class.getSimpleName();
        private static final String SYNC_TAG = "DS.sync";

        /**
         * Client created in connect, with this connection as its callbacks.
         */
        public DownloadInfoSink transfer;
        /**
         * Serialises appendResponse, so chunks from onData are joined one at a time.
         */
        private final Object bufferLock = new Object();
        /**
         * Handler used for every callback into the singleton: key checks, binding, storing results
         * and unbinding.
         */
        public DownloadSpecialHandler owner;

        public DataManagerConnection(DownloadSpecialHandler forWhom) {

            owner = forWhom;
        }


        /**
         * The buffer where client response is saved
         */
        private byte[] responseBytes;

        /**
         * Keys this connection will fetch or upload; findConnection searches it, so once the
         * connection is bound these keys are not queued by another.
         */
        public ArrayList<String> pendingKeys = new ArrayList<>();
        /**
         * Request body holding the get and set arrays, serialised by connect.
         */
        public JSONObject requestBody = new JSONObject();

        /**
         * Decides per key: skip when a bound connection already holds it; upload when it is a set
         * key whose local timestamp is newer than its last sync timestamp; otherwise fetch when it
         * is a get key. E.g. SavedCourses with local 500 and sync 400 is uploaded, with local 400
         * and sync 500 it is fetched.
         */
        public void queueKey(String key) {

            if ( owner.hasKey(key) ) {

                return;
            }

            if ( owner.hasSetting( key )) {

                long settingTS = owner.getTimestamp(key);
                // getDownloadSize returns the Sync_<key>Timestamp setting, the server timestamp
                // recorded at the last sync of this key, or 0 when it cannot be read.
                long dataTS = owner.getDownloadSize(key);

                // routing params that were never synced are not sent
                final boolean NO_ROUTING_PARAMS = (ROUTING_PARAMETERS.equals(key)) && dataTS == 0;

                // For routing parameters never synced, the comparison becomes 0 > 0, fails and
                // falls through to a fetch, so the server copy arrives before any local upload.
                if ((NO_ROUTING_PARAMS ? 0 : settingTS) > dataTS) {

                    addSetKey(key);

                    return;
                }
            }

            if ( owner.hasDownload( key ) ) {

                addGetKey(key);
            }
        }

        /**
         * <h1>addGetKey</h1>
         * add key to list of keys-to-get, if not present
         *
         * @param key
         */
        private void addGetKey(String key) {

            // Keys outside getKeys are dropped here, including names the server lists as
            // remaining.
            if ( !owner.hasDownload( key ) ) {

                return;
            }

            JSONArray keys;

            long timestamp = owner.getTimestamp(key);

            // The get array is created on first use and reused for later keys of this connection.
            if ( !requestBody.has(GET)) {

                keys = new JSONArray();

                try {

                    requestBody.put(GET, keys);
                }
                catch (Exception e) {

                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "addGetKey -- problem adding get list", e);
                    return;
                }
            }

            try {

                keys = requestBody.optJSONArray(GET);
            }
            catch (Exception e) {

                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "addGetKey -- problem fetching get list", e);
                return;
            }

            if ( keys == null) {

                return;
            }

            // A key already in the array is not added again; otherwise it goes in followed by its
            // local timestamp, so the array alternates key and number.
            if(!JsonUtils.containsString(keys, key)) {

                keys.put(key);
                keys.put(timestamp);

                if ( !pendingKeys.contains(key))
                    pendingKeys.add(key);
            }
        }

        /**
         * <h1>addSetKey</h1>
         * helper: builds list of keys to update and places in body
         *
         * @param key
         */
        private void addSetKey(String key) {

            // Only set keys upload, and a null value, such as routing parameters that failed the
            // version check, is logged and skipped, so the key is neither sent nor pending.
            if ( !owner.hasSetting( key ) ) {

                return;
            }

            JSONArray keys;

            Object object = owner.getValue(key);

            if ( object == null ) {

                CLogger.logAtPriority(SYNC_TAG, Log.ERROR, "addSetKey -- getObjectForKey(" + key +") returned null; skipping" );

                return;
            }

            if ( !requestBody.has(SET)) {

                keys = new JSONArray();

                try {

                    requestBody.put(SET, keys);
                }
                catch (Exception e) {

                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "addSetKey -- problem adding set list", e);
                    return;
                }
            }

            try {

                keys = requestBody.optJSONArray(SET);
            }
            catch (Exception e) {

                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "addSetKey -- problem fetching set list", e);
                return;
            }

            if (keys == null) {
                return;
            }

            // A key already present is skipped; otherwise it is paired with its value, which for
            // routing parameters is the whole generated object.
            if (!JsonUtils.containsString(keys, key)) {

                keys.put(key);
                keys.put(object);

                if ( !pendingKeys.contains(key))
                    pendingKeys.add(key);
            }
        }


        /**
         * <h1>appendResponse</h1>
         *          appends a received chunk to the response buffer
         * @param chunk
         */
        private void appendResponse(byte[] chunk) {

            synchronized (bufferLock) {

                // The first chunk becomes the buffer as it is, and later chunks are joined on,
                // e.g. 1000 then 500 bytes give 1500. If concatByteArrays returns null, the buffer
                // becomes null and the next chunk starts it again.
                if ( responseBytes == null) {

                    responseBytes = chunk;
                }
                else {

                    byte[] response = responseBytes;
                    byte[] combined = concatByteArrays(response, chunk);

                    responseBytes = combined;
                }
            }
        }

        /**
         * Ends the sync as FINISHED and, while sync has never succeeded, also reports no network.
         */
        @Override
        public void onError(String msg, int errCode) {

            CLogger.logAtPriority(TAG, Log.INFO, TAG + ".connectionErrorInfo -- errMsg: " + msg + "; responseCode: " + errCode);

            sendSyncEndEvent(false);

            if (!isSyncAllowed()) {

                sendNoNetworkEvent();
            }
        }

        @Override
        public boolean isActive() {

            return false;
        }

        /**
         * Announces the start of a sync when the client begins handling the request.
         */
        @Override
        public boolean handleRequest(DownloadInfoSink info, HttpRequest request) {

            sendSyncStartEvent();

            return true;
        }

        /**
         * Unbinds the connection so its keys can be queued again.
         */
        @Override
        public void onCompleted(String msg, boolean success, boolean async) {

            owner.setConnection(this, false);
        }

        @Override
        public void setState(DownloadState state) {

        }

        /**
         * Unbinds the connection and reports the sync as finished.
         */
        @Override
        public void startRequest(DownloadInfoSink downloadRequest) {

            owner.setConnection(this, false);

            sendSyncEndEvent(false);
        }

        @Override
        public int getId() {
            return 0;
        }

        @Override
        public void cancel() {


        }

        /**
         * Codes 400 to 499 call clear, which stops polling until startPolling, except a 401 with
         * fewer than three retries: that drops the session, restores first-sync mode and schedules
         * a poll in three seconds. E.g. retry counts 0, 1 and 2 retry, and the fourth 401 disables
         * polling. Any other code marks syncing allowed.
         */
        @Override
        public void onResponse(DownloadInfoSink info, HttpResponse response) {

            final String METHODTAG = TAG + ".connectionReceivedResponse -- ";

            int code = 0;

            if (response != null) {

                code = response.getErrorCode();
            }

            CLogger.logAtPriority(SYNC_TAG, Log.DEBUG, METHODTAG + "Response code (" + code + ") received");

            // Integer division picks 400 to 499, e.g. 404 / 100 is 4; a null response leaves code
            // 0 and counts as success here.
            if ((code/100) == 4) {

                if (401 == code && 3 > getRetryCount()) {

                    incrementRetryCount();

                    SessionHelper.setSession(null);

                    resetSyncState();

                    schedulePoll();

                    return;
                }

                owner.clear();
            }
            else {

                allowSync();
            }
        }

        @Override
        public boolean isRunning() {
            return false;
        }

        /**
         * Empty or null chunks are only logged; others are appended under bufferLock.
         */
        @Override
        public void onData(DownloadInfoSink info, byte[] data) {

            final String METHODTAG = TAG + ".connectionReceivedData -- ";

            int count = data == null ? 0 : data.length;

            String requestText = info.toString();
            String counterText = "; size: " + count;

            if (count > 0) {

                appendResponse(data);
            }

            CLogger.logAtPriority(TAG, Log.DEBUG, METHODTAG + "Data for " + requestText + counterText);
        }

        @Override
        public void pause() {
        }

        /**************************************************************************************
         * connectionFinished:
         *      unpacks the response, stores the received data and continues with any remaining keys
         *****************************************************************************************/
        @Override
        public void onRequestFailed(DownloadInfoSink info) {

            final String METHODTAG = TAG + ".connectionFinished -- ";

            boolean gotResult = false;

            try {

                // The whole buffered reply is unpacked by ArchiveReader; ExtractionState then
                // holds the output or an error message, and empty output ends the attempt without
                // a result.
                ArchiveReader.readArchive(responseBytes);

                ByteArrayOutputStream unzipped = ExtractionState.getOutput();

                if (unzipped == null || unzipped.size() == 0) {

                    String errMessage = ExtractionState.getErrorMessage();

                    if (errMessage != null) {

                        CLogger.logAtPriority(SYNC_TAG, Log.VERBOSE, METHODTAG + "BzipResult errorMessage: " + errMessage);
                    }
                }
                else
                {
                    // The unpacked bytes are decoded as UTF-8 JSON, and only a status of OK
                    // continues.
                    final String ENCODING = "UTF-8";

                    String content = unzipped.toString(ENCODING);

                    JSONObject json = new JSONObject(content);

                    boolean statusFoundAndOK = json.has("status") && "OK".equals(json.optString("status"));

                    if (statusFoundAndOK) {

                        // Stored first, so a follow-up fetch built below sends timestamps that
                        // already include this reply.
                        owner.loadFromJson(json);

                        // Keys listed under remaining are fetched and those under setRemaining
                        // uploaded in a fresh connection. If it queues anything it is sent now and
                        // the final event waits for its own reply; otherwise this connection holds
                        // the final result.
                        DataManagerConnection dmConnection = new DataManagerConnection(owner);

                        if (json.has("remaining")) {

                            JSONArray remaining = json.optJSONArray("remaining");

                            if (remaining != null) {

                                for(int index = 0; index < remaining.length(); index++) {

                                    String item = remaining.optString(index);

                                    if ( item != null ) {

                                        dmConnection.addGetKey(item);
                                    }
                                }
                            }
                        }

                        if (json.has("setRemaining")) {

                            JSONArray remaining = json.optJSONArray("setRemaining");

                            if (remaining != null) {

                                for(int index = 0; index < remaining.length(); index++) {

                                    String item = remaining.optString(index);

                                    if ( item != null ) {

                                        dmConnection.addSetKey(item);
                                    }
                                }
                            }
                        }

                        if (dmConnection.pendingKeys.size() > 0) {

                            dmConnection.connect();
                        }
                        else {

                            gotResult = true;
                        }
                    }
                    else {

                        CLogger.logAtPriority(SYNC_TAG, Log.WARN, METHODTAG + "\"status\" was missing, or was not 'OK'");
                    }
                }
            }
            catch (Exception e) {

                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHODTAG + "problem: ", e);
            }
            finally {

                // SUCCESS is posted only by the last connection in a chain; in every case this
                // connection is unbound.
                if (gotResult) {

                    sendSyncEndEvent(true);
                }

                owner.setConnection(this, gotResult);
            }
        }

        /**
         * Sends the queued request. It needs a connection and at least one get or set key, and
         * binds itself before building the body, so each later failure unbinds it through
         * setConnection. Returns true once the PUT has been handed to the client.
         */
        public boolean connect() {

            final String METHODTAG = TAG + ".connect -- ";

            if (!owner.isConnected()) {

                CLogger.logAtPriority(SYNC_TAG, Log.VERBOSE, METHODTAG + "Offline!");
                return false;
            }

            JSONArray getKeys = requestBody.optJSONArray(GET);
            if (getKeys == null) {
                getKeys = new JSONArray();
            }

            JSONArray setKeys = requestBody.optJSONArray(SET);
            if ( setKeys == null ) {
                setKeys = new JSONArray();
            }

            if ( getKeys.length() == 0 && setKeys.length() == 0 ) {
                return false;
            }

            // Binding makes pendingKeys visible to findConnection, so other queueKey calls skip
            // these keys while the request runs.
            owner.bindConnection(this);

            Uri uri = null;

            byte[] requestBytes = null;

            int requestBytesLength = 0;

            try {

                // Serialised with indent 0 and encoded as UTF-8.
                String jsonText = requestBody.toString(0);

                requestBytes = jsonText.getBytes(StandardCharsets.UTF_8);

                requestBytesLength = requestBytes.length;
            }
            catch (Exception e) {

                CLogger.logAtPriorityWithThrowable(SYNC_TAG, Log.ERROR, METHODTAG + "problem: ", e);

                requestBytesLength = 0;
            }

            String contentEncoding = null;

            try {

                ByteArrayOutputStream boas = new ByteArrayOutputStream();
                GZIPOutputStream gz = new GZIPOutputStream(boas);

                gz.write(requestBytes, 0, requestBytesLength);

                gz.close();

                byte[] gzippedContent = boas.toByteArray();

                int resultSize = gzippedContent == null ? 0 : gzippedContent.length;

                // Gzip is used only when it shrinks the body: 900 bytes compressing to 300 are
                // sent as gzip, while a 20-byte body that grows to 40 goes plain.
                boolean gzipMakesContentSmaller = resultSize != 0 && resultSize < requestBytesLength;

                if (gzipMakesContentSmaller) {

                    contentEncoding = "gzip";

                    requestBytes = gzippedContent;
                }
            } catch (Exception e) {

                CLogger.logAtPriorityWithThrowable(SYNC_TAG, Log.ERROR, METHODTAG + "failed to gzip 'json': ", e);

                owner.setConnection(this, false);

                return false;
            }

            // requestBytesLength still holds the uncompressed size here; zero means serialisation
            // failed or produced nothing.
            if (requestBytes == null || requestBytesLength == 0) {

                CLogger.logAtPriority(SYNC_TAG, Log.ERROR, METHODTAG + "no bytes to encode. Exiting.");

                owner.setConnection(this, false);

                return false;
            }

            int byteSize = requestBytes == null ? 0 : requestBytes.length;

            CLogger.logAtPriority(SYNC_TAG, Log.INFO, METHODTAG +
                    "uploadContentBytesSize: " + byteSize +
                    " ; uploadContentEncoding: " + contentEncoding);

            String selection = getConnectionClass();

            if (TextUtils.isEmpty(selection)) {
                owner.setConnection(this, false);
                return false;
            }

            try {

                // A fresh client is built from the connection class with this connection as its
                // callbacks, and paused before the download is added.
                RequestFactory factory = ClientFactory.factoryFor(new ClientSelector(selection, null));

                if (factory == null) {

                    throw new IllegalStateException(METHODTAG + "unable to create factory");
                }

                transfer = ClientFactory.createClient(factory, this);

                if (transfer == null) {

                    throw new IllegalStateException(METHODTAG + "unable to create connection");
                }

                transfer.setPaused(true);
            }
            catch (Exception e) {

                CLogger.logAtPriorityWithThrowable(SYNC_TAG, Log.ERROR, METHODTAG + "problem: ", e);
            }

            if ( transfer == null ) {

                owner.setConnection(this, false);

                return false; // EXIT
            }

            try {

                // The PUT goes to /offshore/data as resolved by ServerCredentials, with
                // DownloadTask's connection timeout, the body, application/json and the chosen
                // encoding; replies arrive through onResponse, onData and onRequestFailed.
                uri = Uri.parse(ServerCredentials.getInstance().resolveUrl("/offshore/data"));

                int connectionTimeout = DownloadTask.getConnectionTimeout();

                transfer.addDownload(uri, TAG, "PUT", 0L, -1L, null, connectionTimeout, null, requestBytes, "application/json", contentEncoding);

                CLogger.logAtPriority(SYNC_TAG, Log.INFO, METHODTAG + "called connectToUrl...");

                return true;
            }
            catch (Exception e) {

                CLogger.logAtPriorityWithThrowable(SYNC_TAG, Log.ERROR, METHODTAG + "problem connecting to url: " + uri, e);

                owner.setConnection(this, false);

                return false;
            }
        }
    } // DataManagerConnection class

    /**
     * Called by connect before the body is built; setConnection removes the entry again.
     */
    @Override
    public void bindConnection(DataManagerConnection conn) {

        synchronized (mConnections) {
            mConnections.add(conn);
        }
    }

    /**
     * True when any bound connection already has the key pending.
     */
    @Override
    public boolean hasKey(String key) {

        DataManagerConnection conn = findConnection(key);

        return conn != null;
    }

        /**
         * Local modification timestamp used by queueKey and addGetKey: the
         * Routing_ParametersTimestamp setting for routing parameters, the data manager's timestamp
         * for other keys.
         */
        @Override
        public long getTimestamp(String key) {

            long timestamp = 0;

            if ( ROUTING_PARAMETERS.equals( key ) ) {

                timestamp = getRawRoutingTimestamp();
            }
            else {

                timestamp = OffshoreDataManager.getInstance().getTimestamp(key);
            }

            return timestamp;
        }

    @Override
    public void onDownloadStarted(DownloadTask download) {
    }

    /**
         * <h1>loadFromJSON</h1>
         *          loads received data and timestamps from the server response
         *
         * @param result
         */
        @Override
        public void loadFromJson(JSONObject result) {

            final String METHODTAG = TAG + ".handleResult -- ";

            if (result == null) {

                CLogger.logAtPriority(TAG, Log.VERBOSE, METHODTAG + "result should not be null");
                return; // EXIT
            }

            try {

                // dataT maps each key to its server timestamp and data maps it to its value. A key
                // without a timestamp is skipped, and a missing or malformed data or dataT object
                // aborts this section without affecting the syncT section below.
                if (result.has("dataT")) {

                    JSONObject dataTimestamps = result.getJSONObject("dataT");
                    JSONObject data = result.getJSONObject("data");

                    Iterator<String> keys = dataTimestamps.keys();

                    while (keys.hasNext()) {

                        String key = keys.next();

                        Object value = data.opt(key);

                        long timestamp = dataTimestamps.optLong(key, NO_TIMESTAMP);

                        if (NO_TIMESTAMP == timestamp) {

                            CLogger.logAtPriority(TAG, Log.ERROR, METHODTAG + "key: " + key + " has no TS!");
                            continue;
                        }

                        // For set keys the server timestamp also becomes the last-sync timestamp,
                        // so queueKey does not upload the value just received.
                        boolean hasSetting = hasSetting(key);

                        if (hasSetting) {

                            setSyncTimestampForKey(key, timestamp);
                        }

                        setObjectForKey(key, value, timestamp);
                    }
                }
            } catch (Exception e) {

                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHODTAG + "problem with 'DM' response: ", e);
            }

            try {

                // syncT raises timestamps without sending data: the last-sync timestamp for set
                // keys and the local timestamp for any key, each only when the server's value is
                // newer, e.g. local 400 and remote 500 becomes 500, while local 600 stays.
                if (result.has("syncT")) {

                    JSONObject syncTimestamps = result.getJSONObject("syncT");

                    Iterator<String> keys = syncTimestamps.keys();

                    while (keys.hasNext()) {

                        String key = keys.next();
                        long remoteTimestamp = syncTimestamps.optLong(key, NO_TIMESTAMP);

                        if (NO_TIMESTAMP == remoteTimestamp) {

                            continue;
                        }

                        if ( hasSetting(key) && getDownloadSize(key) < remoteTimestamp ) {

                            setSyncTimestampForKey(key, remoteTimestamp);
                        }

                        long localTimestamp = getTimestamp(key);

                        if ( localTimestamp < remoteTimestamp ) {

                            setTimestampForKey(key, remoteTimestamp);
                        }
                    }
                }
            }
            catch (Exception e) {

                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHODTAG + "problem with 'Sync' response: ", e);
            }
        }

        /**
         * Refreshes the connection state, then treats the settings offline flag as the answer.
         */
        @Override
        public boolean isConnected() {

            PWConnectionHelper.refreshConnected();
            boolean connected = !SettingsManager.isOffline();
            return connected;
        }

        /**
         * Run on the main looper through schedulePollAfter. Offline polls are skipped; the first
         * online poll calls synchroniseAtLaunch and later ones call synchronise.
         */
        public void poll() {

            final String METHODTAG = TAG + ".poll -- ";

            CLogger.logAtPriority(SYNC_TAG, Log.VERBOSE, METHODTAG + "staring...");

            if (isConnected()) {

                CLogger.logAtPriority(SYNC_TAG, Log.VERBOSE, METHODTAG + "attempting to 'synchronise'");

                if (mInitialPollDone == false) {

                    mInitialPollDone = true;

                    synchroniseAtLaunch();
                }
                else
                    synchronise(METHODTAG);
            }
            else{

                CLogger.logAtPriority(SYNC_TAG, Log.VERBOSE, METHODTAG + "skipped; not online!");
            }
        }

        /**
         * Removes the connection from the bound list so its keys can be queued again.
         */
        @Override
        public void setConnection(DataManagerConnection dmConnection, boolean done) {

            synchronized (mConnections) {
                mConnections.remove(dmConnection);
            }
        }

        @Override
        public String getName() {

            return TAG;
        }

        /**
         * True for the four keys in getKeys.
         */
        @Override
        public boolean hasDownload(String key) {

            boolean result = getKeys.contains(key);

            return result;
        }

        /**
         * True only in DISABLED state.
         */
        public boolean isDisabled() {

            return DSPollState.DISABLED == mPollState;
        }

        /**
         * Returns the Sync_<key>Timestamp setting, e.g. SavedCourses reads
         * Sync_SavedCoursesTimestamp; gives 0 for a null key or a failed read.
         */
        @Override
        public long getDownloadSize(String key) {

            final String METHODTAG = TAG + ".getSyncTimestampForKey -- ";

            if (key == null) {

                return 0;
            }

            long rc = 0;

            try {

                key = String.format(Locale.US, "Sync_%sTimestamp", key);
                rc = SettingsManager.getSettingAsLong(key);
            } catch (Exception e) {

                CLogger.logAtPriority(TAG, Log.ERROR, METHODTAG + "problem reading SM key: " + key);
            }

            return rc;
        }

        /**
         * Routing parameters are generated from the settings on every call and may be null; other
         * keys come from the data manager.
         */
        @Override
        public Object getValue(String key) {

            final String METHODTAG = TAG + ".getObjectForKey -- ";

            Object raw = null;

            if (ROUTING_PARAMETERS.equals(key)) {

                raw = generateRoutingParams();

                if (raw == null) {

                    CLogger.logAtPriority(TAG, Log.ERROR, METHODTAG + "routing params for server should not be null!");
                }
            } else {

                raw = OffshoreDataManager.getDataValue(key);
            }

            return raw;
        }

        /**
         * Called for 4xx responses: sets the error flag and STOPPED state and stops any timer, so
         * polling stays off until startPolling.
         */
        @Override
        public void clear() {

            synchronized (pollLock) {

                mPollingDisabledByError = true;

                setPollState(DSPollState.STOPPED);

                updatePolling();

                CLogger.logAtPriority(SYNC_TAG, Log.VERBOSE, "disablePollingWithError -- disabled!");
            }
        }

        /**
         * Records the subject for SETTING or DATA; a null subject or UNKNOWN type throws, and any
         * other type is ignored.
         */
        @Override
        public void checkSubject(Subject subject, SourceType type) {

            if (subject == null) {

                throw new DataException(TAG + " -- Cannot set a 'Null' Subject");
            }

            if (SourceType.UNKNOWN == type) {

                throw new DataException(TAG + " -- UNKNOWN SourceType. Huh?");
            }

            switch (type) {

                case SETTING:
                    mSettingObservable = subject;
                    break;

                case DATA:
                    mDataObservable = subject;
                    break;

                default:
                    // do nothing
                    break;
            }
        }

        /**
         * Sends change notices to the data or settings handler by source; null lists and other
         * sources are ignored.
         */
        @Override
        public void onUpdate(SourceType source, ArrayList<String> updated) {

            String textView = "-null-";

            switch (source) {
                case DATA:

                    textView = updated != null ? updated.toString() : textView;

                    if ( updated != null ) {

                        handleDataUpdate(updated);
                    }
                    break;

                case SETTING:

                    textView = updated != null ? updated.toString() : textView;

                    if ( updated != null ) {

                        handleSettingsUpdate(updated);
                    }
                    break;

                default:

                    break;
            }
        }

        /**
         * True for the three keys in setKeys.
         */
        @Override
        public boolean hasSetting(String key) {

            boolean result = setKeys.contains(key);

            return result;
        }

        /**
         * Handles a finished data manager download: converts Last-Modified to seconds since the
         * epoch, 0 when absent, rebuilds the request JSON from the task tag, and lets the data
         * manager type process the bytes.
         */
        @Override
        public void onDataReceived(DownloadTask task, byte[] data) {

            String METHODTAG = TAG + ".saveDownload -- ";

            Date lastModified = task.getLastModified();
            long timeSyncStartedOnServer = lastModified != null ? lastModified.getTime() / 1000 : 0; // convert time to sec-of-epoch

            DTDataManager dmDT = getDTDataManager();

            if ( dmDT == null ) {

                CLogger.logAtPriority(TAG, Log.ERROR,  METHODTAG + "FATAL: dtDataManager is null. Exiting!");
                return;
            }

            Object ref = task.getTag();

            JSONObject refJSON = null;

            if (ref instanceof JSONObject) {

                try {

                    // A round trip through text gives a separate JSONObject for processing; a tag
                    // that fails to parse ends the call.
                    String json = ref.toString();
                    JSONObject newObject = new JSONObject(json);
                    refJSON = newObject;

                }
                catch (Exception e) {

                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,  METHODTAG + "problem reconstituting 'Ref': ", e);
                }
            }

            if (refJSON == null) {

                CLogger.logAtPriority(TAG, Log.ERROR,  METHODTAG + "'Ref' not set, or unexpected type");
                return;
            }

            JsonWrapper json = new JsonWrapper(refJSON);

            // When processResponse reports saved data, handleRequest runs for the same request;
            // otherwise the task is removed from mDownloads.
            if (dmDT.processResponse(json, data, timeSyncStartedOnServer).saved) {

                dmDT.handleRequest(json, task);
            }
            else {

                mDownloads.remove(task);
            }
        }

        /**
         * Routes a received value: boat polars and routing parameters accept parsed JSON or its
         * text form and go to their own setters, where a value of another type arrives as null;
         * other set keys are stored with their timestamp; any other key is ignored.
         */
        public void setObjectForKey( String key, Object value, long lastModified ) {

            String methodTag = TAG+".setObjectForKey -- ";

            CLogger.logAtPriority(SYNC_TAG, Log.VERBOSE, methodTag + "starting; key: " + key);

            if ( PREDEFINED_BOAT_POLARS.equals(key) ) {

                try {

                    JSONArray boatPolars = null;

                    if ( value instanceof  JSONArray ) {

                        boatPolars = (JSONArray)value;
                    }
                    else if (value instanceof String) {

                        JSONArray jsonObject = new JSONArray(value.toString());
                        boatPolars = jsonObject;
                    }
                    else {

                        CLogger.logAtPriority(TAG, Log.WARN,  methodTag+"not a JSONObject");
                    }
                    setBoatPolars(boatPolars, lastModified);
                }
                catch (Exception e) {

                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,  methodTag + "problem: ", e);
                }
            }
            else if ( ROUTING_PARAMETERS.equals( key ) ) {

                try {

                    JSONObject jsonObject = null;

                    if ( value instanceof  JSONObject ) {

                        jsonObject = (JSONObject)value;
                    }
                    else if (value instanceof String) {

                        JSONObject urlObject = new JSONObject(value.toString());
                        jsonObject = urlObject;
                    }
                    else {

                        CLogger.logAtPriority(TAG, Log.WARN,  methodTag+"not a JSONObject");
                    }
                    setRoutingParameters(jsonObject, lastModified);
                }
                catch (Exception e) {

                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,  methodTag + "problem: ", e);
                }
            }
            else if ( hasSetting( key ) ) {

                if (!OffshoreDataManager.getInstance2().setObjectForKeyWithTimestamp(key, value, lastModified)) {

                    CLogger.logAtPriority(TAG, Log.ERROR,  methodTag+"failed to save data; key: " + key);
                }
            }
        }

        /**
         * Writes Sync_<key>Timestamp, the value getDownloadSize reads back; a null key writes
         * nothing.
         */
        void setSyncTimestampForKey(String key, long timestamp) {

            final String METHODTAG = TAG + ".setSyncTimestampForKey -- ";

            if (key == null) {
                return;
            }

            String tsKey = String.format(Locale.US, "Sync_%sTimestamp", key);

            SettingsManager.addSetting2(tsKey, timestamp, METHODTAG, RequestSource.NATIVE, null);
        }

        /**
         * setTimestampForKey
         *      stores a newer timestamp for the key; zero is ignored
         */
        public void setTimestampForKey(String tsKey, long timestamp) {

            final String METHODTAG = TAG + ".setTimestampForKey -- ";

            if (timestamp == 0) {

                return; // EXIT
            }

            // The routing timestamp only moves forward; other keys go to the data manager as
            // given.
            if (ROUTING_PARAMETERS.equals(tsKey)) {

                boolean saveTime = getTimestamp(ROUTING_PARAMETERS) < timestamp;

                if (saveTime) {

                    SettingsManager.addSetting2("Routing_ParametersTimestamp", timestamp, METHODTAG, RequestSource.NATIVE, null);
                }
            } else {

                OffshoreDataManager.getInstance2().setTimestampForKey(tsKey, timestamp);
            }
        }

        /**
         * syncKeyNow
         *      sends the key in its own connection, unless a connection already holds it
         */
        void syncKeyNow(String key) {

            if (!hasKey(key)) {

                // queueKey may still pick fetch or nothing for the key, and connect returns false
                // without sending when nothing was queued or the device is offline.
                DataManagerConnection connection = new DataManagerConnection(this);

                connection.queueKey(key);

                connection.connect();
            }
        }

    /**
     * STOPPED after reset, stopPolling or clear; POLLING after startPolling; isDisabled reports
     * DISABLED.
     */
    @Keep
    private enum DSPollState {
        STOPPED,
        POLLING,
        DISABLED
    }

    } // DownloadSpecial
