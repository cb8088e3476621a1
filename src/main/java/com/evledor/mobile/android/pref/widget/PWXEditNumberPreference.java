package com.evledor.mobile.android.pref.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import androidx.annotation.Keep;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import java.math.BigDecimal;

import com.evledor.mobile.android.pref.mgr.PrefType;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.sm.SettingsPrefs;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.offshore.pref.gui.PWPreferenceFragmentBase;
import com.evledor.offshore.pref.gui.SettingsBase;

/**
 * <p>
 * Preference to display and edit a number.
 * </p>
 * 
 * @see PWXEditTextPreference
 */
public class PWXEditNumberPreference extends EditTextPreference {

	/**
	 * <p>
	 * Our TAG for logging output.
	 * </p>
	 */
	public static final String TAG = PWXEditNumberPreference.class.getSimpleName();

	/**
	 * <p>
	 * Internal to this class. Set to true to enable logging for this class.
	 * </p>
	 */
	static private final boolean SHOW_LOGS = false;

	// -----------------------------------------------------------------------------------

	private static String notSetMessage = "Number not set.";

	// ===================================================================================

	/**
	 * Handle minimum and maximum values in this preference, or allow the whole range.
	 */
	@Keep
	public enum RangeType {

		/** Accept any valid value in the applicable range **/
		WHOLE, 
		/** Apply the specified minimum and maximum range on input **/
		MIN_MAX
	};

	// -----------------------------------------------------------------------------------

	/**
	 * Handle integer or decimal numbers
	 */
	@Keep
	public enum NumberType {

		/** Handle value as integer **/
		INTEGER, 
		/** Handle value as decimal (floating-point) **/
		DECIMAL
	};

	// ===================================================================================

	private boolean restored;

	private boolean hasValue;
	private String errorMessage;
	private String number;
	private EditText editText;
	
	private double minValue;
	private double maxValue;
	private NumberType numberType = NumberType.INTEGER; // default
	private RangeType rangeType = RangeType.WHOLE; // default

	/**
	 * A negative value means no truncation in decimal mode, and 0 cuts at the decimal point. Only
	 * truncateDecimals reads it, and setNumberType resets it, so call setDecimalPlaces after
	 * choosing the type.
	 */
	private int decimalPlaces = -1; 

	/**
	 * A bound is enforced only when its flag is set and the range type is MIN_MAX. Otherwise
	 * minValue and maxValue are ignored.
	 */
	private boolean hasMin;
	private boolean hasMax;

	// -----------------------------------------------------------------------------------

	/**
	 * <p>
	 * Construct a PWXEditNumberPreference custom preference.
	 * </p>
	 * 
	 * @param context
	 *        the Android Context; cannot be null.
	 */
	public PWXEditNumberPreference(final Context context) {
		super(context);
		init(context);
	}

	/**
	 * <p>
	 * Construct a PWXEditNumberPreference custom preference.
	 * </p>
	 * 
	 * @param context
	 *        the Android Context; cannot be null.
	 * 
	 * @param attrs
	 *        the XML attributes that define this preference in a .xml file; cannot be null.
	 */
	public PWXEditNumberPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * <p>
	 * Construct a PWXEditNumberPreference custom preference.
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
	public PWXEditNumberPreference(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	// ===================================================================================
	
	private void applyNumber(String number, boolean notifyIfChanged) {
		// The old value and the shouldDisableDependents state are read before the store below, so both can be compared
		// with the state after it.
		final String oldValue = normalizeValue(getText());

		final boolean wasBlocking = shouldDisableDependents();
		
		// A null number marks the preference as having no value and leaves the stored value and
		// the listeners untouched.
		if (number == null) {			
			setError(notSetMessage);
			return;
		}

		number = formatNumber(number);
		hasValue = true;
		this.number = number;

		setText(number); // stores it through persistString, and the next call reads it back as the old value

		// notifyDependencyChange runs only when shouldDisableDependents changes across this store, not on every update.
		final boolean isBlocking = shouldDisableDependents();
		if (isBlocking != wasBlocking)
			notifyDependencyChange(isBlocking);
		
		updateSummary("setNumber#1 -- ");
		
		// setNumber passes true here and restoreNumber passes false, so restoring never fires
		// change listeners.
		if (notifyIfChanged)
			notifyPrefChangeListeners(oldValue, this.number);
	}
	
	/**
	 * Clamps to whichever bounds are enabled. A null or unparsable input is logged and comes back
	 * unchanged.
	 */
	private String applyMinMax(String number) {
		if (!isMinMaxRange()) 
			return number;

		try {
			Double val, min, max;
			val = Double.valueOf(number);
			min = Double.valueOf(minValue);
			max = Double.valueOf(maxValue);
			
			// Min is applied before max, so if both are set with min above max, the result is max.
			if (hasMin && (val.compareTo(min) < 0))
				val = min;
			
			if (hasMax && (val.compareTo(max) > 0))
				val = max;
			
			// The result is rendered again even when not clamped. Decimal uses Double.toString, so
			// "5" becomes "5.0". Integer uses longValue, so "7.9" becomes "7".
			if (NumberType.DECIMAL == numberType) {
				number = val.toString();
			} else {
				number = String.valueOf(val.longValue());
			}
		} catch(Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "applyMinMax -- " + "problem: ", ex);
		}
		
		return number;
	}

	private boolean isMinMaxRange() {
		return (RangeType.MIN_MAX == rangeType);
	}
	
	private boolean isIntegerType() {
		return (NumberType.INTEGER == numberType);
	}
	
	private double getDefaultValue() {
		return 0;
	}
	
    /**
     * Get the default value (String)
     */
    private String getDefaultString() {
    	// This gives "0" for INTEGER and "0.0" for DECIMAL.
    	String val = String.valueOf(getDefaultValue());
    	
    	if (NumberType.INTEGER == numberType)
    		val = String.valueOf((long)getDefaultValue());
	
		return val;
    }
    
    /**
     * Truncate (if needed) the number passed in by the 'decimalPlaces' allowed.
     * Can handle a null passed-in value.
     * If the value passed in is not a number, the existing value will be used instead.
     */
    private String truncateDecimals(String number) {
    	// Falls back to the current number when the input is null or not numeric. The fallback is
    	// still range-checked.
    	String result = getNumber();
    	
	    try {
    		// Parsing through Double normalises the text, so "5" becomes "5.0" before any
    		// truncation, and written without an exponent, so 12345678.9 stays "12345678.9"
    		// rather than "1.23456789E7", which the cut below would break inside the exponent.
    		result = BigDecimal.valueOf(Double.valueOf(number)).toPlainString();
    		
			int point = result.indexOf(".");
	
			if ((-1 != point) && (decimalPlaces >= 0)) {
				// This truncates without rounding. With 2 places, "3.14159" has the point at 1, so
				// trunc is 1+1+2 = 4, giving "3.14". With 0 places, trunc is the point itself, so
				// "3.9" becomes "3".
				int trunc = point + (decimalPlaces > 0 ? 1 : 0) + decimalPlaces;
	
				if (result.length() > trunc) {
					result = result.substring(0, trunc);
				}
			}
		} catch(NullPointerException npx) {
			CLogger.infoWithTag(TAG, "Value is null!");
		} catch(NumberFormatException nx) {
			// not a number: keep the existing value
		}

	   return applyMinMax(result);
   }

    /**
     * Truncate the number passed in to an integer.
     * Can handle a null passed-in value.
     * If the value passed in is not a number, the existing value will be used instead.
     */
    private String truncateToInteger(String number) {
    	String result = getNumber();
    	
	    try {
    		// longValue drops the fraction toward zero, so "7.9" gives 7 and "-7.9" gives -7.
    		// Values beyond the long range saturate at Long.MIN_VALUE or Long.MAX_VALUE.
    		result = String.valueOf(Double.valueOf(number).longValue());
	   	} catch(NullPointerException npx) {
    		CLogger.infoWithTag(TAG,"Value is null!");
	   	} catch(NumberFormatException nx) {
			// not a number: keep the existing value
	   	}

	   return applyMinMax(result);
   }
    
	// ===================================================================================

	private void init(final Context context) {
		// This matches the INTEGER default of numberType, so the input type and decimalPlaces
		// agree from the start.
		setIntegerMode(); // start as an Integer
	}

	// ===================================================================================

	/**
	 * Is this String a number?
	 * @param value
	 * @return Returns boolean true if this is a number,
	 * returns false if null, empty, or of another datatype.
	 */
	public static boolean isNumber(String value) {
		if (TextUtils.isEmpty(value))
			return false;
		
		try {
			// A throw from StringUtils.isNumeric is logged and treated as not a number.
			return StringUtils.isNumeric(value);
		} catch(Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "isANumber -- " + "problem: ", ex);
		}
		
		return false;
	}

	// ===================================================================================

	/**
	 * Truncate and fix the final format of the number.
	 * Input can be an Integer or a Double, plus it can be null.
	 */
	private String formatNumber(String number) {
		if (NumberType.DECIMAL == numberType) {
			return truncateDecimals (number);
		} else {
			return truncateToInteger(number);
		}
	}

	// ===================================================================================

	/*
	*	Replace the bind listener so the edit field gets the requested input type.
	*/
	private void setInputType(final int type) {
		setOnBindEditTextListener(null);
		
		// The listener captures type, so each mode switch builds a new one. Besides setting the
		// raw input type, it records the bound EditText through setEditText.
		setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
			@Override
			public void onBindEditText(EditText editText)
			{
				setEditText(editText);
				editText.setRawInputType(type);
			}
		});
	}

	private void setError(String errorMessage) {
		this.errorMessage = errorMessage;
		hasValue = false;
		notifyChanged();
	}

	private void setDecimalMode() {
		setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// -1 disables truncation in truncateDecimals, so decimal input keeps every digit
		// Double.toString produces.
		setDecimalPlaces(-1); // any # is valid
	}
	
	private void setIntegerMode() {
		setInputType(InputType.TYPE_CLASS_NUMBER);
		setDecimalPlaces(0); // can have no values after the decimal point
	}

	// ===================================================================================

	/**
	 * Set the minimum and maximum range. Values beyond the range will be adjusted to conform.
	 */
	public void setMinMax(double min, boolean applyMin, double max, boolean applyMax) {
		// Nothing here switches back to WHOLE. The bounds apply only to numbers applied after this
		// call, and the current number is not clamped again. Min and max are not checked against
		// each other.
		rangeType = RangeType.MIN_MAX;
		minValue = min;
		hasMin = applyMin;
		maxValue = max;
		hasMax = applyMax;
	}
	
	/**
	 * <p>
	 * Set the number for this preference and notify listeners of a change.
	 * </p>
	 * 
	 * @param number
	 *        a String value.
	 */
	public void setNumber (final String number) {
		applyNumber(number, true);
	}
	
	/**
	 * Update the Summary text, as needed. Useful to call from a View.
	 */
	public void updateSummary(String id) {
		try {
			CharSequence current = getSummary();
			setSummary(current);
			notifyChanged();
		} catch(Exception ex) {
			CLogger.logAtPriority(TAG, Log.ERROR, "updateSummary -- caller("+id+") ; problem: " + ex);
		}
	}

	@Override
	public void setTitle(CharSequence summary) {	    	
	    // Null or empty summaries pass through without the trailing space.
	    if (summary == null || summary.length() == 0) {
	       	super.setTitle(summary);
	    	return;
	    }

		int len = summary.length();
		Character ch = summary.charAt(len - 1);
	    // A no-break space (U+00A0, char 160) is appended at most once, so feeding this its own
	    // output does not stack them.
	    if (ch != null && !ch.toString().equals("\u00a0")) {
		    final char combiner = 160;
		    StringBuilder sb = new StringBuilder(++len);
		    sb.append(summary).append(combiner);
		    summary = sb.subSequence(0, sb.length());
	    }
	    super.setTitle(summary);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray array, int index) {		
		// The XML attribute at index is not read. The default is always "0" or "0.0", depending on
		// the number type.
		return getDefaultString();
	}

	// ==================================================================================
	// Base-class overrides
	// ==================================================================================

	@Override
	protected void onPrepareForRemoval() {		
		// The reference is dropped before delegating, so no stale EditText is kept after removal.
		editText = null;
		super.onPrepareForRemoval();
	}
	
   	/**
	 * Strip the encoding prefix, if any, from a persisted value.
	 * Can return null.
	 */
   	protected String normalizeValue(final String value) {
		return SettingsPrefs.stripEncodingPrefix(value);
	}

	/**
	 * Called by persistString.
	 * The string returned from here will be saved in persistent Prefs.
	 */
	protected String formatForStorage(String value) {
		// A value with no "." is stored as LONG, and anything else, including null, as DOUBLE. For
		// example, "12" is LONG, while "12.0" and "1.0E10" are DOUBLE. Decimal mode produces a ".",
		// except for a whole number of ten million or more with no range, so its values are stored
		// as DOUBLE.
		PrefType type = PrefType.DOUBLE;
		if (value != null && !value.contains(".")) type = PrefType.LONG;
		return SettingsPrefs.encodeString(value, type);
	}

	/**
	 * Tag used in log messages.
	 */
	protected String getLogTag() {
		return TAG;
	}

	/**
	 * <p>
	 * Save the value of this preference as a PreferenceType-encoded String; we rely on the normalizeValue
	 * 	method to retrieve the persisted value as a String.
	 * </p>
	 */
	@Override
	protected boolean persistString(String value) {
		// When isPersistent() is false, nothing is written to either store.
		if (!isPersistent()) {
			CLogger.logAtPriority(TAG, Log.ERROR, "persistString -- " +
					"PWXEditNumberPreference not persistent! EXITING without saving to prefs, or SM !!!");
			return false;
		}
		
		// prepareForWrite comes before both writes. The encoded form goes through super.persistString and the
		// number goes to SettingsManager.
		SettingsManager.getInstance();
		boolean success = false;
		try {
			super.persistString(formatForStorage(value));
			// SettingsManager holds the number as the Long or Double that formatForStorage encodes
			Object number = (value == null) ? null : value.contains(".") ? (Object) Double.valueOf(value) : Long.valueOf(value);
			SettingsManager.addSettingNative(getKey(), number, TAG + ".persistString");
		} catch(Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in persistString for key " + getKeyLabel(), ex);
		}
		
		return success;
	}

	public String getNumber() {
		return number;
	}

	public boolean isRestored() {
		return restored;	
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
		
		// A change from null to a value notifies, a change from a value to null is refused with a
		// log, and equal values (or null to null) do nothing.
		if (!isPersistent()) {
			CLogger.logAtPriority(TAG, Log.WARN, km + " *** WARNING: key (" + key + ") is not persistent: notification cancelled...");
			return;
		}

		boolean nullsEqual = oldValue == null && newValue == null;
		if (nullsEqual)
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
		
		// getContext() must return a SettingsBase or null, since any other type throws ClassCastException
		// here. A missing activity, fragment or prefs object skips the notification silently.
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
	 * Restore the saved number for this preference's key.
     */
	public void restoreValue() {
		try {
			// restored is set only when no exception escapes, and until then the summary provider
			// shows an empty summary. A null key or an empty stored value still counts as restored
			// and keeps the current number, without notifying listeners.
			setPersistent(true);
	
			String key = getKey();
			String value = null;
			if (key != null) {
				try {
					value = SettingsManager.getSettingAsStringWithConversion(key);
				} catch(Exception ex) {
					CLogger.logAtPriorityWithThrowable(TAG, Log.DEBUG, "restoreValue -- problem getting key: " + key, ex);
					value = null;
				}
				
				if (!TextUtils.isEmpty(value))
					restoreNumber(value);
				}
		} catch (Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "restoreValue -- " + "problem: ", ex);
			return;
		}
		
		restored = true;
	}

    /**
	 * Set the number of decimal places desired.
     */
	public void setDecimalPlaces(int decPlaces) {
		decimalPlaces = decPlaces;
	}

	/**
	 * Keep a reference to the bound EditText.
	 */
	protected void setEditText (final EditText editText) {
		this.editText = editText;
	}
	
	// ===================================================================================

	/**
	 * <p>
	 * Normalize the values applied to our view.
	 * </p>
	 * 
	 * <p>
	 * <strong>NOTE:</strong> {@link #getPersistedString(String)} is called prior to displaying this custom preference
	 * 	on the UI view.
	 */
	@Override
	protected String getPersistedString(final String defaultValue) {
		// A null default becomes the type's default string before it is handed to super.u.
		String value = defaultValue == null ? getDefaultString() : defaultValue;
		String persistedValue = null;
		
		boolean valueHandled = false;
		
		try {
			persistedValue = normalizeValue(super.getPersistedString(value));
			
			valueHandled = true;
		} // in case the value stored in our prefs.file was not actually a string
		catch(ClassCastException cc) {
			String msg = cc.getMessage();
			// Only Integer, Long or Float, matched by prefix of the exception message, are
			// tolerated. In that case the incoming value is returned instead of the stored one.
			boolean hadInt = msg.startsWith("java.lang.Integer");
			boolean hadLong = msg.startsWith("java.lang.Long");
			boolean hadFloat = msg.startsWith("java.lang.Float");
			boolean hadNum = hadInt || hadLong || hadFloat;
			
			if (!hadNum) {
				// Any other stored type aborts with BaseRuntimeException. The catch below does not
				// see it, because it is thrown from a catch block.
				throw new BaseRuntimeException("getPersistedString -- Existing value is not an expected type [String, Integer, Long, Float]", cc);
			}
		} catch(Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in getPersistedString", ex);
		}
		
		return valueHandled ? persistedValue : value;
	}

	// -----------------------------------------------------------------------------------

	/**
	 * Restore the number passed in. To be used for read/restore.
	 */
	public void restoreNumber(String number) {
		applyNumber(number, false);
	}

	public void setNumberType(NumberType type) {
		numberType = type;
		
		// A null type throws NullPointerException when switched on. Any value other than DECIMAL
		// gets integer mode, and decimal mode resets decimalPlaces to -1.
		switch(numberType) {
			case DECIMAL:
				setDecimalMode();
			break;
	
			default: // INTEGER
				setIntegerMode();
			break;
		}
	}
	
	public void setInputModeFromString(String intOrDouble) {
		boolean hasDecimalPoint = false;
		
		try {
			// "3.0" picks DECIMAL and "3" picks INTEGER. "1e5" parses but has no ".", so it is
			// INTEGER. Null or unparsable text also gives INTEGER.
			Double.parseDouble(intOrDouble); // does it parse?
			hasDecimalPoint = intOrDouble.contains("."); // does it have a decimal point?
		} catch(NullPointerException npx) {
			CLogger.infoWithTag(TAG,"setInputModeFromString -- intOrDouble is null!");
		} catch(NumberFormatException nx) {
			// quiet
		}
		
		boolean isDecimal = hasDecimalPoint;
		
		if (isDecimal) {
			setNumberType(NumberType.DECIMAL);
		} else {
			setNumberType(NumberType.INTEGER);
		}
	}
	
	/**
	 * Singleton summary provider for number preferences.
	 */
    public static final class NumberSummaryProvider implements Preference.SummaryProvider<PWXEditNumberPreference> {
    	/**
    	 * Created on first use in getInstance and shared by every number preference.
    	 */
    	private static NumberSummaryProvider instance = null;
    	
    	private NumberSummaryProvider() { }

        /**
         * Format for a String number.
         */
        private String formatForSummary(String value, PWXEditNumberPreference pref) {
        	if (pref.isIntegerType()) {
        		// Only integer preferences are reduced. A result still containing "." is logged
        		// but shown as it is, and a null result becomes an empty summary.
        		String simplest = StringUtils.toSimplestNumberString(value);
            	if (simplest != null && simplest.contains("."))
            		CLogger.logAtPriority(TAG, Log.WARN, "formatForSummary -- expected format ("+ NumberType.INTEGER + ") does not match value: " + value);
            	value = simplest;
        	}

        	if (value == null)
        		value = "";
        	
			return value;
		}
        
    	/**
    	 * Singleton.
    	 */
    	public static NumberSummaryProvider getInstance() {
    		if (instance == null)
    			instance = new NumberSummaryProvider();
    		
    		return instance;
    	}
    	
        @Override
        public CharSequence provideSummary(PWXEditNumberPreference preference) {
        	// The summary stays empty until restoreValue has completed.
        	if (!preference.isRestored())
        		return "";
        	
            String summary = preference.getNumber();

        	// An empty number shows the text preference's default summary. Text that isNumber
        	// rejects is returned unformatted.
        	if (TextUtils.isEmpty(summary))
        		summary = PWXEditTextPreference.defaultSummary;
        	
        	if (!isNumber(summary))
        		return summary;
        	
       		return formatForSummary(summary, preference);
        }
    }

    /**
     * Return a summary to be displayed for this preference.
     */
    @Override
    public CharSequence getSummary() {
        return NumberSummaryProvider.getInstance().provideSummary(this);
    }
}
