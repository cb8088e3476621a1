/*
 * Hosts a menu-driven screen whose content pane is a JsBridgeFragment web view, and routes each
 * selected MenuRow either to a web page load or, for native URLs, to a native action or settings
 * screen. Page loads go from onMenuSelected or loadPage, through updateContentOnUiThread, to
 * updateContent, which tells the fragment to load the URL only on its first load. Settings screens
 * start through three result launchers registered in setupResultLauncher, and every result comes
 * back through onActivityResultCompat, which passes changed settings to the web view and may
 * reload the page. Most state lives in static fields shared by all instances: the selected row,
 * layout flags, data-injection flags and the developer tap counter. Data injection needs three
 * steps in order: trackUrlChange marks it pending, onWebviewReady allows it, and
 * onContentPageFinished runs considerDataInjection 300 ms later.
 */
package com.evledor.offshore.menu;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evledor.mobile.android.menu.DataChangeListeningActivity;
import com.evledor.mobile.android.menu.MenuRow;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DataException;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.mobile.android.web.MapTileHelper;
import com.evledor.mobile.android.webfrag.RefreshMode;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.mobile.android.xweb.ContentWebFragment;
import com.evledor.mobile.android.xweb.JsBridgeFragment;
import com.evledor.offshore.R;
import com.evledor.offshore.email.ImportAttachmentData;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.DeviceGPSLocnUpdate;
import com.evledor.offshore.ported.AppDelegate;
import com.evledor.offshore.ported.BaseDownloadItem;
import com.evledor.offshore.ported.DTDataManager;
import com.evledor.offshore.ported.DownloadSpecial;
import com.evledor.offshore.pref.gui.DevOptionsSettings;
import com.evledor.offshore.pref.gui.DownloadOptionsSettings;
import com.evledor.offshore.pref.gui.PreferencesSettings;
import com.evledor.offshore.pref.gui.TestingSettings;
import com.evledor.offshore.pref.mgr.DataManager;
import com.evledor.offshore.pref.mgr.OffshoreDataManager;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;

import app.files.AssetTiles;
import app.files.FileUtils;
import app.menu.MainMenu;
import app.menu.MenuSelection;

import actionbar.ActionBarManager;

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Base screen meant to be subclassed: onLayoutSetup and reloadLayoutIfNeeded throw here, so a
 * subclass must override both. Because most fields are static, a new instance sees the selection
 * and flags left by the previous one.
 */
public class MenuActivity extends DataChangeListeningActivity implements JsBridgeFragment.BridgeContract, ContentWebFragment.ContentFragmentListener,
        View.OnClickListener {

    // ---------------------------------
    // constants
    // ---------------------------------
    public static final String TAG = "MenuActivity";
    private static final String EVENT_TAG = TAG + ".EventBus";
    /**
     * Returned by getFragmentInstanceId when there is no content fragment; trackUrlChange records
     * it like any other id.
     */
    private static final String INVALID_INSTANCE_ID = "";
    /**
     * Lets addContentFragment find a fragment that survived recreation before it creates a new
     * one, and is the tag given on replace.
     */
    private static final String CONTENT_FRAG_TAG = "ContentFragTAG";
    /**
     * The four keys below are written by updateBundleForSave and read back in onCreate,
     * onRestoreInstanceState and restoreMenuSelection.
     */
    private static final String STATE_FIRST_RUN = "com.evledor.offshore.menu.STATE_FIRST_RUN";
    private static final String STATE_LANDSCAPE_LAYOUT = "com.evledor.offshore.menu.STATE_LANDSCAPE_LAYOUT";
    private static final String STATE_SPLITPANE_PERMITTED = "com.evledor.offshore.menu.STATE_SPLITPANE_PERMITTED";
    private static final String STATE_MENU_SELECTION = "com.evledor.offshore.menu.STATE_MENU_SELECTION";
    /**
     * Passed to postDelayed, so it is read as milliseconds: taps count toward developer options
     * for 5000 ms, that is 5 s, after the first one.
     */
    private static final int ACTIVATION_DURATION_SEC = 5000;
    /**
     * Number of version taps inside the window that opens developer options; compared with <= in
     * isClickThresholdReached.
     */
    private static final int DEV_SETTINGS_CLICKS = 5;

    private static final boolean REQUEST_INITIAL_DATA = false;

    // --------------------------------
    // fields
    // --------------------------------
    private static boolean startupFlag = true;
    private static boolean ignoreResumeFlag;
    private static boolean firstRun;
    private static int devClickCount;                                              // keep count of user clicks
    /**
     * Null until addContentFragment runs and again after removeContentFragment; most methods that
     * use it check for null first.
     */
    private volatile JsBridgeFragment contentFragment;
    private static boolean clickResetPending;                                 // set true when a delayed clear is pending
    /**
     * Last value given to trackUrlChange; addContentFragment passes the fragment instance id, so a
     * changed id means a new fragment.
     */
    private static String lastUrl;
    /**
     * Each launcher is registered in setupResultLauncher and must exist before
     * launchActivityForResult uses it.
     */
    private ActivityResultLauncher<Intent> testSettingsLauncher;
    private ActivityResultLauncher<Intent> downloadOptionsLauncher;
    private ActivityResultLauncher<Intent> preferencesLauncher;
    /**
     * Comes from an intent extra in onCreate; the value "ImportData" makes onResume process a
     * result once and then clear it.
     */
    private volatile String callerName;
    /**
     * Set only where loadLayout picks the split landscape layout or where saved state is restored,
     * and saved in updateBundleForSave.
     */
    private static boolean landscapeLayout;
    protected static boolean splitPanePermitted;
    /**
     * Row most recently shown or restored; reloadSelectedPage reloads it and updateBundleForSave
     * saves it.
     */
    private static MenuRow selectedRow;
    /**
     * Set by trackUrlChange when the tracked id changes; read and cleared together by
     * consumeDataInjectionPending.
     */
    private static boolean dataInjectionPending;
    /**
     * Set by onWebviewReady and cleared by trackUrlChange, so injection waits for the new web view
     * to report ready.
     */
    private static boolean dataInjectionAllowed;

    @Override
    protected boolean shouldLoadLayout() {
        return false;
    }

    // --------------------------------
    // instance methods
    // --------------------------------
    public MenuActivity() {
        // Each construction resets the static firstRun and the tap count; onCreate may then
        // overwrite firstRun from saved state.
        super();
        firstRun = true;
        resetClickCount();
        initStartupFlags();
    }

    /**
     * Result is true exactly when the MenuSelection singleton exists; onMenuSelected needs true
     * before it treats a repeat tap as a duplicate.
     */
    private boolean setupMenuStatus(final MenuRow menuRow) {
        boolean result;
        MenuSelection status = MenuSelection.getInstance();
        if (status == null) {
            CLogger.unconditionalInfo(TAG, "setupMenuStatus -- failed creating MenuStatus!?");
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    private void resetSettingsState() {
        // Turns split pane mode off and drops any pending injection before handing control to the
        // inherited launchDevOptions with no intent.
        SettingsManager.setSplitPaneMode(false);
        clearDataInjectionPending();
        launchDevOptions(null);
    }

    private void openTestSettings() {
        final Intent DEV_INTENT = new Intent(getApplicationContext(), TestingSettings.class);
        // The result reaches onActivityResultCompat with processing on, through the callback
        // registered for testSettingsLauncher.
        launchActivityForResult(DEV_INTENT, testSettingsLauncher);
    }

    private void onFileUploadTestLoaded() {

    }

    private void unregisterEventBus() {
        // Failures are logged, not thrown, so onStop always finishes its work.
        try {
            BusHelper.unregister(this);
        } catch (final Exception CANNOT_UNREGISTER) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG
                    + ".unregisterWithEventBus -- problem: ", CANNOT_UNREGISTER);
        } // catch
    }

    /**
     * Safe to call from any thread: on the main thread it updates directly, otherwise it posts the
     * update to a main-thread handler.
     */
    private void updateContentOnUiThread(final String SECTION_TITLE,
                                         final String SECTION_ID,
                                         final String CONTENT_URL) {
        if (AppUtils.isOnMainThread()) {
            updateContent(SECTION_TITLE, SECTION_ID, CONTENT_URL);
        } else {
            final Handler HANDLER = createMainHandler();
            final String FAILED_MAIN_MSG = "updateContent #2 -- ";
            if (HANDLER != null) {
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        updateContent(SECTION_TITLE, SECTION_ID, CONTENT_URL);
                    } // run
                });
                // post
            } else {
                // Without a handler the update is dropped; only this log records it.
                CLogger.logAtPriority(TAG, Log.ERROR, FAILED_MAIN_MSG
                        + "handler was null. Unable to update webview! EXITING!!");
            } // else
        } // else
    }

    private void selectCurrentPage() {
        // The page id comes from the App_CurrentPage setting, with "GRIBOffshore" if unset; a null
        // lookup makes getUrl throw, which the caller's catch in onActivityResultCompat logs.
        final String currPageId = SettingsManager.getSettingAsStringOrDefault("App_CurrentPage", "GRIBOffshore");
        final MenuRow currMenuItem = MainMenu.findMenu(currPageId);
        final String CONTENT_URL = currMenuItem.getUrl();
        final MenuSelection selections = MenuSelection.getInstance();
        if (selections != null) {
            // Net effect: the row becomes the selection unless it already is the selection.
            if (!selections.hasSelectedMenu()) {
                selections.setSelectedMenu(currMenuItem);
            } else if (selections.isSelectedMenu(currMenuItem)) {
                // already selected
            } else {
                selections.setSelectedMenu(currMenuItem);
            }
            // should always indicate the URL is loaded, since we are setting based
            // on the current item used for web content
            selections.setUrlLoaded(CONTENT_URL, true);
        }
    }

    private void ensureWebSetup() {
        // Called from onResume and onWebviewReady so tile downloads are enabled again whenever the
        // screen or the web view comes back.
        MapTileHelper.enableTileDownloads();
    }

    private boolean isDataInjectionAllowed() {
        return dataInjectionAllowed;
    }

    /**
     * Read-and-clear, so one pending change causes at most one injection.
     */
    private boolean consumeDataInjectionPending() {
        final boolean result = dataInjectionPending;
        clearDataInjectionPending();
        return result;
    }

    private void clearWebCache() {
        CLogger.unconditionalInfo(TAG, "Trying to clear the web cache (ONLY works if we have a webview loaded)");
        if (contentFragment != null) {
            // Works only while a fragment exists; without one the call is skipped.
            contentFragment.clearCache(true);
            new StringBuilder().append("clearWebCache -- ").append("cache should now be cleared");
        } else {
            new StringBuilder().append("clearWebCache -- ").append("sorry no webview currently. Boo Hoo!");
        }
    }

    /**
     * Both flags are needed. When injection is not yet allowed the method returns before
     * consuming, so the pending flag survives until a later page finishes. Example: trackUrlChange
     * sets pending=true and allowed=false, onWebviewReady sets allowed=true, and the next finished
     * page injects once and clears pending.
     */
    private void considerDataInjection() {
        if (!isDataInjectionAllowed()) return;
        if (consumeDataInjectionPending()) {
            CLogger.logAtPriority(TAG, Log.WARN, "considerDataInjection -- " + "calling injectChangedDataForWebview");
            DataManager.injectChangedDataForWebview();
        }
    }

    private void launchActivityForResult(final Intent LAUNCH_INTENT, final ActivityResultLauncher<Intent> RESULT_LAUNCHER) {
        // The inherited helper adds the caller menu title extra before the launch; this is the
        // single launch path for the three settings screens.
        RESULT_LAUNCHER.launch(addCallerMenuTitleExtra(LAUNCH_INTENT));
    }

    /**
     * Must run on the main thread; updateContentOnUiThread arranges that. The header title and id
     * are updated on every call, but the URL loads only when the fragment reports it as a first
     * load, so reselecting a page that is already loaded just refreshes the header.
     */
    private void updateContent(final String SECTION_TITLE,
                               final String SECTION_ID,
                               final String CONTENT_URL) {
        final String LM_BASE = "updateContent -- ";

        if (contentFragment == null) {
            CLogger.unconditionalInfo(TAG, "WARNING: updateContent -- mContentFrag is null! Exiting...(page load will fail!) ");
            return;
        }

        CLogger.unconditionalInfo(TAG, getFragmentInstanceId() + LM_BASE + "starting...");
        try {
            // This test asset needs a tile prepared before the page is set up.
            if ("file:///android_asset/html/bzip_test.html".equals(CONTENT_URL)) {
                AssetTiles.prepareMissingTile();
            }
            contentFragment.setupPage(SECTION_TITLE, SECTION_ID);
            final boolean FIRST_LOAD = contentFragment.isFirstLoad(CONTENT_URL);
            CLogger.unconditionalInfo(TAG, getFragmentInstanceId() + LM_BASE  + "url: "
                            + CONTENT_URL
                            + " ; firstLoad: "
                            + FIRST_LOAD
            );
            if (FIRST_LOAD) {
                contentFragment.loadUrl(CONTENT_URL);
            }
        } catch (final Exception CANNOT_UPDATE) {
            // Any failure is logged, so a bad page leaves the current content in place.
            CLogger.unconditionalInfoWithThrowable(TAG,
                    "problem in updateContent; page loading failed", CANNOT_UPDATE);
        } // catch
    }


    private void exitActivity() {
        // The exit signal goes out on every back press, even when the activity is already
        // finishing; finish is called only once.
        AppDelegate.signalUserExiting();
        if (isFinishingOrRequested()) return;

        this.finish();
    }

    private synchronized int getDevClickCount() {
        return devClickCount;
    }

    private String getFragmentInstanceId() {
        String result = INVALID_INSTANCE_ID;
        if (contentFragment != null) {
            result = contentFragment.getInstance();
        } // if
        return result;
    }

    /**
     * Uses the change list extra, a bracketed string that defaults to "[]". The changes are passed
     * to the web view, and then the method decides whether to reload. Example:
     * ["App_ClearTracks","Foo"] forces a refresh, while ["App_ClearGRIBs"] alone does not.
     */
    private void handleActivityResultForWebview(int RESULT_CODE, Intent data) {
        if (contentFragment != null) {
            String changesList = data.hasExtra("com.evledor.pref.change.list") ? data.getStringExtra("com.evledor.pref.change.list") : "[]";
            ArrayList<String> changesArrayList = StringUtils.parseBracketedList(changesList);
            int nChanges = 0;
            if (changesArrayList != null) nChanges = changesArrayList.size();

            // any App_Clear* change other than `App_ClearGRIBs` forces a page refresh
            boolean isForceClear2Reload = false;
            if (nChanges != 0) {
                OffshoreSettingsManager.getInstance();
                SettingsManager.notifyChangesForWebview(changesArrayList, "handleOnActivityResultForWebview -- ", RequestSource.NATIVE, null);
                int index = 0;
                // Stops at the first matching setting.
                while (!isForceClear2Reload && index < nChanges) {
                    String currentSetting = changesArrayList.get(index);
                    if (currentSetting != null &&
                            currentSetting.startsWith("App_Clear") &&
                            !currentSetting.equals("App_ClearGRIBs")
                    ) {
                        isForceClear2Reload = true;
                    } // if
                    index++;
                } // while
            } // if

            // Internal_ReloadWebview acts as a one-shot request: it is reset to false here and
            // forces a refresh.
            if (SettingsManager.getSettingAsBooleanWithConversion("Internal_ReloadWebview")) {
                SettingsManager.addSettingNative("Internal_ReloadWebview", Boolean.FALSE, "handleOnActivityResultForWebview -- ");
                isForceClear2Reload = true;
            } // if

            final String CHOICE = SettingsManager.getCurrentPage();
            // On these two pages a plain reload of the current page takes precedence over a forced
            // refresh.
            final boolean RELOAD_CURRENT = "GPSTracking".equals(CHOICE) || "TripPlanning".equals(CHOICE);
            BaseDownloadItem.clearWebviewReloadStatus();

            if (contentFragment != null) {
                if (RELOAD_CURRENT) {
                    contentFragment.reloadCurrPage();
                } else if (isForceClear2Reload) {
                    contentFragment.refreshPage(RefreshMode.FORCED);
                } // if
            } // if
        } // if
    }

    /**
     * Synchronized like getDevClickCount and resetClickCount, because the delayed reset runnable
     * also changes the count.
     */
    private synchronized void incrementDevClickCount() {
        devClickCount += 1;
        CLogger.logAtPriority(TAG, Log.DEBUG, "Click count incremented. Now: " + devClickCount);
    }

    private void openDevOptions() {
        final String ACTIVITY_NAME = "DevOptionsSettings";
        new StringBuilder().append(getActivityName()).append(" -- trying to open settings page for: ").append(ACTIVITY_NAME);
        final Intent DEV_INTENT = new Intent(this, DevOptionsSettings.class);
        // Starts developer options through the inherited launchDevOptions with no intent.
        launchDevOptions(null);
    }

    /**
     * At most one reset is queued at a time, so the window is fixed from the first tap and does
     * not slide. Example: taps at 0 s, 1 s and 2 s all fall inside one window that clears at 5 s.
     */
    private void scheduleClickCountReset() {
        if (!clickResetPending) {
            final Handler HANDLER = createMainHandler();
            if (HANDLER != null) {
                HANDLER.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final String previousName = Thread.currentThread().getName();
                        // The thread is renamed only while the reset runs and then given its old
                        // name back.
                        Thread.currentThread().setName("R-resetCount");
                        resetClickCount();
                        clickResetPending = false;
                        Thread.currentThread().setName(previousName);
                    } // run()
                }, ACTIVATION_DURATION_SEC);
                // Set only after a successful post; if there is no handler, the next tap tries to
                // schedule again.
                clickResetPending = true;
            } // if
        } // if
    }

    private void registerEventBus() {
        try {
            BusHelper.register(this);
        } catch (final Exception CANNOT_REGISTER) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG
                    + ".registerWithEventBus -- problem: ", CANNOT_REGISTER);
        } // catch
    }

    private void reloadWebView() {
        CLogger.unconditionalInfo(TAG, "Trying to reload webview (ONLY works if we have a webview!)");
        if (contentFragment != null) {
            // A forced refresh bypasses the fragment's first-load check.
            contentFragment.refreshPage(RefreshMode.FORCED);
            new StringBuilder().append("reloadWebView -- ").append("cache should now be cleared");
        } else {
            new StringBuilder().append("reloadWebView -- ").append("sorry no webview currently. Boo Hoo!");
        }
    }

    private void clearCallerName() {
        callerName = "";
    }

    private void initStartupFlags() {
        // ignoreResumeFlag goes back to false on every construction.
        startupFlag = true;
        ignoreResumeFlag = false;
    }

    private synchronized void resetClickCount() {
        devClickCount = 0;
    }

    private void resetMenuStatus() {
        MenuSelection selections = MenuSelection.getInstance();
        if (selections != null) {
            CLogger.infoWithTag(TAG, "resetMenuStatus -- resetting MenuStatus");
            // Clears the shared selection, so the next tap on any row is not treated as a repeat.
            selections.reset();
        }
    }

    private void clearDataInjectionPending() {
        dataInjectionPending = false;
    }

    private void restoreMenuSelection(final Bundle SAVED_STATE) {
        // The static selectedRow changes only when the bundle holds a row; otherwise the previous
        // value stays.
        MenuRow savedRow = SAVED_STATE.getParcelable(STATE_MENU_SELECTION);
        if (savedRow != null) {
            selectedRow = savedRow;
            CLogger.infoWithTag(TAG, "restoreMenuSelection -- mSelectedRow: " + selectedRow);
            setupMenuStatus(selectedRow);
        }
    }

    // marks data injection as pending (and not yet allowed) when the tracked id changes
    private void trackUrlChange(final String CURRENT_URL) {
        // A null id is ignored, and the first non-null id is only recorded. Only a later,
        // different id marks injection pending and withdraws permission. Example: "a" is recorded,
        // "a" again does nothing, and "b" sets pending=true and allowed=false.
        if (CURRENT_URL == null) return;
        if (lastUrl == null) {
            lastUrl = CURRENT_URL;
            return;
        }
        if (CURRENT_URL.equals(lastUrl)) return;

        lastUrl = CURRENT_URL;
        dataInjectionPending = true;
        dataInjectionAllowed = false;
    }

    /**
     * Split pane is permitted when the allow_split_layout_on_menu resource is true or the device
     * counts as a tablet; loadLayout calls this before it checks orientation.
     */
    protected void setSplitPaneAllowed() {
        splitPanePermitted = false; // default setting
        boolean choice = false; // default choice
        Resources res = getResources();
        boolean isTablet = AppUtils.isTabletDevice(this);
        choice = res.getBoolean(R.bool.allow_split_layout_on_menu) || isTablet;
        if (choice) {
            splitPanePermitted = true;
        } // if
        new StringBuilder().append("setSplitPaneAllowed -- mSplitPanePermitted = ").append(splitPanePermitted);
    }

    /************************************************************
     * Base methods
     ************************************************************/

    // --------------------------------------------------------
    // protected base class overrides
    // --------------------------------------------------------
    @Override
    public boolean hasDefaultAction() {
        // Shows the choose-from-menu page as the default content; this override returns true.
        boolean result = true;
        CLogger.unconditionalInfo(TAG, "displayedDefaultContent -- using default menu item `choose menu option`");
        loadPage(new MenuRow(null, null, "file:///android_asset/html/choose_from_menu.html"));
        return result;
    } // hasDefaultAction

    public void openPreferencesSettings() {
        try {
            // Polling is stopped before the settings screen opens; a failure here is logged, and
            // the screen still opens.
            DownloadSpecial.getInstance().stopPolling(TAG + ".startPreferencesSettingsActivityForResult -- ");
        } catch (final Exception CANNOT_STOP) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG + ".startPreferencesSettingsActivityForResult -- "
                    + "problem with routeSettings polling: ", CANNOT_STOP);
        } // catch

        final Intent PREFERENCES_INTENT = new Intent(getApplicationContext(), PreferencesSettings.class);
        launchActivityForResult(PREFERENCES_INTENT, preferencesLauncher);
    }

    @Override
    public void reloadSelectedPage() {
        MenuRow currentRow = selectedRow;
        if (currentRow != null && !currentRow.isNativeUrl()) {
            loadPage(currentRow);
        } else {
            final String FUNCTION_NAME = "reloadCurrentlySelectedPage -- ";
            CLogger.logAtPriority(TAG, Log.ERROR, FUNCTION_NAME + "current page is null or a native page. Can't reload");
        }
    }

    /**
     * Shows the row's page in the content fragment and makes it the current selection, so it can
     * be reloaded later.
     */
    protected void showMenuItem(final MenuRow menuRow) {
        // Updates the shared selection and the static row before loading, so reloadSelectedPage
        // and saved state both see this row.
        MenuSelection.getInstance().setSelectedMenu(menuRow);
        selectedRow = menuRow;
        loadPage(menuRow);
    }

    @Override
    public void loadPage(final MenuRow navItem) {
        try {
            final String SECTION_TITLE = navItem.getLabel();
            final String SECTION_ID = navItem.getMapId();
            final String CONTENT_URL = navItem.getUrl();
            updateContentOnUiThread(SECTION_TITLE, SECTION_ID, CONTENT_URL);
        } catch (final Exception CANNOT_UPDATE) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "updateContent #1 -- "
                    + "problem: "
                    , CANNOT_UPDATE);
        } // catch
    }

    /**
     * Writes into the given bundle and returns that same bundle; null gives null. The selection
     * key is written only when a row is selected, so a restore keeps its own previous row.
     */
    protected Bundle updateBundleForSave(Bundle menuActivityState) {
        Bundle stateBundle = menuActivityState;
        if (stateBundle != null) {
            new StringBuilder().append("updateBundleForSave -- Adding STATE_FIRST_RUN: ").append(firstRun);
            stateBundle.putBoolean(STATE_FIRST_RUN, firstRun);

            // put any selected menu item in state
            if (selectedRow != null) {
                new StringBuilder().append("updateBundleForSave -- Adding STATE_MENU_SELECTION: ").append(selectedRow);
                stateBundle.putParcelable(STATE_MENU_SELECTION, selectedRow);
            }

            // put current orientation in state
            new StringBuilder().append("updateBundleForSave -- Adding STATE_LANDSCAPE_LAYOUT: ").append(landscapeLayout);
            stateBundle.putBoolean(STATE_LANDSCAPE_LAYOUT, landscapeLayout);

            // put current controller pane setting
            new StringBuilder().append("updateBundleForSave -- Adding STATE_SPLITPANE_PERMITTED: ").append(splitPanePermitted);
            stateBundle.putBoolean(STATE_SPLITPANE_PERMITTED, splitPanePermitted);
        }   // if

        return stateBundle;
    }

    // webview is ready; data injection is now allowed
    @Override
    public void onWebviewReady() {
        // Allows injection; the next finished page load, through considerDataInjection, performs
        // any pending injection.
        dataInjectionAllowed = true;
        ensureWebSetup();
    }

    @Override
    // subclasses _must_ override
    protected void onLayoutSetup() {
        throw new DataException("subclass needs to override this!");
    }

    @Override
    public String getDefaultTitle() {
        String defaultTitle = ActionBarManager.getInstance().getTitle();
        return defaultTitle == null ? "Menu" : defaultTitle;
    }

    @Override
    public void onContentPageFinished(String url) {
        if (url == null) {
            url = "";
        } // if

        // track loading of all pages that have URLs; only handle if tracked
        MenuSelection status = MenuSelection.getInstance();
        if (status != null) {
            status.setUrlLoaded(url, true); // true -> loading complete
            CLogger.infoWithTag(TAG, "onContentFragmentComplete -- url loading complete for: " + url);
        } // if

        // hook for the file upload test page
        if (url.startsWith("file:///android_asset/html/fileupload_test.html")) {
            onFileUploadTestLoaded();
        } // if

        createMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MenuActivity.this.considerDataInjection();
            }
        }, 300);
    }

    /****************************************************************
     * Public Instance Methods
     ****************************************************************/
    // ------------------------------
    // public methods
    // ------------------------------
    /* returns true if the dev count has reached the threshold that would
    enable developer settings */
    public synchronized boolean isClickThresholdReached() {
        // Example: with DEV_SETTINGS_CLICKS at 5, the fifth tap in the window returns true.
        return DEV_SETTINGS_CLICKS <= getDevClickCount();
    }

    /****************************************************************
     * Protected Instance Methods
     ****************************************************************/
    // ------------------------------
    // protected methods
    // ------------------------------
    protected void addContentFragment() {
        final String LM_BASE = "addContentFragment -- ";
        determineLandscapeLayout();
        try {
            CLogger.infoWithTag(TAG, LM_BASE + "starting...");
            final FragmentManager MNGR = getSupportFragmentManager();
            final FragmentTransaction TRANSACTION = MNGR.beginTransaction();

            // clean up existing
            if (contentFragment != null) {
                contentFragment.cleanupFragment();
                contentFragment = null;
            }

            if (contentFragment == null) {
                final Fragment BASE_FRAG = MNGR.findFragmentByTag(CONTENT_FRAG_TAG);
                if (BASE_FRAG != null) {
                    try {
                        // If the tagged fragment is another type, the cast fails, contentFragment
                        // stays null, and a new fragment is created below.
                        contentFragment = (JsBridgeFragment) BASE_FRAG;
                    } catch (final Exception MAY_NOT_BE_AN_ACTIVITY) {
                        // not a bridge fragment; a new one is created below
                    } // catch
                    CLogger.infoWithTag(TAG, LM_BASE + "attempted findByTag; success? " + (contentFragment != null));
                } // if

                if (contentFragment == null) {
                    contentFragment = new JsBridgeFragment();
                    CLogger.infoWithTag(TAG, LM_BASE + "created new fragment");
                } // if
                TRANSACTION.replace(R.id.m_menuitem_content, contentFragment,
                        CONTENT_FRAG_TAG);

                CLogger.infoWithTag(TAG, LM_BASE + "replacing fragment #1");
            } else if (contentFragment.isAdded()) {
                CLogger.infoWithTag(TAG, LM_BASE + "showing fragment");
                TRANSACTION.show(contentFragment);
            } else {
                CLogger.infoWithTag(TAG, LM_BASE + "replacing fragment #2");
                TRANSACTION.replace(R.id.m_menuitem_content, contentFragment,
                        CONTENT_FRAG_TAG);
            } // else

            // commit schedules the transaction, so the fragment may not yet be attached when this
            // method returns.
            TRANSACTION.commit();
        } catch (final Exception CANNOT_ADD_FRAG) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "Unable to add content fragment!", CANNOT_ADD_FRAG);
        } finally {
            // Runs even after a failure, so a new fragment instance id marks data injection
            // pending.
            trackUrlChange(getFragmentInstanceId());
        } // finally
    }

    /** Asks for the storage permission that a web page's image picker needs. */
    public void requestPickerPermission() {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, AppUtils.REQUEST_STORAGE_PERMISSION);
    }

    /**
     * Counts a tap, opens developer options when the threshold is reached and restarts the count,
     * then makes sure a reset is queued. Example: five taps within 5 s open the options once and
     * leave the count at 0.
     */
    public void onVersionTapped() {
        incrementDevClickCount();
        if (isClickThresholdReached()) {
            openDevOptions();
            resetClickCount();
        } // if
        scheduleClickCountReset();
    }

    @Override
    public void showDownloadSettings() {
        try {
            // Same polling stop and logging as openPreferencesSettings, before the download
            // options screen opens.
            DownloadSpecial.getInstance().stopPolling(TAG + ".startDownloadSettingsActivityForResult -- ");
        } catch (final Exception CANNOT_STOP) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG + ".startDownloadSettingsActivityForResult -- "
                    + "problem with routeSettings polling: ", CANNOT_STOP);
        } // catch
        final Intent OPTIONS_INTENT = new Intent(getApplicationContext(), DownloadOptionsSettings.class);
        launchActivityForResult(OPTIONS_INTENT, downloadOptionsLauncher);
    }

    @Override
    protected void reloadLayoutIfNeeded() {
        throw new BaseRuntimeException("MenuActivityMust be Overriden by a subclass!");
    }

    @Override
    public void finish() {
        new StringBuilder().append(getActivityName()).append(".finish -- cleaning up state...");
        resetMenuStatus();
        removeContentFragment();
        super.finish();
    }

    @Override
    protected void loadLayout() {
        landscapeLayout = false;
        boolean useLandscapeLayout = false;

        setSplitPaneAllowed();
        // determine what to display
        if (splitPanePermitted) {   // controller allows split pane? then check orientation
            landscapeLayout = determineLandscapeLayout();
            useLandscapeLayout = landscapeLayout;
        } else {
            useLandscapeLayout = false;
        }

        if (!useLandscapeLayout) {
            setContentView(R.layout.main_menu);
            SettingsManager.setSplitPaneMode(false);
        } else { // split pane and landscape orientation
            setContentView(R.layout.main_menu_land);
            SettingsManager.setSplitPaneMode(true);
        }
    }

    /**
     * Also writes the split pane mode setting as a side effect. Landscape with split pane
     * permitted gives true; any other orientation, or landscape without permission, gives false.
     */
    protected boolean determineLandscapeLayout() {
        boolean result = true;

        int orientation = AppUtils.getOrientationCategory();

        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                if (splitPanePermitted) {
                    result = true;
                    SettingsManager.setSplitPaneMode(true);
                } else {
                    result = false;
                    SettingsManager.setSplitPaneMode(false);
                }
                break;

            default:
                result = false;
                SettingsManager.setSplitPaneMode(false);
                break;
        }
        return result;
    }

    /**
     * Calls determineLandscapeLayout, so it also updates the split pane mode setting.
     */
    protected boolean isPortraitLayout() {
        return !determineLandscapeLayout();
    }

    /**
     * Rows without a URL are ignored. A web row that is tapped again while its page is still
     * loading is dropped. Native rows are never treated as repeats and run their action each time.
     * Web rows make sure a fragment exists and then load.
     */
    public void onMenuSelected(MenuRow menuRow) {
        if (menuRow == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, TAG + ".onMenuSelected -- row cannot be null!");
            return;
        } // if
        new StringBuilder().append(TAG).append(".onMenuSelected -- you click on this: ").append(menuRow);

        if (menuRow.hasUrl()) {
            boolean menuStatusReady = setupMenuStatus(menuRow);
            final MenuSelection SELECTIONS = MenuSelection.getInstance();
            // A missing singleton is an error here, unlike most other users of MenuSelection,
            // which skip.
            if (SELECTIONS == null) throw new IllegalStateException(TAG + ".onMenuSelected -- menuStatus cannot be null");
            boolean isNativeUrl = menuRow.hasNativeUrl();
            final MenuRow PREVIOUS_SEL = SELECTIONS.getSelectedMenu();
            // Example: tapping the same web row again reloads it only if its URL was marked loaded
            // by onContentPageFinished.
            if (menuStatusReady && menuRow.equals(PREVIOUS_SEL) && !isNativeUrl) {
                if (SELECTIONS.isCurrentUrlLoaded()) {
                    CLogger.unconditionalInfo(TAG, TAG + ".onMenuSelected -- your selected the same item. It loaded. We'll do it again");
                } else {
                    CLogger.unconditionalInfo(TAG, TAG + ".onMenuSelected -- you selected the same item. Loading hasn't completed yet. Ignoring!");
                    return;
                } // if
            } // if
            // Selection is recorded before dispatch, so native rows become the current selection
            // too.
            SELECTIONS.setSelectedMenu(menuRow);
            selectedRow = menuRow;
            final String MENU_URL = menuRow.getUrl();

            if (isNativeUrl) {
                // The first two and the next four native URLs must match exactly; the rest only
                // need to start with the given prefix.
                if (MENU_URL.equals("/native-download-settings")) {
                    showDownloadSettings();
                } else if (MENU_URL.equals("/native-general-settings")) {
                    openPreferencesSettings();
                } else if (MENU_URL.equals("/native-clear-all")) {
                    DataManager.clearAllData();
                } else if (MENU_URL.equals("/native-clear-tracking")) {
                    OffshoreDataManager.clearAllTrackingData();
                    clearWebCache();
                    reloadWebView();
                } else if (MENU_URL.equals("/native-clear-uploads")) {
                    OffshoreDataManager.clearForecastData();
                } else if (MENU_URL.equals("/native-clear-web-cache")) {
                    clearWebCache();
                } else if (MENU_URL.startsWith("/native-toggle-offline")) {
                    boolean toggleSetting = !SettingsManager.isOffline();
                    SettingsManager.setOfflineOverride(toggleSetting, "Toggle-Offline-State", true);
                } else if (MENU_URL.startsWith("/native-dump-data")) {
                    DataManager.setVerboseDump(false);
                    DataManager.dumpAllDataWithReason("Dump requested via menu by " + getActivityName());
                } else if (MENU_URL.startsWith("/native-dump-gpstracking")) {
                    DTDataManager.logTrackingKeys();
                } else if (MENU_URL.startsWith("/native-dump-files")) {
                    FileUtils.dumpFiles();
                } else if (MENU_URL.startsWith("/native-remove-gribs")) {
                    ImportAttachmentData.resetSampleGribs();
                    // After sample data is reset, the screen closes, which also removes the
                    // content fragment.
                    finish();
                } else if (MENU_URL.startsWith("/native-reload-sample-gribs")) {
                    ImportAttachmentData.resetSampleGribs();
                    OffshoreDataManager.addSampleGribData();
                    finish();
                } else if (MENU_URL.startsWith("/native-dump-setn")) {
                    SettingsManager.dumpAllSettings("Dump requested via menu by " + getActivityName());
                } else if (MENU_URL.startsWith("/native-dump-gribs")) {
                    ImportAttachmentData.dumpAllDataKeys();
                } else if (MENU_URL.startsWith("/native-clear-downloads")) {
                    FileUtils.clearDownloadDir();
                } else if (MENU_URL.startsWith("/native-dev-settings")) {
                    resetSettingsState();
                } else if (MENU_URL.startsWith("/native-test-settings")) {
                    openTestSettings();
                } // if-elseif

                // clear the loaded state so the same native item can be selected again
                SELECTIONS.setUrlLoaded(menuRow.getUrl(), false);
            } else {
                // Creates the fragment lazily the first time a web row is chosen.
                if (contentFragment == null) {
                    addContentFragment();
                } // if

                // load page
                if (contentFragment != null) {
                    loadPage(menuRow);
                } // if
            } // else

            createSaveBundle();
        } // if
    }

    /****************************************************************
     * Event Handlers: Event handler instance methods
     ****************************************************************/
    // button click handler
    @Override
    public void onClick(final View clickedView) {
        // No view is handled here; every click is logged as unknown.
        switch (clickedView.getId()) {
            default: {
                CLogger.infoWithTag(TAG, "onClick -- unknown button with id: " + clickedView.getId());
                break;
            } // default
        } // switch
    }

    @Override
    public void onCreate(final Bundle SAVED_STATE) {
        Bundle savedState = SAVED_STATE;

        // use a bundle passed in the launch intent when there is no saved state
        final String SHARED_URL_EXTRA_CARRIER = "bundle";
        // A bundle passed in the launch intent is used as state only when the platform gave no
        // saved state; hasExtra guarantees getExtras is non-null.
        if (getIntent().hasExtra(SHARED_URL_EXTRA_CARRIER) && savedState == null) {
            savedState = getIntent().getExtras().getBundle(SHARED_URL_EXTRA_CARRIER);
        } // if

        if (savedState != null) {
            // restore first run setting from saved state
            firstRun = savedState.getBoolean(STATE_FIRST_RUN);
            CLogger.infoWithTag(TAG, "MenuActivity.onCreaterestored mFirstRun: " + firstRun);

            // restore any menu item selection from saved state
            restoreMenuSelection(savedState);
        } // if

        // grab any callername
        if (getIntent().hasExtra("com.evledor.offshore.EXTRA_CALLERNAME")) {
            callerName = getIntent().getStringExtra("com.evledor.offshore.EXTRA_CALLERNAME");
            new StringBuilder().append("MenuActivity.onCreate").append("called from: ").append(callerName);
        }   // if

        // Makes callerName "" rather than null when no caller extra was given.
        if (callerName == null) {
            clearCallerName();
        }   // if

        // The base class receives the possibly substituted bundle, not the original one.
        super.onCreate(savedState);
        setupActionBar2();
    }

    @Override
    public boolean onKeyDown(final int KEY_CODE, final KeyEvent EVENT) {

        // catch back key press
        if (EVENT.getAction() == KeyEvent.ACTION_DOWN &&
                KEY_CODE == KeyEvent.KEYCODE_BACK) {
            exitActivity();
            return true;
        } // if

        return super.onKeyDown(KEY_CODE, EVENT);
    }

    // catch specific events on the EventBus
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(final DeviceGPSLocnUpdate GPS_EVENT) {
        final String LM_BASE = "onMessageEvent -- ";

        final String GPS_SOURCE = GPS_EVENT.getSender();
        final String LOCATION_DATA = "Received a DeviceGPSLocnUpdate event; from: " + GPS_SOURCE;
        new StringBuilder().append(LM_BASE).append(LOCATION_DATA);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onRestoreInstanceState(final Bundle SAVED_INSTANCE) {
        final String LM_BASE = "onRestoreInstanceState -- ";
        super.onRestoreInstanceState(SAVED_INSTANCE);

        if (SAVED_INSTANCE != null) {
            // restore first run setting from saved state
            firstRun = SAVED_INSTANCE.getBoolean(STATE_FIRST_RUN);
            CLogger.infoWithTag(TAG, LM_BASE + "restored STATE_FIRST_RUN: " + firstRun);

            // restore orientation from state
            landscapeLayout = SAVED_INSTANCE.getBoolean(STATE_LANDSCAPE_LAYOUT);
            CLogger.infoWithTag(TAG, LM_BASE + "restored STATE_LANDSCAPE_LAYOUT: " + landscapeLayout);

            // restore controller pane setting from state
            splitPanePermitted = SAVED_INSTANCE.getBoolean(STATE_SPLITPANE_PERMITTED);
            CLogger.infoWithTag(TAG, LM_BASE + "restored STATE_SPLITPANE_PERMITTED: " + splitPanePermitted);

            // restore any menu item selection from saved state
            restoreMenuSelection(SAVED_INSTANCE);
        } // if
    }

    @Override
    public void onResume() {
        super.onResume();
        ensureWebSetup();

        // The caller name is cleared first, so an import result is processed on one resume only.
        if ("ImportData".equals(callerName)) {
            clearCallerName();
            onActivityResultCompat(Activity.RESULT_OK, null, true, TAG + ".onResume -- ");
        }   // if
    }

    @Override
    public void onSaveInstanceState(final Bundle OUT_STATE) {
        final String LM_BASE = "onSaveInstanceState -- ";
        if (OUT_STATE != null) {
            // Adds this screen's keys and hands the bundle to the base class; an
            // IllegalStateException from the base class is logged.
            Bundle saveBundle = updateBundleForSave(OUT_STATE);
            try {
                super.onSaveInstanceState(saveBundle);
            } catch (final IllegalStateException CANNOT_SAVE_STATE) {
                CLogger.unconditionalInfoWithThrowable(TAG, LM_BASE
                        + "problem calling super", CANNOT_SAVE_STATE);
            } // catch
        } // if
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop, so events arrive only while the screen is visible.
        registerEventBus();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterEventBus();
    }

    /**
     * Removes whatever fragment is in the content container and clears the reference. The status
     * log tells apart no fragment, removed, and removed but failed.
     */
    protected void removeContentFragment() {
        final FragmentManager FRAG_MNGR = getSupportFragmentManager();
        final FragmentTransaction TRANSACTION = FRAG_MNGR.beginTransaction();
        final JsBridgeFragment CURR_FRAGMENT = (JsBridgeFragment) FRAG_MNGR.findFragmentById(R.id.m_menuitem_content);
        boolean failed = true;
        final boolean HAD_FRAGMENT = CURR_FRAGMENT != null;
        String currentStatus = "content fragment did NOT exist";
        final String LM_BASE = "removeContentFragment -- ";
        final String SEPARATOR = " << ";
        final String FAILED_TEXT = "FAILED";

        try {
            if (HAD_FRAGMENT) {
                TRANSACTION.remove(CURR_FRAGMENT).commit();
                CLogger.logAtPriority(TAG, Log.WARN, getFragmentInstanceId()
                        + " Content Fragment removed (transaction)");
                contentFragment = null;
                failed = false;
            }   // if
        } catch (final Exception CANNOT_REMOVE) {
            CLogger.unconditionalInfoWithThrowable(TAG, "problem in removeContentFragment", CANNOT_REMOVE);
        } finally {
            if (!failed) {
                if (HAD_FRAGMENT) {
                    currentStatus = "content fragment removed";
                }   // if
            } else if (HAD_FRAGMENT) {
                currentStatus = "content fragment removed" + SEPARATOR + FAILED_TEXT;
            }   // else

            CLogger.logAtPriority(TAG, Log.WARN, LM_BASE + currentStatus);
        }
    }

    /****************************************************************
     * Protected Fragment Commands -- These should generally only be
     * called by attached JsBridgeFragment objects.
     ****************************************************************/
    // ------------------------------
    // protected methods
    // ------------------------------
    @Override
    public void onContentFragmentClosing() {
        // Refreshes the action bar and clears the selection when the web fragment reports it is
        // closing.
        refreshActionBar();
        resetMenuStatus();
    }

    @Override
    protected void setupResultLauncher() {
        super.setupResultLauncher();
        testSettingsLauncher = registerForActivityResult(new StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                try {
                    final int RESULT_CODE = result.getResultCode();
                    final Intent DATA = result.getData();
                    MenuActivity.this.onActivityResultCompat(RESULT_CODE, DATA, true, "<TestSettingsLauncher>.onActivityResult -- ");
                } catch (final Exception CANNOT_HANDLE) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "<TestSettingsLauncher>.onActivityResult -- "
                            + "problem: ", CANNOT_HANDLE);
                } // catch
            } // onActivityResult
        });
        downloadOptionsLauncher = registerForActivityResult(new StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                try {
                    final int RESULT_CODE = result.getResultCode();
                    final Intent DATA = result.getData();
                    MenuActivity.this.onActivityResultCompat(RESULT_CODE, DATA, true, "<DownloadOptionsLauncher>.onActivityResult -- ");
                } catch (final Exception CANNOT_HANDLE) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "<DownloadOptionsLauncher>.onActivityResult -- "
                            + "problem: ", CANNOT_HANDLE);
                } // catch
            } // onActivityResult
        });

        preferencesLauncher = registerForActivityResult(new StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                try {
                    final int RESULT_CODE = result.getResultCode();
                    final Intent DATA = result.getData();
                    MenuActivity.this.onActivityResultCompat(RESULT_CODE, DATA, true, "<PreferencesLauncher>.onActivityResult -- ");
                } catch (final Exception CANNOT_HANDLE) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "<PreferencesLauncher>.onActivityResult -- "
                            + "problem: ", CANNOT_HANDLE);
                } // catch
            } // onActivityResult
        });
    }



    @Override
    public void onActivityResultCompat(final int RESULT_CODE, final Intent RESULT_DATA, final boolean ProcessResult,
                              final String CALLER_PREFIX) {
        final String LM_BASE = CALLER_PREFIX + "[activityResultCommon] -- ";

        try {
            Intent resultData = RESULT_DATA;

            // handle issues with unexpected null intent
            if (resultData == null) {
                resultData = new Intent();
            } // if

            restoreActionbarTitle(resultData);
            refreshActionBar();

            if (ProcessResult) {
                handleActivityResultForWebview(RESULT_CODE, resultData);
            }

            final boolean IS_OK = RESULT_CODE == Activity.RESULT_OK;
            if (IS_OK) {
                selectCurrentPage();
            } // if
        } catch (final Exception CANNOT_HANDLE) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, LM_BASE
                    + "problem: ", CANNOT_HANDLE);
        } // catch
    }

    protected Bundle createSaveBundle() {
        // Builds a fresh bundle holding the same keys as onSaveInstanceState.
        return updateBundleForSave(new Bundle());
    }
}   // MenuActivity
