/*
 * Builds the Map Settings screen as a dynamic preference screen. buildDynamicPrefs clears the
 * screen, recreates the vector maps category and fills it with six checkboxes: marine, country
 * boundaries, places, terrain shading, buildings and roads, each added with false as its default
 * state. createPWPrefFragment puts a MapSettingsFragment into the activity's content view, reusing
 * one already registered under MapSettingsFragment.TAG. The static checkbox lookups let that
 * fragment find each checkbox by key and attach a click listener. setupPrefs selects dynamic mode,
 * notify-on-change and embedded display.
 */
package com.evledor.offshore.pref.gui;

import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.evledor.mobile.android.pref.gui.PWPreferenceFragment;
import com.evledor.mobile.android.pref.gui.SettingsCommon;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.widget.PWCheckBoxPreference;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;

/**
 * This class implements the settings screen for 'Map Settings'.
 */

public class MapSettings extends SettingsCommon
{
  public static final String   TAG                   = MapSettings.class.getSimpleName();

  /**
   * Screen key that MapSettingsFragment.getScreenKey returns.
   */
  public static final String   KEY_MAPSETTINGS       = "general_prefs";

  /**
   * Returns a new MapSettingsFragment carrying its name in its arguments. createPWPrefFragment
   * calls this only when no fragment with the expected tag is attached.
   */
  protected PWPreferenceFragment getMappingName()
  {
    return MapSettingsFragment.findSettingsScreen();
  }

  @Override
  protected int getLayoutResId()
  {
    int resId = R.xml.mapsettings_headers;

    return resId;
  }

  @Override
  protected void buildDynamicPrefs(final PreferenceScreen prefScreen)
  {
    String msg = getLogTag() + ".buildDynamicPrefsForActivity ... Nothing to do!";

    // A null screen is ignored, so nothing is set or built.
    if (prefScreen != null)
    {
      // The screen is set on the activity first and then filled in place by buildMapSettingsPrefs.
      setPreferenceScreen(prefScreen);

      buildMapSettingsPrefs(prefScreen);
    }
  }

  /**
   * Build the prefScreen for Map Settings category/settings
   * 
   * @param prefScreen
   */
  private void buildMapSettingsPrefs(PreferenceScreen prefScreen)
  {
    String msg = "buildMapSettingsPrefs -- " + "starting...";
    // Clearing the whole screen means repeated builds add no duplicate preferences. It also means
    // the category lookup below finds nothing, so a new category is added.
    prefScreen.removeAll();

    final Resources resources = getResources();

    // The category is created with the vector maps key, title and summary only when the lookup
    // returns null.
    PreferenceCategory category = findPreferenceCategory(prefScreen);
    if (category == null)
    {
      String title = resources.getString(R.string.vector_maps_category__label);
      String summ = resources.getString(R.string.vector_maps_category__summary);
      category = SettingsCommon.addPreferenceCategory(this, prefScreen, PrefKeys.vectorMapsCategoryKey(), title, summ, null);
    }

    // Emptied so the category holds only the six checkboxes added below, whether it was found or
    // newly created.
    category.removeAll();

    // prefX and title are reassigned for each checkbox in turn.
    String prefX = "";
    String title = "";
    // default checked state handed to each checkbox
    boolean checked = false;

    // Setup 'Marine' checkbox
    prefX = PrefKeys.vectorMarineKey();
    title = resources.getString(R.string.vector_marine__label);
    // checked is reset to false before each checkbox, so every checkbox is added with false as its
    // default.
    checked = false;
    SettingsCommon.addCheckBoxPreference(this, category, prefX, title, checked, null);

    // Setup 'Country Boundaries' checkbox
    prefX = PrefKeys.vectorCountryKey();
    title = resources.getString(R.string.vector_country__label);
    checked = false;
    SettingsCommon.addCheckBoxPreference(this, category, prefX, title, checked, null);

    // Setup 'Places' checkbox
    prefX = PrefKeys.vectorPlacesKey();
    title = resources.getString(R.string.vector_places__label);
    checked = false;
    SettingsCommon.addCheckBoxPreference(this, category, prefX, title, checked, null);

    // Setup 'Terrain Shading' checkbox
    prefX = PrefKeys.vectorTerrainshadingKey();
    title = resources.getString(R.string.vector_terrainshading__label);
    checked = false;
    SettingsCommon.addCheckBoxPreference(this, category, prefX, title, checked, null);

    // Setup 'Buildings' checkbox
    prefX = PrefKeys.vectorBuildingsKey();
    title = resources.getString(R.string.vector_buildings__label);
    checked = false;
    SettingsCommon.addCheckBoxPreference(this, category, prefX, title, checked, null);

    // Setup 'Roads' checkbox
    prefX = PrefKeys.vectorRoadsKey();
    title = resources.getString(R.string.vector_roads__label);
    checked = false;
    SettingsCommon.addCheckBoxPreference(this, category, prefX, title, checked, null);

    msg = "buildMapSettingsPrefs -- " + "complete";
  }

  /**
   * Looks up the marine checkbox by its key. It returns null if the screen has no such preference,
   * and the cast throws ClassCastException if that key holds another preference type.
   */
  public static PWCheckBoxPreference getMarinePref(PreferenceScreen prefScreen)
  {
    String key = PrefKeys.vectorMarineKey();
    PWCheckBoxPreference cbPref = (PWCheckBoxPreference) prefScreen.findPreference(key);
    return cbPref;
  }

  /**
   * Same lookup for the country boundaries key. MapSettingsFragment logs an error when this
   * returns null.
   */
  public static PWCheckBoxPreference getCountryPref(PreferenceScreen prefScreen)
  {
    String key = PrefKeys.vectorCountryKey();
    PWCheckBoxPreference cbPref = (PWCheckBoxPreference) prefScreen.findPreference(key);
    return cbPref;
  }

  /**
   * Same lookup for the places key.
   */
  public static PWCheckBoxPreference getPlacesPref(PreferenceScreen prefScreen)
  {
    String key = PrefKeys.vectorPlacesKey();
    PWCheckBoxPreference cbPref = (PWCheckBoxPreference) prefScreen.findPreference(key);
    return cbPref;
  }

  /**
   * Same lookup for the terrain shading key.
   */
  public static PWCheckBoxPreference getTerrainPref(PreferenceScreen prefScreen)
  {
    String key = PrefKeys.vectorTerrainshadingKey();
    PWCheckBoxPreference cbPref = (PWCheckBoxPreference) prefScreen.findPreference(key);
    return cbPref;
  }

  /**
   * Same lookup for the buildings key.
   */
  public static PWCheckBoxPreference getBuildingsPref(PreferenceScreen prefScreen)
  {
    String key = PrefKeys.vectorBuildingsKey();
    PWCheckBoxPreference cbPref = (PWCheckBoxPreference) prefScreen.findPreference(key);
    return cbPref;
  }

  /**
   * Same lookup for the roads key.
   */
  public static PWCheckBoxPreference getRoadsPref(PreferenceScreen prefScreen)
  {
    String key = PrefKeys.vectorRoadsKey();
    PWCheckBoxPreference cbPref = (PWCheckBoxPreference) prefScreen.findPreference(key);
    return cbPref;
  }

  /**
   * Find the vector maps preference category.
   * 
   * @param prefScreen
   *          is the top-level prefScreen
   * @return the category found, or null.
   */
  private PreferenceCategory findPreferenceCategory(PreferenceScreen prefScreen)
  {
    String keyValue = PrefKeys.vectorMapsCategoryKey();

    // The cast assumes that any preference stored under the category key is a PreferenceCategory.
    PreferenceCategory category = (PreferenceCategory) prefScreen.findPreference(keyValue);
    if (category == null)
    {
      String msg = "Didn't find the expected Category: " + keyValue + " ... exiting!";
    }
    // A null result tells buildMapSettingsPrefs to create the category.
    return category;
  }

  @Override
  protected boolean isKnownFragment(String fragName)
  {
    // Only MapSettingsFragment is accepted, matched by its fully qualified class name.
    return MapSettingsFragment.class.getName().equals(fragName);
  }

  @Override
  protected void createPWPrefFragment()
  {
    // isBundleRequired returns MapSettingsFragment.TAG. The same tag is passed to replace below,
    // so the next findFragmentByTag call locates this fragment.
    String tagName = isBundleRequired();
    String msg = "";
    msg = getLogTag() + " -- getPWPrefFragment: we want a fragment with tag: " + tagName;

    // A fragment already registered under the tag is reused instead of being created again.
    PWPreferenceFragment pwFrag = (PWPreferenceFragment) getFragmentManager().findFragmentByTag(tagName);
    if (pwFrag == null)
    {
      msg = getLogTag() + " -- getPWPrefFragment: creating new fragment";
      pwFrag = getMappingName();
    }
    else if (pwFrag != null)
    {
      msg = getLogTag() + " -- getPWPrefFragment: fragment already existed";
    }

    if (pwFrag != null)
    {
      // to be sure the pw fragment gets added to the content view we'll start with a FragmentTransaction to replace
      // whatever was there. If this is the first time this is happening it will add the fragment.
      FragmentTransaction ft = getFragmentManager().beginTransaction();
      // replace removes whatever is in the content view and registers the fragment under tagName.
      // The first time, it simply adds the fragment.
      ft.replace(android.R.id.content, pwFrag, tagName);
      ft.commit();
    }
    else
    {
      msg = getLogTag() + " -- getPWPrefFragment: unable to create/find fragment with tag: " + tagName;
      // Reached only when no fragment could be found or created.
      CLogger.error(TAG, msg);
    }
  }

  @Override
  public boolean onIsMultiPane()
  {
    // The screen is always shown in a single pane.
    return false;
  }

  public String isBundleRequired()
  {
    return MapSettingsFragment.TAG;
  }

  @Override
  protected String getActionBarTitle()
  {
    String title = null;
    return title;
  }

  @Override
  protected String getMappingKey()
  {
    // The mapping key is the localized map settings title string, not a fixed key.
    String title = getString(R.string.pref_mapsettings_title);
    return title;
  }

  @Override
  protected void setupPrefs()
  {
    // markBundleNotRequired runs before super.setupPrefs, and the mode, change action and embedded
    // flag are set only after the base setup returns.
    markBundleNotRequired();
    super.setupPrefs();

    setPrefMode(SettingsCommon.PrefMode.DYNAMIC);
    setChangeAction(SettingsCommon.ChangeAction.NOTIFY);

    setEmbedded(true);
  }

}
