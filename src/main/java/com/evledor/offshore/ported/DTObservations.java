/*
 * Handles the Observations download type. It builds one download spec covering the offshore
 * bounds, with a size estimate, and turns such a spec into an '/offshore/OB' URL. It saves the
 * JSON body of the response into DataManager under 'ObservationsTileset'. Full requests are
 * recognised by their 'Observations' type and shorthand download records by a 'T' value of 'OB';
 * both routes end in saveObservations. toJsonArray also records the estimated size in the
 * 'Download_ObservationsSize' setting, writing 0 when observations are disabled.
 */
package com.evledor.offshore.ported;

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

import org.json.JSONArray;
import org.json.JSONObject;

public class DTObservations implements DownloadHandler
{
   private static final String OBSERVATIONS = "Observations";
   /**
    * Sent as 'v' in each spec built by toJsonArray.
    */
   private static final int OBSERVATIONS_VERSION = 2;

   @Keep
   public static final String TAG = "DTObservations";

   /**
    * Static method to determine whether the specified request is for Observations data.
    * @param request the request to check.
    * @return true if the request is for observations data, false otherwise (invalid input never matches).
    */
   public static boolean isObservationsRequest(JsonWrapper request)
   {
      String type = DownloadItemJson.getType(request);
      return (OBSERVATIONS.equals(type));
   }

   /**
    * Static method to save the byte[] contents of an observations download.
    * @param oData the Observations data as byte[]
    * @param oTimestamp the 'last modified' timestamp of the observations data.
    * @return true if the data was saved, false otherwise.
    */
   public static boolean saveObservations(byte[] oData, long oTimestamp)
   {
      final String logMethodPrefix = TAG + ".saveObservations -- ";
      try
      {
         // Null or empty data is turned into an IllegalArgumentException so the first catch logs
         // it apart from parse failures; either way the method returns false instead of throwing.
         if (oData == null || oData.length == 0)
            throw new IllegalArgumentException(logMethodPrefix + "data cannot be null/empty!");

         // The bytes are decoded as UTF-8 and must form a single JSON object; malformed text or a
         // top-level array throws and ends in the generic catch.
         String strData = new String(oData, StringUtils.Charsets.UTF8_CHARSET);
         JSONObject oJSON = new JSONObject(strData);

         OffshoreDataManager.getInstance();
         DataManager.addDataWithNotifier("ObservationsTileset", oJSON, oTimestamp, "download");
         return true;
      }
      catch (IllegalArgumentException iax)
      {
         CLogger.logAtPriority(TAG, Log.ERROR, logMethodPrefix + "no data to save!");
         return false;
      }
      catch(Exception e)
      {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logMethodPrefix + "Not loading AIS response into API, cannot parse as JSONObject ;problem: ", e);
         return false;
      }
   }

   @Override
   public void configureRequest(JsonWrapper request, DownloadTask task)
   {
      final String logMethodPrefix = TAG + ".createDownloadRequest -- ";

      if (isObservationsRequest(request))
      {
         try
         {
            // The query string is built by UrlBuilder from the request's own fields; a failure
            // here is logged and leaves 'url' unset.
            request.put("url", "/offshore/OB?" + UrlBuilder.makeQueryStringFromSpec(request));
         }
         catch(Exception e)
         {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logMethodPrefix + "problem: ", e);
         }
      }
   }

   @Override
   public ProcessResult processResponse(JsonWrapper request, byte[] data, long lastModifiedTS)
   {
      // A request of any other type reports not saved without looking at the data; the save result
      // goes in as the third ProcessResult argument.
      boolean isSaved = isObservationsRequest(request) // handle 'ob', saving to dataMgr
         ? saveObservations(data, lastModifiedTS)
         : false;
      return new ProcessResult(null, false, isSaved);
   }

   @Override
   public JSONArray toJsonArray(List<String> oSaveKeys)
   {
      final String logMethodPrefix = TAG + ".generateList -- ";
      JSONArray oList = new JSONArray();

      // When observations are disabled the size setting is reset to 0 and an empty array, not
      // null, is returned.
      if(!BaseDownloader.isObservationsEnabled())
      {
         SettingsManager.addSettingNative("Download_ObservationsSize", 0, logMethodPrefix + "size");
         return oList;
      }

      try
      {
         JSONObject oBounds = DTGRIB.getOrMakeOffshoreBounds();
         // A missing bounds object, or a missing or non-numeric n, e, w or s, returns null rather
         // than an empty array, so callers can tell these cases from there being nothing to
         // download.
         if (oBounds == null)
         {
            CLogger.logAtPriority(TAG, Log.ERROR, logMethodPrefix + "Bounds were null. Exiting!");
            return null;
         }

         // 85 KiB per 20-by-20 square: 87040 / 400 = 217.6, which the long cast below truncates to
         // 217.
         double roughBytesPerKm2 = (85.0 * 1024) / Math.pow(20.0, 2);
         long ROUGH_AIS_NUM_BYTES_PER_KM2 = Double.isNaN(roughBytesPerKm2) ? 0L : (long) roughBytesPerKm2;

         double north, east, west, south;
         north = oBounds.optDouble("n", Double.NaN);
         east  = oBounds.optDouble("e", Double.NaN);
         west  = oBounds.optDouble("w", Double.NaN);
         south = oBounds.optDouble("s", Double.NaN);
         if ((Double.isNaN(north) || Double.isNaN(east) || Double.isNaN(west) || Double.isNaN(south)))
         {
            CLogger.error(TAG, logMethodPrefix + "failed to get (double) bounds value for one of n,e,w,s. Exiting...");
            return null;
         }

         // longitude span, wrapped so that it is at most 180 degrees
         double lngDiff = MathHelper.mod(Math.abs(east - west), 360.0);
         // Example: n=10, s=0, w=170, e=-170 gives |e-w| = 340, a wrapped span of 360-340 = 20,
         // area 10*20 = 200 and fileSize 217*200 = 43400; bounds that do not cross the
         // antimeridian, such as w=10, e=30, use their span of 20 directly.
         double area = Math.abs(north - south) * ((lngDiff < 180.0) ? lngDiff : 360.0 - lngDiff);
         long fileSize = (long)(ROUGH_AIS_NUM_BYTES_PER_KM2 * area);

         JSONObject oSpec = new JSONObject();
         try
         {
            oSpec.put("type", OBSERVATIONS);
            oSpec.put("v", OBSERVATIONS_VERSION);
            oSpec.put("n", north);
            oSpec.put("s", south);
            oSpec.put("e", east);
            oSpec.put("w", west);
            oSpec.put("area", area);
            oSpec.put("maxArea", 400);
            oSpec.put("filelabel", OBSERVATIONS);
            oSpec.put("filesize", fileSize);

         }
         catch(Exception e)
         {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logMethodPrefix + "problem making 'params'", e);
            return null;
         }

         // A zero estimate, for example from bounds with no height or no width, leaves the list
         // empty, but the size setting below is still written.
         if (fileSize > 0)
            oList.put(oSpec);

         SettingsManager.addSettingNative("Download_ObservationsSize", fileSize, logMethodPrefix + "size");
      }
      catch(Exception ex)
      {
         // Unexpected failures are logged, and whatever the list already holds is returned.
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in " + logMethodPrefix, ex);
      }

      return oList;
   }

   @Override
   public List<String> getKeys()
   {
      // 'OB' is the shorthand type code tested in writeData and getStringFrom; 'Observations' is
      // the full request type.
      return Arrays.asList(
         "OB",
         OBSERVATIONS);
   }

   /**
    * Only shorthand records tagged 'OB' are saved; the boolean from saveObservations is dropped,
    * so a failed save shows only in the log.
    */
   @Override
   public void writeData(JSONObject oDownloadResult, byte[] data, long lastModifiedTS)
   {
      // Note about oDownloadResult: it's actually a 'shorthand' version of the JSONObject returned from the download
      if("OB".equals(oDownloadResult.optString("T")))
         saveObservations(data, lastModifiedTS);
   }

   @Override
   public void handleRequest(JsonWrapper request, DownloadTask task)
   {}

   @Override
   public String getStringFrom(JSONObject download)
   {
      // An 'OB' record maps to the display name 'Observations'; any other record gives null.
      if("OB".equals(download.optString("T")))
         return OBSERVATIONS;
      return null;
   }

   @Override
   public JSONObject prepareJson(JSONObject downloadJson)
   {
      return UrlBuilder.getShorthandDownloadInfo(downloadJson);
   }
}
