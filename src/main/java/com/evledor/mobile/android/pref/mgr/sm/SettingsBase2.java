package com.evledor.mobile.android.pref.mgr.sm;

import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DataException;
import com.evledor.mobile.android.util.JsonUtils;
import com.evledor.mobile.android.util.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SettingsBase2 class provides the basic mechanism to store and retrieve 'Settings', in this case
 * a Setting is a 'Key' value pair. The value can be any of the following types; String,
 * Boolean, Long, or Double.  These are all stored in a root level JSON Object named 'mCurrentSettings'.
 * If anything is stored more than once with the same key it will be overwritten by the latest value.
 * A second JSON Object holds the previous settings.
 */
public abstract class SettingsBase2 {
  public final static String BOOLEAN = "Boolean";
  public final static String CLIENT_SETTING_PREFIX = "Client_";
  public final static String DEV_SETTING_PREFIX = "Dev_";
  public final static String DOUBLE = "Double";
  public final static String INTERNAL_SETTING_PREFIX = "Internal_"; // typically used for testing
  public final static String INT_BOOLFALSE_KEY = INTERNAL_SETTING_PREFIX + "BoolFalse";
  public final static String INT_BOOLTRUE_KEY = INTERNAL_SETTING_PREFIX + "BoolTrue";
  public final static String INT_NULLVALUE_KEY = INTERNAL_SETTING_PREFIX + "NullValue";
  public final static String INT_RANDOMVALUE_KEY = INTERNAL_SETTING_PREFIX + "RandomValue";
  public final static String LONG = "Long";
  public final static int MSECS_LENGTH = 13;
  public final static int SECS_LENGTH = 10;
  public final static String STRING = "String";
  protected final static String INMEM_DEFAULT = "default";
  protected final static String INMEM_TYPE = "type";
  protected final static String INMEM_VALUE = "value";
  private final static String END = "_end";
  private final static String INVALID_TYPE = "";
  private final static String MAKE_TAG = "makeJSON";
  private static final String TAG = "SMBase";

  /*
   * App versions above this one switch the storage mode to PREFIX.
   */
  private static final long UPGRADE_TO_PREFIX_FORMAT_AFTER_THIS_VERSION = 2100;

  private static final Object lock = new Object();
  public enum StorageMode {SIMPLE, PREFIX}

  /*
   * This is the root container object that holds all of the Settings.
   */
  private static JSONObject currentSettings = null;
  private static JSONObject previousSettings = null;
  private static StorageMode storageMode = StorageMode.SIMPLE;

  /**
   * All three fields are static, so every instance shares one pair of stores and one storage mode.
   * The constructor only fills in stores that are still null.
   */
  public SettingsBase2() {
    if (currentSettings == null) currentSettings = new JSONObject();
    if (previousSettings == null) previousSettings = new JSONObject();
  }
  /*
   * In PREFIX mode each setting is stored wrapped as
   *
   *    "key" : {"type":"String","value":"..."}
   *
   * where 'type' is one of String, Boolean, Long or Double. A wrapped setting may also carry
   * "default":true. In SIMPLE mode the value is stored as-is.
   */

  protected static JSONObject makeFilteredJSONObject(JSONArray keyNames, StoreKind kind) {
    JSONObject result = new JSONObject();
    Object key, value;
    JSONObject currentOrPreviousSettings = getStore(kind);
    // A null key list or an absent store gives an empty result. Any per-key failure just skips
    // that key.
    int count = (keyNames == null) ? 0 : keyNames.length();
    if (currentOrPreviousSettings == null) count = 0; // really should never happen but if returned null from getStore()
    for (int i = 0; i < count; i++) {
      try { // ignores any issues
        key = keyNames.optString(i, null);
        if (key != null) { // extra checking for malformed key mappings..
          value = currentOrPreviousSettings.opt((String) key);
          if (value != null) {
            if (isPrefixMode() && (value instanceof JSONObject)) { // unpackage wrapped objects
              value = objectFromJSONObject((String) key, (JSONObject) value);
            }
            // JSONObject.put with a null value stores nothing. So a wrapper whose type is absent
            // or unknown drops the key from the result, while a missing key comes back as
            // JSONObject.NULL.
            result.put((String) key, value);
          } else {
            result.put((String) key, JSONObject.NULL);
          }
        }
      } catch (Exception ex) {
        // skip keys that could not be copied
      }
    }
    return result;
  }

  protected static JSONObject getFilteredStore(StoreKind kind) {
    JSONObject filteredJO = null;

    JSONObject store = getStore(kind);
    int storeSize = (store == null) ? 0 : store.length();
    // Always returns a non-null object, which is empty when the store is empty or absent.
    if (storeSize == 0) {
      filteredJO = new JSONObject(); // nothing to filter from, return empty
    } else {
      JSONArray keyNames = store.names();
      filteredJO = makeFilteredJSONObject(keyNames, kind);
    }

    return filteredJO;
  }

  private static void markAsDefault(String key, StoreKind kind) {
    try {
      JSONObject store = getStore(kind);
      if(store == null){
        CLogger.logAtPriority(
            TAG,
            Log.ERROR,
            "markAsDefault"
            + " -- "
            + "Settings store: " + kind + " is null!"
        );
      }else {
        JSONObject setting = store.optJSONObject(key);
        if (setting == null) {
          CLogger.logAtPriority(
              TAG,
              Log.ERROR,
              "markAsDefault"
              + " -- "
              + "key: " + key + " has no value. Ignoring!"
          );
        } else {
          Object value = setting.opt(INMEM_VALUE);
          if (value == null) {
            CLogger.logAtPriority(
                TAG,
                Log.ERROR,
                "markAsDefault"
                + " -- "
                + "key: " + key + " ; INMEM_VALUE missing. Ignoring!"
            );
          } else {
            Object type = setting.opt(INMEM_TYPE);
            // rebuild object so the 'true' is added to the end
            JSONObject json = new JSONObject();
            // The value is rewritten as text, so a marked Long 42 is held as "42" inside the
            // wrapper. objectFromJSONObject parses from toString(), so it still reads back as 42L.
            // Only wrapped entries can be marked; a plain SIMPLE value is logged as having no
            // value.
            json.put(INMEM_TYPE, type)
                .put(INMEM_VALUE, value.toString())
                .put(INMEM_DEFAULT, true);
            store.put(key, json);
          }
        }
      }
    } catch (Exception ex) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
          "markAsDefault"
          + " -- "
          + "put failed"
          , ex);
    }
  }

  protected static void markCurrentSettingAsDefault(String key) {
    try {
      markAsDefault(key, StoreKind.CURRENT);
    } catch (Exception ex) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
          "markCurrentSettingAsDefault"
          + " -- "
          + "problem: "
          , ex);
    }
  }

  /**
   * Unwraps a PREFIX entry into a plain value. Example: {"type":"Long","value":"42"} gives 42L,
   * while {"type":"Long","value":"4.2"} fails to parse, is logged and gives null. A null or empty
   * object, or a missing or unknown type, also gives null.
   */
  protected static Object objectFromJSONObject(String key, JSONObject value) throws JSONException {
    Object valueObject = null;

    // a null or empty JSONObject yields null
    if (value != null && value.length() != 0) {
      if (key == null) key = "-unknown-key-";
      final String ERROR_INTRO = "objectFromJSONObject"
          + " -- ";
      String type = value.optString(INMEM_TYPE, INVALID_TYPE);
      if (!INVALID_TYPE.equals(type)) {
        Object valueInMem = value.opt(INMEM_VALUE);
        try {
          switch (type) {
            case STRING:
              // A missing value becomes the text "null" here. The other types fail on toString(),
              // log and give null.
              valueObject = String.valueOf(valueInMem);
              break;
            case BOOLEAN:
              valueObject = Boolean.valueOf(valueInMem.toString());
              break;
            case LONG:
              valueObject = Long.valueOf(valueInMem.toString());
              break;
            case DOUBLE:
              valueObject = Double.valueOf(valueInMem.toString());
              break;
          }
        } catch (Exception ex) {
          CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
              ERROR_INTRO
              + "type and value do not match. Previous write failed? key: " + key
              , ex);
        }
      }
    }
    return valueObject;
  }

  private void putDoubleInStore(String key, Double value, StoreKind kind) {
    try {
      JSONObject store = getStore(kind);

      // A null value deletes the key. If getStore gives no store, the resulting exception is
      // caught and logged.
      if (value == null) {
        // remove from settings if null
        store.remove(key);
      } else {
        // Stored as text, so NaN and infinite values, which JSONObject rejects as numbers, can
        // still be put. Double.valueOf reads them back.
        store.put(key, new JSONObject()
            .put(INMEM_TYPE, DOUBLE)
            .put(INMEM_VALUE, value.toString())
        );
      }
    } catch (Exception ex) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
          "jsonFormatPutDouble -- " +
              "put failed"
          , ex);
    }
  }

  private void putLongInStore(String key, Long value, StoreKind kind) {
    try {

      JSONObject store = getStore(kind);

      if (value == null) {
        // remove from settings if null
        store.remove(key);
      } else {
        store.put(key, new JSONObject()
            .put(INMEM_TYPE, LONG)
            .put(INMEM_VALUE, value) // store Long as-is
        );
      }
    } catch (Exception ex) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
          "jsonFormatPutLong -- " +
              "put failed"
          , ex);
    }
  }

  private void putStringInStore(String key, String value, StoreKind kind) {
    try {

      JSONObject store = getStore(kind);

      if (value == null) {
        // remove from settings if null
        store.remove(key);

      } else {
        JSONObject strJO = new JSONObject()
            .put(INMEM_TYPE, STRING)
            .put(INMEM_VALUE, value);

        store.put(key, strJO);
      }
    } catch (Exception ex) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
          "jsonFormatPutString -- " +
              "put failed"
          , ex);
    }
  }

  protected static boolean currentSettingIsDefault(String key) {
    boolean result = false;
    try {
      result = isDefault(key, StoreKind.CURRENT);
    } catch (Exception ex) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
          "currentSettingIsDefault"
          + " -- "
          + "problem: "
          , ex);
    }
    return result;
  }

  /**
   * Counts raw entries, including any whose wrapper cannot be unwrapped.
   */
  protected static int getCurrentSettingCount() {
    return countSettings(StoreKind.CURRENT);
  }

  private static JSONObject getCurrentSettingsForRead() {
    if (currentSettings == null) {
      CLogger.logAtPriority(
          TAG,
          Log.ERROR,
          "getCurrentSettings"
              + " -- "
              + "mCurrentSettings WAS null!"
      );
      currentSettings = new JSONObject(); // avoid NPEs
    }
    // PREFIX mode returns a new unwrapped copy, so writes to it never reach the store. SIMPLE mode
    // returns the live store itself.
    return isPrefixMode() ? getFilteredStore(StoreKind.CURRENT) : currentSettings;
  }

  protected static long getStorageModeCode() {
    // -1 is returned only when storageMode matches neither mode, e.g. after setStorageMode(null).
    final long CODE_SIMPLE = 1;
    final long CODE_PREFIX = 2;
    final long CODE_ERROR = -1;
    long result = CODE_ERROR;

    if (StorageMode.SIMPLE == storageMode) result = CODE_SIMPLE;
    else if (StorageMode.PREFIX == storageMode) result = CODE_PREFIX;

    return result;
  }

  private static int countSettings(StoreKind kind) {
    JSONObject store = getStore(kind);
    return (store == null) ? 0 : store.length();
  }

  private JSONArray getKeyNames(StoreKind kind) {
    JSONObject store = getStore(kind);
    return (store != null) ? store.names() : new JSONArray();
  }

  private static JSONObject getStore(StoreKind kind) {
    JSONObject store = null;
    if (StoreKind.CURRENT == kind) store = currentSettings;
    else if (StoreKind.PREVIOUS == kind) store = previousSettings;
    return store;
  }

  private static boolean isDefault(String key, StoreKind kind) {
    boolean isDefault = false;
    try {
      JSONObject store = getStore(kind);
      if(store == null){
        CLogger.logAtPriority(
            TAG,
            Log.ERROR,
            "isDefault"
                + " -- "
                + "Settings store: " + kind + " is null! Yikes!"
        );
      }else {
        JSONObject setting = store.optJSONObject(key); // returns null if there is no object with 'name'
        if (setting != null) {
          Object flag = setting.opt(INMEM_DEFAULT);
          // Only a Boolean flag counts; a missing flag or one of another type means not default.
          if (flag instanceof Boolean) isDefault = (Boolean) flag; // present and set to true
        }
      }
    } catch (Exception ex) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
          "isDefault"
              + " -- "
              + "failed: "
          , ex);
    }
    return isDefault;
  }

  private void putBooleanInStore(String key, Boolean value, StoreKind kind) {
    try {
      JSONObject store = getStore(kind);
      if (value == null) {
        // remove from settings if null
        store.remove(key);
      } else {
        store.put(key, new JSONObject()
            .put(INMEM_TYPE, BOOLEAN)
            .put(INMEM_VALUE, value)
        );
      }
    } catch (Exception ex) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
          "jsonFormatPutBoolean -- " +
              "put failed"
          , ex);
    }
  }

  /**
   * Adds or replaces a Setting in the Current Settings.
   * <p/>
   * Note: To delete a key from Current Settings set 'Value' to null (or JSONObject.NULL).
   *
   * @param key   the setting key
   * @param value a String, Boolean, Long or Double in PREFIX mode; anything in SIMPLE mode
   */
  public void putCurrentSetting(String key, Object value) throws JSONException, DataException {
    String action = "putCurrentSetting";

    if (currentSettings == null)
      throw new JSONException("mCurrentSettings is null!");

    // JSONObject.NULL also counts as a delete, so populateInternalTestValues leaves no entry for
    // INT_NULLVALUE_KEY.
    if (value == null || JSONObject.NULL == value) {
      removeCurrentSetting(key);
    } else {
      if (StorageMode.SIMPLE == storageMode) {
        currentSettings.put(key, value);
      } else {
        // PREFIX mode accepts only these four boxed types. An Integer, e.g. a literal 5, is
        // rejected with DataException; 5L is accepted.
        if (value instanceof String) putStringInStore(key, (String) value, StoreKind.CURRENT);
        else if (value instanceof Boolean) putBooleanInStore(key, (Boolean) value, StoreKind.CURRENT);
        else if (value instanceof Long) putLongInStore(key, (Long) value, StoreKind.CURRENT);
        else if (value instanceof Double) putDoubleInStore(key, (Double) value, StoreKind.CURRENT);
        else {
          String message = "Problem with key: " + key + " ; 'value' is of an unsupported type: " + value.getClass().getSimpleName();
          CLogger.logAtPriority(TAG, Log.ERROR, action + " -- " + message);
          throw new DataException(action + " -- " + message);
        }
      }
    }
  }

  public void putPreviousSetting(String key, Object value) throws JSONException, DataException {
    String action = "putPreviousSetting";

    if (previousSettings == null)
      throw new JSONException("mPreviousSettings is null!");

    if (value == null || JSONObject.NULL == value) {
      removeFromPrevious(key);
    } else {
      if (StorageMode.SIMPLE == storageMode) {
        previousSettings.put(key, value);
      } else {
        if (value instanceof String) putStringInStore(key, (String) value, StoreKind.PREVIOUS);
        else if (value instanceof Boolean) putBooleanInStore(key, (Boolean) value, StoreKind.PREVIOUS);
        else if (value instanceof Long) putLongInStore(key, (Long) value, StoreKind.PREVIOUS);
        else if (value instanceof Double) putDoubleInStore(key, (Double) value, StoreKind.PREVIOUS);
        else {
          String message = "Problem with key: " + key + " ; 'value' is of an unsupported type: " + value.getClass().getSimpleName();
          CLogger.logAtPriority(TAG, Log.ERROR, action + " -- " + message);
          throw new DataException(action + " -- " + message);
        }
      }
    }
  }

  protected void putPreviousSettings(JSONObject newSettings) {
    int count = (newSettings == null) ? 0 : newSettings.length();
    if (count != 0) {
      String settingKey = "";
      JSONArray keyNames = newSettings.names();
      for (int i = 0; i < count; i++) {
        try {
          // Empty or missing key names are skipped. A key that fails is logged and the loop moves
          // on.
          settingKey = keyNames.optString(i, "");
          /*
           * Copy the past value if not empty
           */
          if (!TextUtils.isEmpty(settingKey)) {
            // In PREFIX mode values must already be plain String, Boolean, Long or Double. A
            // wrapper JSONObject here is rejected by putPreviousSetting.
            putPreviousSetting(settingKey, newSettings.get(settingKey));
          }
        } catch (Exception ex) {
          CLogger.unconditionalInfoWithThrowable(TAG,
                  "putPreviousSettings -- problem trying to update key, i: " + i
                  , ex);
        }
      }
    }
  }

  public void removeCurrentSetting(String key) {
    if (currentSettings == null) return;
    currentSettings.remove(key);
  }

  private void removeFromPrevious(String key) {
    if (previousSettings == null) return;
    previousSettings.remove(key);
  }

  protected static void setPreviousSettings(JSONObject settings) {
    try {
      // A null argument is accepted. Later reads of previous settings then throw JSONException,
      // and has checks return false.
      previousSettings = settings;
    } catch (Exception ex) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in setPreviousSettings; assigned empty JSONObject", ex);
      previousSettings = new JSONObject();
    }
  }

  public static boolean isPrefixMode() {
    return StorageMode.PREFIX == storageMode;
  }

  protected void setStorageMode(StorageMode newStorageMode) {
    storageMode = newStorageMode;
  }

  protected void snapshotPreviousSettings() {
    /*
     * Store a copy of the Current Settings as the Previous Settings, so that later changes
     * to the current values do not alter the snapshot.
     */
    JSONObject currenSettingsCopy = JsonUtils.copyJsonObject(getCurrentSettingsForRead());
    setPreviousSettings(currenSettingsCopy);
  }

  public void populateInternalTestValues() {
    try {
      putCurrentSetting(INT_BOOLTRUE_KEY, true);
      putCurrentSetting(INT_BOOLFALSE_KEY, false);
      putCurrentSetting(INT_NULLVALUE_KEY, JSONObject.NULL);
      // Four random alphanumeric characters, so each call writes a fresh value.
      putCurrentSetting(INT_RANDOMVALUE_KEY, StringUtils.randomAlphanumeric(4));
    } catch (Exception ex) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in test_PopulateInternalTestValues", ex);
    }
  }

  protected void upgradeStorageModeIfNeeded() {
    /*
     * Switch to PREFIX only if not already PREFIX and the App version is
     * newer than UPGRADE_TO_PREFIX_FORMAT_AFTER_THIS_VERSION
     */
    if (!isPrefixMode()) {
      // This is a one-way switch; nothing here returns to SIMPLE. Version 2100 itself stays
      // SIMPLE. Existing plain entries are not rewritten, and PREFIX reads fall back to the raw
      // value when an entry is not a wrapper.
      if (AppUtils.getVersionNameAsLong() > UPGRADE_TO_PREFIX_FORMAT_AFTER_THIS_VERSION) {
        setStorageMode(StorageMode.PREFIX);
      }
    }
  }



  /*
   * CAUTION - The values in the returned JSONObject are NOT copies.
   */
  public JSONObject getCurrentKeyValuesWithPrefix(String prefix) {
    // Values are taken as stored, so in PREFIX mode they are the type/value wrappers, not plain
    // values.
    return getKeyValuesWithPrefix(StoreKind.CURRENT, prefix, true);
  }

  protected JSONArray getCurrentKeyNames() {
    return getKeyNames(StoreKind.CURRENT);
  }

  protected ArrayList<String> getCurrentKeyList() {
    JSONArray keyNames = getCurrentKeyNames();
    int count = (keyNames == null) ? 0 : keyNames.length();

    ArrayList<String> keyList = new ArrayList<String>();  // return an empty list if no keys currently set
    if (count != 0) {
      Object keyObj;
      for (int i = 0; i < count; i++) {
        keyObj = keyNames.opt(i);
        // JSONObject key names are Strings, so the cast holds.
        if (keyObj != null) keyList.add((String) keyObj);
      }
    }
    return keyList;
  }

  public Object getCurrentSettingValue(String key) throws JSONException {
    Object settingValue;
    if (currentSettings == null)
      throw new JSONException("mCurrentSettings is null!");

    if (StorageMode.PREFIX == storageMode) {
      JSONObject setting = currentSettings.optJSONObject(key);
      // Entries that are not wrappers, such as values left from SIMPLE mode, are returned raw.
      if (null == setting) {
        // not a wrapped setting; return whatever is there
        settingValue = currentSettings.opt(key);
      } else {
        settingValue = objectFromJSONObject(key, setting);
      }
    } else {
      settingValue = currentSettings.opt(key);
    }

    return settingValue;
  }

  public boolean getCurrentSettingAsBoolean(String key) throws JSONException {
    String action = "getCurrentSetting_asBoolean";

    if (currentSettings == null)
      throw new JSONException(action + " -- " + "mCurrentSettings is null!");

    boolean val = false;
    // optBoolean returns false when the key is missing and also accepts the text "true". PREFIX
    // mode accepts only a Boolean and returns false for a missing key without logging.
    if (StorageMode.SIMPLE == storageMode) {
      val = currentSettings.optBoolean(key);
    } else {
      boolean bFailed = false;
      Object settingValue = getCurrentSettingValue(key);
      try {
        val = (Boolean) settingValue;
      } catch (Exception ex) {
        bFailed = true;
      }
      if (settingValue != null && bFailed)
        CLogger.logAtPriority(TAG, Log.ERROR, action + " -- not a Boolean type. Will return 'false'! Key: " + key);
    }

    return val;
  }

  public double getCurrentSettingAsDouble(String key) throws JSONException {
    String action = "getCurrentSetting_asDouble";

    if (currentSettings == null)
      throw new JSONException(action + " -- " + "mCurrentSettings is null!");

    double val = 0;
    // In SIMPLE mode a missing or non-numeric key gives NaN from optDouble. PREFIX mode returns 0
    // for a missing key, or for a value that is neither a String nor a Number (such as a Boolean),
    // without logging.
    if (StorageMode.SIMPLE == storageMode) {
      val = currentSettings.optDouble(key);
    } else {
      boolean bFailed = false;
      Object settingValue = getCurrentSettingValue(key);
      try {
        if (settingValue instanceof String) val = Double.parseDouble((String) settingValue);
        if (settingValue instanceof Number) val = Double.parseDouble(settingValue.toString());
      } catch (Exception ex) {
        bFailed = true;
      }
      if (settingValue != null && bFailed)
        CLogger.logAtPriority(TAG, Log.ERROR, action + " -- not a Double type. Will return '0.0'! Key: " + key);
    }

    return val;
  }

  public long getCurrentSettingAsLong(String key) throws JSONException {
    String action = "getCurrentSetting_asLong";

    if (currentSettings == null)
      throw new JSONException(action + " -- " + "mCurrentSettings is null!");

    long val = 0;
    // getLong throws JSONException for a missing or non-numeric key. In PREFIX mode a missing key
    // logs and returns 0, and a stored Double also returns 0 because only a Long unboxes here.
    if (StorageMode.SIMPLE == storageMode) {
      val = currentSettings.getLong(key);
    } else {
      boolean bFailed = false;
      Object settingValue = getCurrentSettingValue(key);
      try {
        val = (Long) settingValue;
      } catch (Exception ex) {
        bFailed = true;
      }
      if (bFailed)
        CLogger.logAtPriority(TAG, Log.ERROR, action + " -- not a Long type. Will return '0'! Key: " + key);
    }

    return val;
  }

  public String getCurrentSettingAsString(String key) throws JSONException {
    String action = "getCurrentSetting_asString #1";

    if (currentSettings == null)
      throw new JSONException(action + " -- " + "mCurrentSettings is null!");

    String str = "";
    // getString throws JSONException for a missing key. In PREFIX mode a missing key logs and
    // returns "".
    if (StorageMode.SIMPLE == storageMode) {
      str = currentSettings.getString(key);
    } else {
      boolean bFailed = false;
      Object settingValue = getCurrentSettingValue(key);
      try {
        str = settingValue.toString();
      } catch (Exception ex) {
        bFailed = true;
      }
      if (bFailed)
        CLogger.logAtPriority(TAG, Log.ERROR, action + " -- not a String type. Will return ''! Key: " + key);
    }

    return str;
  }

  public String getCurrentSettingAsStringOrFallback(String key, String defaultValueIfNotFound) throws JSONException {
    String action = "getCurrentSetting_asString #2"; // returns the fallback when not found

    if (currentSettings == null)
      throw new JSONException(action + " -- " + "mCurrentSettings is null!");

    String str = "";
    // In SIMPLE mode optString returns the fallback for a missing key; in PREFIX mode a missing
    // key reads as null and the fallback is returned.
    if (StorageMode.SIMPLE == storageMode) {
      try {
        str = currentSettings.optString(key, defaultValueIfNotFound);
      } catch (Exception ex) {
        /*
         * This should never occur, however we will handle and log if so. Return the fallback.
         */
        str = defaultValueIfNotFound;
        CLogger.logAtPriority(TAG, Log.ERROR, action + " -- " + "was fallback was null?");
      }
    } else {
      boolean bFailed = false;
      Object settingValue = getCurrentSettingValue(key);
      if (settingValue == null) {
        str = defaultValueIfNotFound;
      } else {
        try {
          str = settingValue.toString();
        } catch (Exception ex) {
          bFailed = true;
        }
        if (settingValue != null && bFailed)
          CLogger.logAtPriority(TAG, Log.ERROR, action + " -- not a String type. Will return ''! Key: " + key);
      }
    }

    return str;
  }

  public JSONObject getFilteredSettings(JSONArray filteringList) {
    JSONObject filteredSettings = null;
    Object item;
    String keyStr;
    JSONArray filteredKeyList = new JSONArray();
    int count = (filteringList == null) ? 0 : filteringList.length();
    for (int i = 0; i < count; i++) {
      item = filteringList.optString(i, null);
      if (item != null) {
        keyStr = (String) item;
        // Internal_ keys are never returned. Requested keys not in the store come back as
        // JSONObject.NULL.
        if (!keyStr.startsWith(INTERNAL_SETTING_PREFIX)) // all starting with this prefix from FILTER
          filteredKeyList.put(keyStr);
      }
    }

    filteredSettings = makeFilteredJSONObject(filteredKeyList, StoreKind.CURRENT);

    return filteredSettings;
  }

  /**
   * This method can be used to fetch object containing ONLY those settings that match an optional prefix.
   * <p/>
   * For example, if 'Server_' were passed in, only settings whose first part is 'Server_' will be returned.
   *
   * @param kind           which store to search
   * @param prefix         the key prefix to match
   * @param excludeBareKey if true, a key equal to the prefix itself is not included
   * @return a newly constructed JSONObject which contains ONLY keys (and values) whose first part matches the
   * prefix supplied, or the store itself if the prefix is null.
   */
  public JSONObject getKeyValuesWithPrefix(StoreKind kind, String prefix, Boolean excludeBareKey) {
    JSONObject store = getStore(kind);
    // A null prefix returns the live store itself, not a copy.
    if (prefix == null) return store;

    JSONObject filteredWithPrefix = new JSONObject();

    Object keyEntry;
    String key;

    boolean bExcludeBareKey = false;
    // A null excludeBareKey behaves as false.
    if (excludeBareKey != null && excludeBareKey) bExcludeBareKey = true;
    int count = (store == null) ? 0 : store.length();

    JSONArray keyNames = store.names();
    for (int i = 0; i < count; i++) {
      key = keyNames.optString(i, null);
      if (key == null) continue; // extra checking for malformed key mappings..
      /*
       * Check to see if the key STARTS WITH the prefix
       */
      if (key.startsWith(prefix)) {
        if (bExcludeBareKey) {
          /*
           * Add as a MATCH if the key is NOT the prefix
           */
          if (key.length() > prefix.length()) {
            try {
              filteredWithPrefix.put(key, store.opt(key)); // value could also be an object...
            } catch (JSONException ex) {
              CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                  "SMBase.getKeyValuesWithPrefix -- problem #1: "
                  , ex);
            }
          }
        } else {
          /*
           * Add ALL that match the prefix, including the bare prefix
           */
          try {
            filteredWithPrefix.put(key, store.opt(key));
          } catch (JSONException ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                "SMBase.getKeyValuesWithPrefix -- problem #2: "
                , ex);
          }
        }
      }
    }

    return filteredWithPrefix;
  }

  public Object getPreviousSettingValue(String key) throws JSONException {
    Object settingValue;

    if (previousSettings == null) {
      throw new JSONException("mPreviousSettings is null!");
    }

    if (StorageMode.PREFIX == storageMode) {
      JSONObject setting = previousSettings.optJSONObject(key);
      settingValue = (setting == null) ? previousSettings.opt(key) : objectFromJSONObject(key, setting);

    } else {
      settingValue = previousSettings.opt(key);
    }

    return settingValue;
  }


  public boolean hasCurrentSetting(String key) {
    if (currentSettings == null) return false;
    return currentSettings.has(key);
  }


  public boolean hasPreviousSetting(String key) {
    if (previousSettings == null) return false;
    return previousSettings.has(key);
  }

  /*
   * Important - ignore the 'updated key' you have manually processed.
   */
  public void ignoreUpdatedKey(String key) {
    /*
     * If the 'Key' is found in the Current then 'copy' it to the Previous (the Current supercedes)
     */
    try {
      // In PREFIX mode the value is unwrapped and rewrapped, so a default flag is not carried
      // over. A wrapper with an unknown type reads as null, which removes the key from previous.
      if (hasCurrentSetting(key))
        putPreviousSetting(key, getCurrentSettingValue(key));
      else // if not in current then remove from past (ignore)
        removeFromPrevious(key);
    } catch (Exception ex) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR
          , "SMBase.ignoreUpdatedKey -- " +
              "problem for key: " + key
          , ex);
    }
  }
}
