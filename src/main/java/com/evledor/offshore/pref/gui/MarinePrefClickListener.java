package com.evledor.offshore.pref.gui;

import android.os.Handler;
import android.preference.Preference;

class MarinePrefClickListener implements Preference.OnPreferenceClickListener
{

  final Handler               handler;
  final String             logPrefix;
  final String         prefKey;
  final String                     tag;

  MarinePrefClickListener(final MapSettingsFragment fragment,
                          final Handler handler,
                          final String logPrefix,
                          final String prefKey,
                          final String tag)
  {
    super();
    this.handler = handler;
    this.logPrefix = logPrefix;
    this.prefKey = prefKey;
    this.tag = tag;
  }

  /**
   * Every click queues its own runnable 100 ms later. Each runnable reads the checkbox when it
   * runs, so rapid clicks all store the latest state.
   */
  @Override
  public boolean onPreferenceClick(final Preference preference)
  {
    // read the checkbox state after a short delay
    handler.postDelayed(new MarinePrefUpdateRunnable(this, preference), 100);

    // Returning true tells the preference framework the click was handled.
    return true;
  }
}
