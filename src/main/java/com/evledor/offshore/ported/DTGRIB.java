/*
 * Builds the download lists for three kinds of GRIB data and serves them to the download pipeline
 * through the DownloadHandler methods. The three kinds are global offshore model files,
 * high-resolution point files, and ocean data (SST and currents). Each generator reads user
 * toggles from SettingsManager and stored selections and configuration from DataManager. It turns
 * them into JSON item specs with a type, file name, label and estimated file size, and writes the
 * summed estimate back into a size setting. toJsonArray concatenates the lists for the requested
 * type keys, configureRequest adds a server URL to each item, and processResponse saves the
 * returned bytes under the item's filename. The offshore bounding box is shared state:
 * getOrMakeOffshoreBounds reads it, and a finished offshore download replaces it with that item's
 * box.
 */
package com.evledor.offshore.ported;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.JsonUtils;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.offshore.dwnld.DownloadOwner;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.OpenGrib;
import com.evledor.offshore.pref.mgr.DataManager;
import com.evledor.offshore.pref.mgr.OffshoreDataManager;
import com.evledor.util.JsonWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance fields. Every generator is static and reads from or writes to the settings and
 * data stores, while the instance methods implement the DownloadHandler callbacks for the three
 * GRIB item types named in getKeys.
 */
public class DTGRIB implements DownloadHandler {
    /**
     * Multiplied by the SST resolution squared and by 0.01 twice to give an SST item's maxArea.
     * For a 5 km resolution that is 100000 × 25 × 0.0001 = 250.0.
     */
    private final static int ANDROID_MAX_PIXELS = 100000;
    /**
     * Setting key pattern for a per-model toggle. With PWG it yields Download_OffshoreModelPWG,
     * the same key getEnabledOffshoreModels builds by concatenation.
     */
    private static final String OFFSHOREMODEL_FORMAT = "Download_OffshoreModel%s";
    /**
     * Setting key pattern for a per-field toggle, e.g. Download_OffshoreWave.
     * getEnabledOffshoreFields builds the same key by concatenation.
     */
    private static final String OFFSHORE_FORMAT = "Download_Offshore%s";
    /**
     * Display labels used by getGlobalResolution. The label chosen need not match the numeric
     * resolution sent as res in the request.
     */
    private static final String RES_LABEL_10K = "10km";
    private static final String RES_LABEL_14K = "14km";
    private static final String RES_LABEL_27K = "27km";
    private static final String RES_LABEL_50K = "50km";
    private static final String RES_LABEL_9K = "9km";
    @Keep
    public static final String TAG = "DTGRIB";
    /**
     * Field names compared against GRIB_FIELDS entries. Wave changes the label and size rules for
     * 10 km offshore items. Wind is the only field that, alone, keeps high-resolution items at the
     * wind-only forecast.
     */
    private static final String WAVE = "Wave";
    private static final String WIND = "Wind";
    
    /**
     * Builds one GRIBHighResolution item per selected point and enabled PWG/PWE model, and stores
     * their summed filesize in Download_GRIBHighResolutionSize. It runs only when offshore
     * downloads are on and Download_OffshoreResolution is exactly 0; a missing setting reads as -1
     * and disables it. Returns an empty list when disabled or when nothing is selected. Returns
     * null when GribConfiguration or its GRIB_FIELDS cannot be read, and in that case the size
     * setting is left untouched.
     */
    public static JSONArray generateHighResolutionList() {
        final String TAG1 = TAG + ".generateHighResolutionList -- ";
        JSONArray list = new JSONArray();
        
        boolean offshoreEnabled    = SettingsManager.getSettingAsBooleanWithConversion("Download_OffshoreEnabled");
        
        long res = SettingsManager.getSettingAsLongOrDefault("Download_OffshoreResolution", -1);
        boolean offshoreHiResEnabled = res == 0;
        boolean highResEnabled = offshoreEnabled && offshoreHiResEnabled;
        if (!highResEnabled)
        {
            // Stores 0 so the size setting matches the empty list returned.
            SettingsManager.addSettingNative("Download_GRIBHighResolutionSize", 0, TAG1+"size");
            return list;
        }          
        
        JSONArray selectedHighResGribArray = DataManager.getDataAsJSONArray("SelectedGribs");
        
        // A missing SelectedGribs array counts as zero selections; the block below is then skipped
        // and a size of 0 is stored.
        int selectedHighCount = selectedHighResGribArray == null ? 0 : selectedHighResGribArray.length();
        
        JSONObject gribConfig = null;
        long highResSizeSum = 0L;
        
        if (selectedHighCount > 0) {
            try {
                gribConfig = DataManager.getDataAsJSONObject("GribConfiguration");
            }
            catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG1 + "unable to get default models: ", e);
                gribConfig = null;
            }
            
            if (gribConfig == null) {
                CLogger.logAtPriority(TAG, Log.ERROR, TAG1 + "unable to load 'GribConfiguration'. Exiting...");
                return null;
            }
            
            String forecastType = null;
            String fileLabel = null;
            // Wind alone gives forecast wind and label Wind. If Wind is off and no other field is
            // on, forecastType stays null and no items are produced.
            if (SettingsManager.getSettingAsBooleanWithConversion("Download_OffshoreWind")) {
                forecastType = "wind";
                fileLabel = "Wind";
            }
            
            // check for others; any other enabled field switches to 'all'
            JSONArray fieldsArray = null;
            try {
                fieldsArray = gribConfig.getJSONArray("GRIB_FIELDS");
            }
            catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG1+"failed to find GRIB_FIELDS. Exiting: ", e);
                return null;
            }
            
            int fieldCount = (fieldsArray == null) ? 0 : fieldsArray.length();
            // The first enabled field other than Wind switches to forecast all and label All,
            // whether or not Wind is on. Null entries in GRIB_FIELDS are ignored.
            for (int i=0; i<fieldCount; i++)
            {
                String fieldValue = fieldsArray.optString(i, null);
                if (fieldValue == null) { continue; }
                
                String key = String.format(Locale.US, OFFSHORE_FORMAT, fieldValue);
                if (!fieldValue.equals(WIND) && SettingsManager.getSettingAsBooleanWithConversion(key)) {
                    forecastType = "all";
                    fileLabel = "All";
                    break;
                }
            }
            
            if (forecastType != null) {
                for (int selectedIdx=0; selectedIdx<selectedHighCount; selectedIdx++)
                {
                    try {
                        JSONObject item = selectedHighResGribArray.getJSONObject(selectedIdx);
                        
                        // Only res 1 and res 8 are accepted, getting interval 1 and 3
                        // respectively. A missing res reads as 0 and, like any other value, is
                        // logged and skipped. interval and forecast are written onto the selected
                        // entry itself, before any per-model copy is made from it.
                        int res1 = item.optInt("res", 0);
                        switch (res1) {
                            case 1:
                                item.put("interval", 1);
                                break;
                            case 8:
                                item.put("interval", 3);
                                break;
                            default:
                                CLogger.error(TAG, String.format(Locale.US, TAG1+"Grib download ERROR! resolution %d not supported. Skipping...", res1));
                                continue;
                        }
                        
                        item.put("forecast", forecastType);
                        // Since forecast was just set, the suffix is Wind for a wind-only forecast
                        // and All otherwise. With res 8 and forecast wind the key becomes
                        // Download_HighResolutionGribSizeForWind8k.
                        String forecastTypeSuffix = "wind".equals(item.optString("forecast")) ? "Wind":"All";
                        String sizeType = "1k";
                        if (8 == res1) { sizeType = "8k"; }
                        
                        String settingKey = String.format(Locale.US, "Download_HighResolutionGribSizeFor%s%s", forecastTypeSuffix, sizeType);
                        long singleModelSize = 0L;
                        // A failed read stores Long.MIN_VALUE. Any value
                        // SettingsManager.isValidLong rejects is then replaced by 0, so a bad size
                        // lowers the total rather than dropping the item.
                        try {
                            singleModelSize = SettingsManager.getSettingAsLong(settingKey);
                        }
                        catch (Exception e) {
                            CLogger.warnWithThrowable(TAG, TAG1+"problem getting key: "+settingKey, e);
                            singleModelSize = Long.MIN_VALUE;
                        }
                        
                        if (!SettingsManager.isValidLong(singleModelSize)) {
                            CLogger.warn(TAG, TAG1+"failed to get setting: "+settingKey);
                            singleModelSize = 0L;
                        }
                        
                        // Makes one copy per enabled model, so with both PWG and PWE on, each
                        // selection yields two items that differ only in model and filename. An
                        // exception anywhere in this body, such as a missing lat or lon, abandons
                        // the rest of this selection but not later ones.
                        String[] checkForModels = new String[] { "PWG", "PWE" };
                        for (String checkForModel : checkForModels) {
                            String compositeKey = String.format(Locale.US, OFFSHOREMODEL_FORMAT, checkForModel);
                            boolean isModelOn = SettingsManager.getSettingAsBooleanWithConversion(compositeKey);
                            
                            if (!isModelOn) { continue; }
                            
                            // Copying through toString gives each model its own object, so the
                            // model-specific keys put below do not leak between the two items.
                            JSONObject copy = new JSONObject(item.toString());
                            
                            copy.put("type", "GRIBHighResolution");
                            copy.put("model", checkForModel);
                            copy.put("state", "selected");
                            copy.put("handle", 0);
                            copy.put("compress", true);
                            copy.put("filesize", singleModelSize);
                            // Example: PWG, label Wind, res 8, interval 3, lat 41.5, lon -71.25
                            // gives PWG_Wind_8k_3h_41.500_-71.250.grb. getDouble throws if lat or
                            // lon is missing.
                            String fileName = String.format(Locale.US, "%s_%s_%dk_%dh_%2.3f_%2.3f.grb",
                                    checkForModel, fileLabel,
                                    copy.getInt("res"),
                                    copy.getInt("interval"),
                                    copy.getDouble("lat"),
                                    copy.getDouble("lon"));
                            copy.put("filename", fileName);
                            copy.put("filelabel", fileName);
                            
                            list.put(copy);
                            
                            // Adds the size just stored, so the sum equals the total filesize over
                            // the returned items.
                            highResSizeSum += copy.optLong("filesize", 0);
                        }
                    }
                    catch (Exception e) {
                        CLogger.errorWithThrowable(TAG, TAG1+"problem: ", e);
                    }
                }
            }
        }
        
        // Reached both when items were built and when forecastType was null or nothing was
        // selected; in the latter cases the sum is still 0.
        SettingsManager.addSettingNative("Download_GRIBHighResolutionSize", highResSizeSum, TAG1+"size");
        return list;
    }

    /**
     * Builds GRIBOffshore items for SST and for each enabled currents model, plus GRIBCurrents
     * items for the selected high-resolution currents files. It stores the truncated sum of their
     * sizes in Download_OceanDataSize. Returns null, without writing the size, when bounds are
     * missing or unreadable or the SST resolution is 0. Any other exception stops building but
     * still returns the items gathered so far, with their partial size.
     */
    public static JSONArray generateOceanDataList() {
        final String TAG1 = TAG + ".generateOceanDataList -- ";
        JSONArray list = new JSONArray();
        
        boolean isOceanDataEnabled = BaseDownloader.isOceanDataEnabled();
        
        if (!isOceanDataEnabled)
        {
            SettingsManager.addSettingNative("Download_OceanDataSize", 0, TAG1+"size");
            return list;
        }
        
        // Kept as a double because the SST and currents estimates are fractional; it is cast to
        // long only when stored.
        double oceanDataSizeSum = 0.0;
        try {
            JSONObject bounds = getOrMakeOffshoreBounds();
            
            if (bounds == null) {
                CLogger.logAtPriority(TAG, Log.ERROR, TAG1+"Bounds were null. Exiting!");
                return null;
            }
            
            double nlat0 = 0.0;
            double slat0 = 0.0;
            double elon0 = 0.0;
            double wlon0 = 0.0;
            try {
                // Each edge is widened outward to a tenth of a degree: north and east round up,
                // south and west round down. With the default box, 43.423167 → 43.5, 30.303533 →
                // 30.3, -61.843066 → -61.8 and -74.9627 → -75.0. roundTo then trims the floating
                // error left by multiplying by 0.1.
                nlat0 = bounds.getDouble("n");
                nlat0 = Math.ceil(nlat0 * 10.0);
                nlat0 = roundTo(nlat0 * 0.1, 1);
                
                slat0 = bounds.getDouble("s");
                slat0 = Math.floor(slat0 * 10.0);
                slat0 = roundTo(slat0 * 0.1, 1);
                
                elon0 = bounds.getDouble("e");
                elon0 = Math.ceil(elon0 * 10.0);
                elon0 = roundTo(elon0 * 0.1, 1);
                
                wlon0 = bounds.getDouble("w");
                wlon0 = Math.floor(wlon0 * 10.0);
                wlon0 = roundTo(wlon0 * 0.1, 1);
                
                CLogger.logAtPriority(TAG, Log.VERBOSE, TAG1+" n s e w {doubles} -- "+nlat0+"; "+slat0+"; "+elon0+"; "+wlon0);
            }
            catch (Exception e) {
                CLogger.infoWithThrowable(TAG, TAG1+"Problem getting values from bounds. Exiting", e);
                return null;
            }

            
            // SST is optional; when it is off, only currents items follow.
            boolean isSSTEnabled = BaseDownloader.isOffshoreSSTEnabled();
            
            if (isSSTEnabled)
            {
                final String key = "Download_SSTResolution";
                // A missing or unreadable Download_SSTResolution leaves 0, and 0 aborts the whole
                // ocean list, not just the SST item.
                int sstRes = 0;
                try {
                    sstRes = SettingsManager.getSettingAsIntegerOrDefault(key, 0);
                }
                catch (Exception e) {
                    CLogger.logAtPriority(TAG, Log.ERROR, TAG1+"Unable to read setting; key: "+key);
                }
                
                if (sstRes == 0) {
                    CLogger.logAtPriority(TAG, Log.ERROR, TAG1+"res is 0; Exiting!");
                    return null;
                }
                
                JSONObject item    = new JSONObject();
                
                item.put("type", "GRIBOffshore");
                item.put("model",   "SST");
                item.put("nlat",    nlat0);
                item.put("slat",    slat0);
                item.put("elon",    elon0);
                item.put("wlon",    wlon0);
                item.put("res",     sstRes);
                
                item.put("filelabel", String.format(Locale.US, "SST Observations %dkm", sstRes));
                item.put("filename", String.format(Locale.US, "SST_%.1fN_%.1fS_%.1fE_%.1fW_%dkm.grb",
                        nlat0, slat0, elon0, wlon0, sstRes
                    ));
                // Area is the latitude span times the longitude span in degrees, each at least 1.
                // The longitude span is wrapped across the antimeridian and capped at 360. With
                // the default box this gives 13.2 × 13.2 ≈ 174.24. A box from w=170 to e=-170 has
                // lonDiff -340 + 360 = 20.
                double area = Math.max(1.0,  nlat0 - slat0);
                double lonDiff = elon0 - wlon0;
                if (lonDiff < 0.0) { lonDiff += 360.0; }
                area *= Math.min(Math.max(1.0, lonDiff), 360.0);
                CLogger.logAtPriority(TAG, Log.DEBUG, TAG1+"SST GRIB computed area: "+area);
                item.put("area",    (long)area);
                // Equals ANDROID_MAX_PIXELS × res² × 0.0001, i.e. 10 × res², so 5 km gives 250.0.
                item.put("maxArea", (double)((ANDROID_MAX_PIXELS * sstRes) * sstRes) * 0.01 * 0.01);
                
                // Size grows with area and shrinks with the square of the resolution. Area 174.24
                // at 5 km gives 174.24 × 11285.7 / 25 / 3.2 ≈ 24580. Unlike the currents items,
                // SST stores this value as a double.
                double filesize = (area * 11285.7) / (sstRes * sstRes);
                filesize = filesize / 3.2;
                
                item.put("filesize", filesize);
                list.put(item);
                oceanDataSizeSum += filesize;
            }
            
            
            // Each model has its own toggle, Download_CurrentsEnabled<model>. A setting that
            // cannot be read is treated as off.
            String[] modelList = new String[] { "TideTech", "HyCom", "Mercator" };
            for (String model : modelList)
            {
                final String key = String.format(Locale.US, "Download_CurrentsEnabled%s", model);
                boolean isCurrentsEnabled = false;
                try {
                    isCurrentsEnabled = SettingsManager.getSettingAsBoolean(key);
                }
                catch (Exception e) {
                    CLogger.logAtPriority(TAG, Log.ERROR, TAG1+"Unable to read setting; key: "+key);
                }
                
                if (!isCurrentsEnabled) { continue; }
                
                JSONObject item    = new JSONObject();
                
                item.put("type", "GRIBOffshore");
                
                final boolean isTideTech = "TideTech".equals(model);
                // The model code sent is the first letter of the name (H for HyCom, M for
                // Mercator), except TideTech, which uses R. The label and filename use RTOFS for
                // TideTech and the model name for the others.
                String modelCode = model.substring(0, 1);
                if (isTideTech) { modelCode = "R"; }
                
                item.put("model",   modelCode);
                item.put("nlat",    nlat0);
                item.put("slat",    slat0);
                item.put("elon",    elon0);
                item.put("wlon",    wlon0);
                
                String fileLabel = "RTOFS Global Currents";
                if (!isTideTech) {
                    fileLabel = model+" Global Currents";
                }
                item.put("filelabel", fileLabel);
                
                modelCode = model;
                if (isTideTech) {
                    modelCode = "RTOFS";
                }
                
                // Example with the default box and HyCom:
                // HyCom_Currents_43.5N_30.3S_-61.8E_-75.0W.grb.
                item.put("filename", String.format(Locale.US, "%s_Currents_%.1fN_%.1fS_%.1fE_%.1fW.grb",
                        modelCode,
                        nlat0, slat0, elon0, wlon0
                    ));
                // The item is added before area, maxArea and filesize are set. JSONArray.put keeps
                // the same object, so those later puts still appear in the list.
                list.put(item);
                
                double area = Math.max(1.0, nlat0 - slat0);
                double lonDiff = elon0 - wlon0;
                if (lonDiff < 0.0) { lonDiff += 360.0; }
                area *= Math.min(Math.max(1.0, lonDiff), 360.0);
                item.put("area",    (long)area);
                double filesize = 0.0;
                // Each model has its own size factor and maxArea, applied to the same area formula
                // as SST. A model not matched here would get filesize 0 and no maxArea; the array
                // above holds only these three.
                if ("TideTech".equals(model)) {
                    filesize = (area * 36768.0) / 1.9 / 0.704;
                    item.put("maxArea", 1000L);
                }
                else if ("HyCom".equals(model)) {
                    filesize = (57.0* 358.0 * area) / 3.4;
                    item.put("maxArea", 640L);
                }
                else if ("Mercator".equals(model)) {
                    filesize = (area * 3068.0) / 1.4 / 1.36;
                    item.put("maxArea", 1000L);
                }
                oceanDataSizeSum += filesize;
                
                item.put("filesize", (long)filesize);
            }
            
            // High-res currents are independent of the per-model toggles above. An unreadable
            // setting counts as off.
            final String highResKey = "Download_CurrentsEnabledHighRes";
            boolean isHighRes = false;
            try {
                isHighRes = SettingsManager.getSettingAsBoolean(highResKey);
            }
            catch (Exception e) {
                CLogger.logAtPriority(TAG, Log.ERROR, TAG1+"Unable to read setting; key: "+highResKey);
            }
            
            if (isHighRes) {
                // High-res currents come from the stored SelectedCurrentsGribs list, with a
                // missing list treated as empty. Each entry must have a string path; otherwise
                // getString throws to the outer catch and ends the whole list.
                JSONArray selectedCurrentsGribList = DataManager.getDataAsJSONArray("SelectedCurrentsGribs");
                
                if (selectedCurrentsGribList == null) {
                    selectedCurrentsGribList = new JSONArray();
                }
                
                int count = selectedCurrentsGribList.length();
                for (int i=0; i<count; i++)
                {
                    JSONObject currentsItem = selectedCurrentsGribList.getJSONObject(i);
                    currentsItem = JsonUtils.copyJsonObject(currentsItem);
                    currentsItem.put("type", "GRIBCurrents");
                    
                    String fileName = currentsItem.getString("path");
                    
                    // Reduces the path to its base name before the first dot: tides/east.v2.grb →
                    // east.v2.grb → east.
                    int pos = fileName.lastIndexOf("/");
                    if (-1 < pos) { fileName = fileName.substring(pos + 1); }
                    
                    String[] parts = fileName.split("\\.");
                    fileName = parts[0];
                    
                    String filePath = "";
                    try {
                        // Any of n, e, w, s that is missing or non-numeric reads as NaN, and the
                        // entry is skipped with a log.
                        double nlat = currentsItem.optDouble("n", Double.NaN);
                        double elon = currentsItem.optDouble("e", Double.NaN);
                        double wlon = currentsItem.optDouble("w", Double.NaN);
                        double slat = currentsItem.optDouble("s", Double.NaN);
                        
                        boolean isValid = true;
                        if (Double.isNaN(nlat)) { isValid = false; }
                        if (Double.isNaN(elon)) { isValid = false; }
                        if (Double.isNaN(wlon)) { isValid = false; }
                        if (Double.isNaN(slat)) { isValid = false; }
                        
                        if (!isValid) {
                            CLogger.error(TAG, TAG1+"failed to get (double) value for one of n,e,w,s. Skipping");
                            continue;
                        }
                        
                        // Edges are shown as whole degrees in the label. With rounded edges 42,
                        // 30, -61, -75 and base name east, the label reads High-Res Tidal Currents
                        // 42N 30S -61E -75W east.
                        long lnlat = MathHelper.roundToLong(nlat);
                        long lelon = MathHelper.roundToLong(elon);
                        long lwlon = MathHelper.roundToLong(wlon);
                        long lslat = MathHelper.roundToLong(slat);
                        
                        filePath = String.format(Locale.US, "High-Res Tidal Currents %dN %dS %dE %dW %s",
                                    lnlat,
                                    lslat,
                                    lelon,
                                    lwlon,
                                    fileName
                                );
                        currentsItem.put("filelabel", filePath);
                    }
                    catch (Exception e) {
                        CLogger.error(TAG, TAG1+"failed to generate 'filelabel'. Skipping");
                        continue;
                    }
                    
                    // The filename is the label with spaces turned into underscores plus .grb,
                    // e.g. High-Res_Tidal_Currents_42N_30S_-61E_-75W_east.grb.
                    filePath = filePath.replaceAll(" ", "_");
                    filePath += ".grb";
                    currentsItem.put("filename", filePath);
                    list.put(currentsItem);
                    
                    // No size is estimated here; the entry's own filesize is used, or 0 when
                    // absent.
                    oceanDataSizeSum += currentsItem.optLong("filesize", 0);
                }
            }
        }
        catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG1+"problem: ", e);
        }
        
        // The double sum is truncated when stored, so 24580.3 + 0.9 stores 24581.
        SettingsManager.addSettingNative("Download_OceanDataSize", (long)oceanDataSizeSum, TAG1+"size");
        return list;
    }

    /** 
     * <p>Generates list of items that represent 'global' downloads. These data sets are driven by the user's Offshore settings.
     * </p><p>SST and currents items are not handled here; each model/filter combination yields one downloadable item.
     * </p>
     * @return list of local items to be downloaded, in {@link JSONArray}.
     */
    public static JSONArray generateOffshoreList() {
        final String TAG1 = TAG + ".generateOffshoreList -- ";
        JSONArray list = new JSONArray();
        
        // When offshore is off, the low-resolution size is zeroed and an empty list returned.
        // Every null return below leaves the size setting unchanged.
        boolean isOffshoreEnabled = BaseDownloader.isOffshoreEnabled();
        
        if (!isOffshoreEnabled)
        {
            SettingsManager.addSettingNative("Download_GRIBLowResolutionSize", 0, TAG1+"size");
            return list;
        }
        
        long mbSum = 0L;

        //======== get params from bounds ========
        JSONObject bounds = null;
        int nlat = 0;
        int slat = 0;
        int elon = 0;
        int wlon = 0;
        
        try {
            // Edges are widened to whole degrees, north and east up, south and west down, so the
            // default box becomes n 44, s 30, e -61, w -75. A null bounds object throws here and
            // the method returns null.
            bounds = getOrMakeOffshoreBounds();
            
            nlat = (int) Math.ceil(bounds.getDouble("n"));
            slat = (int) Math.floor(bounds.getDouble("s"));
            elon = (int) Math.ceil(bounds.getDouble("e"));
            wlon = (int) Math.floor(bounds.getDouble("w"));
        }
        catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG1+"problem getting bounds. Skipping!", e);
            return null;
        }
        
        int length = 0;
        int interval = 0;
        String settingKey = "Download_OffshoreLength";
        try {
            // settingKey is reassigned before the second read so the log names whichever key
            // failed.
            length = SettingsManager.getSettingAsInteger(settingKey);
            
            settingKey = "Download_OffshoreTimeStep";
            interval = SettingsManager.getSettingAsInteger(settingKey);
        }
        catch (Exception e) {
            CLogger.infoWithThrowable(TAG, TAG1+"failed to get offshore setting, key: "+settingKey+". Skipping!", e);
            return null;
        }
        
        // Time-step factor that divides the per-field base size: 3 → 1.0, 6 → 2.090937, 12 →
        // 4.6000614. Any other step falls back to interval/3, e.g. 9 → 3.0.
        double tsf = (double)interval / 3.0;
        switch (interval) {
            case 3:
                tsf = 1.0;
                break;
            case 6:
                tsf = 2.090937;
                break;
            case 12:
                tsf = 4.6000614;
                break;
        }
        
        //======== get resolution ========
        int resolution = 0;
        try {
            // A failed read leaves resolution at 0. Only a value that SettingsManager.isValidInt
            // accepts goes on, and 0 then means the model default in getGlobalResolution.
            resolution = SettingsManager.getSettingAsInteger("Download_OffshoreResolution");
        }
        catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG1+"problem getting key: "+"Download_OffshoreResolution", e);
        }
        
        if (!SettingsManager.isValidInt(resolution)) {
            CLogger.logAtPriority(TAG, Log.ERROR, TAG1+"resolution not set. Exiting!");
            return null;
        }
        
        
        // Holds the fields shared by every item. Each item starts from a string copy of this
        // object, so per-item keys never touch it.
        JSONObject baseParameters = new JSONObject();
        
        try {
            baseParameters.put("type",   "GRIBOffshore");
            baseParameters.put("nlat",      nlat);
            baseParameters.put("slat",      slat);
            baseParameters.put("elon",      elon);
            baseParameters.put("wlon",      wlon);
            baseParameters.put("interval",  interval);
            baseParameters.put("length",    length);
        }
        catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG1+"problem making 'baseParameters'", e);
            return null;
        }
        
        int latDiff = nlat - slat;
        
        // Area is in whole degrees squared, each span at least 1, with longitude wrapped and
        // capped at 360. The default box gives 14 × 14 = 196.
        int m = Math.max(1, latDiff);
        int lonDiff = elon - wlon;
        if (lonDiff < 0) { lonDiff += 360; }
        long area = (long)Math.min(Math.max(1, lonDiff), 360);
        area *= m;
        
        try {
            baseParameters.put("area", area);
        }
        catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG1+"problem updating 'baseParameters' with key: "+"area", e);
        }
        
        JSONObject gribFieldInfo = null;

        String token = "GribConfiguration";
        JSONObject gribConfig = null;
        try {
            gribConfig = DataManager.getDataAsJSONObject(token);
            
            if (gribConfig == null) { throw new BaseRuntimeException("gribConfig is null"); }
        }
        catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG1+"unable to extract info from 'GribConfiguration' ; key: "+token+" ", e);
            return null;
        }
        
        // token tracks which key is being read so a missing section is named in the log. All six
        // sections are required, and any failure returns null.
        ArrayList<String> allRegisteredModels = null;
        ArrayList<String> allRegisteredFields = null;
        ArrayList<String> allRegisteredFilters = null;
        JSONObject gribFilterInfo = null;
        JSONObject gribFieldModelRemapping = null;
        try {
            token = "GRIB_MODELS";
            allRegisteredModels  = JsonUtils.toStringList(gribConfig.getJSONArray("GRIB_MODELS"));
            token = "GRIB_FIELDS";
            allRegisteredFields  = JsonUtils.toStringList(gribConfig.getJSONArray("GRIB_FIELDS"));
            token = "GRIB_FILTERS";
            allRegisteredFilters  = JsonUtils.toStringList(gribConfig.getJSONArray("GRIB_FILTERS"));
            token = "GRIB_FILTER_INFO";
            gribFilterInfo = gribConfig.getJSONObject("GRIB_FILTER_INFO");
            token = "GRIB_FIELD_INFO";
            gribFieldInfo = gribConfig.getJSONObject("GRIB_FIELD_INFO");
            token = "GRIB_FIELD_MODEL_REMAPPING";
            gribFieldModelRemapping = gribConfig.getJSONObject("GRIB_FIELD_MODEL_REMAPPING");
        }
        catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG1+"unable to extract info from 'GribConfiguration' ; key: "+token+" ", e);
            return null;
        }
        
        try {
            ArrayList<String> enabledModels = getEnabledOffshoreModels();
            ArrayList<String> enabledFields = getEnabledOffshoreFields(allRegisteredFields);
            
            // a regrouping of the enabled fields by model: model->[array of fields]
            JSONObject remodelSelectedFieldsByModel = new JSONObject();
            // Each enabled field is filed under the model its remapping names for the current
            // model, or under the model itself when no remap applies; an empty remap drops the
            // pair. If Wave remaps ECMWF to X, Wave is listed under X. X is then built like any
            // other model as long as it is among GRIB_MODELS, even if X is not enabled.
            for (String model : enabledModels) {
                for (String field : enabledFields) {
                    // overwrite only if field->model remapping exists, otherwise will default to 'model' parameter
                    String saveInModel = model;
                    JSONObject remapObject = null;
                    if (gribFieldModelRemapping.has(field)) {
                        remapObject = gribFieldModelRemapping.optJSONObject(field);
                        if (remapObject != null && remapObject.has(model)) {
                            saveInModel = remapObject.optString(model);    // remap redirect
                            if (TextUtils.isEmpty(saveInModel)) {    // pass on this one. Invalid.
                                continue;
                            }
                        }
                    }
                    
                    boolean canContinue = true;
                    if (!remodelSelectedFieldsByModel.has(saveInModel)) {
                        remodelSelectedFieldsByModel.put(saveInModel, new JSONArray());
                    }
                    
                    if (canContinue) {
                        JSONArray fieldsList = remodelSelectedFieldsByModel.optJSONArray(saveInModel);
                        
                        // Duplicates are skipped, so two models remapping the same field to one
                        // target list it once.
                        if (!JsonUtils.hasStringElement(fieldsList, field)) {
                            fieldsList.put(field);
                        }
                        canContinue = true;
                    }
                }
            }
            
            String model = "";
            String label = "";
            // Produces one item per registered model that has grouped fields, and per registered
            // filter that lists the model. Iteration follows GRIB_MODELS and GRIB_FILTERS order,
            // and fields follow GRIB_FIELDS order.
            for (String currentModel : allRegisteredModels) {
                model = currentModel;
                
                // Models with no grouped fields, including enabled models whose every field was
                // remapped away, are skipped.
                if (!remodelSelectedFieldsByModel.has(currentModel)) { continue; }

                
                for (String currentFilter : allRegisteredFilters) {
                    JSONObject filterInfo = gribFilterInfo.optJSONObject(currentFilter);
                    
                    if (filterInfo == null) { continue; }
                    
                    JSONArray filterFieldNames = filterInfo.optJSONArray("fields");
                    JSONArray filterModelNames = filterInfo.optJSONArray("models");
                    
                    if (!JsonUtils.hasStringElement(filterModelNames, model)) { continue; }
                    
                    ArrayList<String> filteredFieldNameList = new ArrayList<>();
                    ArrayList<String> filteredFieldLabelList = new ArrayList<>();
                    ArrayList<String> filteredFieldVariableList = new ArrayList<>();
                    String filteredFieldVariableCode = "";
                    double gribUnitMB = 0.0;
                    double gribUnitpastTDMSUM = 0.0;
                    
                    // Collects the fields that are in the filter, grouped under this model and
                    // have field info. It sums their baseUpTo2Days and factorPast2Days values and
                    // concatenates their variable codes. getDouble throws if either factor is
                    // missing, which ends the whole list at the outer catch.
                    for (String field : allRegisteredFields) {
                        if (!JsonUtils.hasStringElement(filterFieldNames, field)) { continue; }
                        
                        JSONArray modelsArray = remodelSelectedFieldsByModel.optJSONArray(model);
                        
                        boolean has = modelsArray != null && JsonUtils.hasStringElement(modelsArray, field);
                        if (!has) { continue; }
                        
                        JSONObject gribInfo = gribFieldInfo.optJSONObject(field);
                        
                        if (gribInfo == null) { continue; }
                        
                        label = gribInfo.optString("label");
                        filteredFieldLabelList.add(label);
                        
                        String variable = gribInfo.optString("variable");
                        filteredFieldVariableList.add(variable);
                        filteredFieldVariableCode += gribInfo.optString("variableCode");
                        gribUnitMB += gribInfo.getDouble("baseUpTo2Days");
                        gribUnitpastTDMSUM += gribInfo.getDouble("factorPast2Days");
                        
                        filteredFieldNameList.add(field);
                    }
                    
                    // A filter with no matching field produces no item.
                    if (filteredFieldNameList.size() <= 0) { continue; }
                    
                    // Throws for a resolution other than 10, 50 or 100 after defaults are applied,
                    // which also ends the whole list at the outer catch.
                    ResolutionInfo resInfo = getGlobalResolution(model, filteredFieldNameList, resolution, length);
                    
                    // Scales the degree area by the resolution factor, e.g. 196 × 100 = 19600 at
                    // 10.
                    double scaledArea = area * resInfo.scale;
                    
                    double mb6hrs = 0;
                    
                    // The first two days cost the summed base divided by the time-step factor, and
                    // each further day adds the summed past factor × 3 / interval. Example: base
                    // 6, past 2, interval 6, length 4 gives 6 / 2.090937 ≈ 2.87, plus 1 × 2 = 2,
                    // so about 4.87.
                    double unitsUpTo2Days = gribUnitMB / tsf;
                    double unitsPast2Days = (gribUnitpastTDMSUM * 3.0) / interval;
                    
                    if (length <= 2) {
                        mb6hrs = unitsUpTo2Days;
                    }
                    else {
                        mb6hrs = unitsUpTo2Days + (unitsPast2Days * (length-2));
                    }
                    
                    double doubleFileSize = scaledArea * mb6hrs;
                    // Truncates twice: the product becomes a long before the integer scaling, then
                    // the ×1.1 result is truncated again. For example, 10000.7 → 10000 × 1024 /
                    // 61200 = 167 → 183.7 → 183.
                    long mb = (long) ((long) doubleFileSize * 1024L / 61200L * 1.1);
                    
                    // ECMWF at 10km without waves is estimated at half size
                    if (!filteredFieldNameList.contains(WAVE) && model.equals("ECMWF") && resInfo.resolution == 10) {
                        mb /= 2L;
                    }
                    
                    String variableString = StringUtils.joinList(",", filteredFieldVariableList);
                    String labelsString = StringUtils.joinList(", ", filteredFieldLabelList);
                    
                    JSONObject parameters = new JSONObject(baseParameters.toString());


                    // Each key is put in its own try, so one failure is logged and the remaining
                    // keys are still set.
                    try {
                        String key = "model";
                        parameters.put(key, model);
                    }
                    catch (Exception e) {
                        CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG1+"problem updating 'parameters' (#1) with key: "+"model", e);
                    }

                    try {
                        String key = "res";
                        parameters.put(key, resInfo.resolution);
                    }
                    catch (Exception e) {
                        CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG1+"problem updating 'parameters' (#2) with key: "+"res", e);
                    }

                    try {
                        String key = "maxArea";
                        parameters.put(key, resInfo.maxArea);
                    }
                    catch (Exception e) {
                        CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG1+"problem updating 'parameters' (#3) with key: "+"maxArea", e);
                    }
                    
                    try {
                        String key = "filesize";
                        parameters.put(key, mb);
                    }
                    catch (Exception e) {
                        CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG1+"problem updating 'parameters' (#4) with key: "+"filesize", e);
                    }
                    
                    try {
                        String key = "filename";
                        // Example: model GFS, variable codes ab, res 10, length 4, interval 6 and
                        // the default box give GFS_ab_10k_4d_6h_44N_30S_-61E_-75W.grb.
                        String value = String.format(Locale.US, "%s_%s_%dk_%dd_%dh_%dN_%dS_%dE_%dW.grb",
                                parameters.getString("model"),
                                filteredFieldVariableCode,
                                parameters.getInt("res"),
                                parameters.getInt("length"),
                                parameters.getInt("interval"),
                                parameters.getInt("nlat"),
                                parameters.getInt("slat"),
                                parameters.getInt("elon"),
                                parameters.getInt("wlon")
                            );
                        parameters.put(key, value);
                    }
                    catch (Exception e) {
                        CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG1+"problem updating 'parameters' (#5) with key: "+"filename", e);
                    }
                    
                    try {
                        String key = "filelabel";
                        // Uses the resolution label rather than the number, so a
                        // default-resolution GFS item reads GFS Global 27km … even though res is
                        // 10.
                        String filelabel = String.format(Locale.US, "%s Global %s %s",
                                parameters.getString("model"),
                                resInfo.label,
                                labelsString
                            );
                        parameters.put(key, filelabel);
                    }
                    catch (Exception e) {
                        CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG1+"problem updating 'parameters' (#6) with key: "+"filelabel", e);
                    }
                    
                    try {
                        String key = "variables";
                        parameters.put(key, variableString);
                    }
                    catch (Exception e) {
                        CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG1+"problem updating 'parameters' (#7) with key: "+"variables", e);
                    }
                    
                    try {
                        String key = "variableCode";
                        parameters.put(key, filteredFieldVariableCode);
                    }
                    catch (Exception e) {
                        CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG1+"problem updating 'parameters' (#8) with key: "+"variableCode", e);
                    }
                    
                    // Items estimated at 0 MB or less are dropped and not counted.
                    if (0 < mb) {
                        list.put(parameters);
                        mbSum += mb;
                    }
                }
            }
        }
        catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG1+"problem: ", e);
        }
        
        // Reached after normal completion and after the outer catch, so a failure mid-loop stores
        // the sum of the items already added.
        SettingsManager.addSettingNative("Download_GRIBLowResolutionSize", mbSum, TAG1+"size");
        return list;
    }
    
    /**
     * Result of getGlobalResolution. It holds the resolution sent as res, the display label, an
     * area multiplier for the size estimate, and the maxArea sent with the item.
     */
    private static class ResolutionInfo {
        public int resolution;
        public String label;
        /**
         * Area multiplier: 100 at 10, 3.0 at 50, 1.0 at 100.
         */
        public double scale;
        /**
         * Set by forecast length at 10; 19600 at 50 and 32400 at 100.
         */
        public int maxArea;
        
        public ResolutionInfo(int resolution, String label, double scale, int maxArea) {
            this.resolution = resolution;
            this.label = label;
            this.scale = scale;
            this.maxArea = maxArea;
        }
    }
    
    /** Returns JSONObject that contains keys: n, s, e, w.
     * 
     * @return If bounds values could not be obtained a malformed object will be returned, but valid, containing only the obtain keys/values.
     */
    public static JSONObject getBoundsFromRequest(JsonWrapper req) {
        return toBounds(req.getJson());
    }
    
    /**
     * Maps a request's nlat/slat/elon/wlon to n/s/e/w using getInt, which truncates fractional
     * values. On a missing key the catch returns the object with only the keys put so far; the
     * result is never null.
     */
    public static JSONObject toBounds(JSONObject src) {
        JSONObject bounds = null;
        try {
            bounds = new JSONObject();
            bounds.put("n", src.getInt("nlat"));
            bounds.put("s", src.getInt("slat"));
            bounds.put("e", src.getInt("elon"));
            bounds.put("w", src.getInt("wlon"));
        }
        catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG + " -- problem in getBounds: ", e);
        }
        
        return bounds;
    }
    
    // A resolution of 0 selects the default resolution of the model
    private static ResolutionInfo getGlobalResolution(String model, ArrayList<String> filteredFieldNameList, int resolution, int length) throws Exception {
        String label = String.format(Locale.US, "%dkm", resolution);
        if (resolution == 0) {
            int res = 50;
            label = RES_LABEL_50K;
            switch (model) {
                case "GFS":
                    res = 10;
                    label = RES_LABEL_27K;
                    break;
                case "PWG":
                    res = 50;
                    label = RES_LABEL_50K;
                    break;
                case "PWE":
                    res = 50;
                    label = RES_LABEL_50K;
                    break;
                case "ECMWF":
                    res = 10;
                    label = RES_LABEL_9K;
                    break;
                case "UKMO":
                    res = 10;
                    label = RES_LABEL_10K;
                    break;
                case "SPIRE":
                    res = 10;
                    label = RES_LABEL_14K;
                    break;
            }
            resolution = res;
        }
        
        if (resolution != 10 && resolution != 50 && resolution != 100) {
            throw new BaseRuntimeException("Unexpected Global GRIB resolution");
        }

        // At 10, a field list containing Wave overrides the label to 14km.
        if (resolution == 10 && filteredFieldNameList.contains(WAVE)) {
            label = RES_LABEL_14K;
        }

        // The scale argument uses integer division, so 10 → 100, 50 → 4 and 100 → 1; the 50 and
        // 100 branches below then set 3.0 and 1.0. 32400 is the maxArea kept for 100.
        ResolutionInfo offshoreResolution = new ResolutionInfo(resolution, label, (long) (10000 / (resolution * resolution)), 32400);

        // At 10 the allowed area shrinks as the forecast gets longer: length ≤ 2 → 8100, 3–5 →
        // 961, 6–10 → 441, above 10 → 121.
        if (resolution == 10) {
            if (length > 10) {
                offshoreResolution.maxArea = 121;
            }
            else if (length > 5) {
                offshoreResolution.maxArea = 441;
            }
            else if (length > 2) {
                offshoreResolution.maxArea = 961;
            }
            else {
                offshoreResolution.maxArea = 8100;
            }
        }
        else if (resolution == 50) {
            offshoreResolution.scale = 3.0;
            offshoreResolution.maxArea = 19600;
        }
        else if (resolution == 100) {
            offshoreResolution.scale = 1.0;
        }
        
        return offshoreResolution;
    }
    
    /**
     * Returns the stored OffshoreGribBounds, or a built-in default box with default route
     * waypoints stored alongside it. The default box itself is not stored, so each call without
     * saved bounds rebuilds it and rewrites the waypoints. Returns null only if reading the stored
     * data throws.
     */
    public static JSONObject getOrMakeOffshoreBounds() {
        JSONObject bounds = null;
        try {
            // OffshoreDataManager.getInstance2 is called before DataManager is read; its return
            // value is not used.
            OffshoreDataManager.getInstance2();
            bounds = DataManager.getDataAsJSONObject("OffshoreGribBounds");
            
            if (bounds == null) {
                CLogger.logAtPriority(TAG, Log.WARN, "getOrMakeOffshoreBounds -- Using default OffshoreBounds");
                bounds = new JSONObject();
                
                bounds.put("n",     43.423167);
                bounds.put("s",     30.303533);
                bounds.put("e",    -61.843066);
                bounds.put("w",    -74.9627);
                
                makeDefaultRouteWaypoints();
            }            
        }
        catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getOrMakeOffshoreBounds -- problem making bounds & waypoints!", e);
        }
        
        return bounds;
    }
    
    /**
     * Returns the registered fields whose Download_Offshore<field> toggle is on, in registered
     * order and without duplicates.
     */
    private static ArrayList<String> getEnabledOffshoreFields(ArrayList<String> allRegisteredFields) {
        ArrayList<String> list = new ArrayList<String>();
        
        for (String field : allRegisteredFields) {
            String key = "Download_Offshore"+field;
            boolean isEnabled = SettingsManager.getSettingAsBooleanWithConversion(key);
            
            if (isEnabled) {
                if (!list.contains(field)) { list.add(field); }
            }
        }
        
        return list;
    }
    
    /**
     * Returns the models from DownloadOwner.getGribModels whose Download_OffshoreModel<model>
     * toggle is on, in that order and without duplicates.
     */
    public static ArrayList<String> getEnabledOffshoreModels() {
        ArrayList<String> list = new ArrayList<String>();

        for (String model : DownloadOwner.getGribModels()) {
            String key = "Download_OffshoreModel"+model;
            boolean isEnabled = SettingsManager.getSettingAsBooleanWithConversion(key);
            
            if (isEnabled) {
                if (!list.contains(model)) { list.add(model); }
            }
        }
        
        return list;
    }
    
    public static boolean isCurrentsType(String type) {
        return "GRIBCurrents".equals(type);
    }
    
    /**
     * True for the three item types this handler serves; null or any other string gives false.
     */
    public static boolean isGribType(String type) {
        if (isOffshoreType(type)) { return true; }
        if (isHighResolutionType(type)) { return true; }
        if (isCurrentsType(type)) { return true; }
        
        return false;
    }
    
    public static boolean isHighResolutionType(String type) {
        return "GRIBHighResolution".equals(type);
    }
    
    public static boolean isOffshoreType(String type) {
        return "GRIBOffshore".equals(type);
    }
    
    /**
     * Stores a two-point route under RouteWaypoints. A failure is logged and does not affect the
     * default bounds the caller returns.
     */
    private static void makeDefaultRouteWaypoints() {
        try {
            JSONArray waypoints = new JSONArray();
            
            JSONObject a0 = new JSONObject();
            a0.put("lat",   41.3835);
            a0.put("lon",   -71.32325);
            waypoints.put(a0);
            
            a0 = new JSONObject();
            a0.put("lat",   32.33474554210828);
            a0.put("lon",   -64.77450754593144);
            waypoints.put(a0);
            
            OffshoreDataManager.getInstance2();
            RequestSource rs = RequestSource.NATIVE;
            String remarks = null;
            DataManager.addData("RouteWaypoints", waypoints, 0L, rs, remarks);
        }
        catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "makeDefaultRouteWaypoints -- problem creating default waypoints!", e);
        }
    }
    
    /**
     * Posts an OpenGrib event for a GRIB item, carrying its savepath, type and item id. Offshore
     * items also carry the item's n/s/e/w box. Non-GRIB items are logged and ignored, and no event
     * is posted when savepath is null.
     */
    public static void openGrib(JsonWrapper json) {
        final String TAG1 = TAG+".openGrib";
      
        final String type = DownloadItemJson.getType(json);
        if (!isGribType(type)) {
            CLogger.logAtPriority(TAG, Log.ERROR, TAG1+" -- cannot open; not a GRIB!");
            return;
        }
        
        JSONObject bounds = null;
        if (isOffshoreType(type)) {
            bounds = getBoundsFromRequest(json);
        }
        
        final String filePathToOpen = json.optString("savepath");
        final int id = DownloadItemJson.getDItemId(json);
        
        OpenGrib openEvent = null;
        if (filePathToOpen != null) {
            openEvent = new OpenGrib(TAG1, filePathToOpen, type, bounds);
            openEvent.setId(id);
            BusHelper.post(openEvent);
        }
    }
    
    /**
     * Delegates to MathHelper.roundToPlaces; used after the tenth-of-a-degree rounding in
     * generateOceanDataList.
     */
    private static double roundTo(double value, int places) {
        return MathHelper.roundToPlaces(value, places);
    }
    
    /**
     * Writes the bytes as filename in the download directory and returns the path FileUtils
     * reports. Null or empty data, an empty filename, or any write error is logged and returns
     * null.
     */
    public static String saveFile(byte[] response, long requestTimestamp, String filename) {
        final String TAG1 = TAG+".saveFile -- ";
        
        String savePath = null; 
        
        try {
            if (response == null || response.length == 0) {
                throw new IllegalArgumentException(TAG1+"'data' cannot be null/empty!");
            }
            
            if (TextUtils.isEmpty(filename)) {
                throw new IllegalArgumentException(TAG1+"'filename' cannot be null/empty!");
            }
            
            String baseSavePath = BaseDownloadItem.getDownloadFilePath(true);
            
            File saveAt = new File(baseSavePath, filename);
            
            savePath = app.files.FileUtils.writeBytesToFile(response, saveAt);
        }
        catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG1+"problem: ", e);
        }
        
        return savePath;
    }

    /**
     * Concatenates the lists for the requested keys in fixed order: offshore, then high
     * resolution, then ocean data under GRIBCurrents. Each generator also refreshes its size
     * setting, so requesting a key updates that estimate. An exception keeps what was gathered
     * before it.
     */
    @Override
    public JSONArray toJsonArray(List<String> keys) {
        final String TAG1 = TAG + ".generateList -- ";
        JSONArray list = new JSONArray();

        try {
            if (keys.contains("GRIBOffshore")) {
                JSONArray subList = generateOffshoreList();
                list = JsonUtils.concatArrays(list, subList);
            }

            if (keys.contains("GRIBHighResolution")) {
                JSONArray subList = generateHighResolutionList();
                list = JsonUtils.concatArrays(list, subList);
            }

            if (keys.contains("GRIBCurrents")) {
                JSONArray subList = generateOceanDataList();
                list = JsonUtils.concatArrays(list, subList);
            }
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG1+"problem: ", e);
        }

        return list;
    }

    /**
     * Returns the three type strings; the isXType helpers test the same values.
     */
    @Override
    public List<String> getKeys() {
        return Arrays.asList("GRIBOffshore", "GRIBHighResolution", "GRIBCurrents");
    }

    @Override
    public JSONObject prepareJson(JSONObject src) {
        return UrlBuilder.getShorthandDownloadInfo(src);
    }

    @Override
    public String getStringFrom(JSONObject entry) {
        return null;
    }

    @Override
    public void handleRequest(JsonWrapper json, DownloadTask task) {

    }

    /**
     * Adds the server url to the item based on its type. The type checks are exclusive, so at most
     * one branch applies, and other types get no url. Errors are logged, and nothing is changed
     * after the failing step.
     */
    @Override
    public void configureRequest(JsonWrapper json, DownloadTask task) {
        final String TAG1 = TAG + ".createDownloadRequest -- ";

        final String type = DownloadItemJson.getType(json);

        try {
            if (DTGRIB.isHighResolutionType(type)) {
                String query = UrlBuilder.makeQueryStringFromSpec(json);
                String url = "/grib/download?"+query;

                json.put("url", url);
            }

            // compress defaults to false; e.g. path east.grb with compress true gives
            // /grib/east.grb?compress=true.
            if (isCurrentsType(type)) {
                boolean compress = json.has("compress") ? json.getBoolean("compress") : false;
                String filename = json.getString("path");
                String url = String.format(Locale.US, "/grib/%s?compress=%b", filename, compress);

                json.put("url", url);
            }

            if (DTGRIB.isOffshoreType(type)) {
                String query = UrlBuilder.makeQueryStringFromSpec(json);

                String url = "";

                String model = json.optString("model");
                // SST requests go to /GS with a query built from a copy that has model removed.
                // Every other offshore model uses /grib/custom with the full spec.
                if ("SST".equals(model)) {
                    JSONObject jsonCopy = JsonUtils.copyJsonObject(json.getJson());

                    jsonCopy.remove("model");
                    query = UrlBuilder.makeQueryString(jsonCopy);

                    url = "/GS?"+query;
                }
                else {
                    url = "/grib/custom?"+query;
                }

                json.put("url", url);
            }
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG1+"problem: ", e);
        }
    }

    @Override
    public void writeData(JSONObject data, byte[] response, long requestTimestamp) {

    }

    /**
     * Saves the response under the item's filename for any of the three types and records the path
     * as savepath, which openGrib later reads; for other types savepath is null. result.saved is
     * true only when a non-empty path came back, and an exception sets errorMessage instead.
     */
    @Override
    public ProcessResult processResponse(JsonWrapper json, byte[] response, long requestTimestamp) {
        final String TAG1 = TAG+".handleDownloadResult -- ";
        ProcessResult result = new ProcessResult(null, false, false);

        String savePath = null;

        try {
            final String type = DownloadItemJson.getType(json);
            final String fileName = json.optString("filename");

            if (DTGRIB.isHighResolutionType(type)) {
                savePath = saveFile(response, requestTimestamp, fileName);
            }
            else if (isCurrentsType(type)) {
                savePath = saveFile(response, requestTimestamp, fileName);
            }
            else if (DTGRIB.isOffshoreType(type))  {
                savePath = saveFile(response, requestTimestamp, fileName);
                // A finished offshore download replaces OffshoreGribBounds with this item's
                // whole-degree box, whether or not saving succeeded, so the next
                // getOrMakeOffshoreBounds returns it.
                final JSONObject bounds = toBounds(json.getJson());
                DataManager.addData("OffshoreGribBounds", bounds, 0L, RequestSource.NATIVE, "downloaded");
            }

            json.put("savepath", savePath);

            boolean isSaved = !TextUtils.isEmpty(savePath);
            result.saved = isSaved;
        } catch (Exception e) {
            result.errorMessage = "problem processing response";
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG1+"problem: ", e);
        }

        return result;
    }
}
