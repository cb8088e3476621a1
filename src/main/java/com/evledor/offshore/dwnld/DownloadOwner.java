package com.evledor.offshore.dwnld;

import android.text.TextUtils;
import android.util.Log;

import com.evledor.interop.GribManager;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.JsonUtils;
import com.evledor.mobile.android.util.DateUtils;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.offshore.pref.mgr.DataManager;
import com.evledor.offshore.pref.mgr.OffshoreDataManager;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Various utility methods and common code for the download-manager.
 */
public class DownloadOwner {    
    /**
     * Copies the n/s/e/w bounds of the given object; on a problem the partly filled copy is returned.
     */
    public static JSONObject boundsForGrib(JSONObject latLon) {
        JSONObject bounds = null;
        try {
            bounds = new JSONObject();
            // JSONObject.get throws on a missing key, so the keys copied before it stay in the
            // result. The result is never null.
            bounds.put("n", latLon.get("n"));
            bounds.put("s", latLon.get("s"));
            bounds.put("e", latLon.get("e"));
            bounds.put("w", latLon.get("w"));
        }
        catch(Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "boundsForGrib -- problem with bounds", ex);
        }
        return bounds;
    }
    
    /**
     * The underscores on both sides make the date match a whole "_"-separated part of a sample
     * grib name.
     */
    private static final String GRIB_DATE_STRING = "_" + "20171017" + "_";    /** Import Date of the sample gribs */
    
    /**
     * Delete all downloads (GRIBs) currently open on the GRIB-render-engine. 
     */
    public static void discardAllGribs(String caller) {
        // The caller string is only used for the log line.
        CLogger.logAtPriority(TAG, Log.WARN, "discardAllGribs -- called by: " + caller);
        
        GribManager gm = GribManager.instance();
        gm.clearGribs();
    }
    
    public static ArrayList<String> getGribModels() {
        final String $METHOD = TAG + ".getGribModels -- ";
        ArrayList<String> retList = null;
        try {
            JSONObject gribConfiguration = DataManager.getDataAsJSONObject("GribConfiguration");
            // getJSONArray throws rather than returning null when the key is missing; the catch
            // and the finally turn that, or a missing configuration, into an empty list.
            JSONArray models = gribConfiguration.getJSONArray("GRIB_MODELS");
            if (models != null) { 
                retList = JsonUtils.toStringList(models);
            }
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, $METHOD + "unable to get grib models: ", ex);
        }
        finally {
            // The caller always gets a list, empty on any problem.
            if (retList == null)
                retList = new ArrayList<String>();
        }
        return retList;
    }
    
    /**
     * Collects the uuids of the GRIB-index entries whose name marks them as sample gribs
     * (the name contains "Imported" and the import date of the sample gribs).
     */
    private static JSONArray getSampleGribGuids() {
        OffshoreDataManager.getInstance2();

        JSONObject gribIndex = DataManager.getDataAsJSONObject("GRIBIndex");
        int menuLength = (gribIndex == null) ? 0 : gribIndex.length();
        JSONArray nameArray = new JSONArray();
        // names() would give null for an empty object, so it is only called when there are
        // entries.
        if (menuLength > 0)
            nameArray = gribIndex.names();
        
        ArrayList<String> tempNameList = new ArrayList<String>();
        String tempName = null;
        try {
            for (int index = 0; (index < menuLength); index++) { 
                
                tempName = nameArray.optString(index, null);
                if (tempName != null) {
                    JSONObject oneGrib = gribIndex.getJSONObject(tempName);
                    if (oneGrib != null) {
                        String layerName = oneGrib.optString("name", null);
                        if (layerName != null) {
                            // Both checks must pass: "Imported" alone does not mark a sample grib.
                            if (layerName.contains("Imported") && (layerName.contains(GRIB_DATE_STRING))) {
                                if (tempNameList.contains(tempName)) {
                                    CLogger.logAtPriority(TAG, Log.ERROR, "getSampleGribGuids -- found duplicate sample grib uuid!");
                                } else {
                                    tempNameList.add(tempName);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            // A failure part way through keeps the GUIDs collected so far.
            CLogger.unconditionalInfoWithThrowable(TAG, "problem in getSampleGribGuids", ex);
        }
        
        JSONArray retArray = JsonUtils.toJsonArray(tempNameList);
        if (retArray == null)
            retArray = new JSONArray();
        
        return retArray;
    }
    
    /**
     * Derives the timestamp of a sample grib from the date and time parts at the end of its name.
     */
    private static DateTime getSampleGribTimestamp(String downloadName) {
        DateTime lastModified = null;
        if (downloadName == null)
            return null;
        
        // Downloads whose names do not contain the sample date get no timestamp.
        if (!downloadName.contains(GRIB_DATE_STRING)) { // e.g. a custom download vice a sample grib
            CLogger.logAtPriority(TAG, Log.WARN, "getTimestampForSampleGribNamed -- name does not belong to a sample grib: " + downloadName);
            return null; // indicates not to set a time-stamp for such downloads
        }
        // With "Imported_20171017_0600" the parts are ["Imported", "20171017", "0600"]; idx is 1,
        // giving 2017-10-17 06:00 UTC.
        String[] split = downloadName.split("_");
        int len = (split == null) ? 0 : split.length;
        int idx = (len != 0) ? (len - 2) : -1;
        // At least three parts are needed: one before the date, the date, and the time.
        if (0 < idx) {
            String dateStr = split[idx];
            String timeStr = split[idx+1];
            
            // dateStr = "yyyyMMdd"    timeStr = "HHmm"
            String yearStr = dateStr.substring(0, 4);
            String monthStr = dateStr.substring(4, 6);
            String dayStr = dateStr.substring(6);
            
            // A date that fails to parse falls back to 2017-01-01, and a time that fails falls
            // back to 00:00.
            int year = 2017;
            int month = 1;
            int day = 1;
            try {
                year = Integer.parseInt(yearStr); 
                month = Integer.parseInt(monthStr); 
                day = Integer.parseInt(dayStr);
            } catch (Exception ex) {
                // use default
                CLogger.unconditionalInfoWithThrowable(TAG, "problem parsing date in importSampleGribs", ex);
            }
    
            String hourStr = timeStr.substring(0, 2);
            String minuteStr = timeStr.substring(2, 4);
            
            int hour = 0;
            int minute = 0;
            try {
                hour = Integer.parseInt(hourStr);
                minute = Integer.parseInt(minuteStr);
            } catch (Exception ex) {
                CLogger.unconditionalInfoWithThrowable(TAG, "problem parsing time in importSampleGribs", ex);
            }
            try {
                // Out-of-range values such as month 13 make the constructor throw, which leaves
                // the result null.
                lastModified = new DateTime(year, month, day, hour, minute, DateTimeZone.UTC);
            }
            catch (Exception ex) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem setting lastModified for file: " + downloadName, ex);
            }
        }
        return lastModified;
    }
    
    /**
     * Collect the names of the provided download list-entries. List entries may be for images or grib downloads as the "name" attribute is in the data for both.
     * @param downloadList -- the list-entry objects for which to collect the names
     * @return returns the list of names for images or grib downloads as the "name" attribute is in the data for both; returns an empty array if the download-list is null or empty; will not return a null array reference
     */
    public static JSONArray collectNames(JSONArray downloadList) {
        if (downloadList == null)
            return new JSONArray();

        int len = downloadList.length();
        JSONArray retArray = new JSONArray();
        for (int index = 0; index < len; index++) {
            JSONObject listEntry = downloadList.optJSONObject(index);
            // Entries that are not objects, lack "name", or have an empty name are skipped.
            if ((listEntry != null) && listEntry.has("name")) {
                String listEntryName = listEntry.optString("name");
                if (!TextUtils.isEmpty(listEntryName)) 
                    retArray.put(listEntryName); 
            }
        }
        
        return retArray;
    }

    /**
     * Extracts the uuid between "mapgrib-" and the following "~" of a grib url; returns null if either marker is missing.
     */
    public static String gribUuidFromUrl(String gribUrl) {
        if (gribUrl == null)
            return null;
        String retVal = null;
        
        try {
            String prefix = "mapgrib-";
            int startMarker = gribUrl.indexOf(prefix);
            if (-1 == startMarker)
                return null;
            startMarker += prefix.length();
            // With "...mapgrib-abc~7" this gives "abc~7", and the cut at "~" leaves "abc".
            retVal = gribUrl.substring(startMarker); // e.g. "<uuid>~7"
            
            // now peel off all but the uuid
            int endMarker = retVal.indexOf("~");
            if (-1 == endMarker)
                return null;
            retVal = retVal.substring(0, endMarker);
            
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG + ".gribUuidFromUrl -- problem: ", ex);
        }
        
        return retVal;
    }
    
    /**
     * Appends the given entries to the OpenGribs data-collection in the data-manager.
     */
    public static void addOpenGribs(JSONArray gribs, String notifier) {
        JSONArray openGribs = DataManager.getDataAsJSONArray("OpenGribs");
        if (openGribs == null) openGribs = new JSONArray();
        int count = (gribs == null) ? 0 : gribs.length();
        for (int i = 0; i < count; i++) {
            openGribs.put(gribs.opt(i));
        }
        DataManager.addDataWithNotifier("OpenGribs", openGribs, 0L, notifier);
    }

    /**
     * Request the count of downloads (grib-files) in the OpenGribs data-collection in the data-manager.
     * @return returns a count of the number of elements within the OpenGribs JSONArray in the data-manager, not an exact number of the grib-files contained within the data-directory 
     * or open on the grib-render-engine; returns 0 for any problems
     */
    public static int countOpenGribs() {
    	int retVal = DataManager.getDataLength("OpenGribs");
        // Negative lengths are reported as 0.
        return (retVal < 0) ? 0 : retVal;
    }
    
    /**
     * Based on the downloads list recorded in the data-manager, open all downloads (gribs) previously opened.
     * @return returns 0 or greater on success (representing the number of downloads provided to the grib-render-engine as open); or, returns -1 
     * if the GribManager instance is not available
     */
    public static int openGribsFromIndex() {
    	JSONArray openGribs = DataManager.getDataAsJSONArray("OpenGribs");
    	int retVal = 0;
        // With no OpenGribs data the result is 0 and nothing is opened.
        if (openGribs != null) {
        	GribManager gravity = GribManager.instance();
        	if (gravity == null) {
        		CLogger.logAtPriority(TAG, Log.ERROR, new StringBuilder().append("openGribsFromIndex -- ").append("failed to get GribManager instance").toString());
        		retVal = -1;
        	}
        	else {
	            int len = openGribs.length();
	            String tempStr = null;
	            for (int idx = 0; idx < len; idx++) {
	                tempStr = openGribs.optString(idx, null);
	                if (tempStr != null) {
	                    gravity.openGrib(tempStr);
	                }
	            }
	            // The count is the array length, so entries skipped as null are counted too.
	            retVal = len;
        	}
        }
        
        return retVal;
    }
    
    /**
     * Keep the list of Sample Grib GUIDs up-to-date
     */
    public static void refreshSampleGribInfo() {
        // The GUIDs are stored first. updateSampleGribDates then collects them again on its own.
        JSONArray guidArray = getSampleGribGuids();
        // The GUIDs are stored as JSON text, "[]" when none are found.
        String sampleGribGuids = (guidArray != null) ? guidArray.toString() : "[]";
        OffshoreSettingsManager.getInstance();
        SettingsManager.addSettingNative("Internal_SampleGribsGuids", sampleGribGuids, TAG + ".refreshSampleGribInfo"); 
        updateSampleGribDates();
    }
    
    /**
     * Check that grib-bounds are valid for Offshore.
     * @param gribsFolderContent -- all of the downloads represented within the data directory for downloads (contains both image and grib files)
     */
    public static void updateGribBoundsForOffshore(JSONArray gribsFolderContent) {
        updateGribBoundsForLayers(gribsFolderContent, new String[]{"Offshore"});
    }

    /**
     * Stores the bounds of the entries for the given layers as the Offshore grib bounds. Without target layers every entry's bounds
     * are stored; otherwise only bounds with a decimal part not ending in 0.
     */
    public static void updateGribBoundsForLayers(JSONArray gribsFolderContent, String[] layerNames) {
        if (gribsFolderContent == null) {
            return;
        }
        int len = gribsFolderContent.length();
        
        boolean filtering = (layerNames != null);
        int lenTargets = (filtering) ? layerNames.length : 0;
        for (int idx = 0; idx < len; idx++) {
            JSONObject workingBounds = null;
            try {
                JSONObject fileInfo = gribsFolderContent.getJSONObject(idx);
                if (fileInfo == null) {
                    continue;
                }
                String layerName = fileInfo.optString("layerName", null);
                if (layerName == null) {
                    continue;
                }
                
                // A null or empty layer array both mean every layer is processed.
                boolean targetedLayerName = (lenTargets == 0); // if no targets specified, then ok to process all layers
                if (lenTargets > 0) {
                    for (String nextLayerName : layerNames) {
                        if (layerName.equals(nextLayerName)) {
                            targetedLayerName = true;
                            break;
                        }
                    }
                }
                if (!targetedLayerName)
                    continue;
                
                JSONObject oldObj = DataManager.getDataAsJSONObject("OffshoreGribBounds");
                String oldStr = (oldObj == null) ? "" : oldObj.toString();
                
                workingBounds = boundsForGrib(fileInfo);
                String workingBoundsString = (workingBounds == null) ? null : workingBounds.toString();
                
                // A partial copy from boundsForGrib has fewer than four keys and is skipped here.
                if ((workingBounds == null) || (4 != workingBounds.length())) {
                    continue;
                }
                int workBoundsLen = workingBoundsString.length();
                int oldStrLen = oldStr.length();
                
                // flag bounds that carry a decimal part not ending in 0
                boolean invalidBounds = false;
                try {
                    String vStr = workingBounds.getString("n");
                    boolean containsDecimal = false;
                    if (!TextUtils.isEmpty(vStr)) {
                        containsDecimal = vStr.contains(".");
                    }
                    if (containsDecimal) {
                        invalidBounds = !("0".equals(vStr.substring(vStr.length() -1)));
                    }
                    
                    if (!invalidBounds) {
                        vStr = workingBounds.getString("s");
                        containsDecimal = false;
                        if (!TextUtils.isEmpty(vStr)) {
                            containsDecimal = vStr.contains(".");
                        }
                        if (containsDecimal) {
                            invalidBounds = !("0".equals(vStr.substring(vStr.length() -1)));
                        }
                    }
                    if (!invalidBounds) {
                        vStr = workingBounds.getString("e");
                        containsDecimal = false;
                        if (!TextUtils.isEmpty(vStr)) {
                            containsDecimal = vStr.contains(".");
                        }
                        if (containsDecimal) {
                            invalidBounds = !("0".equals(vStr.substring(vStr.length() -1)));
                        } 
                    }
                    if (!invalidBounds) {
                        vStr = workingBounds.getString("w");
                        containsDecimal = false;
                        if (!TextUtils.isEmpty(vStr)) {
                            containsDecimal = vStr.contains(".");
                        }
                        if (containsDecimal) {
                            invalidBounds = !("0".equals(vStr.substring(vStr.length() -1)));
                        } 
                    }
                } catch (Exception ex) {
                    CLogger.unconditionalInfoWithThrowable(TAG, "updateGribBounds -- problem interrogating item bounds", ex);
                }
                
                // Bounds are stored when any value has a decimal part whose last digit is not 0,
                // or always when no target layers were given; "45.5" is stored, while "45.0" and
                // "45" are not.
                if (invalidBounds || (lenTargets == 0)) {
                    CLogger.logAtPriority(TAG, Log.VERBOSE, "updateGribBounds -- " + "OffshoreBounds updated");
                    OffshoreDataManager.getInstance2();
                    // Each stored entry overwrites the previous one, so the last matching entry in
                    // the folder list wins.
                    DataManager.addData("OffshoreGribBounds", workingBounds, 0L, RequestSource.NATIVE, null);
                }

            } catch (Exception ex) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "updateGribBounds -- " + "problem setting bounds; key: " + "OffshoreGribBounds", ex);
                // Any failure ends the whole pass, so later entries are not examined.
                return;
            }
        }
    } 
  
    /**
     * Loops through the GRIB Index, and for entries that are Sample GRIBs, forces the updated date
     * to agree with the sample grib name
     */
    private static void updateSampleGribDates() {
        OffshoreDataManager.getInstance2();
        JSONObject gribIndex = DataManager.getDataAsJSONObject("GRIBIndex");

        JSONArray guidsSet = getSampleGribGuids();
        int menuLength = (guidsSet == null) ? 0 : guidsSet.length();
        String tempGuid = null;
        boolean dirty = false;
        
        try {
            for (int index = 0; (index < menuLength); index++) { 
                
                tempGuid = guidsSet.optString(index, null);
                if (tempGuid != null) {
                    // Entries are changed in place inside gribIndex, which is then stored as a
                    // whole.
                    JSONObject oneGrib = gribIndex.getJSONObject(tempGuid);
                    String downloadName = oneGrib.optString("name", null);
                    if (downloadName != null) {
                        DateTime updatedTimestamp = getSampleGribTimestamp(downloadName);
                        if (updatedTimestamp != null) {
                            // The stored "updated" value is in Unix seconds.
                            oneGrib.put("updated", DateUtils.toUnixSeconds(updatedTimestamp));
                            dirty = true;
                        }
                    }
                }
            }
            
            // The index is written back only if some entry changed. An exception anywhere in the
            // loop also skips this save.
            if (dirty) {
                DataManager.addDataNative("GRIBIndex", gribIndex, 0L);
            }
        }
        catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in updateSampleGribDates", ex);
        }
    }
    
    /** String tag to use when logging. */
    private static final String TAG = "h";

}
