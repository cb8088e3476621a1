/*
 * Hosts the map options fragment and records which map-layer settings change. The constructor
 * looks up seven keys from PrefKeys and starts a new static changedKeys list.
 * onSharedPreferenceChanged passes only those keys to the base class, after recording each one
 * once and logging its boolean value. setupSettings configures the base for static, save-on-exit
 * use with a forced rebuild. finish writes the current settings to storage before the activity
 * closes.
 */
package com.evledor.offshore.pref.gui;

import android.content.SharedPreferences;
import android.util.Log;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.sm.SettingsPrefs;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;

import java.util.ArrayList;

public class MapOptionsSettings extends SettingsBase {
	
	public static final String TAG = "MapSetn";
	
	private static ArrayList<String>  changedKeys;

	private static String hostKey;
	
	private static String keyX;
	private static String keyY;
	private static String keyZ;
	private static String keyA;
	private static String keyB;
	private static String keyC;
	
	public MapOptionsSettings() {
		//
		// look-up some standard values to compare against preference keys
		//
		hostKey = PrefKeys.vectorMapsCategoryKey();
		
		keyX = PrefKeys.vectorMarineKey();
		keyY = PrefKeys.vectorCountryKey();
		keyZ = PrefKeys.vectorPlacesKey();
		
		keyA = PrefKeys.vectorTerrainshadingKey();
		keyB = PrefKeys.vectorBuildingsKey();
		keyC = PrefKeys.vectorRoadsKey();
		
		// Unlike the other settings screens, every construction replaces the list, so keys
		// recorded before recreation are dropped.
		changedKeys = new ArrayList<>();
	}
	
	@Override
	protected void setupSettings() {
		//
		// NOTE: Fragment is added dynamically
        //

        setFragmentAttached(false);

        getSupportFragmentManager()
                 .beginTransaction()
                 .replace(R.id.preferences, new MapOptionsFragment())
                 .commit();

		lockSettings();
		
		super.setupSettings();
		
		// STATIC mode, in contrast with the DYNAMIC mode the options screens use for entries built
		// in code.
		setFragmentMode(FragmentMode.STATIC);
		setSaveAction(SaveAction.SAVE);
		setRebuildForced(true);

		this.setResult(RESULT_CANCELED);
		
		CLogger.logAtPriority(TAG, Log.ERROR, "setup" + " -- setup()... done");
	}
	
	@Override
	public void finish() {
		// Saving before super.finish means the current values reach storage before the activity is
		// torn down.
		SettingsPrefs.saveCurrentSettingsToStorage(TAG + ".finish");
		    
	    super.finish();
	    
		CLogger.logAtPriority(TAG, Log.DEBUG, new StringBuilder().append(getLogName()).append(".finish() ... done.").toString());
	}

	// *****************************************************************************************
	// local methods
	// *****************************************************************************************
	private boolean isRelevantKey(String key) {
		// True only for a non-null key equal to the category key or one of the six layer keys; the
		// short-circuit OR stops at the first match.
		if (key == null) {
			return false;
		}

		boolean match = key.equals(hostKey);
		
		match = match || key.equals(keyX) || key.equals(keyY) || key.equals(keyZ);
		match = match || key.equals(keyA) || key.equals(keyB) || key.equals(keyC);
		
		return match;
	}
	
	/**
	 * Keeps each key once, in first-change order.
	 */
	private void recordChangedKey(String key) {
		if (changedKeys == null) {
			return;
		}
		
		if (key == null) {
			return;
		}
    	
		if (changedKeys.contains(key)) {
			// already registered as 'something changed'
			return;
		}
		
    	changedKeys.add(key);
	}

	@Override
	protected ArrayList<String> loadDirtyList() {
		return changedKeys;
	}
	
	// -- Listeners
	// ------------
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (isRelevantKey(key)) {
			recordChangedKey(key);

			// Read only for the log line. SharedPreferences.getBoolean throws ClassCastException
			// if the value under a matching key is not a boolean.
			boolean bVal = sharedPreferences.getBoolean(key, false);
			
			super.onSharedPreferenceChanged(sharedPreferences, key);
			
			CLogger.logAtPriority(TAG, Log.DEBUG, TAG + ".onSharedPreferenceChanged -- key: " + key + " -> " + bVal);
		}
	}
	
	// -----------------------------------------------------------------------------

	@Override
	protected String getScreenSubtitle() {
		return null;
	}

	@Override
	protected String getScreenTitle() {
		String title = getString(R.string.pref_mapsettings_title);
		
		return title;
	}
	
}
