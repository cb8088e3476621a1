/*
 * A preference fragment for route-plan forecast settings that loads its preferences from the XML
 * resource named in its arguments and reacts to changes on four of them. findSettingsScreen
 * creates the instance with the argument bundle that getScreenKey and getXmlResourceId later read,
 * so instances must come from that factory. addPreferenceListeners finds the preferences through
 * RoutePlanFcastSettings and attaches listeners: the optimise-for list and two checkboxes accept
 * the change and schedule rebuildPrefs 100 ms later on a shared main-thread handler. The
 * polar-speed field instead parses its text, clamps it to 20..200, stores the setting itself and
 * rebuilds at once.
 */
package com.evledor.offshore.pref.gui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.pref.gui.PWPreferenceFragment;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.sm.SettingsPrefs;
import com.evledor.mobile.android.util.CLogger;

/**
 * The annotation only tells lint that Honeycomb-level APIs are used here; it adds no runtime
 * version check.
 */
@TargetApi( Build.VERSION_CODES.HONEYCOMB)
public class RoutePlanFcastFragment extends PWPreferenceFragment
{
    public static final String TAG  = RoutePlanFcastFragment.class.getSimpleName(); // i'm used for tagging my log entries


    /**
     * Each call makes a new fragment whose arguments carry its name, the XML resource name read
     * back by getScreenKey, and the no-headers flag; a fragment built any other way has no
     * "resource" argument.
     */
    public static RoutePlanFcastFragment findSettingsScreen()
    {
        RoutePlanFcastFragment fragment = new RoutePlanFcastFragment(); // prep the fragment to take the args

        Bundle args         = new Bundle( 3 );
        args.putString("frag_name",  fragment.getFragmentName() );
        args.putString("resource",   "routeplanfcast_prefs" ); // the XML filename without the suffix
        args.putBoolean("PreferenceActivity.EXTRA_NO_HEADERS", true );

        fragment.setArguments( args );
        return fragment;
    }

    //#############################################################################################
//    HONEYCOMB
    //#############################################################################################

    @Override
    public String getFragmentName(){
        return TAG;
    }

    @Override
    protected String getScreenKey()
    {
        // getArguments() is null for a fragment created without findSettingsScreen, and this call
        // would then throw NullPointerException.
        String key = getArguments() .getString( "resource" );
        String msg = getFragmentName() + ".getPreferenceKey [override] -- "+ key + "";
        return key;
    }

    @Override
    protected int getXmlResourceId()
    {
        Activity activity = getActivity();

        int resourceId = 0;

        // see if we can find a resource
        try
        {
            // getIdentifier returns 0 when no xml resource has the name, so "routeplanfcast_prefs"
            // resolves only if that XML file is in the app package; a null activity throws, is
            // caught, and also leaves 0.
            resourceId = activity  .getResources() .getIdentifier(getScreenKey(), "xml", activity.getPackageName() );
        }
        catch( Exception ex )
        {
            // resourceId is 0
        }

        String msg = getFragmentName() + ".getXMLResourceId [override] -- layout resource id: "+ resourceId;

        return resourceId;
    }

    @Override
    protected void addPreferenceListeners(
            PreferenceScreen prefScreen )
    {
        // we need to capture the parent Activity
        RoutePlanFcastSettings activity = (RoutePlanFcastSettings )getParentActivity();

        // Each of the three guards returns before any listener is attached, so a missing activity,
        // screen or handler leaves all four preferences without listeners.
        if( activity == null )
        {
            String msg = getFragmentName() +".addPreferenceListenersForFragment -- activity was null!";
            return;
        }

        if( prefScreen == null )
        {
            String msg = getFragmentName() +".addPreferenceListenersForFragment -- prefScreen was null!";
            return;
        }

        // One handler is shared by the three delayed rebuilds below.
        final Handler handler = createMainHandler();
        if( handler == null )
        {
            String msg = getFragmentName() + ".addPreferenceListenersForFragment -- handler was null!";
            return;
        }

        String msg = getFragmentName() +".addPreferenceListenersForFragment -- Adding listeners for fragment";

        // find the routeOptimizeFor pref .... refresh the screen on change
        ListPreference lPref;
        lPref = RoutePlanFcastSettings .findOptimiseForPreference( prefScreen );
        if (lPref != null) ///////////////////////////////////////////////////////////////////////
        {
            final String key = lPref.getKey();
            String addMsg = getFragmentName() +".addPreferenceListenersForFragment -- adding listener for: "+ key;

            // Returning true lets the framework store newValue once this listener returns; posting
            // rebuildPrefs 100 ms later makes the rebuild run after that store rather than before
            // it.
            lPref .setOnPreferenceChangeListener( new Preference .OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue )
                {
                    String changeMsg = getFragmentName() +".onPreferenceChange[routeOptimizeFor] changed to: "+ newValue;

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rebuildPrefs();
                        }
                    }, 100 /* ms */);

                    return true;
                } // !~~ end of onPreferenceChange (routeOptimizeFor) ~~!
            } );
        }
        else
        {
            CLogger.error( TAG, "" + getFragmentName() +" Failed to find map format selector!");
        }


        CheckBoxPreference cbPref;
        // The motoring checkbox and the start-now checkbox below follow the same
        // accept-then-delayed-rebuild pattern.
        cbPref = RoutePlanFcastSettings .findMotoringCheckBox( prefScreen );
        if (cbPref != null) ///////////////////////////////////////////////////////////////////////
        {
            final String key = cbPref.getKey();
            String addMsg = getFragmentName() +".addPreferenceListenersForFragment -- adding listener for: "+ key;

            cbPref .setOnPreferenceChangeListener( new Preference .OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue )
                {
                    String changeMsg = getFragmentName() +".onPreferenceChange[routeEnableMotoring] changed to: "+ newValue;

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rebuildPrefs();
                        }
                    }, 100 /* ms */);

                    return true;
                } // !~~ end of onPreferenceChange (EnableMotoring) ~~!
            } );
        }
        else
        {
            CLogger.error( TAG, "" + getFragmentName() +" Failed to find enable motoring selector!");
        }


        // cbPref is reused for the second checkbox; each listener captures its own key.
        cbPref = RoutePlanFcastSettings .findStartNowCheckBox( prefScreen );
        if (cbPref != null) ///////////////////////////////////////////////////////////////////////
        {
            final String key = cbPref.getKey();
            String addMsg = getFragmentName() +".addPreferenceListenersForFragment -- adding listener for: "+ key;

            cbPref .setOnPreferenceChangeListener( new Preference .OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue )
                {
                    String changeMsg = getFragmentName() +".onPreferenceChange[startTimeNow] changed to: "+ newValue;

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rebuildPrefs();
                        }
                    }, 100 /* ms */);

                    return true;
                } // !~~ end of onPreferenceChange (startTimeNow) ~~!
            } );
        }
        else
        {
            CLogger.error( TAG, "" + getFragmentName() +" Failed to find starttime now selector!");
        }

        EditTextPreference etPref;
        etPref = RoutePlanFcastSettings .findPolarSpeedPreference( prefScreen );
        if (etPref != null) ///////////////////////////////////////////////////////////////////////
        {
            final String key = etPref.getKey();
            String addMsg = getFragmentName() +".addPreferenceListenersForFragment -- adding listener for: "+ key;

            etPref .setOnPreferenceChangeListener( new Preference .OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue )
                {
                    // mth names this handler and is passed as the last argument of
                    // addSettingNative.
                    String mth  = "onPreferenceChange("+key+")";

                    String changeMsg = getFragmentName() + ".onPreferenceChange[polarSpeedAdjustment] changed to: "+ newValue;

                    // Any non-String value becomes null and keeps the default of 100.
                    String value = (newValue instanceof String )?(String)newValue  : null;

                    long adj = 100L;

                    if( !TextUtils.isEmpty(value))
                    {
                        try
                        {
                            // Parsing as double and then truncating accepts decimals: "87.9" gives
                            // 87, "-5" gives -5 and "1e3" gives 1000; an unparseable string is
                            // logged and keeps 100.
                            adj = Double.valueOf(Double.parseDouble(value)).longValue();
                        }
                        catch (NumberFormatException ex)
                        {
                            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, ".addPreferenceListenersForFragment -- problem converting pref value to 'long', using default", ex );
                        }
                    }

                    // Clamps into 20..200, so -5 becomes 20 and 1000 becomes 200.
                    if( adj < 20L )
                        adj = 20L;
                    else if( adj > 200L )
                        adj = 200L;

                    // The clamped value is stored as a Long through SettingsManager first, and
                    // then updateGUIPrefFromSettingChange receives the same key and value.
                    SettingsManager.addSettingNative( key, Long.valueOf( adj ), mth );
                    SettingsPrefs.updateGUIPrefFromSettingChange( key, Long.valueOf( adj ) );

                    // Rebuilt immediately, unlike the other three listeners, because the stored
                    // value is already in place and nothing further is written after this listener
                    // returns.
                    rebuildPrefs();

                    // The clamped value is already stored, so the raw text must not be persisted.
                    return false;
                } // !~~ end of onPreferenceChange ~~!
            } );
        }
        else
        {
            CLogger.error( TAG, "" + getFragmentName() +" Failed to find polarSpeedAdjustment selector!");
        }


    } // !~~ end of addPreferenceListenersForFragment ~~!

} // !~~ end of RoutePlanFcastFragment ~~!
