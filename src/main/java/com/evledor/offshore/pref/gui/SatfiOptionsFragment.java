/*
 * Preference fragment for the SatFi connection settings that fills its screen in code each time
 * the base class reports a rebuild. onPreferencesRebuilt takes a static lock and calls
 * addDynamicPreferences, which runs buildSatfiPrefs and, only if that succeeds,
 * buildSatfiServerPrefs. Each builder looks up its category and preferences by key and creates
 * whatever is missing through SettingsBase helpers. It also loads current values from
 * SettingsManager into preferences that already exist. getSettings expects the host activity to be
 * a SatfiOptionsSettings and checks this with a cast.
 */
package com.evledor.offshore.pref.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import androidx.preference.PreferenceCategory;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWXEditTextPreference;
import com.evledor.mobile.android.pref.widget.PWXListPreference;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.offshore.pref.widget.PWXPasswordPreference;

//------------------------------------------------------------------------------

public class SatfiOptionsFragment extends PWPreferenceFragmentBase {

    public static final String TAG = "SatfiOptionsFragment";

    /**
     * Static, so rebuilds of all instances of this fragment run one at a time.
     */
    private final static Object lock = new Object();

    //------------------------------------------------------------------------------

    public SatfiOptionsFragment() {

        super();
    }

    //--------------------------------------------------------------------------

    private boolean addDynamicPreferences() {

        // setup for resource access
        Resources res = getResources();

        // Without a host activity nothing is built and false is returned, which makes
        // onPreferencesRebuilt log an error.
        if (getSettingsActivity() == null) {
            String msg = "addDynamicPreferences -- parent activity is null!";
            CLogger.logAtPriority(TAG, Log.ERROR, msg);
            return false;
        }

        try {
            // Short-circuits: if the SatFi category or the connection-type preference cannot be
            // made, the server part is never built.
            boolean rc = buildSatfiPrefs();
            if (rc) {
                rc = buildSatfiServerPrefs();
            }

            return rc;
        }   catch (Exception e) {
            String msg= "addDynamicPreferences -- problem: ";
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, msg, e);
        }

        return false;
    }

    //--------------------------------------------------------------------------

    private boolean buildSatfiPrefs() {

        final String dbgTag = "buildSatfiPrefs -- ";

        String msg = dbgTag + "starting...";

        // setup for resource access
        Resources res = getResources();
        Context ctx = getContext();
        getSettingsActivity();

        // get the normal list pref dialog title
        String listDialogTitle = res.getString(R.string.general_dialog_list__title);

        // Create a new preference category and add it to the PreferenceScreen.
        String catKey = PrefKeys.satfiSettingsCategoryKey();
        // Reuses the category already on the screen when present; otherwise one is created under
        // the category key.
        PreferenceCategory category = getSatfiCategory();
        if (category == null) {
            msg = dbgTag + "category doesn't exist.";
            CLogger.warn(TAG, msg);

            String catLabel = res.getString(R.string.satfi_settings_category__label);
            category = SettingsBase.addPreferenceCategory(ctx, getPreferenceScreen(), catKey, catLabel, null, null);
        }

        // Still null after the add attempt means neither the lookup nor creation produced a
        // category, so the whole build stops with false.
        if (category == null) {
            // this is a problem!
            msg = dbgTag + "satfi category is null. Aborting!";
            CLogger.error(TAG, msg);
            return false;
        }

        // connection type ...............................................................................
        String prefKey = PrefKeys.satfiConnectiontypeKey();
        PWXListPreference lp = getConnectionTypePreference();
        if (lp == null) {
            String label = res.getString(R.string.satfi_connectiontype__label);
            try {
                // A failure to create the list preference ends the build with false, whereas
                // failures to create the host and password preferences are caught and the build
                // goes on.
                lp = SettingsBase.addListPreference(ctx, category, prefKey, label, listDialogTitle, null);
            } catch (Exception e) {
                msg = dbgTag + "failed to set entries/labels for connection type";
                return false;
            }
        }
        if (lp != null) {
            // Labels and ids both come from OptimizerOptionsFragment for the "SatFi" type;
            // ListPreference pairs entries with entry values by index, so both arrays must list
            // the types in the same order.
            CharSequence values[] = OptimizerOptionsFragment.getConnectionTypeLabels("SatFi");

            // set the list of values
            lp.setEntries(values);

            // get connection type ids
            values = OptimizerOptionsFragment.getConnectionTypeIds("SatFi");

            // set the list of ids associated with the values
            lp.setEntryValues(values);

            // get current connection type value
            String connType = "";
            // If the stored value cannot be read, the preference value is set to the empty string.
            try {
                connType = SettingsManager.getSettingAsString(prefKey);
            } catch (Exception e) {
                msg = dbgTag + "failed to get satfi connectiontype value";
                CLogger.warn(TAG, msg);
            }

            // set value
            lp.setValue(connType);
        }

        // host ...............................................................................
        prefKey = PrefKeys.satfiHostKey();
        String label = res.getString(R.string.satfi_host__label);

        // get current host value
        String hostIP = null;
        // A read failure leaves hostIP null, and that null is then used as the initial text of a
        // new preference or stored into an existing one.
        try {
            hostIP = SettingsManager.getSettingAsString(prefKey);
        } catch (Exception e) {
            msg = dbgTag + "failed to get satfi host (ip) value";
            CLogger.warn(TAG, msg);
            hostIP = null;
        }

        PWXEditTextPreference epH = getHostPreference();
        // A missing host preference is created with the current value as its initial text; an
        // existing one has its stored text replaced, so each rebuild reloads the value saved in
        // settings.
        if (epH == null) {
            try {
                SettingsBase.addTextPreference(ctx, category, prefKey, label, listDialogTitle, hostIP, null);
            } catch (Exception e) {
                msg = dbgTag + "failed to create satfi host pref";
            }
        } else {
            epH.setStoredText(hostIP);
        }

        // password ...............................................................................
        prefKey = PrefKeys.satfiPasswordKey();
        label = res.getString(R.string.satfi_password__label);

        // get current password value
        String password = null;
        try {
            password = SettingsManager.getSettingAsString(prefKey);
        } catch (Exception e) {
            msg = dbgTag + "failed to get satfi password value";
            CLogger.warn(TAG, msg);
        }

        // Same find-or-create pattern as the host; a failed read leaves password null.
        PWXPasswordPreference epP = getPasswordPreference();
        if (epP == null) {
            try {
                SettingsBase.addPasswordPreference(ctx, category, prefKey, label, listDialogTitle, password, null);
            } catch (Exception e) {
                msg = dbgTag + "failed to create satfi password pref";
            }
        } else {
            epP.setStoredText(password);
        }

        msg = dbgTag + "complete";

        // Also reached when the host or password preference could not be created, so true only
        // means that the category and the connection type were set up.
        return true;
    }

    //--------------------------------------------------------------------------

    private boolean buildSatfiServerPrefs() {

        final String dbgTag = "buildSatfiServerPrefs -- ";

        String msg = dbgTag + "starting...";

        // setup for resource access
        Resources res = getResources();
        Context ctx = getContext();
        getSettingsActivity();

        // get the normal list pref dialog title
        String listDialogTitle = res.getString(R.string.general_dialog_list__title);

        // Create a new preference category and add it to the PreferenceScreen.
        PreferenceCategory category = getServerCategory();
        // The server category is created under its own key but with the same label resource as the
        // SatFi category.
        if (category == null) {
            msg = dbgTag + "category doesn't exist.";
            CLogger.warn(TAG, msg);

            String catKey = PrefKeys.xgateServersettingsCategoryKey();
            String catLabel = res.getString(R.string.satfi_settings_category__label);
            category = SettingsBase.addPreferenceCategory(ctx, getPreferenceScreen(), catKey, catLabel, null, null);
        }

        // Same abort rule as buildSatfiPrefs: without a category the result is false.
        if (category == null) {
            // this is a problem!
            msg = dbgTag + "satfi category is null. Aborting!";
            CLogger.error(TAG, msg);
            return false;
        }

        String prefKey = "";
        PWXListPreference lp = null;

        prefKey = "XGate_DownloadPort";
        lp = findListPreference(prefKey);

        prefKey = res.getString(R.string.xgate_dwnldhost1__key);
        prefKey = res.getString(R.string.xgate_dwnldhost2__key);
        prefKey = res.getString(R.string.xgate_dwnldhost3__key);

        msg = dbgTag + "complete";

        // True whenever a server category exists.
        return true;
    }

    //--------------------------------------------------------------------------

    private PWXListPreference getConnectionTypePreference() {
        String prefKey = PrefKeys.satfiConnectiontypeKey();
        return findListPreference(prefKey);
    }

    //--------------------------------------------------------------------------

    private PWXEditTextPreference getHostPreference() {
        String prefKey = PrefKeys.satfiHostKey();
        return findEditTextPreference(prefKey);
    }

    //--------------------------------------------------------------------------

    private PWXPasswordPreference getPasswordPreference() {
        String prefKey = PrefKeys.satfiPasswordKey();
        return findPasswordPreference(prefKey);
    }

    //--------------------------------------------------------------------------

    private PreferenceCategory getSatfiCategory() {

        String key = PrefKeys.satfiSettingsCategoryKey();
        // The cast assumes that a preference found under this key is a category, and a different
        // preference type there would throw ClassCastException; null means no preference has this
        // key.
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreferenceIfKeyed(key);

        if (preferenceCategory == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("Didn't find the expected Category: ");
            sb.append(key);
            sb.append(" ... exiting!");
            String msg = sb.toString();
        }
        else {
            StringBuilder sb = new StringBuilder();
            sb.append("Found category -- title: ").append(preferenceCategory.getTitle()).append(" ; key: ").append(key);
            String msg = sb.toString();
        }
        return preferenceCategory;
    }

    //--------------------------------------------------------------------------

    private PreferenceCategory getServerCategory() {

        String key = PrefKeys.xgateServersettingsCategoryKey();
        // Same lookup and cast as getSatfiCategory, applied to the server-settings category key.
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreferenceIfKeyed(key);

        if (preferenceCategory == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("Didn't find the expected Category: ");
            sb.append(key);
            sb.append(" ... exiting!");
            String msg = sb.toString();
        }
        else {
            StringBuilder sb = new StringBuilder();
            sb.append("Found category -- title: ").append(preferenceCategory.getTitle()).append(" ; key: ").append(key);
            String msg = sb.toString();
        }
        return preferenceCategory;
    }

    //--------------------------------------------------------------------------

    private SatfiOptionsSettings getSettings() {

        SatfiOptionsSettings sets = null;

        try {
            // If the host activity is of another type, the cast throws, the exception is logged
            // and null is returned; a null activity also yields null.
            sets = (SatfiOptionsSettings) getSettingsActivity();
        }
        catch (Exception e) {
            String msg = "getClearDownloadDataSettings -- problem: ";
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, msg, e);
        }
        return sets;
    }

    //--------------------------------------------------------------------------
    // no listeners required.

    @SuppressLint("MissingSuperCall")
    @Override
    protected void markListenerRemovalNeeded() {

        // No listeners are added and the base version is not called; the method only checks that
        // the host activity is a SatfiOptionsSettings and logs an error when it is not.
        String dbgTag  = TAG + ".addPreferenceListeners -- ";
        StringBuilder sb = new StringBuilder();

        final SatfiOptionsSettings activity = getSettings();
        if (activity == null) {
            sb.append(dbgTag).append("activity was null! EXITING");
            CLogger.logAtPriority(TAG, Log.ERROR, sb.toString());
            return;
        }
    }

    //--------------------------------------------------------------------------

    @Override
    protected void onPreferencesRebuilt() {

        // markListenerRemovalNeeded is called only when both builders succeed; otherwise the
        // failure is logged.
        synchronized(lock) {
            final String mthdName = "buildDynamicPrefsForFragment";
            boolean added = addDynamicPreferences();
            if (added) {
                markListenerRemovalNeeded();
            } else {
                StringBuilder sb = new StringBuilder().append(mthdName);
                sb.append(" -- problem adding prefs (no listeners added either)");
                CLogger.logAtPriority(TAG, Log.ERROR, sb.toString());
            }
        }
    }

    //--------------------------------------------------------------------------

    @Override
    protected String getPreferenceXmlName() {
        return "satfioptions_prefs";
    }

    //--------------------------------------------------------------------------

    @Override
    public String getClassname() {
        // TAG doubles as the class name reported to the base class.
        return TAG;
    }

    //--------------------------------------------------------------------------
}
