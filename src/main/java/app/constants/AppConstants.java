/*
 * Holds the app's shared values: server paths and hosts, HTTP header and method names, MIME types,
 * form-body keys, asset URLs, intent extra keys, data key names, script callback names and
 * activity request codes. Most are static final literals, and some are built by joining others. A
 * few fields are plain mutable statics that act as process-wide switches any code can reassign.
 * The only logic is test-server selection: setTestServerIndex stores an index in the PwSettings
 * singleton, and getCurrentTestServerUrl reads it back and passes it to getTestServerUrl, which
 * maps it to one of six private host strings. getServerNameSetting builds its URL through AppUtils
 * from the landroid flag held in the same settings object.
 */
package app.constants;

import android.util.Log;

import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.util.OkDialogFragment;
import com.evledor.util.YesNoDialog;

import app.settings.PwSettings;

/**
 * Application-wide constants are contained in this class
 */

public class AppConstants {

	/**
	 * Log tag handed to CLogger when getTestServerUrl meets an index it has no host for.
	 */
	public static final String					TAG						= "a";

	public static final String					F_						= "F-";
	public static final String					V_						= "V-";
	/**
	 * Leading part of every PLACEHOLDER_ URL below, so a single startsWith test on this value
	 * picks all of them out of ordinary server paths.
	 */
	public static final String					NATIVE_URL_PREFIX		= "/native-";

	/**
	 * Stores the index in the PwSettings singleton without checking its range. A value outside 0
	 * to 5 is accepted here and only shows up later, when getCurrentTestServerUrl turns it into an
	 * empty string.
	 */
	public static void setTestServerIndex(int index) {
		PwSettings.getInstance().setTestServerIndex(index);
	}

	/**
	 * Passes an empty path to AppUtils.makeFullUrl together with the landroid flag from
	 * PwSettings. The result is therefore the bare base URL that helper builds for the current
	 * setting, and the flag is read fresh on every call.
	 */
	public static String getServerNameSetting() {
		return AppUtils.makeFullUrl("", PwSettings.getInstance().getIsLandroid());
	}

	/**
	 * The index is read through getTestServerIndex, and that getter alone decides which test host
	 * is returned here.
	 */
	public static String getCurrentTestServerUrl() {
		return getTestServerUrl(PwSettings.getInstance().getTestServerIndex());
	}

	/**
	 * Maps an index to a host by a switch, and the private host fields are reachable only through
	 * here. Example: 2 gives EVLEDOR_TEST_2_URL, while 6 or NOT_FOUND_INDEX (-1) falls to the
	 * default branch, logs an error and returns an empty string, so callers get that value rather
	 * than null.
	 */
	public static String getTestServerUrl(final int testServerIndex) {
		// Declared final without a value, so the compiler checks that every branch of the switch
		// assigns it exactly once. A new case that forgets to set url, or sets it twice, will not
		// compile.
		final String url;

		switch (testServerIndex) {

		case 0:
			url = EVLEDOR_TEST_0_URL;
			break;

		case 1:
			url = EVLEDOR_TEST_1_URL;
			break;

		case 2:
			url = EVLEDOR_TEST_2_URL;
			break;

		case 3:
			url = EVLEDOR_TEST_3_URL;
			break;

		case 4:
			url = EVLEDOR_TEST_4_URL;
			break;

		case 5:
			url = EVLEDOR_TEST_5_URL;
			break;

		// Logs at Log.ERROR through CLogger instead of throwing, so a bad index reaches the caller
		// only as the empty string.
		default:
			CLogger.logAtPriority(TAG, Log.ERROR, "getTestServerUrl -- unrecognized index value!");
			url = "";
		}

		return url;
	}

	/**
	 * The static final boolean flags are compile-time constants, and Java copies their values into
	 * every class that reads them. A change here takes effect only after those classes are
	 * recompiled, and branches guarded by a false flag can be dropped at compile time.
	 */
	public static final boolean DEBUG_BILLING					= true;

	public static final boolean SHOW_EXTRA_MENU_OPTIONS			= false;

	public static final boolean PUSH_NOTIFICATIONS_ENABLED		= false;

	/**
	 * Unlike the flags around it, this one is not final, so any code may switch it at runtime and
	 * every reader in the process sees the same field. It starts true.
	 */
	public static boolean		analyticsEnabled				= true;

	public static final boolean DEBUG_SHOW_USER_TOKEN			= false;

	/**
	 * No initializer, so it starts as false, the Java default for a static boolean, until some
	 * code sets it.
	 */
	public static boolean		offlineModeEnabled;

	public static final boolean SHOW_TEST_PRODUCTS				= false;

	public static final boolean JS_INJECTION_LOG_OUTPUT			= false;

	public static final boolean DEBUG_BILLING_MENU				= false;

	public static final boolean DEBUG_UPDATE_BILLING_TASK_SIMULATE_FAULTS		= false;

	public static final boolean DEBUG_UPDATE_BILLING_TASK_ALLOWS_DISCONNECTION	= false;

	public static final boolean DEBUG_SHOW_DEV_UID				= false;

	public static final boolean DEBUG_SHOW_DEV_TOKEN			= false;

	/**
	 * Copied from the dialog classes, so code that checks a result's request code can compare
	 * against this name and still match the value the dialog itself uses.
	 */
	public static final int ORC_OK_DIALOG						= OkDialogFragment.DEFAULT_REQUEST_CODE;
	public static final int ORC_YES_NO_DIALOG					= YesNoDialog.requestCode;

	/**
	 * Both sentinels are -1. Passed to getTestServerUrl, either one takes the default branch and
	 * yields an empty string.
	 */
	public static final int NOT_FOUND_INDEX						= -1;

	public static final int INVALID_URL_INDEX					= -1;

	/**
	 * Conversion factors, applied by multiplication: 5 minutes is 5 * SEC_PER_MIN * MSEC_PER_SEC =
	 * 300000 ms.
	 */
	public static final int SEC_PER_MIN							= 60;

	public static final int MSEC_PER_SEC						= 1000;

	/**
	 * At a million per millisecond, an int product overflows past 2147 ms (2147483647 / 1000000),
	 * so widen to long before multiplying by this factor.
	 */
	public static final int NSEC_PER_MSEC						= 1000000;

	public final static String					FILE						= "file://";								// prefix
	public final static String					CHROME_APP_CACHE_PAGE		= "chrome://appcache-internals/";

	public static final String					ROUTE_EXPORT_DIR			= "exported/";
	public static final String					ROUTE_EXPORT_FILENAME		= "offshore-route.gpx";

	public static final String					HTTP						= "http://";
	public static final String					HTTPS						= "https://";

	public static final int						HTTP_OK						= 200;

	public static final String					COMMA						= ",";
	/**
	 * Carriage return then line feed, the order HTTP uses to end header lines. The same two
	 * characters are also kept singly as CR and LF further down.
	 */
	public static final String					CRLF						= "\r\n";									// carriage return + line feed
	/**
	 * U+00A0 is a space that text layout will not break a line at. U+2026 is the single ellipsis
	 * character, one char long rather than three dots.
	 */
	public static final String					NBSP						= "\u00A0";
	public static final String					ELLIPSIS					= "\u2026";
	public static final String					UTF8						= "UTF-8";

	public static final String					EMPTY_CSS					= "html/empty.css";

	public static final String					UNTIMED_PAGE				= "untimed";

	public static final String					SIZE						= "size";
	public static final String					TIME						= "time";
	public static final String					VPORT_SEPARATOR				= "@";
	public static final String					CONVERT_TITLE_TO_LOCATION_FLAG	= "#";

	public static final String					ALL							= "*";

	public static final String					MENU						= "Menu";

	public static final String					GOOGLE		 				= "Google";
	public static final String					WIND_SETTINGS_CLASS			= "WindMapSettings";
	public static final String					TEMP_SETTINGS_CLASS			= "TempMapSettings";
	public static final String					AIRTEMP_SETTINGS_CLASS		= "AirTempMapSettings";
	public static final String					ISOBAR_SETTINGS_CLASS		= "IsobarMapSettings";
	public static final String					SWELL_SETTINGS_CLASS		= "SwellMapSettings";
	public static final String					RAIN_SETTINGS_CLASS			= "RainMapSettings";
	public static final String					CLOUD_SETTINGS_CLASS		= "CloudMapSettings";
	public static final String					ROUTE_SETTINGS_CLASS		= "WeatherRoutingSettings";
	public static final String					BOATTRACK_SETTINGS_CLASS	= "BoatTrackingSettings";
	public static final String					BOATTYPE_SETTINGS_CLASS		= "BoatTypeSettings";
	public static final String					GRAPH_SETTINGS_CLASS		= "GraphSettings";
    public static final String                  TABLE_SETTINGS_CLASS        = "TableSettings";
	public static final String					TRIPPLAN_SETTINGS_CLASS		= "TripPlanningSettings";
	public static final String					DEVELOPER_SETTINGS_CLASS	= "DevOptionsSettings";
	public static final String					OBS_SETTINGS_CLASS			= "ObservationSettings";

	public static final String					CHANGED_PREFS_LIST			= "com.evledor.pref.change.list";

	public static final String					GPS_BUTTON_ENABLED_TEXT		= "Enable GPS Tracking";
	public static final String					GPS_BUTTON_DISABLED_TEXT	= "Disable GPS Tracking";

	public static final String					CONTENT_TYPE				= "Content-Type";
	public static final String					CONTENT_LENGTH				= "Content-Length";
	public static final String					CONTENT_RANGE				= "Content-Range";
	public static final String					CONTENT_ENCODING			= "Content-Encoding";
	public static final String					ACCEPT_LANGUAGE				= "Accept-Language";
	public static final String					ACCEPT_ENCODING				= "Accept-Encoding";
	public static final String					IF_MODIFIED_SINCE			= "If-Modified-Since";
	public static final String					IF_UNMODIFIED_SINCE			= "If-Unmodified-Since";
	public static final String					IF_RANGE					= "If-Range";
	public static final String					CACHE_CONTROL				= "Cache-Control";
	/**
	 * Three directives in one comma-separated value, in the form the Cache-Control header named by
	 * CACHE_CONTROL takes.
	 */
	public static final String					NO_CACHE					= "no-cache, no-store, must-revalidate";
	public static final String					LAST_MODIFIED				= "Last-Modified";
	public static final String					SET_COOKIE					= "Set-Cookie";
	public static final String					COOKIE						= "Cookie";
	public static final String					AUTHORIZATION				= "Authorization";
	public static final String					USER_AGENT					= "User-Agent";
	public static final String					DEVICE_MFR					= "deviceMfr";

	public static final String					JSON_DATA					= "com.evledor.smartphone.data";
	public static final String					JSON_LABEL					= "label";
	public static final String					JSON_ID						= "id";

	/**
	 * Key names for JSON lookups. Lookups by key are exact and case-sensitive, so "dataT" and
	 * "data" are distinct keys.
	 */
	public static final String					JSON_DATA_TAG				= "data";
	public static final String					JSON_NEEDS_LOGIN_TAG		= "needsLogin";
	public static final String					JSON_ERROR_TAG				= "error";
	public static final String					JSON_SETTINGS_TAG			= "settings";
	public static final String					JSON_STATUS_TAG				= "status";
	public static final String					JSON_DATA_TS_TAG			= "dataT";
	public static final String					JSON_ERROR_MSG_TAG			= "errorMessage";
	
	public static final String					JSON_SMTP_MESSAGE			= "smtp_message";
	public static final String					JSON_SMTP_SUCCESS			= "smtp_success";
	public static final String					JSON_SMTP_EMAIL_PKG			= "smtp_emailPkg";

	/**
	 * Exact, case-sensitive status words: a reply of "ok" in lower case would equal neither.
	 */
	public static final String					JSON_STATUS_OK				= "OK";
	public static final String					JSON_STATUS_FAILED			= "FAILED";
	public static final String					JSON_REMAINING_TAG			= "remaining";

	public static final String					ERROR_NO_ERROR				= "";
	public static final String					ERROR_MISSING_DATA			= "Expected data was not available, please try again later";
	public static final String					ERROR_500_ERROR				= "The server is unable to handle your request at this time, please try again later.";
	public static final String					ERROR_WEBVIEW_LOADING_FAILED	= "Unable to display content.";
	/**
	 * Ends in a space, so text appended directly after it stays separated from the sentence.
	 */
	public static final String					ERROR_GENERAL_ERROR			= "Cannot connect to Seacast. ";

	public static final String					MOBILE_HTML_UPLOAD_TEST_PAGE= "https://mobilehtml5.org/ts/?id=23";

	private static final String					SMARTPHONEDATA				= "/smartPhoneData";
	private static final String					SMARTPHONE_LOGIN			= "/login" + SMARTPHONEDATA;
	/**
	 * Resolves to "/login/smartPhoneData?no_intro=1". SMARTPHONE_LOGIN joins the login path with
	 * SMARTPHONEDATA, and then the first query argument is added with "?".
	 */
	public static final String					SMARTPHONE_LOGIN_PAGE		= SMARTPHONE_LOGIN + "?no_intro=1";

	public static final String					NEEDS_LOGIN_PAGE			= "/smartPhone/json";
	/**
	 * Resolves to "/smartPhone/json?get". The query is already open, so further arguments must
	 * start with "&", as EVLEDOR_SET_DATA_EXTRA does.
	 */
	public static final String 					SMARTPHONEDATA_PAGE 		= NEEDS_LOGIN_PAGE + "?get";
	/**
	 * The trailing slash is part of the path. EVLEDOR_GET_DATA_PAGE repeats this path as its own
	 * literal with "?get=" after it, so the two must be edited together.
	 */
	public static final String					EVLEDOR_POST_DATA_PAGE	= "/smartPhone/data/";
	/**
	 * Body pieces in name=value form: "data=" + payload + "&retryCount=" + count. Under form
	 * encoding the payload must be URL-encoded, or an "&" or "=" inside it would split it into
	 * extra fields.
	 */
	public static final String					EVLEDOR_BILLING_DATA_POSTDATA = "data=";
	public static final String					EVLEDOR_BILLING_DATA_EXTRA_POSTDATA = "&retryCount=";
	public static final String					EVLEDOR_SET_DATA_EXTRA	= "&set=";
	public static final String					EVLEDOR_LIVE_URL		= "https://iphone.seacast.example";
	/**
	 * Spells out the same path as SMARTPHONE_LOGIN as a literal and uses the http scheme, unlike
	 * the https live host above. Changing the login path constants does not change this value.
	 */
	public static final String					EVLEDOR_START_URL		= "http://iphone.seacast.example/login/smartPhoneData";
	/**
	 * Every live and test host in this class ends with this suffix, so an endsWith test on a host
	 * name matches all of them.
	 */
	public static final String					EVLEDOR_SUFFIX			= "seacast.example";
	public static final String					EVLEDOR_DELETE_LOCN_URL	= "/smartPhone/location/delete/";
	public static final String					EVLEDOR_DELETE_TRK_DATA_URL = "/smartPhone/tracking/delete/";
	public static final String					EVLEDOR_GET_POSTDATA	= "get=";
	public static final String					EVLEDOR_SET_UPDATEDSETTINGS_POSTDATA = "set=";
	/**
	 * "?" starts a query and "&" adds to one that already exists. The first form suits a URL with
	 * no query yet, and the second suits one that already has arguments.
	 */
	private static final String					LOGIN_NO_INTRO_FIRST_ARG	= "?no_intro=1";
	private static final String					LOGIN_NO_INTRO_ADDED_ARG	= "&no_intro=1";
	public static final String					LOGIN_PAGE					= "/login";
	public static final String					LOGOUT_PAGE					= "/logout";
	/**
	 * Resolves to "/logout/next/login/smartPhoneData?no_intro=1": the logout path followed by the
	 * login path built the same way as SMARTPHONE_LOGIN_PAGE.
	 */
	public static final String					LOGOUT_LOGIN_PAGE			= LOGOUT_PAGE + "/next" + LOGIN_PAGE + SMARTPHONEDATA + LOGIN_NO_INTRO_FIRST_ARG;
	/**
	 * Ends with "=", so the value is appended after it. The path is written out rather than built
	 * from NEEDS_LOGIN_PAGE, so a change to one does not reach the other.
	 */
	public static final String					GPS_TOGGLE_STATE_PAGE		= "/smartPhone/json?trackingEnabled=";
	public static final String					ATLAS_TEST_URL				= "/atlas/test";
	public static final String					GPS_TRACKING_PAGE			= "/tracking/unit";
	public static final String					EVLEDOR_HELP_URL		= "https://support.seacast.example/hc/en-us/sections/200053759-Android-App";
	public static final String					EVLEDOR_GET_DATA_PAGE	= "/smartPhone/data/?get=";
	public static final String					EVLEDOR_SUPPORT_URL		= "https://support.seacast.example/hc/en-us/requests/new";
	/**
	 * Private hosts selected only by getTestServerUrl, with index n giving EVLEDOR_TEST_n_URL.
	 * Adding a host needs both a field here and a new case in that switch.
	 */
	private static final String					EVLEDOR_TEST_0_URL		= "https://iphone-test0.seacast.example";
	private static final String					EVLEDOR_TEST_1_URL		= "https://iphone-test1.seacast.example";
	private static final String					EVLEDOR_TEST_2_URL		= "https://iphone-test2.seacast.example";
	private static final String					EVLEDOR_TEST_3_URL		= "https://iphone-test3.seacast.example";
	private static final String					EVLEDOR_TEST_4_URL		= "https://iphone-test4.seacast.example";
	private static final String					EVLEDOR_TEST_5_URL		= "https://dev5.seacast.example";

	/**
	 * Intent extra keys. Sender and receiver match only if both use the same string, so read each
	 * extra back through the same constant it was stored under.
	 */
	public static final String					SUBVIEW_ORIENTATION			= "com.evledor.webview.page.orientation";
	public static final String					SUBVIEW_URL_INDEX			= "com.evledor.webview.button.url.index";
	public static final String					SUBVIEW_PAGETITLE			= "com.evledor.webview.page.title";
	public static final String					SUBVIEW_BUTTON_URLS			= "com.evledor.webview.button.urls";
	public static final String					SUBVIEW_BUTTON_NAMES		= "com.evledor.webview.button.names";
	public static final String					HAS_SECOND_BUTTON			= "com.evledor.webview.has.button";
	public static final String					NEW_URL						= "com.evledor.webview.url";
	public static final String					LIST_SECTION				= "com.evledor.list.section";
	private static final String					OFFSHORE_APP_PKG			= "com.evledor.offshore";
	private static final String					PW_CLIENT_PKG				= "com.evledor.mobile.android";
	public static final String					BILLING_PRODUCT_IDS			= "com.evledor.billing.product.ids";
	public static final String					BILLING_SUCCESS_URL			= "com.evledor.billing.success.url";
	public static final String					BILLING_SELECTION			= "com.evledor.billing.product.selection";
	public static final String					BILLING_UNIQUE_ID			= "com.evledor.billing.id";

	public static final String					RAYMARINE					= "Raymarine";
	public static final String					ROCKCHIP					= "rockchip";
	/**
	 * Custom scheme written with its "://". OFFSHORE_LOGIN_PREFIX further down repeats this text
	 * as a literal rather than building on it.
	 */
	public static final String					OFFSHORE_SCHEME				= "com.evledor.offshore://";
	/**
	 * Both hold "file", the bare scheme without "://", which is the form Uri.getScheme returns.
	 * FILE above is the prefix form used for building URLs.
	 */
	public static final String					FILE_SCHEME					= "file";

	public static final String					CHROME_URI_SCHEME			= "chrome";
	public static final String					FILE_URI_SCHEME				= "file";
	/**
	 * An equality test against this matches only plain http. An https URL reports the scheme
	 * "https" and needs its own check.
	 */
	public static final String					HTTP_SCHEME					= "http";

	public static final String					ABOUT_URI_SCHEME			= "about";


	// for webviews
	public static final String					ABOUT_BLANK_URL				= ABOUT_URI_SCHEME +":blank";
	public static final String					EVLEDOR_OFFLINE_PAGE	= "file:///android_asset/html/offline.html";
	public static final String					EVLEDOR_ONLINE_PAGE		= "file:///android_asset/html/online.html";
	public static final String					EVLEDOR_OFFLINE_HELP_PAGE = "file:///android_asset/static/help/help.html";
	public static final String					ASSETS_PREFIX				= "file:///android_asset/";

	public static final String					EVLEDOR_LOCAL_ZOOM_TEST_PAGE	= "file:///android_asset/html/zoom_test.html";
	public static final String					EVLEDOR_LOCAL_BZIP_TEST_PAGE	= "file:///android_asset/html/bzip_test.html";
	public static final String					EVLEDOR_LOCAL_UPLOAD_TEST_PAGE	= "file:///android_asset/html/fileupload_test.html";
	public static final String					EVLEDOR_LOCAL_CHOOSE_MENU_PAGE	= "file:///android_asset/html/choose_from_menu.html";
	public static final String					EVLEDOR_CONNECTION_ERROR_PAGE	= "file:///android_asset/html/connection_error.html";
	public static final String					EVLEDOR_SPLASH_PAGE		= "file:///android_asset/html/splash.html";
	public static final String					OFFSHORE_MAP_PAGE			= "file:///android_asset/static/map.html";
	public static final String					OFFSHORE_HELP_SECTION		= "200053759-Android-App";
	public static final String					EVLEDOR_HELP_SECTION	= "200053759-Android-App";

	public static final String					ATLAS_TEST_PAGE				= ASSETS_PREFIX + "static/atlas.html";
	/**
	 * Both hold "/location", so a comparison against one also matches the other, and code cannot
	 * tell these two pages apart by URL.
	 */
	public static final String					ALERTS_PAGE					= "/location";
	public static final String					LOCATIONS_PAGE				= "/location";
	public static final String					ADD_LOCATION_PAGE			= "/location/find";
	public static final String					OBSERVATIONS_PAGE			= "/metar";
	public static final String					GRAPHS_PAGE					= "/graphs/all";
	public static final String					OBSERVATIONS_GRAPH			= "/metar/graphDisplay/";
	/**
	 * Resolves to "/metar/graphDisplay/TE", the graph path with a fixed code appended.
	 */
	public static final String					OBSERVATIONS_GRAPH_TAMIKI_ESTUARY		= OBSERVATIONS_GRAPH +"TE";
	public static final String					ROUTING_PAGE				= "/gmap/router";
	public static final String					TRACKING_PAGE				= "/tracking";
	public static final String					UNITS_PAGE					= "/changeUnits";
	public static final String					EVLEDOR_APP_PAGE		= "/smartPhone/app";
	public static final String					INVALID_URL					= "/dontloadthisnonsense";
	public static final String					TRIP_PAGE					= "/trip";
	public static final String					INAPP_PURCHASE_PAGE			= "/register/inApp";
	public static final String					VECTOR_MIME					= "application/x-protobuf";
	public static final String					IMG_MIME					= "image/*";
	public static final String					JPEG_MIME					= "image/jpeg";
	public static final String					PNG_MIME					= "image/png";
	public static final String					GIF_MIME					= "image/gif";
	public static final String					ICO_MIME					= "image/x-icon";
	public static final String					GRIB_MIME					= "application/octet-stream";
	/**
	 * Despite the name, this value is the form encoding type, matching the name=value bodies
	 * assembled from the _POSTDATA pieces above.
	 */
	public static final String					JSON_POST_TYPE				= "application/x-www-form-urlencoded";
	public static final String					CSS_MIME					= "text/css";
	public static final String					JS_MIME						= "text/javascript";
	public static final String					HTML_MIME					= "text/html";
	public static final String					FONT_MIME					= "application/x-font-opentype";
	public static final String					SVG_MIME					= "image/svg+xml";
	public static final String					JSON_MIME_TYPE				= "application/json";
	public static final String					GPX_MIME					= "application/gpx+xml";
	public static final String					XML_MIME					= "text/xml";

	/**
	 * Prefix shared by every image type above: "image/png".startsWith(IMG_SLASH) is true, so one
	 * test covers them all.
	 */
	public static final String					IMG_SLASH					= "image/";
	/**
	 * HTTP method tokens are case-sensitive, hence the upper-case spellings.
	 */
	public static final String					HEAD						= "HEAD";
	public static final String                  GET                         = "GET";
	public static final String					POST						= "POST";
	public static final String					PUT							= "PUT";
	public static final String					DELETE						= "DELETE";
	public static final String					CONNECT						= "CONNECT";
	public static final String					OPTIONS						= "OPTIONS";
	public static final String					TRACE						= "TRACE";
	public static final String					PATCH						= "PATCH";

	/**
	 * Encoding and file-extension tokens in lower case. JPG and JPEG are separate values, so an
	 * extension check must test both.
	 */
	public static final String					BZIP2						= "bzip2";
	public static final String					GZIP						= "gzip";
	public static final String					PNG							= "png";
	public static final String					JPG							= "jpg";
	public static final String					JPEG						= "jpeg";
	public static final String					GIF							= "gif";
	public static final String					TXT							= "txt";

	public static final String					BOAT_POLARS					= "PredefinedBoatPolars";

	/**
	 * Request header for partial content, paired with CONTENT_RANGE in the reply and IF_RANGE for
	 * conditional ranges.
	 */
	public static final String					RANGE						= "Range";

	public static final String					INVALID_SETTING_NAME		= "invalid";

	/**
	 * Single characters that together equal CRLF, CR first.
	 */
	private static final char					LF							= '\n';

	private static final char					CR							= '\r';

	public static final String					TIMER_START_FAILED			= "timer_start_error";

	public static final String					EXTRA_FINISH_ACTIVITY		= "com.evledor.offshore.EXTRA_FINISH_ACTIVITY";
	public static final String					EXTRA_EXIT_APP				= "com.evledor.offshore.EXIT_APP";
	public static final String					EXTRA_TITLE					= "com.evledor.mobile.android.menu.EXTRA_TITLE";
	public static final String					EXTRA_URL					= "com.evledor.mobile.android.menu.EXTRA_URL";
	public static final String					EXTRA_MAPPINGNAME			= "com.evledor.mobile.android.menu.EXTRA_MAPPINGNAME";
	public static final String					EXTRA_SETTINGSNAME			= "com.evledor.mobile.android.menu.EXTRA_SETTINGSNAME";
	public static final String					EXTRA_CALLERNAME			= "com.evledor.offshore.EXTRA_CALLERNAME";
	public static final String					EXTRA_CALLERMENUTITLE		= "com.evledor.offshore.EXTRA_CALLERMENUTITLE";
	public static final String					EXTRA_SETMENUTITLE			= "com.evledor.offshore.EXTRA_SETMENUTITLE";

	public static final String					APPLICATION_NAME			= "Offshore";
	/**
	 * Built at compile time from a fixed word, a space and APPLICATION_NAME.
	 * DEVICE_REGISTRATION_APP_NAME also takes APPLICATION_NAME, so renaming it changes both.
	 */
	public static final String					APPLICATION_TITLE			= "Seacast " + APPLICATION_NAME;

	public static final String					DEVICE_REGISTRATION_APP_NAME	= APPLICATION_NAME;
	public static final String					DEVICE_REGISTRATION_URL		= "/register/device";
	public static final String					DEVICE_REGISTRATION_ID_PREFIX = "pwid";
	private static final String                 OFFSHORE_APP_REGISTRATION_ARGS = "referralType=Offshore%20App";
	/**
	 * Resolves to the same path as REGISTRATION_SCREEN_URL followed by the referral argument, in
	 * which "%20" is a percent-encoded space. REGISTRATION_SCREEN_URL holds that path and "?" as a
	 * separate literal.
	 */
	public static final String                  OFFSHORE_REGISTRATION_SCREEN_URL = "/register/free/yourDetails?" + OFFSHORE_APP_REGISTRATION_ARGS;

	public static final String					ANDROID_SOURCE				= "ANDR";
	public static final String					REGISTRATION_DELETED		= "/login/registrationDeleted";
	/**
	 * Already ends in "?", so the first argument is appended with no separator and later ones with
	 * "&".
	 */
	public static final String					REGISTRATION_SCREEN_URL     = "/register/free/yourDetails?";
	public static final String					PRODUCT_FREE				= "free";

	/**
	 * Bare argument with no "?" or "&", for callers that add the separator themselves.
	 */
	public static final String					NO_INTRO					= "no_intro=1";
	/**
	 * Same text as the private OFFSHORE_APP_PKG field above, but each is its own literal.
	 */
	public static final String					APPLICATION_PKG				= "com.evledor.offshore";

	public static final String					DWNLD_DATAMGR_TYPE			= "DataManager";
	public static final String					DWNLD_DATAMGR_GETKEYS		= "getKeys";
	public static final String					DWNLD_DATAMGR_SETKEYS		= "setKeys";
	public static final String					DWNLD_DATAMGR_GETKEYPREFIX	= "getKeyPrefix";
	public static final String					DWNLD_DATAMGR_SETKEYPREFIX	= "setKeyPrefix";
	public static final String					DWNLD_DATAMGR_BOOTSTRAPGETKEYS = "bootstrapGetKeys";

	/**
	 * Example: PLACEHOLDER_DUMP_DATAMGR_URL resolves to "/native-dump-data".
	 */
	public static final String					PLACEHOLDER_GENERAL_SETTINGS_URL			= NATIVE_URL_PREFIX + "general-settings";
	public static final String					PLACEHOLDER_DOWNLOAD_SETTINGS_URL			= NATIVE_URL_PREFIX + "download-settings";
	public static final String					PLACEHOLDER_VERSION_NUMBER_URL				= NATIVE_URL_PREFIX + "version-number";
	public static final String					PLACEHOLDER_DEV_SETTINGS_URL				= NATIVE_URL_PREFIX + "dev-settings";
	public static final String					PLACEHOLDER_CLEAR_DOWNLOADS_URL				= NATIVE_URL_PREFIX + "clear-downloads";
	public static final String					PLACEHOLDER_CLEARTRACKING_DATAMGR_URL		= NATIVE_URL_PREFIX + "clear-tracking";
	public static final String					PLACEHOLDER_CLEARUPLOADS_DATAMGR_URL		= NATIVE_URL_PREFIX + "clear-uploads";
	public static final String					PLACEHOLDER_CLEARALL_DATAMGR_URL			= NATIVE_URL_PREFIX + "clear-all";
	public static final String					PLACEHOLDER_CLEAR_WEBCACHE_URL				= NATIVE_URL_PREFIX + "clear-web-cache";
	public static final String					PLACEHOLDER_DUMP_DATAMGR_URL				= NATIVE_URL_PREFIX + "dump-data";
	public static final String					PLACEHOLDER_DUMP_SETNMGR_URL				= NATIVE_URL_PREFIX + "dump-setn";
	public static final String					PLACEHOLDER_DUMP_GPSTRACKING_URL			= NATIVE_URL_PREFIX + "dump-gpstracking";
	public static final String					PLACEHOLDER_DUMP_FILES_URL					= NATIVE_URL_PREFIX + "dump-files";
	public static final String					PLACEHOLDER_DUMP_GRIBS_URL					= NATIVE_URL_PREFIX + "dump-gribs";
	public static final String					PLACEHOLDER_TOGGLE_OFFLINE_URL				= NATIVE_URL_PREFIX + "toggle-offline";
	public static final String					PLACEHOLDER_RELOAD_SAMPLE_GRIBS_URL			= NATIVE_URL_PREFIX + "reload-sample-gribs";
	public static final String					PLACEHOLDER_REMOVE_GRIBS_URL				= NATIVE_URL_PREFIX + "remove-gribs";
	public static final String					PLACEHOLDER_TEST_SETTINGS_URL				= NATIVE_URL_PREFIX + "test-settings";

	/**
	 * Custom-scheme prefix with an empty authority, hence the three slashes before "uploads/".
	 */
	public static final String					PWO_UPLOADS_PREFIX							= "pwoffshore:///uploads/";

	public static final String					DATA_OBSERVATIONS							= "ObservationsTileset";
	/**
	 * SAMPLEDATA_SATELLITE_IMAGE_BW_B1 begins with DATA_SATIMGRY_PREFIX, and
	 * SAMPLEDATA_GMDSS_REGION_IV begins with DATA_GMDSSREGION_PREFIX. Both are written as
	 * literals, so a change to a prefix must be repeated there.
	 */
	public static final String					DATA_SATIMGRY_PREFIX						= "Satellite-Image-";
	public static final String					DATA_GMDSSREGION_PREFIX						= "GMDSS-Region-";

	public static final String					DATA_OPEN_GRIBS								= "OpenGribs";
	public static final String					DATA_OFFSHORE_GRIB_BOUNDS					= "OffshoreGribBounds";
	public static final String					DATA_SELECTED_SATIMG_REGIONS				= "SelectedSatImageRegions";
	public static final String					DATA_SELECTED_GMDSS_REGIONS					= "SelectedGMDSSRegions";
	public static final String					DATA_SELECTED_GRIBS							= "SelectedGribs";
	public static final String					DATA_SELECTED_CURRENTS_GRIBS				= "SelectedCurrentsGribs";
	public static final String					DATA_AIS									= "AISData";
	public static final String					DATA_DESTFORECAST_RESULT					= "DestinationForecastResult";
	public static final String					DATA_WEATHERROUTING_RESULT					= "WeatherRoutingResult";
	public static final String					DATA_TRIPPLANNING_RESULT					= "TripPlanningResult";
	/**
	 * Starts with an underscore; appended to DATA_GRIBS it would give "Gribs_TEST".
	 */
	public static final String					DATA_TEST_SUFFIX							= "_TEST";
	public static final String					DATA_CURRENTS_GRIBS							= "CurrentsGribs";
	public static final String					DATA_DIALLERS								= "Diallers";
	public static final String					DATA_GMDSSGRAPHICAL							= "GMDSS-Graphics";
	public static final String					DATA_GRIBS									= "Gribs";
	public static final String					DATA_GRIB_INDEX								= "GRIBIndex";
	public static final String					DATA_LOCATIONS								= "Locations";
	public static final String					DATA_ROUTE_EXPORT							= "RouteExport";
	public static final String					DATA_ROUTE_WAYPOINTS						= "RouteWaypoints";
	public static final String					WORLD_MAG_MODEL								= "WorldMagneticModel";
	public static final String					USER_FORECAST_KEYS							= "UserForecastKeys";
	public static final String					PAGE_URL_MAPPINGS							= "PageUrlMappings";
	public static final String					PAGES_REFRESHED								= "PagesRefreshed";
	public static final String					WEATHERROUTING								= "WeatherRouting";

	/**
	 * These key strings are not final, so they are not compile-time constants. Any code can
	 * reassign them at runtime, and readers see whatever value is current.
	 */
	public static String 					registrationLabel						= "Registration";
	public static String 					downloadPrefix							= "Download-";
	public static String 					uploadPrefix							= "Upload-";
	public static String 					followSuffix							= "-Follow";
	public static String 					blogPrefix								= "Blog-";
	public static String 					trackPrefix								= "Track-";
	public static String 					ybTrackingPrefix						= "YBTracking-";
	public static String 					ybRally									= "YBRally";
	/**
	 * Same text as JSON_REMAINING_TAG, held in a separate field.
	 */
	public static String					remainingKey							= "remaining";
	public static String					setRemainingKey							= "setRemaining";
	public static String					blogPostType							= "BlogPost";
	public static String					blogPostErrorType						= "BlogPostError";
	/**
	 * Starts with the text of downloadPrefix, so a key such as "Download-Photo-Link-1" also passes
	 * a startsWith(downloadPrefix) test. Check the longer prefix first when the two must be told
	 * apart.
	 */
	public static String          downloadPhotoLinkPrefix					= "Download-Photo-Link-";
	public static String          photoPrefix 							= "Photo-";
	public static String					photoFileUrlKey							= "photo_file_url";
	public static String					photoDataUrlKey							= "photo_data_url";
	/**
	 * Same words as EVLEDOR_GET_POSTDATA and EVLEDOR_SET_UPDATEDSETTINGS_POSTDATA, without
	 * the trailing "=".
	 */
	public static String					getParam								= "get";
	public static String					setParam								= "set";
	public static String					offshoreDataPath						= "/offshore/data";

	/**
	 * Mutable and starts true, with one value shared by all code in the process.
	 */
	public static boolean					serverSelectionEnabled				= true;
	
	/**
	 * Callback names are exact tokens, and some are prefixes of others: "requestData" starts
	 * "requestDataWithKeyPrefix", "setSetting" starts "setSettings" and "ignoreUpdatedKey" starts
	 * "ignoreUpdatedKeys". Match whole names, not prefixes.
	 */
	public static final String				JS_CALLBACK_UPGRADE					= "upgrade";
	public static final String				JS_CALLBACK_GETTILEURL				= "getTileUrl";

	public static final String				JS_CALLBACK_PROMPT_MSG				= "promptMessage";

	public static final String				JS_CALLBACK_ENABLE_SETTINGS			= "fakeEnableSettings";
	public static final String				JS_CALLBACK_REQUEST_SETTINGS		= "requestSettings";
	public static final String				JS_CALLBACK_SET_SETTING				= "setSetting";
	public static final String				JS_CALLBACK_SET_SETTINGS			= "setSettings";
	public static final String				JS_CALLBACK_REQUEST_PHOTO			= "requestUserPhotoURL";
	public static final String				JS_CALLBACK_FIND_LOCN				= "findLocation";

	public static final String				JS_CALLBACK_ALERT_MSG				= "alertMessage";

	public static final String				JS_CALLBACK_LOG						= "log";
	public static final String				JS_CALLBACK_IGNORE_KEY				= "ignoreUpdatedKey";
    public static final String				JS_CALLBACK_IGNORE_KEYS				= "ignoreUpdatedKeys";
	public static final String				JS_CALLBACK_REQUEST_DATA			= "requestData";
	public static final String				JS_CALLBACK_REQUEST_DATA_PREFIX		= "requestDataWithKeyPrefix";
	public static final String				JS_CALLBACK_SET_DATA				= "setData";
	public static final String				JS_CALLBACK_EXPORT_ROUTE			= "exportRoute";
	public static final String				JS_CALLBACK_CLEAR_DATA				= "clearData";
	public static final String				JS_CALLBACK_PAUSE_UPDATES			= "pauseUpdates";
	public static final String				JS_CALLBACK_RESUME_UPDATES			= "resumeUpdates";

	/**
	 * Equals OFFSHORE_SCHEME followed by "login", written out in full.
	 */
	public static final String	OFFSHORE_LOGIN_PREFIX = "com.evledor.offshore://login";

	public static final String				SAMPLEDATA_SATELLITE_IMAGE_BW_B1	= "Satellite-Image-BW-B1";
	public static final String				SAMPLEDATA_SATELLITE_IMAGE_COLOUR_B1= "Satellite-Image-Colour-B1";
	public static final String				SAMPLEDATA_GMDSS_REGION_IV			= "GMDSS-Region-IV";

	public static final String				SAMPLEDATA_GRIBPATH					= "grib";

	/**
	 * Activity request codes
	 */
	public static final int					ORC_DOWNLOAD_SETTING_ACTIVITY		= 1031;
	public static final int					ORC_DOWNLOAD_LIST_ACTIVITY			= 1032;

	public static final int					ORC_EMAIL_HELP_ACTIVITY				= 1033;
	public static final int					ORC_REGISTRATION_ACTIVITY			= 1034;
	public static final int					ORC_ACCOUNT_SELECTION_ACTIVITY		= 1034;
	public static final int					ORC_GENERAL_SETTING_ACTIVITY		= 1030;
	public static final int					ORC_DOWNLOAD_OPTIONS_ACTIVITY		= 1036;
	public static final int					ORC_TESTING_SETTINGS_ACTIVITY		= 1037;

	public static final int					ORC_PWCREDENTIALS_ACTIVITY			= 1035;

	/**
	 * The PWRC_ codes sit at 1007, 1008 and 1025, below the ORC_ range of 1030 to 1037, so no
	 * value is shared between the two groups.
	 */
	public static final int					PWRC_DEVELOPER_SETTING_ACTIVITY		= 1025;
	public static final int					PWRC_UNITS_SETTING_ACTIVITY			= 1008;
	public static final int					PWRC_MENU_ACTIVITY					= 1007;

    /**
     * Mutable and false unless code sets it. As a plain static, it holds one value for the whole
     * process.
     */
    public static boolean                       strictModeEnabled = false;
		
}
