/*
 * Coordinates the app's downloads and the connection used to fetch them. Static per-category JSON
 * arrays are filled from DownloadTypeRegistry, merged into combinedDownloads and sized into
 * settings. Settings and data change notifications arrive through the Observer methods and are
 * turned into lists of named rebuild steps, which run on a background pool. The selected download
 * tab (web, satellite, email, Iridium GO, Iridium Exec, Optimizer or SatFi) is cached in static
 * flags, and connect, disconnect and the delayed slowDisconnect act on the matching device helper.
 * Each poll() call refreshes device status, adds up connection time and then runs the
 * updateDownloads step sequence. Email requests are built as JSON, given a credential token and
 * optionally quoted-printable encoded.
 */
package com.evledor.offshore.ported;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.evledor.interop.GMN;
import com.evledor.interop.GribManager;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.sm.SMNotifyChanges;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DataException;
import com.evledor.mobile.android.util.DateUtils;
import com.evledor.mobile.android.util.JsonUtils;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.OffshoreConstants;
import com.evledor.offshore.dwnld.DownloaderType;
import com.evledor.offshore.dwnld.DownloadOwner;
import com.evledor.offshore.dwnld.DownloadState;
import com.evledor.offshore.email.ImportAttachmentData;
import com.evledor.offshore.eventbus.BaseDownloaderDownloadsRebuilt;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.GMNDeviceReady;
import com.evledor.offshore.eventbus.IridiumGoReady;
import com.evledor.offshore.eventbus.PropertyStringUpdate;
import com.evledor.offshore.eventbus.PropertyUpdate;
import com.evledor.offshore.okhttp.IridiumUsageChecker;
import com.evledor.offshore.pref.mgr.DataManager;
import com.evledor.offshore.pref.mgr.OffshoreDataManager;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;
import com.evledor.offshore.utils.IridiumExecHelper;
import com.evledor.offshore.utils.Observer;
import com.evledor.offshore.utils.SourceType;
import com.evledor.task.SharedExecutor;
import com.evledor.util.LoopWorker;
import com.evledor.util.PWConnectionHelper;

import app.constants.AppConstants;
import app.files.BufferUtils;
import app.files.GmnHelper;
import app.files.IridiumGOHelper;
import app.files.Subject;
import app.flakey.HttpClientRequestFactory;
import app.settings.PwSettings;
import app.threads.BZipThreadPool;
import app.threads.BackgroundThreadPool;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Observer implementation: checkSubject records the data and settings subjects, and onUpdate sends
 * data changes straight to updatedData but settings changes to a fresh UpdatedSettingsThread.
 * getInstance creates a Downloader rather than this class, so callers reach these instance members
 * through that subclass. Most list state is static and shared by every instance, while connection
 * and status fields belong to the one live instance.
 */
public class BaseDownloader implements Observer {
    //<editor-fold desc="constants ...">

    private static final String TAG = "BaseDownloader";

    /**
     * Notifier tag attached to the size settings that recalculateTotals writes. doUpdatedSettings
     * drops any changed key whose '^' suffix equals this value, so the class's own size writes do
     * not start another rebuild round.
     */
    public static final String BASEDOWNLOADER_NOTIFIER = "download";

    private static final int ANDROID_MAX_PIXELS = 100000;
    /**
     * Requestor name that pauseSMAndRebuild always passes on, and that rebuildDownloadNames
     * substitutes when it is given a null requestor.
     */
    public static final String BD_REBUILD_REQUESTOR = "BD.rebuildDownloadList";
    /**
     * doRebuildNow returns without doing anything for any rebuild name that ends in this suffix.
     */
    private static final String CANCELLED_REBUILD_SUFFIX = "-X";
    private static final String COMMA = ",";
    private static final String COMMA_SPACE = ", ";
    private static final String DETECTING_DEVICE = "Looking for device";
    private static final String DETECTING_DEVICE_FAILED = "Couldn't find device";
    public static final double DEVICE_NOT_FOUND_TIMEOUT = 10.0;
    private static final String DF_MINUTE_FORMAT = "####0";
    /**
     * Seconds added to the current time when dontReconnectBefore is set after a hangup, a GO
     * disconnect, a withdrawn Exec request or a failed dial. connect() refuses to start anything
     * until that moment has passed.
     */
    public static final double DIALER_RECONNECT_PERIOD = 30.0;
    public static final double DOWNLOAD_CHECK_INTERVAL = 1.0;
    private static final String ECMWF = "ECMWF";
    private static final int EMAIL_REQUEST_VERSION = 2;
    private static final String GFS = "GFS";
    private static final String GMNSTATUS_FAILURE = "failure";
    private static final String GMNSTATUS_SKIPPED = "skipped";
    private static final String GMNSTATUS_SUCCESS = "success";
    private static final String GMN_DEVICE_PREFIX = "Device";
    public static final String GMN_DISCONNECTED = "Device disconnected";
    public static final String GMN_DOWNLOADSFINISHED = "Downloads finished";
    public static final String GMN_INITIALIZING = "Please wait...";
    private static final String GMN_NETWORK_CONNECTION = "Using 'network connection'";
    private static final String GMN_NO_TERMINALS = "No satellite terminals found";
    private static final String GMN_READY = "Device found; No satellite connection";
    /**
     * Seconds after which updateGmnStatus reports an unchanged status again. For example, with the
     * last update at t=1000, a repeat of the same status at t=1031 goes through, but one at t=1020
     * is dropped.
     */
    private static final long GMN_TIMED_UPDATE_PERIOD = 30L;
    /**
     * Value stored as the Exec signal strength by resetIridiumExecStatus, outside the 0 to 4 range
     * used by real readings.
     */
    public static final int INVALID_SIGNALSTRENGTH = -1;
    /**
     * Session limits in seconds: 3600 (one hour) for Iridium Exec and 14400 (four hours) for
     * Iridium GO. iridiumTimeLimitReached compares the connected total minus the session baseline
     * against the integer copies of these.
     */
    private static final double IRIDIUMEXEC_TIME_LIMIT = 3600.0;
    private static final double IRIDIUMGO_TIME_LIMIT = 14400.0;
    /**
     * Seconds that a GO connect or disconnect counts as in transition. connect and disconnectTab
     * store now plus this value as transitionEnd.
     */
    private static final double IRIDIUMGO_TRANSITION_PERIOD = 15.0;
    private static final String NO_SEPARATOR = "";
    private static final String OFFSHOREMODEL_FORMAT = "Download_OffshoreModel%s";
    private static final String OFFSHORE_FORMAT = "Download_Offshore%s";
    /**
     * poll logs its start and end only when pollCounter is 0. The counter cycles through 0..9, so
     * one call in every ten is logged.
     */
    private static final int POLL_COUNT = 9;
    private static final String POLL_TAG = "Poll";
    public static final String PROPERTY_DOWNLOADSTATE = "DownloadState";
    public static final String PROPERTY_GMN_STATUS_DISCONNECTED = "GMN_Disconnected";
    public static final String PROPERTY_GMN_STATUS_NOTDETECTED = "GMN_Not_Connected";
    public static final String PROPERTY_IRIDIUMEXEC_CANTFINDDEVICE = "IridiumExecCantFindDevice";
    public static final String PROPERTY_IRIDIUMEXEC_CONNECTIONSIGNALSTATUS = "IridiumExecConnectionSignalStatus";
    public static final String PROPERTY_IRIDIUMEXEC_CONNECTIONSIGNALSTRENGTH = "IridiumExecConnectionSignalStrength";
    public static final String PROPERTY_IRIDIUMEXEC_CONNECTIONSTATUSTEXT = "IridiumExecConnectionStatusText";
    public static final String PROPERTY_IRIDIUMEXEC_CONNECTIONTIMETEXT = "IridiumExecConnectionTimeText";
    public static final String PROPERTY_IRIDIUMGOHASPLAN = "IridiumGOHasPlan";
    public static final String PROPERTY_IRIDIUMGOINCLUDEDMINS = "IridiumGOIncludedMinutes";
    public static final String PROPERTY_IRIDIUMGONOUSAGEINFOVIS = "NoUsageInformationVisibility";
    public static final String PROPERTY_IRIDIUMGOPLAN = "IridiumGOPlan";
    public static final String PROPERTY_IRIDIUMGOSIMREMAINGINGMINS = "IridiumGORemainingMinutes";
    public static final String PROPERTY_IRIDIUMGOSIMSTATUS = "IridiumGOSimStatus";
    public static final String PROPERTY_IRIDIUMGOSIMUSEDMINS = "IridiumGOUsedMinutes";
    public static final String PROPERTY_IRIDIUMGOUSAGEINFOVIS = "UsageInformationVisibility";
    public static final String PROPERTY_IRIDIUMGO_CANTFINDDEVICE = "IridiumGOCantFindDevice";
    public static final String PROPERTY_IRIDIUMGO_CONNECTIONSIGNALSTATUS = "IridiumGOConnectionSignalStatus";
    public static final String PROPERTY_IRIDIUMGO_CONNECTIONSIGNALSTRENGTH = "IridiumGOConnectionSignalStrength";
    public static final String PROPERTY_IRIDIUMGO_CONNECTIONSTATUSTEXT = "IridiumGOConnectionStatusText";
    public static final String PROPERTY_IRIDIUMGO_CONNECTIONTIMETEXT = "IridiumGOConnectionTimeText";
    public static final String PROPERTY_IRIDIUMGO_HASVERIFIEDSETNS = "IridiumGOHasVerifiedSettings";
    public static final String PROPERTY_IRIDIUMGO_PROGRESSMESSAGE = "IridiumGOProgressMessage";
    public static final String PROPERTY_IRIDIUMGO_STATUS = "IridiumGOStatus";
    public static final String PROPERTY_IRIDIUMGO_VERIFYSETTINGSMESSAGE = "IridiumGOVerifySettingsMessage";
    public static final String PROPERTY_IRIDIUMUPDATEUSAGEPLAN = "IridiumGO-UpdateUsagePlan";
    public static final String PROPERTY_NAVIGATIONENABLED = "NavigationEnabled";
    public static final String PROPERTY_OPTIMZERCONNECTIONSTATUSTEXT = "OptimizerConnectionStatusText";
    public static final String PROPERTY_SATFICONNECTIONSTATUSTEXT = "SatFiConnectionStatusText";
    public static final String PROPERTY_STOPALL = "StopAll";
    public static final String PROPERTY_WAITINGOVER = "WaitingOver";
    public static final String PROPERTY_XGATECONNECTIONSTATUSTEXT = "XGateConnectionStatusText";
    private static final String PWE = "PWE";
    private static final String PWG = "PWG";
    private static final String REBUILD_TAG = "Rebuild";
    private static final boolean SHOW_AIS_TIMES = false;
    private static final boolean SHOW_DATAMGR_TIMES = false;
    private static final boolean SHOW_DOWNLOADLIST_TIMES = false;
    private static final boolean SHOW_GMDSS_TIMES = false;
    private static final boolean SHOW_HIRES_TIMES = false;
    private static final boolean SHOW_OBSERVATION_TIMES = false;
    private static final boolean SHOW_OCEAN_TIMES = false;
    private static final boolean SHOW_OFFSHORE_TIMES = false;
    private static final boolean SHOW_REBUILDCOMPLETE_TIMES = false;
    private static final boolean SHOW_REBUILD_TIMES = false;
    private static final boolean SHOW_SATIMAGE_TIMES = false;
    private static final boolean SHOW_SIZEREBUILD_TIMES = false;
    private static final boolean SHOW_WRREBUILD_TIMES = false;
    /**
     * setDontReconnectBefore treats this value as a command, not a time: it releases the wait
     * timer, clears the status text and fires PROPERTY_WAITINGOVER, leaving dontReconnectBefore as
     * it was.
     */
    public static final long SIGNAL_WAIT_OVER = -1L; // trigger event 'WaitingOver'
    private static final String SLOW_TAG = "SlowDisconnect";
    private static final String SPACE = " ";

    /**
     * iridium status text values ... each value is 'user-facing', ie may appear in UI
     **/
    public static final String STATUSTEXT_ATTEMPTING = "Attempting to dial";
    public static final String STATUSTEXT_DETECTING = "Detecting";
    public static final String STATUSTEXT_DISCONNECTING = "Disconnecting";
    public static final String STATUSTEXT_NOSIGNAL = "No signal";
    public static final String STATUSTEXT_NOTDETECTED = "Not detected";
    public static final String STATUSTEXT_READYTOCONNECT = "Ready to connect";
    public static final String STATUSTEXT_WAITFORSTRENGTH = "Waiting for signal strength";
    public static final String STATUSTEXT_WAITING = "Waiting";

    private static final double STATUS_CHECK_INTERVAL = 5.0;            // number of seconds between optional network status requests
    private static final double STATUS_FORCE_CHECK_INTERVAL = 60.01;    // ensures that poll always requests status checks eventually
    /**
     * Default for missing usage-minute settings. Any negative reading makes
     * getIridiumRemainingText and getIridiumUsedText return USAGEPLAN_MISSING_STRING instead of a
     * number.
     */
    private static final double USAGEPLAN_MISSING_NUMBER = -1.0;
    private static final String USAGEPLAN_MISSING_STRING = "--";
    public static final String ZERO_TIME = "00:00:00";

    /**
     * Integer copies used in comparisons. Double.intValue truncates, so the force-check interval
     * 60.01 becomes 60 and the others stay 14400, 3600 and 5.
     */
    private static final int IRIDIUMGO_TIME_LIMIT_INT = Double.valueOf(IRIDIUMGO_TIME_LIMIT).intValue();
    private static final int IRIDIUMEXEC_TIME_LIMIT_INT = Double.valueOf(IRIDIUMEXEC_TIME_LIMIT).intValue();
    private static final long FAKE_DWNLDMGR_SIZE = DownloadTask.getSmallChunkSize();    // small nominal amount - so status section doesn't say zero size
    private static final int STATUS_CHECK_INTERVAL_INT = Double.valueOf(STATUS_CHECK_INTERVAL).intValue();
    private static final int STATUS_FORCE_CHECK_INTERVAL_INT = Double.valueOf(STATUS_FORCE_CHECK_INTERVAL).intValue();

    //</editor-fold>

    private static volatile Subject settingsSubject;
    /**
     * Set by checkSubject for SourceType.DATA, next to settingsSubject for SourceType.SETTING.
     * Both are static, so the last registration wins for every instance.
     */
    private static volatile Subject dataSubject;
    /**
     * Toggled through setOnDemandMode and read only by isOnDemandIdle.
     */
    private static volatile boolean onDemandMode;

    /**
     * init sets initialized and clears wasShutdown, and shutdown does the reverse. While
     * wasShutdown is true, getInstance returns null instead of creating a new Downloader, until
     * startup clears the flag.
     */
    private static boolean initialized;
    private static boolean wasShutdown;

    /**
     * Download tasks read by poll, the stop and cancel paths and the email request builder.
     * clearDownloadState sets it to null, and the readers shown treat null as an empty list.
     */
    protected static ArrayList<BaseDownloadItem> downloadItems;
    /**
     * Concatenation of the per-category arrays made by updateDownloadList. Its length is the
     * download count reported by getDownloadCount and hasDownloads.
     */
    protected static JSONArray combinedDownloads;

    // various data collections used by 'downloads' screen ..
    private static final Object dataLock = new Object();
    private static JSONArray dataManagerItems;
    private static JSONArray aisItems;
    private static JSONArray highResItems;
    private static JSONArray offshoreItems;
    private static JSONArray currentsItems;
    private static JSONArray observationItems;
    private static JSONArray weatherRoutingItems;
    private static JSONArray gmdssItems;
    private static JSONArray satImageItems;

    /**
     * Guards combinedDownloads, the bulk clear in clearDownloadState, the whole updateDownloads
     * pass and findDownloadItem's scan.
     */
    private static final Object downloadListLock = new Object();

    private static boolean downloadsStarted;
    private static ArrayList<String> errorMessages;
    /**
     * rebuildDownloadList does nothing until this is true. rebuildNow sets it, and
     * clearDownloadState and shutdown clear it.
     */
    private static boolean rebuildAllowed;
    /**
     * Requestor of the latest full rebuild. signalRebuildComplete logs a warning when the
     * requestor finishing a rebuild differs from it.
     */
    private static String savedRequestor;
    /**
     * -1 after a clear. recalculateTotals stores the total read before it writes a new one, so it
     * can log the change.
     */
    private static long previousTotalSize;
    private static BaseDownloader instance;

    // == Downloads Screen Values ==
    private static volatile boolean webTab;
    private static volatile boolean iridiumGoTab;
    private static volatile boolean iridiumExecTab;
    private static volatile boolean optimizerTab;
    private static volatile boolean satFiTab;
    private static volatile boolean optimizerOrSatFiTab;
    private static volatile boolean satelliteTab;
    private static volatile boolean emailTab;
    private static volatile boolean noTab;

    /**
     * doRebuildLock serialises single rebuild steps. rebuildLock is held by rebuildNow and
     * RebuildTask around a whole sequence, so two rebuild passes cannot interleave their steps.
     */
    private static final Object doRebuildLock = new Object();
    private static final Object rebuildLock = new Object();
    /**
     * Full rebuild order used by rebuildNow and rebuildDownloadList. Every category loader runs
     * first and updateTotalDownloadSize runs last, because that step merges the category arrays
     * and recalculates sizes; putting it earlier would merge arrays that have not been reloaded
     * yet.
     */
    private static String[] rebuildNames = {
            "rebuildDataManagerList",
            "rebuildAISDataList",
            "rebuildHighResolutionList",
            "rebuildOffshoreList",
            "rebuildOceanDataList",
            "rebuildObservationsList",
            "rebuildWeatherRoutingList",
            "rebuildGMDSSList",
            "rebuildSatImageList",
            "updateTotalDownloadSize",
    };

    /**
     * Each settings batch gets its own UpdatedSettingsThread. This lock makes doUpdatedSettings
     * handle the batches one at a time.
     */
    private static final Object settingsLock = new Object();

    /**
     * Raw Download_DownloaderTab value cached by setDownloadTab. It starts as "web", but the tab
     * flags stay false until updateTabFlags first runs from init.
     */
    private static volatile String tab = "web";
    /**
     * Last type applied by setDownloaderType. A change to this value triggers an HTTP client
     * reset.
     */
    private static volatile DownloaderType downloaderType = DownloaderType.TAB;

    /**
     * State of a pending delayed disconnect. The timer is the posted task, the tab is the one it
     * will disconnect, and the token identifies its main-thread callback. slowDisconnect sets all
     * three together under the SLOW_TAG monitor.
     */
    private static volatile LoopWorker slowDisconnectTimer = null;
    private static volatile String slowDisconnectTab = null;
    private static volatile Object slowDisconnectToken = null;

    /**
     * Keeps two poll calls from overlapping, since poll reads and writes the timing and status
     * fields in several steps.
     */
    private static final Object pollLock = new Object();

    private volatile int signalStrength;  // from 0 to 4
    /**
     * Exec connection time in seconds. Start is the moment of the last accounting step (0 when
     * idle), total adds up connected time, and baseline is the total at the last
     * resetConnectionTimers, so total minus baseline is the current session's time.
     */
    private volatile long iridiumExecStart;
    private volatile long iridiumExecTotal;
    private volatile long iridiumExecBaseline;
    private volatile int execSignalStrength;  // from 0 to 4
    private volatile SignalStatus execSignalStatus;
    private volatile String execStatusText;
    private volatile String execTimeText;   // value must be human-readable, ie HH:MM:SS
    private volatile String iridiumStatusText;
    private volatile SignalStatus iridiumSignalStatus;
    private volatile String xgateStatusText;
    private volatile String optimizerStatusText;
    private volatile String satFiStatusText;
    /**
     * Cycles 0..POLL_COUNT and only controls how often poll logs.
     */
    private volatile int pollCounter;
    /**
     * Set by startConnectionSession. poll clears it after the first successful usage check while
     * the GO is connected, and cancelAllDownloads clears it too.
     */
    private volatile boolean usagePending;
    /**
     * GO counterparts of the Exec time fields: the start of the current accounting step (0 when
     * idle) and the accumulated total.
     */
    private volatile long iridiumStartTime;
    private volatile long iridiumTotal;
    private volatile String gmnStatusText;
    private volatile int gmnSignalStrength;
    /**
     * Non-null only while a wait timer started by acquireWakeLock runs; releaseWakeLock stops the
     * timer and clears this.
     */
    private volatile WaitTimerManager wakeLock;
    /**
     * Unix seconds before which connect() refuses to start a connection. 0 means no wait.
     */
    private volatile long dontReconnectBefore;
    private volatile long iridiumBaseline;
    /**
     * Holds a time slot number (now divided by 5 seconds), not a timestamp, so poll sends at most
     * one GO status request per slot. gmnLastPoll works the same way for GMN devices.
     */
    private volatile long iridiumLastPoll;
    private volatile boolean iridiumBusy;
    private volatile String verifyMessage;
    /**
     * Unix seconds when the current GO transition is expected to end, or 0 for none. updateStatus
     * resets it to 0 once the status shows the transition is over.
     */
    private volatile long transitionEnd;
    private volatile GMN.XGateInterface xgateInterface;
    private volatile GMN.OptimizerInterface optimizerInterface;
    private volatile GMN.SatFiInterface satFiInterface;
    /**
     * While false, the next poll pushes the live GMN status through updateGmnStatus with force
     * set, even if the status has not changed.
     */
    private volatile boolean statusUpdated;
    private volatile long gmnLastPoll;
    /**
     * Last forecast and track entry counts. updateBadgeCounts posts a menu refresh only when
     * either count differs from these.
     */
    private volatile int badgeCount = 0;
    private volatile int badgeTotal = 0;
    private volatile IGConnectionStatus iridiumStatus = IGConnectionStatus.INVALID;
    private volatile TransitionType transition = TransitionType.NONE;
    private volatile DiallerStatus gmnStatus = DiallerStatus.NOT_DETECTED;
    /**
     * Unix seconds of the last GMN status report. 0 means nothing has been reported since the last
     * reset, which updateGmnStatus uses to choose between the detecting and the failed text.
     */
    private volatile long gmnStatusTime = 0L;
    private volatile String elapsedText = ZERO_TIME;
    private volatile boolean navigationEnabled = true;

    /**
     * init does real work only once, because initialized is static; later constructions leave the
     * shared state alone until shutdown.
     */
    public BaseDownloader() {
        init();
    }

    /**
     * Clears every list and flag under downloadListLock, including rebuildAllowed, so no rebuild
     * is accepted until rebuildNow enables it again.
     */
    private static void clearDownloadState() {
        synchronized (downloadListLock) {
            combinedDownloads = null;
            downloadItems = null;
            previousTotalSize = -1L;
            dataManagerItems = null;
            aisItems = null;
            highResItems = null;
            offshoreItems = null;
            currentsItems = null;
            observationItems = null;
            weatherRoutingItems = null;
            gmdssItems = null;
            satImageItems = null;
            downloadsStarted = false;
            errorMessages = null;
            setRebuildAllowed(false);
            setSavedRequestor(null);
        }
    }

    /**
     * Returns null when the setting cannot be read. setDownloadTab then caches null, all tab flags
     * become false, and the downloader type becomes NONE.
     */
    public static String readDownloaderTab() {
        String svcName = TAG + ".getSMTabValue -- ";

        String value;

        try {
            value = SettingsManager.getSettingAsString("Download_DownloaderTab");
        } catch (Exception ex) {
            CLogger.warn(TAG, svcName + "problem reading key: Download_DownloaderTab");
            value = null;
        }

        return value;
    }

    public static boolean isColourSatImageEnabled() {
        String svcName = TAG + ".colourSatImageEnabled -- ";

        boolean enabled;

        try {
            enabled = SettingsManager.getSettingAsBoolean("Download_SatelliteImageryColourEnabled");
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, svcName + "problem getting key: Download_SatelliteImageryColourEnabled", ex);
            enabled = false;
        }

        return enabled;
    }

    /**
     * Refreshes the badge counts before checking the keys, so every non-null data notification
     * updates the menu badges even when no key has the upload prefix.
     */
    private boolean containsBadgeItems(ArrayList<String> keys) {
        if (keys == null) return false; // <-

        updateBadgeCounts();

        // return true, if any keys start with our upload prefix ..
        return (StringUtils.indexOfPrefix(keys, AppConstants.uploadPrefix) != -1);
    }

    /**
     * Creates a Downloader on first use. After shutdown it returns null until startup clears
     * wasShutdown, so callers must handle null.
     */
    public static synchronized BaseDownloader getInstance() {
        if (instance == null) {
            if (!wasShutdown) {
                instance = new Downloader();
            }
        }

        return instance;
    }

    private int getDownloadCount() {
        synchronized (downloadListLock) {
            return (combinedDownloads == null) ? 0 : combinedDownloads.length();
        }
    }

    public static boolean isCurrentsEnabled() {
        String svcName = TAG + ".currentsEnabled -- ";

        boolean value;

        try {
            value = SettingsManager.getSettingAsBoolean("Routing_EnableCurrents");
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, svcName + "problem getting key: Routing_EnableCurrents", ex);
            value = false;
        }

        return value;
    }

    /**
     * Gets the token bytes from ServerCredentials for the stored password (an empty string when
     * there is none) and decodes them as UTF-8. Returns null when the token cannot be computed or
     * is empty. addCredentialsToUrl throws when the result is null or empty.
     */
    private String getTokenString(boolean encode) {
        String password = ServerCredentials.getInstance().getPassword();

        if (password == null) {
            password = "";
        }

        String safeToken = null;
        ByteBuffer tokenData;

        try {
            tokenData = ServerCredentials.getInstance().getToken(password);
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getTokenString -- unable to compute token", ex);
            tokenData = null;
        }

        try {
            if (BufferUtils.hasRemaining(tokenData)) {
                safeToken = new String(BufferUtils.toByteArray(tokenData), StringUtils.Charsets.UTF8_CHARSET);
            }

            if (encode) safeToken = Uri.encode(safeToken);
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getTokenString -- unable to create safeToken: ", ex);
        }

        return safeToken;
    }

    public static boolean isObservationsEnabled() {
        String svcName = TAG + ".observationsEnabled -- ";

        boolean enabled;

        try {
            enabled = SettingsManager.getSettingAsBoolean("Download_ObservationsEnabled");
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, svcName + "problem getting key: Download_ObservationsEnabled", ex);
            enabled = false;
        }

        return enabled;
    }

    private void setIridiumLastPoll(long time) {
        iridiumLastPoll = time;
    }

    /**
     * Called after a network error and when an Exec connection request is withdrawn. Active tasks
     * are first marked inactive, then stopDownloads runs and disconnect acts on the current tab.
     */
    private void deactivateDownloadsAndDisconnect(String reason) {
        String msg = String.format(Locale.US, "Deactivating downloads. (%s)", reason);
        CLogger.logAtPriority(TAG, Log.INFO, "deactivateDownloadsAndDisconnect -- " + msg);

        for (DownloadTask download : downloadItems) {
            if (download.isActive2()) {
                CLogger.logAtPriority(TAG, Log.INFO, "deactivateDownloadsAndDisconnect -- Deactivating download: " + download.getUrlOverride());
                download.setActive(false);
            }
        }

        msg = String.format(Locale.US, "Disconnecting network. (%s)", reason);
        CLogger.logAtPriority(TAG, Log.INFO, "deactivateDownloadsAndDisconnect -- " + msg);

        stopDownloads();
        disconnect("deactivateDownloadsAndDisconnect -- ");
    }

    /**
     * Returns 0 when the setting is missing or cannot be read, so a failed read looks the same as
     * an empty download set.
     */
    public static long getTotalDownloadSize() {
        long value = 0L;

        try {
            value = SettingsManager.getSettingAsLongOrDefault("Download_TotalSize", 0L);
        } catch (Exception ex) {
            CLogger.unconditionalInfoWithThrowable(TAG, "getTotalDownloadSize -- problem getting key: Download_TotalSize", ex);
        }

        return value;
    }

    public static boolean isOceanDataEnabled() {
        String svcName = TAG + ".oceanDataEnabled -- ";

        boolean enabled;

        try {
            enabled = SettingsManager.getSettingAsBoolean("Download_OceanDataEnabled");
        } catch (Exception ex) {
            CLogger.unconditionalInfoWithThrowable(TAG, svcName + "problem getting key: Download_OceanDataEnabled", ex);
            enabled = false;
        }

        return enabled;
    }

    /**
     * Uploads carry their images inline, as data URLs, except on the web tab.
     */
    public static boolean embedsImageData() {
        return !isWebTab();
    }

    /**
     * Positions are entered by hand while GPS tracking is off.
     */
    public static boolean isManualTracking() {
        return !isGpsTrackingEnabled();
    }

    /**
     * Broader than getActiveGmn, which only returns Optimizer or SatFi interfaces: this also
     * counts both Iridium tabs as an active device.
     */
    public static boolean isAnyGmnActive() {
        return isIridiumOrExecTab() || isOptimizerOrSatFiTab();
    }

    public static int getOffshoreVersion() {
        return OffshoreConstants.maxPendingDownloads;
    }

    public static boolean isOffshoreEnabled() {
        String svcName = TAG + ".offshoreEnabled -- ";

        boolean enabled;

        try {
            enabled = SettingsManager.getSettingAsBoolean("Download_OffshoreEnabled");
        } catch (Exception ex) {
            CLogger.unconditionalInfoWithThrowable(TAG, svcName + "problem getting key: Download_OffshoreEnabled", ex);
            enabled = false;
        }

        return enabled;
    }

    public static boolean isOffshoreSSTEnabled() {
        String svcName = TAG + ".offshoreSSTEnabled -- ";

        boolean enabled;

        try {
            enabled = SettingsManager.getSettingAsBoolean("Download_OffshoreSST");
        } catch (Exception ex) {
            CLogger.unconditionalInfoWithThrowable(TAG, svcName + "problem getting key: Download_OffshoreSST", ex);
            enabled = false;
        }

        return enabled;
    }

    public static boolean isGmdssEnabled() {
        String svcName = TAG + ".gmdssEnabled -- ";

        boolean enabled;

        try {
            enabled = SettingsManager.getSettingAsBoolean("Download_GMDSSForecastsEnabled");
        } catch (Exception ex) {
            CLogger.unconditionalInfoWithThrowable(TAG, svcName + "problem getting key: Download_GMDSSForecastsEnabled", ex);
            enabled = false;
        }

        return enabled;
    }

    /**
     * Stores the end time before the type, so a reader that sees the new type also finds its
     * matching end time.
     */
    private void setTransitionWithEnd(TransitionType whichTransition, long time) {
        setTransitionEnd(time);
        setTransitionType(whichTransition);
    }

    /**
     * Runs one named rebuild step under doRebuildLock. Names arrive without a "()" suffix, because
     * RebuildTask strips it and rebuildNow passes the bare names from rebuildNames. A missing
     * downloader is started on demand, a missing settings manager throws, and unknown names are
     * logged. Every exception is caught and logged here, so one failed step never stops the steps
     * that follow.
     */
    private static void doRebuildNow(String which, String requestor) {
        if (which == null) {
            return; // <-
        }

        synchronized (doRebuildLock) {
            try {
                if (which.endsWith(CANCELLED_REBUILD_SUFFIX)) {
                    CLogger.infoWithTag(REBUILD_TAG, "doRebuildNow -- called with cancelled rebuild item: " + which + " << DONE!");
                    return; // <-
                }

                BaseDownloader downloader = getInstance();

                if (downloader == null) {
                    startup();
                    downloader = getInstance();
                }

                if (OffshoreSettingsManager.getInstance() == null) {
                    throw new BaseRuntimeException("doRebuildNow -- " + "OffshoreSettingsManager singleton is null!");
                }

                // Each load method replaces one category array under dataLock. Only
                // updateTotalDownloadSize merges the arrays and recalculates sizes, so a rebuild
                // pass must end with it for the merged list to change.
                switch (which) {
                    case "rebuildHighResolutionList":
                        downloader.loadHighResList();
                        break;
                    case "rebuildOffshoreList":
                        downloader.loadOffshoreList();
                        break;
                    case "rebuildOceanDataList":
                        downloader.loadOceanCurrentsList();
                        break;
                    case "rebuildObservationsList":
                        downloader.loadObservationsList();
                        break;
                    case "rebuildWeatherRoutingList":
                        downloader.loadWeatherRoutingList();
                        break;
                    case "rebuildGMDSSList":
                        downloader.loadGMDSSList();
                        break;
                    case "rebuildSatImageList":
                        downloader.loadSatImageList();
                        break;
                    case "rebuildDataManagerList":
                        downloader.loadDataManagerList();
                        break;
                    case "rebuildAISDataList":
                        downloader.loadAISDataList();
                        break;
                    case "updateTotalDownloadSize":
                        downloader.updateTotalDownloadSize(requestor);
                        break;
                    default:
                        CLogger.logAtPriority(REBUILD_TAG, Log.ERROR, "doRebuildNow -- CANT execute this: " + which);
                        break;
                }
            } catch (Exception ex) {
                CLogger.logAtPriorityWithThrowable(REBUILD_TAG, Log.ERROR, "problem in doRebuildNow. Failed to execute: " + which, ex);
            }
        }
    }

    public static boolean isGmdssGraphicalEnabled() {
        String svcName = TAG + ".gmdssGraphicalEnabled -- ";

        boolean enabled;

        try {
            enabled = SettingsManager.getSettingAsBoolean("Download_GMDSSGraphicalEnabled");
        } catch (Exception ex) {
            CLogger.warnWithThrowable(TAG, svcName + "problem getting key: Download_GMDSSGraphicalEnabled", ex);
            enabled = false;
        }

        return enabled;
    }

    private void setTransitionEnd(long time) {
        transitionEnd = time;
    }

    /**
     * Runs on an UpdatedSettingsThread. Changed keys arrive as "key" or "key^notifier". For
     * example, "Download_TotalSize^download" is dropped as this class's own write, while the same
     * key with any other notifier is kept without its suffix. If nothing is left, the method
     * returns without taking any further action.
     */
    private void doUpdatedSettings(ArrayList<String> fields) {
        CLogger.infoWithTag(TAG, "doUpdatedSettings" + " -- waiting for lock...");

        synchronized (settingsLock) {
            CLogger.infoWithTag(TAG, "doUpdatedSettings" + " -- Got Lock. Starting...");

            // examine each field; if the notifier ('^'-suffixed) is the downloads notifier, skip that field
            int fieldsNum = (fields == null) ? 0 : fields.size();

            ArrayList<String> downloadFields = new ArrayList<>();

            for (int i = 0; i < fieldsNum; ++i) {
                String field = fields.get(i);

                int sep = field.indexOf("^");
                if (-1 != sep) {
                    String notifier = field.substring(sep + 1);
                    field = field.substring(0, sep);

                    if (BASEDOWNLOADER_NOTIFIER.equals(notifier)) {
                        CLogger.infoWithTag(TAG, "doUpdatedSettings -- skipping update for notifier: " + BASEDOWNLOADER_NOTIFIER + " ; key: " + field);
                        continue;
                    }
                }

                downloadFields.add(field);
            }

            // The early return inside the synchronized block still releases settingsLock.
            if (downloadFields.size() == 0) {
                return;
            }

            // first, any 'Download_*' keys ..
            handleDownloadSettings(downloadFields, "doUpdatedSettings");

            // now, anything else ..
            handleDeviceSettings(downloadFields, "doUpdatedSettings");

            CLogger.infoWithTag(TAG, "doUpdatedSettings" + " -- Done.");
        }
    }

    /**
     * Builds {"gribs": [...], "pages": [...]}. "gribs" holds GRIBIndex entries whose "name" equals
     * the file path of an active GRIB item, one entry per name; a later match replaces the earlier
     * one at the same index. "pages" lists page names in first-seen order, with duplicates removed
     * by the LinkedHashSet.
     */
    private JSONObject buildDownloadedGribsJson() {
        String svcName = TAG + ".openDownloadedGribsPart2 -- ";

        JSONObject gribsObj = new JSONObject();
        JSONObject savedEnhancedIndex = DataManager.getDataAsJSONObject("GRIBIndex");
        JSONArray gribDetails = new JSONArray();
        Set<String> whichPages = new LinkedHashSet<>();

        int numDownloads = (downloadItems == null) ? 0 : downloadItems.size();

        for (int i = 0; i < numDownloads; ++i) {
            BaseDownloadItem downloadItem = downloadItems.get(i);

            if (downloadItem.isActive()) {
                String sourceType = downloadItem.getDataType();

                if ("GMDSSRegion".equals(sourceType)) {
                    whichPages.add("GMDSSForecasts");
                }

                if ("GMDSSGraphical".equals(sourceType)) {
                    whichPages.add("GMDSSForecasts");
                }

                if ("SatImageRegion".equals(sourceType)) {
                    whichPages.add("SatelliteImagery");
                }

                if ("Observations".equals(sourceType)) {
                    whichPages.add("Observations");
                }

                // Weather routing chooses one page from its prefs: "dr" equal to 1 gives
                // DestinationForecast, otherwise a "d" key gives TripPlanning, otherwise
                // WeatherRouting. Items without routing prefs add no page.
                if ("WeatherRouting".equals(sourceType)) {
                    JSONObject routingPrefs = downloadItem.getRoutingPrefs();
                    if (routingPrefs != null) {
                        if (1 == routingPrefs.optInt("dr", 0)) {
                            whichPages.add("DestinationForecast");
                        } else if (routingPrefs.has("d")) {
                            whichPages.add("TripPlanning");
                        } else {
                            whichPages.add("WeatherRouting");
                        }
                    }
                }

                if (downloadItem.isGrib()) {
                    String saveAs = downloadItem.getFilePath();

                    if (!downloadItem.isActive()) {
                        saveAs = null;
                    }

                    if (!TextUtils.isEmpty(saveAs)) {
                        // The index object's key names come from names(), aligned by position with
                        // this length, so each key is looked up to fetch its entry.
                        int numIndex = (savedEnhancedIndex == null) ? 0 : savedEnhancedIndex.length();
                        JSONArray enhancedIndexNames = (savedEnhancedIndex == null) ? null : savedEnhancedIndex.names();

                        // find matching grib index entries, and add them to the details array ...
                        for (int i2 = 0; i2 < numIndex; ++i2) {
                            String curNode = enhancedIndexNames.optString(i2, null);

                            if (curNode == null) continue;

                            JSONObject gribEntry = savedEnhancedIndex.optJSONObject(curNode);

                            if (gribEntry == null) continue;

                            String testSaveAs = gribEntry.optString("name");

                            if (!TextUtils.isEmpty(testSaveAs) && testSaveAs.equals(saveAs)) {
                                ArrayList<String> anyField = new ArrayList<>();
                                anyField.add("name");

                                // Returns -1 when no existing detail has this name. The entry is
                                // then appended; otherwise it overwrites the earlier one, so
                                // duplicate names stay single.
                                int index = JsonUtils.firstIndexForKeys(gribDetails, anyField, testSaveAs);

                                if (-1 == index) {
                                    gribDetails.put(gribEntry);
                                } else {
                                    try {
                                        gribDetails.put(index, gribEntry);
                                    } catch (Exception ex) {
                                        CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, svcName + "problem updating importedGribs: ", ex);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        try {
            gribsObj.put("gribs", gribDetails);
        } catch (Exception ex) {
            CLogger.unconditionalInfoWithThrowable(TAG, svcName + "problem setting 'gribs' ", ex);
        }

        try {
            // The set's text form, such as "[GMDSSForecasts, Observations]", is parsed back into a
            // JSONArray of those names.
            gribsObj.put("pages", new JSONArray(whichPages.toString()));
        } catch (Exception ex) {
            CLogger.unconditionalInfoWithThrowable(TAG, svcName + "problem setting 'pages' ", ex);
        }

        return gribsObj;
    }

    private void setTransitionType(TransitionType which) {
        transition = which;
    }

    private boolean isRebuildAllowed() {
        return rebuildAllowed;
    }

    /**
     * Adds the requestor as the last key when it is missing, so the size update runs after every
     * listed category step, and then schedules the keys on the background pool. For example,
     * ["rebuildOffshoreList()"] with "updateTotalDownloadSize()" becomes two keys. Empty key slots
     * stay null, and RebuildTask skips them.
     */
    private void pauseSMAndRebuild(ArrayList<String> rebuildKeys, String requestor) {
        String svcName = "pauseSMAndRebuild" + " -- ";

        int numKeys = (rebuildKeys == null) ? 0 : rebuildKeys.size();
        if (numKeys == 0) {
            return; // <-
        }

        // ensure the requestor is on the list of keys ...
        if (requestor != null && !rebuildKeys.contains(requestor)) {
            ++numKeys;
            rebuildKeys.add(requestor);
        }

        try {
            String[] keysArray = new String[numKeys];
            for (int i = 0; i < numKeys; ++i) {
                String key = rebuildKeys.get(i);

                if (!TextUtils.isEmpty(key)) {
                    keysArray[i] = key;
                }
            }

            rebuildDownloadNames(keysArray, BD_REBUILD_REQUESTOR);
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, svcName + "problem: ", ex);
        }
    }

    /**
     * Fires PROPERTY_NAVIGATIONENABLED only when the value actually changes, so repeated
     * updateNavigation calls do not flood the bus.
     */
    private void setNavigationEnabled(boolean enabled) {
        if (navigationEnabled != enabled) {
            navigationEnabled = enabled;
            notifyPropertyChanged(PROPERTY_NAVIGATIONENABLED);
        }
    }

    public static void setRebuildAllowed(boolean ready) {
        rebuildAllowed = ready;
    }

    public static boolean isGpsTrackingEnabled() {
        String svcName = TAG + ".gpsTrackingEnabled -- ";

        boolean enabled;

        try {
            enabled = SettingsManager.getSettingAsBoolean("Download_GPSTrackingEnabled");
        } catch (Exception ex) {
            CLogger.unconditionalInfoWithThrowable(TAG, svcName + "problem getting key: Download_GPSTrackingEnabled", ex);
            enabled = false;
        }

        return enabled;
    }

    /**
     * Only the selected Iridium tab counts. For example, on the GO tab with total 15000 and
     * baseline 500, the session is 14500 seconds, which is over 14400, so the limit is reached.
     */
    private boolean iridiumTimeLimitReached() {
        return (isIridiumGoTab() && (getIridiumTotal() - getIridiumBaseline()) > IRIDIUMGO_TIME_LIMIT_INT)
                || (isIridiumExecTab() && (getIridiumExecTotal() - getIridiumExecBaseline()) > IRIDIUMEXEC_TIME_LIMIT_INT);
    }

    /**
     * Publishes the new text only when it differs from the old one, with null counted as a value.
     * setSatFiStatusText and setXGateStatusText follow the same rule.
     */
    private void setOptimizerStatusText(String statusText) {
        String oldvalue = this.optimizerStatusText;
        this.optimizerStatusText = statusText;

        if (!Objects.equals(oldvalue, this.optimizerStatusText)) {
            publishOptimizerStatus(statusText);
        }
    }

    /**
     * Example: "a b" becomes "a%20b", because URLEncoder writes "+" for a space and that is
     * swapped for "%20". Returns null only if UTF-8 is reported as unsupported.
     */
    public static String encodeString(String inString) {
        String svcName = TAG + ".encodeString -- ";

        String outString;

        // encode, then turn the encoder's '+' for spaces into '%20' entities ...
        try {
            outString = URLEncoder.encode(inString, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, svcName + "problem: ", ex);
            outString = null;
        }

        return outString;
    }

    /**
     * Reacts to the device keys in a settings batch. It refreshes the GO status, copies GMN status
     * texts into fields, handles verify and progress messages, treats failed hangups as finished,
     * turns a dial failure into a reconnect wait, and re-reads the tab. The three checks after the
     * try block still run if an earlier step throws.
     */
    private void handleDeviceSettings(ArrayList<String> fields, String requestor) {
        if (fields == null) {
            return; // <-
        }

        try {
            if (fields.contains("IridiumGO_SignalStrength") || fields.contains("IridiumGO_ConnectionStatus")
                    || fields.contains("IridiumGO_ConnectionStatusText")) {
                requestIridiumGOUpdate();
            }

            if (fields.contains("XGate_ConnectionStatusText")) {
                setXGateStatusText(SettingsManager.getSettingAsString("XGate_ConnectionStatusText"));
            }

            if (fields.contains("Optimizer_ConnectionStatusText")) {
                setOptimizerStatusText(SettingsManager.getSettingAsString("Optimizer_ConnectionStatusText"));
            }

            if (fields.contains("SatFi_ConnectionStatusText")) {
                setSatFiStatusText(SettingsManager.getSettingAsString("SatFi_ConnectionStatusText"));
            }

            if (fields.contains("IridiumGO_HasVerifiedSettings")) {
                if (!IridiumGOHelper.hasVerifiedSettings()) {
                    setDontReconnectBefore(0L);
                }

                notifyPropertyChanged(PROPERTY_IRIDIUMGO_HASVERIFIEDSETNS);
            }

            if (fields.contains("IridiumGO_VerifySettingsMessage")) {
                handleVerifySettingsMessage();
            }

            if (fields.contains("IridiumGO_ProgressMessage") || fields.contains("IridiumGO_VerifyingSettings")) {
                handleIridiumProgressMessage();
            }

            if (fields.contains("IridiumGO_ProgressAmount")) {
                handleIridiumProgressAmount();
            }

            // A hangup that returns failure still sets the status text to "Downloads finished".
            if (fields.contains("XGate_HangupReturned") && GMNSTATUS_FAILURE.equals(SettingsManager.getSettingAsString("XGate_HangupReturned"))) {
                setXGateStatusText(GMN_DOWNLOADSFINISHED);
            }

            if (fields.contains("Optimizer_HangupReturned") && GMNSTATUS_FAILURE.equals(SettingsManager.getSettingAsString("Optimizer_HangupReturned"))) {
                setOptimizerStatusText(GMN_DOWNLOADSFINISHED);
            }

            if (fields.contains("SatFi_HangupReturned") && GMNSTATUS_FAILURE.equals(SettingsManager.getSettingAsString("SatFi_HangupReturned"))) {
                setSatFiStatusText(GMN_DOWNLOADSFINISHED);
            }

            // When both keys changed in one batch, the SatFi value wins, because it is read
            // second.
            String statusReturned = null;
            if (fields.contains("Optimizer_StatusReturned")) {
                statusReturned = SettingsManager.getSettingAsString("Optimizer_StatusReturned");
            }

            if (fields.contains("SatFi_StatusReturned")) {
                statusReturned = SettingsManager.getSettingAsString("SatFi_StatusReturned");
            }

            if ((statusReturned != null) &&
                (GMNSTATUS_SUCCESS.equals(statusReturned) ||
                 GMNSTATUS_FAILURE.equals(statusReturned))) {

                // success/failure of status poll ...
                GMN gmn = getActiveGmn();
                // Only a result of success or failure triggers a refresh. The live status is read
                // from the device rather than from the cached gmnStatus.
                if (gmn != null) {
                    setGmnStatus(GmnHelper.currentStatus(gmn));
                }
            }

            // a later 'SatFi' result takes precedence over an 'Optimizer' one ...
            boolean resetPoll = false;
            if (fields.contains("Optimizer_DialupReturned")) {
                resetPoll = GMNSTATUS_FAILURE.equals(SettingsManager.getSettingAsString("Optimizer_DialupReturned"));
            }

            if (fields.contains("SatFi_DialupReturned")) {
                resetPoll = GMNSTATUS_FAILURE.equals(SettingsManager.getSettingAsString("SatFi_DialupReturned"));
            }

            // After a dial failure, reconnects are blocked for DIALER_RECONNECT_PERIOD seconds.
            // Five seconds later statusUpdated is cleared, so the next poll pushes a fresh GMN
            // status.
            if (resetPoll) {
                setDontReconnectBefore(currentTimeSeconds() + Double.valueOf(DIALER_RECONNECT_PERIOD).longValue());
                final Handler handler = getMainHandler();
                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setStatusUpdated(false);
                        }
                    }, 5000L);
                }
            }

            // On a tab change, the flags and downloader type are re-derived and the cached GMN
            // status is reset. The next update then counts as the first one and shows the
            // detecting text, and the next poll forces a status push.
            if (fields.contains("Download_DownloaderTab")) {
                setDownloadTab();
                resetGmnStatus();
                setStatusUpdated(false);

                // keep the Iridium Exec request status in step with the selected tab ...
                boolean requestStatus = IridiumExecHelper.getSMRequestStatus();
                boolean isExecTab = isIridiumExecTab();
                if (requestStatus != isExecTab) {
                    IridiumExecHelper.setSMRequestStatus(isExecTab);
                }
            }
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in " + "handleDeviceSettings -- ", ex);
        }

        // These run outside the try block, so navigation and the Exec display still refresh when
        // an earlier device step has thrown.
        if (fields.contains("IridiumGO_CanNavigateAway") || fields.contains("IridiumExec_ConnectionStatus")) {
            updateNavigation();
        }

        if (fields.contains("IridiumExec_ConnectionStatusText") ||
            fields.contains("IridiumExec_SignalStrength") ||
            fields.contains("IridiumExec_SignalStatus")) {
            updateInterface();
        }

        // The request flag held by IridiumExecHelper is still up but the stored setting is not.
        // The request was withdrawn, so the flag is lowered and downloads stop before
        // disconnecting.
        if (fields.contains("IridiumExec_RequestConnection") && IridiumExecHelper.getRequestConnection()
                && !IridiumExecHelper.getSMRequestConnection()) {
            IridiumExecHelper.setRequestConnection(false);
            deactivateDownloadsAndDisconnect("connection aborted");
        }
    }

    private void loadAISDataList() {
        synchronized (dataLock) {
            ArrayList<String> keys = new ArrayList<>(Arrays.asList("AISData"));
            aisItems = DownloadTypeRegistry.getDownloadType("AISData").toJsonArray(keys);
        }
    }

    /**
     * Turns a settings batch into category rebuilds. Batches with neither Routing_CurrentMode nor
     * any key containing "Download_" are skipped; find() matches anywhere in the key, not only at
     * the start. The per-model and per-field offshore keys need GribConfiguration, and without it
     * nothing is rebuilt. The rebuild list always ends with the size update.
     */
    private void handleDownloadSettings(ArrayList<String> fields, String requestor) {
        try {
            int fieldsNum = (fields == null) ? 0 : fields.size();
            if (fieldsNum == 0) {
                return;
            }

            boolean skip = !fields.contains("Routing_CurrentMode");

            if (skip) {
                Matcher m = Pattern.compile("Download_").matcher("");

                for (String key : fields) {
                    m.reset(key);
                    if (m.find()) {
                        skip = false;
                        break;
                    }
                }
            }

            if (skip) {
                return;
            }

            String configKey = "-null-";
            JSONObject gribCfg = null;
            ArrayList<String> models = null;
            ArrayList<String> gribs = null;

            try {
                configKey = "GribConfiguration";
                gribCfg = DataManager.getDataAsJSONObject("GribConfiguration");

                configKey = "GRIB_MODELS";
                models = JsonUtils.toStringList(gribCfg.getJSONArray("GRIB_MODELS"));

                configKey = "GRIB_FIELDS";
                gribs = JsonUtils.toStringList(gribCfg.getJSONArray("GRIB_FIELDS"));
            } catch (Exception ex) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "handleDownloadSettings -- problem with grib configuration; configKey: " + configKey + " ", ex);
            }

            if (gribCfg == null) {
                CLogger.logAtPriority(TAG, Log.ERROR, "handleDownloadSettings -- unable to load 'GribConfiguration'. Exiting...");
                return; // <-
            }

            // Model and field keys are checked by formatting each configured name into a key. For
            // example, if GRIB_MODELS lists GFS, a change to "Download_OffshoreModelGFS" counts as
            // an offshore request.
            boolean seaRequested = fields.contains("Download_OffshoreEnabled") || fields.contains("Download_OffshoreLength") || fields.contains("Download_OffshoreTimeStep") || fields.contains("Download_OffshoreResolution") || listHasFormattedKey(fields, OFFSHOREMODEL_FORMAT, models) || listHasFormattedKey(fields, OFFSHORE_FORMAT, gribs);
            boolean observationsRequested = fields.contains("Download_ObservationsEnabled");
            boolean oceanRequested = fields.contains("Download_OceanDataEnabled") || fields.contains("Download_CurrentsEnabledTideTech") || fields.contains("Download_CurrentsEnabledHyCom") || fields.contains("Download_CurrentsEnabledMercator") || fields.contains("Download_CurrentsEnabledHighRes") || fields.contains("Download_OffshoreSST") || fields.contains("Download_SSTResolution");
            boolean weatherRoutingRequested = fields.contains("Download_WeatherRoutingEnabled") || fields.contains("Routing_CurrentMode");
            boolean gmdssRequested = fields.contains("Download_GMDSSForecastsEnabled") || fields.contains("Download_GMDSSGraphicalEnabled");
            boolean imageryRequested = fields.contains("Download_SatelliteImageryColourEnabled") || fields.contains("Download_SatelliteImageryBWEnabled");
            boolean trackingRequested = fields.contains("Download_GPSTrackingEnabled") || fields.contains("Download_YBTrackingEnabled");
            boolean aisRequested = fields.contains("Download_AISDataEnabled");

            ArrayList<String> requests = new ArrayList<>();

            // An offshore change queues both the offshore list and the high-resolution list, with
            // observations between them.
            if (seaRequested) {
                requests.add("rebuildOffshoreList()");
            }

            if (observationsRequested) {
                requests.add("rebuildObservationsList()");
            }

            if (seaRequested) {
                requests.add("rebuildHighResolutionList()");
            }

            if (oceanRequested) {
                requests.add("rebuildOceanDataList()");
            }

            if (weatherRoutingRequested) {
                requests.add("rebuildWeatherRoutingList()");
            }

            if (gmdssRequested) {
                requests.add("rebuildGMDSSList()");
            }

            if (imageryRequested) {
                requests.add("rebuildSatImageList()");
            }

            if (trackingRequested) {
                requests.add("rebuildDataManagerList()");
            }

            if (aisRequested) {
                requests.add("rebuildAISDataList()");
            }

            if (requests.size() > 0) {
                // final step - always rebuild size ...
                pauseSMAndRebuild(requests, "updateTotalDownloadSize()");
            } else {
                CLogger.logAtPriority(TAG, Log.ERROR, "handleDownloadSettings -- nothing to rebuild!?");
            }
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "handleDownloadSettings -- problem: ", ex);
        }
    }

    /**
     * Starts with an empty array, so the category stays empty rather than keeping old entries when
     * no DataManager handler is registered.
     */
    @SuppressWarnings("unchecked")
    private void loadDataManagerList() {
        synchronized (dataLock) {
            dataManagerItems = new JSONArray();

            DownloadHandler handler = DownloadTypeRegistry.getDownloadType("DataManager");
            if (handler != null) {
                dataManagerItems = handler.toJsonArray((ArrayList<String>) handler.getKeys());
            }
        }
    }

    public static void setSavedRequestor(String requestor) {
        savedRequestor = requestor;
    }

    /**
     * Maps the cached tab by upper-casing its name. For example, "iridiumexec" gives IRIDIUMEXEC.
     * An empty tab gives NONE, and a name with no matching constant is logged and also gives NONE.
     */
    public static DownloaderType getDownloaderType() {
        DownloaderType type = DownloaderType.NONE;
        String value = getTab();
        if (TextUtils.isEmpty(value)) {
            return type; // <-
        }
        try {
            type = DownloaderType.valueOf(value.toUpperCase(Locale.US));
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "fromTabToDownloaderType -- problem determining DownloaderType from 'tab' value", ex);
        }

        return type;
    }

    /**
     * The helper reports progress as a fraction. Exactly 1.0 means finished, which stops the
     * progress timer and posts IridiumGoReady.
     */
    private void handleIridiumProgressAmount() {
        try {
            if (1.0 == IridiumGOHelper.readProgressAmount()) {
                IridiumGOHelper.stopProgressTimer();
                BusHelper.post(new IridiumGoReady("handleIridiumProgressAmount", true));
            }
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in handleIridiumProgressAmount", ex);
        }
    }

    /**
     * Writes the setting, but updateTabFlags recomputes from the cached tab field, which only
     * setDownloadTab refreshes. The flags follow the new value once the Download_DownloaderTab
     * change is handled by handleDeviceSettings. setTabWeb behaves the same way.
     */
    public static void setTabNone() {
        SettingsManager.addSettingNative("Download_DownloaderTab", "none", TAG + ".setSMTabValueNone -- ");
        updateTabFlags();
    }

    /**
     * Side effect: while a reconnect wait is still running, this shows the Waiting status and
     * starts the wait timer before returning the stored time.
     */
    private long resolveDontReconnectBefore() {
        if (isWaitingForReconnect()) {
            setConnectionStatus(STATUSTEXT_WAITING);
            acquireWakeLock();
        }

        return dontReconnectBefore;
    }

    private void handleIridiumProgressMessage() {
        try {
            notifyPropertyChanged(PROPERTY_IRIDIUMGO_PROGRESSMESSAGE, IridiumGOHelper.readProgressMessage());
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in handleIridiumProgressMessage", ex);
        }
    }

    /**
     * Schedules the names on the background pool as a RebuildTask and returns at once. A rejected
     * post is only logged, so the caller gets no signal that the rebuild never ran.
     */
    private void rebuildDownloadNames(String[] keys, String requestor) {
        // rebuilds the download list in a thread pool task ...
        if (keys == null || keys.length == 0) {
            CLogger.logAtPriority(TAG, Log.ERROR, "rebuildDownloadNames -- empty/null rebuildNames!");
            return;
        }

        try {
            String rebuildRequestor = (requestor == null) ? BD_REBUILD_REQUESTOR : requestor;

            RebuildTask updater = new RebuildTask();
            updater.configure(keys, rebuildRequestor);

            if (!BackgroundThreadPool.post(updater)) {
                CLogger.logAtPriority(TAG, Log.ERROR, "rebuildDownloadNames -- failed to post rebuild runnable");
            }
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem posting rebuild: ", ex);
        }
    }

    public static void setTabWeb() {
        SettingsManager.addSettingNative("Download_DownloaderTab", "web", TAG + ".setSMTabValueWeb -- ");
        updateTabFlags();
    }

    /**
     * Used only while the GO settings are unverified. A non-empty message marks the GO busy and
     * resets its status to INVALID, which shows Not detected. The message is stored either way, so
     * an empty one clears the previous text.
     */
    private void handleVerifySettingsMessage() {
        try {
            if (!IridiumGOHelper.hasVerifiedSettings()) {
                String message = IridiumGOHelper.readVerifySettingsMessage();

                if (message != null && message.length() != 0) {
                    if (!isIridiumBusy()) {
                        setIridiumBusy(true);
                    }

                    clearIridiumStatus();
                }

                setVerifyMessage(message);
            }
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in handleVerifySettingsMessage", ex);
        }
    }

    private void loadGMDSSList() {
        synchronized (dataLock) {
            ArrayList<String> keys = new ArrayList<>(Arrays.asList("GMDSSRegion", "GMDSSGraphical"));
            gmdssItems = DownloadTypeRegistry.getDownloadType("GMDSSRegion").toJsonArray(keys);
        }
    }

    public static String getTab() {
        return tab;
    }

    private void loadHighResList() {
        synchronized (dataLock) {
            ArrayList<String> keys = new ArrayList<>(Arrays.asList("GRIBHighResolution"));
            highResItems = DownloadTypeRegistry.getDownloadType("GRIBHighResolution").toJsonArray(keys);
        }
    }

    private void setSatFiStatusText(String statusText) {
        String oldvalue = this.satFiStatusText;
        this.satFiStatusText = statusText;

        if (!Objects.equals(oldvalue, this.satFiStatusText)) {
            publishSatFiStatus(statusText);
        }
    }

    /**
     * Returns {"V": 2, "R": requests, "U": username, "UA": user agent}. When allDownloads is null,
     * R is built here: a pending DataManager sync entry first, then one prepared object for each
     * item that has a type and allows decompression. When allDownloads is given it is used as is,
     * and the sync entry is not included. Throws without a username or user agent.
     */
    private JSONObject buildEmailRequestJson(JSONArray allDownloads) {
        JSONArray results = new JSONArray();

        OffshoreSettingsManager.updateRoutingParamsTimestamp();

        // add any pending data manager sync to the email request ...
        DownloadSpecial.DataManagerConnection conn = DownloadSpecial.getInstance().createConnection();
        if (conn != null) {
            try {
                JSONObject syncRequest = conn.requestBody;

                if ((syncRequest != null) && (syncRequest.length() != 0)) {
                    JSONObject item = new JSONObject();
                    item.put("T", "DM");
                    item.put("content", syncRequest);
                    item.put("timestamp", DateUtils.unixNowUTC());
                    results.put(JsonUtils.copyJsonObject(item));
                }

                // 'set' holds descriptor/value pairs ...
                JSONArray setCmds = syncRequest.optJSONArray("set");
                int size = (setCmds == null) ? 0 : setCmds.length();

                int pos = 0;
                boolean update = false;

                while (pos < size) {
                    Object descriptor = setCmds.get(pos);
                    ++pos;

                    Object value = setCmds.get(pos);
                    ++pos;

                    if ((descriptor instanceof String) && "RoutingParameters".equals(descriptor)) {
                        update = (value instanceof JSONObject);
                        break;
                    }
                }

                if (!update) {
                    CLogger.logAtPriority(TAG, Log.VERBOSE, "getEmailRequestJSON -- no routing params update");
                }
            } catch (Exception ex) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getEmailRequestJSON -- problem creating DS sync request: ", ex);
            }
        }

        // if downloads is null, build the download request from the download items ...
        if (allDownloads == null) {
            int downloadCount = (downloadItems == null ? 0 : downloadItems.size());

            for (int idx = 0; idx < downloadCount; ++idx) {
                BaseDownloadItem downloadItem = downloadItems.get(idx);

                if (downloadItem == null) continue;

                String type = downloadItem.getDataType();

                if (TextUtils.isEmpty(type)) {
                    CLogger.logAtPriority(TAG, Log.ERROR, "getEmailRequestJSON -- item has no 'type'; skipping: " + downloadItem);
                } else if (downloadItem.isDecompressAllowed()) {
                    DownloadHandler dh = DownloadTypeRegistry.getDownloadType(type);

                    JSONObject subItem = null;

                    if (dh != null) {
                        try {
                            subItem = dh.prepareJson(downloadItem.getParams());
                        } catch (Exception ex) {
                            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getEmailRequestJSON -- problem: ", ex);
                            subItem = null;
                        }
                    }

                    if (subItem != null && subItem.length() != 0) {
                        results.put(JsonUtils.copyJsonObject(subItem));
                    }
                }
            }

            allDownloads = results;
        }

        String username = ServerCredentials.getInstance().getValidatedUsername();

        if (TextUtils.isEmpty(username)) {
            throw new BaseRuntimeException("getEmailRequestJSON -- username is required");
        }

        String userAgent;

        try {
            userAgent = PwSettings.getInstance().getUserAgent();
        } catch (Exception ex) {
            CLogger.errorWithThrowable(TAG, "getEmailRequestJSON -- couldn't get user agent in getEmailRequestJSON", ex);
            userAgent = null;
        }

        if (TextUtils.isEmpty(userAgent)) {
            throw new BaseRuntimeException("getEmailRequestJSON -- UserAgent is required");
        }

        JSONObject obj = null;

        try {
            obj = new JSONObject();
            obj.put("V", EMAIL_REQUEST_VERSION);
            obj.put("R", allDownloads);
            obj.put("U", username);
            obj.put("UA", userAgent);
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getEmailRequestJSON -- problem creating request object: ", ex);
        }

        return obj;
    }

    /**
     * The web tab means download on demand. The result is written to Map_DownloadOnDemand each
     * time the tab is re-read and whenever connect() runs on a device tab.
     */
    public static boolean updateOnDemandSetting() {
        boolean onDemand = isWebTab();
        OffshoreSettingsManager.getInstance();
        OffshoreSettingsManager.saveSetting("Map_DownloadOnDemand", onDemand);

        return onDemand;
    }

    /**
     * Checks the formatted key for every entry in modelsList. For example, the format
     * "Download_Offshore%s" with the name WIND looks for "Download_OffshoreWIND". Returns true at
     * the first hit.
     */
    private boolean listHasFormattedKey(ArrayList<String> list, String format, ArrayList<String> modelsList) {
        if (list == null) {
            return false;
        }

        for (String key : modelsList) {
            if (list.contains(String.format(Locale.US, format, key))) {
                return true;
            }
        }

        return false;
    }

    private void loadObservationsList() {
        synchronized (dataLock) {
            observationItems = new JSONArray();

            ArrayList<String> keys = new ArrayList<>(Arrays.asList("Observations"));
            observationItems = DownloadTypeRegistry.getDownloadType("Observations").toJsonArray(keys);
        }
    }

    /**
     * Resets the Iridium status, clears all lists, and caches the tab and its flags. A
     * RuntimeException is logged and rethrown, while a checked exception is only logged and leaves
     * initialized false, so the next construction tries again.
     */
    private void init() {
        if (!initialized) {
            try {
                setIridiumStatus(IGConnectionStatus.INVALID);
                setIridiumSignalStatus(SignalStatus.PENDING);

                clearDownloadState();

                setDownloadTab();

                setSavedRequestor(null);

                initialized = true;
                wasShutdown = false;
            } catch (RuntimeException ex) {
                CLogger.errorWithThrowable(TAG, "init() -- Runtime exception being rethrown", ex);
                throw ex;
            } catch (Exception ex) {
                CLogger.errorWithThrowable(TAG, "init() -- exception: ", ex);
            }
        }
    }

    private void loadOceanCurrentsList() {
        synchronized (dataLock) {
            ArrayList<String> keys = new ArrayList<>(Arrays.asList("GRIBCurrents"));
            currentsItems = DownloadTypeRegistry.getDownloadType("GRIBCurrents").toJsonArray(keys);
        }
    }

    private void setXGateStatusText(String statusText) {
        String oldvalue = this.xgateStatusText;
        this.xgateStatusText = statusText;

        if (!Objects.equals(oldvalue, this.xgateStatusText)) {
            publishXGateStatus(statusText);
        }
    }

    /**
     * The interface type picks which of the three text fields answers. With no active interface
     * the result is null, and setConnectionStatus compares that null against the Waiting text.
     */
    private String getCurrentStatusText() {
        GMN gmn = getActiveGmn();

        if (gmn instanceof GMN.OptimizerInterface) {
            return getOptimizerStatusText();
        }

        if (gmn instanceof GMN.SatFiInterface) {
            return getSatFiStatusText();
        }

        if (gmn instanceof GMN.XGateInterface) {
            return getXGateStatusText();
        }

        return null;
    }

    public static boolean hasIridiumPlan() {
        return SettingsManager.getSettingAsBooleanWithConversion("IridiumGO_HasPlan");
    }

    private void loadOffshoreList() {
        synchronized (dataLock) {
            offshoreItems = new JSONArray();

            ArrayList<String> keys = new ArrayList<>(Arrays.asList("GRIBOffshore"));
            offshoreItems = DownloadTypeRegistry.getDownloadType("GRIBOffshore").toJsonArray(keys);
        }
    }

    /**
     * True when the IridiumGO_HasPlan setting is absent or holds JSONObject.NULL. Any other value,
     * including a JSONObject, gives false, and so does an exception while reading.
     */
    public static boolean isIridiumGoHasPlanNull() {
        boolean result = false;

        try {
            Object tempObj = OffshoreSettingsManager.getSettingSafely("IridiumGO_HasPlan");

            if (tempObj != null) {
                if (!(tempObj instanceof JSONObject) && JSONObject.NULL != tempObj) {
                    return result; // <-
                }

                if (JSONObject.NULL != tempObj) {
                    return result; // <-
                }
            }

            result = true;
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "iridiumGOHasPlanIsNull -- " + "problem: ", ex);
        }

        return result;
    }

    private void loadSatImageList() {
        synchronized (dataLock) {
            ArrayList<String> keys = new ArrayList<>(Arrays.asList("SatImageRegion"));
            satImageItems = DownloadTypeRegistry.getDownloadType("SatImageRegion").toJsonArray(keys);
        }
    }

    /**
     * Recognised tab values are web, iridium, iridiumexec, optimizer, satfi, satellite and email.
     * Any other value, including null, leaves noTab as the only true flag.
     */
    private static void updateTabFlags() {
        String whichTab = getTab();
        webTab = "web".equals(whichTab);
        iridiumGoTab = "iridium".equals(whichTab);
        iridiumExecTab = "iridiumexec".equals(whichTab);
        optimizerTab = "optimizer".equals(whichTab);
        satFiTab = "satfi".equals(whichTab);
        optimizerOrSatFiTab = optimizerTab || satFiTab;
        satelliteTab = "satellite".equals(whichTab);
        emailTab = "email".equals(whichTab);
        noTab = (
                !webTab &&
                        !iridiumGoTab &&
                        !iridiumExecTab &&
                        !optimizerOrSatFiTab &&
                        !satelliteTab &&
                        !emailTab
        );
    }

    private long getGmnLastPoll() {
        return gmnLastPoll;
    }

    private void loadWeatherRoutingList() {
        synchronized (dataLock) {
            weatherRoutingItems = new JSONArray();

            ArrayList<String> keys = new ArrayList<>(Arrays.asList("WeatherRouting"));
            weatherRoutingItems = DownloadTypeRegistry.getDownloadType("WeatherRouting").toJsonArray(keys);
        }
    }

    /**
     * Must run on the main thread and throws IllegalStateException otherwise;
     * updateTotalDownloadSize takes care of this. Offshore size is low-res plus high-res.
     * Observations count only when enabled, and the GPS, YB and AIS parts only when each is
     * enabled. Example: offshore 150, ocean 20, routing 10, GMDSS 5, imagery 0, only GPS enabled
     * at 3, observations disabled, gives a total of 188.
     */
    private void recalculateTotals() {
        String svcName = TAG + ".recalculateTotals -- ";

        if (!AppUtils.isOnMainThread()) {
            throw new IllegalStateException("Not on GUI Thread. Exiting");
        }

        // size each of the categories ...
        synchronized (dataLock) {
            previousTotalSize = getTotalDownloadSize();

            try {
                long sofSize = SettingsManager.getSettingAsLong("Download_GRIBLowResolutionSize") +
                        SettingsManager.getSettingAsLong("Download_GRIBHighResolutionSize");
                long observationsSize = SettingsManager.getSettingAsLong("Download_ObservationsSize");
                long oceanSize = SettingsManager.getSettingAsLong("Download_OceanDataSize");
                SettingsManager.getSettingAsLong("Download_WeatherRoutingSize");
                long gmdssSize = SettingsManager.getSettingAsLong("Download_GMDSSForecastsSize") +
                        SettingsManager.getSettingAsLong("Download_GMDSSGraphicalSize");
                long imagerySize = SettingsManager.getSettingAsLong("Download_SatelliteImagerySize");
                long gpsSize = SettingsManager.getSettingAsLong("Download_GPSTrackingSize");
                long aisSize = SettingsManager.getSettingAsLong("Download_AISDataSize");
                long ybSize = SettingsManager.getSettingAsLong("Download_YBTrackingSize");
                long weatherRoutingSize = SettingsManager.getSettingAsLong("Download_WeatherRoutingSize");

                long dataManagerSize = 0L;
                if (isGpsTrackingEnabled()) {
                    dataManagerSize += gpsSize;
                }
                if (isYbTrackingEnabled()) {
                    dataManagerSize += ybSize;
                }
                if (isAisDataEnabled()) {
                    dataManagerSize += aisSize;
                }

                long totalSize = (isObservationsEnabled() ? observationsSize : 0L) + sofSize + oceanSize
                        + weatherRoutingSize + gmdssSize + imagerySize + dataManagerSize;

                // The notifier tag makes doUpdatedSettings skip these keys, so writing the totals
                // does not start another rebuild.
                SettingsManager.addSettingWithNotifier("Download_GRIBOffshoreSize", sofSize, "recalculateTotals", BASEDOWNLOADER_NOTIFIER);
                SettingsManager.addSettingWithNotifier("Download_TotalSize", totalSize, "recalculateTotals", BASEDOWNLOADER_NOTIFIER);

                long tempTotalSize = getTotalDownloadSize();
                if (tempTotalSize != previousTotalSize) {
                    CLogger.logAtPriority(REBUILD_TAG, Log.ERROR, svcName + "Size updated: " + previousTotalSize + " -> " + tempTotalSize);
                }

                SettingsManager.addSettingWithNotifier("Download_TotalSizeFormatted", DownloadFormatter.formatValueAs(tempTotalSize, "size"), "recalculateTotals", BASEDOWNLOADER_NOTIFIER);
            } catch (Exception ex) {
                CLogger.unconditionalInfoWithThrowable(TAG, svcName + "problem: ", ex);
            }
        }
    }

    /**
     * Shuts down the thread pools before clearing state, so no queued rebuild runs against the
     * cleared lists. Setting instance to null together with wasShutdown makes getInstance return
     * null until startup.
     */
    public static synchronized void shutdown() {
        if (initialized) {
            setRebuildAllowed(false);

            // get rid of thread pools ...
            BackgroundThreadPool.shutdown();
            BZipThreadPool.shutdown();

            clearDownloadState();

            initialized = false;
            wasShutdown = true;

            instance = null;

            GmnHelper.shutdownAll();
        }
    }

    private boolean isStatusUpdated() {
        return statusUpdated;
    }

    /**
     * Posts BaseDownloaderDownloadsRebuilt so listeners can redraw. A requestor mismatch is only
     * logged; the event is still posted with the requestor that finished.
     */
    private void signalRebuildComplete(String requestor) {
        String prefix = TAG + ".signalRebuildComplete -- ";

        CLogger.logAtPriority(TAG, Log.INFO, prefix + getDownloadCount() + " download(s) in list");

        String savedRequestor = getSavedRequestor();
        if (!requestor.equals(savedRequestor)) {
            CLogger.logAtPriority(TAG, Log.ERROR, prefix + "*** WARNING: savedRequestor(" + savedRequestor + ") different from requestor(" + requestor + ")!");
        }

        // signal rebuild complete, so page updates ...
        BaseDownloaderDownloadsRebuilt msg = new BaseDownloaderDownloadsRebuilt(requestor);
        CLogger.logAtPriority(TAG, Log.VERBOSE, prefix + " -- posted BaseDownloaderDownloadsRebuilt event: " + msg);
        BusHelper.post(msg);
    }

    /**
     * A new main-looper Handler is created on every call and none is kept.
     */
    private Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * Example: 12.7 remaining minutes is floored to 12 and shown as "12 mins". A missing setting
     * reads as -1 and gives "--". getIridiumUsedText formats in the same way.
     */
    public static String getIridiumRemainingText() {
        double remainingMinutes = SettingsManager.getSettingAsDoubleOrDefault("IridiumGO_RemainingMinutes", USAGEPLAN_MISSING_NUMBER);

        if (remainingMinutes >= 0.0) {
            double minutes = Math.floor(remainingMinutes);
            String minutesStr = new DecimalFormat(DF_MINUTE_FORMAT).format(minutes);
            return String.format(Locale.US, "%s mins", minutesStr);
        }

        return USAGEPLAN_MISSING_STRING;
    }

    public static String getIridiumUsedText() {
        double usedMinutes = SettingsManager.getSettingAsDoubleOrDefault("IridiumGO_UsedMinutes", USAGEPLAN_MISSING_NUMBER);

        if (usedMinutes >= 0.0) {
            double minutes = Math.floor(usedMinutes);
            String minutesStr = new DecimalFormat(DF_MINUTE_FORMAT).format(minutes);
            return String.format(Locale.US, "%s mins", minutesStr);
        }

        return USAGEPLAN_MISSING_STRING;
    }

    private long getIridiumExecBaseline() {
        return iridiumExecBaseline;
    }

    /**
     * "tab" maps to TAB, which disconnectTab reads as "whatever tab is selected now". Unlike
     * setDownloaderType, this is case-sensitive, and unknown names such as "email" give NONE.
     */
    private static DownloaderType toDownloaderType(String type) {
        if (type == null) {
            return DownloaderType.NONE;
        }

        if ("tab".equals(type)) {
            return DownloaderType.TAB;
        }

        switch (type) {
            case "satellite":
                return DownloaderType.SATELLITE;
            case "iridiumexec":
                return DownloaderType.IRIDIUMEXEC;
            case "web":
                return DownloaderType.WEB;
            case "satfi":
                return DownloaderType.SATFI;
            case "optimizer":
                return DownloaderType.OPTIMIZER;
            case "iridium":
                return DownloaderType.IRIDIUM;
            default:
                return DownloaderType.NONE;
        }
    }

    /**
     * Starts the wait timer only when none is held, so repeated waits during one reconnect delay
     * do not restart it.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            wakeLock = WaitTimerManager.getInstance();
            WaitTimerManager.startWaitTimer(dontReconnectBefore);
        }
    }

    /**
     * For Optimizer and SatFi it checks whether the cached status ranks above NOT_CONNECTED. On
     * the GO tab only a transition counts, and on the Exec tab the helper's live status is used.
     * Any other tab reports true.
     */
    private boolean isGmnActiveAndConnected() {
        GMN gmn = getActiveGmn();

        if (gmn != null) {
            return getGmnStatus().code > DiallerStatus.NOT_CONNECTED.code;
        }

        if (isIridiumGoTab()) {
            IGConnectionStatus currentStatus = getIridiumStatus();
            return isIridiumTransitional() || currentStatus.isTransitional();
        }

        if (isIridiumExecTab()) {
            return IridiumExecHelper.getConnectionStatus().code > DiallerStatus.NOT_CONNECTED.code;
        }

        return true;
    }

    /**
     * Resets the error list for a new round, then has DownloadSpecial stop polling and
     * synchronise. The hasPendingItems result is not used.
     */
    private void startDownloads() {
        String prefix = TAG + ".startingDownloads -- ";

        if (errorMessages == null) {
            CLogger.logAtPriority(TAG, Log.VERBOSE, prefix + "allocating mErrorMessages...");
            errorMessages = new ArrayList<>();
        }

        errorMessages.clear();

        try {
            hasPendingItems();

            DownloadSpecial ds = DownloadSpecial.getInstance();
            if (ds != null) {
                ds.stopPolling(prefix);
                ds.synchronise(prefix);
            }
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefix + "problem with DownloadSpecial: ", ex);
        }
    }

    private long getIridiumBaseline() {
        return iridiumBaseline;
    }

    public static boolean isEmailTab() {
        return emailTab;
    }

    /**
     * Order matters: the tab is cached first, then the flags are derived from it, then the
     * downloader type. The finally block refreshes the on-demand setting even when reading the tab
     * fails.
     */
    public static void setDownloadTab() {
        try {
            tab = readDownloaderTab();
            updateTabFlags();
            setDownloaderType(getTab());
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "setDownloadTab -- problem ", ex);
        } finally {
            updateOnDemandSetting();
        }
    }

    /**
     * After a shutdown getInstance returns null, so the shutdown flag is cleared and creation is
     * retried once. Throws when there is still no instance.
     */
    public static synchronized void startup() throws BaseRuntimeException {
        String prefix = TAG + ".startup() -- ";

        BaseDownloader downloader = getInstance();

        CLogger.logAtPriority(TAG, Log.ERROR, prefix + "Starting...");

        if ((downloader == null) && wasShutdown) {
            CLogger.logAtPriority(TAG, Log.WARN, "we haven been shutdown once, at least...");
            wasShutdown = false;
            downloader = getInstance();
        }

        if (downloader == null) {
            throw new BaseRuntimeException(prefix + "FAILED!");
        }

        CLogger.logAtPriority(TAG, Log.ERROR, prefix + "Starting... Done");
    }

    public static boolean isWebOrSatelliteTab() {
        return isWebTab() || isSatelliteTab();
    }

    /**
     * A null tab maps through NONE's name. A value with no matching constant falls back to TAB.
     * Only a real change of type resets the shared HTTP client, and that reset runs on the shared
     * executor rather than on the caller's thread.
     */
    public static void setDownloaderType(String whichTab) {
        String value = (whichTab == null) ? DownloaderType.NONE.toString() : whichTab;

        DownloaderType type;

        try {
            type = DownloaderType.valueOf(value.toUpperCase(Locale.US));
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "setDownloaderType -- problem determining DownloaderType from 'tab' value", ex);
            type = null;
        }

        if (null == type) {
            type = DownloaderType.TAB;
        }

        boolean changed = downloaderType != type;
        downloaderType = type;
        if (changed) {
            // reset the socket factory, so a network change takes effect ...
            SharedExecutor.execute(new Runnable() {
                private static final String TAG = "R-clearSocketFactory";

                @Override
                public void run() {
                    try {
                        HttpClientRequestFactory.resetHttpClient();
                    } catch (Exception ex) {
                        CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "setDownloaderType -- problem clearing factory: ", ex);
                    }
                }
            });
        }
    }

    /**
     * Sends the text to the active interface's status field. With no active interface the text is
     * dropped.
     */
    private void setGmnStatusText(String msg) {
        GMN gmn = getActiveGmn();

        if (gmn instanceof GMN.OptimizerInterface) {
            setOptimizerStatusText(msg);
        } else if (gmn instanceof GMN.SatFiInterface) {
            setSatFiStatusText(msg);
        } else if (gmn instanceof GMN.XGateInterface) {
            setXGateStatusText(msg);
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            WaitTimerManager.stopWaitTimer();
            wakeLock = null;
        }
    }

    public static boolean isOptimizerOrSatFiTab() {
        return optimizerOrSatFiTab;
    }

    private void setGmnLastPoll(long lastPoll) {
        gmnLastPoll = lastPoll;
    }

    public boolean isIridiumBusy() {
        return iridiumBusy;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    private void setGmnStatus(DiallerStatus status) {
        updateGmnStatus(status, false);
    }

    /**
     * Merges the category arrays in a fixed order: GMDSS, data manager, AIS, routing, offshore,
     * observations, high resolution, currents, then satellite images. A failure leaves the merged
     * list null, so the download count becomes 0.
     */
    private void updateDownloadList() {
        synchronized (downloadListLock) {
            try {
                combinedDownloads = JsonUtils.concatArrays(gmdssItems, dataManagerItems, aisItems, weatherRoutingItems, offshoreItems, observationItems, highResItems, currentsItems, satImageItems);
            } catch (Exception ex) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "updateDownloadList -- problem: ", ex);
                combinedDownloads = null;
            }
        }
    }

    private long getIridiumLastPoll() {
        return iridiumLastPoll;
    }

    public static boolean isIridiumOrExecTab() {
        return isIridiumGoTab() || isIridiumExecTab();
    }

    /**
     * Records the status and the time it was reported. It returns early only when the status is
     * unchanged, the last report is under 30 seconds old and force is false. NOT_DETECTED shows
     * the detecting text on the first report after a reset and the failed text afterwards.
     * NOT_CONNECTED shows the device-found text and posts GMNDeviceReady. Any other status shows
     * its own name with the first letter capitalised.
     */
    private void updateGmnStatus(DiallerStatus status, boolean force) {
        DiallerStatus previous = this.gmnStatus;
        boolean firstUpdate = false;
        boolean changed = previous != status || force;
        long now = DateUtils.nowUnixSeconds();
        boolean timedUpdate = now - GMN_TIMED_UPDATE_PERIOD > this.gmnStatusTime;

        if (!changed && !timedUpdate && !force) {
            return;
        }

        this.gmnStatus = status;
        if (0L == this.gmnStatusTime) {
            firstUpdate = true;
        }
        this.gmnStatusTime = now;

        GMN gmn = getActiveGmn();
        String gmnName = (gmn == null) ? "-null-" : gmn.toString();
        CLogger.logAtPriority(TAG, Log.INFO, "setGMNStatus -- status update: " + this.gmnStatus + " for: " + gmnName);

        if (DiallerStatus.NOT_DETECTED == status) {
            if (firstUpdate) {
                setGmnStatusText(DETECTING_DEVICE);
            } else {
                setGmnStatusText(DETECTING_DEVICE_FAILED);
            }
            notifyPropertyChanged(PROPERTY_GMN_STATUS_NOTDETECTED);
            return;
        }

        String deviceType = "";
        if (DiallerStatus.NOT_CONNECTED == status) {
            String readyText = " found; No satellite connection";
            if (isOptimizerTab()) {
                readyText = "Optimizer" + " found; No satellite connection";
            } else if (isSatFiTab()) {
                readyText = "Globalstar" + " found; No satellite connection";
            }
            setGmnStatusText(readyText);
            notifyPropertyChanged(PROPERTY_GMN_STATUS_DISCONNECTED);

            boolean optimizer = isOptimizerTab();
            boolean satFi = isSatFiTab();
            if (optimizer) {
                deviceType = "optimizer";
            } else if (satFi) {
                deviceType = "satfi";
            }
            BusHelper.post(new GMNDeviceReady("setGMNStatus", true, deviceType));
            return;
        }

        setGmnStatusText(StringUtils.capitalizeWord(status != null ? status.toString() : deviceType));
    }

    /**
     * Called at the end of each poll, under downloadListLock, as a step sequence. Each step
     * catches its own exceptions, so a failure is logged and the later steps still run. The
     * exceptions are leaving after the not-connected branch, after a network error, and while
     * DownloadSpecial still has downloads, which leaves pending items waiting.
     */
    private void updateDownloads() {
        synchronized (downloadListLock) {
            try {
                int count = (downloadItems == null) ? 0 : downloadItems.size();
                boolean ok;

                // Step 1 -- checking error messages
                ok = false;
                try {
                    for (int i = 0; i < count; ++i) {
                        DownloadTask download = downloadItems.get(i);
                        if (download != null) {
                            String errorMessage = download.getErrorMessage();
                            if (errorMessage != null) {
                                ArrayList<String> messages = errorMessages;
                                if (messages != null && !messages.contains(errorMessage)) {
                                    errorMessages.add(errorMessage);
                                }
                            }
                        }
                    }
                    ok = true;
                } catch (Exception ex) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "updateDownloads -- problem doing: " + "Step 1 -- checking error messages", ex);
                } finally {
                    if (!ok) {
                        CLogger.logAtPriority(TAG, Log.VERBOSE, "updateDownloads -- " + "Step 1 -- checking error messages" + " >> " + false);
                    }
                }

                // Step 2 -- if pending, connect (and exit)
                boolean handled;
                try {
                    // The default true only survives on the email tab, where isConnected sets no
                    // value, so that tab is always treated as connected here.
                    if (!isConnected(true)) {
                        boolean hasPending = false;
                        for (int i = 0; i < count; ++i) {
                            DownloadTask download = downloadItems.get(i);
                            if (download != null) {
                                if (download.isActive2()) {
                                    CLogger.logAtPriority(TAG, Log.DEBUG, "updateDownloads -- Not connected to network, deactivating download: " + download.getUrlOverride());
                                    download.setActive(false);
                                }
                                if (download.isPending()) {
                                    hasPending = true;
                                }
                            }
                        }

                        // Pending work makes the tab dial, unless the session has used its time.
                        // In that case each pending item is withdrawn, hidden and marked with an
                        // error message instead.
                        if (hasPending) {
                            if (!iridiumTimeLimitReached()) {
                                CLogger.logAtPriority(TAG, Log.DEBUG, "updateDownloads -- Has pending downloads, connecting to network.");
                                connect();
                            } else {
                                CLogger.logAtPriority(TAG, Log.DEBUG, "updateDownloads -- Has pending downloads, but time limit reached.");
                                for (int i = 0; i < count; ++i) {
                                    DownloadTask download = downloadItems.get(i);
                                    if (download != null && download.isPending()) {
                                        CLogger.logAtPriority(TAG, Log.DEBUG, "updateDownloads -- Failed pending download: " + download.getUrlOverride());
                                        download.setRequested(false);
                                        download.setVisible(false);
                                        download.setErrorMessage("Four hour limit reached.");
                                    }
                                }
                            }
                        }

                        updateInterface();
                        handled = true;
                    } else {
                        handled = false;
                    }
                    ok = true;
                } catch (Exception ex) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "updateDownloads -- problem doing: " + "Step 2 -- if pending, connect (and exit)", ex);
                    handled = false;
                    ok = false;
                }

                if (!ok) {
                    CLogger.logAtPriority(TAG, Log.VERBOSE, "updateDownloads -- Step 2 -- if pending, connect (and exit) >> " + ok);
                }

                if (handled) {
                    return; // <-
                }

                // Step 3 -- connected; checking for network errors
                boolean networkError;
                try {
                    boolean found = false;
                    for (int i = 0; i < count; ++i) {
                        DownloadTask download = downloadItems.get(i);
                        if (DownloadState.CONNECTION_FAILED == download.getDownloadState()) {
                            CLogger.logAtPriority(TAG, Log.DEBUG, "updateDownloads -- Network error detected for: " + download.getUrlOverride());
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        deactivateDownloadsAndDisconnect("network error");
                        networkError = true;
                    } else {
                        networkError = false;
                    }
                    ok = true;
                } catch (Exception ex) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "updateDownloads -- problem doing: " + "Step 3 -- connected; checking for network errors ", ex);
                    networkError = false;
                    ok = false;
                }

                if (!ok) {
                    CLogger.logAtPriority(TAG, Log.VERBOSE, "updateDownloads -- Step 3 -- connected; checking for network errors  >> " + ok);
                }

                if (networkError) {
                    return; // <-
                }

                // Step 4 -- connected; count active and pending downloads
                int activeCount = 0;
                int pendingCount = 0;
                ok = false;
                try {
                    for (int i = 0; i < count; ++i) {
                        DownloadTask download = downloadItems.get(i);
                        if (download != null) {
                            if (download.isActive2()) {
                                activeCount++;
                            }
                            if (download.isPending()) {
                                pendingCount++;
                            }
                        }
                    }
                    ok = true;
                } catch (Exception ex) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "updateDownloads -- problem doing: " + "Step 4 -- connected; count active and pending downloads", ex);
                } finally {
                    if (!ok) {
                        CLogger.logAtPriority(TAG, Log.VERBOSE, "updateDownloads -- " + "Step 4 -- connected; count active and pending downloads" + " >> " + false);
                    }
                }

                // Step 5 -- connected; start pending downloads
                ok = false;
                try {
                    // downloadsStarted keeps startDownloads from running again on every poll while
                    // items are waiting. Step 7 clears it once nothing is active.
                    if (activeCount == 0 && pendingCount > 0 && !isDownloadsStarted()) {
                        setDownloadsStarted(true);
                        CLogger.logAtPriority(TAG, Log.DEBUG, "updateDownloads -- Has pending downloads, but none active. Starting downloads.");
                        startDownloads();
                    }
                    ok = true;
                } catch (Exception ex) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "updateDownloads -- problem doing: " + "Step 5 -- connected; start pending downloads", ex);
                } finally {
                    if (!ok) {
                        CLogger.logAtPriority(TAG, Log.VERBOSE, "updateDownloads -- " + "Step 5 -- connected; start pending downloads" + " >> " + false);
                    }
                }

                // While DownloadSpecial is still busy, pending items are not activated and the
                // disconnect check is skipped for this pass.
                if (DownloadSpecial.getInstance().hasDownloads()) {
                    return; // <-
                }

                // Step 6 -- connected; activate downloads
                ok = false;
                try {
                    for (int i = 0; i < count; ++i) {
                        DownloadTask download = downloadItems.get(i);
                        if (download != null && download.isPending()) {
                            CLogger.logAtPriority(TAG, Log.DEBUG, "updateDownloads -- Activating pending download: " + download.getUrlOverride());
                            download.setActive(true);
                            activeCount++;
                        }
                    }
                    ok = true;
                } catch (Exception ex) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "updateDownloads -- problem doing: " + "Step 6 -- connected; activate downloads", ex);
                } finally {
                    if (!ok) {
                        CLogger.logAtPriority(TAG, Log.VERBOSE, "updateDownloads -- " + "Step 6 -- connected; activate downloads" + " >> " + false);
                    }
                }

                // Step 7 -- disconnecting (if not connected or checking ICCID)
                ok = false;
                // activeCount includes the items just activated in Step 6, so a round that started
                // downloads is not disconnected straight away. The ICCID check also holds the line
                // open.
                try {
                    boolean checkingIccid = SettingsManager.getSettingAsBooleanWithConversion("IridiumGO_CheckingICCID");
                    if (activeCount == 0 && !checkingIccid) {
                        if (isDownloadsStarted()) {
                            setDownloadsStarted(false);
                            CLogger.logAtPriority(TAG, Log.DEBUG, "updateDownloads -- No active downloads. Stopping downloads.");
                            stopDownloads();
                            slowDisconnect("updateDownloads");
                        }
                        updateInterface();
                    }
                    ok = true;
                } catch (Exception ex) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "updateDownloads -- problem doing: " + "Step 7 -- disconnecting (if not connected or checking ICCID)", ex);
                } finally {
                    if (!ok) {
                        CLogger.logAtPriority(TAG, Log.VERBOSE, "updateDownloads -- " + "Step 7 -- disconnecting (if not connected or checking ICCID)" + " >> " + false);
                    }
                }
            } catch (Exception ex) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "updateDownloads -- problem: ", ex);
            }
        }
    }

    public static String getIridiumPlanText() {
        String plan = SettingsManager.getSettingAsStringOrDefault("IridiumGO_Plan", USAGEPLAN_MISSING_STRING);
        return StringUtils.cleanText(String.format(Locale.US, "%s", plan));
    }

    public static boolean isIridiumExecTab() {
        return iridiumExecTab;
    }

    private void setStatusUpdated(boolean statusUpdated) {
        this.statusUpdated = statusUpdated;
    }

    /**
     * Maps a GO status reading to display text. INVALID shows Not detected. UNKNOWN picks text by
     * signal strength: 0 gives No signal, 1 to 3 give Waiting for signal strength, 4 or more gives
     * Ready to connect. Any other status shows the device's own text through the finally block,
     * which runs even after an exception. An INVALID strength keeps the previous strength.
     */
    private void updateStatus(IGConnectionStatus status, String statusText, IGSignalStrength strength) {
        boolean handled = false;

        try {
            setIridiumStatus(status);

            if (IGSignalStrength.INVALID != strength) {
                setGmnSignalStrength(strength.value);
            }

            IGConnectionStatus currentStatus = getIridiumStatus();

            if (currentStatus == IGConnectionStatus.INVALID) {
                setStatusMessage(STATUSTEXT_NOTDETECTED);
                handled = true;
            } else {
                setIridiumBusy(false);
            }

            if (currentStatus == IGConnectionStatus.UNKNOWN) {
                int currentStrength = getGmnSignalStrength();
                if (currentStrength == 0) {
                    setStatusMessage(STATUSTEXT_NOSIGNAL);
                } else if (currentStrength < 4) {
                    setStatusMessage(STATUSTEXT_WAITFORSTRENGTH);
                } else {
                    setStatusMessage(STATUSTEXT_READYTOCONNECT);
                }
                handled = true;
            }

            if (getTransitionEnd() != 0L) {
                TransitionType type = getTransition();

                // A connect transition ends once the status leaves UNKNOWN. A disconnect
                // transition ends once the status is neither CONNECTED nor TERMINATING.
                if (type == TransitionType.CONNECTING && currentStatus != IGConnectionStatus.UNKNOWN) {
                    setTransitionWithEnd(TransitionType.NONE, 0L);
                }

                if (type == TransitionType.DISCONNECTING && currentStatus != IGConnectionStatus.CONNECTED
                        && currentStatus != IGConnectionStatus.TERMINATING) {
                    setTransitionWithEnd(TransitionType.NONE, 0L);
                }
            }
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in updateStatus; failed updating state", ex);
        } finally {
            if (!handled) {
                setStatusMessage(statusText);
            }
        }

        updateInterface();
    }

    public static String getIridiumSimStatusText() {
        String simStatus = SettingsManager.getSettingAsStringOrDefault("IridiumGO_SimStatus", USAGEPLAN_MISSING_STRING);
        return StringUtils.cleanText(String.format(Locale.US, "%s", simStatus));
    }

    public static boolean isIridiumGoTab() {
        return iridiumGoTab;
    }

    private void setDownloadsStarted(boolean started) {
        downloadsStarted = started;
    }

    private void clearIridiumStatus() {
        updateStatus(IGConnectionStatus.INVALID, "", IGSignalStrength.INVALID);
    }

    /**
     * Adds the token as one more member of the JSON object. This needs the object's closing brace
     * to be the last byte, as the escaped JSONObject text provides. Writing restarts on that last
     * byte, so the brace is overwritten and the new member closes the object again. A separator
     * byte is written only when the object already has members (longer than "{}"). flip limits the
     * result to the bytes actually written. Returns null when the token or the JSON is empty.
     */
    private ByteBuffer addTokenGivingByteBuffer(String emailRequestJSON, String userPassword) {
        String svcName = "addTokenGivingByteBuffer -- ";

        if (emailRequestJSON == null) {
            throw new IllegalArgumentException(svcName + "emailRequestJSON cannot be null");
        }

        if (emailRequestJSON.equals("{}")) {
            CLogger.warn(TAG, svcName + "emailRequestJSON == '{}' << Your testing this right?");
        }

        ByteBuffer tokenData;

        try {
            tokenData = ServerCredentials.getInstance().getToken(userPassword);
        } catch (Exception ex) {
            CLogger.errorWithThrowable(TAG, svcName + "unable to compute tokenData", ex);
            tokenData = null;
        }

        BufferUtils.rewind(tokenData);

        if (!BufferUtils.hasRemaining(tokenData)) {
            CLogger.error(TAG, svcName + "failed to generate token. Exiting...");
            return null;
        }

        byte[] passBytes = BufferUtils.toByteArray(tokenData);
        int passLen = passBytes.length;

        ByteBuffer jsonBB = BufferUtils.toByteBuffer(emailRequestJSON);
        BufferUtils.rewind(jsonBB);

        if (!BufferUtils.hasRemaining(jsonBB)) {
            CLogger.error(TAG, svcName + "failed to generate email content. Exiting...");
            return null;
        }

        byte[] jsonBytes = BufferUtils.toByteArray(jsonBB);
        int jsonLen = jsonBytes.length;

        boolean appendComma = (2 < jsonLen);

        // The capacity allows for the JSON, the token and the fixed bytes of the member. The count
        // is one higher when the separator is needed.
        ByteBuffer mixedBB = ByteBuffer.allocateDirect(jsonLen + passLen + (appendComma ? 7 : 6));
        mixedBB.order(ByteOrder.LITTLE_ENDIAN);
        mixedBB.put(jsonBytes);
        ((Buffer) mixedBB).position(jsonLen - 1);

        // replace final curly brace with '"T":"<token>"}'
        if (appendComma) {
            mixedBB.put((byte) 0x2C);
        }
        mixedBB.put((byte) 0x22);
        mixedBB.put((byte) 0x54);
        mixedBB.put((byte) 0x22);
        mixedBB.put((byte) 0x3A);
        mixedBB.put((byte) 0x22);
        mixedBB.put(passBytes);
        mixedBB.put((byte) 0x22);
        mixedBB.put((byte) 0x7D);

        ((Buffer) mixedBB).flip();

        return mixedBB;
    }

    public static boolean isOptimizerTab() {
        return optimizerTab;
    }

    private void setIridiumExecBaseline(long execBaseline) {
        iridiumExecBaseline = execBaseline;
    }

    public static boolean isAdvAdjustmentsEnabled() {
        String svcName = TAG + ".advAdjustmentsEnabled -- ";

        boolean enabled;

        try {
            enabled = SettingsManager.getSettingAsBoolean("Routing_AdvancedAdjustmentsEnabled");
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, svcName + "problem getting key: Routing_AdvancedAdjustmentsEnabled", ex);
            enabled = false;
        }

        return enabled;
    }

    public static boolean isSatFiTab() {
        return satFiTab;
    }

    /**
     * Maps changed data keys to category rebuilds after removing any "^notifier" suffix.
     * OffshoreGribBounds queues both the offshore and the observations lists, SelectedGribs the
     * high-resolution list, RouteWaypoints both routing and AIS, and keys with the upload prefix
     * the data manager list. The size update is always added last.
     */
    private void updatedData(ArrayList<String> keys) {
        int numKeys = (keys == null) ? 0 : keys.size();

        if (numKeys == 0) {
            return; // <-
        }

        CLogger.infoWithTag(TAG, "updatedData -- " + "Starting...");

        // strip any '^'-suffixed notifier from each key ...
        ArrayList<String> condensedKeys = new ArrayList<>();

        for (int i = 0; i < numKeys; ++i) {
            String key = keys.get(i);

            int sep = key.indexOf("^");
            if (-1 != sep) {
                key = key.substring(0, sep);
            }

            condensedKeys.add(key);
        }

        boolean seaRequested = condensedKeys.contains("OffshoreGribBounds");
        boolean observationsRequested = condensedKeys.contains("OffshoreGribBounds");
        boolean highResRequested = condensedKeys.contains("SelectedGribs");
        boolean currentsRequested = condensedKeys.contains("SelectedCurrentsGribs");
        boolean routingRequested = condensedKeys.contains("RouteWaypoints");
        boolean gmdssRequested = condensedKeys.contains("SelectedGMDSSRegions");
        boolean imageryRequested = condensedKeys.contains("SelectedSatImageRegions");
        boolean dataRequested = containsBadgeItems(condensedKeys);
        boolean aisRequested = condensedKeys.contains("RouteWaypoints");

        ArrayList<String> requests = new ArrayList<>();

        if (seaRequested) {
            requests.add("rebuildOffshoreList()");
        }

        if (observationsRequested) {
            requests.add("rebuildObservationsList()");
        }

        if (highResRequested) {
            requests.add("rebuildHighResolutionList()");
        }

        if (currentsRequested) {
            requests.add("rebuildOceanDataList()");
        }

        if (routingRequested) {
            requests.add("rebuildWeatherRoutingList()");
        }

        if (gmdssRequested) {
            requests.add("rebuildGMDSSList()");
        }

        if (imageryRequested) {
            requests.add("rebuildSatImageList()");
        }

        if (dataRequested) {
            requests.add("rebuildDataManagerList()");
        }

        if (aisRequested) {
            requests.add("rebuildAISDataList()");
        }

        if (requests.size() > 0) {
            // final step - always rebuild size ...
            pauseSMAndRebuild(requests, "updateTotalDownloadSize()");
        } else {
            CLogger.logAtPriority(TAG, Log.ERROR, "updatedData -- nothing to rebuild!? Keys: " + keys.toString());
        }

        CLogger.infoWithTag(TAG, "updatedData -- " + "Done.");
    }

    public static boolean isAisDataEnabled() {
        String svcName = TAG + ".aisDataEnabled -- ";

        boolean enabled;

        try {
            enabled = SettingsManager.getSettingAsBoolean("Download_AISDataEnabled");
        } catch (Exception ex) {
            CLogger.unconditionalInfoWithThrowable(TAG, svcName + "problem getting key: Download_AISDataEnabled", ex);
            enabled = false;
        }

        return enabled;
    }

    private long getTransitionEnd() {
        return transitionEnd;
    }

    public static boolean isSatelliteTab() {
        return satelliteTab;
    }

    /**
     * Starts one thread per batch, so the notifier is not held up. settingsLock inside
     * doUpdatedSettings keeps the batches from running at the same time.
     */
    private void startSettingsUpdateThread(ArrayList<String> changedSettings) {
        if ((changedSettings != null) && (changedSettings.size() != 0)) {
            new UpdatedSettingsThread(changedSettings).start();
        }
    }

    /**
     * On the Optimizer and SatFi tabs the text goes to the active GMN field. Clearing it when it
     * read Waiting also clears statusUpdated, so the next poll shows a real status again. Other
     * tabs set the GO status text.
     */
    private void setConnectionStatus(String statusText) {
        if (isOptimizerOrSatFiTab()) {
            String originalStatus = getCurrentStatusText();
            setGmnStatusText(statusText);

            if (STATUSTEXT_WAITING.equals(originalStatus) && TextUtils.isEmpty(statusText)) {
                setStatusUpdated(false);
            }
        } else {
            setIridiumStatusText(statusText);
        }
    }

    public static boolean isWebTab() {
        return webTab;
    }

    /**
     * Both plan visibilities are GONE when the plan flag is null. Otherwise exactly one is
     * VISIBLE: this one when a plan exists, getUsagePlanVisibility when none does.
     */
    public static int getIridiumPlanVisibility() {
        return (!isIridiumGoHasPlanNull() && hasIridiumPlan()) ? View.VISIBLE : View.GONE;
    }

    public static boolean isBwSatImageEnabled() {
        String svcName = TAG + ".bwSatImageEnabled -- ";

        boolean enabled;

        try {
            enabled = SettingsManager.getSettingAsBoolean("Download_SatelliteImageryBWEnabled");
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, svcName + "problem getting key: Download_SatelliteImageryBWEnabled", ex);
            enabled = false;
        }

        return enabled;
    }

    public static boolean isMotoringEnabled() {
        String svcName = TAG + ".motoringEnabled -- ";

        boolean enabled;

        try {
            enabled = SettingsManager.getSettingAsBoolean("Routing_EnableMotoring");
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, svcName + "problem getting key: Routing_EnableMotoring", ex);
            enabled = false;
        }

        return enabled;
    }

    private boolean isOnDemandMode() {
        return onDemandMode;
    }

    public static int getUsagePlanVisibility() {
        return (!isIridiumGoHasPlanNull() && !hasIridiumPlan()) ? View.VISIBLE : View.GONE;
    }

    public static long currentTimeSeconds() {
        return DateUtils.unixNowUTC();
    }

    /**
     * Example: with the wait ending at now + 12, there are 12 seconds left, so the result is true.
     * The remaining time is logged on every check, including negative values after the wait has
     * passed.
     */
    private boolean isWaitingForReconnect() {
        if (0L == dontReconnectBefore) {
            return false; // <-
        }

        long now = currentTimeSeconds();

        long secondsLeft = dontReconnectBefore - now;
        boolean result = (secondsLeft > 0L);

        CLogger.logAtPriority(TAG, Log.WARN, "waitingForReconnect -- waiting; seconds left: " + secondsLeft);

        return result;
    }

    /**
     * Posts a menu refresh only when a count changed, then stores the new counts for the next
     * comparison.
     */
    private void updateBadgeCounts() {
        int count = OffshoreDataManager.countForecastEntries();
        int total = OffshoreDataManager.countTrackEntries();

        if (badgeCount != count || badgeTotal != total) {
            BusHelper.postRefreshMenu("checkBadgeCounts");
        }

        badgeCount = count;
        badgeTotal = total;
    }

    private void setIridiumBaseline(long baseline) {
        iridiumBaseline = baseline;
    }

    public static boolean isWavePolarEnabled() {
        String svcName = TAG + ".wavePolarEnabled -- ";

        boolean enabled;

        try {
            enabled = SettingsManager.getSettingAsBoolean("Routing_WavePolarEnabled");
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, svcName + "problem getting key: Routing_WavePolarEnabled", ex);
            enabled = false;
        }

        return enabled;
    }

    public static boolean isWeatherRoutingEnabled() {
        String svcName = TAG + ".weatherRoutingEnabled -- ";

        boolean enabled;

        try {
            enabled = SettingsManager.getSettingAsBoolean("Download_WeatherRoutingEnabled");
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, svcName + "problem getting key: Download_WeatherRoutingEnabled", ex);
            enabled = false;
        }

        return enabled;
    }

    private static String getSavedRequestor() {
        return savedRequestor;
    }

    public static boolean isYbTrackingEnabled() {
        String svcName = TAG + ".ybTrackingEnabled -- ";

        boolean enabled;

        try {
            enabled = SettingsManager.getSettingAsBoolean("Download_YBTrackingEnabled");
        } catch (Exception ex) {
            CLogger.unconditionalInfoWithThrowable(TAG, svcName + "problem getting key: Download_YBTrackingEnabled", ex);
            enabled = false;
        }

        return enabled;
    }

    public void notifySatFiStatusChanged() {
        notifyPropertyChanged(PROPERTY_SATFICONNECTIONSTATUSTEXT);
    }

    /**
     * The value is always stored, but the property event fires only on the GO tab. Code on other
     * tabs that changes this value sends no notification.
     */
    public void setIridiumSignalStrength(int s) {
        // range: 0 -> 4
        if (signalStrength != s) {
            signalStrength = s;

            if (isIridiumGoTab()) {
                notifyPropertyChanged(PROPERTY_IRIDIUMGO_CONNECTIONSIGNALSTRENGTH);
            }
        }
    }

    public GMN.SatFiInterface getSatFiInterface() {
        return satFiInterface;
    }

    public void publishSatFiStatus(String statusText) {
        notifyPropertyChanged(PROPERTY_SATFICONNECTIONSTATUSTEXT, statusText);
    }

    public void setIridiumStatusText(String statusText) {
        String oldText = iridiumStatusText;
        iridiumStatusText = statusText;

        if (!Objects.equals(oldText, statusText) && isIridiumGoTab()) {
            notifyPropertyChanged(PROPERTY_IRIDIUMGO_CONNECTIONSTATUSTEXT, statusText);
        }
    }

    /**
     * Returns whether a connection exists or is starting. Inside a reconnect wait it refuses and
     * returns false. Device tabs force the "Offshore" speed setting. Optimizer and SatFi dial only
     * from NOT_CONNECTED and otherwise report the cached connecting state. GO returns true at once
     * when already connected, or else opens a new session when the helper allows. Exec raises its
     * request flag once and always reports true.
     */
    public boolean connect() {
        String tag = TAG;
        String svcName = tag + ".connect";
        String logPrefix = svcName + " -- ";

        boolean connecting = false;

        try {
            long now = currentTimeSeconds();

            if (now < resolveDontReconnectBefore()) {
                CLogger.logAtPriority(tag, Log.DEBUG, logPrefix + "getDontReconnectBefore == TRUE. Exiting!");
                return false; // <-
            }

            if (hasAnyDevice()) {
                OffshoreSettingsManager.getInstance();
                if (!"Offshore".equals(SettingsManager.getSettingAsStringWithConversion("Download_AutoConnectionSpeedType"))) {
                    OffshoreSettingsManager.saveSetting("Download_AutoConnectionSpeedType", "Offshore");
                }
                updateOnDemandSetting();
            }

            GMN gmn = getActiveGmn();

            if (gmn != null) {
                DownloaderType computedType = DownloaderType.NONE;

                if (gmn == getOptimizerInterface()) {
                    computedType = DownloaderType.OPTIMIZER;
                    CLogger.infoWithTag(tag, logPrefix + "Connecting Optimizer");
                }

                if (gmn == getSatFiInterface()) {
                    computedType = DownloaderType.SATFI;
                    CLogger.infoWithTag(tag, logPrefix + "Connecting SatFi");
                }

                if (DownloaderType.NONE != computedType) {
                    DiallerStatus status = gmn.getCurrentStatus();

                    if (DiallerStatus.NOT_CONNECTED == status) {
                        GmnHelper.getInstance();
                        GmnHelper.connect(gmn);
                        connecting = true;
                    } else {
                        connecting = isGmnConnecting();
                    }
                } else {
                    connecting = false;
                }
            }

            if (isIridiumGoTab()) {
                if (getIridiumStatus().isConnected()) {
                    CLogger.infoWithTag(tag, "Iridium GO already connected!");
                    return true; // <-
                }

                if (IridiumGOHelper.readCanConnect()) {
                    CLogger.infoWithTag(tag, logPrefix + "Connecting Iridium GO");
                    setIridiumBusy(false);
                    // The start time is recorded before startConnectionSession, whose
                    // resetConnectionTimers moves the baseline up to the current total. The
                    // four-hour limit therefore counts from this connection.
                    setTransitionWithEnd(TransitionType.CONNECTING, Double.valueOf(IRIDIUMGO_TRANSITION_PERIOD).longValue() + now);
                    setIridiumStartTime(now);
                    startConnectionSession();

                    IridiumGOHelper.connect();

                    connecting = true;
                } else {
                    connecting = isIridiumGoConnecting();
                }
            }

            if (isIridiumExecTab()) {
                if (IridiumExecHelper.getConnectionStatus().isConnected()) {
                    CLogger.infoWithTag(tag, "Iridium Exec already has a network connection, but it may not be ours...");
                }

                if (!IridiumExecHelper.getSMRequestConnection()) {
                    setIridiumExecStart(now);
                    IridiumExecHelper.setSMRequestConnection(true, svcName);
                }

                connecting = true;
            }
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in connect: ", ex);
        }

        CLogger.logAtPriority(TAG, Log.DEBUG, logPrefix + "connection exists, or in progress? " + connecting);

        return connecting;
    }

    public String getSatFiStatusText() {
        return satFiStatusText;
    }

    public void publishXGateStatus(String statusText) {
        notifyPropertyChanged(PROPERTY_XGATECONNECTIONSTATUSTEXT, statusText);
    }

    /**
     * Stores the text without publishing an event. Listeners only see it when they read it again.
     */
    public void setElapsedText(String elapsedText) {
        if (!Objects.equals(this.elapsedText, elapsedText)) {
            this.elapsedText = elapsedText;
        }
    }

    public void setIridiumBusy(boolean iridiumBusy) {
        this.iridiumBusy = iridiumBusy;
    }

    public void setIridiumStatus(IGConnectionStatus status) {
        this.iridiumStatus = status;

        if (isIridiumGoTab()) {
            notifyPropertyChanged(PROPERTY_IRIDIUMGO_STATUS);
        }
    }

    public void setStatusMessage(String msg) {
        gmnStatusText = msg;
    }

    /**
     * Disconnects whatever tab is selected now, through disconnectTab's TAB handling.
     */
    public boolean disconnect(String tag) {
        return disconnectTab(tag, "tab");
    }

    public String getXGateStatusText() {
        return xgateStatusText;
    }

    public void setGmnSignalStrength(int gmnSignalStrength) {
        this.gmnSignalStrength = gmnSignalStrength;
    }

    /**
     * TAB means the selected tab; otherwise the named device is the target. Returns whether a
     * disconnect is under way or the channel is already down. Resolving TAB to a concrete type
     * stops the later TAB-based branches from also firing. Web and satellite have nothing to tear
     * down and report true. Unknown names, including the email tab reached directly, report false.
     */
    public boolean disconnectTab(String tag, String whichTab) {
        String svcName = TAG + ".disconnect(" + tag + ")";
        String msg = svcName + " -- ";
        boolean disconnecting = false;

        try {
            long now = currentTimeSeconds();

            DownloaderType downloaderType = toDownloaderType(whichTab);

            if (((DownloaderType.TAB == downloaderType) && isOptimizerOrSatFiTab()) || (DownloaderType.OPTIMIZER == downloaderType) || (DownloaderType.SATFI == downloaderType)) {
                GMN gmn;

                switch (downloaderType) {
                    case TAB:
                        gmn = getActiveGmn();
                        if (gmn == getOptimizerInterface()) {
                            downloaderType = DownloaderType.OPTIMIZER;
                        } else if (gmn == getSatFiInterface()) {
                            downloaderType = DownloaderType.SATFI;
                        }
                        break;
                    case OPTIMIZER:
                        gmn = getOptimizerInterface();
                        break;
                    case SATFI:
                        gmn = getSatFiInterface();
                        break;
                    default:
                        gmn = null;
                        break;
                }

                if ((DownloaderType.NONE != downloaderType) && (gmn != null)) {
                    DiallerStatus status = gmn.getCurrentStatus();
                    CLogger.logAtPriority(TAG, Log.VERBOSE, msg + "native: getCurrentStatus called");

                    // Only a connected device is hung up, and further dialling is blocked for the
                    // reconnect period. A device that is NOT_CONNECTED counts as already down, and
                    // any other state counts as not disconnecting.
                    if (DiallerStatus.CONNECTED == status) {
                        setDontReconnectBefore(Double.valueOf(DIALER_RECONNECT_PERIOD).longValue() + now);
                        GmnHelper.getInstance();
                        GmnHelper.disconnect(gmn, svcName);
                        disconnecting = true;
                    } else {
                        disconnecting = (DiallerStatus.NOT_CONNECTED == status);
                    }
                }
            }

            if (((DownloaderType.TAB == downloaderType) && isIridiumGoTab()) || DownloaderType.IRIDIUM == downloaderType) {
                downloaderType = DownloaderType.IRIDIUM;

                boolean canDisconnect;

                try {
                    canDisconnect = SettingsManager.getSettingAsBoolean("IridiumGO_CanDisconnect");
                } catch (Exception ex) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, msg + "problem getting key; IridiumGO_CanDisconnect ; defaulting to false", ex);
                    canDisconnect = false;
                }

                // When the GO does not allow disconnecting yet, the result falls back to whether a
                // disconnect is already in progress.
                if (canDisconnect) {
                    CLogger.infoWithTag(TAG, msg + "Disconnecting Iridium GO");
                    setIridiumBusy(false);
                    setTransitionWithEnd(TransitionType.DISCONNECTING, Double.valueOf(IRIDIUMGO_TRANSITION_PERIOD).longValue() + now);
                    setDontReconnectBefore(Double.valueOf(DIALER_RECONNECT_PERIOD).longValue() + now);
                    stopDownloads();
                    updateInterface();

                    IridiumGOHelper.disconnect();

                    disconnecting = true;
                } else {
                    disconnecting = isIridiumDisconnecting();
                }
            }

            if (((DownloaderType.TAB == downloaderType) && isIridiumExecTab()) || DownloaderType.IRIDIUMEXEC == downloaderType) {
                if (IridiumExecHelper.getRequestConnection()) {
                    IridiumExecHelper.setSMRequestConnection(false, svcName);
                    setDontReconnectBefore(now + Double.valueOf(DIALER_RECONNECT_PERIOD).longValue());
                    stopDownloads();
                    updateInterface();
                }

                disconnecting = true;
            }

            if (((DownloaderType.TAB == downloaderType) && isWebTab()) || DownloaderType.WEB == downloaderType) {
                downloaderType = DownloaderType.WEB;
                disconnecting = true;
            }

            if (((DownloaderType.TAB == downloaderType) && isSatelliteTab()) || DownloaderType.SATELLITE == downloaderType) {
                disconnecting = true;
            }
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in disconnect: ", ex);
        }

        return disconnecting;
    }

    /**
     * Events posted while the bus has no subscribers are dropped and logged, not queued. A
     * listener that subscribes late must read the current values itself.
     */
    public void notifyPropertyChanged(String property) {
        String source = TAG + ".onPropertyChanged(n)";
        PropertyUpdate event = new PropertyUpdate(source, property);

        if (BusHelper.hasSubscribers()) {
            BusHelper.post(event);
        } else {
            CLogger.warn(TAG, "onPropertyChanged -- no subscribers yet; IGNORING event: " + event);
        }
    }

    protected void notifyPropertyChanged(String property, String value) {
        String source = TAG + ".onPropertyChanged(n,v)";
        PropertyStringUpdate event = new PropertyStringUpdate(source, property, value);

        if (BusHelper.hasSubscribers()) {
            BusHelper.post(event);
        } else {
            CLogger.warn(TAG, "onPropertyChanged(n,v) -- no subscribers yet; IGNORING event: " + event);
        }
    }

    /**
     * These three checks read the cached gmnStatus, not the live device. They are false whenever
     * no Optimizer or SatFi interface is active. isGmnConnecting also counts CONNECTED as
     * connecting.
     */
    public boolean isGmnDisconnected() {
        boolean result = false;

        try {
            if (getActiveGmn() != null) {
                if (DiallerStatus.NOT_CONNECTED == getGmnStatus()) {
                    result = true;
                }
            }
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in gmnIsDisconnecting", ex);
        }

        return result;
    }

    public boolean isGmnConnecting() {
        boolean result = false;

        try {
            if (getActiveGmn() != null) {
                DiallerStatus status = getGmnStatus();
                if (DiallerStatus.CONNECTING == status || DiallerStatus.CONNECTED == status) {
                    result = true;
                }
            }
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in gmnIsConnecting", ex);
        }

        return result;
    }

    /**
     * On anything but a tablet, runs of two or more Unicode space separators become a line break,
     * so "Check  settings" becomes "Check\nsettings". The event fires only when the stored message
     * changes.
     */
    public void setVerifyMessage(String message) {
        String oldMessage = this.verifyMessage;

        // on anything but a wide screen, collapse runs of spaces into line breaks ...
        Activity frontmostActivity = OffshoreApp.getFrontmostActivity();
        if (message != null && !(frontmostActivity != null && AppUtils.isTabletDevice(frontmostActivity))) {
            message = message.replaceAll("\\p{Zs}{2,}", "\n");
        }

        this.verifyMessage = message;

        if (!Objects.equals(oldMessage, message)) {
            notifyPropertyChanged(PROPERTY_IRIDIUMGO_VERIFYSETTINGSMESSAGE, message);
        }
    }

    /**
     * Reads the list reference once, so a concurrent clear cannot null it halfway through the
     * loop.
     */
    public boolean hasActiveOrPendingDownloads() {
        ArrayList<BaseDownloadItem> items = downloadItems;
        if (items == null) {
            return false;
        }

        for (DownloadTask download : items) {
            if (download.isPending() || download.isActive2()) {
                return true;
            }
        }

        return false;
    }

    public boolean isGmnDisconnecting() {
        boolean result = false;

        try {
            if (getActiveGmn() != null) {
                if (DiallerStatus.DISCONNECTING == getGmnStatus()) {
                    result = true;
                }
            }
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in gmnIsDisconnecting", ex);
        }

        return result;
    }

    /**
     * Each call: asks the active GMN device for status at most once per 5-second slot, forces a
     * status push while statusUpdated is false, requests GO status or verification in the same
     * way, adds up GO connection time, runs one usage check per session once connected, adds up
     * Exec time, and finally runs updateDownloads so it sees the refreshed state. pollLock keeps
     * calls from overlapping.
     */
    public void poll() {
        synchronized (pollLock) {
            String wifiName = PWConnectionHelper.getWifiName();
            if (pollCounter == 0) {
                CLogger.logAtPriority(POLL_TAG, Log.DEBUG, "poll -- starting; tab == " + getTab() + " ; wifi-name: " + wifiName);
            }

            try {
                GMN gmn = getActiveGmn();
                if (gmn != null) {
                    long lastPoll = getGmnLastPoll();
                    int interval = STATUS_CHECK_INTERVAL_INT;
                    long now = currentTimeSeconds();
                    DiallerStatus gmnStatusNow = GmnHelper.currentStatus(gmn);

                    // While connected, a request is forced once the last request slot began over
                    // 60 seconds ago, because lastPoll times 5 is that slot's start. Example: now
                    // 1000 and lastPoll 185 (start 925) give 75 > 60, and the new slot 200 differs
                    // from 185, so a request is sent.
                    if (gmnStatusNow != DiallerStatus.CONNECTED || now - lastPoll * interval > STATUS_FORCE_CHECK_INTERVAL_INT) {
                        long slot = now / interval;
                        if (getGmnLastPoll() != slot) {
                            setGmnLastPoll(slot);
                            GmnHelper.requestStatus(gmn);
                        }
                    }

                    if (!isStatusUpdated()) {
                        updateGmnStatus(gmnStatusNow, true);
                        setStatusUpdated(true);
                    }
                }

                boolean iridiumGo = isIridiumGoTab();
                IGConnectionStatus iridiumStatusNow = getIridiumStatus();
                long now = currentTimeSeconds();

                if (iridiumGo) {
                    long lastPoll = getIridiumLastPoll();
                    int interval = STATUS_CHECK_INTERVAL_INT;

                    if (!iridiumStatusNow.isConnected() || now - lastPoll * interval > STATUS_FORCE_CHECK_INTERVAL_INT) {
                        long slot = now / interval;
                        if (getIridiumLastPoll() != slot) {
                            setIridiumLastPoll(slot);

                            try {
                                if (IridiumGOHelper.hasVerifiedSettings()) {
                                    IridiumGOHelper.requestStatus();
                                } else {
                                    IridiumGOHelper.verifySettings();
                                }
                            } catch (BaseRuntimeException ex) {
                                String message = ex.getMessage();
                                // This message is expected before the GO helper has been set up,
                                // so it is not logged. Any other failure is logged, and polling
                                // carries on.
                                if (!(message == null ? "" : message).contains("must call setupGO() first!")) {
                                    CLogger.unconditionalInfoWithThrowable(POLL_TAG, "poll -- " + "problem: ", ex);
                                }
                            } catch (Exception ex) {
                                CLogger.unconditionalInfoWithThrowable(POLL_TAG, "poll -- " + "problem: ", ex);
                            }
                        }
                    }

                    boolean transitional = isIridiumTransitional() || iridiumStatusNow.isTransitional();

                    // Time accounting in steps: when a start time is set, the seconds since it are
                    // added to the total and the start moves to now. Example: start 100, now 105,
                    // total 30 gives total 35 and start 105. The clock stops once the status is no
                    // longer transitional, and restarts when it becomes transitional again.
                    long startTime = getIridiumStartTime();
                    if (startTime != 0L) {
                        long total = getIridiumTotal() + now - startTime;
                        setIridiumTotal(total);
                        setIridiumStartTime(now);
                        setElapsedText(DateUtils.formatDuration(total));
                        if (!transitional) {
                            setIridiumStartTime(0L);
                        }
                    } else if (transitional) {
                        setIridiumStartTime(now);
                    }
                }

                boolean iridiumConnected = iridiumGo && iridiumStatusNow.isConnected();
                if (usagePending && iridiumConnected) {
                    try {
                        new IridiumUsageChecker().checkUsage();
                        usagePending = false;
                    } catch (Exception ex) {
                        CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "poll -- " + "problem requesting iridium usage: ", ex);
                    }
                }

                // Same accounting for Exec, driven by isGmnActiveAndConnected; on the Exec tab
                // that reads the helper's live connection status.
                if (isIridiumExecTab()) {
                    boolean active = isGmnActiveAndConnected();
                    long execStart = getIridiumExecStart();
                    if (execStart != 0L) {
                        long total = getIridiumExecTotal() + now - execStart;
                        setIridiumExecTotal(total);
                        setIridiumExecStart(now);
                        setIridiumExecTimeText(DateUtils.formatDuration(total));
                        if (!active) {
                            setIridiumExecStart(0L);
                        }
                    } else if (active) {
                        setIridiumExecStart(now);
                    }
                }

                updateDownloads();
            } catch (Exception ex) {
                CLogger.unconditionalInfoWithThrowable(POLL_TAG, "problem in poll", ex);
            }

            if (pollCounter == 0) {
                CLogger.logAtPriority(POLL_TAG, Log.DEBUG, "poll -- " + "done");
            }

            pollCounter++;
            if (pollCounter > POLL_COUNT) {
                pollCounter = 0;
            }
        }
    }

    public void setOptimizerInterface(GMN.OptimizerInterface optimizerInterface) {
        this.optimizerInterface = optimizerInterface;
        String name = (this.optimizerInterface == null) ? "-null-" : this.optimizerInterface.toString();
        CLogger.logAtPriority(TAG, Log.DEBUG, "setOptimizerInterface -- mOptimizerInterface: " + name);
    }

    /**
     * Ids of 0 or below never match. The scan runs under downloadListLock. getDownloadItemById
     * differs: it rejects only 0, does not lock, logs a miss and casts its result to DownloadItem.
     */
    public BaseDownloadItem findDownloadItem(int id) {
        if (id <= 0) {
            return null;
        }

        synchronized (downloadListLock) {
            ArrayList<BaseDownloadItem> items = downloadItems;
            if (items == null) {
                return null;
            }

            int size = items.size();
            for (int i = 0; i < size; ++i) {
                BaseDownloadItem item = downloadItems.get(i);
                if (id == item.getId()) {
                    return item;
                }
            }

            return null;
        }
    }

    /**
     * Asynchronous: posts the full rebuildNames sequence to the background pool and returns. It
     * does nothing until rebuildNow or setRebuildAllowed has enabled rebuilds.
     */
    public void rebuildDownloadList(String requestor) {
        String svcName = TAG + ".rebuildDownloadList";
        String prefix = svcName + " -- ";

        boolean allowed = isRebuildAllowed();
        CLogger.logAtPriority(TAG, allowed ? Log.INFO : Log.ERROR, requestor + " -- " + (allowed ? "Starting..." : "NOT presently allowed"));

        if (!allowed) {
            return;
        }

        setSavedRequestor(requestor);

        try {
            rebuildDownloadNames(rebuildNames, requestor);
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefix + "problem: ", ex);
        }
    }

    public DownloadItem getDownloadItemById(int id) {
        if (id == 0) {
            return null;
        }

        int count = (downloadItems == null) ? 0 : downloadItems.size();
        for (int i = 0; i < count; ++i) {
            DownloadTask download = downloadItems.get(i);
            if (download != null && download.getId() == id) {
                return (DownloadItem) download;
            }
        }

        CLogger.warn(TAG, "getDownloadItemById - did not find 'id': " + id);
        return null;
    }

    public void setSatFiInterface(GMN.SatFiInterface satFiInterface) {
        this.satFiInterface = satFiInterface;
        String name = (this.satFiInterface == null) ? "-null-" : this.satFiInterface.toString();
        CLogger.logAtPriority(TAG, Log.DEBUG, "setSatFiInterface -- mSatFiInterface: " + name);
    }

    protected boolean isDownloadsStarted() {
        return downloadsStarted;
    }

    public boolean hasDownloads() {
        return getDownloadCount() > 0;
    }

    /**
     * Synchronous counterpart of rebuildDownloadList. It enables rebuilds, then runs every step on
     * the caller's thread under rebuildLock. Settings notifications are paused only if nothing
     * else had paused them, and resumed only in that case, so an outer pause is left in place.
     */
    public void rebuildNow(String requestor) {
        String svcName = TAG + ".rebuildNow";
        String prefix = svcName + " -- ";

        setSavedRequestor(requestor);
        setRebuildAllowed(true);

        boolean alreadySuspended = SMNotifyChanges.isUpdatesPaused();
        boolean pausedUpdates = !alreadySuspended;

        try {
            if (pausedUpdates) {
                SMNotifyChanges.pauseUpdates(svcName);
            }

            synchronized (rebuildLock) {
                String[] names = rebuildNames;
                int count = 0;
                if (names != null) {
                    for (String name : names) {
                        doRebuildNow(name, requestor);
                        count++;
                    }
                }

                CLogger.logAtPriority(TAG, Log.ERROR, prefix + ">> " + count + " << items rebuilt");
            }
        } catch (Exception ex) {
            CLogger.unconditionalInfoWithThrowable(TAG, prefix + "problem: ", ex);
        } finally {
            if (pausedUpdates) {
                SMNotifyChanges.resumeUpdates(svcName);
            }
        }
    }

    /**
     * The quoted-printable form of the email request, which is the form
     * getEmailRequestQuotedPrintable produces when quoted is true.
     */
    public String getEmailRequest() {
        return getEmailRequestQuotedPrintable(true);
    }

    public void setOnDemandMode(boolean enabled) {
        onDemandMode = enabled;
    }

    /**
     * Pipeline: build the request JSON, escape non-ASCII characters, add the credential token,
     * then quoted-printable encode when asked, or pass the bytes through unchanged. Returns null
     * when any stage yields no bytes.
     */
    public String getEmailRequestQuotedPrintable(boolean quoted) {
        String result = null;
        String json;

        try {
            json = buildEmailRequestJson(null).toString();
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getEmailRequestQuotedPrintable -- problem creating JSON request: ", ex);
            return null;
        }

        String escapedJson = StringUtils.escapeNonAscii(json);
        String password = ServerCredentials.getInstance().getPassword();
        String userPassword = (password == null) ? "" : password;

        ByteBuffer tokenBuffer;

        try {
            tokenBuffer = addTokenGivingByteBuffer(escapedJson, userPassword);
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getEmailRequestQuotedPrintable -- failed to add token", ex);
            tokenBuffer = null;
        }

        byte[] bytes;
        int length;
        if (BufferUtils.hasRemaining(tokenBuffer)) {
            bytes = BufferUtils.toByteArray(tokenBuffer);
            length = bytes.length;
        } else {
            bytes = null;
            length = 0;
        }

        if (length == 0) {
            CLogger.logAtPriority(TAG, Log.ERROR, "getEmailRequestQuotedPrintable -- failed to add token to json data");
            return null;
        }

        BufferUtils.rewind(tokenBuffer);

        // Twice the input length is reserved for the quoted form.
        ByteBuffer quotableBuffer = ByteBuffer.allocateDirect(quoted ? length << 1 : length);
        quotableBuffer.order(ByteOrder.LITTLE_ENDIAN);

        try {
            if (quoted) {
                // quoted-printable: '=' and non-printables become '=xx'; soft line break after 30 chars
                int lineLength = 0;
                int total = 0;

                for (int i = 0; i < length; ++i) {
                    byte b = bytes[i];

                    // Printable ASCII other than the escape character is copied as is. Anything
                    // else becomes the escape character plus two lowercase hex digits, so a space
                    // (32) becomes "=20". Once a line passes 30 characters, a soft break is added
                    // and the count restarts.
                    if (b != 61 && b >= 33 && b <= 126) {
                        quotableBuffer.put(b);
                        lineLength++;
                    } else {
                        quotableBuffer.put((byte) 61);

                        byte[] hex = String.format(Locale.US, "%02x", Byte.valueOf(b)).getBytes(StringUtils.Charsets.US_ASCII_CHARSET);
                        if (2 != hex.length) {
                            CLogger.logAtPriority(TAG, Log.ERROR, "getEmailRequestQuotedPrintable -- failed to correctly encode nonPrintables" + " (about to throw)");
                            throw new BaseRuntimeException("getEmailRequestQuotedPrintable -- failed to correctly encode nonPrintables");
                        }

                        quotableBuffer.put(hex);
                        lineLength += 3;
                    }

                    total += lineLength;

                    if (lineLength > 30) {
                        quotableBuffer.put((byte) 61);
                        quotableBuffer.put((byte) 10);
                        lineLength = 0;
                    }
                }

                if (lineLength != 0) {
                    quotableBuffer.put((byte) 10);
                }

                // total is used only for this warning. It stays 0 only when no byte was processed.
                if (total == 0) {
                    CLogger.logAtPriority(TAG, Log.WARN, "getEmailRequestQuotedPrintable -- encoding failed!");
                }

                ((Buffer) quotableBuffer).flip();
            } else {
                quotableBuffer = ByteBuffer.wrap(bytes);
            }
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getEmailRequestQuotedPrintable -- problem generating quotable buffer: ", ex);
        }

        int remaining = BufferUtils.remaining(quotableBuffer);
        ByteBuffer finalBuffer;

        if (remaining == 0) {
            CLogger.logAtPriority(TAG, Log.ERROR, "getEmailRequestQuotedPrintable -- quotable buffer is empty!");
            finalBuffer = null;
        } else {
            try {
                finalBuffer = ByteBuffer.allocateDirect(remaining);
                finalBuffer.order(ByteOrder.LITTLE_ENDIAN);
                finalBuffer.put(quotableBuffer);
                ((Buffer) finalBuffer).flip();
            } catch (Exception ex) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getEmailRequestQuotedPrintable -- problem with final buffer: ", ex);
                finalBuffer = null;
            }
        }

        try {
            if (BufferUtils.hasRemaining(finalBuffer)) {
                result = new String(BufferUtils.toByteArray(finalBuffer), StringUtils.Charsets.UTF8_CHARSET);
            }
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getEmailRequestQuotedPrintable -- can't get string from finalBuffer", ex);
        }

        return result;
    }

    public void setXGateInterface(GMN.XGateInterface xgateInterface) {
        this.xgateInterface = xgateInterface;
        String name = (this.xgateInterface == null) ? "-null-" : this.xgateInterface.toString();
        CLogger.logAtPriority(TAG, Log.DEBUG, "setXGateInterface -- mXGateInterface: " + name);
    }

    /**
     * Returns an interface only on the Optimizer and SatFi tabs, and may still be null if that
     * interface has not been set. Every other tab gives null.
     */
    public GMN getActiveGmn() {
        if (isOptimizerTab()) {
            return getOptimizerInterface();
        }

        if (isSatFiTab()) {
            return getSatFiInterface();
        }

        return null;
    }

    public boolean isIridiumGoConnecting() {
        try {
            IGConnectionStatus status = getIridiumStatus();
            if (status == null) {
                CLogger.logAtPriority(TAG, Log.DEBUG, "iridiumGOIsConnecting -- " + "got null status!");
                return false;
            }

            return status.isConnecting() || TransitionType.CONNECTING == getTransition();
        } catch (Exception ex) {
            CLogger.errorWithThrowable(TAG, "iridiumGOIsConnecting -- " + "problem detecting connection status", ex);
        }

        return false;
    }

    /**
     * Asks each item without a URI to generate one. Items that already have a URI are left alone.
     */
    public void refreshDownloadItems() {
        int count = (downloadItems == null) ? 0 : downloadItems.size();
        for (int i = 0; i < count; ++i) {
            BaseDownloadItem item = downloadItems.get(i);
            if (item != null && null == item.getUri()) {
                item.generateUrl();
            }
        }
    }

    /**
     * Clears any reconnect wait and moves both baselines up to the current totals, so each
     * session's time limit starts from zero again.
     */
    public void resetConnectionTimers() {
        setDontReconnectBefore(0L);
        setIridiumBaseline(getIridiumTotal());
        setIridiumExecBaseline(getIridiumExecTotal());
    }

    public DiallerStatus getGmnStatus() {
        return gmnStatus;
    }

    public boolean isIridiumDisconnecting() {
        try {
            IGConnectionStatus status = getIridiumStatus();
            if (status == null) {
                CLogger.logAtPriority(TAG, Log.DEBUG, "iridiumGOIsDisconnecting -- " + "got null status!");
                return false;
            }

            return status.isDisconnecting() || TransitionType.DISCONNECTING == getTransition();
        } catch (Exception ex) {
            CLogger.errorWithThrowable(TAG, "iridiumGOIsDisconnecting -- " + "problem detecting connection status: ", ex);
        }

        return false;
    }

    public void cancelPending() {
        cancelSlowDisconnect();
    }

    public boolean isIridiumTransitional() {
        if (isIridiumGoConnecting()) {
            return true;
        }

        return isIridiumDisconnecting();
    }

    /**
     * Reads the GO helper's status, text and signal strength and applies them through
     * updateStatus. A failed read is logged and the previous values stay.
     */
    public void requestIridiumGOUpdate() {
        try {
            IGConnectionStatus status = IGConnectionStatus.valueOf((int) IridiumGOHelper.readConnectionStatus());
            String statusText = IridiumGOHelper.readConnectionStatusText();
            IGSignalStrength strength = IGSignalStrength.valueOf(IridiumGOHelper.readSignalStrength());
            CLogger.logAtPriority(TAG, Log.DEBUG, "requestIridiumGOUpdate -- values: currentStatus=" + status + " ; currentStatusText=" + statusText
                    + " ; currentSignalStrength=" + strength);
            updateStatus(status, statusText, strength);
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in requestIridiumGOUpdate: ", ex);
        }
    }

    /**
     * Only acts on the two Iridium tabs. It refreshes navigation and copies the Exec helper's
     * values into the Exec fields. While the GO is in transition it shows the attempting or
     * disconnecting text, and otherwise the current status text. An INVALID status marks the
     * signal FAILED with strength stored as 5; otherwise the GMN strength is copied. Each block
     * catches its own exceptions, so a failure in one does not stop the others.
     */
    public void updateInterface() {
        if (!isIridiumOrExecTab()) {
            return;
        }

        try {
            updateNavigation();
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in updateInterface #1: ", ex);
        }

        try {
            setIridiumExecSignalStrength((int) IridiumExecHelper.getSignalStrength());
            setIridiumExecSignalStatus(IridiumExecHelper.getSignalStatus());
            setIridiumExecStatusText(IridiumExecHelper.getConnectionStatusText());
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in updateInterface #2: ", ex);
        }

        IGConnectionStatus status = getIridiumStatus();

        try {
            if (isIridiumTransitional()) {
                if (status != null && status.isUnknown()) {
                    setIridiumStatusText(STATUSTEXT_ATTEMPTING);
                }

                if (isIridiumDisconnecting()) {
                    setIridiumStatusText(STATUSTEXT_DISCONNECTING);
                }
            } else {
                String statusText = getGmnStatusText();
                if (statusText != null) {
                    setIridiumStatusText(statusText);
                }
            }
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in updateInterface #3: ", ex);
        }

        try {
            if (status == IGConnectionStatus.INVALID) {
                setIridiumStatusText(STATUSTEXT_NOTDETECTED);
                setIridiumSignalStatus(SignalStatus.FAILED);
                setIridiumSignalStrength(5);
            } else {
                setIridiumSignalStatus(SignalStatus.NORMAL);
                setIridiumSignalStrength(getGmnSignalStrength());
            }
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in updateInterface #4: ", ex);
        }
    }

    /**
     * With the time reset to 0, the next updateGmnStatus call counts as the first report and shows
     * the detecting text instead of the failed text.
     */
    public void resetGmnStatus() {
        gmnStatus = DiallerStatus.NOT_DETECTED;
        gmnStatusTime = 0L;
    }

    /**
     * Delays the disconnect on device tabs: 10 seconds on the GO tab, 5 on Optimizer and SatFi. An
     * Exec tab, an already scheduled timer, or a channel that is neither connected nor connecting
     * schedules nothing. Other tabs disconnect at once. Example: GO at uptime 50000 ms expires at
     * 60000.
     */
    public void slowDisconnect(String reason) {
        String prefix = "slowDisconnect[" + reason + "] -- ";

        // The SLOW_TAG string constant is the shared monitor, so this method and
        // cancelSlowDisconnect never change the timer fields at the same time.
        synchronized (SLOW_TAG) {
            boolean wantSlowDisconnect = isIridiumOrExecTab() || isOptimizerOrSatFiTab();
            String currentTab = getTab();

            CLogger.logAtPriority(SLOW_TAG, Log.VERBOSE, prefix + "starting; wantSlowDisconnect? " + wantSlowDisconnect + " ; currentTab: " + currentTab);

            if (wantSlowDisconnect) {
                if (slowDisconnectTimer != null) {
                    CLogger.logAtPriority(SLOW_TAG, Log.ERROR, prefix + "existing slowDisconnect timer, exiting...");
                    return;
                }

                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }

                if (!isConnected(false) && !isConnecting()) {
                    return;
                }

                if (isIridiumExecTab()) {
                    return;
                }

                slowDisconnectToken = new Object();
                slowDisconnectTab = currentTab;
                slowDisconnectTimer = new SlowDisconnectTask(slowDisconnectTab);

                long now = SystemClock.uptimeMillis();
                long expiry = (isIridiumGoTab() ? 10 : 5) * 1000 + now;

                CLogger.logAtPriority(SLOW_TAG, Log.VERBOSE, prefix + "task " + (getMainHandler().postAtTime(slowDisconnectTimer, slowDisconnectToken, expiry) ? "posted" : "POST FAILED") + " ; now: "
                        + now + " ; expiry: " + expiry + " for tab: " + currentTab);
            } else {
                disconnect("slowDisconnect#immediately");
                CLogger.logAtPriority(SLOW_TAG, Log.VERBOSE, prefix + "disconnected immediately. Done");
            }
        }
    }

    public long getIridiumExecStart() {
        return iridiumExecStart;
    }

    /**
     * Clears the Exec time accounting and shows a single space as the status and time texts, with
     * the signal marked FAILED.
     */
    public void resetIridiumExecStatus() {
        SignalStatus status = SignalStatus.FAILED;
        setIridiumExecStart(0L);
        setIridiumExecTotal(0L);
        setIridiumExecBaseline(0L);
        setIridiumExecSignalStrength(INVALID_SIGNALSTRENGTH);
        setIridiumExecSignalStatus(status);
        setIridiumExecStatusText(SPACE);
        setIridiumExecTimeText(SPACE);
    }

    /**
     * Order: refresh the display, reset the timers and the reconnect wait, cancel any delayed
     * disconnect still pending from the last session, then mark a usage check as due for poll.
     */
    public void startConnectionSession() {
        updateInterface();
        resetConnectionTimers();
        cancelSlowDisconnect();
        usagePending = true;
    }

    /**
     * The answer depends on the tab: the live status for Optimizer and SatFi, the cached GO
     * status, the Exec helper, or any network for web and satellite. The email tab returns
     * defaultValue. Any other tab logs and returns false, and an exception also gives false
     * whatever default was passed.
     */
    public boolean isConnected(boolean defaultValue) {
        boolean result = false;

        try {
            if (isOptimizerOrSatFiTab()) {
                GMN gmn = getActiveGmn();
                defaultValue = (gmn != null) && (DiallerStatus.CONNECTED == gmn.getCurrentStatus());
            } else if (isIridiumGoTab()) {
                defaultValue = getIridiumStatus().isConnected();
            } else if (isIridiumExecTab()) {
                defaultValue = IridiumExecHelper.isConnected();
            } else if (isWebOrSatelliteTab()) {
                defaultValue = PWConnectionHelper.isAnyTypeConnected();
            } else if (!isEmailTab()) {
                CLogger.logAtPriority(TAG, Log.ERROR, "problem in isConnected -- unexpected 'tab' value: " + getTab());
                defaultValue = false;
            }

            result = defaultValue;
        } catch (Exception ex) {
            CLogger.unconditionalInfoWithThrowable(TAG, "problem in isConnected", ex);
        }

        return result;
    }

    /**
     * Puts every device display back into the detecting state, both in memory and in the four
     * stored status-text settings. It also clears statusUpdated, so the next poll pushes a real
     * GMN status.
     */
    public void resetDetectionState() {
        setIridiumBusy(false);
        setStatusMessage(STATUSTEXT_DETECTING);
        setIridiumSignalStatus(SignalStatus.PENDING);
        setGmnSignalStrength(5);
        setIridiumStatus(IGConnectionStatus.INVALID);
        setElapsedText(DateUtils.formatDuration(getIridiumTotal()));
        setIridiumExecTimeText(DateUtils.formatDuration(getIridiumExecTotal()));

        OffshoreSettingsManager.getInstance();
        String[] keys = {"IridiumGO_ConnectionStatusText", "Optimizer_ConnectionStatusText", "SatFi_ConnectionStatusText",
                "XGate_ConnectionStatusText"};
        for (int i = 0; i < keys.length; ++i) {
            OffshoreSettingsManager.saveSetting(keys[i], STATUSTEXT_DETECTING);
        }

        setIridiumStatusText(STATUSTEXT_DETECTING);
        setOptimizerStatusText(GMN_INITIALIZING);
        setSatFiStatusText(GMN_INITIALIZING);
        setStatusUpdated(false);
    }

    public long getIridiumExecTotal() {
        return iridiumExecTotal;
    }

    /**
     * Mirrors isConnected for in-progress states and reads each device's live status. Tabs without
     * a device report false.
     */
    public boolean isConnecting() {
        boolean result = false;

        if (isOptimizerOrSatFiTab()) {
            GMN gmn = getActiveGmn();
            if (gmn != null) {
                result = gmn.getCurrentStatus().isConnecting();
            }
        } else if (isIridiumGoTab()) {
            result = getIridiumStatus().isConnecting();
        } else if (isIridiumExecTab()) {
            result = IridiumExecHelper.isConnectPending();
        }

        return result;
    }

    /**
     * Counts only pending items that allow decompression, which are the same items the email
     * request includes.
     */
    public boolean hasPendingItemsNeedingDownload() {
        int count = (downloadItems == null) ? 0 : downloadItems.size();
        for (int i = 0; i < count; ++i) {
            BaseDownloadItem item = downloadItems.get(i);
            if (item != null && item.isDecompressAllowed() && item.isPending()) {
                return true;
            }
        }

        return false;
    }

    public long getIridiumStartTime() {
        return iridiumStartTime;
    }

    /**
     * 0 clears the wait. Any other value except SIGNAL_WAIT_OVER is stored as an end time in Unix
     * seconds and logged in readable form.
     */
    public void setDontReconnectBefore(long time) {
        if (SIGNAL_WAIT_OVER == time) {
            releaseWakeLock();
            setConnectionStatus("");
            notifyPropertyChanged(PROPERTY_WAITINGOVER);
            return;
        }

        dontReconnectBefore = time;

        if (0L != dontReconnectBefore) {
            String endTime = DateUtils.formatTimestampOptionalSeconds(dontReconnectBefore, true);
            CLogger.logAtPriority(TAG, Log.DEBUG, "setDontReconnectBefore -- set end time to: " + endTime);
        }
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    public long getIridiumTotal() {
        return iridiumTotal;
    }

    /**
     * Hides and deactivates items that are not currently active, refreshes the Iridium display,
     * and drops any pending usage check.
     */
    public void cancelAllDownloads() {
        int count = (downloadItems == null) ? 0 : downloadItems.size();
        for (int i = 0; i < count; ++i) {
            DownloadTask download = downloadItems.get(i);
            if (download != null && !download.isActive()) {
                download.setVisible(false);
                download.setActive(false);
            }
        }

        updateInterface();
        usagePending = false;
    }

    public int getIridiumSignalStrength() {
        return signalStrength;
    }

    public boolean hasActiveGmn() {
        return getActiveGmn() != null;
    }

    public String getIridiumStatusText() {
        return iridiumStatusText;
    }

    /**
     * @return - json containing the downloaded gribs and the pages to show
     */
    public JSONObject stopDownloads() {
        String prefix = TAG + ".stoppingDownloads -- ";

        int downloadCount = (downloadItems == null) ? 0 : downloadItems.size();

        int gribFilesCount = 0;
        boolean gribLibraryInitialized = false;
        boolean boundsSet = false;

        for (int i = 0; i < downloadCount; ++i) {
            BaseDownloadItem downloadItem = downloadItems.get(i);

            if (downloadItem == null) continue; // <-

            String saveAs = downloadItem.getFilePath();
            boolean selectedDownload = downloadItem.isActive();
            String previousBoundsJson = null;

            if (!selectedDownload) {
                saveAs = null;
            }

            boolean isGrib = downloadItem.isGrib();

            if ((saveAs != null) && isGrib) {
                gribFilesCount++;

                if (!gribLibraryInitialized) {
                    ImportAttachmentData.discardSampleGribs();
                    gribLibraryInitialized = true;
                }

                JSONObject tempGrib = GribManager.instance().openGrib(saveAs);
                if (tempGrib == null) {
                    CLogger.logAtPriority(TAG, Log.ERROR, prefix + "loading failed for this GRIB: " + downloadItem + " savepath: " + saveAs);
                } else {
                    String gribName;

                    try {
                        gribName = tempGrib.getString("name");
                    } catch (Exception ex) {
                        CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefix + "problem getting Grib 'name'", ex);
                        gribName = null;
                    }

                    File gribFile = (gribName == null) ? null : new File(gribName);
                    long gribFileSize = (gribFile == null) ? 0L : gribFile.length();

                    CLogger.logAtPriority(TAG, Log.VERBOSE, prefix + "opened grib (#" + gribFilesCount + "): " + gribName + " ; filesize: " + gribFileSize);

                    JSONObject currentBounds = DataManager.getDataAsJSONObject("OffshoreGribBounds");

                    if (downloadItem.isGribOffshore() && !boundsSet) {
                        downloadItem.getBounds();

                        JSONObject ng = DownloadOwner.boundsForGrib(tempGrib);

                        if (ng != null) {
                            if (currentBounds != null) {
                                previousBoundsJson = currentBounds.toString();
                            }

                            String newBoundsJson = ng.toString();

                            // Only runs when bounds were already stored. Edges are checked in the
                            // order n, s, e, w, and the update happens at the first edge whose
                            // text has a decimal point and does not end in '0'. Example: n "45.5"
                            // updates at once; n "45.0" and s "12" move on to e and w.
                            if (previousBoundsJson != null && newBoundsJson != null) {
                                // update when any bound has a fractional part not ending in '0' ...
                                boolean update = false;

                                try {
                                    String bound = ng.getString("n");
                                    update = !TextUtils.isEmpty(bound) && bound.contains(".");
                                    if (update && "0".equals(bound.substring(bound.length() - 1))) {
                                        update = false;
                                    }

                                    if (!update) {
                                        bound = ng.getString("s");
                                        update = !TextUtils.isEmpty(bound) && bound.contains(".");
                                        if (update && "0".equals(bound.substring(bound.length() - 1))) {
                                            update = false;
                                        }
                                    }

                                    if (!update) {
                                        bound = ng.getString("e");
                                        update = !TextUtils.isEmpty(bound) && bound.contains(".");
                                        if (update && "0".equals(bound.substring(bound.length() - 1))) {
                                            update = false;
                                        }
                                    }

                                    if (!update) {
                                        bound = ng.getString("w");
                                        update = !TextUtils.isEmpty(bound) && bound.contains(".");
                                        if (update && "0".equals(bound.substring(bound.length() - 1))) {
                                            update = false;
                                        }
                                    }
                                } catch (Exception ex) {
                                    CLogger.unconditionalInfoWithThrowable(TAG, prefix + "problem interrogating item bounds", ex);
                                }

                                // boundsSet keeps any later offshore GRIB in the same pass from
                                // replacing these bounds.
                                if (update) {
                                    OffshoreDataManager.getInstance2();
                                    CLogger.logAtPriority(TAG, Log.VERBOSE, prefix + "OffshoreBounds possibly updated");
                                    DataManager.addData("OffshoreGribBounds", ng, 0L, RequestSource.NATIVE, "downloaded");
                                    boundsSet = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return buildDownloadedGribsJson();
    }

    /**
     * Throws DataException for a null subject or an UNKNOWN type. Other types are accepted and
     * ignored.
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
            case DATA:
                dataSubject = subject;
                break;
            case SETTING:
                settingsSubject = subject;
                break;
            default:
                break;
        }
    }

    /**
     * Data changes are handled on the notifying thread, while settings changes go to a new thread.
     * A null key list is ignored for both.
     */
    @Override
    public void onUpdate(SourceType type, ArrayList<String> changedSettings) {
        switch (type) {
            case DATA:
                if (changedSettings != null) {
                    updatedData(changedSettings);
                }
                break;
            case SETTING:
                if (changedSettings != null) {
                    startSettingsUpdateThread(changedSettings);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds username and token as query parameters. Example: "/grib?id=7" becomes
     * "/grib?id=7&username=<encoded name>&token=<encoded token>", and a source without '?' starts
     * with '?'. Throws BaseRuntimeException when no token can be made; an empty username is only
     * logged.
     */
    public String addCredentialsToUrl(String source) {
        String username = ServerCredentials.getInstance().getValidatedUsername();

        if (TextUtils.isEmpty(username)) {
            CLogger.logAtPriority(TAG, Log.WARN, "addCredentialsToUrl -- username is empty!");
        }

        String encodedUsername = encodeString(username);

        String token = getTokenString(true);

        if (TextUtils.isEmpty(token)) {
            CLogger.logAtPriority(TAG, Log.WARN, "addCredentialsToUrl -- token is null/empty!");
            throw new BaseRuntimeException("Required credential (token) is missing");
        }

        // if there are parameters, there will be a '?' in url ...
        String query = (-1 < source.indexOf('?')) ? "&" : "?";

        return String.format(Locale.US, "%s%susername=%s&token=%s", source, query, encodedUsername, token);
    }

    public IGConnectionStatus getIridiumStatus() {
        return iridiumStatus;
    }

    public boolean hasAnyDevice() {
        return hasActiveGmn() || isIridiumGoTab() || isIridiumExecTab();
    }

    public void setIridiumExecStart(long execStart) {
        iridiumExecStart = execStart;
    }

    public boolean hasPendingItems() {
        if (hasPendingItemsNeedingDownload()) {
            return true;
        }
        return false;
    }

    public String getGmnStatusText() {
        return gmnStatusText;
    }

    /**
     * Merges the lists, recalculates the sizes, then signals that the rebuild is complete, in that
     * order, on the main thread as recalculateTotals requires. It runs inline when already on that
     * thread and is posted there otherwise, so off the main thread it returns before the work is
     * done.
     */
    public void updateTotalDownloadSize(final String requestor) {
        final String svcName = TAG + ".updateTotalDownloadSize -- ";

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    updateDownloadList();
                    recalculateTotals();
                    signalRebuildComplete(requestor);
                } catch (Exception ex) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, svcName + "problem: ", ex);
                }
            }
        };

        if (AppUtils.isOnMainThread()) {
            runnable.run();
            return;
        }

        Handler handler = getMainHandler();
        if (handler != null) {
            handler.post(runnable);
        }
    }

    public int getGmnSignalStrength() {
        return gmnSignalStrength;
    }

    public void setIridiumExecTotal(long execTotal) {
        iridiumExecTotal = execTotal;
    }

    /**
     * Exec setters store the value every time, but notify only when it changed and the Exec tab is
     * selected.
     */
    public void setIridiumExecSignalStatus(SignalStatus status) {
        if (execSignalStatus != status) {
            execSignalStatus = status;

            if (isIridiumExecTab()) {
                notifyPropertyChanged(PROPERTY_IRIDIUMEXEC_CONNECTIONSIGNALSTATUS);
            }
        }
    }

    public TransitionType getTransition() {
        return transition;
    }

    public void setIridiumExecSignalStrength(int s) {
        // range: 0 -> 4
        if (execSignalStrength != s) {
            execSignalStrength = s;

            if (isIridiumExecTab()) {
                notifyPropertyChanged(PROPERTY_IRIDIUMEXEC_CONNECTIONSIGNALSTRENGTH);
            }
        }
    }

    public String getVerifyMessage() {
        return verifyMessage;
    }

    public void setIridiumExecStatusText(String statusText) {
        String oldText = execStatusText;
        execStatusText = statusText;

        if (!Objects.equals(oldText, statusText) && isIridiumExecTab()) {
            notifyPropertyChanged(PROPERTY_IRIDIUMEXEC_CONNECTIONSTATUSTEXT);
        }
    }

    /**
     * note: may be called on a non-gui thread ...
     */
    public void cancelSlowDisconnect() {
        synchronized (SLOW_TAG) {
            CLogger.logAtPriority(SLOW_TAG, Log.VERBOSE, "cancelSlowDisconnect -- starting...");

            if (slowDisconnectToken != null) {
                Handler mainHandler = getMainHandler();

                if (slowDisconnectTimer != null) {
                    slowDisconnectTimer.pause();
                }
                mainHandler.removeCallbacksAndMessages(slowDisconnectToken);
                slowDisconnectToken = null;

                CLogger.logAtPriority(SLOW_TAG, Log.WARN, "cancelSlowDisconnect -- timer cancelled. Yey!");
            }

            // always clear these values, whether a timer was cancelled or not ..
            slowDisconnectTimer = null;
            slowDisconnectTab = null;

            CLogger.logAtPriority(SLOW_TAG, Log.VERBOSE, "cancelSlowDisconnect -- done");
        }
    }

    /**
     * Leaving the screen is blocked only while downloads are active or pending on an Iridium tab,
     * and then only when the GO helper forbids it or an Exec connection request is up. Every other
     * case returns true.
     */
    public boolean getNavigationEnabled() {
        boolean result = true;

        if (!hasActiveOrPendingDownloads()) {
            return true; // <-
        }

        boolean iridiumGoRequested = isIridiumGoTab();
        boolean iridiumExecRequested = isIridiumExecTab();

        if (!iridiumGoRequested && !iridiumExecRequested) {
            return true; // <-
        }

        if (iridiumGoRequested && !IridiumGOHelper.readCanNavigateAway()) {
            result = false;
        } else if (iridiumExecRequested && IridiumExecHelper.getSMRequestConnection()) {
            result = false;
        }

        if (!result) {
            CLogger.logAtPriority(TAG, Log.DEBUG, "getNavigationEnabled -- navigation DISABLED");
        }

        return result;
    }

    public void setIridiumExecTimeText(String timeText) {
        if (!Objects.equals(execTimeText, timeText)) {
            execTimeText = timeText;
        }
    }

    /**
     * False whenever on-demand mode is off, even with no downloads at all.
     */
    public boolean isOnDemandIdle() {
        if (isOnDemandMode()) {
            return !hasActiveOrPendingDownloads();
        }

        return false;
    }

    /**
     * Case-insensitive match against the tab the timer was scheduled for. With nothing scheduled
     * the tab is null, so nothing is cancelled.
     */
    public void cancelSlowDisconnectFor(String cancelTab) {
        CLogger.logAtPriority(SLOW_TAG, Log.VERBOSE, "cancelSlowDisconnectFor -- starting; whichTab: " + cancelTab);

        if (cancelTab.equalsIgnoreCase(slowDisconnectTab)) {
            cancelSlowDisconnect();
        }
    }

    public void notifyIridiumStatusTextChanged() {
        notifyPropertyChanged(PROPERTY_IRIDIUMGO_CONNECTIONSTATUSTEXT);
    }

    public void setIridiumStartTime(long time) {
        iridiumStartTime = time;
    }

    public String getOptimizerStatusText() {
        return optimizerStatusText;
    }

    public void notifyIridiumCantFindDevice() {
        notifyPropertyChanged(PROPERTY_IRIDIUMGO_CANTFINDDEVICE);
    }

    /**
     * Compares before setting, so only a real change reaches setNavigationEnabled and its event.
     */
    protected void updateNavigation() {
        boolean enabled = getNavigationEnabled();

        if (navigationEnabled != enabled) {
            setNavigationEnabled(enabled);
        }
    }

    public GMN.OptimizerInterface getOptimizerInterface() {
        return optimizerInterface;
    }

    public void notifyOptimizerStatusText() {
        notifyPropertyChanged(PROPERTY_OPTIMZERCONNECTIONSTATUSTEXT);
    }

    public void setIridiumTotal(long iridiumTotal) {
        this.iridiumTotal = iridiumTotal;
    }

    /**
     * Writes a user-facing "parameterError" into the given object when area exceeds maxArea, using
     * the square root of maxArea as the side length. Example: area 900 and maxArea 400 give "about
     * 20°". Returns false whenever the object carries a parameterError, including one set earlier.
     * A null object passes.
     */
    protected boolean checkParameters(JSONObject stringParams) {
        String svcName = TAG + ".checkParameters -- ";

        if (stringParams == null) {
            return true;
        }

        try {
            boolean hasArea = stringParams.has("area");
            boolean hasMaxArea = stringParams.has("maxArea");

            if (hasArea && hasMaxArea) {
                long area = stringParams.getLong("area");
                long maxArea = stringParams.getLong("maxArea");

                if (area > maxArea) {
                    long separation = (long) Math.sqrt(maxArea);
                    stringParams.put("parameterError", String.format(Locale.US,
                            "Requested area is too large. Please try an area smaller than about %d\u00b0 in latitude by %d\u00b0 in longitude.",
                            Long.valueOf(separation), Long.valueOf(separation)));
                }
            }
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, svcName + "problem: ", ex);
        }

        return !stringParams.has("parameterError");
    }

    public void publishOptimizerStatus(String statusText) {
        notifyPropertyChanged(PROPERTY_OPTIMZERCONNECTIONSTATUSTEXT, statusText);
    }

    public void setIridiumSignalStatus(SignalStatus status) {
        if (iridiumSignalStatus != status) {
            iridiumSignalStatus = status;

            if (isIridiumGoTab()) {
                notifyPropertyChanged(PROPERTY_IRIDIUMGO_CONNECTIONSIGNALSTATUS);
            }
        }
    }

    /**
     * Runs a list of rebuild steps on the background pool. Settings notifications are paused
     * during the run unless something else already paused them. Each name has any "(...)" suffix
     * stripped before doRebuildNow, so "rebuildOffshoreList()" runs as "rebuildOffshoreList". The
     * whole list runs under rebuildLock, so it cannot interleave with rebuildNow. Empty and null
     * names are skipped.
     */
    private class RebuildTask implements Runnable {
        private String[] rebuildNames;
        private String requestor;

        private final String logTag = RebuildTask.class.getSimpleName();

        /**
         * @param rebuildNames - names of rebuild handlers
         * @param requestor    - what requested this rebuild
         */
        public void configure(String[] rebuildNames, String requestor) {
            this.rebuildNames = rebuildNames;
            this.requestor = requestor;
        }

        @Override
        public void run() {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            boolean pausedUpdatesHere = false;
            String currentName = null;

            try {
                String[] names = rebuildNames;
                if (names == null || names.length == 0) {
                    CLogger.logAtPriority(logTag, Log.ERROR, "'setRebuildNames' was null/empty. Nothing to do. Exiting!");
                    return; // <-
                }

                pausedUpdatesHere = !SMNotifyChanges.isUpdatesPaused();

                if (pausedUpdatesHere) {
                    SMNotifyChanges.pauseUpdates(logTag);
                }

                int count = 0;

                synchronized (BaseDownloader.rebuildLock) {
                    for (String name : rebuildNames) {
                        if (!TextUtils.isEmpty(name)) {
                            // strip any trailing '(...)' from the name ...
                            int index = name.indexOf("(");
                            if (index > 0) {
                                name = name.substring(0, index);
                            }

                            currentName = name;

                            CLogger.logAtPriority(logTag, Log.VERBOSE, "Requesting rebuild for: " + name);

                            BaseDownloader.doRebuildNow(name, requestor);
                            ++count;
                        }
                    }
                }

                CLogger.logAtPriority(logTag, Log.VERBOSE, "Finished rebuilds for " + count + " items.");
            } catch (Exception ex) {
                // Only the step name is logged here. Steps that fail inside doRebuildNow are
                // logged there and never reach this catch.
                CLogger.logAtPriority(logTag, Log.ERROR, "failed rebuilding for: " + currentName);
            } finally {
                if (pausedUpdatesHere) {
                    SMNotifyChanges.resumeUpdates(logTag);
                }
            }
        }
    }

    /**
     * Timer task posted by slowDisconnect. When it runs, it disconnects the tab captured at
     * scheduling time, even if the selection has changed since, then clears the shared timer and
     * token so a later slowDisconnect can schedule again.
     */
    private class SlowDisconnectTask extends LoopWorker {
        // disconnects the given tab when the timer expires

        private volatile String tabName;

        private final String logTag = SlowDisconnectTask.class.getSimpleName();

        private volatile boolean disconnected = false;

        /**
         * @param whichTab - tab to disconnect
         */
        public SlowDisconnectTask(String whichTab) {
            setTabName(whichTab);
        }

        @Override
        protected void onExit() {
            CLogger.logAtPriority(getLogTag(), Log.DEBUG, "exiting -- did we disconnect? " + disconnected);
        }

        @Override
        protected String getLogTag() {
            return logTag;
        }

        @Override
        protected void doWork() {
            CLogger.logAtPriority(getLogTag(), Log.WARN, "time is up; disconnecting [" + tabName + " tab] now!");

            disconnectTab("slowDisconnect#timeout", tabName);
            disconnected = true;

            slowDisconnectTimer = null;
            slowDisconnectToken = null;
        }

        public void setTabName(String tabName) {
            this.tabName = tabName;
        }
    }

    /**
     * Carries one settings batch into doUpdatedSettings off the notifying thread, then drops the
     * list once done.
     */
    private class UpdatedSettingsThread extends Thread {
        private static final String TAG = "T-updatedSettings";

        private ArrayList<String> settingNames;

        public UpdatedSettingsThread(ArrayList<String> names) {
            settingNames = names;
        }

        @Override
        public void run() {
            try {
                doUpdatedSettings(settingNames);
            } catch (Exception ex) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in UpdatedSettingsThread.run", ex);
            }

            settingNames = null;
        }
    }
}
