/*
 * Keeps a model count note in the forecast-model category in step with the boolean setting
 * Routing_ErrorDepartureModelCount. The base rebuild callback holds a static lock and runs
 * addDynamicPreferences, which calls showHideModelCountNote. Only on success does
 * markListenerRemovalNeeded run; it sets listenersAdded when the parent activity is a
 * DPForecastModelsOptionsSettings and a handler exists. removePreferenceListeners clears that flag
 * and the base state.
 */
package com.evledor.offshore.pref.gui;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;

/**
 * Preference fragment for the departure-planning forecast model options; shows a model count
 * note when the stored setting asks for it.
 */
public class DPForecastModelsOptionsFragment extends PWPreferenceFragmentBase {

  // ----------------------------------------- CONSTANT(s) -------------------------------

  public static final String TAG = "DPFcastModelsFrag";

  /**
   * Static and separate from the comfort fragment's lock, so it orders rebuilds only among
   * instances of this fragment.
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
   * Adds or removes the dynamic preferences of this fragment.
   *
   * @return true if successful
   */
  private boolean addDynamicPreferences()
  {
    boolean rc = false;

    try {
      //---------- Add/remove the MODEL COUNT NOTE
      rc = showHideModelCountNote();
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

  private DPForecastModelsOptionsSettings getParentSettings()
  {
    DPForecastModelsOptionsSettings settings = null;

    try {
      // A parent of another type makes the cast throw; the exception is logged and null is
      // returned.
      settings = (DPForecastModelsOptionsSettings) getSettingsActivity();
    }
    catch (Exception ex) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getParentSettings -- " +
                                                         "problem: ", ex);
    }

    return settings;
  }

  //--------------------------------------- HELPER METHODS -------------------------------------

  private PreferenceCategory getRoutingCategory()
  {
    return findCategoryByKey(PrefKeys.dpFcstmodelCategoryKey());
  }

  private Preference getModelCountPreference()
  {
    return findPreferenceIfKeyed(PrefKeys.dpFcstmodelModelcountnoteKey());
  }

  /**
   * A null key gives a warning and null; a key that belongs to a preference that is not a category
   * makes the cast throw ClassCastException.
   */
  private PreferenceCategory findCategoryByKey(String categoryKey)
  {
    PreferenceCategory pref_category = null;

    if (categoryKey == null) {
      CLogger.warn(TAG, TAG + ".getPref_Routing_Category -- categoryKey is null!");
    }
    else {
      //---------- Get the existing SETTINGS CATEGORY
      pref_category = (PreferenceCategory) findPreference(categoryKey);
    }

    return pref_category;
  }

  @Override
  protected void markListenerRemovalNeeded()
  {
    String method = TAG + ".addPreferenceListeners -- ";

    // Called before the checks, so the base flag is set even when this method returns early.
    super.markListenerRemovalNeeded();

    //---------- Get the SETTINGS ACTIVITY
    DPForecastModelsOptionsSettings settings = getParentSettings();
    if (settings == null) {
      CLogger.logAtPriority(TAG, Log.ERROR, method + "activity was null! EXITING");
      return;
    }

    //---------- Get the HANDLER
    if (getHandler() == null) {
      return;
    }

    listenersAdded = true;
  }

  @Override
  protected void onPreferencesRebuilt()
  {
    synchronized (LOCK) {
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
    return "dpforecastmodel_prefs";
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
      // The base clean-up runs in finally, so it happens whatever the try block does.
      clearListenerRemovalNeeded();
      super.removePreferenceListeners();
    }
  }

  //--------------------------------------- HELPER METHODS -------------------------------------

  /**
   * Adds (or removes) the model count note CUSTOM-PREF (with CUSTOM-VIEW), depending on the
   * stored setting.
   *
   * @return true if the MODEL-COUNT preference was added / removed correctly
   */
  public boolean showHideModelCountNote()
  {
    boolean show = false;

    //---------- Get the first SETTINGS CATEGORY
    PreferenceGroup pref_1st_category = getRoutingCategory();
    // Without the category there is nowhere to add or remove the note, so false is returned.
    if (pref_1st_category == null) {
      CLogger.logAtPriority(TAG, Log.ERROR, TAG + ".showHideModelCountNote -- " +
                                            "Unable to find the first pref category!");
      return false;
    }

    // This read sits outside the try, so an exception here reaches the catch in
    // addDynamicPreferences.
    show = SettingsManager.getSettingAsBooleanWithConversion("Routing_ErrorDepartureModelCount");
    try {
      Preference pref = getModelCountPreference();
      if (show) {
        // The note is created only if it is absent, so repeated rebuilds with the setting on add
        // it once.
        if (pref == null) {
          //---------- Create (& add) a new instance of our custom PLAIN-preference
          Resources resources = getResources();
          Context context = getContext();
          getSettingsActivity();
          // The note goes into the forecast-model category with its own layout and no returned
          // object.
          SettingsBase.addPlainPreference(context, pref_1st_category, PrefKeys.dpFcstmodelModelcountnoteKey(),
                                          resources.getString(R.string.dp_fcstmodel_modelcountnote__label),
                                          null /*ret_obj*/,
                                          R.layout.custom_dpforecastmodel_note_preference);
        }
      }
      else {
        // With the setting off, an existing note is removed; if there is none, nothing changes and
        // true is still returned.
        if (pref != null) {
          pref_1st_category.removePreference(pref); //remove this note!
        }
      }
      return true;
    }
    catch (Exception ex) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG + ".showHideModelCountNote -- " +
                                                         "problem: ", ex);
      return false;
    }
  }

}
