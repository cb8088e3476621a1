/*
 * A preference fragment for device GPS settings. When the preferences are rebuilt, it fills the
 * GPS checkbox from SettingsManager and gives the interval list its labels, values and current
 * value, all under a static lock. Only if that succeeds does it attach change listeners through
 * markListenerRemovalNeeded. The checkbox listener always allows unchecking but refuses checking
 * while device GPS is unavailable, and shows a dialog if location permission is denied. Accepted
 * changes to either preference are written to SettingsManager. removePreferenceListeners clears
 * both listeners. The host activity must be a DeviceGPSOptionsSettings, or listener setup stops.
 */
package com.evledor.offshore.pref.gui;

import android.content.res.Resources;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import app.location.LocationState;

import com.evledor.mobile.android.locn.DeviceLocation;
import com.evledor.mobile.android.locn.LocationPermissions;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWXListPreference;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;
import com.evledor.util.OkDialogFragment;

/**
 * Provides a UI for viewing and changing device GPS preferences.
 *
 */
public class DeviceGPSOptionsFragment extends PWPreferenceFragmentBase {

    /** Identification tag.*/
    public static final String TAG = "DeviceGPSOptionsFragment";

    // Avoid double-registration of OnPreferenceChangeListener instances...
    private static final Object lock = new Object();

    /**
     * Set to true once listener setup finishes and to false once both listeners are cleared.
     */
    private boolean listenersAdded;

    /**
     * Returns null if the loaded preference XML has no category with this key.
     */
    private PreferenceCategory getCategory() {
    	String key = PrefKeys.devicegpsSettingsCategoryKey();

    	PreferenceCategory prefCategory = (PreferenceCategory) findPreference( key );

    	return prefCategory;
    }

    private PWXCheckBoxPreference findGpsCheckBox() {
        return findCheckBoxPreference( PrefKeys.devicegpsDevicegpsenabledKey() );
    }

    private PWXListPreference findIntervalPref() {
        return findListPreference( PrefKeys.devicegpsGpsfrequencyKey() );
    }

    /**
     * Returns false if the category is missing, if updateGPSPreferences throws, or if it reports
     * failure. onPreferencesRebuilt attaches listeners only when this returns true.
     */
    private boolean addDynamicPreferences() {

        PreferenceCategory prefCategory = getCategory();
        if( prefCategory == null ) {
            CLogger.logAtPriority( TAG, Log.ERROR, "addDynamicPreferences -- Unable to find the first pref category!" );
        	return false;
        }

        boolean bSuccess = false;
        try {
            bSuccess = updateGPSPreferences();
        }
        catch( Exception e ) {
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "addDynamicPreferences -- problem: ", e );
            return false;
        }

        if( !bSuccess ) {
            CLogger.logAtPriority( TAG, Log.ERROR, "addDynamicPreferences -- problem adding preferences" );
        }

        return bSuccess;
    }

    @Override
    protected String getPreferenceXmlName() {
        // Name of the preference XML resource that the base fragment loads for this screen.
        return "devicegps_prefs";
    }

    /**
     * A failed cast, for example a different host activity, is logged and returns null, so every
     * caller has to check for null.
     */
    private DeviceGPSOptionsSettings getPreferencesSettings() {
        DeviceGPSOptionsSettings settings = null;
        try {
            settings = (DeviceGPSOptionsSettings)getSettingsActivity();
        }
        catch( Exception e ) {
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "getPreferencesSettings -- problem: ", e );
        }
        return settings;
    }

    private boolean updateGPSPreferences() {

        Resources res = getResources();
        getSettingsActivity();

        PreferenceCategory firstCategory = getCategory();
        if( firstCategory == null ) {
        	CLogger.logAtPriority( TAG, Log.ERROR, "updateGPSPreferences -- " + "Unable to find the motoring category!" );
        	return false;
        }

        OffshoreSettingsManager sm = OffshoreSettingsManager.getInstance();

        boolean bSuccess = false;
        try {
            String key = firstCategory.getKey();

            // -----------------------------------------------------------------------------------------
            // GPS (checkbox - checked = enabled)
            // -----------------------------------------------------------------------------------------
            String gpsLabel = res.getString(R.string.general_dialog_list__title);
            // A missing checkbox stops the whole update, so the interval list is not filled
            // either.
            PWXCheckBoxPreference gpsCheckBox = findGpsCheckBox();
            if( gpsCheckBox == null ) {
                String itemKey = null;

                CLogger.logAtPriority( TAG, Log.ERROR, "updateGPSPreferences -- " + "failed to find pref: " + itemKey );
                return false;
            }
            String gpsKey = gpsCheckBox.getKey();

            // If the read fails, the value stays false and the checkbox shows unchecked.
            boolean bGpsEnabled = false;
            try {
                bGpsEnabled = SettingsManager.getSettingAsBoolean(gpsKey);
            }
            catch( Exception e ) {
                CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "updateGPSPreferences -- problem reading key: " + gpsKey, e );
            }
            gpsCheckBox.setCheckedAndNotify( bGpsEnabled );

            // -----------------------------------------------------------------------------------------
            // GPS update interval as a list
            // -----------------------------------------------------------------------------------------
            String intervalLabel = res.getString(R.string.devicegps_gpsfrequency__label);
            PWXListPreference gpsUpdateFrequencyList = findIntervalPref();
            if( gpsUpdateFrequencyList == null ) {
                return false;
            }
            String updateFrequencyKey = gpsUpdateFrequencyList.getKey();

            // -1 serves as the marker for "no value". It comes both from the default when nothing
            // is stored and from a read that throws.
            int gpsUpdateInterval = -1;
            try {
                gpsUpdateInterval = SettingsManager.getSettingAsIntegerOrDefault( updateFrequencyKey, -1 );
            }
            catch( Exception e ) {
                CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "updateGPSPreferences -- problem reading key: " + updateFrequencyKey, e );
            }

            String strUpdateInterval = "600"; // default interval, used when no value is stored
            // Example: a stored 300 becomes "300", while no stored value leaves -1 and therefore
            // "600".
            if( -1 != gpsUpdateInterval )
                strUpdateInterval = String.valueOf( gpsUpdateInterval );

            try {
                // Entries and entry values are set before setValue, so the chosen value is matched
                // against the new arrays. An exception here is swallowed and the method still
                // reports success.
                gpsUpdateFrequencyList.setEntries( R.array.devicegps_gpsfrequency__labels );
                gpsUpdateFrequencyList.setEntryValues(R.array.devicegps_gpsfrequency__values);
                gpsUpdateFrequencyList.setValue( strUpdateInterval ); // to help make sure this gets REALLY set
            }
            catch( Exception e ) {
                // entries/labels could not be set; the preference keeps its previous state
            }

            bSuccess = true;
        }
        catch( Exception e ) {
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "updateGPSPreferences -- problem: ", e );
        }
        finally {
            // Logs failure for every early exit inside the try, because finally runs on those
            // returns as well.
            if( !bSuccess ) {
                CLogger.logAtPriority( TAG, Log.ERROR, "updateGPSPreferences -- " + "failed!" );
            }
        }

        return bSuccess;
    }

    /**
     * @see PWPreferenceFragmentBase#getClassname()
     */
    @Override
    public String getClassname() {
        return TAG;
    }

    @Override
    protected void markListenerRemovalNeeded() {
        final String logNameTag = TAG + ".addPreferenceListeners -- ";
        // The base class runs first. Listener setup then continues only if the host activity and
        // the handler are both present.
        super.markListenerRemovalNeeded();

        DeviceGPSOptionsSettings activity = getPreferencesSettings();
        if( activity == null ) {
            CLogger.logAtPriority( TAG, Log.ERROR, logNameTag + "activity was null! EXITING" );
            return;
        }

        // Without a handler, no listener is attached and listenersAdded keeps its previous value.
        if( getHandler() == null ) {
            return;
        }

        final OffshoreSettingsManager sm = OffshoreSettingsManager.getInstance();

        Preference pref = findGpsCheckBox();
        if( pref != null ) {
            // add listener
            final String key = pref.getKey();

            pref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // Customize our check box so that when it can't be enabled...
                    // 1. We don't allow it to be checked - it can always be unchecked
                    // 2. We return false which prevents the underlying button from changing
                    //
                    // NOTE: Since the underlying checkbox can't change we don't have to worry
                    //       about restoring it on error.

                    PWXCheckBoxPreference check = (PWXCheckBoxPreference)preference;
                    // This is the state before the click, so true means the user is unchecking.
                    // For example, an unchecked box with GPS unavailable gives false and false,
                    // and the change is refused.
                    boolean isChecked = check.isChecked();

                    DeviceLocation deviceLocation = DeviceLocation.getInstance();
                    // A null DeviceLocation is treated as GPS being unavailable.
                    boolean gpsAvailable = deviceLocation != null ? deviceLocation.isGpsAvailable() : false;

                    if( gpsAvailable || isChecked ) {
                        String msg = logNameTag + " {onPreferenceChange} " + check.describeKey() + "changed to: " + newValue;
                        CLogger.logAtPriority( TAG, Log.DEBUG, msg );
                        // The new value goes to SettingsManager before the method returns true,
                        // which lets the checkbox change.
                        SettingsManager.addSettingNative( key, newValue, logNameTag );
                        return true; // it's ok to check this box path (access is allowed)
                    }

                    LocationState state = LocationPermissions.getLocationState();
                    // The dialog appears only when permission is denied. In any other location
                    // state, checking is refused with no message.
                    if( LocationState.PERMS_DENIED== state ) {
                        OkDialogFragment okDialog = (OkDialogFragment) OkDialogFragment.makeOKDialog(
                                "'Location' permission is denied",
                                "The Location permission is currently denied.\n\nTo change this goto:\n> Settings app > Apps > Offshore > Permissions...\n\nThen change the \"Location\" permission's value from \"Don't allow\""
                        );
                        okDialog.show(
                                getPreferencesSettings().getSupportFragmentManager(),
                                "location-permissions-denied"
                        );
                    }

                    return false; // it's NOT ok to check this box path (access is denied)
                }
            });
        }
        else {
            CLogger.warn( TAG, getClassname() + " Failed to find debug jslogs checkbox!" );
        }

        pref = findIntervalPref();
        if( pref != null ) {
            // add listener
            final String key = pref.getKey();

            // The interval listener accepts any value from the list and writes it to
            // SettingsManager as it is.
            pref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    PWXListPreference list = (PWXListPreference)preference;
                    String msg = logNameTag + " {onPreferenceChange} " + list.getKeyLabel() + "changing to: " + newValue;
                    CLogger.logAtPriority( TAG, Log.DEBUG, msg );

                    SettingsManager.addSettingNative( key, newValue, logNameTag );
                    return true;
                }
            });
        }
        else {
            CLogger.warn( TAG, getClassname() + " Failed to find interval pref!" );
        }

        // Set even when one or both preferences were missing and got no listener.
        listenersAdded = true;
    }

    @Override
    protected void removePreferenceListeners() {
        String logNameTag = TAG + ".removePreferenceListeners -- ";

        try {
            PWXCheckBoxPreference pref = findGpsCheckBox();
            clearPreferenceListener( pref );

            PWXListPreference listPref = findIntervalPref();
            clearPreferenceListener( listPref );

            // Reached only if both clears succeed. If either throws, the flag stays true.
            listenersAdded = false;
        }
        catch( Exception e ) {
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, logNameTag + "problem removing listeners: ", e );
        }
        finally {
        	// Runs in finally, so the removal mark is cleared and the base removal runs even when
        	// clearing a listener throws.
        	clearListenerRemovalNeeded();
            super.removePreferenceListeners();
        }
    }

    @Override
    protected void onPreferencesRebuilt() {
        String logNameTag = "buildDynamicPrefsForFragment -- ";

        // The lock is static and so shared by every instance of this fragment. It serializes
        // filling the preferences and attaching listeners, so two rebuilds cannot register
        // listeners at the same time.
        synchronized( lock ) {
            boolean bSuccess = addDynamicPreferences();
            if( bSuccess ) {
                markListenerRemovalNeeded(); // add listeners for the new dynamic prefs
            }
            else {
                CLogger.logAtPriority( TAG, Log.ERROR, logNameTag + "problem adding prefs (no listeners added either)" );
            }
        }
    }
}
