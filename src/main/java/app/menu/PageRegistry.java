/*
 * Defines the app's pages as a JSON array built from string constants, each page having an id and
 * a label and some also a code. It answers lookups by position, id or label. One instance, created
 * while the class initializes, parses the array and indexes each page object under its id in a
 * JSON object. Id lookups are therefore direct, while position and label lookups walk the array.
 * Two ids/labels come from string resources and the version label from the settings manager, all
 * read once during class initialization. Every lookup returns null instead of throwing when a page
 * or field is missing.
 */
package app.menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.JsonUtils;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageRegistry {
  private static final String TAG = "PagesJSON";
  /**
   * Key names used in page objects. None of the built-in pages carries setnClass, so
   * getSettingsClassForPage returns null for each of them.
   */
  public final static String ID = "id";
  public final static String CODE = "code";
  public final static String LABEL = "label";
  public final static String SETN_CLASS = "setnClass";
  public final static String PAID_FEATURE = "paidFeature";

  public final static String ID_OS_GRIB = "GRIBOffshore";
  public final static String ID_OS_GRIB_LABEL = "GRIB";

  /**
   * Resolved during class initialization. If no application context exists yet, getStringResource
   * returns null, and string concatenation then writes the text null into the JSON below.
   */
  public final static String ID_WEATHERROUTING = getStringResource(R.string.menuid_weather_routing);
  public final static String ID_WEATHERROUTING_LABEL = getStringResource(R.string.menulabel_weather_routing);

  public final static String ID_GMD_FCASTS = "GMDSSForecasts";
  public final static String ID_GMD_FCASTS_LABEL = "GMDSS Forecasts";

  public final static String ID_OBSERVATIONS = "Observations";
  public final static String ID_OBSERVATIONS_LABEL = "Observations";

  public final static String ID_OCEANDATA = "OceanData";
  public final static String ID_OCEANDATA_LABEL = "Ocean Data";

  public final static String ID_TRIPLANNER = "TripPlanning";
  public final static String ID_TRIPLANNER_LABEL = "Departure Planning";

  public final static String ID_DEST_FCAST = "DestinationForecast";
  public final static String ID_DEST_FCAST_LABEL = "Destination Forecast";

  public final static String ID_STAT_IMGRY = "SatelliteImagery";
  public final static String ID_STAT_IMGRY_LABEL = "Satellite Imagery";

  public final static String ID_GPS_TRACKING = "GPSTracking";
  public final static String ID_GPS_TRACKING_LABEL = "GPS Tracking";

  public final static String ID_YB_TRACKING = "YBTracking";
  public final static String ID_YB_TRACKING_LABEL = "YB Events";

  public final static String ID_DOWNLD_PREFS = "DownloadPrefs";
  public final static String ID_DOWNLD_PREFS_LABEL = "Download";

  public final static String ID_DOWNLD_LIST = "DownloadList";
  public final static String ID_DOWNLD_LIST_LABEL = "DownloadList";

  public final static String ID_SETTINGS = "Settings";
  public final static String ID_SETTINGS_LABEL = "Preferences";

  public final static String ID_HELPCENTRE = "HelpCentre";
  public final static String ID_HELPCENTRE_LABEL = "Help Centre";

  public final static String ID_VERSION = "Version";
  /**
   * Read once when the class initializes, so the registry keeps that value for the life of the
   * process.
   */
  public final static String ID_VERSION_LABEL = SettingsManager.getAppVersion();

  public final static String ID_FCASTUPDATE = "FcastUpdate";
  public final static String ID_FCASTUPDATE_LABEL = "NextForecastUpdate";

  public final static String ID_TEST = "Test";
  public final static String ID_TEST_LABEL = "Test";

  /**
   * Volatile because the constructor assigns both and static getters read them. Both stay null if
   * parsing fails before assignment.
   */
  private static volatile JSONArray PAGES_ARRAY = null;
  private static volatile JSONObject PAGES_JSON = null;

  /**
   * Entry order defines index order, so getFirstPageId returns the first entry's id. Values are
   * concatenated without escaping, so the constants must contain no quotes or backslashes for the
   * parse to succeed.
   */
  private static final String JSON = "[{"
      + "\"code\":\"\","
      +  "\"id\":\"" + ID_OS_GRIB + "\","
      +  "\"label\":\"" + ID_OS_GRIB_LABEL + "\""
      + "},{"
      + "\"code\":\"WR\","
      + "\"id\":\"" + ID_WEATHERROUTING + "\","
      + "\"label\":\"" + ID_WEATHERROUTING_LABEL + "\""
      + "},{"
      +  "\"code\":\"\","
      +  "\"id\":\"" + ID_GMD_FCASTS + "\","
      +  "\"label\":\"" + ID_GMD_FCASTS_LABEL + "\""
      + "},{"
      +  "\"code\":\"\","
      +  "\"id\":\"" + ID_OBSERVATIONS + "\","
      +  "\"label\":\"" + ID_OBSERVATIONS_LABEL + "\""
      + "},{"
      +  "\"code\":\"\","
      +  "\"id\":\"" + ID_OCEANDATA + "\","
      +  "\"label\":\"" + ID_OCEANDATA_LABEL + "\""
      + "},{"
      +  "\"code\":\"TP\","
      +  "\"id\":\"" + ID_TRIPLANNER + "\","
      +  "\"label\":\"" + ID_TRIPLANNER_LABEL + "\""
      + "},{"
      +  "\"code\":\"\","
      +  "\"id\":\"" + ID_DEST_FCAST + "\","
      +  "\"label\":\"" + ID_DEST_FCAST_LABEL + "\""
      + "},{"
      +  "\"code\":\"\","
      +  "\"id\":\"" + ID_STAT_IMGRY + "\","
      +  "\"label\":\"" + ID_STAT_IMGRY_LABEL + "\""
      + "},{"
      +  "\"id\":\"" + ID_GPS_TRACKING + "\","
      +  "\"label\":\"" + ID_GPS_TRACKING_LABEL + "\""
      + "},{"
      +  "\"id\":\"" + ID_YB_TRACKING + "\","
      +  "\"label\":\"" + ID_YB_TRACKING_LABEL + "\""
      + "},{"
      +  "\"code\":\"\","
      +  "\"id\":\"" + ID_DOWNLD_PREFS + "\","
      +  "\"label\":\"" + ID_DOWNLD_PREFS_LABEL + "\""
      + "},{"
      +   "\"code\":\"Se\","
      +   "\"id\":\"" + ID_SETTINGS + "\","
      +   "\"label\":\"" + ID_SETTINGS_LABEL + "\""
      + "},{"
      +  "\"id\":\"" + ID_HELPCENTRE + "\","
      +  "\"label\":\"" + ID_HELPCENTRE_LABEL + "\""
      + "},{"
      +  "\"id\":\"" + ID_VERSION + "\","
      +  "\"label\":\"" + ID_VERSION_LABEL + "\""
      + "},{"
      +   "\"id\":\"" + ID_FCASTUPDATE + "\","
      +   "\"label\":\"" + ID_FCASTUPDATE_LABEL + "\""
      + "},{"
      +   "\"code\":\"Te\","
      +   "\"id\":\"" + ID_TEST + "\","
      +   "\"label\":\"" + ID_TEST_LABEL + "\""
      + "}]";

  // created after JSON, which the constructor parses
  private static final PageRegistry instance = new PageRegistry();

  public static final String getFirstPageId() {
    String str = getPageIdAtIndex(0); // the first page
    return str;
  }

  public static String getMapUrl() {
    return "file:///android_asset/static/map.html";
  }

  /**
   * Reads the label through the id index. The result is null for a null or unknown id, or for a
   * page without a label.
   */
  public static String getPageLabel(String id) {
    String label = null;
    if (id == null) return label;

    try {
      JSONObject page = getPageWithId(id);
      if (page != null) {
        label = page.optString(LABEL, null);
      }
    } catch (Exception e) {
      CLogger.errorWithThrowable(TAG, "getLabelForPageWithId -- unable to get 'label' for page id: " + id, e);
    }

    return label;
  }

  /**
   * An index at or past the end skips the lookup, and a negative index makes optJSONObject return
   * null. Either way the result is null.
   */
  public static String getPageIdAtIndex(int index) {
    String id = null;

    try {
      JSONArray array = getPagesArray();
      int size = array == null ? 0 : array.length();
      if (size == 0) {
        CLogger.logAtPriority(TAG, Log.ERROR, "getPageIdAtIndex -- no pages yet.");
        return null;
      }

      if ((size > 0) && (index < size)) {
        JSONObject page = array.optJSONObject(index);
        if (page != null)
          id = page.optString(ID, null);
      }
    } catch (Exception e) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getPageIdAtIndex -- unable to get page at index: " + index, e);
    }

    return id;
  }

  /**
   * Delegates the label search to JsonUtils.findObjectByKey and returns that page's id. The result
   * is null when the array is empty, the label is null or no page is found.
   */
  public static String getPageIdFromLabel(String label) {
    String id = null;

    try {
      JSONArray array = getPagesArray();
      if ((array != null) && (array.length() > 0) && (label != null) ) {
        JSONObject page = JsonUtils.findObjectByKey(array, LABEL, label);
        if (page != null) {
          id = page.optString(ID, null);
        }
      }
    } catch (Exception e) {
      CLogger.errorWithThrowable(TAG, "getPageIdFromLabel -- unable to get 'id' from title", e);
    }

    return id;
  }

  private static JSONArray getPagesArray() {
    // Calling instance() makes sure class initialization, and with it the parse, has happened
    // before the array is read. A null array is only logged, and callers check for it.
    instance();
    if (PAGES_ARRAY == null) {
      CLogger.logAtPriority(TAG, Log.WARN, "getPagesArray -- PAGES_ARRAY is null!");
    }
    return PAGES_ARRAY;
  }

  private static JSONObject getPagesJson() {
    instance();
    if (PAGES_JSON == null) {
      CLogger.logAtPriority(TAG, Log.WARN, "getPagesJSON -- PAGES_JSON is null!");
    }
    return PAGES_JSON;
  }

  public static PageRegistry instance() {
    return instance;
  }

  /**
   * Each page is stored in PAGES_JSON under its id. A duplicate id is logged, and the later page
   * replaces the earlier one. A page without an id throws inside the loop and is skipped, so one
   * bad entry does not stop the rest. A failed parse of the whole string leaves PAGES_JSON null.
   */
  private PageRegistry() {
    try {
      PAGES_ARRAY = new JSONArray(JSON);
      int length = PAGES_ARRAY == null ? 0 : PAGES_ARRAY.length();

      if (PAGES_JSON == null)
        PAGES_JSON = new JSONObject();

      for (int i = 0; i < length; i++) {
        try {
          JSONObject page = PAGES_ARRAY.getJSONObject(i);
          if (page != null) {
            String id = page.getString(ID);
            if (PAGES_JSON.has(id)) {
              CLogger.logAtPriority(TAG, Log.ERROR, "PagesJSON <ctor> -- duplicate 'id' value found: " + id);
            }
            PAGES_JSON.put(id, page);
          }
          else {
            CLogger.logAtPriority(TAG, Log.ERROR, "PagesJSON <ctor> -- page is null for index: " + i);
          }
        } catch (Exception e) {
          CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "PagesJSON <ctor> -- Problem; index: " + i, e);
        }
      }
    } catch (JSONException je) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "PagesJSON <ctor> -- Failed to setup PAGES_JSON", je);
    }
  }

  /**
   * Looks the id up directly in the index. An unknown id makes getJSONObject throw, which is
   * caught and logged, and the result is then null; a null or empty id is rejected before any
   * lookup.
   */
  public static JSONObject getPageWithId(String id) {
    JSONObject jsonObject = null;

    if (!TextUtils.isEmpty(id)) {
      try {
        jsonObject = getPagesJson().getJSONObject(id);
      } catch (Exception e) {
        CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, "pageWithId -- unable to find page with id: [" + id + "]", e);
      }
    }
    else {
      CLogger.logAtPriority(TAG, Log.ERROR, "pageWithId -- bad 'id' parameter (null/empty).");
    }

    return jsonObject;
  }

  public static String getSettingsClassForPage(String id) {
    String settingsClass = null;
    if (id == null) return settingsClass;

    try {
      JSONObject page = getPageWithId(id);
      if (page != null) {
        settingsClass = page.optString(SETN_CLASS, null);
      }
    } catch (Exception e) {
      CLogger.errorWithThrowable(TAG, "settingsClassForPageWithId -- unable to get 'settingClass' for page id: [" + id + "]", e);
    }

    return settingsClass;
  }

  /**
   * Returns null when the application context is not available.
   */
  public static String getStringResource(int resId) {
    Context appContext = OffshoreApp.getContext();
    if (appContext == null) {
      return null;
    }

    return appContext.getString(resId);
  }

}
