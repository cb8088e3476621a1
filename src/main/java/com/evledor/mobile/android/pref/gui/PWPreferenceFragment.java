package com.evledor.mobile.android.pref.gui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.NotOverriddenException;

import java.security.InvalidParameterException;

/**
 * Base for settings fragments hosted by a SettingsCommon activity. The fragment registers itself
 * with that activity and forwards every shared preference change to it. getParentActivity casts
 * the host, so any other host type throws ClassCastException.
 */
@TargetApi(11)
public abstract class PWPreferenceFragment extends PreferenceFragment implements
        OnSharedPreferenceChangeListener
{
    public static final String TAG = "PWPrefFrag"; // max 23 chars

    protected static final String FRAG_NAME = "frag_name";
    protected static final String RESOURCE  = "resource";

    /**
     * Returns the key of this fragment's preference screen.
     */
    abstract protected String getScreenKey();

    
    /**
     * Returns this fragment's PreferenceScreen, looked up by its key.
     */
    private PreferenceScreen findSettingsScreen()
    {
        // Returns null when there is no root screen yet, or when the subclass gives no key. An
        // unknown key also yields null through findPreference.
        PreferenceScreen rootPS = getPreferenceScreen();
        String key = getScreenKey();

        if (rootPS == null)
        {
            CLogger.error(TAG, "null pref screen! Yikes");
            return null;
        }

        if (key == null)
        {
            CLogger.error(TAG, "null pref key! Yikes");
            return null;
        }

        // Try to find it
        PreferenceScreen prefScreen = (PreferenceScreen) rootPS.findPreference(key);
        return prefScreen;
    }


    /**
     * Returns whether or not we have dynamic preferences, as defined by the
     * current mode of the parent Activity.
     */
    private boolean hasDynamicSettings()
    {
        SettingsCommon parentActivity = getParentActivity();
        // A detached fragment counts as not dynamic, so rebuildPrefs then does nothing.
        boolean hasDynamicPrefs = (parentActivity == null) ? false : parentActivity.isDynamic();

        return hasDynamicPrefs;
    }


    /**
     * Name and mode must be set on the PreferenceManager before addPreferencesFromResource.
     * Otherwise the inflated preferences read and write the default shared preferences file
     * instead of the GUI file. Failures are logged and rethrown.
     */
    private void setupPreferences()
    {
        PreferenceManager pm = null;
        String prefFileName = null;
        int prefMode = 0;
        int xmlResId = 0;

        String msg = null;

        // Set up the preference manager
        try
        {
            pm = getPreferenceManager();
            if (pm == null)
                throw new InvalidParameterException("setupPreferences -- preference manager is null!");

            prefFileName = getPrefFileName();
            if (prefFileName == null)
                throw new InvalidParameterException("setupPreferences -- preference filename cannot be null!");

            prefMode = getPrefFileMode();

            pm.setSharedPreferencesName(prefFileName);
            pm.setSharedPreferencesMode(prefMode);

            msg = "setupPreferences -- PrefManager setup with name/mode";
            CLogger.debug(TAG, msg);
        }
        catch (Exception ex)
        {
            msg = "setupPreferences -- problem setting up PrefMgr";
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, msg, ex);
            // Rethrown so that onCreate's catch reports it and skips the screen lookup and
            // setRetainInstance.
            throw(ex);
        }

        // Load the preferences from an XML resource
        try
        {
            xmlResId = getXmlResourceId();
            // getIdentifier returns 0 when no XML resource matches the screen key. The fragment
            // then stays empty, with only a warning logged.
            if (xmlResId > 0)
                addPreferencesFromResource(xmlResId);
            else
            {
                msg = "WARNING: bad 'resourceId' for XML resource!";
                CLogger.logAtPriority(TAG, Log.WARN, msg);
            }
        }
        catch (Exception ex)
        {
            msg = "setupPreferences -- problem loading pref file";
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, msg, ex);
            throw(ex);
        }
    }


    protected SettingsCommon getParentActivity()
    {
        // Null before attach and after detach; ClassCastException if the host is not a
        // SettingsCommon.
        SettingsCommon parentActivity = (SettingsCommon) getActivity();
        return parentActivity;
    }


    protected String getPrefFileName()
    {
        SettingsCommon parentActivity = getParentActivity();
        // Null when detached, which makes setupPreferences throw InvalidParameterException.
        String prefFileName = (parentActivity != null) ? SettingsCommon.getGuiPrefFileName() : null;
        return prefFileName;
    }


    protected int getPrefFileMode()
    {
        SettingsCommon parentActivity = getParentActivity();
        // Falls back to MODE_PRIVATE when detached.
        int prefFileMode = (parentActivity != null) ? SettingsCommon.getPrefFileMode() : Context.MODE_PRIVATE;
        return prefFileMode;
    }


    /**
     * The handler posts onto the main thread whichever thread calls this.
     */
    protected Handler createMainHandler()
    {
        Looper mainLooper = Looper.getMainLooper();
        Handler handler = new Handler(mainLooper);
        return handler;
    }


    /**
     * Not implemented in base class. It must be overriden in all subclasses.
     */
    public abstract String getFragmentName();


    /**
     * Not implemented in base class. It must be overriden in all subclasses
     * that expect to be able to be in DYNAMIC mode.
     *
     * @param screen
     *            the screen (as created from XML) to which preference change
     *            listeners should be attached.
     */
    protected void addPreferenceListeners(PreferenceScreen screen)
    {
        // Throws by default, so rebuildPrefs in dynamic mode fails for any subclass that does not
        // override this.
        throw(new NotOverriddenException(getFragmentName()
                + ".addPreferenceListenersForFragment -- must be overriden in fragment subclass!"));
    }


    /**
     * Returns the id of the XML resource named by the screen key, or 0 if it
     * cannot be found.
     */
    protected int getXmlResourceId()
    {
        int resourceId = 0;

        // A null activity raises NullPointerException inside the try; it is logged and 0 is
        // returned.
        PreferenceActivity parentActivity = getParentActivity();
        try
        {
            Resources resources = parentActivity.getResources();
            String key = getScreenKey();
            String extension = "xml";
            String packageName = parentActivity.getPackageName();

            // The screen key doubles as the resource name: "units_prefs" resolves to the xml
            // resource units_prefs in the app package.
            resourceId = resources.getIdentifier(key, extension, packageName);
        }
        catch (Exception ex)
        {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getXMLResourceId -- problem getting resource id", ex);
        }

        String fragName = getFragmentName();

        final String msg = fragName + ".getXMLResourceId -- layout resource id: " + resourceId;

        return resourceId;
    }


    /**
     * Rebuilds the content of the dynamic-mode prefs, if this is a fragment
     * that supports such mode.
     */
    public void rebuildPrefs()
    {
        String msg = null;

        // Dynamic preferences are built before listeners are attached, so the listeners see the
        // built preferences.
        if (hasDynamicSettings())
        {
            msg = getFragmentName() + ".rebuildPrefsForFragment -- we have dynamic settings to rebuild";

            PreferenceScreen prefScreen = findSettingsScreen();
            if (prefScreen != null)
            {
                buildDynamicPrefs(prefScreen);
                addPreferenceListeners(prefScreen);
            }
            else
                CLogger.logAtPriority(TAG, Log.VERBOSE, "rebuildPrefsForFragment -- prefScreen is null!?");
        }
    }


    private void buildDynamicPrefs(PreferenceScreen prefScreen)
    {
        try
        {
            if (prefScreen == null)
                CLogger.logAtPriority(TAG, Log.WARN, "buildDynamicPrefsForFragment -- prefScreen is null!?");

            SettingsCommon parentActivity = getParentActivity();
            if (parentActivity == null)
                CLogger.logAtPriority(TAG, Log.WARN, "buildDynamicPrefsForFragment -- parentActivity is null!?");
            else
                parentActivity.buildDynamicPrefs(prefScreen);

        }
        catch (Exception ex)
        {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in buildDynamicPrefsForFragment", ex);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Register this fragment with the parent activity
        SettingsCommon parentActivity = getParentActivity();
        // No null check here; the host must be a SettingsCommon by the time the activity is
        // created.
        parentActivity.setPWPrefFragment(this);
    }


    @Override
    public void onCreate(Bundle bundle)
    {
        String msg = null;

        try
        {
            // super.onCreate is inside the try, so any failure in this method is reported, not
            // propagated.
            super.onCreate(bundle);

            // Get the title passed in the fragment arguments
            String title = "-null-";
            Bundle args = getArguments();
            if (args != null)
            {
                CharSequence cs = args.getCharSequence(FRAG_NAME);
                if (cs != null)
                    title = cs.toString();
            }

            msg = getFragmentName() + ".onCreate -- title: " + title;

            // Get to know who our owner is
            SettingsCommon parentActivity = getParentActivity();
            if (parentActivity == null)
            {
                CLogger.error(TAG, "Failed to get reference to owning activity. Yikes!!!");
                // Returns before setupPreferences, so the fragment shows no preferences.
                return;
            }

            setupPreferences();

            // If 'prefScreen' is null, it means we are probably in an invalid
            // state
            PreferenceScreen prefScreen = findSettingsScreen();
            if (prefScreen == null)
            {
                CLogger.error(TAG, "prefScreen is null!");
                // The fragment is then not retained across configuration changes.
                return;
            }

            // Keep the fragment across configuration changes (like
            // orientation change)
            setRetainInstance(true);
        }
        catch (Exception ex)
        {
            CLogger.errorWithThrowable(TAG, "Problem in PWPreferenceFragment.onCreate", ex);
        }
    }


    @Override
    public void onPause()
    {
        String msg = "onPause(" + getFragmentName() + ")...";

        SettingsCommon parent = getParentActivity();
        // Mirrors the registration made in onResume, so no change callbacks arrive while paused.
        parent.unregisterPrefChangeListener(SettingsCommon.ListenerSource.FRAGMENT);
        msg = getFragmentName() + " ~ Fragment unregistered as pref change listener";
        CLogger.debug(TAG, msg);

        super.onPause();
        msg = "onPause(" + getFragmentName() + ")... done.";
    }


    @Override
    public void onResume()
    {
        String msg = null;
        msg = getFragmentName() + ".onResume... starting";

        SettingsCommon parent = getParentActivity();

        super.onResume();

        // Ensure that we are not registered: protects against already being
        // registered as a result of a repeated onResume().
        parent.unregisterPrefChangeListener(SettingsCommon.ListenerSource.DONT_CARE);
        // Unregistering just above keeps a repeated onResume from leaving two registrations.
        parent.registerPrefChangeListener(this, SettingsCommon.ListenerSource.FRAGMENT); // register
                                                                                         // as
                                                                                         // change
                                                                                         // listener
        msg = getFragmentName() + " ~ Fragment registered as pref change listener";
        CLogger.debug(TAG, msg);

        // Runs on every resume, so dynamic content is rebuilt after returning from another screen.
        rebuildPrefs(); // rebuild prefs for dynamic fragments

        msg = "onResume(" + getFragmentName() + ")... done.";
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
    {
        String msg = "delegating fragment preference change to application; key: " + key;

        SettingsCommon parent = getParentActivity();
        // All handling of preference changes happens in the activity.
        parent.onSharedPreferenceChanged(preferences, key);
    }
}
