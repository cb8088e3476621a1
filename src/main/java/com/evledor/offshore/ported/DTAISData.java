/*
 * Handles the "AISData" download type. It turns the first route waypoint into a list entry, builds
 * the request URL from that entry's lat/lon, and stores the JSON response under "AISData" with a
 * change notification. processResponse and writeData both lead to saveAISData. writeData matches
 * the short key "AD" in field "T"; processResponse matches the full type name.
 */
package com.evledor.offshore.ported;

import android.util.Log;

import androidx.annotation.Keep;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.offshore.pref.mgr.DataManager;
import com.evledor.offshore.pref.mgr.OffshoreDataManager;
import com.evledor.util.JsonWrapper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DTAISData implements DownloadHandler
    {
    @Keep
    public static final String TAG = DTAISData.class.getSimpleName();

    @Override
    public void configureRequest(JsonWrapper jsonWrapper, DownloadTask downloadTask)
        {
        String logCat = TAG + ".createDownloadRequest -- ";
        // Requests of any other type are left untouched, so the item is not given a URL here.
        if (isAisData(jsonWrapper))
            {
            try
                {
                double lat = jsonWrapper.getDouble("lat");
                double lon = jsonWrapper.getDouble("lon");

                // Coordinates are fixed to six decimals in US locale, e.g. lat 41.5, lon -70.25
                // gives "/offshore/AD?lat=41.500000&lon=-70.250000".
                jsonWrapper.put("url", String.format(Locale.US, "/offshore/AD?lat=%s&lon=%s",
                        String.format(Locale.US, "%1.6f", lat), String.format(Locale.US, "%1.6f", lon)));
                }
            catch (Exception e)
                {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logCat + "problem: ", e);
                }
            }

        }

    public static boolean isAisData(JsonWrapper jw)
        { return "AISData".equals(DownloadItemJson.getType(jw)); } //end

    @Override
    public ProcessResult processResponse(JsonWrapper jsonWrapper, byte[] bytes, long requestTimestamp)
        {
        ProcessResult tr = new ProcessResult(null, false, false);

        // saved becomes true only when the type matches and the bytes parse and store. Otherwise
        // the result keeps its initial false.
        if (isAisData(jsonWrapper) && saveAISData(bytes, requestTimestamp))
            {
            tr.saved = true;
            }

        return tr;
        }

    public static boolean saveAISData(byte[] data, long timestamp)
        {
        final String logCat = TAG + ".saveAISData -- ";

        try
            {
            // Null or empty input goes to the IllegalArgumentException branch and is logged as "no
            // data"; parse failures fall to the general catch. Both return false.
            if ((data == null) || (data.length == 0)) // should have data
                throw new IllegalArgumentException(logCat + "data cannot be null/empty!");

            String jstr = new String(data, StringUtils.Charsets.UTF8_CHARSET);
            JSONObject json = new JSONObject(jstr);
            DataManager dm = OffshoreDataManager.getInstance();
            dm.addDataWithNotifier("AISData", json, timestamp, "download");
            return true;
            } //end
        catch (IllegalArgumentException iae)
            {
            CLogger.logAtPriority(TAG, Log.ERROR, logCat + "no data to save!");
            } //end
        catch (Exception e)
            {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                    logCat + "Not loading AIS response into API, cannot parse as JSONObject ;problem: ", e);
            }

        return false;
        } //end


    @Override
    public JSONArray toJsonArray(List<String> downloadKeys)
        {
        final String logCat = TAG + ".generateList -- ";

        JSONArray ja = new JSONArray();
        // Stays 0 unless the AIS entry is built, so a disabled feature or a missing waypoint
        // records a size of zero.
        long total_size = 0;

        if (BaseDownloader.isAisDataEnabled())
            {
            OffshoreDataManager dm = OffshoreDataManager.getInstance2();
            JSONObject entry_params = new JSONObject();
            try
                {
                JSONArray pt = dm.getDataAsJSONArray("RouteWaypoints");
                // With no waypoints the exception is caught below, so the array comes back empty
                // and no AIS item is listed.
                if (pt == null)
                    {
                    throw new BaseRuntimeException(logCat + "no waypoints to get lat/lon from");
                    } //end

                // Only the first waypoint is used, so AIS data is requested around the start of
                // the route.
                JSONObject jo = pt.getJSONObject(0);
                double lat = jo.getDouble("lat");
                double lon = jo.getDouble("lon");
                entry_params.put("lat", lat);
                entry_params.put("lon", lon);

                entry_params.put("type", "AISData");
                entry_params.put("filelabel", "AIS Data");
                total_size = 16384L;
                entry_params.put("filesize", 16384L);

                ja.put(entry_params);
                } //end
            catch (Exception e)
                {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logCat
                        + "problem populating 'params' [AIS]. Exiting...", e);
                }

            } //end

        // Written on every call, even when disabled, so a stale size from an earlier list is
        // replaced by 0.
        SettingsManager.addSettingNative("Download_AISDataSize", total_size, logCat + "size");
        return ja;
        } //end

    @Override
    public List<String> getKeys() { return Arrays.asList("AD", "AISData"); }

    @Override
    public void writeData(JSONObject jKey, byte[] bytes, long timestamp)
        {
        // Only the short code "AD" in field "T" is saved; other keys are ignored.
        if ("AD".equals(jKey.optString("T")))
            saveAISData(bytes, timestamp);
        }

    @Override
    public void handleRequest(JsonWrapper jsonWrapper, DownloadTask downloadTask)
        { /** nada */ }

    @Override
    public String getStringFrom(JSONObject jo)
        {
        if ("AD".equals(jo.optString("T")))
            return "AIS Data";

        return null;
        }

    @Override
    public JSONObject prepareJson(JSONObject jo)
        {
        return UrlBuilder.getShorthandDownloadInfo(jo);
        }
    } //end
