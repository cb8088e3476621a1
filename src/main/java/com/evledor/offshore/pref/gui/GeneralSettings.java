/*
 * Builds the general settings screen at runtime by filling three categories declared in the screen
 * resource, in the order account, satellite (XGate) and version info. buildDynamicPrefs hands the
 * screen to buildPrefs, which calls one add step per category. Each step finds its category by key
 * and logs and skips if the category is absent. It then adds a username, password or version entry
 * only when no preference with that key already exists. The public static lookups are also used by
 * GeneralFragment, which attaches a change listener to the XGate credentials checkbox that this
 * screen exposes.
 */
package com.evledor.offshore.pref.gui;

import com.evledor.mobile.android.util.AppUtils;
import android.content.res.Resources;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.evledor.mobile.android.pref.gui.SettingsCommon;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;
import com.evledor.mobile.android.pref.widget.PWCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWEditTextPreference;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.offshore.ported.ServerCredentials;
import com.evledor.offshore.pref.widget.PWPasswordPreference;

/**
 * Activity that manages the hierarchy of general settings user interface components.
 * <p>Delegates to GeneralFragment to manage the General settings category/preference screen.
 * 
 * @see PreferenceScreen
 * @see GeneralFragment
 */
@SuppressWarnings("deprecation")
public class GeneralSettings extends SettingsCommon {
	/** Key for the root category of the General category/preference screen. */
	public static final String KEY_GENERAL = "general_prefs";
	/** Tag for logging. */
	public static final String TAG = "GeneralSetn";

	/**
	 * Adds the account username and password entries, prefilled from ServerCredentials, to the
	 * account category; an existing entry is kept as is, so rebuilding the screen does not
	 * duplicate them.
	 */
	private void addEvleDorAccount(PreferenceScreen prefScreen) {
		PreferenceCategory accountCategory = getEvleDorAccountCategory(prefScreen);		
		
		if (accountCategory == null) {
			CLogger.error(TAG, "addEvleDorAccount -- Unable to build root of pref screen dynamically");
			return;
		}
		
		Resources resources = getResources();
		// These lookups search the whole screen by key, not just the account category, so an entry
		// with the same key anywhere in the screen suppresses the add.
		PWEditTextPreference userNamePref = getEvleDorUsernamePreference(prefScreen);
		PWPasswordPreference passwordPref = getEvleDorPasswordPreference(prefScreen);
		
		if (userNamePref == null) {
			SettingsCommon.addTextPreference(
					this, 
					accountCategory, 
					PrefKeys.userUsernameKey(),
					resources.getString(R.string.user_username__label), 
					null, 
					ServerCredentials.getUsername(), 
					null);
		}
		
		if (passwordPref == null) {
			SettingsCommon.addPasswordPreference(
					this, 
					accountCategory, 
					PrefKeys.userPasswordKey(),
					resources.getString(R.string.user_password__label), 
					null, 
					ServerCredentials.getPassword(), 
					null);
		}
	}

	/**
	 * Add the version code and version name for display/rendering.
	 * <p>These two values display the current app version/build data.
	 * 
	 * @param prefScreen that will track these values.
	 */
	private void addVersionInfo(PreferenceScreen prefScreen) {
		PreferenceCategory generalCategory = getGeneralInfoCategory(prefScreen);
		
		if (generalCategory == null) {
			CLogger.error(TAG, "addVersionInfo -- " + "Unable to build the prefs dynamically");
			return;
		}
		
		Resources res = this.getResources();
		Preference pref = null;
		String key = null;
						
		// Version name and version code are handled separately, so if only one of them already
		// exists, only the other is added.
		if (getVersionNamePreference(prefScreen) == null) {
			key = PrefKeys.devAppversionnameKey();
			
			String title = res.getString(R.string.dev_appversionname__label);
			// The label and value are joined into the single string passed to addPlainPreference.
			// For example, a label "Name" and a value "X" give "Name   X" followed by a
			// non-breaking space.
			String summary = AppUtils.getVersionNameFromManifest() + "\u00a0"; // append a non-breaking space
			pref = SettingsCommon.addPlainPreference(this, generalCategory, key, title + "   " + summary, null);

			pref.setSelectable(true);
			pref.setEnabled(true);
		}

		if (getVersionCodePreference(prefScreen) == null) {
			key = PrefKeys.devAppversioncodeKey();
			
			String title = res.getString(R.string.dev_appversioncode__label);
			String summary = AppUtils.getVersionCodeAsString() + "\u00a0"; // append a non-breaking space
			pref = SettingsCommon.addPlainPreference(this, generalCategory, key, title + "   " + summary, null);
			
			pref.setSelectable(true);
			pref.setEnabled(true);
		}
	}

	/**
	 * Build dynamically the settings screen.
	 * 
	 * @param prefScreen to create dynamically.
	 */
	private void buildPrefs(PreferenceScreen prefScreen) {
		// Any exception from a step is logged here instead of leaving the method, but it also
		// skips the steps after it; a failure in addEvleDorAccount means no satellite or version
		// entries are added.
		try {
			addEvleDorAccount(prefScreen);
			addSatelliteEmail(prefScreen);
			addVersionInfo(prefScreen);
		} catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "buildPrefs -- problem building pref screen", e);
		}
	}

	/** Returns the Preference for the app build code preference. */
	public static Preference getVersionCodePreference(PreferenceScreen prefScreen) {
		return prefScreen.findPreference(PrefKeys.devAppversioncodeKey());
	}
	
	/** Returns the Preference for the app name preference. */
	public static Preference getVersionNamePreference(PreferenceScreen prefScreen) {
		return prefScreen.findPreference(PrefKeys.devAppversionnameKey());
	}

	/**
	 * Get the general information category.
	 * 
	 * @param prefScreen to search within.
	 * @return the general category if found else null.
	 */
	private PreferenceCategory getGeneralInfoCategory(PreferenceScreen prefScreen) {
		// A null screen is logged and yields null, which makes addVersionInfo log and return. A
		// non-null screen whose key maps to a non-category preference throws ClassCastException at
		// the cast below.
		if (prefScreen == null) {
			CLogger.error(TAG, "getPref_General_Info_Category -- prefScreen is null!");
			return null;
		}
		
		String key = PrefKeys.generalInfoCategoryKey();
		PreferenceCategory category = (PreferenceCategory)prefScreen.findPreference(key);

		return category;
	}

	/** Returns the EvleDor account preference category for General pref screen. */
	private PreferenceCategory getEvleDorAccountCategory(PreferenceScreen prefScreen) {
		if (prefScreen == null) {
			CLogger.error(TAG, "getPref_EvleDor_Account_Category -- prefScreen is null!");
			return null;
		}
		
		String key = PrefKeys.evledorAccountCategoryKey();
		PreferenceCategory category = (PreferenceCategory)prefScreen.findPreference(key);

		return category;
	}
	
	/** Return the EvleDor password preference within general category. */
	private static PWPasswordPreference getEvleDorPasswordPreference(PreferenceScreen prefScreen) {
		PWPasswordPreference passwordPref = null;
		
		// Unlike the username lookup, a null screen or a preference of the wrong type under this
		// key is caught and logged here. The method then returns null, so the caller goes on to
		// add a new password entry.
		try {
			String key = PrefKeys.userPasswordKey();  
			passwordPref = (PWPasswordPreference)prefScreen.findPreference(key);
		} catch (Exception e) {
			CLogger.errorWithThrowable(TAG, "problem in getPref_Evledor_Password", e);
		}
		return passwordPref;
	}
	
	/** Return the EvleDor username preference within the general category. */
	private static PWEditTextPreference getEvleDorUsernamePreference(PreferenceScreen prefScreen) {
		PWEditTextPreference username = null;
		
		String key = PrefKeys.userUsernameKey();
		// No guard here: a null screen or a non-PWEditTextPreference under the key throws, and
		// buildPrefs catches it.
		username = (PWEditTextPreference)prefScreen.findPreference(key);
		
		return username;
	}
	
	/** Get the satellite account preference category from the pref screen. */
	private PreferenceCategory getXGateAccountCategory(PreferenceScreen prefScreen) {
		if (prefScreen == null) {
			CLogger.error(TAG, "getPref_XGate_Account_Category -- prefScreen is null!");
			return null;
		}
		
		String key = PrefKeys.xgateAccountCategoryKey();
		PreferenceCategory category = (PreferenceCategory)prefScreen.findPreference(key);

		return category;
	}
	
	/** Return the Preference containing the XGate (satellite) credentials override. */
	public static PWCheckBoxPreference getUseXGateCredentialsPreference(PreferenceScreen prefScreen) {
		// GeneralFragment calls this with the fragment's screen and only registers its listener
		// when the result is non-null.
		PWCheckBoxPreference useEvleDorCredentialsPref = (PWCheckBoxPreference)prefScreen.findPreference(PrefKeys.xgateCredentialsPresentKey());
		return useEvleDorCredentialsPref;
	}
	
	/** Return the XGate password preference. */
	private static PWPasswordPreference getXGatePasswordPreference (PreferenceScreen prefScreen) {
		String key = PrefKeys.xgatePasswordKey();      
		PWPasswordPreference passwordPref = (PWPasswordPreference)prefScreen.findPreference(key);
		
		return passwordPref;
	}

	@Override
	protected void buildDynamicPrefs(PreferenceScreen prefScreen) {
		// build the preferences dynamically
		buildPrefs(prefScreen);
	}
	
	@Override
	protected boolean isKnownFragment(String fragName) {
		// Only GeneralFragment, matched by its fully qualified class name, is accepted as a
		// fragment of this activity.
		return GeneralFragment.class.getName().equals(fragName);
	}

	@Override
	protected String getMappingKey() {
		return getString(R.string.pref_general_title);
	}
	
	/**
	 * Marks the bundle as not required before the base setup runs, then switches to dynamic mode.
	 * buildDynamicPrefs is the hook for that mode, and the child pane change list is cleared last.
	 */
	@Override
	protected void setupPrefs() {
		markBundleNotRequired();
		
		super.setupPrefs();
		
		setPrefMode(PrefMode.DYNAMIC);
		
		clearChildPaneChangeList();
	}
	
	/**
	 * Fills the XGate account category with a username and password entry, prefilled from the
	 * XGate values in ServerCredentials.
	 */
	private void addSatelliteEmail(PreferenceScreen prefScreen) {
		PreferenceCategory satelliteCategory = getXGateAccountCategory(prefScreen);
		
		if (satelliteCategory == null) {
			CLogger.error(TAG, "addSatelliteEmail -- Unable to build root of pref screen dynamically");
			return;
		}
		
		// Every child is removed first, unlike the account step. The lookups below then find
		// nothing in this category, and the two entries are recreated from current credentials
		// each time the screen is rebuilt. An exception is any entry with the same keys elsewhere
		// in the screen.
		satelliteCategory.removeAll();
					
		Resources resources = getResources();
		PWEditTextPreference satelliteEmailPref = getSatelliteEmailPreference(prefScreen);
		PWPasswordPreference passwordPref = getXGatePasswordPreference(prefScreen);
		
		// The username entry uses the same label resource as the account username, but a separate
		// key.
		if (satelliteEmailPref == null) {
			SettingsCommon.addTextPreference(
					this, 
					satelliteCategory, 
					PrefKeys.xgateUsernameKey(),
					resources.getString(R.string.user_username__label), 
					null, 
					ServerCredentials.getXGateUsername(), 
					null);
		}
		
		if (passwordPref == null) {
			SettingsCommon.addPasswordPreference(
					this, 
					satelliteCategory, 
					PrefKeys.xgatePasswordKey(),
					resources.getString(R.string.user_password__label), 
					null, 
					ServerCredentials.getXGatePassword(), 
					null);
		}
		
		String key = PrefKeys.xgateServersettingsCategoryKey();
		
		try {
			OffshoreSettingsManager.getSettingSafely(key);
		} catch (Exception e) {
			CLogger.errorWithThrowable(TAG, "addSatelliteEmail - problem getting key: " + key, e);
		}
	}
	
	/** Return the Preference for the satellite email address. */
	private static PWEditTextPreference getSatelliteEmailPreference(PreferenceScreen prefScreen) {
		PWEditTextPreference satelliteEmailPref = (PWEditTextPreference)prefScreen.findPreference(PrefKeys.xgateUsernameKey());
		return satelliteEmailPref;
	}
	
	@Override
	protected int getLayoutResId() {
		return R.xml.general_headers;
	}
		
	@Override
	protected String getActionBarTitle() {
		return null;
	}
}
