package com.evledor.mobile.android.pref.widget;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import com.evledor.mobile.android.pref.mgr.PrefType;
import com.evledor.mobile.android.pref.mgr.sm.SettingsPrefs;

/**
 * Preference to display and edit a String value (android.preference twin of
 * PWXEditTextPreference). The value is stored in encoded form: subclasses change the encoding
 * through encodeValue/decodeValue.
 */
public class PWEditTextPreference extends EditTextPreference {

	public PWEditTextPreference(final Context context) {
		super(context);
	}

	public PWEditTextPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public PWEditTextPreference(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The string returned from here is saved in the persistent prefs.
	 */
	protected String encodeValue(String plainTextValue) {
		return SettingsPrefs.encodeString(plainTextValue, PrefType.STRING);
	}

	/**
	 * Undoes encodeValue on a value read from the persistent prefs.
	 */
	protected String decodeValue(String encodedValue) {
		return SettingsPrefs.stripEncodingPrefix(encodedValue);
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		setSummary(text);
	}

	@Override
	protected boolean persistString(String value) {
		return super.persistString(value == null ? null : encodeValue(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		String stored = super.getPersistedString(null);
		return stored == null ? defaultReturnValue : decodeValue(stored);
	}
}
