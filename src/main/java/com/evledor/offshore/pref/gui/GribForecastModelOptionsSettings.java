/*
 * Runs the settings screen for choosing GRIB forecast models. setupSettings attaches
 * GribForecastModelOptionsFragment in static mode with a forced rebuild, and sets the default
 * result to cancelled. Changes to the six model keys are recorded in changedKeys, handed to the
 * base class through loadDirtyList and forwarded to the base listener. Changes to any other key
 * are ignored.
 */
package com.evledor.offshore.pref.gui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;

import java.util.ArrayList;

public class GribForecastModelOptionsSettings extends SettingsBase
{
    public static final String TAG = "GribFcstModelSetn";

    /** Allows us to detect the changes to keys that we are interested in while the PrefPane is up. */
    private String forecastKeyA = PrefKeys.gribFcstmodelPwgKey();
    private String forecastKeyB = PrefKeys.gribFcstmodelPweKey();
    private String forecastKeyC = PrefKeys.gribFcstmodelEcmwfKey();
    private String forecastKeyD = PrefKeys.gribFcstmodelGfsKey();
    private String forecastKeyE = PrefKeys.gribFcstmodelSpireKey();
    private String forecastKeyF = PrefKeys.gribFcstmodelUkmoKey();
    /**
     * Changed model keys in the order of their first change, without repeats. loadDirtyList
     * returns this same instance.
     */
    private ArrayList<String> changedKeys = new ArrayList<String>();

    private boolean isForecastKey( String key )
    {
        if ( key == null ) { return false; }
        // True only for the six model keys above. A null key is rejected before any equals call.
        boolean status = (   ( key.equals( forecastKeyA ) )
                         ||  ( key.equals( forecastKeyB ) ) || ( key.equals( forecastKeyC ) )
                         ||  ( key.equals( forecastKeyD ) ) || ( key.equals( forecastKeyE ) )
                         ||  ( key.equals( forecastKeyF ) )
                         );
        return status;
    }//isForecastKey

    private void rememberChangedKey(String key)
    {
        if ( changedKeys == null ) { return; }
        if ( key         == null ) { return; }

        if ( changedKeys.contains( key ) ) { return; }
        changedKeys.add( key );
    }//rememberChangedKey

    /**
     * Attach the preferences fragment and configure the screen.
     */
    @Override
    protected void setupSettings()
    {
        setFragmentAttached( false );
        getSupportFragmentManager().beginTransaction().replace( R.id.preferences, new GribForecastModelOptionsFragment() ).commit();

        lockSettings();
        super.setupSettings();
        setFragmentMode( FragmentMode.STATIC );
        setSaveAction( SaveAction.SAVE );
        setRebuildForced( true );
        // Stays RESULT_CANCELED unless code elsewhere sets a different result before the screen
        // closes.
        setResult( Activity.RESULT_CANCELED );

        CLogger.logAtPriority(TAG, Log.ERROR, "setup -- " + "setup()... done" );
    }//setupSettings

    /**
     * @return the keys changed while this screen is shown
     */
    @Override
    protected ArrayList<String> loadDirtyList() {
        return changedKeys;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ( isForecastKey( key ) ) {
            rememberChangedKey( key );
            // The value is read as a boolean, defaulting to false, and is used only in the debug
            // log below.
            boolean updateStatus = sharedPreferences.getBoolean( key, false );

            super.onSharedPreferenceChanged( sharedPreferences, key );
            CLogger.logAtPriority( TAG, Log.DEBUG, TAG + ".onSharedPreferenceChanged -- key: " + key + " -> " + updateStatus );
        }
    }//onSharedPreferenceChanged

    @Override
    protected String getScreenTitle() {
        return getString( R.string.pref_gribforecastmodelsettings_title );    }

    @Override
    protected String getScreenSubtitle() {
        return null;
    }

}//class GribForecastModelOptionsSettings
