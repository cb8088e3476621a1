package com.evledor.offshore.pref.mgr;

import android.content.res.AssetManager;
import android.util.Log;

import app.constants.AppConstants;
import app.files.FileUtils;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DataException;
import com.evledor.mobile.android.util.DateUtils;
import com.evledor.mobile.android.util.JsonUtils;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.dwnld.DownloadOwner;
import com.evledor.offshore.email.ImportAttachmentData;
import com.evledor.offshore.ported.DepartureModelSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.json.JSONArray;
import org.json.JSONObject;

public class OffshoreDataManager extends DataManager {
   private static final String TAG = "OSDataMgr";
   private static final int DM_POP_LOG_LEVEL = Log.INFO;

   /**
    * Initialise internal data. Loads the bundled asset data, removes obsolete data,
    * migrates older settings and data to the current form, and then sets up the
    * departure model settings.
    */
   public void initialiseSettingsAndData(Object context) {

      // Creates the settings singleton before the steps below use SettingsManager's static calls.
      OffshoreSettingsManager.getInstance();
      // initialize saved settings
      try {
         // Each stage has its own try block, so a failure in one stage does not skip the later
         // stages. Within a stage, an exception skips the remaining calls; a failure here also
         // skips removeObsoleteData.
         populateDataManager();
         addSampleGribData();

         noOpInit();

         OffshoreDataManager.removeObsoleteData();
      }
      catch( Exception e ) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
               "OSDataMgr.initialiseSettingsAndData -- problem adding initial data: ", e);
      }

      try {
         migrateHiresData();

         migrateGribModelsToArray();

         migrateSavedRoutesToSavedCourses();
      }
      catch( Exception e ) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
               "OSDataMgr.initialiseSettingsAndData -- problem migrating data: ", e);
      }

      try {
         setupDepartureModelSettings();
      } catch( Exception e ) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
               "OSDataMgr.initialiseSettingsAndData -- problem with departure model setup: ", e);
      }
   }

   private static void setupDepartureModelSettings() {

      DepartureModelSettings departureModelSettings = DepartureModelSettings.getInstance();
      if( departureModelSettings != null ) {
         // initialize departure models object with default departure models
         departureModelSettings.setDefaultDepartureModels();

         // save the departure model settings
         DepartureModelSettings.init();

         //   make sure Feature_DepartureModelsEnabled = true
         OffshoreSettingsManager.saveSetting("Feature_DepartureModelsEnabled", Boolean.TRUE);

         //   if selected Routing_ForecastModelType = departure_models then force selected model to be evledor
         String sel_ForecastModel = SettingsManager.getSettingAsStringWithConversion("Routing_ForecastModelType");
         // A saved forecast model type of "departure_models" is reset to "evledor" on every
         // run of this setup.
         if( "departure_models".equals(sel_ForecastModel) ) {
            OffshoreSettingsManager.saveSetting("Routing_ForecastModelType", "evledor");
         }
      } else { // departureModelSettings == null bad error log it
         CLogger.logAtPriority(TAG, Log.ERROR, "OSDataMgr.setupDepartureModelSettings --  -- DepartureModelSettings was null!");
      }
   }

   /**
    * One-time migration to the high-resolution ocean data layer: re-opens the gribs and marks the migration as done.
    */
   public static void migrateHiresData() {

      boolean doReset = false;
      try {
         // An unreadable flag counts as not migrated, so the migration runs.
         doReset = SettingsManager.getSettingAsBoolean("App_MigratedToHighResolutionOceanDataLayer");
      } catch( final Exception e ) {
         // treat as not yet migrated
      }

      if( !doReset ) {
         final int res = DownloadOwner.openGribsFromIndex();
         if( res < 0 ) {
            CLogger.logAtPriority(TAG, Log.ERROR, "OSDataMgr.migrateHiresData -- "+"unable to open gribs");
         }

         // The flag is set even when opening the gribs failed, so this migration is attempted only
         // once.
         OffshoreSettingsManager.saveSetting("App_MigratedToHighResolutionOceanDataLayer", Boolean.TRUE);
      }
   }


   /**
    * Replace old SavedRoutes data with new SavedCourses data
    */
   private static void migrateSavedRoutesToSavedCourses() {
      try {
         final OffshoreDataManager dm = OffshoreDataManager.getInstance2();
         final JSONArray savedRoutes = (JSONArray) dm.getObjectForKey("SavedRoutes");
         // The copy happens only when "SavedCourses" is absent, so existing courses are never
         // overwritten. The array is passed as a string and re-parsed by
         // setObjectForKeyWithTimestamp. A "SavedRoutes" value that is not an array fails the cast
         // and is logged, leaving both keys untouched.
         if( savedRoutes != null && dm.getObjectForKey("SavedCourses") == null ) {
            dm.setObjectForKey("SavedCourses", savedRoutes.toString());
            dm.removeKey2("SavedRoutes");
         }
      } catch( Exception e ) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "OSDataMgr.migrateSavedRoutesToSavedCourses -- problem: ", e);
      }
   }

   public static void clearAISData() {
      try {
         removeDataForKey("AISData");
      } catch( Exception e ) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "OSDataMgr.clearAISData -- problem clearing AIS Data: ", e);
      }
   }

   public static void clearAllTrackingData() {
      try {
         clearTrackData();
      } catch( Exception e ) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "clearAllTrackingData -- problem clearing Tracking data", e);
      }
   }

   public static void clearForecastData() {
      final JSONArray forecastKeys = getDataKeysWithPrefix(AppConstants.uploadPrefix);
      removeDataForKeys(forecastKeys);
      FileUtils.clearUploadsDir();
   }

   public static void clearTrackData() {
      try {
         // Includes the upload-prefixed keys that clearForecastData also removes, but leaves the
         // uploads directory in place.
         final JSONArray forecastKeys = getDataKeysWithPrefix(AppConstants.uploadPrefix);
         final JSONArray errorKeys = getDataKeysWithPrefix(AppConstants.downloadPrefix);
         final JSONArray trackingErrorKeys = getDataKeysWithPrefix(AppConstants.trackPrefix);

         // remove tracking registration data as well...
         final JSONArray regKeys = new JSONArray().put(AppConstants.registrationLabel);

         // Keys unknown to DataManager are skipped by removeDataForKeys.
         removeDataForKeys(JsonUtils.concatArrays(forecastKeys, errorKeys, trackingErrorKeys, regKeys));
      } catch( Exception e ) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
               "clearTrackData -- problem clearing GPS Tracking (Blog) data #2", e);
      }
   }

   public static void removeDataForKeysWithPrefix(String prefix) {
      if( prefix == null ) {
         CLogger.logAtPriority(TAG, Log.WARN, "removeDataForKeysWithPrefix -- got a null prefix. Ignoring!");
         return;
      }

      final ArrayList<String> list = getKeysWithPrefix(prefix);
      // A null or empty key list means nothing is removed.
      final int size = list == null ? 0 : list.size();
      if( 0 == size ) {
         return;
      }

      for( String key : list ) {
         removeDataForKey(key);
      }
   }

   public static void removeDataForKey(String key) {
      if( key == null ) {
         CLogger.logAtPriority(TAG, Log.WARN, "removeDataForKey -- got a null key. Ignoring!");
         return;
      }

      DataManager.addDataNative(key, null, 0L); // delete via null value
   }

   // remove all these keys, returns true if any were removed.
   public static boolean removeDataForKeys(JSONArray keyArray) {
      // A null or empty array returns false without touching any data.
      final int size = keyArray == null ? 0 : keyArray.length();
      if( 0 == size ) {
         return false;
      }

      boolean removedSome = false;
      for( int i = 0; i < size; i++ ) {
         String key = keyArray.optString(i, null);
         if( key == null ) {
            continue; // bad key
         }

         // Unknown keys are skipped and do not count toward the result.
         if( !DataManager.isKnownKey(key) ) {
            continue; // we don't have that key
         }

         OffshoreDataManager.removeDataForKey(key);
         removedSome = true;
      }

      return removedSome;
   }

   /**
    * Accepts names made of word characters and hyphens with an optional ".json" ending, e.g.
    * "_grib-index.json" or "grib". A name with any other dot, such as "a.b.json", is skipped.
    */
   private static final String REGEX_DM_JSON_EXTN = "^(([\\w-]+))([.]json)?$";
   private static final String DM_SAMPLEDATA = "sampledata";
   private static final String DM_DATA = "data";
   private static final String ASSETS_BASE = "assets/";
   private static final String TIMESTAMP_SEPARATOR = "#";
   private static final String FILEINFO_SEPARATOR = "#";

   /**
    * Populates the data manager from the bundled assets.
    */
   public static void populateDataManager() {
      populateFromAssets();
   }

   /**
    * Populates the data manager with data from the assets, if those files are new or updated.
    */
   private static void populateFromAssets() {

      // process all files in data directory
      final AssetManager am = OffshoreApp.getContext().getResources().getAssets();
      final ArrayList<String> fileList = new ArrayList<>();

      // get list of data in assets to process
      collectAssetInfo(REGEX_DM_JSON_EXTN, true, DM_DATA, am, fileList); // true = strip extension from local name

      String assetPath;
      String localFilename; // including _ prefix (if any)
      String localPath;
      String dataKey;
      long timestamp;
      String timestampStr;
      final int fileCount = fileList.size();
      for( int i = 0; i < fileCount; i++ ) {
         try {
            // get file info for this file
            final String fileInfo = fileList.get(i);
            if( fileInfo == null ) {
               continue;
            }

            // validate that we got a good file info string
            final String[] parts = fileInfo.split(FILEINFO_SEPARATOR);
            if( parts == null || 5 != parts.length ) {
               CLogger.logAtPriority(TAG, Log.ERROR, "populateDM -- ***** FAILED to get expected file info for result["+i+"]. Skipping!");
               continue;
            }

            // get the info
            // note: asset path relative to assets folder.
            // local path is the actual path in the local data folder
            // dataKey is how to store it in the DataMgr -- same as file name, but no ext or prefix...
            assetPath = parts[0]; // path to asset including ".json"
            localPath = parts[1]; // path to the local file
            localFilename = parts[2]; // filename as in assets, may be prepended with "_"
            // For example, asset "data/_charts.json" gives the local filename "_charts.json" and
            // the data key "charts".
            dataKey = parts[3]; // data key (no ext, or _ prefix)
            timestampStr = parts[4]; // timestamp for the asset.

            CLogger.logAtPriority(TAG, DM_POP_LOG_LEVEL, "populateDM -- processing assetPath: "+assetPath);

            // A leading "_" marks an optional asset. It is loaded once, then kept even when the
            // bundled copy changes.
            final boolean optional = localFilename.startsWith("_");
            final boolean fileExistsInDM = fileExists(dataKey);

            // convert to long
            timestamp = 0L;
            try {
               timestamp = Long.parseLong(timestampStr);
            } catch(Exception e) {
               // The 0 fallback is also the value stored after a successful load.
               CLogger.logAtPriority(TAG, Log.ERROR, "populateDM -- failed to convert timestamp into a long. Using '0'");
               timestamp = 0L;
            }

            boolean doAdd = true;
            // A stored timestamp of 0 means the item is absent, so it is always loaded. An
            // existing "_"-prefixed item is never replaced. Any other item reloads whenever the
            // asset timestamp differs from the stored one, whether newer or older.
            final long ts = getFileTimestamp(dataKey, "populateDM -- ");
            if( 0L == ts ) {
               // no timestamp; definitely need to add the file
               CLogger.logAtPriority(TAG, DM_POP_LOG_LEVEL, "populateDM -- DM does NOT have data for ("+assetPath+"); adding item, then updating timestamp...");
               doAdd = true;
            } else {
               // A stored timestamp without a file is only logged; the decision below still
               // follows the timestamps.
               if( !fileExistsInDM ) {
                  CLogger.logAtPriority(TAG, Log.ERROR, "populateDM -- problem with file ("+assetPath+") -- apparent have a DM has a TS, but fileExists says no!");
               }
               if( optional ) {
                  // exists and is optional... should not replace
                  CLogger.logAtPriority(TAG, DM_POP_LOG_LEVEL, "populateDM -- Optional item already exists (" + assetPath + "); Skipping...");
                  doAdd = false;
               } else if( timestamp != ts ) {
                  // exists but not optional and have a new timestamp
                  CLogger.logAtPriority(TAG, DM_POP_LOG_LEVEL, "populateDM -- updating item/timestamp (" + assetPath + ")");
                  doAdd = true;
               } else {
                  // already got this timestamp...
                  CLogger.logAtPriority(TAG, DM_POP_LOG_LEVEL, "populateDM -- item is unchanged (" + assetPath + ")");
                  doAdd = false;
               }
            }

            if( doAdd ) {
               final boolean okAdd = loadJSONData(assetPath, dataKey);

               // The timestamp is stored only after a successful load, so a failed load keeps the
               // old value and is retried on the next run.
               if( okAdd )
                  setFileTimestamp(dataKey, timestamp);
            }
         } catch( Exception e ) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "populateDM -- problem processing asset item, index: "+i, e);
         }
      }
   }

   protected static boolean fileExists( String pathname ){
      return fileExistsInDir( null, pathname );
   }

   /**
    * Checks to see if the given file exists in the cache or the filesystem.
    * @param path path to the directory containing the filename; must be null or a valid existing directory.
    * @param filename file to check existence of, without any path prefix.
    * @return true if file exists, otherwise false.
    */
   protected static boolean fileExistsInDir(final String path, final String filename) {

      // check cache first, as it's quicker than the filesystem
      final String realFilename = path == null || path.length() == 0 ? filename : path + File.separator + filename;
      // The cache is looked up by the bare filename, while the filesystem check uses the joined
      // path.
      return DataManager.fromCache( filename ) != null ||
            DataManager.readFile( realFilename ) != null;
   }


   /**
    * Collect the asset info for files in the given assets directory.
    * Info includes asset path, local path, asset filename, local filename and last modified timestamp.
    * @param pattern - matching any files that fit this pattern. Files that match this pattern must be prefixed with "_" if optional.
    * @param stripExt - if true, strips the extension off each file after getting the path.
    * @param path is the path relative to the asset root of the current directory to process.
    * @param am is the asset manager from the activity for accessing assets and timestamps.
    * @param fileList is the list to add all the assets to. Appends to the given array.
    */
   private static void collectAssetInfo(final String pattern, final boolean stripExt, final String path, final AssetManager am, final ArrayList<String> fileList) {


      // get the list of files in the current asset path and quit when there none
      String files[] = null;
      try {
         files = am.list(path);
      } catch(Exception e) {
         CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "getAssetInfo -- "+"problem list assets", e);
      }
      if( files == null || files.length == 0 ) {
         return;
      }

      // get local data folder
      final File dataDir = DataManager.getDataManagerRoot();
      // Without a data directory no destination path can be built, so nothing is collected and
      // population does nothing.
      if( dataDir == null || !dataDir.exists() ) {
         // unable to compute .json destination path, abort
         return;
      }

      // read the files information in to the lines array
      JSONObject timestamps = readAssetTimestamps(path, am);

      // iterate over any files/directories in given path
      File file;
      boolean isDir;
      boolean isFile;
      String filenameNoPrefix;
      String destPath;
      String assetPath;
      InputStream is;
      long lastModified;

      for( final String filename : files ) {
         file = new File(path, filename); // makes relative path
         assetPath = file.getPath(); // relative to the assets root

         isDir = true;
         isFile = false;
         try {
            // an entry that can't be opened is treated as a directory
            is = am.open(file.getPath());
            isDir = is == null;
            isFile = !isDir;
            if( is != null ) {
               try {
                  is.close();
               } catch(IOException e) {
                  // ignore; the entry was opened, so it is a file
               }
            }
         } catch(IOException e) {
            isDir = true;
            isFile = false;
         }

         // if a directory, recurse to gather file info at the sub-path, then carry on with the current folder
         if( isDir ) {
            collectAssetInfo( pattern, stripExt, file.getPath(), am, fileList );
            continue;
         }

         // if matches the pattern, process the file
         if( file == null || isDir || !isFile ) {
            // not a file
            continue;
         } else if( !filename.matches(pattern) ) {
            // file didn't fit the pattern
            CLogger.logAtPriority( TAG, Log.INFO, "getAssetInfo -- skipping file; pattern mis-match for filename: "+filename);
            continue; // skip this file.
         }

         // compute the name sans the _ prefix, or .ext if any
         filenameNoPrefix = filename;
         filenameNoPrefix = filenameNoPrefix.startsWith("_") ? filenameNoPrefix.substring(1) : filenameNoPrefix;
         filenameNoPrefix = stripExt ? FileUtils.stripExtension(filenameNoPrefix) : filenameNoPrefix;
         destPath = new File(dataDir, filenameNoPrefix).getAbsolutePath();
         // Timestamps are keyed by "assets/" plus the asset path, e.g. "assets/data/x.json". An
         // asset missing from lastModified.txt gets 0, which is also what populateFromAssets uses
         // for an unparseable value.
         lastModified = timestamps != null ? timestamps.optLong(ASSETS_BASE +assetPath, 0) : 0;

         // Fields are asset path, destination path, asset filename, data key and timestamp, joined
         // by "#". populateFromAssets splits on the same separator and requires exactly five
         // parts, so a "#" inside the data directory path causes every entry to be skipped.
         final String fileInfo = String.format( Locale.US, "%s%s%s%s%s%s%s%s%d",
                 file, FILEINFO_SEPARATOR,
                 destPath, FILEINFO_SEPARATOR,
                 filename, FILEINFO_SEPARATOR, // local file, with optional prefix
                 filenameNoPrefix, FILEINFO_SEPARATOR, // local file, without prefix or ext
                 lastModified );

         fileList.add(fileInfo);
      } // for (n files in list)
   }

   /**
    * Read the asset timestamps.
    * @param path the asset path to extract the timestamp from.
    * @param am is the asset manager to get the timestamp and folder contents from.
    * @return the timestamps object keyed by asset path.
    */
   private static JSONObject readAssetTimestamps(final String path, final AssetManager am) {

      // file location to process: relative to assets folder and includes trailing "/" to ensure complete match of files at that folder location
      String processingFolderPath = ASSETS_BASE + (path == null ? "" : path);
      if( !processingFolderPath.endsWith("/") ) {
         processingFolderPath = processingFolderPath + "/";
      }

      // read the files information into the timestamps map
      BufferedReader reader = null;
      String line = null;
      final JSONObject timestamps = new JSONObject();
      try {
         reader = new BufferedReader(new InputStreamReader( am.open("lastModified.txt") ));
         while( (line = reader.readLine()) != null ) {
            // if line matches directory we are processing
            if( line.startsWith(processingFolderPath) ) {
               // split at the # for filename and timestamp
               final String parts[] = line.split(TIMESTAMP_SEPARATOR);
               // A line with an extra "#" splits into more than two parts and is dropped. The
               // value is kept as a string and optLong parses it when read.
               if( 2 != parts.length ) {
                  // invalid data, skip
                  continue;
               }

               timestamps.put(parts[0], parts[1]);
            }

            line = null; // clear line to do it again
         }
      } catch(Exception e) {
         CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "getAssetsTimestamp -- "+"problem reading 'timestamps'", e);
      } finally {
         if( reader != null ) {
            try {
               reader.close();
            } catch(IOException e) {
               CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "getAssetsTimestamp -- "+"problem closing 'timestamps'", e);
            }
         }
      }

      return timestamps;
   }

   /**
    * Clear any non-configuration related user data, such as tracks.
    */
   public static void clearUserData() {

      clearTrackData();

      // remove the base user data
      DataManager.clearUserData();
   }

   public static int countTrackEntries() {
      // Counts only download-prefixed keys of the blog post error type.
      final JSONArray trackKeys = getDataKeysWithPrefix(AppConstants.downloadPrefix + AppConstants.blogPostErrorType);
      return trackKeys == null ? 0 : trackKeys.length();
   }

   public static int countForecastEntries() {
      final JSONArray forecastKeys = getDataKeysWithPrefix(AppConstants.uploadPrefix);
      return forecastKeys == null ? 0 : forecastKeys.length();
   }

   /**
    * Resets the downloader's grib info.
    */
   public static void resetDownloader() {
      DownloadOwner.refreshSampleGribInfo();
   }

   /**
    * Import sample data files on first run if not already imported
    */
   public static void addSampleGribData() {

      boolean removed = false;
      OffshoreSettingsManager.getInstance();
      try {
         // An unreadable "removed" flag counts as not removed.
         removed = SettingsManager.getSettingAsBoolean("Internal_SampleGribsRemoved");
      } catch( final Exception e ) {
         CLogger.logAtPriority(TAG, Log.WARN, "addSampleGRIBData -- "+"unable to read from key: "+"Internal_SampleGribsRemoved");
         removed = false;
      }

      // The "removed" flag takes precedence over the "imported" flag.
      if( removed ) {
         return;
      }

      boolean doImport = true;
      try {
         // An unreadable "imported" flag leaves doImport true, so the import is attempted.
         doImport = !SettingsManager.getSettingAsBoolean("Internal_SampleGribsImported");
      } catch( final Exception e ) {
         CLogger.logAtPriority(TAG, Log.WARN, "addSampleGRIBData -- "+"unable to read from key: "+"Internal_SampleGribsImported");
      }

      if( doImport ) {
         CLogger.unconditionalInfo(TAG, "addSampleGRIBData -- "+"attempting to import sample gribs.");
         ImportAttachmentData.importSampleGribs();
      }
      else {
         CLogger.unconditionalInfo(TAG, "addSampleGRIBData -- "+"sample gribs already imported.");
      }
   }

   /**
    * Placeholder initialisation step; does nothing.
    */
   public static void noOpInit() {}

   private OffshoreDataManager() {
      // Runs once, on the first call to getInstance2.
      DataManager.getInstance().startup();
   }

   /**
    * Holder idiom: the instance is created lazily and thread-safely by class initialisation when
    * getInstance2 first touches this class.
    */
   private static class SingletonHolder {
      private static final OffshoreDataManager INSTANCE = new OffshoreDataManager();
   }

   /**
    * return a singleton instance of this class
    *
    * @return the static/singleton instance of this class
    */
   public static OffshoreDataManager getInstance2() {
      return OffshoreDataManager.SingletonHolder.INSTANCE;
   }

   public Object getObjectForKey(String keyPath) {
      final Object val = DataManager.getDataValue(keyPath);
      if( val == null ) {
         return null;
      }
      if( val instanceof Boolean ) {
         // Callers cannot tell a stored Boolean from a missing key.
         return null; // Boolean values are not returned as objects
      }

      return val;
   }

   /*
    * removes the value for the key
    */
   public void removeKey2(String keyPath) {
      removeDataForKey(keyPath);
   }

   public void setObjectForKey(String keyPath, Object anObject) {
      setObjectForKeyWithTimestamp(keyPath, anObject, 0L);
   }

   public void setTimestampForKey(String keyPath, long timestamp) {
      // 0 is the "no timestamp" value (populateFromAssets treats a stored 0 as absent), so writing
      // it is refused.
      if( 0L == timestamp ) {
         CLogger.logAtPriority(TAG, Log.ERROR, "OSDataMgr.setTimestampForKey -- ignoring attempt to write TS of 0 for key: "+keyPath);
         return;
      }
      if( DataManager.isKnownKey(keyPath) ) {
         DataManager.setFileTimestamp(keyPath, timestamp);
      }
      else {
         CLogger.logAtPriority(TAG, Log.INFO, "OSDataMgr.setTimestampForKey -- not updating TS as don't have that key: "+keyPath);
      }
   }

   public long getTimestampForKey(String keyPath) {
      return DataManager.getTimestamp(keyPath);
   }

   /**
    * Return the timestamp entries, in ascending order, for the keys matching the given filter.
    *
    * @param filter the keys to match
    * @return an object of key/value timestamp pairs; an empty object when there are none.
    */
   public static JSONObject getObjectFromArray(JSONArray filter) {
      JSONObject filteredTimes = null;
      try {
         final boolean ascending = true;
         filteredTimes = DataManager.getTimestampsAsJSONFiltered( filter, ascending );
      } finally {
         // This runs in finally, but an exception from the lookup still propagates. The empty
         // object is substituted only when the lookup returns null.
         filteredTimes = filteredTimes != null ? filteredTimes : new JSONObject();
      }

      return filteredTimes;
   }

   // See if the data for the given key is older than numDays
   // If key does not exist false is returned
   // If data is valid but NOT older than numDays return false
   // Otherwise the data is removed and true is returned
   public static boolean deleteIfOlderThanDays(String key, int numDays) {

      if( key == null ) {
         CLogger.logAtPriority(TAG, Log.WARN, "deleteIfOlderThanDays -- "+"key was null. Ignoring.");
         return false;
      }

      if( !DataManager.isKnownKey(key) ) {
         return false;
      }

      int numDaysOld = 0;
      try {
         LocalDate dateDaysAgo = DateUtils.nowUTC().minus( Period.days( numDays ) ).toLocalDate();

         long timestamp = OffshoreDataManager.getInstance2().getTimestampForKey(key) * 1000L; // stored in seconds

         // Counts days from the stored UTC date to (today minus numDays). With numDays 14, data
         // stored 20 days ago gives 6 and is removed; data stored exactly 14 days ago gives 0 and
         // is kept.
         numDaysOld = Days.daysBetween( new LocalDate( timestamp, DateTimeZone.UTC ), dateDaysAgo ).getDays();
      } catch( Exception e ) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "deleteIfOlderThanDays -- "+"problem: ", e);
         return false;
      }
      if( numDaysOld > 0 ) {
         removeDataForKey(key);
         return true;
      }
      else {
         return false;
      }
   }

   public static void removeObsoleteData() {
      final String removeKeys[] = new String[] { "WeatherRoutingResult", "TripPlanningResult", "DestinationForecastResult" };
      // Only data more than 14 whole UTC days old is removed.
      final int numDays = 14; // remove data older than 14 days

      for(String key : removeKeys) {
         if( deleteIfOlderThanDays(key, numDays) ) {
            CLogger.logAtPriority(TAG, Log.INFO, "removeObsoleteData -- removed key: "+key);
         }
      }
   }

   /**
    * Saves the given object w/ the given timestamp. Note that the object MUST
    * be instance of one of the supported types -- JSONObject, JSONArray, or a String containing
    * a valid JSON data.
    *
    * @return true if added OK
    */
   public boolean setObjectForKeyWithTimestamp(String keyPath, Object anObject, long timeStamp) {

      // A null object counts as valid and is passed to addData as null. A String is kept only if
      // it parses as JSON. Any other type, or an unparseable string, returns false without
      // writing.
      boolean isJSON = anObject == null;
      Object obj = null;

      try {
         if( !isJSON ) {
            obj = anObject;
            isJSON = obj instanceof JSONObject || obj instanceof JSONArray;
            if( !isJSON ) {
               if( obj instanceof String ) {
                  obj = JsonUtils.convertToType(obj.toString(), false);
                  isJSON = obj != null;
               }
            }
         }

         if( isJSON ) {
            DataManager.addData(keyPath, obj, timeStamp, RequestSource.NATIVE, null);  // may be null.
         }
      } catch( final Exception e ) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "OSDataMgr.setObjectForKeyWithTimestamp -- problem: ", e);
         return false;
      }

      return isJSON;
   }

   @Override
   public void startup() {

      // Fast path on the volatile flag without taking the lock. started is static, so it is shared
      // by every instance.
      if( started ) {
         return;
      }

      CLogger.logAtPriority( TAG, Log.VERBOSE, "ODM.startup -- "+"starting...");
      synchronized( lock ) {
         try {
            started = false;
            // Resolving the singleton runs the private constructor on first use, which starts the
            // base DataManager.
            final OffshoreDataManager manager = getInstance2();
            if( null == manager ) {
               throw new DataException("ODM.startup -- "+"getSingleton returned null!");
            }
            started = true;
            CLogger.logAtPriority( TAG, Log.VERBOSE, "ODM.startup -- "+"Done!");
         } catch(Exception e) {
            CLogger.unconditionalInfoWithThrowable( TAG, "ODM.startup -- "+"Fatal problem creating DataManager", e);
         }
      }
   }

   @Override
   public void shutdown() {
      synchronized(lock) {
         started = false;

         // Also shuts down the base DataManager instance.
         DataManager.getInstance().shutdown();
      }
      CLogger.logAtPriority( TAG, Log.VERBOSE, "ODM.shutdown -- "+"Done");
   }

   @Override
   public String getName() {
      return OffshoreDataManager.class.getSimpleName();
   }

   private static volatile boolean started;
   private static final Object lock = new Object();

   // Reads the older download model settings into the list of models, removing the old keys.
   // Default is the list for the Grib Provider.
   private static ArrayList<String> migrateGlobalsModelsToArray() {
      ArrayList<String> availableModels = DownloadOwner.getGribModels();

      OffshoreSettingsManager.getInstance();
      final boolean hasModelEx = SettingsManager.hasSetting("Download_OffshoreModelEx");
      final Integer defaultResolution = 0;
      // Migration for old Ex Key -- just get rid of it now.
      if( hasModelEx ) { // old..
         final String M = SettingsManager.getSettingAsStringWithConversion("Download_OffshoreModelEx");
         if( "ECMWF9".equals(M) ) {
            SettingsManager.addSettingNative("Download_OffshoreModel", "ECMWF", "OSDataMgr.migrateGlobalsModelsToArray -- ");
            SettingsManager.addSettingNative("Download_OffshoreResolution", defaultResolution, "OSDataMgr.migrateGlobalsModelsToArray -- ");
         }
         SettingsManager.removeSetting("Download_OffshoreModelEx", "OSDataMgr.migrateGlobalsModelsToArray -- ", RequestSource.NATIVE, null);
      }

      // take the saved models, if any, then remove the old key
      if( SettingsManager.hasSetting("Download_OffshoreModel") ) {
         final String modelsStr = SettingsManager.getSettingAsStringWithConversion("Download_OffshoreModel");
         if( null != modelsStr ) {
            // A saved value such as "ECMWF,GFS" replaces the provider's default list.
            availableModels = StringUtils.toNonEmptyList(modelsStr.split(","));
         }
         SettingsManager.removeSetting("Download_OffshoreModel", "OSDataMgr.migrateGlobalsModelsToArray -- ", RequestSource.NATIVE, null);
      }

      // Migration for Old Res -- a resolution of 10 is reset to the default.
      if( SettingsManager.hasSetting("Download_OffshoreResolution") ) {
         final long oldRes = SettingsManager.getSettingAsLongWithConversion("Download_OffshoreResolution");
         // Only a resolution of exactly 10 is reset to 0; other values are kept.
         if( 10L == oldRes ) {
            SettingsManager.addSettingNative("Download_OffshoreResolution", defaultResolution, "OSDataMgr.migrateGlobalsModelsToArray -- ");
         }
      }

      // remove any proxy resolution key.
      SettingsManager.removeSetting("Download_OffshoreResolutionProxy", "OSDataMgr.migrateGlobalsModelsToArray -- ", RequestSource.NATIVE, null);

      return availableModels;
   }

   // Convert the old GribModels settings to one setting per configured model.
   // Each configured model's setting defaults to enabled if it is in the list of models.
   private static void migrateGribModelsToArray() {
      final RequestSource fromUI = RequestSource.NATIVE;

      final ArrayList<String> availableModels = migrateGlobalsModelsToArray();

      String configKey = "GribConfiguration";
      ArrayList<String> configuredModels;
      try {
         final JSONObject gribPrefs = DataManager.getDataAsJSONObject("GribConfiguration");
         // configKey is switched before the array lookup so the error log names the step that
         // failed.
         configKey = "GRIB_MODELS";
         final JSONArray models = gribPrefs.getJSONArray(configKey);
         configuredModels = JsonUtils.toStringList(models);
      }
      catch( Exception e ) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "OSDataMgr.migrateGribModelsToArray -- unable to extract info from 'GribConfiguration' ; key: "+configKey+". EXITNG... ", e);
         return;
      }

      final ArrayList<String> selectedModels = new ArrayList<>();
      int numModels = 0;

      for( String configuredModel : configuredModels ) {
         boolean ov = availableModels.contains( configuredModel );
         String notUsedModelKey = "Download_OffshoreModel"+configuredModel;
         // Each configured model gets its own boolean flag, defaulting to whether it appears in
         // the migrated model list. selectedModels is used only for logging.
         OffshoreSettingsManager.setDefaultBoolean(notUsedModelKey, ov, "OSDataMgr.migrateGribModelsToArray", fromUI, null);
         if( SettingsManager.getSettingAsBooleanWithConversion(notUsedModelKey) ) {
            selectedModels.add(configuredModel);
            numModels++;
         }
      }

      if( 0 == numModels ) {
         CLogger.logAtPriority(TAG, Log.ERROR, "OSDataMgr.migrateGribModelsToArray -- Gribs: no selected 'forecast models'.");
      }
      else {
         CLogger.logAtPriority(TAG, Log.VERBOSE, "OSDataMgr.migrateGribModelsToArray -- Gribs: "+numModels+" selected 'forecast models': "+selectedModels);
      }
   }
}
