package com.evledor.mobile.android.pref.mgr.sm;

import android.util.Log;

import com.evledor.mobile.android.pref.mgr.PrefDescriptor;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.PrefType;
import com.evledor.mobile.android.pref.mgr.PrefValue;
import com.evledor.mobile.android.pref.mgr.PrefsWrapper;
import com.evledor.mobile.android.pref.mgr.PrefsWrapper.EditorWrapper;
import com.evledor.mobile.android.pref.mgr.SettingsDelta;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.SettingsRegistry;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DataException;
import com.evledor.mobile.android.util.DateUtils;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.offshore.pref.gui.PWPreferenceFragmentBase;
import app.constants.AppConstants;
import app.settings.PwSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class contains any functions to manage storing settings into the
 * app's 'preference' storage, as well as restoring these settings
 * from the prefs.
 */
public abstract class SettingsPrefs extends SettingsBase2 {

  /** Logging / debugging tag for this class. */
  private static final String TAG = "SMPrefs";
  
  /**
   * Logging tag for the 'pref file' dump.
   * May contain user private data!
   */
  private static final String PREFFILE_DUMP = "PrefFile";

  // logging tags for restoring / saving settings
  private final static String RESTORE_TAG = "Setn-INIT";
  private final static String SAVE_TAG = "Setn-WRITE";
  private static final boolean DUMP_UNCONDITIONALLY = true;
  
  // used to "hide" sensitive data in the logs  
  protected static final String HIDDEN = "-hidden-";

  private static final boolean NULL_WARNING = false;

  /**
   * Used to indicate if the developer-specific settings (switches,
   * flags, etc.) have already been initialized out of preferences storage.
   */
  private static boolean developerSettingsReady = false;

  /**
   * Internal setting key; listed as an "invariant" key, so it
   * is never written out to the preferences.
   */
  public static final String INT_REBUILD_PREFS_KEY = "Internal_RebuildPrefs";

  /**
   * Special SETTING key indicating that UNKNOWN prefs should be REMOVED.
   * By default, unknown preferences are preserved.
   * When this setting is 'true', preference keys that are not current settings,
   * and that don't start with "Client_" or "Internal_", are removed when saving.
   */
  public static final String INT_REMOVEUNKNOWNSMPREFSETTINGS = "Internal_RemoveUnknownSMPrefSettings";
  
  /**
   * Array of setting keys that are never written out to the preferences.
   * Initialized with {@link #INT_REBUILD_PREFS_KEY}.
   *
   * @see #addInvariantKeys(String[], String)
  */
  private static String[] invariantKeys = { INT_REBUILD_PREFS_KEY };
  
  /** 
   * Array of keys of preferences of <b><code>int</code></b> type.
   * Initialized as an empty array. 
   */
  private static String[] integerKeys = {  };
  
  /** 
   * Array of <b><code>long</code></b> type of preferences.
   * Initialized as an empty array. 
   */
  private static String[] longKeys = {  };
  
  /** Array of <b><code>double</code></b> type of preferences.
   * Initialized as an empty array. */
  private static String[] doubleKeys = {  };
  
  /**
   * 'Number' types of setting keys, used for conversions.
   */
  public enum ValueKind {
    /** when no conversion should be done. */
    NO_CONVERSION, 
    
    /** when we want to do a generic 'integer' conversion. */
    INTEGER,
    
    /** generic 'long' type conversion */
    LONG,
    
    /** generic 'double' type conversion */
    DOUBLE,
    
    /** generic 'java.lang.Number' */
    DEFAULT
    };
    
  /** 
   * "#!S"  basic prefix code used to prefix strings
   * with a flag indicating that the remaining part
   * of the string should be treated as the value.  
   * Used to encode 'prefix' values, so that the original
   * (unescaped) value can be recovered when read in
   * from preferences.
   * @see #stripEncodingPrefix(String)
   * @see #updateGUIPrefFromSettingChange(String, Object)
   */
  private static final String STRINGPREF_V2_PREFIX = "#!S";
  
  /**
   * "#!SS" full prefix for a string.
   * @see #STRINGPREF_V2_PREFIX
   * @see #stripEncodingPrefix(String)
   * @see #updateGUIPrefFromSettingChange(String, Object)
   */
  private static final String STRINGPREF_STRING_PREFIX = "#!SS";
  
  /**
   * "#!SL" full prefix for a long.
   * @see #STRINGPREF_V2_PREFIX
   * @see #stripEncodingPrefix(String)
   * @see #updateGUIPrefFromSettingChange(String, Object)
   */
  private static final String STRINGPREF_LONG_PREFIX = "#!SL";
  
  /**
   * "#!SD" full prefix for a double.
   * @see #STRINGPREF_V2_PREFIX
   * @see #stripEncodingPrefix(String)
   * @see #updateGUIPrefFromSettingChange(String, Object)
   */
  private static final String STRINGPREF_DOUBLE_PREFIX = "#!SD";
  
  
  /**
   * Marker string identifying that value contains an ENCODED
   * non-String setting!  Use this marker 'prefix' so that ambiguous
   * (numeric) parsing can be avoided.
   */
  protected static final String ENCODING_PREFIX = "#!";
  
  /**
   * Encoding flag for strings
   * @see #convertToNumberTypeIfRequired(String, Object)
   */
  private static final String ENCODED_STRING = "S";
  
  /**
   * Encoding type for longs (if not a declared setting type).
   * @see #convertToNumberTypeIfRequired(String, Object)
   */
  private static final String ENCODED_LONG = "L";
  
  /**
   * Encoding type for doubles (if not a declared setting type)
   * @see #convertToNumberTypeIfRequired(String, Object)
   */
  private static final String ENCODED_DOUBLE = "D";

  /**
   * Add some "invariant" key(s).
   * 
   * @param keys Array of one, or more key values to be added to the list
   * of "invariant" keys.
   * Doesn't allow duplicates to be added.
   * @param big name of the caller, used for logging
   * 
   * @see #invariantKeys
   * @see #INT_REBUILD_PREFS_KEY
   */
  protected static void addInvariantKeys(final String[] keys, final String big) { 
    // A null or empty key array is a no-op and logs nothing.
    int len = keys == null ? 0 : keys.length;  
    if (len == 0) return; // "no keys"
     CLogger.unconditionalInfo(TAG, "addInvariantKeys -- keys: " + Arrays.toString(keys) +" ; called by: " +big);  
     // The list is grown on a local reference and published once at the end, so a key repeated
     // within the same call is also skipped: with invariantKeys {A} and keys {B, B, A}, the result
     // is {A, B}.
     String[] array = invariantKeys;
     for (int i = 0; i < len; i++) {
       final String key = keys[i];
       if (-1  == StringUtils.indexOfString(array, key)){ // missing, add it
          array = StringUtils.concatArrays(array, new String[]{key}); 
       } else {
         CLogger.logAtPriority(TAG, Log.DEBUG, "addNumericKeys -- ignoring duplicate key: "+ key);
       }
     }
     // Single assignment that replaces the static list with the grown copy.
     invariantKeys = array;
  }

  /**
   * Add some <i>numeric</i> keys of the given type.
   * 
   * @param keys Array of one, or more 'number' keys to be added to this type.
   * @param type 'kind' of values that are added
   * @param big name of the caller, used for logging
   */
  protected static void addNumericKeys(final String[] keys, final ValueKind type, final String big){
    // A null or empty key array is a no-op and logs nothing.
    int len = keys == null ? 0 : keys.length;
    if (len == 0) return; // "no keys"
    CLogger.unconditionalInfo(TAG, "addNumericKeys -- keys: " + Arrays.toString(keys) +" ; type: " +type+ " ; called by: " +big);
    String[] array;
    if (ValueKind.INTEGER == type) {
      array = integerKeys; 
    } else if (ValueKind.LONG == type) {
      array = longKeys;
    } else if (ValueKind.DOUBLE == type) {
      array = doubleKeys;
    } else {
      final String msg = "addNumericKeys -- does not handle type: " + type;
      CLogger.logAtPriority(TAG, Log.ERROR, msg);
      // The unsupported-kind error throws only when AppUtils.isDisabled() is true. Otherwise the
      // loop below still runs, but no list is replaced, because the final assignment handles only
      // INTEGER, LONG and DOUBLE.
      if (AppUtils.isDisabled()) {
        throw new DataException(msg);
      }
      array = null;
    }
    // Keys already in the chosen list, or repeated in this call, are skipped, so each list holds a
    // key at most once.
    for (int i = 0; i < len; i++) {
      final String key = keys[i];
      if (-1  == StringUtils.indexOfString(array, key)){ // missing, add it
        array = StringUtils.concatArrays(array, new String[]{key}); 
      } else {
        CLogger.logAtPriority(TAG, Log.DEBUG, "addNumericKeys -- ignoring duplicate key: "+ key);
      }
    }
    // Writes the grown array back to the static list for the same kind.
    if (ValueKind.INTEGER == type) {
      integerKeys = array;
    } else if (ValueKind.LONG == type) {
      longKeys = array;
    } else if (ValueKind.DOUBLE == type) {
      doubleKeys = array;
    }
  }

  /**
   * Returns the text of the converted Number, or "0" otherwise. For example, a non-numeric key
   * with the value "abc" is returned unchanged as a String, so the result is "0".
   */
  public static String convertNumericToString(final String key, final Object value) {  
    Object object = convertToNumberTypeIfRequired(key, value);  
    if (object != null) { 
      if (object instanceof Number) {
        return object.toString();
      }
    } else {
      CLogger.logAtPriority(TAG, Log.WARN, "convertNumericToString -- failed to convert to string for key: "+key+ " ; returning \"0\""); 
    }
    return "0";
  }

   
  /**
   * Convert a 'thing' into a long.
   * This convert handles: Integer, Long, Double and String values.
   *
   * @param key the setting name
   * @param val Value to be converted into a 'long'
   *
   * @return The "long" value from the given "val" parameter, or {@link DateUtils#sentinelValue} for
   *         failures.
   */
  protected static long convertToLong(final String key, final Object val) { 
    // The sentinel is returned for unsupported types and for parse failures; callers test for it
    // with DateUtils.sentinelValue.
    long value = DateUtils.sentinelValue; // returned for failures
    try {
      if (val instanceof Integer) {
        value = ((Integer) val).longValue();
      } else if (val instanceof Long) {
        value = ((Long) val).longValue();
      } else if (val instanceof Double) {
        // Double.longValue truncates toward zero: 2.9 becomes 2 and -2.9 becomes -2.
        value = ((Double) val).longValue();
      } else if (val instanceof String) {
        // Strings are parsed as doubles first, so "12.7" gives 12 and "1e3" gives 1000; an
        // unparsable string ends in the catch and yields the sentinel.
        value = Double.valueOf(val.toString()).longValue();
      } else {
        CLogger.warn(TAG, "convertToLong -- *** WARNING: convertToLong -- new value not an expected type [not Integer/Long/Double/String]");        
      }
    } catch (Exception e) {
      CLogger.logAtPriority(TAG, Log.ERROR, "convertToLong -- *** EXCEPTION: convertToLong -- cannot convert new value to a 'long'. Skipping."); 
    }
    return value;
  }

  
  /**
   * Convert an object that is either a String or a Numeric type into a
   * number type, where required.
   *
   * @param key the setting name
   * @param object Object to be converted
   *
   * @return The object converted to it's corresponding type, or same object if not one of the
   *         type(s) of interest.
   */    
  protected static Object convertToNumberTypeIfRequired(final String key, Object object) { 
    // isType only means non-null; a null object skips both conversion blocks and is returned as
    // null, or as null for a numeric key.
    final boolean isType = (object != null); 
    final SettingsManager sm = SettingsManager.getInstance();
    // Typed prefixes are decoded only in prefix mode, and only for String values.
    if (isType && isPrefixMode()) {
      if (object instanceof String) {
        String value = (String) object;
        // see if the string has an encoding prefix on it
        boolean isString = false;
        boolean isLong = false;
        boolean isDouble = false;
        // "#!SL42" yields Long 42, "#!SD1.5" yields Double 1.5, and "#!SSabc" yields the String
        // "abc".
        if (value.startsWith(STRINGPREF_STRING_PREFIX)) {
          isString = true;     
        } else if (value.startsWith(STRINGPREF_LONG_PREFIX)) {
          isLong = true;
        } else if (value.startsWith(STRINGPREF_DOUBLE_PREFIX)) {
          isDouble = true;
        }
        // The first four characters are dropped whenever the value starts with "#!S", even if none
        // of the three type flags matched. Such a value then falls through to the registry
        // conversion below.
        value = stripEncodingPrefix(value);
        if (isString) {
          return value; // clients expecting to do something with it, as a string
        } else if (isLong){
          try {
            // On a parse failure nothing is returned here; control reaches the registry
            // conversion, which strips the prefix again from the original object.
            Long val = Long.valueOf(value);
            return val;
          } catch (NumberFormatException x) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "convertToNumberTypeIfRequired -- number is not a Long", x); 
          }
        } else if (isDouble){
          try {
            Double val = Double.valueOf(value);
            return val;
          } catch (NumberFormatException x) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "convertToNumberTypeIfRequired -- number is not a Double", x); 
          }
        } // otherwise, try it as a double or long below...
      } // if 'string' type prefix
    }
    
    // Only settings the registry reports as numeric are converted; all other values are returned
    // as they came in.
    if (SettingsRegistry.isNumericSetting(key)) {
      Object newObject = null; // retVal in case nothing is found
      if (isType) { // handles both String and Number types
        final String value = stripEncodingPrefix(object.toString()); 
        // isIntegralSetting gives the starting value for the long attempt; the key lists below can
        // force it on, but never off.
        boolean convertToLong = sm.isStartTimeUnixKey(key);
        boolean convertToDouble;
        // INTEGER and LONG keys try only the long conversion. NO_CONVERSION keeps the integral
        // flag and skips the double. DOUBLE and DEFAULT try the double, and an integral key then
        // also tries the long, which replaces it: "3.0" becomes Double 3.0, then Long 3.
        switch (getKeyType(key)) {
          case INTEGER:
          case LONG:
            convertToDouble = false;
            convertToLong = true;
            break;
          case NO_CONVERSION:
            convertToDouble = false;
            break;
          default:
            convertToDouble = true;
            break;
        }
        // A failed double parse leaves newObject null unless the long conversion succeeds.
        if (convertToDouble) { 
          CLogger.infoWithTag(TAG, "convertToNumberTypeIfRequired -- attempting to convert to double for key: "+ key);
          try {
            newObject = Double.parseDouble(value);
          } catch (NumberFormatException x) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "convertToNumberTypeIfRequired -- Problem converting numeric type to a double, conversion failed", x);
          } catch (Exception e) {
            CLogger.unconditionalInfoWithThrowable(TAG, "convertToNumberTypeIfRequired -- Problem converting numeric type to a double", e); 
          }
        }
  
        // attempt to convert to a 'long'
        if (convertToLong) {
          CLogger.infoWithTag(TAG, "convertToNumberTypeIfRequired -- attempting to convert to long for key: "+ key);
          try {
            // convertToLong parses Strings through Double, so "3.7" becomes 3. On a sentinel
            // result any earlier double result is kept.
            long l = convertToLong(key, value);          
            if (DateUtils.sentinelValue != l) {
              newObject = l;
            } else {
              CLogger.warn(TAG, "convertToNumberTypeIfRequired -- Warning: UNSUCCESSFUL conversion to a long: "+ newObject+ " ; for key: "+ key);
            }
          } catch (NumberFormatException x) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "convertToNumberTypeIfRequired -- Problem converting numeric type to a long, conversion failed", x);
          } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "convertToNumberTypeIfRequired -- Problem converting numeric type to a long", e);
          }          
        }
      }
      // a numeric setting that couldn't be converted is returned as null
      object = newObject;
    } // otherwise don't have a numeric key, so return the 'object'
    return object;
  }

  /**
   * Lists are checked in the order integer, long, double, and the first match wins. A key in no
   * list gets DEFAULT. NO_CONVERSION is returned only when integerKeys is null.
   */
  private static ValueKind getKeyType(final String key){
    if (null == integerKeys) {
      return ValueKind.NO_CONVERSION;
    }
    boolean useInteger = -1  != StringUtils.indexOfString(integerKeys, key);
    if (useInteger) return ValueKind.INTEGER;
    boolean useLong = -1  != StringUtils.indexOfString(longKeys, key);
    if (useLong) return ValueKind.LONG;
    boolean useDouble = -1  != StringUtils.indexOfString(doubleKeys, key);
    if (useDouble) return ValueKind.DOUBLE;
    return ValueKind.DEFAULT;
  }

  /**
   * Any value starting with "#!S" loses four characters, the prefix plus one type character:
   * "#!SL42" becomes "42" and "#!SS" becomes "". Other values, including other "#!" strings, are
   * returned unchanged, and null stays null.
   */
  public static String stripEncodingPrefix(String value){
    if (null == value) {
      return null;
    }
    if (value.startsWith(STRINGPREF_V2_PREFIX)) {
      value = value.substring(4); // drop the prefix and its type character
    } 
    return value; // as-is
  }
  
  public static void dumpPrefFileDefault(){
    dumpDefaultPrefFile();
  }
  
  /**
   * Dump the <i>current</i> (default) preferences <i>file</i>
   * to the log. Simply calls {@link #dumpPrefFile(String)}
   * with the {@link PWPreferenceFragmentBase#getPrefsFileName()}.
   * 
   * @see #dumpPrefFile(String)
   */
  protected static void dumpDefaultPrefFile(){
    dumpPrefFile(PWPreferenceFragmentBase.getPrefsFileName());
  }
  
  /**
   * Utility logging method, {@link #dumpPrefFile(String)} helper.
   *  
   * @param tag Logging tag used when generating messages
   * @param message Debug message to be saved to the log file
   */
  private static void logPrefFile(final String tag, final String message){
    CLogger.infoWithTag(tag, message);
  }
  
  /**
   * Output the <i>contents</i> of the 'preferences' file to
   * the log, so we know/can see what is being persisted.
   * @param fileName name of the preferences file to be dumped
   */
  private static void dumpPrefFile(final String fileName) {
    // The dump is skipped entirely unless CLogger logging is enabled.
    if (!CLogger.isLoggingEnabled()) {
      CLogger.unconditionalInfo(TAG, "dumpPrefFile -- " +"native logging not setup & enabled. Won't log!");
      return;
    }

    // Opens the named file directly instead of going through getPrefStore, so any file name can be
    // dumped.
    PrefsWrapper prefs = PrefsWrapper.open(fileName, getPrefMode());
    Map<String, ?> map = prefs.getAll();
    if (map == null || map.isEmpty()) {     
      logPrefFile(PREFFILE_DUMP, " --- Dumping preferences, file: "+fileName +" ; doesn't contain any prefs. Done.");
      return; // nothing to do / see
    }
    logPrefFile(PREFFILE_DUMP, " --- Dumping preferences, file: "+ fileName);
    
    for (Map.Entry<String, ?> e : map.entrySet()){
      String key = e.getKey();
      Object obj = e.getValue(); 
      String value = obj.toString(); 
      boolean isPrivate = SettingsRegistry.isConfidentialSetting(key);
      
      // an encoded empty string would be hidden, so let it through
      // to be able to see the empty value
      if (isPrivate && obj instanceof String && value.equals(STRINGPREF_STRING_PREFIX)) {
        isPrivate = false; 
      }
      
      // Confidential values are replaced by HIDDEN only when AppUtils.isEnabled() is true.
      if (isPrivate && AppUtils.isEnabled()) {
        value = HIDDEN;
      }
      // Locale.US keeps the line format independent of the device locale.
      logPrefFile(PREFFILE_DUMP, String.format(Locale.US, "%s: %s", key, value));
    } // for
    logPrefFile(PREFFILE_DUMP, " --- Dumping complete.");
  }
  
  /**
   * Encode a string so that the original data type is preserved going
   *   from String::put() to String::get() operation.
   * @param rawValue Original value to be encoded
   * @param settingType Type of setting being created
   * @return The encoded setting based on the specified {@link PrefType}
   */
  public static String encodeString(String rawValue, PrefType settingType) {
    // A null input becomes "", so the result is never null; in prefix mode a null STRING encodes
    // to "#!SS".
    if (null == rawValue) {
      CLogger.logAtPriority(TAG, Log.WARN, "SMPrefs.encodeString -- rawValue is 'null' => empty string  "+ settingType); 
      rawValue = "";
    } 
    String prefix = ""; // add later
    // No prefix is added outside prefix mode or when the value already starts with "#!S", so
    // encoding an encoded value changes nothing. ("42", LONG) gives "#!SL42", and ("#!SSx",
    // STRING) stays "#!SSx".
    if (isPrefixMode() && !rawValue.startsWith(STRINGPREF_V2_PREFIX)) {       
      switch(settingType) {
        case STRING: 
          prefix = STRINGPREF_STRING_PREFIX; 
          break;
        case LONG:
          prefix = STRINGPREF_LONG_PREFIX;
          break;
        case DOUBLE:
          prefix = STRINGPREF_DOUBLE_PREFIX;
          break;
        // Other types throw only in prefix mode; outside it the raw value is returned for any
        // type.
        default:
          final String errMsg = "encodeString -- don't know how to encode 'SettingType' of: "+ settingType + " <<<  IGNORING";
          CLogger.logAtPriority(TAG, Log.ERROR, errMsg);
          throw new BaseRuntimeException(errMsg);
      }    
    }
    return prefix+rawValue;
  }
 
   
  /**
   * Get an 'editor' object for the preferences storage.
   *
   * @return instance of {@link PrefsWrapper.EditorWrapper}
   */
  private static PrefsWrapper.EditorWrapper getPrefEditor() {
    // Each call opens the store and returns a fresh editor, so every single-key helper commits its
    // own edit.
    return getPrefStore().edit();
  }
  
  /**
   * Get the preferences storage object.
   *
   * @return instance of {@link PrefsWrapper}
   */
  private static PrefsWrapper getPrefStore(){
    final String prefsFileName = getPrefFileName();
    int prefsMode = getPrefMode();     
    return PrefsWrapper.open(prefsFileName, prefsMode);
  }

  /**
   * Get the "preference storage" filename.
   * @return file name to be used for preferences storage
   * @see #getPrefStore()
   * @see #getPrefEditor()
   */
  private static String getPrefFileName() {
    return PWPreferenceFragmentBase.getPrefsFileName();
  }
  
  /**
   * Get the "preference storage" mode info.
   *
   * @return mode to be used for preferences storage
   * @see #getPrefStore()
   * @see #getPrefEditor()
   */
  public static int getPrefMode() {
    return PWPreferenceFragmentBase.getPrefsMode();
  }
  
  /**
   * Return "true" if the indicated setting key is one of the
   * "invariant" keys, that are never written out to the preferences.
   *
   * @param key Settings key (string) being tested
   * @return "true" if the given key is an invariant key
   */
  private static boolean isInvariantKey(final String key){
    return StringUtils.arrayContains(invariantKeys, key);
  }

  /**
   * Remove all preferences, one key at a time, then write back
   * the revision/version info.
   */
  protected static void removeAllGUIPrefs() {
    // Each key is removed with its own apply. An exception stops the loop, but the revision info
    // is still written afterwards.
    PrefsWrapper prefs = getPrefStore();
    Map<String, ?> map = prefs.getAll();
     CLogger.logAtPriority(TAG, Log.WARN, "removeAllGUIPrefs -- " +"Starting to remove preferences");
     try {
       for (Map.Entry<String, ?> e : map.entrySet()) {
         final String key = e.getKey();
         removeGUIPref(key);
       }
     } catch (Exception x){
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "removeAllGUIPrefs -- " +"Problem removing preferences from storage", x);       
     }
    // put back the revision / version info
    int svnRevision = 3516;
    // Written after the removals so the store ends up holding the revision and version keys.
    writeRevisionInfoToGUIPrefs (svnRevision);
    CLogger.logAtPriority(TAG, Log.WARN, "removeAllGUIPrefs -- " +"Finish removing preferences, added back revision info");
  }

  /**
   * Delete a single key in the preferences storage.
   *
   * @param key Settings key (string) to be removed from preferences storage
   */
  protected static void removeGUIPref(final String key){
    EditorWrapper editor = getPrefEditor();
    editor.remove(key);
    // Uses apply rather than commit.
    commitOrApply(editor, false);
  }
  
  /** 
   * Save/persist SETTING values out to long-term storage via
   * the GUI 'preferences'.  Multiple phase process: determine which
   * settings need to be saved, remove unknown keys (if requested),
   * write out the changed settings, and finally write out any
   * settings that are missing from the preferences.
   *
   * @param caller name of the caller, used for logging
   */
  public static void saveCurrentSettingsToStorage(final String caller) {
    CLogger.infoWithTag(SAVE_TAG, "saveCurrentSettingsToStorage -- "+ "starting" + " (for: "+ caller+")...");
    PrefsWrapper prefs = getPrefStore();
    // One editor serves all phases. A commit in any phase also writes edits still pending from an
    // earlier phase.
    EditorWrapper editor = prefs.edit();
    SettingsBase2 sm = SettingsManager.getInstance();
    // Get all the GUI-based prefs, and then
    // check to see what may be missing/exist that shouldn't.
    Map<String, ?> guiPrefs = prefs.getAll();
    ArrayList<String> changedKeys = new ArrayList<String>();
    ArrayList<String> ersatzKeys = new ArrayList<String>();
    int guiKeys = 0;
    String key = null; // for trace purposes
    try {
      for (Map.Entry<String, ?> e : guiPrefs.entrySet()) {
        key = e.getKey();
        guiKeys++;
        Object guiPref = null;
        try {
          guiPref = e.getValue();
          boolean changedValue;
          if (sm.hasCurrentSetting(key)) { // key is a current setting
            Object currentObj = sm.getCurrentSettingValue(key);
            String currentType = currentObj.getClass().getSimpleName();
            String guiType = guiPref.getClass().getSimpleName();
            boolean sameTypes = guiType.equals(currentType);
            boolean stringGUI = guiType.equals("String");
            // A String pref for a Long or Double setting is compared as text. "#!SL42" against
            // Long 42 gives "42" against "42", so it is unchanged.
            boolean numberPWS = currentType.equals("Long") || currentType.equals("Double");
            if (!sameTypes && stringGUI && numberPWS) {
              sameTypes = true;
            }
            if (sameTypes) { // if same object types, then do a string comparison
              String v1 = guiPref.toString();
              String v2 = currentObj.toString();
              boolean wasPrefixed = false;
              
              if (stringGUI) { // compare without the encoding prefix
                final String nonPrefix = stripEncodingPrefix(v1);
                if (!nonPrefix.equals(v1)) {
                  wasPrefixed = true;
                  v1 = nonPrefix; 
                }
              }
              
              // The comparison is purely textual: a stored "#!SD1.50" against Double 1.5 ("1.5")
              // counts as changed.
              changedValue = !v1.equals(v2);
              if (changedValue){
                  final boolean isPrivate = SettingsRegistry.isConfidentialSetting(key);
                  CLogger.unconditionalInfo(SAVE_TAG, "saveCurrentSettingsToStorage -- Value change: key: "+key +" ; prefValue: "+(isPrivate ? HIDDEN : v1) +" != setnValue: "+(isPrivate ? HIDDEN : v2));
                
              }
              if (SettingsBase2.isPrefixMode() && stringGUI && !wasPrefixed) {
                // prefix mode is on, but the stored string wasn't encoded:
                // force a save, so that it gets written out encoded
                changedValue = true;
              }
            } else {
              // Reached when the types differ, for example a String pref against an Integer
              // setting. Both sides pass through SettingsDelta.stripTrailingZeros before
              // comparing.
              if (stringGUI && SettingsRegistry.isNumericSetting(key)){ // a numeric setting, stored as a string
                boolean numericValsDif = !SettingsDelta.stripTrailingZeros(guiPref.toString()).equals(SettingsDelta.stripTrailingZeros(currentObj.toString()));
                changedValue = numericValsDif;
                CLogger.infoWithTag(SAVE_TAG, "saveCurrentSettingsToStorage -- *** key: " + key 
                    + " ; its a numeric type, and a String, "+ 
                    (changedValue ? "value mismatch, write it anyway" : "leave it be..."));
              } else {
                CLogger.infoWithTag(SAVE_TAG, "saveCurrentSettingsToStorage -- *** key: "+ key + " ; type change from "+ guiType +" to "+ currentType);
                changedValue = true; // changing types are always 'changed'
              }
            }
            if (changedValue) {
              changedKeys.add(key); // write it back
            }
            
          } else {
            // not a current setting; unless it's a "Client_" or "Internal_" key, it is to be removed
            changedValue = true;
            if (!key.startsWith("Client_") && !key.startsWith("Internal_")){
              ersatzKeys.add(key);
            }
          }
           
          if (null == guiPref) {
            String vi = (changedValue ? "Need to write out new value": "");
            CLogger.warn(SAVE_TAG, "saveCurrentSettingsToStorage -- *** key: "+key+" ; value was null. " + vi);
          }
        } catch (JSONException jsone){
          CLogger.logAtPriority(SAVE_TAG, Log.ERROR, "saveCurrentSettingsToStorage -- Problem checking/saving pref key: "+ key);
        }
      } // for
      CLogger.infoWithTag(SAVE_TAG, "saveCurrentSettingsToStorage -- "+ "number of settings read from prefs: "+ guiKeys);
    } catch (Exception x) {
      CLogger.logAtPriorityWithThrowable(SAVE_TAG, Log.ERROR, "saveCurrentSettingsToStorage -- Problem reading/processing pref file", x);
    }
    // Phase 2 -- remove any "unknown" keys, if requested
    boolean removeUnknown = false;
    try {
      if (sm.hasCurrentSetting(INT_REMOVEUNKNOWNSMPREFSETTINGS)){
        Object deleteObj = sm.getCurrentSettingValue(INT_REMOVEUNKNOWNSMPREFSETTINGS);
        if (deleteObj instanceof Boolean) {
          removeUnknown = (Boolean) deleteObj;
        } 
      }
    } catch (Exception e){
      CLogger.logAtPriority(TAG, Log.ERROR, "saveCurrentSettingsToStorage -- problem getting key: "+INT_REMOVEUNKNOWNSMPREFSETTINGS);
      removeUnknown = false;
    }
    boolean saveUnknownKeys = !removeUnknown;
    int removals = 0;
    try {
      int removalsExpected = ersatzKeys.size();
      // When candidates exist but removal is off, the count is forced to 0 and the keys are only
      // logged.
      boolean notDeleting = removalsExpected > 0 && saveUnknownKeys;
      if (notDeleting) {
        removalsExpected = 0;
      }
      if (removalsExpected <= 0) {
        if (notDeleting) {
          CLogger.infoWithTag(SAVE_TAG, "saveCurrentSettingsToStorage -- "+ "not deleting keys: "+ ersatzKeys);
        }
      } else {
        for (int i=0;i < removalsExpected;i++) {
          final String deletedKey = ersatzKeys.get(i);
          editor.remove(deletedKey);
          removals++;
          CLogger.unconditionalInfo(SAVE_TAG, " ... deleted key: "+ deletedKey);
        }
        boolean expectedWritesMatchDeleted = removalsExpected == removals;
        CLogger.infoWithTag(SAVE_TAG, "saveCurrentSettingsToStorage -- "+ "number of expected deletions: "+
            removalsExpected+"; " +"Matches actual deletions? "+ expectedWritesMatchDeleted);
      }
    } catch (Exception x){
      CLogger.logAtPriorityWithThrowable(SAVE_TAG, Log.ERROR, "saveCurrentSettingsToStorage -- Problem handling deleted keys: ", x);
    } finally {
      // Commits whenever at least one removal was queued, even if the loop threw partway.
      if (removals > 0) {
        commitOrApply(editor, true);
      }
    }
    // Phase 3 -- write out the changed settings
    int changes = 0;
    if (changedKeys.size() > 0) {
      try {
        int expectedWrites = changedKeys.size();
        for (int i=0,len=changedKeys.size();i < len;i++){
          final String changeKey = changedKeys.get(i);
          try { // insulation per key
            // If the write below throws or returns false, the key stays removed in this editor.
            editor.remove(changeKey);
            Object value = sm.getCurrentSettingValue(changeKey);
            // In prefix mode an unsupported value type throws here; it is caught per key, so the
            // other keys are still written.
            boolean updated = writeObjectToStorage(editor, changeKey, value);
            if (updated){
              CLogger.unconditionalInfo(SAVE_TAG, " ... updated key: "+ changeKey);
              changes++;
            }
          } catch (Exception x) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "saveCurrentSettingsToStorage -- failed to save setting with key: "+ changeKey, x);
          }
        } // for changes up to the length
        boolean expectedWritesMatchActual = expectedWrites == changes;
        CLogger.infoWithTag(SAVE_TAG, "saveCurrentSettingsToStorage -- "+ "number of expected updates: "+expectedWrites+"; " +
            "Matches actual updates? "+ expectedWritesMatchActual);
      } catch (Exception x){
        CLogger.logAtPriorityWithThrowable(SAVE_TAG, Log.ERROR, "saveCurrentSettingsToStorage -- Problem updating keys", x);
      } finally {
        // Commits only if at least one write succeeded.
        if (changes > 0) {
          commitOrApply(editor, true);
        }
      }
    }
    // Phase 4 -- write out current settings that aren't in the preferences yet
    int wrote = 0;
    try {
      // Writes current settings that were neither handled above nor already present in the store.
      JSONArray nameArray = sm.getCurrentKeyNames(); // known keys
      int size = nameArray.length();
      if (size > 0) {
        for (int j=0;j < size;j++){
          String keyName = nameArray.getString(j);
          boolean known = changedKeys.contains(keyName);
          known |= ersatzKeys.contains(keyName);
          boolean writeItCauseDoesntExist = !known && !prefs.contains(keyName);
          if (writeItCauseDoesntExist){
            try {
              Object value = sm.getCurrentSettingValue(keyName);
              boolean updated = writeObjectToStorage(editor, keyName, value);
              if (updated){
                wrote++;
                CLogger.unconditionalInfo(SAVE_TAG, " ... adding key: "+ keyName);
              }
            } catch (Exception x) {
                CLogger.logAtPriority(TAG, Log.ERROR,
                    "saveCurrentSettingsToStorage -- problem saving 'new' setting with key: "+ keyName);
            } 
          }
        }
        CLogger.infoWithTag(SAVE_TAG, "saveCurrentSettingsToStorage -- "+ "'new' settings written: "+ wrote);
      }
    } catch (Exception x) {
      CLogger.logAtPriorityWithThrowable(SAVE_TAG, Log.ERROR,"saveCurrentSettingsToStorage -- Problem writing new keys", x);
    } finally { // only commit them if a 'new' value was written
      if (wrote > 0) {
        commitOrApply(editor, true);
      }
    }
    CLogger.infoWithTag(SAVE_TAG, "saveCurrentSettingsToStorage -- "+ "Done!");
  }

  /**
   * Always commits, never applies.
   */
  private static void commitEditor(EditorWrapper editor){
    final boolean isCommit = true;
    commitOrApply(editor, isCommit);  
  }
 
  /**
   * true calls commit(), false calls apply().
   */
  private static void commitOrApply(EditorWrapper editor, final boolean isCommit){
    if (isCommit) {
      editor.commit();
    } else {
      editor.apply();
    }
  }
  
  /**
   * Read the developer settings (test server use and index) out of the
   * stored preferences. Only done once per process.
   */
  protected static void setupDeveloperSettings() {
    // The flag is set only after a run finishes without an exception, so a failed run is retried
    // on the next call.
    if (developerSettingsReady) {
      // already ready -- no need to initialize/re-initialize (once per process)
      return;
    }
    CLogger.infoWithTag(TAG, "setupDeveloperSettings -- Starting...");
    PrefsWrapper storedPrefs = PrefsWrapper.open(getPrefFileName(), getPrefMode());
    Map<String, ?> map =  storedPrefs.getAll();
    boolean isEmpty  = map == null || map.isEmpty();
    try {
      if (!isEmpty) {
        final String useTestServerPrefKey = PrefKeys.devUsetestserverKey();
        final String testServerIndexKey = PrefKeys.devTestserverindexKey();
        boolean useTestserver = false; 
        boolean hasKeys = map.containsKey(useTestServerPrefKey);
        boolean hasIndex = map.containsKey(testServerIndexKey);
        
        if (hasKeys) {
          Object obj = map.get(useTestServerPrefKey);
          if (obj instanceof Boolean) {
            useTestserver = (Boolean) obj;
          }
        }
        // The index is read only when stored as a String, possibly encoded: "#!SL2" becomes 2. A
        // parse failure leaves the index unset, but the live-site flag is still set.
        if (hasIndex) {
          Object obj = map.get(testServerIndexKey);
          if (obj instanceof String) {
            int intValue = 0;
            String strValue = (String) obj;
            final String decodedValue = stripEncodingPrefix(strValue);
            try {
              intValue = Integer.parseInt(decodedValue);
              AppConstants.setTestServerIndex(intValue);
              CLogger.logAtPriority(TAG, Log.DEBUG, "Set Test Server Index to: "+intValue);
            } catch (Exception x) {
              CLogger.errorWithThrowable(TAG, "setupDeveloperSettings -- " +"Problem converting test server setting into an index", x);
            }
            // The live site is set only when a String index pref exists. A missing or non-Boolean
            // use-test-server pref leaves useTestserver false, so the live site becomes true.
            final boolean value = !useTestserver;
            PwSettings.getInstance().setLiveSite(value);          
          }
        }
      }
      // Runs even when the stored prefs are empty, so an empty store still marks the settings
      // ready.
      PWSharedSettings.savePrefs();
      developerSettingsReady = true;
    } catch (Exception e){
      // problem reading developer preferences; ignored
    } finally {
      CLogger.infoWithTag(TAG, "setupDeveloperSettings -- "+ "Done");
    }
  }
  
  /**
   * Save a Boolean preference.
   *
   * @param key Key to be associated with the written preference
   * @param value Desired value to be set for this key
   */
  private static void putBooleanPref(final String key, final boolean value){
    EditorWrapper editor = getPrefEditor();
    editor.putBoolean(key, value);
    commitEditor(editor);
  }
  
  /**
   * Process key/value pair into preferences storage. 
   * @param key Key associated with the written preference
   * @param object Checked for type and written as a preference, e.g. String,
   * Double, Long, Boolean, etc. A null object removes the preference.
   */  
  public static void updateGUIPrefFromSettingChange(final String key, final Object object) {
    // The null check comes before the invariant check, so a null value removes even an invariant
    // key.
    if (object == null){
      CLogger.warn(TAG, "updateGUIPrefFromSettingChange -- " +
          "{ object:null; key: " + key + " }; removing preference!");
      removeGUIPref(key);
      return;
    }
    
    // Invariant keys are never written.
    if (isInvariantKey(key)){
      CLogger.infoWithTag(TAG, "updateGUIPrefFromSettingChange -- deliberately NOT writing key: " + key);
      return;
    }
    
    PrefValue pv = new PrefValue(PrefType.UNKNOWN, false, null, 0, 0, 0);
    // String, Long and Double values go through encodeString and get a prefix in prefix mode;
    // Booleans are stored natively and committed.
    if (object instanceof String){
      pv.type = PrefType.STRING;
      pv.text = (String) object;
      updateStringPref (key, pv);
    } else if (object instanceof Boolean){
      pv.type = PrefType.BOOLEAN;
      pv.flag = (Boolean) object;
      // use our internal type to put the boolean
      putBooleanPref(key, pv.flag);
    } else if (object instanceof Long){
      pv.type = PrefType.LONG;
      pv.longValue = (Long) object;
      pv.text = String.valueOf(object);
      updateStringPref (key, pv);
    } else if (object instanceof Double){
      pv.type = PrefType.DOUBLE;
      pv.number = (Double) object;
      pv.text = String.valueOf(object);
      updateStringPref (key, pv);
    } else {
      CLogger.logAtPriority(TAG, Log.ERROR, "updateGUIPrefFromSettingChange -- " + 
          "FAILED to write key: " + key + " ; got an unexpected type: "+ object.getClass().getSimpleName());
    }
  }

  /**
   * An exception from encodeString, such as an unsupported type in prefix mode, is logged and
   * nothing is written.
   */
  private static void updateStringPref(final String key, final PrefValue pv){
    try {
      EditorWrapper editor = getPrefEditor();
      String raw = pv.text;
      // Long 42 becomes "#!SL42" in prefix mode and "42" otherwise.
      String encoded = encodeString(raw, pv.type);
      editor.putString(key, encoded);
      commitEditor(editor);
    } catch (Exception x){
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "updateStringPrefFromSettingChange -- problem: ", x);
    }
  }
  

  /**
   * Registry-numeric keys are always written as strings. Otherwise the current value decides: null
   * gives false, a String gives true, a Number gives true unless its key kind is NO_CONVERSION,
   * and anything else gives false.
   */
  private static boolean shouldWriteAsString(final String key){
    if (SettingsRegistry.isNumericSetting(key)){ // numeric settings are always written as a string
      return true;
    }
    final SettingsBase2 sm = SettingsManager.getInstance();
    Object saveValue = null;
    try {
      saveValue = sm.getCurrentSettingValue(key);
    } catch (Exception e){
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "writeAsString -- problem getting key: "+key, e);
    }
    if (saveValue == null){
      CLogger.logAtPriority(TAG, Log.DEBUG, "writeAsString -- setting is null. Returning 'false'");
      return false;
    } else if (saveValue instanceof String){
      return true; // Whatever String is, write it out as a string
    } else if (saveValue instanceof Number){
      ValueKind type = getKeyType(key); // See if we have "number key" to do conversions on
      if (ValueKind.NO_CONVERSION == type){
        return false;
      } else if (ValueKind.DEFAULT == type) {
        CLogger.logAtPriority(TAG, Log.WARN, "writeAsString -- dynamically allocated setting; key: "+key);
      }
      return true;
    }
    return false;
  }
  
  /**
   * In prefix mode Booleans are stored natively and String, Long and Double get a type prefix; any
   * other type, such as Integer, throws. This branch returns true whenever it doesn't throw.
   */
  private static boolean writeObjectToStorage(final EditorWrapper editor, final String key, final Object obj){
    if (SettingsBase2.isPrefixMode()) { 
      // for prefix mode, almost EVERYTHING is a string, EXCEPT for bools
      if (obj instanceof Boolean) {
        editor.putBoolean(key, (Boolean) obj);
      } else {
        boolean str = obj instanceof String;
        boolean num = obj instanceof Long;
        boolean dbl = obj instanceof Double;
        if (str) {
          editor.putString(key, STRINGPREF_STRING_PREFIX+ obj);
        } else if (num) {
          editor.putString(key, STRINGPREF_LONG_PREFIX+ obj);
        } else if (dbl) {
          editor.putString(key, STRINGPREF_DOUBLE_PREFIX+ obj);
        } else {
          throw new BaseRuntimeException("writeObjectToStorage -- 'value' is not a supported type");
        }
      }
      return true;
    }
    
    Object value = obj;
    if (shouldWriteAsString(key) && (value instanceof Number || SettingsRegistry.isNumericSetting(key))) {
       // convertNumericToString falls back to "0", so a numeric value that can't be converted is
       // stored as "0".
       value = convertNumericToString(key, value);
    }
    // A Number not converted to a String, for example for a NO_CONVERSION key, is not written, and
    // false is returned.
    if (value instanceof String){
      editor.putString(key, (String) value);
    } else if (value instanceof Boolean){
      editor.putBoolean(key, (Boolean) value);
    } else {
      CLogger.logAtPriority(TAG, Log.ERROR,
          "writeObjectToStorage -- *** don't know how to write out object with key: "+ key);
      return false;
    }
    return true;
  }
  

  /**
   * Save the revision and version information out the "GUI preferences".
   * @param svnRevision Revision info to be written out
   */
  protected static void writeRevisionInfoToGUIPrefs (final int svnRevision){
    try {
      long version = SettingsBase2.getStorageModeCode();
      // A negative storage mode code writes nothing; the error is logged after the if block.
      boolean setVersion = 0L <= version;
      if (setVersion) {
        int revision = svnRevision;
        EditorWrapper editor = getPrefEditor();
        final String svn_key = "Internal_SVNRevision";
        // Each key is removed, then put, and a single commit writes both.
        editor.remove(svn_key);
        final String version_key = "Internal_Version";
        editor.remove(version_key);
        editor.putLong(svn_key, revision);
        editor.putLong(version_key, version);
        CLogger.infoWithTag(TAG, "writeRevisionInfoToGUIPrefs -- revision: " +revision +" ; version: "+version);
        final boolean doCommit = true;
        commitOrApply(editor, doCommit);
        return;
      } else {
        CLogger.logAtPriority(TAG, Log.ERROR,
            "writeRevisionInfoToGUIPrefs -- 'encoding version' is invalid!!!! HELP me Obi-wan");
      }
    } catch (Throwable t){
      CLogger.logAtPriority(TAG, Log.ERROR,
          "writeRevisionInfoToGUIPrefs -- FAILED to write out \"revision\" numbers to prefs!");
      throw t;
    }
    // Reached only when the version code is negative.
    CLogger.logAtPriority(TAG, Log.ERROR,
        "writeRevisionInfoToGUIPrefs -- FAILED to write out \"revision\" numbers to prefs!");
  }
     
  /**
   * Removes one layer of encoding before the value is kept in memory: "#!SSabc" is stored as
   * "abc".
   */
  @Override
  public void putCurrentSetting(String key, Object value) throws JSONException {
    // strip encoding from any string values (get rid of prefix)
    if (value instanceof String && ((String) value).startsWith(STRINGPREF_V2_PREFIX)) {
      value = stripEncodingPrefix((String) value);
    } 
    super.putCurrentSetting(key, value);
  }
  
  /**
   * Same single-layer stripping as putCurrentSetting.
   */
  @Override
  public void putPreviousSetting(final String key, Object value) throws JSONException {  
    // strip encoding from any string values (get rid of prefix)
    if (value instanceof String && ((String) value).startsWith(STRINGPREF_V2_PREFIX)) {
      value = stripEncodingPrefix((String) value);
    }
    super.putPreviousSetting(key, value);
  }

  /**
   * Restore the current settings from the preferences storage, then apply
   * (and write out) defaults for any settings that weren't restored.
   */
  protected void refreshCurrentSettingsFromStorage() {
    // First restores every stored pref, decoding typed strings, then writes defaults for settings
    // that were not restored.
    PrefsWrapper prefs = getPrefStore();
    Map<String, ?> guiPrefs = prefs.getAll();
    ArrayList<String> init_keys = new ArrayList<String>();
    SettingsManager sm = SettingsManager.getInstance();
    if (null == sm) {
      CLogger.logAtPriority(TAG, Log.ERROR, "refreshCurrentSettingsFromStorage -- " +"sm is null! Yikes");
      return;
    }
    int init_prefs = 0;
    String key = null; // in case an exception occurs
    try {
      for (Map.Entry<String, ?> e : guiPrefs.entrySet()) {
        key = e.getKey();           
        if (null != key){
          try {             
            Object prefValue = e.getValue();
            if (prefValue instanceof String) {
              String cast = (String) prefValue;
              // An unencoded String is kept as it is; it is only logged.
              if (!cast.startsWith(STRINGPREF_V2_PREFIX)) {
                // not encoded: used as-is
                CLogger.logAtPriority(TAG, Log.ERROR,
                    "refreshCurrentSettingsFromStorage -- String 'value' not encoded for key: "+ key);
              } else {
                // A value of four characters or fewer is kept raw. "#!SS", an encoded empty
                // string, reaches putCurrentSetting unchanged and is stripped there to "".
                if (cast.length() <= 4){
                  // too short to hold an encoded value: used as-is
                } else {
                  // A one-character String's hashCode equals its char code, which is why the
                  // switch can use char labels.
                  String type = cast.substring(3, 4); // type character follows the "#!S" prefix
                  cast = cast.substring(4); // chop off type info
                  switch (type.hashCode()){
                    case 'S':
                      prefValue = cast;
                      break;
                    case 'L':
                      try {
                        prefValue = Long.parseLong(cast);
                      } catch (Exception e2){
                        CLogger.unconditionalInfoWithThrowable(TAG, "refreshCurrentSettingsFromStorage -- problem with encoding for key: "+key +" ; can't make a Long!", e2);
                        // A bad Long or Double skips the key, so it is not in init_keys and
                        // receives a default below.
                        continue;
                      }
                      break;
                    case 'D':
                      try {
                        prefValue = Double.parseDouble (cast);
                      } catch (Exception e2){
                        CLogger.unconditionalInfoWithThrowable(TAG, "refreshCurrentSettingsFromStorage -- problem with encoding for key: "+key +" ; can't make a Double!", e2);
                        continue;
                      }
                      break;
                    // For an unknown type character, prefValue keeps the full original string;
                    // putCurrentSetting still drops its first four characters.
                    default:
                      // unknown encoding: the original string is used as-is
                      CLogger.unconditionalInfo(TAG, "refreshCurrentSettingsFromStorage -- unexpected encoding: "+ type +" for key: "+ key +" <<< encoding IGNORED!");
                      break;
                  } // switch on type character
                } // else long enough
              } // STARTS WITH(prefix) 
            } // object instanceof String
            
            Object preferenceValue;
            try {
              // An exception skips the key so it gets a default. A null result is still stored,
              // and the key counts as restored.
              preferenceValue = sm.coerceValue(prefValue); // re-coerce to a supported type
              if (null == preferenceValue) {
                CLogger.logAtPriority(TAG, Log.ERROR,
                    "refreshCurrentSettingsFromStorage -- failed to convert 'value' to supported type!!! "+
                    " Key: "+key); 
              }
            } catch (Exception e2) {
              CLogger.unconditionalInfoWithThrowable(TAG, "problem coercing type for key: " + key, e2);
              continue;
            }
              
            sm.putCurrentSetting(key, preferenceValue);                 
            init_keys.add(key);
            init_prefs++;
            if (null == preferenceValue) {
              CLogger.warn(RESTORE_TAG, "refreshCurrentSettingsFromStorage -- *** key: "+key+
                  " ; value is null. Any previous value (if any) will be removed!");
            }
          } catch (JSONException je){
            // The key is not added to init_keys, so a default is applied for it below.
            CLogger.error(RESTORE_TAG, "refreshCurrentSettingsFromStorage -- Problem restoring pref key: "+ key);
          }
        }
      } // for preferences - all
      CLogger.infoWithTag(RESTORE_TAG, "refreshCurrentSettingsFromStorage -- number of restored settings from prefs: "+ init_prefs);
    } catch (Exception x){
      // An exception here ends the restore loop; keys not yet read are treated as unrestored and
      // get defaults.
      CLogger.logAtPriorityWithThrowable(RESTORE_TAG, Log.ERROR,
          "refreshCurrentSettingsFromStorage -- Problem restoring preferences from storage; key: "+key, x);
    }
    // apply defaults for settings that weren't restored
    int applied_defaults = 0;
    try {
      // Defaults are built for the keys not in init_keys. An overlap is only logged; that default
      // is still applied.
      ArrayList<PrefDescriptor> init_values = SettingsRegistry.makeSettingDefaults(init_keys);
      int value_count = init_values.size();
      for (int dvalue = 0; dvalue < value_count; dvalue++) {
        PrefDescriptor pd = init_values.get(dvalue);
        String default_key = pd.getKey();
        Object defaultObj = pd.getDefaultValue();
        if (init_keys.contains(default_key)){
          CLogger.error(RESTORE_TAG, "refreshCurrentSettingsFromStorage -- ERROR - about to add a default for a value that should have been restored; key: "+default_key);
        }
        Object preferenceValue = sm.coerceValue(defaultObj); // re-coerce to a supported type
        if (null == preferenceValue) {
          CLogger.logAtPriority(TAG, Log.ERROR,
              "refreshCurrentSettingsFromStorage -- failed to convert 'defaultValue' to supported type!!! "+
              " Key: "+default_key);
        }
        // The default is written to the prefs before it is put in memory; a null default removes
        // the pref.
        this.updateGUIPrefFromSettingChange(default_key, preferenceValue);     // write the default out to the prefs
        try {
          sm.putCurrentSetting(default_key, preferenceValue); 
          init_keys.add(default_key);
          applied_defaults++;
        } catch (JSONException je){
          CLogger.error(RESTORE_TAG,
              "refreshCurrentSettingsFromStorage -- Problem applying default with key: "+default_key);
        }
      } // for defaults
      boolean expectedMatchesDefaults = value_count == applied_defaults;
      CLogger.infoWithTag(RESTORE_TAG, "refreshCurrentSettingsFromStorage -- "+ "number of defaults applied: "+applied_defaults +"; " +
          "Matches expected defaults? "+ expectedMatchesDefaults);
    } catch (Exception x) {
      CLogger.logAtPriorityWithThrowable(RESTORE_TAG, Log.ERROR,
          "Problem applying defaults", x);
    }
    int totalReadWriteDefaults = init_prefs + applied_defaults;
    // Compares the in-memory setting count with the restored plus defaulted count for logging
    // only.
    CLogger.infoWithTag(RESTORE_TAG, " Currently "+ SettingsBase2.getCurrentSettingCount() +" settings; " + totalReadWriteDefaults +" expected");
    CLogger.infoWithTag(RESTORE_TAG, "refreshCurrentSettingsFromStorage -- " +"Done!");
  }
  
  /**
   * Restore the given keys to their "previous" values in the preferences;
   * keys without a previous value are removed from the preferences.
   * @param keys List of keys that should be restored to their "previous" value. 
   */
  public void restorePreviousSettings(final ArrayList<String> keys){
    // A null or empty list is a no-op.
    int len = keys == null ? 0 : keys.size();
    if (len == 0) {
      return; // nothing to do
    }
    
    PrefsWrapper prefs = getPrefStore();
    Map<String, ?> map = prefs.getAll();
    JSONObject prev_settings = new JSONObject();
    for (int i = 0; i < len; i++) {
      String key = keys.get(i);
      // Only keys present in the stored prefs are touched; absent keys are just logged, even when
      // a previous value exists.
      boolean mightHave = map.containsKey(key);
      if (mightHave) {
        try {
          if (hasPreviousSetting(key)) {
            Object value = this.getPreviousSettingValue(key);
            updateGUIPrefFromSettingChange (key, value);
            prev_settings.put(key, value);
          } else {
            CLogger.warn(TAG, "restorePreviousSettings -- A previous value doesn't exist, so removing 'pref' with key: "+key);
            // With no previous value, the pref is removed, so the default applies on the next
            // restore.
            removeGUIPref(key);
          }
        } catch (JSONException e) {
          // problem restoring the previous value for this key; skipped
        }
      } else {
        // key not found -- expected for 'one shot' settings
        CLogger.logAtPriority(TAG, Log.WARN,
            "restorePreviousSettings -- Failed to find GUI prefs key: "+key +" <<< Acceptable for one-shots");
      }
    }    
  }
  
}
