/*
 * Bridges key-value reads and writes to two stores: scalar values (booleans, numbers, strings) go
 * to the settings store, and JSON objects or arrays go to the data store. get looks in settings
 * first and falls back to the data store. has reports whether either store knows the key. set
 * routes by the value's runtime type, and a null value clears the key from both stores. Exceptions
 * raised while reading are logged, and get returns null.
 */
package com.evledor.interop;

import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.offshore.pref.mgr.DataManager;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppData implements IAppData {
    private static final String TAG = AppData.class.getSimpleName();

    /**
     * Passed as the second argument when a setting is removed, and returned by subclasses as their
     * name.
     */
    protected String _name;

    public AppData (String name)
    {
        _name = name;
    }

    @Override
    public Object get(String key)
    {
        final String TR_TAG = "get";
        final boolean DO_TRACE = doLog();
        final String METHOD_TAG = TAG + "." + TR_TAG + " -- ";

        Object returnObj = null;

            try {
                // Settings take priority, so if a key exists in both stores, only the setting is
                // ever returned here.
                if (SettingsManager.hasSetting(key)) {
                    returnObj = OffshoreSettingsManager.getSettingSafely(key);
                } else if (DataManager.isKnownKey(key)) {
                    returnObj = DataManager.getDataAsJSONObject(key);
                    // When no JSON object comes back, the array form is tried. If that is also
                    // null, get returns null, as it does for an unknown key.
                    if (returnObj == null) {
                        returnObj = DataManager.getDataAsJSONArray(key);
                    }
                }

            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, METHOD_TAG + "problem: ", e);
            }
        finally {
            // Runs on both the normal and the exception path. Only scalar values are printed; JSON
            // results are reported by class name alone.
            if (DO_TRACE) {
                String tStr = "-null-";
                if (returnObj != null) {
                    tStr = returnObj.getClass().getSimpleName();
                }

                String value = "";
                if (returnObj instanceof Boolean || returnObj instanceof Number || returnObj instanceof String)
                    value = returnObj.toString();
                String extraMsg = (!TextUtils.isEmpty(value) ? " ; value: " + value : "");
                CLogger.logAtPriority(TAG, logSeverity(), METHOD_TAG + "returning: " + tStr + " for key: " + key + extraMsg);
            }
        }

        return returnObj;
    }

    private int logSeverity() {
        return Log.VERBOSE;
    }

    private boolean doLog() {
        return false;
    }

    @Override
    public boolean has(String key)
    {
        boolean hasIt = false;

            hasIt = DataManager.isKnownKey(key) || SettingsManager.hasSetting(key);     // might be nice to know where it is being held so that it can be returned in get()?

        return hasIt;
    }

    @Override
    public void logTo(String log, String msg, double time)
    {
        CLogger.infoAtTime(log, msg, time);
    }

    @Override
    public void set(String key, Object value)
    {
        final String TR_TAG = "set";
        final boolean DO_TRACE = doLog();
        final String METHOD_TAG = TAG + "." + TR_TAG + " -- ";

            // Null is written to both stores so the key is cleared in whichever one held it.
            if (value == null) {
                SettingsManager.removeSetting(key, _name, RequestSource.NATIVE, null);
                DataManager.addData(key, value, 0, RequestSource.NATIVE, null);
                if (DO_TRACE)
                    CLogger.logAtPriority(TAG, logSeverity(), METHOD_TAG + "updating SM & DM value(s) to null; key: " + key);

            } else if (value instanceof Boolean || value instanceof Number || value instanceof String) {
                OffshoreSettingsManager.saveSetting(key, value);
                if (DO_TRACE)
                    CLogger.logAtPriority(TAG, logSeverity(), METHOD_TAG + "updating SM key: " + key + " to: " + value);
            } else if (value instanceof JSONArray || value instanceof JSONObject) {
                DataManager.addData(key, value, 0, RequestSource.NATIVE, null);
                if (DO_TRACE)
                    CLogger.logAtPriority(TAG, logSeverity(),METHOD_TAG + "updating DM key: " + key);
            } else {
                String msg = String.format("Unsupported value type: %s", value.getClass().getName());
                CLogger.logAtPriority(TAG, Log.ERROR, METHOD_TAG + "about to throw IllegalArgumentException; msg: " + msg);
                throw new IllegalArgumentException(msg);
            }
    }

}
