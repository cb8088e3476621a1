/*
 * Hosts the portable-device options fragment and records which of its settings change. The
 * constructor fills static key fields, some from PrefKeys and some from app resources.
 * onSharedPreferenceChanged passes only matching keys to the base class, after recording each one
 * once in the static changedKeys list that loadDirtyList exposes. setupSettings swaps in a new
 * fragment and configures the base for dynamic, save-on-exit use with a forced rebuild. It then
 * clears the stored progress message and calls IridiumGOHelper.setupGO.
 */
package com.evledor.offshore.pref.gui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.R;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;

import app.files.IridiumGOHelper;

import java.util.ArrayList;

public class IridiumGOOptionsSettings extends SettingsBase {

  public static final String TAG = "IridiumGOOptionsSettings";

  private static ArrayList<String> changedKeys;

  /**
   * Filled from PrefKeys in the constructor. Of these, isRelevantKey compares against deviceIdKey,
   * deviceSerialKey and deviceSimKey.
   */
  private static String deviceIdKey, deviceSerialKey, deviceModelKey, deviceSimKey;

  private static String hostKey;
  private static String usernameKey;
  private static String passwordKey;
  private static String dataNumberKey;

  private static String dwnldHost1Key;
  private static String dwnldHost2Key;
  private static String dwnldHost3Key;
  private static String dwnldHost4Key;

  public IridiumGOOptionsSettings() {
    deviceIdKey = PrefKeys.iridiumgoTrackingoptionKey();
    deviceSerialKey = PrefKeys.iridiumgoGpsstateKey();
    deviceModelKey = PrefKeys.iridiumgoIccidKey();
    deviceSimKey = PrefKeys.iridiumgoCommandKey();

    Context ctx = OffshoreApp.getContext();
    Resources res = ctx.getResources();

    hostKey = res.getString(R.string.iridiumgo_host__key);
    usernameKey = res.getString(R.string.iridiumgo_username__key);
    passwordKey = res.getString(R.string.iridiumgo_password__key);

    dwnldHost1Key = res.getString(R.string.iridiumgo_dwnldhost1__key);
    dwnldHost2Key = res.getString(R.string.iridiumgo_dwnldhost2__key);
    dwnldHost3Key = res.getString(R.string.iridiumgo_dwnldhost3__key);
    dwnldHost4Key = res.getString(R.string.iridiumgo_dwnldhost4__key);

    dataNumberKey = res.getString(R.string.iridiumgo_datanumber__key);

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

    // commit is asynchronous, which is why setFragmentAttached(false) is called first.
    getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.preferences, new IridiumGOOptionsFragment())
            .commit();

    lockSettings();

    super.setupSettings();

    setFragmentMode(FragmentMode.DYNAMIC);
    setSaveAction(SaveAction.SAVE);
    setRebuildForced(true);

    // setup the progress message store-pref

    try {
      // Each setup stores "" under this key. A failure is only logged, and setup goes on to the
      // helper call.
      OffshoreSettingsManager.saveSetting("IridiumGO_ProgressMessage", "");
    } catch (Exception e) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in setup; failed set key: " + "IridiumGO_ProgressMessage", e);
    }

    IridiumGOHelper.setupGO();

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

    match |=
            (key.equals(deviceIdKey)
                    || key.equals(deviceSerialKey)
                    || key.equals(deviceSimKey)
                    || key.equals(dataNumberKey));

    match |= key.equals(dwnldHost1Key) || key.equals(dwnldHost2Key);
    match |= key.equals(dwnldHost3Key) || key.equals(dwnldHost4Key);

    return match;
  }

  /**
   * Keeps each key once, in first-change order; a repeated change to the same key adds nothing.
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
    // Returns the live static list, not a copy.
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
    String title = getString(R.string.pref_iridiumgo_title);

    return title;
  }
}
