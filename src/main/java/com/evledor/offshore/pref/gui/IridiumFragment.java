package com.evledor.offshore.pref.gui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.evledor.mobile.android.pref.gui.PWPreferenceFragment;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.offshore.utils.DeviceUtils;

/**
 * Fragment class for the iridium (satellite) settings category.
 * 
 * @see PWPreferenceFragment
 * @see IridiumSettings
 */
@TargetApi(11)
public class IridiumFragment extends PWPreferenceFragment {
	/** Class name for logging. */
	public static final String TAG = IridiumFragment.class.getSimpleName();
	
	/**
	 * Create a new fragment for the iridium settings screen.
	 * 
	 * @return a fragment instance associated with the iridium settings.
	 */
	public static IridiumFragment findSettingsScreen()
	{
		// Creates a new fragment on every call; nothing is looked up or reused.
		IridiumFragment iridiumFragment = new IridiumFragment();
		
		// The initial capacity matches the three entries added below.
		Bundle bundle = new Bundle(3);
		bundle.putString("frag_name", iridiumFragment.getFragmentName());
		bundle.putString("resource", "iridium_prefs"); // pref screen resource key
		bundle.putBoolean("PreferenceActivity.EXTRA_NO_HEADERS", true);
		iridiumFragment.setArguments(bundle);
		
		return iridiumFragment;
	}

	@Override
	protected String getScreenKey() {
		// getArguments() is null unless the fragment was created via findSettingsScreen, and then
		// this throws.
		String resource = getArguments().getString("resource");
		return resource;
	}
	
	@Override
	protected int getXmlResourceId() {
		Activity activity = this.getActivity();
		int id = 0;
		
		try {
			// getIdentifier returns 0 when no XML resource has that name. Any exception, such as a
			// null activity before attach, also leaves 0, so callers must treat 0 as "no
			// resource".
			id = activity.getResources().getIdentifier(getScreenKey(), "xml", activity.getPackageName());
		} catch (Exception e) {
			// leave id as 0
		}
		
		return id;
	}
	
	@Override
	public String getFragmentName() {
		return TAG;
	}

	@Override
	protected void addPreferenceListeners(PreferenceScreen prefScreen) {
		final IridiumSettings settings = (IridiumSettings) this.getParentActivity();
		
		if (settings == null) {
			return;
		}
		
		if (prefScreen == null) {
			return;
		}
		
		final Handler handler = createMainHandler();
		
		if (handler == null) {
			return;
		}
		
		// check to see if the iridium button is present
		Preference iridiumCommandButton = IridiumSettings.getCommandButton(prefScreen);
		
		if (iridiumCommandButton != null) {
			iridiumCommandButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// run the command on the handler shortly after the click
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							final String previousName = Thread.currentThread().getName();
							Thread.currentThread().setName("RA-CommandButton");
							try {
								// prepareDump runs before the progress message is shown. Existing
								// dump data is then refreshed; otherwise a new dump is run and
								// sent.
								DeviceUtils.prepareDump();
								showCommandInProgress(settings);								
								
								if (DeviceUtils.hasDumpData()) { 
									DeviceUtils.refreshDumpData();
								} else {
									DeviceUtils.runDumpAndSend();
								}
							} catch (Exception e) {
								// Failures are only logged, and the progress message added above
								// is not cleared here.
								CLogger.errorWithThrowable(TAG, "Problem invoking IridiumHelper function", e);
							}
							Thread.currentThread().setName(previousName);
						}
					}, 100);
										
					// Returning true marks the click as handled.
					return true;
				}
			});
		} else {
			CLogger.error(TAG, getFragmentName() + " Failed to find iridiumCommand Button!");
		}
	}
	
	/** 
	 * Show the command in progress message.
	 * @param activity is the currently active instance of the iridium settings activity.
	 */
	private void showCommandInProgress(IridiumSettings activity) {
		if (activity == null) {
			return;
		}
		
		Resources res = activity.getResources();
		// The in-progress summary text itself is passed to addDirtyKey as the key.
		activity.addDirtyKey(res.getString(R.string.iridium_button_inprogress__summary));
	}
}
