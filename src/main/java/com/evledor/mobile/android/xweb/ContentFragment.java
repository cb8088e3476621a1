/*
 * Hosts a web page inside a fragment and connects it to native settings, data, menus and route
 * export. Page setup stores a title and an optional mapping name. `loadUrl` then picks the page to
 * load, and after each load `onPageLoaded` looks up the settings class, works out whether the cog
 * and refresh items are visible, and calls `refreshFragment` to re-show the fragment and its
 * options menu. Commands from the page's JavaScript reach `actionJavascriptCallback`, which
 * dispatches by name to `SettingsManager`, `DataManager`, `WebController` or the export code. Each
 * handled command releases the page's API lock whenever `jsApiIsLocked` reports it locked. Shared
 * state includes the `refreshEnabled` gate, the settings class name, the title fields,
 * `lastCurrentPage`, the pending export pair and a static spinner menu item that every instance
 * shares.
 */
package com.evledor.mobile.android.xweb;

import com.evledor.util.AppHelper;
import com.evledor.mobile.android.util.JsonUtils;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.SentryLogger;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import androidx.core.content.FileProvider;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.evledor.mobile.android.menu.DataChangeListeningActivity;
import com.evledor.mobile.android.menu.MenuRow;
import com.evledor.mobile.android.menu.UrlMapHelper;
import com.evledor.mobile.android.pref.gui.DeveloperSettings;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingNotFoundException;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.PWActivityBase;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.mobile.android.web.PWGWebView;
import com.evledor.mobile.android.webfrag.RefreshMode;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.R;
import com.evledor.offshore.menu.MenuActivity;
import app.menu.MainMenu;
import app.menu.PageRegistry;
import app.menu.MenuSelection;
import com.evledor.offshore.menu.NavDrawerActivity;
import com.evledor.offshore.ported.WebController;
import com.evledor.offshore.pref.gui.DownloadFragment;
import com.evledor.offshore.pref.gui.DownloadSettings;
import com.evledor.offshore.pref.mgr.DataManager;
import com.evledor.offshore.utils.FileNameUtils;
import com.evledor.util.OKDialog;

import com.evledor.mobile.android.testserver.TestServerConfig;
import core.common.app.base.route.RouteExportUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parent supplies a `PageContract` through the generic parameter and `getContract`, and the
 * fragment calls back into it to show or reload pages and to report that the WebView is ready.
 */
public class ContentFragment extends ContractWebFragment<ContentFragment.PageContract> implements WebPageListener {
    private static final String TAG = ContentFragment.class.getSimpleName();
    
    /**
     * Log tag for messages about commands coming from the page's JavaScript bridge.
     */
    private static final String CALLBACK_TAG = "js-Cb";
    
    /**
     * Log tag used only for the page-mapping debug message in `resolveMappedPage`.
     */
    private static final String MAP = "mapUrl";
    
    /**
     * Default for `optString` when no source argument is sent, turned back into Java null
     * afterwards; a page that sends the literal string "null" as source therefore also ends up
     * with a null source.
     */
    private static final String NULL_AS_STR = "null";
    
    /**
     * Implemented by the parent of this fragment.
     */
    public interface PageContract {
        /**
         * Show the page.
         * 
         * @param page menu entry that should be shown
         */
        void showPage(MenuRow page);
        
        /**
         * Asks the contract if page navigation is allowed.
         * 
         * @return <code>true</code> is navigation is enabled, <code>false</code> otherwise.
         */
        boolean canNavigate();
        
        /**
         * Reload the page.
         */
        void reloadPage();
        
        /**
         * Called when the Webview is ready to be scripted.
         */
        void onWebviewReady();
    }

    /**
     * Local gate for the refresh and cog items. It is combined with the global refresh setting in
     * `isRefreshEnabled` and with the settings class name in `isSettingsMenuAllowed`, and is
     * written by `setupPage`, `showHideSettingsMenu`, `jsEnableRefresh` and `refreshRunnable`.
     */
    private boolean refreshEnabled;
    
    // indicates what type of refresh, if any, is required
    private static enum RefreshType { NOT_REQUIRED, INJECT_SETTINGS, UPDATE_TITLE, RELOAD };
    
    /**
     * URL chosen by the last `loadUrl`, stored before any debug parameter is appended, so
     * `loadDefaultUrl` loads it without that parameter; while null, `loadDefaultUrl` finishes the
     * fragment unless the parent is a `MenuActivity`.
     */
    private String defaultUrl;
    /**
     * True when the title passed to `setTitle` ended in '#'. `getPageTitle` then returns
     * `pageTitle` unchanged instead of a registry label, and `updateTitle` may replace it.
     */
    private boolean titleIsLocation;
    private String pageTitle;
    /**
     * Mapping name with all whitespace removed; when set, `resolveMappedPage` uses it in place of
     * the current page for app URLs.
     */
    private String mappingName;
    /**
     * Settings class found in `PageRegistry` for the loaded page; null or empty hides the cog
     * through `hasSettingsClassName`.
     */
    private String settingsClassName;

    /**
     * Static, so it is shared by all instances of this fragment: it holds the menu item that last
     * received the spinner view, and `onCreateOptionsMenu` and `onHide` strip its action view.
     */
    private static MenuItem spinnerMenuItem;
    
    /**
     * Current page last recorded by this fragment. `loadUrl` compares the stored current page with
     * it to detect changes made elsewhere, and then overwrites it.
     */
    private String lastCurrentPage;
    
    @Override
    protected String getMenuTitle() {
        String title = getPageTitle();
        
        PWFragmentActivityBase activity = getParentActivity();
        if (activity != null) {
            title = activity.getActionBarTitle();
        }
        
        return title;
    }
    
    /**
     * Reads the stored current page and, when `mappingIsDesired` is true and a mapping name
     * exists, substitutes the mapping name. `UrlMapHelper` then turns that name into a URL, which
     * may be null; `loadUrl` falls back to the original URL in that case.
     */
    private String resolveMappedPage(boolean mappingIsDesired) {
        String pageName = SettingsManager.getCurrentPage();

        // If a mapping name was given for the page, replace the page before it is mapped.
        //
        if ((mappingName != null) && mappingIsDesired) {
            CLogger.debug(MAP, "Replacing pageName(" + pageName + ") with mappingName(" + mappingName + ")");
            pageName = mappingName;
            
            // Persists the mapped name as the current page, so every later `getCurrentPage` call,
            // including the one in `loadUrl`, sees the mapped name rather than the original.
            SettingsManager.saveCurrentPage(pageName, RequestSource.NATIVE);
        }
            
        String mapedUrl = UrlMapHelper.remapUrl(pageName);
        
        return mapedUrl;
    }
    
    /**
     * Directory reported by the last route export; `doExportRoute` resets it to null before each
     * run and sets it only when the result carries `external_dir_name`.
     */
    private String exportDirName=null;
    
    private void setExportDirName(String dirName) {
        exportDirName = dirName;
    }
    
    private String getExportDirName() {
        return exportDirName;
    }

    @Override
    protected void loadData() {
        // Requires the parent to be a `DataChangeListeningActivity`, or the cast throws
        // `ClassCastException`; with no parent, nothing happens.
        DataChangeListeningActivity activity = (DataChangeListeningActivity) getParentActivity();
        if (activity != null) {
            startSpinner();
        }
    }

    @Override
    protected void loadDefaultUrl() {
        // Starts as true and becomes false only for a `MenuActivity` parent; it decides below
        // whether a missing URL closes the screen or is merely reported.
        boolean shouldExitFragment = true;
        PWFragmentActivityBase activity = getParentActivity();

        if (activity != null) {
            if (activity instanceof MenuActivity) {
                SettingsManager.isSplitPaneMode();
                shouldExitFragment = false;
            }
        }
        
        // With a URL the page loads from cache. Without one, the loading spinner is hidden, and
        // then a non-menu parent finishes the fragment and its activity, while a menu parent stays
        // open and only logs a warning when the contract forbids navigation.
        if (defaultUrl != null) {
            loadUrlUsingCache(defaultUrl);
        } else {
            hideLoadingSpinner();

            if (shouldExitFragment) {
               CLogger.error(TAG, "loadDefaultUrl -- no URL to load. Exiting!");
                finishFragment();
            } else {
                PageContract contract = getContract();
                if (!contract.canNavigate()) {
                    CLogger.logAtPriority(TAG, Log.WARN, "WARNING: loadDefaultUrl -- no url, and no action taken. Is that what you wanted?");
                }
            }
        }
    }
    
    @Override
    public void loadPageWithId(String pageId) {
        // Unknown page ids are ignored, as are pages already selected and calls made while no
        // contract is attached. The selection is updated before `showPage`, and only when a
        // contract exists to show the page.
        final MenuRow entry = MainMenu.findMenu(pageId, false);
        
        if (entry != null) {
            // If the page is already selected, do nothing.
            MenuSelection selection = MenuSelection.getInstance();
            if (selection.isSelectedMenu(entry) == false) {
                PageContract contract = getContract();
                if (null != contract) {
                    selection.setSelectedMenu(entry);
                    contract.showPage(entry);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            // Failures in super or in applying settings state are logged and swallowed, so the
            // fragment keeps running with whatever state was reached.
            super.onActivityCreated(savedInstanceState);

            getParentActivity();

            setHasOptionsMenu(true);
                    
            // Calls `refreshFragment` through `applySettingsState`, which calls `onShow` and
            // enables and refreshes the options menu once the activity exists.
            applySettingsState(false);
        } catch (Exception ex) {
            CLogger.errorWithThrowable(TAG, "problen in onActivityCreated", ex);
        }
    }
    
    /**
     * Request code passed with the GPX chooser in `didStartAppForGPXExport`; `onActivityResult`
     * gives it no special handling.
     */
    private static final int GPX_EXPORT_REQUEST_CODE = 4745;
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every request code, including the GPX export and download settings codes, is logged and
        // forwarded unchanged to super.
        CLogger.debug(TAG, "onActivityResult -- unknown requestCode value: " + requestCode + " -- passing to <super>");
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from an earlier inflation from appearing twice when the menu
        // is rebuilt.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        
        // Inflate the menu. Add items to the action bar.
        inflater.inflate(R.menu.actions, menu);

        // Cog visibility needs both the local refresh gate and a settings class name; refresh
        // visibility follows `shouldShowRefreshButton`.
        showCogMenuItem(menu, isSettingsMenuAllowed());

        showRefreshMenuItem(menu, shouldShowRefreshButton());
        
        final MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh_forecast);
        
        // The static item may belong to a menu built earlier, so its spinner view is removed
        // before a new one can be attached to the freshly inflated refresh item.
        cleanupSpinnerForMenuItem(spinnerMenuItem);
        
        if (isSpinnerActive()) {
            startSpinnerForMenuItem(refreshMenuItem);
        }
        
        // always show the download menu item
        showDownloadMenuItem(menu, true);

        collapseNavDrawer();
    }

    @Override
    public void onHide() {
        // Spinner cleanup is skipped while the fragment is finishing; super's hide handling always
        // runs.
        if (fragmentIsFinishing() == false) {
            cleanupSpinnerForMenuItem(spinnerMenuItem);
        }
        super.onHide();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // Refresh reloads the current page, download opens the download settings screen, and home
        // finishes both the fragment and its activity; other ids go to super.
        if (R.id.menu_refresh_forecast == id) {
            refreshData();
            return true;
        } else if (R.id.menu_download == id) {
            startDownloadSettings();
            return true;
        } else if (android.R.id.home == id) {
            finishFragment();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPageFinished(String url) {
        try {
            // Super handles the load first, then the page-specific work. Any exception is logged
            // rather than thrown back into the WebView client.
            super.onPageFinished(url);
            onPageLoaded(url);
        } catch(Exception ex) {
            CLogger.errorWithThrowable(TAG, "problem in onPageFinished", ex);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Pausing goes through `onHide`, so spinner cleanup also happens when the screen is
        // paused.
        onHide();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The same visibility rules are applied each time the menu is prepared, so changes to
        // `refreshEnabled` or the settings class name show up after the menu is invalidated.
        showCogMenuItem(menu, isSettingsMenuAllowed());
        showRefreshMenuItem(menu, shouldShowRefreshButton());
        showDownloadMenuItem(menu, true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void refreshPage(RefreshMode mode) {
        // A forced refresh always reloads. Otherwise `getRefreshType` decides, and a connection
        // that was lost and is now back overrides either choice with a reload.
        RefreshType refresh = RefreshType.NOT_REQUIRED;

        if (RefreshMode.FORCED == mode) {
            refresh = RefreshType.RELOAD;
        } else {
            refresh = getRefreshType();
        }

        // reload when the connection was lost and is available again
        boolean connectionLost = SettingsManager.isConnectionLost();
        boolean connectionExists = testForConnection();
        
        if (connectionLost && connectionExists) {
        	refresh = RefreshType.RELOAD;
        }

        // A reload restarts the WebView only. The other types perform their single action and then
        // call `refreshFragment`; for example, a changed location without a regained connection
        // gives UPDATE_TITLE, so `updateTitle` runs and then `refreshFragment`.
        if (RefreshType.RELOAD == refresh) {
            CLogger.debug(TAG, "refreshPage -- requesting reload of url");
            reloadUrl();
        } else {
            if (RefreshType.INJECT_SETTINGS == refresh) {
                CLogger.debug(TAG, "refreshPage -- requesting injection of settings");
                SettingsManager.notifyServerChangesForWebview();
            }

            if (RefreshType.UPDATE_TITLE == refresh) {
                CLogger.debug(TAG, "refreshPage -- requesting title update");
                updateTitle("refreshPage");
            }

            refresh = RefreshType.NOT_REQUIRED;
            refreshFragment();
        }
    }

    private RefreshType getRefreshType() {
        // The location check comes second and so wins: when both settings and location changed,
        // the result is UPDATE_TITLE and the settings are not injected on this refresh.
        RefreshType refresh = RefreshType.NOT_REQUIRED;

        if (SettingsManager.hasChangedSettings()) {
            refresh = RefreshType.INJECT_SETTINGS;
        }

        if (SettingsManager.didLocationChange()) {
            refresh = RefreshType.UPDATE_TITLE;
        }

        return refresh;
    }

    private void refreshData() {
        String currentPage = SettingsManager.getCurrentPage();

        // Requires a non-empty current page. A connection-lost flag is cleared first so the
        // refreshed page is not treated as offline, and "PagesRefreshed" is recorded with an empty
        // array and timestamp 0 before the inherited `reloadCurrPage` runs.
        if (currentPage != null && currentPage.length() != 0) {
            if (SettingsManager.isConnectionLost()) {
                SettingsManager.setConnectionLost(false, "refreshData", RequestSource.NATIVE, null);
            }

            DataManager.addData("PagesRefreshed", new JSONArray(), 0L, RequestSource.NATIVE, null);
            reloadCurrPage();
            return;
        }

        CLogger.debug(TAG, "dataRefresh -- no current page.");
    }

    private void reloadUrl() {
        PWGWebView webView = getWebView();

        if (webView != null) {
            // Stopping first abandons any load in progress, so the reload starts from the current
            // URL rather than competing with a pending navigation.
            webView.stopLoading();
            webView.reload();
        } else {
            CLogger.error(TAG, "reloadUrl -- " + "no webview! Help me, Obi-Wan...");
        }
    }

    private void collapseNavDrawer() {
        PWFragmentActivityBase activity = getParentActivity();

        // Only parents that are a `NavDrawerActivity` have a drawer to close; other parents are
        // left alone.
        if (activity != null && activity instanceof NavDrawerActivity) {
            ((NavDrawerActivity) activity).closeDrawerIfOpen();
        }
    }

    @Override
    protected void reloadCurrentlySelectedPage() {
        // Reloading is delegated to the parent through the contract; without a contract, the error
        // is only logged.
        PageContract contract = getContract();
        
        if (contract == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, "reloadCurrentlySelectedPage -- " + "Contract was null!");
        } else {
            contract.reloadPage();
        }
    }

    public void setTitle(String title) {
        // The flag is reset on every call, so a title without '#' clears a previous location
        // marking.
        titleIsLocation = false;
        
        if (null == title) {
            title = "";
        }

        // a trailing '#' marks the title as a location
        if (title.endsWith("#")) {
            titleIsLocation = true;
            title = title.substring(0, title.length() - 1);
        }

        pageTitle = title;
    }


    public void setupPage(String title, String mapping) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        // Whitespace is removed before the name is used as a page name, so "Tide Chart" becomes
        // "TideChart".
        this.mappingName = (mapping == null) ? null : mapping.replaceAll("\\s", "");

        // The local refresh gate starts from the developer setting and may later be changed by
        // page loads and bridge calls.
        setRefreshEnabled(DeveloperSettings.isBundleRequired());

        // `setTitle` must run before `setCurrentPage`, because `setCurrentPage` looks up the page
        // id from `pageTitle`, and the `updateTitle` call inside it depends on `titleIsLocation`.
        setTitle(title);
        setCurrentPage();

        // Navigation is switched on natively each time a page is set up; the page can change it
        // later through `setSetting`.
        SettingsManager.addSettingNative("App_EnableNavigation", Boolean.valueOf(true), "setupPage");
        
        try {
            PWActivityBase activityForCleanup = getParentActivity();
            if (activityForCleanup != null) {
                activityForCleanup.refreshActionBar();
            }
        } catch (Exception ex) {
            CLogger.errorWithThrowable(TAG, "setupPage -- failed to refresh action bar (via parent activity)", ex);
        }
    }

    @Override
    protected void setupActionBar() {
    }
    
    @Override
    protected void signalWebviewReady() {
        // Super's readiness handling runs before the contract is told, so the parent sees a
        // WebView that is ready to be scripted.
        super.signalWebviewReady();

        PageContract contract = getContract();
        
        if (contract == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, "signalWebviewReady -- " + "Contract was null!");
        } else {
            contract.onWebviewReady();
        }
    }

    /**
     * Subclasses can return false to stop `updateTitle` from replacing a location title.
     */
    protected boolean isTitleChangeAllowed() {
        return true;
    }
    
    public String getPageTitle() {
        // A missing title is replaced with "Menu" and stored back in the field.
        if (pageTitle == null) {
            pageTitle = "Menu";
        }
        
        String title = pageTitle;
                
        // For non-location titles the registry label of the stored current page is preferred. For
        // example, a page with a registered label shows that label, and a page without one falls
        // back to `pageTitle`.
        if (false == titleIsLocation) {
            // map the current page to its menu name, if there is one
            String pageName = SettingsManager.getCurrentPage();
            
            if (null != pageName) {
                title = PageRegistry.getPageLabel(pageName);
                if (null == title) {
                    title = pageTitle;
                }
            }
        }
        
        return title;
    }

    public void loadUrl(final String url) {
        String pageName = null;
        String mappedName = null;

        // Only URLs ending in "/smartPhone/app" go through page mapping; any other URL is loaded
        // exactly as given, apart from the debug parameter.
        if (url == null) {
            throw new IllegalArgumentException("loadUrl -- url cannot be null!");
        }
        
        if (url.endsWith("/smartPhone/app")) {
            mappedName = resolveMappedPage(true);
            
            if (mappedName != null) {
                CLogger.debug(TAG, "loadUrl -- remapping url: " + url + " with " + mappedName);
                pageName = mappedName;
            } else {
                pageName = url;
            }
        } else {
            pageName = url;
        }
        
        defaultUrl = pageName;

        
        String pageNameFromPrefs = SettingsManager.getCurrentPage();
        if (pageNameFromPrefs != null) {
            // A stored current page that differs from `lastCurrentPage` means something outside
            // this fragment changed it since the last load or `setCurrentPage`; this is only
            // logged.
            if (pageNameFromPrefs.equals(lastCurrentPage) == false) {
                CLogger.warn(TAG, "WARNING, App_CurrentPage has been changed behind our backs! FIX this !!!");
            }
        }
        
        // adds the 'debug' parameter when the debugger setting is enabled
        //
        boolean debuggerEnabled = false;
        String debugPrefKey = PrefKeys.devDebugWebviewKey();
        
        // Any failure reading the debug setting is logged, and the debugger stays disabled.
        try {
            debuggerEnabled = SettingsManager.getSettingAsBoolean(debugPrefKey);
        } catch (Exception pse) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, "loadUrl -- problem reading key: " + debugPrefKey, pse);
        }
        
        if (debuggerEnabled) {
            // Example: "page.html" becomes "page.html?debug", while "page.html?a=1" becomes
            // "page.html?a=1&debug", because a query string already exists.
            int indexOfQuestionMark = pageName.indexOf("?");
            StringBuilder sb = new StringBuilder(pageName);
            
            if (-1 == indexOfQuestionMark) {
                sb.append("?").append("debug");
            } else {
                sb.append("&").append("debug");
            }
            
            pageName = sb.toString();
        }
        
        loadUrlUsingCache(pageName);
        
        // must be done after checking against lastCurrentPage
        lastCurrentPage = pageNameFromPrefs;
    }
    
    public void setCurrentPage() {
        // Looks up the page id for the current title. A match is persisted and remembered as
        // `lastCurrentPage`, so the next `loadUrl` does not report an outside change; a miss only
        // logs a warning.
        String pageName = PageRegistry.getPageIdFromLabel(pageTitle);
        
        if (pageName != null) {
            SettingsManager.saveCurrentPage(pageName, RequestSource.NATIVE);
            CLogger.debug(TAG, "setCurrentPage -- set current page to: " + pageName);
            lastCurrentPage = pageName;
        } else {
            CLogger.logAtPriority(TAG, Log.WARN, "WARNING: setCurrentPage -- failed to set page!");
        }
        
        // Runs whether or not the lookup succeeded, so a location title is refreshed even when no
        // page id was found.
        updateTitle("setCurrentPage");
    }
    
    public void updateTitle(String orig) {
        // Only location titles are replaced, with MainMenu.locationLabel, and the fragment is
        // re-shown to display the new title.
        if (titleIsLocation == true) {
           if(isTitleChangeAllowed()) {
               pageTitle = MainMenu.locationLabel;
               onShow();       
           }
       }
    }

    @Override
    public void finishFragment() {
        CLogger.debug(TAG, getClassname() + " -- finishFragment...");
        
        // After super's cleanup the hosting activity is finished too, so ending this fragment
        // closes the screen; a detached fragment has no activity and skips that step.
        super.finishFragment();
        
        Activity a = (AppCompatActivity) getActivity();
        if (a != null) {
           a.finish();
        }
    }
    
    
    // ****************************** page settings API ***********************************
    
    private void checkSplitPaneMode(boolean onChange) {
        boolean isMenuActivity = (AppCompatActivity) getActivity() instanceof MenuActivity;
    }
    
    private void applySettingsState(boolean onChange) {
        // The `onChange` flag only reaches `checkSplitPaneMode`. Every call ends in
        // `refreshFragment`, which calls `onShow` and re-enables and refreshes the options menu.
        checkSplitPaneMode(onChange);

        refreshFragment();
    }
    
    private void setSettingsClassName(String name) {
        settingsClassName = name;
    }
    
    private String getSettingsClassName() {
        return settingsClassName;
    }

    
    private void updateSettingsClass(String fullSettingsClassName) {
        // The current page name is passed in here, and PageRegistry maps it to the settings class
        // name. An empty result hides the cog.
        final String settingsClassName = PageRegistry.getSettingsClassForPage(fullSettingsClassName);
        // The class name must be stored before `showHideSettingsMenu`, because that call reads it
        // through `hasSettingsClassName` to decide cog visibility.
        setSettingsClassName(settingsClassName);

        // The global settings flag is passed as the requested visibility; `showHideSettingsMenu`
        // combines it with the class name and the refresh state.
        boolean setnsIcon = SettingsManager.isSettingsEnabled();
        
        showHideSettingsMenu(setnsIcon);
        
        applySettingsState(true);
    }
    
    private void showExportFailedDialog() {
        OKDialog completionDialog = (OKDialog) OKDialog.newInstance("No suitable App installed", "Your device doesn't seem to have any other Apps installed that can open this document.");
        // Targeting this fragment with the OK-dialog request code sends the dialog's result back
        // to this fragment.
        completionDialog.setTargetFragment(ContentFragment.this, TestServerConfig.ORC_OK_DIALOG);
        completionDialog.show(getFragmentManager(), "route-export-failed");
    }
        
    private boolean shouldShowRefreshButton() {
        // The button shows when refresh is enabled both locally and globally, or while the spinner
        // is active.
        boolean refreshEnabled = isRefreshEnabled();
        boolean spinnerActive = isSpinnerActive();
        boolean result = (refreshEnabled || spinnerActive);
        CLogger.debug(TAG, "displayRefreshButton -- refreshEnabled: " + refreshEnabled + " ; spinnerActive: " + spinnerActive + " ; shown: " + result);
        return result;
    }
    
    private void onPageLoaded(String url) {
        // The current page is read before anything else, so the settings class is chosen for the
        // page as it stood when loading finished.
        String immediatelyShownPage = SettingsManager.getCurrentPage();

        CLogger.logAtPriority(TAG, Log.DEBUG, "*** pageLoaded -- App_CurrentPage is: " + immediatelyShownPage + " ; url is: " + url);
        
        try {
            // One-shot flag: it is reset to false before `loadData` runs, so a single request
            // triggers only one data load; a missing key is logged as an error.
            if (SettingsManager.getSettingAsBoolean("App_ShouldRefreshAfterReload")) {
                SettingsManager.addSetting2("App_ShouldRefreshAfterReload", Boolean.valueOf(false), "pageLoaded", RequestSource.NATIVE, null);
                loadData();
            }
        } catch (SettingNotFoundException snf) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "pageLoaded -- problem getting key: " + "App_ShouldRefreshAfterReload", snf);
        } catch (Exception e) {
            CLogger.errorWithThrowable(TAG, "pageLoaded -- problem arranging data refresh after reload", e);
        }
        
        updateSettingsClass(immediatelyShownPage);
    }

    private void showHideSettingsMenu(boolean setnsAllowed) {
        // Computes whether any icon should show and stores that result as the local refresh gate.
        // Because `shouldShowRefreshButton` reads the current gate, the outcome depends on the
        // previous state: with the gate already true it stays true even without a class name.
        boolean cogOrRefreshVis = false;
        
        // the cog needs both the setting and a settings class name
        boolean hasClassName = hasSettingsClassName();
        boolean shouldShow = (setnsAllowed && hasClassName);

        boolean refreshVisible = shouldShowRefreshButton();
        cogOrRefreshVis = (shouldShow || refreshVisible);
        
        // Example: settings allowed, no class name and no refresh visible gives false, which
        // differs from the request and is logged with the details.
        if ((setnsAllowed!=cogOrRefreshVis)) {
            CLogger.warn(TAG, "showHideSettingsMenu -- show icons: " + cogOrRefreshVis +
                    " ; rfrsh vis? " + refreshVisible +
                    " ; cog vis? " + shouldShow +
                    " ; setns defn: " + hasClassName + 
                    " ; classname: " + getSettingsClassName());
        }

        setRefreshEnabled(cogOrRefreshVis);
    }

    public void sendSettingsToJs() {
        final String method = "jsRequestSettings";
        // Starts as an empty object, so when reading settings fails, the page still receives an
        // empty settings update.
        JSONObject account = new JSONObject();
        try {
            account = SettingsManager.requestSettings();
        } catch (Exception e) {
            CLogger.errorWithThrowable(CALLBACK_TAG,  "problem in " + method + "(native): ", e);
        } finally {
            // The injection runs in `finally`, so the page always gets a reply to its settings
            // request, even after a failure.
            JSONObject userData = new JSONObject();
            
            inject_updatedSettings(account, userData, "requestSettings", RequestSource.BRIDGE, null);
        }
    }

    public void jsEnableSettings(boolean enable) {
        // Recomputes icon visibility and the refresh gate, then calls `applySettingsState` so the
        // menu picks up the change.
        showHideSettingsMenu(enable);
        
        applySettingsState(true);
    }

    // the spinner is never active at present
    private boolean isSpinnerActive() {
        return false;
    }
    
    public void startSpinner() {
        // Nothing is animated here; it only calls `refreshFragment` to re-show the fragment and
        // invalidate the menu, and the spinner depends on `isSpinnerActive` during menu creation.
        CLogger.error(TAG,"Start Spinnner...");
        refreshFragment();
    }

    private boolean hasSettingsClassName() {
        // Both null and "" count as having no settings page.
        return (TextUtils.isEmpty(this.getSettingsClassName())) ? false : true  ;
    }
    
    private boolean isSettingsMenuAllowed() {
        // The cog needs the local refresh gate as well as a settings class name, even though it is
        // not the refresh button.
        return (refreshEnabled && hasSettingsClassName());
    }
    
    private boolean isRefreshEnabled() {
        // Both the local gate and the global setting must be true; either one alone keeps the
        // refresh item hidden.
        return (refreshEnabled && SettingsManager.isRefreshEnabled());
    }


    protected void setRefreshEnabled(boolean b) {
        // Only stores the flag; menu visibility changes when the menu is next created or prepared.
        refreshEnabled = b;
    }

    public void jsEnableNavigation(boolean enable, String source) {
        // The value is stored with the bridge as its source, then `applySettingsState` is called
        // so the UI reflects it.
        SettingsManager.addSetting2("App_EnableNavigation", Boolean.valueOf(enable), "jsEnableNavigation", RequestSource.BRIDGE, source);
        applySettingsState(true);
    }
    
    public void jsChangeTileUrl(String url, String source) {
        // Only the stored tile URL changes; no refresh of the fragment or menu follows.
        SettingsManager.setTileUrl(url, "jsChangeTileUrl", RequestSource.BRIDGE, source);
    }

    public void jsSetSetting2(String key, Object obj, String source) {
        final String method = "jsSetSetting";
        
        // JSON null arriving from the page is turned into Java null before it is stored.
        if ((obj != null) && obj.equals(JSONObject.NULL)) {
            obj = null;
        }

        // the setSetting api is limited to a set of simple data types
        //
        if ((obj != null) && (!(obj instanceof String) && !(obj instanceof Boolean) && !(obj instanceof Long) && !(obj instanceof Double))) { 
            if (obj instanceof Integer) {
                CLogger.debug(CALLBACK_TAG, " "+ method + " -- value is an Integer");
            } else {
                CLogger.error(CALLBACK_TAG, " "+ method + " -- value not one of: boolean | double | long | string | nor -null- ; " + obj.getClass().getSimpleName());
            }
        }
        
        SettingsManager.addSetting2(key, obj, method, RequestSource.BRIDGE, source);
    }
    
    private boolean didStartAppForGPXExport(Intent shareIntent) {
        boolean result = false;
        
        try {
            PWFragmentActivityBase activity = getParentActivity();
            PackageManager packageManager = activity.getPackageManager();
            // Matching handlers are checked first, so the chooser opens only when at least one app
            // can view the file; the method returns true only after the chooser is started.
            List activities = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            boolean isIntentSafe = activities.size() > 0;

            if (isIntentSafe) {
                activity.startActivityForResult(Intent.createChooser(shareIntent, "Select Application to open GPX file"), GPX_EXPORT_REQUEST_CODE);
                result = true;
            }
        } catch (ActivityNotFoundException anfe) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, "didStartAppForGPXExport -- " + "problem starting activity", anfe);
        }
        
        return result;
    }


    /**
     *  Makes the intent for sharing the exported route file.
     * @return
     */
    
    public Intent makeFileSharingIntent() {
        // The authority must match a `FileProvider` declared under that name with a path covering
        // the export file; otherwise `getUriForFile` throws `IllegalArgumentException`, which is
        // logged here.
        String authority = AppHelper.getAppPackageName() + ".cp.file";
        final String exportFileName = "exported/offshore-route.gpx";
        File gpxFile = FileNameUtils.getFile(exportFileName);
        
        PWFragmentActivityBase activity = getParentActivity();
        Uri gpxUri = null;        
        
        try {
            gpxUri = FileProvider.getUriForFile(activity, authority, gpxFile);
        } catch (IllegalArgumentException e) {
        	CLogger.errorWithThrowable(TAG, "makeFileSharingIntent -- the route can't be shared", e);
        }
     
        // An intent is always returned; when the URI could not be built, its data is null.
        Intent gpxIntent = new Intent(Intent.ACTION_VIEW, gpxUri);
        // `setDataAndType` sets the URI and the GPX MIME type together, since setting the type
        // alone would clear the data.
        gpxIntent.setDataAndType(gpxUri, "application/gpx+xml");
        // Lets the receiving app read the content URI without holding any storage permission.
        gpxIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
         
        return gpxIntent;
    }
    
    /**
     * Arguments saved for a later export. `exportPendingRoute` passes them as (content, filename),
     * and `doExportRoute` clears them at the start of every export.
     */
    private String pendingExportKey = null;
    private String pendingExportValue = null;
    
   private void setPendingExport(String key, String value) {
   pendingExportKey = key;
   pendingExportValue = value;
   }
   
   public void exportPendingRoute() {
       // Does nothing unless both halves are set; the replay goes through the same checks as a
       // direct export.
       if ((pendingExportKey != null) && (pendingExportValue != null)) {
           jsExportRoute2(pendingExportKey, pendingExportValue);
       }
   }
    
    private String doExportRoute(JSONArray args) {
        final String API_CALL = "exportRoute";
        String exported = null;
        
        final String DATA_KEY = "RouteExport";
        
        // Pending arguments and the directory are reset first, so values from an earlier export
        // never leak into this result.
        setPendingExport(null, null);
        
        setExportDirName(null);
        // The command runs through `WebController`, and its result is then read back from
        // `DataManager` under "RouteExport", so it must be stored by the time `handleCommand`
        // returns.
        WebController.getSingleton().handleCommand(API_CALL, args);
        JSONObject jsonResult = DataManager.getDataAsJSONObject(DATA_KEY);

        if (jsonResult != null) {
            try {
                JSONObject routeExportObj = jsonResult;
                
                // `exported` and both point counts are required; a missing one throws, is logged
                // below, and makes the method return null. `external_dir_name` is optional.
                String exportedValue = routeExportObj.getString("exported");
                
                int rteptReadCount = routeExportObj.getInt("rtept_read_count");
                int rteptWriteCount = routeExportObj.getInt("rtept_write_count");
                
                String externalDirName = routeExportObj.optString("external_dir_name", null);
                
                if (externalDirName != null) {
                    setExportDirName(externalDirName);
                }
                
                // Example: 120 points read and 118 written logs an info message to Sentry, and the
                // export still counts as successful.
                if (rteptReadCount != rteptWriteCount) {
                    final String logMsg = "Exporting Route -- # samples written is smaller (duplicates?).";
                    SentryLogger.unconditionalInfo(TAG, logMsg);
                } else {
                    CLogger.debug(TAG, "doExportRoute -- " + rteptWriteCount + " samples were written");
                }
                
                exported = exportedValue;
            } catch (Exception e) {
                CLogger.errorWithThrowable(TAG, "doExportRoute -- " + "problem getting exported result", e);
            }
        }
        
        return exported;
    }
    
    public void jsExportRoute2(String content, String filename) {
        final String method = "jsExportRoute";
        boolean spawnedActivity = false;

        // Empty content or filename is rejected with an exception; the bridge branch catches and
        // logs it.
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(filename)) {
            throw new IllegalArgumentException(method + " -- " + "invalid/empty args");
        }
        
         // The command arguments are content, filename and the export method "provider", in that
         // order.
         JSONArray cannedArray = new JSONArray();
         cannedArray.put(content);
         cannedArray.put(filename);
         cannedArray.put("provider");
         
         String exported = doExportRoute(cannedArray);
         
         // A null result skips the chooser and the failure dialog; only the warning at the end is
         // logged.
         if (exported != null) {
             String exportMethod = "provider";

             if ("file".equals(exportMethod)) {
                 String directory = getExportDirName();
                 
                 String feedbackMsg = TextUtils.isEmpty(directory) ? "Export failed" : String.format(Locale.US, "File exported to '%s'", directory);  
                 AppUtils.showToastFromFrontmost(feedbackMsg);
                 return;
                 
             } else {
                 Intent intent = makeFileSharingIntent();
                 
                 if (intent != null) {
                   try {
                       spawnedActivity = didStartAppForGPXExport(intent);
                   } catch (ActivityNotFoundException anf) {
                       // no App can open the file; handled below
                   } 
                 }

                 // When no app was started, the user gets a dialog saying no installed app can
                 // open the file.
                 if (spawnedActivity == false) {
                     showExportFailedDialog();
                 }
             }
         }

         
         // Logged whenever no app was started, whether export, URI creation or the chooser failed.
         if (spawnedActivity == false) {
             CLogger.logAtPriority(TAG, Log.WARN, method + " -- " + "(provider-based) exported route failed");
         }
    }
    
    @Override
    protected void actionJavascriptCallback(String command, JSONArray params) {
        // Null arguments are rejected before dispatch. Each handled command parses its parameters
        // in one try block and acts in another, so parse errors are logged and the action is
        // skipped, while the lock release in `finally` still runs.
        if (command == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, "actionJavascriptCallback -- 'command' cannot be null."); 
            throw new IllegalArgumentException("actionJavascriptCallback -- 'command' cannot be null.");
        }
        
        if (params == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, "actionJavascriptCallback -- 'params' cannot be null.");
            throw new IllegalArgumentException("actionJavascriptCallback -- 'params' cannot be null.");
        }
        
        if (command.equals("requestSettings")) {
            // The settings reply is sent before the lock is released, so the page receives its
            // settings before its API is unblocked.
            sendSettingsToJs();
            
            if (jsApiIsLocked()) {
                inject_unblockJSApi("requestSettings", RequestSource.BRIDGE);
            }
            
            return;
        }
        
        else if (command.equals("setSetting")) {
            // Expected parameters: key, value and an optional source; `paramCount` only feeds the
            // log message. Note that `params.get(1)` throws when the value is missing, leaving the
            // parameters invalid.
            int paramCount = 2;
            boolean paramsAreValid = false;
            String setSettingLogText = "";
            
            String key = null;
            Object value = null;
            String source = null;
          
            try {
                key = params.getString(0);
                value = params.get(1);
                source = params.optString(2, NULL_AS_STR);
                
                if (NULL_AS_STR.equals(source)) {
                    source = null;
                }

                paramsAreValid = true;
            } catch (JSONException je) {
                CLogger.errorWithThrowable(CALLBACK_TAG, "actionJavascriptCallback -- problem extracting " + paramCount + " parameters (key, value) for " + command, je);
            }

            // keys not handled natively below are stored as they are
            boolean dispatchGeneric = true;
        
            // A JSON null value arrives as `JSONObject.NULL`, which is not Java null, so it passes
            // the check, matches no typed handler and is stored as null by `jsSetSetting2`.
            try {
                if (paramsAreValid) {
                    if ((key != null) && (value != null)) {
                        // `App_EnableSettings` updates the GUI and `App_CurrentPage` only logs,
                        // but both still fall through to the generic store because
                        // `dispatchGeneric` stays true.
                        if (key.equals("App_EnableSettings")) {
                            if (value instanceof Boolean) {
                                boolean enable = ((Boolean)value).booleanValue();
                                CLogger.debug(CALLBACK_TAG, "setSetting -> jsEnableSettings; enable? " + enable);
                                jsEnableSettings(enable);
                            } else {
                                CLogger.warn(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- expecting a boolean value for key: " + key + "! No changes to GUI...");
                            }
                            
                        } else if (key.equals("App_CurrentPage")) {
                            CLogger.warn(CALLBACK_TAG, "actionJavascriptCallback -- " + "\n\n**** No 'magic' for App_CurrentPage -- just setting value: " + value + "\n\n");
                            
                        } else if (key.equals("App_EnableRefresh")) {
                            if (value instanceof Boolean) {
                                boolean enable = ((Boolean)value).booleanValue();
                                CLogger.debug(CALLBACK_TAG, "setSetting -> jsEnableRefresh; enable? " + enable);
                                jsEnableRefresh(enable, source);
                                dispatchGeneric = false;
                            } else {
                                CLogger.warn(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- expecting a boolean value for key: " + key + "! No changes to GUI...");
                            }
                        } else if (key.equals("Maps_TileLayerUrl")) {
                            if (value instanceof String) {
                            	String url = (String) value;
                                CLogger.debug(CALLBACK_TAG, "setSetting -> jsChangeTileUrl; url " + url);
                                jsChangeTileUrl(url, source);
                                dispatchGeneric = false;
                            } else {
                                CLogger.warn(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- expecting a String value for key: " + key + "! No changes applied...");
                            }
                        } else if (key.equals("App_EnableNavigation")) {
                            if (value instanceof Boolean) {
                                boolean enable = ((Boolean)value).booleanValue();
                                CLogger.debug(CALLBACK_TAG, "setSetting -> jsEnableNavigation; enable? " + enable);
                                jsEnableNavigation(enable, source);
                                dispatchGeneric = false;
                            } else {
                                CLogger.warn(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- expecting a boolean value for key: " + key + "! No changes to GUI...");
                            }
                        }
                    }

                    if (dispatchGeneric) {
                        jsSetSetting2(key, value, source);
                    }
                } else {
                    CLogger.warn(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- parameters to setSetting are invalid. Ignoring...");
                }
            } catch (Exception e) {
                CLogger.errorWithThrowable(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- problem invoking jsSetSetting()", e);
            } finally {
                if (jsApiIsLocked()) {
                    setSettingLogText = ("setSetting" + ", key: " + key);
                    inject_unblockJSApi(setSettingLogText, RequestSource.BRIDGE);
                }
            }

            return;
        }

        else if (command.equals("setSettings")) {
            // Expected parameters: a JSON object of settings, an unused second slot, and the
            // source at index 2.
            JSONObject values = null;
            boolean paramsAreValid = false;
            String source = null;
            
            try {
                values = params.getJSONObject(0);
                source = params.optString(2, NULL_AS_STR);
                
                if (NULL_AS_STR.equals(source)) {
                    source = null;
                }

                paramsAreValid = true;
            } catch (JSONException je) {
                CLogger.errorWithThrowable(CALLBACK_TAG, "actionJavascriptCallback -- problem extracting parameter (values) for " + command, je);
            }

            try {
                if (paramsAreValid) {
                    if (values != null) {
                        if (values.has("App_EnableSettings")) {
                            // `getBoolean` and `getString` throw on a wrongly typed value; the
                            // catch below logs it, and `jsSetSettings2` is then skipped, so none
                            // of the values are stored.
                            boolean enable = values.getBoolean("App_EnableSettings");
                            CLogger.debug(CALLBACK_TAG, "setSettings -> jsEnableSettings; enable? " + enable);
                            jsEnableSettings(enable);
                        }

                        if (values.has("App_EnableRefresh")) {
                            boolean enable = values.getBoolean("App_EnableRefresh");
                            CLogger.debug(CALLBACK_TAG, "setSettings -> jsEnableRefresh; enable? " + enable);
                            jsEnableRefresh(enable, source);
                        }
                        
                        if (values.has("Maps_TileLayerUrl")) {
                            String url = values.getString("Maps_TileLayerUrl");
                            CLogger.debug(CALLBACK_TAG, "setSettings -> jsChangeTileUrl; url: " + url);
                            jsChangeTileUrl(url, source);
                        }                        
                    }
                    
                    // All pairs are stored generically, including the keys already acted on
                    // natively above.
                    jsSetSettings2(values, source);
                } else {
                    CLogger.warn(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- parameters to " + command + " are invalid. Ignoring...");
                }
            } catch (Exception e) {
                CLogger.errorWithThrowable(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- problem invoking jsSetSettings()", e);
            } finally {
                if (jsApiIsLocked()) {
                    inject_unblockJSApi("setSettings" + ", values: " + null, RequestSource.BRIDGE);
                }
            }

            return;
        }
        
        else if (command.equals("setData")) {
            boolean paramsAreValid = false;
            String key = null;
            Object value = null;
            String logMsg = "";
            long timestamp = 0L;
            
            String valuesJSONStr = null;   
            String timestampsJSONStr = null;
            String source = null;
            
            boolean useForm2 = false;
            
            try {
                key = params.getString(0); 
                // `getString` also accepts non-string JSON values by converting them, so a numeric
                // value is stored as its text in the first form.
                value = params.getString(1);

                // a key holding JSON means form 2: values and timestamps as JSON strings
                //
                useForm2 = JsonUtils.isValidJson(key);

                if (useForm2) {
                    valuesJSONStr = key;
                    // Example of the second form: key "{\"Depth\":3}" is valid JSON, so it becomes
                    // the values object and the second parameter holds the matching timestamps.
                    timestampsJSONStr = (String) value;
                    source = params.optString(2, NULL_AS_STR);
                    
                    try {
                        logMsg = String.format(Locale.US, "(FORM_2) values=%s timestamps=%s notifier=%s", valuesJSONStr, timestampsJSONStr, source);
                    } catch (Exception e) {
                        CLogger.logAtPriority(TAG, Log.VERBOSE, "actionJavascriptCallback -- " + command + "FORM_2 ; problem generating info to log"); 
                    }
                    
                    if (NULL_AS_STR.equals(source)) {
                        source = null;
                    }
                } else {
                    // form 1: key, value and optional timestamp
                    //
                    timestamp = (long) params.optLong(2, 0L);
                    
                    try {
                        logMsg = String.format(Locale.US, "(FORM_1) key=%s value=%s tsSecs=%s", key, value, timestamp);
                    } catch (Exception e) {
                        CLogger.logAtPriority(TAG, Log.VERBOSE, "actionJavascriptCallback -- " + command + "FORM_1 ; problem generating info to log"); 
                    }
                }
                
                paramsAreValid = true;
            } catch (JSONException je) {
                CLogger.errorWithThrowable(CALLBACK_TAG, "actionJavascriptCallback -- problem extracting parameters (key, value, [timestamp]) for " + command, je);
            }

            try {
                if (paramsAreValid) {
                    if (useForm2) {
                        jsSetJSONData2(valuesJSONStr, timestampsJSONStr, source);
                    } else {
                        jsSetData2(key, value, timestamp);
                    }
                } else {
                    CLogger.warn(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- parameters to " + command + " are invalid. Ignoring...");
                }
            } catch (Exception e) {
                 CLogger.errorWithThrowable(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- problem invoking jsSetJSONData() or jsSetData()", e);
            } finally {
                if (jsApiIsLocked()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("setData").append(logMsg);
                    inject_unblockJSApi(sb.toString(), RequestSource.BRIDGE);
                }
            }
            
            return;
        }
        
        else if (command.equals("requestDataWithKeyPrefix")) {
        	
            // With at least one matching key, the parameters are rewritten into a `requestData`
            // call, which the separate `if` below handles; with no match or no arguments, the
            // webview is sent the prefix itself with a null value and timestamp 0.
            boolean dispatchGeneric = true;
            
            String msg = null;
            String keyPrefix = null;
            
            int argCount = params.length();
            
            if (1 <= argCount) {
                try {
                    keyPrefix = params.optString(0, null);
                    
                    JSONArray keys = new JSONArray(DataManager.getKeysWithPrefix(keyPrefix));
                    
                    if (keys == null) {
                        CLogger.logAtPriority(CALLBACK_TAG, Log.ERROR, "actionJavascriptCallback -- requestDataWithKeyPrefix no keys with prefix: " + keyPrefix);
                        keys = new JSONArray();
                    }
                       
                    // Replaces the prefix in the caller's array with the key list. For example,
                    // prefix "Tide_" matching two keys becomes `requestData` with those two keys.
                    params.put(0, keys);
                      
                    dispatchGeneric = (keys.length() > 0);

                    if (dispatchGeneric) {
                        // handled as 'requestData' below
                    	command = "requestData";
                    }
                } catch (JSONException je) {
                     CLogger.errorWithThrowable(CALLBACK_TAG, "actionJavascriptCallback -- problem extracting parameters (msg) for " + command, je);
                     // On a parse error the lock is released without checking `jsApiIsLocked`, and
                     // the call ends.
                     inject_unblockJSApi("requestDataWithKeyPrefix", RequestSource.BRIDGE);
                     
                     return;
                }
            } else {
                CLogger.logAtPriority(TAG, Log.ERROR, "actionJavascriptCallback -- requestDataWithKeyPrefix called with 0 args. Illegal use!?");
                dispatchGeneric = false;
            }
            
            if (dispatchGeneric == false) {
                try {
                    JSONObject data = new JSONObject();
                    JSONObject tsData = new JSONObject();
                    // json does not allow null keys
                    try {
                        data.put(keyPrefix, JSONObject.NULL);
                        tsData.put(keyPrefix, 0L);
                    } catch (JSONException je) {
                    }

                    // The empty result goes to every listener ("@all"), so the page still gets an
                    // answer for the prefix it asked about.
                    DataManager.receivedDataForWebview(data, tsData, "requestDataWithKeyPrefix", RequestSource.BRIDGE, "@all");
                } catch (Exception e) {
                    CLogger.errorWithThrowable(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- problem invoking 'receivedDataForWebview' ?", e);
                } finally {
                    if (jsApiIsLocked()) {
                        msg = "requestDataWithKeyPrefix" + ", params: " + params.toString();
                        inject_unblockJSApi(msg, RequestSource.BRIDGE);
                    }
                    // Returning from `finally` ends the call whether or not forwarding succeeded,
                    // so control never reaches the `requestData` branch.
                    return;
                }
            }
        }
        
        // A plain `if` rather than `else if`, so a `requestDataWithKeyPrefix` call rewritten above
        // is handled here as well.
        if (command.equals("requestData")) {
            int paramCount = 1;
            boolean paramsAreValid = false;
            boolean checkSubscription = false;
            JSONArray keys = null;
            
            try {
                keys = params.getJSONArray(0);
                paramsAreValid = true;

                // A second parameter, when present, must be a boolean. True subscribes to the
                // keys; false is logged, and nothing is unsubscribed.
                if (paramCount < params.length()) {
                    ++paramCount;
                    checkSubscription = params.getBoolean(1);
                }
            } catch (JSONException je) {
                paramsAreValid = false;
                CLogger.errorWithThrowable(CALLBACK_TAG, "actionJavascriptCallback -- problem extracting parameters (keys) for " + command, je);
            }

            try {
                if (paramsAreValid) {
                    jsRequestData2(keys);
                } else {
                    CLogger.logAtPriority(CALLBACK_TAG, Log.VERBOSE, getClassname() + "actionJavascriptCallback -- parameters to " + command + " are invalid. Ignoring...");
                }
            } catch (Exception e) {
                CLogger.errorWithThrowable(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- problem invoking jsRequestData()" , e);
            } finally {
                if (jsApiIsLocked()) {
                    String msg = "requestData" + ", keys: " + keys;
                    inject_unblockJSApi(msg, RequestSource.BRIDGE);
                }
            }

            // Subscription is handled after the lock release in `finally`, so the page is
            // unblocked before the subscription list is pushed.
            boolean updateSubscription = false;

            if (checkSubscription) {
                // SUBSCRIBE
                updateSubscription = WebController.addSubscriptionKeys(keys);
            } else if (paramCount > 1) {
                // un-subscribing is not performed
                CLogger.logAtPriority(TAG, Log.WARN, "actionJavascriptCallback -- requestData attempting to un-subscribe! Ignored; " + keys.toString());
            }

            // The full subscribed list, not only the new keys, is sent to the page, and only when
            // adding keys reports a change.
            if (updateSubscription) {
                try {
                    ArrayList<String> subscribedKeys = WebController.getSubscriptionKeys();
                    JSONArray subscribedKeysArray = new JSONArray(subscribedKeys);
                    jsUpdateSubscriptionKeys2(subscribedKeysArray);
                } catch (Exception e) {
                    CLogger.errorWithThrowable(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- problem invoking jsUpdateSubscriptionKeys()", e);
                }
                
            }
        }

        else if (command.equals("clearData")) {
            try {
                // Removes all stored data, not only the keys this page used; failures are logged,
                // and the lock is still released.
                jsClearData2();
            } catch (Exception e) {
                CLogger.errorWithThrowable(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- problem invoking jsClearData()", e);
            } finally {
                if (jsApiIsLocked()) {
                    inject_unblockJSApi("clearData", RequestSource.BRIDGE);
                }
            }
        }
        
        else if (command.equals("log")) {
            String msg = null;
            
            try {
                // The page's message is written to the native debug log under the callback tag.
                msg = params.getString(0);
                CLogger.debug(CALLBACK_TAG, "log says: " + msg);
            } catch (JSONException je) {
                CLogger.errorWithThrowable(CALLBACK_TAG, "actionJavascriptCallback -- problem extracting parameters (msg) for " + command, je);
            } finally {
                if (jsApiIsLocked()) {
                    inject_unblockJSApi("log", RequestSource.BRIDGE);
                }
            }
        }
        
        else if (command.equals("exportRoute")) {
            boolean paramsAreValid = false;
           
            String content = null;
            String filename = null;
            
	        try {
	            content = params.getString(0);
	            filename = params.getString(1);
	            
	            boolean hasContent = !TextUtils.isEmpty(content);
	            // The content must be non-empty, and the filename must pass `RouteExportUtil`'s
	            // check before the export runs.
	            boolean hasFileSpecified = RouteExportUtil.isValidFilename(filename);
	            
	            paramsAreValid = hasContent && hasFileSpecified;
	        } catch (JSONException je) {
	        	CLogger.errorWithThrowable(CALLBACK_TAG, "actionJavascriptCallback -- problem extracting parameters (keys) for " + command, je);
	        }
            
            try {
                if (paramsAreValid) {
                    // Exceptions from the export, including its own argument check, are logged
                    // here and do not reach the page.
                    jsExportRoute2(content, filename);
                } else {
                    CLogger.warn(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- parameters to " + command + " are invalid. Ignoring...");
                }
            } catch (Exception e) {
                CLogger.errorWithThrowable(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- problem invoking jsExportRoute()" , e);
            } finally {
                if (jsApiIsLocked()) {
                    inject_unblockJSApi("exportRoute", RequestSource.BRIDGE);
                }
            }
        }

        else if (command.equals("requestUserPhotoURL")) {
            boolean paramsAreValid = false;

            String filename = null;

            try {
                // Requires a non-empty filename, which is handed to the inherited file chooser.
                filename = params.getString(0);

                boolean hasFileSpecified = !TextUtils.isEmpty(filename);

                paramsAreValid = hasFileSpecified;
            } catch (JSONException je) {
                CLogger.errorWithThrowable(CALLBACK_TAG, "actionJavascriptCallback -- problem extracting parameters (keys) for " + command, je);
            }

            try {
                if (paramsAreValid) {
                    jsRequestPhoto2(filename);
                } else {
                    CLogger.warn(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- parameters to " + command + " are invalid. Ignoring...");
                }
            } catch (Exception e) {
                CLogger.errorWithThrowable(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- problem invoking jsRequestPhoto()" , e);
            } finally {
                if (jsApiIsLocked()) {
                    inject_unblockJSApi("requestUserPhotoURL", RequestSource.BRIDGE);
                }
            }
        } else {
            // Unknown commands are logged, and the lock release message names the command, so the
            // page is not left blocked.
            String failMsg = String.format(Locale.US, "*** %s jsCallback(%s) -- no native implementation! ***", getClassname(), command);
            CLogger.warn(CALLBACK_TAG, "Shouldn't get here -- we have an unimplemented native method: > " + command + " <");
            
            if (jsApiIsLocked()) {
                inject_unblockJSApi(failMsg, RequestSource.BRIDGE);
            }
        }
    }
    
    public void jsSetSettings2(JSONObject preferences, String source) {
        final String method = "jsSetSettings";
        
        // All pairs are stored in one call with the bridge as their source.
        SettingsManager.addSettings2(preferences, method, RequestSource.BRIDGE, source);
    }
    
    public void jsSetData2(String key, Object obj, long timestamp) {
        boolean formPref = AppHelper.isOffshore();
        
        // the generic interface is not expected to be used by the Offshore app
        //
        if (formPref) {
            CLogger.logAtPriority(TAG, Log.WARN, "Offshore App using FORM_1 interface for setData() << UNEXPECTED!?");
        }
        
        // First-form data is stored with its timestamp as given (0 when omitted) and with no
        // source.
        DataManager.addData(key, obj, timestamp, RequestSource.BRIDGE, null);
    }
    
    public void jsRequestData2(JSONArray keys) {
        // Answering the page is left to `DataManager`; the keys are passed through unchanged.
        DataManager.requestData(keys);
    }
    
    // turns the options menu of this fragment on or off, and refreshes it
    private void enableFragmentMenuItems(boolean refreshEnabled) {
        // Passing false would also remove this fragment's options menu; every shown caller passes
        // true.
        setHasOptionsMenu(refreshEnabled);
        refreshMenuForFragment();
    }
    
    private void showRefreshMenuItem(Menu menu, boolean refreshEnabled) {
        MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh_forecast);
        
        if (refreshMenuItem != null) {
            // while the spinner is active the item stays as it is
            if (!isSpinnerActive()) {
                refreshMenuItem.setVisible(refreshEnabled);
            }
        } else {
            CLogger.error(TAG, "Unable to find refresh menu item!");
        }
    }

    public void jsSetJSONData2(String keysJSONStr, String timestampJSONStr, String source) {
        final String method = "jsSetJSONData";
        try {
            // Both strings must parse as JSON objects; a parse error is logged, and nothing is
            // stored.
            JSONObject values = new JSONObject(keysJSONStr);
            JSONObject timestamps = new JSONObject(timestampJSONStr);
            
            DataManager.addDataFromJSONWithTimestamp(values, timestamps, RequestSource.BRIDGE, source);
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in " + method, e);
        }
    }
    
    private void startDownloadSettings() {
        // Uses the app's frontmost context rather than this fragment's activity; with none
        // available, the screen is not opened.
        final Context frontmostContext = OffshoreApp.getFrontmostContext();

        if (null == frontmostContext) {
            String msg1 = "startDownloadSettingsActivityForResult -- frontmost context is null";
            CLogger.logAtPriority(TAG, Log.ERROR, msg1);
        } else {
            Intent intent = new Intent(frontmostContext, DownloadSettings.class);
            
            getResources().getString(org.chromium.content.R.string.color_picker_button_blue);
            
            // show the download fragment directly instead of the headers
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, DownloadFragment.class.getName());
        	intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        	
            final String key = "resource";
            final String resourceValue = "download_prefs";
            
            Bundle args = new Bundle();
            args.putString(key, resourceValue);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
            
            // The result reaches `onActivityResult`, which forwards it to super.
            startActivityForResult(intent, 1031);
        }
    }
    
    private void refreshFragment() {
        // Shared by settings changes, refreshes and `startSpinner`: it calls `onShow`, then
        // enables and refreshes the options menu, so the visibility rules are applied again.
        onShow();

        enableFragmentMenuItems(true);
    }

    /**
     * Show menu item for download settings, if <code>true</code>or
     * hide it if <code>false</code>.
     * 
     * @param menu to show menu item for
     * @param visible to set to show or hide
     */
    private void showDownloadMenuItem(Menu menu, boolean visible) {
        MenuItem downloadMenuItem = menu.findItem(R.id.menu_download);
        
        if (downloadMenuItem != null) {
            downloadMenuItem.setVisible(visible);
        } else {
            CLogger.error(TAG, "Unable to find download menu item!");
        }
    }

    private boolean showCogMenuItem(Menu menu, boolean show) {
       boolean didShowCogMenuItem = false;
       
        // the cog is only shown when there is a settings page for it
        if ((true == show) && (false == hasSettingsClassName())) {
            String msg = "showHideCogMenuItem hiding cog because no class name for settings page!";
            CLogger.warn(TAG, msg);
            show = false;
        }
        
       MenuItem cogMenuItem = menu.findItem(R.id.menu_settings_cog);
            
       if (cogMenuItem != null) {
            cogMenuItem.setVisible(show);
            
            didShowCogMenuItem = show;
       }
       
       // True only when the item exists and was made visible; a missing item returns false without
       // logging.
       return didShowCogMenuItem;
    }

    private static void cleanupSpinnerForMenuItem(MenuItem menuItem) {
        if (null != menuItem) {
            // The animation is cleared before the view is removed so the rotation stops.
            // `spinnerMenuItem` keeps its reference, so later calls find no action view and only
            // log.
            if (menuItem.getActionView() != null) {
                menuItem.getActionView().clearAnimation();
                menuItem.setActionView(null);
            } else {
                CLogger.debug(TAG, "cleanupSpinnerForMenuItem -- item not animating");
            }
        } else {
           CLogger.warn(TAG, "cleanupSpinnerForMenuItem -- no spinner to clean up");
        }
    }
    
    private void startSpinnerForMenuItem(MenuItem menuItem) {
        // A spinner is attached only to an item without an action view, so a running spinner is
        // never replaced or doubled.
        if (menuItem != null && menuItem.getActionView() == null) {
            ImageView iv;

            try {
                Activity parentActivity = getParentActivity();

                if (null != parentActivity) {
                    LayoutInflater inflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    iv = (ImageView) inflater.inflate(R.layout.iv_action_spinner, null);

                    Animation rotation = AnimationUtils.loadAnimation(parentActivity, R.anim.rotate_spinner);
                    // The rotation repeats without end until `cleanupSpinnerForMenuItem` clears
                    // it; the item is recorded statically so any instance can clean it up.
                    rotation.setRepeatCount(Animation.INFINITE);
                    iv.startAnimation(rotation);
                    spinnerMenuItem = menuItem;
                    menuItem.setActionView(iv);
                }
            } catch (Exception e) {
                CLogger.errorWithThrowable(TAG, "startSpinnerForMenuItem - problem animating spinner", e);
            }
        }
    }

    public void jsClearData2() {
       // Clears every data entry held by `DataManager`, whichever page stored it.
       DataManager.clearAllData();
   }

    public void jsUpdateSubscriptionKeys2(JSONArray subscriptionList) {
        // A null list or a failed injection is logged, and the page is not told.
        if (null != subscriptionList) {
            try {
                inject_subscriptionList(subscriptionList);
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "jsUpdateSubscriptionKeys -- " + "problem: ", e);
            }
        } else {
            CLogger.logAtPriority(TAG, Log.ERROR, "jsUpdateSubscriptionKeys -- " + "'subscriptionList' was null. Exiting!");
        }
    }
    
    public void jsRequestPhoto2(String filename) {
        // A null filename is logged and ignored; chooser failures are logged, not thrown.
        if (null != filename) {
            try {
                showFileChooser(filename);
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "jsRequestPhoto -- " + "problem: ", e);
            }
        } else {
			CLogger.logAtPriority(TAG, Log.ERROR, "jsRequestPhoto -- " + "'callbackName' cannot be null. Exiting!");
        }
    }


    public void jsEnableRefresh(boolean enable, String source) {
        // The global flag is always stored. The local gate is only raised here, never lowered, so
        // disabling relies on `isRefreshEnabled` also requiring the global flag.
        SettingsManager.setRefreshEnabled(enable, "jsEnableRefresh", RequestSource.BRIDGE, source);

        if (enable) {
        	setRefreshEnabled(true);
        }
        
        applySettingsState(true);
    }
    
    @Override
    public void cleanupFragment() {
        CLogger.debug("f!!", TAG + ".cleanupFragment -- starting cleanup...");
        Handler handler = getHandler();
        if (handler != null) {
        	// Pending runs of `refreshRunnable` are removed before super cleans up, so the task
        	// cannot touch the menu of a fragment that is being torn down.
        	handler.removeCallbacks(refreshRunnable);
        }
        super.cleanupFragment();
    }
    
    private Runnable refreshRunnable = new Runnable() {
        private static final String TASK_TAG ="T-changeMenuState";
        
        @Override
        public void run() {
            // The thread is renamed while the task runs and restored in `finally`, even after an
            // exception.
            final String originallyName = Thread.currentThread().getName();
            Thread.currentThread().setName(TASK_TAG);

            try {
                String msg = TAG;

                // Turns the local refresh gate on and then enables and refreshes the options menu.
                setRefreshEnabled(true);

                enableFragmentMenuItems(true);

            }  catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TASK_TAG, Log.ERROR, "problem in run", e);
            } finally {
                Thread.currentThread().setName(originallyName);
            }

        }   
    };

}
