/*
 * Activity for the clear-downloaded-data screen: it hosts ClearDownloadDataFragment and turns its
 * checked boxes into a clear request when it closes. setupSettings installs the fragment, locks
 * events, runs the base setup, and then sets dynamic mode, NOTIFY saving and a forced rebuild.
 * Preference changes reach the base listener only for the seven clear-data keys. On finish, the
 * checked keys are gathered in a fixed order and other pane changes are discarded. A non-empty
 * list goes to AppDelegate.applyClearDataItems before the base finish runs.
 */
package com.evledor.offshore.pref.gui;

import android.content.SharedPreferences;
import android.util.Log;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.offshore.ported.AppDelegate;

import java.util.ArrayList;

public class ClearDownloadDataSettings extends SettingsBase {

    public static final String TAG = "ClearDwldDataSetn";

    /**
     * These seven keys serve both as the filter in isClearDataKey and as the items
     * collectSelectedKeys returns.
     */
    private String firstClearKey = PrefKeys.cleardataCleargribsKey();
    private String secondClearKey = PrefKeys.cleardataClearobservationsKey();
    private String thirdClearKey = PrefKeys.cleardataClearroutesKey();
    private String fourthClearKey = PrefKeys.cleardataCleargmdssKey();
    private String fifthClearKey = PrefKeys.cleardataClearsatimgryKey();
    private String sixthClearKey = PrefKeys.cleardataCleartrackingKey();

    private String seventhClearKey = PrefKeys.cleardataClearaisdataKey();

    /**
     * clearChildpaneChanges runs whether or not a list was collected, so finishing never keeps
     * other pending pane changes.
     */
    private ArrayList<String> getClearItemsAndRelease() {
        ArrayList<String> clearItems = collectSelectedKeys(); // now we have our clear-data-list...or null...
        if ( clearItems != null )
            clearItems.size();
        clearChildpaneChanges(); // ensure other changes get thrown away no matter what
        return clearItems;
    }

    /**
     * Null, or any key outside the seven, gives false; the routes key, for example, gives true.
     */
    private boolean isClearDataKey( String prefKey ) {
        if ( prefKey == null )
            return false;

        if (  prefKey.equals( firstClearKey ) ||
                prefKey.equals( secondClearKey ) ||
                prefKey.equals( thirdClearKey ) ||
                prefKey.equals( fourthClearKey ) ||
                prefKey.equals( fifthClearKey ) ||
                prefKey.equals( sixthClearKey ) ||
                prefKey.equals( seventhClearKey ) )
            return true;

        return false;
    }

    //// overrides

    @Override
    protected String getScreenTitle() {
        return getString( R.string.pref_cleardata_title );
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

        // The fragment commit is asynchronous, so the attached flag is reset and events are locked
        // before the fragment can attach and fire changes.
        setFragmentAttached( false ); // just in case
        getSupportFragmentManager().beginTransaction().replace(R.id.preferences, new ClearDownloadDataFragment() ).commit();
        lockSettings(); // block events until we're ready

        super.setupSettings();

        // config remaining aspects of settings activity:

        setFragmentMode( FragmentMode.DYNAMIC );

        setSaveAction( SaveAction.NOTIFY );

        setRebuildForced( true );

        setResult( RESULT_CANCELED );

        CLogger.logAtPriority( "ClearDwldDataSetn", Log.ERROR, "setup -- setup()... done" );
    }

    //// ActivityCallbackHandler overrides

    @Override
    public void finish() {
        // Null (no fragment) and an empty list both skip clearing below.
        ArrayList<String> yesClearItems = getClearItemsAndRelease();

        // apply the clearing right away if anything was chosen
        if ( ((yesClearItems != null) ? yesClearItems.size() : 0) > 0 ) {
            // Clearing is applied only when the AppDelegate singleton exists; otherwise the
            // selection is dropped and the activity still finishes.
            AppDelegate appDelegate = AppDelegate.getSingleton();

            if ( appDelegate != null )
                AppDelegate.applyClearDataItems( yesClearItems );

        }

        super.finish();
    }

    //// OnSharedPreferenceChangeListener overrides

    @Override
    public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key ) {
        // Only the seven clear-data keys reach the base listener; every other key, including null,
        // is ignored.
        if ( !isClearDataKey( key ) )
            return;

        sharedPreferences.getBoolean( key, false );

        super.onSharedPreferenceChanged( sharedPreferences, key );
    }

    //// helper methods

    protected ArrayList<String> collectSelectedKeys() {
        // Returns null when no fragment is attached. Otherwise returns the checked keys in fixed
        // order: grib, observations, routes, gmdss, satimgry, tracking, aisdata. For example,
        // observations and tracking checked gives [secondClearKey, sixthClearKey], and nothing
        // checked gives an empty list.
        ArrayList<String> yesClearItems =  new ArrayList<String>();
        PWPreferenceFragmentBase fragment = getFragment();
        if ( fragment == null )
            return null;

        boolean gribsChecked = fragment.isChecked( firstClearKey );
        boolean obsChecked = fragment.isChecked( secondClearKey );
        boolean routesChecked = fragment.isChecked( thirdClearKey );
        boolean infoChecked = fragment.isChecked( fourthClearKey );
        boolean radarImagesChecked = fragment.isChecked( fifthClearKey );
        boolean tracksChecked = fragment.isChecked( sixthClearKey );
        boolean aisTargetsChecked = fragment.isChecked( seventhClearKey );

        // gather up which keys have been selected...
        if ( gribsChecked )
            yesClearItems.add( firstClearKey );
        if ( obsChecked )
            yesClearItems.add( secondClearKey );
        if ( routesChecked )
            yesClearItems.add( thirdClearKey );
        if ( infoChecked )
            yesClearItems.add( fourthClearKey );
        if ( radarImagesChecked )
            yesClearItems.add( fifthClearKey );
        if ( tracksChecked )
            yesClearItems.add( sixthClearKey );
        if ( aisTargetsChecked )
            yesClearItems.add( seventhClearKey );

        return yesClearItems; // can be empty list - if nothing was selected
    }


}
