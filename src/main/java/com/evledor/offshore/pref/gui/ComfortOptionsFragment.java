/*
 * Builds the comfort limit preferences on screen: three wind speed limits (upwind, reaching,
 * downwind) and three wave height limits, each an editable decimal number. When the base class
 * signals a rebuild, onPreferencesRebuilt holds a static lock and calls addDynamicPreferences,
 * which checks for the comfort category and then runs updateComfortSettingsPreferences. Only on
 * success does markListenerRemovalNeeded run, which sets the base flag and then listenersAdded;
 * removePreferenceListeners later clears both. Each limit is looked up by key before it is
 * created, so a repeated rebuild reuses existing entries instead of adding copies.
 */
package com.evledor.offshore.pref.gui;

import android.content.res.Resources;
import android.util.Log;

import androidx.preference.PreferenceCategory;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWXEditNumberPreference;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.offshore.ported.MathHelper;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;

public class ComfortOptionsFragment extends PWPreferenceFragmentBase {

  // ----------------------------------------- CONSTANT(s) -------------------------------

  public static final String TAG = "ComfortOptionsFragment";

  /**
   * Static, so every instance of this fragment shares it and rebuilds across instances run one at
   * a time.
   */
  private static final Object LOCK = new Object();

  // ----------------------------------------- INSTANCE VARIABLES ------------------------

  private boolean listenersAdded = false; // true once the preference listeners have been added

  // ----------------------------------------- STATIC METHOD(s) --------------------------

  // ----------------------------------------- CONSTRUCTOR(s) ----------------------------

  // ----------------------------------------- ACCESSOR(s) -------------------------------

  // ----------------------------------------- PUBLIC METHOD(s) --------------------------

  // ----------------------------------------- OVERRIDE(s) -------------------------------

  /**
   * Adds the comfort limit preferences to the first category of this fragment.
   *
   * @return true if the preferences were added
   */
  private boolean addDynamicPreferences()
  {
    //---------- Get the first SETTINGS CATEGORY
    PreferenceCategory pref_1st_category = getComfortCategory();
    // Without the comfort category there is nowhere to attach the limits, so false is returned and
    // onPreferencesRebuilt skips marking listeners.
    if (pref_1st_category == null) {
      CLogger.logAtPriority(TAG, Log.ERROR, "addDynamicPreferences -- " +
                                            "Unable to find the first pref category!");
      return false;
    }

    boolean rc = false;

    // Whether the rebuild fails by returning false or by throwing, this callback ends with false
    // and nothing escapes to the base class.
    try {
      //---------- Update (rebuild) the Preferences to match the Settings (need defaults, etc.)
      rc = updateComfortSettingsPreferences();
      if (!rc)
        CLogger.logAtPriority(TAG, Log.ERROR, "addDynamicPreferences -- " +
                                              "problem adding preferences");
    }
    catch (Exception ex) {
      rc = false;
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "addDynamicPreferences -- " +
                                                         "problem: ", ex);
    }

    return rc;
  }

  private PreferenceCategory getComfortCategory()
  {
    // After updateComfortSettingsPreferences gives the root category the windspeed key, a lookup
    // by this key no longer finds it; from then on only getWindspeedCategory does.
    return findCategoryByKey(PrefKeys.childpaneComfortsettingsCategoryKey());
  }

  /**
   * Returns null for a null key (with a warning) or when no preference has the key; the cast
   * throws ClassCastException if the key belongs to a preference that is not a category.
   */
  private PreferenceCategory findCategoryByKey(String categoryKey)
  {
    PreferenceCategory pref_category = null;

    if (categoryKey == null) {
      CLogger.warn(TAG, "getPref_Comfort_Category -- categoryKey is null!");
    }
    else {
      //---------- Get the existing SETTINGS CATEGORY
      pref_category = (PreferenceCategory) findPreference(categoryKey);
    }

    return pref_category;
  }

  private PreferenceCategory getWaveheightCategory()
  {
    return findCategoryByKey(PrefKeys.optimiseWaveheightCategoryKey());
  }

  private PreferenceCategory getWindspeedCategory()
  {
    return findCategoryByKey(PrefKeys.optimiseWindspeedCategoryKey());
  }

  //--------------------------------------- HELPER METHODS -------------------------------------

  /**
   * Returns the parent {@link ComfortOptionsSettings}.
   *
   * @return the comfort settings, or null if the parent isn't one
   */
  private ComfortOptionsSettings getComfortSettings()
  {
    // A parent activity of another type makes the cast throw, which is logged and leaves null;
    // markListenerRemovalNeeded treats a null result as an early exit.
    ComfortOptionsSettings settings = null;

    try {
      settings = (ComfortOptionsSettings) getSettingsActivity();
    }
    catch (Exception ex) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getPreferencesSettings -- " +
                                                         "problem: ", ex);
    }

    return settings;
  }

  /**
   * Adds the windspeed and waveheight comfort limit preferences, where they are missing.
   *
   * @return if successful
   */
  private boolean updateComfortSettingsPreferences()
  {
    boolean rc = false;
    // Fragment.getResources throws IllegalStateException when the fragment is not attached; this
    // call sits outside the try, so that exception reaches addDynamicPreferences and the finally
    // log below does not run.
    Resources resources = getResources();
    SettingsBase settings = getSettingsActivity();
    String label, category_key, actual;

    PreferenceCategory pref_root = getComfortCategory(); // need to have a root

    // This return comes before the try, so this path does not log the closing 'failed!' message.
    if (pref_root == null) {
      CLogger.logAtPriority(TAG, Log.ERROR, "updateComfortSettingsPreferences -- " +
                                            "Unable to find the comfort settings category!");
      return false;
    }

    OffshoreSettingsManager.getInstance();

    try {
      resources.getString(R.string.general_dialog_list__title);

      //---------- Add Wind Speed & Wave Height categories
      PreferenceCategory pref_category = getWindspeedCategory();
      // With no separate windspeed category, the root comfort category takes the windspeed key and
      // title and serves as that category; the waveheight category is later nested inside it.
      if (pref_category == null) {
        // reuse the root category as the windspeed category
        category_key = PrefKeys.optimiseWindspeedCategoryKey();
        label = resources.getString(R.string.optimise_windspeed_category__label);
        pref_root.setKey(category_key);
        pref_root.setTitle(label);
        pref_category = pref_root;
      }

      //---------- Add the Preference entries
      if (pref_category == null) {
        CLogger.logAtPriority(TAG, Log.ERROR, "updateComfortSettingsPreferences -- " +
                                              "failed to find windspeed-category pref");
        return false;
      }

      //---------- Windspeed fallback value
      Double windspeed_fallback_value = 25.0;
      // Double.toString(25.0) gives "25.0", which already has a decimal point, so the append below
      // leaves it as it is; it would only add ".0" to a text with no point.
      String windspeed_fallback = windspeed_fallback_value.toString();
      if (!windspeed_fallback.contains("."))
        windspeed_fallback += ".0";

      // One description string is shared by all three wind limits.
      String windspeed_comfortlimit_desc =
                     resources.getString(R.string.routing_comfortwindlimit_note__label);

      //*******---------- Upwind speed ----------
      label = resources.getString(R.string.routing_upwind__label);
      category_key = PrefKeys.routingComforttwsupwindKey();
      try {
        // The stored value, or 25.0 when none is stored, goes through MathHelper.roundToPlaces
        // with 1 and becomes the initial text; if reading it throws, the "25.0" fallback is used
        // instead.
        actual = String.valueOf(MathHelper.roundToPlaces(SettingsManager.getSettingAsDoubleOrDefault(category_key, 25.0), 1));
      }
      catch (Exception ex) {
        CLogger.logAtPriority(TAG, Log.ERROR, "updateComfortSettingsPreferences -- " +
                                              "unable to get value for: " + category_key);
        actual = windspeed_fallback;
      }

      // Looking up the key first lets a rebuild reuse an existing preference instead of adding a
      // second one with the same key; only a newly created one gets the type, decimal places and
      // range below, and an existing one keeps its own.
      PWXEditNumberPreference pref_numeric = findEditNumberPreference(category_key);
      if (pref_numeric == null) {
        pref_numeric = SettingsBase.addNumericPreference(settings, pref_category,
                                                     category_key,
                                                     label,
                                                     windspeed_comfortlimit_desc,
                                                     actual,
                                                     null);
        // The result of addNumericPreference is used without a null check; a null would throw
        // here, and the outer catch would make the whole method return false.
        pref_numeric.setNumberType(PWXEditNumberPreference.NumberType.DECIMAL);
        pref_numeric.setDecimalPlaces(1);
        pref_numeric.setMinMax(25.0, true, 0.0, false);
        // restoreValue runs last, after the number type, decimal places and range are set on the
        // new preference.
        pref_numeric.restoreValue();
      }
      // This runs for found and new preferences alike, so a limit that was hidden earlier is shown
      // again.
      if (pref_numeric != null)
        pref_numeric.setVisible(true);

      //*******---------- Reaching speed -----------------
      label = resources.getString(R.string.routing_reaching__label);
      // Reaching uses the same find-or-create steps, the same 25.0 default and the same range as
      // upwind, under its own setting key.
      category_key = PrefKeys.routingComforttwsreachingKey();
      try {
        actual = String.valueOf(MathHelper.roundToPlaces(SettingsManager.getSettingAsDoubleOrDefault(category_key, 25.0), 1));
      }
      catch (Exception ex) {
        CLogger.logAtPriority(TAG, Log.ERROR, "updateComfortSettingsPreferences -- " +
                                              "unable to get value for: " + category_key);
        actual = windspeed_fallback;
      }

      pref_numeric = findEditNumberPreference(category_key);
      if (pref_numeric == null) {
        pref_numeric = SettingsBase.addNumericPreference(settings, pref_category,
                                                     category_key,
                                                     label,
                                                     windspeed_comfortlimit_desc,
                                                     actual,
                                                     null);
        pref_numeric.setNumberType(PWXEditNumberPreference.NumberType.DECIMAL);
        pref_numeric.setDecimalPlaces(1);
        pref_numeric.setMinMax(25.0, true, 0.0, false);
        pref_numeric.restoreValue();
      }
      if (pref_numeric != null)
        pref_numeric.setVisible(true);

      //*******---------- Downwind speed -----------------
      label = resources.getString(R.string.routing_downwind__label);
      // Downwind is the third wind limit, with the same 25.0 default, fallback and range.
      category_key = PrefKeys.routingComforttwsdownwindKey();
      try {
        actual = String.valueOf(MathHelper.roundToPlaces(SettingsManager.getSettingAsDoubleOrDefault(category_key, 25.0), 1));
      }
      catch (Exception ex) {
        CLogger.logAtPriority(TAG, Log.ERROR, "updateComfortSettingsPreferences -- " +
                                              "unable to get value for: " + category_key);
        actual = windspeed_fallback;
      }

      pref_numeric = findEditNumberPreference(category_key);
      if (pref_numeric == null) {
        pref_numeric = SettingsBase.addNumericPreference(settings, pref_category,
                                                     category_key,
                                                     label,
                                                     windspeed_comfortlimit_desc,
                                                     actual,
                                                     null);
        pref_numeric.setNumberType(PWXEditNumberPreference.NumberType.DECIMAL);
        pref_numeric.setDecimalPlaces(1);
        pref_numeric.setMinMax(25.0, true, 0.0, false);
        pref_numeric.restoreValue();
      }
      if (pref_numeric != null)
        pref_numeric.setVisible(true);

      //-------------------- Waveheight Category --------------------
      PreferenceCategory windspeed_category = pref_category;
      pref_category = getWaveheightCategory();
      // The category is created only when no category has the waveheight key, so a rebuild does
      // not nest a second one.
      if (pref_category == null) {
        category_key = PrefKeys.optimiseWaveheightCategoryKey();
        label = resources.getString(R.string.optimise_waveheight_category__label);
        pref_category = SettingsBase.addPreferenceCategory(settings, windspeed_category, category_key, label, null, null);
      }
      if (pref_category == null) {
        CLogger.logAtPriority(TAG, Log.ERROR, "updateComfortSettingsPreferences -- " +
                                              "failed to find waveheight-category pref");
        // Returning from inside the try still runs the finally block, so this failure also logs
        // 'failed!'.
        return false;
      }
      //---------- Waveheight fallback value
      Double waveheight_fallback_value = 5.0;
      // As with wind, Double.toString(5.0) is "5.0", so the fallback stays "5.0".
      String waveheight_fallback = waveheight_fallback_value.toString();
      if (!waveheight_fallback.contains("."))
        waveheight_fallback += ".0";

      String waveheight_comfortlimit_desc =
                     resources.getString(R.string.routing_comfortswelllimit_note__label);

      //*******---------- Upwind swell ----------
      label = resources.getString(R.string.routing_upwind__label);
      category_key = PrefKeys.routingComfortwaveheightupwindKey();
      try {
        // Wave height limits default to 5.0 when nothing is stored, where the wind limits default
        // to 25.0.
        actual = String.valueOf(MathHelper.roundToPlaces(SettingsManager.getSettingAsDoubleOrDefault(category_key, 5.0), 1));
      }
      catch (Exception ex) {
        CLogger.logAtPriority(TAG, Log.ERROR, "updateComfortSettingsPreferences -- " +
                                              "unable to get value for: " + category_key);
        actual = waveheight_fallback;
      }

      pref_numeric = findEditNumberPreference(category_key);
      if (pref_numeric == null) {
        pref_numeric = SettingsBase.addNumericPreference(settings, pref_category,
                                                     category_key,
                                                     label,
                                                     waveheight_comfortlimit_desc,
                                                     actual,
                                                     null);
        pref_numeric.setNumberType(PWXEditNumberPreference.NumberType.DECIMAL);
        pref_numeric.setDecimalPlaces(1);
        // Wave height limits pass the range arguments 2.5, true, 8.0, true, where the wind limits
        // pass 25.0, true, 0.0, false.
        pref_numeric.setMinMax(2.5, true, 8.0, true);
        pref_numeric.restoreValue();
      }
      if (pref_numeric != null)
        pref_numeric.setVisible(true);

      //*******---------- Reaching swell ----------
      label = resources.getString(R.string.routing_reaching__label);
      // The reaching wave height limit follows the same steps as upwind, with its own key.
      category_key = PrefKeys.routingComfortwaveheightreachingKey();
      try {
        actual = String.valueOf(MathHelper.roundToPlaces(SettingsManager.getSettingAsDoubleOrDefault(category_key, 5.0), 1));
      }
      catch (Exception ex) {
        CLogger.logAtPriority(TAG, Log.ERROR, "updateComfortSettingsPreferences -- " +
                                              "unable to get value for: " + category_key);
        actual = waveheight_fallback;
      }

      pref_numeric = findEditNumberPreference(category_key);
      if (pref_numeric == null) {
        pref_numeric = SettingsBase.addNumericPreference(settings, pref_category,
                                                     category_key,
                                                     label,
                                                     waveheight_comfortlimit_desc,
                                                     actual,
                                                     null);
        pref_numeric.setNumberType(PWXEditNumberPreference.NumberType.DECIMAL);
        pref_numeric.setDecimalPlaces(1);
        pref_numeric.setMinMax(2.5, true, 8.0, true);
        pref_numeric.restoreValue();
      }
      if (pref_numeric != null)
        pref_numeric.setVisible(true);

      //*******---------- Downwind swell ----------
      label = resources.getString(R.string.routing_downwind__label);
      // Downwind is the last of the six limits; if it completes, the method can report success.
      category_key = PrefKeys.routingComfortwaveheightdownwindKey();
      try {
        actual = String.valueOf(MathHelper.roundToPlaces(SettingsManager.getSettingAsDoubleOrDefault(category_key, 5.0), 1));
      }
      catch (Exception ex) {
        CLogger.logAtPriority(TAG, Log.ERROR, "updateComfortSettingsPreferences -- " +
                                              "unable to get value for: " + category_key);
        actual = waveheight_fallback;
      }

      pref_numeric = findEditNumberPreference(category_key);
      if (pref_numeric == null) {
        pref_numeric = SettingsBase.addNumericPreference(settings, pref_category,
                                                     category_key,
                                                     label,
                                                     waveheight_comfortlimit_desc,
                                                     actual,
                                                     null);
        pref_numeric.setNumberType(PWXEditNumberPreference.NumberType.DECIMAL);
        pref_numeric.setDecimalPlaces(1);
        pref_numeric.setMinMax(2.5, true, 8.0, true);
        pref_numeric.restoreValue();
      }
      if (pref_numeric != null)
        pref_numeric.setVisible(true);

      // Reached only when all six limits were found or added with no early return and no
      // exception.
      rc = true;
    } // try
    catch (Exception ex) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "updateComfortSettingsPreferences -- " +
                                                         "problem: ", ex);
    }
    finally {
      // Logs once for each failure inside the try, whether it came from an exception or an early
      // return.
      if (!rc)
        CLogger.logAtPriority(TAG, Log.ERROR, "updateComfortSettingsPreferences -- failed!");
    }

    return rc;
  }

  /**
   * The base flag is set first, so it stays set even when the activity check exits early;
   * listenersAdded becomes true only when the parent is a ComfortOptionsSettings.
   */
  @Override
  protected void markListenerRemovalNeeded()
  {
    String method = TAG + ".addPreferenceListeners -- ";

    super.markListenerRemovalNeeded();

    //---------- Get the SETTINGS ACTIVITY
    ComfortOptionsSettings settings = getComfortSettings();
    if (settings == null) {
      CLogger.logAtPriority(TAG, Log.ERROR, method + "activity was null! EXITING");
      return;
    }

    listenersAdded = true;
  }

  @Override
  protected void onPreferencesRebuilt()
  {
    // Holding the lock across both the build and the listener marking stops another instance from
    // rebuilding between the two.
    synchronized (LOCK) {
      // Listeners are marked only after a successful build, so a failed build leaves the base flag
      // and listenersAdded unchanged.
      if (addDynamicPreferences()) {
        markListenerRemovalNeeded();
      }
      else {
        CLogger.logAtPriority(TAG, Log.ERROR, "buildDynamicPrefsForFragment -- " +
                                              "problem adding prefs (no listeners added either)");
      }
    }
  }

  @Override
  protected String getPreferenceXmlName()
  {
    return "comfortoptions_prefs";
  }

  @Override
  public String getClassname()
  {
    return TAG;
  }

  @Override
  protected void removePreferenceListeners()
  {
    String method = TAG + ".removePreferenceListeners -- ";

    try {
      listenersAdded = false;
    }
    catch (Exception ex) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, method + "problem removing listeners: ",
                                         ex);
    }
    finally {
      // These run in finally, so the base clean-up happens even if the try block throws.
      clearListenerRemovalNeeded();
      super.removePreferenceListeners();
    }
  }

}
