/*
 * Preference fragment for the map settings screen that attaches a click listener to each of the
 * six vector map checkboxes built by MapSettings. addPreferenceListeners finds each checkbox
 * through MapSettings' static lookups and gives it its own listener class. All the listeners share
 * one handler from createMainHandler, the checkbox key and this fragment's TAG, and each one later
 * stores its checkbox state. findSettingsScreen builds the instance that MapSettings places in its
 * content view.
 */
package com.evledor.offshore.pref.gui;

import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;

import com.evledor.mobile.android.pref.gui.PWPreferenceFragment;
import com.evledor.mobile.android.util.CLogger;

public class MapSettingsFragment extends PWPreferenceFragment
{
  public static final String TAG              = MapSettingsFragment.class.getSimpleName();

  @Override
  public String getFragmentName()
  {
    return TAG;
  }

  @Override
  protected String getScreenKey()
  {
    // Shares MapSettings.KEY_MAPSETTINGS as its screen key.
    return MapSettings.KEY_MAPSETTINGS;
  }

  @Override
  protected void addPreferenceListeners(final PreferenceScreen prefScreen)
  {
    // The cast requires the parent activity to be a MapSettings; any other activity type throws
    // ClassCastException here.
    MapSettings activity = (MapSettings) getParentActivity();
    if (activity == null)
    {
      String msg = getFragmentName() + "addPreferenceListenersForFragment -- activity was null!";
      return;
    }

    // If the activity, the screen or the handler is missing, the method returns before any
    // listener is attached.
    if (prefScreen == null)
    {
      String msg = getFragmentName() + "addPreferenceListenersForFragment -- prefScreen was null!";
      return;
    }

    // One handler serves all six listeners, so every delayed update runs on that handler's thread.
    Handler mainHandler = createMainHandler();
    if (mainHandler == null)
    {
      String msg = getFragmentName() + "addPreferenceListenersForFragment -- handler was null!";
      return;
    }

    // TAG becomes the tag stored with every setting written by the listeners.
    String tag = TAG;
    CheckBoxPreference cbPref;
    String msg;
    String prefX;

    // setup listener for 'marine' checkbox
    cbPref = com.evledor.offshore.pref.gui.MapSettings.getMarinePref(prefScreen);
    if (cbPref != null)
    {
      // The listener takes the key read from the checkbox itself, so the stored setting uses the
      // same key as the preference.
      prefX = cbPref.getKey();
      msg = getFragmentName() + "addPreferenceListenersForFragment -- adding listener for checkbox: " + prefX;

      cbPref.setOnPreferenceClickListener(new MarinePrefClickListener(this, mainHandler,
          "addPreferenceListenersForFragment -- ", prefX, tag));
    }
    else
    {
      // A missing checkbox is logged, and the remaining checkboxes are still wired.
      CLogger.error(TAG, getFragmentName() + " Failed to find 'marine' checkbox!");
    }

    // setup listener for 'country boundaries' checkbox
    cbPref = com.evledor.offshore.pref.gui.MapSettings.getCountryPref(prefScreen);
    if (cbPref != null)
    {
      prefX = cbPref.getKey();
      msg = getFragmentName() + "addPreferenceListenersForFragment -- adding listener for checkbox: " + prefX;

      cbPref.setOnPreferenceClickListener(new CountryPrefClickListener(this, mainHandler,
          "addPreferenceListenersForFragment -- ", prefX, tag));
    }
    else
    {
      CLogger.error(TAG, getFragmentName() + " Failed to find 'country' checkbox!");
    }

    // setup listener for 'places' checkbox
    cbPref = com.evledor.offshore.pref.gui.MapSettings.getPlacesPref(prefScreen);
    if (cbPref != null)
    {
      prefX = cbPref.getKey();
      msg = getFragmentName() + "addPreferenceListenersForFragment -- adding listener for checkbox: " + prefX;

      cbPref.setOnPreferenceClickListener(new PlacesPrefClickListener(this, mainHandler,
          "addPreferenceListenersForFragment -- ", prefX, tag));
    }
    else
    {
      CLogger.error(TAG, getFragmentName() + " Failed to find 'places' checkbox!");
    }

    // setup listener for 'terrain shading' checkbox
    cbPref = com.evledor.offshore.pref.gui.MapSettings.getTerrainPref(prefScreen);
    if (cbPref != null)
    {
      prefX = cbPref.getKey();
      msg = getFragmentName() + "addPreferenceListenersForFragment -- adding listener for checkbox: " + prefX;

      cbPref.setOnPreferenceClickListener(new TerrainPrefClickListener(this, mainHandler,
          "addPreferenceListenersForFragment -- ", prefX, tag));
    }
    else
    {
      CLogger.error(TAG, getFragmentName() + " Failed to find 'terrain' checkbox!");
    }

    // setup listener for 'buildings' checkbox
    cbPref = com.evledor.offshore.pref.gui.MapSettings.getBuildingsPref(prefScreen);
    if (cbPref != null)
    {
      prefX = cbPref.getKey();
      msg = getFragmentName() + "addPreferenceListenersForFragment -- adding listener for checkbox: " + prefX;

      cbPref.setOnPreferenceClickListener(new BuildingsPrefClickListener(this, mainHandler,
          "addPreferenceListenersForFragment -- ", prefX, tag));
    }
    else
    {
      CLogger.error(TAG, getFragmentName() + " Failed to find 'buildings' checkbox!");
    }

    // setup listener for 'roads' checkbox
    cbPref = com.evledor.offshore.pref.gui.MapSettings.getRoadsPref(prefScreen);
    if (cbPref != null)
    {
      prefX = cbPref.getKey();
      msg = getFragmentName() + "addPreferenceListenersForFragment -- adding listener for checkbox: " + prefX;

      cbPref.setOnPreferenceClickListener(new RoadsPrefClickListener(this, mainHandler,
          "addPreferenceListenersForFragment -- ", prefX, tag));
    }
    else
    {
      CLogger.error(TAG, getFragmentName() + " Failed to find 'roads' checkbox!");
    }
  }

  /**
   * Always creates a new instance and stores its name under "frag_name". No existing fragment is
   * looked up here.
   */
  public static MapSettingsFragment findSettingsScreen()
  {
    MapSettingsFragment fragment = new MapSettingsFragment();

    // The bundle capacity of 1 matches the single argument stored.
    Bundle args = new Bundle(1);
    String prefName = fragment.getFragmentName();
    args.putString("frag_name", prefName);

    fragment.setArguments(args);
    return fragment;
  }

}
