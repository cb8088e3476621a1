/*
 * Preference fragment for the clear-downloaded-data screen, loaded from the
 * cleardownloadeddata_prefs layout. After each rebuild, onPreferencesRebuilt holds a class-wide
 * lock and unchecks every checkbox in the clear-data category. Only if that succeeds does it
 * attach a click listener to the toggle-all command. Each toggle-all click posts work to the
 * fragment's handler, which sets every checkbox in the category to the current allSelected value
 * and then flips that value. removePreferenceListeners detaches the listener when
 * listenersAttached is set, and in every case clears the removal flag and calls the base.
 */
package com.evledor.offshore.pref.gui;

import android.os.Handler;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;

public class ClearDownloadDataFragment extends PWPreferenceFragmentBase {
    public static final String TAG = ClearDownloadDataFragment.class.getSimpleName();

    //// private fields

    private boolean allSelected = true; // select toggles from this
    /**
     * Static, so every instance of this fragment shares one lock and rebuilds in any of them run
     * one at a time.
     */
    private static final Object updateLock = new Object();

    /**
     * Set true once markListenerRemovalNeeded gets past its activity and handler checks, even when
     * the toggle-all button is missing. removePreferenceListeners reads it to decide whether to
     * detach.
     */
    private boolean listenersAttached;

    //// private helper methods

    private boolean addDynamicPreferences() {
        // Resets the clear-data category: each PWXCheckBoxPreference child is made persistent and
        // unchecked, and other preference types are left alone. Returns false when there is no
        // activity, no category, or an exception in the loop; the caller then attaches no
        // listeners.
        if ( getSettingsActivity() == null )
            return false;

        PreferenceCategory clearDataCategory = findClearDataCategory();
        if ( clearDataCategory == null ) {
            CLogger.logAtPriority( TAG, Log.ERROR, "addDynamicPreferences -- Unable to find the clear-data category!" );
            return false;
        }

        try {
            for ( int prefIndex=0, preferenceCount = clearDataCategory.getPreferenceCount(); prefIndex< preferenceCount; prefIndex++ ) {
                Preference pref =  clearDataCategory.getPreference( prefIndex );

                if ( pref instanceof PWXCheckBoxPreference ) {
                    PWXCheckBoxPreference cb = (PWXCheckBoxPreference) pref;
                    cb.setPersistent( true );
                    cb.setChecked( false );
                }
            }
            return true;
        } catch( Exception e ) {
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "addDynamicPreferences -- problem: ", e );
        }
        return false; // logged already
    }

    private PreferenceCategory findClearDataCategory() {
        String categoryKey = PrefKeys.cleardataSettingsCategoryKey();

        // findPreference gives null when no preference has this key, and every caller checks for
        // that.
        PreferenceCategory clearDataCategory = (PreferenceCategory) findPreference( categoryKey );
        return clearDataCategory;
    }

    @Override
    protected String getPreferenceXmlName() {
        return "cleardownloadeddata_prefs";
    }

    /**
     * Return the classname, derivatives call this method to provide own class for the logging.
     */
    @Override
    public String getClassname() {
        return TAG;
    }

    @Override
    protected void markListenerRemovalNeeded() {
        // After the base call, this override installs the toggle-all listener. It returns early,
        // leaving listenersAttached false, when the activity is not a ClearDownloadDataSettings or
        // there is no handler.
        final String SRC = TAG + ".addPreferenceListeners -- ";

        super.markListenerRemovalNeeded();

        final SettingsBase activity = getClearDownloadDataSettings(); // ensure we have one
        if ( activity == null ) {
            CLogger.logAtPriority( TAG, Log.ERROR, SRC + "activity was null! EXITING");
            return;
        }

        final Handler handler = getHandler();
        if ( handler == null ) {
            CLogger.logAtPriority( TAG, Log.ERROR, SRC + "handler was null!" );
            return;
        }

        OffshoreSettingsManager.getInstance();

        // grab reference to the toggle-all command preference and set a custom listener for it

        Preference clearAllDataButton = getToggleAllButton();
        if ( clearAllDataButton != null ) {
            clearAllDataButton.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick( Preference preference ) {
                    CLogger.logAtPriority( ClearDownloadDataFragment.TAG, Log.DEBUG, getClassname() + ".onPreferenceClick[ toggleAllDataButton ] fired" );
                    // A delay of 0 still defers the toggle to the handler's queue, so it runs
                    // after this click callback has returned true.
                    handler.postDelayed( new Runnable() {
                        @Override
                        public void run() {
                            try {

                                // allSelected starts true, so the first click checks every box,
                                // the second unchecks them, and the third checks them again. The
                                // result of updateDynamicPrefs is ignored, so the value still
                                // flips when no category is found.
                                updateDynamicPrefs( allSelected );

                                allSelected = ( allSelected ) ? false : true; // toggle it for next click!
                            } catch ( Exception e ) {
                                CLogger.errorWithThrowable( ClearDownloadDataFragment.TAG, "Problem dumping data: ", e );
                            }
                        }
                    }, 0 );

                    return true; // consumed
                }
            } );
        } else {
            CLogger.warn( TAG, getClassname() + " Failed to find clear-all-button Button!");
        }

        listenersAttached = true;
    }

    @Override
    protected void onPreferencesRebuilt() {
        // ensure we add our dynamic prefs only once at a time
        synchronized ( updateLock ) {
            if ( addDynamicPreferences() ) {
                // given the successful result, add matching listeners too
                markListenerRemovalNeeded();
            } else {
                CLogger.logAtPriority( TAG, Log.ERROR, "buildDynamicPrefsForFragment -- problem adding prefs (no listeners added either)" );
            }
        }
    }

    @Override
    protected void removePreferenceListeners() {
        final String SRC = TAG + ".removePreferenceListeners -- ";

        // The finally block runs even if detaching throws, so the removal flag is cleared and the
        // base cleanup still happens.
        try {
            if ( listenersAttached ) {
                Preference clearAllDataButton = getToggleAllButton();
                if ( clearAllDataButton != null )
                    clearAllDataButton.setOnPreferenceClickListener( null );

                listenersAttached = false;
            }
        } catch ( Exception e ) {
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, SRC + "problem removing listeners: ", e );
        } finally {
            clearListenerRemovalNeeded();
            super.removePreferenceListeners();
        }
    }

    //// helper methods

    private ClearDownloadDataSettings getClearDownloadDataSettings() {
        // The cast throws when the activity is some other settings class; that is logged and null
        // is returned. A null activity casts to null without error.
        ClearDownloadDataSettings settingsActivity = null;

        try {
            settingsActivity = (ClearDownloadDataSettings) getSettingsActivity();
        } catch ( Exception e ) {
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "getClearDownloadDataSettings -- problem: ", e );
        }
        return settingsActivity;
    }

    /**
     * Same walk as addDynamicPreferences, but it sets each checkbox through setCheckedAndNotify
     * with the given value. For example, checked=true over three checkboxes and one other
     * preference sets those three. Returns false when there is no activity, no category, or an
     * exception.
     */
    private boolean updateDynamicPrefs( boolean checked ) {
        if ( getSettingsActivity() == null )
            return false;

        PreferenceCategory clearDataCategory = findClearDataCategory();
        if ( clearDataCategory == null ) {
            CLogger.logAtPriority( TAG, Log.ERROR, "updateDynamicPrefs() -- Unable to find the clear-data category!" );
            return false;
        }

        try {

            for ( int prefIndex = 0, preferenceCount = clearDataCategory.getPreferenceCount(); prefIndex < preferenceCount; prefIndex++ ) {
                Preference pref = clearDataCategory.getPreference( prefIndex );

                if ( pref instanceof PWXCheckBoxPreference ) {
                    PWXCheckBoxPreference cb = (PWXCheckBoxPreference) pref;
                    cb.setPersistent( true );
                    cb.setCheckedAndNotify( checked );
                }
            }
            return true;
        } catch ( Exception e ) {
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "updateDynamicPrefs() -- problem: ", e );
        }
        return false; // logged already
    }

    //// public access methods

    public Preference getToggleAllButton() {
        // Looks up the toggle-all command by its key; callers treat a null result as a missing
        // button.
        return getPreference( PrefKeys.prefsCommandToggleallKey() );
    }

    //// end of ClearDownloadDataFragment
}
