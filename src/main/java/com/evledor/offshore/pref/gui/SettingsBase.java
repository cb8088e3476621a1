/*
 * Base activity for preference screens. onCreate runs initSettings and then initActivity, which
 * sets the layout and reads the launching Intent's URL, mapping name and title extras. It then
 * creates the preference fragment, configures the action bar and registers the result launchers.
 * After each base step a checkXCalled guard throws if a subclass override skipped calling through.
 * While the screen is open, onSharedPreferenceChanged collects changed user keys into dirtyList.
 * finish merges in the keys that child panes recorded under the "Internal_ChildpanePrefChangeList"
 * setting, commits, restores or only reports them according to saveAction, and returns them to the
 * caller in a result Intent. EventBus registration lasts from onStart to onStop, and
 * location-permission results update the "DeviceLocation_Enabled" setting and rebuild the
 * fragment.
 */
package com.evledor.offshore.pref.gui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import actionbar.ActionBarHelper;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;

import app.flakey.HttpClientRequestFactory;
import com.evledor.mobile.android.locn.DeviceLocation;
import com.evledor.mobile.android.locn.LocationPermissions;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWXDatePreference;
import com.evledor.mobile.android.pref.widget.PWXEditNumberPreference;
import com.evledor.mobile.android.pref.widget.PWXEditTextPreference;
import com.evledor.mobile.android.pref.widget.PWXListPreference;
import com.evledor.mobile.android.pref.widget.PWXTimePreference;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.MapUtils;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.R;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.NetworkConnectionChanged;
import com.evledor.offshore.eventbus.SettingUpdate;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.ported.PollTimer;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;
import com.evledor.offshore.pref.widget.PWXPasswordPreference;
import com.evledor.util.Alerter;
import com.evledor.util.SentryHelper;

import app.location.PermissionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressWarnings("unused")

public abstract class SettingsBase extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, PermissionCallback
{
    /**
     * Log tag for most messages in this class, and also a prefix inside several message texts.
     */
    private static final String TAG = "SetgBase";
    /**
     * Separate tag used only by the EventBus handlers, so their log lines can be filtered apart
     * from the rest.
     */
    private static final String EVENT_TAG = TAG + ".EBus";

    /**
     * getMenuResId returns this value unless a subclass overrides it.
     */
    public static final int NO_MENU_RESID          = 0;
    public static final int INVALID_MENU_RESID     = -1;

    /**
     * The mode stays STATIC unless setFragmentMode is called, and isDynamicMode is true only for
     * DYNAMIC.
     */
    protected enum FragmentMode { STATIC, DYNAMIC }

    /**
     * Short name of the concrete subclass, set in the constructor so log and exception messages
     * name the actual screen.
     */
    private volatile String logName;

    /**
     * Keys of user preferences changed on this screen, held without duplicates. It is null until
     * setupSettings creates it, so addDirtyKey before setup only logs a warning and drops the key.
     */
    private volatile ArrayList<String> dirtyList;
    /**
     * url, mappingName and title are copied from the launch extras in loadBundleParams and written
     * back unchanged into the result Intent by returnChangedPrefs.
     */
    private volatile String            url;
    private volatile String            mappingName;
    private volatile String            title;
    /**
     * Set only after a successful commit in writeOrDiscardChanges. It is cleared by markResumed
     * and by every user-pref change, so each batch of changes is committed once.
     */
    private volatile boolean           saved;
    /**
     * When true, returnChangedPrefs stops after writing or discarding and leaves the
     * RESULT_CANCELED result set in setupSettings.
     */
    private volatile boolean           rebuildForced;
    /**
     * Together with a non-null fragment, this must be true before requestRebuild touches the
     * fragment.
     */
    private volatile boolean           fragmentAttached;
    /**
     * Read by writeOrDiscardChanges for its SharedPreferences and by requestRebuild. finish sets
     * it to null.
     */
    private volatile PWPreferenceFragmentBase fragment;
    /**
     * Decides what writeOrDiscardChanges does with the dirty keys: commit them, restore the
     * earlier values, or leave them alone.
     */
    private volatile SaveAction        saveAction = SaveAction.SAVE;
    private volatile FragmentMode      fragmentMode = FragmentMode.STATIC;
    private volatile boolean           finishing;
    /**
     * Each of these flags is set by a base step and tested by the matching checkXCalled method. A
     * subclass override that skips the base call makes that check throw BaseRuntimeException.
     */
    private volatile boolean           initDone;
    private volatile boolean           setupDone;
    private volatile boolean           setupFinished;
    private volatile boolean           cleanupDone;
    private volatile boolean           resetDone;
    /**
     * Set by lockSettings. When true, setupSettings ignores a failed loadBundleParams instead of
     * finishing the activity.
     */
    private volatile boolean           settingsLocked;
    private volatile boolean           initializing;

    // android result launchers for requesting/processing permissions.
    private ActivityResultLauncher<String[]> permissionLauncher;

    // launcher to allow settings fragments to launch external activities
    private ActivityResultLauncher<Intent>   intentLauncher;

    private volatile List<String> pendingKeys;

    /**
     * Bound to the main looper, so posted runnables run on the UI thread whatever thread posts
     * them. onStop clears its whole queue.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True from the moment refreshActionBar posts its runnable until that runnable starts. onStart
     * reposts when it is still true, because onStop removed the pending callback.
     */
    private volatile boolean refreshPending;

    /**
     * pendingKeys is created empty here. dirtyList is only created later, in setupSettings.
     */
    public SettingsBase()
         { super(); logName = CLogger.shortClassName(getClass().getName());  pendingKeys = new ArrayList<>(); }

    // ============================ Preference builders

    protected static Preference addButtonPreference(Context context, PreferenceGroup parent, String key, String title,
                                                    String summary, String dependencyKey, int layoutResId) {
        // A null key throws, unlike addPlainPreference and addPreferenceCategory, where the key is
        // optional.
        if (key == null) {
            CLogger.warn(TAG, "addButtonPreference -- must provide a key value!");
            throw new BaseRuntimeException("addButtonPreference -- must provide a key value!");
        }

        // Selectable, enabled plain Preference with a caller-chosen layout. The summary is applied
        // only when non-null.
        Preference pref = new Preference(context);
        pref.setKey(key);
        pref.setLayoutResource(layoutResId);
        pref.setTitle(title);

        if (summary != null)
            pref.setSummary(summary);

        pref.setSelectable(true);
        pref.setEnabled(true);

        // When the parent refuses the preference, the builder logs and returns null, so callers
        // must null-check the result before using it.
        if (!parent.addPreference(pref)) {
            CLogger.infoWithTag(TAG, "Failed to add button preference to parent");
            return null;
        }

        // The dependency is set only after the preference is in the parent. androidx throws
        // IllegalStateException when an attached preference depends on a key that is not in its
        // hierarchy.
        if (dependencyKey != null)
            pref.setDependency(dependencyKey);

        return pref;
    }

    protected static PWXCheckBoxPreference addCheckBoxPreference(Context context, PreferenceGroup parent, String key,
                                                                 String title, boolean defaultValue, String dependencyKey) {
        if (key == null) {
            CLogger.warn(TAG, "addCheckBoxPreference -- must provide a key value!");
            throw new BaseRuntimeException("addCheckBoxPreference -- must provide a key value!");
        }

        // The key goes through the widget's constructor. setDefaultValue applies only when no
        // value has been persisted for that key yet.
        PWXCheckBoxPreference pref = new PWXCheckBoxPreference(context, key);
        pref.setPersistent(true);
        pref.setTitle(title);
        pref.setEnabled(true);
        pref.setDefaultValue(defaultValue);

        if (!parent.addPreference(pref)) {
            CLogger.infoWithTag(TAG, "Failed to add checkbox to parent");
            return null;
        }

        if (dependencyKey != null)
            pref.setDependency(dependencyKey);

        return pref;
    }

    /**
     * A null defaultValue falls back to PWXDatePreference.getTodayString(). summary is applied
     * only when non-null.
     */
    protected static PWXDatePreference addDatePreference(Context context, PreferenceGroup parent, String key, String title,
                                                         String summary, String defaultValue, String dependencyKey) {
        if (key == null) {
            CLogger.warn(TAG, "addDatePreference -- must provide a key value!");
            throw new BaseRuntimeException("addDatePreference -- must provide a key value!");
        }

        PWXDatePreference pref = new PWXDatePreference(context);
        pref.setKey(key);
        pref.setPersistent(true);
        pref.setTitle(title);
        // A null default becomes today's date string, so the widget always starts with some date.
        pref.setDate(defaultValue == null ? PWXDatePreference.getTodayString() : defaultValue);

        if (summary != null)
            pref.setSummaryText(summary);

        if (!parent.addPreference(pref)) {
            CLogger.infoWithTag(TAG, "Failed to add date preference to parent");
            return null;
        }

        if (dependencyKey != null)
            pref.setDependency(dependencyKey);

        return pref;
    }

    protected static PWXListPreference addListPreference(Context context, PreferenceGroup parent, String key, String title,
                                                         String value, String dependencyKey) {
        if (key == null) {
            CLogger.warn(TAG, "addListPreference -- must provide a key value!");
            throw new BaseRuntimeException("addListPreference -- must provide a key value!");
        }

        PWXListPreference pref = new PWXListPreference(context);
        pref.setKey(key);
        pref.setPersistent(true);
        pref.setTitle(title);
        pref.setDialogTitle(value);

        // The stored value is preset only for a non-null value. A null leaves the list widget's
        // own state in place.
        if (value != null)
            pref.setValue(value);

        if (!parent.addPreference(pref)) {
            CLogger.infoWithTag(TAG, "Failed to add list preference to parent");
            return null;
        }

        if (dependencyKey != null)
            pref.setDependency(dependencyKey);

        return pref;
    }

    protected static Preference addNotePreference(Context context, PreferenceGroup parent, String key, String title,
                                                  String dependencyKey) {
        // Note rows are plain, non-selectable preferences drawn with the custom note layout.
        return addPlainPreference(context, parent, key, title, dependencyKey, R.layout.custom_note_preference);
    }

    protected static Preference addPlainPreference(Context context, PreferenceGroup parent, String key, String title,
                                                   String dependencyKey, int layoutResId) {
        // No key check here: informational rows may be keyless, and a null key is simply not set.
        Preference pref = new Preference(context);

        if (key != null)
            pref.setKey(key);

        pref.setLayoutResource(layoutResId);
        // A null title becomes a single space.
        pref.setTitle(title == null ? " " : title);
        // Non-selectable, so tapping the row does nothing.
        pref.setSelectable(false);

        if (!parent.addPreference(pref)) {
            CLogger.infoWithTag(TAG, "Failed to add plain preference to parent");
            return null;
        }

        if (dependencyKey != null)
            pref.setDependency(dependencyKey);

        return pref;
    }

    protected static PWXEditNumberPreference addNumericPreference(Context context, PreferenceGroup parent, String key,
                                                                  String title, String message, String defaultValue,
                                                                  String dependencyKey) {
        if (key == null) {
            CLogger.warn(TAG, "addNumericPreference -- must provide a key value!");
            throw new BaseRuntimeException("addNumericPreference -- must provide a key value!");
        }

        PWXEditNumberPreference pref = new PWXEditNumberPreference(context);
        pref.setKey(key);
        pref.setPersistent(true);
        pref.setTitle(title);
        pref.setDialogTitle(title);

        // The default is applied only when PWXEditNumberPreference.isNumber accepts it. For
        // example, "15" sets both the number and the text, while "abc" is ignored.
        if (defaultValue != null && PWXEditNumberPreference.isNumber(defaultValue)) {
            pref.setNumber(defaultValue);
            pref.setText(defaultValue);
        }

        if (message != null)
            pref.setDialogMessage(message);

        if (!parent.addPreference(pref)) {
            CLogger.infoWithTag(TAG, "Failed to add numeric preference to parent");
            return null;
        }

        if (dependencyKey != null)
            pref.setDependency(dependencyKey);

        return pref;
    }

    protected static PWXPasswordPreference addPasswordPreference(Context context, PreferenceGroup parent, String key,
                                                                 String title, String message, String defaultValue,
                                                                 String dependencyKey) {
        if (key == null) {
            CLogger.warn(TAG, "addPasswordPreference -- must provide a key value!");
            throw new BaseRuntimeException("addPasswordPreference -- must provide a key value!");
        }

        PWXPasswordPreference pref = new PWXPasswordPreference(context);
        pref.setKey(key);
        pref.setPersistent(true);
        pref.setTitle(title);
        pref.setDialogTitle(title);
        // The default is both registered as the default value and shown as the current text, even
        // when it is null.
        pref.setDefaultValue(defaultValue);
        pref.setText(defaultValue);

        if (message != null)
            pref.setDialogMessage(message);

        if (!parent.addPreference(pref)) {
            CLogger.infoWithTag(TAG, "Failed to add password preference to parent");
            return null;
        }

        if (dependencyKey != null)
            pref.setDependency(dependencyKey);

        return pref;
    }

    protected static PreferenceCategory addPreferenceCategory(Context context, PreferenceGroup parent, String key,
                                                              String title, String summary, String dependencyKey) {
        // Categories accept a null key and use a layout that can show a summary beneath the title.
        PreferenceCategory category = new PreferenceCategory(context);

        if (key != null)
            category.setKey(key);

        category.setTitle(title);

        if (summary != null)
            category.setSummary(summary);

        category.setLayoutResource(R.layout.custom_preference_category_with_summary);
        category.setEnabled(true);

        if (!parent.addPreference(category)) {
            CLogger.infoWithTag(TAG, "Failed to add category to parent");
            return null;
        }

        if (dependencyKey != null)
            category.setDependency(dependencyKey);

        return category;
    }

    protected static PWXEditTextPreference addTextPreference(Context context, PreferenceGroup parent, String key,
                                                             String title, String message, String defaultValue,
                                                             String dependencyKey) {
        if (key == null) {
            CLogger.warn(TAG, "addTextPreference -- must provide a key value!");
            throw new BaseRuntimeException("addTextPreference -- must provide a key value!");
        }

        PWXEditTextPreference pref = new PWXEditTextPreference(context);
        pref.setKey(key);
        pref.setPersistent(true);
        pref.setTitle(title);
        pref.setDialogTitle(title);

        // The text and the dialog message are set only when non-null. The dialog title always
        // mirrors the title.
        if (defaultValue != null)
            pref.setText(defaultValue);

        if (message != null)
            pref.setDialogMessage(message);

        if (!parent.addPreference(pref)) {
            CLogger.infoWithTag(TAG, "Failed to add edit-text preference to parent");
            return null;
        }

        if (dependencyKey != null)
            pref.setDependency(dependencyKey);

        return pref;
    }

    protected static PWXTimePreference addTimePreference(Context context, PreferenceGroup parent, String key, String title,
                                                         String summary, long defaultTime, String dependencyKey) {
        if (key == null) {
            CLogger.warn(TAG, "addTimePreference -- must provide a key value!");
            throw new BaseRuntimeException("addTimePreference -- must provide a key value!");
        }

        PWXTimePreference pref = new PWXTimePreference(context);
        pref.setKey(key);
        pref.setPersistent(true);
        pref.setTitle(title);
        // defaultTime is passed to setOffset as the widget's initial time value.
        pref.setOffset(defaultTime);

        if (summary != null)
            pref.setSummaryText(summary);

        if (!parent.addPreference(pref)) {
            CLogger.infoWithTag(TAG, "Failed to add date time preference to parent");
            return null;
        }

        if (dependencyKey != null)
            pref.setDependency(dependencyKey);

        return pref;
    }

    // ============================ Implementation Methods [Protected]

    protected boolean didHandleMenuSelection(MenuItem item)
         { CLogger.logAtPriority(TAG, Log.ERROR, "SetgBase.didHandleMenuSelection -- need to override this"); return false; }

    /**
     * Subclasses that provide a menu override this to return its resource id.
     */
    protected int getMenuResId() { return NO_MENU_RESID; }

    protected boolean handleExtraMenu(MenuItem item) { return false; }

    /**
     * Called at the start of onResume, so the next writeOrDiscardChanges is allowed to commit
     * again.
     */
    protected void markResumed()     { saved = false; }
    /**
     * Read by refreshLayout and initActivityView. Overriding it to return false stops the screen
     * from locking its orientation.
     */
    protected boolean shouldLockOrientation() { return true; }

    /**
     * A null title or subtitle becomes an empty string in setupActionBar.
     */
    protected abstract String getScreenTitle();

    protected abstract String getScreenSubtitle();

    /**
     * Tag used for the final onStop and onDestroy log lines.
     */
    private static final String DIE = "!!!";

    /**
     * True for non-null keys that do not start with "Dev_". For example, "Units" counts as a user
     * pref, while "Dev_Trace" and null do not.
     */
    protected boolean isUserPref(String key)  { return key != null && (key == null || !key.startsWith("Dev_")); }

    // ============================ Protected

    private static final String TOAST_TITLE_SEPARATOR = ":- ";

    protected String getLogName()        { return logName; }

    public Handler getMainHandler()      { return mainHandler; }

    /**
     * Defers the action bar rebuild by 100 ms through the main handler. Each call posts its own
     * runnable, so rapid calls run setupActionBar several times.
     */
    @Keep
    public void refreshActionBar()
    {
        // Nothing is posted once the activity is finishing.
        if (isFinishing())
            return;

        final String TASK_TAG = "SB-refreshActionBar";

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Cleared first, so the flag is reset even if setupActionBar throws.
                refreshPending = false;
                try {
                    // Checked again because the activity may have started finishing during the 100
                    // ms delay.
                    if (isFinishing())
                        return;
                    setupActionBar();
                    invalidateOptionsMenu();
                } catch (Exception e) {
                    CLogger.errorWithThrowable(TASK_TAG, "Problem in " + TASK_TAG, e);
                }
            }
        };

        Handler handler = getMainHandler();

        if (handler != null) {
            refreshPending = true;
            handler.postDelayed(runnable, 100);
        }
    }
    /**
     * Runs on every configuration change and locks the orientation again when
     * shouldLockOrientation allows it.
     */
    protected void refreshLayout() {
        if(shouldLockOrientation()) AppUtils.lockScreenOrientation(this);
    }

    public void setFragment(PWPreferenceFragmentBase frag) { fragment = frag; }
    public PWPreferenceFragmentBase getFragment() { return fragment; }

    protected ArrayList<String> getDirtyList()         { return dirtyList; }

    /**
     * Subclass hook that creates the preference fragment. The base version only logs a warning.
     */
    protected void createPrefFragment() { // subclasses, particularly ones that implement 'sub-panes' should override this!
        CLogger.warn(TAG, "SetgBase.getPWPrefFragment -- subclasses, particularly ones that implement 'sub-panes' should override this!");
    }

    public void setFragmentMode(FragmentMode mode) { fragmentMode = mode; }
    private FragmentMode getFragmentMode()         { return fragmentMode; }

    protected boolean isRebuildForced()  { return rebuildForced; }
    private boolean isNotLocked()        { return !settingsLocked; }
    protected boolean isFragmentAttached() { return fragmentAttached; }
    protected boolean isNotSaved()       { return !saved; }

    public boolean isDynamicMode()       { return FragmentMode.DYNAMIC == getFragmentMode(); }

    /**
     * Returns false for a null key or a null or empty list. Otherwise it is a linear contains
     * check on dirtyList.
     */
    protected boolean isKeyDirty(String key) {
        if (key == null)
            return false;

        ArrayList<String> dl = getDirtyList();
        int size = dl == null ? 0 : dl.size();

        if (size == 0)
            return false;

        return dl.contains(key);
    }

    protected boolean isActionBarEnabled()    { return true; }

    protected boolean isNotifyAction()        { return SaveAction.NOTIFY == saveAction; }
    protected boolean isDiscardMode()         { return SaveAction.DISCARD == saveAction; }
    protected boolean isSaveMode()            { return SaveAction.SAVE == saveAction; }
    protected boolean isActivityFinishing()   { return isFinishing(); }

    /**
     * onCreate passes true, so the orientation is locked at creation unless shouldLockOrientation
     * is false.
     */
    protected void initActivityView(boolean redirect) {
        setContentViewLayout();

        if(redirect && shouldLockOrientation())
            AppUtils.lockScreenOrientation(this);
    }

    /**
     * initDone is set only when the SentryHelper setup returns normally. If that setup throws,
     * checkInitCalled throws in onCreate, and onCreate's catch logs it and skips initActivity.
     */
    protected void initSettings() {
        try {
            SentryHelper.setupSentry(this);
            initDone = true;
        } catch (Exception ex) {
            CLogger.errorWithThrowable(TAG, "Problem in SettingsBase.init()", ex);
        }
    }

    // =================== Bundle Handling

    protected boolean loadBundleParams() {
        // Returns false, leaving url, mappingName and title unchanged, when the Intent is null,
        // has no extras, or carries a missing or rejected URL.
        Intent intent = getIntent();

        if(intent == null) {
            String msg = TAG + ".getBundleParams -- ] -- intent is null!... EXITING!";
            CLogger.logAtPriority(TAG, Log.ERROR, msg);
            return false;
        }

        BaseBundle extras = intent.getExtras();

        if(extras == null) {
            String msg = TAG + ".getBundleParams -- ] -- called without 'extras'... EXITING!";
            CLogger.logAtPriority(TAG, Log.ERROR, msg);
            return false;
        }

        String eurl = extras.getString("com.evledor.mobile.android.menu.EXTRA_URL");

        // The literal "/dontloadthisnonsense" is rejected the same way as a null URL.
        if(eurl == null || eurl.equals("/dontloadthisnonsense")) {
            String msg = TAG + ".getBundleParams -- ] --  called with invalid/Null 'EXTRA_URL'... EXITING!";
            CLogger.logAtPriority(TAG, Log.ERROR, msg);
            return false;
        }

        // Only the URL is validated. mappingName and title may be null.
        url         = eurl;
        mappingName = extras.getString("com.evledor.mobile.android.menu.EXTRA_MAPPINGNAME");
        title       = extras.getString("com.evledor.mobile.android.menu.EXTRA_TITLE");

        return true;
    }

    /**
     * Always returns a new Intent. Only the caller's menu title is carried over, renamed from
     * EXTRA_CALLERMENUTITLE to EXTRA_SETMENUTITLE.
     */
    protected Intent buildReturnIntent() {
        Intent source = getIntent();
        Intent dest = new Intent();

        if(source == null)
            return dest;

        Bundle extras = source.getExtras();

        if(extras != null) {
            CharSequence callerTitle = extras.getCharSequence("com.evledor.offshore.EXTRA_CALLERMENUTITLE");

            if(callerTitle != null)
                dest.putExtra("com.evledor.offshore.EXTRA_SETMENUTITLE", callerTitle);
        }

        return dest;
    }

    protected void returnChangedPrefs() {
        // Runs first so that child-pane keys are merged into dirtyList before they are counted. In
        // DISCARD mode the list is cleared, so the count becomes 0.
        writeOrDiscardChanges();

        if(isRebuildForced())
            return;

        Intent intent = buildReturnIntent();
        ArrayList<String> changedPrefs = getDirtyList();
        // The result code starts as the number of dirty keys. For example, 3 keys give 3, which is
        // then mapped to RESULT_OK (-1), while 0 stays 0, the same value as RESULT_CANCELED.
        int resultCode = changedPrefs == null ? 0 : changedPrefs.size();
        // ArrayList.toString yields text such as "[Units, Theme]", the same bracketed form that
        // loadDirtyList parses. It is null when there is no list.
        String value = changedPrefs == null ? null : changedPrefs.toString();

        new StringBuilder().append("returnChangedPrefs -- changedPrefs: ").append(value);

        intent.putExtra("com.evledor.pref.change.list", value);

        intent.putExtra("com.evledor.mobile.android.menu.EXTRA_URL", url);
        intent.putExtra("com.evledor.mobile.android.menu.EXTRA_MAPPINGNAME", mappingName);
        intent.putExtra("com.evledor.mobile.android.menu.EXTRA_TITLE", title);

        // Resets the stored child-pane list after its keys have been copied into this result, so
        // they are not reported again.
        clearChildpaneChanges(); // clear the ones we copied from the childpanes

        if(resultCode > 0)
            resultCode = RESULT_OK;

        // RESULT_OK tells the caller that prefs changed
        setResult(resultCode, intent);
    }

    /**
     * Stores null under the child-pane key, then passes that key to removeDirtyKey, which hands it
     * to restorePreviousSettings and leaves dirtyList untouched.
     */
    protected void clearChildpaneChanges() {
        OffshoreSettingsManager.saveSetting("Internal_ChildpanePrefChangeList", null);
        removeDirtyKey("Internal_ChildpanePrefChangeList");
    }

    /**
     * Relies on intentLauncher, which is assigned in registerLaunchers from finishSetup, so it
     * must run after setup has finished.
     */
    protected void launchDevOptions(Bundle bundle) {
        Intent intent = new Intent(this, DevOptionsSettings.class);

        if(bundle != null)
            intent.putExtras(bundle);

        intentLauncher.launch(intent); // use generic activity result launcher to launch DevOptions
    }

    // ============================  Setup Methods

    private void initActivity(boolean redirect) {
        // The order matters: the layout must exist before setupSettings creates the fragment, and
        // each check runs right after the step whose flag it tests.
        initActivityView(redirect);
        setupSettings();
        checkSetupCalled();
        finishSetup();
        checkSetupDoneCalled();
    }

    protected void setupSettings() {
        // A fresh, empty dirty list for this activity instance, created before any preference
        // change can be recorded.
        dirtyList = new ArrayList<>();
        // This default result stays in place only when returnChangedPrefs later returns early
        // because rebuildForced is set.
        setResult(RESULT_CANCELED, buildReturnIntent()); // by default go back with the intent that was passed to us

        boolean bunOK;

        // Locked settings still load the extras but go on even if they are invalid.
        if(isNotLocked())
            bunOK = loadBundleParams();
        else {
            loadBundleParams();
            bunOK = true;
        }

        // Invalid extras finish the activity and throw. onCreate's catch logs the exception, so
        // the remaining initActivity steps do not run.
        if(!bunOK) {
            String msg = "SettingsBase.setup() [" + getLogName() + "] -- bundle is _NOT_ OK! << Did you forget to add the required values? Exiting!!";
            CLogger.error(TAG, msg);
            finish();
            throw new BaseRuntimeException(msg);
        }

        setInitializing(false);

        createPrefFragment();

        setupActionBar();

        setupDone = true;
    }

    /**
     * Takes its title and subtitle from the abstract getters. refreshActionBar runs this again
     * later on the UI thread.
     */
    private void setupActionBar() {
        String title = resolveScreenTitle();

        if(title == null)
            title = "";

        String subtitle = getScreenSubtitle();

        if(subtitle == null)
            subtitle = "";

        boolean useAc = isActionBarEnabled();
        boolean useHb = isActionBarEnabled();

        ActionBarHelper.configure(this, title, subtitle, useAc, useHb, TAG + ".setupActionBar()");
    }

    /**
     * setupFinished is set before registration, so a failure in registerLaunchers is only logged.
     * The launchers then stay null, and requestLocationPerms returns without launching anything.
     */
    protected void finishSetup() {
        setupFinished = true;
        try {
            // androidx requires registerForActivityResult before the activity reaches STARTED.
            // Here that is met because the call chain starts in onCreate.
            registerLaunchers();
        } catch (Exception ex) { CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "SettingsBase.setupDone -- problem: ", ex); }
    }

    private String resolveScreenTitle()     { return getScreenTitle(); }

    /**
     * Only effective when called before setupSettings, the one place that reads settingsLocked.
     */
    protected void lockSettings()   { settingsLocked = true; }

    // ============================ Callbacks
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every step, including the checkXCalled guards, runs inside this try, so their exceptions
        // are logged instead of propagating out of onCreate.
        try {
            super.onCreate(savedInstanceState);

            initSettings();
            checkInitCalled();
            initActivity(true);

            new StringBuilder().append(getLogName()).append(".onCreate.... done.");

        } catch(Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in SettingsBase.onCreate", e);
        }
    }

    public void setInitializing(boolean initializing)   { this.initializing = initializing; }
    protected void markSaved()                          { saved = true; }

    public void setSaveAction(SaveAction action)        { saveAction = action; }
    protected void setRebuildForced(boolean forced)     { rebuildForced = forced; }
    protected void setFragmentAttached(boolean attached){ fragmentAttached = attached; }

    /**
     * Removes queued work from the main handler, including a pending refreshActionBar runnable.
     */
    protected void removePostedRunnables()
    {
        // Remove all callbacks and messages from our handler queue
        Handler h = getMainHandler();

        if (h == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, getLogName() + ".removePostedRunnablesForActivity -- handler was null. Unable to remove posted tasks!");
            return;
        }

        // A null token removes every callback and message in the queue. refreshPending stays true,
        // so onStart can repost the refresh.
        h.removeCallbacksAndMessages(null);

        CLogger.logAtPriority(TAG, Log.VERBOSE, getLogName() + ".removePostedRunnablesForActivity -- done");
    }

    /**
     * The marks are set just before their checks, so the checks fail only if a subclass overrides
     * markCleanedUp or markResetDone without calling through.
     */
    @Override
    protected void onDestroy() {
        try {
            markCleanedUp();
            checkCleanupCalled();
            markResetDone();
            checkResetCalled();
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "onDestroy -- problem: ", ex);
        } finally {
            // super.onDestroy runs in finally, even if a check throws.
            super.onDestroy();
        }

        CLogger.unconditionalInfo(DIE,"onDestroy -- (" + getLogName() + ") ; DONE!");
    }

    protected void writeOrDiscardChanges() {
        // Merges child-pane keys into dirtyList first, so they are committed or restored together
        // with this screen's keys.
        syncChildpaneList();

        ArrayList<String> dl = getDirtyList();

        int numPrefs = dl == null ? 0 : dl.size();

        // With no dirty keys, no mode has anything to do.
        if(numPrefs == 0)
            return;

        if(isSaveMode()) {
            // markSaved blocks a second commit until a pref changes again or onResume calls
            // markResumed. If the fragment or its SharedPreferences is null, the method
            // returns without marking saved, and the finally block still logs the lost-changes
            // warning.
            if(isNotSaved()) {
                try {
                    PWPreferenceFragmentBase pwpf = getFragment();

                    if (pwpf == null) {
                        CLogger.logAtPriority(TAG, Log.ERROR, TAG + ".writeOrDiscardPrefChanges -- " + "WARNING: fragment not set; unable to save values!");
                        return;
                    }

                    SharedPreferences sp = pwpf.getSharedPrefs();

                    if (sp == null) {
                        CLogger.logAtPriority(TAG, Log.ERROR, TAG + ".writeOrDiscardPrefChanges -- " + "WARNING: sharedPrefs was null; unable to save values! (did you set a Preference DataStore ?)");
                        return;
                    }

                    // Commits only the keys listed in dl, read from the fragment's
                    // SharedPreferences.
                    SettingsManager.updateSettingsFromGuiChanges(sp, dl); // commit the items in our dirty list

                    markSaved();
                }  finally {
                    if (isNotSaved())
                        CLogger.logAtPriority(TAG, Log.ERROR, "WARNING: there are unsaved pref changes about to be lost!");
                }
            }
        } else if (isDiscardMode())
        {
            // Restores the earlier values of the dirty keys, then empties the list, so
            // returnChangedPrefs reports no changes.
            SettingsManager.getInstance().restorePreviousSettings(dl);
            clearDirtyList();
        }
        else if(isNotifyAction())
        {
            // nothing to do for NOTIFY
        }
    }

    private void setContentViewLayout()        { setContentView(R.layout.activity_preferences); }


    // ============================  initialization

    private void registerEventBus() { BusHelper.register(this); }    // call from onStart()
    /**
     * Empties the list in place but keeps it non-null, so later changes can still be recorded.
     */
    private void clearDirtyList() { if(null != dirtyList) dirtyList.clear(); }

    // ============================  teardown

    private void       checkCleanupCalled() throws BaseRuntimeException { if(!cleanupDone) { throw new BaseRuntimeException("SettingsBase.cleanup() [" + getLogName() + "] was not called. Did you forget to call super.cleanup() ?"); } }
    private void       unregisterEventBus() { BusHelper.unregister(this); }   // call from onStop()
    private void       checkResetCalled() throws BaseRuntimeException { if(!resetDone) { throw new BaseRuntimeException("SettingsBase.reset() [" + getLogName() + "] was not called. Did you forget to call super.reset() ?"); } }

    protected void       markCleanedUp()      { cleanupDone = true; }
    protected void       markResetDone()      { resetDone = true; }
    // ============================  early-stage initialization [called from onCreate]

    private void checkInitCalled() throws BaseRuntimeException { if(!initDone)  { throw new BaseRuntimeException("SettingsBase.init() [" + getLogName() + "] was not called. Did you forget to call super.init() ?"); } }

    // ============================  setup [called from initActivity()]

    private void checkSetupCalled() throws BaseRuntimeException { if(!setupDone) { throw new BaseRuntimeException("SettingsBase.setup() [" + getLogName() + "] was not called. Did you forget to call super.setup() ?"); } }
    private void checkSetupDoneCalled() throws BaseRuntimeException { if(!setupFinished) { throw new BaseRuntimeException("SettingsBase.setupDone() [" + getLogName() + "] was not called. Did you forget to call super.setupDone() ?"); } }

    // copies the keys changed in child panes into our dirty list and stores the merged list
    private ArrayList<String> syncChildpaneList() {
        // Child panes record their changed keys under the shared
        // "Internal_ChildpanePrefChangeList" setting. That stored list is read back here.
        ArrayList<String> childpaneDirtyList = loadDirtyList();

        int numChildPaneElements = childpaneDirtyList == null ? 0 : childpaneDirtyList.size();

        if(numChildPaneElements > 0) {
            for (String o : childpaneDirtyList) {
                String k = o;
                // The bookkeeping key itself is skipped. markKeyDirty ignores any key already
                // present, so repeated syncs add nothing new.
                if (!k.equals("Internal_ChildpanePrefChangeList")) {
                    CLogger.logAtPriority(TAG, Log.VERBOSE, "updateChildpaneList -- add key to dirty list: " + k);
                    markKeyDirty(k);
                }
            }
        }

        ArrayList<String> dirty = getDirtyList();

        int size = dirty == null ? 0 : dirty.size();

        // if the only key left is our own childpane key, get rid of it
        if (1 == size) {
            // This removes only a lone bookkeeping entry. For example,
            // ["Internal_ChildpanePrefChangeList"] becomes empty, while ["Units"] is left
            // unchanged with size 1.
            dirty.remove("Internal_ChildpanePrefChangeList");
            size = dirty.size();
        }

        // The merged list, for example "[Units, Theme]", is stored back so later syncs see it. An
        // empty list stores null.
        String b = size == 0 ? null : dirty.toString();

        OffshoreSettingsManager.saveSetting("Internal_ChildpanePrefChangeList", b);

        return dirtyList;
    }

    /**
     * Reads the child-pane list with "[]" as the default when it is unset. A read failure is
     * logged, and null is passed to the parser instead of the exception.
     */
    protected ArrayList<String> loadDirtyList() { // note that this does not fail on exception
        String key  = "Internal_ChildpanePrefChangeList"; // this is the childpane prefs key
        String dirty;

        try {
            final String DEFAULT = "[]";
            dirty = SettingsManager.getSettingAsStringOrDefault(key, DEFAULT);
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.VERBOSE, "getDirtyList -- problem getting key: " + key, ex);
            dirty = null;
        }

        return parseDirtyList(dirty);
    }

    private static ArrayList<String> parseDirtyList(String dirty) {
        return StringUtils.parseBracketedList(dirty);
    }

    /**
     * setIntent makes later getIntent calls, such as in buildReturnIntent, see the new extras.
     * url, mappingName and title are not reloaded here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Stops the poll timer and disallows downloader rebuilds while the screen is paused. A failure
     * here is logged and does not prevent super.onPause.
     */
    @Override
    protected void onPause() {
        String prefix = getLogName() + ".onPause -- ";
        new StringBuilder().append(prefix).append("starting...");

        try {
            PollTimer.stopTimer();
            BaseDownloader.setRebuildAllowed(false);
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefix + "problem: ", ex);
        }

        super.onPause();
        // Zero resources for both animations turn off the transition animation.
        overridePendingTransition(0, 0);
        new StringBuilder().append(prefix).append(" -- done.");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop limits event delivery to the time the
        // activity is started.
        registerEventBus(); // start listening to the EventBus
        // Reposts a refresh that onStop cancelled before it could run.
        if (refreshPending)
            refreshActionBar();
    }

    /**
     * The bus is unregistered and the queued runnables are removed before super.onStop, which runs
     * in finally even if either step throws.
     */
    @Override
    protected void onStop() {
        try {
            unregisterEventBus();
            removePostedRunnables();
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "onStop -- problem: ", ex);
        } finally {
            super.onStop();
        }

        CLogger.logAtPriority(DIE, Log.VERBOSE, "onStop(" + getLogName() + ") -- DONE!");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Only user keys are tracked. For example, a change to "Dev_Trace" is logged and ignored.
        if(isUserPref(key)) {
            saved = false; // a change after the last commit leaves the screen unsaved again
            if (addDirtyKey(key))
                CLogger.logAtPriority(TAG, Log.ERROR, "SetgBase.onSharedPreferenceChanged -- pref changed ; added key: " + key);
        } else {
            CLogger.logAtPriority(TAG, Log.WARN, "SetgBase.onSharedPreferenceChanged -- pref changed but IGNORING!!! ; key: " + key);
        }
    }

    /**
     * Same as addDirtyKey, but hides whether the key was new.
     */
    protected void markKeyDirty(String key) { addDirtyKey(key); }

    /**
     * Wraps the key in a one-element list for OffshoreSettingsManager.restorePreviousSettings.
     * dirtyList is not modified.
     */
    protected void removeDirtyKey(String key)        {
        ArrayList<String> l = new ArrayList<>();
        l.add(key);
        OffshoreSettingsManager.getInstance().restorePreviousSettings(l);
    }

    /**
     * Returns true only when the key was newly added. It returns false for a duplicate or when
     * dirtyList does not exist yet.
     */
    private boolean addDirtyKey(String key) {
        ArrayList<String> dl = getDirtyList(); // note this only returns something for this instance

        if(dl == null) {
            CLogger.warn(TAG, "addKey -- attempting to add key[" + key + "], but mDirtyList is null!");
            return false;
        }

        if(!isKeyDirty(key)) {
            // dirtyList is the same list as dl, so the key is appended to this instance's list.
            dirtyList.add(key);
            new StringBuilder().append(" . adding key: ").append(key);
            return true;
        }

        return false;
    }


    @Override
    protected void onResume() {
        new StringBuilder().append(getLogName()).append(".onResume -- starting...");
        // Runs before anything else, so a screen returned to after a commit can commit again.
        markResumed();
        ArrayList<String> dl = getDirtyList(); // note this only returns something for this instance

        int dirtySize = dl == null ? 0 : dl.size();

        // Keys that were already dirty, for example from a child pane or DevOptions launched from
        // this screen, are announced to the web view side on each resume.
        if (dirtySize != 0)
        {
            OffshoreSettingsManager.getInstance();
            SettingsManager.notifyChangesForWebview(dl, TAG + ".onResume", RequestSource.NATIVE, null);
        }

        super.onResume();

        new StringBuilder().append(getLogName()).append(".onResume -- done.");
    }

    /**
     * Calls super only when the requested orientation differs from the current one.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        int currentOrientation = getRequestedOrientation();
        new StringBuilder().append("setRequestedOrientation -- currentOrientation: ").append(currentOrientation)
                .append(" ; newOrientation: ").append(requestedOrientation);

        if (requestedOrientation == currentOrientation)
            return;

        super.setRequestedOrientation(requestedOrientation);
    }


    // ============================  notifies

    public enum SaveAction { SAVE, DISCARD, NOTIFY }

    /**
     * Rebuilds the fragment's preferences only when it is attached, set, visible and not
     * finishing. Otherwise the request is dropped with a verbose log.
     */
    protected void requestRebuild() {

        PWPreferenceFragmentBase pwPrefFragment = getFragment();

        boolean rebuild = isFragmentAttached() && pwPrefFragment != null;

        CLogger.logAtPriority(TAG, Log.VERBOSE, "requestRebuildViaFragment -- fragmentUsable? " + rebuild);

        if(rebuild && (OffshoreApp.isThisActivityVisible(this)) && !isFinishing()) {

            try {
                // Prepares a Looper when the calling thread has none, so the rebuild can run off
                // the main thread.
                if(Looper.myLooper()==null) Looper.prepare();
                pwPrefFragment.rebuildPreferences();
            } catch (Exception ex) { CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "requestRebuildViaFragment -- " + "problem with rebuild: ", ex); }

        }
    }

    @Override
    public void onPermissionsChecked(String permCategory, String[] perms) {
        // An empty or null category throws IllegalArgumentException. Only "LocnPerms" is acted on,
        // and other categories are ignored.
        if (TextUtils.isEmpty(permCategory))
            throw new IllegalArgumentException(TAG + ".requestPermsForHelper -- invalid 'useCase'");

        if ("LocnPerms".equals(permCategory)) {
            requestLocationPerms(perms);
        }
    }

    /**
     * Returns without launching when permissionLauncher was never registered or when there is
     * nothing to request. The outcome arrives later in the permissionLauncher callback.
     */
    protected void requestLocationPerms(String[] perms) {
        ActivityResultLauncher<String[]> launcher = permissionLauncher;

        if (launcher == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, TAG + ".requestForegroundPerms -- launcher not set!");
            return;
        }

        if (perms == null || perms.length == 0) {
            CLogger.logAtPriority(TAG, Log.VERBOSE, TAG + ".requestForegroundPerms -- no outstanding permissions to request. Won't launch the dialog");
            return;
        }

        // this launches the android permission dialog; does not return a value
        launcher.launch(perms);
    }


    protected void registerLaunchers() {
        // Generic launcher used by launchDevOptions. Its result is discarded.
        intentLauncher      = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                                                        new ActivityResultCallback<ActivityResult>() {
                                                           @Override
                                                           public void onActivityResult(ActivityResult result) {
                                                               // result is not used
                                                           }
                                                        });


        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                                                       new ActivityResultCallback<Map<String, Boolean>>() {
                                                           @Override
                                                           public void onActivityResult(Map<String, Boolean> isGranted) {
                                                               // A null result map is ignored, so neither the
                                                               // granted nor the denied path runs.
                                                               if (isGranted == null)
                                                                   return;

                                                               try {
                                                                   // Missing entries count as not granted. For example,
                                                                   // {coarse=true} gives fineGranted false and
                                                                   // coarseGranted true, which takes the granted path.
                                                                   Boolean maybeFine = MapUtils.getOrDefault(isGranted, LocationPermissions.finePermission, Boolean.FALSE);
                                                                   boolean fineGranted = maybeFine != null && maybeFine.booleanValue();

                                                                   Boolean maybeCoarse = MapUtils.getOrDefault(isGranted, LocationPermissions.coarsePermission, Boolean.FALSE);
                                                                   boolean coarseGranted = maybeCoarse != null && maybeCoarse.booleanValue();

                                                                   // location counts as enabled if either fine or coarse access was granted
                                                                   if (!fineGranted && !coarseGranted)
                                                                       onLocationPermsDenied();
                                                                   else
                                                                       onLocationPermsGranted();
                                                               } catch (Exception ex) {
                                                                   CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "<ForegroundLocnLauncher>.onActivityResult -- problem: ", ex);
                                                               }
                                                           }
                                                       });
    }

    /**
     * Stores the disabled flag before rebuilding, so the rebuilt screen shows it. Device location
     * is switched off when an instance exists.
     */
    private void onLocationPermsDenied() {
        setLocationEnabledPref(false);
        requestRebuild();
        DeviceLocation dl = DeviceLocation.getInstance();

        if(dl != null)
            dl.disable();
    }

    /**
     * Mirrors the denied path: stores the enabled flag, rebuilds the screen, and turns device
     * location on.
     */
    private void onLocationPermsGranted() {
        setLocationEnabledPref(true);
        requestRebuild();
        DeviceLocation dl = DeviceLocation.getInstance();

        if(dl != null)
            dl.enable();
    }

    /**
     * Saves the flag through OffshoreSettingsManager under the key "DeviceLocation_Enabled".
     */
    private void setLocationEnabledPref(boolean enabled) {
        OffshoreSettingsManager.saveSetting("DeviceLocation_Enabled", enabled);
    }

    @Override
    public void finish() {
        // Must run while the fragment is still set, because writeOrDiscardChanges reads its
        // SharedPreferences. It must also run before super.finish, so the result reaches the
        // caller.
        returnChangedPrefs(); // hand back to calling activity
        finishing = true;
        fragment = null;
        // Shared settings are saved after the dirty keys have been committed or restored.
        PWSharedSettings.savePrefs();

        Alerter.dismissCurrent();

        super.finish();
        new StringBuilder().append("SettingsBase.finish() [").append(getLogName()).append("]... done.");
    }

    // ============================  Event Processing
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED) // run on foreground UI thread (it's sticky)
    public void onMessageEvent(SettingUpdate event) {

        if(event == null) {
            String msg = TAG + ".onMessageEvent [SettingUpdate] -- got null!";
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, msg);
            return;
        }

        // The subscription is sticky, so EventBus also delivers the latest SettingUpdate at each
        // registration in onStart, which can show this toast again on every start.
        AppUtils.showToastFromFrontmost(String.format(Locale.US, "Pref(s) changed: %s", event.getKey()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED) // run on foreground UI thread
    public void onMessageEvent(NetworkConnectionChanged event) {

        if (event == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, TAG + ".onMessageEvent [NetworkConnectionChanged] -- event null!");
            return;
        }

        // The connection state is not used. Any network change resets the HTTP client.
        event.isConnected();
        resetSocketFactory();
    }

    /**
     * Clears the HTTP client held by HttpClientRequestFactory. Failures are logged, so an event
     * handler never throws from here.
     */
    protected void resetSocketFactory() {
        try {
            HttpClientRequestFactory.resetHttpClient();
            CLogger.logAtPriority(TAG, Log.VERBOSE, TAG + ".resetSocketFactory -- cleared socket factory");
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG + ".resetSocketFactory -- problem clearing socket factory: ", ex);
        }
    }

}
