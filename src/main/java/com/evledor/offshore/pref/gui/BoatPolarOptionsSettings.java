package com.evledor.offshore.pref.gui;

import android.content.SharedPreferences;
import android.util.Log;

import com.evledor.mobile.android.pref.mgr.sm.SettingsPrefs;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;

/**
 * Handles showing the variety of boat polar options currently exposed/available.
 */
public class BoatPolarOptionsSettings extends RefreshableSetnBase {

    /**
     * A null key counts as internal too, so onSharedPreferenceChanged drops it before it can reach
     * the base class.
     */
    public static final String TAG = BoatPolarOptionsSettings.class.getSimpleName();

    //// private helper methods

    // needed because we never want our "trigger" key to generate a preference change event
    private boolean isInternalRebuildKey( String prefKey ) {
        if ( prefKey == null )
            return true;
        return prefKey.equals( "Internal_RebuildPrefs" );
    }

    //// overrides

    /**
     * For the Boat-Polar-Options screen, we have a fixed title.
     */
    @Override
    protected String getScreenTitle() {
        return getString( R.string.pref_boatpolars_title );
    }

    /**
     * We have no subtitle
     */
    @Override
    protected String getScreenSubtitle() {
        return null; // no subtitle
    }

    @Override
    protected void setupSettings() {


        // brevity anyone?
        boolean TRUE = true;
        boolean FALSE = false;

        // The fragment is replaced and the settings are locked before the base setup runs, so the
        // base never sees preference events from a half-built screen.
        setFragmentAttached( FALSE ); // just in case
        getSupportFragmentManager().beginTransaction().replace(R.id.preferences, new BoatPolarOptionsFragment() ).commit();
        lockSettings(); // block events until we're ready

        CLogger.logAtPriority( TAG, Log.ERROR, "setup -- called setBundleArgsOptional..." );

        super.setupSettings(); // now call the common base impl
                               // which will finish up the rest of the generic setup process

        // config remaining aspects of settings activity:

        setFragmentMode( FragmentMode.DYNAMIC ); // dynamic or static prefs?

        setRebuildForced( TRUE ); // force prefs rebuild

        setSaveAction( SaveAction.SAVE ); // the boat-polar prefs should be applied immediately

        // This is cleared only after every mode and action above is set, so the base treats the
        // screen as ready only once it is fully configured.
        setInitializing( FALSE ); // ensure base knows we're finished initializing

        setResult( RESULT_CANCELED );

        CLogger.logAtPriority( TAG, Log.ERROR, "setup -- setup()... done" );
    }

    //// ActivityCallbackHandler overrides

    @Override
    public void finish() {
        // Both stores are saved before the base finish runs, so boat-polar changes are kept
        // whenever this screen closes.
        PWSharedSettings.savePrefs();
        SettingsPrefs.saveCurrentSettingsToStorage( TAG + ".finish" );

        super.finish();
    }


    //// OnSharedPreferenceChangeListener overrides

    @Override
    public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key ) {
        // we are filtering out the "internal" rebuild pref
        if ( isInternalRebuildKey( key ) ) {
            return; // skip this key
        }

        // Every accepted key goes to the base handler first and is then written or discarded
        // straight away, in line with SaveAction.SAVE.
        super.onSharedPreferenceChanged( sharedPreferences, key );

        writeOrDiscardChanges();
    }

    //// end of BoatPolarOptionsSettings

}
