package com.evledor.offshore.pref.gui;

import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.evledor.mobile.android.pref.gui.PWPreferenceFragment;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.util.CLogger;

/**
 * Fragment of the download settings screen (DownloadSettings). Its download button starts a
 * download through the screen.
 */
public class DownloadFragment extends PWPreferenceFragment
{
  public static final String TAG = DownloadFragment.class.getSimpleName();

  /**
   * "resource" names the preference xml that getScreenKey and getXmlResourceId read back.
   */
  public static DownloadFragment findSettingsScreen()
  {
    DownloadFragment fragment = new DownloadFragment();

    Bundle args = new Bundle(3);
    args.putString("frag_name", fragment.getFragmentName());
    args.putString("resource", DownloadSettings.KEY_DOWNLOAD);
    args.putBoolean("PreferenceActivity.EXTRA_NO_HEADERS", true);

    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public String getFragmentName()
  {
    return TAG;
  }

  @Override
  protected String getScreenKey()
  {
    return getArguments().getString("resource");
  }

  @Override
  protected void addPreferenceListeners(final PreferenceScreen prefScreen)
  {
    addDownloadButtonListener(prefScreen, createMainHandler());
  }

  /**
   * A click on the download button starts a download of the selected data, on the handler.
   */
  public void addDownloadButtonListener(final PreferenceScreen prefScreen, final Handler handler)
  {
    if (prefScreen == null || handler == null) return;

    Preference button = prefScreen.findPreference(PrefKeys.dwnldCommandDownloadKey());
    if (button == null) return;

    button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            try {
              ((DownloadSettings) getParentActivity()).startDownload();
            }
            catch (Exception e) {
              CLogger.errorWithThrowable(TAG, "Problem with download action", e);
            }
          }
        });
        return true;
      }
    });
  }
}
