/*
 * Preference fragment for offshore settings, cast-bound to an OffshoreSettings host.
 * findSettingsScreen creates an instance whose arguments name the XML resource "offshore_prefs";
 * getScreenKey reads that name back, and getXmlResourceId resolves it to a resource id at runtime
 * from the host activity's package. addPreferenceListeners checks its preconditions and returns
 * without attaching listeners.
 */
package com.evledor.offshore.pref.gui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceScreen;

import com.evledor.mobile.android.pref.gui.PWPreferenceFragment;

@TargetApi(11)
public class OffshoreFragment extends PWPreferenceFragment
{
    /**
     * The simple class name, which OffshoreSettings uses as the fragment tag.
     */
    public static final String TAG = OffshoreFragment.class.getSimpleName();

    public static OffshoreFragment findSettingsScreen()
    {
        OffshoreFragment f = new OffshoreFragment();
        // Sized for the three entries put below.
        Bundle args = new Bundle(3);
        // The name comes from getFragmentName, so it equals TAG.
        args.putString("frag_name", f.getFragmentName());
        args.putString("resource", "offshore_prefs");
        args.putBoolean("PreferenceActivity.EXTRA_NO_HEADERS", true);
        f.setArguments(args);
        return(f);
    }

    @Override
    public String getFragmentName()
    {
        return(TAG);
    }

    /**
     * Relies on the arguments set by findSettingsScreen; an instance created without them has no
     * "resource" entry to read.
     */
    @Override
    protected String getScreenKey()
    {
        // xml resource name specified in the arguments
        String prefKey = getArguments().getString("resource");

        String msg = getFragmentName() + ".getPreferenceKey [override] -- " + prefKey;
        
        return(prefKey);
    }

    /**
     * Looks up the screen key as an xml resource in the host's package, for example
     * "offshore_prefs"; getIdentifier gives 0 for an unknown name, and any exception leaves 0 as
     * well.
     */
    @Override
    protected int getXmlResourceId()
    {
        Activity parent = getActivity();
        int result = 0;
        try
        {
            result = parent.getResources().getIdentifier(getScreenKey(), "xml", parent.getPackageName());
        }
        catch (Exception e)
        {
        }

        String msg = getFragmentName() + ".getXMLResourceId [override] -- layout resource id: " + result;

        return(result);
    }
    
    /**
     * Checks the parent activity, screen and handler; no listeners are added here.
     */
    @Override
    protected void addPreferenceListeners(PreferenceScreen modScreen)
    {
        String msg;

        // The cast requires the parent to be an OffshoreSettings; any other activity type throws
        // ClassCastException.
        OffshoreSettings parent = (OffshoreSettings) getParentActivity();
        if (parent == null)
        {
            msg = getFragmentName() + ".addPreferenceListenersForFragment -- activity was null!";
            return;
        }

        if (modScreen == null)
        {
            msg = getFragmentName() + ".addPreferenceListenersForFragment -- prefScreen was null!";
            return;
        }
        
        // createMainHandler is called here for its result; a null handler ends the method early.
        if (createMainHandler() == null)
        {
            msg = getFragmentName() + ".addPreferenceListenersForFragment -- handler was null!";
            return;
        }

        msg = getFragmentName() + " -- Adding listeners for fragment";

        return;
    }
}

// EOF
