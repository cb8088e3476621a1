/*
 * Stores data by key as one file per key in a data folder, with a character-sized LRU cache in
 * front of the files, and passes changes on to observers and to the webview fragment. addData
 * hands content to writeFile, which updates the cache first, skips the disk when the content is
 * unchanged, and otherwise writes a '~' temp file that is then renamed over the key's file.
 * Timestamps are seconds, kept as the file's lastModified time and mirrored in the cache under
 * '.'+key. Changed keys, joined with a '^' notifier, feed changedKeys for webview injection and
 * modifiedKeys for observers. The constructor scans the disk, startup builds the cache and enables
 * injection, and shutdown tears these down.
 */
package com.evledor.offshore.pref.mgr;

import android.util.LruCache;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DataException;
import com.evledor.mobile.android.util.JsonUtils;
import com.evledor.mobile.android.web.PWGWebViewFragment;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.ported.OffshorePaths;
import com.evledor.offshore.ported.WebController;
import com.evledor.offshore.utils.Observer;
import com.evledor.offshore.utils.SourceType;
import com.evledor.task.AsyncTaskBase;
import com.evledor.util.WebViewHelper;

import app.files.FileUtils;
import app.files.Subject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DataManager (DM)
 * <p>
 * Holds the data shared between the web page and native code. Each key is
 * stored in its own file, with an in-memory cache in front of the files.
 */
@SuppressWarnings("WeakerAccess")
public class DataManager implements Subject, Observer {
   private static final boolean DISPLAY_TS_READS = true;        // set 'false' to suppress some data timestamp info
   private static final boolean TEST_WITH_SLEEP = true;
   private static final boolean CONCURRENT_TESTS_ENABLED = false;
   private static final boolean TS_WRITE_CONFIRM_TS_READ  = false;
   private static final boolean TS_READ_CHECK_FILE_EXISTENCE = false;
   private static final boolean TS_READ_CHECK_TIMESTAMP_EXISTENCE = false;
   private static final boolean TS_LOG_NULL_KEYS = true;
   //
   // VERY VERBOSE log options!
   private static final boolean DUMP_ON_INIT       = false;
   private static final boolean DUMP_ON_ADD        = false;

   private static final boolean DUMP_ON_WIPE     = true;
   private static final boolean DUMP_ON_REQUEST  = false;
   /**
    * Set through setVerboseDump and passed to logAllData as includeData: when true, each logged
    * value is cut to TRIM_DISPLAY_AT characters and its backslashes are removed; when false, the
    * whole value is logged.
    */
   private static boolean verboseDump = false;
   /**
    * Refreshed from CLogger by dumpAllDataWithReason each time a dump is requested; logAllData
    * logs nothing while it is false.
    */
   private static boolean nativeLogEnabled = false;
   private static final String TAG = "DataMgr";
   /**
    * File name in the data folder that removeOrphanedFiles and the V3 upgrade skip, so it is
    * neither treated as data nor deleted as a temp or timestamp file.
    */
   private static final String SENTRY_ERROR_REQUESTS = "unsent_requests";

   private static final long mTenDaysInSeconds = 10 * 60 * 60 * 24;   // 10 days in seconds

   /**
    * Joins a plain key and a notifier into a compound key: "Tides" with notifier "map" becomes
    * "Tides^map"; orderCompoundKeysByNotifiers splits it again at the first '^'.
    */
   private static final String NOTIFIER_KEY_SEPARATOR = "^";

   /**
    * Stays 0 until initialize sets V2 and then upgradeToVersion raises it to V3; getFileTimestamp,
    * setFileTimestamp, removeFileAndTimestamp and removeOrphanedFiles all branch on it.
    */
   private static int dataFormatVersion = 0;

   private enum RequestMode {
      DIRECT, THREADED
   }

   private static final int DATA_FORMAT_V1 = 1;      // deprecated
   private static final int DATA_FORMAT_V2 = 2;      // timestamps in their own file: the timestamp file starts with the '.' char
   private static final int DATA_FORMAT_V3 = 3;      // timestamps kept as the data file's 'lastModified' time

   /**
    * Key whose data and timestamp are deleted by cleanupOnStartup on each startup.
    */
   public static final String SILLYTHINGOFNOUSETOANYONE = "SillyThingOfNoUseToAnyone";

   /**
    * A timestamp of 0 means "none": a cached timestamp that parses to 0 is ignored and read again,
    * and hasTimestamp treats 0 as absent.
    */
   public static final long INVALID_TS = 0;

   /**
    * Created on first use by getExecutor and set back to null by shutdownExecutor, so the next
    * THREADED request builds a new one.
    */
   private static ThreadPoolExecutor executor = null;

   private static final int KEEP_ALIVE_TIME = 30;
   private static final int TEST_KEEP_ALIVE_TIME = 0;

   private static final String DATA = "Data";
   private static final String DATAMGR_PATH = DATA;

   /**
    * Prefix of the temp file writeFile fills before renaming it over the key's file; leftover temp
    * files are deleted by the key scan, the orphan cleanup and the V3 upgrade.
    */
   private static final String TMP_FILE_PREFIX = "~";
   /**
    * Names the V2 timestamp file of a key ('.' + key) and, in V3, the cache entry holding that
    * key's timestamp; names starting with it are never counted as keys.
    */
   private static final String TS_FILE_PREFIX  = ".";

   private static final String USERFCSTKEYS   = "UserForecastKeys";

   private static final String URLMAP        = "PageUrlMappings";
   private static final String LOCATIONS     = "Locations";
   private static final String FORECAST_V2KEY_PREFIX = "F-";

   /**
    * In a requestData key list this entry asks for every key with its timestamp instead of a data
    * value; doRequestData answers it from getDataKeysAndTimestamps.
    */
   private static final String GET_DATA_KEYS_KEY  = TS_FILE_PREFIX;   // ".";
   private static final String SET_WRITE_CHECK = "set-check";

   private static final int LAST_FORECAST_V1KEY_VERSION  = 208;
   /**
    * Buffer for BufferedOutputStream in writeFile and setTSFileTimestamp; a value up to this size
    * is written in a single flush.
    */
   private static final int OUTPUT_STREAM_BUFFER_SIZE   = 16384;               // 16K

   /**
    * Number of characters logAllData keeps of each value when includeData is set.
    */
   private static final int TRIM_DISPLAY_AT = 200;

   // Thread factory which runs each task at the requested thread priority
   private static class PriorityThreadFactory implements ThreadFactory {
      private static final String BGTF_TAG = "DMThreadFactory";

      private final int priority;
      private final String prefix;
      /**
       * Static, so names keep rising across executors: after a shutdown and a new executor, the
       * next worker is "DMThread#2" rather than "DMThread#1".
       */
      private static final AtomicInteger threadCounter = new AtomicInteger();

      public PriorityThreadFactory(int priority) {
         this.prefix = "DMThread#";
         this.priority = priority;
      }

      @Override
      public Thread newThread(final Runnable r) {

         // The priority is set from inside the new thread because
         // android.os.Process.setThreadPriority(int) changes the calling thread; calling it in
         // newThread would change the thread asking for the worker instead. A failure is logged
         // and the task still runs.
         Runnable wrapperRunnable = new Runnable() {
            private final String tag = "wrapperRunnable";
            @Override
            public void run() {
               try {
                  android.os.Process.getThreadPriority(0);
                  android.os.Process.setThreadPriority(priority);
                  int newPriority = android.os.Process.getThreadPriority(0);
                  CLogger.logAtPriority(tag, Log.VERBOSE, "newThread -- priority changed; requested: " + priority + " ; got: " + newPriority);
               } catch (Exception e) {
                  CLogger.logAtPriorityWithThrowable(tag, Log.ERROR, "newThread -- failed to set thread priority!", e);
               }

               /* Actually run the intended code block */
               r.run();
            }
         };

         Thread thread = new Thread(wrapperRunnable);
         thread.setName(prefix + threadCounter.incrementAndGet());
         // Only logs the thread name and message; ThreadPoolExecutor replaces a worker that ended
         // through an exception when the next task arrives.
         thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
               CLogger.logAtPriority(BGTF_TAG, Log.ERROR, t.getName() + " encountered an error: " + e.getMessage());
            }
         });

         CLogger.logAtPriority(BGTF_TAG, Log.VERBOSE, "DMThreadFactory.newThread -- created new thread: " + thread.getName());
         return thread;
      }
   }

   /**
    * Guarded by observerLock; addObserver keeps at most one entry per observer name.
    */
   private static final ArrayList<Observer> observers = new ArrayList<>();
   private static final Object observerLock = new Object();

   /**
    * Capacity one: holds the key writeFile is writing between enqueueWrite and
    * removeFromWriteQueue, and readFileCached polls its head to wait for that key; offer fails
    * without blocking when another key holds the slot.
    */
   private static final LinkedBlockingQueue<String> writeQueue = new LinkedBlockingQueue<>(1);   // use the queue enforce serial access

   /**
    * Keys that have a data file, filled from the disk scan and by addData; once the cache exists,
    * readFileCached returns null without touching the disk for keys not listed here.
    */
   private static final CopyOnWriteArrayList<String> knownKeys = new CopyOnWriteArrayList<>();
   /**
    * Compound keys whose content changed, for webview injection; injectChangedDataForWebview reads
    * them and drops unsubscribed ones, and removeKeys drops the rest.
    */
   private static final CopyOnWriteArrayList<String> changedKeys = new CopyOnWriteArrayList<>();

   /**
    * False until startup completes; from then on addKeyIfNew counts each added key in keyAddCount.
    */
   private static boolean keysInitialized = false;

   private static int keyAddCount = 0;

   /**
    * Compound keys changed since observers were last told; guarded by notifyLock and cleared by
    * notifyObservers after every observer has been called.
    */
   private static final CopyOnWriteArrayList<String> modifiedKeys = new CopyOnWriteArrayList<>();

   private static final Object notifyLock = new Object();
   /**
    * While true, addData records modifications but doesn't notify; addDataFromJSONWithTimestamp
    * sets it around its loop and then notifies once.
    */
   private static boolean bulkLoading = false;
   private static boolean rememberModifications = true;

   private static final Object lifecycleLock = new Object();
   /**
    * Set by startup and cleared by shutdown; the constructor runs initialize only while it is
    * false, and startup returns early when it is true.
    */
   private static volatile boolean initialized = false;

   /**
    * Chooses whether requestData runs doRequestData on the calling thread or queues it on the
    * single executor thread.
    */
   private static RequestMode requestMode = RequestMode.DIRECT;

   /**
    * Held by DataDumpTask for the whole dump, so two dumps don't interleave their log lines.
    */
   private static final Object csvDumpLock = new Object();

   /**
    * Null before setupCache and after cleanupCache; it is read and written only in methods
    * synchronized on the class.
    */
   private static StringCache fileCache = null;
   /**
    * Counted in characters, since StringCache sizes an entry by the length of its value;
    * replaceIfChanged refuses any value longer than a quarter of it.
    */
   private static int cacheSize;

   /**
    * Set by getDataManagerRoot and ending in a separator, so getFile can append a key directly:
    * "<managers>/Data/" + "Tides".
    */
   private static String dataRootPath;
   private static final BlockingQueue<Runnable> spareQueue = new LinkedBlockingQueue<>();
   private static final BlockingQueue<Runnable> executorQueue;
   /**
    * Set by startup and cleared by removeAllObservers; addData injects a changed key into the
    * webview at once only while it is true.
    */
   private static boolean injectEnabled;

   private static final String FC_TAG = "FileCache";
   private static final int FC_LOG_LEVEL = Log.VERBOSE;
   private static final boolean FC_DEBUG = false;

   /**
    * Result of the latest writeFile: timestamp is the key's timestamp in seconds after the write,
    * dataChanged is true when the content differed from the cache and a disk write was tried, and
    * written is true when the data was stored, unchanged, or removed.
    */
   static class WriteOutcome {
      long timestamp;
      boolean dataChanged;
      boolean written;

      public WriteOutcome() {
         reset();
      }

      public void reset() {
         timestamp = 0L;
         dataChanged = false;
         written = false;
      }

      public void set (long ts, boolean changed, boolean written) {
         this.timestamp = ts;
         this.dataChanged = changed;
         this.written = written;
      }
   }

   /**
    * One shared instance: writeFile resets it on entry and fills it at the end, and addData reads
    * it right after its writeFile call, so a later writeFile overwrites the result.
    */
   private static final WriteOutcome writeOutcome = new WriteOutcome();

   /**
    * Set by notifyChangeForObservers and cleared by notifyObservers under observerLock; a direct
    * notifyObservers call does nothing unless it is set.
    */
   private static boolean pendingNotify;

   /**
    * addObserver logs the full observer list once the count goes above this number.
    */
   private static final int EXPECTED_OBSERVERS  = 4;  // expected number of observers

   /**
    * listKeyStatus appends one of these to each key: "Tides+" for a known key, "Nope_" for one
    * that isn't known.
    */
   public static final String KEYINFO_PRESENT = "+";
   public static final String KEYINFO_MISSING = "_";

   // must run after the other static fields are set up, as the
   // singleton's constructor initializes the data store
   static {
      DataManager.getInstance();
      // The construction path started just above doesn't use the executor, so this queue can be
      // assigned afterwards.
      executorQueue =  new LinkedBlockingQueue<>();
   }

   // --------------- Singleton -------------
   private static class SingletonHolder {
      /**
       * Built the first time getInstance is called, which the static block does during class
       * initialization, so the constructor runs before executorQueue has been assigned.
       */
      private static final DataManager instance = new DataManager();
   }

   public static DataManager getInstance() {
      return SingletonHolder.instance;
   }


   private synchronized static boolean isCacheSetUp() {
      return fileCache != null;
   }

   /**
    * Runs initialize while startup hasn't yet marked the manager initialized; because the holder
    * builds a single instance, this runs once per class load.
    */
   protected DataManager() {
      if (!initialized) initialize();            // DataManager was NOT started up...
   }

   // Debug-only trace; does nothing in this build
   private static void DEBUG_STMT(String msg) {
   }

   private static void addChangedKey(String key) {
      // Keeps one entry per compound key, so a key changed several times is injected once.
      if(!changedKeys.contains(key)) changedKeys.add(key);
   }

   /**
    * Copies the keys of the cache snapshot, which LruCache orders from least to most recently
    * used; in V3 this includes the '.'-prefixed timestamp entries. An empty list is returned when
    * the cache is not set up.
    */
   public synchronized static ArrayList<String> getCachedKeys() {
      ArrayList<String> keys = new ArrayList<>();

      LruCache<String, String> cache = fileCache;
      if(cache == null) return keys;

      Set<String> set = cache.snapshot().keySet();
      for (String key : set) {
         keys.add(key);
      }
      return keys;
   }

   private synchronized static boolean cacheIsNull() {
      return fileCache == null;
   }

   /**
    * Deletes each regular file in the data folder and drops its name from knownKeys; subfolders
    * are skipped, and names that were never keys, such as '.' or '~' files, only cause a warning
    * from removeKey. removeFile also evicts each name from the cache.
    */
   private static void removeAllFiles() {
      File dataRoot = FileUtils.getFileInFilesDir(dataRootPath);
      if (null != dataRoot && dataRoot.isDirectory()) {
         File[] directoryListing = dataRoot.listFiles();
         if (directoryListing != null) {
            for(File child : directoryListing) {
               String name = child.getName();
               if (!child.isFile()) DEBUG_STMT("removeAllFiles -- skipping as not a file: " + name);
               else if(removeFile(name)) removeKey(name);
            }
         }
      }
   }

   protected static boolean fileExists(String filename) {

      // An empty name would resolve to the data folder itself, so it is rejected before reaching
      // the disk.
      if (0 == filename.length()) {
         CLogger.warn(TAG, "fileExists -- 'filename' should not be empty!");
         return false;
      }

      boolean retVal = false;

      try {
         File file = getFile(filename);
         if (null != file) {
            // isFile is false both for a missing path and for a folder, so only an existing
            // regular file counts.
            retVal = file.isFile();
         }

      } catch (Exception e) {
         // should not happen, but could
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in fileExists", e);
      }

      return retVal;
   }

   /**
    * Deletes the key's file and timestamp and forgets the key; errors are logged, not thrown, so
    * callers go on regardless.
    */
   protected static void removeData(String key) {
      try {
         removeFileAndTimestamp(key);
         removeKey(key);
      } catch (Exception e) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in removeData: ", e);
      }
   }

   private static File getFile(String key) {
       // Resolves through FileUtils.getFileInFilesDir, e.g. key "Tides" gives
       // "<managers>/Data/Tides"; dataRootPath has to be set first.
       return FileUtils.getFileInFilesDir(dataRootPath + key);
   }

   // true if the file for 'key' is a direct child of the data folder
   private static boolean isFileInDataRoot(String key) {
      File dataRoot = FileUtils.getFileInFilesDir(dataRootPath);
      File file = getFile(key);
      if (null == dataRoot || null == file) return false;

      try {
         // Canonical paths resolve ".." and links, so "../x" and "a/b" both end up with a parent
         // other than the data folder and give false; writeFile checks both the key and its temp
         // name this way.
         File parent = file.getCanonicalFile().getParentFile();
         return dataRoot.getCanonicalFile().equals(parent);
      } catch (IOException e) {
         return false;
      }
   }

   /**
    * Deletes the file through FileUtils.deleteRecursively and evicts the same name from the cache
    * even when the delete fails, so the cache never holds data for a file that may be gone;
    * returns the delete result.
    */
   private static boolean removeFile(final String key) {
      boolean success = false;

      try {
         File file = getFile(key);
         success = FileUtils.deleteRecursively(file);

         if(!success) CLogger.logAtPriority(TAG, Log.ERROR, "DataMgr.removeFile -- FAILED to remove file; name: " + key);
         else         CLogger.logAtPriority(TAG, Log.DEBUG, "DataMgr.removeFile -- DID remove file; name: " + key);

         removeFromCache(key);

      } catch (Exception e) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "DataMgr.removeFile -- problem: ", e);
      }

      return success;
   }

   private static void removeChangedKey (String key) {  changedKeys.remove(key); }

   private static void removeFileAndTimestamp(String key) {
      // In V2 the timestamp lives in its own '.' file, which is deleted; in V3 it lives in the
      // file's lastModified and in the cache, so only the cache entry is dropped.
      removeFile(key);
      if(DATA_FORMAT_V2 == dataFormatVersion) removeFile(TS_FILE_PREFIX + key);
      else removeFromCache(TS_FILE_PREFIX + key);
   }

   /**
    * On a null cache it tries to build one and returns null for this call, so the caller sees a
    * miss and falls back to the disk.
    */
   protected synchronized static String fromCache(String key) {
      long start = System.currentTimeMillis();

      if (cacheIsNull()) {
         String msg = "fromCache -- cache is null! Key: " + key;
         setupCache();
         CLogger.logAtPriority(FC_TAG, Log.WARN, msg);
         return null;
      }

      String result = fileCache.get(key);
      logTiming(start,  "fromCache -- READ: " + key, 1, "read-time-from-cache");
      return result;
   }

   private synchronized static void removeFromCache(String key) {
      if (cacheIsNull()) {
         CLogger.logAtPriority(FC_TAG, Log.WARN, "removeFromCache -- cache is null! Key: " + key);
         return;
      }

      try {
         // LruCache.remove returns the previous value, so a non-null result shows the key had been
         // cached.
         String removed = fileCache.remove(key);
         CLogger.logAtPriority(FC_TAG, Log.DEBUG, "removeFromCache -- DELETE: " + key + " -- cached? " + (removed != null));
      } catch (Exception e) {
         CLogger.logAtPriorityWithThrowable(FC_TAG, Log.ERROR, "removeFromCache -- problem: ", e);
      }
   }

   private static Context getContext () {
      Context c = OffshoreApp.getContext();
      if(c == null) CLogger.warn(TAG, "WARNING: getContext -- returned null!");
      return c;
   }

   private static boolean removeFromWriteQueue(String key) {
      // Removes the key wherever it sits in the queue; the log fires when the key was never added,
      // e.g. when enqueueWrite found the single slot taken.
      boolean success = writeQueue.remove(key);

      if(!success) {
         CLogger.logAtPriority(TAG, Log.ERROR, "removeFromWriteQ -- FAILED to find item added to queue; key: " + key);
      }

      return success;
   }

   private static ThreadPoolExecutor getExecutor() {
      if(executor == null) {
         // One core and one maximum thread, so queued requests run one at a time in the order they
         // were added, on a thread at urgent-display priority.
         executor = new ThreadPoolExecutor(1, 1, KEEP_ALIVE_TIME, TimeUnit.SECONDS, executorQueue, new PriorityThreadFactory(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY));
      }

      return executor;
   }

   private static void removeKey(String key) {
    if(!knownKeys.remove(key)) CLogger.logAtPriority(TAG, Log.WARN, "removeKey -- FAILED to removed key: " + key);
    else                       CLogger.logAtPriority(TAG, Log.DEBUG, "removeKey -- removed key: " + key);
   }

   /**
    * Reads through readFile, so it waits for a pending write of the key; the first character
    * decides the type, and null comes back for missing or empty data, data that isn't an array, or
    * text that fails to parse.
    */
   public static JSONArray getDataAsJSONArray(String key) {

      String str = getDataString(key);
      JSONArray theArray = null;

      try {
         if ((null != str) && (str.length() > 0)) {

            String filetype = str.substring(0, 1);

            if (DMDataType.JSON_ARRAY == JsonUtils.dataTypeOf(filetype)) {
               theArray = new JSONArray(str);
            }
         } else {
            DEBUG_STMT("getDataAsJSONArray -- no data for key: " + key);
         }

      } catch (Exception e) {
         CLogger.errorWithThrowable(TAG, "problem in getDataAsJSONArray", e);
      }

      return theArray;
   }

   /** Removes the given keys from the list of changed keys. */
   public static void removeKeys(JSONArray keys) {
      int keyCount = keys.length();
      if (0 == keyCount) return;

      for (int i = 0; i < keyCount; i++) {

         String key;
         try {
            key = keys.getString(i);
         } catch (Exception e) {
            CLogger.logAtPriority(TAG, Log.ERROR, "removeKeys -- problem with key #" + i);
            continue;
         }

         removeChangedKey(key);
      }
   }

   /**
    * Like getDataAsJSONArray, but only data whose first character marks a JSON object is parsed;
    * anything else gives null.
    */
   public static JSONObject getDataAsJSONObject(String key) {

      String str = getDataString(key);
      JSONObject theObject = null;

      try {
         if ((null != str) && (str.length() > 0)) {

            String filetype = str.substring(0, 1);

            if (DMDataType.JSON_OBJECT == JsonUtils.dataTypeOf(filetype)) {
               theObject = new JSONObject(str);
            }
         } else {
            DEBUG_STMT("getDataAsJSONObject #1 -- no data for key: " + key);
         }

      } catch (Exception e) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getDataAsJSONObject #1 -- problem: ", e);
      }

      return theObject;
   }

   /**
    * Builds {key: value} for the given keys: a known key gets its object, else its array, else
    * NULL; an unknown key gets NULL only when includeNullData is set. A non-string element makes
    * the cast throw, which ends the loop and returns the keys gathered so far.
    */
   public static JSONObject getDataAsJSONObjectForKeys(JSONArray keys, boolean includeNullData) {
      System.currentTimeMillis();
      JSONObject theResponse = null;

      try {
         theResponse = new JSONObject();
         int keyCount = keys.length();

         for (int i = 0; i < keyCount; ++i) {
            String name = (String) keys.get(i);

            if (null == name) continue;

            if (isKnownKey(name)) {

               JSONObject jObj = getDataAsJSONObject(name);
               if (null != jObj) {
                  theResponse.put(name, jObj);
               } else {
                  JSONArray jArray = getDataAsJSONArray(name);

                  if (null != jArray) {
                     theResponse.put(name, jArray);
                  } else {
                     // should be rare that we ever get here...
                     CLogger.logAtPriority(TAG, Log.ERROR, "getDataAsJSONObject #2 -- >>> no 'data' for key: " + name);
                     theResponse.put(name, JSONObject.NULL);
                  }
               }
            } else if (includeNullData) {
               theResponse.put(name, JSONObject.NULL);
            }
         }
      } catch (Exception e) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getDataAsJSONObject #2 -- problem", e);
      }

      return theResponse;
   }

   /**
    * Goes through readFile, so the result may come from the cache and waits for any write in
    * progress on the key.
    */
   public static String getDataString(String key) {
      String str =  readFile(key);
      return str;
   }

  private static void removeOrphanedFiles() {
    // After initialize the version is V3, so only the temp-file deletion below does anything; the
    // pairing further down runs in V2 alone.
    if (DATA_FORMAT_V2 <= dataFormatVersion) {
      // The timestamp file starts with the '.' char, so when
      // cleaning up, data files and timestamp files are dealt with as a pair.
      String dataRootName = dataRootPath;

      File dataRoot = FileUtils.getFileInFilesDir(dataRootName);
      if (null == dataRoot) return;

      boolean isDir = dataRoot.isDirectory();

      ArrayList<String> orphanedData = new ArrayList<>();
      ArrayList<String> orphanedTimestamps = new ArrayList<>();

      CLogger.logAtPriority(TAG, Log.VERBOSE, "DataMgr.removeOrphanedFiles -- checking for orphans:");

      if (isDir) {
         File[] directoryListing = dataRoot.listFiles();
         if (directoryListing != null) {

            for (File child : directoryListing) {

               String key = child.getName();
               DEBUG_STMT(" ... checking this key: " + key);
               if (!child.isFile() || key.equals(SENTRY_ERROR_REQUESTS)) continue;

               // Temp files are leftovers of an interrupted writeFile and are deleted at once,
               // since they are never renamed into place later.
               if (key.startsWith(TMP_FILE_PREFIX)) {
                  removeFile(key);
               } else if (key.startsWith(TS_FILE_PREFIX)) {
                  // don't remove files while listing; remember them
                  // (without the TS prefix) to be matched up later
                  orphanedTimestamps.add(key.substring(1));
               } else {
                  orphanedData.add(key);
               }
            }
         }
      }

      // Pairs each timestamp with its data file: with files "A", ".A", "B" and ".C", the pair A
      // stays, "B" is deleted as data without a timestamp, and ".C" as a timestamp without data.
      if (DATA_FORMAT_V2 == dataFormatVersion) {
         ArrayList<String> allOrphanedData = new ArrayList<>(orphanedData);              // copy
         ArrayList<String> allOrphanedTimestamps = new ArrayList<>(orphanedTimestamps);  // copy

         // loop thru timestamps, and remove them
         // if they match a data file
         int total = orphanedTimestamps.size();
         for (int i = 0; i < total; ++i) {
            String key = orphanedTimestamps.get(i);
            if (orphanedData.contains(key)) {
               allOrphanedData.remove(key);
               allOrphanedTimestamps.remove(key);
            }
         }

         int sz = allOrphanedData.size();
         for (int i = 0; i < sz; ++i) {
            String key = allOrphanedData.get(i);

            DEBUG_STMT("removeOrphanedFiles -- removing orphaned data, key: " + key);

            // data without a timestamp file
            removeFile(key);
            removeKey(key);
         }

         sz = allOrphanedTimestamps.size();
         for (int i = 0; i < sz; i++) {
            String key = allOrphanedTimestamps.get(i);

            DEBUG_STMT("removeOrphanedFiles -- removing orphaned timestamp, key: " + key);

            removeFile(TS_FILE_PREFIX + key);
            removeKey(key);
         }
      }

      CLogger.logAtPriority(TAG, Log.VERBOSE, "DataMgr.removeOrphanedFiles -- checking for orphans: DONE");
    }
  }

   /**
    * Returns a copy of the known keys, so callers can walk it while keys are added or removed.
    */
   public static JSONArray getDataKeys() {
      return getDataKeysValidated(false);
   }

   /**
    * Runs during startup once the cache exists, before the key scan, so deleted files are not
    * picked up as keys.
    */
   private static void cleanupOnStartup() {
      removeData(SILLYTHINGOFNOUSETOANYONE);
      removeOrphanedFiles();                                // clean up orphaned files
   }

   private static JSONArray getDataKeysValidated(boolean validate) {

      JSONArray ret = null;
      try {
         // Copies the CopyOnWriteArrayList, so the result doesn't change while keys are added
         // later.
         ret = JsonUtils.copyOnWriteListToJsonArray(knownKeys);

         // optionally check that each key has a file
         if (validate) {

            int keyCnt = (null != ret) ? ret.length() : 0;
            DEBUG_STMT("getDataKeys #1 -- keys to validate: " + keyCnt);

            for (int i = 0; i < keyCnt; i++) {
               String thisKey = (String) ret.get(i);

               if (!fileExists(thisKey)) {
                  throw new BaseRuntimeException("getDataKeys #1 -- No file for key: " + thisKey);
               }
            }
         }
      } catch (Exception e) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getDataKeys #1 -- validate(" + validate + "): ", e);
      }

      // Callers call length() on the result straight away, so an empty array stands in for a
      // failed copy.
      if (null == ret) ret = new JSONArray();   // empty list ...
      return ret;
   }

   // remove the user-specific data
   private static void removeUserFiles() {
      // Only these two keys count as user data for clearUserData; every other key is kept.
      removeData(LOCATIONS);
      removeData(USERFCSTKEYS);
   }

   // ---------------------------- 'file based' system values ---------------------------
   private static JSONObject getDataKeysAndTimestamps() {

      JSONObject v = new JSONObject();

      try {
         JSONArray dataKeys = getDataKeys();

         if (dataKeys.length() > 0) {
            v = getTimestampsAsJSON(dataKeys);
         } else {
            CLogger.infoWithTag(TAG, "getDataKeysAndTimestamps -- there are no keys!");
         }
      } catch (Exception e) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in getDataKeysAndTimestamps: ", e);
      }

      return v;
   }

   private static void disableInjection() {
      // Only addData's immediate injection is gated by this; injectChangedDataForWebview and
      // doRequestData don't check it.
      injectEnabled = false;
   }

   /** Returns the keys which begin with the specified prefix. A null prefix
    *  returns all keys; an empty prefix returns none. */
   public static JSONArray getDataKeysWithPrefix(String prefix) {
      // With keys ["F-1","Tides"], prefix "F-" gives ["F-1"]; empty entries are skipped.
      JSONArray keysArray = getDataKeys();
      int total = keysArray.length();

      if(prefix == null) {
         // just return the list of keys
         return keysArray;
      }

      ArrayList<String> keys = new ArrayList<>();

      if (!TextUtils.isEmpty(prefix)) {
         for (int i = 0; i < total; i++) {
            String key = keysArray.optString(i, null);

            if (TextUtils.isEmpty(key)) continue;
            if (key.startsWith(prefix)) keys.add(key);
         }
      }

      return JsonUtils.toJsonArray(keys);
   }

   // ---------------------------- 'file based' system values ---------------------------

   @Keep
   private enum FileCacheWriteResult {
      /**
       * Outcome of replaceIfChanged: negative codes mean the value was not cached, SAME and
       * DIFFERENT compare the new value with the one it replaced, and REMOVED means a null value
       * dropped the entry.
       */
      INVALID_CODE(-4),
      INVALID_SETUP(-3),
      INVALID_KEY(-2),
      TOO_BIG(-1),
      SAME(0),
      DIFFERENT(1),
      REMOVED(2);

      private final int code;

      FileCacheWriteResult(int code) { this.code = code; }

      /**
       * Overload beside the generated valueOf(String); a code with no constant maps to
       * INVALID_CODE instead of throwing.
       */
      public static FileCacheWriteResult valueOf(int code) {
         FileCacheWriteResult[] enums = FileCacheWriteResult.values();
         for(FileCacheWriteResult r : enums) if(code == r.code) return r;
         return INVALID_CODE;
      }
   }

   /**
    * Puts the value into the cache and reports whether it differs from the one it replaced;
    * writeFile uses SAME to skip the disk. A first put returns DIFFERENT because the previous
    * value is null.
    */
   private static synchronized FileCacheWriteResult replaceIfChanged(String key, String val) {
      long start = System.currentTimeMillis();

      if (cacheIsNull()) {
         CLogger.logAtPriority(FC_TAG, Log.WARN, "replaceIfChanged -- cache is null! Key: " + key);
         return FileCacheWriteResult.INVALID_SETUP;
      }

      // LruCache rejects null values with a NullPointerException, so null means "remove" here.
      if(val == null) {
         removeFromCache(key);
         logTiming(start,  "replaceIfChanged -- WRITE: " + key, 1, "remove-from-file-cache");
         return FileCacheWriteResult.REMOVED;
      }

      int valueLen = val.length();
      // With the 2 MB minimum, cacheSize is 2097152 and values over 524288 characters are refused;
      // the stale entry is removed so a later read goes to the disk.
      if(cacheSize / 4 < valueLen) {
         CLogger.logAtPriority(FC_TAG, Log.ERROR, "replaceIfChanged -- key: " + key + " is too big to cache (>25%; causes cache churn).");
         removeFromCache(key);
         return FileCacheWriteResult.TOO_BIG;
      }

      String oldVal = fileCache.put(key, val);
      if (Objects.equals(oldVal, val)) {
         return FileCacheWriteResult.SAME;
      }

      return FileCacheWriteResult.DIFFERENT;
   }

   /**
    * Also sets dataRootPath as a side effect, which getFile and every folder scan rely on; an
    * IllegalStateException is thrown when the folder neither exists nor can be created.
    */
   public static File getDataManagerRoot() {
     // create the directory if it doesn't exist
     File rootDir;

    try {
      OffshorePaths.getInstance();
      String rootPath = OffshorePaths.getManagersPath();
      dataRootPath = rootPath + File.separator + DATAMGR_PATH + File.separator;

      rootDir = new File(dataRootPath);
      boolean test = (rootDir.exists() || rootDir.mkdirs());
      if (!test) {
        // IllegalStateException is a FORCE CLOSE
        throw new IllegalStateException("getDataManagerRoot --  cannot startup as its path is not set!");
      }
    } catch (Exception e) {
      throw e;
    }

    return rootDir;
   }

   // Requests the data for the given keys; the result is injected into
   // the webview. Runs directly, or on the executor in THREADED mode.
   public static void requestData(final JSONArray keys) {
      // A null array counts as zero keys and returns before any work.
      int count = (keys == null ? 0 : keys.length());

      if (0 == count) {
         CLogger.logAtPriority(TAG, Log.ERROR, "requestData -- no keys requested. Exiting!");
         return;
      }
      final long start = System.currentTimeMillis();

      if (RequestMode.DIRECT == requestMode) {
         doRequestData(keys);

         logTiming(start, "requestData -- " + requestMode, 1, keys.toString());
      } else {
         Runnable runnable = new Runnable() {
            private static final String TAG = "R-requestData";
            @Override
            public void run() {
               // A worker thread has no Looper until one is prepared, and prepare may run only
               // once per thread, hence the check; the same worker is reused for later requests.
               if(Looper.myLooper() == null) {
                  Looper.prepare();
               }

               doRequestData(keys);
               logTimingDefault(start, "requestData -- " + String.valueOf(requestMode), "Requested keys: " + String.valueOf(keys));
            }
         };

         ThreadPoolExecutor ex = getExecutor();
         if (null == ex) {
            String msg = "requestData -- Failed to get threadpool!";
            CLogger.logAtPriority(TAG, Log.ERROR, msg);
            return;
         }

         // A rejected task is only logged, so the webview gets no reply for those keys.
         try {
            ex.execute(runnable);
         } catch (RejectedExecutionException rex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "requestData -- Rejected adding task to pool: ", rex);
         } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "requestData -- Failed to add task to pool: ", e);
         }
      }
   }

   // V3: the timestamp is cached under the TS key, otherwise it is the file's 'lastModified' time
   private static long getFileAttrTimestamp (String key, String caller) {
      String cachedTS = fromCache(TS_FILE_PREFIX + key);
      long result = 0L;

      if (cachedTS != null) {
         try {
            result = Long.parseLong(cachedTS);
         } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getFileAttrTimestamp -- unable to converts save TS to long: ", e);
            result = INVALID_TS;
         }

         if(INVALID_TS != result) return result;
      }

      try {
         result = (getFile(key).lastModified()) / 1000;
      } catch (Exception e) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getFileAttrTimestamp -- problem reading lastModified for file: " + key, e);
      }

      return result;
   }

   /**
    * Called by initialize and shutdown; leaves modifiedKeys and the cache alone.
    */
   private static void resetKeyState() {
      keysInitialized = false;
      keyAddCount = 0;

      knownKeys.clear();
      changedKeys.clear();

   }

   /**
    * The caller name is used for logging and, as "set-check", lets the V2 read skip waiting on the
    * write queue; V1 and unknown versions give 0.
    */
   protected static long getFileTimestamp (String key, String caller) {
      long result = 0L;

      try {
         if (DATA_FORMAT_V2 == dataFormatVersion) {
            result = getTSFileTimestamp(key, caller);
         } else if (DATA_FORMAT_V3 == dataFormatVersion) {
            result = getFileAttrTimestamp(key, caller);
         } else if (DATA_FORMAT_V1 == dataFormatVersion)  {
            CLogger.logAtPriority(TAG, Log.ERROR, "getFileTimestamp -- DATA_FORMAT_V1 is deprecated!");
         }
      } catch (Exception e) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getFileTimestamp -- problem: ", e);
      }

      return result;
   }

   private static void clearModifiedKeys() {
      synchronized(notifyLock) {
         modifiedKeys.clear();
      }
   }

   /**
    * Returns Boolean.FALSE for an unknown key, the array when the data is an array, and otherwise
    * the object from getDataAsJSONObject, which is null for string data.
    */
   public static Object getDataValue (String key) {
      Object result = false;

      if (!isKnownKey(key)) return result;

      JSONArray array = getDataAsJSONArray(key);
      if (null != array) result = array;
      else               result = getDataAsJSONObject(key);

      return result;
   }

   /**
    * Clears any queued requests and shuts down the executor.
    */
   private static void shutdownExecutor() {

      // Queued requests are dropped before shutdownNow, which interrupts a running task.
      if(executorQueue != null) {
         executorQueue.clear();
      }

      ThreadPoolExecutor ex = executor;
      if (null == ex) return;

      ex.shutdownNow();
      // Nulling the field lets getExecutor build a new executor on the next THREADED request.
      executor.purge();
      executor = null;
   }

   /**
    * Uses knownKeys only, not the files: ["Tides","Nope"] gives ["Tides+","Nope_"] when only Tides
    * is known; non-string elements are skipped.
    */
   public static ArrayList<String> listKeyStatus(JSONArray keys) {
      ArrayList<String> missingData = new ArrayList<>();

      int cKeys = keys.length();
      for (int i = 0; i < cKeys; i++) {

         String key = keys.optString(i, null);
         if (null == key) continue;

         if (isKnownKey(key)) {
            missingData.add(key + DataManager.KEYINFO_PRESENT);       // key has data
         } else {
            missingData.add(key + DataManager.KEYINFO_MISSING);       // key has no data
         }
      }

      return missingData;
   }

   public static void setVerboseDump(boolean enabled) {
      verboseDump = enabled;
   }

   private static long setFileAttrTimestamp (String key, long ts) {
      long result = 0L;

      try {
         File file = getFile(key);
         // Seconds to milliseconds: 1700000000 becomes 1700000000000.
         if (!file.setLastModified(ts * 1000)) {
            CLogger.logAtPriority(TAG, Log.ERROR, "setFileAttrTimestamp -- failed to change 'lastModified' time");
         }
         // ts is returned even when setLastModified fails, and the cache entry below is written
         // anyway, so reads through getFileAttrTimestamp still see the new value.
         result = ts;

        String tskey = TS_FILE_PREFIX + key;

        // keep the cached timestamp in sync with the filesystem
        String val = String.valueOf(ts);
        // While the cache is not set up this returns INVALID_SETUP and the timestamp lives only in
        // lastModified.
        replaceIfChanged(tskey, val);
      } catch (Exception e) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem setting lastModified for file: " + key, e);
      }

      return result;
   }

   /**
    * Reads the V2 timestamp: "Tides@x" is cut to "Tides" and ".Tides" is looked up in the cache,
    * then on the disk; the "set-check" caller skips the wait for a write in progress.
    */
   private static long getTSFileTimestamp (String key, String caller) {

      // strip anything from the '@' onwards
      int seperatorPosition = key.indexOf("@");
      if(-1 < seperatorPosition) key = key.substring(0, seperatorPosition);

      String tsKey = TS_FILE_PREFIX + key;
      String tsStr = fromCache(tsKey);
      long result = 0L;

      if (null != tsStr) {
         try {
            result = Long.parseLong(tsStr);
         } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getTSFileTimestamp -- unable to converts save TS to long: ", e);
            result = INVALID_TS;
         }

         if(INVALID_TS != result) return result;

         // if the date is invalid, re-read it from the filesystem
      }

      try {
         // readFileCached caches what it reads from the '.' file, so the next lookup finds it in
         // the cache.
         tsStr = readFileCached(tsKey, "set-check".equals(caller));
         if (tsStr != null) {
            result = Long.parseLong(tsStr);
         }
      } catch (Exception e) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getTSFileTimestamp -- problem reading timestamp file, or converting its value to a long", e);
      }

      logTimestamp(caller, key, result);
      return result;
   }

   /**
    * Writes the timestamp in the form the current version uses; V1 and unknown versions only log.
    */
   protected static void setFileTimestamp (String key, long ts) {
      if (DATA_FORMAT_V2 == dataFormatVersion) {
         setTSFileTimestamp (key, ts);
      } else if(DATA_FORMAT_V3 == dataFormatVersion) {
         setFileAttrTimestamp(key, ts);
      } else if (DATA_FORMAT_V1 == dataFormatVersion)  {
         CLogger.logAtPriority(TAG, Log.ERROR, "setFileTimestamp -- DATA_FORMAT_V1 is deprecated!");
      }
   }

   /** Return the timestamp for a data key. An invalid key will return 0. */
   public static long getTimestamp(String key) {
      // Depends on the file or the cached timestamp, not on knownKeys; an unknown key gives 0 in
      // V3 because its missing file has no lastModified.
      long ts = DataManager.getFileTimestamp(key, "getTimestamp");
      return ts;
   }

   private static void setBulkLoading(boolean flag) {
      bulkLoading = flag;
   }

   // Returns a JSONObject timestamp in the format:
   // {"dataKey":timeInSecs}
   // 0 timestamp means there is NO timestamp for that key
   public static JSONObject getTimestampAsJSON (String key) {

      JSONObject v = null;
      try {
         JSONArray arr = new JSONArray();
         arr.put(key);

         v = getTimestampsAsJSON(arr);
      } catch (BaseRuntimeException bre) {
         CLogger.errorWithThrowable(TAG, "Problem in getTimestampAsJSON", bre);
      }

      return v;
   }

   /**
    * Writes the timestamp only when the key's data file exists as a regular file; the '.' file
    * holds the seconds as text and is overwritten whole. Each path returns 0, and setFileTimestamp
    * ignores the result.
    */
   private static long setTSFileTimestamp (String key, long ts) {

      File file = getFile(key);
      if (!file.exists()) {
         return 0L;
      }

      if (!file.isFile()) {
         return 0L;
      }

      String tsKey = TS_FILE_PREFIX + key;
      File tsFile = getFile(tsKey);

      String val = String.valueOf(ts);

      BufferedOutputStream bos = null;

      try {

         FileOutputStream fos = new FileOutputStream(tsFile);
         bos = new BufferedOutputStream(fos, OUTPUT_STREAM_BUFFER_SIZE);

         bos.write(val.getBytes());
         bos.flush();
      } catch (Exception e) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "setTSFileTimestamp -- problem writing timestamp for filename: " + key, e);
      } finally {
         FileUtils.closeQuietly(bos);
         replaceIfChanged(tsKey, val);                // even on error, keep the FileCache updated
      }
      return 0L;
   }

   /** This is the primary method to get timestamps. Call this rather than the internal getFileTimestamp method */
   public static JSONObject getTimestampsAsJSON(JSONArray keys) {
      return getTimestampsAsJSONFiltered(keys, false);
   }

   /**
    * Builds the cache through the singleton. If reached while SingletonHolder is still being
    * initialized on this thread, getInstance yields null and setup is skipped, so the cache is
    * built on a later call.
    */
   private synchronized static void setupCache() throws BaseRuntimeException {
      CLogger.logAtPriority(FC_TAG, Log.ERROR, "DataMgr.setupCache -- starting...");
      boolean success = false;

      try {
         DataManager dm = getInstance();
         if(dm == null) {
            String msg = "DataMgr.setupCache -- DataManager is null! Unable to setup cache.";
            CLogger.logAtPriority(FC_TAG, Log.ERROR, msg);
            return;
         }

         success = dm.initFileCache();
      }  catch (Exception ex) {
         CLogger.logAtPriorityWithThrowable(FC_TAG, Log.ERROR, "DataMgr.setupCache -- problem: ", ex);
      }

      if(!success) {
         String msg = "DataMgr.setupCache -- *** file cache setup failed! ***";
         CLogger.logAtPriority(FC_TAG, Log.ERROR, msg);
      }

   }

   /**
    * For keys ["A","B"] with B lacking a timestamp, the result is {"A":1700000000,"B":0}, or
    * {"A":1700000000,"B":null} when includeNullTimestamps is set.
    */
   public static JSONObject getTimestampsAsJSONFiltered(JSONArray keys, boolean includeNullTimestamps) {
      JSONObject timestamps = new JSONObject();

      try {
         int count = (null == keys) ? 0 : keys.length();
         for (int i = 0; i < count; i++) {
            String key = keys.optString(i);

            if (null == key) continue;

            long actualTsSecs = getFileTimestamp(key, "getTimestampsAsJSON");
            boolean hasTimestamp = hasTimestamp(actualTsSecs);

            if (!hasTimestamp && includeNullTimestamps) {
               timestamps.put(key, JSONObject.NULL);
            } else {
               timestamps.put(key, actualTsSecs);
            }
         }
      } catch (Exception e) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getTimestampsAsJSON -- problem getting data; keys: " + keys.toString(), e);
      }

      return timestamps;
   }

   private static boolean isVerboseRequests() {
      return false;
   }

   static Object getDumpLock() {
      return csvDumpLock;
   }

   protected static PWGWebViewFragment getWebViewFragment() {
      PWGWebViewFragment wvf = WebViewHelper.getWebviewFragment();
      return wvf;
   }

   private static boolean isBulkLoading() {
      return bulkLoading;
   }

   /**
    * Checks the in-memory key list only, so it doesn't touch the disk or wait for writes.
    */
   public static boolean isKnownKey(String key) {
      if(null == knownKeys) return false;
      return knownKeys.contains(key);
   }

   /**
    * Injects one changed key right away: "Tides^map" is injected as ["Tides"] with notifier "map",
    * and a plain "Tides" with a null notifier.
    */
   private static void updateDataForWebview(RequestSource source, final String key) {

      if(TextUtils.isEmpty(key)) {
         String msg = "updateDataForWebview -- called with invalid 'key'; EXITING...";
         CLogger.logAtPriority(TAG, Log.ERROR, msg);
         return;
      }

      PWGWebViewFragment webviewFragment = getWebViewFragment();

      if (null != webviewFragment) {
         DEBUG_STMT("updateDataForWebview -- about to inject stuff; source: " + source + "...");

         // compound keys are split into their plain key and notifier
         ArrayList<String> changed = new ArrayList<>();
         changed.add(key);

         JSONObject keysByNotifier = orderCompoundKeysByNotifiers(source, changed);
         int nbNotifiers = keysByNotifier.length();

        if (0 == nbNotifiers) {
          String msg = "updateDataForWebview -- no notifiers. Is this correct? Changed key: " + key;
          CLogger.logAtPriority(TAG, Log.WARN, msg);
          return;
        }

        JSONArray notifiers = keysByNotifier.names();
        for (int i = 0; i < nbNotifiers; i++) {
          try {
            String notifier = (String) notifiers.opt(i);

            if (null == notifier) continue;
            JSONArray keys = keysByNotifier.getJSONArray(notifier);

            // "@all" is only a grouping label; the fragment receives null for keys without a
            // notifier.
            if ("@all".equals(notifier)) notifier = null;
            if (keys.length() > 0) {
              webviewFragment.inject_updatedData(keys, "updateDataForWebview ; " + keys.toString(), source, notifier);
            }
          } catch (Exception e) {
            CLogger.errorWithThrowable(TAG, "problem in updateDataForWebview: ", e);
          }
        }
      } else {
        String msg = "updateDataForWebview -- no webview to inject into; Changed key: " + key;
        CLogger.logAtPriority(TAG, Log.WARN, msg);
      }
   }

   /** All updates have to come through here. NULL data will cause
    *  data delete operations on the key. The argument must be a String,
    *  a JSON{Array|Object} or JSONObject.NULL
    * @param key - the primary key of the data
    * @param dataObject - the data content
    * @param overrideTimestamp :: time in seconds; 0 means 'now'
    * @param source - where the data came from
    * @param notifier - null, "@all", or a notifier name
    */
   public static void addData (String key, Object dataObject, long overrideTimestamp, RequestSource source, String notifier) {

      String compoundKey = key;
      // "@all" is treated as no notifier, so the compound key stays the plain key.
      if("@all".equals(notifier)) notifier = null;

      boolean invalidDataType = false;

      boolean isNull = (dataObject == null);

      DMDataType thisDataType = DMDataType.UNKNOWN;

      if (!isNull) {
         if (dataObject instanceof JSONObject) {
            ((JSONObject) dataObject).length();

            thisDataType = DMDataType.JSON_OBJECT;

         } else if (dataObject instanceof JSONArray) {
            ((JSONArray) dataObject).length();

            thisDataType = DMDataType.JSON_ARRAY;

         } else if (dataObject instanceof String) {
            thisDataType = DMDataType.STRING;

            // The text "null" and JSONObject.NULL both become a null value, which writeFile turns
            // into a delete of the key.
            if ("null".equals(dataObject)) {
               dataObject = null;
            } else {
               CLogger.logAtPriority(TAG, Log.ERROR, "addData -- Setting a String for key: " + key);
            }
         } else if (JSONObject.NULL == dataObject) {
            dataObject = null;
         } else {
            // Any other type, e.g. an Integer or Boolean, is refused and nothing is written.
            invalidDataType = true;
         }

         if (invalidDataType) {
            String msg = "addData -- WARNING: Unexpected data type: " + thisDataType + " for key: " + key + ".\nDataObj: " + dataObject + "\nEXITING.";
            CLogger.logAtPriority(TAG, Log.ERROR, msg);
            return;
         }
      }

      // Log-only: compares old and new text of this key and logs a change; the write below goes
      // ahead either way.
      if ("OffshoreGribBounds".equals(key)) {
         String oldVal = "-null-";
         String newVal = "-null-";

        JSONObject old = getDataAsJSONObject(key);
        if (null != old) oldVal = old.toString();

        if (!isNull) {
          try {
            newVal = dataObject.toString();
          } catch (Exception e) {
             CLogger.logAtPriority(TAG, Log.ERROR, "addData -- failed to convert to string for key: " + key);
             newVal = "-failed-";
          }
        }

        boolean changed = !Objects.equals(oldVal, newVal);
        String msg = (changed)              ? (" << CHANGED"):(" << same");

        if (changed) {
          String str = "addData -- updating DATA_OFFSHORE_GRIB_BOUNDS " + oldVal + " --> " + newVal + msg;
          CLogger.logAtPriority(TAG, Log.VERBOSE, str);
        }
      }

      try {

         // Read before the write so the old and new timestamps can be compared afterwards.
         long priorTimestamp = getFileTimestamp(key, "addData");
         String dataStr = null;

         if (null != dataObject) {
           try {
             dataStr = dataObject.toString();
           } catch (Exception e) {
             CLogger.logAtPriority(TAG, Log.ERROR, "addData -- FATAL; unable to convert 'dataObj' to String; key: " + key);
             // If the value can't be turned into text, nothing is written and a setting asking for
             // a webview reload is stored instead.
             SettingsManager.addSettingNative("Internal_ReloadWebview", Boolean.TRUE, "addData -- ");
             return;
           }
         }

         // writeFile returns false only for a rejected key; written is false when the disk write
         // failed. Both fall through to the failure log below.
         if (writeFile(key, dataStr, overrideTimestamp) && writeOutcome.written) {
            long newTimestamp = writeOutcome.timestamp;

            if (priorTimestamp == newTimestamp && overrideTimestamp != priorTimestamp) {
               CLogger.error(TAG, "addData -- timestamp did not change, but should have! key: " + key);
            } else if (overrideTimestamp == priorTimestamp) {
               CLogger.infoWithTag(TAG, "addData -- timestamp to remain the same");
            } else {
               String msg2 = (priorTimestamp > newTimestamp) ? (" *** Newer timestamp is smaller!"):("");

               String intMark = String.valueOf(priorTimestamp);
               String newMark = String.valueOf(writeOutcome.timestamp);

               // Compares digit counts: a prior 1700000000 (10 digits) and a new 1700000000000 (13
               // digits) differ by 3, which flags a likely milliseconds value passed where seconds
               // are expected.
               int probLen = newMark.length() - intMark.length();

               if (0 != priorTimestamp && 1 < probLen) {
                 msg2 += " *** Timestamp length has changed by more than an order of magnitude!?";
               }

               String str = "addData -- timestamp was: " + priorTimestamp + " ; now: " + writeOutcome.timestamp + msg2;

               if (msg2.length() > 0) { CLogger.warn(TAG, str); }
            }

            // For a delete, writeFile has already removed the key from knownKeys through
            // removeData, so only stored data is added here.
            if(null == dataStr) {
               DEBUG_STMT("addData -- should have removed file with key: " + key);
            } else if(addKeyIfNew(key)) DEBUG_STMT("addData -- this key is new: " + key);

            if (0 == writeOutcome.timestamp && !isNull) {
               CLogger.error(TAG, "addData -- timestamp is 0, and we didn't delete the file! (Write failure?) key: " + key);
            }

            // dataChanged is set only when a disk write was tried, so unchanged content and
            // deletes don't reach observers or the webview.
            if (writeOutcome.dataChanged) {
               if (null != notifier) {
                  compoundKey = key + NOTIFIER_KEY_SEPARATOR + notifier;
               }
               CLogger.infoWithTag(TAG, "addData -- data changed for key: { plain: " + key + " , compound: " + compoundKey + " }");
               addChangedKey(compoundKey);

               addToModifiedList(compoundKey);
               if (!isBulkLoading()) {
                  // During bulk loading the key is only remembered; the loader notifies once at
                  // the end.
                  maybeNotifyObservers();
               }

               PWGWebViewFragment wvf = getWebViewFragment();
               // Injection right after the write happens only after startup and until
               // removeAllObservers disables it; otherwise the key waits in changedKeys.
               if (injectEnabled && null != wvf) {
                  updateDataForWebview(source, compoundKey);
                  return;
               }
            }
            return;
         }

         String msg2 =  ((writeOutcome.dataChanged) ? ("previous content changed"):("previous content unchanged"));
         CLogger.logAtPriority(TAG, Log.ERROR, "addData -- FAILED to write; " + msg2 + " ; key: " + key + " ; notifier: " + notifier);

      } catch (Exception e) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "addData -- Problem: ", e);
      }
   }

  /**
   * Rebuilds the key state from the disk. getRootPath must run first because it sets dataRootPath,
   * which the scan needs; the version is then set to V2 so upgradeToVersion moves any '.'
   * timestamp files onto their data files and raises it to V3.
   */
  private static void initialize(){
    resetKeyState();

    String rootPath = DataManager.getRootPath();
    CLogger.logAtPriority(TAG, Log.VERBOSE, "DataManager path: " + rootPath);

    // build the list of keys from the files on disk
    initializeKeysFromFiles();

    // the files on disk start out as V2, then get upgraded
    dataFormatVersion = DATA_FORMAT_V2;

    // perform upgrade if needed
    upgradeToVersion(DATA_FORMAT_V3);

    // remove any 'changed key' entries
    changedKeys.clear();

    // remove any 'webview' subscriptions
    WebController.resetSubscriptions();

    // Keeps key additions uncounted until startup sets this again.
    keysInitialized = false;

    // multi-threaded requests are not used on older platforms
    if(Build.VERSION.SDK_INT <= 24) { requestMode = RequestMode.DIRECT; }

  }

   /**
    * Copies under notifyLock so observers get a list that doesn't change while they read it.
    */
   protected static ArrayList<String> takeModifiedKeys() {
      synchronized(notifyLock) {
         return new ArrayList<>(modifiedKeys);
      }
   }

   public static void addDataFromJSON (JSONObject data, JSONObject timestamps) {
      addDataFromJSONWithTimestamp(data, timestamps, RequestSource.NATIVE, null);
   }

   /**
    * Sizes the cache at an eighth of the app's memory class, at least 2 MB: a memory class of 256
    * gives 268435456 / 8 = 33554432. Since entries are measured in characters, this is a character
    * budget; an existing cache is kept as it is.
    */
   private synchronized boolean initFileCache() {
      CLogger.logAtPriority(FC_TAG, Log.ERROR, "initFileCache -- starting...");
      boolean success = isCacheSetUp();

      // bail if it's already setup
      if(!success) {
         try {
            Context ctx = getContext();
            if (ctx == null) {
               throw new DataException("initFileCache -- context is null!");
            }
            ActivityManager am = ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE));
            int memClass = am.getMemoryClass();
            memClass = memClass * 1048576;
            cacheSize = Math.max(memClass / 8, 1024 * 1024 * 2);

            CLogger.logAtPriority(FC_TAG, Log.VERBOSE, "initFileCache -- creating cache of size: " + cacheSize);
            fileCache = new StringCache(cacheSize);
            CLogger.logAtPriority(FC_TAG, Log.ERROR, "initFileCache -- *** cache setup; " + fileCache + " ***");
            success = isCacheSetUp();
         } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(FC_TAG, Log.ERROR, "initFileCache -- problem creating filecache: ", e);
         }
      }

      if (!success) {
         CLogger.logAtPriority(FC_TAG, Log.ERROR, "initFileCache -- setup FAILED!");
      }

      return success;
   }

   /**
    * Moves the data folder to destVersion. Asking for V2 deletes every file and forgets all keys;
    * V2 to V3 copies each '.' file's seconds onto the data file's lastModified and then deletes
    * the '.' file.
    */
   private static void upgradeToVersion(int destVersion) {

      if (dataFormatVersion == destVersion) {
         return;
      }

      if (DATA_FORMAT_V2 == destVersion) {
        removeAllFiles();
        knownKeys.clear();
      }

      if (DATA_FORMAT_V3 == destVersion) {

        // V2 -> V3: move the timestamps from the '.' files onto the data files

        File dataRoot = FileUtils.getFileInFilesDir(dataRootPath);
        if (null == dataRoot) return;

        boolean isDir = dataRoot.isDirectory();
        ArrayList<String> orphanedTimestamps = new ArrayList<>();

        CLogger.infoWithTag(TAG, "upgradeToVersion -- checking for V2 timestamp files:");

        if (isDir) {
          File[] directoryListing = dataRoot.listFiles();
          if (directoryListing != null) {

            for (File child : directoryListing) {

              String key = child.getName();
              DEBUG_STMT(" ... checking this key: " + key);
              if (!child.isFile() || key.equals(SENTRY_ERROR_REQUESTS)) continue;

              if (key.startsWith(TMP_FILE_PREFIX)) {
                removeFile(key);
              } else if (key.startsWith(TS_FILE_PREFIX)) {
                orphanedTimestamps.add(key.substring(1));
              }
            }
          }
        }

        // force the timestamp onto the original file, then
        // remove the timestamp file
        long migTs = 0L;
        int sz = orphanedTimestamps.size();
        for (int i = 0; i < sz; i++) {
          String key = orphanedTimestamps.get(i);

          if (null == key) continue;
          migTs = getTSFileTimestamp(key, "upgradeToVersion");

          // A zero timestamp is not copied, but the '.' file is deleted either way, so the data
          // file keeps its own lastModified.
          if (0 != migTs) setFileAttrTimestamp(key, migTs);
          removeFile(TS_FILE_PREFIX + key);
        }

        dataFormatVersion = DATA_FORMAT_V3;
      }
   }

   /**
    * Adds every key of 'data', using the matching timestamp if one is given.
    *
    * @param data data object as a JSONObject: Note that values ==JSONObject.NULL are
    *             allowed in order to communicate empty values
    *
    * @param timestamps   -- a JSON Object {key: ts, ...}, or null
    */
   public static void addDataFromJSONWithTimestamp (JSONObject data, JSONObject timestamps, RequestSource source, String notifier) {
      try {
         Iterator<String> dKeys = data.keys();
         String key = null;

         // Bulk mode stops each addData from notifying, so observers get one update for the whole
         // object rather than one per key.
         boolean isBulk = true;

         setBulkLoading(isBulk);

         while (dKeys.hasNext()) {

            key = dKeys.next();
            try {
               DEBUG_STMT("DataMgr.addDataFromJSONWithTimestamp -- processing key: " + key);

               if (null != timestamps) {
                  // A key missing from timestamps gets 0, which writeFile replaces with the
                  // current time.
                  long curTime = timestamps.optLong(key, 0L);

                  addData(key, data.get(key), curTime, source, notifier);
               } else {
                  // no timestamp; 'now' will be used
                  addData(key, data.get(key), 0L, source, notifier);
               }

            } catch (Exception e) {
               String msg = "DataMgr.addDataFromJSONWithTimestamp -- problem; key: " + key;
               CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, msg, e);
            }
         }

         setBulkLoading(!isBulk);

        // A single notification covers every key changed in the loop, and nothing is sent when
        // none changed.
        maybeNotifyObservers();
      } catch (Exception e) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "DataMgr.addDataFromJSONWithTimestamp -- problem: ", e);
      }
   }

   // Builds the list of known keys from the files on disk. Returns
   // true if any timestamp ('.') files were found.
   private static boolean initializeKeysFromFiles() {

      boolean retVal = false;
      File dataRoot = FileUtils.getFileInFilesDir(dataRootPath);

      if (null == dataRoot) {
         return retVal;
      }

      boolean isDir = dataRoot.isDirectory();
      if (isDir) {

         File[] directoryListing = dataRoot.listFiles();
         if (directoryListing != null) {

            int fcount = directoryListing.length;
            int keysFound = 0;

            for (File file : directoryListing) {

               if ((null == file) ||
                   (!file.isFile())) {
                  continue;
               }

               String key = file.getName();
               DEBUG_STMT(" ... found this (potential) key: " + key);

               if (key.startsWith(TMP_FILE_PREFIX)) {

                  // leftover temp file; delete it and don't count it
                  removeFile(key);
                  fcount -= 1;

               } else if (key.startsWith(TS_FILE_PREFIX)) {
                  // timestamp files are not keys
                  fcount -= 1;
                  retVal = true;

               } else if (addKeyIfNew(key)) {

                  CLogger.infoWithTag(TAG, "initializeKeysFromFiles -- file available: " + key);
                  keysFound++;
               } else {

                  String msg = "initializeKeysFromFiles -- this key is not unique: " + key;
                  CLogger.warn(TAG, msg);
               }
            }

            if (keysFound != fcount) {

               String msg = "initializeKeysFromFiles -- expected number of files does not match what we found";
               CLogger.warn(TAG, msg);
            }
         }

      } else {
         String msg = "initializeKeysFromFiles -- could not find parent directory";
         CLogger.error(TAG, msg);
      }

      return retVal;
   }

   // Writes the data for a key via a temp file which is then renamed, and
   // records the outcome in writeOutcome. Returns false only for a bad key.
   private static boolean writeFile (final String key, Object data, long timestamp) {

      if(writeOutcome == null) {
         throw new IllegalStateException("writeFile -- mWriteResult was null!");
      }

      writeOutcome.reset();

      // Keys starting with "{" or "[" look like JSON passed where a key was expected and are
      // refused.
      if(key.startsWith("{") || key.startsWith("[")) {
         String msg = "writeFile -- bad filename: " + key + " ; NOT WRITING!";
         CLogger.logAtPriority(TAG, Log.ERROR, msg);
         return false;
      }

      // Both the key and its temp name must resolve directly inside the data folder, so keys such
      // as "../x" or "a/b" are refused.
      if(!isFileInDataRoot(key) || !isFileInDataRoot(TMP_FILE_PREFIX + key)) {
         String msg = "writeFile -- filename not within data folder: " + key + " ; NOT WRITING!";
         CLogger.logAtPriority(TAG, Log.ERROR, msg);
         return false;
      }

      if (0 == timestamp) {
        // no timestamp given; use 'now'
        timestamp = System.currentTimeMillis() / 1000;
        DEBUG_STMT("writeFile -- timestamp was 0; allocating timestamp of timeInSecs=" + timestamp);
      }

      boolean success = false;
      boolean dataChanged = false;
      boolean written = false;

      try {
        String dataStr = (null == data) ? null : data.toString();
        // The cache is updated before the disk write, which lets the comparison with the previous
        // value decide whether a disk write is needed at all.
        FileCacheWriteResult cacheResult = replaceIfChanged(key, dataStr);
        boolean needsWrite = true;

        // Unchanged content leaves success true, so the timestamp step below still sets the new
        // timestamp, e.g. "now" when the caller passed 0.
        if (FileCacheWriteResult.SAME == cacheResult) {
          CLogger.logAtPriority(TAG, Log.DEBUG, "writeFile -- content is unchanged for key: " + key);
          written = true;
          success = true;
          needsWrite = false;
        } else if (FileCacheWriteResult.REMOVED == cacheResult) {
          removeData(key);
          written = true;
          needsWrite = false;
        } else if (FileCacheWriteResult.INVALID_KEY == cacheResult) {
          throw new IllegalStateException("writeFile -- key was null!");
        }

        // Reached for DIFFERENT and also when the cache was missing or the value too big to cache,
        // so the disk always gets the value in those cases.
        if (needsWrite) {
          dataChanged = true;

          try {
            String tmpKey = TMP_FILE_PREFIX + key;
            File wFile = getFile(tmpKey);

            FileOutputStream fos = null;
            BufferedOutputStream bos = null;
            boolean tmpWritten = false;

            try {
              fos = new FileOutputStream(wFile);
              bos = new BufferedOutputStream(fos, OUTPUT_STREAM_BUFFER_SIZE);

              // readers of this key wait until the write is complete
              enqueueWrite(key);

              try {
                // getBytes() and readDiskFile's new String(bytes) both use the platform default
                // charset, so a value reads back as it was written.
                bos.write(dataStr.getBytes());
                bos.flush();
                fos.close();
                tmpWritten = true;
              } catch (Exception e) {
                CLogger.unconditionalInfoWithThrowable(TAG, "writeFile -- problem writing temp-file: " + tmpKey, e);
              }
            } catch (Exception e1) {
              CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem with writing setup: ", e1);
            } finally {
              FileUtils.closeQuietly(bos);
              FileUtils.closeQuietly(fos);
            }

            // only rename if the temp file was written
            if (tmpWritten) {
              success = wFile.renameTo(getFile(key));
            } else {
              // The temp file is dropped and the cache entry removed, so the cache doesn't keep a
              // value the disk never received.
              removeFile(tmpKey);
              removeFromCache(key);
            }

            removeFromWriteQueue(key);    // write complete
          } finally {
            written = success;
          }
        }

        // The "set-check" caller makes a V2 read skip the write-queue wait.
        long actualTs = getFileTimestamp(key, "set-check");

        // update the timestamp only if the data was written
        // and the timestamp is different
        if (success && (actualTs != timestamp)) {
          DEBUG_STMT("writeFile -- setting last modified to (sec): " + timestamp);
          setFileTimestamp(key, timestamp);
        }
      } catch (Exception e) {
        String msg2 = "writeFile -- Problem writing data file: ";
        CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, msg2, e);
      }

      try {
        // The outcome timestamp is read back from storage, so it is 0 after a delete or when no
        // timestamp could be stored.
        long actualTs = getFileTimestamp(key, "writeFile");
        writeOutcome.set(actualTs, dataChanged, written);
      }
      catch (Exception ex) {
        CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "writeFile -- problem: ", ex);
      }

    return true;
  }

   public static void addDataNative(String key, Object dataObject, long timestamp) {
      addData(key, dataObject, timestamp, RequestSource.NATIVE, null);
   }

   // Injects the changed keys the webview is subscribed to, grouped by notifier
   public static void injectChangedDataForWebview () {
    PWGWebViewFragment webviewFragment = getWebViewFragment();
    if (null == webviewFragment) {
      CLogger.logAtPriority(TAG, Log.WARN, "injectChangedDataForWebview -- no webview to update!");
      return;
    }

    int nbChangedKeys = (null != changedKeys) ? changedKeys.size() : 0;
    if (nbChangedKeys <= 0) {
      return;
    }

    RequestSource source = RequestSource.NATIVE;
    WebController.getSingleton();

    // The copy keeps the grouping stable while other threads add changed keys.
    ArrayList<String> keyCopy = new ArrayList<>(changedKeys);

    try {
      JSONObject keysByNotifier = orderCompoundKeysByNotifiers(source, keyCopy);

      String notifier;
      JSONArray keys;
      int size1;

      int nbNotifiers = keysByNotifier.length();
      if (nbNotifiers > 0) {

        JSONArray notifiers = keysByNotifier.names();
        for (int i = 0; i < nbNotifiers; i++) {
          try {
            notifier = notifiers.optString(i);
          } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, "injectChangedDataForWebview -- failed to get notifier", e);
            continue;
          }

          try {
            keys = keysByNotifier.optJSONArray(notifier);
          } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, "injectChangedDataForWebview -- failed to get keyList", e);
            continue;
          }

          int keyCount = (null != keys) ? keys.length() : 0;
          JSONArray injectKeys = new JSONArray();

          for (int j = 0; j < keyCount; j++) {
            String key;

            try {
              key = keys.getString(j);
            } catch (Exception e) {
              CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, "injectChangedDataForWebview -- failed to get key from keyArray", e);
              continue;
            }

            if (!WebController.isSubscribedTo((key))) {
              String msg = "injectChangedDataForWebview -- webview not subscribed to key; " + key + " (skipping)";
              CLogger.logAtPriority(TAG, Log.VERBOSE, msg);
              // The compound key is rebuilt from the group and the plain key, e.g. "map" and
              // "Tides" give "Tides^map", so the exact changedKeys entry is removed.
              removeChangedKey("@all".equals(notifier) ? key : key + NOTIFIER_KEY_SEPARATOR + notifier);
            } else {
              injectKeys.put(key);
            }
          }

          if ("@all".equals(notifier)) notifier = null;
          size1 = injectKeys.length();
          if (size1 > 0) {
            webviewFragment.inject_updatedData(injectKeys, "injectChangedDataForWebview", source, notifier);
          }
        }
      }
    } catch (Exception e) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in injectChangedDataForWebview", e);
    }
  }

   /** Adds data from native code, with the given notifier */
   public static void addDataWithNotifier(String key, Object dataObject, long timestamp, String notifier) {
      DataManager.addData(key, dataObject, timestamp, RequestSource.NATIVE, notifier);
   }

   /**
    * 0 is the "no timestamp" value used by every getter in this class.
    */
   public static boolean hasTimestamp(long ts) {
      return (ts != 0L);
   }

   /**
    * Returns true only when the key was added; the contains check and add are separate steps on
    * the CopyOnWriteArrayList.
    */
   private static boolean addKeyIfNew(String key) {

      boolean isNew = false;

      if (!knownKeys.contains(key)) {

        if (keysInitialized) DEBUG_STMT("addKeyIfNew -- Adding this key: " + key);

        knownKeys.add(key);
        isNew = true;
        if (keysInitialized) keyAddCount += 1;
      }

      return isNew;
   }

   public static ArrayList<String> getKeysWithPrefix(String prefix) {
      ArrayList<String> items = keysWithPrefixInKeyList(knownKeys, prefix);
      return items;
   }

   /**
    * Returns null, not an empty list, when the list is empty or the prefix is null or empty;
    * getDataKeysWithPrefix instead returns all keys for a null prefix.
    */
   public static ArrayList<String> keysWithPrefixInKeyList(CopyOnWriteArrayList<String> keyList, String prefix) {

      ArrayList<String> matches = null;
      int total = (keyList == null ? 0 : keyList.size());

      if (0 == total) return null;

      if (null == prefix) {
         return null;
      }

      int len = prefix.length();
      if (0 == len) {
         return null;
      }

      matches = new ArrayList<>();

      for (int i = 0; i < total; i++) {
        try {
          String key = keyList.get(i);
          if (!key.startsWith(prefix)) continue;
          matches.add(key);
        } catch (Exception e) {
          CLogger.errorWithThrowable(TAG, "problem in keysWithPrefixInKeyList", e);
        }
      }

      return matches;
   }

   // Loads JSON data from an asset file and stores it under 'key'
   public static boolean loadJSONData(String filename, String key) {
      boolean success = false;

     Context c = getContext();

      // ignore *_TEST data in release builds
    if (filename.endsWith("_TEST") && AppUtils.isEnabled())  {
      String msg = "DataMgr.loadJSONData -- ignoring request to load '*_TEST* data for release build; key: " + filename;
      CLogger.warn(TAG, msg);
      return false;
    }

      String json = null;
      try {

         CLogger.logAtPriority(TAG, Log.DEBUG, "DataMgr.loadJSONData -- reading from: " + filename);

         json = FileUtils.loadAssetText(c, filename);
         if (null == json || json.length() == 0) {
            String msg = "DataMgr.loadJSONData -- FAILED to read from: " + filename;
            CLogger.logAtPriority(TAG, Log.WARN, msg);
         } else {

            // the first character determines the type of data
            if (json.startsWith("[")) {
               JSONArray arr = new JSONArray(json);
               if (arr.length() == 0) {
                  String msg = "DataMgr.loadJSONData -- WARNING: no data for: " + filename;
                  CLogger.warn(TAG, msg);
               } else {
                  try {
                     DataManager.addData(key, arr, 0L, RequestSource.NATIVE, null);
                     success = true;
                  } catch (Exception e) {
                     CLogger.errorWithThrowable(TAG, "DataMgr.loadJSONData -- problem adding data: ", e);
                  }
               }
            } else {
               JSONObject jobj = new JSONObject(json);

               if (jobj.length() == 0) {
                  String msg = "WARNING: no data for: " + filename;
                  CLogger.warn(TAG, msg);
               } else {
                  try {
                     DataManager.addData(key, jobj, 0, RequestSource.NATIVE, null);
                     success = true;
                  } catch (Exception e) {
                     CLogger.errorWithThrowable(TAG, "DataMgr.loadJSONData -- problem adding data: ", e);
                  }
               }
            }
         }

      } catch (Exception e) {
         String msg = "DataMgr.loadJSONData -- problem adding: " + filename;
         CLogger.unconditionalInfoWithThrowable(TAG, msg, e);
      }

      String msg2 = (success)?("successfully"):("FAILED to");
      msg2 = "DataMgr.loadJSONData -- " + msg2 + " read from file: " + filename;
      CLogger.infoWithTag(TAG, msg2);

      return success;
   }

   /**
    * Logs only when the elapsed time is above threshold: threshold 5 with 3 ms elapsed logs
    * nothing, with 8 ms it logs "time: <tag> == 8 msec".
    */
   public static void logTiming (long startTime, String nameTag, int threshold, Object msg) {
      long now = System.currentTimeMillis();
      long diff = now - startTime;
      if (threshold < diff) {
         CLogger.logAtPriority(TAG, Log.VERBOSE, "time: " + nameTag + " == " + diff + " msec " + (((null != msg) ? msg.toString() : "")));
      }
   }

   /**
    * Adds the compound key once; the check and add run under notifyLock, so a notification in
    * progress can't clear the list between them.
    */
   private static void addToModifiedList (final String key) {

      if (rememberModifications) {
         boolean inList = false;

         synchronized(notifyLock) {
            inList = modifiedKeys.contains(key);
            if (!inList) {
               modifiedKeys.add(key);
            }

            if (!inList) CLogger.infoWithTag(TAG, "addToModifiedList -- Adding this key: " + key);
         }
      } else {
         CLogger.logAtPriority(TAG, Log.ERROR, "addToModifiedList -- NOT remembering modification! Is this right?");
      }
   }

   public static void logTimingDefault(long startTime, String tag, Object msg) {
      // A threshold of -1 logs every call, since elapsed time is never negative.
      logTiming(startTime, tag, -1, msg);
   }

   // marks 'key' as being written; readers of the key wait until it is removed
   private static boolean enqueueWrite(String key) {
      // offer never blocks: when another key holds the single slot it returns false at once.
      return writeQueue.offer(key);       // can't block -- write will never complete if it does
   }

   /**
    * Skips the "set-check" reads made by every write and the dump task's reads, which would repeat
    * a line for each key.
    */
   private static void logTimestamp(String caller, String key, long ts) {
      // don't display repetitive information
      if ("set-check".equals(caller)) return;
      if (DataDumpTask.TAG.equals(caller)) return;

      if (DISPLAY_TS_READS) {
         String msg = "logTimestamp(" + caller + ") -- key: " + key + " ; ts: " + ts;
         DEBUG_STMT(msg);
      }
   }

  /**
   * Logs each known key as five lines: name, data, size, timestamp, and an end marker. It reads
   * through readFile, so it waits for pending writes; any failure is rethrown as
   * BaseRuntimeException with the original message.
   */
  private static void logAllData(boolean includeData) {
    final String TAG = DataDumpTask.TAG;
    String key = null;
    try {
      if (!nativeLogEnabled) {
        CLogger.unconditionalInfo(DataManager.TAG, "allData -- native logging not setup & enabled. Won't log!");
        return;
      }

      int nbKeys = knownKeys.size();

      CLogger.unconditionalInfo(DataManager.TAG, "allData -- currently there are " + nbKeys + " keys");

      for (int i = 0; i < nbKeys; i++) {

        int index = i + 1;
        key = knownKeys.get(i);

        // key name and the key itself
        String msg = String.format(Locale.US, "|%3d| %-18s\t%s", index, "Info for key:", key);
        CLogger.logAtPriority(TAG, Log.INFO, msg);

        String dataStr = readFile(key);
        int theSize = (null != dataStr) ? dataStr.length() : 0;
        dataStr = (null != dataStr) ? dataStr : "-null-";

        long aTimestamp = getFileTimestamp(key, TAG);
        String xtraMsg = "";

        if (includeData) {

          int truncSize = DataManager.TRIM_DISPLAY_AT;
          truncSize = Math.min(truncSize, dataStr.length());
          // A value of 200 or more characters is cut to 200 and marked "-trunc"; a value of 150 is
          // kept whole and unmarked.
          if (DataManager.TRIM_DISPLAY_AT == truncSize) xtraMsg += "-trunc";

          dataStr = dataStr.substring(0, truncSize);

          int origSize = dataStr.length();
          // Backslashes are removed for display only; a change in length marks the line "-unesc".
          dataStr = dataStr.replace("\\", "");
          int newSize = dataStr.length();
          if (origSize != newSize) xtraMsg += "-unesc";

        }

        msg = String.format(Locale.US, "|%3d| (data%-12s)\t%s", index, xtraMsg, dataStr);
        CLogger.logAtPriority(TAG, Log.INFO, msg);

        msg = String.format(Locale.US, "|%3d| (size)%-12s\t%s", index, "", theSize);
        CLogger.logAtPriority(TAG, Log.INFO, msg);

        msg = String.format(Locale.US, "|%3d| (time)%-12s\t%s", index, "", aTimestamp);
        CLogger.logAtPriority(TAG, Log.INFO, msg);

        // end of the record identifier
        msg = String.format(Locale.US, "|%3d| ---", index);
        CLogger.logAtPriority(TAG, Log.INFO, msg);
      }

      // dump cache info if available
      dumpCacheInfo();

      CLogger.infoWithTag(DataManager.TAG, "allData -- dump complete");

    } catch (Exception e) {
      throw new BaseRuntimeException("allData -- problem dumping data" + e.getMessage());
    }
  }

	/**
	 * Marks a notification as pending and hands it to the singleton; notifyObservers clears the
	 * mark, so one pending state sends one round of updates.
	 */
	private static void notifyChangeForObservers() {
      pendingNotify = true;

      DataManager inst = DataManager.getInstance();

      if(inst == null) {
         String msg = "notifyChangeForObservers -- getSingleton returned null!";
         CLogger.logAtPriority(TAG, Log.ERROR, msg);
         return;
      }

      inst.notifyObservers();
   }

   /**
    * Evicts every entry and drops the cache; the next fromCache call sees null and builds a new
    * one through setupCache.
    */
   private static synchronized void cleanupCache() {
      LruCache<String, String> ref = fileCache;
      fileCache = null;

      boolean successful = false;
      if(ref != null) {
         ref.evictAll();
         successful = true;
      }

      int level = (successful) ? (Log.DEBUG):(Log.ERROR);
      String msg = (successful) ? ("evicted entries, then destroyed filecache"):("filecache did not exist!");
      msg = "cleanupCache -- " + msg;

      CLogger.logAtPriority(FC_TAG, level, msg);
   }

	// notifies the observers if any keys were modified
	public static void maybeNotifyObservers() {
		   if (rememberModifications) {
            synchronized(notifyLock) {
               if(modifiedKeys.size() > 0) {
                  notifyChangeForObservers();
               }
            }
		   }
	}

   public static void clearAllData() { clearData(true); }

   /**
    * Deletes either every file or only the user keys, then runs initialize so knownKeys matches
    * what is left on the disk, and finally starts a dump.
    */
   private static void clearData(boolean deleteUserData) {
      String msg = (deleteUserData == true) ? ("_ALL_"):("user");
      msg = "clearData -- clearing " + msg + " data...";

      DEBUG_STMT(msg);

      if (deleteUserData) removeAllFiles();
      else                removeUserFiles();

      initialize();

      dumpAllData();
   }

   /**
    * Returns the element count for array data and -1 for anything else, including object data or a
    * missing key.
    */
   public static int getDataLength(String key) {
      int retVal = -1;

      JSONArray arr = getDataAsJSONArray(key);
      if (null != arr) retVal = arr.length();

      return retVal;
   }

   public static void clearUserData() { clearData(false); }

   // Groups keys by notifier: "KEY" goes under "@all", "KEY^<notifier>" under <notifier>
   private static JSONObject orderCompoundKeysByNotifiers (RequestSource source, ArrayList<String> keys) {

      JSONObject outKeys = new JSONObject();

      int nbKeys = keys.size();
      if(nbKeys > 0) {

         for (int i = 0; i < nbKeys; i++) {

            String key = keys.get(i);
            if(null == key) continue;

            String notifier;
            // Splits at the first '^': "A^b^c" gives key "A" and notifier "b^c".
            int notifierPosition = key.indexOf(NOTIFIER_KEY_SEPARATOR);

            if (-1 != notifierPosition) {
               notifier = key.substring(notifierPosition + 1);
               key = key.substring(0, notifierPosition);
            } else {
               notifier = "@all";
            }

            try {

               JSONArray keyList = outKeys.optJSONArray(notifier);
               if (null == keyList) {
                  keyList = new JSONArray();
               }

               keyList.put(key);
               outKeys.put(notifier, keyList);
            } catch (Exception e) {
              CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "orderCompoundKeysByNotifiersWithFiltering -- problem: ", e);
            }
         }

      }

      if (outKeys.length() != nbKeys) {
         String msg2 = "orderCompoundKeysByNotifiersWithFiltering -- Huh? number of 'filtered' keys is different that number of 'original' keys.";
         CLogger.logAtPriority(TAG, Log.ERROR, msg2);
       }

      return outKeys;
   }

    /**
     * getPath drops the trailing separator, so one is added back.
     */
    public static String getDataPath() {

       String rootPath = DataManager.getRootPath();
       String path = rootPath + File.separator;

      return path;
   }

  /**
   * Calls getDataManagerRoot, which also sets dataRootPath and creates the folder if needed.
   */
  private static String getRootPath() {
    File file = getDataManagerRoot();
    return file.getPath();

  }

  /**
   * Answers a data request: unknown keys get NULL and timestamp 0, known keys get their parsed
   * value and timestamp, and '.' gets every key with its timestamp. For [".","Tides","Nope"] with
   * only Tides known, it injects data {"Nope":null,".":{...},"Tides":{...}} and timestamps
   * {"Nope":0,".":<now>,"Tides":<ts>}.
   */
  private static void doRequestData (final JSONArray keys) {
    try {
      int keyCnt = keys.length();
      JSONObject dataItems = new JSONObject();      // what data we could get
      JSONObject timestamps = new JSONObject();     // and their timestamps
      ArrayList<String> missingKeys = JsonUtils.toStringList(keys);

      try {
        for (int i = 0; i < keyCnt; i++) {

          String thisKey = keys.optString(i);
          // Unknown keys are answered here and taken out of the list, which then holds the known
          // keys and the '.' request for the second pass.
          if ((null != thisKey) && !GET_DATA_KEYS_KEY.equals(thisKey) && !knownKeys.contains(thisKey)) {
            missingKeys.remove(thisKey);

            try {
              if (isVerboseRequests())
                CLogger.logAtPriority(TAG, Log.VERBOSE, "doRequestData -- [1] NO data for key: " + thisKey + " ; index[" + i + "]");
              dataItems.put(thisKey, JSONObject.NULL);
              timestamps.put(thisKey, 0);
            } catch (Exception e) {
              String msg = "doRequestData --  problem putting item &/or ts for key: " + thisKey;
              CLogger.logAtPriority(TAG, Log.ERROR, msg);
            }
          }
        }
      } catch (Exception e) {
        CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "doRequestData -- problem #1", e);
      }

      // the remaining keys are known (or the special '.' key)
      int sz = missingKeys.size();
      for (int i = 0; i < sz; i++) {

        String thisKey = missingKeys.get(i);
        boolean isDataKey = !GET_DATA_KEYS_KEY.equals(thisKey);
        boolean fileExists = knownKeys.contains(thisKey);
        String thisData;

        if (isDataKey && !fileExists) {
          String msg3 = "doRequestData -- WARNING: appear not to have remembered this key!? " + thisKey;
          CLogger.logAtPriority(TAG, Log.VERBOSE, msg3);
        }

        thisData = (isDataKey && fileExists) ? readFile(thisKey) : null;
        int dataSize = (null != thisData) ? thisData.length() : 0;
        boolean addTimestamp;
        boolean noData;

        if (isDataKey && (null == thisData)) {

          dataItems.put(thisKey, JSONObject.NULL);

          if (isVerboseRequests())
            CLogger.logAtPriority(TAG, Log.VERBOSE, "doRequestData -- [2] data does NOT EXIST for key: " + thisKey + " ; index[" + i + "]");

          addTimestamp = true;
          noData = true;
        } else {
          if (isDataKey) {
            // Empty data is treated as a string and sent as is; otherwise the first character
            // decides the type.
            DMDataType dtType = thisData.isEmpty() ? DMDataType.STRING : JsonUtils.dataTypeOf(thisData.substring(0, 1));
            if (DMDataType.JSON_OBJECT == dtType) {
              try {
                dataItems.put(thisKey, new JSONObject(thisData));
                addTimestamp = true;
              } catch (JSONException je) {
                CLogger.unconditionalInfo(TAG, "doRequestData -- Cannot convert data into a JSONObject... Giving up! " + je.getMessage());
                // A value that fails to parse is left out of both maps, so the data and timestamp
                // counts still match.
                addTimestamp = false;
              }

            } else if (DMDataType.JSON_ARRAY == dtType) {
              try {
                dataItems.put(thisKey, new JSONArray(thisData));
                addTimestamp = true;
              } catch (JSONException je) {
                CLogger.unconditionalInfo(TAG, "doRequestData -- Cannot convert data into a JSONArray... Giving up! " + je.getMessage());
                addTimestamp = false;
              }
            } else if (DMDataType.STRING != dtType) {
              if(AppUtils.isDisabled()) {
                 // Throws only when AppUtils.isDisabled is true; the outer catch then logs and
                 // nothing is injected for this request.
                 throw new DataException("doRequestData -- got a request for data that is not JSON... Unsupported!?");
              }
              addTimestamp = false;
            } else {
              dataItems.put(thisKey, thisData);
              addTimestamp = true;
            }
          } else {
            // the '.' key asks for all keys and their timestamps
            dataItems.put(GET_DATA_KEYS_KEY, getDataKeysAndTimestamps());
            // The '.' entry is stamped with the current time in seconds, not a file time.
            timestamps.put(GET_DATA_KEYS_KEY, (System.currentTimeMillis() / 1000));
            addTimestamp = false;
          }
          noData = false;
        }

        if (addTimestamp) {
          long ts = (noData) ? (0) : getFileTimestamp(thisKey, "doRequestData");
          timestamps.put(thisKey, ts);

          if (isVerboseRequests() && !noData) {
            String msg2 = "doRequestData -- data for key: " + thisKey + " ; index[" + i + "] ; size: " + dataSize + " ; ts: " + ts;
            CLogger.logAtPriority(TAG, Log.VERBOSE, msg2);
          }
        }
      }

      receivedDataForWebview(dataItems, timestamps, "doRequestData", RequestSource.BRIDGE, "@all");
    } catch (Exception e) {
        CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "doRequestData -- Problem getting data; keys: " + keys, e);
    }
  }

  /**
   * Returns null for a missing file or a read error; the bytes are decoded with the platform
   * default charset, matching writeFile's getBytes().
   */
  private static String readDiskFile (String key) {

    System.currentTimeMillis();

    File rFile = getFile(key);
    if (!rFile.exists()) return null;

    String dataStr = null;

    byte[] data = null;

    try {
      data = FileUtils.readFileBytes(rFile);
      dataStr = new String(data);
    } catch (FileNotFoundException fnf) {
      // existence was checked above
    } catch (Exception e) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in readDiskFile -- ", e);
    }

    return dataStr;
  }

  private static void dumpAllData () {
    dumpAllDataWithReason(null);
  }

  /**
   * Waits for a write in progress on the same key before reading.
   */
  protected static String readFile(String key) {
    // NOTE: All 'readFile' operations will wait until a write
    // completes ...

    return readFileCached(key, false);
  }

  /**
   * Reads the logging state, then runs logAllData on a background task so the caller doesn't wait
   * for the dump.
   */
  public static void dumpAllDataWithReason (String reason) {

    nativeLogEnabled = CLogger.isLoggingEnabled();
    if (!nativeLogEnabled) {
      CLogger.unconditionalInfo(DATA, "dumpAllData -- logging either not enabled, or setup yet. Exiting.");
      return;
    }

    try {
      if(reason != null) {
         String msg = "dumpAllData -- dumping data; reason: " + reason;
         DEBUG_STMT(msg);
      }
      DataDumpTask task = new DataDumpTask();
      task.execute();
    } catch (Exception e) {
      CLogger.warnWithThrowable(DATA, "problem dumping settings: ", e);
    }
  }

  // Reads the data for a key from the cache, falling back to the disk.
  // Unless 'crashFasterOnError' is set, waits while the key is being written.
  private static String readFileCached(String key, boolean crashFasterOnError) {

    final String heading = "DataMgr.readFile(" + key + ", " + crashFasterOnError + ") -- ";

    long start = System.currentTimeMillis();

    if (!crashFasterOnError && TextUtils.equals(writeQueue.peek(), key)) {

      long waitStart = System.currentTimeMillis();
      CLogger.logAtPriority(TAG, Log.VERBOSE, heading + "About to sleep");

      boolean keepTrying = true;
      while(keepTrying) {

        try { Thread.sleep(10L); } catch (InterruptedException e) {  }

        keepTrying = TextUtils.equals(writeQueue.peek(), key);
      }

      logTimingDefault(waitStart, heading, "writing is complete");
    }

    String dataStr = fromCache(key);
    if (null != dataStr) {
      // not a disk read
      logTiming(start, heading + "(CACHE)", 5, key);
      return dataStr;
    }
    logTiming(start, heading + "(CACHE-MISS)", 5, key);

    // Once the cache exists, a key that isn't known and isn't a timestamp entry returns null
    // without reading the disk; without a cache the disk is read for any key.
    if (isCacheSetUp() && !key.startsWith(TS_FILE_PREFIX) && !knownKeys.contains(key)) {
      CLogger.logAtPriority(TAG, Log.VERBOSE, heading + "not a known key. Ignoring");
      return null;
    }

    dataStr = readDiskFile(key);

    // keep the cache in sync with what is on disk
    replaceIfChanged (key, dataStr);

    logTiming(start, heading + "(total)", 5, key);

    return dataStr;
  }

  /**
   * Logs the cache's toString, which for LruCache reports its size limit and hit rate.
   */
  public synchronized static void dumpCacheInfo() {
    if (cacheIsNull()) {
      CLogger.logAtPriority(FC_TAG, Log.ERROR, "dumpCacheInfo -- cache is null!");
      return;
    }

    CLogger.unconditionalInfo(FC_TAG, "dumpCacheInfo -- *** " + fileCache + " ***");
  }

  /**
   * Injects requested data into the webview. When the data map is empty or its size differs from
   * the timestamp map, each timestamp key lacking data gets NULL: timestamps {"A":5,"B":0} with
   * data {"A":{...}} adds "B":null. Extra data keys without timestamps are left as they are.
   */
  public static void receivedDataForWebview(JSONObject dataItems, JSONObject timestamps, String caller, RequestSource source, String notifier) {
    if ("@all".equals(notifier)) notifier = null;

    String msg;

    int dataItemCount = dataItems.length();
    int timestampCount = timestamps.length();

    boolean dataSizesDiffer = (dataItemCount != timestampCount);
    if (dataSizesDiffer) {
      msg = "receivedDataForWebview -- checking item counts: 'dataItems' and 'timestamps' do not match! YIKES!";
      CLogger.logAtPriority(TAG, Log.ERROR, msg);
    }

    if ((dataItemCount == 0) || dataSizesDiffer) {

      // add a null data item for each timestamp without one
      msg = dataItemCount == 0 ? "'values' was empty!" : "count of keys & timestamps do not match";
      msg = "receivedDataForWebview -- " + msg + " ; attempting to fix based on timestamps";

      CLogger.logAtPriority(TAG, Log.WARN, msg);

      JSONArray keys = timestamps.names();
      int nbTimestampKeys = (null != keys) ? keys.length() : 0;

      for (int i = 0; i < nbTimestampKeys; i++) {
        try {

          String thisKey = keys.getString(i);
          if (null == thisKey) continue;

          if (dataItems.opt(thisKey) == null) {
            dataItems.put(thisKey, JSONObject.NULL);
          }
        } catch (Exception e) {
          CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "receivedDataForWebview -- problem repairing dataItems/Timestamps", e);
        }
      }

    }

    PWGWebViewFragment webview = getWebViewFragment();

    if (null != webview) {
      webview.inject_receivedData(dataItems, timestamps, caller, source, notifier);
    } else {
      msg = "receivedDataForWebview -- no webview to inject into! Can't notify...";
      CLogger.logAtPriority(TAG, Log.ERROR, msg);
    }
  }

    /**
     * Removes the file, timestamp and entry of each known key; unlike clearAllData it doesn't
     * rescan the folder, so files that are not keys stay.
     */
    public void removeAll() {

      JSONArray allKeys = getDataKeys();
      int keyCount = allKeys.length();

      for (int i = 0; i < keyCount; ++i) {
        String key = allKeys.optString(i);

        if (TextUtils.isEmpty(key)) continue;

        try {
          if (isKnownKey(key)) {
            removeData(key);
          }
        } catch (Exception e) {
          CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "removeAll -- problem: ", e);
        }
      }

    }

    // ---------------- observers
    public void removeObserver (Observer observer) {
      // Called from removeAllObservers while that method already holds observerLock; Java monitors
      // are reentrant, so it doesn't block there.
      synchronized(observerLock) {
         if (null == observer) return;

         boolean removed = observers.remove(observer);
         if (!removed) {

            String msg = "removeObserver -- WARNING: unable to remove observer named: " + observer.getName();
            CLogger.logAtPriority(TAG, Log.ERROR, msg);
         }
      }
   }

   /**
    * Iterates over a copy because removeObserver changes the list, then clears it and turns off
    * immediate webview injection.
    */
   public void removeAllObservers() {
      synchronized(observerLock) {
         int sz = observers.size();
         if (sz > 0) {

            // iterate over a copy, as removeObserver modifies the list
            ArrayList<Observer> obvs = new ArrayList<>(observers);

            for (Observer obv : obvs) {

               if (null == obv) continue;
               removeObserver(obv);
            }

            observers.clear();
         }

         disableInjection();
      }
   }

   /**
    * Clears the key lists, marks the manager uninitialized, stops the executor and drops the
    * cache; startup rebuilds all of these. dataRootPath and the format version are kept.
    */
   public void shutdown() {
      synchronized(lifecycleLock) {
         resetKeyState();

         initialized = false;

         shutdownExecutor();

         CLogger.logAtPriority(TAG, Log.INFO, "DM.shutdown -- filecache stats (before cleanup) ; mFileCache: " + fileCache);
         cleanupCache();

         CLogger.logAtPriority(TAG, Log.DEBUG, "DM.shutdown -- mInitialized: " + initialized + " ; mKeysInitialized: " + keysInitialized + " ; mFileCache: " + fileCache);

      }

      CLogger.logAtPriority(TAG, Log.VERBOSE, "DM.shutdown -- Done");
   }

   /**
    * On the first call builds the cache, clears temp files and the startup key, scans the disk for
    * keys, and then enables key counting and injection. Later calls only make sure the cache
    * exists. Failures are logged and leave initialized false, so the next call tries again.
    */
   public void startup() {
      CLogger.logAtPriority(TAG, Log.ERROR, "DM.startup -- Starting...");

      if(initialized) {
         setupCache();
         String msg = "DM.startup -- already initialized!! mInitialized: " + initialized + " ; mKeysInitialized: " + keysInitialized + " ; mFileCache: " + fileCache;
         CLogger.logAtPriority(TAG, Log.DEBUG, msg);
         return;
      }

      synchronized(lifecycleLock) {

         try {

            DataManager me = DataManager.getInstance();
            if (me == null) {
               throw new DataException("DataManager -- getSingleton returned null!");
            }

            // The cache is set up before the cleanup and scan, so their removeFromCache calls find
            // a cache to work on.
            setupCache();

            cleanupOnStartup();

            // build the master list of keys
            initializeKeysFromFiles();

            keysInitialized = true;
            injectEnabled = true;
            initialized = true;

            String msg = "DM.startup -- mInitialized: " + initialized + " ; mKeysInitialized: " + keysInitialized + " ; mFileCache: " + fileCache;
            CLogger.logAtPriority(TAG, Log.DEBUG, msg);

            CLogger.logAtPriority(TAG, Log.VERBOSE, "DM.startup -- Done!");
         } catch (Exception e) {
           CLogger.unconditionalInfoWithThrowable(TAG, "DM.startup -- Fatal problem creating DataManager", e);
         }
      }
   }

   // ----- observable: requirement
   @Override
   public String getName() {
      // Observers are matched by this name in addObserver.
      return DataManager.class.getSimpleName();
   }

   @Override
   public void checkSubject(Subject whom, SourceType srcType) {
      if (SourceType.DATA != srcType) {
         throw new DataException("DataMgr.setSubject only knows about DATA");
      }
   }

   @Override
   public void onUpdate(SourceType srcType, ArrayList<String> pW) {
      if (SourceType.DATA != srcType) {
         throw new DataException("DataMgr.update -- only know about DATA");
      }

      DEBUG_STMT("Update received; [SourceType: " + srcType + "] -- " + pW);
   }

   /**
    * An observer with the same name replaces the earlier one in place, so re-registering doesn't
    * add duplicates; checkSubject is then called on it and may throw, leaving it registered.
    */
   public void addObserver(Observer observer) {
      synchronized(observerLock) {
         if (null == observer) return;
         String name = observer.getName();

         boolean inList = false;

         // replace an observer with the same name
         int sz = (null == observers) ? 0 : observers.size();
         for (int i = 0; i < sz; i++) {
            Observer obv = observers.get(i);

            if ((null == obv) || !obv.getName().equals(name)) continue;

            observers.set(i, observer);
            inList = true;

            break;
         }

         if (!inList) {
            observers.add(observer);
         }

         observer.checkSubject(this, SourceType.DATA);

         int nbObservers = observers.size();

         if (EXPECTED_OBSERVERS < nbObservers) {
            String msg = "addObserver -- WARNING: we have more observers than expected. Is this right? Dumping observers:-";
            CLogger.logAtPriority(TAG, Log.ERROR, msg);

            int i = 1;
            for (Observer obv : observers) {
               if (null == obv) continue;

               name = obv.getName();

               msg = " . Observer #%d == %s";
               msg = String.format(Locale.US, msg, i, name);
               CLogger.logAtPriority(TAG, Log.ERROR, msg);

               i += 1;
            }
         }

      }
   }

   /**
    * Sends the same snapshot of modified keys to each observer, logs an exception from one
    * observer without stopping the others, and clears the modified keys afterwards. The list is
    * copied under observerLock, so observers may be added or removed during the callbacks.
    */
   public void notifyObservers () {
      ArrayList<Observer> notifyObservers;
      synchronized(observerLock) {

         if(!pendingNotify) return;

         // notify a copy of the list
         notifyObservers = new ArrayList<>(observers);
         pendingNotify = false;
      }

      int obvCount = notifyObservers.size();
      if (0 == obvCount) {
         String msg = "notifyObservers -- no observers. Nothing to do!";
         CLogger.warn(TAG, msg);
         return;
      }

      try {
         ArrayList<String> changed  = takeModifiedKeys();

         String name;
         for (Observer obv : notifyObservers) {
            name = obv.getName();

            try {
               obv.onUpdate(SourceType.DATA, changed);

            } catch (Exception e) {
               String msg2 = "notifyObservers -- problem sending update to observer: " + name;
               CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, msg2, e);
            }
         }

      } catch (Exception e) {
         String msg2 = "notifyObservers -- problem sending update to observers; all observers affected";
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, msg2, e);
      }

      try {
         clearModifiedKeys();
      } catch (Exception e) {
         CLogger.unconditionalInfo(TAG, "notifyObservers -- problem resetting notify lists");
      }

   }

   // Dumps all the data to the log in the background
   private static class DataDumpTask extends AsyncTaskBase<Void, Void, Void> {
      public static final String TAG = DataManager.class.getSimpleName() + "$c";

      @Override
      protected Void doInBackground(Void unused) {
         synchronized (getDumpLock()) {
            try {
               DataManager.logAllData(DataManager.verboseDump);
            } catch (Exception e) {
               CLogger.warnWithThrowable(TAG, "Problem dumping data: ", e);
            }

            return null;
         }
      }

      @Override
      public String getClassname() {
         return TAG;
      }
   }

  // cache of key -> data; an entry's size is its length in characters
  private static class StringCache extends LruCache<String, String> {

    public StringCache(int bytes) {
      super(bytes);
    }

    @Override
    protected void entryRemoved (boolean evicted, String key, String oldValue, String newValue) {
    }

    @Override
    protected int sizeOf(String key, String value) {
      // An entry costs its length in characters, so a 1000-character value uses 1000 units of
      // cacheSize whatever its byte size; LruCache evicts least recently used entries until the
      // total fits.
      return value.length();
    }
  }

   @Keep
   public enum DMDataType {
      JSON_OBJECT,
      JSON_ARRAY,
      STRING,
      UNKNOWN
   }
}
