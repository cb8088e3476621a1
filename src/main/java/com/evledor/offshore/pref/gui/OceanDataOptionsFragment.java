/*
 * Makes sure the sea-temperature checkbox and the two currents checkboxes, under the HYCOM and
 * Mercator keys, exist and match their stored settings. On rebuild, under a class-wide lock, the
 * sea-temperature section is updated first, and the currents section only if that succeeds. Each
 * checkbox is looked up in the inflated tree; if it is absent, it is created in its category
 * through SettingsBase.addCheckBoxPreference, and then set to the stored value. No change
 * listeners are attached: markListenerRemovalNeeded only checks that the host activity is present.
 */
package com.evledor.offshore.pref.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import androidx.preference.PreferenceCategory;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;

public class OceanDataOptionsFragment extends PWPreferenceFragmentBase {
    public static final String TAG = "OceanDataOptionsFrag";

    /**
     * Static, so rebuilds of all instances of this fragment are serialised on one lock.
     */
    private static final Object buildLock = new Object();

    /**
     * Sets up the sea surface temperature and currents preferences.
     *
     * @return true for success, otherwise false for problems.
     */
    private boolean addDynamicPreferences () {
        // Null whenever the host is not an OceanDataOptionsSettings, because that getter logs the
        // failed cast and returns null.
        SettingsBase pa = (SettingsBase) getOceanDataOptionsSettings();
        if( pa == null ) {
            CLogger.logAtPriority( TAG, Log.ERROR, "addDynamicPreferences -- "
                              + "parent activity is null!" );
            return false;
        }

        boolean ok = false;

        try {
            ok = updateSstPrefs();
            // The currents are updated only after the sea-temperature step succeeds; a missing
            // sea-temperature category leaves the currents checkboxes untouched.
            if( ok ) {
                ok = updateCurrentsPrefs();
            }
        } catch( Exception e ) {
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "addDynamicPreferences -- "
                                            + "problem: ", e );
            ok = false;
        }

        return ok;
    }

    /**
     * The cast is inside the try, so a host of another type is logged and yields null instead of
     * throwing.
     */
    private OceanDataOptionsSettings getOceanDataOptionsSettings () {
        OceanDataOptionsSettings activity = null;

        try {
            activity = (OceanDataOptionsSettings) getSettingsActivity();
        } catch( Exception e ) {
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "getOceanDataOptionsSettings -- "
                                            + "problem: ", e );
        }

        return activity;
    }

    private PreferenceCategory getCurrentsCategory () {
        final String key = PrefKeys.dwnldGribOceandataCurrentsCategoryKey();

        PreferenceCategory category = (PreferenceCategory) findPreference( key );

        return category;
    }

    private PWXCheckBoxPreference getHycomPreference () {
        final String prefKey = PrefKeys.dwnldCurrentsHycomKey();
        return findCheckBoxPreference( prefKey );
    }

    private PWXCheckBoxPreference getMercatorPreference () {
        final String prefKey = PrefKeys.dwnldCurrentsMercatorKey();
        return findCheckBoxPreference( prefKey );
    }

    private PreferenceCategory getSstCategory () {
        final String key = PrefKeys.dwnldGribOceandataSeatempCategoryKey();

        PreferenceCategory category = (PreferenceCategory) findPreference( key );

        return category;
    }

    private PWXCheckBoxPreference getSstPreference () {
        final String prefKey = PrefKeys.dwnldSeaSurfaceTempKey();
        return findCheckBoxPreference( prefKey );
    }

    /**
     * Returns false only when the currents category is missing; otherwise both checkboxes end up
     * present and set, and the result is true.
     */
    private boolean updateCurrentsPrefs () {
        PreferenceCategory category = getCurrentsCategory();
        if( category == null ) {
            CLogger.warn( TAG, "updateCurrentsPrefs -- "
                              + "Unable to find the root pref category!" );
            return false;
        }

        Resources res = getResources();
        Context context = getContext();
        getSettingsActivity();

        boolean bChecked;

        // The category key is passed as the last argument when a checkbox has to be created.
        String key = category.getKey();
        String prefKey;
        String prefLabel;
        PWXCheckBoxPreference prefCB;

        // HYCOM
        prefKey = PrefKeys.dwnldCurrentsHycomKey();
        prefLabel = res.getString( R.string.dwnld_currents_hycom__label );
        try {
            // A setting that cannot be read counts as unchecked.
            bChecked = SettingsManager.getSettingAsBoolean( prefKey );
        } catch( Exception e ) {
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "updateCurrentsPrefs -- "
                                            + "problem reading key: " + prefKey, e );
            bChecked = false;
        }

        prefCB = getHycomPreference();
        // A checkbox missing from the inflated layout is created in the currents category with the
        // same key, label and value.
        if( prefCB == null ) {
            prefCB = SettingsBase.addCheckBoxPreference( context, category, prefKey, prefLabel, bChecked, key );
        }

        // Applied to found and newly created checkboxes alike, so an existing checkbox is brought
        // in line with the stored setting.
        prefCB.setChecked( bChecked );

        // Mercator
        prefKey = PrefKeys.dwnldCurrentsMercatorKey();
        prefLabel = res.getString( R.string.dwnld_currents_mercator__label );
        try {
            bChecked = SettingsManager.getSettingAsBoolean( prefKey );
        } catch( Exception e ) {
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "updateCurrentsPrefs -- "
                                            + "problem reading key: " + prefKey, e );
            bChecked = false;
        }

        prefCB = getMercatorPreference();
        if( prefCB == null ) {
            prefCB = SettingsBase.addCheckBoxPreference( context, category, prefKey, prefLabel, bChecked, key );
        }

        prefCB.setChecked( bChecked );

        return true;
    }

    /**
     * Same pattern as the currents update, for the single sea-temperature checkbox: false only
     * when its category is missing.
     */
    private boolean updateSstPrefs () {
        PreferenceCategory category = getSstCategory();
        if( category == null ) {
            CLogger.warn( TAG, "updateSSTPrefs -- "
                              + "Unable to find the root pref category!" );
            return false;
        }

        Resources res = getResources();
        Context context = getContext();
        getSettingsActivity();

        boolean bChecked;

        String prefKey = PrefKeys.dwnldSeaSurfaceTempKey();
        PWXCheckBoxPreference prefCB;
        String key = category.getKey();
        String prefLabel = res.getString( R.string.dwnld_sea_surface_temp__label );
        try {
            bChecked = SettingsManager.getSettingAsBoolean( prefKey );
        } catch( Exception e ) {
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "updateSSTPrefs -- "
                                            + "problem reading key: " + prefKey, e );
            bChecked = false;
        }

        prefCB = getSstPreference();
        if( prefCB == null ) {
            prefCB = SettingsBase.addCheckBoxPreference( context, category, prefKey, prefLabel, bChecked, key );
        }

        prefCB.setChecked( bChecked );

        return true;
    }

    @Override
    @SuppressLint( "MissingSuperCall" )
    protected void markListenerRemovalNeeded () {
        final String logPrefix =  TAG + ".addPreferenceListeners -- ";

        OceanDataOptionsSettings parentActivity = getOceanDataOptionsSettings();
        if( parentActivity == null ) {
            CLogger.logAtPriority( TAG, Log.ERROR, logPrefix + "activity was null! EXITING" );
            return;
        }

        // no listener for the checkboxes, this fragment is not dependent on content
        return;
    }

    @Override
    protected void onPreferencesRebuilt () {
        synchronized( buildLock ) {
            // Failure of either section is reported here once; the listener step is skipped on
            // failure.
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
        return "oceandataoptions_prefs";
    }

    @Override
    public String getClassname () {
        return TAG;
    }
}
