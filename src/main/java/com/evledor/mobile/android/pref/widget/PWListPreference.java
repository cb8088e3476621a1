package com.evledor.mobile.android.pref.widget;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.evledor.mobile.android.pref.mgr.PrefType;
import com.evledor.mobile.android.pref.mgr.sm.SettingsPrefs;

/**
 * List preference whose value is stored in encoded form and whose summary can show the chosen
 * entry (android.preference twin of PWXListPreference).
 */
public class PWListPreference extends ListPreference {

	private boolean summaryFromValue;
	private String notSetSummary;

	public PWListPreference(Context context) {
		super(context);
	}

	public PWListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Show the chosen entry as the summary, now and (when fromValue is true) after each change.
	 *
	 * @param fromValue true to keep the summary following the value
	 * @param notSetSummary shown while no entry is chosen; may be null
	 */
	public void updateSummary(boolean fromValue, String notSetSummary) {
		this.summaryFromValue = fromValue;
		this.notSetSummary = notSetSummary;
		showEntryAsSummary();
	}

	private void showEntryAsSummary() {
		CharSequence entry = getEntry();
		setSummary(entry != null ? entry : notSetSummary);
	}

	@Override
	public void setValue(String value) {
		super.setValue(value);
		if (summaryFromValue)
			showEntryAsSummary();
	}

	@Override
	protected boolean persistString(String value) {
		return super.persistString(value == null ? null : SettingsPrefs.encodeString(value, PrefType.STRING));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		String stored = super.getPersistedString(null);
		return stored == null ? defaultReturnValue : SettingsPrefs.stripEncodingPrefix(stored);
	}
}
