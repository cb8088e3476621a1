/*
 * Activity side of the units settings: it accepts only UnitsFragment, switches itself to the
 * DYNAMIC pref mode after base setup, and rebuilds the units screen when asked. A rebuild reads
 * the offline flag once, disables the six unit list preferences when offline, adds an app-version
 * line to the units category if it is not there yet, and then shows an offline alert. The static
 * finders look preferences up by their PrefKeys keys and return null when a key is absent, which
 * the disabling and version code both tolerate.
 */
package com.evledor.mobile.android.pref.gui;

import com.evledor.util.AlerterCallback;
import com.evledor.util.Alerter;
import com.evledor.mobile.android.util.AppUtils;
import android.content.res.Resources;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWListPreference;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;

/**
 * Preference activity for the unit settings.
 * 
 *
 */
@SuppressWarnings("deprecation")
// multi-pane preference activity
public class UnitsSettings extends SettingsCommon
{
    public static final String TAG = "UnitsSetn"; // max 23 chars

    /**
     * Same string as the screen key returned by UnitsFragment.
     */
    public static final String KEY_UNITS = "units_prefs";

    
    @Override
    protected int getLayoutResId()
    {
        return R.xml.units_headers;
    }

    
    @Override
    protected String getActionBarTitle()
    {
        return null;
    }


    /**
     * Matches against the fully qualified class name, so a simple name such as "UnitsFragment" or
     * a null argument yields false.
     */
    @Override
    protected boolean isKnownFragment(final String receivedFragmentName)
    {
        boolean match = false;
        String fragmentClassName = null;

        fragmentClassName = UnitsFragment.class.getName();
        if (fragmentClassName.equals(receivedFragmentName))
            match = true;

        return match;
    }


    @Override
    protected String getMappingKey()
    {
        return getString(R.string.pref_units_title);
    }


    /**
     * The bundle is marked not required before base setup runs, and DYNAMIC mode is set only once
     * base setup has returned.
     */
    @Override
    protected void setupPrefs()
    {
        markBundleNotRequired();
        super.setupPrefs();

        setPrefMode(SettingsCommon.PrefMode.DYNAMIC);
    }


    /**
     * Reached from the fragment's rebuildPrefs, which runs on every resume, so the offline alert
     * reappears each time the screen resumes while offline.
     */
    @Override
    protected void buildDynamicPrefs(final PreferenceScreen screen)
    {
        boolean isOffline = SettingsManager.isOffline();
        // The offline flag is passed as the argument; setUnitPrefsEnabled disables the unit
        // preferences when it is true.
        setUnitPrefsEnabled(screen, isOffline);

        buildFixedPrefs(screen);

        if (isOffline) 
            showOfflineDialog();
    }
    
    /**
     * Cancelable, and its callback does nothing, so dismissing it has no further effect.
     */
    private void showOfflineDialog()
    {
        String title = "Offline";
        String msg = "Unit settings cannot be changed while offline.";
        boolean cancelable = true;
        
        // show the dialog
        Alerter.show(this, title, msg, cancelable, new AlerterCallback()
        {
            @Override
            public void onAction()
            {
            }
        });
    }
    
    /**
     * Accepts null because the finders return null for a missing key; clearing both enabled and
     * selectable keeps the item from reacting to taps.
     */
    private void disablePreference(PWListPreference pref)
    {
        if (pref != null)
        {
            pref.setEnabled(false);
            pref.setSelectable(false);
        }
    }
    

    public static Preference findAppVersionPref(PreferenceScreen screen)
    {
        Preference theVersionPref;
        theVersionPref = screen.findPreference(PrefKeys.devAppversionnameKey());
        return theVersionPref;
    }


    /**
     * Runs on each rebuild, so the version preference is added only when findAppVersionPref finds
     * none, avoiding a duplicate. With label "Version" and manifest version "1.2" the title
     * becomes "Version   1.2" followed by a non-breaking space. Without the units category nothing
     * is added.
     */
    private void buildFixedPrefs(PreferenceScreen screen)
    {
        PreferenceCategory prefCategory = findUnitsCategory(screen);
        if (prefCategory == null)
        {
            String err = "buildFixedPrefs -- " + "Unable to build the fixed prefs dynamically";
            CLogger.error(TAG, err);
            return;
        }

        String msg = "buildFixedPrefs -- " + "starting...";

        Resources res = getResources();
        Preference theAppVersionPref = findAppVersionPref(screen);
        if (theAppVersionPref == null)
        {
            String key = PrefKeys.devAppversionnameKey();
            String title = res.getString(R.string.units_appversionnote__label);
            String versionStr = AppUtils.getVersionNameFromManifest();
            String version = versionStr + "\u00A0"; // non-breaking space
            title += "   " + version;
            SettingsCommon.addPlainPreference(this, prefCategory, key, title, null);
        }
        else
        {
            msg = "buildFixedPrefs -- " + "app version preference already existed";
        }

        msg = "buildFixedPrefs -- " + "complete";
    }
    

    /**
     * The cast throws ClassCastException if the key names a preference that is not a category; a
     * missing key returns null for the caller to handle.
     */
    private PreferenceCategory findUnitsCategory(PreferenceScreen screen)
    {
        String prefKey = PrefKeys.unitsCategoryKey();
        PreferenceCategory prefCategory = (PreferenceCategory) screen.findPreference(prefKey);
        if (prefCategory == null)
        {
            String err = "Didn't find the expected Category: " + prefKey + " ... exiting!";
        }

        return prefCategory;
    }


    /**
     * Each of these finders casts to PWListPreference, so a key bound to another preference type
     * throws ClassCastException, while an absent key returns null.
     */
    public static PWListPreference findUnitPref1(PreferenceScreen screen)
    {
        PWListPreference unitPref = (PWListPreference) screen.findPreference(PrefKeys.unitsPref1Key());
        return unitPref;
    }

    public static PWListPreference findUnitPref2(PreferenceScreen screen)
    {
        PWListPreference unitPref = (PWListPreference) screen.findPreference(PrefKeys.unitsPref2Key());
        return unitPref;
    }
    
    public static PWListPreference findUnitPref3(PreferenceScreen screen)
    {
        PWListPreference unitPref = (PWListPreference) screen.findPreference(PrefKeys.unitsPref3Key());
        return unitPref;
    }
    
    public static PWListPreference findUnitPref4(PreferenceScreen screen)
    {
        PWListPreference unitPref = (PWListPreference) screen.findPreference(PrefKeys.unitsPref4Key());
        return unitPref;
    }

    public static PWListPreference findUnitPref5(PreferenceScreen screen)
    {
        PWListPreference unitPref = (PWListPreference) screen.findPreference(PrefKeys.unitsPref5Key());
        return unitPref;
    }

    public static PWListPreference findUnitPref6(PreferenceScreen screen)
    {
        PWListPreference unitPref = (PWListPreference) screen.findPreference(PrefKeys.unitsPref6Key());
        return unitPref;
    }
    
    // Disables all unit preferences when 'enabled' is true
    private void setUnitPrefsEnabled(PreferenceScreen screen, boolean enabled)
    {
        // When online this returns at once and nothing here re-enables preferences disabled during
        // an earlier offline rebuild.
        if (!enabled)
            return;
        
        // Order does not matter; each preference is handled independently and missing ones are
        // skipped.
        disablePreference(findUnitPref6(screen));
        disablePreference(findUnitPref5(screen));
        disablePreference(findUnitPref2(screen));
        disablePreference(findUnitPref1(screen));
        disablePreference(findUnitPref4(screen));
        disablePreference(findUnitPref3(screen));
    }
}
