/*
 * Builds and maintains the general_prefs settings screen at run time and connects its editable
 * preferences to the credential and settings stores. onPreferencesRebuilt holds a lock shared by
 * all instances and runs addDynamicPreferences. That method finds or creates the account username
 * and password, fills the XGate satellite-email section, sets up the coordinate-format list and
 * writes the version and WebView notes, in that order. Only when every step succeeds does
 * markListenerRemovalNeeded attach change listeners, which push edits to ServerCredentials or
 * SettingsManager, and set listenersAdded. removePreferenceListeners uses that flag to detach the
 * listeners before handing on to the base class.
 */
package com.evledor.offshore.pref.gui;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWXEditTextPreference;
import com.evledor.mobile.android.pref.widget.PWXListPreference;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.offshore.ported.ServerCredentials;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;
import com.evledor.offshore.pref.widget.PWXPasswordPreference;

public class PreferencesFragment extends PWPreferenceFragmentBase {

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // Static Members
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    public static final String TAG = PreferencesFragment.class.getSimpleName();

    /**
     * Static, so it is one lock shared by every instance of this fragment: two instances never run
     * addDynamicPreferences at the same time.
     */
    private static final Object buildLock = new Object();// synchronize

    /**
     * Set at the end of markListenerRemovalNeeded and reset by removePreferenceListeners; it is
     * the only thing that decides whether the three listeners get cleared.
     */
    private boolean listenersAdded; // true if the preference listeners were added

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // Methods -- private
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    @Nullable
    private PWXPasswordPreference findPasswordPreference() {
        return findPasswordPreference(PrefKeys.userPasswordKey());
    }

    @Nullable
    private PWXEditTextPreference findUsernamePreference() {
        return findEditTextPreference(PrefKeys.userUsernameKey());
    }

    /**
     * Gives null both for a null key (with a warning) and when no preference has that key; a
     * preference under the key that is not a PreferenceCategory makes the cast throw
     * ClassCastException.
     */
    private PreferenceCategory findCategory(String categoryKey) {
        final String methodName = "getPref_Preferences_Category -- ";
        final String WARN__categoryKeyNull = methodName + "categoryKey is null!";
        if (categoryKey == null) {
            CLogger.warn(TAG, WARN__categoryKeyNull);
            return null;
        }
        PreferenceCategory thePrefCategory = (PreferenceCategory) findPreference(categoryKey);
        return thePrefCategory;
    }

    private PreferenceCategory findXGateCategory() {
        return findCategory(PrefKeys.xgateAccountCategoryKey());
    }

    @Nullable
    private Preference findXGateNotePreference() {
        return getPreference(PrefKeys.xgateCredentialsNoteKey());
    }

    @Nullable
    private PWXPasswordPreference findXGatePasswordPreference() {
        return findPasswordPreference(PrefKeys.xgatePasswordKey());
    }

    @Nullable
    private PWXEditTextPreference findXGateUsernamePreference() {
        return findEditTextPreference(PrefKeys.xgateUsernameKey());
    }

    /**
     * Casts the hosting settings activity; a failure, such as a ClassCastException when the host
     * is another activity type, is logged and gives null, and a null activity gives null without a
     * log.
     */
    private PreferencesSettings getPreferencesSettings() {
        final String methodName = "getPreferencesSettings -- ";
        final String EXC_PROBLEM = methodName + "problem: ";

        PreferencesSettings pc;

        try {
            pc = (PreferencesSettings) getSettingsActivity();
        }
        catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, EXC_PROBLEM, e);
            return null;
        }
        return pc;
    }

    /**
     * Reads the hidden switch that decides whether addSatelliteEmail shows the XGate credentials;
     * a setting that cannot be read counts as off, because turn stays false when the read throws.
     */
    private boolean showHiddenSatelliteEmailParams() {
        boolean turn = false;
        final String KEY = "SatelliteEmail_ShowHiddenParams";
        final String EXC_PROBLEM_WITH = "showHiddenSatelliteEmailParams -- problem with key: " + KEY;
        try {
            turn = SettingsManager.getSettingAsBoolean(KEY);
        }
        catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, EXC_PROBLEM_WITH, ex);
        }
        return turn;
    }

    @Override
    public String getClassname() {
        return TAG;
    }

    @Override
    protected String getPreferenceXmlName() {
        return "general_prefs";
    }

    /** Creates or updates the coordinate format list and reads its current value from the settings. */
    private boolean updateGeneral() {

        final String methodName = "updateGeneral -- ";
        final String WARN__UnableToBuild = methodName + "Unable to build root of pref screen dynamically";
        // The list lives in the general-info category, so without that category nothing is built
        // and addDynamicPreferences stops at this step.
        PreferenceCategory generalCategory = findGeneralCategory();
        if (generalCategory == null) {
            CLogger.warn(TAG, WARN__UnableToBuild);
            return false;
        }

        final String EXCEPTION__problemReadingKey = methodName + "problem reading key (using defaults): ";

        Resources res = getResources();
        Context ctx = getContext();

        getPreferencesSettings();

        {   String prefKey = PrefKeys.generalAppcoordformatKey();
            String categoryKey = generalCategory.getKey();
            String summary = res.getString(R.string.general_dialog_list__title);
            // Reuses the preference when the screen already has it, so a rebuild does not add a
            // second list under the same key; if creating it also fails, the step ends with false.
            PWXListPreference formatListPref = findFormatPreference(); // existing pref - or create new one
            if (formatListPref == null){
                formatListPref = SettingsBase.addListPreference(ctx, generalCategory, prefKey, null, summary, categoryKey);
            }
            if (formatListPref == null){
                return false;
            }
            // Entries and values are set again on every rebuild; the two arrays must have the same
            // length and order so that each label maps to its stored value.
            formatListPref.setEntries(R.array.app_coordformat__labels);
            formatListPref.setEntryValues(R.array.app_coordformat__values);

            // Selects the entry that matches the saved setting; if reading it throws, the error is
            // logged and the list falls back to setInitialValue(null) instead of failing the
            // build.
            try{
                formatListPref.setValue(
                        SettingsManager.getSettingAsString(prefKey));
            }
            catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, EXCEPTION__problemReadingKey + prefKey, e);
                formatListPref.setInitialValue(null);
            }
        }
        return true;
    }

    /**
     * Dynamically build the Shared Preference Screen; stops at the first part that fails.
     */
    private boolean addDynamicPreferences() {
        // Checked up front so nothing is built when the account category is missing, even though
        // addEvleDorAccount checks it again.
        PreferenceCategory firstPrefCategory = findFirstCategory();
        if (firstPrefCategory == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, "addDynamicPreferences -- " + "Unable to find the first pref category!");
            return false;
        }
        // ok short-circuits, so a false from one step skips all later ones, and an exception from
        // any step is logged and also gives false; either way onPreferencesRebuilt then attaches
        // no listeners.
        boolean ok = true;
        try {
            if (ok) ok = addEvleDorAccount();// username & password
            if (ok) ok = addSatelliteEmail();
            if (ok) ok = updateGeneral();
            if (ok) ok = addVersionInfo();
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "addDynamicPreferences -- " + "problem building pref screen", e);
            return false;
        }
        return ok;
    }

    /**
     * Finds or creates the EvleDor username and password preferences and sets their current values.
     */
    private boolean addEvleDorAccount() {
        PreferenceCategory firstPrefCategory = findFirstCategory();// existing category
        if (firstPrefCategory == null) {
            final String WARN__UnableToBuild = "addEvleDorAccount -- " + "Unable to build root of pref screen dynamically";
            CLogger.warn(TAG, WARN__UnableToBuild);
            return false;
        }

        Resources res = getResources();

        Context ctx = getContext();

        getPreferencesSettings();

        {//user
            String prefKey, summary;

            PWXEditTextPreference userNamePref  = findUsernamePreference();

            PWXPasswordPreference passwordPref  = findPasswordPreference();

            // The values come from ServerCredentials, not from the stored preferences, so every
            // rebuild shows what the credentials store holds; the change listeners write edits
            // back to that store.
            String USERNAME = ServerCredentials.getUsername();
            String PASSWORD = ServerCredentials.getPassword();
            summary = res.getString(R.string.user_username__label);
            String defText = null; prefKey = PrefKeys.userUsernameKey();
            String title   = USERNAME;
            // A newly created preference gets the username as its title; new or existing,
            // setStoredText then writes the current value into it.
            if (userNamePref==null) userNamePref = SettingsBase.addTextPreference(ctx, firstPrefCategory, prefKey, summary, defText, title, null);
            userNamePref.setStoredText(USERNAME);
            summary = res.getString(R.string.user_password__label);
            defText = null; prefKey = PrefKeys.userPasswordKey();
            title   = PASSWORD;
            // Same pattern as the username: create with the password as title only when missing,
            // then always store the current value.
            if (passwordPref==null) passwordPref = SettingsBase.addPasswordPreference(ctx,firstPrefCategory, prefKey, summary, defText, title, null);
            passwordPref.setStoredText(PASSWORD);
        }
        return true;
    }

    private boolean addSatelliteEmail() {

        final String METHOD_NAME = "addSatelliteEmail -- ";
        Resources res = getResources();
        Context ctx = getContext();
        getPreferencesSettings();
        PreferenceCategory xgateCategory = findXGateCategory();
        final String EXC__problemGettingCredentialsPref = METHOD_NAME + "failed to find XGate Account Category";
        // Without the XGate category, or below without its note preference, the method returns
        // false and addDynamicPreferences skips the format list and version info.
        if (xgateCategory == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, EXC__problemGettingCredentialsPref);
            return false;
        }
        xgateCategory.setSummary(R.string.xgate_account_category__summary);
        Preference noteText = findXGateNotePreference();
        final String EXC__problemGettingCredentialsNotePref = METHOD_NAME + "failed to find XGate note pref";
        if (noteText==null) {
            CLogger.logAtPriority(TAG, Log.ERROR, EXC__problemGettingCredentialsNotePref);
            return false;
        }
        // The note title changes here only when credentials exist; otherwise it keeps the title it
        // already had.
        boolean haveCredentials = ServerCredentials.hasXGateCredentials();
        if (haveCredentials){
            noteText.setTitle(R.string.xgate_credentials_note_havecredentials__label);
        }
        // the credentials themselves are only shown when the hidden setting is on
        boolean showDetails = showHiddenSatelliteEmailParams();
        String summary; String prefKey;  String title; String defText;
        if (showDetails) {
            // When details are shown, this title replaces the one set above, whatever
            // haveCredentials was.
            noteText.setTitle(R.string.xgate_credentials_note_displayingcredentials__label);
            PWXEditTextPreference userNamePref = findXGateUsernamePreference();
            PWXPasswordPreference passwordPref  = findXGatePasswordPreference();
            String USERNAME = ServerCredentials.getXGateUsername();
            String PASSWORD = ServerCredentials.getXGatePassword();
            summary = res.getString(R.string.user_username__label);
            defText = null; prefKey = PrefKeys.xgateUsernameKey();
            title   = USERNAME;
            // An existing preference gets the username as stored text, while a newly created one
            // gets it only as its title.
            if (userNamePref==null) userNamePref = SettingsBase.addTextPreference(ctx, xgateCategory, prefKey, summary, defText, title, null);
            else                    userNamePref.setStoredText(USERNAME);
            // Disabled so the XGate values are shown read-only; markListenerRemovalNeeded attaches
            // listeners only to the account username, password and format preferences.
            userNamePref.setEnabled(false);
            //
            summary = res.getString(R.string.user_password__label);
            defText = null; prefKey = PrefKeys.xgatePasswordKey();
            title   = PASSWORD;
            if (passwordPref==null) passwordPref = SettingsBase.addPasswordPreference(ctx,xgateCategory, prefKey, summary, defText, title, null);
            else                    passwordPref.setStoredText(PASSWORD);
            //
            passwordPref.setEnabled(false);
        }
        return true;
    }

    private boolean addVersionInfo() {
        final String METHOD_NAME = "addVersionInfo -- ";
        final String WARN__UnableToBuild = METHOD_NAME + "Unable to build the prefs dynamically";
        // The version notes go into the same general-info category as the format list, and the
        // method fails without it.
        PreferenceCategory generalCategory = findGeneralCategory();
        if (generalCategory == null) {
            CLogger.warn(TAG, WARN__UnableToBuild);
            return false;
        }

        Resources res = getResources();
        Context ctx = getContext();
        getPreferencesSettings();

        {
            final String NA = "-unknown-";

            String summary;
            String defText;
            String title;
            String prefKey;
            Preference appVersionNamePref;
            //
            boolean isEnabled;
            summary = res.getString(R.string.dev_appversionname__label);
            defText = null; prefKey = PrefKeys.devAppversionnameKey();
            // Each note title is the label, three spaces, the value and a trailing non-breaking
            // space; for a label "Version" and a version name 1.2, the title becomes "Version
            // 1.2" followed by U+00A0.
            String SP = "\u00A0"; title   = AppUtils.getSanitizedVersionName()+SP;
            summary += "   "+title;
            appVersionNamePref = findAppVersionPreference();
            // The version name and code notes are created when missing, but the two WebView notes
            // further down must already exist, or the method returns false.
            if (appVersionNamePref==null) {
            	appVersionNamePref = SettingsBase.addNotePreference(ctx, generalCategory, prefKey, summary, defText);
            }
            else {
            	appVersionNamePref.setTitle(summary);
            }
            // Not selectable and disabled, so the note only displays text and reacts to no taps.
            isEnabled = false; appVersionNamePref.setSelectable(isEnabled);
            isEnabled = false; appVersionNamePref.setEnabled(isEnabled);
            //
            Preference appVersionCodePref;
            summary = res.getString(R.string.dev_appversioncode__label);
            defText = null; prefKey = PrefKeys.devAppversioncodeKey();
            title = AppUtils.getVersionCodeAsString()+SP;
            summary += "   "+title;
            appVersionCodePref = findAppCodePreference();
            if (appVersionCodePref==null) {
            	appVersionCodePref = SettingsBase.addNotePreference(ctx, generalCategory, prefKey, summary, defText);
            }
            else {
            	appVersionCodePref.setTitle(summary);
            }
            isEnabled = false; appVersionCodePref.setSelectable(isEnabled);
            isEnabled = false; appVersionCodePref.setEnabled(isEnabled);
            //
            Preference webViewPackageNotePref= findWebViewPackagePreference();
            if (webViewPackageNotePref ==null) {
                final String EXC_cannotFindPackagePref = METHOD_NAME + "failed to find webview package pref";
            	CLogger.logAtPriority(TAG, Log.ERROR, EXC_cannotFindPackagePref);
            	return false;
            }
            summary = res.getString(R.string.dev_webviewpackagenote__label);
            // A failed read does not fail the build: the logged error is kept and the note shows
            // -unknown- as its value.
            try{
            	title = SettingsManager.getSettingAsString("Internal_WebViewPackage");
            }catch(Exception ex){
	            final String EXC_problemGettingPackagePack = METHOD_NAME + "problem getting webview package";
            	CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, EXC_problemGettingPackagePack, ex);
            	title = NA;
            }
            title += SP;
            summary += "   "+title;
            webViewPackageNotePref.setTitle(summary);
            //
            Preference webViewVersionNotePref= findWebViewVersionPreference();
            if (webViewVersionNotePref ==null) {
                final String EXC_cannotFindPackageVersionPref = METHOD_NAME + "failed to find webview version pref";
            	CLogger.logAtPriority(TAG, Log.ERROR, EXC_cannotFindPackageVersionPref);
            	return false;
            }
            summary = res.getString(R.string.dev_webviewversionnote__label);
	        try{
            	title = SettingsManager.getSettingAsString("Internal_WebViewVersion");
            }catch(Exception ex){
            	final String EXC_problemGettingPackageVersion = METHOD_NAME + "problem getting webview version";
            	CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, EXC_problemGettingPackageVersion, ex);
            	title = NA;
            }
            title += SP;
            summary += "   "+title;
            webViewVersionNotePref.setTitle(summary);
        }
        return true;
    }

    private Preference findAppCodePreference() {
        return getPreference(PrefKeys.devAppversioncodeKey());
    }

    private Preference findAppVersionPreference() {
        return getPreference(PrefKeys.devAppversionnameKey());
    }

    private Preference findWebViewPackagePreference() {
        return getPreference(getResources().getString(R.string.dev_webviewpackagenote__key));
    }

    private Preference findWebViewVersionPreference() {
        return getPreference(getResources().getString(R.string.dev_webviewversionnote__key));
    }

    private PreferenceCategory findGeneralCategory() {
        return findCategory(PrefKeys.generalInfoCategoryKey());
    }

    @Nullable
    private PWXListPreference findFormatPreference() {
        return findListPreference(PrefKeys.generalAppcoordformatKey());
    }

    @Nullable
    private PreferenceCategory findFirstCategory() {
        final String categoryKey = PrefKeys.evledorAccountCategoryKey();
        return findCategory(categoryKey);
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // Methods -- override(s)
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    @Override
    protected void markListenerRemovalNeeded() {
        // Calls the base method first, then attaches the username, password and format listeners.
        // It returns early, leaving listenersAdded false, when the host activity cannot be cast or
        // getHandler() is null; removePreferenceListeners then clears nothing. listenersAdded is
        // set even when some preferences were missing and got no listener.
        final String logPrefix = TAG + ".addPreferenceListeners -- ";
        super.markListenerRemovalNeeded();
        PreferencesSettings psa = getPreferencesSettings();
        if (psa == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, logPrefix + "activity was null! EXITNG");
            return;
        }
        if (getHandler() == null) {
            return;
        }
        OffshoreSettingsManager dsm = OffshoreSettingsManager.getInstance();
        //
        {//user name pref
            Preference usernamePref = findUsernamePreference();
            if (usernamePref != null) {
                final String key = usernamePref.getKey();
                // Returning true lets the preference keep the new value; a failed cast or a
                // non-String value is caught and returns false, which rejects the change.
                usernamePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        try {
                            PWXEditTextPreference theUsernamePref = (PWXEditTextPreference) preference;
                            String MSG__ = logPrefix + " {onPreferenceChange} ";
                            String tagprefx = MSG__ + theUsernamePref.getKeyLabel() + "changed to: ";
                            String value = (String) newValue;
                            CLogger.logAtPriority(TAG, Log.DEBUG, tagprefx + value);
                            // The new username goes straight into ServerCredentials, the same
                            // source addEvleDorAccount reads on the next rebuild.
                            ServerCredentials.setUsername(value);
                            return true;
                        } catch (Exception e) {
                            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "problem with listener for username; key: " + key, e);
                            return false;
                        }
                    }
                });
            } else {
                String WARN_prefNotFound = getClassname() + " Failed to find pw username pref!";
                CLogger.warn(TAG, WARN_prefNotFound);
            }
        }
        {//pw pref
            Preference passwordPref = findPasswordPreference();
            if (passwordPref != null) {
                final String key = passwordPref.getKey();
                passwordPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        try {
                            PWXPasswordPreference thePwPwd = (PWXPasswordPreference) preference;
                            String MSG__ = logPrefix + " {onPreferenceChange} ";
                            // the new password itself is not logged
                            String tagprefx = MSG__ + thePwPwd.getKeyLabel() + "changed";
                            String value = (String) newValue;
                            CLogger.logAtPriority(TAG, Log.DEBUG, tagprefx);
                            // The password is stored in ServerCredentials, which addEvleDorAccount
                            // reads back into the preference on each rebuild.
                            ServerCredentials.setPassword(value);
                            thePwPwd.setSummary(value);
                            return true;
                        } catch (Exception e) {
                            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "problem with listener for password; key: " + key, e);
                            return false;
                        }
                    }
                });
            } else {
                String WARN_prefNotFound = getClassname() + " Failed to find pw password pref!";
                CLogger.warn(TAG, WARN_prefNotFound);
            }
        }
        {//format pref
            Preference formatPref = findFormatPreference();
            if (formatPref != null) {
                final String key = formatPref.getKey();
                formatPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String msg__ = getClassname() + ".onPreferenceChange["+key+"] changed to: " + newValue;
                        CLogger.logAtPriority(TAG,Log.DEBUG, msg__);
                        // Format changes are written through SettingsManager under the preference
                        // key, the same key updateGeneral later reads with getSettingAsString.
                        SettingsManager.addSettingNative(key, newValue, logPrefix );
                        return true;
                    }
                });
            } else {
                final String WARN_prefNotFound = getClassname() + " Failed to find latlng format pref!";
                CLogger.warn(TAG, WARN_prefNotFound);
            }
        }
        //
        this.listenersAdded = true;
    }

    @Override
    protected void onPreferencesRebuilt() {
        // Only a fully successful build gets listeners, so after a failed build no change listener
        // is attached.
        synchronized (buildLock) {//guard to ensure unique access
            boolean prefsOk = addDynamicPreferences();
            if (prefsOk) {
                markListenerRemovalNeeded();
            } else {
                CLogger.logAtPriority(TAG, Log.ERROR, "buildDynamicPrefsForFragment -- " + "problem adding prefs (no listeners added either)");
            }
        }
    }

    @Override
    protected void removePreferenceListeners() {
        final String methodName = TAG + ".removePreferenceListeners -- ";
        try {
            // Skipped when no listeners were attached; resetting the flag makes a repeated call do
            // nothing until listeners are added again.
            if (this.listenersAdded) {//did we add listener(s)?
                clearPreferenceListener(findUsernamePreference());
                clearPreferenceListener(findPasswordPreference());
                clearPreferenceListener(findFormatPreference());
                this.listenersAdded = false;
            }
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, methodName + "problem removing listeners: ", e);
        } finally {
            // In the finally block, so even when clearing throws, the removal-needed mark is
            // cleared and the base class still removes its own listeners.
            clearListenerRemovalNeeded();
            super.removePreferenceListeners();
        }
    }
}
