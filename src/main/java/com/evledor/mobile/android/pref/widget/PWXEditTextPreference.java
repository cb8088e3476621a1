package com.evledor.mobile.android.pref.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

import com.evledor.mobile.android.pref.mgr.PrefType;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.sm.SettingsPrefs;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.pref.gui.PWPreferenceFragmentBase;
import com.evledor.offshore.pref.gui.SettingsBase;

/**
 * <p>
 * Preference to display and edit a String value.
 * </p>
 */
public class PWXEditTextPreference extends EditTextPreference {

	/**
	 * <p>
	 * Our TAG for logging output.
	 * </p>
	 */
	private static final String TAG = PWXEditTextPreference.class.getSimpleName();

	/**
	 * <p>
	 * Internal to this class. Set to true to enable logging for this class.
	 * </p>
	 */
	static private final boolean SHOW_LOGS = false;

	// ------------------------------------------------------------------------------------------------

	public static String defaultSummary = "Value not set";
	
	private EditText editText;
	protected boolean restoreDone;
	/**
	 * When true, values passed to setText are trimmed. setStoredText bypasses the trim.
	 */
	protected boolean trimWhitespace = true;
	
	// ==============================================================================

	/**
	 * <p>
	 * Construct a PWXEditTextPreference custom preference.
	 * </p>
	 * 
	 * @param context
	 *        the Android Context; cannot be null.
	 */
	public PWXEditTextPreference(final Context context) {
		super(context);
		init(context);
	}

	/**
	 * <p>
	 * Construct a PWXEditTextPreference custom preference.
	 * </p>
	 * 
	 * @param context
	 *        the Android Context; cannot be null.
	 * 
	 * @param attrs
	 *        the XML attributes that define this preference in a .xml file; cannot be null.
	 */
	public PWXEditTextPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * <p>
	 * Construct a PWXEditTextPreference custom preference.
	 * </p>
	 * 
	 * @param context
	 *        the Android Context; cannot be null.
	 * 
	 * @param attrs
	 *        the XML attributes that define this preference in a .xml file; cannot be null.
	 * 
	 * @param defStyle
	 *        the default preference style.
	 */
	public PWXEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
		init(context);
	}

	// ===============================================================================

	private void init(Context context) {
		// The context must be a SettingsBase, since any other Context throws ClassCastException in
		// the constructor.
		SettingsBase activity = (SettingsBase) context;
		Handler handler = activity.getMainHandler();

		// Without a handler, restoreValue is never scheduled for this preference.
		if (handler == null) {
			CLogger.logAtPriority(TAG, Log.ERROR, "init -- " + "handler was null. EXITING." );
			return;
		}
			
		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					restoreValue();
				} catch (Exception ex) {
					CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "init's runnable -- problem: ", ex);
				}
			}
		};
		// Posting defers restoreValue until after the constructor has returned, so it runs on a
		// fully built object. Errors inside it are logged, not thrown.
		handler.post(run);
	}

	// ===============================================================================

	/**
	 * <p>
	 * Set the text, trimming surrounding whitespace if enabled, then update the summary
	 * 	and notify listeners.
	 * </p>
	 */
	@Override
	public void setText(String newValue) {
		final String km = TAG + ".setText -- ";
		// This is read before super.setText, so listeners get the previous value.
		String oldValue = getText();
		
	    // Trimming applies only to the value given here, so "  a " is stored and notified as "a".
	    if (trimWhitespace && (newValue != null)) {
	    	String orig = newValue;
	    	String trimmed = orig.trim();
			if (!trimmed.equals(newValue)) {
				newValue = trimmed;
				CLogger.logAtPriority(TAG, Log.INFO, km + "newValue was surrounded by whitespace, trimming...");
			}
		}

		super.setText(newValue);
		
		// The summary shows the stored text unless a subclass overrides shouldSkipSummaryUpdate.
		if (!shouldSkipSummaryUpdate())
			setSummary(getText());	
		notifyPrefChangeListeners(oldValue, newValue);
	}

	/**
	 * Establish the initial value when the UI is initialized. Then, save it.
	 */
	@Override
	protected void onSetInitialValue(final Object _newValue)
	{
		final String km = "onSetInitialValue -- ";
		final boolean nilObject = (_newValue == null);

		if (!nilObject)
			_newValue.toString();
		
		// Null input becomes "" and non-String input is converted with toString. A failed
		// conversion also leaves "".
		String newValue = "";
		if (_newValue != null) {
			if (!(_newValue instanceof String)) {
				try {
					newValue = _newValue.toString();
				} catch (Exception ex) {
					CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, km + "unable to convert 'defaultValue' to String", ex);
				}
			} else {
				newValue = (String)_newValue;
			}
		}

		// If u throws, the converted value is used as it is.
		try {
			newValue = getPersistedString(newValue);
		} catch (Exception e) {
			// keep the value we have
		}

		// An empty result is not written, so nothing is stored and no listener is told.
		if (!TextUtils.isEmpty(newValue)) {
			setText(newValue);
			CLogger.logAtPriority(TAG, Log.VERBOSE, km + "called setText(" + newValue + ")");
		} else {
			CLogger.logAtPriority(TAG, Log.WARN, km + "'newValue' was empty/null. NOT saving!");
		}
	}

	// ===============================================================================

	protected String normalizeValue(final String value) {
		return SettingsPrefs.stripEncodingPrefix(value);
	}
	
	/**
	 * Called by persistString.
	 * The string returned from here will be saved in persistent Prefs.
	 */
	protected String toStoredString(String value){
		return SettingsPrefs.encodeString(value, PrefType.STRING);
	}
	
	/**
	 * Tag used in log messages.
	 */
	protected String getLogTag() {
		return TAG;
	}

	// ------------------------------------------------------------------------------------------------

	protected EditText getEditText() {
		return editText;
	}
	
	/**
	 * This is a hook for subclasses, and the base class always updates the summary.
	 */
	protected boolean shouldSkipSummaryUpdate() {
		return false;
	}
	
	@Override
	protected boolean persistString(String value)
	{
		SettingsManager.getInstance();
		boolean success = false;
		try {
			// Returns false when the write throws. The value is encoded as STRING before it is
			// passed on.
			success = super.persistString(toStoredString(value));
		} catch(Exception ex) {
			CLogger.errorWithThrowable(TAG, "problem in persistString", ex);
		}
		return success;
	}
	
	public String getKeyLabel() {
		return "{" + getKey() + "} ";
	}

	/*
	*   Inform our listeners that the value for this preference has changed.
	*/
	protected void notifyPrefChangeListeners(String oldValue, String newValue) {
		final String km = getLogTag() + ".notifyPrefChangeListeners -- ";
		final String key = getKey();
		
		if (!isPersistent()) {
			CLogger.logAtPriority(TAG, Log.WARN, km + " *** WARNING: key (" + key + ") is not persistent: notification cancelled...");
			return;
		}

		boolean nullsEqual = oldValue == null && newValue == null;
		if (nullsEqual) // exit w/nil action
		    return;

	   	/*
		*   At this point we know they're not both nulls.
		*   Special case "value changed to null" is rejected below.
		*/
		boolean isNullChg = (newValue == null) && (oldValue != null);
		boolean valueChg = (newValue != null) && (!newValue.equals(oldValue));
		boolean different  = valueChg || isNullChg;

		if (!different) // exit w/nil action
			return;
			
		if (isNullChg) {
			CLogger.logAtPriority(TAG, Log.ERROR, km + " *** WARNING: key (" + key + "): newValue is null; Not allowed. (Encoding of 'null' not supported)");
			return;
		}
		
		SettingsBase activity = (SettingsBase) getContext();
		PWPreferenceFragmentBase fragment = null;
		if (activity != null) {
			fragment = activity.getFragment();
			
			if (fragment != null) {
				SharedPreferences p = fragment.getSharedPrefs();
				
				if (p != null)
					fragment.onSharedPreferenceChanged(p, key);
			}
		}
	}

	/**
	 * Writes through super.setText, so this path neither trims nor sends a change notification.
	 */
	public void setStoredText(String text) {
		super.setText(text);
		
		if (!shouldSkipSummaryUpdate())
			setSummary(getText());	
	}
	
    /**
	 * Restore the saved text for this preference's key.
     */
	protected void restoreValue() {
		if (restoreDone)
			return;
	
		// This listener only records the bound EditText for getEditText.
		setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
			@Override
			public void onBindEditText(EditText editText) {
				PWXEditTextPreference.this.editText = editText;
			}
		});

		// Attempt to get the saved value here
		String key = getKey();
		String value = null;
		
		if (key != null) {
			try {
				value = SettingsManager.getSettingAsString(key);
			} catch (Exception ex) {
				CLogger.logAtPriorityWithThrowable(TAG, Log.DEBUG,"restoreValue -- problem getting key: " + key, ex);
				value = null;
			}

			// An empty or unreadable stored value leaves the current text in place.
			if (!TextUtils.isEmpty(value))
				setStoredText(value);
		}
	}

	/**
	 * Keep a reference to the bound EditText.
	 */
	protected void setEditText (final EditText editText) {
		this.editText = editText;
	}
	
	// =================================================================================

	/**
	 * Normalize the values applied to our view.
	 */
	@Override
	protected String getPersistedString(String value) {
		// A null value is passed on as "".
		if (value == null)
			value = "";
		
		String persistedValue = null;
		boolean valueHandled = false;

		try {
			persistedValue = normalizeValue(super.getPersistedString(value));		
			valueHandled = true;
		} // If the value stored in our prefs.file was not actually a String, we get ClassCastException
		catch(ClassCastException cc) {
			if (cc.getMessage().startsWith("java.lang.Integer")) {
				CLogger.logAtPriority(TAG, Log.WARN, "getPersistedString -- " + "existing value seems to be an Integer. Attempting to re-write as a String...");
			} else {
				CLogger.unconditionalInfo(TAG, "getPersistedString -- ClassCastException is not for Integer!? Datetype is " + cc.getMessage());
			}
			
			// Wrong datatype stored: remove it and save our value as a String
			try {
				// The wrong-typed entry is removed and committed synchronously before the value is
				// written again as a String, so the two writes happen in that order. If writing
				// again throws, the incoming value is returned.
				SharedPreferences.Editor ed = getSharedPreferences().edit();
				ed.remove(getKey());
				ed.commit();
				valueHandled = persistString(value);
				persistedValue = value;
			} catch(Exception ex) {
				CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, "getPersistedString -- " + "failed to persist our string value [CCE-fix]. Maybe we failed to remove a previous value?", ex);
			}
		} catch(Exception ex) {
			CLogger.errorWithThrowable(TAG, "getPersistedString -- " + "problem: ", ex);
		}

		return valueHandled ? persistedValue : value;
	}

}
