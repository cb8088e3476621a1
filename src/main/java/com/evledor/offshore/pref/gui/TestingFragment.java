package com.evledor.offshore.pref.gui;

import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWXDatePreference;
import com.evledor.mobile.android.pref.widget.PWXEditNumberPreference;
import com.evledor.mobile.android.pref.widget.PWXEditTextPreference;
import com.evledor.mobile.android.pref.widget.PWXListPreference;
import com.evledor.mobile.android.pref.widget.PWXTimePreference;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.offshore.R;
import com.evledor.offshore.eventbus.SettingUpdate;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;
import com.evledor.offshore.pref.widget.PWXPasswordPreference;

import java.util.Locale;

/**
 * TestingFragment is a fragment which displays the testing preferences, some of which are added at runtime.
 *
 */
public class TestingFragment extends PWPreferenceFragmentBase 
{
	/**
	 * This is also used as the source tag on posted setting updates and as the log tag in
	 * FarewellRunnable.
	 */
	public static final String TAG = "TestingFragment";
	
	// for rebuild operations
	private static final Object lock = new Object();
	
	/**
	 * Returns null when the category key is not present in this screen.
	 */
	private PreferenceCategory findDynamicCategory() 
	{
		String key = PrefKeys.dynamicCategoryKey();
		PreferenceCategory category = (PreferenceCategory)getPreference(key);
		
		return category;
	}
	
	private PreferenceCategory findStaticCategory() 
	{
		String key = PrefKeys.routingPolarspeedadjustmentCategoryKey();
		PreferenceCategory category = (PreferenceCategory)getPreference(key);
		
		return category;
	}
	
	private PWXEditNumberPreference findPrimaryNumberPreference() 
	{
		return findEditNumberPreference(PrefKeys.routingPolarscalingupwindKey()); 
	}
	
	private TestingSettings getTestingSettings()
	{
		TestingSettings activity = null;
		
		try {
			// If the hosting activity is not a TestingSettings, the cast fails, the error is
			// logged, and null is returned, so callers must check for null.
			activity = (TestingSettings)getSettingsActivity();
		} catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getTestingSettings -- " + "problem: ", e);
		}
		
		return activity;
	}
	
	//----------------------------------------------------------------------------------------------------------------
	//	Helper methods
	//----------------------------------------------------------------------------------------------------------------

	final void postSettingUpdate(String key, Object newValue) 
	{
		
		// basic method for posting changes to preferences from a fragment
		//
		String newValueStr = (newValue == null) ? "-null-" : newValue.toString();
		// The value is sent as text, and null becomes the marker "-null-". The event is tagged
		// with this fragment's TAG as its source.
		SettingUpdate u = new SettingUpdate(TestingFragment.TAG, key, newValueStr);
		
		BusHelper.post(u);
		
	} // postSettingUpdate
	
	//----------------------------------------------------------------------------------------------------------------
	//	Methods that retrieve preferences by key
	//----------------------------------------------------------------------------------------------------------------
	
    /**
     * Find checkbox preference, which is expected to be in the DYNAMIC category.
     * 
     * @return Checkbox reference for preference; may be null.
     */
    private PWXCheckBoxPreference findDynamicCheckboxPreference()
    {
    	android.content.res.Resources res = this.getResources();
        // A null Resources yields null, the same result as a preference that is not found.
        if (res == null) return null;
        
    	String key = res.getString(R.string.test_dynamic_checkbox__key);
    	return findCheckBoxPreference(key);
    }
    
    /**
     * Find date preference, which is expected to be in the DYNAMIC category.
     * 
     * @return Date reference for preference; may be null.
     */
    private PWXDatePreference findDynamicDatePreference()
    {
    	android.content.res.Resources res = this.getResources();
        if (res == null) return null;
        
    	String key = res.getString(R.string.test_dynamic_date__key);
    	return findDatePreference(key);
    }

    /**
     * Find edit-number preference, which is expected to be in the DYNAMIC category.
     * 
     * @param key name of the string resource holding the preference key
     * @return Text/number edit reference for preference; may be null.
     */
    private PWXEditNumberPreference findDynamicNumberPreference(String key)
    {
    	PWXEditNumberPreference pref = null;
    	
    	android.content.res.Resources res = this.getResources();
        if (res == null) return null;     
        
        // The argument is turned from a resource name into the actual preference key before the
        // lookup.
        key = StringUtils.getStringResourceByName(key, getContext());
    	pref = findEditNumberPreference(key);
    	
    	return pref;
    }
    
    /**
     * Find text edit preference, which is expected to be in the DYNAMIC category.
     * 
     * @return Text edit reference for preference; may be null.
     */
    private PWXEditTextPreference findDynamicEditTextPreference()
    {
    	android.content.res.Resources res = this.getResources();
        if (res == null) return null;     
        
    	String key = res.getString(R.string.test_dynamic_edittext__key);
    	return findEditTextPreference(key);
    }
    
    /**
     * Find List preference, which is expected to be in the DYNAMIC category.
     * 
     * @return List reference for preference; may be null.
     */
    private PWXListPreference findDynamicListPreference()
    {
    	android.content.res.Resources res = this.getResources();
        if (res == null) return null;
        
    	String key = res.getString(R.string.test_dynamic_list__key);
    	// The cast throws if this key maps to a preference of another type.
    	return (PWXListPreference)getPreference(key);
    }
    
    /**
     * Find password preference, which is expected to be in the DYNAMIC category.
     * 
     * @return Text edit reference for preference; may be null.
     */
    private PWXPasswordPreference findDynamicPasswordPreference()
    {
    	android.content.res.Resources res = this.getResources();
        if (res == null) return null;     
        
    	String key = res.getString(R.string.test_dynamic_password__key);
    	return findPasswordPreference(key);
    }
    
    /**
     * Find time preference, which is expected to be in the DYNAMIC category.
     * 
     * @return Time reference for preference; may be null.
     */
    private PWXTimePreference findDynamicTimePreference()
    {
    	android.content.res.Resources res = this.getResources();
        if (res == null) return null;     
        
    	String key = res.getString(R.string.test_dynamic_time__key);
    	return findTimePreference(key);
    }
    
    //----------------------------------------------------------------------------------------------------------------
	//	Methods for changing preferences by adding/removing them in line
	//----------------------------------------------------------------------------------------------------------------

    private boolean updateStaticPreferences() 
    {
		int countRemovedPrefs = 0;
	    String addKey = null;

	    TestingSettings it = getTestingSettings();
		if (it == null) {
			CLogger.logAtPriority(TAG, Log.ERROR, "updateStaticPreferences -- " + "parent activity is null! EXITING");
			return false;
		}
		
		Resources res = getResources();
		if (res == null) {
			CLogger.logAtPriority(TAG, Log.ERROR, "updateStaticPreferences -- " + "resources are null! EXITING");
			return false;
		}
		
		// the category is expected to be there, but just in case not, check for it
		//
		PreferenceCategory dym = findStaticCategory();
		// If the static category is missing, the method exits early and reports false without
		// touching any value.
		if (dym == null) {
			CLogger.logAtPriority(TAG, Log.ERROR, "updateStaticPreferences -- " + "Unable to find the dynamic pref category! EXITING");
			return false;
		}
		
		OffshoreSettingsManager smgr = OffshoreSettingsManager.getInstance();

		try {			
	    	    addKey = PrefKeys.dynamicCategoryKey();				
	    		Preference pref = null;
	    		
	    		pref = findPrimaryNumberPreference();
				if (pref != null) {
					((PWXEditNumberPreference)pref).restoreValue();
					countRemovedPrefs++;
				}
		} catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "updateStaticPreferences -- " + "problem: ", e);
		} finally {
			// This logs a failure both when the primary number preference was not found and when
			// restoring its value threw.
			if (countRemovedPrefs == 0) {
				CLogger.logAtPriority(TAG, Log.ERROR, "updateStaticPreferences -- " + "failed!");
			}
    	}
		
		// The result is true only if the primary number preference was found and restored without
		// an exception.
		return (countRemovedPrefs > 0);
    } // updateStaticPreferences
    
    /*
     * Add some dynamic preferences (without removal)
     * 
     */
	private boolean addDynamicPreferences() 
	{
		boolean added = false;
	    String addKey = null;

	    TestingSettings it = getTestingSettings();
		if (it == null) {
			CLogger.logAtPriority(TAG, Log.ERROR, "addDynamicPreferences -- " + "parent activity is null! EXITING");
			return false;
		}
		
		Resources res = getResources();
		if (res == null) {
			CLogger.logAtPriority(TAG, Log.ERROR, "addDynamicPreferences -- " + "resources are null! EXITING");
			return false;
		}
		
		// the category is expected to be there, but just in case not, check for it
		//
		PreferenceGroup dym = findDynamicCategory();
		// If the dynamic category is missing, nothing is removed or added and the method reports
		// false.
		if (dym == null) {
			CLogger.logAtPriority(TAG, Log.ERROR, "addDynamicPreferences -- " + "Unable to find the dynamic pref category! EXITING");
			return false;
		}
		
		OffshoreSettingsManager smgr = OffshoreSettingsManager.getInstance();

		try {			
			// The category is emptied before anything is added. A preference that existed only in
			// this category is therefore created again below, not reused with its old state.
			dym.removeAll(); // rebuild the category from scratch
			
    	    addKey = PrefKeys.dynamicCategoryKey();				
    		Preference pref = null;
    		
    		// checkbox
    		//
    		String label = res.getString(R.string.test_dynamic_checkbox__label);
    		String key = res.getString(R.string.test_dynamic_checkbox__key);
    		boolean value = false;
    		try { value = SettingsManager.getSettingAsBoolean(key); } 
    		catch (Exception e) { CLogger.infoWithTag(TAG, "addDynamicPreferences -- " + "problem reading key: " + key); }
    		
			pref = findDynamicCheckboxPreference();
			if (pref == null) {
				pref = SettingsBase.addCheckBoxPreference(it, dym, key, label, value, addKey); 
			}
			
			// date
			//
			label = res.getString(R.string.test_dynamic_date__label);
    		key = res.getString(R.string.test_dynamic_date__key);
    		String dialogMessage = res.getString(R.string.test_dynamic_date_dialog__message);
    		// Day is capped at 28 so the date is valid in every month. For example, month 3 and
    		// day 7 format as 2020-03-07. A new random value is drawn on each rebuild, and it is
    		// used only when the preference has to be created.
    		int limit = 28;
    		int day = AppUtils.randomInt(1, limit);
    		limit = 12;
    		int month = AppUtils.randomInt(1, limit);
    		String strValue = null;
    		try { strValue = String.format(Locale.US, "2020-%02d-%02d", month, day); } 
    		catch (Exception e) { 	CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "addDynamicPreferences -- " + "problem: ", e); }
    		
			pref = findDynamicDatePreference();
			if (pref == null) {
				pref = SettingsBase.addDatePreference(it, dym, key, label, dialogMessage, strValue, addKey); 
			}
			
			// time
			//
			label = res.getString(R.string.test_dynamic_time__label);
    		key = res.getString(R.string.test_dynamic_time__key);
    		dialogMessage = res.getString(R.string.test_dynamic_time_dialog__message);
    		// -100 is used when the stored long cannot be read.
    		long lvalue = -100;
    		try { lvalue = SettingsManager.getSettingAsLong(key); } 
    		catch (Exception e) { CLogger.infoWithTag(TAG, "addDynamicPreferences -- " + "problem reading key: " + key); }
    		
			pref = findDynamicTimePreference();
			if (pref == null) {
				pref = SettingsBase.addTimePreference(it, dym, key, label, dialogMessage, lvalue, addKey); 
			}
			
			// edit text
			//
			label = res.getString(R.string.test_dynamic_edittext__label);
    		key = res.getString(R.string.test_dynamic_edittext__key);
    		strValue = null;
    		try { strValue = SettingsManager.getSettingAsString(key); } 
    		catch (Exception e) { CLogger.infoWithTag(TAG, "addDynamicPreferences -- " + "problem reading key: " + key); }
    		
			pref = findDynamicEditTextPreference();
			if (pref == null) {
				pref = SettingsBase.addTextPreference(it, dym, key, label, null, strValue, addKey); 
			}
			
			// edit number (integer)
			//
			label = res.getString(R.string.test_dynamic_editnumber1__label);
    		key = res.getString(R.string.test_dynamic_editnumber1__key);
    		strValue = null;
    		try { strValue = SettingsManager.getSettingAsString(key); } 
    		catch (Exception e) { CLogger.infoWithTag(TAG, "addDynamicPreferences -- " + "problem reading key: " + key); }
    		
    		// Here the argument is the name of a string resource, not the key itself. It is
    		// resolved to the key inside findDynamicNumberPreference.
    		PWXEditNumberPreference spref = findDynamicNumberPreference("test_dynamic_editnumber1__key");
			if (spref == null) {
				spref = SettingsBase.addNumericPreference(it, dym, key, label, null, strValue, addKey); 
			} 
			// The value is restored whether the preference was found or just added, so a reused
			// preference also shows the stored number.
			spref.restoreValue();
			
			// edit number (decimal)
			//
			label = res.getString(R.string.test_dynamic_editnumber2__label);
    		key = res.getString(R.string.test_dynamic_editnumber2__key);
    		// The fallback is "0" and not null, because the decimal check below calls contains()
    		// on this value.
    		strValue = "0";
    		try { strValue = SettingsManager.getSettingAsString(key); } 
    		catch (Exception e) { CLogger.infoWithTag(TAG, "addDynamicPreferences -- " + "problem reading key: " + key); }
    		// This ensures the stored text has a decimal point before the type is set to DECIMAL,
    		// so "5" becomes "5.0". A null read throws here, and the outer catch leaves added
    		// false.
    		if (strValue.contains(".") == false) strValue = strValue + ".0";
    		
    		spref = findDynamicNumberPreference("test_dynamic_editnumber2__key");
			if (spref == null) {
				spref = SettingsBase.addNumericPreference(it, dym, key, label, null, strValue, addKey); 
			} 
			spref.setNumberType(PWXEditNumberPreference.NumberType.DECIMAL);
			spref.restoreValue();
			
			// list of values
			//
			key = res.getString(R.string.test_dynamic_list__key);
			label = res.getString(R.string.test_dynamic_list__label);
			dialogMessage = res.getString(R.string.general_dialog_list__title);
			
			PWXListPreference lpref = findDynamicListPreference();
			if (lpref == null) {
				lpref = SettingsBase.addListPreference(it, dym, key, label, dialogMessage, addKey);
			}
			
			// A failure to set entries is swallowed. The rebuild still counts as successful, and
			// the list keeps whatever entries it already had.
			try {
				lpref.setEntries(R.array.dwnld_offshore_timestep__labels);
				lpref.setEntryValues(R.array.dwnld_offshore_timestep__values);
				lpref.setInitialValue(null);
			} catch (Exception e) {
				// entries/labels could not be set; the list is kept as it is
			}
			
			// password 
			//
			label = res.getString(R.string.test_dynamic_password__label);
    		key = res.getString(R.string.test_dynamic_password__key);
    		strValue = null;
    		try { strValue = SettingsManager.getSettingAsString(key); } 
    		catch (Exception e) { CLogger.infoWithTag(TAG, "addDynamicPreferences -- " + "problem reading key: " + key); }
    		
			pref = findDynamicPasswordPreference();
			if (pref == null) {
				pref = SettingsBase.addPasswordPreference(it, dym, key, label, null, strValue, addKey); 
			}
			
			// back button on bottom
			//
	        key = res.getString(R.string.test_dynamic_button__key);
			String title = res.getString(R.string.test_dynamic_button__label);
			String summary = res.getString(R.string.test_dynamic_button__summary);
			
			Preference btn = findBackButtonPreference();
			if (btn == null) {
				btn = SettingsBase.addButtonPreference(it, dym, key, title, summary, addKey, R.layout.download_button_preference);
			}
			
			// This is set only after every preference has been found or added. Any exception above
			// leaves it false, and onPreferencesRebuilt then skips attaching listeners.
			added = true;
    		
		} catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "addDynamicPreferences -- " + "problem: ", e);
		} finally {
			if (!added) {
				CLogger.logAtPriority(TAG, Log.ERROR, "addDynamicPreferences -- " + "failed!");
			}
    	}
		
		return added;
	} // addDynamicPreferences
	
	/**
	 * The back button is looked up with getPreference, unlike the other dynamic preferences.
	 */
	private Preference findBackButtonPreference( ) {
		Preference btn = null;
    	Resources res = this.getResources();
		if ( res == null) return null;
		btn = (Preference)getPreference(res.getString(R.string.test_dynamic_button__key));
        return btn;
	}

	@Override
	protected void markListenerRemovalNeeded() {
		final String logPrefix = TAG + ".addPreferenceListeners -- ";
		
		// The base class is told first that listeners will need removal. The early returns below
		// then leave listenersAdded false, so removePreferenceListeners skips the per-preference
		// clearing.
		super.markListenerRemovalNeeded();

		TestingSettings it = getTestingSettings();
		if (it == null) {
			CLogger.logAtPriority(TAG, Log.ERROR, logPrefix + "activity was null! EXITING");
			return;
		}

		// ensure there is a GUI thread to run this listener
		//
		final Handler handler = getHandler(); 
		// Every queued callback below uses this handler, so without one no listeners are attached
		// at all.
		if (handler == null) {    	
			CLogger.logAtPriority(TAG, Log.ERROR, logPrefix + "handler was null!");
			return;
		}

		OffshoreSettingsManager mgr = OffshoreSettingsManager.getInstance();
		
		CLogger.logAtPriority(TAG, Log.INFO, logPrefix + " -- Adding listeners; note a prefs 'newValue' may be rejected (particularly dates/times etc)");
		
		// checkbox
		//
		Preference pref = findDynamicCheckboxPreference();

		if (pref != null) { 
			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference p, Object newValue) 
				{			
					// postSettingUpdate() is not called here; instead the preferences are rebuilt
					//
				    Handler hand = handler;
				    // The rebuild is queued on the handler instead of run here, so the category
				    // holding this checkbox is not emptied and rebuilt while its own change
				    // callback is still running. It runs after this method has returned true.
				    hand.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								rebuildPreferences();
							} catch (Exception e) {
								CLogger.errorWithThrowable(TAG, logPrefix + "Problem with rebuild", e);
							}
						}
					},  0);

					// return true to accept the change in the preference
					return true;
				}
			});
		} else {
			CLogger.warn(TAG, logPrefix + "Failed to find dynamic checkbox!");
		}

	    // date
	    //
		pref = findDynamicDatePreference();

		if (pref != null) { 
			// Date changes are accepted without posting a setting update.
			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference p, Object newValue) 
				{			
					// return true to accept the change in the preference
					return true;
				}
			});
		} else {
			CLogger.warn(TAG, logPrefix + "Failed to find dynamic date!");
		}	

		// time
		//
		pref = findDynamicTimePreference();

		if (pref != null) { 
			final String key = pref.getKey(); // this is used in the postSettingUpdate, so needs to be final

			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference p, Object newValue) 
				{			
					postSettingUpdate(key, newValue);
					
					// return true to accept the change in the preference
					return true;
				}
			});
		} else {
			CLogger.warn(TAG, logPrefix + "Failed to find dynamic time!");
		}
		

	    // edit text
	    //
		pref = findDynamicEditTextPreference();

		if (pref != null) { 
			final String key = pref.getKey(); // this is used in the postSettingUpdate, so needs to be final
			
			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference p, Object newValue) 
				{			
					postSettingUpdate(key, newValue);
					
					// return true to accept the change in the preference
					return true;
				}
			});
		} else {
			CLogger.warn(TAG, logPrefix + "Failed to find dynamic edit-text!");
		}	

	    // edit number
	    //
		PWXEditNumberPreference epref = findDynamicNumberPreference("test_dynamic_editnumber1__key");

		if (epref != null) { 
			final String key = epref.getKey(); // this is used in the postSettingUpdate, so needs to be final
			
			epref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference p, Object newValue) 
				{			
					postSettingUpdate(key, newValue);
					
					// return true to accept the change in the preference
					return true;
				}
			});
		} else {
			CLogger.warn(TAG, logPrefix + "Failed to find dynamic edit-number-1 !");
		}	
		
		// second number edit
	    //
		epref = findDynamicNumberPreference("test_dynamic_editnumber2__key");

		if (epref != null) { 
			final String key = epref.getKey(); // this is used in the postSettingUpdate, so needs to be final
			
			epref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference p, Object newValue) 
				{			
					postSettingUpdate(key, newValue);
					
					// return true to accept the change in the preference
					return true;
				}
			});
		} else {
			CLogger.warn(TAG, logPrefix + "Failed to find dynamic edit-number-2 !");
		}

		
		// list 
		//
		PWXListPreference lpref = findDynamicListPreference();

		if (lpref != null) { 
			final String key = lpref.getKey(); // this is used in the postSettingUpdate, so needs to be final

			lpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference p, Object newValue) 
				{			
					postSettingUpdate(key, newValue);
					
					// return true to accept the change in the preference
					return true;
				}
			});
		} else {
			CLogger.warn(TAG, logPrefix + "Failed to find dynamic list !");
		}	
		
		// password
		//
		PWXPasswordPreference ppref = findDynamicPasswordPreference();

		if (ppref != null) { 
			final String key = ppref.getKey(); // this is used in the postSettingUpdate, so needs to be final

			ppref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference p, Object newValue) 
				{			
					postSettingUpdate(key, newValue);
					
					// return true to accept the change in the preference
					return true;
				}
			});
		} else {
			CLogger.warn(TAG, logPrefix + "Failed to find dynamic password !");
		}	

		//		
		// ensure back button is handled
		//
		addBackButtonListener(handler);
		
		// This is set only when both the activity and the handler were available. It is what lets
		// removePreferenceListeners clear these listeners later.
		listenersAdded = true;
	}
	
    @Override
    protected void onPreferencesRebuilt() {

    	// The lock is static, so rebuilds are serialized across every instance of this fragment,
    	// not just this one. The order matters: static values first, then the dynamic category is
    	// rebuilt, and listeners are attached only after that succeeds, because they look up the
    	// preferences it creates.
    	synchronized (lock) {
    		
    		// first, change any static preference values if needed
    		//
    		updateStaticPreferences();

    		// add dynamic prefs as desired (rebuild from scratch)
    		//	        	
    		boolean listenerAdds = addDynamicPreferences();
    		// Listeners are attached only when every dynamic preference was added. After a partial
    		// rebuild, listenersAdded stays as it was and no listeners are attached.
    		if (listenerAdds) {
    			markListenerRemovalNeeded();
    	    } else {
    	    	CLogger.logAtPriority(TAG, Log.ERROR, "buildDynamicPrefsForFragment -- " + "problem adding prefs (no listeners added either)");
    	    }


    	}


    }

    private boolean listenersAdded = false;

    @Override
	protected String getPreferenceXmlName() 
	{ 
		return "testing_prefs"; 
	}

	@Override
	public String getClassname() 
	{
		return TAG;
	}
	
	@Override
	protected void removePreferenceListeners() 
	{
		String logPrefix = TAG + ".removePreferenceListeners -- ";
		
		try {
			// Listeners are cleared individually only if they were attached. A null preference is
			// passed to clearPreferenceListener as is.
			if (listenersAdded) {
				Preference pref = null;

				pref = findDynamicCheckboxPreference();
				clearPreferenceListener(pref);
				
				pref = findDynamicDatePreference();
				clearPreferenceListener(pref);
				
				pref = findDynamicTimePreference();
				clearPreferenceListener(pref);
				
				pref = findDynamicEditTextPreference();
				clearPreferenceListener(pref);
				
				pref = findDynamicNumberPreference("test_dynamic_editnumber1__key");
				clearPreferenceListener(pref);
				
				pref = findDynamicNumberPreference("test_dynamic_editnumber2__key");
				clearPreferenceListener(pref);
				
				pref = findDynamicListPreference();
				clearPreferenceListener(pref);
				
				pref = findDynamicPasswordPreference();
				clearPreferenceListener(pref);
				
				Preference btn = findBackButtonPreference();
				if (btn != null) {
					btn.setOnPreferenceClickListener(null);
				}
			}
			
		} catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "problem removing listeners: ", e);
		} finally {
			
			// This runs in finally, so the removal flag is cleared and the base class cleans up
			// even if clearing one of the listeners above throws.
			clearListenerRemovalNeeded();
			super.removePreferenceListeners(); 
			
		}
	}

	public void addBackButtonListener(Handler handler) {
    	// With no handler the click could not be queued, so no listener is attached.
    	if (handler == null) return;
    	Preference btn = null;
		
		String logPrefix = TAG + ".onPreferenceClick ";
		
		btn = findBackButtonPreference();

		if (btn != null) { 
			final String key = btn.getKey(); // this is used in the postSettingUpdate, so needs to be final

			// The listener holds this fragment, the key and the handler, and uses them when the
			// button is clicked.
			btn.setOnPreferenceClickListener(new ClickListener(this, logPrefix, key, handler));
		} else {
			CLogger.warn(TAG, getClassname() + " Failed to find back Button!");
		}

    }



}
