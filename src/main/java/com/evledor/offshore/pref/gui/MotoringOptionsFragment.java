/*
 * Builds and refreshes a motoring preference screen in which one checkbox setting decides whether
 * the boat speed, threshold and note preferences are shown. After the preference tree is rebuilt,
 * onPreferencesRebuilt runs the setup under a class-wide lock. Only if that setup succeeds does it
 * attach a change listener to the checkbox. The listener posts a short-delayed re-run of the same
 * visibility update, so the dependent preferences follow the newly stored setting.
 * removePreferenceListeners detaches that listener and clears the base class's removal flag.
 * Settings reads and preference lookups log their failures and turn them into a false result, so
 * errors do not propagate to the caller.
 */
package com.evledor.offshore.pref.gui;

import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWXEditNumberPreference;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;

public class MotoringOptionsFragment extends PWPreferenceFragmentBase {
    public static final String TAG = "MotoringOptionsFragment";

    /**
     * Static, so one lock is shared by every instance of this fragment; two rebuilds never run the
     * setup and listener attachment at the same time.
     */
    private static final Object buildLock = new Object();

    /**
     * This is set when the listener setup runs to the end and cleared in
     * removePreferenceListeners().
     */
    private boolean listenersAttached;

    /**
     * Sets up the motoring preferences of this fragment.
     *
     * @return true for success, otherwise false for problems.
     */
    private boolean addDynamicPreferences () {
        // Checks the category first, so a layout without the motoring category fails fast with its
        // own log message before any preference is touched.
        if( getMotoringCategory() == null ) {
            CLogger.logAtPriority( TAG, Log.ERROR, "addDynamicPreferences -- "
                              + "Unable to find the first pref category!" );
            return false;
        }

        boolean ok = false;

        // Any exception from the update is caught and reported as false, so onPreferencesRebuilt
        // skips attaching listeners instead of crashing.
        try {
            ok = updateMotoringPreferences();
            if( !ok ) {
                CLogger.logAtPriority( TAG, Log.ERROR, "addDynamicPreferences -- "
                                  + "problem adding preferences" );
            }
        } catch( Exception e ) {
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "addDynamicPreferences -- "
                                            + "problem: ", e );
            ok = false;
        }
        return ok;
    }

    /**
     * The lookup helpers below return null when their key is not in the current preference tree,
     * and updateMotoringPreferences treats each null as failure.
     */
    private PWXEditNumberPreference getBoatSpeedPreference() {
        return findEditNumberPreference( PrefKeys.dwnldRouteMotoringBoatspeedKey() );
    }

    private PreferenceCategory getMotoringCategory() {
        String key = PrefKeys.childpaneMotoringCategoryKey();

        PreferenceCategory category = (PreferenceCategory) findPreference( key );

        return category;
    }

    /**
     * The checkbox found under the motoring-enabled key; its stored value drives the visibility of
     * the other three preferences.
     */
    private PWXCheckBoxPreference getJsLogsPreference() {
        return  findCheckBoxPreference( PrefKeys.dwnldRouteMotoringEnabledKey() );
    }

    private Preference getAlternatePreference() {
        return findPreferenceIfKeyed( PrefKeys.dwnldRouteMotoringnoteKey() );
    }

    private PWXEditNumberPreference getThresholdPreference() {
        return findEditNumberPreference( PrefKeys.dwnldRouteMotoringThresholdKey() );
    }

    /**
     * The cast is inside the try, so a host activity of another type is logged and yields null
     * instead of throwing; markListenerRemovalNeeded then stops without attaching anything.
     */
    private MotoringOptionsSettings getSettings() {
        MotoringOptionsSettings activity = null;

        try {
            activity = (MotoringOptionsSettings) getSettingsActivity();
        } catch( Exception e ) {
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "getPreferencesSettings -- "
                                            + "problem: ", e );
        }

        return activity;
    }

    /**
     * Reads the enabled setting and shows or hides the boat speed, threshold and note preferences
     * to match it. Returns false as soon as any of them is missing. For example, a stored false
     * hides all three.
     */
    private boolean updateMotoringPreferences () {
        Resources res = getResources();
        getSettingsActivity();

        Preference parentCategory = getMotoringCategory();
        if( parentCategory == null ) {
            CLogger.logAtPriority( TAG, Log.ERROR, "updateMotoringPreferences -- "
                              + "Unable to find the motoring category!" );
            return false;
        }

        boolean ok = false;

        OffshoreSettingsManager.getInstance();

        try {
            String prefKey = null;
            boolean prefValue;

            parentCategory.getKey();
            res.getString( R.string.general_dialog_list__title );

            Preference enabledPref = getJsLogsPreference();
            if( enabledPref == null ) {
                CLogger.logAtPriority( TAG, Log.ERROR, "updateMotoringPreferences -- "
                                  + "failed to find pref: " + prefKey );
                return false;
            }

            prefKey = enabledPref.getKey();
            try {
                // A setting that cannot be read counts as false, which hides the dependent
                // preferences rather than aborting the update.
                prefValue = SettingsManager.getSettingAsBoolean( prefKey );
            } catch( Exception e ) {
                CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "updateMotoringPreferences -- "
                                                               + "problem reading key: " + prefKey, e );
                prefValue = false;
            }

            // Handle boatspeed entry
            res.getString( R.string.dwnld_route_motoring_boatspeed__label );
            prefKey = PrefKeys.dwnldRouteMotoringBoatspeedKey();

            // A failed read here is only logged at info level and does not stop the update.
            try {
                SettingsManager.getSettingAsDoubleOrDefault( prefKey, 8.0 );
            } catch( Exception e ) {
                CLogger.unconditionalInfo( TAG, "updateMotoringPreferences -- "
                                               + "problem reading key: " + prefKey );
            }

            PWXEditNumberPreference fPref = getBoatSpeedPreference();
            if( fPref == null ) {
                CLogger.logAtPriority( TAG, Log.ERROR, "updateMotoringPreferences -- "
                                  + "failed to find pref: " + prefKey );
                return false;
            }

            // Visibility comes from the enabled flag read above, not from the number value.
            fPref.setVisible( prefValue );
            fPref.setNumberType( PWXEditNumberPreference.NumberType.DECIMAL );
            fPref.restoreValue();

            // Handle threshold entry
            res.getString( R.string.dwnld_route_motoring_threshold__label );
            prefKey = PrefKeys.dwnldRouteMotoringThresholdKey();

            try {
                SettingsManager.getSettingAsDoubleOrDefault( prefKey, 4.0 );
            } catch( Exception e ) {
                CLogger.unconditionalInfo( TAG, "updateMotoringPreferences -- "
                                               + "problem reading key: " + prefKey );
            }

            fPref = getThresholdPreference();
            if( fPref == null ) {
                CLogger.logAtPriority( TAG, Log.ERROR, "updateMotoringPreferences -- "
                                  + "failed to find pref: " + prefKey );
                return false;
            }

            // The threshold entry follows the same flag, so both number fields appear and
            // disappear together.
            fPref.setVisible( prefValue );
            fPref.setNumberType( PWXEditNumberPreference.NumberType.DECIMAL );
            fPref.restoreValue();

            // handle alternate pref
            prefKey = PrefKeys.dwnldRouteMotoringnoteKey();
            Preference altPref = getAlternatePreference();
            if( altPref == null ) {
                CLogger.logAtPriority( TAG, Log.ERROR, "updateMotoringPreferences -- "
                                  + "failed to find pref: " + prefKey );
                return false;
            }

            // The note preference is the last dependent one; reaching the next line means all
            // three were found and updated.
            altPref.setVisible( prefValue );

            ok = true;
        } catch( Exception e ) {
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "updateMotoringPreferences -- "
                                            + "problem: ", e );
            ok = false;
        } finally {
            if( !ok ) {
                CLogger.logAtPriority( TAG, Log.ERROR, "updateMotoringPreferences -- "
                                  + "failed!" );
            }
        }

        return ok;
    }

    @Override
    protected void markListenerRemovalNeeded () {
        final String logPrefix =  TAG + ".addPreferenceListeners -- ";

        super.markListenerRemovalNeeded();

        MotoringOptionsSettings activity = getSettings();
        if ( activity == null ) {
            CLogger.logAtPriority( TAG, Log.ERROR, logPrefix + "activity was null! EXITING" );
            return;
        }

        // The handler is needed to post the delayed update from inside the listener; without it,
        // no listener is attached.
        final Handler handler = getHandler();
        if( handler == null ) {
            return;
        }

        Preference enabledPref = getJsLogsPreference();
        if( enabledPref != null ) {
            // Adding listener for JS checkbox
            enabledPref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange ( Preference preference, Object newValue ) {
                    PWXCheckBoxPreference cbPref = (PWXCheckBoxPreference) preference;

                    cbPref.isChecked();

                    String dbgMsg = logPrefix + " {onPreferenceChange} ";
                    CLogger.logAtPriority( TAG, Log.DEBUG, dbgMsg + cbPref.describeKey()
                                      + "changed to: " + newValue );

                    // Posting instead of calling directly lets the update run after
                    // onPreferenceChange has returned true. By then the checkbox has stored its
                    // new value, which updateMotoringPreferences reads back; a direct call would
                    // see the old setting.
                    handler.postDelayed( new Runnable() {
                        @Override
                        public void run () {
                            updateMotoringPreferences();
                        }
                    }, 10 );

                    // Returning true accepts the change, so the checkbox keeps and stores the new
                    // value.
                    return true;
                }
            } );
        } else {
            CLogger.warn( TAG, getClassname() + " Failed to find debug jslogs checkbox!" );
        }

        listenersAttached = true;
        return;
    }

    @Override
    protected void onPreferencesRebuilt () {
        synchronized( buildLock ) {
            // The listener is attached only when the preferences were set up successfully; on
            // failure, the fragment stays without listeners and logs why.
            if( addDynamicPreferences() ) {
                markListenerRemovalNeeded();
                return;
            }

            CLogger.logAtPriority( TAG, Log.ERROR, "buildDynamicPrefsForFragment -- "
                              + "problem adding prefs (no listeners added either)" );
        }
    }

    @Override
    protected String getPreferenceXmlName() {
        return "motoringoptions_prefs";
    }

    @Override
    public String getClassname () {
        return TAG;
    }

    @Override
    protected void removePreferenceListeners () {
        final String logPrefix = TAG + ".removePreferenceListeners -- ";

        try {
          clearPreferenceListener( getJsLogsPreference() );
          listenersAttached = false;
        } catch( Exception e ) {
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, logPrefix + "problem removing listeners: ", e );
        } finally {
            clearListenerRemovalNeeded();
            super.removePreferenceListeners();
        }
    }

}
