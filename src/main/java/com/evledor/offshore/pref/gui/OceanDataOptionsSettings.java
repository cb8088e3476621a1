/*
 * Host activity for the ocean data screen. It records which of three watched setting keys changed
 * and hands that list to the base class as its dirty list through loadDirtyList. The keys and the
 * list are static, so they are shared by all instances. The constructor refreshes the keys on each
 * instantiation but creates the list only if none exists. onCreate replaces the list on a fresh
 * start and keeps it when the activity is restored from saved state.
 */
package com.evledor.offshore.pref.gui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;

import java.util.ArrayList;

public class OceanDataOptionsSettings extends SettingsBase {
    public static final String TAG = "OceanDataOptionsSetn";

    private static String sstKey;
    private static String hycomKey;
    private static String mercatorKey;
    /**
     * Static, so recorded changes survive activity recreation within the process. It holds each
     * key at most once.
     */
    private static ArrayList<String> changedKeys;

    public OceanDataOptionsSettings() {
        sstKey = PrefKeys.dwnldSeaSurfaceTempKey();
        hycomKey = PrefKeys.dwnldCurrentsHycomKey();
        mercatorKey = PrefKeys.dwnldCurrentsMercatorKey();

        if (changedKeys == null) {
            changedKeys = new ArrayList<>();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A fresh start clears earlier changes; a restore from saved state keeps them.
        if (savedInstanceState == null) {
            changedKeys = new ArrayList<>();
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * A null key is never watched, so it is neither recorded nor forwarded.
     */
    private boolean isWatchedKey( String key ) {
        if( key == null ) {
            return false;
        }

        return ( key.equals( sstKey )
                 || key.equals( hycomKey )
                 || key.equals( mercatorKey ) );
    }

    private void rememberChangedKey( String key ) {
        if( changedKeys == null ) {
            return;
        }
        if( key == null ) {
            return;
        }

        CLogger.logAtPriority( TAG, Log.VERBOSE, "updateChangedKeys -- "
                          + "remembering changed key: " + key );

        // Duplicates are skipped, so toggling the sea-temperature setting twice still records its
        // key once; the verbose log line appears for both changes.
        if( changedKeys.contains( key ) ) {
            return;
        }

        changedKeys.add( key );

        return;
    }

    @Override
    protected void setupSettings () {
        setFragmentAttached( false );

        FragmentManager fragmentManager = getSupportFragmentManager();
        OceanDataOptionsFragment fragment = new OceanDataOptionsFragment();
        fragmentManager.beginTransaction().replace(R.id.preferences, fragment ).commit();
        lockSettings();

        super.setupSettings();
        setFragmentMode( SettingsBase.FragmentMode.DYNAMIC );
        setSaveAction( SaveAction.SAVE );
        setRebuildForced( true );
        setResult( 0 );

        CLogger.logAtPriority( TAG, Log.ERROR, "setup -- "
                          + "setup()... done" );
        return;
    }

    @Override
    protected ArrayList<String> loadDirtyList () {
        CLogger.logAtPriority( TAG, Log.VERBOSE, "getChildpaneList -- "
                          + "changed keys: " + (changedKeys == null ? "-null-" : changedKeys.toString()) );

        // Returns the live list rather than a copy, so keys recorded later also appear in what the
        // base class received.
        return changedKeys;
    }

    @Override
    protected String getScreenSubtitle () {
        return null;
    }

    @Override
    protected String getScreenTitle () {
        return getString( R.string.pref_oceandata_title );
    }

    @Override
    public void onSharedPreferenceChanged ( SharedPreferences sharedPreferences, String strKey ) {
        // Changes to any other key are dropped here, before the base class sees them.
        if( !isWatchedKey( strKey ) ) {
            return;
        }

        // The key is recorded before the base class handles the change, so it is already in the
        // dirty list during that handling.
        rememberChangedKey( strKey );
        super.onSharedPreferenceChanged( sharedPreferences, strKey );
        return;
    }

}
