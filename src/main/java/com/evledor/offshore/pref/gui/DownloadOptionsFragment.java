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

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWXListPreference;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.DownloadsSizeUpdate;
import com.evledor.offshore.ported.AppDelegate;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.ported.DTGRIB;
import com.evledor.offshore.ported.DownloadFormatter;
import com.evledor.offshore.pref.mgr.DataManager;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

	/**
	 * <h1>This fragment displays dialog content relating to download options.</h1>
	 */
public class DownloadOptionsFragment extends PWPreferenceFragmentBase {

		//===========================
		//=== Fields ================
		//===========================

		// general debugging support fields
		public static final String TAG = DownloadOptionsFragment.class.getSimpleName();

	    // tag used when logging while handling an EventBus message
	    private static final String EVENT_TAG = TAG + ".EventBus";

	    // lock/control fields
		private static final Object buildLock = new Object();
	    /**
	     * Set once listeners are wired up, and cleared only by a complete
	     * removePreferenceListeners pass.
	     */
	    private boolean listenersAttached; // true if we added any listeners
		/**
		 * Set in onStart and cleared in onStop, then read inside onPreferencesRebuilt under
		 * buildLock. It is volatile so that read always sees the latest lifecycle state.
		 */
		private volatile boolean mRebuildsAllowed; // defaults(false)

	    //========================
	    //=== Local methods ======
	    //========================
		
		/**
		 * Ask the owning activity to begin downloading data for the currently
		 * enabled/selected download options.
		 */
		private void requestDownload () {
	        // A null activity from getDownloadOptionsSettings ends up in the catch below as a
	        // logged error, so a click never throws out of this method.
	        try {
	            DownloadOptionsSettings dlOptionsActivity = getDownloadOptionsSettings();
	            dlOptionsActivity.onDownloadButtonClicked();
	        }
	        catch( Exception e) {
	            CLogger.errorWithThrowable(TAG, "problem requesting download", e);
	        }
		}

	    /**
	     * Wrapper method for the EventBus register call.
	     */
	    private void registerEventBus() { BusHelper.register(this); }

	    /**
	     * Wrapper method for the EventBus unregister call.
	     */
	    private void unregisterEventBus() { BusHelper.unregister(this); }


	 //========================
	//=== Public static methods
	//===========================

	    /**
	     * Return the current routing (or planning) mode.
	     *
	     * @return the current routing mode
	     */
	    public static String getRoutingMode() {
	        // This reads from AppDelegate on every call; the mode is not cached in this fragment.
	        return AppDelegate.getCurrentRoutingMode();
	    }

	//=======================
	//== Pref accessor methods 
	//=======================

	    /**
	     * Return the managing activity that owns this fragment.
	     *
	     * @return the associated activity or NULL
	     */
		private DownloadOptionsSettings getDownloadOptionsSettings() {
			DownloadOptionsSettings activity = null;
			try {
				// If the owning activity is not a DownloadOptionsSettings, the cast fails, the
				// error is logged and null is returned.
				activity = (DownloadOptionsSettings)getSettingsActivity();
			}
			catch(Exception e) {
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getDownloadOptionsSettings -- problem: ", e);
			}
			return activity;
		}
		
	    /**
	     * Return the label used in the childpane that is represented by the oceanData screen.
	     * 
	     * @return sensible label
	     */
		private String getOceanDataChildpaneLabel() {
			String value = getResources().getString(R.string.dwnld_oceandata_childpane__label);
			// Keeps only ASCII letters and spaces, then trims; for example, "Ocean Data…:" becomes
			// "Ocean Data". Digits, punctuation and accented letters are removed as well.
			return value.replaceAll("[^a-zA-Z ]+", "").trim(); // strip off extraneous characters
		}

	    /**
	     * Return the label used in the childpane that is represented by the offshore screen.
	     *
	     * @return sensible label
	     */
		private String getOffshoreChildpaneLabel() {
			String value = getResources().getString(R.string.dwnld_offshore_childpane__label);
			return value.replaceAll("[^a-zA-Z ]+", "").trim(); // strip off extraneous characters
		}

	    /**
	     * Return the preference that indicates whether to download AIS data.
	     *
	     * @return pref or NULL
	     */
		private PWXCheckBoxPreference getAisDataPref() {
			PWXCheckBoxPreference checkBoxPref = findCheckBoxPreference(PrefKeys.dwnldAisDataEnabledKey());
			return checkBoxPref;
		}

	    /**
	     * Return the preference that represents the 'download' button on this fragment.
	     *
	     * @return pref or NULL
	     */
		private Preference getDownloadButtonPref() {
			Preference pref = findPreferenceIfKeyed(PrefKeys.dwnldCommandDownloadKey());
			return pref;
		}

	    /**
	     * Returns the preference root category used to contain the 'download' button.  This is
	     * used as the parent when adding the button preference.
	     *
	     * @return root category
	     */
		private PreferenceCategory getRootPrefCategory() {
			String rootCategoryKey = PrefKeys.dwnldRootCategoryKey();
			PreferenceCategory category = (PreferenceCategory)findPreference(rootCategoryKey);
			return category;
		}
		
		private PWXCheckBoxPreference getGmdssRegionsPref() {
			String key = PrefKeys.dwnldGmdssGraphicalforecastEnabledKey();
			PWXCheckBoxPreference checkBoxPref = findCheckBoxPreference(key);
			return checkBoxPref;
		}
		
		private PreferenceCategory getGmdssCategory() {
			String rootCategoryKey = PrefKeys.dwnldGmdssCategoryKey();
			PreferenceCategory category = (PreferenceCategory)findPreference(rootCategoryKey);
			return category;
		}

		private PWXCheckBoxPreference getGmdssPref() {
			String key = PrefKeys.dwnldGmdssForecastEnabledKey();
			PWXCheckBoxPreference checkBoxPref = findCheckBoxPreference(key);
			return checkBoxPref;
		}
		
		private Preference getGmdssNotePref() {
			String key = PrefKeys.dwnldGmdssForecastNoselectionnoteKey();
			Preference notePref = findPreferenceIfKeyed(key);
			return notePref;
		}

		private PWXCheckBoxPreference getGpsTrackingPref() {
			String key = PrefKeys.dwnldGpsTrackingEnabledKey();
			PWXCheckBoxPreference checkBoxPref = findCheckBoxPreference(key);
			return checkBoxPref;
		}
		
		private PreferenceCategory getOceanDataCategory() {
			String rootCategoryKey = PrefKeys.dwnldGribOceandataCategoryKey();
			PreferenceCategory category = (PreferenceCategory)findPreference(rootCategoryKey);
			return category;
		}
		
		private PreferenceCategory getOffshoreCategory() {
			String rootCategoryKey = PrefKeys.dwnldGribOffshoreCategoryKey();
			PreferenceCategory category = (PreferenceCategory)findPreference(rootCategoryKey);
			return category;
		}
		
		private PWXCheckBoxPreference getOffshorePref() {
			String key = PrefKeys.dwnldOffshoreEnabledKey();
			PWXCheckBoxPreference checkBoxPref = findCheckBoxPreference(key);
			return checkBoxPref;
		}
		
		private PreferenceCategory getObservationsCategory() {
			String rootCategoryKey = PrefKeys.dwnldObservationsCategoryKey();
			PreferenceCategory category = (PreferenceCategory)findPreference(rootCategoryKey);
			return category;
		}
		
		private PWXCheckBoxPreference getObservationsPref() {
			String key = PrefKeys.dwnldObservationsEnabledKey();
			PWXCheckBoxPreference checkBoxPref = findCheckBoxPreference(key);
			return checkBoxPref;
		}
		
		private PreferenceScreen getOceanDataChildpane() {
			String rootCategoryKey = PrefKeys.dwnldOceandataChildpaneKey();
			PreferenceScreen category = (PreferenceScreen)findPreference(rootCategoryKey);
			return category;
		}
		
		private PWXCheckBoxPreference getOceanDataPref() {
			String key = PrefKeys.dwnldOceandataEnabledKey();
			PWXCheckBoxPreference checkBoxPref = findCheckBoxPreference(key);
			return checkBoxPref;
		}
		
		private Preference getOceanDataNotePref() {
			String key = PrefKeys.dwnldOceandataNoselectionnoteKey();
			Preference notePref = findPreferenceIfKeyed(key);
			return notePref;
		}

		private Preference getGribNotePref() {
			String key = PrefKeys.dwnldOffshoreNoselectionnoteKey();
			Preference notePref = findPreferenceIfKeyed(key);
			return notePref;
		}

		private PreferenceCategory getWeatherRoutingCategory() {
			String rootCategoryKey = PrefKeys.dwnldRouteRoutesettingsCategoryKey();
			PreferenceCategory category = (PreferenceCategory)findPreference(rootCategoryKey);
			return category;
		}
		
    private PWXCheckBoxPreference getSatImgryBwPref() {
			String key = PrefKeys.dwnldSatImgryBwEnabledKey();
			PWXCheckBoxPreference checkBoxPref = findCheckBoxPreference(key);
			return checkBoxPref;
		}
		
		private PWXCheckBoxPreference getSatImgryColourPref() {
			String key = PrefKeys.dwnldSatImgryColorEnabledKey();
			PWXCheckBoxPreference checkBoxPref = findCheckBoxPreference(key);
			return checkBoxPref;
		}
		
		private PreferenceCategory getSatImgryCategory() {
			String rootCategoryKey = PrefKeys.dwnldSatImgryCategoryKey();
			PreferenceCategory category = (PreferenceCategory)findPreference(rootCategoryKey);
			return category;
		}

		private Preference getSatImgryNotePref() {
			String key = PrefKeys.dwnldSatImgryForecastNoselectionnoteKey();
			Preference notePref = findPreferenceIfKeyed(key);
			return notePref;
		}

	    /**
	     * Return the category associated with GPS/YB tracking preferences.
	     *
	     * @return preference category
	     */
		private PreferenceCategory getTrackingCategory() {
			String rootCategoryKey = PrefKeys.dwnldGpsTrackingCategoryKey();
			PreferenceCategory category = (PreferenceCategory)findPreference(rootCategoryKey);
			return category;
		}
		
		private PreferenceScreen getRoutingChildpane() {
			String rootCategoryKey = PrefKeys.dwnldRouteChildpaneKey();
			PreferenceScreen category = (PreferenceScreen)findPreference(rootCategoryKey);
			return category;
		}
		
		private PWXCheckBoxPreference getWeatherRoutingPref() {
			String key = PrefKeys.dwnldRouteEnabledKey();
			PWXCheckBoxPreference checkBoxPref = findCheckBoxPreference(key);
			return checkBoxPref;
		}		
		
		private PWXListPreference getRouteModePref() {
			String key = PrefKeys.dwnldRouteModeKey();
			PWXListPreference pref = findListPreference(key);
			return pref;
		}		

	    /**
	     * Return the preference that indicates whether to download YB tracking data.
	     *
	     * @return pref or NULL
	     */
		private PWXCheckBoxPreference getYbTrackingPref() {
			String key = PrefKeys.dwnldYbTrackingEnabledKey();
			PWXCheckBoxPreference checkBoxPref = findCheckBoxPreference(key);
			return checkBoxPref;
		}

	    /**
	     * Return the current title used to represent the routing options for the current
	     * routing/planning mode.
	     *
	     * @return sensible text or DEFAULT
	     */
	    private String getRoutingSubpaneTitle() {
	        String logPrefix = "getRoutingSubpaneTitle -- ";
	        String defTitle = "???";
	        String title = null;
	        String routingMode = getRoutingMode();
	        try {
	            // if we have a routing mode attempt to translate it to the correct title
	            if(!TextUtils.isEmpty(routingMode)) {
	                Resources res = getResources();
	                String routingModeR  = res.getString(R.string.route_mode_routing__value); // routing mode text
	                String planningModeR = res.getString(R.string.route_mode_planning__value); // planning mode text
	                String forecastModeR = res.getString(R.string.route_mode_forecast__value); // forecast mode text

	                if (routingModeR.equals(routingMode)) {
	                    title = res.getString(R.string.route_mode_routing__title);
	                }
	                else if (planningModeR.equals(routingMode)) {
	                    title = res.getString(R.string.route_mode_planning__title);
	                }
	                else if (forecastModeR.equals(routingMode)) {
	                    title = res.getString(R.string.route_mode_forecast__title);
	                }
	            }

	            // An empty or unmatched mode falls back to "???". Matching is an exact comparison
	            // against the localized value strings, so a mode stored in a different language or
	            // case does not match.
	            title = (title != null) ? title : defTitle;
	        }
	        catch (Exception e) {
	            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "problem getting strings: ", e);
	            title = defTitle;
	        }
	        return title;
	    }

	//=======================
	//== General UI management methods
	//=======================


    /**
     * Return a value suitable for using as the summary for the 'Download' button.  The formatted
     * total download size is appended to the base summary text.
     *
     * @return sensible text
     */
	private String makeDownloadButtonSummary() {
        String summary = getResources().getString(R.string.dwnld_command_download__summary);
        // The total is read from BaseDownloader as last computed. recomputeSize triggers a new
        // computation, and its result arrives later through DownloadsSizeUpdate.
        long totalSize = BaseDownloader.getTotalDownloadSize();

        String sizeStr;
        try {
            sizeStr = DownloadFormatter.formatValue( totalSize);
        }
        catch(Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, "makeDownloadButtonSummary -- problem transforming value: "+totalSize, e);
            sizeStr = "-unknown size-";
        }

        // An empty formatted size leaves the base summary unchanged. Otherwise the size text, or
        // "-unknown size-" when formatting threw, is appended directly with no separator, so any
        // spacing has to come from the summary string.
        if(sizeStr.length() > 0) {
            summary = summary + sizeStr;
        }

        return summary;
    }

    /**
     * Return the number of selected ocean data items.
     *
     * @return number of selected ocean data items
     */
    private static int countSelectedOceanDataItems() {
        // Each key is read in its own try, so a failure on one still lets the others be counted.
        // An unreadable or null value counts as not selected, because unboxing a null Boolean
        // throws and is caught. The result ranges from 0 to 3.
        Boolean checked;
        String key;

        int count = 0;

        key = PrefKeys.dwnldSeaSurfaceTempKey();
        try {
            checked = SettingsManager.getSettingAsBoolean(key);
            if(checked) {
                ++count;
            }
        }
        catch(Exception e) {
            CLogger.unconditionalInfo(TAG, "numSelectedOceanDataItems -- problem reading key: "+key);
        }

        key = PrefKeys.dwnldCurrentsHycomKey();
        try {
            checked = SettingsManager.getSettingAsBoolean(key);
            if(checked) {
                ++count;
            }
        }
        catch(Exception e) {
            CLogger.unconditionalInfo(TAG, "numSelectedOceanDataItems -- problem reading key: "+key);
        }

        key = PrefKeys.dwnldCurrentsMercatorKey();
        try {
            checked = SettingsManager.getSettingAsBoolean(key);
            if(checked) {
                ++count;
            }
        }
        catch(Exception e) {
            CLogger.unconditionalInfo(TAG, "numSelectedOceanDataItems -- problem reading key: "+key);
        }

        return count;
    }

    /**
     * Causes the current size of the selected items to be recalculated.
     */
	private void recomputeSize() {

        String logPrefix = TAG + ".recomputeSize -- ";

        DownloadOptionsSettings activity = getDownloadOptionsSettings();
        // Without the owning activity there is no origin to pass, so nothing is recomputed.
        if(activity == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, logPrefix + "activity was null! EXITING");
            return;
        }
        // The requestor reported by the activity is passed through as the origin of the size
        // update.
        String origin = activity.getResumeRequestor();

        // With no downloader instance the size is not recomputed, and the button keeps its
        // previous summary.
        BaseDownloader bDownload = BaseDownloader.getInstance();
        if(bDownload != null) {
            bDownload.updateTotalDownloadSize(origin);
        }
	}


	/**
	 * Display/hide the "GRIB not enabled" note based on current settings.
	 * 
	 */
	private void showHideGribNote() {
		String prefix = TAG + ".showHideGribNote -- ";

		ArrayList<String> models = DTGRIB.getEnabledOffshoreModels();
		// A null model list is treated the same as an empty one.
		int count = (models != null && models.size() > 0) ? 1 : 0;

		// check whether offshore downloading is enabled
		boolean offshoreEnabled = BaseDownloader.isOffshoreEnabled();
		// -1 marks offshore as disabled, so the note is never shown in that case. Example:
		// offshore enabled with no models gives 0 and the note is added; enabled with 3 models
		// gives 1 and it is removed; disabled gives -1 and it is removed. Only 0 shows the note.
		count = (offshoreEnabled) ? count : -1;  // if offshore disabled, skip model count check

		boolean isDisabled = (count == 0);

		try {
			PreferenceGroup category = getOffshoreCategory();
			Preference notePref = getGribNotePref();

			if (isDisabled) {
				// add the note if it isn't there yet
				if (notePref == null) {
					String offshoreChildpaneLabel = getOffshoreChildpaneLabel();
					Resources res = getResources();
					Context context = getContext();
					SettingsBase activity = getSettingsActivity();
					
					String baseMsg= res.getString(R.string.dwnld_offshore_noselectionnote__label1);
					String baseObsLabel = res.getString(R.string.dwnld_fcst_model__label);
					// label2 is a format string taking the cleaned offshore childpane label as its
					// argument.
					String fullMsg = baseMsg + res.getString(R.string.dwnld_offshore_noselectionnote__label2, offshoreChildpaneLabel);
					
					// The note is added to the offshore category under the GRIB note key, which is
					// the key getGribNotePref looks up.
					SettingsBase.addNotePreference(context, category, PrefKeys.dwnldOffshoreNoselectionnoteKey(), fullMsg, null);
				}
			}
			else {
				if (notePref != null) {
					// currently gots a note, have to remove it
					category.removePreference(notePref);
				}
			}
		}
		catch(Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefix + "problem: ", e);
		}
	}

	/**
	 * Update the download button preference.
	 * 
	 * @return TRUE if the categories were found and any additional prefs added
	 */
	private boolean updateDownloadButtonPrefs() {
		Resources res;
		Context context;
		SettingsBase activity;
		PreferenceCategory category;
		String categoryKey;
		String prefLabel; 
		String prefTitle; 
		String prefSummary;
		String prefKey;
		Preference prefDwnldBtn;

		// get category (since we add to the root, we get that preference)
		category = getRootPrefCategory();
		// Without the root category the button cannot be added, and the whole rebuild is reported
		// as failed.
		if (category == null) {
			CLogger.warn(TAG, "updateDownloadButtonPrefs -- Unable to find the root pref category!");
			return false;
		}

		res = getResources();
		context = getContext();
		activity = getSettingsActivity();
		categoryKey = category.getKey();

		prefTitle = res.getString(R.string.general_dialog_list__title);

		// create button preference (which is part of a special category)
		prefKey = PrefKeys.dwnldCommandDownloadKey();
		prefLabel = res.getString(R.string.dwnld_command_download__label);
		prefSummary = makeDownloadButtonSummary();
		prefDwnldBtn = getDownloadButtonPref();
		// The button is created once. On later rebuilds only its summary is refreshed with the
		// current total size.
		if (prefDwnldBtn == null) {
		    prefDwnldBtn = SettingsBase.addButtonPreference(context, category, prefKey, prefLabel, prefSummary, categoryKey, R.layout.download_button_preference);
		    CLogger.infoWithTag(TAG, "updateDownloadButtonPrefs -- new preference; setting summary to: "+prefSummary);
		}
		else {
		    updateDownloadButtonSummary();
		}

		// This is false when addButtonPreference did not produce a preference, which stops
		// addDynamicPreferences from attaching listeners.
		if (prefDwnldBtn == null) {
			return false;
		}

		return true;
	}

	/**
	 * Update download preferences related to GMDSS prefs.
	 * 
	 * @return TRUE if the categories were found and any additional prefs added
	 */
	private boolean updateGmdssPrefs() {
		String logPrefix = "updateGMDSSPrefs -- ";

		boolean ok = true;  // assume the best
		SettingsBase activity;
		Context context; 
		PreferenceCategory category;
		String rootCategoryKey;
		String prefKey;
		String prefLabel, prefTitle;
		Boolean checked;
		Preference prefNote;
		Resources res;

		// A missing GMDSS category stops the chain, so observations, ocean data, imagery, tracking
		// and the button are not updated.
		category = getGmdssCategory();
		if (category == null) {
			CLogger.warn(TAG, logPrefix + "Unable to find the root pref category!");
			return false;
		}

		// read the GMDSS-enabled state

		res = getResources();
		context = getContext();
		activity = getSettingsActivity();
		rootCategoryKey = category.getKey();

		prefTitle = res.getString(R.string.general_dialog_list__title);

		prefKey = PrefKeys.dwnldGmdssForecastEnabledKey();
		prefLabel = res.getString(R.string.dwnld_gmdss_forecast_enabled__label);
		try {
			checked = SettingsManager.getSettingAsBoolean(prefKey);
		}
		catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "problem reading key: " + prefKey, e);
			checked = false;
		}
		
		prefKey = PrefKeys.dwnldGmdssGraphicalforecastEnabledKey();
		try {
			SettingsManager.getSettingAsBoolean(prefKey);
		}
		catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "problem reading key: " + prefKey, e);
		}

		// there may be a region-not-selected message that needs to be displayed if GMDSS is enabled but no region is chosen
		// we use different keys/message to avoid ordering issues when adding entries
		prefNote = getGmdssNotePref();
		JSONArray selectedRegions = DataManager.getDataAsJSONArray("SelectedGMDSSRegions");

		int count = (selectedRegions != null) ? selectedRegions.length() : 0;
		// This uses the same sentinel scheme as the GRIB note. GMDSS off gives -1 and removes the
		// note. GMDSS on with 0 regions gives 0 and adds it. GMDSS on with 2 regions gives 2 and
		// removes it. A null region array counts as 0 regions.
		count = (!checked) ? -1 : count;  
		boolean removeNoteMsg = (count != 0);
		
		// The note is added only when GMDSS is on and no region is selected, and only if it is not
		// already present.
		if (!removeNoteMsg) {
			if (prefNote == null) {
				String summary = res.getString(R.string.dwnld_gmdss_forecast_noselectionnote__label);
				
				// create note preference
				SettingsBase.addNotePreference(context, category, PrefKeys.dwnldGmdssForecastNoselectionnoteKey(), summary, null);
			}
		}
		else if (prefNote != null) {
			category.removePreference(prefNote);
		}

		return ok;
	}

	/**
	 * Update observations preferences.
	 * 
	 * @return TRUE if the categories were found and any additional prefs added
	 */
	private boolean updateObservationsPrefs() {
		PreferenceCategory category;
		String logPrefix = "updateObservationsPrefs -- ";
		String prefKey, prefLabel;
		Boolean checked;
		String rootCategoryKey;
		Resources res;
		Context context;
		SettingsBase activity;

		category = getObservationsCategory();
		if (category == null) {
			CLogger.warn(TAG, logPrefix + "Unable to find the root pref category!");
			return false;
		}

		res = getResources();
		context = getContext();
		activity = getSettingsActivity();
		rootCategoryKey = category.getKey();

		String prefTitle = res.getString(R.string.general_dialog_list__title);

		prefKey = PrefKeys.dwnldObservationsEnabledKey();
		prefLabel = res.getString(R.string.dwnld_observations_enabled__label);
		try {
			checked = SettingsManager.getSettingAsBoolean(prefKey);
		}
		catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "problem reading key: " + prefKey, e);
			checked = false;
		}
		
		PWXCheckBoxPreference pref = getObservationsPref();

		// The checkbox is created once with the stored state. On later rebuilds the existing one
		// is updated through setCheckedAndNotify.
		if (pref == null) {
			// create check box preference with the current checked state
			SettingsBase.addCheckBoxPreference(context, category, prefKey, prefLabel, checked, rootCategoryKey);
		}
		else {
			pref.setCheckedAndNotify(checked);
		}

		return true;
	}

	/**
	 * Update the ocean data preferences, the ocean data childpane and the
	 * no-selection note.
	 * 
	 * @return TRUE if the categories were found and any additional prefs added
	 */
	private boolean updateOceanDataPrefs() {
		PreferenceCategory category;
		String logPrefix = "updateOceanDataPrefs -- ";
		String prefKey, prefLabel, prefTitle;
		Boolean checked;
		String rootCategoryKey;
		Resources res;
		Context context;
		SettingsBase activity;
		PreferenceScreen pane;
		int count;

		category = getOceanDataCategory();
		if (category == null) {
			CLogger.warn(TAG, logPrefix + "Unable to find the root pref category!");
			return false;
		}

		res = getResources();
		context = getContext();
		activity = getSettingsActivity();
		rootCategoryKey = category.getKey();

		prefTitle = res.getString(R.string.general_dialog_list__title);

		prefKey = PrefKeys.dwnldOceandataEnabledKey();
		prefLabel = res.getString(R.string.dwnld_oceandata_enabled__label);
		try {
			checked = SettingsManager.getSettingAsBoolean(prefKey);
		}
		catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "problem reading key: " + prefKey, e);
			checked = false;
		}
		
		// update existing preference
		PWXCheckBoxPreference pref = getOceanDataPref();

		if (pref != null) {
			pref.setCheckedAndNotify(checked);
		}
		else {
			// create pref with the current checked state
			SettingsBase.addCheckBoxPreference(context, category, prefKey, prefLabel, checked, rootCategoryKey);
		}

		// update childpane to reflect current enabled/disabled state
		pane = getOceanDataChildpane();
		// A missing childpane returns false after the checkbox has already been updated, which
		// ends the chain in addDynamicPreferences and skips the note handling below.
		if (pane == null) {
			CLogger.warn(TAG, logPrefix + "Unable to find childpane!");
			return false;
		}

		// The pane is both disabled and hidden while ocean data is off.
		pane.setEnabled(checked);
		pane.setVisible(checked);

        String prefixPaneLabel = getOceanDataChildpaneLabel();
        // A disabled pane gets an empty title. An enabled pane shows the cleaned label with a
        // trailing ellipsis, for example "Ocean Data…".
        String paneLabel = (checked) ? (prefixPaneLabel+"\u2026") : ""; // full elipsis
        pane.setTitle(paneLabel);

		// there may be a selection-not-made message that needs to be displayed if data is enabled but no individual data reports are chosen
		// we use different keys/message to avoid ordering issues when adding entries
		Preference prefNote = getOceanDataNotePref();
		count = countSelectedOceanDataItems();
		// Disabled ocean data forces -1, so the note is removed even when nothing is selected.
		// Enabled with 0 of the 3 items selected shows it.
		count = (checked) ? count : -1;  // if disabled, fake the count to ensure there's no message
		
		boolean removeNoteMsg = (count != 0);
		// Any nonzero count, including the -1 from disabled data, removes an existing note.
		if (removeNoteMsg) {
			if (prefNote != null) {
				category.removePreference(prefNote);
			}
		}
		else {
			// displaying message since no data is selected
			if (prefNote == null) {
				String msg = res.getString(R.string.dwnld_oceandata_noselectionnote__label1);
				// label2 is a format string with one argument, filled with the cleaned ocean data
				// childpane label.
				String fullMsg = msg + res.getString(R.string.dwnld_oceandata_noselectionnote__label2, prefixPaneLabel);
				
				// create note preference
				SettingsBase.addNotePreference(context, category, PrefKeys.dwnldOceandataNoselectionnoteKey(), fullMsg, null);
			}
		}

		return true;
	}

	/**
	 * Update Offshore preference for offshore export data.  This category (and subcategories) simply have
	 * to do with downloading (or not).
	 * 
	 * @return TRUE if the categories were found and any additional prefs added
	 */
	private boolean updateOffshorePrefs() {
		PreferenceCategory category;
		PWXCheckBoxPreference offshorePref;
		String logPrefix = "updateOffshorePrefs -- ";
		String prefKey, prefLabel, prefTitle;
		boolean checked;
		String rootCategoryKey;
		Resources res;
		Context context;
		SettingsBase activity;

		category = getOffshoreCategory();
		if (category == null) {
			CLogger.warn(TAG, logPrefix + "Unable to find the root pref category!");
			return false;
		}

		res = getResources();
		context = getContext();
		activity = getSettingsActivity();
		rootCategoryKey = category.getKey();

		prefTitle = res.getString(R.string.general_dialog_list__title);

		prefKey = PrefKeys.dwnldOffshoreEnabledKey();
		prefLabel = res.getString(R.string.dwnld_offshore_enabled__label);
		// The offshore checked state comes from BaseDownloader, not from SettingsManager as it
		// does for the other checkboxes.
		checked = BaseDownloader.isOffshoreEnabled();

		// update existing preference
		offshorePref = getOffshorePref();

		if (offshorePref == null) {
			// create pref with the current checked state
			SettingsBase.addCheckBoxPreference(context, category, prefKey, prefLabel, checked, rootCategoryKey);
		}
		else {
			// now update checked state
			offshorePref.setCheckedAndNotify(checked);
		}

		// now add (or remove) "option must be enabled" note
		showHideGribNote();		

		return true;
	}

    /**
     * Update the name/title associated with the routing pref.  The routing title may
     * need to be updated if the routing mode changes.
     *
     * @return true if successfully updated
     */
	private boolean updateRoutingChildpaneName() {
	    String logPrefix = "updateRoutingChildpaneName -- ";
		Preference pane = getRoutingChildpane();
		if (pane == null) {
			CLogger.warn(TAG, logPrefix + "Unable to find childpane!");
			return false;
		}

		Resources res = getResources();
		Context appContext = getContext();
        String prefix = res.getString(R.string.pref_preferences_suffix);
        String title = getRoutingSubpaneTitle();
        // Locale.US keeps the formatting fixed regardless of the device locale. The result is
        // "<mode title> <suffix>".
        String fullTitle = String.format(Locale.US, "%s %s", title, prefix);
		pane.setTitle(fullTitle);

		return true;
	}

    /**
     * Update the satellite imagery preferences (B&W and colour) and the
     * region-not-selected note.
     *
     * @return TRUE if the categories were found and any additional prefs added
     */
	private boolean updateSatImgryPrefs() {
		PreferenceCategory category;
		String logPrefix = "updateSatImgryPrefs -- ";
		String prefKey, prefLabel;
		Boolean checked;
		String rootCategoryKey;
		Resources res;
		Context context;
		SettingsBase activity;
		int count;

		category = getSatImgryCategory();
		if (category == null) {
			CLogger.warn(TAG, logPrefix + "Unable to find the root pref category!");
			return false;
		}

		res = getResources();
		context = getContext();
		activity = getSettingsActivity();
		rootCategoryKey = category.getKey();

		String prefTitle = res.getString(R.string.general_dialog_list__title);

		// add B&W enabled pref
		prefKey = PrefKeys.dwnldSatImgryBwEnabledKey();
		prefLabel = res.getString(R.string.dwnld_sat_imgry_bw_enabled__label);
		try {
			checked = SettingsManager.getSettingAsBoolean(prefKey);
		}
		catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "problem reading key: " + prefKey, e);
			checked = false;
		}
		
		PWXCheckBoxPreference pref = getSatImgryBwPref();

		if (pref == null) {
			// create check box preference with the current checked state
			SettingsBase.addCheckBoxPreference(context, category, prefKey, prefLabel, checked, rootCategoryKey);
		}
		else {
			pref.setCheckedAndNotify(checked);
		}

		boolean bwChecked = checked;
		
		// add colour enabled pref
		prefKey = PrefKeys.dwnldSatImgryColorEnabledKey();
		prefLabel = res.getString(R.string.dwnld_sat_imgry_color_enabled__label);
		try {
			checked = SettingsManager.getSettingAsBoolean(prefKey);
		}
		catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "problem reading key: " + prefKey, e);
			checked = false;
		}
		
		pref = getSatImgryColourPref();

		if (pref == null) {
			// create check box preference with the current checked state
			SettingsBase.addCheckBoxPreference(context, category, prefKey, prefLabel, checked, rootCategoryKey);
		}
		else {
			pref.setCheckedAndNotify(checked);
		}

		// there may be a region-not-selected message that needs to be displayed if satimgry is enabled but no region is chosen
		// we use different keys/message to avoid ordering issues when adding entries
		Preference prefNote = getSatImgryNotePref();
		JSONArray selectedRegions = DataManager.getDataAsJSONArray("SelectedSatImageRegions");
		
		int enabledCount = (bwChecked || checked) ? 1 : 0;

		count = (selectedRegions != null) ? selectedRegions.length() : 0;
		// If neither B&W nor colour is checked, the count becomes -1 and the note is removed. With
		// either one checked and no regions (or a null array), the count is 0 and the note is
		// added.
		count = (enabledCount == 0) ? -1 : count;  // if no imagery enabled, skip region count check
		boolean removeNoteMsg = (count != 0);
		
		// The note is added only when some imagery is enabled and no region is selected, and only
		// if it is not already present.
		if (!removeNoteMsg) {
			if (prefNote == null) {
				String summary = res.getString(R.string.dwnld_sat_imgry_forecast_noselectionnote__label);
				// create note preference
				SettingsBase.addNotePreference(context, category, PrefKeys.dwnldSatImgryForecastNoselectionnoteKey(), summary, null);
			}
		}
		else if (prefNote != null) {
			category.removePreference(prefNote);
		}

		return true;
	}

	/**
	 * Update tracking preferences (GPS and YB tracking).  The AIS preference
	 * value is read as well.
	 * 
	 * @return TRUE if the categories were found and any additional prefs added
	 */
	private boolean updateTrackingPrefs() {
		boolean ok = true;  // default
		PreferenceCategory category;
		String logPrefix = "updateTrackingPrefs -- ";
		Resources res;
		Context context;
		SettingsBase activity;
		String rootCategoryKey;
		String prefTitle;

		category = getTrackingCategory();
		if (category == null) {
			CLogger.warn(TAG, logPrefix + "Unable to find the root pref category!");
			return false;
		}

		res = getResources();
		context = getContext();
		activity = getSettingsActivity();
		rootCategoryKey = category.getKey();

		prefTitle = res.getString(R.string.general_dialog_list__title);

		boolean checked;
		String prefKey;
		String prefLabel;
		PWXCheckBoxPreference pref;

	    // add GPS tracking enabled preference
		prefKey = PrefKeys.dwnldGpsTrackingEnabledKey();
		prefLabel = res.getString(R.string.dwnld_gps_tracking_enabled__label);
		try {
			checked = SettingsManager.getSettingAsBoolean(prefKey);
		}
		catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "problem reading key: " + prefKey, e);
			checked = false;
		}
		
		pref = getGpsTrackingPref();

		// The same create-or-update pattern applies to GPS and YB. AIS is only read here, not
		// added.
		if (pref == null) {
			// create check box preference with the current checked state
			SettingsBase.addCheckBoxPreference(context, category, prefKey, prefLabel, checked, rootCategoryKey);
		}
		else {
			pref.setCheckedAndNotify(checked);
		}

		// add YB tracking enabled preference
		prefKey = PrefKeys.dwnldYbTrackingEnabledKey();
		prefLabel = res.getString(R.string.dwnld_yb_tracking_enabled__label);
		try {
			checked = SettingsManager.getSettingAsBoolean(prefKey);
		}
		catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "problem reading key: " + prefKey, e);
			checked = false;
		}
		
		pref = getYbTrackingPref();

		if (pref == null) {
			// create check box preference with the current checked state
			SettingsBase.addCheckBoxPreference(context, category, prefKey, prefLabel, checked, rootCategoryKey);
		}
		else {
			pref.setCheckedAndNotify(checked);
		}

		// read AIS data enabled preference

		prefKey = PrefKeys.dwnldAisDataEnabledKey();
		prefLabel = res.getString(R.string.dwnld_ais_data_enabled__label);
		try {
			checked = SettingsManager.getSettingAsBoolean(prefKey);
		}
		catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "problem reading key: " + prefKey, e);
		}

		return ok;
	}

	/**
	 * Update Weather Routing preferences.
	 * 
	 * @return TRUE if the categories were found and any additional prefs added
	 */
	private boolean updateWeatherRoutingPrefs() {
		PreferenceCategory category;
		String logPrefix = "updateWeatherRoutingPrefs -- ";
		String prefKey, prefLabel, prefTitle;
		boolean checked;
		String rootCategoryKey;
		Resources res;
		Context context;
		SettingsBase activity;

		category = getWeatherRoutingCategory();
		if (category == null) {
			CLogger.warn(TAG, logPrefix + "Unable to find the root pref category!");
			return false;
		}

		res = getResources();
		context = getContext();
		activity = getSettingsActivity();
		rootCategoryKey = category.getKey();

		prefTitle = res.getString(R.string.general_dialog_list__title);
		
		prefKey = PrefKeys.dwnldRouteEnabledKey();
		prefLabel = res.getString(R.string.dwnld_route_enabled__label);
		try {
			checked = SettingsManager.getSettingAsBoolean(prefKey);
		}
		catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "problem reading key: " + prefKey, e);
			checked = false;
		}
		
		PWXCheckBoxPreference pref = getWeatherRoutingPref();

		if (pref == null) {
			SettingsBase.addCheckBoxPreference(context, category, prefKey, prefLabel, checked, rootCategoryKey);
		}
		else {
			pref.setCheckedAndNotify(checked);
		}

		getRoutingMode();
		
		prefKey = PrefKeys.dwnldRouteModeKey();
		prefLabel = res.getString(R.string.dwnld_route_mode__label);
		// The list preference is looked up by key, so it is created only on the first rebuild. Its
		// entries are set again each time.
		PWXListPreference existingPref = findListPreference(prefKey);

		if (existingPref == null) {
			// The new list preference is built with the settings activity rather than the plain
			// context used for the checkboxes.
			PWXListPreference listPref = SettingsBase.addListPreference(activity, category, prefKey, prefLabel, prefTitle, rootCategoryKey);
			existingPref = listPref;
		}

		// Failures while setting entries are swallowed, so the childpane title below is still
		// updated.
		try {
			existingPref.setEntries(R.array.routing_current_mode__labels);
			existingPref.setEntryValues(R.array.routing_current_mode__values);
			existingPref.setInitialValue(null);
		}
		catch (Exception e) {
			// entries/labels could not be set; carry on with the list as it is
		}

		// This step's result depends only on finding the routing childpane. The checkbox and list
		// updates above are applied either way.
		boolean ok = updateRoutingChildpaneName();

		return ok;
	}

    /**
     * This method is used for adding dynamic preferences that differ depending on selected download types.
     *
     * @return TRUE if the categories were found and any additional prefs added
     */
	private boolean addDynamicPreferences() {
		boolean ok = false;

        String logPrefix = "addDynamicPreferences -- ";
        SettingsBase activity = getSettingsActivity();

		if(activity == null) {
			CLogger.logAtPriority(TAG, Log.ERROR, logPrefix + "parent activity is null!");
			return false;
		}

		// The steps run in this order and stop at the first one that returns false, so a missing
		// category also skips every step after it. The download button is handled last, after
		// every size-affecting option has been set.
		try {
			ok = updateOffshorePrefs();
			
			if (ok) {
				ok = updateWeatherRoutingPrefs();
			}
			if (ok) {
				ok = updateGmdssPrefs();
			}
			if (ok) {
				ok = updateObservationsPrefs();
			}
			if (ok) {
				ok = updateOceanDataPrefs();
			}
			if (ok) {
				ok = updateSatImgryPrefs();
			}
			if (ok) {
				ok = updateTrackingPrefs();
			}
			if (ok) {
				ok = updateDownloadButtonPrefs();
			}
		}
		catch(Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "problem: ", e);
		}

		return ok;
	}

	/**
	 * Adds listeners for certain subclasses (well known preferences).  This method assume that pref values
	 * have <i>NOT</i> changed from time they were last updated.
	 */
    @Override
	protected void markListenerRemovalNeeded() {
		// Despite its name, this override calls the base method first and then attaches the change
		// and click listeners below.
		String logPrefix = TAG + ".addPreferenceListeners -- ";
		super.markListenerRemovalNeeded();

		DownloadOptionsSettings dlOptionsActivity = getDownloadOptionsSettings();
		// Without the owning activity no listeners are attached, and listenersAttached stays
		// false.
		if(dlOptionsActivity == null) {
			CLogger.logAtPriority(TAG, Log.ERROR, logPrefix + "activity was null! EXITING");
			return;
		}

		// Without a handler the deferred updates cannot be posted. In that case no listeners are
		// attached and listenersAttached stays false.
		final Handler handler = getHandler();
		if(handler == null) {
			return;
		}

		OffshoreSettingsManager offshorePrefMgr = OffshoreSettingsManager.getInstance();

		// setup the listener for the offshore-enabled checkbox
		Preference pref = getOffshorePref();
		if(pref != null) {
			final String key = pref.getKey();

			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					CLogger.logAtPriority(TAG, Log.DEBUG, getClassname() + ".onPreferenceChange["+key+"] changed to: "+newValue);

					// store the new value
					SettingsManager.addSettingNative(key, newValue, logPrefix);

					// The dependent update runs 100 ms later on the handler, after this callback
					// has returned true and the checkbox has taken the new value. The update
					// methods then read back the stored value and call setCheckedAndNotify on the
					// same pref outside this callback.
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// update anything dependent
							updateOffshorePrefs();

							// trigger refresh of download size
							recomputeSize();
						}
					}, 100L);

					// Returning true accepts the change, so the checkbox keeps the value the user
					// picked.
					return true;
				}
			});

		}
		else {
			CLogger.warn(TAG, getClassname() + " Failed to find offshore-enabled pref!");
		}

		// setup the listener for the Weather Routing-enabled checkbox
		pref = getWeatherRoutingPref();
		if(pref != null) {
			final String key = pref.getKey();

			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					CLogger.logAtPriority(TAG, Log.DEBUG, getClassname() + ".onPreferenceChange["+key+"] changed to: "+newValue);

					// store the new value
					SettingsManager.addSettingNative(key, newValue, logPrefix);

					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// update anything dependent
							updateWeatherRoutingPrefs();

							// trigger refresh of download size
							recomputeSize();
						}
					}, 100L);

					return true;
				}
			});

		}
		else {
			CLogger.warn(TAG, getClassname() + " Failed to find weatherrouting-enabled pref!");
		}

		// setup the listener for the Weather Routing mode list
		PWXListPreference listPref = getRouteModePref();
		if (listPref != null) {
			final String key = listPref.getKey();

			listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					CLogger.logAtPriority(TAG, Log.DEBUG, getClassname() + ".onPreferenceChange["+key+"] changed to: "+newValue);

					// store the new value
					SettingsManager.addSettingNative(key, newValue, logPrefix);

					// update anything dependent
					updateRoutingChildpaneName();

					return true;
				}
			});

		}
		else {
			CLogger.warn(TAG, getClassname() + " Failed to find route mode selector!");
		}

		// setup the listener for the GMDSS-enabled checkbox
		pref = getGmdssPref();
		if(pref != null) {
			final String key = pref.getKey();

			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					CLogger.logAtPriority(TAG, Log.DEBUG, getClassname() + ".onPreferenceChange["+key+"] changed to: "+newValue);

					// store the new value
					SettingsManager.addSettingNative(key, newValue, logPrefix);

					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// update anything dependent
							updateGmdssPrefs();

							// trigger refresh of download size
							recomputeSize();
						}
					}, 100L);

					return true;
				}
			});
		}
		else {
			CLogger.warn(TAG, getClassname() + " Failed to find gmdss-enabled pref!");
		}

		// setup the listener for the GMDSS regions checkbox
		pref = getGmdssRegionsPref();
		if(pref != null) {
			final String key = pref.getKey();

			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					CLogger.logAtPriority(TAG, Log.DEBUG, getClassname() + ".onPreferenceChange["+key+"] changed to: "+newValue);

					// store the new value
					SettingsManager.addSettingNative(key, newValue, logPrefix);

					// update anything dependent
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// A regions change reruns the whole GMDSS update, including the
							// region-not-selected note.
							updateGmdssPrefs();

							// trigger refresh of download size
							recomputeSize();
						}
					}, 100L);
					
					return true;
				}
			});
		}
		else {
			CLogger.warn(TAG, getClassname() + " Failed to find gmdss-enabled pref!");
		}

		// setup the listener for the OBS-enabled checkbox
		pref = getObservationsPref();
		if(pref != null) {
			final String key = pref.getKey();

			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					CLogger.logAtPriority(TAG, Log.DEBUG, getClassname() + ".onPreferenceChange["+key+"] changed to: "+newValue);

					// store the new value
					SettingsManager.addSettingNative(key, newValue, logPrefix);

					// update anything dependent
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// The observations update has no note, so rerunning it only refreshes
							// the checkbox.
							updateObservationsPrefs();

							// trigger refresh of download size
							recomputeSize();
						}
					}, 100L);
					
					return true;
				}
			});
		}
		else {
			CLogger.warn(TAG, getClassname() + " Failed to find observations-enabled pref!");
		}

		// setup the listener for the OCEANDATA-enabled checkbox
		pref = getOceanDataPref();
		if(pref != null) {
			final String key = pref.getKey();

			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					CLogger.logAtPriority(TAG, Log.DEBUG, getClassname() + ".onPreferenceChange["+key+"] changed to: "+newValue);

					// store the new value
					SettingsManager.addSettingNative(key, newValue, logPrefix);

					// update anything dependent
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// Rerunning the ocean data update also shows or hides the childpane
							// and refreshes the no-selection note.
							updateOceanDataPrefs();

							// trigger refresh of download size
							recomputeSize();
						}
					}, 100L);

					return true;
				}
			});
		}
		else {
			CLogger.warn(TAG, getClassname() + " Failed to find oceandata-enabled pref!");
		}

		// setup the listener for the SATIMG B&W-enabled checkbox
		pref = getSatImgryBwPref();
		if(pref != null) {
			final String key = pref.getKey();

			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					CLogger.logAtPriority(TAG, Log.DEBUG, getClassname() + ".onPreferenceChange["+key+"] changed to: "+newValue);

					// store the new value
					SettingsManager.addSettingNative(key, newValue, logPrefix);

					// update anything dependent
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// The B&W and colour listeners both rerun the full imagery update,
							// because the region note depends on whether either one is checked.
							updateSatImgryPrefs();
							
							// trigger refresh of download size
							recomputeSize();
						}
					}, 100L);

					return true;
				}
			});
		}
		else {
			CLogger.warn(TAG, getClassname() + " Failed to find satimg-bw-enabled pref!");
		}

		// setup the listener for the SATIMG COLOUR-enabled checkbox
		pref = getSatImgryColourPref();
		if(pref != null) {
			final String key = pref.getKey();

			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					CLogger.logAtPriority(TAG, Log.DEBUG, getClassname() + ".onPreferenceChange["+key+"] changed to: "+newValue);

					// store the new value
					SettingsManager.addSettingNative(key, newValue, logPrefix);

					// update anything dependent
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							updateSatImgryPrefs();

							// trigger refresh of download size
							recomputeSize();
						}
					}, 100L);

					return true;
				}
			});
		}
		else {
			CLogger.warn(TAG, getClassname() + " Failed to find satimg-colour-enabled pref!");
		}

		// setup the listener for the GPS tracking-enabled checkbox
		pref = getGpsTrackingPref();
		if(pref != null) {
			final String key = pref.getKey();

			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					CLogger.logAtPriority(TAG, Log.DEBUG, getClassname() + ".onPreferenceChange["+key+"] changed to: "+newValue);

					// store the new value
					SettingsManager.addSettingNative(key, newValue, logPrefix);

					// update anything dependent
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							updateTrackingPrefs();

							// trigger refresh of download size
							recomputeSize();
						}
					}, 100L);

					return true;
				}
			});
		}
		else {
			CLogger.warn(TAG, getClassname() + " Failed to find satimg-colour-enabled pref!");
		}

        // setup the listener for the YB tracking-enabled checkbox
        pref = getYbTrackingPref();
        if(pref != null) {
            final String key = pref.getKey();

            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    CLogger.logAtPriority(TAG, Log.DEBUG, getClassname() + ".onPreferenceChange["+key+"] changed to: "+newValue);

                    // store the new value
                    SettingsManager.addSettingNative(key, newValue, logPrefix);

                    // update anything dependent
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // A YB change reruns the whole tracking update, so the GPS checkbox is
                            // refreshed as well.
                            updateTrackingPrefs();

                            // trigger refresh of download size
                            recomputeSize();
                        }
                    }, 100L);

                    return true;
                }
            });
        }
        else {
            CLogger.warn(TAG, getClassname() + " Failed to find satimg-colour-enabled pref!");
        }

        // setup the listener for the AIS tracking-enabled checkbox
        pref = getAisDataPref();
        if(pref != null) {
            final String key = pref.getKey();

            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    CLogger.logAtPriority(TAG, Log.DEBUG, getClassname() + ".onPreferenceChange["+key+"] changed to: "+newValue);

                    // store the new value
                    SettingsManager.addSettingNative(key, newValue, logPrefix);

                    // update anything dependent
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // An AIS change reruns the whole tracking update, which re-reads GPS,
                            // YB and AIS together.
                            updateTrackingPrefs();

                            // trigger refresh of download size
                            recomputeSize();
                        }
                    }, 100L);

                    return true;
                }
            });
        }
        else {
            CLogger.warn(TAG, getClassname() + " Failed to find satimg-colour-enabled pref!");
        }

        // setup listener for the download button
		pref = getDownloadButtonPref();
		if(pref != null) {
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					CLogger.logAtPriority(TAG, Log.DEBUG, getClassname() + ".onPreferenceClick[ dwnldButton ] fired");

					// kick off a download via the handler

					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							// requestDownload already catches its own errors. This catch keeps
							// anything else from escaping the posted runnable.
							try {
								// get the download activity and request download of data
								requestDownload();
							}
							catch(Exception e) {
								CLogger.errorWithThrowable(TAG, "Problem with download action", e);
							}
						}

					}, 100L);

					return true;
				}

			});
		}
		else {
			CLogger.warn(TAG, getClassname() + " Failed to find download Button!");
		}

		// This is set even when some prefs were not found and were skipped above.
		listenersAttached = true;
	}
	
	//=========================
	//=== Overridden methods ==
	//=========================

    /**
     * Called after the controller has added back/rebuilt preferences based on any persistent prefs
     * that are already present.
     */
	@Override
	protected void onPreferencesRebuilt() {

        // buildLock is static, so rebuilds are serialised across every instance of this fragment,
        // not only within this one.
        synchronized (buildLock) {
            // Rebuild requests are only honoured between onStart and onStop. Outside that window
            // the request is dropped, not queued, so nothing is built or wired up while the
            // fragment is stopped.
            if (!mRebuildsAllowed) {
                return; // skipping
            }

            String logPrefix = "buildDynamicPrefsForFragment -- ";

            // add dynamic preferences based on current settings
            if(addDynamicPreferences()) {
                // Listeners are attached only when every update step succeeded. If any category or
                // childpane is missing, some prefs may already have been added, but none of them
                // get listeners.
                markListenerRemovalNeeded();
            } else {
                CLogger.logAtPriority(TAG, Log.ERROR, logPrefix + "problem adding prefs (no listeners added either)");
            }
        }
	}

	/**
	 * Method to obtain the XML resource name (without extension) that is used
	 * to build the contents of this preference fragment.
	 *
	 * @return preference XML resource filename (minus the extension)
	 */
	@Override
	protected String getPreferenceXmlName() {
	    // Resolved as a resource name, so renaming the XML file also requires changing this
	    // string.
	    return "downloadoptions_prefs";
	}

	/**
	 * Return an identifier for ourself (mainly for diagnostics).
	 *
	 * @return response class name
	 */
	@Override
	public String getClassname() { return TAG; }

	/**
	 * Removes the listeners added to the well known preferences.
	 */
	@Override
	protected void removePreferenceListeners() {
		String logPrefix = TAG + ".removePreferenceListeners -- ";
		try {
			// Removal only runs after listeners were attached. The flag is cleared only when every
			// removal call gets through without throwing.
			if (listenersAttached) {
				clearPreferenceListener(getOffshorePref());
				clearPreferenceListener(getWeatherRoutingPref());
				clearPreferenceListener(getRouteModePref());
				clearPreferenceListener(getGmdssPref());
				clearPreferenceListener(getGmdssRegionsPref());
				clearPreferenceListener(getObservationsPref());
				clearPreferenceListener(getOceanDataPref());
				clearPreferenceListener(getSatImgryBwPref());
				clearPreferenceListener(getSatImgryColourPref());
				clearPreferenceListener(getGpsTrackingPref());
				clearPreferenceListener(getYbTrackingPref());
				clearPreferenceListener(getAisDataPref());

				// The download button uses a click listener, not a change listener, so it is
				// cleared here separately.
				Preference pref = getDownloadButtonPref();
				if (pref != null) {
					pref.setOnPreferenceClickListener(null);
				}

				listenersAttached = false;
			}
		}
		catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "problem removing listeners: ", e);
		}
		finally {
			// These run in finally, so the base cleanup always happens, even when a removal call
			// throws.
			clearListenerRemovalNeeded();
			super.removePreferenceListeners();
		}
	}


    //=====================
    //=== Interface
    //=====================


    /**
     * This event is caused by the reporting of a newly computed total download size.  Since the
     * download size is shown in the UI, the summary of the download button is updated with the
     * new value.
     *
     * @param eb the size update message
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(DownloadsSizeUpdate eb) {
        String logPrefix = TAG + ".onMessageEvent [DownloadsSizeUpdate]";

        // Delivered on the main thread in posting order (MAIN_ORDERED), so the button summary can
        // be set directly from here.
        if(eb == null) {
            // if no args ... shouldn't happen but handle gracefully
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, logPrefix + " -- got null!");
            return;
        }

        // not much to process, just update
        updateDownloadButtonSummary();
    }


	/**
	 * Updates the summary of the download button.
	 */
	public void updateDownloadButtonSummary() {
		String summary;

		Preference pref = getDownloadButtonPref();
		// This is a no-op until updateDownloadButtonPrefs has added the button.
		if(pref == null) {
			return;
		}

		summary = makeDownloadButtonSummary();
		pref.setSummary(summary);
	}


    /**
     * Triggered when the fragment is resumed.  It ensures the GRIB note is
     * shown or hidden according to the current settings.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The note is re-evaluated on every resume, not only on rebuilds, so it follows the
        // current model list and offshore state.
        showHideGribNote();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Register before allowing rebuilds. onStop undoes both in the reverse order.
        registerEventBus();
        mRebuildsAllowed = true;
    }

	@Override
    public void onStop() {
        // Rebuilds are blocked first, so none can start while the fragment unregisters from the
        // bus and stops.
        mRebuildsAllowed = false;
        unregisterEventBus();
        super.onStop();
    }
}
