/*
 * Builds the route-planning forecast settings screen. Several of its categories are emptied and
 * refilled each time buildDynamicPrefs runs. The optimisation category is kept only in routing
 * mode and the departures category only in planning mode; after that, the start-time, motoring and
 * polar speed categories are rebuilt in that order. Nested fields appear only when a controlling
 * value allows them: an alternative start time when start-now is unchecked, boat speed and
 * threshold when motoring is checked, and wind and swell limits when optimising for comfort. The
 * screen lives in a RoutePlanFcastFragment, which createPWPrefFragment reuses by tag or creates.
 */
package com.evledor.offshore.pref.gui;

import com.evledor.mobile.android.util.DateUtils;
import android.content.res.Resources;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.evledor.mobile.android.pref.gui.PWPreferenceFragment;
import com.evledor.mobile.android.pref.gui.SettingsCommon;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWDateTimePickerPreference;
import com.evledor.mobile.android.pref.widget.PWEditNumberPreference;
import com.evledor.mobile.android.pref.widget.PWListPreference;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.offshore.ported.BaseDownloader;

import org.joda.time.DateTimeZone;

/**
 * Activity that wraps the display of the Fragment that shows the RoutePlanner prefs.
 */
public class RoutePlanFcastSettings extends SettingsCommon
{
    public static final String TAG = RoutePlanFcastSettings.class.getSimpleName();

    public static final String KEY_ROUTEPLANFCAST = "download_prefs";

    /**
     * Used to figure out if we currently think the Enabled checkbox is checked
     * or not.
     */
    public static enum CheckState
    {
        /**
         * Tri-state result of reading a checkbox from the screen. UNKNOWN means the screen or the
         * checkbox was not found. Callers test for CHECKED or UNCHECKED explicitly, so UNKNOWN
         * hides the nested fields in both the motoring and the start-time sections.
         */
        UNKNOWN (0), 
        CHECKED (1), 
        UNCHECKED (2);

        public final int code;

        CheckState(int code)
        {
            this.code = code;
        }
    }

    /**
     * Builds the Motoring section dynamically
     * 
     * @param prefScreen
     */
    private void buildMotoringPrefs(PreferenceScreen prefScreen)
    {

        // Without the category there is nothing to rebuild, so an error is logged and the screen
        // is left as it is.
        PreferenceCategory category = findMotoringCategory(prefScreen);
        if (category == null)
        {
            CLogger.error(TAG, "Unable to build the motoring prefs dynamically");
            return;
        }

        // rebuild this category from scratch
        category.removeAll();

        Resources res = getResources();
        String catKey = PrefKeys.dwnldRouteMotoringCategoryKey();

        // always show this
        String enableTxt = res.getString(R.string.dwnld_route_motoring_enabled__label);
        String motoringKey = PrefKeys.dwnldRouteMotoringEnabledKey();
        // The enable checkbox is re-added before shouldShowNestedMotoringPrefs runs, because that
        // check finds the box on the screen. After removeAll, a lookup made before this line would
        // miss the box and return UNKNOWN, hiding the nested fields.
        SettingsCommon.addCheckBoxPreference(this, category, motoringKey, enableTxt, false, catKey);

        // show the rest only if we're enabled
        if (shouldShowNestedMotoringPrefs(prefScreen))
        {
            String boatSpeedTxt = res.getString(R.string.dwnld_route_motoring_boatspeed__label);
            String boatSpeedKey = PrefKeys.dwnldRouteMotoringBoatspeedKey();

            String msgTxt = res.getString(R.string.dwnld_route_motoring_dialog__message);
            // Boat speed defaults to "8.0" and accepts decimals. Its dialog message text is shared
            // with the threshold field below.
            PWEditNumberPreference numPref = SettingsCommon.addNumericPreference(this, category, boatSpeedKey, boatSpeedTxt, msgTxt, "8.0", motoringKey);
            numPref.setNumberType(PWEditNumberPreference.NumberType.DECIMAL);
            
            String threshTxt = res.getString(R.string.dwnld_route_motoring_threshold__label);
            String threshKey = PrefKeys.dwnldRouteMotoringThresholdKey();
            // Threshold defaults to "4.0", reuses the numPref variable and the same dialog
            // message, and is also limited to decimals.
            numPref = SettingsCommon.addNumericPreference(this, category, threshKey, threshTxt, msgTxt, "4.0", motoringKey);
            numPref.setNumberType(PWEditNumberPreference.NumberType.DECIMAL);
        }

    }

    private void buildPolarPrefs(PreferenceScreen prefScreen)
    {

        // find the settings category in it
        PreferenceCategory catSpeedPref = findPolarCategory(prefScreen);
        if (catSpeedPref == null)
        {
            CLogger.error(TAG, "Unable to build the polar dynamically");
            return;
        }

        // Fallback shown if reading the stored value throws, so the field then displays 100.
        long speedVal = 100;

        String msg = "buildPolarPrefs -- starting...";

        // rebuild this category from scratch
        catSpeedPref.removeAll();

        Resources res = getResources();

        String catKey = PrefKeys.routingPolarspeedadjustmentCategoryKey();
        String speedAdTxt = res.getString(R.string.dwnld_route_polar_speedadjustment__label);
        String speedKey = PrefKeys.dwnldRoutePolarSpeedadjustmentKey();
        // Added with no dialog message and "100.0" as the default, then restricted to whole-number
        // entry.
        PWEditNumberPreference numPref = SettingsCommon.addNumericPreference(this, catSpeedPref, speedKey, speedAdTxt, null, "100.0", catKey);

        numPref.setNumberType(PWEditNumberPreference.NumberType.WHOLE);

        // show the currently stored value
        try{
            // Reads the stored value so that the field text matches it after the rebuild.
            speedVal = SettingsManager.getSettingAsLong(speedKey);
        }
        catch(Exception ex){
            CLogger.errorWithThrowable(TAG, "buildPolarPrefs -- problem reading from key: " + speedKey, ex);
        }
        
        // Trace: a stored 95 gives the text "95"; a failed read leaves speedVal at 100 and gives
        // "100".
        numPref.setText(String.valueOf(speedVal));
        
        msg = "buildPolarPrefs -- " + "complete";
    }

    /**
     * The fcast departures prefs start time are built dynamically.
     * 
     * @param prefScreen
     */
    private void buildStartTimePrefs(PreferenceScreen prefScreen)
    {

        // find the settings category in it
        PreferenceCategory category = findStartTimeCategory(prefScreen);
        if (category == null)
        {
            CLogger.error(TAG, "buildStartTimePrefs -- " + "Unable to build the motoring start time dynamically");
            return;
        }
        String msg = "buildStartTimePrefs -- starting...";

        // rebuild this category from scratch
        category.removeAll();

        Resources res = getResources();

        String catKey = PrefKeys.dwnldRouteStarttimeCategoryKey();

        // always show this
        String startNowTxt = res.getString(R.string.dwnld_startnow_enabled__label);
        String nowKey = PrefKeys.dwnldStartnowEnabledKey();
        // Start-now is re-added with a default of true before getStartNowState looks it up on the
        // screen. Otherwise the lookup after removeAll would return UNKNOWN.
        SettingsCommon.addCheckBoxPreference(this, category, nowKey, startNowTxt, true, catKey);

        // show the rest if we're NOT start now
        boolean showAlternativeStartOption = getStartNowState(prefScreen) == CheckState.UNCHECKED;
        // Only an explicit UNCHECKED adds the date-time picker. UNKNOWN, like CHECKED, leaves the
        // category holding just the checkbox.
        if (showAlternativeStartOption)
        {
            String startAltTxt = res.getString(R.string.dwnld_start_alternative__label);
            String startAltKey = PrefKeys.dwnldStartAlternativeKey();

            String msgTxt = res.getString(R.string.dwnld_start_alternative_dialog__message);
            PWDateTimePickerPreference datePref = SettingsCommon.addDateTimePickerPreference(this, category, startAltKey, startAltTxt, msgTxt, catKey);

            // The picker's zone comes from the stored time zone ID. DateTimeZone.forID throws
            // IllegalArgumentException for an unrecognised ID; that exception reaches the catch in
            // buildDynamicPrefs and skips the motoring and polar rebuilds for this pass.
            String tz = SettingsManager.getTimeZone();

            // show the stored alternative start time, or now, in the configured zone
            datePref.setZone(DateTimeZone.forID(tz));

            long currTime = currentUnixStyleTime(prefScreen);
            // Passes saveTime the stored alternative start time if there is one, otherwise the
            // current UTC time from currentUnixStyleTime.
            datePref.saveTime(currTime);
        }
        msg = "buildStartTimePrefs -- " + "complete";
    }

    /**
     * Returns the stored alternative start time. It falls back to DateUtils.unixNowUTC() when the
     * key has no value or the read throws.
     */
    private long currentUnixStyleTime(PreferenceScreen prefScreen)
    {
        String startAltKey = PrefKeys.dwnldStartAlternativeKey();
        long nowTime = DateUtils.unixNowUTC();

        // most importantly, use the alt pref, if there is one
        try{
            // The current time is passed as the default, so a missing key yields now without a
            // separate branch.
            nowTime = SettingsManager.getSettingAsLongOrDefault(startAltKey, nowTime);
        }
        catch (Exception e) {
            CLogger.error(TAG, "currentUnixStyleTime -- problem reading key: " + startAltKey);
        }
        
        return nowTime;
    }

    /**
     * Reads the checkbox widget currently on the screen and maps isChecked to CHECKED or
     * UNCHECKED. A null screen or a missing checkbox gives UNKNOWN.
     */
    private CheckState getMotoringEnabledState(PreferenceScreen prefScreen)
    {
        String tag = "getMotoringEnabledState -- ";

        if (prefScreen == null)
        {
            CLogger.error(TAG, tag + "pref screen is null");
            return CheckState.UNKNOWN;
        }

        CheckBoxPreference motoring = findMotoringCheckBox(prefScreen);
        if (motoring == null)
        {
            CLogger.error(TAG, tag + "Unable to find motoringEnabled");
            return CheckState.UNKNOWN;
        }
        boolean enabled = motoring.isChecked();
        String msg = tag + "found checkbox currently: " + enabled;
        return (enabled ? CheckState.CHECKED : CheckState.UNCHECKED);

    }

    /**
     * Looks the departures category up by key and returns null when it is absent.
     * PreferenceGroup.findPreference also searches nested groups, and the cast throws
     * ClassCastException if a non-category uses the key.
     */
    private PreferenceCategory findDeparturesCategory(PreferenceScreen prefScreen)
    {
        String catKey = PrefKeys.dwnldRoutePlanCategoryKey();

        // find the settings category in it
        PreferenceCategory category = (PreferenceCategory) prefScreen.findPreference(catKey);

        if (category == null)
        {
            String msg = "Category missing -- key: " + catKey + " ... EXITING!";
        }
        else
        {
            String msg = "Found category -- title: " + category.getTitle() + " ; key: " + catKey;
        }

        return category;
    }

    /**
     * Same lookup as for departures, using the motoring category key; returns null when the
     * category is missing.
     */
    private PreferenceCategory findMotoringCategory(PreferenceScreen prefScreen)
    {
        String catKey = PrefKeys.dwnldRouteMotoringCategoryKey();

        // find the settings category in it
        PreferenceCategory category = (PreferenceCategory) prefScreen.findPreference(catKey);

        if (category == null)
        {
            String msg = "Category missing -- key: " + catKey + " ... EXITING!";
        }
        else
        {
            String msg = "Found category -- title: " + category.getTitle() + " ; key: " + catKey;
        }

        return category;

    }

    /**
     * Returns the live motoring checkbox, or null if its key is not on the screen. It throws
     * ClassCastException if the key belongs to another preference type.
     */
    public static PWCheckBoxPreference findMotoringCheckBox(PreferenceScreen prefScreen)
    {
        PWCheckBoxPreference resultPref = null;
        String prefKey = PrefKeys.dwnldRouteMotoringEnabledKey();
        resultPref = (PWCheckBoxPreference) prefScreen.findPreference(prefKey);

        return resultPref;
    }

    /**
     * Same lookup pattern, using the polar speed adjustment category key.
     */
    private PreferenceCategory findPolarCategory(PreferenceScreen prefScreen)
    {
        String catKey = PrefKeys.routingPolarspeedadjustmentCategoryKey();

        // find the settings category in it
        PreferenceCategory category = (PreferenceCategory) prefScreen.findPreference(catKey);

        if (category == null)
        {
            String msg = "Category missing -- key: " + catKey + " ... EXITING!";
        }
        else
        {
            String msg = "Found category -- title: " + category.getTitle() + " ; key: " + catKey;
        }

        return category;
    }

    /**
     * Same lookup pattern, using the start-time category key.
     */
    private PreferenceCategory findStartTimeCategory(PreferenceScreen prefScreen)
    {
        String catKey = PrefKeys.dwnldRouteStarttimeCategoryKey();

        // find the settings category in it
        PreferenceCategory category = (PreferenceCategory) prefScreen.findPreference(catKey);

        if (category == null)
        {
            String msg = "Category missing -- key: " + catKey + " ... EXITING!";
        }
        else
        {
            String msg = "Found category -- title: " + category.getTitle() + " ; key: " + catKey;
        }

        return category;
    }

    /**
     * Returns the live start-now checkbox, or null if it is not on the screen.
     */
    public static PWCheckBoxPreference findStartNowCheckBox(PreferenceScreen prefScreen)
    {
        PWCheckBoxPreference resultPref = null;
        String prefKey = PrefKeys.dwnldStartnowEnabledKey();
        resultPref = (PWCheckBoxPreference) prefScreen.findPreference(prefKey);

        return resultPref;
    }

    /**
     * Returns the optimise-for list preference, or null when it is not on the screen, for example
     * outside routing mode after its category is removed.
     */
    public static PWListPreference findOptimiseForPreference(PreferenceScreen prefScreen)
    {
        String prefKey = PrefKeys.dwnldRouteOptimiseforKey();
        PWListPreference pref = (PWListPreference) prefScreen.findPreference(prefKey);
        return pref;
    }

    /**
     * Same lookup pattern, using the route optimisation category key.
     */
    private PreferenceCategory findRouteOptimisationCategory(PreferenceScreen prefScreen)
    {
        String catKey = PrefKeys.dwnldRouteOptimizerouteCategoryKey();

        // find the settings category
        PreferenceCategory category = (PreferenceCategory) prefScreen.findPreference(catKey);

        if (category == null)
        {
            String msg = "Category missing -- key: " + catKey + " ... EXITING!";
        }
        else
        {
            String msg = "Found category -- title: " + category.getTitle() + " ; key: " + catKey;
        }

        return category;
    }

    /**
     * Mirrors getMotoringEnabledState for the start-now checkbox: UNKNOWN when the screen is null
     * or the box is missing, otherwise CHECKED or UNCHECKED from the widget's current state.
     */
    private CheckState getStartNowState(PreferenceScreen prefScreen)
    {
        String tag = "getStartNowState -- ";

        if (prefScreen == null)
        {
            CLogger.error(TAG, tag + "pref screen is null");
            return CheckState.UNKNOWN;
        }

        CheckBoxPreference pref = findStartNowCheckBox(prefScreen);
        if (pref == null)
        {
            CLogger.error(TAG, tag + "Unable to find motoringEnabled");
            return CheckState.UNKNOWN;
        }
        boolean enabled = pref.isChecked();
        String msg = tag + "found checkbox currently: " + enabled;
        return (enabled ? CheckState.CHECKED : CheckState.UNCHECKED);

    }

    /**
     * Removes the whole departures category rather than emptying it. Later lookups for the
     * category or anything inside it then return null.
     */
    private void removeDeparturesPrefs(PreferenceScreen prefScreen)
    {
        PreferenceCategory category = findDeparturesCategory(prefScreen);
        if (category == null)
        {
            CLogger.error(TAG, "Unable to find the departures prefs dynamically");
            return;
        }

        // remove the whole category from the screen
        prefScreen.removePreference(category);
    }

    /**
     * Removes the whole route optimisation category from the screen, so buildComfortPrefs finds
     * nothing to fill.
     */
    private void removeRouteOptimisationPrefs(PreferenceScreen prefScreen)
    {
        PreferenceCategory category = findRouteOptimisationCategory(prefScreen);
        if (category == null)
        {
            CLogger.error(TAG, "Unable to find the route optimzation prefs dynamically");
            return;
        }

        // remove the whole category from the screen
        prefScreen.removePreference(category);
    }

    private void hideDeparturesIfNotPlanning(PreferenceScreen prefScreen)
    {

        // only show the start time if we're planning mode
        Resources res = getResources();
        String expectMode = DownloadSettings.getPrefMode();
        String planMode = res.getString(R.string.route_mode_planning__value);

        // The comparison calls equals on the planning value, so a null mode from DownloadSettings
        // counts as not planning and also removes the category.
        if (!planMode.equals(expectMode))
        {
            removeDeparturesPrefs(prefScreen);
        }
    }

    /**
     * Any exception while reading the state is logged and treated as not checked, so the nested
     * motoring fields stay hidden.
     */
    private boolean shouldShowNestedMotoringPrefs(PreferenceScreen prefScreen)
    {
        boolean show = false;
        try{
            CheckState state = getMotoringEnabledState(prefScreen);
            show = CheckState.CHECKED == state;
        }
        catch(Exception ex){
            CLogger.errorWithThrowable(TAG, "problem in showNestedMotoringPrefs", ex);
        }

        return show;
    }

    /**
     * Creates a new RoutePlanFcastFragment through its factory. createPWPrefFragment calls this
     * when no fragment with the tag is registered yet.
     */
    protected PWPreferenceFragment getMappingName()
    {
        return RoutePlanFcastFragment.findSettingsScreen();
    }

    /**
     * Returns RoutePlanFcastFragment.TAG, which createPWPrefFragment uses both to look up the
     * fragment and to register it in the replace transaction.
     */
    public String isBundleRequired()
    {
       return RoutePlanFcastFragment.TAG;
    }

    /**
     * Build all the prefs that are dynamic because they depend on other settings.
     */
    @Override
    protected void buildDynamicPrefs(PreferenceScreen prefs)
    {
        String tag = ".buildDynamicPrefsForActivity";
        String msg = getLogTag() + tag + " -- " + "starting...";

        PreferenceScreen prefScreen = prefs;

        // Mode-dependent removals come first: buildComfortPrefs removes the optimisation category
        // outside routing mode, then the departures category goes outside planning mode. Each
        // builder after that logs and returns if its category is no longer found.
        if (prefScreen != null)
        {
            // All five steps share this one try block. An exception in any step is logged, and the
            // steps after it are skipped for this pass.
            try
            {
                // build the comfort prefs
                buildComfortPrefs(prefScreen);

                // hide the dep time prefs if not planning
                hideDeparturesIfNotPlanning(prefScreen);

                // always build the start time section
                buildStartTimePrefs(prefScreen);

                // always build the motoring section
                buildMotoringPrefs(prefScreen);

                // always build the speed pref section
                buildPolarPrefs(prefScreen);

                msg = tag + " -- " + "done";
            }
            catch (Exception e)
            {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, tag + " -- " + "problem building prefs", e);
            }
        }
        else
        {
            msg = tag + " -- " + "prefScreen is null!";
        }
    }
    /* (non-Javadoc)
     * @see com.evledor.mobile.android.pref.gui.SettingsCommon#isKnownFragment(java.lang.String)
     */
    @Override
    protected boolean isKnownFragment(String fragName)
    {
        // Only RoutePlanFcastFragment, matched by its fully qualified class name, is accepted.
        return RoutePlanFcastFragment.class.getName().equals(fragName);
    }
    
    /* (non-Javadoc)
     * @see com.evledor.mobile.android.pref.gui.SettingsCommon#createPWPrefFragment()
     */
    @Override
    protected void createPWPrefFragment()
    {
        String needTag = isBundleRequired();
        String msg = getLogTag() + " -- getPWPrefFragment: we want a fragment with tag: " + needTag;
        
        // Reuses a fragment already registered under the tag, such as one the FragmentManager
        // restored, and builds a new one only when none is found.
        PWPreferenceFragment prefFragment = (PWPreferenceFragment) getFragmentManager().findFragmentByTag(needTag);
        
        if (prefFragment == null)
        {
            msg = getLogTag() + " -- getPWPrefFragment: creating new fragment";
            prefFragment = getMappingName();
        }
        else if (prefFragment != null)
        {
            msg = getLogTag() + " -- getPWPrefFragment: fragment already existed";
        }
        if (prefFragment != null)
        {
            // Replacing android.R.id.content under the same tag lets the next call find this
            // fragment instead of creating another.
            getFragmentManager().beginTransaction().replace(android.R.id.content, prefFragment, needTag)
                    .commit();
            
        }
        else
        {
            CLogger.error(TAG, getLogTag() + " -- getPWPrefFragment: unable to create/find fragment with tag: " + needTag);
        }
        
    }

    @Override
    protected void onResume()
    {
        // Rebuilds are allowed again before the base class resumes.
        BaseDownloader.setRebuildAllowed(true);
        super.onResume();
        String msg = getLogTag() + ".onResume -- done.";
        
    }

    /**
     * This method is responsible for all things that need to happen before we 
     * attempt to make the heading list or dynamic pref screen menu.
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

    private void buildComfortPrefs(PreferenceScreen prefs)
    {

        // only show this in the routing mode -- remove if planning
        Resources res = getResources();
        String expectMode = DownloadSettings.getPrefMode();
        String routeMode = res.getString(R.string.route_mode_routing__value);
        // Outside routing mode the whole optimisation category is removed and nothing is built. A
        // null mode also fails the equals test and removes it.
        if (!routeMode.equals(expectMode))
        {
            removeRouteOptimisationPrefs(prefs);
            return;
        }

        // find the category in the screen
        PreferenceCategory category = findRouteOptimisationCategory(prefs);
        if (category == null)
        {
            CLogger.error(TAG, "Unable to build the comfort prefs dynamically");
            return;
        }

        // remove the prefs so that we have a full list each time
        category.removeAll();

        // always show generic Optimisation prefs
        String key = PrefKeys.dwnldRouteOptimiseforKey();
        String title = res.getString(R.string.dwnld_route_optimisefor__label);
        String emptyText = res.getString(R.string.general_dialog_list__title);
        PWListPreference listPref = SettingsCommon.addListPreference(this, category, key, title, emptyText, null);
        // If adding the list returns null, the category stays empty after the removeAll above.
        if (listPref == null)
        {
            return;
        }

        // set entries and values
        listPref.setEntries(R.array.routing_optimisefor__labels);
        listPref.setEntryValues(R.array.routing_optimisefor__values);
        listPref.updateSummary(true, null);

        // read the stored pref
        String val = listPref.getValue();

        // display categories depending on the OptimiseFor value
        String comfortVal = getResources().getString(R.string.routing_optimisefor_comfort__value);
        // A list with no stored value returns null and shows only the list itself. Only the
        // comfort value adds the wind and swell limit fields below it.
        if (val != null && val.equals(comfortVal))
        {

            // create comfort prefs here

            String windTxt = res.getString(R.string.dwnld_route_comfortwindlimit__label);
            String windKey = PrefKeys.dwnldRouteComfortwindlimitKey();
            // Wind limit defaults to "25" as a whole number; the swell limit below defaults to
            // "5.0" as a decimal. Both pass the optimise-for key as the last argument, as the
            // motoring fields pass the motoring enable key.
            PWEditNumberPreference numPref = SettingsCommon.addNumericPreference(this, category, windKey, windTxt, null, "25", key);
            numPref.setNumberType(PWEditNumberPreference.NumberType.WHOLE);

            String swellTxt = res.getString(R.string.dwnld_route_comfortswelllimit__label);
            String swellKey = PrefKeys.dwnldRouteComfortswelllimitKey();

            numPref = SettingsCommon.addNumericPreference(this, category, swellKey, swellTxt, null, "5.0", key);
            numPref.setNumberType(PWEditNumberPreference.NumberType.DECIMAL);

        }

    }

    @Override
    protected String getMappingKey()
    {
        String title = DownloadSettings.getRoutingModeTitle(this);
        // A null or empty routing-mode title falls back to the unknown-mode string, so a title
        // string is still returned.
        if (title == null || title.length() == 0)
            title = getString(R.string.route_mode_unknown__title);
        return title;
    }

    /**
     * Returns the polar speed field, or null if it is not on the screen. A cast to
     * PWEditNumberPreference fails with ClassCastException for any other type.
     */
    public static PWEditNumberPreference findPolarSpeedPreference(PreferenceScreen prefScreen)
    {
        String prefKey = PrefKeys.dwnldRoutePolarSpeedadjustmentKey();
        return (PWEditNumberPreference) prefScreen.findPreference(prefKey);
    }
    
    /**
     * RETURN: load the resource xml for this type of screen - usually
     * empty for headers or if dynamic. 
     */
    @Override
    protected int getLayoutResId()
    {
        return R.xml.routeplanfcast_headers;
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
