/*
 * Handles two GMDSS download types: text bulletins for each selected region, and one graphical
 * forecast. toJsonArray lists one entry per region in "SelectedGMDSSRegions" plus the graphical
 * entry, and records their estimated sizes. configureRequest gives each type its URL.
 * processResponse (full type names) and writeData (short codes "GM"/"GG" in field "T") store the
 * JSON under "GMDSS-Region-<numeral>" or "GMDSS-Graphics".
 */
package com.evledor.offshore.ported;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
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

public class DTGMDSS implements DownloadHandler
    {
    @Keep
    public static final String TAG = DTGMDSS.class.getSimpleName();


    public static boolean isGraphical(String type)
        { return ("GMDSSGraphical".equals(type)); }

    public static boolean isRegion(String type)
        { return ("GMDSSRegion".equals(type)); }


    public static boolean saveGMDSSGraphical(byte[] data, long timestamp)
        {
        final String logCat = TAG + ".saveGMDSSGraphical -- ";

        try
            {
            // Empty input is logged as "no data"; bytes that are not a JSON object fall to the
            // general catch. Both return false.
            if ((data == null) || (data.length == 0)) // should have data
                throw new IllegalArgumentException(logCat + "'data' cannot be null/empty!");

            String jstr = new String(data, StringUtils.Charsets.UTF8_CHARSET);
            JSONObject json = new JSONObject(jstr);
            OffshoreDataManager dm = OffshoreDataManager.getInstance2();
            dm.addDataWithNotifier("GMDSS-Graphics", json, timestamp, "download");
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



    public static boolean saveGMDSSRegion(byte[] data, long timestamp, final String roman_numeral)
        {
        final String logCat = TAG + ".saveGMDSS -- ";

        try
            {
            // Both checks throw IllegalArgumentException into the single catch below, so a missing
            // numeral and bad bytes are logged the same way.
            if ((data == null) || (data.length == 0)) // should have data
                throw new IllegalArgumentException(logCat + "'data' cannot be null/empty!");

            if (TextUtils.isEmpty(roman_numeral)) // should have roman-numeral
                throw new IllegalArgumentException(logCat + "'romanNumeral' cannot be null/empty!");

            // The region label becomes part of the storage key, e.g. "IV" is stored under
            // "GMDSS-Region-IV", matching the "dataKey" that toJsonArray lists.
            final String roman_numeral_key = String.format(Locale.US, "GMDSS-Region-%s", roman_numeral);
            String jstr = new String(data, StringUtils.Charsets.UTF8_CHARSET);
            JSONObject json = new JSONObject(jstr);
            OffshoreDataManager dm = OffshoreDataManager.getInstance2();
            dm.addDataWithNotifier(roman_numeral_key, json, timestamp, "download");
            return true;
            } //end
        catch (Exception e)
            {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logCat + "problem: ", e);
            }

        return false;
        } //end

    @Override
    public void configureRequest(JsonWrapper jsonWrapper, DownloadTask downloadTask)
        {
        String logCat = TAG + ".createDownloadRequest -- ";
        String type = DownloadItemJson.getType(jsonWrapper);

        // The two type checks exclude each other, so at most one URL is set. Any other type gets
        // no URL from this handler.
        if (DTGMDSS.isRegion(type))
            {
            try {
                // getString throws if the item has no "romanNumeral"; the catch logs it and leaves
                // the URL unset.
                jsonWrapper.put("url", String.format(Locale.US, "/GMDSSAI/%s", jsonWrapper.getString("romanNumeral")));
                }
            catch (Exception e)
                {CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logCat + "problem with gmdss url: ", e);}
            }

        if (DTGMDSS.isGraphical(type))
            {
            try {
                jsonWrapper.put("url", "/offshore/GG");
                }
            catch (Exception e)
                {CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logCat + "problem with graphical gmdss type: ", e);}
            }
        }

    @Override
    public ProcessResult processResponse(JsonWrapper jsonWrapper, byte[] bytes, long requestTimestamp)
        {
        ProcessResult tr = new ProcessResult(null, false, false);
        String type = DownloadItemJson.getType(jsonWrapper);

        // The region numeral comes from the request item. optString yields "" when it is absent,
        // which saveGMDSSRegion rejects.
        if (isRegion(type) && saveGMDSSRegion(bytes, requestTimestamp, jsonWrapper.optString("romanNumeral")))
            {
            tr.saved = true;
            }

        if (isGraphical(type) && saveGMDSSGraphical(bytes, requestTimestamp))
            {
            tr.saved = true;
            }

        return tr;
        }

    @Override
    public JSONArray toJsonArray(List<String> downloadKeys)
        {
        final String logCat = TAG + ".generateList -- ";

        JSONArray ja = new JSONArray();
        long gmdss_total_size = 0;

        if (BaseDownloader.isGmdssEnabled())
            {
            OffshoreDataManager dm = OffshoreDataManager.getInstance2();
            JSONArray roman_numerals_array = dm.getDataAsJSONArray("SelectedGMDSSRegions");
            // A missing region list counts as zero, so the loop is skipped and the forecast size
            // stays 0.
            int size = (roman_numerals_array == null ? 0 : roman_numerals_array.length());
            for (int i = 0; i < size; i++)
                {
                try
                    {
                    final String roman = roman_numerals_array.getString(i);
                    JSONObject entry_params = new JSONObject();
                    entry_params.put("type", "GMDSSRegion");
                    entry_params.put("romanNumeral", roman);
                    entry_params.put("filelabel", String.format(Locale.US, "GMDSS Bulletins for Region %s", roman));
                    entry_params.put("filename", String.format(Locale.US, "GMDSS-REGION-%s.txt", roman));
                    entry_params.put("filesize", 6144L);
                    entry_params.put("dataKey", String.format(Locale.US, "GMDSS-Region-%s", roman));
                    ja.put(entry_params);

                    // Added only after the entry is placed in the array, so a failed region adds
                    // neither an entry nor size, e.g. three good regions give 18432.
                    gmdss_total_size += 6144L;
                    } //end
                catch (Exception e)
                    {
                    // A failure skips only this region; the loop goes on with the rest.
                    CLogger.errorWithThrowable(TAG, logCat + "problem: ", e);
                    } //end
                } //end for() Roman Numeral items to fetch a GMDSS txt bulletin forecast request(s)
            } //end

        long gmdss_graphical_size = 0;
        if (BaseDownloader.isGmdssGraphicalEnabled())
            {
            JSONObject entry_params = new JSONObject();
            // Set before the try, so the graphical size is counted even if building its entry
            // fails.
            gmdss_graphical_size = 15360L;
            try
                {
                entry_params.put("type", "GMDSSGraphical");
                entry_params.put("filelabel", "GMDSS Graphical Forecast");
                entry_params.put("filesize", 15360L);
                entry_params.put("dataKey", "GMDSS-Graphics");
                ja.put(entry_params);
                }
            catch (Exception e)
                { CLogger.logAtPriority(TAG, Log.ERROR, logCat + "problem with GMDSSGraphical item"); }
            } //end

        // Both sizes are written on every call, so a disabled type records 0 instead of a stale
        // earlier value.
        SettingsManager.addSettingNative("Download_GMDSSForecastsSize", gmdss_total_size, logCat + "size");
        SettingsManager.addSettingNative("Download_GMDSSGraphicalSize", gmdss_graphical_size, logCat + "size");
        return ja;
        } //end


    @Override
    public List<String> getKeys() { return Arrays.asList("GM", "GG", "GMDSSRegion", "GMDSSGraphical"); }


    @Override
    public void writeData(JSONObject jKey, byte[] bytes, long timestamp)
        {
        String key = jKey.optString("T");
        if ("GM".equals(key))
            {
            // The short form carries the region numeral in field "R" rather than "romanNumeral".
            saveGMDSSRegion(bytes, timestamp, jKey.optString("R"));
            } //end
        if ("GG".equals(key))
            {
            saveGMDSSGraphical(bytes, timestamp);
            } //end
        }

    @Override
    public void handleRequest(JsonWrapper jsonWrapper, DownloadTask downloadTask)
        { /** nada */ }

    @Override
    public String getStringFrom(JSONObject jo)
        {
        String key = jo.optString("T");
        if ("GM".equals(key))
            return "GMDSS Forecast " + jo.optString("R");

        if ("GG".equals(key))
            return "GMDSS Graphical Forecasts";

        return null;
        }

    @Override
    public JSONObject prepareJson(JSONObject jo)
        {
        return UrlBuilder.getShorthandDownloadInfo(jo);
        }
    }
