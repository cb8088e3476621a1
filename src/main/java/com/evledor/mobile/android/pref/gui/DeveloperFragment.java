/*
 * Attaches listeners to the developer preference screen. When a checkbox is toggled or a button
 * pressed, the listener defers the real work by posting a Runnable through a Handler with a 100 ms
 * delay and returns at once. addPreferenceListeners looks up preferences through DeveloperSettings
 * helpers or PrefKeys keys. When a lookup finds nothing, it logs an error and moves on to the next
 * preference. Most checkboxes copy their checked state into SettingsManager under the preference's
 * own key, while the test-server controls change PwSettings and rebuild the screen. The buttons
 * trigger dumps or a call on the parent activity. The parent activity is cast to
 * DeveloperSettings, so the fragment only works when hosted by that activity.
 */
package com.evledor.mobile.android.pref.gui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.sm.SettingsPrefs;
import app.settings.PwSettings;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.offshore.pref.mgr.DataManager;

/**
 * Marks the class as intended for API level 11 and up, so lint does not flag the framework
 * preference APIs used below.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DeveloperFragment extends PWPreferenceFragment {

    /**
     * Log tag passed to every CLogger call in this class.
     */
    public static final String TAG = "DevFrag";

    @Override
    public String getFragmentName() {
        // Used as the prefix of the log messages built below.
        return DeveloperFragment.class.getSimpleName();
    }

    @Override
    protected String getScreenKey() {
        // Fixed screen key handed to the PWPreferenceFragment base through this override.
        return "dev_prefs";
    }

    @Override
    protected String getPrefFileName() {
        // Fixed preference file name handed to the base class through this override.
        return "DevPrefsFile";
    }

    /**
     * Builds the change listener for the test-server list: accepting a new value schedules a
     * rebuild of the whole screen so dependent entries reflect the new choice.
     */
    private Preference.OnPreferenceChangeListener hasDynamicSettings() {
        return new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                final Handler handler = createMainHandler();
                // Without a handler the rebuild cannot be scheduled, so the listener returns
                // false, which tells the framework to reject newValue and keep the old stored
                // value.
                if(handler == null) {
                    String msg = getFragmentName() + ".makeChangeListenerForFragment -- handler was null!";
                    return false;
                }

                String msg = getFragmentName() + ".onPreferenceChange -- changed to: " + newValue;
                // Posting delays rebuildPrefs until after this listener has returned true and the
                // list preference has taken the new value; rebuilding inside the listener would
                // still see the old selection.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String previousName = Thread.currentThread().getName();
                        // The thread is renamed only while rebuildPrefs runs and is given its old
                        // name back afterwards; every Runnable in this class follows the same
                        // pattern with its own label.
                        Thread.currentThread().setName("RF-devFrag-changed");
                        rebuildPrefs();
                        Thread.currentThread().setName(previousName);
                    }
                }, 100);

                // True accepts newValue, so the ListPreference stores it.
                return true;
            }
        };
    }

    /**
     * Run by the logout button. The cast sits outside the try, so a parent of another type throws
     * ClassCastException to the caller. A null parent instead fails inside the try, and that
     * failure is only logged, as is any exception from getMappingName.
     */
    private void findSettingsScreen() {
        final DeveloperSettings dS = (DeveloperSettings) getParentActivity();
        try {
            dS.getMappingName();
        } catch (Exception e) {
            CLogger.errorWithThrowable(TAG, "problem in logoutForFragment", e);
        }
    }

    /**
     * for interactive elements, add a listener to the element to do the appropriate action
     * @param prefS - the preference screen, or subscreen being dealt with
     */
    @Override
    protected void addPreferenceListeners(final PreferenceScreen prefS) {
        // A missing parent activity means there is nothing to act on, so no listeners are attached
        // at all.
        final DeveloperSettings devSettings = (DeveloperSettings) getParentActivity();

        if(devSettings == null) {
            return;
        }
        
        // A null screen also ends the method before any listener is attached.
        if(prefS == null) {
            String msg = getFragmentName() + ".addPreferenceListenersForFragment -- prefScreen was null!";
            return;
        }

        // One handler is shared by every listener attached below, and each click posts its work
        // through it with the same 100 ms delay.
        final Handler handler = createMainHandler();
        if(handler == null) {
            String msg = getFragmentName() + ".addPreferenceListenersForFragment -- handler was null!";
            return;
        }

        // test server checkbox
        final CheckBoxPreference useTestServerCB = DeveloperSettings.getTestServerEnabledPref(prefS);
        // Each lookup below is checked for null on its own, so a missing preference only logs an
        // error and does not prevent the rest from being wired.
        if(useTestServerCB != null) {
            useTestServerCB.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    // The click listener returns immediately and the state is read later inside
                    // the Runnable, by which time the checkbox has its toggled value.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String previousName = Thread.currentThread().getName();
                            Thread.currentThread().setName("RF-toggleTestServer");
                            // Defaults to false, so if the preference is somehow not a checkbox
                            // the code below still runs with setLiveSite(true).
                            boolean isChecked = false;
                            if (preference instanceof CheckBoxPreference) {
                                isChecked = ((CheckBoxPreference) preference).isChecked();
                            } else {
                                CLogger.error(TAG, "addPreferenceListenersForFragment -- 'preference' is wrong type. Expecting a checkbox!");
                            }

                            // Inverts the checkbox: checked (use test server) gives
                            // setLiveSite(false), and unchecked gives setLiveSite(true). The
                            // screen is then rebuilt to show the new server state.
                            PwSettings.getInstance().setLiveSite(!isChecked);
                            rebuildPrefs();
                            Thread.currentThread().setName(previousName);
                        }
                    }, 100);
                    // True reports the click as handled.
                    return true;
                }
            });
        } else {
            CLogger.error(TAG, getFragmentName() + " Failed to find debug jslogs checkbox!");
        }

        final ListPreference testServerNameLP = DeveloperSettings.getTestServerIndexPref(prefS);
        if(testServerNameLP != null) {
            // The shared change listener from hasDynamicSettings makes a new server selection
            // rebuild the screen.
            testServerNameLP.setOnPreferenceChangeListener(hasDynamicSettings());
        } else {
            CLogger.error(TAG, getFragmentName() + " Failed to find testServerName!");
        }

        final Preference logoutButton = DeveloperSettings.getLogoutButtonPref(prefS);
        if(logoutButton != null) {
            logoutButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // The logout press only schedules findSettingsScreen; failures inside it are
                    // logged there, not here.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String previousName = Thread.currentThread().getName();
                            Thread.currentThread().setName("RF-logoutButton");

                            findSettingsScreen();
                            Thread.currentThread().setName(previousName);
                        }
                    }, 100);
                    return true;
                }
            });
        } else {
            CLogger.error(TAG, getFragmentName() + " Failed to find Logout Button!");
        }

        // refresh webview checkbox
        final CheckBoxPreference refreshWebviewCB = DeveloperSettings.getWebviewRefreshPref(prefS);
        // This checkbox does two things: it records its state like the other toggles and also
        // switches refresh on or off through SettingsManager.
        if(refreshWebviewCB != null) {
            refreshWebviewCB.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String previousName = Thread.currentThread().getName();
                            Thread.currentThread().setName("RF-toggleRefreshWebview");
                            if (preference instanceof CheckBoxPreference) {
                                boolean isChecked = ((CheckBoxPreference) preference).isChecked();

                                // Stores the checked state under the checkbox's own key, with the
                                // label naming this method as the caller.
                                SettingsManager.addSettingNative(preference.getKey(),
                                        isChecked,
                                        "DeveloperFragment.addPreferenceListenersForFragment");
                                // Applies the same value to refresh directly, tagged as a native
                                // request; the final argument is passed as null.
                                SettingsManager.setRefreshEnabled(isChecked,
                                        "DeveloperFragment.addPreferenceListenersForFragment",
                                        RequestSource.NATIVE, null);
                            } else {
                                CLogger.error(TAG, "addPreferenceListenersForFragment -- 'preference' is wrong type. Expecting a checkbox!");
                            }
                            Thread.currentThread().setName(previousName);
                        }
                    }, 100);
                    return true;
                }
            });
        } else {
            CLogger.error(TAG, getFragmentName() + " Failed to find debug webview checkbox!");
        }

        // debug webview checkbox
        final CheckBoxPreference debugWebviewCB = DeveloperSettings.getDebugWebviewPref(prefS);
        // Same pattern as the refresh checkbox but without the extra refresh call: only the
        // checked state is stored under the preference key.
        if(debugWebviewCB != null) {
            debugWebviewCB.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String previousName = Thread.currentThread().getName();
                            Thread.currentThread().setName("RF-toggleDebugWebview");
                            // The type check guards the cast; a non-checkbox preference logs an
                            // error and stores nothing.
                            if(preference instanceof CheckBoxPreference) {
                                boolean isChecked = ((CheckBoxPreference)preference).isChecked();
                                SettingsManager.addSettingNative(preference.getKey(),
                                        isChecked,
                                        "DeveloperFragment.addPreferenceListenersForFragment");
                            } else {
                                CLogger.error(TAG, "addPreferenceListenersForFragment -- 'preference' is wrong type. Expecting a checkbox!");
                            }
                            Thread.currentThread().setName(previousName);
                        }
                    }, 100);
                    return true;
                }
            });
        } else {
            CLogger.error(TAG, getFragmentName() + " Failed to find debug webview checkbox!");
        }

        // native bridge logs  checkbox
        final CheckBoxPreference enableNativeBridgeLogsCB = DeveloperSettings.getNativeBridgeLogsPref(prefS);
        // Native bridge logging toggle; it stores its checked state under its key exactly as the
        // debug webview checkbox does.
        if(enableNativeBridgeLogsCB != null) {
            enableNativeBridgeLogsCB.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String previousName = Thread.currentThread().getName();
                            Thread.currentThread().setName("RF-toggleBridgeLogs");
                            if(preference instanceof CheckBoxPreference) {
                                boolean isChecked = ((CheckBoxPreference)preference).isChecked();
                                SettingsManager.addSettingNative(preference.getKey(),
                                        isChecked,
                                        "DeveloperFragment.addPreferenceListenersForFragment");
                            } else {
                                CLogger.error(TAG, "addPreferenceListenersForFragment -- 'preference' is wrong type. Expecting a checkbox!");
                            }
                            Thread.currentThread().setName(previousName);
                        }
                    }, 100);
                    return true;
                }
            });
        } else {
            CLogger.error(TAG, getFragmentName() + " Failed to find native bridge logs checkbox!");
        }
        
        // debug jslogs checkbox
        final CheckBoxPreference debugJSLogsCB = DeveloperSettings.getJsLogsPref(prefS);
        // JavaScript log toggle, handled the same way: the checked state is saved under the
        // preference's key when the Runnable fires.
        if(debugJSLogsCB != null) {
            debugJSLogsCB.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String previousName = Thread.currentThread().getName();
                            Thread.currentThread().setName("RF-toggleJSLogs");
                            if(preference instanceof CheckBoxPreference) {
                                boolean isChecked = ((CheckBoxPreference)preference).isChecked();
                                SettingsManager.addSettingNative(preference.getKey(),
                                        isChecked,
                                        "DeveloperFragment.addPreferenceListenersForFragment");
                            } else {
                                CLogger.error(TAG, "addPreferenceListenersForFragment -- 'preference' is wrong type. Expecting a checkbox!");
                            }
                            Thread.currentThread().setName(previousName);
                        }
                    }, 100);
                    return true;
                }
            });
        } else {
            CLogger.error(TAG, getFragmentName() + " Failed to find debug jslogs checkbox!");
        }
        // map downloads checkbox
        final CheckBoxPreference mapDownloadsCB = DeveloperSettings.getMapDownloadsPref(prefS);
        // Map download toggle, wired with the same store-by-key Runnable as the log checkboxes
        // above.
        if(mapDownloadsCB != null) {
            mapDownloadsCB.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String previousName = Thread.currentThread().getName();
                            Thread.currentThread().setName("RF-toggleJSLogs");
                            if(preference instanceof CheckBoxPreference) {
                                boolean isChecked = ((CheckBoxPreference)preference).isChecked();
                                SettingsManager.addSettingNative(preference.getKey(),
                                        isChecked,
                                        "DeveloperFragment.addPreferenceListenersForFragment");
                            } else {
                                CLogger.error(TAG, "addPreferenceListenersForFragment -- 'preference' is wrong type. Expecting a checkbox!");
                            }
                            Thread.currentThread().setName(previousName);
                        }
                    }, 100);
                    return true;
                }
            });
        } else {
            CLogger.error(TAG, getFragmentName() + " Failed to find debug jslogs checkbox!");
        }

        // native logs  checkbox
        final CheckBoxPreference enableNativeLogsCB = DeveloperSettings.getNativeLogsPref(prefS);
        // Native log toggle; again only the setting keyed by the preference is written.
        if(enableNativeLogsCB != null) {
            enableNativeLogsCB.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String previousName = Thread.currentThread().getName();
                            Thread.currentThread().setName("RF-toggleNativeLogs");
                            if(preference instanceof CheckBoxPreference) {
                                boolean isChecked = ((CheckBoxPreference)preference).isChecked();
                                SettingsManager.addSettingNative(preference.getKey(),
                                        isChecked,
                                        "DeveloperFragment.addPreferenceListenersForFragment");
                            } else {
                                CLogger.error(TAG, "addPreferenceListenersForFragment -- 'preference' is wrong type. Expecting a checkbox!");
                            }
                            Thread.currentThread().setName(previousName);
                        }
                    }, 100);
                    return true;
                }
            });
        } else {
            CLogger.error(TAG, getFragmentName() + " Failed to find native logs checkbox!");
        }

        // network logs checkbox
        final CheckBoxPreference enableNetworkLogsCB = DeveloperSettings.getNetworkLogsPref(prefS);
        // Network log toggle, the last of the checkboxes that write their state through
        // addSettingNative.
        if(enableNetworkLogsCB != null) {
            enableNetworkLogsCB.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String previousName = Thread.currentThread().getName();
                            Thread.currentThread().setName("RF-toggleNetworkLogs");
                            if(preference instanceof CheckBoxPreference) {
                                boolean isChecked = ((CheckBoxPreference)preference).isChecked();
                                SettingsManager.addSettingNative(preference.getKey(),
                                        isChecked,
                                        "DeveloperFragment.addPreferenceListenersForFragment");
                            } else {
                                CLogger.error(TAG, "addPreferenceListenersForFragment -- 'preference' is wrong type. Expecting a checkbox!");
                            }
                            Thread.currentThread().setName(previousName);
                        }
                    }, 100);
                    return true;
                }
            });
        } else {
            CLogger.error(TAG, getFragmentName() + " Failed to find network logging checkbox!");
        }

        // This button is found directly by its PrefKeys key on the screen instead of through a
        // DeveloperSettings helper.
        final Preference dumpDataButton = prefS.findPreference(PrefKeys.devCommandDumpdataKey());
        if(dumpDataButton != null) {
            dumpDataButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String previousName = Thread.currentThread().getName();
                            Thread.currentThread().setName("RA-DumpDataButton");
                            // The try keeps an exception from the dump inside the Runnable; it is
                            // logged instead of escaping to the handler's thread.
                            try {
                                // The reason string identifies this button as the source of the
                                // dump.
                                DataManager.dumpAllDataWithReason("DevFrag ; Dump Data button");
                            } catch (Exception e) {
                                CLogger.errorWithThrowable(TAG, "Problem dumping data", e);
                            }
                            Thread.currentThread().setName(previousName);
                        }
                    }, 100);
                    return true;
                }
            });
        } else {
            CLogger.error(TAG, getFragmentName() + " Failed to find Dump Data Button!");
        }

        // The settings dump button is also looked up by its PrefKeys key.
        final Preference dumpSetnButton = prefS.findPreference(PrefKeys.devCommandDumpsetnKey());
        if(dumpSetnButton != null) {
            dumpSetnButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String previousName = Thread.currentThread().getName();
                            Thread.currentThread().setName("RA-DumpSetnButton");
                            try {
                                // Dumps all settings, with a reason string naming this button.
                                SettingsManager.dumpAllSettings("DevFrag ; Dump Settings button");
                            } catch (Exception e) {
                                CLogger.errorWithThrowable(TAG, "Problem dumping settings", e);
                            }
                            Thread.currentThread().setName(previousName);
                        }
                    }, 100);
                    return true;
                }
            });
        } else {
            CLogger.error(TAG, getFragmentName() + " Failed to find Dump Settings Button!");
        }

        // The preference-file dump button comes from a DeveloperSettings helper, like the
        // checkboxes.
        Preference dumpPrefsButton = DeveloperSettings.getDumpPrefsButtonPref(prefS);
        if(dumpPrefsButton != null) {
            dumpPrefsButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String previousName = Thread.currentThread().getName();
                            Thread.currentThread().setName("RA-DumpPrefsButton");
                            try {
                                // Dumps the default preference file; as with the other dumps, any
                                // exception is caught and logged.
                                SettingsPrefs.dumpPrefFileDefault();
                            } catch (Exception e) {
                                CLogger.errorWithThrowable(TAG, "Problem dumping settings", e);
                            }
                            Thread.currentThread().setName(previousName);
                        }
                    }, 100);
                    // Returning true marks the click as handled; the dump itself runs about 100 ms
                    // later on the handler.
                    return true;
                }
            });
        } else {
            CLogger.error(TAG, getFragmentName() + " Failed to find Dump Settings Button!");
        }

    }
    
}
