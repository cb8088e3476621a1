/*
 * Handles satellite image downloads for the selected regions. toJsonArray turns each region in
 * 'SelectedSatImageRegions' into black-and-white and/or colour download specs, and
 * configureRequest maps a spec to a '/SatImage/<region>' URL. processResponse (full requests) and
 * writeData (shorthand records) both end in saveSatelliteImage. It wraps the bytes in a base64
 * data URL and stores it in DataManager under 'Satellite-Image-BW-<region>' or
 * 'Satellite-Image-Colour-<region>', the same keys the specs carry as 'dataKey'. Full requests
 * carry 'imageType' and 'regionName'; shorthand records use 'T'='SI', 'R' for the region and
 * 'I'='B' for black and white.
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DTSatelliteImage implements DownloadHandler
{
   @Keep
   public static final String TAG = "DTSatelliteImage";

   /**
    * These are the 'imageType' values written into specs; only 'bw' is ever tested, so any other
    * value is treated as colour.
    */
   private static final String COLOUR = "colour";
   private static final String BW = "bw";
   private static final String SATIMG_REGION = "SatImageRegion";

   /**
    * Static method to determine whether the specified request is for Satellite Image data.
    * @param request the request to check.
    * @return true if the request is for a satellite image, false otherwise (invalid input never matches).
    */
   public static boolean isSatImageRequest(JsonWrapper request)
   {
      String type = DownloadItemJson.getType(request);
      return (SATIMG_REGION.equals(type));
   }


   /**
    * Static method to save the specified satellite image data on persistent storage.
    * @param imageData the raw satellite image data.
    * @param lastModifiedTS the 'last modified' timestamp of the data.
    * @param mimeType the mimetype of the satellite image data.
    * @param regionName the name of the region that this data is for.
    * @param isBlackAndWhite true if b&w, false if colour image.
    * @return true if the satellite image data was saved, false otherwise (errors may be sent to the log).
    */
   public static boolean saveSatelliteImage(byte[] imageData, long lastModifiedTS, String mimeType, String regionName, boolean isBlackAndWhite)
   {
      final String methodLogPRefix = TAG + ".saveSatelliteImage -- ";
      boolean result = false;

      try
      {
         // Null or empty bytes raise an IllegalArgumentException so the first catch logs 'no data
         // to save'; every failure returns false rather than throwing.
         if (imageData == null || imageData.length == 0)
            throw new IllegalArgumentException(methodLogPRefix + "data cannot be null/empty!");

         String dataKey = "";
         // Example: region 'X1' in black and white gives the key 'Satellite-Image-BW-X1', matching
         // the 'dataKey' toJsonArray puts in that spec; a null region is formatted as the text
         // 'null'.
         if(isBlackAndWhite)
            dataKey = String.format(Locale.US, "Satellite-Image-BW-%s", regionName);
         else
            dataKey = String.format(Locale.US, "Satellite-Image-Colour-%s", regionName);

            // The image is stored as a base64-encoded data URL
         String base64 = StringUtils.toBase64(imageData);

            // With mimeType 'image/png' the stored value reads 'data:image/png;base64,' followed
            // by the encoded bytes; the timestamp is kept beside it in the object and also passed
            // to DataManager.
            String dataUrl = String.format(Locale.US, "data:%s;base64,%s", mimeType, base64);
            JSONObject oJSON = new JSONObject();
            oJSON.put("dataUrl",dataUrl);
            oJSON.put("last-modified-timestamp", lastModifiedTS);

         OffshoreDataManager.getInstance();
         DataManager.addDataWithNotifier(dataKey, oJSON, lastModifiedTS, "download");
         result = true;
         }
      catch(IllegalArgumentException iax)
         {
         CLogger.logAtPriority(TAG, Log.ERROR, methodLogPRefix + "no data to save!");
         result = false;
         }
      catch (Exception e)
      {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, methodLogPRefix + "Not loading satellite image ;problem: ", e);
         result = false;
         }

      return result;
      }

   @Override
   public void configureRequest(JsonWrapper request, DownloadTask task)
   {
      final String logMethodPrefix = TAG + ".createDownloadRequest -- ";

      if (isSatImageRequest(request))
      {
         try
         {
            // Only an 'imageType' of exactly 'bw' adds the '_bw' suffix: region 'X1' gives
            // '/SatImage/X1_bw' for black and white and '/SatImage/X1' otherwise. An exception
            // while reading the fields is logged and leaves 'url' unset.
            String imageType = (BW.equals(request.getString("imageType")) ? "_bw" : "");
            String regionName = request.getString("regionName");
            request.put("url", String.format(Locale.US, "/SatImage/%s%s", regionName, imageType));
            // Set after the URL, so a request whose URL could not be built is not marked resumable
            // either.
            task.setResumable(true);
         }
         catch (Exception e)
         {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logMethodPrefix + "problem: ", e);
         }
      }
   }

   @Override
   public ProcessResult processResponse(JsonWrapper request, byte[] data, long lastModifiedTS)
   {
      final String logMethodPrefix = TAG + ".handleDownloadResult -- ";
      // Starts as not saved with no error message; a successful save sets 'saved', while an
      // exception while reading the request fields fills 'errorMessage' instead.
      ProcessResult outcome = new ProcessResult(null, false, false);

      if(isSatImageRequest(request))
      {
         try
         {
            String mimetype = request.getString("mimetype");
            String regionName = request.getString("regionName");
            boolean isBlackAndWhite = request.getString("imageType").equals(BW);

            if(saveSatelliteImage(data, lastModifiedTS, mimetype, regionName, isBlackAndWhite))
               outcome.saved = true;
         }
         catch(Exception e)
         {
            outcome.errorMessage = logMethodPrefix + "problem processing response";
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logMethodPrefix +"problem: ", e);
         }
      }
      return outcome;
   }

   @Override
   public JSONArray toJsonArray(List<String> oSaveKeys)
      {
      final String logMethodPrefix = TAG + ".generateList -- ";
      JSONArray oList = new JSONArray();

      // Both flags are read once before the loop, so every region gets the same combination of
      // image types.
      boolean isBwSatImageEnabled = BaseDownloader.isBwSatImageEnabled();
      boolean isSatImageColourEnabled = BaseDownloader.isColourSatImageEnabled();

      try
         {
         // Build list of downloads from the satImageRegions list.
         JSONArray oSatImageRegionList = DataManager.getDataAsJSONArray("SelectedSatImageRegions");
         // Sizes are fixed estimates: 30720 bytes (30 KiB) for black and white, 40960 (40 KiB) for
         // colour. With 3 regions and both types enabled the list holds 6 specs and the total is 3
         // * 71680 = 215040.
         long totalFileSize = 0;
         // A missing region list counts as zero regions, giving an empty array and a recorded size
         // of 0.
         int satImageRegionsCount = (oSatImageRegionList == null) ? 0 : oSatImageRegionList.length();
         if(satImageRegionsCount > 0)
         {
            for(int i = 0; i < satImageRegionsCount; i++)
            {
               String regionName = "-unknown-region-";
               // Each region has its own try, so a bad entry is logged with its name, or with
               // '-unknown-region-' if reading the name failed, and the loop moves on. A
               // black-and-white spec already added for that region stays in the list and in the
               // total.
               try
               {
                  regionName = oSatImageRegionList.getString(i);
                  if(isBwSatImageEnabled)
            {
                     // Make a request for the B&W region
                     JSONObject oSpec = new JSONObject();
                     oSpec.put("type", SATIMG_REGION);
                     oSpec.put("imageType", BW);
                     oSpec.put("regionName", regionName);
                     oSpec.put("filelabel", String.format(Locale.US, "Satellite Image (Black & White) for ICAO Area %s", regionName));
                     oSpec.put("filename", String.format(Locale.US, "SATIMAGE-BW-REGION-%s.txt", regionName));
                     oSpec.put("filesize", 30720L);
                     oSpec.put("dataKey", String.format(Locale.US, "Satellite-Image-BW-%s", regionName));
                     oList.put(oSpec);

                     totalFileSize += 30720L;
                  }
                  if(isSatImageColourEnabled)
                  {
                     // Make a request for the Color region
                     JSONObject oSpec = new JSONObject();
                     oSpec.put("type", SATIMG_REGION);
                     oSpec.put("imageType", COLOUR);
                     oSpec.put("regionName", regionName);
                     oSpec.put("filelabel", String.format(Locale.US, "Satellite Image (Color) for ICAO Area %s", regionName));
                     oSpec.put("filename", String.format(Locale.US, "SATIMAGE-COLOR-REGION-%s.txt", regionName));
                     oSpec.put("filesize", 40960L);
                     oSpec.put("dataKey", String.format(Locale.US, "Satellite-Image-Colour-%s", regionName));
                     oList.put(oSpec);

                     totalFileSize += 40960L;
                  }
         }
         catch(Exception ex)
         {
                  CLogger.errorWithThrowable(TAG, logMethodPrefix + "problem with region(" + regionName + "): ", ex);
               }
            }
         }

         String fullKey = logMethodPrefix + "size";
         // The total is written even when no specs were produced, which sets the setting to 0.
         SettingsManager.addSettingNative("Download_SatelliteImagerySize", totalFileSize, fullKey);
      }
      catch(Exception ex)
      {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logMethodPrefix  + "problem: " + logMethodPrefix, ex);
      }

      return oList;
   }

   @Override
   public List<String> getKeys()
      {
      // 'SI' is the shorthand type code matched by writeData and getStringFrom; 'SatImageRegion'
      // is the full request type.
      return Arrays.asList("SI",
         SATIMG_REGION);
   }

   @Override
   public void writeData(JSONObject download, byte[] data, long lastModifiedTS)
      {
      final String logMethodPrefix = TAG + ".handleEmailResult -- ";

      // Note about download: it's actually a 'shorthand' version of the JSONObject returned from the download
      if("SI".equals(download.optString("T")))
      {
      try
         {
            // Shorthand records name the region under 'R' and the type under 'I', where only 'B'
            // means black and white; the save result is not checked, so failures appear only in
            // the log.
            String mimetype = download.getString("mimetype");
            String regionName = download.getString("R");
            boolean isBlackAndWhite = download.getString("I").equals("B");

            saveSatelliteImage(data, lastModifiedTS, mimetype, regionName, isBlackAndWhite);
         }
      catch(Exception e)
      {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logMethodPrefix +"problem: ", e);
         }
      }
   }

   @Override
   public void handleRequest(JsonWrapper request, DownloadTask task)
   {
   }

   @Override
   public String getStringFrom(JSONObject download)
   {
      String methodLogPrefix = TAG + ".nameOfEmailResult -- ";
      String methodResult = null;
      if("SI".equals(download.optString("T")))
      {
         try
         {
            // Example: 'R'='X1' with 'I'='B' gives 'Satellite Image X1 (B & W)', and any other 'I'
            // gives 'Satellite Image X1 (Color)'; a missing field logs and returns null, as does
            // any record whose 'T' is not 'SI'.
            String jobType = "Satellite Image " + download.getString("R");
            if(download.getString("I").equals("B"))
               jobType += " (B & W)";
            else
               jobType += " (Color)";

            methodResult = jobType;
      }
      catch(Exception e)
      {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, methodLogPrefix +"problem: ", e);
            methodResult = null;
         }
      }
      return methodResult;
   }

   @Override
   public JSONObject prepareJson(JSONObject downloadJson)
   {
      return UrlBuilder.getShorthandDownloadInfo(downloadJson);
   }

}
