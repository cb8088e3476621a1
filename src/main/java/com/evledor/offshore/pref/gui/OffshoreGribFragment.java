/*
 * Builds and maintains the offshore GRIB download settings screen: a weather forecast category
 * holding three list preferences (interval, length, resolution) and eight checkboxes (wind,
 * pressure, rain, swell, gust, CAPE, temperature, cloud), all keyed through PrefKeys. When the
 * base fragment reports a rebuild, onPreferencesRebuilt takes a class-wide lock and refills the
 * category with values read from SettingsManager. Only if that succeeds does it attach change
 * listeners, which write each new value straight back to SettingsManager.
 * removePreferenceListeners detaches the listeners from the same eleven preferences, and every
 * lookup goes through the small key-based getters at the bottom.
 */
package com.evledor.offshore.pref.gui;

import android.content.res.Resources;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWXListPreference;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;

/**
 * Change offshore GRIB download preferences in app.
 */

public class OffshoreGribFragment extends PWPreferenceFragmentBase {
  public static final String TAG = OffshoreGribFragment.class.getSimpleName();

  /**
   * Set true once listeners are attached in markListenerRemovalNeeded and false once
   * removePreferenceListeners clears them without an exception; an early return or a failed
   * removal leaves it unchanged.
   */
  private boolean listenersAdded;

  /**
   * Static, so it is shared by every instance of this fragment: two instances rebuilding at once
   * build their preferences and attach their listeners one after the other instead of
   * interleaving.
   */
  private static final Object lock = new Object();

  /**
   * Add all dynamic Preferences to the PreferenceScreen here.
   * 
   * @return true if added preferences without issue; false otherwise (more details may be logged)
   */
  private boolean addDynamicPreferences() {
    // Preferences are built in a fixed order: interval, length and resolution, then the eight
    // checkboxes, each reading its stored value first and falling back to a default when the read
    // fails or finds nothing.
    Resources res = this.getResources();

    SettingsBase parent = getSettingsActivity();

    // A null parent yields null here too, so a missing activity ends the method with false before
    // anything is removed from the screen.
    PreferenceCategory wxfcastcategory = getWeatherForecastCategory(parent);
    if (wxfcastcategory == null) {
      CLogger.logAtPriority(TAG,
                            Log.ERROR,
                            "addDynamicPreferences -- " + "Unable to find the weather forecast category!");
      return false;
    }

    // Early returns inside the try still pass through finally with ok false, so they log "failed!"
    // as well.
    boolean ok = false; // only set once every preference has been added

    OffshoreSettingsManager.getInstance();

    try {
      // The category is emptied before anything is added, so a failure after this point leaves it
      // holding only the entries added so far.
      wxfcastcategory.removeAll();

      if (parent == null) {
        throw new IllegalStateException("addDynamicPreferences -- " + "parent was null. FATAL");
      }

      // add interval preference

      String prefCatKey = wxfcastcategory.getKey();
      String listDlg_Title = res.getString(R.string.general_dialog_list__title);

      String currKey = PrefKeys.dwnldOffshoreTimestepKey();

      String labelInterval = res.getString(R.string.dwnld_offshore_timestep__label);
      // -1 marks "no stored value". With 6 stored, sIdx becomes "6"; with nothing stored, iIdx
      // stays -1 and sIdx keeps the default "12". A stored -1 cannot be told apart from none and
      // also falls back to "12".
      int iIdx = -1;
      String sIdx = "12"; // default interval

      // An existing preference with this key is reused; one is created only when the lookup finds
      // none, and a null from creation ends the method with false.
      PWXListPreference p = getIntervalPreference();

      if (p == null) {
        p = SettingsBase.addListPreference(parent,
                                           wxfcastcategory,
                                           currKey,
                                           labelInterval,
                                           listDlg_Title,
                                           prefCatKey);

        if (p == null) {
          return false;
        }

      }

      try {
        iIdx = SettingsManager.getSettingAsIntegerOrDefault(currKey, -1);
      }
      catch (Exception e) {
        // A failed read is only logged; iIdx stays -1, so the default value is used.
        CLogger.logAtPriorityWithThrowable(TAG,
                                           Log.ERROR,
                                           "addDynamicPreferences -- " + "problem reading key: "
                                                                       + currKey,
                                           e);
      }

      if (-1 != iIdx) {
        sIdx = String.valueOf(iIdx);
      }

      // Entry arrays are applied on every pass, whether the list was reused or just created. sIdx
      // must match a string in the values array for the list to show a selected entry. Any
      // exception here is swallowed, so the remaining preferences are still built.
      try {
        p.setEntries(R.array.dwnld_offshore_timestep__labels);
        p.setEntryValues(R.array.dwnld_offshore_timestep__values);
        p.setValue(sIdx);
      }
      catch (Exception e) {
        // ignored; the list keeps whatever entries it had
      }

      // add length preference

      currKey = PrefKeys.dwnldOffshoreLengthKey();

      String labelLength = res.getString(R.string.dwnld_offshore_length__label);
      iIdx = -1;
      // Same steps as the interval list, with "5" as the fallback; a stored 10 becomes "10".
      sIdx = "5"; // default length

      p = getLengthPreference();

      if (p == null) {
        p = SettingsBase.addListPreference(parent,
                                           wxfcastcategory,
                                           currKey,
                                           labelLength,
                                           listDlg_Title,
                                           prefCatKey);

        if (p == null) {
          return false;
        }

      }

      try {
        iIdx = SettingsManager.getSettingAsIntegerOrDefault(currKey, -1);
      }
      catch (Exception e) {
        CLogger.logAtPriorityWithThrowable(TAG,
                                           Log.ERROR,
                                           "addDynamicPreferences -- " + "problem reading key: "
                                                                       + currKey,
                                           e);
      }

      if (-1 != iIdx) {
        sIdx = String.valueOf(iIdx);
      }

      try {
        p.setEntries(R.array.dwnld_offshore_length__labels);
        p.setEntryValues(R.array.dwnld_offshore_length__values);
        p.setValue(sIdx);
      }
      catch (Exception e) {
        // ignored; the list keeps whatever entries it had
      }

      // add resolution preference

      currKey = PrefKeys.dwnldOffshoreResln();

      String labelResln = res.getString(R.string.dwnld_offshore_resln__label);
      iIdx = -1;
      // Same steps again, with "100" as the fallback when no resolution is stored.
      sIdx = "100"; // default resolution

      p = getResolutionPreference();

      if (p == null) {
        p = SettingsBase.addListPreference(parent,
                                           wxfcastcategory,
                                           currKey,
                                           labelResln,
                                           listDlg_Title,
                                           prefCatKey);

        if (p == null) {
          return false;
        }

      }

      try {
        iIdx = SettingsManager.getSettingAsIntegerOrDefault(currKey, -1);
      }
      catch (Exception e) {
        CLogger.logAtPriorityWithThrowable(TAG,
                                           Log.ERROR,
                                           "addDynamicPreferences -- " + "problem reading key: "
                                                                       + currKey,
                                           e);
      }

      if (-1 != iIdx) {
        sIdx = String.valueOf(iIdx);
      }

      try {
        p.setEntries(R.array.dwnld_offshore_resln__labels);
        p.setEntryValues(R.array.dwnld_offshore_resln__values);
        p.setValue(sIdx);
      }
      catch (Exception e) {
        // ignored; the list keeps whatever entries it had
      }

      // add wind preference

      currKey = PrefKeys.dwnldOffshoreWindKey();
      String labelWind = res.getString(R.string.dwnld_offshore_wind__label);
      // If the stored boolean can't be read, a warning is logged and the box is shown unchecked.
      boolean isChecked = false;

      try {
        isChecked = SettingsManager.getSettingAsBoolean(currKey);
      }
      catch (Exception e) {
        CLogger
            .warn(TAG,
                  "addDynamicPreferences -- " + "failed to get wind value");
      }

      PWXCheckBoxPreference cbp = getWindPreference();

      // The new box is created already carrying isChecked. Unlike the lists, there is no null
      // check after creation: a null makes the next call throw, and the outer catch then returns
      // false.
      if (null == cbp) {
        cbp = SettingsBase
            .addCheckBoxPreference(parent,
                wxfcastcategory,
                currKey,
                labelWind,
                isChecked,
                prefCatKey);
      }

      // Runs for reused and newly created boxes alike, so a box that survived the rebuild is reset
      // to the stored value.
      cbp.setCheckedAndNotify(isChecked);

      // add press preference

      currKey = PrefKeys.dwnldOffshorePressKey();
      // Pressure, rain, swell, gust, CAPE, temperature and cloud repeat the wind steps exactly,
      // each with its own key and label resource.
      String labelPress = res.getString(R.string.dwnld_offshore_press__label);
      isChecked = false;

      try {
        isChecked = SettingsManager.getSettingAsBoolean(currKey);
      }
      catch (Exception e) {
        CLogger
            .warn(TAG,
                  "addDynamicPreferences -- " + "failed to get press value");
      }

      cbp = getPressPreference();

      if (null == cbp) {
        cbp = SettingsBase
            .addCheckBoxPreference(parent,
                wxfcastcategory,
                currKey,
                labelPress,
                isChecked,
                prefCatKey);
      }

      cbp.setCheckedAndNotify(isChecked);

      // add rain preference

      currKey = PrefKeys.dwnldOffshoreRainKey();
      String labelRain = res.getString(R.string.dwnld_offshore_rain__label);
      isChecked = false;

      try {
        isChecked = SettingsManager.getSettingAsBoolean(currKey);
      }
      catch (Exception e) {
        CLogger
            .warn(TAG,
                  "addDynamicPreferences -- " + "failed to get rain value");
      }

      cbp = getRainPreference();

      if (null == cbp) {
        cbp = SettingsBase
            .addCheckBoxPreference(parent,
                wxfcastcategory,
                currKey,
                labelRain,
                isChecked,
                prefCatKey);
      }

      cbp.setCheckedAndNotify(isChecked);

      // add wave preference

      currKey = PrefKeys.dwnldOffshoreSwellKey();
      String labelWave = res.getString(R.string.dwnld_offshore_swell__label);
      isChecked = false;

      try {
        isChecked = SettingsManager.getSettingAsBoolean(currKey);
      }
      catch (Exception e) {
        CLogger
            .warn(TAG,
                  "addDynamicPreferences -- " + "failed to get wave('swell') value");
      }

      cbp = getSwellPreference();

      if (null == cbp) {
        cbp = SettingsBase
            .addCheckBoxPreference(parent,
                wxfcastcategory,
                currKey,
                labelWave,
                isChecked,
                prefCatKey);
      }

      cbp.setCheckedAndNotify(isChecked);

      // add gust preference

      currKey = PrefKeys.dwnldOffshoreGustKey();
      String labelGust = res.getString(R.string.dwnld_offshore_gust__label);
      isChecked = false;

      try {
        isChecked = SettingsManager.getSettingAsBoolean(currKey);
      }
      catch (Exception e) {
        CLogger.warn(TAG, "buildWeatherFcastPrefs -- failed to get gust value");
      }

      cbp = getGustPreference();

      if (null == cbp) {
        cbp = SettingsBase
            .addCheckBoxPreference(parent,
                wxfcastcategory,
                currKey,
                labelGust,
                isChecked,
                prefCatKey);
      }

      cbp.setCheckedAndNotify(isChecked);

      // add cape preference

      currKey = PrefKeys.dwnldOffshoreCapeKey();
      String labelCape = res.getString(R.string.dwnld_offshore_cape__label);
      isChecked = false;

      try {
        isChecked = SettingsManager.getSettingAsBoolean(currKey);
      }
      catch (Exception e) {
        CLogger.warn(TAG, "buildWeatherFcastPrefs -- failed to get cape value");
      }

      cbp = getCapePreference();

      if (null == cbp) {
        cbp = SettingsBase
            .addCheckBoxPreference(parent,
                wxfcastcategory,
                currKey,
                labelCape,
                isChecked,
                prefCatKey);
      }

      cbp.setCheckedAndNotify(isChecked);

      // add temp preference

      currKey = PrefKeys.dwnldOffshoreTempKey();
      String labelTemp = res.getString(R.string.dwnld_offshore_temp__label);
      isChecked = false;

      try {
        isChecked = SettingsManager.getSettingAsBoolean(currKey);
      }
      catch (Exception e) {
        CLogger.warn(TAG, "buildWeatherFcastPrefs -- failed to get temp value");
      }

      cbp = getTempPreference();

      if (null == cbp) {
        cbp = SettingsBase
            .addCheckBoxPreference(parent,
                wxfcastcategory,
                currKey,
                labelTemp,
                isChecked,
                prefCatKey);
      }

      cbp.setCheckedAndNotify(isChecked);

      // add cloud preference

      currKey = PrefKeys.dwnldOffshoreCloudKey();
      String labelCloud = res.getString(R.string.dwnld_offshore_cloud__label);
      isChecked = false;

      try {
        isChecked = SettingsManager.getSettingAsBoolean(currKey);
      }
      catch (Exception e) {
        CLogger.warn(TAG, "buildWeatherFcastPrefs -- failed to get cloud value");
      }

      cbp = getCloudPreference();

      if (null == cbp) {
        cbp = SettingsBase
            .addCheckBoxPreference(parent,
                wxfcastcategory,
                currKey,
                labelCloud,
                isChecked,
                prefCatKey);
      }

      cbp.setCheckedAndNotify(isChecked);

      // Reached only after all eleven preferences exist and have had their stored values applied.
      ok = true;
    }
    catch (Exception e) {
      // Any exception not handled by the per-preference catches ends here, so the method returns
      // false and no listeners get attached.
      CLogger.logAtPriorityWithThrowable(TAG,
                                         Log.ERROR,
                                         "addDynamicPreferences -- " + "problem: ",
                                         e);
    }
    finally {
      if (!ok) {
        CLogger.logAtPriority(TAG,
                              Log.ERROR,
                              "addDynamicPreferences -- " + "failed!");
      }
    }

    return ok;
  }

  /** Set any UI-related preferences here (can be called each time the screen is '(re)built'). */
  @Override
  protected void markListenerRemovalNeeded() {
    // Attaches a change listener to each of the eleven preferences that can be found; each
    // listener saves the new value under that preference's key.
    final String logName = TAG + ".addPreferenceListeners -- ";

    // super runs before the activity check, so its effect happens even when no listener is
    // attached below.
    super.markListenerRemovalNeeded();

    OffshoreGribSettings activity = getOffshoreGribSettings();

    // Without a hosting OffshoreGribSettings activity, no listener is attached and listenersAdded
    // keeps its previous value.
    if (null == activity) {
      CLogger.logAtPriority(TAG,
                            Log.ERROR,
                            logName + "activity was null! EXITING");
      return;
    }

    OffshoreSettingsManager.getInstance();

    // add listener for 'Interval' preference

    Preference intervalPref = this.getIntervalPreference();

    if (null != intervalPref) {
      // The key is captured once, so the listener always writes under the key the preference had
      // when the listener was attached.
      final String key = intervalPref.getKey();

      intervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference pref,
                                          Object newValue) {
          PWXListPreference listPref = (PWXListPreference) pref;

          CLogger
              .logAtPriority(TAG,
                             Log.DEBUG,
                             logName + " {onPreferenceChange} "
                                               + listPref.getKeyLabel() + "changing to: "
                                               + newValue);
          // newValue is stored as-is (the selected value string for a list). Returning true tells
          // androidx to accept the change, while false would reject it.
          SettingsManager.addSettingNative(key, newValue, logName);
          return true;
        }
      });
    }
    else {
      CLogger.warn(TAG,
                   getClassname() + " Failed to find interval pref!");
    }

    // The length list gets the same write-through listener as the interval list.
    Preference lenPref = this.getLengthPreference();

    if (null != lenPref) {
      final String key = lenPref.getKey();

      lenPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference pref,
                                          Object newValue) {
          PWXListPreference listPref = (PWXListPreference) pref;

          CLogger
              .logAtPriority(TAG,
                             Log.DEBUG,
                             logName + " {onPreferenceChange} "
                                               + listPref.getKeyLabel() + "changing to: "
                                               + newValue);
          SettingsManager.addSettingNative(key, newValue, logName);
          return true;
        }
      });
    }
    else {
      CLogger.warn(TAG,
                   getClassname() + " Failed to find interval pref!");
    }

    // The resolution list gets the same write-through listener as the other two lists.
    Preference resPref = this.getResolutionPreference();

    if (null != resPref) {
      final String key = resPref.getKey();

      resPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference pref,
                                          Object newValue) {
          PWXListPreference listPref = (PWXListPreference) pref;

          CLogger
              .logAtPriority(TAG,
                             Log.DEBUG,
                             logName + " {onPreferenceChange} "
                                               + listPref.getKeyLabel() + "changing to: "
                                               + newValue);
          SettingsManager.addSettingNative(key, newValue, logName);
          return true;
        }
      });
    }
    else {
      CLogger.warn(TAG,
                   getClassname() + " Failed to find interval pref!");
    }

    // A checkbox missing from the screen comes back null and is skipped with a warning, so a
    // partly built category still gets listeners on what exists.
    PWXCheckBoxPreference[] cbPrefs = new PWXCheckBoxPreference[] {
                                                                   this.getWindPreference(),
                                                                   this.getPressPreference(),
                                                                   this.getRainPreference(),
                                                                   this.getSwellPreference(),
                                                                   this.getGustPreference(),
                                                                   this.getCapePreference(),
                                                                   this.getTempPreference(),
                                                                   this.getCloudPreference() };

    for (PWXCheckBoxPreference pref : cbPrefs) {
      if (null != pref) {
        final String key = pref.getKey();

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

          @Override
          public boolean onPreferenceChange(Preference pref,
                                            Object newValue) {
            PWXCheckBoxPreference cbpref = (PWXCheckBoxPreference) pref;

            CLogger.logAtPriority(TAG,
                                  Log.DEBUG,
                                  logName + " {onPreferenceChange} "
                                                    + cbpref.describeKey()
                                                    + "changing to: " + newValue);

            // The checkbox's new boolean is written under the key captured when the listener was
            // attached.
            SettingsManager.addSettingNative(key, newValue, logName);
            return true;
          }
        });
      }
      else {
        CLogger.warn(TAG,
                     getClassname() + " Failed to find grib checkbox!");
      }
    }

    listenersAdded = true;
  }

  /** Remove any UI-related preferences here (should be called as necessary even when screen isn't rebuilt). */
  @Override
  protected void removePreferenceListeners() {
    final String logName = TAG + ".removePreferenceListeners -- ";

    // Clears listeners on the same eleven preferences that markListenerRemovalNeeded handles. An
    // exception part-way leaves the later ones attached and listenersAdded true.
    try {
      // clear 'interval' preference

      clearPreferenceListener(getIntervalPreference());

      // clear 'length' preference

      clearPreferenceListener(getLengthPreference());

      // clear 'resolution' preference

      clearPreferenceListener(getResolutionPreference());

      // clear 'wind' preference

      clearPreferenceListener(getWindPreference());

      // clear 'press' preference

      clearPreferenceListener(getPressPreference());

      // clear 'rain' preference

      clearPreferenceListener(getRainPreference());

      // clear 'swell' preference

      clearPreferenceListener(getSwellPreference());

      // clear 'Gust' preference

      clearPreferenceListener(getGustPreference());

      // clear 'Cape' preference

      clearPreferenceListener(getCapePreference());

      // clear 'Temp' preference

      clearPreferenceListener(getTempPreference());

      // clear 'Cloud' preference

      clearPreferenceListener(getCloudPreference());

      listenersAdded = false;
    }
    catch (Exception e) {
      CLogger.logAtPriorityWithThrowable(TAG,
                                         Log.ERROR,
                                         logName + "problem removing listeners: ",
                                         e);
    }
    finally {
      // Runs whether or not clearing failed, so the removal-needed flag is always cleared and the
      // base class cleanup always runs.
      clearListenerRemovalNeeded();

      super.removePreferenceListeners();
    }
  }

  /**
   * Do operations after preferences have or are in the process of rebuilding
   */
  @Override
  protected void onPreferencesRebuilt() {

    // The lock covers building and listener attachment together, so another instance can't rebuild
    // the shared settings between the two steps.
    synchronized (lock) {
      boolean prefsAdded = this.addDynamicPreferences();

      // Listeners are attached only after every preference was built; after a failure the screen
      // stays without listeners until the next rebuild.
      if (prefsAdded) {
        markListenerRemovalNeeded();
      }
      else {
        CLogger.logAtPriority(TAG,
                              Log.ERROR,
                              "buildDynamicPrefsForFragment -- " + "problem adding prefs "
                                  + "(no listeners added either)");
      }
    }
  }

  /*
   * ----------------------------------------------------------------------------------------------
   * [ sub-routines ]
   * ----------------------------------------------------------------------------------------------
   */

  private OffshoreGribSettings getOffshoreGribSettings() {
    try {
      // If the host is some other SettingsBase, the cast throws ClassCastException. The catch
      // turns that into null, which makes markListenerRemovalNeeded skip attaching listeners.
      return (OffshoreGribSettings) getSettingsActivity();
    }
    catch (Exception e) {
      CLogger.logAtPriorityWithThrowable(TAG,
                                         Log.ERROR,
                                         "getOffshoreGribSettings -- " + "problem: ",
                                         e);
      return null;
    }
  }

  private PWXListPreference getIntervalPreference() {
    // Each getter does a fresh lookup by key and caches nothing, so it reflects the current screen
    // after the category has been emptied and refilled.
    return findListPreference(PrefKeys.dwnldOffshoreTimestepKey());
  }

  private PWXListPreference getLengthPreference() {
    return findListPreference(PrefKeys.dwnldOffshoreLengthKey());
  }

  private PWXListPreference getResolutionPreference() {
    return findListPreference(PrefKeys.dwnldOffshoreResln());
  }

  private PWXCheckBoxPreference getWindPreference() {
    return findCheckBoxPreference(PrefKeys.dwnldOffshoreWindKey());
  }

  private PWXCheckBoxPreference getPressPreference() {
    return findCheckBoxPreference(PrefKeys.dwnldOffshorePressKey());
  }

  private PWXCheckBoxPreference getRainPreference() {
    return findCheckBoxPreference(PrefKeys.dwnldOffshoreRainKey());
  }

  private PWXCheckBoxPreference getSwellPreference() {
    return findCheckBoxPreference(PrefKeys.dwnldOffshoreSwellKey());
  }

  private PWXCheckBoxPreference getGustPreference() {
    return findCheckBoxPreference(PrefKeys.dwnldOffshoreGustKey());
  }

  private PWXCheckBoxPreference getCapePreference() {
    return findCheckBoxPreference(PrefKeys.dwnldOffshoreCapeKey());
  }

  private PWXCheckBoxPreference getTempPreference() {
    return findCheckBoxPreference(PrefKeys.dwnldOffshoreTempKey());
  }

  private PWXCheckBoxPreference getCloudPreference() {
    return findCheckBoxPreference(PrefKeys.dwnldOffshoreCloudKey());
  }

  /**
   * get the weather forecast category pref from activity, creating it when missing
   *
   * @param parent parent to retrieve the category for
   * @return weather forecast category or null if parent is null
   */
  private PreferenceCategory getWeatherForecastCategory(final SettingsBase parent) {
    if (parent == null) {
      return null;
    }

    String prefKey = PrefKeys.dwnldGribOffshoreWeatherfcastCategoryKey();
    // The cast assumes this key belongs to a PreferenceCategory; a different preference type under
    // the same key would throw ClassCastException here.
    PreferenceCategory cat = (PreferenceCategory) findPreference(prefKey);

    if (cat == null) {
      // Created directly under the preference screen when absent, so later builds find this same
      // category by its key.
      cat = SettingsBase
              .addPreferenceCategory(parent,
                  this.getPreferenceScreen(),
                  PrefKeys.dwnldGribOffshoreWeatherfcastCategoryKey(),
                  parent.getResources().getString(R.string.dwnld_grib_offshore_weatherfcast_category__label),
                  null,
                  null);
    }

    return cat;
  }

  @Override
  protected String getPreferenceXmlName() {
    return "offshoregrib_prefs";
  }

  @Override
  public String getClassname() {
    return TAG;
  }

}
