/*
 * Runs the developer options preference screen: it programs the server settings from PwSettings,
 * attaches a listener to each developer checkbox and button it finds, and detaches them again.
 * onPreferencesRebuilt holds a static lock, calls addDynamicPreferences and, only when that
 * returns true, markListenerRemovalNeeded, which attaches the listeners and sets listenersAdded
 * for removePreferenceListeners to check. Almost every listener hands its work to the fragment's
 * handler; the checkbox ones queue a save task that writes the new value under the preference key.
 * The clear-all-data button opens a yes/no dialog whose positive answer reaches onDialogResult,
 * which clears data and exits.
 */
package com.evledor.offshore.pref.gui;

import app.constants.AppConstants;
import app.settings.PwSettings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.sm.SettingsPrefs;
import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWXListPreference;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.R;
import com.evledor.offshore.ported.AppDelegate;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.pref.mgr.DataManager;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;
import com.evledor.util.BaseDialogFragment;
import com.evledor.util.OkDialogFragment;
import com.evledor.util.SessionHelper;
import com.evledor.util.YesNoDialog;

/**
 * Preference fragment implementation responsible for both building the
 * activity preferences tree, and for updating the preferences when the 
 * user changes them.
 */
public class DevOptionsFragment extends PWPreferenceFragmentBase implements BaseDialogFragment.DialogResultListener {

    /**
     * Developer options screen. Every listener here posts its work onto the fragment's handler
     * with zero delay instead of doing it inside the callback. Listeners are attached in
     * markListenerRemovalNeeded and detached in removePreferenceListeners.
     */
    public static final String TAG = "DevOptionsFragment";
    
	/**
	 * onDialogResult acts only on this request code, and clearDataClickListener passes this same
	 * constant, so a positive click in the clear-all-data dialog always matches it.
	 */
	private static final int CLEAR_DATA_OK_RC = OkDialogFragment.DEFAULT_REQUEST_CODE;

	/*
	 * Fields
	 */
	private static final Object LOCK = new Object();
	/**
	 * Set only when markListenerRemovalNeeded gets past its activity and handler checks. Cleared
	 * only when removal finishes without an exception. While it is false,
	 * removePreferenceListeners detaches nothing.
	 */
	private boolean listenersAdded;

    /*
     * Add our own listeners.
     */
    @Override
    protected void markListenerRemovalNeeded() {
        // The local TAG shadows the static one with the same value. Each preference is looked up
        // through its getter; when one is missing the code only warns and moves on, so the others
        // still get their listeners.
        final String TAG = DevOptionsFragment.TAG; 
        // This tag is handed to every listener as its prefix, and the save tasks also pass it as
        // the last argument of SettingsManager.addSettingNative.
        final String logTag = TAG + ".addPreferenceListeners -- ";
        // The super call runs before the checks below, so it happens even when the method returns
        // early without attaching anything.
        super.markListenerRemovalNeeded();
        
        final DevOptionsSettings activity = getDevOptionsSettings();

        // With no DevOptionsSettings activity the method returns before attaching anything and
        // leaves listenersAdded false; the clear-all-data runnable further down relies on this
        // activity being non-null.
        if (activity == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, logTag + "activity was null! EXITING");
            return;
        }

        final Handler handler = getHandler();
        // Every listener below queues its work through this handler, so none is attached without
        // it, and listenersAdded again stays false.
        if (handler == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, logTag + "handler was null!");
            return; // WE NEED THE HANDLER TO UPDATE THE UI.
        }

        // One settings-manager instance is handed to every checkbox listener; the save tasks read
        // it back from their listener.
        final OffshoreSettingsManager settingsMgr = OffshoreSettingsManager.getInstance();

        //
        // Server settings
        //

        //Use Test server checkbox
        Preference testServerCheckbox = getUseTestServerCheckbox();
        // UseTestServerListener inverts the checkbox value before queuing its task. For example,
        // checking the box (true) is stored as true while PwSettings.setLiveSite receives false,
        // and the task then calls updateServerSettings.
        if (testServerCheckbox != null) {
            String fullkey = testServerCheckbox.getKey();
            testServerCheckbox.setOnPreferenceChangeListener(new UseTestServerListener(this, logTag, handler, settingsMgr, fullkey));

        } else {
            CLogger.warn(TAG, getClassname() + " Failed to find use-testserver checkbox pref!");
        }

        //Server list
        Preference testserverIndex = getTestServerList();
        if (testserverIndex != null) {
            String fullkey = testserverIndex.getKey();
            // Unlike the checkbox listeners, this one writes newValue to the settings store inside
            // the callback and queues only updateServerSettings.
            testserverIndex.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The cast assumes a PWXListPreference and throws ClassCastException
                    // otherwise; getKeyLabel only shapes the log line.
                    PWXListPreference pref = (PWXListPreference) preference;
                    final String fixedlogTag = logTag + " {onPreferenceChange} ";
                    CLogger.logAtPriority(TAG, Log.DEBUG,
                            fixedlogTag + pref.getKeyLabel() + "changed to: " + newValue);

                    //Process our change (deferred)
                    SettingsManager.addSettingNative(fullkey, newValue, logTag);
                    // updateServerSettings reads testServerList.getValue(). In androidx a list
                    // preference sets its value only after its change listener returns true, so
                    // the call is queued rather than made inside this callback.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateServerSettings();
                        }
                    }, 0);

                    // Returning true lets the framework accept the new index; returning false
                    // would keep the old value in the list.
                    return true;
                }
            });
        } else {
            CLogger.warn(TAG, getClassname() + " Failed to find testserver-index pref!");
        }

        //Logout Button
        Preference logoutButton = getLogoutButton();
        if (logoutButton != null) {
            String fullkey = logoutButton.getKey();
            // Click listeners return true to mark the click handled; the logout itself runs later
            // from the handler.
            logoutButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    CLogger.logAtPriority(TAG, Log.DEBUG, getClassname()
                            + ".onPreferenceClick[ logoutButton ] fired");
                    //Process our change (deferred)
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // logout asks the attached DevOptionsSettings to requestLogout and
                                // logs its own failures, including the case where no activity
                                // could be obtained.
                                logout();
                            } catch (Exception e) {
                                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                                        "Problem with logout action: ", e);
                            }
                        }
                    }, 0);

                    return true;
                }
            });
        } else {
            CLogger.warn(TAG, getClassname() + " Failed to find logout Button!");
        }

        //
        // Webview settings
        //

        //Refresh Webview checkbox
        Preference refreshWebviewCheckbox = getRefreshWebviewCheckbox();
        // The checkbox listeners from here on share one shape: log the change, queue a save task
        // holding newValue, return true; each task writes the value under the key read here.
        if (refreshWebviewCheckbox != null) {
            String fullkey = refreshWebviewCheckbox.getKey();
            refreshWebviewCheckbox.setOnPreferenceChangeListener(new RefreshWebviewListener(this, logTag, handler, settingsMgr, fullkey));
        } else {
            CLogger.warn(TAG, getClassname() + " Failed to find refresh-webview checkbox!");
        }

        //Debug Webview checkbox
        Preference debugWebviewCheckbox = getDebugWebviewCheckbox();
        if (debugWebviewCheckbox != null) {
            String fullkey = debugWebviewCheckbox.getKey();
            debugWebviewCheckbox.setOnPreferenceChangeListener(new DebugWebviewListener(this, logTag, handler, settingsMgr, fullkey));
        } else {
            CLogger.warn(TAG, getClassname() + " Failed to find debug-webview checkbox!");
        }

        //Debug Webclient checkbox
        Preference debugWebclientCheckbox = getDebugWebclientCheckbox();
        if (debugWebclientCheckbox != null) {
            String fullkey = debugWebclientCheckbox.getKey();
            debugWebclientCheckbox.setOnPreferenceChangeListener(new DebugWebclientListener(this, logTag, handler, settingsMgr, fullkey));
        } else {
            CLogger.warn(TAG, getClassname() + " Failed to find debug-webclient checkbox!");
        }

        /*
         * Logging Prefs
         */

        // Enable Native Logging checkbox
        final PWXCheckBoxPreference enableNativeLoggingCheckbox = getEnableNativeLoggingCheckbox();
        if (enableNativeLoggingCheckbox != null) {
            final String fullkey = enableNativeLoggingCheckbox.getKey();
            // Among the logging checkboxes, only this one's save task also calls
            // CLogger.resetCache after writing the value.
            enableNativeLoggingCheckbox.setOnPreferenceChangeListener(new NativeLoggingListener(this, logTag, handler, settingsMgr, fullkey));
        } else {
            CLogger.warn(TAG, getClassname() + " Failed to find enable-nativelogging checkbox!");
        }

        // Enable Bridge Logging checkbox
        final PWXCheckBoxPreference enableBridgeLoggingCheckbox = getEnableBridgeLoggingCheckbox();
        if (enableBridgeLoggingCheckbox != null) {
            final String fullkey = enableBridgeLoggingCheckbox.getKey();
            enableBridgeLoggingCheckbox.setOnPreferenceChangeListener(new BridgeLoggingListener(this, logTag, handler, settingsMgr, fullkey));
        } else {
            CLogger.warn(TAG, getClassname() + " Failed to find enable-bridgelogging checkbox!");
        }

        // Enable Javascript Logging checkbox
        final PWXCheckBoxPreference enableJavascriptLoggingCheckbox = getEnableJavascriptLoggingCheckbox();
        if (enableJavascriptLoggingCheckbox != null) {
            final String fullkey = enableJavascriptLoggingCheckbox.getKey();
            enableJavascriptLoggingCheckbox.setOnPreferenceChangeListener(new JavascriptLoggingListener(this, logTag, handler, settingsMgr, fullkey));
        } else {
            CLogger.warn(TAG, getClassname() + " Failed to find enable-javascriptlogging checkbox!");
        }

        //
        // OkHttp settings
        //
        
        // Enable OkHttp Logging checkbox
        final PWXCheckBoxPreference enableOkHttpLoggingCheckbox = getEnableOkHttpLoggingCheckbox();
        if (enableOkHttpLoggingCheckbox != null) {
            String fullkey = enableOkHttpLoggingCheckbox.getKey();
            // The OkHttp checkbox is found under devDebugNativenetworklogsKey; its save task
            // writes the value and does nothing else.
            enableOkHttpLoggingCheckbox.setOnPreferenceChangeListener(new OkHttpLoggingListener(this, logTag, handler, settingsMgr, fullkey));
        } else {
            CLogger.warn(TAG, getClassname() + " Failed to find enable-okhttplogging checkbox!");
        }
        
        //
        // Actions
        //
        
        //Dump Data button
        Preference dumpDataButton = getDumpDataButton();
        if (dumpDataButton != null) {
            String fullkey = dumpDataButton.getKey();
            dumpDataButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    CLogger.logAtPriority(TAG, Log.DEBUG, getClassname()
                            + ".onPreferenceClick[ dumpDataButton ] fired");
                    //Process our change (deferred)
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The reason is the tag plus the button name, so the dump is
                                // labelled "DevOptionsFragment ; Dump Data button".
                                DataManager.dumpAllDataWithReason(TAG + " ; Dump Data button");
                            } catch (Exception e) {
                                // A failing dump is caught and logged here instead of propagating
                                // out of the handler callback.
                                CLogger.errorWithThrowable(TAG, "Problem dumping data: ", e);
                            }
                        }
                    }, 0);

                    return true;
                }
            });
        } else {
            CLogger.warn(TAG, getClassname() + " Failed to find dump-data Button!");
        }

        //Dump Settings button
        Preference dumpSetnButton = getDumpSettingsButton();
        if (dumpSetnButton != null) {
            String fullkey = dumpSetnButton.getKey();
            dumpSetnButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    CLogger.logAtPriority(TAG, Log.DEBUG, getClassname()
                            + ".onPreferenceClick[ dumpSetnButton ] fired");
                    //Process our change (deferred)
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Labelled the same way as the data dump, here "DevOptionsFragment
                                // ; Dump Settings button".
                                SettingsManager.dumpAllSettings(TAG + " ; Dump Settings button");
                            } catch (Exception e) {
                                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                                        "Problem dumping settings: ", e);
                            }
                        }
                    }, 0);

                    return true;
                }
            });
        } else {
            CLogger.warn(TAG, getClassname() + " Failed to find dump-setn Button!");
        }

        //Dump Prefs button
        Preference dumpPrefsButton = getDumpPrefsButton();
        if (dumpPrefsButton != null) {
            String fullkey = dumpPrefsButton.getKey();
            dumpPrefsButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    CLogger.logAtPriority(TAG, Log.DEBUG, getClassname()
                            + ".onPreferenceClick[ dumpPrefsButton ] fired");
                    //Process our change (deferred)
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Dumps the default preference file through SettingsPrefs; unlike
                                // the other two dumps it takes no reason string.
                                SettingsPrefs.dumpPrefFileDefault();
                            } catch (Exception e) {
                                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                                        "Problem dumping settings: ", e);
                            }
                        }
                    }, 0);

                    return true;
                }
            });
        } else {
            CLogger.warn(TAG, getClassname() + " Failed to find dump-prefs Button!");
        }

        //Clear Session Button
        Preference clearSessionButton = getClearSessionButton();
        if (clearSessionButton != null) {
            String fullkey = clearSessionButton.getKey();
            clearSessionButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    CLogger.logAtPriority(TAG, Log.DEBUG, getClassname()
                            + ".onPreferenceClick[ clearSessionButton ] fired");
                    //Process our change (deferred)
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                            	// Clearing the session means setting it to null through
                            	// SessionHelper; this runnable changes nothing else on the screen.
                            	SessionHelper.setSession(null);
                            } catch (Exception e) {
                                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                                        "Problem dumping settings: ", e);
                            }
                        }
                    }, 0);

                    return true;
                }
            });
        } else {
            CLogger.warn(TAG, getClassname() + " Failed to find clear-session Button!");
        }

        //
        // Iridium settings
        //

        //Enable Iridium checkbox
        Preference enableIridiumCheckbox = getEnableIridiumCheckbox();
        // The iridium and satellite-email checkboxes below are wired like the logging ones; their
        // save tasks only store the new value.
        if (enableIridiumCheckbox != null) {
            String fullkey = enableIridiumCheckbox.getKey();
            enableIridiumCheckbox.setOnPreferenceChangeListener(new IridiumListener(this, logTag, handler, settingsMgr, fullkey));
        } else {
            CLogger.warn(TAG, getClassname() + " Failed to find enable-iridium checkbox!");
        }

        //Enable Satellite E-mail checkbox
        Preference enableSatelliteEmailCheckbox = getEnableSatelliteEmailCheckbox();
        if (enableSatelliteEmailCheckbox != null) {
            String fullkey = enableSatelliteEmailCheckbox.getKey();
            enableSatelliteEmailCheckbox.setOnPreferenceChangeListener(new SatelliteEmailListener(this, logTag, handler, settingsMgr, fullkey));
        } else {
            CLogger.warn(TAG, getClassname() + " Failed to enable-satelliteemail checkbox!");
        }

        //Clear All Data button
        Preference clearAllDataButton = getClearAllDataButton();
        if (clearAllDataButton != null) {
            String fullkey = clearAllDataButton.getKey();
            clearAllDataButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    CLogger.logAtPriority(TAG, Log.DEBUG, getClassname()
                            + ".onPreferenceClick[ clearAllDataButton ] fired");
                    //Process our change (deferred)
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The dialog only asks; nothing is cleared here. A positive answer
                                // goes through clearDataClickListener to onDialogResult, which
                                // does the clearing and exits the app.
                                String title = "Clearing all data";
                                String message = "The Offshore app will now exit. Please re-open the application after it has closed.";

                                boolean isAlert = false;

                                // makeYesNoDialog's result is cast to YesNoDialog, so any other
                                // return type throws here and is caught and logged below, and no
                                // dialog appears.
                                BaseDialogFragment dialog = (YesNoDialog) YesNoDialog.makeYesNoDialog(title, message,
                                        isAlert);
                                dialog.setPositiveListener(clearDataClickListener);
                                // Shown with the fragment manager of the activity checked non-null
                                // at the top of this method, under the tag dev-clearalldatabutton.
                                dialog.show(activity.getSupportFragmentManager(), "dev-clearalldatabutton");
                            } catch (Exception e) {
                                CLogger.errorWithThrowable(TAG, "Problem dumping data: ", e);
                            }
                        }
                    }, 0);

                    return true;
                }
            });
        } else {
            CLogger.warn(TAG, getClassname() + " Failed to find clear-alldata Button!");
        }

        //reset WebDownloader button

        Preference resetWebButton = getResetWebDownloaderButton();
        if (resetWebButton != null) {
            String fullkey = resetWebButton.getKey();
            resetWebButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    CLogger.logAtPriority(TAG, Log.DEBUG, getClassname()
                            + ".onPreferenceClick[ resetToWebButton ] fired");
                    //Process our change (deferred)
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // This button writes no setting. setTabWeb runs before
                                // setDownloadTab, and an exception in the first skips the second.
                                BaseDownloader.setTabWeb();
                                BaseDownloader.setDownloadTab();

                            } catch (Exception e) {
                                CLogger.errorWithThrowable(TAG, "Problem dumping data: ", e);
                            }
                        }
                    }, 0);

                    return true;
                }
            });
        } else {
            CLogger.warn(TAG, getClassname() + " Failed to find reset-webdownloader Button!");
        }
        // Set even when some of the preferences above were missing and got no listener, so a later
        // removal pass visits all of them.
        listenersAdded = true;
    }
    
    
    @Override
    protected void onPreferencesReady() {
        final String TAG = DevOptionsFragment.TAG; 
        final String logTag = TAG + ".createPreferencesSetup -- ";
    	//Configure
        boolean onMainThread = AppUtils.isOnMainThread();
        // setupServerSettings changes preference widgets, which Android only allows on the main
        // thread; off it the call just logs and the server widgets keep whatever state they were
        // loaded with.
        if (onMainThread) {
        	setupServerSettings();
        } else {
            CLogger.logAtPriority(TAG, Log.ERROR, logTag + "not on GUI Thread. Fix me!");
        }
    }
    
    /**
     * Build the dynamic preferences, and add the listeners if that succeeded.
     */
    @Override
    protected void onPreferencesRebuilt() {
        final String TAG = DevOptionsFragment.TAG; 
        final String logTag = "buildDynamicPrefsForFragment -- ";

        // While LOCK is held, listeners are attached only when addDynamicPreferences reports
        // success; on failure this pass attaches none and listenersAdded is not set.
        synchronized (LOCK) {
            if (addDynamicPreferences()) {
                markListenerRemovalNeeded();
            } else {
                CLogger.logAtPriority(TAG, Log.ERROR, logTag + "problem adding prefs"
                        + " (no listeners added either)");
            }
        }

    }

    //--------------------
    //  Helpers
    //--------------------
    
    private PreferenceCategory getRootPreferenceCategory() {
        // Null when no category has that key; updateServerSettingsPrefs then gives up and returns
        // false.
        return getCategoryByKey(PrefKeys.devServersettingsCategoryKey());
    }
    
    /**
     * Handle the "Log out" button clicked. I.e. request the "dev" to log out.
     */
    private void logout() {
        try {
            // getDevOptionsSettings can return null, in which case this call throws
            // NullPointerException, which is caught and logged here.
            getDevOptionsSettings().requestLogout();
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem logging out: ", e);
        }
    }


    /**
     * Setup the server settings to show the test-server checkbox and the server-list based on
     * the current settings.
     * 
     * @return True if completed without exception / problems.
     */
    private boolean setupServerSettings() {
        final String TAG = DevOptionsFragment.TAG; 
        final String logTag = "setupServerSettings -- ";

        // False only when something in the outer try throws; a failure inside the inner block
        // below is logged and still leaves the result true.
        boolean result = false;

        try {
            PwSettings settings = PwSettings.getInstance();
            // Program the "use-server" checkbox
            boolean useTestServer = !settings.getIsLandroid();
            int serverIndex = settings.getTestServerIndex();

            OffshoreSettingsManager settingsMgr = OffshoreSettingsManager.getInstance();

            PWXCheckBoxPreference useTestServerCheckbox = getUseTestServerCheckbox();
            PWXListPreference testServerList = getTestServerList();

            // Both widgets must exist, or nothing is programmed and the method still returns true.
            if (useTestServerCheckbox != null && testServerList != null) {
                try {
                    useTestServerCheckbox.setChecked(useTestServer);
                    // The checkbox state is also written to the settings store under the checkbox
                    // key, so the stored value matches the widget.
                    SettingsManager.addSettingNative(useTestServerCheckbox.getKey(), useTestServer,
                            logTag);

                    // The index is kept as text: index 2 becomes "2", and that same text goes into
                    // the list widget and, below, into the stored list setting.
                    String serverIndexString = String.valueOf(serverIndex);
                    testServerList.applyValue(serverIndexString, true); // initialize with select=true
                    SettingsManager.addSettingNative(testServerList.getKey(), serverIndexString, logTag);
                    CLogger.logAtPriority(TAG, Log.ERROR, logTag + "Test Server Index init'd to: "
                            + serverIndex + " ; enabled: " + useTestServer);
                    
                } catch (Exception e) {
                    CLogger.errorWithThrowable(
                                    TAG,
                                    logTag + "Problem converting test server setting into an index", e);
                }

            }//else: leave as is

            result = true;

        } catch (Exception e) {
            CLogger.unconditionalInfoWithThrowable(TAG, logTag + "Problem: ", e);
        }

        return result;
    }

    /**
     * Show the device-friendly name in the app-info category.
     */
    private boolean updateAppInfo() {
        final String TAG = DevOptionsFragment.TAG; 
        final String logTag = "updateAppInfo -- ";

        boolean result = false;
        try {
            final PreferenceCategory category = getDevPreferenceCategory();
            final Preference deviceNamePref = getDeviceNamePreference();

            // When the category or the device-name preference is missing, nothing is changed and
            // the method still returns true.
            if (category != null && deviceNamePref != null) {

                try {
                    // Get the settings value of the desired value
                    OffshoreSettingsManager settingsMgr = OffshoreSettingsManager.getInstance();

                    // The summary shows the Client_DeviceFriendlyName setting read as a string,
                    // with the given default when it is absent.
                    String devFriendlyname = SettingsManager.getSettingAsStringOrDefault("Client_DeviceFriendlyName", "");
                    deviceNamePref.setSummary(devFriendlyname);
                    // Make the preference for seen ONLY, not action
                    deviceNamePref.setEnabled(false);
                    deviceNamePref.setSelectable(false);
                } catch (Exception e) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logTag
                            + "Problem updating device-friendly name: ", e);
                    // This false travels back through addDynamicPreferences, so a failure here
                    // stops any listeners from being attached.
                    return false;
                }
            }

            result = true;

        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logTag + "Problem: ", e);
        }

        return result;
    }

    /**
     * Update the system-settings based on the state of the server-name list.
     */
    final boolean updateServerSettings() {
        // Called from the server-list listener and from UseTestServerSaveTask, both through the
        // handler; it copies the list widget's current index into AppConstants.
        final String TAG = DevOptionsFragment.TAG; 
        final String logTag = "updateServerSettings -- ";

        boolean result = false;

        try {
            PwSettings settings = PwSettings.getInstance();

            // Get the current config - useful for logging
            boolean useTestServer = !settings.getIsLandroid();
            // The live-site state read above only feeds the log line below.
            int serverIndex = settings.getTestServerIndex();

            // Get the UI-config
            PWXCheckBoxPreference useTestServerCheckbox = getUseTestServerCheckbox();
            PWXListPreference testServerList = getTestServerList();
            if (useTestServerCheckbox != null && testServerList != null) {
                try {
                    // Get the server index - store if required
                    String newTestServerIndexString = testServerList.getValue();
                    // A null list value falls back to the preference's default, which is also
                    // applied to the widget with select=true so the list shows the index in use.
                    if (newTestServerIndexString == null) {
                        newTestServerIndexString = testServerList.getDefaultValue();
                        testServerList.applyValue(newTestServerIndexString, true);
                    }

                    // The text must be an integer: "3" sets index 3, while text such as "x" throws
                    // NumberFormatException, is logged below and leaves the index unchanged.
                    int newTestServerIndex = Integer.parseInt(newTestServerIndexString);
                    AppConstants.setTestServerIndex(newTestServerIndex);
                    CLogger.logAtPriority(TAG, Log.ERROR, logTag + "Set Test Server Index to: " + newTestServerIndex
                            + " ; enabled: " + useTestServer);
                } catch (Exception e) {
                    CLogger.logAtPriorityWithThrowable(
                                    TAG,
                                    Log.ERROR,
                                    logTag
                                            + "Problem converting test server setting into an index: ",
                                    e);

                }
            }//else: leave as is

            // True even when the inner block failed; only an exception from PwSettings or the
            // widget getters makes it false.
            result = true;

        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logTag + "Problem: ", e);
        }

        // Done
        return result;
    }
    

    /**
     * Update the dev server settings to show the required server-name
     * 
     * @return True if completed without exception / problems.
     */
    private boolean updateServerSettingsPrefs() {
        final String TAG = DevOptionsFragment.TAG; 
        final String logTag = "updateServerSettingsPrefs -- ";


        // Each false return in this method makes addDynamicPreferences fail, so a missing
        // category, checkbox, list or logout button, or an unreadable index, leaves the screen
        // without listeners.
        PreferenceCategory category = getRootPreferenceCategory();
        if (category == null) {
            CLogger.warn(TAG, logTag + "Unable to find the root pref category!");
            return false;
        }

        Resources resources = getResources();
        Context context = getContext();
        getSettingsActivity();

        String categoryKey = category.getKey();
        String oneFromList = resources.getString(R.string.general_dialog_list__title);

        //
        // Program the "use-server" checkbox
        //
        PWXCheckBoxPreference useTestServerCheckbox = getUseTestServerCheckbox();
        if (useTestServerCheckbox == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, logTag + "failed to find use-test-server checkbox. EXITING");
            return false;
        }

        // Get the current value of the "use test server" cb
        String fullkey = useTestServerCheckbox.getKey();
        String label = resources.getString(R.string.dev_usetestserver__label);
        boolean useTestServer = false;
        try {
            SettingsManager.getSettingAsBoolean(fullkey);

        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logTag + "problem reading key: "
                    + fullkey, e);
        }

        //
        // Program the server name list
        //
        PWXListPreference testserverIndex = getTestServerList();
        if (testserverIndex == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, logTag + "failed to find server-name list. EXITING");
            return false;
        }

        // Get the current server index
        fullkey = testserverIndex.getKey();
        // If reading the index throws, serverIndex stays null and the parse below throws, so the
        // method returns false.
        String serverIndex = null;
        try {
            serverIndex = SettingsManager.getSettingAsString(fullkey);
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logTag + "problem reading key: "
                    + fullkey, e);
        }


        // Apply the setting to the PW session
        useTestServer = useTestServerCheckbox.isChecked();

        // The live-site flag comes from the checkbox widget, not from the stored setting: a
        // checked box sets live site to false.
        PwSettings settings = PwSettings.getInstance();
        boolean isLiveSite = !useTestServer;
        settings.setLiveSite(isLiveSite);

        // A stored index of "1" sets test-server index 1. The live-site flag above is already
        // applied even when this parse fails.
        try {
            // Set the server index
            int index = Integer.parseInt(serverIndex);
            AppConstants.setTestServerIndex(index);

        } catch (Exception e) {
            CLogger.errorWithThrowable(TAG, "Problem converting test server setting into an index", e);
            return false;
        }

        // Get the current "logout" button
        Preference logoutButton = getLogoutButton();
        // The logout button is only checked for presence; without it the whole setup reports
        // failure.
        if (logoutButton == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, logTag + "failed to find logout button. EXITING");
            return false;
        }

        return true;

    }

    /*-----------------------------------
     * Helpers
     *-----------------------------------*/
    
    private boolean addDynamicPreferences() {
        final String TAG = DevOptionsFragment.TAG; 
        final String logTag = "addDynamicPreferences -- ";

        DevOptionsSettings activity = getDevOptionsSettings();
        // No activity means false right away, before any preference is touched.
        if (activity == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, logTag + "parent activity is null! EXITING");
            return false;
        }

        boolean result = false;
        // errCtxt names the step last started, so the failure log below can say which area failed.
        String errCtxt = null;
        try {
            // Setup the server-settings area
            errCtxt = "Server Settings";
            result = updateServerSettingsPrefs();

            // App info is attempted only after the server settings succeed.
            if (result) {
                // Setup the App-Info area
                errCtxt = "App Info";
                result = updateAppInfo();
            }
        }

        catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logTag + "problem: ", e);
        }

        // For example, updateAppInfo returning false logs "problem adding App Info preferences",
        // while an exception thrown in updateServerSettingsPrefs names "Server Settings".
        if (!result) {
            CLogger.logAtPriority(TAG, Log.ERROR, logTag + "problem adding " + errCtxt + " preferences");
        }

        return result;
    }
    
    /**
     * Get the attached activity.
     * 
     * @return the activity, or null if it couldn't be obtained.
     */
    private DevOptionsSettings getDevOptionsSettings() {
        DevOptionsSettings activity = null;

        try {
            // The cast throws ClassCastException when the settings activity is not a
            // DevOptionsSettings; that and any other exception end in a log line and a null
            // result.
            activity = (DevOptionsSettings) getSettingsActivity();
        } catch (Exception e) {
            String logTag = "getDevOptionSettings -- ";
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logTag + "problem: ", e);
        }

        return activity;
    }

    /**
     * Get the app-info settings category for devs
     * 
     * @return Preference for category or null if not found
     */
    private PreferenceCategory getDevPreferenceCategory() {
        // Same lookup as the server-settings category, but for the app-info key; updateAppInfo
        // uses it.
        return getCategoryByKey(PrefKeys.devAppinfoCategoryKey());
    }

    /**
     * Find a preference category by its key.
     * 
     * @param categoryKey
     *            Key associated with the category.
     * @return Java preference item associated with the category, or null if not found.
     */
    private PreferenceCategory getCategoryByKey(String categoryKey) {
        final String TAG = DevOptionsFragment.TAG; 
        final String logTag = "getPref_Dev_Category -- ";

        // A null key gives null with a warning instead of a lookup.
        if (categoryKey == null) {
            CLogger.warn(TAG, logTag + "categoryKey is null!");
            return null;
        }

        // Null when nothing has the key; a preference under that key that is not a
        // PreferenceCategory makes this cast throw, and nothing here catches it.
        PreferenceCategory category = (PreferenceCategory) findPreference(categoryKey);

        return category;
    }
    
    
    //---------------------
    //  Derived Properties
    //---------------------

    /**
     * Get the Debug Webview checkbox
     * 
     * @return Debug Webview checkbox
     */
    public PWXCheckBoxPreference getDebugWebviewCheckbox() {
        // Each getter here wraps one PrefKeys key, and the same getter serves both attaching in
        // markListenerRemovalNeeded and detaching in removePreferenceListeners, so changing a key
        // here changes both.
        return findCheckBoxPreference(PrefKeys.devDebugWebviewKey());
    }

    /**
     * Get the Dump Data button
     * 
     * @return Dump Data button
     */
    public Preference getDumpDataButton() {
        return getPreference(PrefKeys.devCommandDumpdataKey());
    }
    

    /**
     * Get the Dump-Prefs button
     * 
     * @return Dump prefs button
     */
    public Preference getDumpPrefsButton() {
        return getPreference(PrefKeys.devCommandDumpprefsKey());
    }

    /**
     * Get the Dump-Settings button
     * 
     * @return Dump Settings button
     */
    public Preference getDumpSettingsButton() {
        return getPreference(PrefKeys.devCommandDumpsetnKey());
    }

    /**
     * Get the Enable Iridium checkbox
     * 
     * @return Enable Iridium checkbox
     */
    public PWXCheckBoxPreference getEnableIridiumCheckbox() {
        return findCheckBoxPreference(PrefKeys.devShowhiddeniridiumparamsKey());
    }

    /**
     * Get the Enable Satellite Email checkbox
     * 
     * @return Enable Satellite Email checkbox
     */
    public PWXCheckBoxPreference getEnableSatelliteEmailCheckbox() {
        return findCheckBoxPreference(PrefKeys.devShowhiddensatelliteemailparamsKey());
    }

    /**
     * Get the Show Javascript Logging checkbox
     * 
     * @return Enable Javascript Logging checkbox
     */
    public PWXCheckBoxPreference getEnableJavascriptLoggingCheckbox() {
        return findCheckBoxPreference(PrefKeys.devDebugJslogsKey());
    }
    
    /**
     * Get the Show Bridge Logging checkbox
     * 
     * @return Enable Bridge Logging checkbox
     */
    public PWXCheckBoxPreference getEnableBridgeLoggingCheckbox() {
        return findCheckBoxPreference(PrefKeys.devEnableNativebridgelogsKey());
    }

    /**
     * Get the Show Native Logging checkbox
     * 
     * @return Enable Native Logging checkbox
     */
    public PWXCheckBoxPreference getEnableNativeLoggingCheckbox() {
        return findCheckBoxPreference(PrefKeys.devDebugNativeLogsKey());
    }

    /**
     * Get the OkHttp Logging checkbox
     * 
     * @return OkHttp Logging checkbox
     */
    public PWXCheckBoxPreference getEnableOkHttpLoggingCheckbox() {
        return findCheckBoxPreference(PrefKeys.devDebugNativenetworklogsKey());
    }
    
    /**
     * Get the Debug Webclient checkbox
     * 
     * @return Debug Webclient checkbox
     */
    public PWXCheckBoxPreference getDebugWebclientCheckbox() {
        return findCheckBoxPreference(PrefKeys.devEnableWebviewclientlogsKey());
    }
    
    /**
     * Get the Logout button
     * 
     * @return Logout button
     */
    public Preference getLogoutButton() {
        return getPreference(PrefKeys.devCommandLogoutKey());
    }

    /**
     * Get the Refresh Webview checkbox
     * 
     * @return Refresh Webview checkbox
     */
    public PWXCheckBoxPreference getRefreshWebviewCheckbox() {
        return findCheckBoxPreference(PrefKeys.devDebugWebviewrefreshKey());
    }

    /**
     * Get the reset Webdownloader Button
     * 
     * @return reset Webdownloader button
     */
    public Preference getResetWebDownloaderButton() {
        return getPreference(PrefKeys.devCommandResettowebKey());
    }
    
    //---------------
    // Server-Setup
    //---------------
    
    /**
     * Get the Use Test Server pref.
     * 
     * @return pref.
     */
    public PWXCheckBoxPreference getUseTestServerCheckbox() {
        return findCheckBoxPreference(PrefKeys.devUsetestserverKey());
    }

    /**
     * Get pref for server-name list
     * 
     * @return pref.
     */
    public PWXListPreference getTestServerList() {
        return findListPreference(PrefKeys.devTestserverindexKey());
    }
    
    // Abstract Implementations
    @Override
    protected String getPreferenceXmlName() {
        return "devoptions_prefs";
    }
    
    @Override
    public String getClassname() {
        // Log lines built with getClassname() therefore start with the same text as TAG.
        return TAG;
    }
    
    @Override
    protected void removePreferenceListeners() {
        final String TAG = DevOptionsFragment.TAG; 
        final String logTag = TAG + ".removePreferenceListeners -- ";

        try {
            // Change listeners are dropped through clearPreferenceListener, click listeners by
            // setting them to null.
            if (listenersAdded) {
                //Use-test server listener
                PWXCheckBoxPreference testServerCheckbox = getUseTestServerCheckbox();
                clearPreferenceListener(testServerCheckbox);

                //Server list
                PWXListPreference testserverIndex = getTestServerList();
                clearPreferenceListener(testserverIndex);

                //Logout button
                Preference preference = getLogoutButton();
                
                // The buttons hold click listeners, not change listeners, so each is checked for
                // null and its click listener cleared directly.
                if (preference != null) {
                    preference.setOnPreferenceClickListener(null);
                }

                //Refresh Webview checkbox
                clearPreferenceListener(getRefreshWebviewCheckbox());
                
                //Debug Webview checkbox
                clearPreferenceListener(getDebugWebviewCheckbox());

                //Debug Webclient checkbox
                clearPreferenceListener(getDebugWebclientCheckbox());

                //Enable Native Logging checkbox
                clearPreferenceListener(getEnableNativeLoggingCheckbox());

                //Enable Bridge Logging checkbox
                clearPreferenceListener(getEnableBridgeLoggingCheckbox());

                //Enable Javascript Logging checkbox
                clearPreferenceListener(getEnableJavascriptLoggingCheckbox());

                //Enable OKHttp Logging checkbox
                clearPreferenceListener(getEnableOkHttpLoggingCheckbox());

                //Dump Data button
                preference = getDumpDataButton();
                if (preference != null) {
                    preference.setOnPreferenceClickListener(null);
                }

                //Dump Settings button
                preference = getDumpSettingsButton();
                if (preference != null) {
                    preference.setOnPreferenceClickListener(null);
                }

                //Dump Prefs button
                preference = getDumpPrefsButton();
                if (preference != null) {
                    preference.setOnPreferenceClickListener(null);
                }

                //Clear sessions
                preference = getClearSessionButton();
                if (preference != null) {
                    preference.setOnPreferenceClickListener(null);
                }

                //Clear All Data
                preference = getClearAllDataButton();
                if (preference != null) {
                    preference.setOnPreferenceClickListener(null);
                }

                //Reset Webdownloader
                preference = getResetWebDownloaderButton();
                if (preference != null) {
                    preference.setOnPreferenceClickListener(null);
                }

                clearPreferenceListener(getEnableIridiumCheckbox());
                clearPreferenceListener(getEnableSatelliteEmailCheckbox());

                listenersAdded = false;
            }

        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logTag + "problem removing listeners: ", e);

        } finally {
            // The finally block runs even when the flag was false or a clear threw, so
            // clearListenerRemovalNeeded and the base class's removePreferenceListeners run in
            // every case.
            clearListenerRemovalNeeded();
            super.removePreferenceListeners();
        }
    }

    /**
     * Handler for getting the dialog result.
     */
    @Override
    public void onDialogResult(final int requestCode, final int resultCode, Intent data) {
        // Clears and exits only when requestCode is CLEAR_DATA_OK_RC and resultCode is
        // Activity.RESULT_OK, which equals DialogInterface.BUTTON_POSITIVE, what
        // clearDataClickListener passes. Any other result is only logged.
        final String TAG = DevOptionsFragment.TAG; 
        final String logTag = "onDialogResult -- ";

        // A null Intent, which is what clearDataClickListener passes, is logged as -null-.
        String intentTrunc = (data == null ? "-null-" : data.toString());
        CLogger.logAtPriority(
                TAG,
                Log.INFO,
                logTag + "dialog phoned home with: requestCode[" + requestCode + "]; resultCode["
                        + resultCode + "] ; Intent: " + intentTrunc);

        if ((CLEAR_DATA_OK_RC == requestCode) && (resultCode == Activity.RESULT_OK)) {
            // remove all data and exit
            final DevOptionsSettings settings = getDevOptionsSettings();

            final Handler handler = getHandler();
            // Without a handler the request is dropped: nothing is cleared and the app keeps
            // running.
            if (handler == null) {
                CLogger.logAtPriority(TAG, Log.ERROR, logTag + "handler was null!");
                return;
            }

            handler.post(new Runnable() {
                private static final String TASK_TAG = "FR-clearAndExit";

                @Override
                public void run() {
                    try {
                        // The steps run in order: clearGRIBs, then App_RemoveAllDataOnExit set to
                        // true, then closing all activities. An exception in one skips the rest,
                        // so for example a failing clearGRIBs leaves the flag unset and the app
                        // open.
                        AppDelegate.clearGRIBs();

                        final boolean newSettingValue = true;
                        SettingsManager.addSettingNative("App_RemoveAllDataOnExit", newSettingValue, "clearDataAndExit");

                        OffshoreApp.closeAllActivitiesAndExit(settings);
                    } catch (Exception e) {
                        CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logTag + "problem: ", e);
                    }
                }
            });
        }
    }

    public Preference getDeviceNamePreference() {
        // Looked up with findPreferenceIfKeyed; updateAppInfo treats a null result as nothing to
        // show.
        return findPreferenceIfKeyed(PrefKeys.devDevicefriendlynameKey());
    }
    

    /**
     * Get the Clear All DataButton
     * 
     * @return Clear All Data button
     */
    public Preference getClearAllDataButton() {
        return getPreference(PrefKeys.devCommandClearalldataKey());
    }

    /**
     * Clear Session Button
     * 
     * @return clear session button
     */
    public Preference getClearSessionButton() {
        return getPreference(PrefKeys.devCommandClearsessionKey());
    }
    
    //Clears all data and exits the app - handler
    private DialogInterface.OnClickListener clearDataClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Other buttons are ignored, so only a positive click reaches onDialogResult, always
            // with CLEAR_DATA_OK_RC and a null Intent.
            if (DialogInterface.BUTTON_POSITIVE == which) {
                onDialogResult(CLEAR_DATA_OK_RC, DialogInterface.BUTTON_POSITIVE, null);
            }
        }
    };
}
