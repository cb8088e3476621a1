/*
 * Host activity for SatfiOptionsFragment that saves changes at once and keeps a list of the SatFi
 * and download-server keys changed while it is open. The constructor resolves the seven keys from
 * PrefKeys and string resources into static fields and starts an empty tracked list.
 * onSharedPreferenceChanged lets through only those keys and records each of them once, and
 * loadDirtyList hands that list to the base class.
 */
package com.evledor.offshore.pref.gui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.R;

import java.util.ArrayList;

//------------------------------------------------------------------------------

public class SatfiOptionsSettings extends SettingsBase {

    public static final String TAG = "SatfiOptionsSettings";

    /**
     * Static and reset to a new empty list by each constructor call, so a new instance discards
     * keys recorded by an earlier one.
     */
    private static ArrayList<String> trackedKeys = null;
    private static String connectionTypeKey = null;
    private static String hostKey = null;
    private static String passwordKey = null;
    private static String downloadPortKey = null;
    private static String downloadHost1Key = null;
    private static String downloadHost2Key = null;
    private static String downloadHost3Key = null;

    //------------------------------------------------------------------------------

    public SatfiOptionsSettings() {

        super();

        // The keys are resolved on each construction and overwrite the static values, so all
        // instances share the latest ones.
        connectionTypeKey = PrefKeys.satfiConnectiontypeKey();
        hostKey = PrefKeys.satfiHostKey();
        passwordKey = PrefKeys.satfiPasswordKey();

        // setup for resource access
        Resources res = OffshoreApp.getContext().getResources();
        downloadPortKey = res.getString(R.string.xgate_downloadport__key);
        downloadHost1Key = res.getString(R.string.xgate_dwnldhost1__key);
        downloadHost2Key = res.getString(R.string.xgate_dwnldhost2__key);
        downloadHost3Key = res.getString(R.string.xgate_dwnldhost3__key);

        trackedKeys = new ArrayList<String>();
    }

    //--------------------------------------------------------------------------

    private boolean isSatfiKey(String key) {
        // A null key is never treated as a SatFi key.
        if (key == null) return false;

        boolean ret1 = key.equals(connectionTypeKey) || key.equals(hostKey) || key.equals(passwordKey);
        boolean ret2 = key.equals(downloadPortKey) || key.equals(downloadHost1Key) || key.equals(downloadHost2Key) || key.equals(downloadHost3Key);
        return ret1 || ret2;
    }

    //--------------------------------------------------------------------------

    private void recordKey(String key) {
        if (trackedKeys == null) return;
        if (key == null) return;
        // Duplicates are skipped: changing the host twice leaves one entry.
        if (trackedKeys.contains(key)) return;

        trackedKeys.add(key);
    }

    //--------------------------------------------------------------------------

    @Override
    protected void setupSettings() {

        // create the fragment (preferences) and add it to our layout
        setFragmentAttached(false);

        getSupportFragmentManager().beginTransaction().replace(R.id.preferences, new SatfiOptionsFragment()).commit();

        lockSettings();

        String dbgTag = "setup -- ";

        // setup the base class
        super.setupSettings();

        // set the fragment and associated settings activity to support dynamic fragments
        //  (when dynamic, the fragment is re-created when pref change occurs)
        setFragmentMode(SettingsBase.FragmentMode.DYNAMIC);
        setSaveAction(SettingsBase.SaveAction.SAVE);
        setRebuildForced(true);

        setResult(Activity.RESULT_CANCELED);

        CLogger.logAtPriority(TAG, Log.ERROR, dbgTag + "setup()... done");
    }

    //--------------------------------------------------------------------------
    
    @Override
    protected ArrayList<String> loadDirtyList() {
        // Returns the tracked list itself, not a copy, so later recordKey calls show up in what
        // the base class received.
        return trackedKeys;
    }

    //--------------------------------------------------------------------------
	
    @Override
    public void onSharedPreferenceChanged(SharedPreferences ssp, String key) {
        // only satfi and download server keys are handled
        if (isSatfiKey(key)) {
            // Only reached for one of the seven keys; any other key is neither recorded nor passed
            // to the base handler.
            recordKey(key);
            super.onSharedPreferenceChanged(ssp, key);
        }
    }

    //--------------------------------------------------------------------------

    @Override
    protected String getScreenTitle() {
        return getString(R.string.pref_satfi_title);
    }

    //--------------------------------------------------------------------------

    @Override
    protected String getScreenSubtitle() {
        return null;
    }

    //--------------------------------------------------------------------------
}
