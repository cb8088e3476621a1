package com.evledor.offshore.ported;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils;
import com.evledor.mobile.android.util.JsonUtils;
import com.evledor.mobile.android.util.ThreadPrecheck;
import com.evledor.mobile.android.xweb.PickerHelper;
import com.evledor.offshore.dwnld.DownloadError;
import com.evledor.offshore.dwnld.DownloadState;
import com.evledor.offshore.dwnld.WebRowState;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.UpdateDownloadWebRow;
import com.evledor.offshore.pref.mgr.DataManager;
import com.evledor.offshore.pref.mgr.OffshoreDataManager;
import com.evledor.util.JsonWrapper;

import app.constants.AppConstants;
import app.files.ArchiveReader;
import app.files.ExtractionState;
import app.files.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DTDataManager implements DownloadHandler {

    @Keep
    public enum DMIngestResult {
        UNKNOWN(-2),
        ERROR(-1),
        DONE(0),
        PROCESSING(1),
        RESET(2);

        public final int code;

        public boolean isDone() {
            return (DONE.code == code);
        }

        public boolean isError() {
            return (ERROR.code == code);
        }

        public boolean isProcessing() {
            return (PROCESSING.code == code);
        }

        public boolean isReset() {
            return (RESET.code == code);
        }

        public boolean isUnknown() {
            return (UNKNOWN.code == code);
        }

        DMIngestResult(int value) {
            this.code = value;
        }

        /**
         * Codes not in the table, e.g. 7, give UNKNOWN rather than throwing.
         */
        public static DMIngestResult valueOf(int value) {
            for (DMIngestResult item : DMIngestResult.values()) {
                if (value == item.code) {
                    return item;
                }
            }
            return UNKNOWN;
        }
    }//DMIngestResult

    public enum TrackingType {
        UNKNOWN(0),
        GPS(1),
        YB(2);

        private final int code;
        TrackingType(int value) { this.code = value; }
    }//TrackingType

    @Keep
    @SuppressWarnings("WeakerAccess")
    public static final String TAG = "DTDataManager";
    private static final String INGEST_TAG = "ingest";
    public static final String DMTYPE = "DataManager";

    public static final String REQUEST_OBJECT = TAG + "_requestObject";
    public static final String GET_REMAINING = TAG + "_getRemaining";

    private static final long INVALID_TS = -1;

    /**
     * A DataManager payload has no known size before the request is built, so every tracking item
     * reports one small chunk as its size.
     */
    private static final long FAKE_DWNLDMGR_SIZE = DownloadTask.getSmallChunkSize();

    private static final String MANUAL_POSITION = "ManualPosition";

    private static String accumulatedErrors = null; //holds error message(s) for this download processing
    static private String userErrorMessage = null;

    /**
     * Gets the item id from <code>item</code> if non-<code>null</code>,
     * otherwise returns <code>-1</code>.
     * @param item The item whose id is to be extracted (may be <code>null</code>)
     * @return an <code>int</code> representing the passed in item's id. A return value
     *   of <code>-1</code> indicates an invalid item id.
     */
    @SuppressWarnings("WeakerAccess")
    static private int getItemId(BaseDownloadItem item) {
        return (item == null) ? -1 : item.getId();
    }//getItemId

    /**
     * Convenience method, gets item id from <code>wrapper</code> if non-<code>null</code>,
     * otherwise returns <code>-1</code>.
     * @param wrapper The wrapper for which id is requested; may be <code>null</code>.
     * @return An <code>int</code> representing the 'item id' value; may be <code>-1</code>.
     * @see #getItemId(BaseDownloadItem)
     */
    static private int getItemIdFromWrapper(JsonWrapper wrapper) {
        return (wrapper != null) ? getId(wrapper.getJson()) : -1;
    }//getItemId

    /**
     * Extracts {@link BaseDownloadItem} id from <code>json</code>, or <code>-1</code> if unable.
     * @param json The JSON to check
     * @return The id, if valid, <code>-1</code> otherwise
     */
    static private int getId(JSONObject json) {
        final String  METHOD_TAG = TAG + ".getId #2 -- ";
        int result = -1;

        if (json != null ) {
            //noinspection LocalVariableNamingConvention
            String val = json.optString("dItemId");
            // optString turns a numeric id into text, so both 42 and "42" give 42. "abc" or a
            // missing id gives -1.
            if (! TextUtils.isEmpty(val)) {
                try {
                    result = Integer.parseInt(val);
                } catch (Exception e) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem parsing 'id': ", e);
                }
            }
        }

        return result;
    }//getId

    static private BaseDownloadItem findDownloadItem(int itemId) {
        BaseDownloadItem result = null;
        BaseDownloader    downloader = BaseDownloader.getInstance();

        if (downloader != null) {
            result = downloader.findDownloadItem(itemId);
        }

        return result;
    }//findItem

    /**
     * Gets the 'content' part of a DM-type {@link JsonWrapper}.
     * @param  diWrapper which is superset of 'dDetails' entries
     * @return a {@link JSONObject} representing the DataManager 'content' part of the upload;
     *   otherwise, <code>null</code>.
     */
    public static JSONObject getRequestObject(JsonWrapper diWrapper) {
        JSONObject result = null;
        final String METHOD_TAG = TAG + ".getRequestObject -- ";

        try {
            result = diWrapper.optJSONObject(REQUEST_OBJECT);
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem: ", e);
        }

        return result;
    }//getRequestObject

    /**
     * Gets the 'content' part of a DM-type {@link JSONObject}.
     * @param  json which is superset of 'dDetails' entries
     * @return a {@link JSONObject} representing the DataManager 'content' part of the upload;
     *   otherwise, <code>null</code>.
     */
    public static JSONObject getRequestObjectFromJson(JSONObject json) {
        JSONObject result = null;

        try {
            result = json.optJSONObject(REQUEST_OBJECT);
        } catch (Exception e) {
            //not logged; result stays null
        }

        return result;
    }//getRequestObject

    //sets the request object as the DTDataManager request object
    public static void setRequestObject(JsonWrapper wrapper, JSONObject uploadObject) {
        final String METHOD_TAG = TAG + ".setRequestObject -- ";
        try {
            wrapper.put(REQUEST_OBJECT, uploadObject);
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem: ", e);
        }

    }//setRequestObject

    /**
     * Removes the 'upload' object
     */
    public void clearRequestObject(JsonWrapper wrapper) {
        // Storing null clears the request object through the same path that sets it.
        setRequestObject(wrapper, null);
    }//clearRequestObject

    @SuppressWarnings("SameParameterValue")
    static private TrackingType getTrackingType(JSONObject json, JsonWrapper wrapper) {
        final String METHOD_TAG = TAG + ".getTrackingTypeEnum -- ";

        TrackingType result = TrackingType.UNKNOWN;

        //is it a DataManager type?
        //noinspection SimplifiableIfStatement
        if (! isDataManagerType(wrapper) ) {
            return result;
        }

        try {
            JSONObject dataJson = json.optJSONObject("data");
            if (dataJson == null) return result;

            //noinspection LocalVariableNamingConvention
            ArrayList<String> keys = JsonUtils.getKeys(dataJson);
            if (keys == null) return result;

            // The first matching key in 'data' decides the type. GPS is identified by the
            // registration key and YB by the rally key.
            for (String key : keys) {
                if (key == null) continue;

                if (key.equals(AppConstants.registrationLabel)) {
                    result = DTDataManager.TrackingType.GPS;
                    break;
                } else if (key.equals(AppConstants.ybRally)) {
                    result = DTDataManager.TrackingType.YB;
                    break;
                }
            }//for
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem: ", e);
        }

        return result;
    }//getTrackingType

    /**
     * Simple check for 'Blog', 'Track-' or 'Registration' keys in the 'data' part; if so, returns <code>true</code>.
     * @param  json from which to look for 'GPS Tracking' elements
     * @return <code>true</code> if such a key is found, <code>false</code> otherwise
     *
     * @see #getTrackingType(JSONObject, JsonWrapper)
     */
    @SuppressWarnings({"LocalVariableNamingConvention", "SameParameterValue"})
    private boolean hasTrackingData(JSONObject json) {
        if (! json.has("data")) return false;

        JSONObject jsonData = json.optJSONObject("data");
        if (jsonData == null) return false;

        Iterator<String> keys = jsonData.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // 'Blog' as a prefix also matches 'BlogPost-' and 'BlogPostErrors-' keys.
            if (key.startsWith("Blog") || key.startsWith("Track-") || "Registration".equals(key)) {
                return true;
            }
        }//while keys
        return false;
    }//hasGPSTrackingData

    private static boolean isPositive(int number) {
        return (number > 0);
    }//isPositive

    private static String getUserErrorMessage() {
        return userErrorMessage;
    }//getUserErrorMessage

    static private void setUserErrorMessage(String errMessage) {
        userErrorMessage = errMessage;
    }//setUserErrorMessage

    /**
     * Appends <code>msg</code> to the internal marker, <code>accumulatedErrors</code>,
     * separated by " ; ". A <code>null</code> <code>msg</code> is appended as an empty string.
     * @param msg The 'error message' to be recorded
     */
    static private void appendError(String msg) {
        // The first message is stored without a separator. Appending "a" then "b" gives "a ; b".
        // The text is static, so it is shared by every download this class handles.
        if (accumulatedErrors == null) {
            accumulatedErrors = msg;
        } else {
            if (msg == null) msg = "";
            accumulatedErrors = accumulatedErrors + " ; " + msg;
        }
    }//appendError

    static private String getAccumulatedErrors() {
        return accumulatedErrors;
    }//getAccumulatedErrors

    /**
     * Log all (DataManager) keys.
     */
    public static void logTrackingKeys() {
        final String METHOD_TAG = TAG + ".logGPSTrackingKeys -- ";

        OffshoreDataManager.getInstance(); //make sure DM is initialized
        JSONArray keys = new JSONArray();

        String[] prefixes = {
            "BlogPostErrors-",
            "Blog-",
            "Track-",
            "Upload-",
            "Download-",
            "Registration",
        };

        for (String prefix : prefixes) {
            try {
                keys = JsonUtils.concatArrays(keys, DataManager.getDataKeysWithPrefix(prefix));
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem: ", e);
            }
        }//for prefixes

        @SuppressWarnings({"UnusedAssignment", "UnusedDeclaration"})
        ArrayList<String> checkStrings = JsonUtils.toStringList(keys);
        //noinspection LocalVariableNamingConvention
        ArrayList<String> cacheKeys = DataManager.getCachedKeys();

        int numKeys = keys.length();
        CLogger.logAtPriority(TAG, Log.VERBOSE, METHOD_TAG + "Number of 'GPS Tracking' keys: " + numKeys);

        final String folder = DataManager.getDataManagerRoot().getPath() + File.separator;
        for (int ii = 0; ii < numKeys; ++ii) {
            try {
                //noinspection LocalVariableNamingConvention
                String key = keys.getString(ii);
                if (key == null) continue;

                boolean isCached = cacheKeys.contains(key);

                // INVALID_TS doubles as the size marker here, so -1 in the log means there is no
                // file for the key.
                long dataSize = INVALID_TS;
                File ff = FileUtils.getFileInFilesDir(folder + key);
                if (ff.exists()) {
                    dataSize = ff.length();
                }

                CLogger.logAtPriority(TAG, Log.VERBOSE, METHOD_TAG
                        + String.format(Locale.US, "|%3d| name: %-18s size: %s cached: %b", ii, key, dataSize, isCached));
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem: ", e);
            }
        }//for keys
    }//logGPSTrackingKeys

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    static private boolean isDataManagerType(JsonWrapper wrapper) {
        return (DMTYPE.equals(DownloadItemJson.getType(wrapper)));
    }//isDMType

    /**
     * If <code>isGPSTrackingEnabled</code> is <code>true</code>, <code>true</code> is returned
     * immediately; otherwise {@link BaseDownloader#isGpsTrackingEnabled()} is asked.
     * @param isGPSTrackingEnabled <code>true</code> to skip the check
     * @return <code>true</code> if <code>isGPSTrackingEnabled</code> is true, otherwise
     * the result of the 'system' check.
     */
    static private boolean resolveGpsFlag(boolean isGPSTrackingEnabled) {
        boolean result = isGPSTrackingEnabled;
        if (! result) {
            result = BaseDownloader.isGpsTrackingEnabled();
        }

        return result;
    }//resolveGpsFlag

    /**
     * Adds a DataManager item for GPS tracking to <code>jsonArray</code>, labelled
     * according to how many items wait to be uploaded.
     *
     * When done, this method will write the GPS tracking item's
     * size to the settings.
     *
     * @param jsonArray The JSON array to update
     * @param gpsIsEnabled is <code>true</code> if GPS tracking is enabled, <code>false</code> to check
     */
    static private void addGPSTrackingItems(JSONArray jsonArray, boolean gpsIsEnabled) {
        final String METHOD_TAG = TAG + ".addGPSTrackingItems -- ";

        long dwnLength = 0L;
        //noinspection ConstantConditions
        if (resolveGpsFlag(gpsIsEnabled)) {
            JSONObject paramsJson = new JSONObject();

            try {
                //create parms.content
                paramsJson.put("type", DMTYPE);
                paramsJson.put("getKeyPrefix", AppConstants.downloadPrefix);
                paramsJson.put("setKeyPrefix", AppConstants.uploadPrefix);

                JSONArray bootstrapKeysArray = new JSONArray();
                bootstrapKeysArray.put(AppConstants.registrationLabel);
                paramsJson.put("bootstrapGetKeys", bootstrapKeysArray);

                //placeholder `filesize`
                paramsJson.put("filesize", FAKE_DWNLDMGR_SIZE);
            } catch (JSONException e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                        METHOD_TAG + "problem populating 'params' [GPS]. Exiting...", e);
                // Returning here skips the settings write, so the previous GPS size setting stays.
                return; //fail!
            }

            OffshoreDataManager.getInstance(); //make sure DM is initialized

            //append upload count, if positive
            JSONArray uploadKeys = DataManager.getDataKeysWithPrefix(AppConstants.uploadPrefix);
            final int uploadItemCount = (uploadKeys == null) ? 0 : uploadKeys.length();
            try {
                String newLabel;
                // Label examples: 0 uploads give "GPS Tracking Data", 1 gives "Upload 1 item /
                // Download Tracking Data", and 3 gives "Upload 3 items / Download Tracking Data".
                if (isPositive(uploadItemCount)) {
                    String lblUpload = null;
                    if (1 == uploadItemCount) {
                        lblUpload = "Upload 1 item";
                    }
                    if (2 <= uploadItemCount) {
                        lblUpload = "Upload " + uploadItemCount + " items";
                    }
                    newLabel = lblUpload + " / " + "Download Tracking Data";
                } else {
                    newLabel = "GPS Tracking Data";
                }
                paramsJson.put("filelabel", newLabel);
            } catch (JSONException e) {
                CLogger.logAtPriority(TAG, Log.ERROR, METHOD_TAG + "problem updating 'GPS Tracking' items label");
            }

            //add the item
            //noinspection ConstantConditions
            jsonArray.put(paramsJson);

            //write the (faked) filesize
            dwnLength = paramsJson.optLong("filesize", 0);
        }

        // When tracking is disabled, 0 is written, so no size from an earlier run remains.
        SettingsManager.addSettingNative("Download_GPSTrackingSize", dwnLength, METHOD_TAG + "size");
    }//addGPSTrackingItems

    /**
     * Adds a DataManager item for YB tracking to <code>jsonArray</code>.
     *
     * When done, this method will write the YB tracking item's
     * size to the settings.
     *
     * @param jsonArray The JSON array to update
     */
    static private void addYBTrackingItems(JSONArray jsonArray) {
        final String METHOD_TAG = TAG + ".addYBTrackingItems -- ";

        long dwnLength = 0;
        //noinspection ConstantConditions
        if (BaseDownloader.isYbTrackingEnabled()) {
            JSONObject paramsJson = new JSONObject();

            try {
                //create parms.content
                paramsJson.put("type", DMTYPE);
                paramsJson.put("getKeyPrefix", AppConstants.ybTrackingPrefix);

                JSONArray bootstrapKeysArray = new JSONArray();
                bootstrapKeysArray.put(AppConstants.ybRally);
                paramsJson.put("bootstrapGetKeys", bootstrapKeysArray);

                //add label
                paramsJson.put("filelabel", "YB Events Data");
                paramsJson.put("filesize", FAKE_DWNLDMGR_SIZE);

            } catch (JSONException e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                        METHOD_TAG + "problem populating 'params' [YB]. Exiting...", e);
                // Returning here skips the settings write, so the previous YB size setting stays.
                return; //fail!
            }

            //add the item
            //noinspection ConstantConditions
            jsonArray.put(paramsJson);

            //write the (faked) filesize...
            dwnLength = paramsJson.optLong("filesize", 0);
        }

        SettingsManager.addSettingNative("Download_YBTrackingSize", dwnLength, METHOD_TAG + "size");
    }//addYBTrackingItems

    /**
     * Gets the 'get' keys still remaining from the previous request.
     * @param wrapper the wrapper to extract information from
     * @return the remaining keys, or <code>null</code> if there are none or on a problem
     */
    static private JSONArray remainingGetKeysFrom(JsonWrapper wrapper) {
        final String METHOD_TAG = TAG + ".remainingGetKeysFrom -- ";

        if (wrapper == null) {
            return null;
        }

        JSONArray result = null;
        try {
            //noinspection LocalVariableNamingConvention
            JSONArray jdDetails = wrapper.optJSONArray(GET_REMAINING); //retrieve existing 'getKeys'
            result = jdDetails;
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem: ", e);
        }

        return result;

    }//remainingGetKeysFrom

    /**
     * Stores <code>remaining</code> as the remaining 'get' keys of <code>wrapper</code>. If
     * <code>remaining</code> is <code>null</code>, the stored keys are cleared.
     * @param wrapper the wrapper that holds the remaining 'get' keys
     * @param remaining the remaining 'getKeys' from previous request
     */
    static private void updateRemainingGetKeys(JsonWrapper wrapper, JSONArray remaining) {
        final String METHOD_TAG = TAG + ".updateRemainingGetKeys -- ";

        try {
            final String getKeyLabel = GET_REMAINING;
            // Both branches store the value. A null wrapper throws an NPE, which is ignored.
            if (remaining == null) {
                //noinspection ConstantConditions
                wrapper.put(getKeyLabel, remaining);
            } else {
                wrapper.put(getKeyLabel, remaining);
            }
        } catch (NullPointerException ignore) {
            //ignored
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem: ", e);
        }

    }//updateRemainingGetKeys

    /**
     * Adds each key of <code>fullKeys</code>, together with its timestamp, to <code>getArray</code>
     * and to the wrapper's 'getKeys'.
     * @param wrap the wrapper whose 'getKeys' get updated
     * @param fullKeys the (raw) keys to add
     * @param prefix the prefix that makes the DataManager key from a raw key; may be <code>null</code>
     * @param getArray the array of 'keys' processed thus far
     */
    public static void addPrefixedGetKeys(JsonWrapper wrap, JSONArray fullKeys, String prefix, JSONArray getArray) {
        List<String> list = JsonUtils.toStringList(fullKeys);
        for (String key : list) {
            if (key == null) continue;

            // Remaining keys come back raw from the server. The prefix is only added to look up
            // the timestamp.
            String keyPlusPrefix = (prefix != null) ? prefix + key : key;
            applyGetKey(wrap, key, keyPlusPrefix, getArray);
        }//for keys

    }//addPrefixedGetKeys

    /**
     * Adds <code>key</code> to the wrapper's 'getKeys', then appends the key and the
     * local timestamp of <code>prefixedKey</code> to <code>getObject</code>.
     * @param wrapper the wrapper whose 'getKeys' get updated
     * @param key the raw key
     * @param prefixedKey the DataManager key
     * @param getObject the 'get' array; a new one is used if <code>null</code>
     */
    private static void applyGetKey(JsonWrapper wrapper, String key, String prefixedKey, JSONArray getObject) {
        final String METHOD_TAG = TAG + ".applyKeyFromPrefixedKeyToGetObject -- ";

        if (getObject == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, METHOD_TAG + "getObject was null");
            getObject = new JSONArray();
        }

        try {
            // The timestamp is read first. If that lookup throws, neither 'getKeys' nor the 'get'
            // array gets the key, so the two stay in step.
            long timestamp = OffshoreDataManager.getInstance().getTimestamp(prefixedKey);
            try {
                JSONArray getKeys = wrapper.optJSONArray("getKeys");
                if (getKeys == null) {
                    getKeys = new JSONArray();
                }
                getKeys.put(key);
                wrapper.put("getKeys", getKeys);
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem updating getKeys", e);
            }
            // The 'get' array is a flat list of key/timestamp pairs, e.g. ["Registration", 1700,
            // "Track-1", 1650]. The server can then skip data the client already has.
            getObject.put(key);
            getObject.put(timestamp);
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem: ", e);
        }
    }//applyGetKey

    /**
     * Adds all DataManager keys starting with <code>prefix</code> (bootstrap keys first)
     * to <code>getObject</code>.
     * @param wrapper The persistent 'download content' information (top-level)
     * @param prefix the 'type' of keys to collect
     * @param getObject current collection of resulting JSONArray; holds pairs of key, timestamp
     */
    public static void addKeysWithPrefixToGetObject(JsonWrapper wrapper, String prefix, JSONArray getObject) {
        final String METHOD_TAG = TAG + ".addKeysWithPrefixToGetObject -- ";
        if (prefix == null) return;

        ArrayList<String> keyList;
        try {
            keyList = DataManager.getKeysWithPrefix(prefix);
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem: ", e);
            keyList = null;
        }
        if (keyList == null) keyList = new ArrayList<>();

        try {
            //noinspection LocalVariableNamingConvention
            JSONArray jdDetails = wrapper.optJSONArray("bootstrapGetKeys");
            if (jdDetails != null) {
                //walk backwards so the bootstrap keys end up first, in their original order
                for (int ii = jdDetails.length() - 1; ii >= 0; --ii) {
                    String key = jdDetails.optString(ii);
                    if (key == null) continue;

                    key = prefix + key;
                    keyList.remove(key);
                    keyList.add(0, key);
                }//for bootstrapGetKeys
            }//if bootstrapGetKeys
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem reversing keys: ", e);
        }

        int prefixLen = prefix.length();
        for (String fullKey : keyList) {
            if (fullKey == null) continue;

            // The 'get' request uses raw keys. The prefixed key is only used to look up the local
            // timestamp.
            String rawKey = fullKey.substring(prefixLen);
            applyGetKey(wrapper, rawKey, fullKey, getObject);
        }//for fullKeys

    }//addKeysWithPrefixToGetObject

    /**
     * Adds the DataManager entries starting with <code>setPrefix</code> to <code>setObject</code>
     * as key/data pairs, resolving a 'photo' upload of blog posts; only one photo is sent.
     *
     * @param diWrapper The persistent upload 'content' information
     * @param setPrefix The prefix of the keys to upload
     * @param setObject current collection of resulting <code>JSONArray</code>
     */
    public static void addKeysWithPrefixToSetObject(JsonWrapper diWrapper, String setPrefix, JSONArray setObject) {
        final String METHOD_TAG = TAG + ".addKeysWithPrefixToSetObject -- ";

        if (setPrefix == null) {
            CLogger.logAtPriority(TAG, Log.INFO, METHOD_TAG + "'setKeyPrefix' was null");
            return;
        }
        if (diWrapper == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, METHOD_TAG + "'diWrapper' cannot be null");
            return;
        }
        if (setObject == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, METHOD_TAG + "'setObject' cannot be null");
            return;
        }

        //check for existing metadata (prior uploads)
        @SuppressWarnings("LocalVariableNamingConvention")
        ArrayList<String> setKeys = null;
        try {
            setKeys = JsonUtils.toStringList(diWrapper.optJSONArray("setKeys"));
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem getting 'setKeys'", e);
        }
        if (setKeys == null) setKeys = new ArrayList<>();

        boolean useFilePath    = ! BaseDownloader.embedsImageData();
        boolean uploadingPhoto = false;

        int        prefixLen    = setPrefix.length();

        try {
            JSONArray   jkeysPrefixed = DataManager.getDataKeysWithPrefix(setPrefix);
            final int prefixCount = (jkeysPrefixed == null) ? 0 : jkeysPrefixed.length();

            for (int ii = 0; ii < prefixCount; ++ii) {
                @SuppressWarnings("LocalVariableNamingConvention")
                String prefixed = jkeysPrefixed.optString(ii);
                if (prefixed == null) continue;

                JSONObject dataJson = DataManager.getDataAsJSONObject(prefixed);
                if (dataJson == null) {
                    OffshoreDataManager.removeDataForKey(prefixed);  //no data -- clean up...
                    continue;
                }

                String rawKey = prefixed.substring(prefixLen); //get key as non-prefixed

                if (rawKey.startsWith("BlogPost-")) {

                    //noinspection LocalVariableNamingConvention
                    ArrayList<String> jphotos = new ArrayList<>();
                    Object photoObj = dataJson.opt(AppConstants.photoFileUrlKey);
                    if (photoObj instanceof String) {
                        jphotos.add(photoObj.toString());
                    } else if (photoObj instanceof JSONArray) {
                        jphotos = JsonUtils.toStringList((JSONArray) photoObj);
                    }

                    //process all uploads for this post
                    for (String photo : jphotos) {
                        // Only one photo is embedded per request. Once one is in, the method
                        // returns at once, and the remaining keys stay in the DataManager for a
                        // later round.
                        if (uploadingPhoto) return; //only *one* image allowed

                        String origPhotoPath = null;
                        File   origPhotoFile = null; //source for resolving MIME

                        if (photo.startsWith("pwoffshore:///uploads/")) {
                            origPhotoPath = photo.substring(22); //strip the 'pwoffshore:///uploads/' prefix
                            String uploadPath = OffshorePaths.getUploadsPath();
                            File uploadDir = new File(uploadPath);
                            origPhotoFile = new File(uploadDir, origPhotoPath);

                            // A length of 0 also covers a file that does not exist, so such a
                            // photo is skipped.
                            if (0 == origPhotoFile.length()) {
                                CLogger.logAtPriority(TAG, Log.ERROR, METHOD_TAG + "original file does not exist!?");
                                continue;
                            }
                        }

                        String photoName = FileUtils.getLastPathComponent(origPhotoPath);
                        String bitmapFilename = DataManager.getDataString(AppConstants.downloadPhotoLinkPrefix
                                + photoName);

                        // If the photo already has a download link, the post is sent without its
                        // photo URL. The link's file name is appended to 'raw' after a blank line,
                        // e.g. "text" becomes "text", two line separators, then the name.
                        if (bitmapFilename != null) { //already cached, append its name to 'raw'
                            try {
                                JSONObject oldPhotoObj = JsonUtils.copyJsonObject(dataJson);
                                oldPhotoObj.put(AppConstants.photoFileUrlKey, null);

                                String raw = oldPhotoObj.getString("raw").trim();
                                raw = String.format(Locale.US, "%s%n%n%s", raw, bitmapFilename.trim());
                                oldPhotoObj.put("raw", raw);

                                dataJson = oldPhotoObj;
                            } catch (Exception e) {
                                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem updating 'raw' value: ", e);
                            }//try/catch

                        } else if (String.valueOf(mimeFromFile(origPhotoFile)).startsWith("image/")) {

                            String dataUrl = dataUrlForFile(useFilePath, photo);
                            if (! TextUtils.isEmpty(dataUrl)) {
                                // The data for this upload is stored under the photo key, not the
                                // post key.
                                rawKey = AppConstants.photoPrefix + photoName;

                                if (useFilePath) {
                                    dataJson = JsonUtils.copyJsonObject(dataJson);
                                    dataJson.put(AppConstants.photoFileUrlKey, null);
                                } else {
                                    try {
                                        // When embedding, the post body is replaced by an object
                                        // holding only the data URL. The WebView is then marked to
                                        // reload once the image comes back.
                                        dataJson = new JSONObject();
                                        dataJson.put(AppConstants.photoDataUrlKey, dataUrl);
                                        uploadingPhoto = true;

                                        //update WebView reload behaviour
                                        markPendingWebviewReload();
                                        // Leaves the photo loop so the post's other photos wait
                                        // for a later request.
                                        break;
                                    } catch (Exception e) {
                                        CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem adding photo data: ", e);
                                    }//try/catch

                                }//if(useFilePath)

                            }//dataUrlString not empty

                        } else {
                            CLogger.logAtPriority(TAG, Log.INFO, METHOD_TAG + "unexpected mime, skipping image upload");
                        }//if not empty

                    }//for jphotos
                }//if BlogPost

                // While manual tracking is on, ManualPosition is never sent. It is still added to
                // the local list, so it reaches 'setKeys' if a later key is written.
                boolean atBowl = BaseDownloader.isManualTracking();
                setKeys.add(rawKey); //"lookup"...
                if (! (atBowl && rawKey.equals(MANUAL_POSITION))) {
                    diWrapper.put("setKeys", JsonUtils.toJsonArray(setKeys));
                    setObject.put(rawKey); //the contents 'key'
                    setObject.put(dataJson); //the contents 'data'

                    //fast-exit for post with photo(s)
                    if (useFilePath && rawKey.startsWith("BlogPost-")) return;
                }

            }//for jkeysPrefixed
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem: ", e);
        }

    }//addKeysWithPrefixToSetObject

    /**
     * Gets a data URL for the local upload <code>uploadKey</code>; for images the 'medium'
     * version is tried first, then the original.
     * @param useFilePath currently unused
     * @param uploadKey the 'pwoffshore:///uploads/' reference of the file
     *
     * @return a <code>String</code> containing the data url, or an empty string if the MIME type
     * is unknown, otherwise <code>null</code> to indicate a processing error
     */
    private static String dataUrlForFile(boolean useFilePath, String uploadKey) {
        final String METHOD_TAG = TAG + ".dataUrlForFile -- ";

        String uploadFilename;
        File srcFile;
        try {

            if (! uploadKey.startsWith("pwoffshore:///uploads/")) return null;

            String uploadPath = OffshorePaths.getUploadsPath();
            uploadFilename = uploadKey.substring(22);
            srcFile = new File(uploadPath, uploadFilename);       //original; for image format detection

            if (0 == srcFile.length()) {
                CLogger.logAtPriority(TAG, Log.ERROR, METHOD_TAG + "original file does not exist!?");
                return null;
            }

            srcFile.getPath();
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem: ", e);
            return null;
        }

        // If the file has no extension or no known MIME type, an empty string is returned. A null
        // return means a read failure or a type that is not an image.
        String mime = mimeFromFile(srcFile);
        if (TextUtils.isEmpty(mime)) {
            return ""; //empty String result
        }

        if (mime.startsWith("image/")) {
            // The 'medium' image is tried first. If there is none, the original upload file is
            // still tried.
            File mediumFile = PickerHelper.findResizedImage(uploadFilename, false, true); //first check for 'medium'
            if (mediumFile == null) {
                CLogger.logAtPriority(TAG, Log.VERBOSE, METHOD_TAG + "no `medium` jpeg found");
            } else {
                srcFile = mediumFile;
            }

            if (srcFile != null) {
                String dataUrlString = FileUtils.dataUrlForImage(srcFile);
                if (! TextUtils.isEmpty(dataUrlString)) return dataUrlString;
            }

            // If both attempts give an empty data URL, the result is null.
            File originalFile = PickerHelper.findImageFile(uploadFilename, false);
            if (originalFile == null) {
                CLogger.logAtPriority(TAG, Log.VERBOSE, METHOD_TAG + "no original 'image' found");
            } else {
                srcFile = originalFile;
            }

            if (srcFile != null) {
                String dataUrlString = FileUtils.dataUrlForImage(srcFile);
                if (! TextUtils.isEmpty(dataUrlString)) return dataUrlString;
            }
        }//image/

        return null;
    }//dataUrlForFile

    static private boolean buildRequestObject (JsonWrapper wrapper, JSONArray remaining) {
        final String METHOD_TAG = TAG + ".buildRequestObject -- ";

        boolean result = false;
        try {
            // 'getKeys' and 'setKeys' are reset on every build, so handleRemainingAndCleanup only
            // sees the keys of this request.
            wrapper.put("getKeys", new JSONArray());
            wrapper.put("setKeys", new JSONArray());
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem add getKeys,setKeys: ", e);
            return result;
        }

        //noinspection LocalVariableNamingConvention
        JSONArray gets = new JSONArray();
        JSONArray sets = new JSONArray();

        //add 'getKeys' items
        String getPrefix = wrapper.optString("getKeyPrefix");
        String setPrefix = wrapper.optString("setKeyPrefix");
        // On a rerun only the keys the server reported as remaining are requested. Otherwise every
        // local key with the 'get' prefix is requested.
        if (remaining != null) {
            addPrefixedGetKeys(wrapper, remaining, getPrefix, gets);
        } else {
            addKeysWithPrefixToGetObject(wrapper, getPrefix, gets);
        }

        // >> Process 'Set' / Upload stuff now
        addKeysWithPrefixToSetObject(wrapper, setPrefix, sets);

        //add 'get' item
        JSONObject jobjGet = new JSONObject();
        try {
            // Whether 'set' is present decides the HTTP method in applyRequestObject: PUT with a
            // 'set' part, GET without one.
            if (sets.length() > 0) {
                jobjGet.put("get", gets);
                jobjGet.put("set", sets);

                setRequestObject(wrapper, jobjGet);
            } else { //no sets to report
                //make this a 'get' only transaction
                jobjGet.put("get", gets);
                wrapper.put(REQUEST_OBJECT, jobjGet);
            }

            result = true;

        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem creating 'uploadObject': ", e);
        }

        return result;
    }//buildRequestObject

    /**
     * Returns 'official' MIME type from <code>file</code> (if it has an extension)
     * @param file The file to check (may be empty or null)
     * @return a valid MIME string, e.g. <code>image/jpeg</code>, or <code>null</code> to indicate a problem
     */
    @Nullable
    static private String mimeFromFile(File file) {
        final String METHOD_TAG = TAG + ".mimeFromExtn -- ";

        String result = null;

        String fileExtn = "";
        try {
            if (file != null) {
                fileExtn = FileUtils.getFileExtension(file.getName());
            }
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "unable to get file extn: ", e);
        }

        // Files without an extension give null, so callers must accept a null MIME type.
        if (! TextUtils.isEmpty(fileExtn)) {
            result = OffshorePaths.getInstance().mimeTypeForExtension(fileExtn);
        }

        return result;
    }//mimeFromExtn

    static private void postFailedEvent(final String ctx, final int itemId, final String message,
                                        final int result, final BaseDownloadItem downloadItem) {

        final String METHOD_TAG = TAG + ".postFailedEvent";

        // Failure events need both a positive id and a non-null item, because failDownloadItem
        // also changes the item's state.
        if (itemId <= 0) {
            CLogger.logAtPriority(TAG, Log.ERROR, METHOD_TAG + "VERBOSE: item -- id(" + itemId + ") is < 1");
            return;
        }
        if (downloadItem == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, METHOD_TAG + "WARNING: item -- id(" + itemId + ") is null; is this right?");
            return;
        }

        // UI updates go through the main thread. Off the main thread they are posted through a
        // Handler on the main Looper.
        if (AppUtils.isOnMainThread()){
            failDownloadItem(ctx, itemId, message, result, downloadItem);
        } else {                                        //will post to main thread
            final Handler handler = createMainHandler();
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        failDownloadItem(ctx, itemId, message, result, downloadItem);
                    }
                });
            }//if non-null
        }//if MainThread

    }//postFailedEvent

    /**
     * Generates appropriate EventBus message for UI to update the given download item's status
     * @param ctx The context from which the post was made
     * @param result An integer representing the particular result code
     */
    static private void postRowForResult(final String ctx, final int itemId, final WebRowState wrState, final String message, final int result) {
        final String METHOD_TAG = TAG + ".postUpdateEvent";

        // Row updates need only a positive id. No item is required.
        if (itemId <= 0) {
            CLogger.logAtPriority(TAG, Log.ERROR, METHOD_TAG + "WARNING: item -- id(" + itemId + ") is < 1");
            return;
        }

        if (AppUtils.isOnMainThread()){
            postRowUpdate(ctx, itemId, wrState, message, result);
        } else {                                        //will post to main thread
            final Handler handler = createMainHandler();
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        postRowUpdate(ctx, itemId, wrState, message, result);
                    }
                });
            }//if non-null
        }//if MainThread

    }//postUpdateEvent

    /**
     * Posts the row update matching <code>ingestResult</code>; nothing is posted for other results.
     * @param ctx The context from which the post was made
     * @param itemId the download item's id
     * @param ingestResult the result of processing the download
     */
    static private void postIngestResult(String ctx, int itemId, DMIngestResult ingestResult) {
        UpdateDownloadWebRow evtToPost;
        // UNKNOWN and PROCESSING post no row update.
        switch (ingestResult) {
            case ERROR:
                // -12 is the result code reported for a failed DataManager ingest.
                evtToPost = new UpdateDownloadWebRow(ctx, itemId, WebRowState.FAILED, "DataManager processing failed", -12);
                break;
            case DONE:
                evtToPost = new UpdateDownloadWebRow(ctx, itemId, WebRowState.DONE, "DataManager processing complete", 0);
                break;
            case RESET:
                // A reset shows the row as READY again, because the same item runs another round.
                evtToPost = new UpdateDownloadWebRow(ctx, itemId, WebRowState.READY, "DataManager; more to download", 0);
                break;
            default:
                evtToPost = null;
                break;
        }

        if (evtToPost != null) {
            BusHelper.post(evtToPost);
        }
    }//postIngestResult

    static private void failDownloadItem(String ctx, int itemId, String msg, int result, BaseDownloadItem downloadItem) {
        ThreadPrecheck.initialize();

        //noinspection ConstantConditions
        BusHelper.post(new UpdateDownloadWebRow(ctx, itemId, WebRowState.FAILED, msg, result));
        // The state changes after the event is posted, on the same main-thread pass.
        downloadItem.setState(DownloadState.FAILED);
    }//failDownloadItem

    static private Handler createMainHandler() {
        return new Handler(Looper.getMainLooper());
    }//createMainHandler

    static private void postRowUpdate(String ctx, int itemId, WebRowState wrState, String message, int result) {
        ThreadPrecheck.initialize();

        //noinspection ConstantConditions
        BusHelper.post(new UpdateDownloadWebRow(ctx, itemId, wrState, message, result));
    }//postRowUpdate

    /**
     * Manages decompression (de-archiving) for <code>contentBytes</code>
     * @param contentBytes the data to be extracted
     * @param downloadItem the associated download item which <code>contentBytes</code> was fetched against
     *                     or <code>null</code> to decompress the bytes instead
     * @return a {@link JsonWrapper} of the response, which may be <code>null</code>
     * if an error occurred
     */
    static synchronized private JsonWrapper extractJSONResponse(byte[] contentBytes, BaseDownloadItem downloadItem) {
        // The class-level lock keeps calls from this class from overlapping while they use the
        // shared ArchiveReader and ExtractionState output.
        final  String METHOD_TAG = TAG + ".extractJSONResponse";

        @SuppressWarnings("UnusedAssignment")
        ByteArrayOutputStream resultStream = null;

        final int itemId = getItemId(downloadItem);
        final boolean haveValidItem = isPositive(itemId);

        // With no item, the bytes are treated as an archive and the output is taken from
        // ExtractionState. With an item, the bytes are used as they are.
        if (downloadItem == null) { //decompress; the output is held by ExtractionState
            ArchiveReader.readArchive(contentBytes);
            resultStream = ExtractionState.getOutput();
        } else {
            int outIndex = contentBytes.length;
            resultStream = new ByteArrayOutputStream(outIndex);
            resultStream.write(contentBytes, 0, outIndex);
        }

        if (haveValidItem) {
            downloadItem.setState(DownloadState.DECOMPRESSING);
        }

        JsonWrapper wrapper = null;
        // Empty output is reported as a decompression failure. Output that is not JSON is reported
        // as an import failure. Both are only reported for a positive item id.
        if ((resultStream == null) || (0 == resultStream.size()) ) {
            if (haveValidItem) {
                postFailedEvent(METHOD_TAG, itemId, "Decompression failed", DownloadError.BZIP_FAILED.code, downloadItem);
            }
        } else { //non-null content available to convert
            try {
                String content = resultStream.toString("UTF-8");
                wrapper = new JsonWrapper(content);
            } catch (Exception e) { //then, failed @importer step:
                //alert user on FAIL
                if (haveValidItem) {
                    postFailedEvent(METHOD_TAG, itemId, "Importing 'Tracking Data' failed", DownloadError.IMPORT_FAILED.code, downloadItem);
                }
            }
        }//if no stream

        return wrapper;
    }//extractJSONResponse

    /**
     * Marks the WebView reload status as waiting for an image upload.
     */
    private static void markPendingWebviewReload() {
        String METHOD_TAG = TAG + ".setPendingWebviewReloadStatus -- ";
        SettingsManager.addSettingNative("Internal_ReloadWebviewStatus",
                "pending_image_upload", METHOD_TAG);
    }//markPendingWebviewReload

    /**
     * Updates the WebView reload status after 'Follow' data was received.
     */
    private static void updateWebviewReloadStatus() {
        final String METHOD_TAG = TAG + ".updateWebviewReloadStatus -- ";
        String cachedWV_reloadStatus = SettingsManager.getSettingAsStringWithConversion("Internal_ReloadWebviewStatus");
        if ("image_downloaded".equals(cachedWV_reloadStatus)) return;

        String newWV_ReloadStatus = "follow_downloaded"; //default as 'follow update' (if not changed)

        final String imgUploadKey = "pending_image_upload";
        // Status moves: "pending_image_upload" becomes "image_downloaded", "image_downloaded"
        // stays as it is, and anything else becomes "follow_downloaded".
        if (imgUploadKey.equals(cachedWV_reloadStatus)) {
            newWV_ReloadStatus = "image_downloaded";
        }
        SettingsManager.addSettingNative("Internal_ReloadWebviewStatus", newWV_ReloadStatus, METHOD_TAG);
    }//updateWebviewReloadStatus

    /**
     * Removes the uploaded 'set' keys the server no longer reports, then decides whether the
     * download is done, has to run again for the remaining keys, or failed.
     * @param dtContentResponse the server response
     * @param diWrapper the content of the 'dDetails' for this item
     * @return {@link DMIngestResult#DONE}, {@link DMIngestResult#RESET} or {@link DMIngestResult#ERROR}
     */
    private static DMIngestResult handleRemainingAndCleanup(JSONObject dtContentResponse, JsonWrapper diWrapper) {
        final String METHOD_TAG = "handleRemainingAndCleanup -- ";
        JSONArray gotKeys = null;
        JSONArray jsetKeys = null;
        DMIngestResult result = DMIngestResult.ERROR;

        if (dtContentResponse == null) {
            appendError(METHOD_TAG + "'result' is null. Exiting");
            CLogger.logAtPriority(TAG, Log.ERROR, METHOD_TAG + "'result' is null. Exiting" );
            return result;
        }

        if (diWrapper == null) {
            appendError(METHOD_TAG + "diWrapper is null. Exiting");
            CLogger.logAtPriority(TAG, Log.ERROR, METHOD_TAG + "diWrapper is null. Exiting" );
            return result;
        }

        try {
            //process 'remaining' values, if included in response
            String jkey = "remaining";
            if (dtContentResponse.has(jkey)) {
                gotKeys = dtContentResponse.optJSONArray(jkey);
                if (gotKeys == null) { //present, but not an array
                    appendError(METHOD_TAG + "Bad data type in response from server ('" + jkey + "')");
                    return result;
                }
            }

            jkey = "setRemaining";
            if (dtContentResponse.has(jkey)) {
                jsetKeys = dtContentResponse.optJSONArray(jkey);
                if (jsetKeys == null) { //present, but not an array
                    appendError(METHOD_TAG + "Bad data type in response from server ('" + jkey + "')");
                    return result;
                }
            }

        } catch (Exception e) {
            appendError(METHOD_TAG + "unexpected error #1: ");
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + METHOD_TAG + "unexpected error #1: ", e);
            return result;
        }

        final String setKeyPrefix          = diWrapper.optString("setKeyPrefix");

        if (TextUtils.isEmpty(setKeyPrefix)) {
            CLogger.logAtPriority(TAG, Log.WARN, METHOD_TAG + "no value for setKeyPrefix! {ybTracking}");
        }

        //Remove the uploaded 'set' keys the server does not report as remaining
        final boolean usingAtBowl = BaseDownloader.isManualTracking();
        try {
            JSONArray jfinalKeys = diWrapper.optJSONArray("setKeys");
            final int all_setKeys_ToReport = (jfinalKeys == null) ? 0 : jfinalKeys.length();

            CLogger.logAtPriority(TAG, Log.VERBOSE, METHOD_TAG + "info [setKeys] count: " + all_setKeys_ToReport);
            for (int ii = 0; ii < all_setKeys_ToReport; ++ii) {
                String currentFinalKey = jfinalKeys.optString(ii, null);
                if (currentFinalKey == null) continue;

                // Uploaded keys the server no longer lists in 'setRemaining' count as delivered,
                // and their local copies are removed. ManualPosition is kept while manual tracking
                // is on.
                if (! (usingAtBowl && MANUAL_POSITION.equals(currentFinalKey))) {
                    if (! JsonUtils.containsString(jsetKeys, currentFinalKey)) {
                        String dataKey = "-unknown-";
                        try {
                            dataKey = setKeyPrefix + currentFinalKey;

                            CLogger.logAtPriority(TAG, Log.VERBOSE, METHOD_TAG + "DM removing key: " + dataKey);
                            // A key that is already gone is logged and skipped rather than treated
                            // as an error. Any exception during removal ends the whole method with
                            // ERROR.
                            if (! DataManager.isKnownKey(dataKey)) {
                                CLogger.logAtPriority(TAG, Log.ERROR, METHOD_TAG + "DM does not have this key: " + dataKey);
                                continue;
                            }

                            OffshoreDataManager.removeDataForKey(dataKey);
                        } catch (Exception e) { //something is not right
                            final String msg = METHOD_TAG + "problem removing DM item, key: " + dataKey;
                            appendError(msg);
                            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, msg, e);
                            return result;
                        }//try/catch
                    }
                }
            }//for

        } catch (Exception e) {
            appendError(METHOD_TAG + "unexpected error #2: ");
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "unexpected error #2: ", e);
            return result;
        }

        final int keysRemainingSize  = (gotKeys  == null) ? 0 : gotKeys.length();
        final int setRemainingSize   = (jsetKeys == null) ? 0 : jsetKeys.length();

        @SuppressWarnings("LocalVariableNamingConvention")
        JSONArray currentSetKeys = new JSONArray();
        // Without an upload prefix, no local upload keys count toward a reset, which is the case
        // for YB tracking.
        if (! TextUtils.isEmpty(setKeyPrefix)) {
            currentSetKeys = DataManager.getDataKeysWithPrefix(setKeyPrefix);
        }

        final int currentSetKeysSize = currentSetKeys.length();

        // Any 'get' keys the server still has, any 'set' keys it has not taken, or any upload keys
        // still stored locally make this a RESET. The request is rebuilt and runs again, so
        // uploads held back by the one-photo or one-post limits go out in later rounds.
        if ((keysRemainingSize > 0) || (setRemainingSize > 0) || (currentSetKeysSize > 0)){
            String localGetRemaining = "";
            if (currentSetKeysSize > 0) {
                try {
                    localGetRemaining = currentSetKeys.getString(0);
                } catch (Exception e) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem getting first local key: ", e);
                }
            }
            // A manual-tracking position that is the only local upload left is not retried. It is
            // deleted, a user-facing message is set and the result stays ERROR, so the download is
            // not reset for it.
            if (usingAtBowl && (1 == currentSetKeysSize) && localGetRemaining.equals(setKeyPrefix + MANUAL_POSITION)) {
                OffshoreDataManager.removeDataForKey(localGetRemaining);
                setUserErrorMessage("Manual Tracking Failed. Please contact support@company.example to get GPS tracking working automatically.");
                appendError("Manual Tracking Failed.");

            } else { //has keys to process
                //store the keys still to get
                updateRemainingGetKeys(diWrapper, gotKeys);

                CLogger.logAtPriority(TAG, Log.VERBOSE, METHOD_TAG + ">>> RESETTING download to use again:\n\tnumGetRemaining("
                        + keysRemainingSize + "); numSetRemaining(" + setRemainingSize + "); localSetKeyCount(" + currentSetKeysSize + ")");

                result = DMIngestResult.RESET;
            }
        } else { //DONE processing
            // Only a finished GPS-tracking exchange (a 'Registration' key in 'data') empties the
            // uploads folder. YB responses leave it alone.
            TrackingType locationServices = getTrackingType(dtContentResponse, diWrapper); //check for GPS tracking-specific items
            if (TrackingType.GPS == locationServices) {
                try {
                    String uploadPath = OffshorePaths.getUploadsPath();
                    FileUtils.deleteChildren(new File(uploadPath));
                } catch (Exception e) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem cleaning uploads dir: ", e);
                }
            }

            //remove cached photos, once processing done
            JSONArray photoKeys = DataManager.getDataKeysWithPrefix(AppConstants.downloadPhotoLinkPrefix);
            int       photoCnt  = (photoKeys == null) ? 0 : photoKeys.length();
            for (int jj = 0; jj < photoCnt; ++jj) {
                //noinspection LocalVariableNamingConvention
                String imgKey = photoKeys.optString(jj);
                if (TextUtils.isEmpty(imgKey)) continue;

                OffshoreDataManager.removeDataForKey(imgKey);
            }//for

            result = DMIngestResult.DONE;
        }//if remaining

        return result;
    }//handleRemainingAndCleanup

    /**
     * Ingests the 'data' of a DataManager response and handles the remaining keys.
     * @param responseWrapper the extracted server response
     * @param diWrapper the content of the 'dDetails' for this item
     * @return the resulting {@link DMIngestResult}
     */
    private static DMIngestResult processDMDownload(JsonWrapper responseWrapper, JsonWrapper diWrapper) {
        final String METHOD_TAG = "processDMDownload -- ";

        DMIngestResult result = DMIngestResult.UNKNOWN;
        // A response without 'data' stays UNKNOWN. handleDownloadResult then reports neither done
        // nor reset and posts no row.
        if (responseWrapper.has("data")) {
            result = DMIngestResult.PROCESSING;
            JSONObject responseJson = responseWrapper.getJson();
            try {
                String getKeyPrefix = diWrapper.optString("getKeyPrefix");
                boolean isOK;
                // Ingest needs the 'get' prefix to build DataManager keys. Without it, the
                // response is treated as an error.
                if (TextUtils.isEmpty(getKeyPrefix)) {
                    CLogger.logAtPriority(TAG, Log.ERROR, METHOD_TAG + "missing key: getKeyPrefix");
                    appendError("missing key: getKeyPrefix");
                    result = DMIngestResult.ERROR;
                    isOK = false;
                } else {
                    isOK = ingestServerResult(responseJson, getKeyPrefix);
                }
                if (! isOK) {
                    result = DMIngestResult.ERROR;
                    CLogger.logAtPriority(TAG, Log.ERROR, METHOD_TAG + "WARNING: ingest returned false!?");
                }
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem with ingest (getKeyPrefix): ", e);
                result = DMIngestResult.ERROR;
            }

            // Cleanup of uploaded keys runs only after a successful ingest, so a failed ingest
            // never deletes local uploads.
            if (result.isProcessing()) {
                try {
                    result = handleRemainingAndCleanup(responseJson, diWrapper);
                } catch (Exception e) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem in handleRemainingAndCleanup: ", e);
                    result = DMIngestResult.ERROR;
                }
                CLogger.logAtPriority(TAG, Log.VERBOSE, METHOD_TAG + "handleRemainingAndCleanup returned: " + result.toString());
            }
        }

        // The 'status' check only applies while the result is still PROCESSING.
        if (result.isProcessing() && responseWrapper.has("status")) {
            String status = responseWrapper.optString("status");
            if (! TextUtils.isEmpty(status)) {
                result = "OK".equals(status) ? DMIngestResult.DONE : DMIngestResult.ERROR;
                CLogger.logAtPriority(TAG, Log.DEBUG, METHOD_TAG + "received 'status': " + status);
            } else {
                CLogger.logAtPriority(TAG, Log.ERROR, METHOD_TAG + "no 'status' received");
            }
        }

        return result;
    }//processDMDownload

    /**
     * Puts all <code>result</code> values into the DataManager, skipping values older than
     * the local ones and merging 'Follow' arrays.
     *
     * @param result a <code>JSONObject</code> containing 'data' entries from the server
     * @param key_Prefix the prefix to use to add data to DM
     * @return <code>true</code> if completed without error, <code>false</code> otherwise
     */
    public static boolean ingestServerResult(JSONObject result, final String key_Prefix) {
        final String METHOD_TAG = TAG + ".ingestServerDataManagerResult -- ";
        boolean isOK = false;

        // Called for its side effect of making sure the DataManager is initialised before keys are
        // read.
        OffshoreDataManager.getInstance(); //make sure DataManager is usable

        if (result == null) {
            CLogger.logAtPriority(INGEST_TAG, Log.ERROR, METHOD_TAG + "'result' cannot be null/empty.");
            return isOK;
        }

        String prefix = key_Prefix;
        if (TextUtils.isEmpty(prefix)) {
            CLogger.logAtPriority(INGEST_TAG, Log.ERROR, METHOD_TAG + "'getKeyPrefix' cannot be null/empty.");
            return isOK;
        }

        JSONObject data  = result.optJSONObject("data");    /*data: contents*/
        JSONObject dataT = result.optJSONObject("dataT");   /*dataT: timestamps*/
        if ((data == null) || (dataT == null)) {
            CLogger.logAtPriority(INGEST_TAG, Log.WARN, METHOD_TAG + "either data/dataT was null. Exiting.");
            return isOK;
        }

        JsonWrapper prefixedData    = new JsonWrapper();
        JSONObject  prefixedDataT   = new JSONObject(); //timestamps
        @SuppressWarnings({"UnusedAssignment", "UnusedDeclaration"})
        final boolean goodToGo = (BaseDownloader.getInstance() != null);
        // The downloader is prepared for the ingest only when an instance exists.
        if (goodToGo) {
            BaseDownloader.setRebuildAllowed(true);
        }

        JSONArray keys = data.names();
        final int numKeys = (keys == null) ? 0 : keys.length();
        for (int ii = 0; ii < numKeys; ++ii) {
            final String key;
            try {
                key = keys.getString(ii);
                if (key == null) {
                    continue;
                }
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(INGEST_TAG, Log.ERROR, METHOD_TAG + "unable to read key #1; index: " + ii, e);
                continue;
            }

            String dktKey = prefix + key;

            // Keys without a timestamp in 'dataT' are not ingested at all, because freshness
            // cannot be judged.
            if (! dataT.has(key) || dataT.isNull(key)) continue;

            //noinspection OverlyBroadCatchBlock
            try {
                long timestamp = dataT.getLong(key);
                Object dobj = null;
                if (data.has(key)) dobj = data.get(key);
                if (dobj == null) {
                    CLogger.logAtPriority(TAG, Log.ERROR, METHOD_TAG + "Warning: key[" + key + "] has no value (is null)");
                    // A key listed without a value is stored as JSON null, so the key still exists
                    // with its timestamp.
                    dobj =  JSONObject.NULL;
                }

                //post-check values
                @SuppressWarnings("UnusedDeclaration")
                boolean isBlogPost      = key.contains(AppConstants.blogPostType);
                boolean isBlogPostError = key.startsWith(AppConstants.blogPostErrorType);
                if (isBlogPostError && (dobj instanceof JSONObject) && ((JSONObject) dobj).length() > 0) {
                    CLogger.logAtPriority(TAG, Log.ERROR, METHOD_TAG + "post error reported for: " + key);
                }

                prefixedDataT.put(dktKey, timestamp);
                prefixedData.put(dktKey, dobj);

            } catch (Exception e) {
                CLogger.logAtPriority(TAG, Log.ERROR, METHOD_TAG + "problem with key: " + key);
                continue;
            }

        }//for keys

        // Stored timestamps are read for every incoming key at once, before any value is written.
        JSONObject backUpDataT = OffshoreDataManager.getTimestampsAsJSON(prefixedData.names());

        //check if data to be added is out of date
        JSONArray localKeys = prefixedDataT.names();
        final int numLocalKeys = (localKeys == null) ? 0 : localKeys.length();
        for (int jj = 0; jj < numLocalKeys; ++jj) {
            final String key;
            try {
                key = localKeys.getString(jj);
                if (key == null) {
                    continue;
                }
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(INGEST_TAG, Log.ERROR, METHOD_TAG + "unable to read key #2; index: " + jj, e);
                continue;
            }

            if (backUpDataT.has(key)) {
                long backUpTimestamp = INVALID_TS;
                if (! backUpDataT.isNull(key)) {
                    backUpTimestamp = backUpDataT.optLong(key, INVALID_TS);
                }

                long localTimestamp = prefixedDataT.optLong(key, INVALID_TS);
                // Only a strictly newer stored timestamp wins. Stored 200 against incoming 150
                // keeps the stored value, while equal timestamps let the server value overwrite
                // it.
                if (backUpTimestamp > localTimestamp) { //stored value is newer; prevent it from being overwritten
                    CLogger.logAtPriority(INGEST_TAG, Log.INFO, METHOD_TAG + "Key " + key + " from server is out of date.");

                    try {
                        prefixedData.put(key, null);
                    } catch (Exception e) {
                        CLogger.logAtPriorityWithThrowable(INGEST_TAG, Log.ERROR, METHOD_TAG + "failed to remove key: " + key + " from prefixedData", e);
                    }
                    continue;
                }
            }

            /*not old data*/
            Object value;
            try {
                value = prefixedData.get(key);    //'value'
            } catch (JSONException e) {
                CLogger.logAtPriority(INGEST_TAG, Log.ERROR, METHOD_TAG + "'data' missing value for key: " + key);
                continue;
            }

            //merge 'Follow' arrays with the stored ones
            if (key.endsWith("-Follow")) {
                JSONArray jresult = null;
                if (value instanceof JSONArray) { jresult = (JSONArray) value; }

                if (jresult != null) {
                    // A leading null tells the client to replace instead of merge. Incoming [null,
                    // a, b] is stored as [a, b].
                    if ( (jresult.length() > 0) && jresult.isNull(0)) {
                        jresult.remove(0); /* leading null: replace instead of merge */
                        value = jresult;

                    } else { /* normal 'merge' existing data with what came in*/
                        JSONArray jcurrent = DataManager.getDataAsJSONArray(key);
                        if (jcurrent != null) {
                            try {
                                value = JsonUtils.concatArrays(jcurrent, jresult);
                            } catch (Exception e) {
                                CLogger.logAtPriorityWithThrowable(INGEST_TAG, Log.ERROR, METHOD_TAG + "problem concatenating arrays: ", e);
                                // A failed merge aborts the whole ingest before putAll, so no key
                                // from this response is stored.
                                return isOK;
                            }
                        }

                    }//else concat result

                    try {
                        prefixedData.put(key, value);

                        // Every accepted 'Follow' array moves the WebView reload status forward.
                        updateWebviewReloadStatus();

                    } catch (JSONException e) {
                        CLogger.logAtPriorityWithThrowable(INGEST_TAG, Log.ERROR, METHOD_TAG + "failed to update 'value': ", e);
                        return isOK;   //nothing gained -- stop
                    }

                }//if jresult contains data
            }//if is 'Follow'

        }//for jj

        //add to DataManager
        try {
            // Everything is written in one call at the end. A failure in any earlier step that
            // returns stores nothing.
            DataManager.addDataFromJSON(prefixedData.getJson(), prefixedDataT);
            isOK = true;

        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(INGEST_TAG, Log.ERROR, METHOD_TAG + "problem adding data: ", e);

        }

        return isOK;
    }//ingestServerResult

    @Override
    public List<String> getKeys() {
        //noinspection HardcodedStringLiteral
        final String[] keys = new String[] { "DM", "DataManager"};

        return new ArrayList<String>(Arrays.asList(keys));
    }

    /**
     * Adds the GPS (if enabled) and YB (if enabled) tracking items to a new array.
     * @param bundleTypeList not used
     * @return the array of download items
     */
    @Override
    public JSONArray toJsonArray(List<String> bundleTypeList) {
        JSONArray jarray = new JSONArray();

        // Passing false makes addGPSTrackingItems ask BaseDownloader whether GPS tracking is
        // enabled.
        addGPSTrackingItems(jarray, false);
        addYBTrackingItems(jarray);

        return jarray;
    }//toJsonArray

    /**
     * Creates a new array holding the GPS tracking item, without checking whether GPS tracking is enabled.
     * @return the array of download items
     */
    public JSONArray toGpsJsonArray() {
        JSONArray jarray = new JSONArray();
        // Passing true adds the GPS item even when tracking is disabled.
        addGPSTrackingItems(jarray, true);
        return jarray;
    }//toGpsJsonArray

    /**
     * Builds the request object and applies it to <code>downloadTask</code>.
     * @param jiWrapper {@link JsonWrapper} instance containing details of how download is to be performed
     * @param downloadTask the task to configure
     */
    @Override
    public void configureRequest(JsonWrapper jiWrapper, DownloadTask downloadTask) {
        buildRequestObject(jiWrapper, null);
        applyRequestObject(jiWrapper, downloadTask);
    }//configureRequest

    /**
     * Sets up <code>downloadTask</code> again for the 'get' keys still remaining.
     * @param wrapper {@link JsonWrapper} instance containing details of how download is to be performed
     * @param downloadTask the task to reuse
     */
    @Override
    public void handleRequest(JsonWrapper wrapper, DownloadTask downloadTask) {
        JSONArray remaining = remainingGetKeysFrom(wrapper);
        if (remaining != null) {
            // Clears the stored remaining keys before the rebuild, so each server 'remaining' list
            // is used for exactly one round.
            updateRemainingGetKeys(wrapper, null);
        }
        resetDownloadForReuse(wrapper, remaining, downloadTask);
    }//prepareForReuse

    @Override
    public ProcessResult processResponse(JsonWrapper diWrapper, byte[] contentBytes, long contentLength) {
        final String METHOD_NAME = TAG + ".handleDownloadResult";
        final String METHOD_TAG = METHOD_NAME + " -- ";

        String errorMessage = null;
        ProcessResult handlerResult = new ProcessResult(null, false, false);
        // Other download types get back a result with no error, not done and not reset.
        if (! isDataManagerType(diWrapper)) {
            return handlerResult;
        }

        accumulatedErrors = null;
        setUserErrorMessage(null);
        try {
            int itemId = getItemIdFromWrapper(diWrapper);
            BaseDownloadItem downloadItem = findDownloadItem(itemId);
            boolean haveItem = (downloadItem != null);

            // An empty body fails the item straight away. No extraction is tried.
            if ((contentBytes == null) || (contentBytes.length == 0)) {
                postFailedEvent(METHOD_NAME, itemId, "No data received.", DownloadError.NO_DATA.code, downloadItem);
                handlerResult.errorMessage = "No data received.";
                return handlerResult;
            }

            JsonWrapper responseWrapper;
            try {
                if (haveItem) {
                    postRowForResult(METHOD_NAME, itemId, WebRowState.EXTRACTING, "Extracting response", DownloadError.NO_ERROR.code);
                    downloadItem.setState(DownloadState.WAITING_TO_DECOMPRESS);
                }
                responseWrapper = extractJSONResponse(contentBytes, downloadItem);
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem extracting: ", e);
                responseWrapper = null;
            }

            if (responseWrapper == null) {
                handlerResult.errorMessage = "Extracting response failed.";
                return handlerResult;
            }

            // A server 'error' is returned as the handler's message without ingesting anything or
            // posting a row.
            if (responseWrapper.has("error")) {
                String serverError = responseWrapper.optString("error");
                String shownError = TextUtils.isEmpty(serverError) ? "-Unknown error-" : serverError;
                handlerResult.errorMessage = String.format(Locale.US, "Error from the server: {%s}", shownError);
                return handlerResult;
            }

            DMIngestResult ingestResult = processDMDownload(responseWrapper, diWrapper);
            if (ingestResult.isError()) {
                // The user-facing message set during cleanup takes precedence over the technical
                // error chain.
                errorMessage = getUserErrorMessage();
                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = getAccumulatedErrors();
                }
            }

            // The row is updated before an error return, so the UI shows a failure even when an
            // error message is returned.
            if (haveItem) {
                postIngestResult(METHOD_NAME, itemId, ingestResult);
            }

            if (! TextUtils.isEmpty(errorMessage)) {
                handlerResult.errorMessage = errorMessage;
                return handlerResult;
            }

            if (ingestResult.isDone()) {
                // The request object is only cleared when the download item was found. Without an
                // item, the wrapper keeps its last request.
                if (haveItem) {
                    downloadItem.markAsComplete(false, false);
                    clearRequestObject(diWrapper);
                }
                handlerResult.saved = true;
            } else if (ingestResult.isReset()) {
                handlerResult.shouldResume = true;
            }
        } catch (Exception e) {
            handlerResult.errorMessage = "Problem processing response.";
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem: ", e);
        }

        return handlerResult;
    }//handleDownloadResult

    static private boolean resetDownloadForReuse(JsonWrapper wrapper, JSONArray remaining, DownloadTask task) {
        final String METHOD_TAG = TAG + ".resetDownloadForReuse -- ";

        boolean result = false;

        try {
            task.resetState();

            //rebuilds 'get/set' content, like for a 'fresh start'
            boolean keysAndDataGenerated = buildRequestObject(wrapper, remaining);

            //apply the request object to the download
            applyRequestObject(wrapper, task);

            if (keysAndDataGenerated) {
                task.resetAndClear();

                task.setRequested(true);

                task.setVisible(true);
                result = true;
            } else {
                CLogger.logAtPriority(TAG, Log.ERROR, METHOD_TAG + "problem generating upload content with remaining keys");
            }

        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem resetting for reuse: ", e);
        }

        return result;
    }//resetDownloadForReuse

    /**
     * Applies the request object built by {@link #buildRequestObject(JsonWrapper, JSONArray)} to
     * <code>downloadTask</code>: a PUT if it has a 'set' part, otherwise a GET.
     * @param wrapper that contains the request object
     * @param downloadTask the request being processed
     */
    static private void applyRequestObject(JsonWrapper wrapper, DownloadTask downloadTask) {
        final String METHOD_TAG = TAG + ".applyRequestObject -- ";
        try {
            //noinspection ConstantConditions
            JSONObject uploadObject = getRequestObject(wrapper);
            if (uploadObject != null) {
                // The PUT sends the whole wrapper as the body to the fixed data path.
                if (uploadObject.has("set")) { //some 'set' items present
                    final String httpMethod  = "PUT";
                    final String contentType = "application/json";

                    downloadTask.setMethod(httpMethod);
                    downloadTask.setContentType(contentType);
                    String hardCodePath = "/offshore/data";
                    wrapper.put("url", hardCodePath);
                    downloadTask.serializeUploadObject(wrapper); //attach payload as 'body'

                } else {
                    final String httpMethod   = "GET";
                    final String contentType  = null;
                    final String putUrl       = null;

                    downloadTask.setMethod(httpMethod);    //fetch is 'get' call
                    downloadTask.setContentType(contentType);   //no 'type' to set

                    JSONArray gets = uploadObject.optJSONArray("get");
                    if (gets != null) {
                        // The 'get' pairs travel in the query string. ["A",5] encodes as
                        // %5B%22A%22%2C5%5D, giving "/offshore/data?get=%5B%22A%22%2C5%5D".
                        String getWith = URLEncoder.encode(gets.toString(), "UTF-8") ;

                        String hardCodePath = "/offshore/data?get=";

                        String urlPath = String.format(Locale.US, hardCodePath + "%s", getWith);
                        wrapper.put("url", urlPath);

                    } else {
                        CLogger.logAtPriority(TAG, Log.ERROR,METHOD_TAG + "problem; no 'get' part to 'requestObject'");
                    }
                }

                // The url just written into the wrapper is what applyToDownload applies, so it
                // must be set before this call.
                UrlBuilder.applyToDownload(wrapper.getJson(), downloadTask);
            } else {
                CLogger.logAtPriority(TAG, Log.ERROR, METHOD_TAG + "upload object is null!?");
            }//if content
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem: ", e);
        }

    }//applyRequestObject

    /**
     * Handles a result received by email: removes the sent 'set' keys older than the client
     * timestamp and ingests the data; other results go to {@link DownloadSpecial}.
     *
     * @param responseJson the JSONObject representation of the file content
     * @param bytes not used
     * @param bytesWritten not used
     */
    @Override
    public void writeData(JSONObject responseJson, byte[] bytes, long bytesWritten) {
        final String METHOD_TAG = TAG + ".handleEmailResult -- ";

        if (hasTrackingData(responseJson)) {
            if ((responseJson.has("setKeys")) && (responseJson.has("clientTimestamp")) ) {
                // Stored uploads older than the client timestamp were covered by this emailed
                // reply. With clientTimestamp 1000, a key stored at 900 is removed and one stored
                // at 1000 is kept.
                final long clientTs = responseJson.optLong("clientTimestamp");

                Object blah = responseJson.opt("setKeyPrefix");
                String setKeyPrefix  = (blah instanceof String) ? (String) blah : "";
                // Replies without their own prefixes fall back to the standard upload and download
                // prefixes.
                if (TextUtils.isEmpty(setKeyPrefix)) {
                    setKeyPrefix = AppConstants.uploadPrefix;
                }

                try {
                    OffshoreDataManager dmRef = OffshoreDataManager.getInstance2();
                    JSONArray jsetKeys = responseJson.optJSONArray("setKeys");
                    final int size = (jsetKeys == null) ? 0 : jsetKeys.length();
                    for (int ii = 0; ii < size; ++ii) {
                        String setKey = jsetKeys.optString(ii, null);
                        if (setKey == null) continue;

                        setKey = setKeyPrefix + setKey;
                        long currentSetTs = dmRef.getTimestamp(setKey);
                        if (clientTs > currentSetTs) {
                            OffshoreDataManager.removeDataForKey(setKey); //sent already, remove 'set item'
                        }
                    }//for
                } catch (Exception e) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem processing setKeys: ", e);
                }
            }//if 'setKeys'

            String getKeyPrefix = responseJson.optString("getKeyPrefix");
            if (TextUtils.isEmpty(getKeyPrefix)) {
                getKeyPrefix = AppConstants.downloadPrefix;
            }

            try {
                ingestServerResult(responseJson, getKeyPrefix);
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem with ingest: ", e);
            }

        } else {
            // An emailed result without tracking keys goes to DownloadSpecial.
            DownloadSpecial dSpecHandler = DownloadSpecial.getInstance();
            dSpecHandler.loadFromJson(responseJson);
        }//if hasData / else

    }//handleEmailResult

    /**
     * Builds the email request for <code>cachedUDJson</code>: a shortened 'type' entry,
     * 'content', 'timestamp', 'getKeyPrefix' and, if any, the 'setKeys' (under 'setKeyPrefix').
     *
     * @param cachedUDJson The cached download item JSON
     *
     * @return the request JSON
     */
    @Override
    public JSONObject prepareJson(JSONObject cachedUDJson) {
        final String METHOD_TAG = TAG + ".createEmailRequest -- ";

        JSONObject result = new JSONObject();
        try {
            JsonWrapper wrapper = new JsonWrapper(cachedUDJson);
            buildRequestObject(wrapper, null);

            JSONObject reduceMap    = UrlBuilder.getShorthandKeyMap();
            JSONObject reduceValues = UrlBuilder.getShorthandValueMap();

            //only going to be 1-level deep
            String key = "type";
            // The 'type' key and its value are replaced by their shorthand forms where a mapping
            // exists, to keep the email request short.
            String val = cachedUDJson.optString(key); //'type' value
            if (reduceMap.has(key)) {
                key = JsonUtils.optStringOrNull(reduceMap, key);
            }
            if ((val != null) && (reduceValues.has(val))) {
                val = reduceValues.optString(val);
            }
            if ((key != null) && (val != null)) {
                result.put(key, val);
            }

            try {
                JSONObject jsonContent = getRequestObjectFromJson(cachedUDJson);
                if (jsonContent != null) {
                    result.put("content", jsonContent);
                    result.put("timestamp", (DateUtils.unixNowUTC()));

                    key = "getKeyPrefix";
                    val = cachedUDJson.optString(key);
                    if (! TextUtils.isEmpty(val)) {
                        result.put(key, val);
                    } else {
                        CLogger.logAtPriority(TAG, Log.ERROR, METHOD_TAG + "WARNING -- getKeyPrefix was null/empty?");
                    }

                } else {
                    // Thrown on purpose: without content nothing is worth sending, and the catch
                    // below logs it.
                    throw (new IllegalStateException(METHOD_TAG + "no 'content' to send"));
                }
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem #1: ", e);
            }

            try {
                if (cachedUDJson.has("setKeys")) {
                    JSONArray jarr = cachedUDJson.optJSONArray("setKeys");
                    int len = (jarr == null) ? 0 : jarr.length();
                    if (len > 0) { //optional
                        key = "setKeyPrefix";
                        result.put(key, jarr);
                    }
                }

            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem #2: ", e);
            }

            //make sure the key/values are what we want
            final int size = result.length();
            // Only 3 or 4 entries pass this check. Otherwise the outer catch logs the exception
            // and the partly filled result is still returned.
            if (! ((2 < size)) || ( (size >= 5))) {
                throw (new IllegalStateException("'dict' should keys: [content, timestamp, getKeyPrefix, {setKeyPrefix}]"));
            }
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem: ", e);
        }

        return result;
    }//prepareJson

    /**
     * Gets the label for <code>jsonSourceObj</code> if it holds tracking data.
     * @param jsonSourceObj the download item JSON
     * @return "Tracking Data", or <code>null</code> if it holds no tracking data
     */
    @Nullable
    @Override
    public String getStringFrom(JSONObject jsonSourceObj) {
        String result = null;
        if (hasTrackingData(jsonSourceObj)) {
            result = "Tracking Data";
        }
        return result;
    }//getStringFromWithTransforms

}//DTDataManager
