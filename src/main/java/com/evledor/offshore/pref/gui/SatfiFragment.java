/*
 * Supplies the SatFi preference fragment. findSettingsScreen packs the fragment name, the XML
 * resource name and a no-headers flag into the arguments. getXmlResourceId then turns that name
 * back into an XML resource ID at runtime through getScreenKey.
 */
package com.evledor.offshore.pref.gui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceScreen;

import com.evledor.mobile.android.pref.gui.PWPreferenceFragment;

@TargetApi(11)
public class SatfiFragment extends PWPreferenceFragment
{
    public static final String TAG = SatfiFragment.class.getSimpleName();

    public static SatfiFragment findSettingsScreen()
    {
        SatfiFragment prefFragment = new SatfiFragment();
        // Capacity three matches the three entries put below.
        Bundle args = new Bundle(3);
        args.putString("frag_name", prefFragment.getFragmentName());
        args.putString("resource", "satfi_prefs"); // the name of the XML to load
        args.putBoolean("PreferenceActivity.EXTRA_NO_HEADERS", true); // build the screen dynamically
        prefFragment.setArguments(args);

        return prefFragment;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evledor.mobile.android.pref.gui.PWPreferenceFragment#
     * addPreferenceListeners(android.preference.PreferenceScreen)
     */
    @Override
    protected void addPreferenceListeners(PreferenceScreen prefScreen)
    {
        // Each guard returns early: no parent activity, no screen, or no handler from
        // createMainHandler().
        SatfiSettings activity = (SatfiSettings) getParentActivity();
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

        if (createMainHandler() == null)
        {
            String msg = getFragmentName() + ".addPreferenceListenersForFragment -- handler was null!";
            return;
        }

        String msg = getFragmentName() + " -- " + "Adding listeners for fragment";

    }

    @Override
    public String getFragmentName()
    {
        return TAG;
    }

    @Override
    protected String getScreenKey()
    {
        // Reads the "resource" argument set in findSettingsScreen. getArguments() is null for an
        // instance created without arguments, so this call needs them.
        String key = getArguments().getString("resource");
        String msg = getFragmentName() + ".getPreferenceKey [override] -- " + key;

        return key;
    }

    @Override
    protected int getXmlResourceId()
    {
        int id = 0;
        Activity activity = getActivity();

        try
        {
            // getIdentifier returns 0 when no XML resource has that name. Any exception, such as
            // one from a null activity, is swallowed, so the result is 0 in that case as well.
            id = activity.getResources().getIdentifier(getScreenKey(), "xml", activity.getPackageName());
        }
        catch (Exception e)
        {
        }

        String msg = getFragmentName() + ".getXMLResourceId [override] -- layout resource id: " + id;
        return id;
    }
}
