/*
 * Builds the SatFi connection settings: one category holding a connection-type list, a host text
 * field and a password field, each seeded from SettingsManager. The category is found by key or
 * created if it is missing, then emptied and refilled on each buildDynamicPrefs call. Every
 * shared-preference change goes through the base handler and then refreshPWPrefFragment. The
 * hosting SatfiFragment is reused by tag or created in createPWPrefFragment.
 */
package com.evledor.offshore.pref.gui;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.evledor.mobile.android.pref.gui.PWPreferenceFragment;
import com.evledor.mobile.android.pref.gui.SettingsCommon;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWEditTextPreference;
import com.evledor.mobile.android.pref.widget.PWListPreference;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.offshore.pref.widget.PWPasswordPreference;

/**
 * Activity to handle setting of Settings
 * 
 */
public class SatfiSettings extends SettingsCommon {
	
    public static final String TAG = SatfiSettings.class.getSimpleName();
    
    public static final String KEY_SATFI = "general_prefs";

	/**
	 * Builds the SatFi connection type, host and password prefs.
	 */
	private void buildSatfiPrefs(PreferenceScreen prefScreen) 
	{
        // Overall category
        Resources res = getResources();

        // get the generic list title
        String listTitleTxt = res.getString(R.string.general_dialog_list__title);

        // If the category is not on the screen it is created here. A null from both the lookup and
        // the creation aborts the build.
        PreferenceCategory category = findSatfiCategory(prefScreen);
        if(category == null){
            CLogger.error(TAG, "buildSatfiPrefs -- category doesn't exist.");
            String catKey = PrefKeys.satfiSettingsCategoryKey();
            
            // General prefs of the SatFi
            String label = res.getString(R.string.satfi_settings_category__label);
            category = SettingsCommon.addPreferenceCategory(this, prefScreen, catKey, label, null, null);
        }
        
        if(category == null){
        	CLogger.error(TAG, "buildSatfiPrefs -- satfi category is null. Aborting!");
        	return;
        }
        
        // connection method e.g. wifi, ethernet, aircard
        category.removeAll();
        // removeAll runs before the find calls below. Any of the three fields that lived in this
        // category is therefore gone from the screen and is re-added with fresh values on every
        // build.
        String connectionTypeKey = PrefKeys.satfiConnectiontypeKey();
        String connectionTypeLabel = null;

        PWListPreference list = findConnectionTypePreference(prefScreen);
        if (list == null) {
            connectionTypeLabel = res.getString(R.string.satfi_connectiontype__label);
            try{
                // Any exception while adding the list or setting its entries is swallowed. The
                // list may then be null, which skips setting its value, or present without
                // entries.
                list = SettingsCommon.addListPreference(this, category, connectionTypeKey, connectionTypeLabel, listTitleTxt, null);
                
                list.setEntries(OptimizerSettings.addDirtyKey("SatFi"));
                list.setEntryValues(OptimizerSettings.parseDirtyList("SatFi"));
            }
            catch(Exception ex){
                // let continue, then catch the null and do something
            }
        }
        
        if(list != null){
            // A failed read leaves the empty string, and that empty string is still set as the
            // list value.
            String connectionTypeValue = "";
            try{
                connectionTypeValue = SettingsManager.getSettingAsString(connectionTypeKey);
            }
            catch(Exception ex){
                CLogger.error(TAG, "buildSatfiPrefs -- failed to get satfi connectiontype value");
            }
            list.setValue(connectionTypeValue);
        }

        // host ( IP number )
        String hostKey = PrefKeys.satfiHostKey();
        String hostLabel = res.getString(R.string.satfi_host__label);
        // Stays null if the read fails, and the host field is then added with a null value.
        String hostValue = null;
        try{
            hostValue = SettingsManager.getSettingAsString(hostKey);
        }
        catch(Exception ex){
            CLogger.error(TAG, "buildSatfiPrefs -- failed to get satfi host (ip) value");
        }
        
        PWEditTextPreference hostPref = findHostPreference(prefScreen);
        if(hostPref == null){
            try{
                // The generic list title text is passed in the same argument position as for the
                // list above.
                SettingsCommon.addTextPreference(this, category, hostKey, hostLabel, listTitleTxt, hostValue, null);
            }
            catch(Exception ex){
                // ignored: the pref is simply not added
            }
        }

        // get the password
        String passwordKey = PrefKeys.satfiPasswordKey();
        String passwordLabel = res.getString(R.string.satfi_password__label);
        // Same pattern as the host field: read the stored value, keep null on failure, then add
        // the field only if no password preference is already on the screen.
        String passwordValue = null;
        try{
            passwordValue = SettingsManager.getSettingAsString(passwordKey);
        }
        catch(Exception ex){
            CLogger.error(TAG, "buildSatfiPrefs -- failed to get satfi password value");
        }
        
        PWPasswordPreference pwPref = findPasswordPreference(prefScreen);
        if(pwPref == null){
            try{
                SettingsCommon.addPasswordPreference(this, category, passwordKey, passwordLabel, listTitleTxt, passwordValue, null);
            }
            catch(Exception ex){
                // ignored: the pref is simply not added
            }
        }
	}
	
    /**
     * Returns the host field by key, or null if it is not on the screen. A preference of another
     * type under that key throws ClassCastException.
     */
    public static PWEditTextPreference findHostPreference(PreferenceScreen prefScreen)
    {
        PWEditTextPreference resultPref = null;
        String prefKey = PrefKeys.satfiHostKey();
        resultPref = (PWEditTextPreference) prefScreen.findPreference(prefKey);

        return resultPref;
    }

    /**
     * Returns the password field by key, or null if it is not on the screen.
     */
    public static PWPasswordPreference findPasswordPreference(PreferenceScreen prefScreen)
    {
        PWPasswordPreference resultPref = null;
        String prefKey = PrefKeys.satfiPasswordKey();
        resultPref = (PWPasswordPreference) prefScreen.findPreference(prefKey);

        return resultPref;
    }
    
    /**
     * Both branches return the lookup result, so the caller gets null when the category is absent.
     */
    private PreferenceCategory findSatfiCategory(PreferenceScreen prefScreen)
    {
        String catKey = PrefKeys.satfiSettingsCategoryKey();

        // find the settings category in it
        PreferenceCategory category = (PreferenceCategory) prefScreen.findPreference(catKey);

        if (category == null)
        {
            String msg = "Didn't find the expected Category: " + catKey + " ... exiting!";
            return category;
        }

        return category;
    }


	
	protected PWPreferenceFragment getMappingName() 
	{
		// Creates the SatfiFragment through its factory, with the "satfi_prefs" resource name in
		// its arguments.
		return SatfiFragment.findSettingsScreen();
	}
	
	
    public String isBundleRequired()
    {
        // Returns SatfiFragment.TAG, the tag createPWPrefFragment uses to find and register the
        // fragment.
        return SatfiFragment.TAG;
    }
    
	@Override
	protected void buildDynamicPrefs(PreferenceScreen prefs) 
	{
		String tag = getLogTag() + ".buildDynamicPrefsForActivity";

		String msg = tag + " ... trying to do stuff";

		PreferenceScreen prefScreen = prefs;

		// With a null screen nothing is built.
		if(prefScreen != null) 
		{
			buildSatfiPrefs(prefScreen);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.evledor.mobile.android.pref.gui.SettingsCommon#isKnownFragment(java.lang.String)
	 */
	@Override
	protected boolean isKnownFragment(String fragName)
	{
		// Only SatfiFragment, matched by its fully qualified class name, is accepted.
		return SatfiFragment.class.getName().equals(fragName);
	}
	
	
    /* (non-Javadoc)
     * @see com.evledor.mobile.android.pref.gui.SettingsCommon#createPWPrefFragment()
     */
    @Override
    protected void createPWPrefFragment()
    {
        String needTag = isBundleRequired();
        String tag = getLogTag() + " -- getPWPrefFragment: ";
        String msg = tag + "we want a fragment with tag: " + needTag;
        // An existing fragment under the tag is reused. Otherwise getMappingName builds one, and
        // the replace registers it under the same tag for later lookups.
        PWPreferenceFragment prefFragment = (PWPreferenceFragment) getFragmentManager().findFragmentByTag(needTag);
        if (prefFragment == null)
        {
            msg = tag + "creating new fragment";
            prefFragment = getMappingName();
        }
        else if (prefFragment != null)
        {
            msg = tag + "fragment already existed";
        }

        if (prefFragment != null)
        {
            getFragmentManager().beginTransaction().replace(android.R.id.content, prefFragment, needTag).commit();
        }
        else
        {
            CLogger.error(TAG, tag + "unable to create/find fragment with tag: " + needTag);
        }
    }
    

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // The base class handles the change first. refreshPWPrefFragment then runs for every key
        // that changes, since no key filtering happens here.
        super.onSharedPreferenceChanged(sharedPreferences, key);
        
        refreshPWPrefFragment();
    }
    

    @Override
    protected String getMappingKey()
    {
        // The mapping key is the localised SatFi title string, so its value follows the device
        // language.
        String listKey = getString(R.string.pref_satfi_title);
        return listKey;
    }

    /**
     * This method is responsible for all things that need to happen before we attempt to make the
     * heading list or dynamic pref screen menu.
     */
    @Override
    protected void setupPrefs()
    {
        // Marked before super.setupPrefs() runs, so the base setup already has the bundle marked
        // as not required.
        markBundleNotRequired();

        super.setupPrefs();

        setPrefMode(PrefMode.DYNAMIC);

        setEmbedded(true);
    }
    
    /**
     * @param prefScreen -
     *            the prefs used to find the list pref
     * @return - if the list pref exists return it otherwise return null
     */
    public static PWListPreference findConnectionTypePreference(PreferenceScreen prefScreen)
    {
        PWListPreference resultPref = null;
        String prefKey = PrefKeys.satfiConnectiontypeKey(); 
        // Returns the connection-type list, or null if its key is not on the screen.
        resultPref = (PWListPreference) prefScreen.findPreference(prefKey);

        return resultPref;
    }

    /**
     * RETURN: load the resource xml for this type of screen - usually
     * empty for headers or if dynamic. 
     */
    @Override
    protected int getLayoutResId()
    {
        return R.xml.satfi_headers;
    }

    @Override
    protected String getActionBarTitle()
    {
        return null;
    }

    @Override
    public boolean onIsMultiPane()
    {
        // Returning false keeps this PreferenceActivity in single-pane layout.
        return false;
    }
}
