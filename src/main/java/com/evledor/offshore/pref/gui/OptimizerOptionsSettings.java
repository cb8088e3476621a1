/*
 * Hosts OptimizerOptionsFragment and records which of its seven setting keys changed. The
 * constructor fills the keys from PrefKeys and from string resources. onSharedPreferenceChanged
 * keeps only those keys, records each one once, and passes the event to the base class.
 * loadDirtyList hands that same list to the base class, and setupSettings swaps in the fragment
 * and sets the base-class modes.
 */
package com.evledor.offshore.pref.gui;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.R;

import java.util.ArrayList;

public class OptimizerOptionsSettings extends SettingsBase {
    public static final String TAG = "SatfiSetn";
    /**
     * These fields are static, so each new instance overwrites the keys for all instances. The
     * changed list starts empty when the screen is freshly opened and is kept when it is recreated.
     */
    private static String connectionTypeKey;
    private static ArrayList<String> changedKeys = null;
    private static String downloadPortKey = null;
    private static String dwnldHost1Key = null;
    private static String dwnldHost2Key = null;
    private static String dwnldHost3Key = null;
    private static String hostKey = null;
    private static String passwordKey = null;

    public OptimizerOptionsSettings() {
        connectionTypeKey = PrefKeys.optimizerConnectiontypeKey();
        hostKey = PrefKeys.optimizerHostKey();
        passwordKey = PrefKeys.optimizerPasswordKey();
        Resources resources = OffshoreApp.getContext().getResources();
        downloadPortKey = resources.getString(R.string.xgate_downloadport__key);
        dwnldHost1Key = resources.getString(R.string.xgate_dwnldhost1__key);
        dwnldHost2Key = resources.getString(R.string.xgate_dwnldhost2__key);
        dwnldHost3Key = resources.getString(R.string.xgate_dwnldhost3__key);
        // The list is created only if none exists, so a recreated instance keeps the keys recorded
        // before.
        if (changedKeys == null) {
            changedKeys = new ArrayList<>();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A null saved state means the screen was freshly opened. The list is then reset before
        // the base class's onCreate runs.
        if (savedInstanceState == null) {
            changedKeys = new ArrayList<>();
        }
        super.onCreate(savedInstanceState);
    }

    private boolean isRelevantKey(String key) {
        if (key == null) {
            return false;
        }
        // A key field that is still null never matches, because the test calls equals on the
        // incoming key.
        boolean optimizerKey = key.equals(connectionTypeKey) || key.equals(hostKey) || key.equals(passwordKey);
        boolean xgateKey = key.equals(downloadPortKey) || key.equals(dwnldHost1Key) || key.equals(dwnldHost2Key) || key.equals(dwnldHost3Key);
        return optimizerKey || xgateKey;
    }

    /**
     * Keeps the order in which keys are first seen and drops repeats: changes to host, password
     * and host again give [host, password].
     */
    private void addChangedKey(String key) {
        if (changedKeys == null) {
            return;
        }
        if (key == null) {
            return;
        }
        if (changedKeys.contains(key)) {
            return;
        }
        changedKeys.add(key);
    }

    @Override
    protected void setupSettings() {
        setFragmentAttached(false);
        // commit() runs the transaction later, so the modes set below are already in place when
        // the fragment attaches.
        getSupportFragmentManager().beginTransaction().replace(R.id.preferences, new OptimizerOptionsFragment()).commit();
        lockSettings();
        super.setupSettings();
        setFragmentMode(SettingsBase.FragmentMode.DYNAMIC);
        setSaveAction(SettingsBase.SaveAction.SAVE);
        setRebuildForced(true);
        // Canceled stays the default result unless it is changed later.
        setResult(RESULT_CANCELED);
        CLogger.logAtPriority(TAG, Log.ERROR, "setup -- setup()... done");
    }

    @Override
    protected ArrayList<String> loadDirtyList() {
        // Returns the live static list itself, not a copy.
        return changedKeys;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to any other key are neither recorded nor passed on to the base handler.
        if (isRelevantKey(key)) {
            addChangedKey(key);
            super.onSharedPreferenceChanged(sharedPreferences, key);
        }
    }

    @Override
    protected String getScreenSubtitle() {
        return null;
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.pref_optimizer_title);
    }
}
