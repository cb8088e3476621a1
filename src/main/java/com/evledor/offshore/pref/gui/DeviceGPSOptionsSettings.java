package com.evledor.offshore.pref.gui;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;

/**
 * Defines the device GPS settings and is used to render the Device GPS Settings page.
 *
 */
public class DeviceGPSOptionsSettings extends SettingsBase {

	/** Identification tag.*/
    public static final String TAG = "DeviceGPSOptionsSettings";

    /**
     * Only null counts as empty here.
     */
    private boolean isEmptyKey( String key ) {
        boolean emptyKey = ( key == null );
        return emptyKey;
    }

    /**
     * @see com.evledor.offshore.pref.gui.SettingsBase#getScreenTitle()
     */
    @Override
    protected String getScreenTitle() {
        return getString(R.string.pref_devicegps_title);
    }

    /**
     * @see com.evledor.offshore.pref.gui.SettingsBase#getScreenSubtitle()
     */
    @Override
    protected String getScreenSubtitle() { // no subtitle here
        return null;
    }

    @Override
    protected void setupSettings() {

        // Cleared before the fragment is replaced; the attached state is set again once the new
        // fragment attaches.
        setFragmentAttached( false );

        // Display preferences
        getSupportFragmentManager()
                .beginTransaction()
                .replace( R.id.preferences, new DeviceGPSOptionsFragment() )
                .commit();

        lockSettings();

        CLogger.logAtPriority( TAG, Log.ERROR, "setup -- " + "called setBundleArgsOptional..." );

        super.setupSettings();

        setFragmentMode( FragmentMode.DYNAMIC );
        setRebuildForced(true);
        clearChildpaneChanges(); // clear any changes we may have received from the last UI instance (as this is a new UI instance)
        setInitializing( false );

        setResult( AppCompatActivity.RESULT_CANCELED ); // no-changes yet (may be overwritten later);

        CLogger.logAtPriority( TAG, Log.ERROR, "setup -- " + "setup()... done" );
    }

    /**
     * No key filtering: every non-null change is passed to the base class and then written or
     * discarded immediately.
     */
    @SuppressWarnings( "unchecked" )
    @Override
    public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key ) {
        if( isEmptyKey( key ) )
            return;

        super.onSharedPreferenceChanged( sharedPreferences, key );

        writeOrDiscardChanges();
    }
}
