package com.evledor.offshore.pref.gui;

import com.evledor.util.AlerterCallback;
import com.evledor.util.Alerter;
import com.evledor.mobile.android.util.AppUtils;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.pref.gui.PWPreferenceFragment;
import com.evledor.mobile.android.pref.gui.SettingsCommon;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWListPreference;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.IridiumGoReady;
import com.evledor.offshore.eventbus.NetworkConnectionChanged;
import com.evledor.offshore.eventbus.PropertyStringUpdate;
import com.evledor.offshore.eventbus.PropertyUpdate;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;
import com.evledor.offshore.utils.DeviceUtils;
import com.evledor.util.PWConnectionHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Offshore Settings screen for managing the Iridium Go! device.
 */
public class IridiumSettings extends SettingsCommon { 
 
    public static final String TAG = IridiumSettings.class.getSimpleName();
    
    private static final String EVENT_TAG = "IridiumSetns.EventBus";

    public static final String KEY_IRIDIUM = "general_prefs";
    
    private String progressSummary; 
    private String wifiName;
    private boolean summaryOverridden = false;
    private boolean offline;

    private static final String CANT_FIND_DEVICE = "Could not connect to IridiumGO! Please " +
            "check the IP address, Username, Password and Wi-Fi connection.";
    
    /**
     * Returns the summary to show on the command button
     * 
     * @return command button summary
     */
    private String getDirtyList() {
        String value = progressSummary;
        // The progress text wins only while the override flag is set and the text is non-null.
        // Otherwise the summary comes from DeviceUtils.
        if (!summaryOverridden || value == null) {
        	value = DeviceUtils.getCommandSummary();
        }
        // Only a summary that is exactly one no-break space matches. Other blank strings are
        // returned unchanged.
        if ("\u00a0".equals(value))  
        	runSetupSteps(false);
        return value;
    }

    /**
     * Returns the title of the command button ('verify' or 'apply')
     * 
     * @return command button title
     */
    private String getListenerSource() {
        Resources res = getResources();
        String listenerSource = res.getString(R.string.iridium_comand_verify__label);
        // The title reads "verify" until the device is verified, then "apply".
        if (DeviceUtils.isDeviceVerified())
            listenerSource = res.getString(R.string.iridium_comand_apply__label);
        return listenerSource;
    }

    /**
     * Gets the GPS State Entry labels
     * 
     * @return gps state labels
     */
    private CharSequence[] getPrefMode()
    {
        List<String> mode = new ArrayList<String>();
        Resources res = getResources();
        mode.add(res.getString(R.string.iridium_gpsstateoption1__label));
        mode.add(res.getString(R.string.iridium_gpsstateoption2__label));
        // The third option is offered only when the stored GPS state is 2. ListPreference pairs
        // labels with values by index, so this rule and the order must match defaultListenerSource
        // exactly, or a label will show the wrong value.
        long pollRate = SettingsManager.getSettingAsLongOrDefault("IridiumGO_GPSState", 0L);
        if (2L == pollRate)
            mode.add(res.getString(R.string.iridium_gpsstateoption3__label));
        String[] array = new String[mode.size()];
        mode.toArray(array);
        return array;
    }

    /**
     * Gets the GPS State Entry values
     * 
     * @return gps state values
     */
    private CharSequence[] defaultListenerSource()
    {
        List<String> listenerSource = new ArrayList<String>();
        Resources res = getResources();
        listenerSource.add(res.getString(R.string.iridium_gpsstateoption1__value));
        listenerSource.add(res.getString(R.string.iridium_gpsstateoption2__value));
        // This must stay in step with getPrefMode: same condition, same order and same length,
        // because ListPreference pairs entries with entry values by index.
        long pollRate = SettingsManager.getSettingAsLongOrDefault("IridiumGO_GPSState", 0L);
        if (2L == pollRate)
            listenerSource.add(res.getString(R.string.iridium_gpsstateoption3__value));

        String[] array = new String[listenerSource.size()];
        listenerSource.toArray(array);
        return array;
    }

    /**
     * Gets the Tracking Option Entry labels
     * 
     * @return tracking option labels
     */
    private CharSequence[] clearDirtyList() {
        List<String> trackingOptionEntries = new ArrayList<String>();
        Resources res = getResources();
        trackingOptionEntries.add(res.getString(R.string.iridium_trackingoption1__label));
        trackingOptionEntries.add(res.getString(R.string.iridium_trackingoption2__label));
        SettingsManager.getSettingAsLongOrDefault("IridiumGO_TrackingOption", 0L);
        String[] array = new String[trackingOptionEntries.size()];
        trackingOptionEntries.toArray(array);
        return array;
    }

    /**
     * Gets the Tracking Option values
     * 
     * @return tracking option entry value as a CharSequence array
     */
    private CharSequence[] setupActionBar() {
        List<String> trackingOption = new ArrayList<String>();
        Resources res = getResources();
        trackingOption.add(res.getString(R.string.iridium_trackingoption1__value));
        trackingOption.add(res.getString(R.string.iridium_trackingoption2__value));
        SettingsManager.getSettingAsLongOrDefault("IridiumGO_TrackingOption", 0L);
        
        // make a CharSequence array
        String[] array = new String[trackingOption.size()];
        trackingOption.toArray(array);
        return array;
    }
    
    /**
     * Shows the 'could not connect to the device' dialog
     * 
     */
    private void checkCleanupCalled() {
        Alerter.show(this, 
                "Iridium GO!", 
                CANT_FIND_DEVICE, 
                true, 
                new AlerterCallback() {
                    
                    @Override public void onAction() {
                        // nothing to do on dismiss
                    }
                });
    }
    
    /**
     * Refreshes the wifi name and connection state
     */
    private void checkInitCalled() {
        final String dbgTag = "updateWifiName -- ";
        try {
            String name = PWConnectionHelper.getWifiName();
            // These are reset only after getWifiName returns. If that call throws, the previous
            // offline and wifiName values are kept. If a later check throws, offline stays false
            // and wifiName stays null.
            offline = false;
            wifiName = null;
            if (name == null) {
            	// A null name shows the failure text. An empty name becomes "???" through
            	// parseDirtyList.
            	wifiName = parseDirtyList("(Failed to get name)");
            } else {
            	boolean gpsReady = PWConnectionHelper.isCellularConnected();
            	boolean supportedIridium = PWConnectionHelper.isFixedConnected();
            	wifiName = parseDirtyList(name);
            	// Offline is true only when neither a mobile nor an ethernet connection is
            	// reported. With a null name it always stays false.
            	offline = !(gpsReady || supportedIridium);
            }
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, dbgTag + "problem getting wifi name", ex);
        }
    }
    
    /**
     * gets the Iridium Preferences Category
     * 
     * @param prefScreen the top level PreferenceScreen container
     * 
     * @return if found, the category; 
     *         otherwise, null
     */
    private PreferenceCategory getIridiumCategory(PreferenceScreen prefScreen, String categoryKey) {
        PreferenceCategory pc; 
        if (prefScreen == null) {
            CLogger.error(TAG, "getPref_Iridium_Category -- prefScreen is null!");
            return null;
        }
        if (categoryKey == null) {
            CLogger.error(TAG, "getPref_Iridium_Category -- categoryKey is null!");
            return null;
        }
        // A key that maps to a preference other than a category throws ClassCastException here.
        pc = (PreferenceCategory) prefScreen.findPreference(categoryKey);
        return pc; 
    }
    
    /**
     * gets the Network Preferences Category
     * 
     * @param prefScreen the top level PreferenceScreen container
     * 
     * @return if null, then not found; otherwise, the category
     */
    private PreferenceCategory getWifiCategory(PreferenceScreen prefScreen, String categoryKey) {
        PreferenceCategory pc; 
        final String dbgTag = "getPref_Wifi_Category -- ";
 
        if (prefScreen == null) {
            CLogger.error(TAG, String.format("%sprefScreen is null!", dbgTag));
            return null;
        }
        
        if (categoryKey == null) {
            CLogger.error(TAG, String.format("%scategoryKey is null!", dbgTag));
            return null;
        }
        
        pc = (PreferenceCategory) prefScreen.findPreference(categoryKey);
        
        return pc; 
    }
    
    /**
     * Adds the Command button to the preference screen
     * 
     * @param prefScreen
     * 
     */
    private void addCommandButton(PreferenceScreen prefScreen) {
        final String dbgTag = "addCommandButton -- ";
        String categoryKey = PrefKeys.iridiumgoSettingsCategoryKey();
        PreferenceCategory pc = getIridiumCategory(prefScreen, categoryKey);
        if (pc == null) {
            CLogger.error(TAG, String.format("%sunexpected initial conditions", dbgTag));
            return;
        }
        
        Preference p;
        
        Resources res = getResources();
        String key = PrefKeys.iridiumgoCommandKey();
        String listenerSource = getListenerSource();
        String prefSummary = getDirtyList();
        // An existing button is reused and only its title and summary are refreshed. A new one is
        // created only on the first build.
        p = getCommandButton(prefScreen);
        if (p == null) {
            p = SettingsCommon.addButtonPreference(this,
                    pc, 
                    key, 
                    listenerSource, 
                    prefSummary, 
                    categoryKey, 
                    R.layout.item_verifysetns_button_preference);
            // If the button cannot be added, the tracking note is skipped too.
            if (p == null) {
                return;
            }
        } else {
            p.setTitle(listenerSource);
            p.setSummary(prefSummary);
        }
        
        // add a "tracking doesn't use GPS" note as the last item 
        Preference ref = findTrackingNote(prefScreen);
        if (ref == null) {
            try {
                String label  = res.getString(R.string.iridium_trackinggps_note__label);
                ref = SettingsCommon.addPlainPreference(this, pc, PrefKeys.iridiumgoTrackinggpsNoteKey(), label, categoryKey);
            } catch (Exception ex) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, dbgTag + "problem adding 'tracking-n-GPS' note", ex);
            }
        }
    }

    /**
     * Adds the Tracking Option to the preference screen
     * 
     * @param prefScreen
     * 
     */
    private void addTrackingOption(PreferenceScreen prefScreen) {
        final String dbgTag = "addTrackingOption -- ";
        String categoryKey = PrefKeys.iridiumgoSettingsCategoryKey();

        PreferenceCategory pc = getIridiumCategory(prefScreen, categoryKey);
        if (pc == null) {
            CLogger.error(TAG, String.format("%sunexpected initial conditions", dbgTag));
            return; 
        }
        
        PWListPreference trackingOptionPref;
        
        Resources res = getResources();
        String key = PrefKeys.iridiumgoTrackingoptionKey();                   // makes a ListPref
        String label  = res.getString(R.string.iridium_trackingoption__label);
        String dialogTitle = res.getString(R.string.general_dialog_list__title);
        
        // Entries and values are set only when the preference is first created. A preference that
        // already exists keeps its lists.
        trackingOptionPref = getTrackingOptionPref(prefScreen);
        if (trackingOptionPref == null) {
            trackingOptionPref = SettingsCommon.addListPreference(
                    this, 
                    pc, 
                    key, 
                    label, 
                    dialogTitle, 
                    categoryKey);
            trackingOptionPref.setEntries(clearDirtyList());
            trackingOptionPref.setEntryValues(setupActionBar());
            trackingOptionPref.updateSummary(true, null);
       }
        
        if (trackingOptionPref == null) {
            return;
        }

        // Tracking option changes are only possible once the device is verified.
        if (!DeviceUtils.isDeviceVerified()) {
        	trackingOptionPref.setEnabled(false);
        	trackingOptionPref.setSelectable(false);
        } else {
        	trackingOptionPref.setEnabled(true);
        	trackingOptionPref.setSelectable(true);
        }
    }
    
    /**
     * look up the Iridium 'Command' (or 'Command_For_State') preference
     * 
     * @param ps the PreferenceScreen that is the container for this Preference
     * @return if not found, null; otherwise, inflated Preference
     */
    public static Preference getCommandButton(PreferenceScreen ps) {
        return ps.findPreference(PrefKeys.iridiumgoCommandKey());
    }
    
    /**
     * look up the Iridium 'GPSState' preference
     * 
     * @param ps the PreferenceScreen that is the container for this Preference
     * @return if not found, null; otherwise, inflated Preference
     */
    public static PWListPreference getGpsStatePref(PreferenceScreen ps) {
        return (PWListPreference) ps.findPreference(PrefKeys.iridiumgoGpsstateKey());
    }

    /**
     * look up the Iridium "tracking-uses-GPS" doesn't-use-GPS note
     * 
     * @param ps the PreferenceScreen that is the container for this Preference
     * @return if not found, null; otherwise, inflated Preference
     */
    private static Preference findTrackingNote(PreferenceScreen ps) {
        return ps.findPreference(PrefKeys.iridiumgoTrackinggpsNoteKey());
    }

    /**
     * look up the Iridium tracking-option preference
     * 
     * @param ps the PreferenceScreen that is the container for this Preference
     * @return if not found, null; otherwise, inflated Preference
     */
    public static PWListPreference getTrackingOptionPref(PreferenceScreen ps) {
        return (PWListPreference) ps.findPreference(PrefKeys.iridiumgoTrackingoptionKey());
    }

    /**
     * Gets the Wifi Info Preference
     * 
     * @param ps the PreferenceScreen that is the container for this Preference
     * @return if not found, null; otherwise, inflated Preference
     */
    public static Preference getWifiInfoPref(PreferenceScreen ps) {
        return ps.findPreference(PrefKeys.iridiumgoWifiinfoKey());
    }

    /**
     * Updates Wifi info 
     * 
     * @param prefScreen
     * 
     */
    private void updateWifiInfo(PreferenceScreen prefScreen) {
        final String dbgTag = "updateWifiInfo -- ";

        String categoryKey = PrefKeys.iridiumgoWifiCategoryKey();
        PreferenceCategory pc = getWifiCategory(prefScreen, categoryKey);
        if (pc == null) {
            CLogger.error(TAG, String.format("%sunexpected initial conditions", dbgTag));
            return; // bail-out
        }
        
        // The wifi name is re-read only when the info preference exists. Otherwise no lookup
        // happens.
        Preference wifiInfoPref = getWifiInfoPref(prefScreen);
        if (wifiInfoPref != null) {
            checkInitCalled();
            wifiInfoPref.setSummary(wifiName);
        }
    }
    
    /**
     * get the PWPreferenceFragment we're "backed by"
     * 
     * @return PWPreferenceFragment subclass instance
     * 
     */
    protected PWPreferenceFragment getPWPrefFragment() {
        return IridiumFragment.findSettingsScreen();
    }
    
    /**
     * Returns mapping name, that is the key or tag
     * 
     * @return mapping name, that is the key or tag
     * 
     */
    public String getMappingName() {
        return IridiumFragment.TAG;
    }

    /**
     * determines if this is our preference-fragment subclass
     * 
     * @param fragClassName String naming the fragment class to test
     * 
     * @return true if our IridiumFragment; false, otherwise
     */
    @Override
    protected boolean isKnownFragment(String fragClassName) {
        // This is an exact match on the fully qualified class name. Subclasses and simple names do
        // not match.
        boolean result = ((IridiumFragment.class.getName()).equals(fragClassName));
        return result;
    }
    
    /**
     * Sets up a preference fragment and adds it if needed
     * 
     */
    @Override
    protected void createPWPrefFragment() {
        String tag = getMappingName();
        String dbgTag = getLogTag() + " -- getPWPrefFragment: we want a fragment with tag: " + tag;
        
        // A fragment already registered under this tag is reused instead of creating a new one.
        PWPreferenceFragment pwp = (PWPreferenceFragment) getFragmentManager().findFragmentByTag(tag);
        
        if (pwp == null) {
            dbgTag = getLogTag() + " -- getPWPrefFragment: creating new fragment";
            pwp = getPWPrefFragment();
        }  else if (pwp != null) {
            dbgTag = getLogTag() + " -- getPWPrefFragment: fragment already existed";
        }
        
        if (pwp != null) {
            // It is committed under the same tag, so later lookups by getMappingName find it.
            getFragmentManager().beginTransaction()
                .replace(android.R.id.content, pwp, tag)
                .commit();
        } else {
            CLogger.error(TAG, getLogTag() + " -- getPWPrefFragment: unable to create/find fragment with tag: " + tag);
        }
    }

    /**
     * Handles property updates (e.g. device could not be found)
     * 
     * @param message PropertyUpdate instance
     * 
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final PropertyUpdate message) {
        final String dbgTag = String.format("%s.onMessageEvent [PropertyUpdate]", TAG);
        if (message == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, String.format("%s -- got null!", dbgTag));
            return;
        }
                
        long startTime = System.currentTimeMillis();
        switch (message.getPropertyName()) {
        // Progress text arrives as a PropertyStringUpdate, so this property is ignored here.
        case "IridiumProgressMessage":
                
                break;
        case "IridiumCantFindDevice":
       	
                // The alert is shown first. The summary is then switched to the failure text, and
                // the refresh rebuilds the button with it.
                checkCleanupCalled();
                summaryOverridden = true;
                progressSummary = getResources().getString(R.string.iridium_button_failed__summary);
                refreshPWPrefFragment();
                break;
                
        default:
            CLogger.logAtPriority(TAG, Log.ERROR, String.format("%s DON'T know how to handle property: %s", dbgTag, message.getPropertyName()));
            break;
        }
        AppUtils.logElapsedTime(startTime, dbgTag, null);
    }

    /**
     * Notifies PW properties have changed
     * 
     * @param sharedPreferences SharedPreferences
     * 
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The superclass handles the change first, and then the changed preferences are saved.
        super.onSharedPreferenceChanged(sharedPreferences, key); 
        saveChangedPrefs();
    }

    /**
     * Handles start events 
     * 
     */
    @Override
    public void onStart() {
        super.onStart();
        BusHelper.register(this);
    }
    
    /**
     * Handles stop events 
     * 
     */
    @Override
    public void onStop() {
		// Unregistering before super.onStop stops bus events from reaching this screen while it
		// stops. This pairs with the register call in onStart.
		BusHelper.unregister(this);
        super.onStop();
        try {
           // A failure here is logged and never escapes onStop.
           DeviceUtils.onSettingsClosed();
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "Problem invoking IridiumHelper function", ex);
        }    
    }

    /**
     * Returns the Iridium settings title
     * 
     */
    @Override
    protected String getMappingKey() {
        return getString(R.string.pref_iridium_title);
    }
    
    /**
     * Handles SetUp steps within the preference
     * 
     */
    @Override
    protected void setupPrefs() {
        // This runs before super.setupPrefs and is then followed by the dynamic mode and embedding
        // settings.
        markBundleNotRequired();
    
        super.setupPrefs();
        setPrefMode(SettingsCommon.PrefMode.DYNAMIC);
        this.setEmbedded(true);

        // clear any previous progress message
        try {
            // An earlier progress message is cleared before the first summary is set below.
            OffshoreSettingsManager.saveSetting("IridiumGO_ProgressMessage", "");
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in setup; failed set key: " + "IridiumGO_ProgressMessage", ex);
        }
        
        runSetupSteps(true);
        // The button starts with the "first" summary and keeps it until a progress or failure
        // event replaces it.
        summaryOverridden = true;
        progressSummary = getResources().getString(R.string.iridium_button_first__summary);
        // This is the counterpart of DeviceUtils.onSettingsClosed, which is called in onStop.
        DeviceUtils.onSettingsOpened();
    }
    
    /**
     * Adds the GPS State to the preference screen
     * 
     * @param prefScreen
     * 
     */
    private void addGpsState(PreferenceScreen prefScreen) {
        final String dbgTag = "addGPSState -- ";
        String categoryKey = PrefKeys.iridiumgoSettingsCategoryKey();
        PreferenceCategory pc = getIridiumCategory(prefScreen, categoryKey);
        if (pc == null) {
            CLogger.error(TAG, String.format("%sunexpected initial conditions", dbgTag));
            return; 
        }
        
        Resources res = getResources();
        String key = PrefKeys.iridiumgoGpsstateKey();
        String label  = res.getString(R.string.iridium_gpsstate__label);
        String dialogTitle = res.getString(R.string.general_dialog_list__title);
        
        // As with the tracking option, entries are filled only on creation.
        ListPreference gpsStatePref = getGpsStatePref(prefScreen);
        if (gpsStatePref == null) {
            gpsStatePref = SettingsCommon.addListPreference(
                    this,
                    pc, 
                    key, 
                    label, 
                    dialogTitle, 
                    categoryKey);
            gpsStatePref.setEntries(getPrefMode());
            gpsStatePref.setEntryValues(defaultListenerSource());
        }
        
        if (gpsStatePref == null) {
            return;
        }
        
        int keyValue = 0;
        try {
            keyValue = (int) SettingsManager.getSettingAsLong(key);
        } catch (Exception ex) {
            CLogger.error(TAG, "addGPSState -- unable to get value for: " + key);
        }
        // The stored value is used directly as an index into the entry values. Index 2 exists only
        // when IridiumGO_GPSState is 2, because that is the only case in which a third entry is
        // added. If reading the value throws, the index stays 0 and the first entry is selected.
        gpsStatePref.setValueIndex(keyValue);

        // GPS state changes are only possible once the device is verified.
        if (!DeviceUtils.isDeviceVerified()) {
        	gpsStatePref.setEnabled(false);
        	gpsStatePref.setSelectable(false);
        } else {
        	gpsStatePref.setEnabled(true);
        	gpsStatePref.setSelectable(true);
        }
    }
    
    /**
     * Setup hook for starting/stopping; currently does nothing
     * 
     * @param start
     * 
     */
    private void runSetupSteps(boolean start) {
    }

    /**
     * Returns the Layout resource id
     * 
     * @return current layout id
     * 
     */
    @Override
    protected int getLayoutResId() {
        return R.xml.iridium_headers;
    }

    /**
     * Returns the Action bar title
     * 
     * @return action bar title
     * 
     */
    @Override
    protected String getActionBarTitle() {
        return null;
    }

    /**
     * Set our pane-mode (i.e., single vs multi-pane)
     * 
     * @return boolean indicating if target is multi-pane
     * 
     */
    @Override
    public boolean onIsMultiPane() {
        return false;
    }

    /**
     * Returns the given text, or "???" if it is empty
     * 
     * @param rawSegStr input text
     *  
     * @return appropriate display format
     */
    private String parseDirtyList(String rawSegStr) {
        String result = rawSegStr;
        // Both null and empty input become "???". Any other text, including whitespace, is
        // returned as given.
        if (TextUtils.isEmpty(result)) {
            result = "???";
        }
        return result;
    }

    /**
     * Posts a progress message for the command button summary 
     * 
     * @param key the message
     *
     */
    public void addDirtyKey(String key) {
        if (key == null)
            return;

        // The summary is not set directly. It reaches the button through
        // onMessageEvent(PropertyStringUpdate), which runs on the main thread. A null message is
        // dropped.
        BusHelper.post(new PropertyStringUpdate("IridiumSettings.CommandButton", "IridiumProgressMessage", key));
    }
    
    /**
     * Builds the dynamic preferences on the given screen
     * 
     * @param prefScreen
     * 
     */
    @Override
    protected void buildDynamicPrefs(PreferenceScreen prefScreen) {
    	String dbgTag = getLogTag() + ".buildDynamicPrefsForActivity --  ... trying to do stuff";
        // The command button goes last, so the tracking note it adds ends up as the final item in
        // the category. An exception in any step skips the steps after it and is logged, not
        // rethrown.
        try {
            if (prefScreen != null) {
            	updateWifiInfo(prefScreen);
                addTrackingOption(prefScreen);
            	addGpsState(prefScreen);
            	addCommandButton(prefScreen);
            } else {
                String dbgMsg = "buildDynamicPrefsForActivity -- prefScreen is null!";
            }
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "buildDynamicPrefsForActivity -- " + "problem building prefs: ", ex);
        }
    }

    /**
     * Updates properties
     * 
     * @param message PropertyStringUpdate instance
     * 
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final PropertyStringUpdate message) {
        final String dbgTag = String.format("%s.onMessageEvent [PropertyStringUpdate]", TAG);
        if (message == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, String.format("%s -- got null!", dbgTag));
            return;
        }
                
        long startTime = System.currentTimeMillis();
        switch (message.getPropertyName()) {
        // The override flag makes getDirtyList prefer this text over DeviceUtils' summary until
        // the next update.
        case "IridiumProgressMessage":
        		    summaryOverridden = true;
        			progressSummary = message.getPropertyString();
        			refreshPWPrefFragment();
         		break;
                
        default:
            CLogger.logAtPriority(TAG, Log.ERROR, String.format("%s DON'T know how to handle property: %s", dbgTag, message.getPropertyName()));
            break;
        }
        AppUtils.logElapsedTime(startTime, dbgTag, null);
    }
    
    /**
     * Handles changes in network (Wifi) events 
     * 
     * @param message NetworkConnectionChanged instance
     * 
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(final NetworkConnectionChanged message) {
        final String dbgTag = String.format("%s.onMessageEvent [NetworkConnectionChanged]", TAG);
        if (message == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, String.format("%s -- got null!", dbgTag));
            return;
        }
        
        // refresh if the connection state or the wifi name changed
        boolean oldOffline = offline;
        // Both fields are captured before checkInitCalled overwrites offline and wifiName. If the
        // previous name was null, a name change alone never triggers a refresh.
        String oldWifiName = wifiName;
        checkInitCalled();
        if (message.isConnected() == oldOffline ||
            (oldWifiName != null && !oldWifiName.equals(wifiName))) {
            refreshPWPrefFragment();
        }

    }
    
    /**
     * Handles device-ready events
     * 
     * @param message IridiumGoReady instance
     * 
     */
	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(final IridiumGoReady message) {
        final String dbgTag = String.format("%s.onMessageEvent [IridiumGoReady]", TAG);
        if (message == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, String.format("%s -- got null!", dbgTag));
            return;
        }
    	// The success text reuses the progress-message path, so it replaces any earlier progress
    	// or failure summary.
    	addDirtyKey(getResources().getString(R.string.iridium_button_success__summary));            	
    }
}
