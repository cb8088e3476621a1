/*
 * Keeps the app's native settings in one eagerly created singleton, which loads and normalises
 * them when the class is first loaded and then serves typed reads and tracked writes. Every write
 * goes through addSetting2. It checks special keys, compares the new value with the current one,
 * coerces it to String, Boolean, Long or Double and stores it. It then records the key in a
 * lock-guarded changed list and pushes a current-versus-previous delta to the web-view fragment,
 * following request-source and notifier rules. The strict typed getters read through
 * getSettingInfo and throw on a type mismatch, while the ...WithConversion variants return
 * sentinel values instead. clearSettingsCache snapshots the previous store and empties the changed
 * list, so later deltas and the batch notifications from addSettings2 cover only writes made since
 * then.
 */
package com.evledor.mobile.android.pref.mgr;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.evledor.mobile.android.pref.mgr.sm.SMNotifyChanges;
import com.evledor.mobile.android.pref.mgr.sm.SettingsBase2;
import com.evledor.mobile.android.pref.mgr.sm.SettingsPrefs;
import com.evledor.mobile.android.pref.mgr.sm.StoreKind;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DataException;
import com.evledor.mobile.android.util.DateUtils;
import com.evledor.mobile.android.util.JsonUtils;
import com.evledor.mobile.android.util.SentryLogger;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.mobile.android.web.PWGWebViewFragment;
import com.evledor.mobile.android.web.ImageFormat;
import com.evledor.mobile.android.web.MapTileHelper;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.pref.mgr.NotifierKeys;
import com.evledor.task.AsyncTaskBase;
import com.evledor.util.AppHelper;
import com.evledor.util.SessionHelper;
import com.evledor.util.UiHelper;
import com.evledor.util.WebViewHelper;

import exceptions.InitializationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "source of truth" for all native app settings
 */
public class SettingsManager extends SMNotifyChanges {

	private static final String TAG = "SetnMgr"; //aka SettingsManager

	private static final String SETN_ADD_OBJ = "Setn-Add-Obj";
	private static final String SETN_DEL_OBJ = "Setn-Del-Obj";
	private static final String SETN_ADD_LONG = "Setn-Add-Long";
	private static final String SETN_DEL_LONG = "Setn-Del-Long";
	private static final String SETN_ADD_JSON = "Setn-Add-JSON";

	//SETN -> SETTINGs
	public static final String LOG_TAG = "Setn-Log";
	private static final String SETN_GUI = "Setn.w.GUI";
	private static final String SETN_NONGUI = "Setn      ";
	private static final String SETN_DEFAULT_TAG = "Setn.Default";
	private static final String SETN_DEV_STATE = "Setn-DevState";

	/**
	 * Substituted for the value of any key that SettingsRegistry marks confidential when settings
	 * are dumped; dumpASetting masks such keys in every case, dumpEachSetting only when
	 * AppUtils.isEnabled().
	 */
	public static final String SETN_CONFIDENTIAL = "-hidden-"; //shown in place of confidential values

	/**
	 * Numeric codes shared with MatchState and returned by compareSettingValue: 0 same, 1
	 * different, -1 failed. addSetting2 treats anything other than 0, including -1, as a change
	 * that must be notified.
	 */
	private static final int MATCHSTATE_SAME = 0;
	private static final int MATCHSTATE_DIFFERENT = 1;
	private static final int MATCHSTATE_FAILED = -1;

	/**
	 * The code field mirrors the MATCHSTATE_ constants; compareSettingValue returns these codes as
	 * plain ints rather than enum constants.
	 */
	@Keep
	private enum MatchState {

		SAME(0), //both keys/values are the same
		DIFFERENT(1), //at least ONE key is different (missing/includes extra), or has a different/changed value
		FAILED(-1)  ; //there was a problem performing the comparison

		public final int code;

		MatchState(int code) { this.code = code; }

		/**
		 * Maps a numeric code back to its constant by a linear scan over values(); any code other
		 * than 0 or 1, e.g. 7, resolves to FAILED instead of throwing, unlike the built-in
		 * valueOf(String).
		 */
		public static MatchState valueOf(int code) {
			for (MatchState type: MatchState.values()) {
				if (code == type.code) return type;
			}
			return FAILED;
		}

	} //end of enum MatchState


	/**
	 * Set to true near the end of a completed initialize run; it stays false when initialize logs
	 * a checked exception, and the guard at the top of initialize reads it to stop a second run.
	 */
	private static boolean initialized;

	/**
	 * Guards the body of initialize. It is declared above the instance field and the static block,
	 * so it is already assigned when initialize runs during class initialization; initialize also
	 * checks it for null.
	 */
	private static final Object initLock = new Object();

	/**
	 * Keys written since the last clearSettingsCache, one entry per key, in first-write order. The
	 * add, remove, clear and copy helpers all hold changedKeysLock while touching it.
	 */
	private static final ArrayList<String> changedKeys = new ArrayList<>();

	private static final Object changedKeysLock = new Object();

	/**
	 * Held for a whole DumpTask run, so two background dumps do not interleave their log lines.
	 */
	private static final Object dumpLock = new Object();

	/**
	 * Held by updateSettingsFromGuiChanges, so batches of preference edits are applied one at a
	 * time.
	 */
	private static final Object guiLock = new Object();

	//previously stored app version, and the current (sanitized) app version
	protected static String appVersion;
	/**
	 * appVersion keeps the Client_AppVersion value found in storage before applyClientSettings
	 * overwrites it (null if absent or not a String); sanitizedAppVersion keeps the value written
	 * in its place, so comparing the two shows whether the stored version differed from the
	 * running one.
	 */
	protected static String sanitizedAppVersion;

	public static final String MAP_TILE_EXTN = ImageFormat.JPG90.toString();

	//indicates that a setting value is not set / invalid
	public static final int INVALID_INT = Integer.MIN_VALUE;
	/**
	 * Sentinels returned by the ...WithConversion getters when a key is missing or unreadable.
	 * They are legal values too, so a stored Integer.MIN_VALUE or Long.MIN_VALUE cannot be told
	 * apart from 'missing'; isValidInt and isValidLong test against them.
	 */
	public static final long INVALID_LONG = Long.MIN_VALUE;
	/**
	 * NaN never equals itself, so callers must test with Double.isNaN, as
	 * getSettingAsDoubleOrDefault does, rather than comparing to INVALID_DOUBLE with ==.
	 */
	public static final double INVALID_DOUBLE = Double.NaN;

	//Public Constants for each Setting...
	//Tip: search for well known prefixes to find the correct section:
	//  App_ ; Client_ ; Dev_ ; Internal_ ; IridiumGO_ ; IridiumExec_

	public static final String ENABLE_REFRESH_KEY = "App_EnableRefresh";
	public static final String ENABLE_SETTINGS_KEY = "App_EnableSettings";

	public static final String APP_CURRSCREEN_KEY = "App_CurrentScreen";
	public static final String APP_CURRSTATE_KEY = "App_CurrentState";
	public static final String APP_ENABLEEXTNURLS_KEY = "App_EnableExternalUrls";
	public static final String APP_ENABLELOGGING_KEY = "App_EnableLogging";
	public static final String APP_ENABLETOUR_KEY = "App_EnableTour";
	public static final String APP_ENABLENAVIGATION_KEY = "App_EnableNavigation";
	public static final String APP_ENABLEBRIDGELOGGING_KEY = "App_EnableBridgeLogging";
	public static final String APP_ENABLEJSLOGGING_KEY = "App_EnableJSLogging";
	public static final String APP_ENABLENETWORKLOGGING_KEY = "App_EnableNetworkLogging";
	public static final String APP_ENABLEWCLOGGING_KEY = "App_EnableWebClientLogging";
	public static final String APP_ENABLEWEBVIEW_KEY = "App_EnableWebView";
	public static final String APP_ENABLEWEBVIEW_DBG_KEY = "App_EnableWebViewDebugging";
	public static final String APP_REFRESH_AFTER_RELOAD_KEY = "App_ShouldRefreshAfterReload";

	public static final String BILLING_CURRSTATE_KEY = "Billing_CurrentState";
	public static final String BILLING_CURRSELN_KEY = "Billing_CurrentSelection";

	public static final String CLIENT_APPNAME_KEY = "Client_AppName";
	public static final String CLIENT_APPSTORE_KEY = "Client_AppStore";
	public static final String CLIENT_APPTITLE_KEY = "Client_AppTitle";
	public static final String CLIENT_APPVERS_KEY = "Client_AppVersion";
	public static final String CLIENT_DEVFORMAT_KEY = "Client_DeviceFormat";
	public static final String CLIENT_DEVFRIENDLYNAME_KEY = "Client_DeviceFriendlyName";
	public static final String CLIENT_DEVMODEL_KEY = "Client_DeviceModel";
	public static final String CLIENT_DEVNAME_KEY = "Client_DeviceName";
	public static final String CLIENT_DEVREGISTERED_KEY = "Client_DeviceRegistered";
	public static final String CLIENT_DEVREGREQ_KEY = "Client_DeviceRegistrationRequired";
	public static final String CLIENT_DEVRUNTIME_KEY = "Client_DeviceRuntime";
	public static final String CLIENT_DEVSCALESUFFIX_KEY = "Client_DeviceScaleSuffix";
	public static final String CLIENT_DEVTOKEN_KEY = "Client_DeviceToken";
	public static final String CLIENT_DEVUID_KEY = "Client_DeviceUID";
	public static final String CLIENT_HELPSECTION_KEY = "Client_HelpSection";
	public static final String CLIENT_LOGGEDIN_KEY = "Client_LoggedIn";
	public static final String CLIENT_OFFLINE_KEY = "Client_Offline";
	public static final String CLIENT_SESSIONID_KEY = "Client_SessionId";
	public static final String CLIENT_SERVERNAME_KEY = "Client_ServerName";
	public static final String CLIENT_SYSNAME_KEY = "Client_SystemName";
	public static final String CLIENT_SYSVERS_KEY = "Client_SystemVersion";
	public static final String CLIENT_USERAGENT_KEY = "Client_UserAgent";

	public static final String DWNLD_DWNLDTAB_KEY = "Download_DownloaderTab";

	public static final String INT_LOCATION_CHANGED_KEY = "Internal_LocationChanged";
	public static final String INT_OFFLINEOVERRIDE_KEY = "Internal_OfflineOverride"; //boolean
	public static final String INT_REFRESH_IN_PROGRESS_KEY = "Internal_RefreshInProgress";
	public static final String INT_SPINNER_RUNNING_KEY = "Internal_SpinnerRunning";
	public static final String INT_SPLITPANE_KEY = "Internal_SplitPaneMode";
	public static final String INT_CONNECTIONLOST_KEY = "Internal_ConnectionLost"; //boolean

	/**
	 * Exempt from change detection: compareSettingValue reports these two keys as different on
	 * every call, so writing the same value again from the native side still stores it and
	 * notifies.
	 */
	public static final String IRIDIUMEXEC_REQUESTSTATUS_KEY = "IridiumExec_RequestStatus";
	public static final String IRIDIUMEXEC_REQUESTCONNECTION_KEY = "IridiumExec_RequestConnection";

	/**
	 * Obsolete keys; removeObsoleteSettings sets both to null on every start.
	 */
	public static final String GRAPHS_SHOWGFSANDCMC = "Graphs_ShowGFSandCMC";
	public static final String TABLES_SHOWCMC = "Tables_ShowCMC";

	public static final String MAPS_TILEURL_KEY = "Maps_TileLayerUrl";
	public static final String MAPS_TILEOVERRIDEURL_KEY = "Maps_TileOverrideUrl";
	public static final String MAPS_GRIBTILEOVERRIDEURL_KEY = "Maps_GribTileOverrideUrl";

	/**
	 * Special-cased in addSetting2: it cannot be removed, the new value must convert to a long,
	 * and it must not equal DateUtils.sentinelValue.
	 */
	public static final String ROUTING_STARTTIMEUNIX_KEY = "Routing_StartTimeUnix";
	public static final String ROUTING_STARTNOW_KEY = "Routing_StartNow";

	/**
	 * addSetting2 accepts a new value for this key only when validateTimeZone passes, which also
	 * means it cannot be removed through addSetting2.
	 */
	public static final String ROUTING_TIMEZONE_KEY = "Routing_Timezone";

	public static final String USER_EMAIL_KEY = "User_Email";
	public static final String USER_REGISTRATION_KEY = "User_RegistrationId";

	/**
	 * Writes to this key from any non-bridge source are promoted to NATIVE_NOTIFY in addSetting2,
	 * and a write that changes it makes notifyChangeForWebview load the page named by the new
	 * value.
	 */
	public static final String CURRENT_PAGE_KEY = "App_CurrentPage";

	//some private constants
	private static final String LOCATION_SHOWONGRAPH_KEY = "Location_ShowOnGraphs";
	private static final String GENERAL_DIRECTIONLOCATION_KEY = "General_DirectionIndicator";

	//session id key used for Offshore; see getSessionIdKey
	private static final String USER_SERVERSESSIONID_KEY = "User_ServerSessionId";


	//setting PREFIXES:

	public static final String CLIENT_SETTING_PREFIX = "Client_";

	//Dev_ settings cannot be changed by the web app
	public static final String DEV_SETTING_PREFIX = "Dev_";

	//Internal_ settings cannot be changed by the web app
	public static final String INTERNAL_SETTING_PREFIX = "Internal_";

	public static final String IRIDIUMGO_PREFIX = "IridiumGO_";
	public static final String IRIDIUMEXEC_PREFIX = "IridiumExec_";

	private static final boolean ADD_SETTING_LOG_ENABLED = false;

	private static final boolean LOG_SKIPPED_INJECTS = false;

	private static final String ADD_SETTING = "addSetting ";

	private static final String INIT_SETTINGS = "init-done";

	private static final String ADD_SETTINGS = "addSettings (json)";

	private static final String DUMP = "DumpSettings";

	/**
	 * Compile-time switch: when true, initialize queues a background dump of every setting once
	 * loading has finished.
	 */
	private static final boolean DUMP_ON_INIT = true;

	private static final boolean DUMP_ON_ADD = true;

	/**
	 * When true, addSettings2 queues a dump whenever its batch notification actually reached the
	 * web view.
	 */
	private static final boolean DUMP_ON_ADD_MULTIPLE = true;

	private static final boolean DUMPING_SINGLE = false;

	private static final boolean WIPE_GUI_PREFS = false;

	private static final boolean sShowKeyRemoval = false;


	//shown in place of a missing value
	private static final String NULL_STR = "-null-";


	//singleton; use getInstance()
	protected SettingsManager() {}


	/**
	 * Created eagerly. It must stay above the static block, which calls
	 * getInstance().initialize(); Java runs static initializers in textual order, so with the
	 * block first, getInstance() would return null there.
	 */
	private static final SettingsManager instance = new SettingsManager();


	static {
		// Runs once, when the class is first loaded, on whichever thread first touches
		// SettingsManager; the JVM makes other threads that touch the class wait until this block,
		// and so the full initialize, has finished.
		CLogger.infoWithTag(TAG, "<static> SettingsManager - starting 'static' init...");
		getInstance().initialize();
		CLogger.infoWithTag(TAG, "<ctor+static> SettingsManager - Done!");
	}


	//public access to the instance
	public static SettingsManager getInstance() {
		return (instance);
	}


	/**
	 * Delegates the conversion to getCurrentSettingAsBoolean from the base store; any exception it
	 * throws is logged and yields false, so a false result may mean either 'false' or
	 * 'unreadable'.
	 */
	public static boolean getSettingAsBooleanWithConversion(final String key) {
		boolean result = false;
		try {
			result = getInstance().getCurrentSettingAsBoolean(key);
		}
		catch (Exception e) {
			CLogger.warnWithThrowable(TAG, "getSettingAsBooleanWithConversion -- problem converting" +
					" to boolean; key: "+key, e);
		}
		return (result);
	}


	public static void setLoggedIn(final boolean loggedIn, final String forWhat, final RequestSource source) {

		boolean hasKey = hasSetting(CLIENT_LOGGEDIN_KEY);
		if (hasKey) {
			try {
				getSettingAsBoolean(CLIENT_LOGGEDIN_KEY);
			}
			catch (SettingException e) {
				CLogger.errorWithThrowable(TAG, "problem in setLoggedIn", e);
			}
		}

		addSetting2(CLIENT_LOGGEDIN_KEY, loggedIn, forWhat, source, null);

	} //end of setLoggedIn


	/**
	 * Accepts a DOUBLE or a LONG value; a long is widened, e.g. a stored 3L returns 3.0. An
	 * INTEGER, STRING or BOOLEAN value, or a missing key, goes to throwSettingTypeMismatch.
	 */
	public static double getSettingAsDouble(final String key) throws SettingException {
		PrefValue pv = getSettingInfo(key);
		PrefType expectedType = PrefType.DOUBLE;
		PrefType actualType = pv.type;
		// whole numbers are stored as Long (coerceValueToSupportedType), and read as a double too
		if (expectedType != actualType && PrefType.LONG != actualType) {
			String msg = "getSettingAsDouble -- Setting with key ["+key+"] is not a double," +
					" or has been removed";
			throwSettingTypeMismatch(msg, expectedType, actualType);
		}
		return (PrefType.LONG == actualType ? pv.longValue : pv.number);
	}


	/**
	 * Sets 'offline'.
	 * @param offline new offline state
	 * @param forWhat source of change
	 * @param source enum to identify the source of the update
	 * @param notifier notifier for the change
	 */
	public static void setOffline(boolean offline, String forWhat, RequestSource source, String notifier) {
		addSetting2(CLIENT_OFFLINE_KEY, offline, forWhat, source, notifier);
	}


	/**
	 * Returns INVALID_DOUBLE (NaN) both when the key is absent and when getCurrentSettingAsDouble
	 * throws; both cases are logged, so callers should test the result with Double.isNaN.
	 */
	public static double getSettingAsDoubleWithConversion(final String key) {
		double result = INVALID_DOUBLE;
		boolean hasKey = hasSetting(key);
		if (!hasKey) {
			String msg = "getSettingAsDoubleWithConversion #1 -- You don't have this setting: "+key;
			CLogger.warn(TAG, msg);
		}
		else {
			try {
				result = getInstance().getCurrentSettingAsDouble(key);
			}
			catch (Exception e) {
				String msg = "getSettingAsDoubleWithConversion #1 -- problem getting" +
						" setting as a double: ";
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, msg, e);
			}
		}
		return (result);
	}


	/**
	 * Writes with NATIVE source. With clobberChangeFlag the key is then dropped from the changed
	 * list and the previous store gets the same value, so later batch deltas and
	 * hasChangedSettings stop reporting it; the single-key injection inside addSetting2 has
	 * already happened by then.
	 */
	public static void setOfflineOverride(boolean onOff, String forWhat, boolean clobberChangeFlag) {

		addSetting2(INT_OFFLINEOVERRIDE_KEY, onOff, forWhat, RequestSource.NATIVE, null);

		if (clobberChangeFlag) {

			removeChangedKey(INT_OFFLINEOVERRIDE_KEY);
			updatePreviousSetting(INT_OFFLINEOVERRIDE_KEY, onOff);
		}

	} //setOfflineOverride


	/**
	 * A missing key, an unreadable value and a stored NaN all map to the default; e.g. with no key
	 * and a default of 2.5 the result is 2.5.
	 */
	public static double getSettingAsDoubleOrDefault(final String key, double valueIfInvalidDouble) {
		double result = getSettingAsDoubleWithConversion(key);
		if (Double.isNaN(result)) result = valueIfInvalidDouble;
		return (result);
	}


	/**
	 * forWhat only appears in the log line; the write itself is tagged "setRefreshEnabled". The
	 * passed source and notifier go to addSetting2 unchanged.
	 */
	public static void setRefreshEnabled(final boolean enabled, final String forWhat,
										 final RequestSource source, final String notifier) {
		CLogger.infoWithTag(TAG, "setRefreshEnabled -- "+ENABLE_REFRESH_KEY+
				" to: "+enabled+" ; for: "+forWhat);
		addSetting2(ENABLE_REFRESH_KEY, enabled, "setRefreshEnabled", source, notifier);
	} //end of setRefreshEnabled


	public static int getSettingAsInteger(final String key) throws SettingException {
		PrefValue pv = getSettingInfo(key);
		PrefType expectedType = PrefType.INTEGER;
		// Before the type check, a STRING made only of digits is parsed: "42" returns 42, while
		// "-5" or "4.0" fall through and throw a type mismatch; a digit string beyond int range,
		// such as "3000000000", makes Integer.parseInt throw NumberFormatException.
		PrefType actualType = pv.type;
		// whole numbers are stored as Long (coerceValueToSupportedType), and a list preference's
		// pick as its text (OffshoreGribFragment); both are read as an int too
		if (PrefType.STRING == actualType && pv.text.matches("\\d+")) return Integer.parseInt(pv.text);
		if (expectedType != actualType && PrefType.LONG != actualType) {
			String msg = "getSettingAsInteger -- Setting with key ["+key+"] is not an integer," +
					" or has been removed";
			throwSettingTypeMismatch(msg, expectedType, actualType);
		}
		// A LONG is narrowed with a plain cast, which keeps the low 32 bits, so 5000000000L comes
		// back as 705032704.
		return (PrefType.LONG == actualType ? (int) pv.longValue : pv.intValue);
	}


	/**
	 * Resolves the key through getSessionIdKey and returns early when the stored string equals
	 * sessionIdVal; a stored non-string is logged and treated as absent. A null sessionIdVal with
	 * an existing id removes the key through addSetting2.
	 */
	public static void setSessionId(final String sessionIdVal, final String forWhat) {

		final String key = getSessionIdKey();
		String existingSessionId;

		if (hasSetting(key)) {
			try {
				existingSessionId = getSettingAsString(key);
			}
			catch (SettingException e) {
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in setSessionId", e);
				existingSessionId = null;
			}
		}
		else {
			existingSessionId = null;
		}
		if (null != existingSessionId && existingSessionId.equals(sessionIdVal)) {
			CLogger.logAtPriority(TAG, Log.VERBOSE, "setSessionIdvalue is unchanged");
			return;
		}

		addSetting2(key, sessionIdVal, forWhat, RequestSource.NATIVE, null);

	} //end of setSessionId

	/**
	 * Reads the value as text and parses it as a double before truncating toward zero: "3.7" gives
	 * 3, "-3.7" gives -3, "12" gives 12, and values beyond int range saturate, e.g. "1e12" gives
	 * 2147483647. A missing key or text that fails to parse yields INVALID_INT.
	 */
	public static int getSettingAsIntegerWithConversion(final String key) {
		int result = INVALID_INT;
		boolean hasKey = hasSetting(key);
		if (!hasKey) {
			String msg = "getSettingAsIntegerWithConversion #1 -- You don't have this setting: "+key;
			CLogger.warn(TAG, msg);
		}
		else {
			try {
				String temp = getInstance().getCurrentSettingAsStringOrFallback(key, null);
				if (temp != null) result = Double.valueOf(temp).intValue();
			}
			catch (Exception e) {
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getSettingAsIntegerWithConversion" +
						" #1 -- problem: ", e);
			}
		}
		return (result);
	}


	public static void setSettingsEnabled(final boolean enabled, final String forWhat, final RequestSource source) {
		CLogger.infoWithTag(TAG, "setSettingsEnabled -- "+ENABLE_SETTINGS_KEY+
				" to: "+enabled+" ; for: "+forWhat);
		addSetting2(ENABLE_SETTINGS_KEY, enabled, "setSettingsEnabled", source, null);
	} //end of setSettingsEnabled


	/**
	 * Any result equal to INVALID_INT is replaced; e.g. a missing key with default 10 returns 10.
	 */
	public static int getSettingAsIntegerOrDefault(final String key, int valueIfInvalidInt) {
		int result = getSettingAsIntegerWithConversion(key);
		if (!isValidInt(result)) result = valueIfInvalidInt;
		return (result);
	}


	/**
	 * Writes with NATIVE source and then clears the change bookkeeping for the key (changed list
	 * and previous store), so this toggle does not show up in later batch deltas sent to the web
	 * app.
	 */
	public static void setSplitPaneMode(final boolean enabled) {

		CLogger.infoWithTag(TAG, "setSplitPaneMode -- Setting "+INT_SPLITPANE_KEY+" to: "+enabled);
		addSetting2(INT_SPLITPANE_KEY, enabled, "setSplitPaneMode", RequestSource.NATIVE, null);

		removeChangedKey(INT_SPLITPANE_KEY);
		updatePreviousSetting(INT_SPLITPANE_KEY, enabled);

	}


	/**
	 * Returns a one-key object: {key: value} when the current store has a value and {key:
	 * JSONObject.NULL} when it has none, so the key is present unless a JSONException leaves the
	 * object empty. getPreviousSettingAsJSON leaves the key out instead.
	 */
	public static JSONObject getSettingAsJSON(final String key) {
		SettingsBase2 store = getInstance();
		JSONObject jsonBuff = new JSONObject();
		try {
			Object value = store.getCurrentSettingValue(key);
			if (value != null) jsonBuff.put(key, value);
			else {
				CLogger.infoWithTag(TAG, "getSettingAsJSON -- key is unknown: "+key);
				jsonBuff.put(key, JSONObject.NULL);
			}
		}
		catch (JSONException je) {
			CLogger.errorWithThrowable(TAG, "getSettingAsJSON -- problem getting value;" +
					" key: "+key, je);
		}
		return (jsonBuff);
	}


	/**
	 * Skips the write when the new URL equals the stored string. Otherwise source and notifier go
	 * through unchanged, so a bridge source still gets the read-only and notifier handling in
	 * addSetting2.
	 */
	public static void setTileUrl(final String newTileUrl, final String forWhat,
								  RequestSource source, final String notifier) {

		String existingTileUrl;
		boolean hasKey = hasSetting(MAPS_TILEURL_KEY);
		if (hasKey) {
			try {
				existingTileUrl = getSettingAsString(MAPS_TILEURL_KEY);
			}
			catch (SettingException e) {
				CLogger.errorWithThrowable(TAG, "problem in setTileUrl", e);
				existingTileUrl = null;
			}
		}
		else {
			existingTileUrl = null;
		}
		if (null != existingTileUrl && existingTileUrl.equals(newTileUrl)) {
			return;
		}

		CLogger.infoWithTag(TAG, "setTileUrl -- Setting "+MAPS_TILEURL_KEY+" to: "+newTileUrl);

		addSetting2(MAPS_TILEURL_KEY, newTileUrl, forWhat, source, notifier);

	} //end of setTileUrl


	/**
	 * Strict: only a LONG passes, so an INTEGER or DOUBLE throws even for a whole number;
	 * getSettingAsLongWithConversion is the tolerant variant.
	 */
	public static long getSettingAsLong(final String key) throws SettingException {
		PrefValue pv = getSettingInfo(key);
		PrefType expectedType = PrefType.LONG;
		PrefType actualType = pv.type;
		if (expectedType != actualType) {
			String msg = "getSettingAsLong -- Setting with key ["+key+"] is not a long," +
					" or has been removed";
			throwSettingTypeMismatch(msg, expectedType, actualType);
		}
		return (pv.longValue);
	}


	/**
	 * Same equality guard as setTileUrl, but the write always uses NATIVE source and the default
	 * notifier.
	 */
	public static void setUserAgent(String agentIn) {

		String existingAgent;
		boolean hasKey = hasSetting(CLIENT_USERAGENT_KEY);
		if (hasKey) {
			try {
				existingAgent = getSettingAsString(CLIENT_USERAGENT_KEY);
			}
			catch (SettingException e) {
				CLogger.errorWithThrowable(TAG, "problem in setUserAgent", e);
				existingAgent = null;
			}
		}
		else {
			existingAgent = null;
		}
		if (null != existingAgent && existingAgent.equals(agentIn)) {
			CLogger.infoWithTag(TAG, "setUserAgent -- value is unchanged");
			return;
		}

		CLogger.infoWithTag(TAG, "setUserAgent -- Setting "+CLIENT_USERAGENT_KEY+" to: "+agentIn);

		addSetting2(CLIENT_USERAGENT_KEY, agentIn, "setUserAgent", RequestSource.NATIVE, null);

	} //end of setUserAgent


	/**
	 * Goes through text and Double, so "1.9" gives 1, and whole numbers above 2^53 lose precision:
	 * "9007199254740993" parses to 9007199254740992. A missing key or unparsable text yields
	 * INVALID_LONG.
	 */
	public static long getSettingAsLongWithConversion(final String key) {
		long result = INVALID_LONG;
		boolean hasKey = hasSetting(key);
		if (!hasKey) {
			String msg = "getSettingAsLongWithConversion #1 -- You don't have this setting: "+key;
			CLogger.warn(TAG, msg);
		}
		else {
			try {
				String temp = getInstance().getCurrentSettingAsStringOrFallback(key, null);
				if (temp != null) result = Double.valueOf(temp).longValue();
			}
			catch (Exception e) {
				String msg = "getSettingAsLongWithConversion #1 -- key="+key+" ; problem: ";
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, msg, e);
			}
		}
		return (result);
	}


	/**
	 * applyOtherSettings sets User_Email to null during initialize, so an address stored here is
	 * cleared at the next start; an equal address returns before any write.
	 */
	public static void setUserEmail(String emailIn) {

		String existingEmail;
		boolean hasKey = hasSetting(USER_EMAIL_KEY);
		if (hasKey) {
			try {
				existingEmail = getSettingAsString(USER_EMAIL_KEY);
			}
			catch (SettingException e) {
				CLogger.errorWithThrowable(TAG, "problem in setUserEmail", e);
				existingEmail = null;
			}
		}
		else {
			existingEmail = null;
		}

		if (null != existingEmail && existingEmail.equals(emailIn)) {
			CLogger.infoWithTag(TAG, "setUserEmail -- value is unchanged");
			return;
		}

		CLogger.infoWithTag(TAG, "setUserEmail -- Setting "+USER_EMAIL_KEY+" to: "+emailIn);
		addSetting2(USER_EMAIL_KEY, emailIn, "setUserEmail", RequestSource.NATIVE, null);

	} //setUserEmail


	/**
	 * Any result equal to INVALID_LONG, which includes a missing key, is replaced by
	 * valueIfInvalidLong.
	 */
	public static long getSettingAsLongOrDefault(final String key, long valueIfInvalidLong) {
		long result = getSettingAsLongWithConversion(key);
		if (!isValidLong(result)) result = valueIfInvalidLong;
		return (result);
	}


	/**
	 * Like setUserEmail: an equal id returns early, and applyOtherSettings clears this key at each
	 * start.
	 */
	public static void setUserRegistration(String uuidIn) {

		String existingRegId;
		boolean hasKey = hasSetting(USER_REGISTRATION_KEY);
		if (hasKey) {
			try {
				existingRegId = getSettingAsString(USER_REGISTRATION_KEY);
			}
			catch (SettingException e) {
				CLogger.errorWithThrowable(TAG, "problem in setUserRegistration", e);
				existingRegId = null;
			}
		}
		else {
			existingRegId = null;
		}

		if (null != existingRegId && existingRegId.equals(uuidIn)) {
			CLogger.infoWithTag(TAG, "setUserRegistration -- value is unchanged");
			return;
		}

		CLogger.infoWithTag(TAG, "setUserRegistration -- Setting "+USER_REGISTRATION_KEY+
				" to: "+uuidIn);
		addSetting2(USER_REGISTRATION_KEY, uuidIn, "setUserRegistration", RequestSource.NATIVE, null);

	} //end of setUserRegistration


	/**
	 * Strict: a number stored as a Long or Double is not returned as text and throws a type
	 * mismatch; getSettingAsStringWithConversion is the tolerant variant.
	 */
	public static String getSettingAsString(final String key) throws SettingException {
		PrefValue pv = getSettingInfo(key);
		PrefType expectedType = PrefType.STRING;
		PrefType actualType = pv.type;
		if (expectedType != actualType) {
			String msg = "getSettingAsString -- Setting with key ["+key+"] is not a string," +
					" or has been removed";
			throwSettingTypeMismatch(msg, expectedType, actualType);
		}
		return (pv.text);
	}


	/**
	 * Shows a long toast on the frontmost context, if there is one; forUpgrade only picks the
	 * first word. It runs on whatever thread triggered class loading, and any failure, e.g. Toast
	 * on a thread without a Looper, is logged at verbose level and ignored.
	 */
	private static void showInitializingToast(boolean forUpgrade) {

		try {
			String toastMsg;

			if (forUpgrade) {
				toastMsg = "Upgrading";
			}
			else {
				toastMsg = "Initializing";
			}

			toastMsg = toastMsg + " Settings... Please wait.";

			if (!TextUtils.isEmpty(toastMsg)) {

				Context context = OffshoreApp.getFrontmostContext();

				if (context != null) {
					Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show();
				}
			}
		}
		catch (Exception e) {
			SentryLogger.verboseWithThrowable(TAG, "showInitializingToast -- problem displaying toast: ", e);
		}

	} //end of showInitializingToast


	/**
	 * Returns null for a missing key or when getCurrentSettingAsString throws JSONException; only
	 * JSONException is caught, so other exceptions reach the caller.
	 */
	public static String getSettingAsStringWithConversion(final String key) {
		String result = null;
		boolean hasKey = hasSetting(key);
		if (!hasKey) {
			String msg = "getSettingAsStringWithConversion #1 -- You don't have this setting: "+key;
			CLogger.warn(TAG, msg);
		}
		else {
			try {
				result =  getInstance().getCurrentSettingAsString(key);
			}
			catch (JSONException e) {
				String msg = "getSettingAsStringWithConversion #1 -- problem getting setting as a" +
						" string: ";
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, msg, e);
			}
		}
		return (result);
	}


	public static boolean isInitialized() {
		return (initialized);
	}


	/**
	 * Only null triggers the default; an empty string stored under the key is returned as is.
	 */
	public static String getSettingAsStringOrDefault(final String key, String valueIfEmptyString) {
		String result = getSettingAsStringWithConversion(key);
		if (null == result) result = valueIfEmptyString;
		return (result);
	}


	/**
	 * A REMOVED actual type becomes SettingNotFoundException, anything else SettingException. When
	 * AppUtils.isDisabled() and logging are both on, it is wrapped in a DataException instead;
	 * addSetting2 throws DataException without a throws clause, so it is unchecked and callers
	 * catching only SettingException will not catch it.
	 */
	private static void throwSettingTypeMismatch(String errorMsg, PrefType expected, PrefType actual)
			throws SettingException {
		SettingException settingException = (PrefType.REMOVED == actual)?
				new SettingNotFoundException(errorMsg, expected) : new SettingException(errorMsg, expected, actual);
		if (AppUtils.isDisabled() && CLogger.isLoggingEnabled()) {
			throw(new DataException(errorMsg, settingException));
		}
		else {
			throw(settingException);
		}
	}

	/**
	 * Classifies the current value into a PrefValue: REMOVED when the key is absent, BOOLEAN,
	 * STRING, DOUBLE, INTEGER or LONG by runtime class, and UNKNOWN both for other classes and
	 * when reading throws JSONException. Only the field that matches the type is filled; the
	 * others keep the constructor defaults.
	 */
	private static PrefValue getSettingInfo(final String key) {

		PrefValue pv = new PrefValue(PrefType.UNKNOWN, false, null, 0.0, 0, 0L);

		SettingsBase2 store = getInstance();

		boolean hasKey = hasSetting(key);
		if (!hasKey) {

			pv.type = PrefType.REMOVED;
			String msg = "getSettingInfo -- you don't have this setting: "+key;
			CLogger.warn(TAG, msg);
		}
		else {
			try {
				Object settingValue = store.getCurrentSettingValue(key);
				if (settingValue instanceof Boolean) {
					pv.type = PrefType.BOOLEAN;
					pv.flag = (Boolean)settingValue;
				}
				else if (settingValue instanceof String) {
					pv.type = PrefType.STRING;
					pv.text = (String)settingValue;
				}
				else if (settingValue instanceof Double) {
					pv.type = PrefType.DOUBLE;
					pv.number = (Double)settingValue;
				}
				else if (settingValue instanceof Integer) {
					pv.type = PrefType.INTEGER;
					pv.intValue = (Integer)settingValue;
				}
				else if (settingValue instanceof Long) {
					pv.type = PrefType.LONG;
					pv.longValue = (Long)settingValue;
				}
				else {
					String msg = "getSettingInfo -- found a setting that's not a boolean/string" +
							"/double/integer/long";
					CLogger.warn(TAG, msg);
				}
			}
			catch (JSONException je) {
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getSettingInfo -- problem getting" +
						" setting: ", je);
			}
		}
		return (pv);
	}


	/**
	 * Overwrites one key in the previous store. Deltas compare current against previous, so
	 * setting it equal to the current value hides a change, while setting it to null, as
	 * replaceSetting does, makes the next comparison run against an empty previous value.
	 */
	private static void updatePreviousSetting(String key, Object value) {
		try {
			getInstance().putPreviousSetting(key, value);
		}
		catch (JSONException je) {
			CLogger.errorWithThrowable(TAG, "Problem in updatePreviousSetting", je);
		}
	}


	/**
	 * Convenience method for those codepieces that have a Context, but not a instance of PWGWebViewFragment
	 * @return parent PWGWebViewFragment
	 */
	protected static PWGWebViewFragment getWebViewFragment() {
		return (WebViewHelper.getWebviewFragment());
	}


	/**
	 * Adds (or removes, when 'value' is null) a setting, and notifies the web-app / observers of the change.
	 * @param key name of the setting
	 * @param value new value, or null to remove the setting
	 * @param forWhat source of change
	 * @param source enum to identify the source of the update
	 * @param notifier notifier for the change; null means "@all"
	 */
	public static void addSetting2(String key, Object value, String forWhat,
								   RequestSource source, final String notifier) {

		SettingsManager sm = getInstance();

		// A null notifier means every listener. It becomes "@all", which notifyChangeForWebview
		// turns back into a null notifier key when injecting.
		final String effectiveNotifier = (null == notifier)? "@all" : notifier;

		// NOT_SET is rejected with an unchecked DataException before anything is read or written.
		if (RequestSource.NOT_SET == source) {
			throw(new DataException("addSetting - 'source' not valid!"));
		}

		boolean notifyChanges = false;
		boolean delayedSettingUpdate = false;

		boolean sourceIsBridge = RequestSource.BRIDGE == source;
		// Bridge writes to read-only keys (marked in the registry, or with the Dev_ or Internal_
		// prefix) are not stored; the current value is sent back instead, so the web app receives
		// the unchanged value.
		if (sourceIsBridge) {
			//read-only settings cannot be changed from the web-app; send the current value back instead
			if (isReadOnlySetting(key)) {
				notifyReadOnlyForWebview(key, forWhat, source, effectiveNotifier);
				return;
			}
		}
		else if (RequestSource.DELAYED == source) {
			// DELAYED writes are stored further down, but they return right after the store write,
			// skipping change tracking, GUI preference updates and notifications.
			delayedSettingUpdate = true;
		}
		else if ("@none".equals(effectiveNotifier)) {
			// A "@none" notifier from a native source is only logged here; the write still goes
			// ahead, and notifyChangeForWebview later skips the injection.
			String msg = "addSetting -- called with NOTIFIER_NONE. Everything ok?";
			CLogger.verbose(TAG, msg);
		}

		//make sure we don't store an invalid timezone value
		if (key.equals(ROUTING_TIMEZONE_KEY)) {

			// A null value, a non-string value, or a string that StringUtils.isBooleanString
			// accepts is dropped with a warning, so this key cannot be removed through
			// addSetting2.
			boolean isValidValue = validateTimeZone(value);
			if (!isValidValue) {
				CLogger.warn(SETN_ADD_OBJ, "*** WARNING: addSetting -- "+key+
						" new value ["+value+"] is invalid. Skipping!");
				return;
			}

		}

		//the Routing StartTime cannot be removed, and must be a valid 'long'
		else if (key.equals(ROUTING_STARTTIMEUNIX_KEY)) {

			// Start-time rules: removal is refused, the value must convert to a long, and it must
			// not equal DateUtils.sentinelValue; a value more than a month in the past is still
			// accepted, with only a warning.
			long latestLong = INVALID_LONG;

			if (null == value) {
				CLogger.warn(SETN_ADD_OBJ, "*** WARNING: addSetting -- "+ROUTING_STARTTIMEUNIX_KEY+
						" is special and cannot be removed!");
				return;
			}
			else {

				try {
					latestLong = SettingsPrefs.convertToLong(key, value);
				}
				catch (Exception e) {
					CLogger.logAtPriority(SETN_ADD_OBJ, Log.ERROR, "*** EXCEPTION: addSetting -- "+ROUTING_STARTTIMEUNIX_KEY+
							" is special; cannot convert new value to a 'long'. Skipping");
					return;
				}

				if (DateUtils.sentinelValue == latestLong) {
					CLogger.logAtPriority(SETN_ADD_OBJ, Log.WARN, "*** WARNING: addSetting -- "+ROUTING_STARTTIMEUNIX_KEY+
							" is special; new value is invalid. Skipping!");
					return;
				}

				//value looks valid
				else {

					long oneMonthAgo = DateUtils.unixOneMonthAgo();
					if (oneMonthAgo > latestLong) {
						CLogger.logAtPriority(SETN_ADD_OBJ, Log.WARN, "*** WARNING: addSetting -- "+ROUTING_STARTTIMEUNIX_KEY+
								"; new value is more than a month ago!");
					}
				}
			}
		}//end of examination of 'Routing_StartTimeUnix'

		else if (key.equals(CURRENT_PAGE_KEY)) {

			CLogger.logAtPriority(TAG, Log.VERBOSE, "`change` to CURRENT_PAGE_KEY (aka App_CurrentPage) incoming...");

			// The promotion stops the equal-value early return below from applying, so saving the
			// same page again still runs the notification and reload path. A DELAYED caller is
			// promoted too, but still stops after the write because delayedSettingUpdate was
			// already set.
			if (!sourceIsBridge) { //becomes 'native_notify' if NOT from the bridge
				source = RequestSource.NATIVE_NOTIFY;
			}

		}

		// Recorded only after the page-key promotion, so SMNotifyChanges sees the source that is
		// actually used.
		SMNotifyChanges.setRequestSource(source);

		boolean isGuiChange = forWhat.startsWith("!Observer");

		int compareResult;

		// JSONObject.NULL from parsed JSON takes the same removal branch as Java null.
		if (null != value && JSONObject.NULL != value) {

			try {

				// 0 same, 1 different, -1 comparison failed; only an exact 0 counts as unchanged
				// further on.
				compareResult = compareSettingValue(key, value);

				// Only NATIVE writes of an unchanged value are dropped here. Bridge, NATIVE_NOTIFY
				// and DELAYED writes of an equal value are still stored, and all but DELAYED still
				// reach the changed list and the web-view check.
				if (RequestSource.NATIVE == source) {

					//no real change from the native side; no need to notify the web-app
					if (compareResult == 0) {
						return;
					}
				}

				// Coercion comes after the comparison, so compareSettingValue sees the caller's
				// raw object, e.g. an Integer 7, while the store receives the coerced Long 7L. An
				// invalid type is discarded without storing.
				CoercedValue coercedValue = sm.coerceValueToSupportedType(key, value);
				if (!coercedValue.valid) {
					CLogger.logAtPriority(TAG, Log.ERROR, "addSetting -- FAILED to convert to a" +
							" support type; DISCARDING change for key: "+key);
					return; //exit now; no need to process further
				}

				value = coercedValue.value;
				// The current store is written before any notification, so listeners that read
				// settings see the new value.
				sm.putCurrentSetting(key, value);

				if (delayedSettingUpdate) {
					return; //exit now; processing state changes will occur later
				}

				notifyChanges = (compareResult != 0);

				if (notifyChanges) {

					// On a real change the GUI preferences get the new value and the key/notifier
					// pair is queued for SMNotifyChanges.
					SettingsPrefs.updateGUIPrefFromSettingChange(key, value);

					addToNotifyList(NotifierKeys.joinKeys(key, effectiveNotifier));
				}

				// The key is tracked even when compareResult is 0; later batch deltas against the
				// previous store filter out keys whose value did not move.
				addToChangedList(key);

				// Per-key injection; it compares the current store with the previous snapshot, not
				// with the value held before this call.
				notifyChangeForWebview(key, forWhat, source, effectiveNotifier);

			}
			catch (JSONException je) {
				CLogger.logAtPriorityWithThrowable(SETN_ADD_OBJ, Log.ERROR, " . addSetting(object)" +
						" -- problem in addSetting #2", je);
			}

		}
		else { //value is null; effectively deletes the setting

			try {

				// Removing a key that has no value compares as 0, so a NATIVE removal of an absent
				// key returns without writing.
				compareResult = compareSettingValue(key, value);

				if (RequestSource.NATIVE == source) {
					//no real change from the native side; no need to notify the web-app
					if (compareResult == 0) {
						return;
					}
				}

				sm.putCurrentSetting(key, null);

				if (delayedSettingUpdate) {
					return; //exit now; processing state changes will occur later
				}

				notifyChanges = (compareResult != 0);

				if (notifyChanges) {

					SettingsPrefs.updateGUIPrefFromSettingChange(key, null);

					addToNotifyList(NotifierKeys.joinKeys(key, effectiveNotifier));
				}

				addToChangedList(key);

				notifyChangeForWebview(key, forWhat, source, effectiveNotifier);

			}
			catch (JSONException je) {
				CLogger.logAtPriorityWithThrowable(SETN_DEL_OBJ, Log.ERROR, " . addSetting(object)" +
						" -- problem removing setting #1", je);
			}
		}

		// notifyChanges runs only for a real change and only while updates are not paused; while
		// paused, as during updateSettingsFromGuiChanges, nothing is called here.
		if (notifyChanges) {
			boolean updatesPaused = SMNotifyChanges.isUpdatesPaused();
			if (!updatesPaused) {
				SMNotifyChanges.notifyChanges();
			}
		}

	} //end of addSetting2


	public static boolean hasSetting(String key) {
		return (getInstance().hasCurrentSetting(key));
	}


	/**
	 * Update the settings with changes in the GUI prefs
	 * @param prefs Shared Prefs
	 * @param changedPrefKeys List of Preference keys that have changed
	 */
	public static void updateSettingsFromGuiChanges(SharedPreferences prefs, ArrayList<String> changedPrefKeys) {

		// The whole batch runs under guiLock and with observer updates paused, so each changed key
		// does not trigger its own notifyChanges call.
		synchronized (guiLock) {

			if (changedPrefKeys == null || changedPrefKeys.size() == 0) {
				return;
			}

			String changedPrefKey;

			if (prefs == null) {
				CLogger.logAtPriority(TAG, Log.ERROR, "updateSettingsFromGUIChanges #2 -- prefs was null, unable to access. FAILED.");
				return;
			}

			// One snapshot of the preferences; each changed key is then found by a linear scan of
			// it, so the cost grows with changed keys times stored preferences.
			Map<String, ?> prefsMap = prefs.getAll();
			Object valObj;
			boolean gotFirstMatch;
			String M;

			JSONObject jsonBuff = new JSONObject();

			int numKeys = changedPrefKeys.size();
			// Pauses only if nobody else already has; the finally block resumes only in that case,
			// so an outer pause stays in effect.
			boolean pauseUpdates = !SMNotifyChanges.isUpdatesPaused();
			try {

				if (pauseUpdates) SMNotifyChanges.pauseUpdates("GUI-change");

				for (int i = 0; i < numKeys; i++) {
					changedPrefKey = changedPrefKeys.get(i);

					gotFirstMatch = false;
					//look for the changed key among the GUI prefs
					for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {

						final String entryKey = entry.getKey();
						if (!changedPrefKey.equals(entryKey)) {
							continue;
						}

						// Converted by SettingsPrefs.convertToNumberTypeIfRequired before both the
						// comparison and the write, so the stored form matches what settings hold
						// for that key.
						valObj = SettingsPrefs.convertToNumberTypeIfRequired(entryKey, entry.getValue());
						boolean valueChanged = (compareSettingValue(changedPrefKey, valObj) != 0);

						// Unchanged values are skipped. A changed one is written with NATIVE
						// source and the "@all" notifier whether or not the key already existed;
						// the missing case only adds a warning.
						if (valueChanged) {

							if (hasSetting(changedPrefKey)) {
								addSettingNative(changedPrefKey, valObj, "GUI-change");
							}
							else {//changed a key that we don't have
								M = "updateSettingsFromGUIChanges #2 -- GUI settings changed," +
										" but we didn't have an existing value for this key: "+changedPrefKey;
								CLogger.warn(TAG, M);
								addSettingNative(changedPrefKey, valObj, "GUI-change");
							}

							try {
								jsonBuff.put(entryKey, valObj);
							}
							catch (JSONException je) {

								M = "updateSettingsFromGUIChanges #2 -- failed to save the" +
										" changed GUI prefs to settings";
								CLogger.errorWithThrowable(TAG, M, je);

							}

						}
						// Stops at the first matching entry; a changed key that is absent from the
						// preferences is logged after the scan and not written.
						gotFirstMatch = true;
						break;
					}

					if (!gotFirstMatch) {
						M = "updateSettingsFromGUIChanges #2 -- Yikes... shouldn't happen; failed" +
								" to find the changed key in the GUI prefs!";
						CLogger.warn(TAG, M);
					}
				}
			}
			finally {
				if (pauseUpdates) SMNotifyChanges.resumeUpdates("GUI-change");
			}

		}

	} //end of updateSettingsFromGuiChanges


	//sets a setting with the 'delayed' RequestSource; 'forWhat' is expected to start with "~"
	public static void addSettingDelayed(final String key, final Object value, final String forWhat) {

		// A forWhat without the "~" prefix is logged; when AppUtils.isDisabled() it throws
		// DataException instead of writing.
		if (!forWhat.startsWith("~")) {

			final String msg = "addSettingDelayed -- WARNING: called without special 'forWhat' prefix";
			CLogger.warn(TAG, msg);
			if (AppUtils.isDisabled()) throw new DataException(msg);

		}

		addSetting2(key, value, forWhat, RequestSource.DELAYED, null);

	} //end of addSettingDelayed


	/**
	 * Runs once, from the static initializer, under initLock. It decides whether stored settings
	 * must be wiped (nothing stored, or a version needing full replacement), loads storage, then
	 * puts fixed client values, removals and routing defaults on top. Revision upgrades run only
	 * when nothing was wiped, and the previous store is snapshotted at the end so startup values
	 * are not reported as changes. Runtime exceptions escape and fail class initialization; other
	 * exceptions are logged and leave initialized false.
	 */
	private void initialize() {

		try {

			CLogger.infoWithTag(TAG, "Initializing SettingsManger...");

			final Object lock = initLock;
			if (lock == null) {
				throw new InitializationException("SettingsManager.init() - lock was null!");
			}

			if (isInitialized()) {
				CLogger.logAtPriority(TAG, Log.ERROR, "init() -- called more than once. EXITING now");
				return;
			}

			synchronized (lock) {

				//first, get what version we have stored ... if ANY
				SettingsVersion storedVersion = SettingsVersion.load();

				//second, get the one the app says that it is
				SettingsVersion newVersion = SettingsRegistry.getSettingsVersion();

				// A stored version of 2 selects PREFIX storage mode before anything is read from
				// storage, and upgradeStorageModeIfNeeded runs after that choice.
				if (2L == storedVersion.version) {
					setStorageMode(SettingsBase2.StorageMode.PREFIX);
				}
				// Newer app versions store typed (prefixed) values, so numbers keep their type
				// across a restart.
				upgradeStorageModeIfNeeded();

				boolean forceReset = false;

				// Nothing stored means a first run and a full reset; a stored version that
				// SettingsVersion says needs full replacement also forces one, with the upgrade
				// toast instead.
				if (storedVersion.isUnset()) {

					showInitializingToast(false);

					forceReset = true;
				}
				else if (SettingsVersion.needsFullReplacement(storedVersion, newVersion)) {

					showInitializingToast(true);

					forceReset = true;
				}

				// A reset clears the GUI preferences before the defaults and stored values are
				// applied below.
				if (forceReset) {
					CLogger.unconditionalInfo(TAG, "init() - removing all GUI settings");
					SettingsPrefs.removeAllGUIPrefs();
				}

				// Defaults go in before storage is loaded. applyLoggingOverrides afterwards puts
				// the webview-debugging, bridge and JS keys again with true, so under
				// AppUtils.isDisabled() they win over stored values, while App_EnableLogging and
				// App_EnableNetworkLogging keep any loaded value.
				applyLoggingDefaults(false);

				refreshCurrentSettingsFromStorage();

				applyLoggingOverrides();

				// Applied after loading, so these values replace whatever storage held for the
				// same keys.
				applyClientSettings();
				removeUnimplementedSettings();
				removeObsoleteSettings();
				applyOtherSettings(); // Routing / StartTime

				//no upgrade is needed after a full reset
				long revsionIncrease = (forceReset)? 0 : SettingsVersion.revisionIncrease(storedVersion, newVersion);

				// A reset forces 0 above, so upgradeSettings runs only for a kept store whose
				// revisionIncrease is non-zero.
				if (0 != revsionIncrease) {
					CLogger.infoWithTag(TAG, "init() -- settings upgrade required to revision: "+revsionIncrease);
					showInitializingToast(true);

					upgradeSettings(storedVersion, newVersion);
				}

				// Snapshots current into previous and empties the changed list; without it, every
				// value loaded at startup would look new in the first delta sent to the web view.
				clearSettingsCache();

				// Set before onInitialized and developer setup, so code they call sees
				// isInitialized() as true.
				initialized = true;

				onInitialized();

				SettingsPrefs.setupDeveloperSettings();

				if (DUMP_ON_INIT) dumpAllSettings(INIT_SETTINGS);

			}
		}
		catch (RuntimeException e) {
			throw (e);
		}
		catch (Exception e) {
			CLogger.errorWithThrowable(TAG, "SettingsManager.init -- exception: ", e);
		}

	} //end of initialize()


	/**
	 * Supports one target revision, revisionId. A stored revision below it sets didUpgrade, and a
	 * new revision other than revisionId throws BaseRuntimeException before the revision is
	 * written to the GUI preferences. E.g. stored 3500 and new 3516 writes 3516; stored 3516 and
	 * new 3600 throws.
	 */
	private static void upgradeSettings(final SettingsVersion storedVersion, final SettingsVersion newVersion) {

		boolean didUpgrade = false;
		final int revisionId = 3516;

		if (revisionId > storedVersion.svnRevision) {

			try {
				CLogger.infoWithTag(TAG, "upgradeSettings -- upgrading to revision: "+revisionId);

				didUpgrade = true;

				CLogger.infoWithTag(TAG, "upgradeSettings -- upgrading to revision: "+revisionId+" ; DONE");
			}
			catch (Exception e) {
				CLogger.errorWithThrowable(TAG, "problem in upgradeSettings -- attemping to upgrade to: "+revisionId, e);
			}
		}

		if (newVersion.svnRevision != revisionId) {
			throw new BaseRuntimeException("SettingsManager.upgradeSettings -- no upgrade path to" +
					" svn revision: "+newVersion.svnRevision);
		}

		if (didUpgrade) {
			SettingsPrefs.writeRevisionInfoToGUIPrefs(revisionId);
		}

	} //end of upgradeSettings


	/**
	 * Used to add and then flush a setting from the native side or from the web (frontend) side.
	 * @param key String value; name of the setting
	 * @param value Object value; value, or null if has to be removed/cleared
	 * @param forWhat source of change
	 * @param source enum to identify the source of the update
	 * @param notifier notifier for the change
	 */
	public static void addSettingWithSource(String key, Object value, String forWhat,
											RequestSource source, String notifier) {
		addSetting2(key, value, forWhat, source, notifier);
	}


	/**
	 * The override wins: with Internal_OfflineOverride true the result is true whatever
	 * Client_Offline holds, and applyClientSettings clears Client_Offline at each start.
	 */
	public static boolean isOffline() {
		if (isOfflineOverridden()) return (true);
		return (getSettingAsBooleanWithConversion(CLIENT_OFFLINE_KEY));
	}


	/**
	 * Accepts any non-null String that StringUtils.isBooleanString rejects, with no further format
	 * check. Null returns false without logging; a non-string such as a Long, or a boolean-like
	 * string, returns false with a warning.
	 */
	public static boolean validateTimeZone(final Object newVal) {
		boolean isValidValue = false;
		if (null != newVal) {
			if (newVal instanceof String && !StringUtils.isBooleanString((String) newVal)) {
				isValidValue = true;
			}
			if (!isValidValue) {
				String msg = "validateTimeZone -- new value is not suitable!";
				CLogger.logAtPriority(TAG, Log.WARN, msg);
			}
		}
		return (isValidValue);
	}


	/**
	 * NATIVE source, so a value equal to the stored one is dropped before storing.
	 */
	public static void addSettingNative(String key, Object value, String forWhat) {
		addSetting2(key, value, forWhat, RequestSource.NATIVE, "@all");
	}


	/**
	 * A null or empty key is logged and treated as writable. Otherwise a key is read-only when
	 * SettingsRegistry says so or when it starts with Dev_ or Internal_.
	 */
	private static boolean isReadOnlySetting(final String key) {

		if (key == null || key.length() == 0) {
			CLogger.error(TAG, "SettingsManager.isReadOnlySetting -- key cannot be null, or empty!");
			return (false);
		}

		boolean isReadOnly = SettingsRegistry.isReadOnlySetting(key);
		if (isReadOnly) return (true);

		//Dev_ and Internal_ settings are always read-only for the web-app
		else if (key.startsWith(DEV_SETTING_PREFIX) || key.startsWith(INTERNAL_SETTING_PREFIX)) {
			return (true);
		}

		return (false);

	} //end of isReadOnlySetting


	public static void addSettingWithNotifier(String key, Object value, String forWhat, String notifier) {
		addSetting2(key, value, forWhat, RequestSource.NATIVE, notifier);
	}


	/**
	 * Set once the web page failed to load for want of a connection; the next refresh reloads it.
	 */
	public static boolean isConnectionLost() {
		return (getSettingAsBooleanWithConversion(INT_CONNECTIONLOST_KEY));
	}


	public static void setConnectionLost(final boolean lost, final String forWhat,
										 final RequestSource source, final String notifier) {
		addSetting2(INT_CONNECTIONLOST_KEY, lost, forWhat, source, notifier);
	}


	/**
	 * Developer switch: every web page error is handed to the fragment as it comes.
	 */
	public static boolean showAllErrors() {
		// Built from the Dev_ prefix, so the key is Dev_ShowAllErrors, which is read-only for
		// bridge writes; false when missing or unreadable.
		return (getSettingAsBooleanWithConversion(DEV_SETTING_PREFIX + "ShowAllErrors"));
	}


	/**
	 * Hook for subclasses, run once the settings are loaded and the defaults applied.
	 */
	protected void onInitialized() {}


	/**
	 * False when the key is missing or not a boolean; a non-boolean value is logged.
	 */
	public static boolean isRefreshEnabled() {
		boolean hasKey = hasSetting(ENABLE_REFRESH_KEY);
		if (hasKey) {
			try {
				return (getSettingAsBoolean(ENABLE_REFRESH_KEY));
			}
			catch (SettingException e) {
				CLogger.errorWithThrowable(TAG, "problem in isSettingsEnabled", e);
			}
		}
		return (false);
	}


	public static void addSettingNoNotification(String key, Object value, String forWhat) {
		boolean isValInvalid = null == value;
		if (!isValInvalid) {

			String valType = "-unknown-";
			boolean isTypeOK = false;

			boolean hasKey = hasSetting(key);
			if (hasKey) {

				boolean isString = value instanceof String;
				boolean isBoolean = value instanceof Boolean;
				boolean isLong = value instanceof Long;
				boolean isDouble = value instanceof Double;

				PrefValue pv = getSettingInfo(key);
				PrefType curType = pv.type;

				if (isString) {
					valType = "String";
					isTypeOK = (PrefType.STRING == curType);
				}
				else if (isBoolean) {
					valType = "Boolean";
					isTypeOK = (PrefType.BOOLEAN == curType);
				}
				else if (isLong) {
					valType = "Long";
					isTypeOK = (PrefType.LONG == curType);
				}
				else if (isDouble) {
					valType = "Double";
					isTypeOK = (PrefType.DOUBLE == curType);
				}

				if (!isTypeOK) {
					String M = "addSettingNoNotification -- Setting is changing type: was "+
							curType+" ; now "+valType+" YIKES!";
					CLogger.logAtPriority(TAG, Log.ERROR, M);
				}

			}
		}

		addSetting2(key, value, forWhat, RequestSource.DELAYED, "@none");

	} //end of addSettingNoNotification


	public static void addSettingNotify(String key, Object value, String forWhat) {
		addSetting2(key, value, forWhat, RequestSource.NATIVE_NOTIFY, null);
	}


	public static boolean isSettingsEnabled() {
		boolean hasKey = hasSetting(ENABLE_SETTINGS_KEY);
		if (hasKey) {
			try {
				return (getSettingAsBoolean(ENABLE_SETTINGS_KEY));
			}
			catch (SettingException e) {
				CLogger.errorWithThrowable(TAG, "problem in isSettingsEnabled", e);
			}
		}
		return (false);
	}


	public static void addSettings2(JSONObject jsonObj, String forWhat, RequestSource source, String notifier) {

		try {

			Object valObj;

			Iterator<String> iter = jsonObj.keys();
			String key;
			while (iter.hasNext()) {

				key = iter.next();
				valObj = jsonObj.get(key);

				addSetting2(key, valObj, forWhat, source, "@none");

			} //end of looping through all of the settings sent to us (json)

			// Batches whose forWhat starts with "Observer" skip processObserverUpdates.
			if (!forWhat.startsWith("Observer")) {
				SMNotifyChanges.processObserverUpdates();
			}

		}
		catch (JSONException je) {
			CLogger.errorWithThrowable(SETN_ADD_JSON, "addSettings(json) -- problem adding settings", je);
		}

		ArrayList<String> changedKeysCopy;
		// Copied under the lock, so notifyChangesForWebview iterates a stable list while other
		// threads may add keys.
		synchronized (changedKeysLock) {
			changedKeysCopy = new ArrayList<>(changedKeys);
		}
		boolean doDumpSettings = notifyChangesForWebview(changedKeysCopy, forWhat, source, notifier);
		if (DUMP_ON_ADD_MULTIPLE && doDumpSettings) dumpAllSettings(ADD_SETTINGS);

	} //end of addSettings2


	public static boolean isSplitPaneMode() {
		boolean hasKey = hasSetting(INT_SPLITPANE_KEY);
		if (hasKey) {
			try {
				return(getSettingAsBoolean(INT_SPLITPANE_KEY));
			}
			catch (SettingException e) {
				CLogger.errorWithThrowable(TAG, "problem in isSplitPaneMode", e);
			}
		}
		return (false);
	}


	/**
	 * The contains check keeps a single entry per key, in first-write order; the scan is linear in
	 * the list size.
	 */
	private static void addToChangedList(String key) {

		synchronized (changedKeysLock) {

			if (!changedKeys.contains(key)) {

				changedKeys.add(key);

			}

		}
	}


	public static boolean isValidInt(int valueToCheck) {
		return (INVALID_INT != valueToCheck);
	}


	/**
	 * True when getChangedKeyList reports any key from the delta between the current values of
	 * tracked keys and the previous store; it is false when that computation fails, because the
	 * helper then returns an empty list.
	 */
	public static boolean hasChangedSettings() {
		synchronized (changedKeysLock) {
			ArrayList<String> changedKeyList = getChangedKeyList();
			int numKeys = changedKeyList.size();
			boolean hasChanges = numKeys > 0;
			return (hasChanges);
		}
	}


	public static boolean isValidLong(long valueToCheck) {
		return (INVALID_LONG != valueToCheck);
	}


	/**
	 * Runs at each start, after storage is loaded. It rewrites fixed identity values, captures the
	 * stored app version into appVersion before replacing it, reads device data from AppUtils and
	 * UiHelper, and sets the per-session client keys to null. One exception aborts the remaining
	 * puts and is logged.
	 */
	private void applyClientSettings() {

		try {
			//CLIENT_ (defaults)
			final String sanitizedVersion = AppUtils.getSanitizedVersionName();
			final String rawVersion = AppUtils.getVersionNameFromManifest();

			putCurrentSetting(CLIENT_APPNAME_KEY, "Offshore");
			putCurrentSetting(CLIENT_APPTITLE_KEY, "Example Marine App");
			//obtain existing value if available to capture previous app version
			final Object val = getCurrentSettingValue(CLIENT_APPVERS_KEY);
			appVersion = null;
			if (val instanceof String) {
				appVersion = (String) val;
			}
			//replace the existing value with the current value
			putCurrentSetting(CLIENT_APPVERS_KEY, sanitizedVersion);
			sanitizedAppVersion = sanitizedVersion;

			CLogger.infoWithTag(TAG, "applyClientSettings -- raw versionName: "+rawVersion+
					" ; sanitized versionName: "+sanitizedVersion);

			putCurrentSetting(CLIENT_SYSNAME_KEY, "ANDR");
			putCurrentSetting(CLIENT_SYSVERS_KEY, AppUtils.getOsRelease());

			// Joined with an underscore: manufacturer "m" and product "p" give "m_p".
			String deviceName = String.format("%s_%s", AppUtils.getManufacturer(), AppUtils.getProduct());
			String deviceModel = AppUtils.getDeviceModel();
			String uiFormat = UiHelper.getUiType(getAppContext());

			putCurrentSetting(CLIENT_DEVNAME_KEY, deviceName);
			putCurrentSetting(CLIENT_DEVMODEL_KEY, deviceModel);
			putCurrentSetting(CLIENT_DEVFORMAT_KEY, uiFormat);
			putCurrentSetting(CLIENT_DEVRUNTIME_KEY, AppUtils.getVmType().toString());

			putCurrentSetting(CLIENT_DEVSCALESUFFIX_KEY, "");

			putCurrentSetting(CLIENT_DEVREGREQ_KEY, null);
			putCurrentSetting(CLIENT_DEVUID_KEY, null);
			putCurrentSetting(CLIENT_DEVTOKEN_KEY, null);
			putCurrentSetting(CLIENT_SERVERNAME_KEY, null);
			putCurrentSetting(CLIENT_USERAGENT_KEY, null);
			putCurrentSetting(CLIENT_OFFLINE_KEY, null);

			putCurrentSetting(CLIENT_HELPSECTION_KEY, "200053759-Android-App");

			//APP_ ...
			putCurrentSetting(APP_ENABLEWEBVIEW_KEY, Boolean.TRUE);
		}
		catch (Exception e) {
			CLogger.errorWithThrowable(TAG, "problem in applyClientSettings", e);
		}

	} //end of applyClientSettings


	/**
	 * Builds {key: newVal} and the current getSettingAsJSON view and asks SettingsDelta whether
	 * they differ, giving 0 or 1. For a null newVal it returns 0 only when the current value is
	 * missing or null, else 1. Any exception gives -1, and the two Iridium request keys
	 * short-circuit to 1.
	 */
	private static int compareSettingValue(final String key, final Object newVal) {
		int resultCode = MatchState.DIFFERENT.code;

		//the Iridium request keys are always treated as changed
		if (IRIDIUMEXEC_REQUESTSTATUS_KEY.equals(key)) return (resultCode);
		else if (IRIDIUMEXEC_REQUESTCONNECTION_KEY.equals(key)) return (resultCode);

		try {

			JSONObject dbgExistingJSON = getSettingAsJSON(key);

			JSONObject dbgNewJSON;

			if (null != newVal) {

				dbgNewJSON = new JSONObject().put(key, newVal);
				boolean sameRet = new SettingsDelta(dbgNewJSON, dbgExistingJSON).isEmpty();
				resultCode = !sameRet ? 1 : 0;

			}
			else { //replaced value is null

				// getSettingAsJSON stores JSONObject.NULL for a missing key, and org.json's isNull
				// is true for both a missing key and NULL, so removing an absent key compares as
				// 0.
				if (dbgExistingJSON.isNull(key)) {
					resultCode = 0;
				}
			}

		}
		catch (Exception e) {
			resultCode = MatchState.FAILED.code;
		}

		return (resultCode);
	}


	/**
	 * useOverrides true switches on webview debugging, bridge logging and JS logging
	 * unconditionally, and network logging only when unset. JS logging is also on whenever
	 * AppUtils.isDisabled(). App_EnableLogging is only ever given false here, and only when
	 * missing.
	 */
	private void applyLoggingDefaults(boolean useOverrides) {

		boolean useDefaultDevState = AppUtils.isDisabled();
		String keyName;

		try {

			keyName = APP_ENABLEWEBVIEW_DBG_KEY;
			boolean enableWebViewDebugging = useOverrides;
			putCurrentSetting(keyName, enableWebViewDebugging);

			keyName = APP_ENABLELOGGING_KEY;
			if (!hasCurrentSetting(keyName)) {
				putCurrentSetting(keyName, Boolean.FALSE);
			}

			keyName = APP_ENABLEBRIDGELOGGING_KEY;
			boolean enableBridgeLogging = useOverrides;
			putCurrentSetting(keyName, enableBridgeLogging);

			keyName = APP_ENABLEJSLOGGING_KEY;
			boolean enableJavaScriptLogging = useDefaultDevState || useOverrides;
			putCurrentSetting(keyName, enableJavaScriptLogging);

			keyName = APP_ENABLENETWORKLOGGING_KEY;
			if (!hasCurrentSetting(APP_ENABLENETWORKLOGGING_KEY)) {
				putCurrentSetting(keyName, useOverrides);
			}

			CLogger.unconditionalInfo(TAG, "applyLoggingDefaults -- debugOverride: "+useOverrides);
			CLogger.unconditionalInfo(TAG, " . APP_ENABLEWEBVIEW_DBG_KEY: "+enableWebViewDebugging);
			CLogger.unconditionalInfo(TAG, " . APP_ENABLEBRIDGELOGGING_KEY: "+enableBridgeLogging);
			CLogger.unconditionalInfo(TAG, " . APP_ENABLEJSLOGGING_KEY: "+enableJavaScriptLogging);
			CLogger.unconditionalInfo(TAG, " . APP_ENABLENETWORKLOGGING_KEY: "+useOverrides);

		}
		catch (Exception e) {
			CLogger.errorWithThrowable(TAG, "problem in applyLoggingDefaults", e);
		}

	} //end of applyLoggingDefaults


	/**
	 * Reads the location-changed flag and resets it to false in the same call.
	 */
	public static boolean didLocationChange() {
		return (locationDidChange(true));
	}


	//reapplies the logging defaults with overrides, when AppUtils.isDisabled()
	private void applyLoggingOverrides() {

		// Runs after storage is loaded, so under AppUtils.isDisabled() its puts replace stored
		// values for the keys it sets unconditionally.
		if (AppUtils.isDisabled()) {
			CLogger.unconditionalInfo(TAG, "applyLoggingOverrides -- reapply logging setting defaults." +
					" Overrides previously saved values!");
			applyLoggingDefaults(true);
		}

	}


	/**
	 * Returns the stored flag, false when absent or not a boolean. With clobberFlag the flag is
	 * reset to false through addSetting2 with NATIVE source, which notifies listeners only if it
	 * was true.
	 */
	public static boolean locationDidChange(boolean clobberFlag) {

		boolean changed = false;

		final boolean hasKey;

		hasKey = hasSetting(INT_LOCATION_CHANGED_KEY);
		if (hasKey) {
			try {
				changed = getSettingAsBoolean(INT_LOCATION_CHANGED_KEY);
				if (clobberFlag) setLocationChanged(false);
			}
			catch (SettingException e) {
				CLogger.errorWithThrowable(TAG, "problem in locationDidChange", e);
			}
		}
		CLogger.infoWithTag(TAG, "locationDidChange? "+changed);
		return (changed);
	}


	/**
	 * Each start puts the map tile override from MapTileHelper, sets the user email and
	 * registration to null, settles the routing timezone, defaults Routing_StartNow to true when
	 * missing and then refreshes the routing start time. One exception stops the remaining steps
	 * and is logged.
	 */
	private void applyOtherSettings() {

		try {
			String timeZone;

			//Maps_...
			putCurrentSetting(MAPS_TILEOVERRIDEURL_KEY, MapTileHelper.getBridgedTemplate());

			//User_...
			putCurrentSetting(USER_EMAIL_KEY, null);
			putCurrentSetting(USER_REGISTRATION_KEY, null);

			//Routing_...
			timeZone = getTimeZone();
			// A stored zone that passes validateTimeZone is replaced with the current system zone,
			// and a missing one is filled in just below.
			if (hasCurrentSetting(ROUTING_TIMEZONE_KEY)) {

				Object newValue = getCurrentSettingValue(ROUTING_TIMEZONE_KEY);
				boolean isValidValue = validateTimeZone(newValue);
				if (isValidValue) {
					putCurrentSetting(ROUTING_TIMEZONE_KEY, timeZone);
				}
			}
			if (!hasCurrentSetting(ROUTING_TIMEZONE_KEY)) {
				CLogger.unconditionalInfo(TAG, "applyOtherSettings -- updating timezone for key: " +
						ROUTING_TIMEZONE_KEY);
				putCurrentSetting(ROUTING_TIMEZONE_KEY, timeZone);

			}

			//some default settings
			if (!hasCurrentSetting(ROUTING_STARTNOW_KEY)) {

				String keyName = ROUTING_STARTNOW_KEY;

				putCurrentSetting(ROUTING_STARTNOW_KEY, Boolean.TRUE);

				String M = "applyOtherSettings -- "+keyName+" was missing, setting to 'true'";
				CLogger.logAtPriority(TAG, Log.WARN, M);
			}

			applyRoutingSettings(); // Routing / StartTime

		}
		catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in applyOtherSettings", e);
		}

	} //end of applyOtherSettings


	public static JSONObject getCurrentSettingsJson(JSONArray keyList) {
		return (SettingsBase2.makeFilteredJSONObject(keyList, StoreKind.CURRENT));
	}


	/**
	 * Filters the current store to the tracked keys, compares it with the whole previous store
	 * through SettingsDelta and returns its new keys; any failure is logged and gives an empty
	 * list.
	 */
	private static ArrayList<String> getChangedKeyList() {

		synchronized (changedKeysLock) {

			ArrayList<String> newKeys = null;

			try {

				JSONArray changedKeysJSonArray = JsonUtils.toJsonArray(changedKeys);

				JSONObject curSettingsJSON = getCurrentSettingsJson(changedKeysJSonArray);

				JSONObject prevSettingsJSON = SettingsBase2.getFilteredStore(StoreKind.PREVIOUS);

				SettingsDelta sd = new SettingsDelta(curSettingsJSON, prevSettingsJSON);

				newKeys = sd.getNewKeys();

			}
			catch (Exception e) {
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "changedKeyListFromAllSources -- problem: ", e);
			}

			return (newKeys != null)? newKeys : new ArrayList<String>();
		}
	}


	public static JSONObject getPreviousSettingsJson(JSONArray keyList) {
		return (SettingsBase2.makeFilteredJSONObject(keyList, StoreKind.PREVIOUS));
	}


	/**
	 * Removes App_CurrentPage. addSetting2 promotes a native removal to NATIVE_NOTIFY, so it is
	 * notified, and no page is loaded because getCurrentPage then returns null.
	 */
	public static void clearCurrentPage(RequestSource source) {
		String rootMsg = "clearCurrentPage -- ";
		addSettingWithSource(CURRENT_PAGE_KEY, null, rootMsg, source, null);
	}


	private static boolean notifyChangeForWebview(final String key, final String forWhat,
										   final RequestSource source, final String notifier) {

		boolean notifiedWebApp = false;

		String effectiveNotifier = resolveNotifier(key, source, notifier);

		PWGWebViewFragment webFrag = getWebViewFragment();

		// "@all" is sent as a null notifier key, and a null notifier also passes the "@none" test,
		// so it is injected.
		String notifierKey = ("@all".equals(effectiveNotifier))? null : effectiveNotifier;
		boolean haveNotifierKey = (notifierKey != null);

		JSONObject newJSON = getSettingAsJSON(key);
		JSONObject prevJSON = getPreviousSettingAsJSON(key);
		String newJSONStr = newJSON.toString();
		String prevJSONStr = prevJSON.toString();

		final SettingsDelta delta = new SettingsDelta(newJSON, prevJSON);
		boolean noChange = delta.isEmpty();

		if (!noChange) {

			if (null != webFrag) {

				String logMsg;
				boolean shouldNotify = !"@none".equals(notifierKey);

				if (haveNotifierKey && shouldNotify) {
					logMsg = "injecting (notifier: "+notifierKey+")";
					String msg = "notifyChangeForWebview -- "+logMsg+" update, key: "+key+", value: | "+prevJSONStr+" | -> | "+newJSONStr+" |";
					CLogger.verbose(TAG, msg);
				}

				if (shouldNotify) {
					webFrag.inject_updatedSettings(newJSON, prevJSON, forWhat, source, notifierKey);
				}

			}

			notifiedWebApp = true;

		}


		//reload the current page once it has changed
		if (notifiedWebApp && key.equals(CURRENT_PAGE_KEY)) {
			// After a page change the fragment loads the page named by the new value; a cleared
			// page loads nothing. Load failures are logged and do not change the return value.
			String curPage = getCurrentPage(); //now set; or cleared
			if (null != curPage) {
				if (null != webFrag) {

					try {
						webFrag.loadPageWithId(curPage);
					}
					catch (Exception e) {
						CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "notifyChangeForWebview -- problem: ", e);
					}

				}
			}
		}

		return (notifiedWebApp);

	} //end of notifyChangeForWebview


	/**
	 * Removes the current page with NATIVE source, which addSetting2 promotes to NATIVE_NOTIFY,
	 * then clears the session through SessionHelper.
	 */
	public static void clearUserSettings() {

		CLogger.infoWithTag(TAG, "clearUserSettings -- clearing some user (SM) settings");

		clearCurrentPage(RequestSource.NATIVE);

		SessionHelper.setSession(null);

		CLogger.infoWithTag(TAG, "clearUserSettings -- done");

	} //end of clearUserSettings


	/**
	 * Send a list of changes
	 * @param changedKeys Changed keys
	 * @param forWhat Source of the change
	 * @param source enum to identify the source
	 * @param notifier notifier for the change
	 */
	public static boolean notifyChangesForWebview(ArrayList<String> changedKeys,
										   final String forWhat,
										   final RequestSource source, final String notifier) {

		// True only when a fragment exists and a non-empty delta was injected; with no fragment
		// the method filters keys and returns false.
		boolean notifiedWebApp = false;
		PWGWebViewFragment webFrag = getWebViewFragment();

		if (changedKeys == null) {
			CLogger.warn(TAG, "SetnMgr.notifyChangesForWebview -- changedKeys is null!");
			changedKeys = new ArrayList<>();
		}

		//remove keys that must not go to the web-app
		ArrayList<String> keysBuff = new ArrayList<>();
		String realNotifier;

		String changedKey;
		int numKeys = changedKeys.size();
		// Null keys, and keys that resolveNotifier maps to "@none" (Iridium, Optimizer_, SatFi_
		// and XGate_ prefixes or a "download" notifier, for non-bridge sources), are dropped from
		// the batch.
		for (int i = 0; i < numKeys; i++) {

			changedKey = changedKeys.get(i);
			if (changedKey == null) continue;

			realNotifier = resolveNotifier(changedKey, source, notifier);
			if (!"@none".equals(realNotifier)) {
				keysBuff.add(changedKey);
			}

		}

		if (RequestSource.NATIVE == source) {
			String msg = "SetnMgr.notifyChangesForWebview -- source is "+source+". << Huh?";
			CLogger.warn(TAG, msg);
		}

		if (null != webFrag) {

			JSONArray changedKeysJSonArray = JsonUtils.toJsonArray(keysBuff);
			//pull the current settings for all of the changed keys
			final JSONObject curSettingsJSON = getCurrentSettingsJson(changedKeysJSonArray);
			//pull the previous settings for all of the changed keys
			final JSONObject prevSettingsJSON = getPreviousSettingsJson(changedKeysJSonArray);

			boolean deltaFailed = true;

			try {

				// Delta of current against previous values for the kept keys. When it is empty, a
				// bridge request still gets inject_unblockJSApi, whose message carries the
				// original key list.
				final SettingsDelta sd = new SettingsDelta(curSettingsJSON, prevSettingsJSON);
				boolean noChange = sd.isEmpty();
				deltaFailed = false;

				if (noChange) {
					//acknowledge a bridge request, even though nothing changed
					if (RequestSource.BRIDGE == source) {
						webFrag.inject_unblockJSApi(forWhat + ", keys: " + changedKeys, source);
					}
				}
				else {
					// The caller's notifier is passed as given, not the per-key value from
					// resolveNotifier.
					webFrag.inject_updatedSettings(sd.newSettings, sd.oldSettings, forWhat, source, notifier);
					notifiedWebApp = true;
				}
			}
			catch (Exception e) {

				String msg = "";
				if (deltaFailed) msg += "Problem with settingsDelta. ";
				msg += "Problem with webFragment.";
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "SetnMgr.notifyChangesForWebview -- problem: "+msg, e);
			}
		}

		return (notifiedWebApp);

	} //end of notifyChangesForWebview


	/**
	 * Sends the current value as both new and previous, so the web app gets the stored value back
	 * with no change implied; it does nothing for a NATIVE source.
	 */
	private static void notifyReadOnlyForWebview(final String key, final String forWhat,
												 final RequestSource source, final String notifier) {

		if (RequestSource.NATIVE == source) {
			//this method is for updates from the web-app
			CLogger.warn(TAG, "notifyReadOnlyForWebview -- should not be called for source: "+source);
			return;
		}

		JSONObject newJSON = getSettingAsJSON(key);
		JSONObject prevJSON = newJSON;

		PWGWebViewFragment webFrag = getWebViewFragment();
		if (null != webFrag) {
			webFrag.inject_updatedSettings(newJSON, prevJSON, forWhat, source, notifier);
		}

	} //end of notifyReadOnlyForWebview


	/**
	 * With a fragment present, sends every key changed since the last clearSettingsCache as one
	 * batch with NATIVE source and the default notifier.
	 */
	public static void notifyServerChangesForWebview() {

		PWGWebViewFragment webviewFrag = getWebViewFragment();
		if (null != webviewFrag) {

			final String forWhat = "notifyServerChangesForWebview";

			notifyChangesForWebview(changedKeys, forWhat, RequestSource.NATIVE, null);

		}

	} //end of notifyServerChangesForWebview


	/**
	 * Masks confidential keys and marks string values that still carried an encoding prefix with
	 * "{V2}" and the stripped text; a key with no value is logged at warn level with the -null-
	 * placeholder. Failures are logged and ignored.
	 */
	private static void dumpASetting(final String key, final String rootMsg) {

		try {

			Object obj = getSettingObject(key);
			boolean isNull = (obj == null);
			String valStr = NULL_STR;
			String typeStr;
			String typeBuff;

			if (!isNull) {

				valStr = obj.toString();

				if (SettingsRegistry.isConfidentialSetting(key)) {
					valStr = SETN_CONFIDENTIAL;
				}

				//mark values that still carry an encoding prefix
				if (SettingsBase2.isPrefixMode() && obj instanceof String) {
					String rawValue = SettingsPrefs.stripEncodingPrefix(valStr);
					final boolean tempMode = !rawValue.equals(valStr);
					if (tempMode) {
						valStr = "{V2} "+rawValue;
					}
				}

				typeBuff = obj.getClass().getSimpleName();
				typeStr = "("+typeBuff+")";
				valStr = valStr + typeStr;
			}

			if (!isNull) {

				if (key.equals(ROUTING_STARTTIMEUNIX_KEY)) {
					long startTime = SettingsPrefs.convertToLong(key, obj);
					String startTimeStr = DateUtils.formatTimestamp(startTime);
					valStr += "   ==> "+startTimeStr;
				}

			}
			else {

				CLogger.warn(DUMP, rootMsg+" -- "+key+": "+valStr);

			}
		}
		catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(DUMP, Log.ERROR, "Problem in dumpASetting: ", e);
		}

	} //end of dumpASetting


	public static boolean isOfflineOverridden() {
		boolean hasKey = hasSetting(INT_OFFLINEOVERRIDE_KEY);
		if (hasKey) {
			try {
				return(getSettingAsBoolean(INT_OFFLINEOVERRIDE_KEY));
			}
			catch (SettingException e) {
				CLogger.errorWithThrowable(TAG, "problem in offlineOverriden", e);
			}
		}
		return (false);
	}


	/**
	 * Queues a background DumpTask only when CLogger logging is enabled; otherwise it logs one
	 * line and returns.
	 */
	public static void dumpAllSettings(final String rootMsg) {

		if (CLogger.isLoggingEnabled()) {

			try {
				new DumpTask(rootMsg).execute();
			}
			catch (Exception e) {

				String msg = "dumpAllSettings -- problem dumping settings: ";
				CLogger.logAtPriorityWithThrowable(DUMP, Log.WARN, msg, e);

			}

		}
		else {

			CLogger.unconditionalInfo(DUMP, "dumpAllSettings -- logging either not enabled, or setup yet. Exiting.");

		}

	} //end of dumpAllSettings


	/**
	 * Snapshots current into previous through snapshotPreviousSettings, then empties the changed
	 * list, so later deltas and batches cover only writes made after this call.
	 */
	public static void clearSettingsCache() {

		getInstance().snapshotPreviousSettings();

		clearChangedList();

	}


	private static void dumpChangedList() {

		synchronized (changedKeysLock) {

			String msg = "dumpChangedList -- list: " + changedKeys.toString();

		}

	} //end of dumpChangedList


	/**
	 * The string is parsed as a JSON array of key names: '["A","B"]' copies the current values of
	 * A and B into the previous store through putPreviousSettings. Malformed JSON is logged and
	 * changes nothing.
	 */
	public static void refreshPreviousSettings(final String prevSettingsJsonStr) {

		try {
			//convert the json String to a JSONObject reference
			final JSONArray keysArray = new JSONArray(prevSettingsJsonStr);
			final JSONObject newPrevSettings =
					SettingsBase2.makeFilteredJSONObject(keysArray, StoreKind.CURRENT);
			getInstance().putPreviousSettings(newPrevSettings);
		}
		catch (Exception e) {
			CLogger.errorWithThrowable(TAG, "problem in refreshPreviousSettings", e);
		}
	}


	/**
	 * Sorts the keys for stable output. Confidential values are masked only when
	 * AppUtils.isEnabled(); null values log at WARN and others at INFO, under the GUI or non-GUI
	 * tag. A failure on one key is logged and the loop goes on.
	 */
	private static void dumpEachSetting() {

		String rootMsg = "DumpSettings";

		boolean logEnabled = CLogger.isLoggingEnabled();
		if (!logEnabled) {
			CLogger.unconditionalInfo(TAG, "dumpEachSetting -- native logging not setup & enabled. Won't log!");
			return;
		}

		ArrayList<String> keysArray = getInstance().getCurrentKeyList();

		int numKeys = (keysArray == null)? 0 : keysArray.size();
		String msg1 = "dumpEachSetting -- currently there are "+numKeys+" keys";
		CLogger.logAtPriority(rootMsg, Log.VERBOSE, msg1);
		if (numKeys != 0) Collections.sort(keysArray); //sort before looping

		String valStr;
		String typeStr;
		String key;
		String logMsg;
		Object obj;
		boolean isNull;

		for (int i = 0; i < numKeys; i++) {

			key = keysArray.get(i);
			if (key == null) continue;

			try {

				obj = getSettingObject(key);
				isNull = (obj == null);
				valStr = NULL_STR;
				typeStr = "-unknown-";

				if (!isNull) {

					valStr = obj.toString();

					//mark values that still carry an encoding prefix
					if (SettingsBase2.isPrefixMode() && obj instanceof String) {
						String rawValue = SettingsPrefs.stripEncodingPrefix(valStr);
						final boolean tempMode = !rawValue.equals(valStr);
						if (tempMode) {
							valStr = "{V2} "+rawValue;
						}
					}

					typeStr = obj.getClass().getSimpleName();

				}

				boolean isGuiMode = SettingsRegistry.isGuiSetting(key);

				if (SettingsRegistry.isConfidentialSetting(key)) {
					if (AppUtils.isEnabled()) valStr = SETN_CONFIDENTIAL;
				}

				logMsg = String.format(Locale.US, "%s: %s (%s)", key, valStr, typeStr);
				if (key.equals(ROUTING_STARTTIMEUNIX_KEY)) {
					long startTime = SettingsPrefs.convertToLong(key, obj);
					String startTimeStr = DateUtils.formatTimestamp(startTime);
					logMsg += "   ==> "+startTimeStr;
				}

				if (!isNull) {
					if (isGuiMode) CLogger.logAtPriority(SETN_GUI, Log.INFO, logMsg);
					else CLogger.logAtPriority(SETN_NONGUI, Log.INFO, logMsg);
				}
				else {
					if (isGuiMode) CLogger.logAtPriority(SETN_GUI, Log.WARN, logMsg);
					else CLogger.logAtPriority(SETN_NONGUI, Log.WARN, logMsg);
				}

			}
			catch (Exception e) {
				CLogger.logAtPriorityWithThrowable(rootMsg, Log.ERROR, "dumpEachSetting -- problem: ", e);
			}

		} //end of looping through each setting

	} //end of dumpEachSetting


	/**
	 * Passes true, so the key is also dumped to the log, with a warning if it was not tracked.
	 */
	private static void removeChangedKey(String key) {
		removeFromChangedList(key, true);
	}


	private static String resolveNotifier(String key, RequestSource source, String notifier) {

		//requests from the bridge keep their notifier
		if (RequestSource.BRIDGE == source) return (notifier);

		if ("download".equals(notifier)) {
			return ("@none");
		}

		//the web-app is not told about these settings
		boolean isIridiumKey = key.startsWith(IRIDIUMGO_PREFIX);
		boolean isIridExecKey = key.startsWith(IRIDIUMEXEC_PREFIX);
		boolean isOptimizerKey = key.startsWith("Optimizer_");
		boolean isSatFiKey = key.startsWith("SatFi_");
		boolean isXGateKey = key.startsWith("XGate_");
		if (isIridiumKey || isIridExecKey || isOptimizerKey || isSatFiKey || isXGateKey) return ("@none");

		return (notifier);
	}


	private static void removeFromChangedList(String key, boolean dumpASetting) {

		synchronized (changedKeysLock) {

			boolean missingKey = true;
			boolean wasRemoved = false;

			if (changedKeys.contains(key)) {
				missingKey = false;
				wasRemoved = changedKeys.remove(key);
			}

			if (dumpASetting) {

				if (missingKey) {
					String msg = "removeFromChangedList -- key does not exist: "+key;
					CLogger.logAtPriority(TAG, Log.WARN, msg);
				}

				dumpASetting(key, "removeFromChangedList");

			}

		}

	}


	/**
	 * @return the "none" notifier value
	 */
	public static String getNotifierNone() {
		return ("none");
	}


	/**
	 * Sets these keys to null on every start, after storage is loaded.
	 */
	private void removeObsoleteSettings() {
		try {

			putCurrentSetting(TABLES_SHOWCMC, null);
			putCurrentSetting(GRAPHS_SHOWGFSANDCMC, null);

			putCurrentSetting(CLIENT_APPSTORE_KEY, null);

			putCurrentSetting(CLIENT_LOGGEDIN_KEY, null);

		}
		catch (Exception e) {
			CLogger.errorWithThrowable(TAG, "problem in removeObsoleteSettings", e);
		}
	}


	/**
	 * Returns "0" when the key is missing or its value is not a string.
	 */
	public static String getAppVersion() {
		boolean hasKey = hasSetting(CLIENT_APPVERS_KEY);
		if (hasKey) {
			try {
				return (getSettingAsString(CLIENT_APPVERS_KEY));
			}
			catch (SettingException e) {
				CLogger.errorWithThrowable(TAG, "problem in getAppVersion", e);
			}
		}
		return ("0"); //default if none is found
	}


	/**
	 * Remove a setting
	 * @param key String
	 * @param forWhat String
	 * @param source RequestSource
	 * @param notifier String
	 */
	public static void removeSetting(String key, String forWhat, RequestSource source, String notifier) {
		// A null value through addSetting2; with NATIVE source an absent key compares as unchanged
		// and nothing happens.
		addSetting2(key, null, forWhat, source, notifier);
	}


	private static Context getAppContext() {
		return (OffshoreApp.getContext());
	}


	/**
	 * Sets these keys to null on every start, after storage is loaded; an exception stops the
	 * remaining puts and is logged.
	 */
	private void removeUnimplementedSettings() {
		try {

			putCurrentSetting(APP_CURRSTATE_KEY, null);
			putCurrentSetting(APP_CURRSCREEN_KEY, null);
			putCurrentSetting(APP_ENABLEEXTNURLS_KEY, null);

			putCurrentSetting(BILLING_CURRSTATE_KEY, null);
			putCurrentSetting(BILLING_CURRSELN_KEY, null);

		}
		catch (Exception e) {
			CLogger.errorWithThrowable(TAG, "problem in removeUnimplmentedSettings", e);
		}
	}


	/**
	 * Null when the key is absent or not a string; both paths are logged before returning.
	 */
	public static String getCurrentPage() {
		String existingCurrentPage = null;
		boolean hasKey = hasSetting(CURRENT_PAGE_KEY);
		if (hasKey) {
			try {
				existingCurrentPage = getSettingAsString(CURRENT_PAGE_KEY);
			}
			catch (SettingException e) {
				CLogger.errorWithThrowable(TAG, "getCurrentPage -- problem: ", e);
			}
		}
		else {
			String msg = "getCurrentPage -- "+CURRENT_PAGE_KEY+" is not set!";
			CLogger.logAtPriority(TAG, Log.WARN, msg);
		}
		String msg = "getCurrentPage -- "+CURRENT_PAGE_KEY+" is: "+existingCurrentPage;
		CLogger.infoWithTag(TAG, msg);
		return (existingCurrentPage);
	}


	/**
	 * Aim is to completely remove a property, then add it again.
	 * @param key String
	 * @param value Object
	 * @param forWhat String
	 * @param source RequestSource
	 * @param notifier String
	 */
	public static void replaceSetting(String key, Object value, String forWhat,
									  final RequestSource source, String notifier) {

		// The removal is tagged "!Observer" and uses the default notifier; the previous value is
		// then nulled, so the add that follows is compared against an empty previous value rather
		// than the old one.
		removeSetting(key, "!Observer", source, null);
		//clobber!
		updatePreviousSetting(key, null);
		addSetting2(key, value, forWhat, source, notifier);

	}


	public static String getTimeZone() {
		return (DateUtils.systemTimeZoneId());
	}


	public static void replaceSettingIfPresent2(String key, Object value, String forWhat,
												final RequestSource source, String notifier) {
		// Writes only when the key already exists; a missing key stays missing.
		boolean hasKey = hasSetting(key);
		if (hasKey) {
			addSetting2(key, value, forWhat, source, notifier);
		}
	}


	/**
	 * Returns {} when there is no previous value. org.json's put removes the mapping for a null
	 * value, so a previous null also yields {}.
	 */
	public static JSONObject getPreviousSettingAsJSON(String key) {

		SettingsBase2 store = getInstance();
		JSONObject jsonBuff = new JSONObject();

		try {

			boolean hasPrev = store.hasPreviousSetting(key);
			if (hasPrev) {

				Object value = store.getPreviousSettingValue(key);
				jsonBuff.put(key, value);

			}
		}
		catch (JSONException je) {

			String msg = "getPreviousSettingAsJSON -- problem getting previous value; key: " + key;
			CLogger.errorWithThrowable(TAG, msg, je);

		}

		return (jsonBuff);

	}


	/**
	 * Logs, snapshots and returns the full current store: after the web app receives everything,
	 * later deltas are relative to this state.
	 */
	public static JSONObject requestSettings() {

		dumpChangedList();

		dumpAllSettings("requestSettings");

		clearSettingsCache();

		return (SettingsBase2.getFilteredStore(StoreKind.CURRENT));
	}


	public static String getSessionId() {

		String existingSessionId = null;

		final String key = getSessionIdKey();
		boolean hasKey = hasSetting(key);
		if (hasKey) {
			try {
				existingSessionId = SettingsManager.getSettingAsString(key);
			}
			catch (SettingException e) {
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in getSessionId", e);
			}

		}
		return (existingSessionId);

	} //end of getSessionId


	private static void clearChangedList() {

		synchronized (changedKeysLock) {
			changedKeys.clear();
		}

	}


	/**
	 * Obtain the correct key for the 'website session id' setting
	 * @return String key
	 */
	public static String getSessionIdKey() {
		return ((AppHelper.isOffshore())? USER_SERVERSESSIONID_KEY : CLIENT_SESSIONID_KEY);
	}


	/**
	 * Save the current page (update setting).
	 * @param pageName String (page name)
	 * @param source enum describing the source
	 */
	public static void saveCurrentPage(String pageName, final RequestSource source) {

		String existingCurrentPage = null;
		boolean hasKey = hasSetting(CURRENT_PAGE_KEY);
		if (hasKey) {
			try {
				existingCurrentPage = getSettingAsString(CURRENT_PAGE_KEY);
			}
			catch (SettingException e) {
				CLogger.errorWithThrowable(TAG, "saveCurrentPage -- problem: ", e);
			}
		}

		// Null with no stored page, or the same name, returns early. Otherwise addSetting2
		// promotes non-bridge sources to NATIVE_NOTIFY and the web-view path loads the page.
		if (null == pageName) {
			if (existingCurrentPage == null) return; //nothing to do
		}
		else {
			if (pageName.equals(existingCurrentPage)) return; //nothing to do
		}

		String rootMsg = "saveCurrentPage -- ";
		addSettingWithSource(CURRENT_PAGE_KEY, pageName, rootMsg, source, null);
		CLogger.infoWithTag(TAG, rootMsg+"Setting "+CURRENT_PAGE_KEY+" to: "+pageName);

	} //end of saveCurrentPage


	protected static Object getSettingObject(String key) {
		// Current value after getSettingValue's type normalisation.
		return (getSettingValue(key, StoreKind.CURRENT));
	}


	/**
	 * Set a default Setting
	 * @param key String
	 * @param value Object
	 * @param forWhat String
	 * @param source ENUM
	 * @param notifier String
	 */
	protected static void setDefaultSetting(final String key, final Object value, final String forWhat,
										 final RequestSource source, final String notifier) {

		// Iridium defaults are logged at debug level before the type check.
		if (key.startsWith(IRIDIUMEXEC_PREFIX) || key.startsWith(IRIDIUMGO_PREFIX)) {

			String keyMsg = "Changing an Iridium default: " + key;
			CLogger.logAtPriority(TAG, Log.DEBUG, "SetnMgr.setDefaultSetting -- " + keyMsg);
		}

		// value must not be null, because the unsupported-type branch calls getClass on it.
		// Integer, Short and other numbers that are neither Long nor Double pass this check with
		// only a log, then throw BaseRuntimeException once the default is to be written.
		boolean vIsLong = false;
		boolean vIsDouble = false;

		if (value instanceof String || value instanceof Boolean) {
			//supported as is
		}
		else if (value instanceof Long) {
			vIsLong = true;
		}
		else if (value instanceof Double) {
			vIsDouble = true;
		}
		else {
			String msg;
			msg = "SetnMgr.setDefaultSetting -- key: "+key+" ; 'value' is an unsupported" +
					" type: "+value.getClass().getSimpleName();
			CLogger.logAtPriority(SETN_DEFAULT_TAG, Log.ERROR, msg);
		}

		final SettingsBase2 store = getInstance();

		Object existingValue;

		try {
			existingValue = store.getCurrentSettingValue(key);
		}
		catch (Exception innerE) {
			existingValue = null;
			String msg1 = "SetnMgr.setDefaultSetting -- no existing value for key: " + key;
			CLogger.logAtPriorityWithThrowable(TAG, Log.DEBUG, msg1, innerE);
		}

		// The default is written when the key is absent or its current value is still marked
		// default; a value not marked default is kept. After the write the key is marked default
		// again, so a later default can update it too.
		boolean keyExists = hasSetting(key);
		boolean settingUnchanged = !SettingsBase2.currentSettingIsDefault(key);
		boolean keepOriginalSetting = keyExists && settingUnchanged;

		if (!keepOriginalSetting) {

			if (!keyExists) {
				String msg4 = "SetnMgr.setDefaultSetting -- this setting is new: "+key;
				CLogger.infoWithTag(SETN_DEFAULT_TAG, msg4);
			}

			// Long and Double defaults also register the key as numeric in SettingsPrefs before
			// the write.
			if (value instanceof Number) {
				String[] keys = new String[] { key };
				String logMsg = "setDefaultSetting";
				if (vIsLong) {
					SettingsPrefs.addNumericKeys(keys, SettingsPrefs.ValueKind.LONG, logMsg);
				}
				else if (vIsDouble) {
					SettingsPrefs.addNumericKeys(keys, SettingsPrefs.ValueKind.DOUBLE, logMsg);
				}
				else {
					String msg3 = "SetnMgr.setDefaultSetting -- found a numeric type that is not one of INTEGER, LONG, DOUBLE ; key: "+key;
					CLogger.logAtPriority(SETN_DEFAULT_TAG, Log.ERROR, msg3);
					throw(new BaseRuntimeException(msg3));
				}
			}

			addSetting2(key, value, forWhat, source, notifier);
			SettingsBase2.markCurrentSettingAsDefault(key);

		}

	} //end of setDefaultSetting


	/**
	 * Normalises a stored value to Boolean, Long, Double or String, returning null for a missing
	 * value, an unhandled type such as Byte, or a failed conversion.
	 */
	private static Object getSettingValue(String key, StoreKind source) {

		Object valObj;

		try {

			final SettingsBase2 store = getInstance();

			if (StoreKind.CURRENT == source) {
				valObj = store.getCurrentSettingValue(key);
			}
			else if (StoreKind.PREVIOUS == source) {
				valObj = store.getPreviousSettingValue(key);
			}
			else {
				valObj = null; //indicate not found
			}
		}
		catch (Exception e) {
			String msg = "getSetting #1 -- problem getting obj; key: " + key;
			CLogger.logAtPriorityWithThrowable(TAG, Log.DEBUG, msg, e);

			valObj = null;
		}

		if (valObj == null) return (null);

		if (valObj instanceof Boolean || valObj instanceof Long || valObj instanceof Double) {
			return (valObj);
		}

		// Through toString: Integer 7 becomes 7L, and Float 1.1f becomes 1.1 rather than the
		// widened 1.100000023841858.
		if (valObj instanceof Integer || valObj instanceof Short) {
			try {
				return (Long.valueOf(valObj.toString()));
			}
			catch (NumberFormatException nfe) {
				String msg = "getSetting #1 -- unable to convert Integer/Short to Long for key: " + key + " ; value: " + valObj;
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, msg, nfe);
			}
		}
		else if (valObj instanceof Float) {
			try {
				return (Double.valueOf(valObj.toString()));
			}
			catch (NumberFormatException nfe) {
				String msg = "getSetting #1 -- unable to convert Float to Double for key: " + key + " ; value: " + valObj;
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, msg, nfe);
			}
		}
		else if (valObj instanceof String) {
			try {
				String strVal = (String)valObj;

				// Text settings and empty strings are returned untouched; other strings that
				// StringUtils.isNumeric accepts are turned into numbers below.
				if (SettingsRegistry.isTextSetting(key)) {
					return (strVal);
				}
				if (TextUtils.isEmpty(strVal)) {
					return (strVal);
				}
				// A string still starting with "#!" is only logged as an error and then handled
				// like any other.
				if (strVal.startsWith("#!")) {
					String msg = "getSetting #1 -- Problem; encoding prefix not removed! Key: "+key;
					CLogger.logAtPriority(TAG, Log.ERROR, msg);
				}
				if (!StringUtils.isNumeric(strVal)) {
					return (valObj);
				}

				if (!SettingsRegistry.isNumericSetting(key)) {
					String MM = "getSetting #1 -- Setting appears to have a numeric value, but is NOT a 'number' in SettingsJSON. << Fix this? Key: "+key;
					CLogger.logAtPriority(TAG, Log.ERROR, MM);
				}

				// Long first, then Double: "42" gives 42L, "4.5" gives 4.5; if both parses fail
				// the method falls through to the null return.
				try {
					return (Long.valueOf(strVal));
				}
				catch (NumberFormatException nfeLong) {

					try {
						return (Double.valueOf(strVal));
					}
					catch (NumberFormatException nfeDouble) {
						CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getSetting #1 -- unable to convert to Double (converting from string): "+strVal, nfeDouble);
						CLogger.logAtPriority(TAG, Log.WARN, "getSetting #1 -- WARNING: unable to make an appropriate number type (Long, Double) for key: "+key+" ; value: "+strVal);
					}

				}
			}
			catch (Exception e) {
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getSetting #1 -- WARNING: problem handling String type. key: "+key, e);
			}
		}

		String msg = "getSetting #1 -- WARNING: returning 'null', as value is not an expected type, or conversion failed. key: "+key;
		CLogger.logAtPriority(TAG, Log.ERROR, msg);

		return (null);

	} //end of getSettingValue


	/**
	 * Store the Device ID so that the bridge can retrieve it
	 * @param deviceId device id
	 */
	public static void setDeviceId(String deviceId) {
		// Uses the "@none" notifier, so the web view is not told, but the value is still stored
		// and tracked as changed.
		String existingDeviceUID = null;
		boolean hasKey = hasSetting(CLIENT_DEVUID_KEY);
		if (hasKey) {
			try {
				existingDeviceUID = getSettingAsString(CLIENT_DEVUID_KEY);
			}
			catch (SettingException e) {
				CLogger.errorWithThrowable(TAG, "problem in setDeviceId", e);
				existingDeviceUID = null;
			}
		}
		if (null != existingDeviceUID && existingDeviceUID.equals(deviceId)) {
			CLogger.infoWithTag(TAG, "setDeviceId -- value is unchanged");
			return;
		}
		CLogger.infoWithTag(TAG, "setDeviceId -- Setting "+CLIENT_DEVUID_KEY+" to: "+deviceId);
		addSetting2(CLIENT_DEVUID_KEY, deviceId, "setDeviceId", RequestSource.NATIVE, "@none");
	}


	/**
	 * Strict: a text "true" throws a type mismatch; getSettingAsBooleanWithConversion is the
	 * tolerant variant.
	 */
	public static boolean getSettingAsBoolean(final String key) throws SettingException {
		PrefValue pv = getSettingInfo(key);
		PrefType expectedType = PrefType.BOOLEAN;
		PrefType actualType = pv.type;
		if (expectedType != actualType) {
			String errorMsg = "getSettingAsBoolean -- Setting with key ["+key+"] is not a boolean," +
					" or has been removed";
			throwSettingTypeMismatch(errorMsg, expectedType, actualType);
		}
		return (pv.flag);
	}


	private static void setLocationChanged(boolean flag) {

		CLogger.infoWithTag(TAG, "setLocationChanged -- Setting "+INT_LOCATION_CHANGED_KEY+" to: "+flag);
		addSetting2(INT_LOCATION_CHANGED_KEY, flag, "setLocationChanged", RequestSource.NATIVE, null);

	}


	/**
	 * Called from applyRoutingSettings during initialize and writes straight to the store, without
	 * notifications. A stored start time is kept only if it has exactly 10 digits and lies after
	 * now: with now 1234567890, 1234567999 is kept, while 1234567000 or the 13-digit 1234567890123
	 * is replaced by now, and Routing_StartNow is set true. A read failure also resets.
	 */
	protected void updateRoutingStartTimeUnix() {

		long nowUnix = DateUtils.unixNowUTC();
		long curStartTime;
		boolean updateSetting = true;

		String msg = "updateRoutingStartTimeUnix -- ";

		if (hasCurrentSetting(ROUTING_STARTTIMEUNIX_KEY)) {

			try {
				curStartTime = getCurrentSettingAsLong(ROUTING_STARTTIMEUNIX_KEY);

				String curStartTimeStr = String.valueOf(curStartTime);
				int numDigits = curStartTimeStr.length();

				//only a 10-digit value (seconds) counts as a valid start time
				if (10 != numDigits) {
					curStartTime = 0;
				}

				//keep a start time that is still in the future
				if (curStartTime > nowUnix) {
					updateSetting = false;
				}

			}
			catch (Exception e) {

				String msg4 = msg+"problem reading value for key: "+ROUTING_STARTTIMEUNIX_KEY;
				CLogger.logAtPriority(TAG, Log.ERROR, msg4);

			}

		}

		//if the start time is on or before 'now', reset the start time
		if (updateSetting) {

			try {
			   putCurrentSetting(ROUTING_STARTTIMEUNIX_KEY, nowUnix);
			   putCurrentSetting(ROUTING_STARTNOW_KEY, Boolean.TRUE);

				String msg5 = msg+"updating starttime to 'now' for key: "+ROUTING_STARTTIMEUNIX_KEY;
				msg5 += " ; also setting 'startNow' == true";
				CLogger.logAtPriority(TAG, Log.VERBOSE, msg5);

			}
			catch (Exception e) {
				String msg6 = msg+"problem resetting to 'now' ";
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, msg6, e);
			}

		}

	} //end of updateRoutingStartTimeUnix


	/**
	 * Overridable step of applyOtherSettings; here it only refreshes the routing start time.
	 */
	protected void applyRoutingSettings() {

		updateRoutingStartTimeUnix();

	}


	public boolean isStartTimeUnixKey(final String key) {
		boolean same = ROUTING_STARTTIMEUNIX_KEY.equals(key);
		return (same);
	}


	@Override
	public String getName() {
		return (SettingsManager.class.getSimpleName());
	}


	/**
	 * Convert Value to a suitable type.  Returned 'valid' as false if 'value' cannot be converted.
	 *     Current policy is not to convert 'unknown' types to 'String'.
	 *
	 * @param key String
	 * @param value Object
	 * @return CoercedValue instance (ref. to coerced value, valid flag)
	 */
	public CoercedValue coerceValueToSupportedType(final String key, final Object value) {

		// String, Boolean, Double and Long pass unchanged, and null is valid as is. Float becomes
		// Double through its text; other Number types become Long through their text, so Integer 7
		// gives 7L but a BigDecimal 2.5 fails to parse and is invalid. Non-numbers such as a
		// JSONArray are invalid, and cv.value then keeps the original object.
		boolean valid = true;
		CoercedValue cv = new CoercedValue(valid, value);

		if (value == null) return (cv);

		String className = value.getClass().getSimpleName();
		Object coercedValue = value;

		if (!(value instanceof String) && !(value instanceof Boolean) && !(value instanceof Double) && !(value instanceof Long)) {

			if (value instanceof Number) {
				try {
					if (value instanceof Float) {
						coercedValue = Double.valueOf(value.toString());
					}
					else {
						coercedValue = Long.valueOf(value.toString());
					}
				}
				catch (Exception e) {
					String msg = "coerceValueToSupportedType -- 'obj' is an unsupported 'Number' type: " + className;
					CLogger.logAtPriority(TAG, Log.ERROR, msg);
					valid = false;
				}
			}

			else {
				String msg = "coerceValueToSupportedType -- key: "+key+" ; 'obj' is an unsupported type: " + className;
				CLogger.logAtPriority(TAG, Log.ERROR, msg);
				valid = false;
			}
		}
		cv.valid = valid;
		if (valid) cv.value = coercedValue;

		return (cv);

	} //end of coerceValueToSupportedType


	/**
	 * The fixed key only appears in log messages; an invalid value and a null input both return
	 * null.
	 */
	public Object coerceValue(final Object value) {
		final String fakeKey = "Internal_FakeTempKey";
		final CoercedValue cv = coerceValueToSupportedType(fakeKey, value);
		return (((cv != null && cv.valid))? cv.value : null);
	}


	/**
	 * A class to contain the "new" value, and whether it is valid/invalid
	 */
	public static class CoercedValue {

		public boolean valid; //if true, 'value' has been converted to one of the supported 'types'
		public Object value; //ref. to a value; of one of the supported 'types'; or, Object

		public CoercedValue(boolean valid, Object value) {
			this.valid = valid;
			this.value = value;
		}

	} //end of inner class for coerced valued


	//dumps all settings to the log in the background
	private static class DumpTask extends AsyncTaskBase<Void, Void, Void> {

		private final String classname = DumpTask.class.getSimpleName();
		private final String key;

		public DumpTask(String key) {
			this.key = key;
		}

		@Override
		protected Void doInBackground(Void params) {

			// dumpLock keeps concurrent dumps from interleaving. A ConcurrentModificationException
			// from a write during the dump leads to one retry after a one-second sleep, and
			// settings removed mid-dump are logged; the closing marker is logged after the try
			// block.
			synchronized (dumpLock) {

				try {

					String msg = "Dumping settings; "+key+" ###\n";
					CLogger.logAtPriority(DUMP, Log.VERBOSE, msg);

					SettingsManager.dumpEachSetting();

				}
				catch (ConcurrentModificationException cme) {

					String msg = "Problem dumping settings: Settings modified ... trying again in 1 sec";
					CLogger.infoWithTag(DUMP, msg);

					try {
						Thread.sleep(1000);
					}
					catch (InterruptedException ie) {
						//ignored
					}

					SettingsManager.dumpEachSetting();

				}
				catch (IndexOutOfBoundsException ioobe) {
					String msg = "Setting(s) removed while dumping: ";
					CLogger.logAtPriorityWithThrowable(DUMP, Log.ERROR, msg, ioobe);
				}
				catch (Exception e) {
					String msg = "Problem dumping settings: ";
					CLogger.logAtPriorityWithThrowable(DUMP, Log.ERROR, msg, e);
				}

				String msg = "### Settings Dumped\n";
				CLogger.logAtPriority(DUMP, Log.VERBOSE, msg);

			}

			return (null);

		}

		@Override
		public String getClassname() {
			return (classname);
		}

	} //end of DumpTask

} //end of class SettingsManager
