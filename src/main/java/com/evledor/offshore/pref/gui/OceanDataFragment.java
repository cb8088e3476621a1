/*
 * Preference fragment for the ocean data screen whose preference XML is chosen at runtime.
 * findSettingsScreen stores the resource name in the arguments, getScreenKey reads it back, and
 * getXmlResourceId resolves that name to an xml resource id. addPreferenceListeners only checks
 * its preconditions and attaches no listeners.
 */
package com.evledor.offshore.pref.gui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceScreen;

import com.evledor.mobile.android.pref.gui.PWPreferenceFragment;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class OceanDataFragment extends PWPreferenceFragment
{
  public static final String TAG = OceanDataFragment.class.getSimpleName();

  public static OceanDataFragment findSettingsScreen()
  {
    OceanDataFragment fragment = new OceanDataFragment();

    // The arguments carry the fragment name, the resource name "oceandata_prefs" and a no-headers
    // flag. getScreenKey depends on "resource" being present.
    Bundle args = new Bundle(3);
    String prefName = fragment.getFragmentName();
    args.putString("frag_name", prefName);
    args.putString("resource", "oceandata_prefs");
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
    // getArguments returns null if the fragment was created without arguments, and then getString
    // throws NullPointerException.
    Bundle args = getArguments();
    String screenKey = args.getString("resource");

    String msg = getFragmentName() + ".getPreferenceKey [override] -- " + screenKey;

    return screenKey;
  }

  @Override
  protected int getXmlResourceId()
  {
    int resId = 0;

    // A null activity throws inside the try, so the id stays 0.
    Activity activity = getActivity();
    try
    {
      Resources rsrcs = activity.getResources();
      // getIdentifier returns 0 when the app package has no xml resource with that name.
      resId = rsrcs.getIdentifier(getScreenKey(), "xml", activity.getPackageName());
    }
    catch (Exception e)
    {
      // resource id stays 0
    }

    String msg = getFragmentName() + ".getXMLResourceId [override] -- " + "layout resource id: " + resId;

    return resId;
  }

  @Override
  protected void addPreferenceListeners(final PreferenceScreen prefScreen)
  {
    // The cast requires an OceanDataSettings parent activity; a null parent returns early below.
    OceanDataSettings activity = (OceanDataSettings) getParentActivity();
    if (activity == null)
    {
      String msg = getFragmentName() + ".addPreferenceListenersForFragment -- activity was null!";
      return;
    }

    if (prefScreen == null)
    {
      String msg = getFragmentName() + ".addPreferenceListenersForFragment -- prefScreen was null!";
      return;
    }

    Handler mainHandler = createMainHandler();
    if (mainHandler == null)
    {
      String msg = getFragmentName() + ".addPreferenceListenersForFragment -- handler was null!";
      return;
    }

    String msg = getFragmentName() + " -- Adding listeners for fragment";
  }
}
