/*
 * Hosts the exec-device options fragment and records which of its settings change. The constructor
 * resolves nine key strings from app resources into static fields. onSharedPreferenceChanged
 * ignores every other key, records each matching key once in the static changedKeys list, and then
 * passes it to the base class; loadDirtyList hands that same list to SettingsBase. setupSettings
 * swaps in a new fragment and configures the base for dynamic, save-on-exit use with a forced
 * rebuild.
 */
package com.evledor.offshore.pref.gui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.R;

import java.util.ArrayList;

public class IridiumExecOptionsSettings extends SettingsBase {

  public static final String TAG = "IridiumExecOptionsSettings";

  /**
   * Static and started empty when the screen is freshly opened; kept when the screen is recreated.
   */
  private static ArrayList<String> changedKeys;

  /**
   * Static, so all instances share these; each constructor call overwrites them with the same
   * resource strings.
   */
  private static String hostKey;
  private static String usernameKey;
  private static String passwordKey;
  private static String iccidKey;
  private static String dataNumberKey;

  private static String dwnldHost1Key;
  private static String dwnldHost2Key;
  private static String dwnldHost3Key;
  private static String dwnldHost4Key;

  public IridiumExecOptionsSettings() {
    Context ctx = OffshoreApp.getContext();
    Resources res = ctx.getResources();

    hostKey = res.getString(R.string.iridiumexec_host__key);
    usernameKey = res.getString(R.string.iridiumexec_username__key);
    passwordKey = res.getString(R.string.iridiumexec_password__key);
    iccidKey = res.getString(R.string.iridiumexec_iccid__key);
    dataNumberKey = res.getString(R.string.iridiumexec_datanumber__key);

    dwnldHost1Key = res.getString(R.string.iridiumexec_dwnldhost1__key);
    dwnldHost2Key = res.getString(R.string.iridiumexec_dwnldhost2__key);
    dwnldHost3Key = res.getString(R.string.iridiumexec_dwnldhost3__key);
    dwnldHost4Key = res.getString(R.string.iridiumexec_dwnldhost4__key);

    // Creates the list only when none exists, so a recreated activity keeps the keys recorded
    // earlier.
    if (changedKeys == null) {
      changedKeys = new ArrayList<>();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // A null bundle marks a fresh open, so the record is reset before super.onCreate runs.
    if (savedInstanceState == null) {
      changedKeys = new ArrayList<>();
    }
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void setupSettings() {
    //
    // NOTE: Fragment is added dynamically
    //

    setFragmentAttached(false);

    getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.preferences, new IridiumExecOptionsFragment())
            .commit();

    lockSettings();

    super.setupSettings();

    setFragmentMode(FragmentMode.DYNAMIC);
    setSaveAction(SaveAction.SAVE);
    setRebuildForced(true);

    // The caller receives RESULT_CANCELED unless a later setResult call replaces it.
    this.setResult(RESULT_CANCELED);

    CLogger.logAtPriority(TAG, Log.ERROR, "setup" + " -- setup()... done");
  }

  // ----------------------------------------------------------------------------------------------

  private boolean isRelevantKey(String key) {
    if (key == null) {
      return false;
    }

    boolean match = key.equals(hostKey) || key.equals(usernameKey) || key.equals(passwordKey);
    match |= key.equals(dataNumberKey) || key.equals(iccidKey);
    match |= key.equals(dwnldHost1Key) || key.equals(dwnldHost2Key);
    match |= key.equals(dwnldHost3Key) || key.equals(dwnldHost4Key);

    return match;
  }

  /**
   * Keeps each key once, in first-change order: changes to host, password and then host again
   * leave [host, password].
   */
  private void recordChangedKey(String key) {
    if (changedKeys == null) {
      return;
    }

    if (key == null) {
      return;
    }

    if (changedKeys.contains(key)) {
      // already registered as 'something changed'
      return;
    }

    changedKeys.add(key);
  }

  @Override
  protected ArrayList<String> loadDirtyList() {
    // Returns the live static list, not a copy, so later changes show up in it.
    return changedKeys;
  }

  // -- Listeners
  // ------------

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Keys that do not match are not passed to the base class at all.
    if (isRelevantKey(key)) {
      recordChangedKey(key);

      super.onSharedPreferenceChanged(sharedPreferences, key);
    }
  }

  // ----------------------------------------------------------------------------------------------

  @Override
  protected String getScreenSubtitle() {
    return null;
  }

  @Override
  protected String getScreenTitle() {
    String title = getString(R.string.pref_iridiumexec_title);

    return title;
  }
}
