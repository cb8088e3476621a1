/*
 * Builds and refreshes an Android preference screen for an Iridium GO! device. When the screen is
 * rebuilt, it adds credential fields, the tracking-option and GPS-state lists, optional hidden
 * ICCID and data-number fields, a command button and four download-host address fields, filling
 * each from SettingsManager. Listeners are attached only after a build succeeds; the list handlers
 * store the new value and post a rebuild of the server settings on the fragment's Handler.
 * Event-bus messages, received between onStart and onStop, update the button summary held in
 * summaryText. onStop also asks IridiumGOHelper to verify settings.
 */
package com.evledor.offshore.pref.gui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWXEditTextPreference;
import com.evledor.mobile.android.pref.widget.PWXListPreference;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.IridiumGoReady;
import com.evledor.offshore.eventbus.PropertyStringUpdate;
import com.evledor.offshore.eventbus.PropertyUpdate;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;
import com.evledor.util.OkDialogFragment;
import app.files.IridiumGOHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IridiumGOOptionsFragment extends PWPreferenceFragmentBase {
    public static final String TAG = "IridiumGOOptionsFragment";

    /** special "tag" for event-bus logging */
    private static final String EVENT_TAG = "IridiumSetns.EventBus";

    /**
     * Body of the OK dialog that showNotFoundDialog displays when an "IridiumGOCantFindDevice"
     * property update arrives.
     */
    private static final String CANT_FIND_GO_DEVICE =
            "Could not connect to 'Iridium GO!'.\n" +
            "Please check the IP address, Username, Password and Wi-Fi connection.";

    /** used for thread safe synchronization */
    private static final Object LOCK = new Object();

    /** The dialog which may be shown if the device is not found. */
    private OkDialogFragment	notFoundDialog;

    /** True when the 'command' button can be pressed */
    private volatile boolean actionEnabled = true;

    /** The summary text for this activity. */
    private volatile String	summaryText;

    /** True when this fragment has a summary. */
    private volatile boolean hasSummary = false;

    /**
     * Set at the end of markListenerRemovalNeeded and cleared by removePreferenceListeners. When
     * it is false, removal skips clearing the individual preference listeners.
     */
    private volatile boolean listenersAdded;


    @Override
    public String getClassname() { return TAG; }


    @Override
    protected String getPreferenceXmlName() { return "iridiumgooptions_prefs"; }

    private void setActionEnabled(boolean enabled) { actionEnabled = enabled; }

    /**
     * Casts the parent settings activity to IridiumGOOptionsSettings. If the cast or the lookup
     * throws, the problem is logged and null is returned, so callers must treat null as "no usable
     * activity".
     */
    private IridiumGOOptionsSettings getIridiumSettings()
    {
        IridiumGOOptionsSettings settings;

        try {
            settings = ((IridiumGOOptionsSettings)getSettingsActivity()); // throws exception if no match.
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getIridiumGOOptionsSettings -- " + "problem: ", e);
            settings = null;
        }

        return (settings);
    }


    private PWXEditTextPreference getEditPref(String key)
    {
        return (findEditTextPreference(key));
    }



    private PWXEditTextPreference getDataNumberPref()
    {
        return (findEditTextPreference(PrefKeys.iridiumgoDatanumberKey()));
    }



    private Preference getTrackingNotePref()
    {
        return (findPreferenceIfKeyed(PrefKeys.iridiumgoTrackinggpsNoteKey()));
    }

    /**
     * Prefers the stored summaryText and falls back to the helper's progress message only when
     * summaryText is null or empty. Since setSummaryText never stores an empty string, the
     * fallback is reached only before the first setSummaryText call. The non-breaking-space
     * placeholder clears actionEnabled as a side effect.
     */
    private String getCommandSummary()
    {
        String summary = getSummaryText();

        if (TextUtils.isEmpty(summary))
            summary = IridiumGOHelper.readProgressMessage();

        if ("\u00a0".equals(summary))
            setActionEnabled(false);

        return (summary);
    }

    private String getSummaryText()
    {
        return (summaryText);
    }


    /**
     * The command button reads "verify" until IridiumGOHelper reports verified settings, and
     * "apply" after that. onPreferencesReady resets that flag, so a fresh screen always starts
     * with the verify label.
     */
    private String getVerifyButtonLabel()
    {
        Resources rc = getResources();
        String verifyLabel = rc.getString(R.string.iridiumgo_comand_verify__label);

        if (IridiumGOHelper.hasVerifiedSettings())
            verifyLabel = rc.getString(R.string.iridiumgo_comand_apply__label);

        return (verifyLabel);
    }

    public Preference getVerifyButtonPref()
    {
        return ((getPreference(PrefKeys.iridiumgoCommandKey())));
    }

    public PWXListPreference getTrackingOptionPref()
    {
        return (findListPreference(PrefKeys.iridiumgoTrackingoptionKey()));
    }

    public PWXListPreference getGpsStatePref()
    {
        return (findListPreference(PrefKeys.iridiumgoGpsstateKey()));
    }

    /**
     * The entry values always start with two fixed options, and a third is added only when the
     * stored "IridiumGO_GPSState" is exactly 2. A stored 0 or 1 gives two values and a stored 2
     * gives three. getGpsStateLabels applies the same test, so entries and values stay the same
     * length.
     */
    private CharSequence[] getGpsStateValues()
    {
        List<CharSequence> a = new ArrayList<>();
        Resources rc = getResources();

        a.add(rc.getString(R.string.iridiumgo_gpsstateoption1__value));
        a.add(rc.getString(R.string.iridiumgo_gpsstateoption2__value));

        if (2L == SettingsManager.getSettingAsLongOrDefault("IridiumGO_GPSState", 0L))
            a.add(rc.getString(R.string.iridiumgo_gpsstateoption3__value));

        String[] s = new String[a.size()];
        a.toArray(s);

        return (s);
    }

    /**
     * Mirrors getGpsStateValues item for item. The two arrays are set on the same list preference
     * and must line up by index.
     */
    private CharSequence[] getGpsStateLabels()
    {
        List<CharSequence> a = new ArrayList<>();
        Resources rc = getResources();

        a.add(rc.getString(R.string.iridiumgo_gpsstateoption1__label));
        a.add(rc.getString(R.string.iridiumgo_gpsstateoption2__label));

        if (2L == SettingsManager.getSettingAsLongOrDefault("IridiumGO_GPSState", 0L))
            a.add(rc.getString(R.string.iridiumgo_gpsstateoption3__label));

        String[] s = new String[a.size()];
        a.toArray(s);

        return (s);
    }

    /**
     * The third label appears only when the stored tracking option is 2, and it is formatted with
     * the tracking recipient. If reading the recipient throws, the default "tracking-email" is
     * still used in the label.
     */
    private CharSequence[] getTrackingOptionLabels()
    {
        List<CharSequence> a = new ArrayList<>();
        Resources rc = getResources();

        a.add(rc.getString(R.string.iridiumgo_trackingoption1__label));
        a.add(rc.getString(R.string.iridiumgo_trackingoption2__label));

        long mode = SettingsManager.getSettingAsLongOrDefault("IridiumGO_TrackingOption", 0L);
        String recip = "tracking-email";

        try {
            recip = SettingsManager.getSettingAsStringOrDefault("IridiumGO_TrackingRecipient", "tracking-email");
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getTrackingOptionLabels -- " + "problem with device ip-address: ", e);
        }

        if (2L == mode)
            a.add(rc.getString(R.string.iridiumgo_trackingoption3__label, recip));

        String[] s = new String[a.size()];
        a.toArray(s);

        return (s);
    }

    /**
     * Uses the same condition as getTrackingOptionLabels, so for mode 2 both arrays have three
     * entries and otherwise two.
     */
    private CharSequence[] getTrackingOptionValues()
    {
        List<CharSequence> a = new ArrayList<>();
        Resources rc = getResources();

        a.add(rc.getString(R.string.iridiumgo_trackingoption1__value));
        a.add(rc.getString(R.string.iridiumgo_trackingoption2__value));

        if (2L == SettingsManager.getSettingAsLongOrDefault("IridiumGO_TrackingOption", 0L))
            a.add(rc.getString(R.string.iridiumgo_trackingoption3__value));

        String[] s = new String[a.size()];
        a.toArray(s);

        return (s);
    }

    private PreferenceCategory getServerCategory()
    {
        String key = PrefKeys.iridiumgoSettingsCategoryKey();
        return (findCategory(key));
    }

    /**
     * Returns null for a null key or when no preference with that key exists. Each builder method
     * treats that null as a failed precondition and returns false. The cast assumes the key names
     * a PreferenceCategory.
     */
    private PreferenceCategory findCategory(String categoryKey)
    {
        if (null == categoryKey) {
            CLogger.warn(TAG, "getPref_IridiumGO_Category -- categoryKey is null!");
            return (null);
        }

        PreferenceCategory pc = (PreferenceCategory)findPreference(categoryKey);

        if (null == pc)
            new StringBuilder().append("Didn't find the expected Category: ").append(categoryKey).append(" ... exiting!");
        else
            new StringBuilder().append("Found category -- title: ").append(pc.getTitle()).append(" ; key: ").append(categoryKey);

        return (pc);
    }

    /**
     * Null or empty text is stored as a single non-breaking space, with hasSummary false. That
     * placeholder keeps a visible but blank summary, and getCommandSummary and the string-update
     * handler test for it.
     */
    private void setSummaryText(String text)
    {
        hasSummary = !TextUtils.isEmpty(text);
        summaryText = !hasSummary?"\u00a0":text;
    }



    /**
     * Does nothing when no settings activity is attached. The dialog reference is kept in
     * notFoundDialog until removeReferences clears it.
     */
    private void showNotFoundDialog()
    {
        if (null == getSettingsActivity())
            return;

        notFoundDialog = (OkDialogFragment)OkDialogFragment.makeOKDialog("Iridium GO!", CANT_FIND_GO_DEVICE);

        notFoundDialog.show(getParentFragmentManager(), "iridiumGO-not-found");
    }


    /**
     * A failure to read the flag is logged and treated as false, which keeps the ICCID and
     * data-number fields off the screen.
     */
    private boolean showHiddenParams()
    {
        boolean show;

        try {
            show = SettingsManager.getSettingAsBoolean("IridiumGO_ShowHiddenParams");
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "showHiddenIridiumGOParams -- " + "problem with key: " + "IridiumGO_ShowHiddenParams", e);
            show = false;
        }

        return (show);
    }



    /**
     * Creates the command button when it is missing and otherwise refreshes its title and summary
     * in place, so repeated rebuilds reuse one button. It returns false only when the category is
     * missing or the button cannot be created. A failure to add the tracking note is logged but
     * does not fail the method.
     */
    private boolean updateCommandButton()
    {
        new StringBuilder().append("updateCommandButton -- ").append("starting...");

        String catKey = PrefKeys.iridiumgoSettingsCategoryKey();
        PreferenceCategory cat = findCategory(catKey);

        if (null == cat) {
            CLogger.warn(TAG, "updateCommandButton -- " + "unexpected initial conditions");
            return (false);
        }

        Preference btn = getVerifyButtonPref();
        Resources rc = getResources();
        Context context = getContext();
        SettingsBase sab = getSettingsActivity();

        // The title comes from the verified-state label, and the summary comes from summaryText or
        // the helper's progress message.
        final String DEFAULT_COMMAND_LABEL = getVerifyButtonLabel();

        String commandLabel = getCommandSummary();

        String key = PrefKeys.iridiumgoCommandKey();

        if (null == btn) {
            if (null == SettingsBase.addButtonPreference(context, cat, key, DEFAULT_COMMAND_LABEL,
                    commandLabel, catKey,
                    R.layout.item_verifysetns_button_preference)) {
                new StringBuilder().append("updateCommandButton -- ").append("failed to create button pref");
                return (false);
            }
        } else {
            btn.setTitle(DEFAULT_COMMAND_LABEL);
            btn.setSummary(commandLabel);
        }

        // The note is added only when it is absent, so calling this on every rebuild adds it once.
        if (null == getTrackingNotePref()) {
            try {
                String notePref = rc.getString(R.string.iridiumgo_trackinggps_note__label);
                SettingsBase.addNotePreference(context, cat, PrefKeys.iridiumgoTrackinggpsNoteKey(), notePref, catKey);
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "updateCommandButton -- " + "problem adding 'tracking-n-GPS' note", e);
            }
        }

        new StringBuilder().append("updateCommandButton -- ").append("done");

        return (true);
    }

    /**
     * Creates the GPS-state list when it is absent, then refreshes its entries, values and
     * selected index from the stored settings each time. It is called during the build and again
     * when the verified-settings property update arrives.
     */
    private boolean updateGpsState()
    {
        new StringBuilder().append("updateGPSState -- ").append("starting...");

        String catKey = PrefKeys.iridiumgoSettingsCategoryKey();
        PreferenceCategory cat = findCategory(catKey);

        if (null == cat) {
            CLogger.warn(TAG, "updateGPSState -- " + "unexpected initial conditions");
            return (false);
        }

        Resources rc = getResources();
        Context context = getContext();
        SettingsBase sab = getSettingsActivity();

        boolean ok = true;
        String key = PrefKeys.iridiumgoGpsstateKey();

        String title = rc.getString(R.string.iridiumgo_gpsstate__label);
        String dialogTitle = rc.getString(R.string.general_dialog_list__title);

        PWXListPreference listPref = getGpsStatePref();
        if (null == listPref)
            listPref = SettingsBase.addListPreference(context, cat, key, title, dialogTitle, catKey);

        ok = (null != listPref);

        if (!ok) {
            new StringBuilder().append("updateGPSState -- ").append("failed to create gpsState pref");
            return (false);
        }

        listPref.setEntries(getGpsStateLabels());
        CharSequence[] values = getGpsStateValues();
        listPref.setEntryValues(values);

        // If the stored value cannot be read, the index stays 0 and the first entry is selected.
        // Otherwise the stored long is cast to int and used as a position in the entry values
        // built above.
        int idx = 0;

        try {
            idx = (int) SettingsManager.getSettingAsLongWithConversion(key);
        } catch (Exception e) {
            CLogger.warn(TAG, "updateGPSState -- " + "unable to get value for: " + key);
        }

        listPref.setValueIndex(idx);

        // The list stays disabled and unselectable until settings have been verified. The
        // "IridiumGOHasVerifiedSettings" event calls this method again to unlock it.
        if (!IridiumGOHelper.hasVerifiedSettings()) {
            listPref.setEnabled(false);
            listPref.setSelectable(false);
        } else {
            listPref.setEnabled(true);
            listPref.setSelectable(true);
        }

        new StringBuilder().append("updateGPSState -- ").append("done");

        return (ok);
    }

    /**
     * Does the same as updateGpsState for the tracking-option list. Its labels may include the
     * tracking recipient when the stored mode is 2.
     */
    private boolean updateTrackingOption()
    {
        new StringBuilder().append("updateTrackingOption -- ").append("starting...");

        String catKey = PrefKeys.iridiumgoSettingsCategoryKey();
        PreferenceCategory cat = findCategory(catKey);

        if (null == cat) {
            CLogger.warn(TAG, "updateTrackingOption -- " + "unexpected initial conditions");
            return (false);
        }

        Resources rc = getResources();
        Context context = getContext();
        SettingsBase sab = getSettingsActivity();

        boolean ok = true;
        String key = PrefKeys.iridiumgoTrackingoptionKey();

        String title = rc.getString(R.string.iridiumgo_trackingoption__label);
        String dialogTitle = rc.getString(R.string.general_dialog_list__title);

        PWXListPreference listPref = getTrackingOptionPref();
        if (null == listPref)
            listPref = SettingsBase.addListPreference(context, cat, key, title, dialogTitle, catKey);

        ok = (null != listPref);

        if (!ok) {
            new StringBuilder().append("updateTrackingOption -- ").append("failed to create tracking-option list pref");
            return (false);
        }

        listPref.setEntries(getTrackingOptionLabels());
        CharSequence[] values = getTrackingOptionValues();
        listPref.setEntryValues(values);

        int idx = 0;

        // A read failure leaves idx at 0. For example, a stored mode of 2 selects the third entry,
        // which exists only because the label and value builders added it for mode 2.
        try {
            idx = (int) SettingsManager.getSettingAsLongWithConversion(key);
        } catch (Exception e) {
            CLogger.warn(TAG, "updateTrackingOption -- " + "unable to get value for: " + key);
        }

        listPref.setValueIndex(idx);

        if (!IridiumGOHelper.hasVerifiedSettings()) {
            listPref.setEnabled(false);
            listPref.setSelectable(false);
        } else {
            listPref.setEnabled(true);
            listPref.setSelectable(true);
        }

        new StringBuilder().append("updateTrackingOption -- ").append("done");

        return (ok);
    }



    /**
     * Posts a progress message on the event bus under the property name
     * "IridiumGOProgressMessage", which onMessageEvent(PropertyStringUpdate) accepts. A null
     * message becomes the in-progress summary string. Nothing is posted when the settings activity
     * cannot be obtained.
     */
    private void postProgressMessage(String message)
    {
        AppCompatActivity activity = getIridiumSettings();

        if (null == activity)
            return;

        Resources resources = activity.getResources();
        String defaultMsg = resources.getString(R.string.iridiumgo_button_inprogress__summary);

        if (message == null)
            message = defaultMsg;

        // post message here!
        PropertyStringUpdate psu = new PropertyStringUpdate("IridiumSettings.CommandButton", "IridiumGOProgressMessage", message);
        BusHelper.post(psu);
    }


    /**
     * Drops the dialog reference before the base class releases its own references.
     */
    @Override
    protected void removeReferences()
    {
        notFoundDialog = null;

        super.removeReferences();
    }

    /**
     * Builds the server category first and the download-host category only if that succeeds. Any
     * exception thrown along the way is logged and reported as false, so onPreferencesRebuilt then
     * skips adding listeners.
     */
    private boolean addDynamicPreferences()
    {
        String prefix = "addDynamicPreferences -- ";

        Resources rc = getResources();
        boolean ok = true;
        SettingsBase act = getSettingsActivity();

        if (null == act) {
            CLogger.logAtPriority(TAG, Log.ERROR, prefix + "parent activity is null!");
            return (false);
        }

        try {
            ok = addServerSettings();

            if (ok)
                ok = addDownloadHosts();
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefix + "problem: ", e);
            ok = false;
        }

        return (ok);
    }


    /**
     * Adds or refreshes, in order, the credentials, tracking option, GPS state, hidden fields and
     * command button, stopping at the first step that returns false. It is also posted from the
     * list change listeners, and because each step reuses existing preferences, a rebuild
     * refreshes values instead of duplicating rows.
     */
    private boolean addServerSettings()
    {
        new StringBuilder().append("addServerSettings -- ").append("starting...");

        if (null == getServerCategory()) {
            CLogger.warn(TAG, "addServerSettings -- " + "unexpected initial conditions");
            return (false);
        }

        boolean ok = true;

        try {
            ok = addIridiumCredentials();

            if (ok)
                ok = updateTrackingOption();

            if (ok)
                ok = updateGpsState();

            // The ICCID and data-number rows are handled only when the hidden-parameters setting
            // is true; otherwise these steps are skipped.
            if (showHiddenParams()) {
                if (ok)
                    ok = addIccid();

                if (ok)
                    ok = addDataNumber();
            }

            // The command button comes last, after the lists are in place, so the button and its
            // note follow them in the category.
            if (ok)
                ok = updateCommandButton();
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "addServerSettings -- " + "problem: ", e);
            return (false);
        }

        new StringBuilder().append("addServerSettings -- ").append("done");

        return (ok);
    }



    /**
     * Adds or refreshes three credential rows: host address, username and password. Their keys
     * come from string resources rather than PrefKeys. Each row is created only if missing, and
     * each then shows the stored value. A missing or empty host or username shows "--".
     */
    private boolean addIridiumCredentials()
    {
        new StringBuilder().append("addIridiumCredentials -- ").append("starting...");

        String catKey = PrefKeys.iridiumgoSettingsCategoryKey();
        PreferenceCategory cat = findCategory(catKey);

        if (null == cat) {
            CLogger.warn(TAG, "addIridiumCredentials -- " + "unexpected initial conditions");
            return (false);
        }

        Resources rc = getResources();
        Context context = getContext();
        SettingsBase sab = getSettingsActivity();

        boolean ok = true;
        String key = rc.getString(R.string.iridiumgo_host__key);

        String title = rc.getString(R.string.iridiumgo_host__label);
        String dialogTitle = rc.getString(R.string.general_dialog_list__title);

        // add first edit pref
        PWXEditTextPreference textPref = getEditPref(key);
        if (null == textPref)
            textPref = SettingsBase.addTextPreference(context, cat, key, title, dialogTitle, "--", catKey);

        ok = (null != textPref);

        if (!ok) {
            new StringBuilder().append("addIridiumCredentials -- ").append("failed to create ip-address pref");
            return (false);
        }

        String ip = "--";
        try {
            ip =  SettingsManager.getSettingAsStringOrDefault(key, "--");
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "addIridiumCredentials -- " + "problem with device ip-address: ", e);
        }

        if (TextUtils.isEmpty(ip))
            ip = "--";

        // The stored text is refreshed on every call, including when the preference already
        // existed, so a rebuild shows the current stored value.
        textPref.setStoredText(ip); // pops 'key' as text to screen!

        // add 2nd edit preference
        key = rc.getString(R.string.iridiumgo_username__key);
        title = rc.getString(R.string.iridiumgo_username__label);

        textPref = getEditPref(key);
        if (null == textPref)
            textPref = SettingsBase.addTextPreference(context, cat, key, title, dialogTitle, "--", catKey);

        ok = (null != textPref);

        if (!ok) {
            new StringBuilder().append("addIridiumCredentials -- ").append("failed to create username pref");
            return (false);
        }

        String username =  "--";
        try {
            username =  SettingsManager.getSettingAsStringOrDefault(key, "--");
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "addIridiumCredentials -- " + "problem with device ip-address: ", e);
        }

        if (TextUtils.isEmpty(username))
            username = "--";

        textPref.setStoredText(username);

        // add 3rd edit preference
        key = rc.getString(R.string.iridiumgo_password__key);
        title = rc.getString(R.string.iridiumgo_password__label);

        // The password uses its own lookup and default. An unreadable or missing password becomes
        // an empty string rather than "--".
        PWXEditTextPreference pwp = findPasswordPreference(key);
        if (null == pwp)
            pwp = SettingsBase.addPasswordPreference(context, cat, key, title, null, "--", catKey);

        ok = (null != pwp);

        if (!ok) {
            new StringBuilder().append("addIridiumCredentials -- ").append("failed to create password pref");
            return (false);
        }

        String pwd =  "";
        try {
            pwd =  SettingsManager.getSettingAsStringOrDefault(key, "");
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "addIridiumCredentials -- " + "problem with device ip-address: ", e);
        }

        pwp.setStoredText(pwd);

        new StringBuilder().append("addIridiumCredentials -- ").append("done");

        return (ok);
    }

    /**
     * Shows the ICCID as a disabled, display-only row. Its text is the stored value, or "--" when
     * the value is empty or cannot be read.
     */
    private boolean addIccid()
    {
        new StringBuilder().append("addIccid -- ").append("starting...");

        String catKey = PrefKeys.iridiumgoSettingsCategoryKey();
        PreferenceCategory cat = findCategory(catKey);

        if (null == cat) {
            CLogger.warn(TAG, "addIccid -- " + "unexpected initial conditions");
            return (false);
        }

        Resources rc = getResources();
        Context context = getContext();
        SettingsBase sab = getSettingsActivity();

        boolean ok = true;
        String key = PrefKeys.iridiumgoIccidKey();

        String title = rc.getString(R.string.iridiumgo_iccid__label);
        String dialogTitle = rc.getString(R.string.general_dialog_list__title);

        PWXEditTextPreference textPref = getEditPref(key);
        String dn =  "--";
        String defaultDn =  "--";

        // If the read throws, defaultDn still holds its initial "--", so dn falls back to "--".
        try {
            defaultDn =  SettingsManager.getSettingAsStringOrDefault(key, "--");

            if (!TextUtils.isEmpty(defaultDn))
                dn = defaultDn;
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "addIccid -- " + "problem with iccid: ", e);
            dn = defaultDn;
        }


        if (null == textPref)
            textPref = SettingsBase.addTextPreference(context, cat, key, title, dialogTitle, dn, catKey);

        ok = (null != textPref);

        if (!ok) {
            new StringBuilder().append("addIccid -- ").append("failed to create iccid pref");
            return (false);
        }

        textPref.setStoredText(dn);
        // The row is disabled, so the user cannot edit it.
        textPref.setEnabled(false);

        new StringBuilder().append("addIccid -- ").append("done");

        return (ok);
    }


    /**
     * Adds or refreshes the data-number row. Unlike the other rows, it uses no "--" placeholder: a
     * missing value may pass null as the default, and the stored text is updated only when the
     * value is non-empty. Its change listener only stores the new value and does not trigger a
     * rebuild.
     */
    private boolean addDataNumber()
    {
        new StringBuilder().append("addDataNumber -- ").append("starting...");

        String catKey = PrefKeys.iridiumgoSettingsCategoryKey();
        PreferenceCategory cat = findCategory(catKey);

        if (null == cat) {
            CLogger.warn(TAG, "addDataNumber -- " + "unexpected initial conditions");
            return (false);
        }

        Resources rc = getResources();
        Context context = getContext();
        SettingsBase sab = getSettingsActivity();

        boolean ok = true;
        String key = PrefKeys.iridiumgoDatanumberKey();

        String title = rc.getString(R.string.iridiumgo_datanumber__label);
        String dialogTitle = rc.getString(R.string.general_dialog_list__title);

        String dn =  null;

        try {
            dn =  SettingsManager.getSettingAsString(key);
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "addDataNumber -- " + "problem with data number: ", e);
        }

        PWXEditTextPreference textPref = getDataNumberPref();
        if (null == textPref)
            textPref = SettingsBase.addTextPreference(context, cat, key, title, dialogTitle, dn, catKey);

        ok = (null != textPref);

        if (!ok) {
            new StringBuilder().append("addDataNumber -- ").append("failed to create data number pref");
            return (false);
        }

        if (!TextUtils.isEmpty(dn))
            textPref.setStoredText(dn);

        new StringBuilder().append("addDataNumber -- ").append("done");

        return (ok);
    }


    /**
     * Fills a separate category with four host-address rows, titled "IP Address 1" through "IP
     * Address 4". Each row shows its stored value, or "--" when the value is empty or unreadable.
     * It stops with false at the first row that cannot be created, leaving earlier rows in place.
     */
    private boolean addDownloadHosts()
    {
        String prefix = "addServerSettings -- ";

        new StringBuilder().append(prefix).append("starting...");

        String catKey = PrefKeys.iridiumgoServersettingsCategoryKey();
        PreferenceCategory cat = findCategory(catKey);

        if (null == cat) {
            CLogger.warn(TAG, prefix + "unexpected initial conditions");
            return (false);
        }

        Resources rc = getResources();
        Context context = getContext();
        SettingsBase sab = getSettingsActivity();

        boolean ok = true;
        final int MAX_PREFS = 4; // for 4 ip address

        String[] keys = {
                rc.getString(R.string.iridiumgo_dwnldhost1__key),
                rc.getString(R.string.iridiumgo_dwnldhost2__key),
                rc.getString(R.string.iridiumgo_dwnldhost3__key),
                rc.getString(R.string.iridiumgo_dwnldhost4__key),
        };

        // ip is reassigned on every pass, so no value carries over from one key to the next.
        String ip = "--";

        for (int i=0; i < MAX_PREFS; i++) {
            String key = keys[i];

            if (null == key)
                continue;

            PWXEditTextPreference textPref = getEditPref(key);

            try {
                ip =  SettingsManager.getSettingAsStringOrDefault(key, "--");
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefix + "problem with key: " + key, e);
                ip = "--";
            }

            if (TextUtils.isEmpty(ip))
                ip = "--";

            if (null == textPref)
                textPref = SettingsBase.addTextPreference(context, cat, key, String.format(Locale.US, "IP Address %d", (i + 1)), null, ip, catKey);

            ok = (null != textPref);

            if (!ok) {
                new StringBuilder().append(prefix).append("failed to create ip pref, key: ").append(key);
                return (false);
            }

            // Runs for both new and existing rows, so the shown text always matches the stored
            // value after a rebuild.
            textPref.setStoredText(ip);
        }

        new StringBuilder().append(prefix).append("done");

        return (ok);
    }


    /**
     * Handles boolean-style property updates on the main thread, in posting order. Each call logs
     * its elapsed time through AppUtils.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(PropertyUpdate pu)
    {
        String prefix = TAG + ".onMessageEvent [PropertyUpdate]";

        if (null == pu) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, prefix + " -- got null!");
            return;
        }

        long start = System.currentTimeMillis(); // snapshot

        String name = pu.getPropertyName();

        // The property name must not be null here, because a switch on a null String throws
        // NullPointerException.
        switch (name) {
            case "IridiumGOHasVerifiedSettings":
                // Verification changes whether the two lists are enabled, so both are refreshed.
                updateTrackingOption();
                updateGpsState();
                break;

            case "IridiumGOCantFindDevice":
                // Only summaryText changes here. The button shows the failure summary the next
                // time updateCommandButton runs, for example on a string update or a rebuild.
                showNotFoundDialog();
                setSummaryText(getResources().getString(R.string.iridiumgo_button_failed__summary));
                break;

            case "IridiumGOProgressMessage":
                // nothing to do
                break;

            default:
                CLogger.logAtPriority(TAG, Log.ERROR, prefix + " DON'T know how to handle property: " + name);
                break;
        }

        AppUtils.logElapsedTime(start, prefix, null);
    }

    /**
     * Accepts only the progress and verify-settings property names and logs any other name as an
     * error. For the accepted names, the message becomes the button summary and the button is
     * redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(PropertyStringUpdate psu)
    {
        String prefix = TAG + ".onMessageEvent [PropertyStringUpdate]";

        if (null == psu) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, prefix + " -- got null!");
            return;
        }

        long start = System.currentTimeMillis(); // snapshot

        String name = psu.getPropertyName();
        boolean isProgressMessage = "IridiumGOProgressMessage".equals(name);

        boolean isVerifySettingsMessage = "IridiumGOVerifySettingsMessage".equals(name);

        if (!isProgressMessage && !isVerifySettingsMessage) {
            CLogger.logAtPriority(TAG, Log.ERROR, prefix + " DON'T know how to handle property: " + name);
        } else {
            String message = psu.getPropertyString(); // set by caller

            // Only a progress message consisting of exactly the non-breaking-space placeholder
            // counts as "try again"; verify-settings messages are used as they arrive.
            boolean isTryAgain = isProgressMessage && "\u00a0".equals(message);

            if (isTryAgain) {
                // an empty progress message is replaced by the downloader's verify message
                BaseDownloader d = BaseDownloader.getInstance();
                if (null != d)
                    message = d.getVerifyMessage();
            }

            // The summary must be stored before updateCommandButton runs, because the button reads
            // it back through getCommandSummary. An empty message from the downloader turns back
            // into the placeholder here.
            setSummaryText(message);
            updateCommandButton();
        }

        AppUtils.logElapsedTime(start, prefix, null);
    }

    /**
     * Turns a device-ready event into the success summary by posting it as a progress message.
     * That message then comes back through the string-update handler, which updates the button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(IridiumGoReady igr)
    {
        String prefix = TAG + ".onMessageEvent [IridiumGoReady]";

        if (null == igr) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, prefix + " -- got null!");
            return;
        }

        Resources rc = getResources();
        String summary = rc.getString(R.string.iridiumgo_button_success__summary);
        postProgressMessage(summary);
    }

    /**
     * Registers for events only while the fragment is started, matching the unregister call in
     * onStop.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        BusHelper.register(this);
    }

    /**
     * Unregisters before the base stop runs, so no event handler runs on a stopped fragment. It
     * then asks the helper to verify settings, and any exception from that call is only logged.
     */
    @Override
    public void onStop()
    {
        BusHelper.unregister(this);

        super.onStop();

        try {
            IridiumGOHelper.verifySettings();
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "Problem invoking IridiumGOHelper function", e);
        }

    }

    /**
     * Runs after a successful build and attaches change and click listeners to the tracking list,
     * GPS list, command button and data-number row. It needs both the IridiumGOOptionsSettings
     * activity and the fragment's Handler; without either, it returns before attaching anything
     * and listenersAdded stays unchanged. A missing preference is logged and skipped, and the
     * remaining listeners are still attached.
     */
    @Override
    protected void markListenerRemovalNeeded()
    {
        String prefix = TAG + ".addPreferenceListeners -- ";

        super.markListenerRemovalNeeded();

        IridiumGOOptionsSettings settings = getIridiumSettings();

        if (settings == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, prefix + "activity was null! EXITING");
            return;
        }

        Handler h = getHandler();

        if (null == h) {
            new StringBuilder().append(getClassname()).append(prefix).append("handler was null!");
            return;
        }

        OffshoreSettingsManager osm = OffshoreSettingsManager.getInstance();
        new StringBuilder().append(getClassname()).append(" -- Adding listeners for fragment");

        // set listener on tracking-option pref
        Preference pref = getTrackingOptionPref();

        if (null != pref) {
            String key = pref.getKey();
            new StringBuilder().append(getClassname()).append(prefix).append("adding listener for: ").append(key);

            // Stores the new choice under the key captured when the listener was attached. It then
            // posts addServerSettings with zero delay, so the rebuild runs after this callback
            // returns and the list entries are recomputed from the stored settings. Returning true
            // lets the list accept the change.
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    PWXListPreference pref = (PWXListPreference)preference;

                    String changePrefix = prefix + " {onPreferenceChange} ";
                    CLogger.logAtPriority(TAG, Log.DEBUG, changePrefix + pref.getKeyLabel() + "changed to: " + newValue);

                    SettingsManager.addSettingNative(key, newValue, prefix);

                    // rebuild the settings using the updated preference value
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            addServerSettings();
                        }
                    }, 0L);

                    return (true);
                }
            });

        } else
            CLogger.warn(TAG, getClassname() + " " + "Failed to find tracking-option pref!");

        // set listener on GPS state pref
        pref = getGpsStatePref();

        if (null != pref) {
            String key = pref.getKey();
            new StringBuilder().append(getClassname()).append(prefix).append("adding listener for: ").append(key);

            // Behaves the same as the tracking-option listener. A new GPS state is stored, then
            // the server settings are rebuilt on the Handler.
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    PWXListPreference pref = (PWXListPreference) preference;

                    String changePrefix = prefix + " {onPreferenceChange} ";
                    CLogger.logAtPriority(TAG, Log.DEBUG, changePrefix + pref.getKeyLabel() + "changed to: " + newValue);

                    SettingsManager.addSettingNative(key, newValue, prefix);

                    // rebuild the settings using the updated preference value
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addServerSettings();
                        }
                    }, 0L);

                    return (true);
                }
            });
        } else
            CLogger.warn(TAG, getClassname() + " " + "Failed to find gps-state pref!");


        // set listener for the button
        pref = getVerifyButtonPref();

        if (null != pref) {
            final Handler handler = h;
            new StringBuilder().append(prefix).append("adding listener for Verify button");

            // Work is posted to the Handler rather than done inside the click callback. The posted
            // task starts the helper's progress timer, posts the in-progress summary, then applies
            // the settings if they are verified or verifies them otherwise. Exceptions are logged
            // and not rethrown.
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new StringBuilder().append(getClassname()).append(".onPreferenceClick[iridiumCommandButton] fired");

                    // handle UI updates in a separate task
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try {
                                IridiumGOHelper.startProgressTimer();
                                postProgressMessage(null); //posts 'in progress' message

                                if (IridiumGOHelper.hasVerifiedSettings())
                                    IridiumGOHelper.applySettings();
                                else
                                    IridiumGOHelper.verifySettings();

                            } catch (Exception e) {
                                CLogger.errorWithThrowable(TAG, "Problem invoking IridiumGOHelper function", e);
                            }
                        }
                    }, 0L);

                    return (true);
                }
            });
        } else
            CLogger.warn(TAG, getClassname() + " " + "Failed to find iridiumCommand Button!");

        pref = getDataNumberPref();

        if (null != pref) {
            String key = pref.getKey();
            new StringBuilder().append(getClassname()).append(prefix).append("adding listener for: ").append(key);

            // Only stores the new data number; no rebuild is posted, since no other row depends on
            // it.
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    PWXEditTextPreference pref = (PWXEditTextPreference) preference;

                    String changePrefix = prefix + " {onPreferenceChange} ";
                    CLogger.logAtPriority(TAG, Log.DEBUG, changePrefix + pref.getKeyLabel() + "changed to: " + newValue);

                    SettingsManager.addSettingNative(key, newValue, prefix); // store the new value

                    return (true);
                }
            });
        } else
            CLogger.warn(TAG, getClassname() + " " + "Failed to find tracking-option pref!");

        // This is set even when some target preferences were missing. removePreferenceListeners
        // uses it to skip clearing when nothing was attached.
        listenersAdded = true; // say have added

    }


    /**
     * Builds the dynamic preferences under a shared static lock and attaches listeners only when
     * every build step succeeded. After a failure the screen may be partly built but has no
     * listeners.
     */
    @Override
    protected void onPreferencesRebuilt()
    {
        // since may be multiple threads doing this, synchronize on it
        synchronized (LOCK) {
            boolean ok = addDynamicPreferences();

            if (ok)
                markListenerRemovalNeeded();
            else
                CLogger.logAtPriority(TAG, Log.ERROR, "buildDynamicPrefsForFragment -- " + "problem adding prefs (no listeners added either)");

        } // end of synchronize
    }

    /**
     * The early return for listenersAdded false still runs the finally block. So
     * clearListenerRemovalNeeded and the base removal always run, even when nothing was attached
     * or clearing threw.
     */
    @Override
    protected void removePreferenceListeners()
    {
        String prefix = TAG + ".removePreferenceListeners -- ";

        try {
            if (!listenersAdded) {
                return;
            }

            clearPreferenceListener(getTrackingOptionPref());
            clearPreferenceListener(getGpsStatePref());

            // The command button has a click listener rather than a change listener, so it is
            // cleared directly instead of through clearPreferenceListener.
            Preference pref = getVerifyButtonPref();
            if (null != pref)
                pref.setOnPreferenceClickListener(null);

            clearPreferenceListener(getDataNumberPref());

            listenersAdded = false; // say removed
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefix + "problem removing listeners: ", e);
        } finally {
            clearListenerRemovalNeeded(); // say we are done

            super.removePreferenceListeners(); // call base class implementation
        }
    }


    /**
     * Resets the screen state each time the preferences are ready. The command is enabled again,
     * the summary goes back to the initial text, and the helper's verified flag is cleared. As a
     * result, the button shows the verify label and the two lists are disabled on their next
     * update.
     */
    @Override
    protected void onPreferencesReady()
    {
        setActionEnabled(true);

        Resources rc = getResources();
        String initial = rc.getString(R.string.iridiumgo_button_first__summary);
        setSummaryText(initial);

        IridiumGOHelper.resetHasVerifiedSettings();
    }
}
