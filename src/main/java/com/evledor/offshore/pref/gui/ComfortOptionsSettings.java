/*
 * Hosts ComfortOptionsFragment as a settings screen: setup swaps a new fragment into the
 * preferences container, locks settings, runs the base setup, then puts the base into dynamic mode
 * with a forced rebuild and a cancelled result. Each preference change, except the internal
 * rebuild key or a null key, goes to the base handler and is then written at once through
 * writeOrDiscardChanges, so edits are kept without leaving the screen.
 */
package com.evledor.offshore.pref.gui;

import android.content.SharedPreferences;
import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;

@SuppressWarnings({"squid:MaximumInheritanceDepth", "squid:CallToDeprecatedMethod"})
public class ComfortOptionsSettings extends SettingsBase {

  // ----------------------------------------- CONSTANT(s) -------------------------------

  public static final String TAG = "ComfortOptionsSettings";

  // ----------------------------------------- INSTANCE VARIABLES ------------------------

  // ----------------------------------------- STATIC METHOD(s) --------------------------

  // ----------------------------------------- CONSTRUCTOR(s) ----------------------------

  // ----------------------------------------- ACCESSOR(s) -------------------------------

  // ----------------------------------------- PUBLIC METHOD(s) --------------------------

  // ----------------------------- PRIVATE HELPER METHOD(s) ------------------------------

  private boolean isIgnoredPreferenceKey(String key)
  {
    boolean ignored;

    // On newer Android versions, SharedPreferences listeners receive a null key when the
    // preferences are cleared; that case is ignored here.
    if (key == null)
      return true;

    ignored = key.equals("Internal_RebuildPrefs");

    return ignored;
  }

  // ----------------------------------------- OVERRIDE(s) -------------------------------

  @Override
  protected void setupSettings()
  {
    // Marked unattached before the fragment transaction, because commit only schedules the replace
    // and does not run it at once.
    setFragmentAttached(false);

    //---------- Add the Settings-Fragment
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.preferences, new ComfortOptionsFragment())
        .commit();

    lockSettings();

    CLogger.logAtPriority(TAG, Log.ERROR, "setup -- called setBundleArgsOptional...");

    super.setupSettings();

    setFragmentMode(FragmentMode.DYNAMIC);

    setRebuildForced(true);

    setInitializing(false);
    setResult(RESULT_CANCELED);

    CLogger.logAtPriority(TAG, Log.ERROR, "setup -- setup()... done");
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
  {
    // The internal rebuild key is filtered out, so changing it does not trigger the base handler
    // or a write.
    if (isIgnoredPreferenceKey(key))
      return;

    super.onSharedPreferenceChanged(prefs, key);

    //---------- write the changes without having to leave the screen
    writeOrDiscardChanges();
  }

  @Override
  protected String getScreenSubtitle()
  {
    return null;
  }

  @Override
  protected String getScreenTitle()
  {
    String title = getString(R.string.pref_comfortsettings_title);

    return title;
  }

  // ----------------------------------------- INNER CLASS(es) ---------------------------
}
