/*
 * Turns a download spec held as JSON into two things: settings on a DownloadTask (applyToDownload)
 * and a compact URL query string (makeQueryString). The query path renames keys and replaces known
 * string values through two lazily built lookup tables, then drops bookkeeping keys. It then
 * formats and encodes each remaining pair. The tables live in static fields shared by every
 * caller, and resetCaches clears them so the next lookup rebuilds them. Most failures are logged
 * through CLogger and give an empty or partial result rather than an exception.
 */
package com.evledor.offshore.ported;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.JsonUtils;
import com.evledor.offshore.dwnld.DownloadState;
import com.evledor.util.JsonWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class UrlBuilder {
    public static final String TAG = UrlBuilder.class.getSimpleName();
    private static final boolean DEBUG_SHORTENING = false;
    /**
     * Lazily filled by getShorthandKeyMap and set back to null by resetCaches or by a failed
     * build.
     */
    private static JSONObject shorthandKeyMap = null;
    private static JSONObject shorthandValueMap = null;
    /**
     * Shorthand form of the "type" key; makeQueryString never emits it as a parameter.
     */
    private static final String TYPE_SHORTCUT = "T";

    private static final UrlBuilder instance = new UrlBuilder();

    /**
     * Requires "url", "type" and "filesize" in dict; getString and getLong throw when they are
     * missing. Every read happens before the first task setter, so a missing key leaves the task
     * unchanged. All errors are logged here and not rethrown, so the caller gets no failure
     * signal.
     */
    public static void applyToDownload(JSONObject dict, DownloadTask task) {
        String functionName = TAG + ".applyRequestToDownload -- ";
        try {
            String urlKey = "url";
            String url = dict.getString(urlKey);
            String parsedUrl = ServerCredentials.getInstance().resolveUrl(url);
            // An empty resolved URL throws into the catch below, so the task is left untouched.
            if (TextUtils.isEmpty(parsedUrl)) {
                throw new IllegalStateException(functionName + "url can not be null!");
            }

            String typeKey = "type";
            String type = dict.getString(typeKey);

            String filenameKey = "filename";
            // optString gives an empty string when the key is absent, which the isEmpty checks
            // below treat as not supplied.
            String filename = dict.optString(filenameKey);

            String filelabelKey = "filelabel";
            String filelabel = dict.optString(filelabelKey);
            boolean hasLabel = !TextUtils.isEmpty(filelabel);
            // External tasks must carry a label; internal ones may omit it.
            if (task.isExternal() && !hasLabel) {
                throw new IllegalStateException(functionName + "download must have (file) label!");
            }

            long filesizeTmp = dict.getLong("filesize");
            // A size outside int range wraps, e.g. 2147483648 becomes -2147483648. The mismatch is
            // logged, but the wrapped value is still used below.
            int filesize = (int)filesizeTmp;
            if (filesizeTmp != filesize) {
                CLogger.logAtPriority(TAG, Log.ERROR, functionName + "lossy conversion from long to int for 'filesize'. Yikes!");
            }

            task.setUri(Uri.parse(parsedUrl));
            task.setSourceName(type);
            if (!TextUtils.isEmpty(filename)) {
                task.setUrlOverride(filename);
            }
            if (hasLabel) {
                task.setDefaultUrl(filelabel);
            }
            task.setExpectedSize(filesize);
            // Status is applied last, after the URI, source, names and size are all set.
            task.applyDownloadStatus(DownloadState.URL_ADDED);
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, functionName + "problem: ", e);
        }
    }

    /**
     * Deletes bookkeeping keys from the object returned by JsonUtils.copyJsonObject and returns
     * that object, even if removal throws. area, maxArea, savepath and parameterError are already
     * dropped by null entries in the key map, so dItemId, which that map lacks, is the one this
     * pass alone removes.
     */
    private static JSONObject removeInternalKeys(JSONObject dict) {
        String functionName = TAG + ".cleanupDict -- ";

        String[] keysToRemove = {
                "area",
                "maxArea",
                "savepath",
                "parameterError",
                "dItemId"
        };

        JSONObject jsonObject = JsonUtils.copyJsonObject(dict);
        try {
            for (String key : keysToRemove) {
                if (jsonObject.has(key)) {
                    jsonObject.remove(key);
                }
            }
            return jsonObject;
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, functionName + "problem: ", e);
        }
        return jsonObject;
    }

    /**
     * For each key: rename it through the key map, where unmapped keys keep their own name. Then
     * replace a string value found in the value map, and skip keys mapped to JSON null. Example:
     * {"type":"GRIBOffshore","model":"GFS","nlat":50} becomes {"T":"GO","M":"g","N":50}. If a step
     * throws, the pairs added so far are still returned.
     */
    public static JSONObject getShorthandDownloadInfo(JSONObject aDownloadInfo) {
        String functionName = TAG + ".getShorthandDownloadInfo -- ";
        JSONObject shorthandKeyMap = getShorthandKeyMap();
        JSONObject shorthandValueMap = getShorthandValueMap();

        JSONObject shorthandInfo = new JSONObject();

        List<String> allKeys = JsonUtils.toStringList(aDownloadInfo.names());
        try {
            for (String key : allKeys) {
                String shorthandKey = key;
                if (shorthandKeyMap.has(key)) {
                    String tmp = shorthandKeyMap.optString(key);
                    if( !TextUtils.isEmpty(tmp) ) {
                        shorthandKey = tmp;
                    }
                }
                Object oValue = aDownloadInfo.get(key);
                String sValue = null;
                // Only String values are candidates for value shortening; numbers, arrays and
                // objects pass through as they are.
                if( oValue instanceof String ) {
                    sValue = oValue.toString();
                }
                // Value replacement ignores which key the value belongs to, so any string equal to
                // "wind" becomes "W", whatever its key.
                if( !TextUtils.isEmpty(sValue) && shorthandValueMap.has(sValue)) {
                    oValue = shorthandValueMap.get(sValue);
                }
                // Keys mapped to JSON null ("null") are left out of the shorthand form
                if( shorthandKey == null || "null".equals(shorthandKey) || oValue == null ) {
                    continue;
                }

                // Several long keys share one letter (forecast and variableCode give V), so when
                // both are present the later put overwrites the earlier.
                shorthandInfo.put(shorthandKey, oValue);
            }
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, functionName + "problem: ", e);
        }

        return removeInternalKeys(shorthandInfo);
    }

    /**
     * Checks the full type name, so it must be given the original spec, not the shortened one,
     * where the type reads "GO".
     */
    private static boolean isGribOffshore(JSONObject jsonObject) {
        String type = DownloadItemJson.getTypeFromJson(jsonObject);
        return "GRIBOffshore".equals(type);
    }

    public static String makeQueryStringFromSpec(JsonWrapper jsonWrapper) {
        JSONObject jsonObject = jsonWrapper.getJson();
        return makeQueryString(jsonObject);
    }

    /**
     * Joins key=value pairs with "&" in the order dict.names() lists them, skipping the type
     * entry. A spec with no other usable entries yields an empty string.
     */
    public static String makeQueryString(JSONObject downloadInfo) {
        String functionName = TAG + ".makeQueryString -- ";
        List<String> parameters = new ArrayList<>();
        try {
            JSONObject dict = getShorthandDownloadInfo(downloadInfo);
            // Uses downloadInfo rather than dict because the shorthand copy no longer holds
            // "GRIBOffshore".
            boolean isOffshoreGrib = isGribOffshore(downloadInfo);
            JSONArray names = dict.names();
            int numberOfKeys = (names == null) ? 0 : names.length();
            for (int i = 0; i < numberOfKeys; i++) {
                String key = (String) names.get(i);
                if (key.equals(TYPE_SHORTCUT)) {
                    continue;
                }
                Object value = dict.opt(key);
                if (value == null) {
                    continue;
                }
                boolean number = value instanceof Number;
                double valueNumber = 0;
                boolean isDecimalDegree = false;
                // Only for offshore GRIB: a number with a fractional part is rounded to one
                // decimal. Example: 12.34 truncates to 12, which differs from 12.34, so it is
                // formatted as "12.3". 12.0 truncates to 12, equal, so it keeps its own toString
                // form "12.0". Other types always use toString, so 12.34 stays "12.34".
                if (isOffshoreGrib && number) {
                    int intValue = Double.valueOf(value.toString()).intValue();
                    valueNumber = Double.parseDouble(value.toString());
                    isDecimalDegree = intValue != valueNumber;
                }
                String formatString = isDecimalDegree ? "%.1f" : "%s";
                Object formatValue = isDecimalDegree ? valueNumber : value;
                String valueString = String.format(Locale.US, formatString, formatValue);
                String keyString = String.format(Locale.US, "%s", key);
                keyString = BaseDownloader.encodeString(keyString);
                valueString = BaseDownloader.encodeString(valueString);
                // One empty encoded key or value aborts the whole result with an empty string
                // rather than dropping just that pair.
                if (TextUtils.isEmpty(keyString)) {
                    CLogger.logAtPriority(TAG, Log.ERROR, functionName + "failed to encode 'name");
                    return "";
                }
                if (TextUtils.isEmpty(valueString)) {
                    CLogger.logAtPriority(TAG, Log.ERROR, functionName + "failed to encode 'value");
                    return "";
                }
                String parameter = String.format(Locale.US, "%s=%s", keyString, valueString);
                parameters.add(parameter);
            }
            if (parameters.size() == 0) {
                return "";
            }
            return TextUtils.join("&", parameters);
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, functionName + "problem: ", e);
        }
        return "";
    }

    /**
     * Only clears the fields; the next getter call rebuilds its table from scratch.
     */
    public static void resetCaches() {
        shorthandKeyMap = null;
        shorthandValueMap = null;
    }

    /**
     * Built on first use and then shared. If building throws, the field is reset and null is
     * returned, so a later call tries again.
     */
    public static JSONObject getShorthandKeyMap() {
        if (shorthandKeyMap == null) {
            String functionName = TAG + ".shorthandValueConversions -- ";
            try {
                shorthandKeyMap = new JSONObject();
                // Keys mapped to JSONObject.NULL make optString return "null", which
                // getShorthandDownloadInfo reads as "leave this key out".
                shorthandKeyMap.put("url", JSONObject.NULL);
                shorthandKeyMap.put("filename", JSONObject.NULL);
                shorthandKeyMap.put("filelabel", JSONObject.NULL);
                shorthandKeyMap.put("filesize", JSONObject.NULL);
                shorthandKeyMap.put("updated", JSONObject.NULL);
                shorthandKeyMap.put("state", JSONObject.NULL);
                shorthandKeyMap.put("handle", JSONObject.NULL);
                shorthandKeyMap.put("compress", JSONObject.NULL);
                shorthandKeyMap.put("dataKey", JSONObject.NULL);
                shorthandKeyMap.put("timeEstimate", JSONObject.NULL);
                shorthandKeyMap.put("variables", JSONObject.NULL);
                shorthandKeyMap.put("area", JSONObject.NULL);
                shorthandKeyMap.put("maxArea", JSONObject.NULL);
                shorthandKeyMap.put("parameterError", JSONObject.NULL);
                shorthandKeyMap.put("savepath", JSONObject.NULL);
                shorthandKeyMap.put("intendedModels", JSONObject.NULL);

                // The remaining entries map long names to one- or two-letter codes; interval and
                // imageType share I, and romanNumeral and regionName share R.
                shorthandKeyMap.put("type", "T");
                shorthandKeyMap.put("interval", "I");
                shorthandKeyMap.put("length", "L");
                shorthandKeyMap.put("model", "M");
                shorthandKeyMap.put("nlat", "N");
                shorthandKeyMap.put("slat", "S");
                shorthandKeyMap.put("elon", "E");
                shorthandKeyMap.put("wlon", "W");
                shorthandKeyMap.put("forecast", "V");
                shorthandKeyMap.put("variableCode", "V");
                shorthandKeyMap.put("lon", "X");
                shorthandKeyMap.put("lat", "Y");
                shorthandKeyMap.put("res", "Z");
                shorthandKeyMap.put("waypoints", "P");
                shorthandKeyMap.put("romanNumeral", "R");
                shorthandKeyMap.put("regionName", "R");
                shorthandKeyMap.put("imageType", "I");
                shorthandKeyMap.put("routingPrefs", "RP");
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, functionName + "problem: ", e);
                shorthandKeyMap = null;
            }
        }
        return shorthandKeyMap;
    }

    /**
     * Built on first use and then shared, with the same reset-on-failure rule as the key map.
     * Lookups are exact and case-sensitive, so "wind" maps to "W" but "Wind" is left unchanged.
     */
    public static JSONObject getShorthandValueMap() {
        if (shorthandValueMap == null) {
            String functionName = TAG + ".shorthandValueConversions -- ";
            try {
                shorthandValueMap = new JSONObject();
                shorthandValueMap.put("DataManager", "DM");
                shorthandValueMap.put("AISData", "AD");
                shorthandValueMap.put("GRIBHighResolution", "GH");
                shorthandValueMap.put("GRIBOffshore", "GO");
                shorthandValueMap.put("Observations", "OB");
                shorthandValueMap.put("GRIBCurrents", "GC");
                shorthandValueMap.put("WeatherRouting", "WR");
                shorthandValueMap.put("GMDSSGraphical", "GG");
                shorthandValueMap.put("GMDSSRegion", "GM");
                shorthandValueMap.put("SatImageRegion", "SI");
                // Different source strings can share a code: "PWC" and "colour" both become "C",
                // and "PWE" becomes "E", the same as the longitude key's shorthand.
                shorthandValueMap.put("PWG", "G");
                shorthandValueMap.put("PWC", "C");
                shorthandValueMap.put("PWE", "E");
                shorthandValueMap.put("GFS", "g");
                shorthandValueMap.put("CMC", "c");
                shorthandValueMap.put("ECMWF", "e");
                shorthandValueMap.put("SPIRE", "S");
                shorthandValueMap.put("UKMO", "U");
                shorthandValueMap.put("SST", "s");
                shorthandValueMap.put("wind", "W");
                shorthandValueMap.put("CAPE", "a");
                shorthandValueMap.put("all", "A");
                shorthandValueMap.put("colour", "C");
                shorthandValueMap.put("bw", "B");
                shorthandValueMap.put("Wave", "w");
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, functionName + "problem: ", e);
                shorthandValueMap = null;
            }
        }
        return shorthandValueMap;
    }
}
