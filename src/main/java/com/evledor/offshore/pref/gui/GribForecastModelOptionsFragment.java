package com.evledor.offshore.pref.gui;

/**
 * Preference Fragment for display of the <code>PreferenceScreen</code> and its selectable
 * static set of items. Used by <code>GribForecastModelOptionsSettings</code>
 * to present the list of available forecast models for GRIB.
 */
public class GribForecastModelOptionsFragment extends PWPreferenceFragmentBase
{
    public static final String TAG = "GribForecastModelOptionsFragment";
    @Override public String getClassname() { return TAG; }

    /**
     * The model list is static, so a rebuild needs no extra handling here.
     */
    @Override
    protected void onPreferencesRebuilt() { }

    @Override
    protected String getPreferenceXmlName()
    {
        // Name of the preference XML this fragment presents.
        return "gribforecastmodel_prefs";
    }

}//class_GribForecastModelOptionsFragment
