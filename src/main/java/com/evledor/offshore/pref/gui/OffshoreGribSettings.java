/*
 * Hosts the offshore GRIB settings screen. Setup swaps in an OffshoreGribFragment, sets the base
 * class to dynamic mode with a forced rebuild and SaveAction.SAVE, and marks the result as
 * cancelled. finish saves current settings to storage, and each relevant preference change is
 * written or discarded without a rebuild.
 */
package com.evledor.offshore.pref.gui;

import android.content.SharedPreferences;
import android.util.Log;

import com.evledor.mobile.android.pref.mgr.sm.SettingsPrefs;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;

/**
 * This is the in-App entry point for changing the offshore GRIB settings.
 */
public class OffshoreGribSettings extends SettingsBase {
  public static final String TAG = "OffshoreGribSetn";

  @Override
  protected void setupSettings() {
    setFragmentAttached(false);

    // The fragment is placed in the preferences container before the base setup runs.
    getSupportFragmentManager().beginTransaction()
                               .replace(R.id.preferences, new OffshoreGribFragment())
                               .commit();
    
    lockSettings();

    CLogger.logAtPriority(TAG,
                          Log.ERROR,
                          "setup -- " + "called setBundleArgsOptional...");

    super.setupSettings();

    setFragmentMode(FragmentMode.DYNAMIC);

    // force rebuild of preferences
    setRebuildForced(true);
    setSaveAction(SaveAction.SAVE);

    // Callers see RESULT_CANCELED unless a later step sets another result.
    setResult(RESULT_CANCELED);

    CLogger.logAtPriority(TAG,
                          Log.ERROR,
                          "setup -- " + "setup()... done");
  }

  @Override
  public void finish() {
    SettingsPrefs.saveCurrentSettingsToStorage(TAG + ".finish");

    super.finish();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                        String key) {
    // Null keys and the internal rebuild key return before any handling, so they are never written
    // or discarded.
    if (isIgnoredPreferenceKey(key)) {
      return;
    }

    super.onSharedPreferenceChanged(sharedPreferences,
                                    key);

    writeOrDiscardChanges();

    // shouldRefreshPrefs always returns false, so requestRebuild is never reached from here.
    if (shouldRefreshPrefs()) {
      requestRebuild();
    }
  }

  // never requests a rebuild of the prefs
  private boolean shouldRefreshPrefs() {
    return false;
  }

  private boolean isIgnoredPreferenceKey(String key) {
    if (key == null) {
      return true;
    }
    return key.equals("Internal_RebuildPrefs");
  }

  @Override
  protected String getScreenTitle() {
    return getString(R.string.pref_offshore_title);
  }

  @Override
  protected String getScreenSubtitle() {
    return null;
  }

}
