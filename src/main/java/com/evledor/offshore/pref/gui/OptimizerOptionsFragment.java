/*
 * Builds, at run time, the preferences of an options screen for an optimizer link and a server
 * group: a connection-type list, host and password fields, a download-port list and three
 * download-host fields. onPreferencesRebuilt takes a class-wide lock and calls
 * addDynamicPreferences, which runs buildOptimizerPrefs and then buildSatfiServerPrefs. Each
 * builder finds its category or adds it to the screen, reuses any preference already there or adds
 * a new one, and then loads the stored setting into it. The connection-type choices come from the
 * "Diallers" data object, read by two static methods that walk the same array so that labels and
 * ids stay paired.
 */
package com.evledor.offshore.pref.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceCategory;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;
import com.evledor.mobile.android.pref.widget.PWXEditTextPreference;
import com.evledor.mobile.android.pref.widget.PWXListPreference;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.offshore.pref.mgr.DataManager;
import com.evledor.offshore.pref.widget.PWXPasswordPreference;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class OptimizerOptionsFragment extends PWPreferenceFragmentBase {
    public static final String TAG = "OptimizerOptionsFragment";
    /**
     * Static, so it is shared by every instance of this fragment: rebuilds from different
     * instances cannot interleave.
     */
    private static final Object LOCK = new Object();

    /**
     * Returns false when the activity is null, when either builder fails, or when anything throws,
     * including a ClassCastException from the category lookups. The server builder runs only after
     * the optimizer builder has succeeded.
     */
    private boolean addDynamicPreferences() {
        getResources();
        if (getSettingsActivity() == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, "addDynamicPreferences -- parent activity is null!");
            return false;
        }
        try {
            if (!buildOptimizerPrefs()) {
                return false;
            }
            if (!buildSatfiServerPrefs()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "addDynamicPreferences -- problem: ", e);
            return false;
        }
    }

    /**
     * Returns false only when the category can neither be found nor created. A failure to add any
     * single preference is swallowed, and the method still returns true without that preference.
     */
    private boolean buildOptimizerPrefs() {
        String str = TAG;
        Resources resources = getResources();
        Context context = getContext();
        getSettingsActivity();
        // The general dialog title string is passed to every preference this method adds.
        String string = resources.getString(R.string.general_dialog_list__title);
        PreferenceCategory optimizerCategory = getOptimizerCategory();
        if (optimizerCategory == null) {
            CLogger.warn(str, "buildOptimizerPrefs -- category doesn't exist.");
            // addPreferenceCategory may still return null, and the next check catches that case.
            optimizerCategory = SettingsBase.addPreferenceCategory(context, getPreferenceScreen(), PrefKeys.optimizerSettingsCategoryKey(), resources.getString(R.string.optimizer_settings_category__label), null, null);
        }
        if (optimizerCategory == null) {
            CLogger.error(str, "buildOptimizerPrefs -- optimizer category is null. Aborting!");
            return false;
        }
        String optimizerConnectiontypeKey = PrefKeys.optimizerConnectiontypeKey();
        PWXListPreference connectionTypePreference = getConnectionTypePreference();
        if (connectionTypePreference == null) {
            String string2 = resources.getString(R.string.optimizer_connectiontype__label);
            try {
                connectionTypePreference = SettingsBase.addListPreference(context, optimizerCategory, optimizerConnectiontypeKey, string2, string, null);
            } catch (Exception unused) {
                // the connection type preference is left out
            }
        }
        if (connectionTypePreference != null) {
            // Both arrays are read with the same key and use the same skip rule, so entry i lines
            // up with value i. For example, [{label:"A",id:"1"},{label:"B"},{label:"C",id:"3"}]
            // gives labels [A,C] and ids [1,3].
            connectionTypePreference.setEntries(getConnectionTypeLabels("Optimizer"));
            connectionTypePreference.setEntryValues(getConnectionTypeIds("Optimizer"));
            String str2 = "";
            try {
                str2 = SettingsManager.getSettingAsString(optimizerConnectiontypeKey);
            } catch (Exception unused2) {
                CLogger.warn(TAG, "buildOptimizerPrefs -- failed to get optimizer connectiontype value");
            }
            // If the read throws, the empty string is set as the value.
            connectionTypePreference.setValue(str2);
        }
        String optimizerHostKey = PrefKeys.optimizerHostKey();
        String string3 = resources.getString(R.string.optimizer_host__label);
        // The setting is read before the lookup. A new field receives it when it is created; an
        // existing one gets it through setStoredText below. It may stay null if the read throws.
        String str3 = null;
        try {
            str3 = SettingsManager.getSettingAsString(optimizerHostKey);
        } catch (Exception unused3) {
            CLogger.warn(TAG, "buildOptimizerPrefs -- failed to get optimizer host (ip) value");
        }
        PWXEditTextPreference hostPreference = getHostPreference();
        if (hostPreference == null) {
            try {
                SettingsBase.addTextPreference(context, optimizerCategory, optimizerHostKey, string3, string, str3, null);
            } catch (Exception unused4) {
                // the host preference is left out
            }
        } else {
            hostPreference.setStoredText(str3);
        }
        String optimizerPasswordKey = PrefKeys.optimizerPasswordKey();
        String string4 = resources.getString(R.string.optimizer_password__label);
        String str4 = null;
        try {
            // Read the same way as the host value, and handled the same way for new and existing
            // fields.
            str4 = SettingsManager.getSettingAsString(optimizerPasswordKey);
        } catch (Exception unused5) {
            CLogger.warn(TAG, "buildOptimizerPrefs -- failed to get optimizer password value");
        }
        PWXPasswordPreference passwordPreference = getPasswordPreference();
        if (passwordPreference == null) {
            try {
                SettingsBase.addPasswordPreference(context, optimizerCategory, optimizerPasswordKey, string4, string, str4, null);
            } catch (Exception unused6) {
                // the password preference is left out
            }
        } else {
            passwordPreference.setStoredText(str4);
        }
        return true;
    }

    /**
     * Unlike the optimizer builder, this one gives up partway and returns false if the port list
     * cannot be added or a host field cannot be created. Anything added before that point stays on
     * the screen.
     */
    private boolean buildSatfiServerPrefs() {
        ListPreference listPreference;
        String str = TAG;
        Resources resources = getResources();
        Context context = getContext();
        getSettingsActivity();
        String string = resources.getString(R.string.general_dialog_list__title);
        PreferenceCategory xgateCategory = getXgateCategory();
        if (xgateCategory == null) {
            CLogger.warn(str, "buildSatfiServerPrefs -- category doesn't exist.");
            xgateCategory = SettingsBase.addPreferenceCategory(context, getPreferenceScreen(), PrefKeys.xgateServersettingsCategoryKey(), resources.getString(R.string.satfi_settings_category__label), null, null);
        }
        if (xgateCategory == null) {
            CLogger.error(str, "buildSatfiServerPrefs -- satfi category is null. Aborting!");
            return false;
        }
        listPreference = findListPreference("XGate_DownloadPort");
        if (listPreference == null) {
            String string2 = resources.getString(R.string.xgate_downloadport__label);
            try {
                listPreference = SettingsBase.addListPreference(context, xgateCategory, "XGate_DownloadPort", string2, string, null);
            } catch (Exception unused) {
                return false;
            }
        }
        if (listPreference != null) {
            // Entries and values come from two parallel array resources, so they must keep the
            // same length and order.
            listPreference.setEntries(R.array.xgate_downloadport__labels);
            listPreference.setEntryValues(R.array.xgate_downloadport__values);
            int index;
            try {
                // The stored value is turned into a string and looked up among the entry values.
                // If the read fails, the first entry is used; a value not among them leaves the list as is.
                index = listPreference.findIndexOfValue(String.valueOf(OffshoreSettingsManager.getSettingSafely("XGate_DownloadPort")));
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "buildSatfiServerPrefs -- problem with xgate download port: ", e);
                index = 0;
            }
            if (index >= 0) {
                listPreference.setValueIndex(index);
            }
        }
        // The three host keys come from string resources. A key's place i in this array gives its
        // new field the title "IP Address i+1".
        String[] strArr = {resources.getString(R.string.xgate_dwnldhost1__key), resources.getString(R.string.xgate_dwnldhost2__key), resources.getString(R.string.xgate_dwnldhost3__key)};
        for (int i = 0; i < 3; i++) {
            String str3 = strArr[i];
            if (str3 != null) {
                PWXEditTextPreference ipPreference = findEditTextPreference(str3);
                // "--" is shown in three cases: when no value is stored, when the read throws, and
                // when the stored value is empty.
                String str4 = "--";
                try {
                    str4 = SettingsManager.getSettingAsStringOrDefault(str3, "--");
                } catch (Exception e3) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "buildSatfiServerPrefs -- problem with key: " + str3, e3);
                }
                if (TextUtils.isEmpty(str4)) {
                    str4 = "--";
                }
                if (ipPreference == null) {
                    // Locale.US keeps the number in the title as ASCII digits whatever the device
                    // locale is. The first key gives "IP Address 1".
                    ipPreference = SettingsBase.addTextPreference(context, xgateCategory, str3, String.format(Locale.US, "IP Address %d", i + 1), string, str4, null);
                }
                if (ipPreference == null) {
                    // A null here means creation failed. This ends the build, but the host fields
                    // before it stay in place.
                    return false;
                }
                // Applied to both reused and newly created fields, so each shows the value just
                // read.
                ipPreference.setStoredText(str4);
            }
        }
        return true;
    }

    /**
     * Collects the "label" of each object in the "Diallers" array under the given key, for example
     * "Optimizer". Elements that are not objects, or that lack a label or an id, are skipped. Never
     * returns null: an empty array comes back when the data or the array is missing or empty.
     */
    public static CharSequence[] getConnectionTypeLabels(String str) {
        int i;
        // Returned as is on every early exit, so callers always get a non-null array.
        CharSequence[] charSequenceArr = new CharSequence[0];
        ArrayList arrayList = new ArrayList();
        JSONObject jSONObject = null;
        try {
            jSONObject = DataManager.getDataAsJSONObject("Diallers");
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in getConnectionTypeLabels", e);
        }
        if (jSONObject == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, "getConnectionTypeLabels -- failed to get item from DM for key: " + "Diallers");
            return charSequenceArr;
        }
        JSONArray optJSONArray = jSONObject.optJSONArray(str);
        if (optJSONArray == null) {
            i = 0;
        } else {
            i = optJSONArray.length();
        }
        if (i == 0) {
            return charSequenceArr;
        }
        for (int i2 = 0; i2 < i; i2++) {
            JSONObject optJSONObject = optJSONArray.optJSONObject(i2);
            if (optJSONObject != null) {
                String optString = optJSONObject.optString("label", null);
                // Both keys are required here, and the ids method uses the same test, so the two
                // methods keep or skip exactly the same elements.
                if (optString != null && optJSONObject.optString("id", null) != null) {
                    arrayList.add(optString);
                }
            }
        }
        String[] strArr = new String[arrayList.size()];
        arrayList.toArray(strArr);
        return strArr;
    }

    /**
     * Same walk as getConnectionTypeLabels, but collects "id", so the result lines up with the
     * labels.
     */
    public static CharSequence[] getConnectionTypeIds(String str) {
        int i;
        CharSequence[] charSequenceArr = new CharSequence[0];
        ArrayList arrayList = new ArrayList();
        JSONObject jSONObject = null;
        try {
            jSONObject = DataManager.getDataAsJSONObject("Diallers");
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in getConnectionTypeLabels", e);
        }
        if (jSONObject == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, "getConnectionTypeLabels -- failed to get item from DM for key: " + "Diallers");
            return charSequenceArr;
        }
        JSONArray optJSONArray = jSONObject.optJSONArray(str);
        if (optJSONArray == null) {
            i = 0;
        } else {
            i = optJSONArray.length();
        }
        if (i == 0) {
            return charSequenceArr;
        }
        for (int i2 = 0; i2 < i; i2++) {
            JSONObject optJSONObject = optJSONArray.optJSONObject(i2);
            if (optJSONObject != null) {
                String optString = optJSONObject.optString("id", null);
                // This mirrors the test in the labels method. If only one of the two were changed,
                // labels and ids would fall out of step.
                if (optString != null && optJSONObject.optString("label", null) != null) {
                    arrayList.add(optString);
                }
            }
        }
        String[] strArr = new String[arrayList.size()];
        arrayList.toArray(strArr);
        return strArr;
    }

    /**
     * The cast throws when the activity is some other type. That exception is caught, so the
     * method returns null both in that case and when there is no activity.
     */
    private OptimizerOptionsSettings getOptimizerSettings() {
        OptimizerOptionsSettings settingsManager = null;
        try {
            return (OptimizerOptionsSettings) getSettingsActivity();
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getClearDownloadDataSettings -- problem: ", e);
            return settingsManager;
        }
    }

    private PWXListPreference getConnectionTypePreference() {
        return findListPreference(PrefKeys.optimizerConnectiontypeKey());
    }

    private PWXEditTextPreference getHostPreference() {
        return findEditTextPreference(PrefKeys.optimizerHostKey());
    }

    private PWXPasswordPreference getPasswordPreference() {
        return findPasswordPreference(PrefKeys.optimizerPasswordKey());
    }

    private PreferenceCategory getOptimizerCategory() {
        String optimizerSettingsCategoryKey = PrefKeys.optimizerSettingsCategoryKey();
        // If the key belongs to a preference of another type, this cast throws. The exception
        // reaches the catch in addDynamicPreferences.
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference(optimizerSettingsCategoryKey);
        return preferenceCategory;
    }

    private PreferenceCategory getXgateCategory() {
        String xgateServersettingsCategoryKey = PrefKeys.xgateServersettingsCategoryKey();
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference(xgateServersettingsCategoryKey);
        return preferenceCategory;
    }

    /**
     * Overrides the base method without calling super. Here it only checks that the host is an
     * OptimizerOptionsSettings and logs an error if it is not.
     */
    @Override
    @SuppressLint({"MissingSuperCall"})
    protected void markListenerRemovalNeeded() {
        String str = TAG;
        String prefix = str + ".addPreferenceListeners -- ";
        if (getOptimizerSettings() == null) {
            CLogger.logAtPriority(str, Log.ERROR, prefix + "activity was null! EXITING");
        }
    }

    @Override
    protected void onPreferencesRebuilt() {
        // The build and the follow-up call run as one step under the shared lock. When the build
        // fails, markListenerRemovalNeeded is skipped.
        synchronized (LOCK) {
            if (addDynamicPreferences()) {
                markListenerRemovalNeeded();
            } else {
                CLogger.logAtPriority(TAG, Log.ERROR, "buildDynamicPrefsForFragment -- problem adding prefs (no listeners added either)");
            }
        }
    }

    @Override
    protected String getPreferenceXmlName() {
        // Names the preference layout resource handed to the base class.
        return "optimizeroptions_prefs";
    }

    @Override
    public String getClassname() {
        return TAG;
    }
}
