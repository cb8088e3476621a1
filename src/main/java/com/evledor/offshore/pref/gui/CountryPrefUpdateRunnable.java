/*
 * Runs on the handler after a country boundaries checkbox click. It saves the checkbox's checked
 * state with SettingsManager.addSettingNative under the listener's preference key and tag.
 */
package com.evledor.offshore.pref.gui;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;

class CountryPrefUpdateRunnable implements Runnable
{
  final Preference                      preference;
  final CountryPrefClickListener clickListener;

  CountryPrefUpdateRunnable(final CountryPrefClickListener cl, final Preference pref)
  {
    clickListener = cl;
    preference = pref;
  }

  @Override
  public void run()
  {
    boolean checked;
    // A preference of any other type is reported with the listener's log prefix and stored as
    // false, so a value is always written for the key.
    if (preference instanceof CheckBoxPreference)
    {
      CheckBoxPreference checkBoxPref = (CheckBoxPreference) preference;
      checked = checkBoxPref.isChecked();
    }
    else
    {
      String msg = clickListener.logPrefix + "'preference' is wrong type. Expecting a checkbox!";
      CLogger.error(MapSettingsFragment.TAG, msg);
      checked = false;
    }

    OffshoreSettingsManager.getInstance();

    // store the checkbox state under its preference key
    SettingsManager.addSettingNative(clickListener.prefKey, Boolean.valueOf(checked), clickListener.tag);
  }
}
