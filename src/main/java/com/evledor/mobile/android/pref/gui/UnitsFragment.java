/*
 * Names the units screen for the shared preference-fragment base, which uses the key to load and
 * find its preferences, and attaches no per-screen listeners.
 */
package com.evledor.mobile.android.pref.gui;

import android.annotation.TargetApi;
import android.preference.PreferenceScreen;

/**
 * A preference fragment showing preferences for Unit settings.
 *
 */
@TargetApi(11)
public class UnitsFragment extends PWPreferenceFragment
{
    public static final String TAG = "UnitsFrag"; // max 23 chars


    @Override
    protected String getScreenKey()
    {
        return "units_prefs";
    }


    @Override
    public String getFragmentName()
    {
        return UnitsFragment.class.getSimpleName();
    }


    /**
     * Left empty so the base version, which throws, is not reached when rebuildPrefs runs.
     */
    @Override
    protected void addPreferenceListeners(final PreferenceScreen screen)
    {
    }
}
