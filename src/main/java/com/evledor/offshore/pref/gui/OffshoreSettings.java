/*
 * Settings screen for offshore weather-forecast downloads, hosting OffshoreFragment in dynamic,
 * embedded mode. createPWPrefFragment reuses the fragment registered under the OffshoreFragment
 * tag, or creates one, and places it in the activity's content view. buildDynamicPrefs adds a
 * forecast category holding four list preferences (model, timestep, length, resolution) and eight
 * check boxes whose starting states come from SettingsManager. The category is filled only when it
 * is first created, so later builds leave an existing category as it is.
 */
package com.evledor.offshore.pref.gui;

import android.app.FragmentManager;
import android.content.res.Resources;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.evledor.mobile.android.pref.gui.PWPreferenceFragment;
import com.evledor.mobile.android.pref.gui.SettingsCommon;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWListPreference;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.offshore.ported.BaseDownloader;

public class OffshoreSettings extends SettingsCommon
{

    /**
     * Used as the CLogger tag for the error messages in this class.
     */
    public static final String TAG = "OffshoreSetn";
    

    /**
     * Holds the same string as OceanDataSettings.KEY_OCEANDATA.
     */
    public static final String KEY_OFFSHORE = "download_prefs";

    /**
     * The same tag is used to look up an existing fragment and to tag the installed one, keeping
     * the two in step.
     */
    public String isBundleRequired()
    {
        return OffshoreFragment.TAG;
    }

    /**
     * Only the fully qualified name of OffshoreFragment is accepted; a null or any other name
     * gives false.
     */
    @Override
    protected boolean isKnownFragment(String name)
    {
        return OffshoreFragment.class.getName().equals(name);
    }

    /**
     * Called only when no fragment with the tag exists; each call builds a new OffshoreFragment
     * with its arguments.
     */
    protected PWPreferenceFragment getMappingName()
    {
        return OffshoreFragment.findSettingsScreen();
    }

    @Override
    public boolean onIsMultiPane()
    {
        return(false);
    }

    @Override
    protected void createPWPrefFragment()
    {
        String tag = isBundleRequired();
        String tagLog = getLogTag()  + " -- getPWPrefFragment: we want a fragment with tag: " + tag;
        
        FragmentManager fm = getFragmentManager();
        // A fragment kept by the FragmentManager under this tag, for example after the activity is
        // recreated, is reused instead of adding a second copy.
        PWPreferenceFragment fragment = (PWPreferenceFragment) fm.findFragmentByTag(tag);
        if (fragment == null)
        {
            tagLog = getLogTag() + " -- getPWPrefFragment: creating new fragment";
            fragment = getMappingName();
        }
        else if (fragment != null)
        {
            tagLog = getLogTag() + " -- getPWPrefFragment: fragment already existed";
        }
        // The fragment is null here only if getMappingName returned null.
        if (fragment != null)
        {
            // replace on android.R.id.content swaps out any fragment already shown there, and the
            // tag lets the next lookup find it.
            fm.beginTransaction().replace(android.R.id.content, fragment, tag).commit();
        }
        else
        {
            CLogger.error(TAG,  getLogTag() + " -- getPWPrefFragment: unable to create/find fragment with tag: " + tag);
        }
        return;
    }

    @Override
    protected void setupPrefs()
    {
        // markBundleNotRequired runs before the superclass setup, and the dynamic mode and
        // embedding are set after it returns.
        markBundleNotRequired();
        super.setupPrefs();
        setPrefMode(PrefMode.DYNAMIC);
        setEmbedded(true);
        
        return;
    }

    @Override
    protected String getMappingKey()
    {
        // The key is the localized title string, so its value follows the device language.
        return(getString(R.string.pref_offshore_title));
    }

    @Override
    protected int getLayoutResId()
    {
        return(R.xml.offshore_headers);
    }

    @Override
    protected String getActionBarTitle()
    {
        return(null); 
    }

    
    @Override
    protected void onResume()
    {
        // Rebuilds are allowed before the superclass resume runs, so anything super.onResume
        // starts already sees them allowed.
        BaseDownloader.setRebuildAllowed(true);
        super.onResume();
        
        String logStr = getLogTag() + ".onResume -- done.";
    }
    
    @Override
    protected void buildDynamicPrefs(PreferenceScreen prefScreen)
    {
        String logStr = getLogTag() + ".buildDynamicPrefsForActivity ... trying to do stuff";
        
        // A null screen leaves the preferences unchanged.
        if (prefScreen != null)
        {
            buildPlaceholderPrefs(prefScreen);
            
            // Passing true means the category is created and filled only when missing; an existing
            // one is left untouched.
            buildWeatherForecastPrefs(prefScreen, true);
        }
    }
    
    private void buildPlaceholderPrefs(PreferenceScreen prefScreen)
    {
    }

    /**
     * Four cases: missing and createIfMissing true builds and fills the category; missing and
     * false returns; present and false removes it from the screen; present and true does nothing.
     */
    private void buildWeatherForecastPrefs(PreferenceScreen prefScreen, boolean createIfMissing)
    {
        Resources res = getResources();
    
        PreferenceGroup fcastCat = findWeatherCategory(prefScreen);
        if (fcastCat == null)
        {
            if (!createIfMissing)
                return;
            String key = PrefKeys.dwnldGribOffshoreWeatherfcastCategoryKey(); 
            String title = res.getString(R.string.dwnld_grib_offshore_weatherfcast_category__label);
            // The new category is keyed with the same key findWeatherCategory searches for, so the
            // next build finds it and skips rebuilding.
            PreferenceCategory newCat = addPreferenceCategory(this, prefScreen, key, title, null, null);
            if (newCat == null)
            {
                CLogger.error(TAG, "buildWeatherFcastPrefs -- weather forecast category is null. Aborting!");
                return;
            }

            // Used as the dialog title for each of the four list preferences.
            String catNoWxTitle = res.getString(R.string.general_dialog_list__title);
            
            // Model choice
            key = PrefKeys.dwnldOffshoreModelKey();
            title = res.getString(R.string.dwnld_fcst_model__label);
            // A null result ends the build, so every preference after it in this sequence is left
            // out.
            PWListPreference modelPref = addListPreference(this, newCat, key, title, catNoWxTitle, null); // Model
            if (modelPref == null)
                return;
            // Labels and values come from matching arrays, paired by position; updateSummary then
            // shows the current choice, and a failure here is ignored so building goes on with the
            // next preference.
            try
            {
                modelPref.setEntries(R.array.dwnld_offshore_model__labels);
                modelPref.setEntryValues(R.array.dwnld_offshore_model__values);
                modelPref.updateSummary(true, null);
            }
            catch (Exception e)
            {
            }

            // timestep
            key = PrefKeys.dwnldOffshoreTimestepKey();
            title = res.getString(R.string.dwnld_offshore_timestep__label);
            // Same pattern as the model list: a null result stops the build, otherwise its arrays
            // are attached.
            PWListPreference lambdaPref = addListPreference(this, newCat, key, title, catNoWxTitle, null);
            if (lambdaPref == null)
                return;
            try
            {
                lambdaPref.setEntries(R.array.dwnld_offshore_timestep__labels);
                lambdaPref.setEntryValues(R.array.dwnld_offshore_timestep__values);
                lambdaPref.updateSummary(true, null);
            }
            catch (Exception e)
            {
            }

            // length
            key = PrefKeys.dwnldOffshoreLengthKey();
            title = res.getString(R.string.dwnld_offshore_length__label);
            // A null result here stops the build before resolution and all check boxes.
            PWListPreference lengthPref = addListPreference(this, newCat, key, title, catNoWxTitle, null);
            if (lengthPref == null)
                return;
            try
            {
                lengthPref.setEntries(R.array.dwnld_offshore_length__labels);
                lengthPref.setEntryValues(R.array.dwnld_offshore_length__values);
                lengthPref.updateSummary(true, null);
            }
            catch (Exception e)
            {
            }

            // resolution
            key = PrefKeys.dwnldOffshoreResln();
            title = res.getString(R.string.dwnld_offshore_resln__label);
            // The last list preference; a null result stops the build before any check box is
            // added.
            PWListPreference resolnPref = addListPreference(this, newCat, key, title, catNoWxTitle, null);
            if (resolnPref == null)
                return;
            try
            {
                resolnPref.setEntries(R.array.dwnld_offshore_resln__labels);
                resolnPref.setEntryValues(R.array.dwnld_offshore_resln__values);
                resolnPref.updateSummary(true, null);
            }
            catch (Exception e)
            {
            }

            // Each check box below starts from the stored value under its own key and defaults to
            // unchecked when the read throws, so one failed read does not stop the others.
            key = PrefKeys.dwnldOffshoreWindKey();
            title = res.getString(R.string.dwnld_offshore_wind__label);
            boolean isChecked = false;
            try
            {
                isChecked = SettingsManager.getSettingAsBoolean(key);
            }
            catch (Exception e)
            {
                CLogger.error(TAG, "buildWeatherFcastPrefs -- failed to get wind value");
            }
            // Unlike the list preferences, the result of addCheckBoxPreference is not checked, so
            // later boxes are still added.
            addCheckBoxPreference(this, newCat, key, title, isChecked, null); // Wind

            key = PrefKeys.dwnldOffshorePressKey();
            title = res.getString(R.string.dwnld_offshore_press__label);
            isChecked = false;
            try
            {
                isChecked = SettingsManager.getSettingAsBoolean(key);
            }
            catch (Exception e)
            {
                CLogger.error(TAG, "buildWeatherFcastPrefs -- failed to get press value");
            }
            addCheckBoxPreference(this, newCat, key, title, isChecked, null); // Press

            key = PrefKeys.dwnldOffshoreRainKey();
            title = res.getString(R.string.dwnld_offshore_rain__label);
            isChecked = false;
            try
            {
                isChecked = SettingsManager.getSettingAsBoolean(key);
            }
            catch (Exception e)
            {
                CLogger.error(TAG, "buildWeatherFcastPrefs -- failed to get rain value");
            }
            addCheckBoxPreference(this, newCat, key, title, isChecked, null);  // Rain

            key = PrefKeys.dwnldOffshoreSwellKey();
            title = res.getString(R.string.dwnld_offshore_swell__label);
            isChecked = false;
            try
            {
                isChecked = SettingsManager.getSettingAsBoolean(key);
            }
            catch (Exception e)
            {
                CLogger.error(TAG, "buildWeatherFcastPrefs -- failed to get swell value");
            }
            addCheckBoxPreference(this, newCat, key, title, isChecked, null); // Swell

            key = PrefKeys.dwnldOffshoreGustKey();
            title = res.getString(R.string.dwnld_offshore_gust__label);
            isChecked = false;
            try
            {
                isChecked = SettingsManager.getSettingAsBoolean(key);
            }
            catch (Exception e)
            {
                CLogger.error(TAG, "buildWeatherFcastPrefs -- failed to get gust value");
            }
            addCheckBoxPreference(this, newCat, key, title, isChecked, null); // Gust

            key = PrefKeys.dwnldOffshoreCapeKey();
            title = res.getString(R.string.dwnld_offshore_cape__label);
            isChecked = false;
            try
            {
                isChecked = SettingsManager.getSettingAsBoolean(key);
            }
            catch (Exception e)
            {
                CLogger.error(TAG, "buildWeatherFcastPrefs -- failed to get cape value");
            }
            addCheckBoxPreference(this, newCat, key, title, isChecked, null); // Cape

            key = PrefKeys.dwnldOffshoreTempKey();
            title = res.getString(R.string.dwnld_offshore_temp__label);
            isChecked = false;
            try
            {
                isChecked = SettingsManager.getSettingAsBoolean(key);
            }
            catch (Exception e)
            {
                CLogger.error(TAG, "buildWeatherFcastPrefs -- failed to get temp value");
            }
            addCheckBoxPreference(this, newCat, key, title, isChecked, null); // Temp

            key = PrefKeys.dwnldOffshoreCloudKey();
            title = res.getString(R.string.dwnld_offshore_cloud__label);
            isChecked = false;
            try
            {
                isChecked = SettingsManager.getSettingAsBoolean(key);
            }
            catch (Exception e)
            {
                CLogger.error(TAG, "buildWeatherFcastPrefs -- failed to get cloud value");
            }
            addCheckBoxPreference(this, newCat, key, title, isChecked, null); // Cloud
        }
        else if (!createIfMissing)
        {
            // eliminate
            fcastCat.removeAll();
            // The category is emptied and then taken off the screen, so a later build with
            // createIfMissing true recreates it from scratch.
            prefScreen.removePreference(fcastCat);
        }
    }
    
    /**
     * Returns the category stored under the forecast category key, or null when the screen has
     * none; the cast requires that any preference under this key is a PreferenceCategory.
     */
    private PreferenceCategory findWeatherCategory(PreferenceScreen modScreen)
    {
        String key = PrefKeys.dwnldGribOffshoreWeatherfcastCategoryKey();
        PreferenceCategory weatherCat = ((PreferenceCategory) modScreen.findPreference(key));
        if (weatherCat == null) 
        {
            String logStr = "Didn't find the expected Category: " + key + " ... exiting!";
        }
        return(weatherCat);
    }
}

// EOF
