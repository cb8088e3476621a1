/*
 * Settings screen for ocean-data currents downloads, hosting one preference fragment in dynamic,
 * embedded mode. createPWPrefFragment reuses the fragment registered under the OceanDataFragment
 * tag, or creates one through getMappingName, and places it in the activity's content view.
 * buildDynamicPrefs fills the currents category with check boxes whose starting states are read
 * from SettingsManager. Every preference change is passed to the superclass and saved, and a
 * change to one particular key also calls refreshPWPrefFragment.
 */
package com.evledor.offshore.pref.gui;

import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.evledor.mobile.android.pref.gui.PWPreferenceFragment;
import com.evledor.mobile.android.pref.gui.SettingsCommon;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.offshore.ported.BaseDownloader;

public class OceanDataSettings extends SettingsCommon
{
   /**
    * Used as the CLogger tag for the error messages in this class.
    */
   public static final String TAG = "OceanDataSetn";
   
   /**
    * Holds the same string as OffshoreSettings.KEY_OFFSHORE.
    */
   public static final String KEY_OCEANDATA = "download_prefs";

    /**
     * createPWPrefFragment uses this tag both to look up an existing fragment and to tag the one
     * it installs, so the lookup finds whatever the previous call installed.
     */
    public String isBundleRequired()
    {
        return OceanDataFragment.TAG;
    }

    /**
     * Only the fully qualified class name of OceanDataFragment is accepted; a null or any other
     * name gives false.
     */
    @Override
    protected boolean isKnownFragment(String name)
    {
        return OceanDataFragment.class.getName().equals(name);
    }

    /**
     * Called only when no fragment with the tag exists; each call builds a fresh OceanDataFragment
     * with its own arguments.
     */
    protected PWPreferenceFragment getMappingName()
    {
        return OceanDataFragment.findSettingsScreen();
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
        // The FragmentManager can still hold a fragment under this tag, for example after the
        // activity is recreated, so that one is reused instead of adding a second copy.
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
            // replace on android.R.id.content swaps out any fragment already shown in the content
            // view, and the tag lets the next lookup find this one.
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
        return(getString(R.string.pref_oceandata_title));
    }

    @Override
    protected int getLayoutResId()
    {
        return(R.xml.oceandata_headers);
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
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        // The decision is taken from the incoming key before the superclass handles it; a null key
        // gives false, and only an exact, case-sensitive match of the literal sets it.
        boolean refreshNeeded = (key != null && key.equals("Download_CurrentsEnabledHyCom")); 
                
        super.onSharedPreferenceChanged(prefs, key);
        
        // Changes are saved after the superclass has handled them, for every key, not only the one
        // that forces a refresh.
        saveChangedPrefs();

        if (refreshNeeded)
        {
            refreshPWPrefFragment();
        }
    }

    @Override
    protected void buildDynamicPrefs(PreferenceScreen prefScreen)
    {
        String logStr = getLogTag() + ".buildDynamicPrefsForActivity ... trying to do stuff";
        
        // A null screen leaves the preferences unchanged.
        if (prefScreen != null)
        {
            buildCurrentPrefs(prefScreen);
        }
    }

    /**
     * Finds or creates the currents category, empties it and adds two check boxes whose initial
     * states come from SettingsManager.
     */
    private void buildCurrentPrefs(PreferenceScreen prefScreen)
    {
        Resources res = getResources();
        String catNoWxTitle = res.getString(R.string.general_dialog_list__title);
        PreferenceCategory currCat = findCategory(prefScreen);
        // When the category is missing from the screen, it is created under the currents category
        // key with its label.
        if (currCat == null)
        {
            CLogger.error(TAG, "buildCurrentPrefs -- category doesn't exist.");
            String key = PrefKeys.dwnldGribOceandataCurrentsCategoryKey();
            String title = res.getString(R.string.dwnld_grib_oceandata_currents_category__label);
            currCat = addPreferenceCategory(this, prefScreen, key, title, null, null);
        }
        // addPreferenceCategory can return null, in which case nothing is added.
        if (currCat == null)
        {
            CLogger.error(TAG, "buildCurrentPrefs -- currents category is null. Aborting!");
            return;
        }
        // Clearing the category first means each rebuild starts empty, so repeated builds do not
        // stack duplicate check boxes.
        currCat.removeAll();

        // the TideTech value is read but no preference is added for it
        String key = PrefKeys.dwnldCurrentsTidetechKey();
        String title = res.getString(R.string.dwnld_currents_tidetech__label);
        try
        {
            boolean isTideTech = SettingsManager.getSettingAsBoolean(key);
        }
        catch (Exception e)
        {
            CLogger.error(TAG, "buildCurrentPrefs -- failed to get tidetech value");
        }
    
        key = PrefKeys.dwnldCurrentsHycomKey();
        title = res.getString(R.string.dwnld_currents_hycom__label);
        // Defaults to false, so if the read throws the box is shown unchecked.
        boolean isHyCom = false;
        try
        {
            isHyCom = SettingsManager.getSettingAsBoolean(key);
        }
        catch (Exception e)
        {
            CLogger.error(TAG, "buildCurrentPrefs -- failed to get hycom value");
        }
        // The check box uses the same key that was read, so it shows and writes that same setting.
        addCheckBoxPreference(this, currCat, key, title, isHyCom, null);
        
        key = PrefKeys.dwnldCurrentsMercatorKey();
        title = res.getString(R.string.dwnld_currents_mercator__label);
        boolean isMercator = false;
        try
        {
            isMercator = SettingsManager.getSettingAsBoolean(key);
        }
        catch (Exception e)
        {
            CLogger.error(TAG, "buildCurrentPrefs -- failed to get mercator value");
        }
        addCheckBoxPreference(this, currCat, key, title, isMercator, null);
    }
    
    /**
     * Returns the category stored under the currents category key, or null when the screen has
     * none; the cast requires that any preference under this key is a PreferenceCategory.
     */
    private PreferenceCategory findCategory(PreferenceScreen modScreen)
    {
        String key = PrefKeys.dwnldGribOceandataCurrentsCategoryKey();
        PreferenceCategory currCat = ((PreferenceCategory) modScreen.findPreference(key));
        if (currCat == null)
        {
            String logStr = "Didn't find the expected Category: " + key + " ... exiting!";
        }
        return(currCat);
    }
}

// EOF
