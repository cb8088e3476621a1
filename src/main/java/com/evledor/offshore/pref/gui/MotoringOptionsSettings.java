/*
 * Host activity for the motoring screen. setupSettings installs a new MotoringOptionsFragment in
 * the preferences container and configures the base class for a dynamic, forced rebuild.
 * onSharedPreferenceChanged forwards each setting change except a null key or the internal rebuild
 * key, then writes or discards the pending changes.
 */
package com.evledor.offshore.pref.gui;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;

public class MotoringOptionsSettings extends RefreshableSetnBase {
    public static final String TAG = "MotoringOptionsSettings";

    /**
     * A null key is treated as ignored, so the base class never receives it.
     */
    private boolean isIgnoredKey( String key ) {
        if( key == null ) {
            return true;
        }

        return key.equals( "Internal_RebuildPrefs" );
    }

    @Override
    protected void setupSettings () {
        // The fragment is marked as not attached before the transaction; commit only schedules the
        // replacement, so it is not yet in place on the following lines.
        setFragmentAttached( false );

        FragmentManager fragmentManager = getSupportFragmentManager();
        MotoringOptionsFragment fragment = new MotoringOptionsFragment();
        fragmentManager.beginTransaction().replace(R.id.preferences, fragment ).commit();
        lockSettings();

        CLogger.logAtPriority( TAG, Log.ERROR, "setup -- "
                          + "called setBundleArgsOptional..." );
        super.setupSettings();
        setFragmentMode( FragmentMode.DYNAMIC );
        setRebuildForced( true );
        clearChildpaneChanges();

        setInitializing( false );
        setResult( 0 );

        CLogger.logAtPriority( TAG, Log.ERROR, "setup -- "
                          + "setup()... done" );
        return;
    }

    @Override
    protected String getScreenSubtitle () {
        return null;
    }

    @Override
    protected String getScreenTitle () {
        return getString( R.string.pref_motoring_title );
    }

    @Override
    public void onSharedPreferenceChanged ( SharedPreferences sharedPreferences, String strKey ) {
        if( isIgnoredKey( strKey ) ) {
            return;
        }

        super.onSharedPreferenceChanged( sharedPreferences, strKey );

        // Runs after the base class has handled the change, so it settles each forwarded change
        // immediately.
        writeOrDiscardChanges();

        return;
    }

}
