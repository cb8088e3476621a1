/*
 * Builds, once when the class loads, a table from string keys to a fixed set of DownloadHandler
 * instances, and answers name lookups and a handler count through static methods. Each handler
 * contributes the keys from its getKeys list, and empty or null keys are skipped.
 */
package com.evledor.offshore.ported;

import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.util.CLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DownloadTypeRegistry {
    private static final String TAG = DownloadTypeRegistry.class.getSimpleName();
    /**
     * Created eagerly, so the key table is complete before either static method can run.
     */
    private static final DownloadTypeRegistry instance = new DownloadTypeRegistry();
    private ArrayList<DownloadHandler> downloadTypes;
    private HashMap<String, DownloadHandler> typesByName;

    private DownloadTypeRegistry() {
        downloadTypes = new ArrayList<DownloadHandler>(Arrays.asList(
                new DTAISData(),
                new DTDataManager(),
                new DTGMDSS(),
                new DTGRIB(),
                new DTObservations(),
                new DTSatelliteImage(),
                new DTWeatherRouting()
        ));
        typesByName = new HashMap<>();
        for (DownloadHandler downloadType : downloadTypes) {
            List<String> keys = downloadType.getKeys();
            for (String key : keys) {
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                // If two handlers declare the same key, the one later in the list replaces the
                // earlier, so list order decides duplicates.
                typesByName.put(key, downloadType);
            }
        }
    }

    /**
     * Returns null for a null or empty name and for any key that no handler declared.
     */
    public static DownloadHandler getDownloadType(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        DownloadTypeRegistry instance = DownloadTypeRegistry.instance;
        if (instance.typesByName.containsKey(name)) {
            return instance.typesByName.get(name);
        }
        return null;
    }

    /**
     * Counts registered handlers, not keys, so a handler with several keys still counts once.
     */
    public static int countDownloadTypes() {
        List<DownloadHandler> downloadTypes = null;
        try {
            downloadTypes = DownloadTypeRegistry.instance.downloadTypes;
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "numDownloadTypes -- problem: ", e);
        }
        return downloadTypes == null ? 0 : downloadTypes.size();
    }
}
