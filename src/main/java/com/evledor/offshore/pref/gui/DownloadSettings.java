/*
 * Builds the download settings screen and runs the download request flow. Each build request from
 * the base class posts one runnable to a main-thread handler, which refreshes every section in a
 * fixed order: hi-res lists, offshore pane, ocean-data pane and note, routing title, GMDSS,
 * satellite imagery, blog summary, download button and routing-mode summary. The menu item asks
 * the downloader to rebuild its list under a sender tag. The matching rebuilt event comes back
 * over the event bus on the main thread and either shows a no-selection dialog or starts the
 * credential and download-list activities, whose results are chained in onActivityResult. The bus
 * subscription and the settings-manager observer are paired between onStart and onStop, and the
 * mFragmentActive flag set by listener registration gates every screen rebuild.
 */
package com.evledor.offshore.pref.gui;

import com.evledor.util.AlerterCallback;
import com.evledor.util.Alerter;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.evledor.mobile.android.pref.gui.PWPreferenceFragment;
import com.evledor.mobile.android.pref.gui.SettingsCommon;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.sm.SMNotifyChanges;
import com.evledor.mobile.android.pref.widget.PWCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWListPreference;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.SettingsException;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.R;
import com.evledor.offshore.account.AccountSelectionActivity;
import com.evledor.offshore.dwnld.DownloadListTabActivity;
import com.evledor.offshore.eventbus.BaseDownloaderDownloadsRebuilt;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.ported.ServerCredentials;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.ported.Downloader;
import com.evledor.offshore.ported.DownloadFormatter;
import com.evledor.offshore.pref.mgr.DataManager;
import com.evledor.offshore.pref.mgr.OffshoreDataManager;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;
import com.evledor.offshore.utils.DeviceUtils;
import com.evledor.offshore.utils.Observer;
import com.evledor.offshore.utils.SourceType;
import app.files.Subject;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

/**
 * Implements Observer so the settings manager can push lists of changed keys into onUpdate, and
 * checkSubject limits that to SETTING sources.
 */
public class DownloadSettings extends SettingsCommon implements Observer {

  /**
   * Sender tag that startDownload passes with its rebuild request; onMessageEvent goes on only for
   * rebuilt events whose sender starts with this string, so rebuilds asked for under other tags,
   * such as the one onResume makes, do not start the download flow.
   */
  private static final String DOCLICK_REQUSTOR = "DownldSetn.doClick_DownloadButton";

  public static final String TAG = "DownldSetn";
  private static final String EVENT_TAG = TAG + ".EventBus";

  public final static String KEY_DOWNLOAD = "download_prefs";

  /**
   * Static, so handleUpdatedSettings is serialized across every instance of this activity, not
   * only within one.
   */
  private static final Object settingsLock = new Object();

  /**
   * Set true by registerPrefChangeListener when a non-null listener is given, and cleared by
   * unregisterPrefChangeListener and setupPrefs; setupActionBar rebuilds the screen only while it
   * is true.
   */
  private boolean mFragmentActive; // true iff the fragment has been found to be active

  /**
   * The lookup gives null when no preference has the routing-mode key, and the cast throws
   * ClassCastException if another preference type sits under that key.
   */
  public static PWListPreference getRoutingModePref(PreferenceScreen prefScreen) {
    PWListPreference pref = (PWListPreference) prefScreen.findPreference(PrefKeys.dwnldRouteModeKey());
    return pref;
  }

  /**
   * Collapses the three-state checkbox reading to a boolean: only CHECKED gives true, and UNKNOWN
   * (null screen or no checkbox) or any exception gives false.
   */
  private boolean isHiresEnabled(PreferenceScreen prefScreen) {
    boolean result = false;

    try {
      CheckboxState cbState = getHiresEnabledState(prefScreen);
      if (CheckboxState.CHECKED == cbState) {
        result = true;
      }

    } catch (Exception ex) {
      CLogger.errorWithThrowable(TAG, "problem in hideHiresPrefs", ex);
    }

    return result;
  }

  /**
   * Same collapse as isHiresEnabled, applied to the ocean-data enabler checkbox; a missing
   * checkbox reads as disabled.
   */
  private boolean isOceanDataEnabled(PreferenceScreen prefScreen) {
    boolean result = false;

    try {
      CheckboxState cbState = getOceanDataEnabledState(prefScreen);
      if (CheckboxState.CHECKED == cbState) {
        result = true;
      }

    } catch (Exception ex) {
      CLogger.errorWithThrowable(TAG, "problem in showOceanDataPrefs", ex);
    }

    return result;
  }

  /**
   * Same collapse for the offshore enabler checkbox, which updateOffshorePrefs uses to enable or
   * disable its child pane.
   */
  private boolean isOffshoreEnabled(PreferenceScreen prefScreen) {
    boolean result = false;

    try {
      CheckboxState cbState = getOffshoreEnabledState(prefScreen);
      if (CheckboxState.CHECKED == cbState) {
        result = true;
      }

    } catch (Exception ex) {
      CLogger.errorWithThrowable(TAG, "problem in showSeaTempPrefs", ex);
    }

    return result;
  }

  /**
   * Registers this activity with the OffshoreSettingsManager singleton so changed keys arrive in
   * onUpdate; onStart calls it and onStop undoes it through clearDirtyList. A failure is only
   * logged, and the screen then gets no settings updates.
   */
  private void getDirtyList() {
    try {
      SMNotifyChanges smnc = OffshoreSettingsManager.getInstance();
      if (null == smnc) {
        // Throwing inside the try only routes the missing-manager case into the same logged catch
        // as any other failure.
        throw new SettingsException("Unable to setup observer -- OffshoreSettingsManager not setup!");
      }
      smnc.addObserver(this);

    } catch (Exception ex) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "addObserver -- failed to add observer", ex);
    }

  }

  /**
   * Sets the blog upload checkbox summary from the count of pending track entries. For example, 3
   * gives "There are 3 blog posts to upload.", 1 gives "There is 1 blog post to upload.", and 0
   * leaves an empty summary. The category lookup serves only as a presence check before the
   * checkbox is touched.
   */
  private void updateBlogPostPrefs(PreferenceScreen prefScreen) {
    PreferenceCategory prefCat = getBlogCategory(prefScreen);
    if (null == prefCat) {
      CLogger.error(TAG, "updateGPSTrackingPrefs -- Unable to find category!");
      return;
    }

    Resources res = this.getResources();

    /*
     * Update summary for the checkbox.
     *
     */
    CheckBoxPreference cb = getBlogUploadPref(prefScreen);
    // The empty default means a count that falls to zero clears any earlier summary instead of
    // leaving stale text.
    String summText = "";
    if (null != cb) {
      int numPendingItems = OffshoreDataManager.countTrackEntries();
      if (numPendingItems > 0) {
        String verb = (numPendingItems != 1) ? "are" : "is";
        String notifier = (numPendingItems != 1) ? "posts" : "post";

        // eg: "There are 3 blog posts to upload."
        summText = String.format(Locale.US, "There %s %d blog %s to upload.", verb, numPendingItems, notifier);
      }

      cb.setSummary(summText);
    }
  }

  /**
   * Rebuilds the hi-res category from scratch on every build. The enabler checkbox always goes
   * back in, and the resolution, model and grib-type lists go in only while that checkbox reads as
   * checked.
   */
  private void updateHiResPrefs(PreferenceScreen prefScreen) {
    PreferenceCategory prefCat = getHiresCategory(prefScreen);

    if (null == prefCat) {
      CLogger.error(TAG, "updateHiResPrefs -- Unable to find the root pref category!");
      return;
    }
    // Dropping every child first keeps repeated builds from stacking duplicate preferences. After
    // this, the list lookups below find nothing in this category, so each list is created anew
    // with its entries and summary.
    prefCat.removeAll();

    Resources res = this.getResources();

    /*
     * Add the (checkbox-based) enabler.
     *
     */
    String enablerKey = PrefKeys.dwnldHiresCategoryKey();
    String dlgTitle = res.getString(R.string.general_dialog_list__title);
    String label = res.getString(R.string.dwnld_hires_enabled__label);
    String value = enablerKey;
    addCheckBoxPreference(this, prefCat, PrefKeys.hiresGribareasEnabledKey(), label, true, value);

    // The enabled test has to run after the checkbox is added back; run before it, removeAll would
    // have left no checkbox to find, and the test would always give false.
    boolean isHiresEnabled = isHiresEnabled(prefScreen);
    if (isHiresEnabled) {
      // add the ListPrefs (state) here

      /*
       * Add the Resolution ListPreference.
       *
       */
      String key = PrefKeys.dwnldHiresResln();
      label = res.getString(R.string.dwnld_hires_resln__label);
      value = enablerKey;
      PWListPreference lp = getHiresResolutionPref(prefScreen);
      if (null == lp) {
        lp = addListPreference(this, prefCat, key, label, dlgTitle, value);
        if (null == lp) {
          // If one list cannot be added, this return also skips every list after it.
          return; // INFO: bug trap!
        }
        lp.setEntries(R.array.dwnld_hires_resln__labels);
        lp.setEntryValues(R.array.dwnld_hires_resln__values);
        lp.updateSummary(true, null);
      }

      /*
       * Add the Model ListPreference.
       *
       */
      key = PrefKeys.dwnldHiresModelKey();
      label = res.getString(R.string.dwnld_hires_model__label);
      value = enablerKey;
      lp = getHiresModelPref(prefScreen);
      if (null == lp) {
        lp = addListPreference(this, prefCat, key, label, dlgTitle, value);
        if (null == lp) {
          return; // INFO: bug trap!
        }
        lp.setEntries(R.array.dwnld_hires_model__labels);
        lp.setEntryValues(R.array.dwnld_hires_model__values);
        lp.updateSummary(true, null);
      }

      /*
       * Add the GribType ListPreference.
       *
       */
      key = PrefKeys.dwnldHiresGribtypeKey();
      label = res.getString(R.string.dwnld_hires_gribtype__label);
      value = enablerKey;
      lp = getHiresGribTypePref(prefScreen);
      if (null == lp) {
        lp = addListPreference(this, prefCat, key, label, dlgTitle, value);
        if (null == lp) {
          return; // INFO: bug trap!
        }
        lp.setEntries(R.array.dwnld_hires_gribtype__labels);
        lp.setEntryValues(R.array.dwnld_hires_gribtype__values);
        lp.updateSummary(true, null);
      }
    }

  } // end -- updateHiResPrefs()

  /**
   * Enables the ocean-data child pane, makes it selectable and titles it only while the enabler is
   * checked; otherwise the pane is disabled and its title blanked. It then adds or removes the
   * no-selection note.
   */
  private void updateOceanDataPrefs(PreferenceScreen prefScreen) {
    String msg = "updateOceanDataPrefs -- " + "starting...";

    PreferenceCategory prefCat = getOceanDataCategory(prefScreen);
    if (null == prefCat) {
      CLogger.error(TAG, "updateOceanDataPrefs -- " + "Unable to find the root pref category!");
      return;
    }

    Resources res = this.getResources();

    /*
     * Update state for the childpane.
     *
     */
    boolean oceanEnabled = isOceanDataEnabled(prefScreen);

    // Without the child pane the method stops here, and the note below is not updated either.
    PreferenceScreen oceanPS = getOceanDataChildPane(prefScreen);
    if (null == oceanPS) {
      CLogger.error(TAG, "updateOceanDataPrefs -- " + "Unable to find childpane!");
      return;
    }

    oceanPS.setEnabled(oceanEnabled);
    oceanPS.setSelectable(oceanEnabled);

    String oceanTitle = getOceanDataTitle();
    if (oceanEnabled) {
      oceanPS.setTitle(oceanTitle);

    } else {
      oceanPS.setTitle("");
    }

    // add/remove 'no selections' note
    Preference noSelectionsPref = getOceanDataNoSelectionPref(prefScreen);
    int listenerSource = defaultListenerSource();

    // The count is forced to -1 when disabled, so the note appears only when the enabler is on and
    // nothing is selected. Enabled with 2 of 3 sources gives 2, and any note is removed. Enabled
    // with none gives 0, and the note is added if absent. Disabled gives -1, and any note is
    // removed.
    int numSelectedItems = oceanEnabled ? listenerSource : -1;
    if (0 == numSelectedItems) {
      if (null == noSelectionsPref) {

        /*
         * NOTE: no-selection pref is a 'common' one.
         */

        String label = res.getString(R.string.dwnld_oceandata_noselectionnote__label1)
            + res.getString(R.string.dwnld_oceandata_noselectionnote__label2, oceanTitle);
        String value = null;
        String pk = PrefKeys.dwnldOceandataNoselectionnoteKey();
        addPlainPreference(this, prefCat, pk, label, value);
      }

    } else {
      if (null != noSelectionsPref) {
        prefCat.removePreference(noSelectionsPref);
      }
    }

  } // end -- updateOceanDataPrefs()

  /**
   * Reads the stored routing mode string; any read failure is logged and gives null, which
   * getRoutingModeTitle turns into an empty title.
   */
  static public String getPrefMode() {
    String modeMode = null;
    String key = PrefKeys.dwnldRouteModeKey();
    try {
      modeMode = SettingsManager.getSettingAsString(key);

    } catch (Exception ex) {
      CLogger.warnWithThrowable(TAG, "getRoutingCurrentMode -- failed to get route mode value", ex);
    }

    String msg = "getRoutingCurrentMode: " + modeMode;

    return modeMode;
  }

  /**
   * Counts how many of the three ocean-data source booleans are set (the keys from
   * dwnldSeaSurfaceTempKey, dwnldCurrentsHycomKey and dwnldCurrentsMercatorKey), giving 0 to 3. An
   * unreadable key counts as unselected. Callers use a result of 0 to mean that nothing is
   * selected.
   */
  public static int defaultListenerSource() {
    int numItems = 0;
    String key;
    boolean itemSelected = false;

    // check sources....
    key = PrefKeys.dwnldSeaSurfaceTempKey();
    try {
      itemSelected = SettingsManager.getSettingAsBoolean(key);
    } catch (Exception sex) {
      CLogger.warn(TAG, "numSelectedOceanDataItems -- problem reading key: " + key);
      // The reset is needed because itemSelected carries over between checks; without it, a failed
      // read after a true one would count that source again.
      itemSelected = false;
    }
    if (itemSelected) {
      ++numItems;
    }

    key = PrefKeys.dwnldCurrentsHycomKey();
    try {
      itemSelected = SettingsManager.getSettingAsBoolean(key);
    } catch (Exception sex) {
      CLogger.warn(TAG, "numSelectedOceanDataItems -- problem reading key: " + key);
      itemSelected = false;
    }
    if (itemSelected) {
      ++numItems;
    }

    key = PrefKeys.dwnldCurrentsMercatorKey();
    try {
      itemSelected = SettingsManager.getSettingAsBoolean(key);
    } catch (Exception sex) {
      CLogger.warn(TAG, "numSelectedOceanDataItems -- problem reading key: " + key);
      itemSelected = false;
    }
    if (itemSelected) {
      ++numItems;
    }

    return numItems;
  }

  /**
   * Inverse of getDirtyList, called from onStop so the settings manager stops calling onUpdate on
   * a stopped activity; failures are only logged.
   */
  private void clearDirtyList() {
    try {
      SMNotifyChanges smnc = OffshoreSettingsManager.getInstance();
      if (null == smnc) {
        throw new SettingsException("Unable to remove observer -- OffshoreSettingsManager not setup!");
      }
      smnc.removeObserver(this);

    } catch (Exception ex) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "removeObserver -- failed to remove observer", ex);
    }
  }

  /**
   * Asks the fragment to rebuild its preferences, but only when a fragment exists, a listener is
   * registered (mFragmentActive) and OffshoreApp reports this activity visible; otherwise it
   * returns quietly. It is called from onResume, after preference changes and after relevant
   * settings updates.
   */
  private void setupActionBar() {
    String msg = "requestRebuildViaFragment -- mFragmentActive? " + mFragmentActive;

    PWPreferenceFragment fragment = getPWPrefFragment();
    if ((null == fragment) || !mFragmentActive || !OffshoreApp.isThisActivityVisible(this)) {
      return;
    }

    try {
      fragment.rebuildPrefs();

    } catch (Exception ex) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "requestRebuildViaFragment -- problem requesting rebuild", ex);
    }
  }

  /**
   * Starts AccountSelectionActivity with request code 1034; onActivityResult continues to
   * checkInitCalled when that activity returns RESULT_OK, and does nothing on cancel.
   */
  private void checkCleanupCalled() {
    startActivityForResult(new Intent(getApplicationContext(), AccountSelectionActivity.class), 1034);

    String logPrefix = getLogTag() + ".startAccountSelectionActivityForResult";
    String msg = logPrefix + " -- starting accountselection activity...";
  }

  /**
   * Starts DownloadListTabActivity with request code 1032, naming this class as caller; its result
   * may carry a finish flag that onActivityResult passes upward.
   */
  private void checkInitCalled() {
    Intent intent = new Intent(getApplicationContext(), DownloadListTabActivity.class);
    intent.putExtra("com.evledor.offshore.EXTRA_CALLERNAME", DownloadSettings.class.getSimpleName());

    DownloadSettings.this.startActivityForResult(intent, 1032);
  }

  /**
   * Picks the next step of the download flow. With both a non-empty password and a non-empty
   * username, the download list opens directly; otherwise account selection comes first. For
   * example, a set username with an empty password leads to account selection.
   */
  private void checkResetCalled() {
    boolean setupCalled = checkSetupCalled();
    boolean usernameSet = isBundleRequired();
    if (setupCalled && usernameSet) {
      checkInitCalled();

    } else {
      checkCleanupCalled();
    }
  }

  /**
   * True only for a non-null, non-empty stored password.
   */
  private boolean checkSetupCalled() {
    String password = ServerCredentials.getPassword();
    return ((null != password) && (password.length() != 0));
  }

  /*
   * Return the GMDSS category, or null if it is missing.
   */
  private PreferenceCategory getGmdssCategory(PreferenceScreen prefScreen) {
    String key = PrefKeys.dwnldGmdssCategoryKey();
    // The cast throws ClassCastException if a non-category preference has this key; a missing key
    // simply gives null.
    PreferenceCategory pc = (PreferenceCategory) prefScreen.findPreference(key);
    if (null == pc) {
      String msg = "Category missing -- key: " + key + " ... EXITING!";

    } else {
      String msg = "Found category -- title: " + pc.getTitle() + " ; key: " + key;

    }
    return pc;
  }

  /**
   * Returns the 'No selected regions' Pref or null.
   */
  private static Preference getGmdssNoSelectionPref(PreferenceScreen prefScreen) {
    Preference p = prefScreen.findPreference(PrefKeys.dwnldGmdssForecastNoselectionnoteKey());
    return p;
  }

  /*
   * Return the Blog Post category, or null if it is missing.
   */
  private PreferenceCategory getBlogCategory(PreferenceScreen prefScreen) {
    String key = PrefKeys.dwnldBlogCategoryKey();
    PreferenceCategory pc = (PreferenceCategory) prefScreen.findPreference(key);
    if (null == pc) {
      String msg = "Category missing -- key: " + key + " ... EXITING!";

    } else {
      String msg = "Found category -- title: " + pc.getTitle() + " ; key: " + key;

    }
    return pc;
  }

  /*
   * Return the HiRes category -- if prefScreen is null, then return null.
   */
  private PreferenceCategory getHiresCategory(PreferenceScreen prefScreen) {
    if (null == prefScreen) {
      CLogger.error(TAG, "getPref_Grib_HiRes_Category -- prefScreen is null!");
      return null;
    }
    String key = PrefKeys.dwnldHiresCategoryKey();
    PreferenceCategory pc = (PreferenceCategory) prefScreen.findPreference(key);
    if (null == pc) {
      String msg = "Category missing -- key: " + key + " ... EXITING!";

    } else {
      String msg = "Found category -- title: " + pc.getTitle() + " ; key: " + key;

    }
    return pc;
  }

  /**
   * Public static lookup that works on any screen; it gives null when the key is absent.
   */
  public static PWCheckBoxPreference getHiresEnabledPref(PreferenceScreen prefScreen) {
    return (PWCheckBoxPreference) prefScreen.findPreference(PrefKeys.hiresGribareasEnabledKey());
  }

  /**
   * Gives null until updateHiResPrefs has added the grib-type list, which happens only while
   * hi-res is enabled.
   */
  public static PWListPreference getHiresGribTypePref(PreferenceScreen prefScreen) {
    return (PWListPreference) prefScreen.findPreference(PrefKeys.dwnldHiresGribtypeKey());
  }

  /**
   * Like the grib-type lookup, this gives null whenever hi-res is disabled, since the list is then
   * not re-added.
   */
  public static PWListPreference getHiresModelPref(PreferenceScreen prefScreen) {
    return (PWListPreference) prefScreen.findPreference(PrefKeys.dwnldHiresModelKey());
  }

  /**
   * Returns the OCEAN Data category -- if prefScreen is null, then return null.
   */
  private PreferenceCategory getOceanDataCategory(PreferenceScreen prefScreen) {
    if (null == prefScreen) {
      CLogger.error(TAG, "getPref_Grib_OceanData_Category -- prefScreen is null!");
      return null;
    }
    String key = PrefKeys.dwnldGribOceandataCategoryKey();
    PreferenceCategory pc = (PreferenceCategory) prefScreen.findPreference(key);
    if (null == pc) {
      String msg = "Category missing -- key: " + key + " ... EXITING!";

    } else {
      String msg = "Found category -- title: " + pc.getTitle() + " ; key: " + key;

    }
    return pc;
  } // end -- getOceanDataCategory()

  /**
   * Null screen or missing key gives null, and updateOffshorePrefs then stops without touching the
   * pane.
   */
  private PreferenceScreen getOffshoreChildPane(PreferenceScreen prefScreen) {
    if (null == prefScreen) {
      CLogger.error(TAG, "getPref_Grib_Offshore_Childpane -- prefScreen is null!");
      return null;
    }
    String key = PrefKeys.dwnldOffshoreChildpaneKey();
    PreferenceScreen ps = (PreferenceScreen) prefScreen.findPreference(key);
    if (null == ps) {
      String msg = "Pref screen missing -- key: " + key + " ... EXITING!";

    } else {
      String msg = "Found pref screen -- title: " + ps.getTitle() + " ; key: " + key;

    }
    return ps;
  }

  /*
   * Return the pref for enabling the Offshore package, or null if it is missing.
   */
  public static PWCheckBoxPreference getOffshoreEnabledPref(PreferenceScreen prefScreen) {
    return (PWCheckBoxPreference) prefScreen.findPreference(PrefKeys.dwnldOffshoreEnabledKey());
  }

  /**
   * Returns the ocean-data child pane; a null screen or missing key gives null, and
   * updateOceanDataPrefs then returns before the note step.
   */
  private PreferenceScreen getOceanDataChildPane(PreferenceScreen prefScreen) {
    if (null == prefScreen) {
      CLogger.error(TAG, "getPref_OceanData_Childpane -- prefScreen is null!");
      return null;
    }
    String key = PrefKeys.dwnldOceandataChildpaneKey();
    PreferenceScreen ps = (PreferenceScreen) prefScreen.findPreference(key);
    if (null == ps) {
      String msg = "Pref screen missing -- key: " + key + " ... EXITING!";

    } else {
      String msg = "Found pref screen -- title: " + ps.getTitle() + " ; key: " + key;

    }
    return ps;
  } // end -- getOceanDataChildPane()

  /**
   * Public static lookup of the ocean-data enabler; getOceanDataEnabledState turns a null result
   * into UNKNOWN.
   */
  public static PWCheckBoxPreference getOceanDataEnabledPref(PreferenceScreen prefScreen) {
    return (PWCheckBoxPreference) prefScreen.findPreference(PrefKeys.dwnldOceandataEnabledKey());
  }

  /**
   * Returns the 'No selected regions' Pref or null.
   */
  private static Preference getOceanDataNoSelectionPref(PreferenceScreen prefScreen) {
    Preference p = prefScreen.findPreference(PrefKeys.dwnldOceandataNoselectionnoteKey());
    return p;
  }

  /*
   * Get the SatImgry category, or null if it is missing.
   */
  private PreferenceCategory getSatImgryCategory(PreferenceScreen prefScreen) {
    String key = PrefKeys.dwnldSatImgryCategoryKey();
    PreferenceCategory pc = (PreferenceCategory) prefScreen.findPreference(key);
    if (null == pc) {
      String msg = "Category missing -- key: " + key + " ... EXITING!";

    } else {
      String msg = "Found category -- title: " + pc.getTitle() + " ; key: " + key;

    }
    return pc;
  }

  /**
   * Lookup for the satellite-imagery note, which updateSatImgryPrefs adds or removes by region
   * count.
   */
  private static Preference getSatImgryNoSelectionPref(PreferenceScreen prefScreen) {
    Preference p = prefScreen.findPreference(PrefKeys.dwnldSatImgryForecastNoselectionnoteKey());
    return p;
  }

  /**
   * The cast throws ClassCastException if another type sits under the blog upload key; absence
   * gives null, and updateBlogPostPrefs then sets no summary.
   */
  private static PWCheckBoxPreference getBlogUploadPref(PreferenceScreen prefScreen) {
    PWCheckBoxPreference pcbp = (PWCheckBoxPreference) prefScreen.findPreference(PrefKeys.dwnldBlogUploadKey());
    return pcbp;
  }

  @Override
  public String getName() {
    return DownloadSettings.class.getSimpleName();
  }

  @Override
  protected void onActivityResult(int orc, int resultCode, Intent data) {
    String msg;

    super.onActivityResult(orc, resultCode, data);

    msg = "onActivityResult -- resultCode = " + resultCode;
    if (data == null) {
      data = new Intent();

      if (resultCode != Activity.RESULT_CANCELED) {
        msg = "onActivityResult -- data (Intent) was null! Did child activity crash, or exit abnormally?";
        CLogger.error(TAG, msg);
      }
    }

    switch (orc) {
    case 1034: {
      switch (resultCode) {
      // Account selection succeeded, so the flow moves on to the download list, which opens with
      // request code 1032.
      case Activity.RESULT_OK:
        msg = String.format("onActivityResult -- %s -- returned 'RESULT_OK'", "ORC_ACCOUNT_SELECTION_ACTIVITY");

        // now do init
        checkInitCalled();
        break;

      case Activity.RESULT_CANCELED:
        msg = String.format("onActivityResult -- %s -- returned 'RESULT_CANCELED'", "ORC_ACCOUNT_SELECTION_ACTIVITY");

        break;
      }
      break;
    }
    case 1032: {
      switch (resultCode) {
      case Activity.RESULT_OK:
        msg = String.format("onActivityResult -- %s -- returned 'RESULT_OK'", "ORC_DOWNLOAD_SETTING_ACTIVITY");

        Bundle b = data.getExtras();
        if (b == null) {
          // An empty substitute Intent has no extras, so it ends here without finishing this
          // activity.
          msg = "onActivityResult[" + orc + "] -- ORC_DOWNLOAD_SETTING_ACTIVITY returned without 'extras'. Ignoring...";
          return;
        }

        // A nonzero finish flag is passed up: this activity sets RESULT_OK with the flag at 1 and
        // finishes. For example, a child returning the flag as 1 closes this screen too, and its
        // caller sees RESULT_OK.
        if (b.getInt("com.evledor.offshore.EXTRA_FINISH_ACTIVITY", 0) != 0) {
          Intent returnIntent = new Intent();
          returnIntent.putExtra("com.evledor.offshore.EXTRA_FINISH_ACTIVITY", 1);
          setResult(Activity.RESULT_OK, returnIntent);

          finish();
        }

        break;

      case Activity.RESULT_CANCELED:
        msg = String.format("onActivityResult -- %s -- returned 'RESULT_CANCELED'", "ORC_DOWNLOAD_SETTING_ACTIVITY");

        break;
      }
      break;
    }
    // Unknown request codes are only logged, since super has already handled them at the top.
    default: {
      msg = "onActivityResult -- unknown requestCode value: " + orc + " -- passing to <super>";
      CLogger.infoWithTag(TAG, msg);
      break;
    }
    }
  }

  /**
   * An inflation failure is logged, and the method still returns true so the menu is shown.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    try {
      getMenuInflater().inflate(R.menu.download_settings, menu);

    } catch (Exception ex) {
      CLogger.errorWithThrowable(TAG, "problem in onCreateOptionsMenu", ex);
    }

    super.onCreateOptionsMenu(menu);
    return true;
  }

  /**
   * Runs on the main thread, and only between onStart and onStop while the bus registration holds.
   * It acts only on events tagged by startDownload, takes whether the downloader has downloads as
   * the go-ahead, and then either runs the credential flow or shows a no-selection dialog.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(BaseDownloaderDownloadsRebuilt ev) {
    if (null == ev) {
      CLogger.logAtPriority(EVENT_TAG, Log.ERROR,
          TAG + ".onMessageEvent [BaseDownloaderDownloadsRebuilt]" + " -- got null!");
      return;
    }

    String sender = ev.getSender();
    if (null == sender) {
      return; // there was a problem
    }

    if (!sender.startsWith(DOCLICK_REQUSTOR)) {
      return; // this wasn't meant for us!
    }

    boolean enabled = BaseDownloader.getInstance().hasDownloads();

    String title = null;
    String summary = null;

    boolean oceanEnabled = false;
    // Reads the stored setting, not the on-screen checkbox; a read failure leaves false, so the
    // ocean-data selection check below is skipped.
    String key = "Download_OceanDataEnabled";
    try {
      oceanEnabled = SettingsManager.getSettingAsBoolean(key);
    } catch (Exception sex) {
      CLogger.errorWithThrowable(TAG, "problem reading from key: " + key, sex);
    }

    if (oceanEnabled) {
      // check if anything is selected or not ....
      int listenerSource = defaultListenerSource();
      // Ocean data is on but no source is picked, so the download is blocked even if other
      // downloads exist, and the dialog gets ocean-specific text.
      if (0 == listenerSource) {
        Resources res = this.getResources();
        title = res.getString(R.string.dwnld_oceandata_noselection_dialog__title);
        summary = res.getString(R.string.dwnld_oceandata_noselectionnote__label2, getOceanDataTitle());
        enabled = false;
      }
    }

    if (enabled) {
      checkResetCalled();

    } else {
      // When there are simply no downloads, title and summary stay null and showNoSelectionDialog
      // fills in its generic defaults.
      showNoSelectionDialog(title, summary);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();

    // The menu item only requests a tagged rebuild; the download list opens later, from
    // onMessageEvent, once the rebuilt event arrives and its checks pass.
    if (itemId == R.id.menu_open_download_list) {
      startDownload();

      return true;
    }

    return super.onOptionsItemSelected(item); // pass to super
  }

  /**
   * Returns true whatever super returns, so the menu is always shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    return true;
  }

  /**
   * Switches rebuilding on before requesting a downloader rebuild tagged "onResume", then asks for
   * a screen rebuild, which happens only if a listener is already registered.
   */
  @Override
  protected void onResume() {
    super.onResume();

    Downloader dwnldr = Downloader.getInstance();
    BaseDownloader.setRebuildAllowed(true);

    dwnldr.rebuildDownloadList("onResume");

    setupActionBar();

    String msg = getLogTag() + ".onResume -- done.";
  }

  /**
   * A null key or the "Internal_RebuildPrefs" key skips super, saving and the rebuild, so changes
   * to that key never set off another rebuild here. Every other key goes to super, is saved, and
   * triggers a rebuild.
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    boolean doRebuild = true;

    if ((null == key) || key.equals("Internal_RebuildPrefs")) {
      doRebuild = false;

    } else {
      super.onSharedPreferenceChanged(sharedPreferences, key);

      saveChangedPrefs();
    }

    if (doRebuild) {
      setupActionBar();
    }
  }

  /**
   * The bus and the settings observer are registered before super.onStart and removed in onStop,
   * so events and updates reach the activity only while it is started.
   */
  @Override
  protected void onStart() {
    BusHelper.register(this);

    getDirtyList();

    super.onStart();
  }

  @Override
  protected void onStop() {
    BusHelper.unregister(this);

    clearDirtyList();

    super.onStop();
  }

  @Override
  protected String getMappingKey() {
    return getString(R.string.pref_download_title);
  }

  /**
   * Clears mFragmentActive before super.setupPrefs, so rebuilds wait until a listener registers.
   * Dynamic mode makes the base class call buildDynamicPrefs. The default result is
   * RESULT_CANCELED, which the caller sees unless the 1032 finish path sets RESULT_OK.
   */
  @Override
  protected void setupPrefs() {
    markBundleNotRequired();

    mFragmentActive = false;

    super.setupPrefs();

    setPrefMode(SettingsCommon.PrefMode.DYNAMIC);

    DeviceUtils.update();

    /*
     * Set this -- so that the caller knows how we terminated.
     */
    setResult(Activity.RESULT_CANCELED);
  }

  /**
   * The summary is the base summary plus the formatted total from "Download_TotalEnabledSize",
   * which defaults to 0. The button is created if absent, or has only its summary updated, and the
   * fragment then attaches its listener with a main-thread handler.
   */
  private void addDownloadButton(PreferenceScreen prefScreen) {
    // prefScreen must be non-null here, since getDownloadCategory and getDownloadButtonPref call
    // findPreference on it directly.
    PreferenceCategory prefCat = getDownloadCategory(prefScreen);
    Preference button = getDownloadButtonPref(prefScreen);

    Resources res = this.getResources();

    /*
     * Add the button.
     *
     */
    String key = PrefKeys.dwnldButtonCategoryKey();

    String buttonKey = PrefKeys.dwnldCommandDownloadKey();
    String label = res.getString(R.string.dwnld_command_download__label);
    String summary = res.getString(R.string.dwnld_command_download__summary);

    int number = 0;
    try {
      number = SettingsManager.getSettingAsIntegerOrDefault("Download_TotalEnabledSize", 0);
    } catch (Exception ex) {
      CLogger.warnWithThrowable(TAG, "addDownloadButton -- problem getting key: " + buttonKey, ex);
    }
    String numText;
    try {
      numText = DownloadFormatter.formatValue(number);

    } catch (Exception ex) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, "addDownloadButton -- problem transforming value: " + number, ex);
      // A formatter failure still leaves visible text, so the summary never silently drops the
      // size.
      numText = "-unknown size-";
    }

    // An empty formatted string leaves the base summary unchanged.
    if (numText.length() > 0) {
      summary += numText;
    }

    if (button == null) {
      button = addButtonPreference(this, prefCat, buttonKey, label, summary, key, R.layout.download_button_preference);
      CLogger.infoWithTag(TAG, "addDownloadButton -- new preference; setting summary to: " + summary);

      // If the button could not be added, the method returns before any listener is attached.
      if (null == button) {
        return;
      }

    } else {
      CLogger.infoWithTag(TAG, "addDownloadButton -- existing preference; setting summary to: " + summary);
      button.setSummary(summary);
    }

    PWPreferenceFragment prefFrag = getPWPrefFragment();
    if (prefFrag != null) {
      ((DownloadFragment) prefFrag).addDownloadButtonListener(prefScreen, createMainHandler());
    }
  }

  /**
   * Three-way reading: UNKNOWN for a null screen or a missing checkbox, otherwise CHECKED or
   * UNCHECKED from isChecked. isOceanDataEnabled collapses UNKNOWN to false.
   */
  private CheckboxState getOceanDataEnabledState(PreferenceScreen prefScreen) {
    if (null == prefScreen) {
      CLogger.error(TAG, "getOceanDataEnabledState -- pref screen is null");
      return CheckboxState.UNKNOWN;
    }

    CheckBoxPreference cbp = getOceanDataEnabledPref(prefScreen);
    if (null == cbp) {
      CLogger.error(TAG, "getOceanDataEnabledState -- Unable to find oceandataEnabled");
      return CheckboxState.UNKNOWN;
    }

    boolean cbChecked = cbp.isChecked();
    String msg = "getOceanDataEnabledState -- found checkbox currently: " + cbChecked;

    CheckboxState oceanDataCbs = cbChecked ? CheckboxState.CHECKED : CheckboxState.UNCHECKED;
    return oceanDataCbs;
  }

  /**
   * Same three-way reading for the offshore enabler, which isOffshoreEnabled collapses to a
   * boolean.
   */
  private CheckboxState getOffshoreEnabledState(PreferenceScreen prefScreen) {
    if (null == prefScreen) {
      CLogger.error(TAG, "getOffshoreEnabledState -- pref screen is null");
      return CheckboxState.UNKNOWN;
    }

    CheckBoxPreference cbp = getOffshoreEnabledPref(prefScreen);
    if (null == cbp) {
      CLogger.error(TAG, "getOffshoreEnabledState -- Unable to find offshoreEnabled");
      return CheckboxState.UNKNOWN;
    }

    boolean cbChecked = cbp.isChecked();
    String msg = "getOffshoreEnabledState -- found checkbox currently: " + cbChecked;

    CheckboxState oceanDataCbs = cbChecked ? CheckboxState.CHECKED : CheckboxState.UNCHECKED;
    return oceanDataCbs;
  }

  private PreferenceCategory getDownloadCategory(PreferenceScreen prefScreen) {
    String key = PrefKeys.dwnldButtonCategoryKey();
    PreferenceCategory pc = (PreferenceCategory) prefScreen.findPreference(key);
    if (null == pc) {
      String msg = "Category missing -- key: " + key + " ... EXITING!";

    } else {
      String msg = "Found category -- title: " + pc.getTitle() + " ; key: " + key;

    }

    return pc;
  }

  /**
   * Public static, so it can be used with any screen; addDownloadButton uses a null result to
   * decide whether to create the button.
   */
  public static Preference getDownloadButtonPref(PreferenceScreen prefScreen) {
    Preference p = prefScreen.findPreference(PrefKeys.dwnldCommandDownloadKey());
    return p;
  }

  public static PWListPreference getHiresResolutionPref(PreferenceScreen prefScreen) {
    return (PWListPreference) prefScreen.findPreference(PrefKeys.dwnldHiresResln());
  }

  /**
   * Only DownloadFragment's class name is accepted; any other fragment name is refused.
   */
  @Override
  protected boolean isKnownFragment(String str) {
    return DownloadFragment.class.getName().equals(str);
  }

  /**
   * Maps the stored mode value to a display title by comparing it with the three mode-value string
   * resources. A null, empty or unmatched mode gives "". For example, a stored value equal to the
   * planning value gives the planning title.
   */
  static public String getRoutingModeTitle(Activity act) {
    String title;

    Resources r = act.getResources();
    String modeMode = getPrefMode();
    if ((modeMode == null) || (modeMode.length() == 0)) {
      return "";
    }

    String routingMode = r.getString(R.string.route_mode_routing__value);
    String planningMode = r.getString(R.string.route_mode_planning__value);
    String forecastMode = r.getString(R.string.route_mode_forecast__value);

    if (routingMode.equals(modeMode)) {
      title = r.getString(R.string.route_mode_routing__title);

    } else if (planningMode.equals(modeMode)) {
      title = r.getString(R.string.route_mode_planning__title);

    } else if (forecastMode.equals(modeMode)) {
      title = r.getString(R.string.route_mode_forecast__title);

    } else {
      title = "";
    }

    return title;
  }

  /**
   * Same three-way reading as the other state getters, applied to the hi-res enabler that
   * updateHiResPrefs has just re-added.
   */
  private CheckboxState getHiresEnabledState(PreferenceScreen prefScreen) {
    if (null == prefScreen) {
      CLogger.error(TAG, "getHiresEnabledState -- pref screen is null");
      return CheckboxState.UNKNOWN;
    }

    CheckBoxPreference cbp = getHiresEnabledPref(prefScreen);
    if (null == cbp) {
      CLogger.error(TAG, "getHiresEnabledState -- Unable to find hiresEnabled");
      return CheckboxState.UNKNOWN;
    }

    boolean cbChecked = cbp.isChecked();
    String msg = "getHiresEnabledState -- found checkbox currently: " + cbChecked;

    CheckboxState oceanDataCbs = cbChecked ? CheckboxState.CHECKED : CheckboxState.UNCHECKED;
    return oceanDataCbs;
  }

  /**
   * Only requests a rebuild tagged with DOCLICK_REQUSTOR; the rest of the flow runs when the
   * matching rebuilt event reaches onMessageEvent.
   */
  public void startDownload() {
    BaseDownloader.getInstance().rebuildDownloadList(DOCLICK_REQUSTOR); // request
  }

  /**
   * True only for a non-null, non-empty stored username; checkResetCalled combines it with
   * checkSetupCalled.
   */
  public boolean isBundleRequired() {
    String username = ServerCredentials.getUsername();
    return ((null != username) && (username.length() != 0));
  }

  /**
   * Rebuilds the GMDSS category from scratch: removeAll, then the enabler checkbox set from the
   * stored value, then the no-selection note whenever "SelectedGMDSSRegions" is missing or empty.
   */
  private void updateGmdssPrefs(PreferenceScreen prefScreen) {
    PreferenceCategory prefCat = getGmdssCategory(prefScreen);
    if (null == prefCat) {
      CLogger.error(TAG, "updateGMDSSPrefs -- Unable to find childpane!");
      return;
    }

    prefCat.removeAll();

    Resources res = this.getResources();

    /*
     * Add the (checkbox-based) enabler.
     *
     */
    String label = res.getString(R.string.dwnld_gmdss_forecast_enabled__label);
    String key = PrefKeys.dwnldGmdssForecastEnabledKey();

    // The true default takes effect only when reading the stored value throws.
    boolean enabled = true;
    try {
      enabled = SettingsManager.getSettingAsBoolean(key);
    } catch (Exception sex) {
      CLogger.warn(TAG, "updateGMDSSPrefs -- problem reading key: " + key);
    }

    String value = null;
    addCheckBoxPreference(this, prefCat, key, label, enabled, value);

    /*
     * Get/Add/Remove the 'no selection' Preference
     */
    Preference noSelectionPref = getGmdssNoSelectionPref(prefScreen);

    JSONArray regions = DataManager.getDataAsJSONArray("SelectedGMDSSRegions");
    // A missing array counts as zero regions, so the note is shown.
    int numItems = ((regions == null) ? 0 : regions.length());

    if (0 == numItems) {
      // Since removeAll has just emptied the category, this lookup finds nothing there, and the
      // note is added back on every build with zero regions.
      if (null == noSelectionPref) {
        /*
         * NOTE: no-selection pref is a 'common' one.
         */
        String noSelLabel = res.getString(R.string.dwnld_gmdss_forecast_noselectionnote__label);
        key = PrefKeys.dwnldGmdssForecastNoselectionnoteKey();
        addPlainPreference(this, prefCat, key, noSelLabel, null);
      }

    } else {
      if (null != noSelectionPref) {
        prefCat.removePreference(noSelectionPref); // remove it
      }
    }

  } // end -- updateGmdssPrefs()

  /**
   * Enables the offshore child pane, makes it selectable and sets its label only while the enabler
   * is checked; otherwise the title is blanked so the disabled pane shows no label.
   */
  private void updateOffshorePrefs(PreferenceScreen prefScreen) {
    boolean enabled = isOffshoreEnabled(prefScreen);

    PreferenceScreen weatherRoutingPS = getOffshoreChildPane(prefScreen);
    if (null == weatherRoutingPS) {
      CLogger.error(TAG, "updateOffshorePrefs -- Unable to find childpane!");
      return;
    }

    weatherRoutingPS.setEnabled(enabled);
    weatherRoutingPS.setSelectable(enabled);

    if (enabled) {
      Resources res = this.getResources();
      String title = res.getString(R.string.dwnld_offshore_childpane__label);
      weatherRoutingPS.setTitle(title);

    } else {
      weatherRoutingPS.setTitle("");
    }
  }

  /**
   * Unlike the GMDSS and hi-res updates, this does not clear the category, so the lookup matters.
   * The note is added only when absent and no regions are selected, and removed once any region is
   * selected, which keeps it from being duplicated.
   */
  private void updateSatImgryPrefs(PreferenceScreen prefScreen) {
    Resources res = this.getResources();

    PreferenceCategory prefCat = getSatImgryCategory(prefScreen);
    if (null == prefCat) {
      CLogger.error(TAG, "updateSatImgryPrefs -- Unable to find childpane!");
      return;
    }

    /*
     * Add the 'no selections' note
     */
    Preference noSelectionPref = getSatImgryNoSelectionPref(prefScreen);

    JSONArray satImgryRegions = DataManager.getDataAsJSONArray("SelectedSatImageRegions");
    // A missing array counts as zero regions.
    int numItems = ((satImgryRegions == null) ? 0 : satImgryRegions.length());

    if (0 == numItems) {
      if (null == noSelectionPref) {
        /*
         * NOTE: no-selection pref is a 'common' one.
         */
        String label = res.getString(R.string.dwnld_sat_imgry_forecast_noselectionnote__label);
        String value = null;
        String key = PrefKeys.dwnldSatImgryForecastNoselectionnoteKey();
        addPlainPreference(this, prefCat, key, label, value);
      }

    } else {
      if (null != noSelectionPref) {
        prefCat.removePreference(noSelectionPref); // remove it
      }
    }
  }

  /**
   * Null screen or missing key gives null, and updateRoutePlanFcastPrefs then logs and returns.
   */
  private PreferenceScreen getWeatherRoutingChildPane(PreferenceScreen prefScreen) {
    if (null == prefScreen) {
      CLogger.error(TAG, "getPref_WeatherRouting_Childpane -- prefScreen is null!");
      return null;
    }
    String key = PrefKeys.dwnldRouteChildpaneKey();
    PreferenceScreen ps = (PreferenceScreen) prefScreen.findPreference(key);
    if (null == ps) {
      String msg = "Pref screen missing -- key: " + key + " ... EXITING!";

    } else {
      String msg = "Found pref screen -- title: " + ps.getTitle() + " ; key: " + key;

    }
    return ps;
  }

  private String getOceanDataTitle() {
    Resources res = this.getResources();
    // Strips every character that is not an ASCII letter or a space, then trims, so a label like
    // "Ocean Data >" becomes "Ocean Data"; digits and accented letters are removed as well.
    String oceanTitle = res.getString(R.string.dwnld_oceandata_childpane__label).replaceAll("[^a-zA-Z ]+", "").trim();
    return oceanTitle;
  }

  /**
   * Titles the routing child pane after the current mode. With no stored or recognized mode,
   * getRoutingModeTitle gives "", and the title becomes " Settings..." with a leading space.
   */
  private void updateRoutePlanFcastPrefs(PreferenceScreen prefScreen) {
    String title;

    PreferenceScreen weatherRoutingPS = getWeatherRoutingChildPane(prefScreen);
    if (null == weatherRoutingPS) {
      CLogger.error(TAG, "updateRoutePlanFcastPrefs -- Unable to find childpane!");
      return;
    }

    title = String.format("%s Settings...", getRoutingModeTitle(this));
    weatherRoutingPS.setTitle(title);
  }

  /**
   * The routing-mode list, the one list on this screen that no update above builds, shows its
   * chosen mode as its summary.
   */
  private void updateCommonPrefs(PreferenceScreen prefScreen) {
    PWListPreference routingModePref = getRoutingModePref(prefScreen);
    if (null != routingModePref) {
      routingModePref.updateSummary(true, null);
    }
  }

  /**
   * Posts the whole refresh to a main-thread handler instead of running it inline. A null screen
   * or null handler is logged, and nothing is built.
   */
  @Override
  protected void buildDynamicPrefs(final PreferenceScreen prefScreen) {
    final String logPrefix = getLogTag() + ".buildDynamicPrefsForActivity";

    String msg = logPrefix + " ... trying to do stuff";

    if (prefScreen != null) {
      try {
        Handler h = createMainHandler();
        if (h == null) {
          CLogger.warn(TAG, "buildDynamicPrefsForActivity -- handler is null. Can't rebuild GUI.");
          return;
        }

        // The runnable runs later, so the screen is captured as a final parameter, and the state
        // checks inside are made at run time, not at post time.
        h.post(new Runnable() {
          @Override
          public void run() {
            // set new name so we can figure out which thread called us.
            String threadName = "RA-buildDynamicPrefsForActivity";
            // setName renames whichever thread the handler runs on; its name is given back before
            // run returns.
            final String previousName = Thread.currentThread().getName();
            // The thread name is put back on both exit paths, the early return and the normal end,
            // because the handler's thread outlives this runnable.
            Thread.currentThread().setName(threadName);

            // The activity may have started finishing or lost visibility between posting and
            // running; in either case nothing is touched.
            if (isFinishing() || !OffshoreApp.isActivityVisible()) {
              Thread.currentThread().setName(previousName);
              return;
            }

            // All updates share one try, so an exception in any step skips every later step in
            // this pass and is only logged.
            try {
              updateHiResPrefs(prefScreen);

              updateOffshorePrefs(prefScreen);

              updateOceanDataPrefs(prefScreen);

              updateRoutePlanFcastPrefs(prefScreen);

              updateGmdssPrefs(prefScreen);

              updateSatImgryPrefs(prefScreen);

              updateBlogPostPrefs(prefScreen);

              addDownloadButton(prefScreen);

              updateCommonPrefs(prefScreen);

            } catch (Exception ex) {
              CLogger.logAtPriorityWithThrowable(threadName, Log.ERROR, "problem building pref screen", ex);
            }
            Thread.currentThread().setName(previousName);
          }
        });

      } catch (Exception ex) {
        CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "buildDynamicPrefsForActivity -- problem building pref screen", ex);
      }

    } else {
      CLogger.logAtPriority(TAG, Log.ERROR, "buildDynamicPrefsForActivity -- prefScreen is null!");
    }
  }

  /**
   * Clearing the flag stops setupActionBar from rebuilding until a listener is registered again.
   */
  @Override
  public void unregisterPrefChangeListener(SettingsCommon.ListenerSource listenerSource) {
    super.unregisterPrefChangeListener(listenerSource);

    mFragmentActive = false;
  }

  /**
   * Registering a null listener leaves the flag false, which has the same effect on rebuilds as
   * unregistering.
   */
  @Override
  public void registerPrefChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener,
      SettingsCommon.ListenerSource listenerSource) {
    super.registerPrefChangeListener(listener, listenerSource);

    mFragmentActive = (listener != null);
  }

  /**
   * Null arguments are replaced with generic text. The callback does nothing, so the dialog only
   * informs the user and starts nothing.
   */
  private void showNoSelectionDialog(String title, String summary) {
    if (null == title) {
      title = "No Downloads";
    }
    if (null == summary) {
      summary = "Please select something to download.";
    }

    Alerter.show(this, title, summary, true, new AlerterCallback() {
      @Override
      public void onAction() {
      }
    });
  }

  /**
   * Strips the notifier suffix from compound keys, then triggers one screen rebuild if any key
   * ends with "Enabled" or "Size", or starts with "Download_CurrentsEnabled". For example,
   * "Download_TotalEnabledSize^x" becomes "Download_TotalEnabledSize", which ends with "Size", so
   * the screen rebuilds.
   */
  private void handleUpdatedSettings(ArrayList<String> modifiedKeys) {
    int N;
    String lockTaker = "updatedSettings";
    String tag = "updatedSettings";

    final String msg = lockTaker + " -- waiting for lock...";

    synchronized (settingsLock) {
      // Only 1 allowed here at any time.
      final String msg1 = lockTaker + " -- Got Lock. Starting...";

      // A null list is treated as empty and leads to the early return below.
      N = (null == modifiedKeys) ? 0 : modifiedKeys.size();

      int keyPos;
      ArrayList<String> keyList = new ArrayList<String>();
      for (int i = 0; i < N; ++i) {

        String key = modifiedKeys.get(i);

        // compound keys are "<key>^<notifier>"
        keyPos = key.indexOf("^");
        if (-1 != keyPos) {
          String tag1 = key.substring(keyPos + 1);
          String key1 = key.substring(0, keyPos);
          key = key1;

          final String msg2 = tag + " -- compound key; notifier: " + tag1 + " ; key: " + key;
        }

        keyList.add(key);
      }

      N = keyList.size(); // in case this has changed
      if (N == 0) {
        // Returning inside the synchronized block still releases the lock.
        return; // nothing to do!
      }

      boolean refreshActionBar = false;
      for (int i = 0; (i < N); ++i) {
        String key = keyList.get(i);
        // The first matching key ends the scan; one rebuild covers any number of matching keys.
        if (key.endsWith("Enabled") || key.endsWith("Size") || key.startsWith("Download_CurrentsEnabled")) {
          refreshActionBar = true;
          break;
        }
      }

      boolean activityFinishing = isFinishing();
      // No rebuild is requested once the activity is finishing.
      if (refreshActionBar && !activityFinishing) {
        setupActionBar();
      }

      final String msg5 = lockTaker + " -- Done.";
    }

    return;
  }

  /**
   * Only SETTING updates with a non-null key list are passed on; every other source type is
   * ignored. Serialization comes from the lock in handleUpdatedSettings.
   */
  @Override
  public void onUpdate(SourceType type, ArrayList<String> modifiedKeys) {
    String logPrefix = TAG + ".onSettingsUpdated";

    switch (type) {
    case SETTING: {
      String modifiedKeysString = (null == modifiedKeys) ? "-null-" : modifiedKeys.toString();
      String msg = logPrefix + " -- update message type: " + type + " ; modifiedKeys: " + modifiedKeysString;

      if (null == modifiedKeys) {
        msg = logPrefix + " -- Unexpected case -- null modifiedKeys!" + " -- Ignoring...";

        return;

      } else {
        msg = logPrefix + " -- SM Update received: " + modifiedKeysString;

        handleUpdatedSettings(modifiedKeys);
      }
      break;
    }

    default: {
      // Nothing to do for these ....
      break;
    }
    }

    return;
  }

  /**
   * Rejects a null subject or any source type other than SETTING with a SettingsException, so only
   * SETTING passes; the switch after the checks has no effect.
   */
  @Override
  public void checkSubject(Subject subject, SourceType type) {
    if (subject == null) {
      throw new SettingsException(TAG + " -- Cannot set a 'Null' Subject");
    } else if (SourceType.SETTING != type) {
      throw new SettingsException(TAG + " -- Unsupported SourceType: " + type);
    }

    /*
     * Switch on type -- to add supported types.
     *
     */
    switch (type) {
    case SETTING:
    default:
      break;
    }
  }

  @Override
  protected int getLayoutResId() {
    return R.xml.download_headers;
  }

  @Override
  protected String getActionBarTitle() {
    return null; // default (app name)
  }
}
