/*
 * Builds and manages the preferences for the exec-device options screen. When the base class
 * reports a rebuild, it holds a static lock while it first adds or reuses a host entry in one
 * category and then four download-host entries in a server category. Each entry is seeded from the
 * stored setting, or "--" when that is missing. Only if both steps succeed does it hook a change
 * listener on the data-number entry, which forwards edits to SettingsManager;
 * removePreferenceListeners unhooks it. Between onStart and onStop the fragment listens on the
 * event bus and shows a single "device not found" OK dialog, which removeReferences dismisses.
 */
package com.evledor.offshore.pref.gui;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWXEditTextPreference;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.PropertyUpdate;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;
import com.evledor.util.OkDialogFragment;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IridiumExecOptionsFragment extends PWPreferenceFragmentBase {

  public static final String TAG = "IridiumExecOptionsFragment";

  private static final String EVENT_TAG = "IridiumSetns.EventBus";

  private static final String CANT_FIND_EXEC_DEVICE = "Could not connect to 'Iridium GO! Exec'.\n" +
                                                      "Please check the IP address, Username, Password and Wi-Fi connection.";
  /**
   * Static, so every instance of this fragment shares one monitor; onPreferencesRebuilt holds it
   * for the whole add-entries-then-hook-listener sequence.
   */
  private static final Object lock = new Object();

  /**
   * True once the tracking-option listener has been installed. removePreferenceListeners clears
   * the listener only while this is true.
   */
  private boolean listenersAdded;
  /**
   * Non-null from the moment the dialog is shown until removeReferences clears it; while set,
   * showExecNotFoundDialog returns at once, so later events show no second dialog.
   */
  private OkDialogFragment notFoundDialog;

  @Override
  public String getClassname() {
    return TAG;
  }

  @Override
  protected String getPreferenceXmlName() {
    return "iridiumexecoptions_prefs"; // must match the preferences XML file name
  }

  /**
   * No work is done here; the dynamic entries are added in onPreferencesRebuilt instead.
   */
  @Override
  protected void onPreferencesReady() {
  }

  /**
   * Calls super first, then installs the change listener on the data-number entry. Despite the
   * name, this is the step that hooks the listener, and onPreferencesRebuilt calls it only after
   * the dynamic entries exist.
   */
  @Override
  protected void markListenerRemovalNeeded() {
    final String logPrefix = TAG + ".addPreferenceListeners -- ";
    super.markListenerRemovalNeeded();

    IridiumExecOptionsSettings parentSettings = getIridiumExecOptionsSettings();

    // Null means the host activity is missing or is not an IridiumExecOptionsSettings (see
    // getIridiumExecOptionsSettings); returning here leaves listenersAdded false, so removal later
    // skips the clear.
    if (parentSettings == null) {
      CLogger.logAtPriority(TAG, Log.ERROR, logPrefix + "activity was null! EXITING");
      return;
    }

    if (getHandler() == null) {
      new StringBuilder().append(getClassname()).append(logPrefix).append("handler was null!");
      return;
    }

    OffshoreSettingsManager prefMgr = OffshoreSettingsManager.getInstance();

    final PWXEditTextPreference trackingOptionPref;

    new StringBuilder().append(getClassname()).append(" -- Adding listeners for fragment");

    // special Pref listeners

    trackingOptionPref = getTrackingOptionPreference();

    if (trackingOptionPref != null) {
      final String key = trackingOptionPref.getKey();

      new StringBuilder().append(getClassname()).append(logPrefix).append("adding listener for: ").append(key);

      // Logs the new value, then copies it under the entry's key through
      // SettingsManager.addSettingNative. Returning true tells androidx to accept and persist the
      // edit.
      trackingOptionPref.setOnPreferenceChangeListener(
              new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                  PWXEditTextPreference strPref = (PWXEditTextPreference) pref;

                  final String logPrefix2 = logPrefix + " {onPreferenceChange} ";

                  CLogger.logAtPriority(TAG, Log.DEBUG, logPrefix2 + strPref.getKeyLabel() + "changed to: " + newValue);
                  SettingsManager.addSettingNative(key, newValue, logPrefix);

                  return true;
                }
              });
    } else {
      CLogger.warn(TAG, getClassname() + " Failed to find tracking-option pref!");
    }

    // Set even when the entry was not found, so removePreferenceListeners will still run its clear
    // step.
    this.listenersAdded = true;
  }

  @Override
  protected void onPreferencesRebuilt() {
    synchronized (lock) {
      // The listener is hooked only when both categories were populated; on failure the error is
      // logged and no listener is attached.
      if (addDynamicPreferences()) {
        markListenerRemovalNeeded();
      } else {
        CLogger.logAtPriority(
                TAG, Log.ERROR, "buildDynamicPrefsForFragment -- "
                        + "problem adding prefs (no listeners added either)");
      }
    }
  }

  @Override
  protected void removePreferenceListeners() {
    final String logPrefix = TAG + ".removePreferenceListeners -- ";

    // The finally block runs clearListenerRemovalNeeded and the super call even if clearing the
    // listener throws, so the base class is always told removal is done.
    try {
      // unhook the preference listeners
      if (this.listenersAdded) {
        this.clearPreferenceListener(getTrackingOptionPreference());
        this.listenersAdded = false;
      }
    } catch (Exception e) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "problem removing listeners: ", e);
    } finally {
      clearListenerRemovalNeeded();
      super.removePreferenceListeners();
    }
  }

  @Override
  protected void removeReferences() {

    // dismissAllowingStateLoss avoids the IllegalStateException that a plain dismiss throws after
    // the host has saved its state.
    if (notFoundDialog != null) {
      notFoundDialog.dismissAllowingStateLoss();
    }
    notFoundDialog = null;

    super.removeReferences();
  }

  // --------------------
  // EventBus methods
  // --------------------

  @Override
  public void onStart() {
    // Registering here and unregistering in onStop limits event delivery to the started period.
    super.onStart();
    BusHelper.register(this);
  }

  @Override
  public void onStop() {
    BusHelper.unregister(this);
    super.onStop();
  }

  /**
   * MAIN_ORDERED delivers on the main thread and always queues the event, even when it was posted
   * from the main thread, so the dialog is created on the UI thread.
   */
  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  public void onMessageEvent(PropertyUpdate propertyUpdate) {
    final String logPrefix = TAG + ".onMessageEvent [PropertyUpdate]";

    if (propertyUpdate == null) {
      CLogger.logAtPriority(EVENT_TAG, Log.ERROR, logPrefix + " -- got null!");
      return;
    }

    final String propertyName = propertyUpdate.getPropertyName();

    // A switch on a null String throws NullPointerException, so a PropertyUpdate with no property
    // name fails here.
    switch (propertyName) {
      case "IridiumExecCantFindDevice" : {
        showExecNotFoundDialog();
        break;
      }

      default : {
        // it's not an error to ignore property values
      }
    }
  }

  // --------------------
  // Local methods
  // --------------------

  private IridiumExecOptionsSettings getIridiumExecOptionsSettings() {
    // Returns null when there is no settings activity, or when the cast fails; the
    // ClassCastException is caught and logged.
    IridiumExecOptionsSettings settings = null;

    try {
      settings = (IridiumExecOptionsSettings) getSettingsActivity();
    } catch (Exception e) {
      CLogger.logAtPriorityWithThrowable(
              TAG, Log.ERROR, "getIridiumExecOptionsSettings -- " + "problem: ", e);
    }

    return settings;
  }

  private PreferenceCategory getIridiumExecCategory() {
    final String categoryKey = PrefKeys.iridiumexecSettingsCategoryKey();
    return getPrefCategory(categoryKey);
  }

  /**
   * A null key yields null. A found entry is cast to PreferenceCategory, so an entry of another
   * type under that key throws ClassCastException, which addDynamicPreferences catches.
   */
  private PreferenceCategory getPrefCategory (String categoryKey) {
    PreferenceCategory category;

    if (categoryKey == null) {
      CLogger.warn(TAG, "getPref_IridiumExec_Category -- categoryKey is null!");
      return null;
    }

    category = (PreferenceCategory) findPreference(categoryKey);

    if (category != null) {
      new StringBuilder().append("Found category -- title: ").append(category.getTitle()).append(" ; key: ").append(categoryKey);
    } else {
      new StringBuilder().append("Didn't find the expected Category: ").append(categoryKey).append(" ... exiting!");
    }

    return category;
  }

  /**
   * The entry that receives the change listener is the one stored under the data-number key.
   */
  private PWXEditTextPreference getTrackingOptionPreference() {
    final String trackingOptionKey = PrefKeys.iridiumexecDatanumberKey();

    return getPreferenceByKey(trackingOptionKey);
  }

  private PWXEditTextPreference getPreferenceByKey(String key) {
    return findEditTextPreference(key);
  }

  /**
   * Returns false when there is no settings activity or on any exception. Server settings are
   * attempted only after the credentials step returns true, so a missing credentials category
   * stops both steps.
   */
  private boolean addDynamicPreferences() {
    boolean ok = false;
    final String logPrefix = "addDynamicPreferences -- ";
    Resources res = getResources();

    if (getSettingsActivity() == null) {
      CLogger.logAtPriority(TAG, Log.ERROR, logPrefix + "parent activity is null!");
      return false;
    }

    try {
      // add the exec device credentials, then the server settings
      ok = addCredentialSettings();

      if (ok) {
        ok = addServerSettings();
      }

    } catch (Exception e) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "problem: ", e);
      return false;
    }

    return ok;
  }

  /**
   * Fails fast when the credentials category cannot be found, then returns the result of adding
   * the host entry.
   */
  private boolean addCredentialSettings() {
    final String logPrefix = "addServerSettings -- ";
    boolean ok;
    PreferenceCategory execCategory;

    new StringBuilder().append(logPrefix).append("starting...");

    execCategory = getIridiumExecCategory();

    if (execCategory == null) {
      CLogger.warn(TAG, logPrefix + "unexpected initial conditions");
      return false;
    }

    try {
      ok = addIridiumExecCredentials();

      skipServerSettings();

    } catch (Exception e) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "problem: ", e);
      return false;
    }

    new StringBuilder().append(logPrefix).append("done");

    return ok;
  }

  /**
   * Finds or creates the host entry in the credentials category, then loads its stored value into
   * it. A read failure, null or "" all become "--"; for example, a stored "" is shown as "--".
   */
  private boolean addIridiumExecCredentials() {
    final String logPrefix = "addIridiumExecCredentials -- ";
    PWXEditTextPreference pref;
    String keyStr, titleStr, summaryStr, defSummaryStr, execIPAddr;
    PreferenceCategory execCategory;

    new StringBuilder().append(logPrefix).append("starting...");

    // get the category
    // -----------
    
    final String categoryKey = PrefKeys.iridiumexecSettingsCategoryKey();

    execCategory = getPrefCategory(categoryKey);

    if (execCategory == null) {
      CLogger.warn(TAG, logPrefix + "unexpected initial conditions");
      return false;
    }

    Resources res = getResources();
    Context ctx = getContext();
    getSettingsActivity();

    String defValue = "--";

    // exec IP address
    // -----------

    keyStr = res.getString(R.string.iridiumexec_host__key);
    titleStr = res.getString(R.string.iridiumexec_host__label);
    summaryStr = res.getString(R.string.general_dialog_list__title);
    defSummaryStr = "--";

    pref = getPreferenceByKey(keyStr);

    // An existing entry is reused, so repeated rebuilds do not add duplicate entries under the
    // same key.
    if (pref == null) {
      pref =
              SettingsBase.addTextPreference(
                      ctx, execCategory, keyStr, titleStr, summaryStr, defSummaryStr, categoryKey);
    }

    if (pref == null) {
      new StringBuilder().append(logPrefix).append("failed to create ip-address pref");
      return false;
    }
    try {
      execIPAddr = SettingsManager.getSettingAsStringOrDefault(keyStr, defValue);
    } catch (Exception e) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "problem with device ip-address: ", e);
      execIPAddr = defValue;
    }

    // TextUtils.isEmpty is true for both null and "", so either one falls back to "--".
    if (TextUtils.isEmpty(execIPAddr)) {
      execIPAddr = defValue;
    }

    pref.setStoredText(execIPAddr);

    new StringBuilder().append(logPrefix).append("done");

    return true;
  }

  /**
   * For each of four download-host keys it reads the stored value first, so a newly created entry
   * gets that value as its default summary. It then writes the value into the entry. The first
   * entry that cannot be created makes it return false, and entries added before it stay in place.
   */
  private boolean addServerSettings() {
    final String logPrefix = "addServerSettings -- ";
    PWXEditTextPreference pref;
    boolean ok = false;
    PreferenceCategory serverCategory;
    String keyStr, titleStr, summaryStr, defSummaryStr;
    String execServerHost;

    new StringBuilder().append(logPrefix).append("starting...");

    // get the category
    // -----------
    
    final String categoryKey = PrefKeys.iridiumexecServersettingsCategoryKey();

    serverCategory = getPrefCategory(categoryKey);

    if (serverCategory == null) {
      CLogger.warn(TAG, logPrefix + "unexpected initial conditions");
      return false;
    }

    Resources res = getResources();
    Context ctx = getContext();
    getSettingsActivity();

    String defValue = "--";

    // exec server host URLs/IP addresses
    // -----------

    int addCnt = 4;

    final String [] prefKeys =
            new String[] {
                    res.getString(R.string.iridiumexec_dwnldhost1__key),
                    res.getString(R.string.iridiumexec_dwnldhost2__key),
                    res.getString(R.string.iridiumexec_dwnldhost3__key),
                    res.getString(R.string.iridiumexec_dwnldhost4__key)
            };

    for (int i = 0; i < addCnt; i++) {
      keyStr = prefKeys[i];

      if (keyStr != null) {
        pref = getPreferenceByKey(keyStr);
        try {
          execServerHost = SettingsManager.getSettingAsStringOrDefault(keyStr, defValue);
        } catch (Exception e) {
          CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "problem with key: " + keyStr, e);
          execServerHost = defValue;
        }

        if (TextUtils.isEmpty(execServerHost)) {
          execServerHost = defValue;
        }

        if (pref == null) {
          // Titles are 1-based: i = 2 gives "IP Address 3". Locale.US keeps the digits ASCII
          // whatever the device locale.
          titleStr = java.lang.String.format(Locale.US, "IP Address %d", i + 1);
          summaryStr = null;
          defSummaryStr = execServerHost;

          pref =
                  SettingsBase.addTextPreference(
                          ctx,
                          serverCategory,
                          keyStr,
                          titleStr,
                          summaryStr,
                          defSummaryStr,
                          categoryKey);
        }

        if (pref == null) {
          new StringBuilder().append(logPrefix).append("failed to create ip pref, key: ").append(keyStr);
          return false;
        }

        // Also refreshes entries that already existed, so their stored text matches the current
        // setting after each rebuild.
        pref.setStoredText(execServerHost);
      }
    }

    new StringBuilder().append(logPrefix).append("done");

    ok = true;

    return ok;
  }

  private boolean skipServerSettings() {
    return false;
  }

  private void showExecNotFoundDialog() {

    // With no host activity the fragment is detached, so no dialog is shown.
    if (getSettingsActivity() == null) {
      return;
    }

    if (notFoundDialog != null) {
      return;
    }

    notFoundDialog = (OkDialogFragment) OkDialogFragment.makeOKDialog("Iridium GO! Exec", CANT_FIND_EXEC_DEVICE);
    // The tag lets the parent fragment manager find this dialog later.
    notFoundDialog.show(getParentFragmentManager() , "iridiumExec-not-found");
  }
}
