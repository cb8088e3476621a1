package com.evledor.offshore.pref.gui;

/**
 * Map options screen built only from the mapoptions_prefs XML, so a rebuild needs no extra work.
 */
public class MapOptionsFragment extends PWPreferenceFragmentBase {

	public static final String TAG = "MapOptionsFragment";

	@Override
	public String getClassname() {
		return TAG;
	}

	@Override
	protected String getPreferenceXmlName() {
		return "mapoptions_prefs"; // must match the preferences XML file name
	}

	@Override
	protected void onPreferencesRebuilt() {
		// do nothing
	}
	
}
