/*
 * A settings screen for toggling Departure Planner forecast models. setupSettings puts a
 * DPForecastModelsOptionsFragment into the preferences container, sets up the base class and
 * starts with a cancelled result. onSharedPreferenceChanged reacts only to the six model keys and
 * the model-count key. It records them in changedKeys, which loadDirtyList hands to the base
 * class, and copies boolean model values into SettingsManager. RefreshNote events from the event
 * bus go to requestNoteRefresh, which asks the attached fragment to show or hide its model-count
 * note once the screen is on top.
 */
package com.evledor.offshore.pref.gui;

import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.R;
import com.evledor.offshore.eventbus.RefreshNote;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.Subscribe;

/**
 * Provides a UI for viewing and changing preferences used for controlling Departure Planner forecast models.
 *
 */
public class DPForecastModelsOptionsSettings extends SettingsBase {

    /** Base log/identification tag.*/
    public static final String TAG = "DPFcstModelSetn";

    private static final String EVENT_TAG = "DPFMSetn.EventBus";
    
    /**
     * Key of the model-count preference. It counts as a model key for dirty tracking, but its
     * value is never read here as a boolean.
     */
    private final String errorDepartureKey = "Routing_ErrorDepartureModelCount";

    /**
     * The six model keys are read from PrefKeys once, in the constructor, and then matched with
     * equals in isModelKey.
     */
    private String primaryModelKey;
    private String secondaryModelKey;
    private String tertiaryModelKey;
    private String quaternaryModelKey;
    private String quinaryModelKey;
    private String senaryModelKey;

    /**
     * Keys changed while this instance is live, without duplicates and in first-change order.
     * loadDirtyList returns this same list object, not a copy.
     */
    private ArrayList<String> changedKeys;

    public DPForecastModelsOptionsSettings() {
        primaryModelKey = PrefKeys.dpFcstmodelPwgKey();
        secondaryModelKey = PrefKeys.dpFcstmodelPweKey();
        tertiaryModelKey = PrefKeys.dpFcstmodelEcmwfKey();
        quaternaryModelKey = PrefKeys.dpFcstmodelGfsKey();
        quinaryModelKey = PrefKeys.dpFcstmodelSpireKey();
        senaryModelKey = PrefKeys.dpFcstmodelUkmoKey();

        changedKeys = new ArrayList<String>();
    }

    /**
     * A null key returns false before any equals call. Otherwise the key matches if it equals any
     * of the six model keys or the count key.
     */
    private boolean isModelKey( String key ) {
        if( key == null )
            return false;

        boolean isPriModel = key.equals( primaryModelKey );
        boolean isSecModel = key.equals( secondaryModelKey );
        boolean isThiModel = key.equals( tertiaryModelKey );
        boolean isQuaModel = key.equals( quaternaryModelKey );
        boolean isQuiModel = key.equals( quinaryModelKey );
        boolean isSenModel = key.equals( senaryModelKey );
        boolean isForecastModelArrayKey = isPriModel || isSecModel || isThiModel || isQuaModel || isQuiModel || isSenModel;

        boolean isModelCountKey = key.equals( errorDepartureKey );

        return( isForecastModelArrayKey || isModelCountKey );
    }

    /**
     * A null list or null key is ignored, and a key already present is not added again. For
     * example, changing the GFS key, then ECMWF, then GFS again leaves two entries.
     */
    private void recordChangedKey( String key ) {
        if( ( changedKeys == null ) || ( key == null ) )
            return;
        if( !changedKeys.contains( key ) )
            changedKeys.add( key );
    }

    @Override
    protected void setupSettings() {

        // Marked detached before the fragment transaction. requestNoteRefresh returns early until
        // the base class marks the fragment attached again.
        setFragmentAttached( false );

        // Display/build preferences
        getSupportFragmentManager()
            .beginTransaction()
            .replace( R.id.preferences, new DPForecastModelsOptionsFragment() )
            .commit();

        lockSettings();

        CLogger.logAtPriority( TAG, Log.ERROR, "setup -- " + "called setBundleArgsOptional..." );

        super.setupSettings();

        setFragmentMode( FragmentMode.DYNAMIC );
        setRebuildForced( true );
        clearChildpaneChanges(); // clear any changes we may have received from the last UI instance (as this is a new UI instance)
        setInitializing( false );

        setResult( AppCompatActivity.RESULT_CANCELED ); // no-changes yet (may be overwritten later);

        CLogger.logAtPriority( TAG, Log.ERROR, "setup -- " + "setup()... done" );
    }

    /**
     * @see com.evledor.offshore.pref.gui.SettingsBase#getScreenTitle()
     */
    @Override
    protected String getScreenTitle() {
        return getString( R.string.pref_dpforecastmodelsettings_title );
    }

    /**
     * @see com.evledor.offshore.pref.gui.SettingsBase#getScreenSubtitle()
     */
    @Override
    protected String getScreenSubtitle() { // no subtitle here
        return null;
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode= ThreadMode.MAIN_ORDERED)
    public void onMessageEvent( RefreshNote event ) {
        String msg = "Received a RefreshNote event; from: " + event.getSender() + " ; " + event.getInfo();
        requestNoteRefresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @SuppressWarnings( "unchecked" )
    @Override
    /* NOTE: executed when ANY preference has changed! */
    public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key ) {
        // Keys that are not model keys are ignored entirely, including the super call, so the base
        // class only hears about model keys from this screen.
        if( isModelKey( key ) ) {
            recordChangedKey( key );
            super.onSharedPreferenceChanged( sharedPreferences, key );
            // The count key is recorded and passed to the base class. It is not a boolean toggle,
            // so it is not copied into SettingsManager.
            if( errorDepartureKey.equals( key ) )
                return; // we do not handle departure count here...

            // Falls back to false if the key has no stored value.
            boolean bValue = sharedPreferences.getBoolean( key, false );
            CLogger.logAtPriority( TAG, Log.DEBUG, "DPFcstModelSetn.onSharedPreferenceChanged -- key: " + key + " -> " + bValue );

            SettingsManager.addSettingNative( key, bValue, "DPFcstModelSetn.onSharedPreferenceChanged" );
        }
    }

    /**
     * Returns quietly unless the fragment is attached and present, and the activity is visible and
     * not finishing. Events that arrive before attach are dropped, not queued.
     */
    protected void requestNoteRefresh() {
        DPForecastModelsOptionsFragment fragment = (DPForecastModelsOptionsFragment) getFragment();

        boolean bRequestRefresh = ( isFragmentAttached() && ( fragment != null ) );
        if( !bRequestRefresh )
            return; // we do NOT have the info we need yet...

        if( !OffshoreApp.isThisActivityVisible( this ) || isFinishing() )
            return; // we are NOT the top of the stack, nothing to do...

        try {
            // Prepares a Looper only on a thread that lacks one. The main thread, where events are
            // delivered, already has one.
            if( Looper.myLooper() == null )
                Looper.prepare();
            fragment.showHideModelCountNote();
        }
        catch( Exception e ) {
            // Errors from the fragment are logged and swallowed so that a refresh event cannot end
            // the activity.
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "requestNoteRefreshViaFragment -- " + "problem: ", e );
        }
    }

    @Override
    protected ArrayList<String> loadDirtyList() {
        return changedKeys;
    }
}
