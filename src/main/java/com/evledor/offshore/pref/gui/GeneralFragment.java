package com.evledor.offshore.pref.gui;

import android.annotation.TargetApi;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.evledor.mobile.android.pref.gui.PWPreferenceFragment;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;

/**
 * Fragment class for the general settings category.
 * 
 * @see PWPreferenceFragment
 * @see GeneralSettings
 */
@TargetApi(11)
public class GeneralFragment extends PWPreferenceFragment {
	/** Class name for logging. */
	public static final String TAG = GeneralFragment.class.getSimpleName();
	
	@Override
	public String getFragmentName() {
		return TAG;
	}

	@Override
	protected void addPreferenceListeners(PreferenceScreen prefScreen) {		
		// Any missing piece (parent activity, screen or handler) means no listener is registered
		// and the checkbox change is simply persisted.
		final GeneralSettings activity = (GeneralSettings) this.getParentActivity();
		
		if (activity == null) {
			return;
		}
		
		if (prefScreen == null) {
			return;
		}

		final Handler handler = createMainHandler();
		
		if (handler == null) {
			return;
		}
		
		CheckBoxPreference usePwCredentialsPref = GeneralSettings.getUseXGateCredentialsPreference(prefScreen);
		
		if (usePwCredentialsPref != null) {
			usePwCredentialsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				/**
				 * Handle change of the <i>use XGate credentials</i> setting.
				 * <p>Note this handler is registered for pre-change notification, hence <b>true</b> is returned
				 * causing the new value to be persisted. The update itself is posted to the handler
				 * to allow current processing to finish.
				 * 
				 * @param changedPref is the preference that is changing.
				 * @param newValue is the new value to be stored.
				 */
				@Override
				public boolean onPreferenceChange(final Preference changedPref, final Object newValue) { 
					// Posted 100 ms later so this callback can return true and let the framework
					// finish storing the new value before the screen is rebuilt.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							final String previousName = Thread.currentThread().getName();
							Thread.currentThread().setName("RF-useXGateCredentials-changed");
							// Writes the same value through SettingsManager, so the setting holds
							// newValue even if the framework store has not run yet.
							SettingsManager.addSettingNative(changedPref.getKey(), newValue, TAG + ".addPreferenceListenersForFragment [useXGateCredentials]");
							rebuildPrefs(); // Causes prefs to be recreated so the XGate account category is updated
							Thread.currentThread().setName(previousName);
						}
					}, 100);
						
					// Returning true accepts the change; false would reject it and leave the
					// checkbox unchanged.
					return true;
				}
			});
		} else {
			CLogger.error(TAG, getFragmentName() + " XGate Credentials Enabled preference not present");
		}
	}
	
	@Override
	protected String getScreenKey() {
		return "general_prefs";
	}
}
