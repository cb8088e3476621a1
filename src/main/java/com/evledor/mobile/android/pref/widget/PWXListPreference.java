package com.evledor.mobile.android.pref.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;

import androidx.preference.ListPreference;

import com.evledor.mobile.android.pref.mgr.PrefType;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.sm.SettingsPrefs;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.offshore.pref.gui.PWPreferenceFragmentBase;
import com.evledor.offshore.pref.gui.SettingsBase;

/**
 * This class adds more features to the ListPreference class.
 */
public class PWXListPreference extends ListPreference {
  
  /**
   * Adds encoded persistence, a deferred one-time restore and change notification to
   * ListPreference. Stored strings carry an encoding prefix that getPersistedString() strips again.
   */
  private static final String TAG=PWXListPreference.class.getSimpleName();
  private static final boolean SHOW_LOGS=false;
  
  private static final boolean PERSIST_VALUE=true;
  
  private boolean initialized;                 /** State variable:  has our init code ran? */
  private String pendingValue;
  
  /**
   * @param context the context of the caller
   */
  public PWXListPreference(Context context) {
    super(context);
    initOnHandler(context);
  }
  
  /**
   * @param context the context of the caller
   * @param attrs shared prefs attributes supplied in XML
   */
  public PWXListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    initOnHandler(context);
  }


  /**
   * @param value 
   * @return stripped of any encoding prefix
   */
  private String decodeValue(String value) {
    return SettingsPrefs.stripEncodingPrefix(value);
  }


  /**
   * @param value the value to be encoded
   * @return value with encoding prefix
   */
  private String encodeValue(final String value) {
    return SettingsPrefs.encodeString(value, PrefType.STRING);
  }


  /**
   * Get a SharedPreference editor. Convenience method. 
   * (FYI: SharedPreference can be retrieved with 'getSharedPreferences()'.) 
   * @return editor for the SharedPreferences
   */
  private SharedPreferences.Editor getEditor() {
    SharedPreferences pref = getSharedPreferences();    
    return pref == null ? null : pref.edit();
  }


  /**
   * @param which the index to fetch a default value from 
   * @return the default value as a string (or as an empty string on failure/exception)
   */
  private String getDefaultValueAt(int which) {
    String defValue = "";
    try {
      // A missing array falls back to getValue(). An index past the end logs the problem and returns the
      // empty string.
      defValue = (String) getEntryValues()[which];
    } catch (NullPointerException npe) {
      // No array of default values.
      defValue = getValue();
    } catch (ArrayIndexOutOfBoundsException e) {
      // Array has less entries than 'which'
      CLogger.errorWithThrowable(TAG, "'android:defaultValue' ([" + which + "] as index) is out of bounds!", e);
    } catch (Exception e) {
      CLogger.errorWithThrowable(TAG, "Some other problem", e);
    }
    
    return defValue;
  }


  /**
   * Restores the value later, on the handler of the hosting settings screen.
   * @param context the context of the caller
   */
  private void initOnHandler(Context context) {
    // The context must be a SettingsBase, or a ClassCastException leaves the constructor. Without
    // a handler the value is never restored.
    Handler h = ((SettingsBase) context).getMainHandler();
    if (null==h) {
      CLogger.logAtPriority(TAG, Log.ERROR, "init -- " + "handler was null. EXITING.");
      return;
    }
    
    // The restore runs later on the handler, not inside the constructor. Exceptions are caught so
    // a failed restore only logs.
    h.post(new Runnable() {
      @Override
      public void run() {
        try {
          restoreValue();
        } catch (Exception e) {
          CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "init's runnable -- problem: ", e);
        }
      }
    });   
  }


  private void restoreValue() {

    // Runs at most once. The flag is set even when there is no key or the lookup throws.
    if (initialized) {
      return;
    }
    setPersistent(true);
    
    String key = getKey();
    String value = null;
    boolean valueOk = false;

    if (key != null) {
      try {
        value = SettingsManager.getSettingAsString(key);
        valueOk = true;
      } catch (Exception e) {
        CLogger.logAtPriorityWithThrowable(TAG, Log.DEBUG, "restoreValue -- problem getting key: " + key,  e);
      }
      
      // A null result is still applied; setInitialValue then falls back to getDefaultValue().
      if (valueOk) {
        setInitialValue(value);
      }

    }

    initialized = true;  
    
  }


  @Override
  public void setSummary(CharSequence title) {
    super.setSummary(title);
  }


  @Override
  public void setTitle(CharSequence title) {
    if (title == null) {
      super.setTitle(title);
    } else {
      super.setTitle(StringUtils.ensureTrailingNbsp(title.toString()));
    }
  }



  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    return a.getString(index);
  }


  @Override
  protected void onSetInitialValue(Object defaultValue) {
    // A null default applies nothing.
    if (defaultValue == null) {
      CLogger.logAtPriority(TAG, Log.VERBOSE, "onSetInitialValue -- " + "'defaultValue' was null. EXITING.");
      return;
    }
    setInitialValue(defaultValue);
  }


  @Override
  public void setValue(String newValue) {
    // Passing init=false means an actual change is persisted and reported to the settings
    // fragment.
    applyValue(newValue,false);
  }

  
  /**
   * Persists the value in its encoded form.
   * 
   * @param string ...the string to persist
   * @return same as (more info on) ListPreference.persistString; false on exception
   */
  @Override
  protected boolean persistString(final String string) {
    boolean result = false;
    try {
      // Stored in encoded form. getPersistedString() strips the prefix again, so the two must stay paired. An
      // exception yields false.
      result = super.persistString(encodeValue(string));
    } catch (Exception e) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in persistString for key " + this.getKeyLabel(), e);
    }
    return result;
  }
  

  public String getDefaultValue() {
    String defVal = getDefaultValueAt(0);
    // getDefaultValueAt can return null via getValue(), so null is turned into "".
    if (null==defVal) {
      defVal="";
    }
    return defVal;
  }

  
  /**
   * @return the key label information needed for UI notifications
   */
  public String getKeyLabel() {
    // For a key "abc" this gives "{abc} ".
    return "{" + getKey() + "} ";
  }
  

  /**
   * Determines the initial value (default or restored) of the preference
   * and applies it without persisting it or notifying listeners.
   * 
   * <p>Persistent preferences use the persisted value; otherwise a numeric
   * value is taken as an index into the default values.</p>
   */
  public void setInitialValue(Object defaultValue) {
    String last_def = getDefaultValue();
    String def_value=last_def;
      
    if (defaultValue != null) {
      if (defaultValue instanceof String) {
        def_value=(String) defaultValue;
      } else {
        try {
          def_value=defaultValue.toString();
        } catch (Exception e) {
          CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "setInitialValue -- " +
              "unable to convert 'defaultValue' to String", e);
        }
      }
    }

    // The stored value wins here, and def_value is only the fallback when nothing is stored.
    if (isPersistent()) {
      def_value = getPersistedString(def_value);
    } else {
      int def_int=0;
      try {
        // A numeric string is an index into the defaults, e.g. "2" takes getDefaultValueAt(2), and
        // an index past the end yields "". A null defaultValue throws NumberFormatException and
        // keeps def_value. A non-String defaultValue throws ClassCastException, which is logged
        // and also keeps def_value.
        def_int = Integer.parseInt((String) defaultValue);
        def_value=getDefaultValueAt(def_int);
      } catch (NumberFormatException nfe) {
        // Not an index; keep the value as it is.
      } catch (ArrayIndexOutOfBoundsException e) {
        // Array has less entries than 'which'
        CLogger.errorWithThrowable(TAG, "'android:defaultValue' ([" + def_int + "] as index) is out of bounds!", e);
      } catch (Exception e) {
        CLogger.errorWithThrowable(TAG, "setInitialValue -- " +
            "Problem looking up the value (as index)", e);
      }
    }

    // With init=true the value is shown but neither persisted nor reported.
    applyValue(def_value, true);

  }

  
  public void setPendingValue(String pendingValue) {
    this.pendingValue=pendingValue;
  }

  
  public void applyValue(String newValue, boolean init) {

    if (null==newValue) {
      return;
    }
    
    CharSequence[] evs = getEntryValues();
    // With nothing from getEntryValues() no value can be checked, so the new value is dropped.
    if (null==evs || 0==evs.length) {
      CLogger.logAtPriority(TAG, Log.WARN, "setValue #2 -- " + getKeyLabel() +
          "'entryValues' array is presently null/empty. EXITING!");
      return;
    }    
    
    // Numeric values are normalized and must be found by findIndexOfValue(), or they are dropped. Non-numeric
    // values skip this check.
    if (StringUtils.isNumeric(newValue)) {
      String normalizedValue = StringUtils.toSimplestNumberString(newValue); // normalize value
      int index = findIndexOfValue(normalizedValue);
      if (-1 == index) {
        CLogger.logAtPriority(TAG, Log.ERROR, "setValue #2 -- newValue(" + newValue + ") not found in 'entryValues' array; key: " + getKey() +
            ". EXITING!");
        return;
      }
      newValue = normalizedValue;
    }
    
    String currValue;
    
    // Read before super.e1 overwrites it, so the change can be detected below.
    currValue = getValue();
    
    super.setValue(newValue);
    
    if (init) {
      return;
    }

    boolean isSame = (null == currValue) && (null == newValue);
    if (isSame) {
      return;
    }
    boolean becameNull = (null == newValue && currValue != null);
    boolean diff = (null != newValue) && !newValue.equals(currValue);

    // Only a value different from the one read before super.e1 is persisted and reported. Setting
    // the same value again stops here.
    if (!(diff || becameNull)) {
      return;
    }
    
    if (becameNull) {
      String msg="setValue #2 --  *** WARNING: key (" + getKey() + "): newValue is null; Not allowed. (Encoding of 'null' not supported)";
      CLogger.logAtPriority(TAG, Log.ERROR, msg);
      return;
    }
    
    persistString(newValue);

    // Notify the settings fragment of the change
    SettingsBase settingsBase = (SettingsBase) getContext();
    // getContext() is cast to SettingsBase. Any null along the chain skips the notification without a
    // message.
    if (null != settingsBase) {
      PWPreferenceFragmentBase fragment = settingsBase.getFragment();
      if (null != fragment) {
        SharedPreferences prefs = fragment.getSharedPrefs();
        if (null != prefs) {
          fragment.onSharedPreferenceChanged(prefs, getKey());
        }
      }
    }
  }

  

  @Override
  protected String getPersistedString(String defaultReturnValue) {

    // A null fallback is replaced by getDefaultValue().
    if (null==defaultReturnValue) {
      defaultReturnValue = getDefaultValue();
    }
    
    String retVal = null;
      
    boolean success=false;
    try {
      retVal = decodeValue(super.getPersistedString(defaultReturnValue));
      success=true;
    } catch (ClassCastException ce) {
      
      // An entry of another type under this key throws ClassCastException. The entry is removed
      // and rewritten as an encoded String, so later reads succeed.
      if (ce.getMessage().startsWith("java.lang.Integer")) {
        CLogger.logAtPriority(TAG, Log.WARN, "getPersistedString -- existing value seems to be an Integer. Attempting to re-write as a String...");
      } else {
        CLogger.unconditionalInfo(TAG, "getPersistedString -- ClassCastException is not for Integer!? Datetype is " + ce.getMessage());
      }

      try {
        SharedPreferences.Editor editor = getEditor();
        // Remove the old value so that it can be written again as a String
        editor.remove(getKey());
        editor.commit();
        success=persistString(defaultReturnValue);
        retVal=defaultReturnValue;
      } catch (Exception e1) {
        CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, 
            "persistLong -- failed to persist our string value. Maybe we failed to remove a previous value?", e1);
      }
    } catch (Exception e) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in getPersistedString", e);
    }
    
    // On any failure the plain fallback is returned, and it is never decoded.
    if (!success) {
      retVal=defaultReturnValue;
    }
    
    return retVal;
  }



  @Override
  public CharSequence getSummary() {
    CharSequence summary = super.getEntry();
    return summary;
  }

}
