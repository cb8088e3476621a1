package com.evledor.offshore.ported;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils;

import org.json.JSONObject;

import java.io.File;

import app.files.ArchiveReader;
import app.files.ExtractionState;
import app.files.FileUtils;

/**
 * Imports a weather-routing result that was downloaded to a file (packed or not), as the web
 * download does with the answer it receives.
 */
public class WeatherRouteImporter {
    private static final String TAG = "WeatherRouteImporter";

    /**
     * @param filename    the downloaded route file
     * @param weatherData the download's request, whose "routingPrefs" pick the routing page; may
     *                    be null
     * @return true when the route was decoded and saved
     */
    public static boolean importRoute(String filename, JSONObject weatherData) {
        try {
            byte[] packed = FileUtils.readFileBytes(new File(filename));
            if (ArchiveReader.readArchive(packed) == null) {
                CLogger.logAtPriority(TAG, Log.ERROR, "importRoute -- unreadable file: " + filename);
                return false;
            }
            byte[] data = ExtractionState.getOutput().toByteArray();
            JSONObject prefs = (weatherData == null) ? null : weatherData.optJSONObject("routingPrefs");
            return DTWeatherRouting.saveWeatherRouting(data, DateUtils.nowUnixSeconds(), (prefs == null) ? new JSONObject() : prefs);
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "importRoute -- problem: ", e);
            return false;
        }
    }
}
