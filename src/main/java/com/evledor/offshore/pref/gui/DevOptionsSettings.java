/*
 * The developer settings screen. setupSettings sends a one-time access log to Sentry, puts a
 * DevOptionsFragment into the preferences container, and sets up the base class with a SAVE action
 * and no forced rebuild. onSharedPreferenceChanged reacts only to the nine developer keys and
 * records each one in changedKeys, which loadDirtyList hands to the base class. finish writes both
 * preference stores before the activity closes. The static isWebviewRefreshEnabled lets other code
 * read the webview refresh flag without this activity, falling back to false.
 */
package com.evledor.offshore.pref.gui;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.PrefTypeException;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.SentryLogger;
import com.evledor.offshore.R;
import com.evledor.util.LoginHelper;

import java.util.ArrayList;

/**
 * Defines the developer options settings and is used to render the Developer Settings page.
 *
 */
public class DevOptionsSettings extends SettingsBase {

    /** Base log/identification tag.*/
    public static final String TAG = "DevOptionsSettings";

    /**
     * The nine watched keys are taken from PrefKeys by field initializers when the instance is
     * created.
     */
    private String webviewRefreshKey = PrefKeys.devDebugWebviewrefreshKey();
    private String debugLogKey = PrefKeys.devDebugNativeLogsKey();
    private String debugFlagKeyA = PrefKeys.devDebugJslogsKey();
    private String debugFlagKeyB = PrefKeys.devEnableNativebridgelogsKey();
    private String debugFlagKeyC = PrefKeys.devDebugNativenetworklogsKey();
    private String debugFlagKeyD = PrefKeys.devEnableWebviewclientlogsKey();
    private String debugFlagKeyE = PrefKeys.devDebugWebviewKey();
    private String debugFlagKeyF = PrefKeys.devShowhiddeniridiumparamsKey();
    private String debugFlagKeyG = PrefKeys.devShowhiddensatelliteemailparamsKey();

    /**
     * Stops repeat access logging if setupSettings runs again on this instance. A new activity
     * instance starts with false and logs again.
     */
    private boolean accessLogged;

    private ArrayList<String> changedKeys;

    public DevOptionsSettings() {
        changedKeys = new ArrayList<String>();
    }

    /**
     * A null key returns false. Otherwise the key matches if it equals any of the nine developer
     * keys.
     */
    private boolean isDebugKey( String key ) {
        if( key == null )
            return false;

        boolean isWebviewRefresh = key.equals( webviewRefreshKey );
        boolean isDebugLog = key.equals( debugLogKey );
        boolean isDebugKeys = key.equals( debugFlagKeyA ) ||
                                key.equals( debugFlagKeyB ) ||
                                key.equals( debugFlagKeyC ) ||
                                key.equals( debugFlagKeyD ) ||
                                key.equals( debugFlagKeyE );
        boolean isDebugF = key.equals( debugFlagKeyF );
        boolean isDebugG = key.equals( debugFlagKeyG );

        return( isWebviewRefresh || isDebugLog || isDebugKeys || isDebugF || isDebugG );
    }

    /**
     * Adds each non-null key once. Repeated changes to the same key leave a single entry.
     */
    private void recordChangedKey( String key ) {
        if( changedKeys == null )
            return;
        if( key == null )
            return;
        if( changedKeys.contains( key ) )
            return;
        changedKeys.add( key );
    }

    /**
     * Returns false if the value is missing or cannot be read. A PrefTypeException is ignored
     * silently, and any other exception is logged as a warning.
     */
    public static boolean isWebviewRefreshEnabled() {
        String webviewRefreshKey = PrefKeys.devDebugWebviewrefreshKey();
        boolean refreshEnabled = false;
        try {
            refreshEnabled = SettingsManager.getSettingAsBoolean( webviewRefreshKey );
        }
        catch( PrefTypeException pte ) {
            // ignore.
        }
        catch( Exception e ) {
            CLogger.warn( TAG, "webviewRefreshEnabled -- " + "unable to get value for: " + webviewRefreshKey );
        }

        return refreshEnabled;
    }

    /**
     * @see com.evledor.offshore.pref.gui.SettingsBase#getScreenTitle()
     */
    @Override
    protected String getScreenTitle() {
        return getString( R.string.pref_dev_title );
    }

    /**
     * @see com.evledor.offshore.pref.gui.SettingsBase#getScreenSubtitle()
     */
    @Override
    protected String getScreenSubtitle() {
        return null;
    }

    @Override
    protected void setupSettings() {

        if( !accessLogged ) {
            SentryLogger.unconditionalInfo( TAG, "Dev Settings Accessed" );
            accessLogged = true;
        }

        setFragmentAttached( false );

        // Display/build preferences
        getSupportFragmentManager()
            .beginTransaction()
            .replace( R.id.preferences, new DevOptionsFragment() )
            .commit();

        lockSettings();

        super.setupSettings();

        setFragmentMode( FragmentMode.DYNAMIC );
        // Unlike the GPS and forecast-model screens, this screen sets a SAVE action and leaves
        // forced rebuild off.
        setSaveAction( SaveAction.SAVE );
        setRebuildForced( false );
        clearChildpaneChanges(); // clear any changes we may have received from the last UI instance (as this is a new UI instance)
        setInitializing( false );

        setResult( AppCompatActivity.RESULT_CANCELED );

        CLogger.logAtPriority( TAG, Log.ERROR, "setup -- " + "setup()... done" );
    }

    @Override
    public void finish() {
        // Save settings

        PWSharedSettings.savePrefs();
        // Both stores are written, PWSharedSettings first and then SettingsPrefs, before
        // super.finish(). Every exit through finish() therefore saves the current values.
        com.evledor.mobile.android.pref.mgr.sm.SettingsPrefs.saveCurrentSettingsToStorage( TAG + ".finish" );

        super.finish();
    }

    @Override
    protected ArrayList<String> loadDirtyList() {
        return changedKeys;
    }

    @SuppressWarnings("unchecked")
    @Override
    /* NOTE: executed when ANY preference has changed! */
    public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key ) {
        String logNameTag = TAG + ".onSharedPreferenceChanged";
        if( isDebugKey( key ) ) {
            recordChangedKey( key );
            // The value defaults to false and is used only for the debug log. Unlike the
            // forecast-model screen, this handler does not copy it into SettingsManager.
            boolean bValue = sharedPreferences.getBoolean( key, false );
            super.onSharedPreferenceChanged( sharedPreferences, key );
            CLogger.logAtPriority( TAG, Log.DEBUG, logNameTag + " -- key: " + key + " -> " + bValue );
        }
    }

    public void requestLogout() {
        // Passes this activity and a caller tag on to LoginHelper.
        LoginHelper.finishLogin( this, TAG + ".requestLogout" );
    }
}
