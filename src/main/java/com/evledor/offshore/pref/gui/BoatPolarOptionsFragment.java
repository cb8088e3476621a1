/*
 * A preference screen for boat polar options that is rebuilt in code rather than taken whole from
 * XML. onPreferencesRebuilt holds a static lock and calls addDynamicPreferences, which needs the
 * boat-type category to exist and then runs buildBody. buildBody clears the screen, adds the
 * boat-type list, adds one body chosen by the stored boat type (predefined, power, sail or
 * advanced), and then adds the speed-adjustment, tack/gybe penalty and wave-polar categories,
 * stopping at the first step that fails. Listeners are attached only after a successful build. A
 * boat-type change is saved and triggers a full rebuild, while a wave-polar toggle is saved and
 * reruns only the wave-polar section.
 */
package com.evledor.offshore.pref.gui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.evledor.mobile.android.pref.mgr.BoatPolarList;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWXEditNumberPreference;
import com.evledor.mobile.android.pref.widget.PWXListPreference;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.JsonUtils;
import com.evledor.offshore.R;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Preferences screen for the boat polar options.
 */
public class BoatPolarOptionsFragment extends PWPreferenceFragmentBase {

	/**
	 * Used as the log tag and also returned by getClassname.
	 */
	public static final String TAG = "BoatPolarOptionsFragment";

	/**
	 * Static, so every instance of this fragment shares one lock and only one rebuild body runs at
	 * a time across all of them.
	 */
	private static final Object sLock = new Object();
	/**
	 * Set to true at the end of markListenerRemovalNeeded and back to false once all three
	 * listeners have been cleared.
	 */
	private boolean listenersAttached;

	public BoatPolarOptionsFragment() {
		super();
	}

	/******************************************************************
	 * Builds the dynamic prefs and, only if that succeeded, adds their listeners.
	 ******************************************************************/
	@Override
	protected void onPreferencesRebuilt() {
		final String logPrefix = "buildDynamicPrefsForFragment -- ";

		// The lock covers both the build and the listener attachment, so one rebuild's removeAll
		// calls and additions cannot interleave with another's.
		synchronized (sLock) {
			// Listeners are attached only on success, because the attaching code looks up the list
			// and checkbox prefs that the build creates.
			if (addDynamicPreferences()) {
				markListenerRemovalNeeded();
			}else {
				CLogger.logAtPriority(TAG, Log.ERROR, logPrefix + "problem adding prefs (no listeners added either)");
			}
		}
	}

	/**
	 * @return true if the preferences were added; errors are written to the log.
	 */
	private boolean addDynamicPreferences() {
		final String logPrefix = "addDynamicPreferences -- ";
		// Starts false so that every early exit reports failure to onPreferencesRebuilt.
		boolean ok = false;

		// check to see if prefs exist - return false if we can't find 'em
		if( getFirstCategory() == null ){
			CLogger.logAtPriority(TAG, Log.ERROR, logPrefix + "Unable to find the first pref category!");
			return ok;
		}

		// Exceptions are caught here as well as inside buildBody, so the caller only ever sees a
		// boolean.
		try {
			ok = buildBody();
		}catch( Exception e ){
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "problem: ", e);
			return false;
		}

		if( !ok ){
			CLogger.logAtPriority(TAG, Log.ERROR, logPrefix + "problem adding preferences");
		}
		return ok;
	}

	/***********************************************************************************
	 * Builds the boat-type pref, the prefs for the selected boat type and the
	 * polar speed adjustment, penalty and wave-polar prefs.
	 ***********************************************************************************/
	private boolean buildBody() {
		final String logPrefix = "buildBody -- ";
		boolean built = false;

		try {
			// This step must run first because addBoatTypePref empties the entire preference
			// screen, which would wipe out anything added before it.
			built = addBoatTypePref();
			if( !built ){
				return built;
			}

			// check what boat type is selected and add corresponding prefs:
			PWXListPreference boatTypeLP = getBoatTypePref();
			// The stored setting under the list's key is read, not the list's displayed value.
			// When the setting is "none", the list was built without a selected value.
			if( boatTypeLP != null ){
				String key = boatTypeLP.getKey();
				String value = null;
				try{
					// If this read throws, value stays null and falls through to the warning
					// branch.
					value = SettingsManager.getSettingAsString(key);
				}catch( Exception e ){
					CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "problem reading key: " + key, e);
				}
				// If value is "none", empty or null, no branch matches and built keeps the true
				// returned by addBoatTypePref. The shared categories below are still added, so the
				// screen shows the boat-type list plus the common sections.
				if( "predefined".equals(value) ){
					built = addPredefinedBoatPolarPref();
				}else if( "power".equals(value) ){
					built = addPowerPrefs();
				}else if( "sail".equals(value) ){
					built = addSailPrefs();
				}else if( "advanced".equals(value) ){
					built = addAdvancedPrefs();
				}else{ // 'none'
					CLogger.warn(TAG, logPrefix + "unable to figure out what body to build!");
				}
			}
			// A false result from any body builder stops the build before the shared categories
			// are added.
			if( !built ){
				return built;
			}
			// The three shared sections run in a fixed order: speed adjustment, then penalties,
			// then wave polars. Each one runs only if the one before it succeeded.
			built = addPolarSpeedAdjustmentPrefs();
			if( built ){
				built = addPenaltyPrefs();
			}
			if( built ){
				built = addWavePolarPrefs();
			}
		}catch( Exception e ){
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "problem: ", e);
			built = false;
		}
		return built;
	}

	/**
	 * The advanced body is placed in this category, which addAdvancedPrefs creates under the same
	 * key when it is missing.
	 */
	private PreferenceCategory getDevCategory() {
		return findCategory(PrefKeys.routingAdvancedCategoryKey());
	}

	/**
	 * @param categoryKey key of the category to look up
	 * @return the {@link PreferenceCategory} if the category with the specified key was found else null.
	 */
	private PreferenceCategory findCategory(String categoryKey) {
		final String logPrefix = "getPref_Dev_Category -- ";

		// A null key returns null with a warning. Every caller treats null as "not present" and
		// either creates the category or aborts.
		if( categoryKey == null ){
			CLogger.warn(TAG, logPrefix + "categoryKey is null!");
			return null;
		}

		PreferenceCategory pc;
		// The cast throws a ClassCastException if the key names a preference that is not a
		// category. Callers inside buildBody have that exception caught.
		pc = (PreferenceCategory) findPreference(categoryKey);
		return pc;
	}

	/**
	 * The boat-type category gates addDynamicPreferences and every body builder except
	 * addBoatTypePref. It also holds the predefined-polar list.
	 */
	private PreferenceCategory getFirstCategory() {
		return findCategory(PrefKeys.childpaneBoattypeCategoryKey());
	}

	private PreferenceCategory getPolarSpeedAdjustmentCategory() {
		return findCategory(PrefKeys.routingPolarspeedadjustmentCategoryKey());
	}

	private PreferenceCategory getPower1Category() {
		return findCategory(PrefKeys.routingPower1CategoryKey());
	}

	private PreferenceCategory getPower2Category() {
		return findCategory(PrefKeys.routingPower2CategoryKey());
	}

	private PreferenceCategory getSailCategory() {
		return findCategory(PrefKeys.routingSailCategoryKey());
	}

    /**
     * addPenaltyPrefs creates the category under this same key, so the lookup and the creation
     * must keep using one key.
     */
    private PreferenceCategory getPenaltiesCategory() {
		return findCategory(PrefKeys.routingTackgybepenaltiesCategoryKey());
	}

    /**
     * The wave-polar category is looked up under dwnldRouteMotoringCategoryKey. addWavePolarPrefs
     * creates it under that key, so a later lookup finds it and it is not created twice.
     */
    private PreferenceCategory getWavePolarCategory() {
		return findCategory(PrefKeys.dwnldRouteMotoringCategoryKey());
	}

    /**
     * Returns the checkbox whose change listener reruns addWavePolarPrefs.
     */
    private PWXCheckBoxPreference getWavePolarEnabledPref() {
    	return findCheckBoxPreference(PrefKeys.routingEnablewavepolarKey());
    }

    /**
     * This note is the scroll target after the wave-polar checkbox changes. The result is null
     * when the note has never been added.
     */
    private Preference getPolarWebsiteNotePref() {
    	return findPreferenceIfKeyed(PrefKeys.routingWavepolarnoteKey());
    }

    /**
     * Returns the host activity as BoatPolarOptionsSettings, or null after logging if it cannot be
     * obtained or cast. markListenerRemovalNeeded attaches no listeners when this is null.
     */
    private BoatPolarOptionsSettings getPreferencesSettings() {
		final String logPrefix = "getPreferencesSettings -- ";

		BoatPolarOptionsSettings settings = null;
		try{
			// A ClassCastException is thrown here when the fragment sits in a different activity
			// type. It is caught below, and null is returned.
			settings = (BoatPolarOptionsSettings) getSettingsActivity();
		}catch( Exception e ){
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "problem: ", e);
		}
		return settings;
	}

    /**
     * Sets the advanced prefs (a note about the website)
     */
    private boolean addAdvancedPrefs() {
    	final String logPrefix = "addAdvancedPref -- ";

    	// Like the other body builders, this one refuses to run unless the boat-type category
    	// exists.
    	if( getFirstCategory() == null ) {	//check to see if prefs exist - return if we can't find 'em
			CLogger.warn(TAG, logPrefix + "Unable to build the advanced prefs dynamically");
			return false;
		}

    	Resources res = getResources();
    	Context c = getContext();
    	getPreferencesSettings();

    	/********************
    	 * Advanced Category
    	 ********************/
        PreferenceGroup category = getDevCategory();
        if( category == null ) {
        	String key = PrefKeys.routingAdvancedCategoryKey();
        	String title = res.getString(R.string.routing_advanced_category__label);
        	String summary =  res.getString(R.string.routing_advanced_category__summary);
            category = SettingsBase.addPreferenceCategory(c, getPreferenceScreen(), key, title, summary, null);
        }
        // Emptying the category first stops repeated rebuilds from stacking copies of the note.
        // The note has no key, so it could not be found and reused.
        category.removeAll();

        /*****************
    	 * Note (Advanced)
    	 *****************/
        String title = res.getString(R.string.routing_advancedwebsitenote__label);
        // A null key makes this a display-only note that cannot be looked up later.
        SettingsBase.addNotePreference(c, category, null, title, null);

    	return true;
    }

    private boolean addBoatTypePref() {

        final String key = PrefKeys.routingBoatpolartypeKey();
    	// The whole screen is the parent, and every category in this fragment hangs off it.
    	PreferenceGroup parent = getPreferenceScreen();

        // Clearing the entire screen makes each rebuild start empty. All later builders then reuse
        // or recreate their categories under this empty root.
        parent.removeAll();

      	final String logPrefix = "addBoatTypePref -- ";

    	Resources res = getResources();
    	Context c = getContext();
    	getPreferencesSettings();

        /*****************
         * get or create the boattype Category
         *****************/
        final String categoryKey = PrefKeys.childpaneBoattypeCategoryKey();
        // If the lookup finds nothing, the boat-type category is created and attached to the
        // now-empty screen.
        PreferenceGroup boatTypeC = getFirstCategory();
        if( boatTypeC == null ) {
        	String title = res.getString(R.string.childpane_boattype_category__label);
        	String summary =  res.getString(R.string.childpane_boattype_category__summary);
            boatTypeC = SettingsBase.addPreferenceCategory(c, parent, categoryKey, title, summary, null);
        }
        // Emptying the category removes any stale predefined-polar list, which
        // addPredefinedBoatPolarPref adds back only when the predefined type is chosen.
        boatTypeC.removeAll();

		/*********************************
		 * setup things for the boatPolarTypePref
		 *********************************/
        String label = res.getString(R.string.routing_boatpolartype__label);
        String dialogMsg = res.getString(R.string.general_dialog_list__title);
        // "none" is the value buildBody treats as "no body to build".
        String defaultValue = "none";

        // find the list-preference if there is one...
        PWXListPreference lp = getBoatTypePref();

		//try to look up the setting...
		String currentSetting = null;
		// If reading the setting fails, the error is logged without the exception and the empty
		// check below applies the default.
		try{
			currentSetting = SettingsManager.getSettingAsString(key);
		}catch( Exception e ){
			CLogger.logAtPriority(TAG, Log.ERROR, logPrefix + "problem reading key: " + key);
		}
		// Both null and "" map to "none". For example, a setting that was never stored becomes
		// "none".
		if( TextUtils.isEmpty(currentSetting) ){
			currentSetting = defaultValue;
		}

		// hideList is true only for "none". In that case no value is pushed into the list, so
		// nothing shows as selected. For "sail", hideList is false and setValue("sail") runs.
		final boolean hideList = defaultValue.equals(currentSetting);
		// Entries, entry values and the current value are set only when the list is newly created.
		// A list found by the lookup is left as it is.
		if( lp == null ) {
			lp = SettingsBase.addListPreference(c, boatTypeC, key, label, dialogMsg, null);
			lp.setEntries( R.array.routing_boattype__labels );
			lp.setEntryValues( R.array.routing_boattype__values );
			if( !hideList ){ //auto display setting
				lp.setValue( currentSetting );
			}
		}

      	// This is reached as null only if addListPreference returned null.
      	if( lp == null ) {
            return false;
        }

      	return true;
    }

    /**
     * Sets tack and gybe penalty prefs
     */
    private boolean addPenaltyPrefs() {
    	final String logPrefix = "addPenaltyPrefs -- ";

    	Resources res = getResources();
    	Context c = getContext();
    	// Here the settings activity is passed to addNumericPreference, where the power and sail
    	// builders pass getContext().
    	BoatPolarOptionsSettings settings = getPreferencesSettings();

    	/*****************************
    	 * setup the penalties Category
    	 *****************************/
    	final String penalties_category_key = PrefKeys.routingTackgybepenaltiesCategoryKey();

    	// The penalties category is reused if present and created on the screen otherwise. It is
    	// then emptied before its two fields are added.
    	PreferenceCategory penalties_category = getPenaltiesCategory();
        if( penalties_category == null)  {
        	String label = res.getString(R.string.routing_tackgybepenalties_category__label);
        	String summary =  res.getString(R.string.routing_tackgybepenalties_category__summary);
            penalties_category = SettingsBase.addPreferenceCategory(c, getPreferenceScreen(), penalties_category_key, label, summary, null);
        }
        penalties_category.removeAll();

 	    /**********************
         * setup tackPenaltyKey
         **********************/
        String key = PrefKeys.routingTackpenaltyKey();
        String label = res.getString(R.string.routing_tackpenalty__label);
        String dialogMsg = res.getString(R.string.routing_penalties_dialog__message);
		// A default of 15 applies to both the tack and the gybe penalty. For example, a missing
		// tack value gives getSettingAsLongOrDefault returning 15, so currentSetting is "15".
		final long defaultValue_long = 15L;
		// The value is kept as text because addNumericPreference and restoreNumber take it as a
		// string.
		String defaultValue_str = ""+defaultValue_long, currentSetting = defaultValue_str;
		try{
			currentSetting = ""+ SettingsManager.getSettingAsLongOrDefault(key, defaultValue_long);
		}catch( final Exception e ){
			CLogger.logAtPriority(TAG, Log.ERROR, logPrefix+"unable to get value for: "+key);
			// On a read failure, the field still opens with the default text.
			currentSetting = defaultValue_str;
		}

        // find the pref if there is one
        PWXEditNumberPreference pref = findEditNumberPreference(key);

        // The field is configured only when it is created: integer type, seeded with the current
        // text, bounds set by setMinMax(0, true, 0, false), no decimals, then restoreValue. A
        // field that already existed keeps its earlier setup.
        if( pref == null ) {
        	final String decribedKey = key;
            pref = SettingsBase.addNumericPreference( //numeric pref, set default and current vals, and min/max
            		settings, penalties_category, decribedKey, label,
				dialogMsg, currentSetting, penalties_category_key );
            pref.setNumberType(PWXEditNumberPreference.NumberType.INTEGER);
            pref.restoreNumber( currentSetting );
            pref.setMinMax( 0, true, 0, false);
           	pref.setDecimalPlaces(0);
           	pref.restoreValue();
        }

        // Failing to get the tack field aborts before the gybe field is built, so buildBody skips
        // the wave-polar section.
        if( pref == null ) {
            CLogger.logAtPriority(TAG, Log.ERROR, logPrefix+"failed to find tack-penalty pref");
            return false;
        }

        /*****************
         * setup gybe-penalty
         *****************/
        key = PrefKeys.routingGybepenaltyKey();
        label = res.getString(R.string.routing_gybepenalty__label);
		try{
			currentSetting = ""+ SettingsManager.getSettingAsLongOrDefault(key, defaultValue_long);
		}catch( final Exception e ){
			CLogger.logAtPriority(TAG, Log.ERROR, logPrefix+"unable to get value for: "+key);
			currentSetting = defaultValue_str;
		}

        // find the pref if there is one
        pref = findEditNumberPreference(key);

        if( pref == null ) {
           	final String decribedKey = key;
            pref = SettingsBase.addNumericPreference( //numeric pref, set default and current vals, and min/max
            		settings, penalties_category, decribedKey, label,
				dialogMsg, currentSetting, penalties_category_key);
            pref.setNumberType(PWXEditNumberPreference.NumberType.INTEGER);
            pref.restoreNumber( currentSetting );
            pref.setMinMax( 0, true, 0, false);
           	pref.setDecimalPlaces(0);
           	pref.restoreValue();
        }

        // As with the tack field, this is null only if creation returned null.
        if( pref == null ) {
            CLogger.logAtPriority(TAG, Log.ERROR, logPrefix+"failed to find polar-upwind pref");
            return false;
        }

      	return true;
    }

    /**
     * Sets polar speed adjustment prefs
     */
    private boolean addPolarSpeedAdjustmentPrefs() {
    	final String logPrefix = "addPolarSpeedAdjustmentPrefs -- ";

    	Resources res = getResources();
    	Context c = getContext();
    	BoatPolarOptionsSettings settings = getPreferencesSettings();

    	/*****************************
    	 * setup the polarspeedadjustment Category
    	 *****************************/
    	final String adjustment_category_key = PrefKeys.routingPolarspeedadjustmentCategoryKey();

    	PreferenceCategory adjustment_category = getPolarSpeedAdjustmentCategory();
        if( adjustment_category == null)  {
        	String label = res.getString(R.string.routing_polarspeedadjustment_category__label);
        	String summary =  res.getString(R.string.routing_polarspeedadjustment_category__summary);
            adjustment_category = SettingsBase.addPreferenceCategory(c, getPreferenceScreen(), adjustment_category_key, label, summary, null);
        }
        // The speed-adjustment category is emptied before its three fields are added back.
        adjustment_category.removeAll();

 	    /*******************************
         * setup upwind polar-scaling key
         *******************************/
        String key = PrefKeys.routingPolarscalingupwindKey();
        String label = res.getString(R.string.routing_upwind__label);
        String dialogMsg = res.getString(R.string.routing_polarspeedadjustment_dialog__message);
		// A default of 100 applies to the upwind, downwind and night fields alike. For example, a
		// stored 150 gives "150", and a missing value gives "100".
		final long defaultValue_long = 100L;
		String defaultValue_str = ""+ defaultValue_long;
		String currentSetting = defaultValue_str;
		try{
			currentSetting = ""+ SettingsManager.getSettingAsLongOrDefault(key, defaultValue_long);
		}catch( final Exception e ){
			CLogger.logAtPriority(TAG, Log.ERROR, logPrefix+"unable to get value for: "+key);
			currentSetting = defaultValue_str;
		}

        // find the pref if there is one
        PWXEditNumberPreference pref = findEditNumberPreference(key);

        // Created fields are integers bounded by setMinMax(20, true, 200, true), so each field is
        // limited to 20–200.
        if( pref == null ) {
        	final String decribedKey = key;
            pref = SettingsBase.addNumericPreference( //numeric pref, set default and current vals, and min/max
            		settings, adjustment_category, decribedKey, label,
				dialogMsg, currentSetting, null );
            pref.setNumberType(PWXEditNumberPreference.NumberType.INTEGER);
            pref.restoreNumber( currentSetting );
            pref.setMinMax( 20, true, 200, true);
           	pref.setDecimalPlaces(0);
           	pref.restoreValue();
        }

        if( pref == null ) {
            CLogger.logAtPriority(TAG, Log.ERROR, logPrefix+"failed to find polar-upwind pref");
            return false;
        }

        /*****************
         * setup downwind polar-scaling key
         *****************/
        key = PrefKeys.routingPolarscalingdownwindKey();
        label = res.getString(R.string.routing_downwind__label);
		try{
			currentSetting = ""+ SettingsManager.getSettingAsLongOrDefault(key, defaultValue_long);
		}catch( final Exception e ){
			CLogger.logAtPriority(TAG, Log.ERROR, logPrefix+"unable to get value for: "+key);
			currentSetting = defaultValue_str;
		}

        // find the pref if there is one
        pref = findEditNumberPreference(key);

        if( pref == null ) {
           	final String decribedKey = key;
            pref = SettingsBase.addNumericPreference( //numeric pref, set default and current vals, and min/max
            		settings, adjustment_category, decribedKey, label,
				dialogMsg, currentSetting, null );
            pref.setNumberType(PWXEditNumberPreference.NumberType.INTEGER);
            pref.restoreNumber( currentSetting );
            pref.setMinMax( 20, true, 200, true);
           	pref.setDecimalPlaces(0);
           	pref.restoreValue();
        }

        if( pref == null ) {
            CLogger.logAtPriority(TAG, Log.ERROR, logPrefix+"failed to find polar-upwind pref");
            return false;
        }

        /*************************
         * setup nite polar-scaling key
         *************************/
        key = PrefKeys.routingPolarscalingnightKey();
        label = res.getString(R.string.routing_night__label);
		try{
			currentSetting = ""+ SettingsManager.getSettingAsLongOrDefault(key, defaultValue_long);
		}catch( final Exception e ){
			CLogger.logAtPriority(TAG, Log.ERROR, logPrefix+"unable to get value for: "+key);
			currentSetting = defaultValue_str;
		}

        // find the pref if there is one
        pref = findEditNumberPreference(key);

        if( pref == null ) {
           	final String decribedKey = key;
            pref = SettingsBase.addNumericPreference( //numeric pref, set default and current vals, and min/max
            		settings, adjustment_category, decribedKey, label,
				dialogMsg, currentSetting, null );
            pref.setNumberType(PWXEditNumberPreference.NumberType.INTEGER);
            pref.restoreNumber( currentSetting );
            pref.setMinMax( 20, true, 200, true);
           	pref.setDecimalPlaces(0);
           	pref.restoreValue();
        }

        if( pref == null ) {
            CLogger.logAtPriority(TAG, Log.ERROR, logPrefix+"failed to find polar-upwind pref");
            return false;
        }

      	return true;
    }

    /**
     * Sets polar power prefs
     */
    private boolean addPowerPrefs() {
    	final String logPrefix = "addPowerPrefs -- ";

    	// Without the boat-type category, no power fields are built and buildBody stops.
    	if( getFirstCategory() == null ) {	//check to see if prefs exist - return if we can't find 'em
			CLogger.warn(TAG, logPrefix + "Unable to build the power prefs dynamically");
			return false;
		}

    	Resources res = getResources();
    	Context c = getContext();
    	getPreferencesSettings();

    	// One screen reference serves as the parent for both power categories.
    	PreferenceScreen screen = getPreferenceScreen();

    	/*****************************
    	 * setup the power1 Category
    	 *****************************/
    	final String power1_category_key = PrefKeys.routingPower1CategoryKey();

    	PreferenceGroup power1_category = getPower1Category();
        if( power1_category == null )  {
        	String label = res.getString(R.string.routing_power1_category__label);
        	String summary =  res.getString(R.string.routing_power1_category__summary);
            power1_category = SettingsBase.addPreferenceCategory(c, screen, power1_category_key, label, summary, null);
        }
        // Emptying power1 is what keeps the note and the three fields below from piling up. Unlike
        // the penalty fields, these are added without a lookup first.
        power1_category.removeAll();

        /**********************************
    	 * maxspeednote ... power/sail Notes
    	 **********************************/
        String note_key = null;
        String label = res.getString(R.string.routing_maxspeednote__label);
        // The speed note with a null key comes first in power1, above the three speed fields.
        SettingsBase.addNotePreference(c, power1_category, note_key, label, null);

 	    /**********************
         * setup PowerUpwindKey
         **********************/
        String key = PrefKeys.routingPowerupwindKey();
    	label = res.getString(R.string.routing_powerupwind__label);
        String dialogMsg = res.getString(R.string.routing_powerandsail_dialog__message);
    	// A default of 15.0 gives the text "15.0". Concatenating a double always yields a decimal
    	// point.
    	final double defaultValue_double = 15.0;
		String defaultValue_str = ""+ defaultValue_double, currentSetting = defaultValue_str;
		try{
			currentSetting = ""+ SettingsManager.getSettingAsDoubleOrDefault(key, defaultValue_double);
		}catch( final Exception e ){
			// On failure, currentSetting already holds the default text, so it is not reassigned
			// here.
			CLogger.logAtPriority(TAG, Log.ERROR, logPrefix+"unable to get value for: "+key);
		}

        // A new decimal field with two decimal places is added on every call. The current value is
        // passed at creation, and restoreNumber is not used here.
        PWXEditNumberPreference pref = SettingsBase.addNumericPreference( //numeric pref, set  min/max, and current vals
			c,
			power1_category,
			key,
			label,
			dialogMsg,
			currentSetting,
			null);
        pref.setNumberType(PWXEditNumberPreference.NumberType.DECIMAL);
       	pref.setDecimalPlaces(2);
        pref.setMinMax( 0, true, 0, false);     //no minimum, no maximum
        pref.restoreValue();

        /************************
         * setup PowerReachingKey
         ************************/
        key = PrefKeys.routingPowerreachingKey();
        label = res.getString(R.string.routing_powerreaching__label);
    	// Reaching and downwind each default to 18.0.
    	final double defaultValue_double2 = 18.0;
		defaultValue_str = ""+ defaultValue_double2;
		currentSetting = defaultValue_str;
		try{
			currentSetting = ""+ SettingsManager.getSettingAsDoubleOrDefault(key, defaultValue_double2);
		}catch( final Exception e ){
			CLogger.logAtPriority(TAG, Log.ERROR, logPrefix+"unable to get value for: "+key);
		}

        pref = SettingsBase.addNumericPreference( //numeric pref, set  min/max, and current vals
			c,
			power1_category,
			key,
			label,
			dialogMsg,
			currentSetting,
			null);
        pref.setNumberType(PWXEditNumberPreference.NumberType.DECIMAL);
       	pref.setDecimalPlaces(2);
        pref.setMinMax( 0, true, 0, false);     //no minimum, no maximum
        pref.restoreValue();

        /************************
         * setup PowerDownwindKey
         ************************/
        key = PrefKeys.routingPowerdownwindKey();
        label = res.getString(R.string.routing_powerdownwind__label);
    	final double defaultValue_double3 = 18.0;
		defaultValue_str = ""+ defaultValue_double3;
		currentSetting = defaultValue_str;
		try{
			currentSetting = ""+ SettingsManager.getSettingAsDoubleOrDefault(key, defaultValue_double3);
		}catch( final Exception e ){
			CLogger.logAtPriority(TAG, Log.ERROR, logPrefix+"unable to get value for: "+key);
		}

        pref = SettingsBase.addNumericPreference( //numeric pref, set  min/max, and current vals
			c,
			power1_category,
			key,
			label,
			dialogMsg,
			currentSetting,
			null);
        pref.setNumberType(PWXEditNumberPreference.NumberType.DECIMAL);
       	pref.setDecimalPlaces(2);
        pref.setMinMax( 0, true, 0, false);     //no minimum, no maximum
        pref.restoreValue();

    	/*****************************
    	 * setup the power2 Category
    	 *****************************/
    	final String power2_category_key = PrefKeys.routingPower2CategoryKey();

    	// No-wind speed goes in a separate second power category, built in the same
    	// reuse-or-create-then-clear way as power1.
    	PreferenceGroup power2_category = getPower2Category();
        if( power2_category == null )  {
        	String label2 = res.getString(R.string.routing_power2_category__label);
        	String summary =  res.getString(R.string.routing_power2_category__summary);
            power2_category = SettingsBase.addPreferenceCategory(c, screen, power2_category_key, label2, summary, null);
        }
        power2_category.removeAll();

 	    /*****************
         * setup NoWindKey
         *****************/
        key = PrefKeys.routingPowernowindKey();
    	label = res.getString(R.string.routing_powernowind__label);
    	// The no-wind speed defaults to 25.0.
    	final double defaultValue_double4 = 25.0;
		defaultValue_str = ""+ defaultValue_double4;
		currentSetting = defaultValue_str;
		try{
			currentSetting = ""+ SettingsManager.getSettingAsDoubleOrDefault(key, defaultValue_double4);
		}catch( final Exception e ){
			CLogger.logAtPriority(TAG, Log.ERROR, logPrefix+"unable to get value for: "+key);
		}

        pref = SettingsBase.addNumericPreference( 	//numeric pref, set  min/max, and current vals
			c,
			power2_category,
			key,
			label,
			dialogMsg,
			currentSetting,
			null);
        pref.setNumberType(PWXEditNumberPreference.NumberType.DECIMAL);
       	pref.setDecimalPlaces(2);
        pref.setMinMax( 0, true, 0, false);     //no minimum, no maximum
        pref.restoreValue();

    	// Once the category check passes, this builder always returns true. Exceptions propagate
    	// to buildBody, which turns them into false.
    	return true;
    }

    /**
     * Sets the preference which is a list of predefined boat-polars; it is hidden
     * when no boat-polars are available
     */
	private boolean addPredefinedBoatPolarPref() {
    	final String key = PrefKeys.routingPredefinedboatpolarKey()
				, logPrefix = "addPredefinedBoatPolarPref -- ";
    	// The predefined list is added inside the boat-type category, beneath the boat-type list.
    	PreferenceCategory pc = getFirstCategory();

    	if( pc == null ){
    		CLogger.warn(TAG, logPrefix + "Unable to build predefined prefs dynamically");
    		return false;
    	}

    	Resources res = getResources();
    	Context c = getContext();
    	getPreferencesSettings();

    	/*****************
    	 * predefinedBoatPolar
    	 *****************/
        String label = res.getString(R.string.routing_predefinedboatpolar__label);
        String dialogMsg = res.getString(R.string.general_dialog_list__title);

        // get labels and names of the boat-polars, first checking that they're present
		String labels[] = null;
		String names[] = null;
		int numNames = 0, numLabels = 0;
		try {
			// The expected JSON holds parallel arrays "entries" (stored values) and "labels"
			// (shown text). A missing array makes getJSONArray throw, which is caught below. In
			// that case the counts stay 0 and the list is disabled.
			JSONObject jo = BoatPolarList.makeEntriesAndLabels();
			if( jo != null && jo.length() > 0 ) {
				JSONArray jnames = jo.getJSONArray("entries"),
						jlabels = jo.getJSONArray("labels");
				if( jnames != null && jlabels != null ) {
					names = JsonUtils.toStringArray(jnames);
					labels = JsonUtils.toStringArray(jlabels);
					numNames = names !=null?names.length:0;
					numLabels = labels != null?labels.length:0;
					// The dialog title gets the count followed by a space, or nothing when the
					// count is zero. For example, 3 polars gives "3 ".
					dialogMsg = res.getString(
							R.string.routing_predefinedboatpolarlist___title
							, numNames>0?String.format(Locale.US, "%s ", numNames):"");
				}
			}
		}catch( JSONException je ) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "failed to set entries and labels", je);
		}

		// An existing list is reused, but its entries and selection are still refreshed below.
		PWXListPreference lp = getPredefinedBoatPolarPref();
        if( lp == null ) {
			lp = SettingsBase.addListPreference(c, pc, key, label, dialogMsg, null);
		}

      	if( lp == null ) {
            return false;
        }

      	boolean ok = false;
      	String value = null;
		try{
			// The selection is stored under the literal "Routing_BoatPolarName", not under the
			// list's key. The change listener writes to that same literal.
			value = SettingsManager.getSettingAsString("Routing_BoatPolarName");
		}catch( Exception e ){
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "problem reading key: " + key, e);
		}

    	try {
			// Both arrays must be non-empty for the list to be filled. Otherwise it is shown but
			// disabled.
			if( numNames > 0 && numLabels > 0 ) {
			  	lp.setEntries( labels );
			  	lp.setEntryValues( names );
			  	//boatPolarName in this case is the same as the values selected
			  	lp.setValue( value );
			}else
				lp.setEnabled( false );
			// true is returned even when the list is disabled, so an empty polar set does not stop
			// the shared sections.
			ok = true;
		}catch( Exception e ) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "failed to set entries and label: ", e);
		}

      	return ok;
    }

     /**
     * Sets polar sail prefs
     */
    private boolean addSailPrefs() {
    	final String logPrefix = "addSailPrefs -- ";

    	// The sail body, like the others, needs the boat-type category.
    	if( getFirstCategory() == null ) {	//cannot add polar prefs if no boatType prefs exist
			CLogger.warn(TAG, logPrefix + "Unable to build the sail prefs dynamically");
			return false;
		}

    	Resources res = getResources();
    	Context c = getContext();
    	getPreferencesSettings();


    	/*****************************
    	 * setup the sail Category
    	 *****************************/
    	PreferenceGroup sailC = getSailCategory();
        if( sailC == null )  {
        	final String category_key = PrefKeys.routingSailCategoryKey();
    		String title = res.getString(R.string.routing_sail_category__label);
    		String summary =  res.getString(R.string.routing_sail_category__summary);
            sailC = SettingsBase.addPreferenceCategory(c, getPreferenceScreen(), category_key, title, summary, null);
        }
        // Clearing the category keeps the sail note and fields from duplicating, because the
        // fields are added without a lookup.
        sailC.removeAll();

        /**********************************
    	 * maxspeednote ... sail Notes
    	 **********************************/
        String note_key = null;
        String label = res.getString(R.string.routing_maxspeednote__label);
        SettingsBase.addNotePreference(c, sailC, note_key, label, null);

 	    /*****************
         * setup UpwindKey
         *****************/
        String key = PrefKeys.routingSailupwindKey();
        label = res.getString(R.string.routing_sailupwind__label);
        String dialogMsg = res.getString(R.string.routing_powerandsail_dialog__message);
    	// Upwind and reaching default to 15.0, and downwind to 18.0. Each is shown as decimal
    	// text, for example "15.0".
    	final double defaultValue_double = 15.0;
		String defaultValue_str = ""+ defaultValue_double, currentSetting = defaultValue_str;
		try{
			currentSetting = ""+ SettingsManager.getSettingAsDoubleOrDefault(key, defaultValue_double);
		}catch( final Exception e ){
			CLogger.logAtPriority(TAG, Log.ERROR, logPrefix+"unable to get value for: "+key);
		}

        // Each sail field is a new two-decimal field seeded with the current text and given the
        // same setMinMax(0, true, 0, false) bounds as the power fields.
        PWXEditNumberPreference pref = SettingsBase.addNumericPreference( //numeric pref, set  min/max, and current vals
			c,
			sailC,
			key,
			label,
			dialogMsg,
			currentSetting,
			null);

        pref.setNumberType(PWXEditNumberPreference.NumberType.DECIMAL);
       	pref.setDecimalPlaces(2);
        pref.setMinMax( 0, true, 0, false);     //no minimum, no maximum
        pref.restoreValue();

        /*****************
         * setup ReachingKey
         *****************/
        key = PrefKeys.routingSailreachingKey();
        label = res.getString(R.string.routing_sailreaching__label);
    	final double defaultValue_double2 = 15.0;
		defaultValue_str = ""+ defaultValue_double2;
		currentSetting = defaultValue_str;
		try{
			currentSetting = ""+ SettingsManager.getSettingAsDoubleOrDefault(key, defaultValue_double2);
		}catch( final Exception e ){
			CLogger.logAtPriority(TAG, Log.ERROR, logPrefix+"unable to get value for: "+key);
		}

        pref = SettingsBase.addNumericPreference( //numeric pref, set  min/max, and current vals
			c,
			sailC,
			key,
			label,
			dialogMsg,
			currentSetting,
			null);
        pref.setNumberType(PWXEditNumberPreference.NumberType.DECIMAL);
       	pref.setDecimalPlaces(2);
        pref.setMinMax( 0, true, 0, false);     //no minimum, no maximum
        pref.restoreValue();

        /*****************
         * setup DownwindKey
         *****************/
        key = PrefKeys.routingSaildownwindKey();
        label = res.getString(R.string.routing_saildownwind__label);
    	final double defaultValue_double3 = 18.0;
		defaultValue_str = ""+ defaultValue_double3;
		currentSetting = defaultValue_str;
		try{
			currentSetting = ""+ SettingsManager.getSettingAsDoubleOrDefault(key, defaultValue_double3);
		}catch( final Exception e ){
			CLogger.logAtPriority(TAG, Log.ERROR, logPrefix+"unable to get value for: "+key);
		}

        pref = SettingsBase.addNumericPreference( //numeric pref, set  min/max, and current vals
			c,
			sailC,
			key,
			label,
			dialogMsg,
			currentSetting,
			null);
        pref.setNumberType(PWXEditNumberPreference.NumberType.DECIMAL);
       	pref.setDecimalPlaces(2);
        pref.setMinMax( 0, true, 0, false);     //no minimum, no maximum
        pref.restoreValue();

      	// Like addPowerPrefs, this returns true once the category check passes.
      	return true;
    }

    /**
     * Set wavePolar prefs
     */
    private boolean addWavePolarPrefs() {
    	final String logPrefix = "addWavePolarPrefs -- ";

    	Resources res = getResources();
    	Context c = getContext();
    	// The settings activity is fetched but not used here, so a null result does not change the
    	// outcome.
    	getPreferencesSettings();

        /*****************
         * setup wave-polars Category
         *****************/
        final String wavePolar_category_key = PrefKeys.dwnldRouteMotoringCategoryKey();
    	// This category is not emptied, unlike the others. The checkbox listener reruns this
    	// method on its own, and it relies on finding the existing checkbox and note again.
    	PreferenceCategory ppc = getWavePolarCategory();
        if( ppc == null )  {
    		String title = res.getString(R.string.routing_wavepolar_category__label);
    		String summary =  res.getString(R.string.routing_wavepolar_category__summary);
            ppc = SettingsBase.addPreferenceCategory(c, getPreferenceScreen(), wavePolar_category_key, title, summary, null);
        }

        /*****************
         * setup global wavePolar boolean
         *****************/
        String key = PrefKeys.routingEnablewavepolarKey();
        String label = res.getString(R.string.routing_enablewavepolar__label);
        boolean isSet = false;
		try{
          // A read failure leaves isSet false, so the checkbox shows unchecked and the note stays
          // hidden or absent.
          isSet = SettingsManager.getSettingAsBoolean(key);
		}catch( final Exception e ){
			CLogger.logAtPriority(TAG, Log.ERROR, logPrefix+"unable to get value for: "+key);
		}
        PWXCheckBoxPreference cp = findCheckBoxPreference(key);
		// The checkbox is created only when the lookup fails. A rerun from the listener reuses the
		// one already on screen.
		if( cp == null ) {
			cp = SettingsBase.addCheckBoxPreference(c,
					ppc,
					key,
					label,
					isSet,
					null);
        }
		// This runs on every call, so both a new and a reused checkbox end up matching the stored
		// value.
		cp.setCheckedAndNotify(isSet);

        /*******************************************************************************************
         * all wave-polar settings are done except the note about the website, which is added or
         * updated, depending on the enablewavepolars pref current setting.
         *******************************************************************************************/
	    /**********************************
    	 * wavePolarNote
    	 **********************************/
        String note_key = PrefKeys.routingWavepolarnoteKey();
        String note_label = res.getString(R.string.routing_polarwebsitenote__label);
        Preference note = findPreferenceIfKeyed(note_key);

        // There are three cases. If enabled and no note exists, the note is added. If a note
        // exists, its visibility follows isSet. If disabled and no note exists, nothing is done.
        // For example, the first enable adds the note, and a later disable hides it.
        if( isSet && note == null ) {
        	SettingsBase.addNotePreference(c, ppc, note_key, note_label, null);
        }else if( note != null ) {
        	note.setVisible(isSet);
        }

    	return true;
    }

    @Override
    protected String getPreferenceXmlName() {
    	// Name of the XML resource the base class loads before the code above adds to it.
    	return "boatpolar_prefs";
    }

	@Override
	public String getClassname() {
		return TAG;
	}

	@Override
	protected void markListenerRemovalNeeded() {
		final String logPrefix = TAG + ".addPreferenceListeners -- ";

		// The base class is called first, before any listeners are attached.
		super.markListenerRemovalNeeded();

		BoatPolarOptionsSettings settings = getPreferencesSettings();
		// Without the settings activity, no listeners are attached and listenersAttached keeps its
		// previous value.
		if( settings == null ){
	    	CLogger.logAtPriority(TAG, Log.ERROR, logPrefix + "activity was null! EXITING");
	    	return;
	    }

		final Handler h = getHandler();
		// The handler is required to post rebuilds after a change. Without it, no listeners are
		// attached.
		if( h == null ){
			return;
		}

		final OffshoreSettingsManager sm = OffshoreSettingsManager.getInstance();

		/*****************
    	 * boatType list
    	 *****************/
		Preference bt = getBoatTypePref();
        if( bt != null ) {
        	final String key = bt.getKey();
			// The new boat type is saved, then a full rebuild is posted with zero delay. The
			// rebuild therefore runs after this callback returns instead of removing the list
			// while its own change is still being handled.
			bt.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference l, Object newValue) {
					PWXListPreference lp = ((PWXListPreference)l);
					CLogger.logAtPriority(BoatPolarOptionsFragment.TAG, Log.DEBUG, logPrefix + " {onPreferenceChange} " + lp.getKeyLabel() + "changing to: " + newValue);
					SettingsManager.addSettingNative(key, newValue, logPrefix);
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							rebuildPreferences();
						}
					}, 0L);
					// Returning true lets the list accept the new value as well.
					return true;
				}
			});
		}else{
        	CLogger.warn(TAG, getClassname() + " Failed to find start-time checkbox pref!");
        }

		/*****************
    	 * predefined list
    	 *****************/
		Preference pbp = getPredefinedBoatPolarPref();
        if( pbp != null ) {
			// A predefined-polar choice is only saved, under the same literal key that
			// addPredefinedBoatPolarPref reads. No rebuild follows.
			pbp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference l, Object newValue) {
					PWXListPreference lp = ((PWXListPreference)l);
					CLogger.logAtPriority(BoatPolarOptionsFragment.TAG, Log.DEBUG, logPrefix + " {onPreferenceChange} " + lp.getKeyLabel() + "changing to: " + newValue);
					SettingsManager.addSettingNative("Routing_BoatPolarName", newValue, logPrefix);
					return true;
				}
			});
		}else{
        	CLogger.warn(TAG, getClassname() + " Failed to find start-time checkbox pref!");
        }

		/******************************
    	 * wavePolarEnabled CheckBox
    	 ******************************/
		final Preference wp = getWavePolarEnabledPref();
        if( wp != null ) {
        	final String key = wp.getKey();
			// The new wave-polar state is saved first, so the posted addWavePolarPrefs reads it
			// and shows or hides the note to match.
			wp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference l, Object newValue) {
					PWXCheckBoxPreference lp = ((PWXCheckBoxPreference)l);
					CLogger.logAtPriority(BoatPolarOptionsFragment.TAG, Log.DEBUG, logPrefix + " {onPreferenceChange} " + lp.describeKey() + "changing to: " + newValue);
					SettingsManager.addSettingNative(key, newValue, logPrefix);
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							addWavePolarPrefs();
							try {
								// Scrolling targets the note. Any exception here, for example when
								// no note exists yet, is logged so the posted task still finishes.
								scrollToPreference(getPolarWebsiteNotePref());
							}catch( Exception e ) {
								CLogger.logAtPriorityWithThrowable(BoatPolarOptionsFragment.TAG, Log.ERROR, logPrefix + "unable to scroll to bottom: ", e);
							}
						}
					}, 0L);
					return true;
				}
			});
		}else{
        	CLogger.warn(TAG, getClassname() + " Failed to find wavePolarsEnabled checkbox!");
        }

        // This is reached whether or not each individual listener was found.
        this.listenersAttached = true;
	}

	@Override
	protected void removePreferenceListeners() {
		final String logPrefix = TAG + ".removePreferenceListeners -- ";

		try{
		    // Each pref is looked up again here, because a rebuild may have replaced the objects
		    // that received the listeners.
		    clearPreferenceListener( getBoatTypePref() );
		    clearPreferenceListener( getPredefinedBoatPolarPref() );			//pbp
		    clearPreferenceListener( getWavePolarEnabledPref() );			//wavePolarsEnabled cb
		    // The flag is cleared only when all three listeners were cleared without an exception.
		    this.listenersAttached = false;
		}catch( Exception e ){
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix+"problem removing listeners: ", e);
		}finally{
			// The finally block makes sure the removal mark is cleared and the base class runs
			// even if clearing a listener throws.
			clearListenerRemovalNeeded();
			super.removePreferenceListeners();
		}
	}

 	/**
 	 * This is public and looked up afresh each time. buildBody, the listener code and the removal
 	 * code all use it.
 	 */
 	public PWXListPreference getBoatTypePref() {
  		return findListPreference(PrefKeys.routingBoatpolartypeKey());
	}

	/**
	 * Returns null unless the predefined body has been built.
	 */
	public PWXListPreference getPredefinedBoatPolarPref() {
		return findListPreference(PrefKeys.routingPredefinedboatpolarKey());
	}

}
