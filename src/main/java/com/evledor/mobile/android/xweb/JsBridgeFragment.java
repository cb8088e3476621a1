/*
 * Hosts a web page in a fragment and acts as the native end of a JavaScript bridge.
 * actionJavascriptCallback takes a command name and a JSON parameter array, routes it to a js*
 * method, and after handling it sends an unblock back to the page whenever the JS API is locked.
 * Settings and data are written to SettingsManager and DataManager. Some setting keys (navigation,
 * refresh, settings icon, web view, tile URL) also change native UI; these run on the main thread,
 * or are posted to the handler from getHandler when called from another thread. The action bar
 * menu comes from a MenuProvider whose onPrepareMenu reads menuIconsEnabled, settingsClassName and
 * stored flags, so each state change ends by rebuilding the menu.
 */
package com.evledor.mobile.android.xweb;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuHost;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentActivity;

import com.evledor.mobile.android.menu.DataChangeListeningActivity;
import com.evledor.mobile.android.menu.MenuRow;
import com.evledor.mobile.android.menu.UrlMapHelper;
import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.PrefTypeException;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.route.RouteExporter;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.JsonUtils;
import com.evledor.mobile.android.util.PWActivityBase;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.mobile.android.util.ThreadPrecheck;
import com.evledor.mobile.android.web.PWGWebView;
import com.evledor.mobile.android.webfrag.RefreshMode;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.R;
import com.evledor.offshore.menu.MenuActivity;
import com.evledor.offshore.menu.NavDrawerActivity;
import com.evledor.offshore.ported.WebController;
import com.evledor.offshore.pref.gui.DevOptionsSettings;
import com.evledor.offshore.pref.mgr.DataManager;
import com.evledor.offshore.pref.mgr.OffshoreDataManager;
import com.evledor.util.AppHelper;
import com.evledor.util.BaseDialogFragment;
import com.evledor.util.OkDialogFragment;
import com.evledor.util.PWConnectionHelper;

import actionbar.ActionBarManager;
import app.constants.AppConstants;
import app.files.FileUtils;
import app.menu.MainMenu;
import app.menu.MenuSelection;
import app.menu.PageRegistry;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for displaying the web page(s).
 *
 */
public class JsBridgeFragment extends ContractWebFragment<JsBridgeFragment.BridgeContract>
  //--------------------------------------------------------------------------
{
  private       static final String TAG               = "b";
  /**
   * Log tag for messages about bridge command handling, kept apart from the fragment's general
   * tag.
   */
  private       static final String  CALLBACK_TAG = "js-Cb";
  /**
   * Fallback passed to optString for an optional caller key; when the result equals this text the
   * key is treated as absent, so both a missing third element and a JSON null (which optString
   * renders as this same text) become a Java null.
   */
  private       static final String  NULL_AS_STR = "null";
  /**
   * Log tag used only when getMappedUrl swaps the current page for the mapping name.
   */
  private       static final String  MAP = "mapUrl";


  private static final int    GPX_EXPORT_REQUEST_CODE     = 4745;

  /**
   * Shared gate for the refresh and cog icons: isRefreshEnabled and canShowSettings both need it.
   * setupPage seeds it from developer options, enableRefreshIcon(true) sets it, and
   * showHideSettingsMenu recomputes it.
   */
  private boolean menuIconsEnabled;
  /**
   * Page name with all whitespace removed by setupPage; when it is non-null, getMappedUrl uses it
   * in place of the stored current page.
   */
  private String mappingName;
  private String pageTitle;
  /**
   * Action bar title without the trailing '#' marker; getDisplayTitle replaces a null value with
   * "Menu".
   */
  private String title;
  /**
   * True when the title given to setTitle ended in '#'. updateTitle then swaps in
   * MainMenu.locationLabel, and getDisplayTitle returns the title directly without looking up a
   * page label.
   */
  private boolean isLocation;
  /**
   * Settings class for the page now shown. It is looked up in PageRegistry after each page load,
   * and a null or empty value keeps the cog hidden.
   */
  private String settingsClassName;
  private boolean loadPending;
  /**
   * Last URL accepted by loadUrl, after any remapping but before the debug parameter is added;
   * loadDefaultUrl loads it again.
   */
  private String currentUrl;
  /**
   * Page id last recorded by setCurrentPage or loadUrl; loadUrl compares it with the stored
   * App_CurrentPage and logs any difference.
   */
  private String currentPage;
  private boolean pageLoaded;
  private MenuProvider menuProvider;
  /**
   * Launcher for the GPX chooser, registered in setupFragmentResultCallbacks and used by
   * startGpxExportApp.
   */
  private volatile ActivityResultLauncher<Intent> exportLauncher;
  private boolean setupDone;
  /**
   * Refresh item captured each time the menu is prepared, so temporarilyDisableRefreshMenu can
   * reach it from a menu-selection callback.
   */
  private MenuItem refreshMenuItem;
  /**
   * Static, so it is shared by every instance of this fragment: the item most recently given a
   * spinner view by startSpinner. cleanupSpinner removes the view but keeps the reference.
   */
  private static MenuItem spinnerItem;

  /**
   * Stops the spinner animation and removes the action view, so the item shows its normal icon
   * again. A null item, or one without an action view, is only logged.
   */
  private static void cleanupSpinner(final MenuItem itemWithSpinner) {
    if (itemWithSpinner != null) {
      if (itemWithSpinner.getActionView() != null) {
        View v = itemWithSpinner.getActionView();
        if (v != null) {
          v.clearAnimation();
          itemWithSpinner.setActionView(null);
        }
      } else {
        CLogger.infoWithTag(TAG, "cleanupSpinnerForMenuItem -- item not animating");
      }
    } else {
      CLogger.warn(TAG, "cleanupSpinnerForMenuItem -- no spinner to clean up");
    }
  }

  private final String  refreshTag = "rfsh";

  /**
   * Handles the download menu item by passing it to the contract; with no contract attached it
   * logs the problem and returns.
   */
  private void startDownloadSettings() {
    BridgeContract contract = getContract();

    if (contract == null) {
      CLogger.logAtPriority(TAG, Log.ERROR, "startDownloadSettingsActivityForResult -- " + "Contract was null!");
      return;
    }

    contract.showDownloadSettings();
  }

  /**
   * Callbacks the host supplies through getContract; most callers log and return when no contract
   * is attached.
   */
  public interface BridgeContract {
    boolean hasDefaultAction();
    void reloadSelectedPage();
    void loadPage(MenuRow row);
    void onWebviewReady();
    void showDownloadSettings();
    boolean handleHomeItem(MenuItem item);
    void onBackToRoot();
    void onActivityResultCompat(int requestCode, Intent intent, boolean resultOK, String from);
  }

  //--------------------------------------------------------------------------
  private class MenuHandler implements MenuProvider
  //--------------------------------------------------------------------------
  {
    /**
     * Every known id returns true, including proxy and cog, which do nothing here. Only unknown
     * ids return false and fall through to other providers. For home in the root activity, the
     * result is whatever the contract's handleHomeItem returns.
     */
    @Override
    public boolean onMenuItemSelected(MenuItem item) {
      boolean      consumed = true;
      final int    itemId   = item.getItemId();

      BridgeContract contract = getContract();

      // Home in the root activity first tells the contract it went back to root, then lets the
      // contract handle the item. Outside the root, or without a contract, the fragment finishes,
      // and finishFragment also finishes the activity.
      if (android.R.id.home == itemId) {
        if (parentIsRootActivity()) {
          if (contract != null) {
            contract.onBackToRoot();
          }

          if (contract != null) {
            consumed = contract.handleHomeItem(item);
          } else {
            finishFragment();
          }
        } else {
          finishFragment();
        }

      } else if (R.id.menu_has_proxy == itemId) {
        // nothing to do

      } else if (R.id.menu_refresh_forecast == itemId) {
        // Ignores taps on an item that is already disabled or hidden. The item is disabled before
        // the refresh starts, so repeated taps start at most one refresh until a freshly inflated
        // item replaces it.
        if (item.isEnabled() && item.isVisible()) {
          temporarilyDisableRefreshMenu();
          JsBridgeFragment.this.dataRefresh();
        }

      } else if (R.id.menu_settings_cog == itemId) {
        // nothing to do

      } else if (R.id.menu_download == itemId) {
        startDownloadSettings();
      } else {
        consumed = false;
      }

      return consumed;
    }

    @Override
    public void onMenuClosed(Menu menu) {
    }

    /**
     * Clears the menu before inflating so that creating it again does not duplicate the action
     * items.
     */
    @Override
    public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
      menu.clear();
      menuInflater.inflate(R.menu.actions, menu);
    }

    @Override
    public void onPrepareMenu(Menu menu) {
      canShowSettings();

      // The cog needs menuIconsEnabled and a settings class; showHideCogMenuItem checks the class
      // once more before setting visibility.
      showHideCogMenuItem(menu, canShowSettings());

      // Refresh visibility depends on menuIconsEnabled and the stored refresh flag, through
      // isRefreshEnabled.
      boolean refreshIsShowing  = displayRefreshButton();
      showHideRefreshMenuItem(menu, refreshIsShowing);
      showHideProxyMenuItem(menu);

      MenuItem refresh = menu.findItem(R.id.menu_refresh_forecast);

      // Removes the action view from whichever item last held the spinner before a new spinner may
      // be placed on this menu's refresh item.
      cleanupSpinner(spinnerItem);

      if (spinnerActive()) {
        startSpinner(refresh);
      }

      // The download item is always shown. The nav drawer is refreshed on every menu preparation
      // so that it tracks the same state.
      showHideDownloadMenuItem(menu, true);
      refreshNavDrawer();
    }
  } //MenuHandler


  /**
   * Replaces the item's icon with an inflated image view that rotates without end, and records the
   * item in spinnerItem for cleanup. An item that already has an action view is left alone, and
   * any exception is logged without propagating.
   */
  private void startSpinner(MenuItem refresh) {
    //--------------------------------------------------------------------------
    if (refresh != null && refresh.getActionView() == null) {

      try {
        // With no parent activity there is no inflater, so nothing is shown.
        Context context = getParentActivity();

        if (context != null) {
          LayoutInflater inflater = (LayoutInflater) context
              .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          ImageView      iv       =
              (ImageView) inflater.inflate(R.layout.iv_action_spinner, null);

          Animation rotation = AnimationUtils.loadAnimation(context, R.anim.rotate_spinner);
          // The infinite repeat count keeps the spinner turning until cleanupSpinner clears the
          // animation.
          rotation.setRepeatCount(Animation.INFINITE);
          iv.startAnimation(rotation);
          spinnerItem = refresh;
          refresh.setActionView(iv);
        }
      } catch (Exception x) {
        CLogger.errorWithThrowable(TAG, "startSpinnerForMenuItem - problem animating spinner", x);
      }
    }
  } //startSpinner


  private boolean spinnerActive() {
    return false;
  }

  /**
   * Disables the refresh item until the menu is rebuilt, which the reload it starts brings about.
   */
  private void temporarilyDisableRefreshMenu() {
    // Stays null until onPrepareMenu has run at least once, so an early call does nothing.
    if (refreshMenuItem != null) {
      refreshMenuItem.setEnabled(false);
    }
  }

  /**
   * Tells the user that no installed app can open the export. Targeting this fragment with the OK
   * request code sends the dialog's result back here.
   */
  private void showNoExportAppDialog() {
    BaseDialogFragment dialog = (OkDialogFragment) OkDialogFragment.makeOKDialog("No suitable App installed",
        "Your device doesn't seem to have any other Apps installed that can open this document.");
    dialog.setTarget(JsBridgeFragment.this, AppConstants.ORC_OK_DIALOG);
    dialog.show(getSupportFragmentManager(), "route-export-failed");
  }


  /**
   * Hook for subclasses; returning false stops updateTitle from replacing a location title.
   */
  protected boolean allowTitleChange() {
    return true;
  }

  /**
   * Whether the refresh button should be shown.
   * 
   * @return true if an refresh button should be shown
   *
   */
  //--------------------------------------------------------------------------------
  private boolean displayRefreshButton() {
    // True only when both menuIconsEnabled and the stored refresh setting are true. For example,
    // icons enabled but refresh turned off from JavaScript gives false, and the refresh item is
    // hidden.
    boolean refreshEnabled = isRefreshEnabled();
    boolean stillActive    = spinnerActive();
    boolean hasIcon        = refreshEnabled || stillActive;

    CLogger.infoWithTag(TAG, "displayRefreshButton -- refreshEnabled: " + refreshEnabled +
            " ; spinnerActive: " + stillActive + " ; shown: " + hasIcon);

    return hasIcon;
  } //displayRefreshButton

  /**
   * Update the menu to match the current state.
   *
   */
  private void updateMenuState() {
    // Called after any change to icon flags or titles; it calls onShow and then refreshes the
    // fragment's menu, so onPrepareMenu reads the new values.
    onShow();
    enableFragmentMenuItems(true);
  }


  public void startLoadingSpinner() {
    CLogger.error(TAG, "Start Spinnner...");
    updateMenuState();
  }

  /**
   * Called to update the title of the ActionBar the the 2 argument form.
   *
   * @param comment optional comment to display in debugging messages
   */
  public void updateTitle(String comment) {
    // Only location titles change here: the title becomes MainMenu.locationLabel and onShow shows
    // it. Other titles stay as setTitle left them.
    if (isLocation) {
      if (allowTitleChange()) {
        title = MainMenu.locationLabel;

        onShow();
      }
    }
  } //updateTitle


  /**
   * Get the title to set in the ActionBar.
   *
   * @return The title to display.
   */
  public String getDisplayTitle() {
    // Order of choice: a location title as stored; otherwise the registry label of the stored
    // current page; otherwise the title. For example, a title "Tides" on a page whose label is
    // "Tide Tables" returns "Tide Tables".
    if (null == title) {
      title = "Menu";
    }

    if (isLocation) {
      return title;
    }

    String current = SettingsManager.getCurrentPage();

    if (current != null) {
      String label = PageRegistry.getPageLabel(current);

      if (label != null) {
        return label;
      }
    }

    return title;
  } //getDisplayTitle


  // ====== Native functions called for JavaScript commands ====================

  /**
   *  Called when need to change address of map's tile server.
   *
   *  @param tileUrl The new URL for the tile server
   */
  public void jsChangeTileUrl(String tileUrl, String msgID) {
    // Passes the value, the bridge source and the caller's message id together to the settings
    // store.
    SettingsManager.setTileUrl(tileUrl, "jsChangeTileUrl", RequestSource.BRIDGE, msgID);
  }

  /**
   *  Clears the user data that the App has cached.
   */
  public void jsClearData2() {
    OffshoreDataManager.clearUserData();
  }

  /**
   * Request that the app enable or disable navigation buttons (from menu, for now).
   *
   * @param  enable : value to set; true means enable, false means disable
   */
  public void jsEnableNavigation(final boolean enable, final String key) {
    // UI changes must run on the main thread. A call from another thread is posted to the
    // fragment's handler; if there is no handler, the request is logged and dropped. The same
    // pattern is used by jsEnableRefresh, jsEnableSettings and jsEnableWebView.
    boolean mainThread = AppUtils.isOnMainThread();

    if (mainThread) {
      enableNavigation(enable, key);
    } else {
      Runnable doit = new Runnable() {
        @Override
        public void run() {
          enableNavigation(enable, key);
        }
      };

      Handler hdlr = getHandler();

      if (null == hdlr) {
        CLogger.logAtPriority(TAG, Log.ERROR, "jsEnableNavigation -- unable to get handler. Can't post runnable. Exiting!");
      } else {
        hdlr.post(doit);
      }
    }
  } //jsEnableNavigation


  //--------------------------------------------------------------------------
  private void enableNavigation(boolean enable, String callerKey) {
    //--------------------------------------------------------------------------
    final String info = "doEnableNavigation -- ";

    try {
      ThreadPrecheck.initialize();

      // The setting is stored first, then the menu is rebuilt so it reflects the new value. An
      // exception from either step is logged and not passed on to the bridge.
      SettingsManager.addSetting2("App_EnableNavigation", enable, info, RequestSource.BRIDGE, callerKey);

      applyMenuChange(enable);
    } catch (Exception px) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, info + "problem: ", px);
    }
  }

  //--------------------------------------------------------------------------
  private void applyMenuChange(boolean enable) {
    //--------------------------------------------------------------------------

    setSettingsClassUnused(enable);
    updateMenuState();
  }


  private void enableFragmentMenuItems(boolean enable) {
    refreshMenuForFragment();
  }


  //--------------------------------------------------------------------------
  private void setSettingsClassUnused(final boolean enable) {
    //--------------------------------------------------------------------------

    boolean handled = (AppCompatActivity) getActivity() instanceof MenuActivity;
  }


  /**
   * Request that the app enable or disable the refresh icon.
   *
   * @param  enable : value to set; true means enable, false means disable
   */
  public void jsEnableRefresh(final boolean enable, final String key) {
    // Same main-thread rule as jsEnableNavigation: posted through the handler when called from
    // another thread, dropped with a log if there is no handler.
    boolean mainThread = AppUtils.isOnMainThread();

    if (mainThread) {
      enableRefreshIcon(enable, key);
    } else {
      Runnable doit = new Runnable() {
        @Override
        public void run() {
          enableRefreshIcon(enable, key);
        }
      };

      Handler hdlr = getHandler();

      if (null == hdlr) {
        CLogger.logAtPriority(TAG, Log.ERROR, "jsEnableRefresh -- unable to get handler. Can't post runnable. Exiting!");
      } else {
        hdlr.post(doit);
      }
    }
  } //jsEnableRefresh


  //--------------------------------------------------------------------------
  private void enableRefreshIcon(boolean enable, String callerKey) {
    //--------------------------------------------------------------------------

    final String info = "doEnableRefreshIcon -- ";

    try {
      ThreadPrecheck.initialize();

      // Stores the flag that isRefreshEnabled reads. Enabling also sets menuIconsEnabled so the
      // icon can appear. Disabling leaves menuIconsEnabled as it is, and the stored false alone
      // hides the item.
      SettingsManager.setRefreshEnabled(enable, info, RequestSource.BRIDGE, callerKey);

      if (enable) {
        setMenuIconsEnabled(true);
      }

      applyMenuChange(true);
    } catch (Exception px) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, info + "problem: ", px);
    }
  }

  /**
   * Runs after each page load. The new page's settings class decides whether the cog may appear,
   * so it is set before showHideSettingsMenu recomputes menuIconsEnabled and the menu is rebuilt.
   */
  private void updateSettingsClass(String pageName) {
    //--------------------------------------------------------------------------
    String settingsClass = PageRegistry.getSettingsClassForPage(pageName);

    setSettingsClass(settingsClass);

    boolean settingsMenu = SettingsManager.isSettingsEnabled();

    showHideSettingsMenu(settingsMenu);
    applyMenuChange(true);
  }

  private void setSettingsClass(String className) {
    if (className == null && settingsClassName != null) {
      CLogger.logAtPriority(TAG, Log.VERBOSE, "setSettingsClass -- clearing setting classname; was: " + settingsClassName);
    }

    settingsClassName = className;
  }

  /**
   * Decide whether the menu icons (refresh and settings) are shown.
   *
   * @param show true if the settings icon is requested
   */
  private void showHideSettingsMenu(boolean show) {
    // Recomputes menuIconsEnabled: it is true if the cog (requested and a class present) or the
    // refresh item would be visible. displayRefreshButton itself reads menuIconsEnabled, so once
    // the flag is false, refresh no longer counts, and only a requested cog with a class name can
    // turn it back on here.
    boolean hasSettings    = hasSettingsClassName();
    boolean showIcons      = true;
    boolean cogVisible     = show && hasSettings;
    boolean refreshVisible = displayRefreshButton();

    if (!cogVisible && !refreshVisible) {
      showIcons = false;
    }

    // A request that differs from the outcome is logged as a warning. For example, show true with
    // no class name and refresh hidden gives false.
    if (show != showIcons) {
      CLogger.warn(TAG, "showHideSettingsMenu -- show icons: " + showIcons + " ; rfrsh vis? " + refreshVisible +
          " ; cog vis? " + cogVisible + " ; setns defn: " + hasSettings + " ; classname: " + getSettingsClassName());
    }

    setMenuIconsEnabled(showIcons);
  }


  /**
   * Request that the app show or hide the settings icon.
   *
   * @param  enable : value to set; true means show, false means hide
   */
  //--------------------------------------------------------------------------
  public void jsEnableSettings(final boolean enable) {
    //--------------------------------------------------------------------------

    boolean mainThread = AppUtils.isOnMainThread();

    // Main-thread rule as above; this request carries no caller key.
    if (mainThread) {
      enableSettingsIcon(enable);
    } else {
      Runnable doit = new Runnable() {
        @Override
        public void run() {
          enableSettingsIcon(enable);
        }
      };

      Handler hdlr = getHandler();

      if (null == hdlr) {
        CLogger.logAtPriority(TAG, Log.ERROR, "jsEnableSettings -- unable to get handler. Can't post runnable. Exiting!");
      } else {
        hdlr.post(doit);
      }
    }
  } //jsEnableSettings

  //--------------------------------------------------------------------------
  private void enableSettingsIcon(boolean enable) {
    //--------------------------------------------------------------------------

    final String info = "doEnableSettingsIcon -- ";

    try {
      ThreadPrecheck.initialize();

      // Persists the flag, then passes the same request to showHideSettingsMenu to set
      // menuIconsEnabled, then rebuilds the menu so the cog reflects both.
      SettingsManager.setSettingsEnabled(enable, info, RequestSource.BRIDGE);

      showHideSettingsMenu(enable);
      applyMenuChange(true);
    } catch (Exception px) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, info + "problem: ", px);
    }
  }

  /**
   * Request that the app enable or disable the webview.
   *
   * @param  enable : value to set; true means enable, false means disable
   */
  //--------------------------------------------------------------------------
  public void jsEnableWebView(final boolean enable, final String key) {
    //--------------------------------------------------------------------------

    boolean mainThread = AppUtils.isOnMainThread();

    // Main-thread rule as above, with the same handler fallback.
    if (mainThread) {
      enableWebView(enable, key);
    } else {
      Runnable doit = new Runnable() {
        @Override
        public void run() {
          enableWebView(enable, key);
        }
      };

      Handler hdlr = getHandler();

      if (null == hdlr) {
        CLogger.logAtPriority(TAG, Log.ERROR, "jsEnableWebView" + "unable to get handler. Can't post runnable. Exiting!");
      } else {
        hdlr.post(doit);
      }
    }
  } //jsEnableWebView


  //--------------------------------------------------------------------------
  private void enableWebView(boolean enable, String callerKey) {
    //--------------------------------------------------------------------------

    final String info = "doEnableWebview -- ";

    try {
      ThreadPrecheck.initialize();

      // Only stores the flag and toggles the loading indicator; the menu is not rebuilt for this
      // key.
      SettingsManager.addSetting2("App_EnableWebView", enable, info, RequestSource.BRIDGE, callerKey);

      // the loading indicator is shown while the webview is disabled
      showHideLoadingIndicator(!enable);

    } catch (Exception px) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, info + "problem: ", px);
    }
  }


  /**
   * Request that the app export the route data in the specified format.
   *
   * @param  name : file name to use
   * @param  format : format to export to
   */
  public void jsExportRoute2(String name, String format) {
    // An empty name or format throws. actionJavascriptCallback checks both before calling and
    // catches exceptions, so this check matters mainly for direct callers such as restartExport.
    if (TextUtils.isEmpty(name) || TextUtils.isEmpty(format)) {
      throw new IllegalArgumentException("jsExportRoute -- " + "invalid/empty args");
    }

    //--------------- arguments -- from js side
    JSONArray args = new JSONArray();
    args.put(name);
    args.put(format);
    //--------------- the destination is always the content provider
    args.put("provider");

    // exportRoute clears the saved arguments before it runs, so they are stored again after it
    // returns. restartExport relies on them to repeat the export.
    String exported = exportRoute(args);
    setExportArgs(name, format);

    boolean started = false;

    if (exported != null) {
      if ("provider".equals("file")) {
        String externalDirName = getExternalDirName();
        String msg;

        if (!TextUtils.isEmpty(externalDirName)) {
          msg = String.format(Locale.US, "File exported to '%s'", externalDirName);
        } else {
          msg = "Export failed";
        }

        AppUtils.showToastFromFrontmost(msg);
        return;
      }

      // The exported file is offered for viewing through a chooser. If no app matches, or the
      // launch throws ActivityNotFoundException, the user sees the no-app dialog instead.
      Intent shareIntent = makeGpxSharingIntent();

      if (shareIntent != null) {
        try {
          started = startGpxExportApp(shareIntent);
        } catch (ActivityNotFoundException anf) {
          /*not interested*/
        }
      }

      if (!started) {
        showNoExportAppDialog();
      }
    }

    // Logged whenever no viewer was started, including the case where exportRoute returned no
    // path.
    if (!started) {
      CLogger.logAtPriority(TAG, Log.WARN, "jsExportRoute -- " + "(provider-based) exported route failed");
    }
  } //jsExportRoute2


  /**
   * Request the data for the given keys.
   *
   * @param  keyArrary : an array of keys to return
   */
  //--------------------------------------------------------------------------
  public void jsRequestData2(JSONArray keyArrary) {
    //--------------------------------------------------------------------------

    DataManager.requestData(keyArrary);
  }

  /**
   * Show a file chooser for the given JavaScript callback.
   *
   * @param callbackName -- to be invoked after operation completes.
   */
  public void jsRequestPhoto2(final String callbackName) {
    // A null callback name is logged and ignored. Failures in the chooser are logged too, so
    // nothing propagates to the dispatcher.
    if (callbackName == null) {
      CLogger.logAtPriority(TAG, Log.ERROR, "jsRequestPhoto -- " + "'callbackName' cannot be null. Exiting!");
      return;
    }

    try {
      showFileChooser(callbackName);
    } catch (Exception px) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "jsRequestPhoto -- " + "problem: ", px);
    }
  }

  /**
   * Called when javascript needs app settings.
   */
  //--------------------------------------------------------------------------
  public void jsRequestSettings(){
    //--------------------------------------------------------------------------

    JSONObject jsonResult = new JSONObject();

    // If requestSettings throws, the empty object created above is still injected in the finally
    // block, so the page gets a reply in every case.
    try
    {
      jsonResult = SettingsManager.requestSettings();
    }
    catch (Exception e)
    {
      CLogger.errorWithThrowable(CALLBACK_TAG, "problem in jsRequestSettings(native): ", e);
    }
    finally
    {
      // The empty object passed as the second argument goes with every settings reply from this
      // call.
      inject_updatedSettings(jsonResult, new JSONObject(), "requestSettings", RequestSource.BRIDGE, null);
    }
  }

  /**
   * Called when javascript has data to share with the app.
   *
   * @param values : JSONObject containing string key/value pairs (values can be any JSON-stringifiable types)
   * @param timestamps : JSONObject containing string key/value pairs (values are ints)
   */
  public void jsSetJSONData2(String values, String timestamps, String sourceKey) {
    // Both strings must parse as JSON objects. A parse error in either is logged, and nothing from
    // the call is stored.
    try {
      DataManager.addDataFromJSONWithTimestamp(new JSONObject(values), new JSONObject(timestamps),
                                               RequestSource.BRIDGE, sourceKey);
    } catch (Exception px) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in " + "jsSetJSONData", px);
    }
  }

  /**
   * Called when javascript has data to share with the app.
   *
   * @param key : string
   * @param value : Object (limited to: boolean | double | long | string)
   * @param timestamp -- date key's value was updated in the web side
   */
  //--------------------------------------------------------------------------
  public void jsSetData2(String key, Object value, long timestamp) {
    //--------------------------------------------------------------------------

    if (AppHelper.isOffshore()) {
      // Offshore ought to be using the FORM_2 interface for this method.
      CLogger.logAtPriority(TAG, Log.WARN, "Offshore App using FORM_1 interface for setData() << UNEXPECTED!?");
    }

    // Stored with the bridge as source and no caller key.
    DataManager.addData(key, value, timestamp, RequestSource.BRIDGE, null);
  }


  /**
   * Called when javascript needs to store an application setting.
   *
   * @param name : string
   * @param value : Object (limited to: boolean | double | long | string)
   * @param callerKey : callerSuppliedKey
   */
  //--------------------------------------------------------------------------
  public void jsSetSetting2(String name, Object value, String callerKey) {
    //--------------------------------------------------------------------------

    if (value != null && value.equals(JSONObject.NULL))
      value = null;

    // JSONObject.NULL was turned into a Java null just above. Other unexpected types are only
    // logged, never rejected; an Integer such as 3 is logged at info level and still stored.
    if (value != null) {
      if (
              !(value instanceof String)
              &&
                      !(value instanceof Boolean)
              &&
                      !(value instanceof Long)
              &&
                      !(value instanceof Double)
      )
      {
        if (value instanceof Integer)
        {
          CLogger.infoWithTag(CALLBACK_TAG, " jsSetSetting -- value is an Integer");
        }
        else
        {
          CLogger.error(CALLBACK_TAG, " jsSetSetting -- value not one of: boolean | double | long | string | nor -null- ; " +
                  value.getClass().getSimpleName());
        }
      }
    }

    // Called for every value, including null and types that were logged above.
    SettingsManager.addSetting2(name, value, "jsSetSetting", RequestSource.BRIDGE, callerKey);
  }

  /**
   * Called when javascript needs to store application settings.
   *
   * @param jsonObj : JSONObject containing string key/value pairs (values can be any JSON-stringifiable types)
   */
  //--------------------------------------------------------------------------
  public void jsSetSettings2(final JSONObject jsonObj, final String sourceKey) {
    //--------------------------------------------------------------------------

    SettingsManager.addSettings2(jsonObj, "jsSetSettings", RequestSource.BRIDGE, sourceKey);
  }

  /**
   * Pass the current subscription keys to the web side.
   *
   * @param subscriptionList the keys subscribed to
   */
  public void jsUpdateSubscriptionKeys(JSONArray subscriptionList) {
    // A null list is logged and ignored. Any exception while injecting the list is logged without
    // propagating.
    if (subscriptionList == null) {
      CLogger.logAtPriority(TAG, Log.ERROR, "jsUpdateSubscriptionKeys -- " + "'subscriptionList' was null. Exiting!");
      return;
    }

    try {
      inject_subscriptionList(subscriptionList);
    } catch (Exception px) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "jsUpdateSubscriptionKeys -- " + "problem: ", px);
    }
  }


  /**
   * Dispatch a command received from JavaScript to its native implementation.
   * When the JS API is locked, it is unblocked once the command has been handled.
   */
  @Override
  protected void actionJavascriptCallback(String command, JSONArray params) {
    // may be re-targeted to "requestData" by 'requestDataWithKeyPrefix'
    String effectiveCommand = command;

    // Unlike every later path, these two checks throw without sending an unblock to the page.
    if (command == null) {
      CLogger.logAtPriority(TAG, Log.ERROR, "actionJavascriptCallback -- 'command' cannot be null.");
      throw new IllegalArgumentException("actionJavascriptCallback -- 'command' cannot be null.");
    }

    if (params == null) {
      CLogger.logAtPriority(TAG, Log.ERROR, "actionJavascriptCallback -- 'params' cannot be null.");
      throw new IllegalArgumentException("actionJavascriptCallback -- 'params' cannot be null.");
    }

    // Exactly one outstanding JS API call is expected here. Any other count is only logged, and
    // the command is still handled.
    int jsAPICount = jsAPICount();

    if (1 != jsAPICount) {
      CLogger.logAtPriority(TAG, Log.ERROR, "actionJavascriptCallback -- *** jsAPI count: " + jsAPICount +
          " ... meaning outstanding request in progress?");
    }

    // The settings reply is injected before the unblock is sent.
    if (command.equals("requestSettings")) {
      jsRequestSettings();

      if (jsApiIsLocked()) {
        inject_unblockJSApi("requestSettings", RequestSource.BRIDGE);
      }
      return;
    }

    if (command.equals("setSetting")) {
      String  key       = null;
      Object  value     = null;
      String  callerKey = null;
      boolean valid;

      try {
        key   = params.getString(0);
        value = params.get(1);

        // The optional third element carries the caller key forwarded to the handlers below.
        String sourceKey = params.optString(2, NULL_AS_STR);

        if (!NULL_AS_STR.equals(sourceKey)) {
          callerKey = sourceKey;
        }
        valid = true;
      } catch (JSONException x) {
        CLogger.errorWithThrowable(CALLBACK_TAG,
            "actionJavascriptCallback -- problem extracting 2 parameters (key, value) for " + command, x);
        valid = false;
      }

      try {
        if (valid) {
          // Keys with native effects go to their js* method, which stores the value itself.
          // Everything else goes to jsSetSetting2 because handled stays false: unknown keys,
          // App_CurrentPage, and native keys with the wrong value type.
          boolean handled = true;

          if (key != null && value != null) {
            if (key.equals("App_EnableSettings")) {
              if (value instanceof Boolean) {
                boolean enable = (Boolean) value;
                CLogger.infoWithTag(CALLBACK_TAG, "setSetting -> jsEnableSettings; enable? " + enable);
                jsEnableSettings(enable);
              } else {
                CLogger.warn(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- expecting a boolean value for key: " +
                    key + "! No changes to GUI...");
                handled = false;
              }
            } else if (key.equals("App_CurrentPage")) {
              CLogger.warn(CALLBACK_TAG,
                  "actionJavascriptCallback -- \n\n**** No 'magic' for App_CurrentPage -- just setting value: " + value + "\n\n");
              handled = false;
            } else if (key.equals("App_EnableRefresh")) {
              if (value instanceof Boolean) {
                boolean enable = (Boolean) value;
                CLogger.infoWithTag(CALLBACK_TAG, "setSetting -> jsEnableRefresh; enable? " + enable);
                jsEnableRefresh(enable, callerKey);
              } else {
                CLogger.warn(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- expecting a boolean value for key: " +
                    key + "! No changes to GUI...");
                handled = false;
              }
            } else if (key.equals("Maps_TileLayerUrl")) {
              if (value instanceof String) {
                String url = (String) value;
                CLogger.infoWithTag(CALLBACK_TAG, "setSetting -> jsChangeTileUrl; url " + url);
                jsChangeTileUrl(url, callerKey);
              } else {
                CLogger.warn(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- expecting a String value for key: " +
                    key + "! No changes applied...");
                handled = false;
              }
            } else if (key.equals("App_EnableNavigation")) {
              if (value instanceof Boolean) {
                boolean enable = (Boolean) value;
                CLogger.infoWithTag(CALLBACK_TAG, "setSetting -> jsEnableNavigation; enable? " + enable);
                jsEnableNavigation(enable, callerKey);
              } else {
                CLogger.warn(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- expecting a boolean value for key: " +
                    key + "! No changes to GUI...");
                handled = false;
              }
            } else if (key.equals("App_EnableWebView")) {
              if (value instanceof Boolean) {
                boolean enable = (Boolean) value;
                CLogger.infoWithTag(CALLBACK_TAG, "setSetting -> jsEnableWebView; enable? " + enable);
                jsEnableWebView(enable, callerKey);
              } else {
                CLogger.warn(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- expecting a boolean value for key: " +
                    key + "! No changes to GUI...");
                handled = false;
              }
            } else {
              handled = false;
            }
          } else {
            handled = false;
          }

          if (!handled) {
            jsSetSetting2(key, value, callerKey);
          }
        } else {
          CLogger.warn(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- parameters to setSetting are invalid. Ignoring...");
        }
      } catch (Exception x) {
        CLogger.errorWithThrowable(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- problem invoking jsSetSetting()", x);
      } finally {
        if (jsApiIsLocked()) {
          inject_unblockJSApi("setSetting" + ", key: " + key, RequestSource.BRIDGE);
        }
      }
      return;
    }

    // Takes a JSON object of settings at index 0 and an optional caller key at index 2.
    if (command.equals("setSettings")) {
      JSONObject values    = null;
      String     callerKey = null;
      boolean    valid     = true;

      try {
        values    = params.getJSONObject(0);
        callerKey = params.optString(2, NULL_AS_STR);

        if (NULL_AS_STR.equals(callerKey)) {
          callerKey = null;
        }
      } catch (JSONException x) {
        CLogger.errorWithThrowable(CALLBACK_TAG, "actionJavascriptCallback -- problem extracting parameter (values) for " + command, x);
        valid = false;
      }

      try {
        if (valid) {
          // Each native key is acted on and then removed, so jsSetSettings2 stores only the rest.
          // For example, {App_EnableRefresh: true, Foo: 1} enables refresh and stores only Foo.
          if (values != null) {
            // keys handled natively are removed (put with null) before the rest are stored
            if (values.has("App_EnableSettings")) {
              // getBoolean accepts true/false or the strings "true"/"false". Any other value
              // throws, which skips jsSetSettings2 for all keys, although native keys handled
              // earlier in the call have already taken effect.
              boolean enable = values.getBoolean("App_EnableSettings");
              CLogger.infoWithTag(CALLBACK_TAG, "setSettings -> jsEnableSettings; enable? " + enable);
              jsEnableSettings(enable);
              values.put("App_EnableSettings", null);
            }

            if (values.has("App_EnableRefresh")) {
              boolean enable = values.getBoolean("App_EnableRefresh");
              CLogger.infoWithTag(CALLBACK_TAG, "setSettings -> jsEnableRefresh; enable? " + enable);
              jsEnableRefresh(enable, callerKey);
              values.put("App_EnableRefresh", null);
            }

            if (values.has("Maps_TileLayerUrl")) {
              String url = values.getString("Maps_TileLayerUrl");
              CLogger.infoWithTag(CALLBACK_TAG, "setSettings -> jsChangeTileUrl; url: " + url);
              jsChangeTileUrl(url, callerKey);
              values.put("Maps_TileLayerUrl", null);
            }

            if (values.has("App_EnableWebView")) {
              jsEnableWebView(values.getBoolean("App_EnableWebView"), callerKey);
              values.put("App_EnableWebView", null);
            }
          }

          jsSetSettings2(values, callerKey);
        } else {
          CLogger.warn(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- parameters to " + command +
              " are invalid. Ignoring...");
        }
      } catch (Exception x) {
        CLogger.errorWithThrowable(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- problem invoking jsSetSettings()", x);
      } finally {
        if (jsApiIsLocked()) {
          inject_unblockJSApi("setSettings" + ", values: " + values, RequestSource.BRIDGE);
        }
      }
      return;
    }

    // Two call forms are told apart by whether the first element is a JSON object string. For
    // example, ["{\"a\":1}", "{\"a\":5}"] is FORM_2, while ["a", "1", 5] is FORM_1.
    if (command.equals("setData")) {
      boolean jsonForm   = false;
      //--------------- FORM_2: JSON objects of values and timestamps
      String  values     = null;
      String  timestamps = null;
      String  notifier   = null;
      //--------------- FORM_1: single key / value
      String  key        = null;
      String  value      = null;
      long    timestamp  = 0L;
      boolean valid;

      try {
        // Both forms need a second element; without it getString throws and the call is treated as
        // invalid. getString also turns numbers and booleans into text.
        String first  = params.getString(0);
        String second = params.getString(1);

        jsonForm = JsonUtils.isJsonObjectString(first);

        if (jsonForm) {
          values     = first;
          timestamps = second;
          notifier   = params.optString(2, NULL_AS_STR);

          try {
            String.format(Locale.US, "(FORM_2) values=%s timestamps=%s notifier=%s", values, timestamps, notifier);
          } catch (Exception x) {
            CLogger.logAtPriority(TAG, Log.VERBOSE,
                "actionJavascriptCallback -- " + "setData" + "FORM_2 ; problem generating info to log");
          }

          if (NULL_AS_STR.equals(notifier)) {
            notifier = null;
          }
        } else {
          key       = first;
          value     = second;
          // A missing or non-numeric timestamp becomes 0.
          timestamp = params.optLong(2, 0L);

          try {
            String.format(Locale.US, "(FORM_1) key=%s value=%s tsSecs=%s", key, value, timestamp);
          } catch (Exception x) {
            CLogger.logAtPriority(TAG, Log.VERBOSE,
                "actionJavascriptCallback -- " + "setData" + "FORM_1 ; problem generating info to log");
          }
        }
        valid = true;
      } catch (JSONException x) {
        CLogger.errorWithThrowable(CALLBACK_TAG,
            "actionJavascriptCallback -- problem extracting parameters (key, value, [timestamp]) for " + "setData", x);
        valid = false;
      }

      try {
        if (valid) {
          if (jsonForm) {
            jsSetJSONData2(values, timestamps, notifier);
          } else {
            // In FORM_1 the value is always a String, so numbers and booleans from the page arrive
            // here as text.
            jsSetData2(key, value, timestamp);
          }
        } else {
          CLogger.warn(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- parameters to " + command +
              " are invalid. Ignoring...");
        }
      } catch (Exception x) {
        CLogger.errorWithThrowable(CALLBACK_TAG,
            getClassname() + "actionJavascriptCallback -- problem invoking jsSetJSONData() or jsSetData()", x);
      } finally {
        if (jsApiIsLocked()) {
          // The unblock message shows only whether a value was present, never the value itself.
          inject_unblockJSApi("setData" + ", key: " + key + " ; value: " + (value == null ? "-null-" : "-data-"),
              RequestSource.BRIDGE);
        }
      }
      return;
    }

    // Expands a prefix into the matching stored keys. With at least one match, it rewrites the
    // parameters and hands off to the requestData branch below by changing effectiveCommand. With
    // none, it replies directly with the prefix mapped to null and a timestamp of 0.
    if (command.equals("requestDataWithKeyPrefix")) {
      String  prefix;
      boolean hasKeys;

      if (1 <= params.length()) {
        prefix = params.optString(0, null);
        int length;

        try {
          JSONArray keys = DataManager.getDataKeysWithPrefix(prefix);

          if (keys == null) {
            CLogger.logAtPriority(CALLBACK_TAG, Log.ERROR,
                "actionJavascriptCallback -- requestDataWithKeyPrefix no keys with prefix: " + prefix);
            keys = new JSONArray();
          }

          // params is changed in place so the requestData branch reads the key array at index 0; a
          // subscribe flag at index 1, if present, is kept.
          params.put(0, keys);
          length = keys.length();
        } catch (JSONException x) {
          CLogger.errorWithThrowable(CALLBACK_TAG, "actionJavascriptCallback -- problem extracting parameters (msg) for " + command, x);
          inject_unblockJSApi("requestDataWithKeyPrefix", RequestSource.BRIDGE);
          return;
        }

        hasKeys = length > 0;

        if (hasKeys) {
          effectiveCommand = "requestData";
        }
      } else {
        CLogger.logAtPriority(TAG, Log.ERROR,
            "actionJavascriptCallback -- requestDataWithKeyPrefix called with 0 args. Illegal use!?");
        hasKeys = false;
        prefix  = null;
      }

      if (!hasKeys) {
        //--------------- nothing matches the prefix -- report it back as a null value
        try {
          JSONObject values     = new JSONObject();
          JSONObject timestamps = new JSONObject();

          try {
            values.put(prefix, JSONObject.NULL);
            timestamps.put(prefix, 0L);
          } catch (JSONException ignored) {
            // a missing prefix is sent as empty objects
          }

          DataManager.receivedDataForWebview(values, timestamps, "requestDataWithKeyPrefix", RequestSource.BRIDGE, null);
        } catch (Exception x) {
          CLogger.errorWithThrowable(CALLBACK_TAG,
              getClassname() + "actionJavascriptCallback -- problem invoking 'receivedDataForWebview' ?", x);
        }

        if (jsApiIsLocked()) {
          inject_unblockJSApi("requestDataWithKeyPrefix, params: " + params, RequestSource.BRIDGE);
        }
        return;
      }
    }

    // Reached directly or from the prefix branch. Index 0 holds a key array; an optional index 1
    // must be a boolean, and a non-boolean value makes the whole call invalid.
    if (effectiveCommand.equals("requestData")) {
      JSONArray keys            = null;
      boolean   subscribe;
      boolean   hasSubscribeArg = false;
      boolean   valid;

      try {
        keys = params.getJSONArray(0);

        if (1 < params.length()) {
          hasSubscribeArg = true;
          // getBoolean throws for anything other than a boolean or "true"/"false", which lands in
          // the catch below with subscribe false.
          subscribe       = params.getBoolean(1);
        } else {
          subscribe = false;
        }
        valid = true;
      } catch (JSONException x) {
        CLogger.errorWithThrowable(CALLBACK_TAG,
            "actionJavascriptCallback -- problem extracting parameters (keys) for " + effectiveCommand, x);
        subscribe = false;
        valid     = false;
      }

      try {
        if (valid) {
          jsRequestData2(keys);
        } else {
          CLogger.logAtPriority(CALLBACK_TAG, Log.VERBOSE, getClassname() + "actionJavascriptCallback -- parameters to " +
              effectiveCommand + " are invalid. Ignoring...");
        }
      } catch (Exception x) {
        CLogger.errorWithThrowable(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- problem invoking jsRequestData()", x);
      } finally {
        boolean locked  = jsApiIsLocked();
        String  keyInfo = ", keys: " + DataManager.listKeyStatus(keys);

        if (locked) {
          inject_unblockJSApi("requestData" + keyInfo, RequestSource.BRIDGE);
        }
      }

      // Subscription happens after the unblock. Only subscribe true adds keys; an explicit false
      // is logged and ignored, so keys are never removed here. When addSubscriptionKeys returns
      // true, the full current key list is pushed to the page.
      boolean subscribed;

      if (subscribe) {
        subscribed = WebController.addSubscriptionKeys(keys);
      } else {
        if (hasSubscribeArg) {
          CLogger.logAtPriority(TAG, Log.WARN,
              "actionJavascriptCallback -- requestData attempting to un-subscribe! Ignored; " + keys);
        }
        subscribed = false;
      }

      if (subscribed) {
        try {
          jsUpdateSubscriptionKeys(JsonUtils.toJsonArray(WebController.getSubscriptionKeys()));
        } catch (Exception x) {
          CLogger.errorWithThrowable(CALLBACK_TAG,
              getClassname() + "actionJavascriptCallback -- problem invoking jsUpdateSubscriptionKeys()", x);
        }
      }
      return;
    }

    // Clears cached user data; the unblock is sent whether or not clearing threw.
    if (effectiveCommand.equals("clearData")) {
      try {
        jsClearData2();
      } catch (Exception x) {
        CLogger.errorWithThrowable(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- problem invoking jsClearData()", x);
      } finally {
        if (jsApiIsLocked()) {
          inject_unblockJSApi("clearData", RequestSource.BRIDGE);
        }
      }
      return;
    }

    if (effectiveCommand.equals("log")) {
      try {
        CLogger.infoWithTag(CALLBACK_TAG, "log says: " + params.getString(0));
      } catch (JSONException x) {
        CLogger.errorWithThrowable(CALLBACK_TAG,
            "actionJavascriptCallback -- problem extracting parameters (msg) for " + effectiveCommand, x);
      } finally {
        if (jsApiIsLocked()) {
          inject_unblockJSApi("log", RequestSource.BRIDGE);
        }
      }
      return;
    }

    // Both elements are needed. The call is valid only with a non-empty name and a format that
    // RouteExporter accepts as GPX.
    if (effectiveCommand.equals("exportRoute")) {
      String  name   = null;
      String  format = null;
      boolean valid;

      try {
        name   = params.getString(0);
        format = params.getString(1);

        boolean hasName     = !TextUtils.isEmpty(name);
        // An unknown format makes the call invalid; it is logged as ignored, and the unblock is
        // still sent.
        boolean knownFormat = RouteExporter.isGpxFormat(format);
        valid = hasName && knownFormat;
      } catch (JSONException x) {
        CLogger.errorWithThrowable(CALLBACK_TAG,
            "actionJavascriptCallback -- problem extracting parameters (keys) for " + effectiveCommand, x);
        valid = false;
      }

      try {
        if (valid) {
          jsExportRoute2(name, format);
        } else {
          CLogger.warn(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- parameters to " + effectiveCommand +
              " are invalid. Ignoring...");
        }
      } catch (Exception x) {
        CLogger.errorWithThrowable(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- problem invoking jsExportRoute()", x);
      } finally {
        if (jsApiIsLocked()) {
          inject_unblockJSApi("exportRoute", RequestSource.BRIDGE);
        }
      }
      return;
    }

    if (effectiveCommand.equals("requestUserPhotoURL")) {
      String  callbackName = null;
      boolean valid;

      try {
        callbackName = params.getString(0);
        valid        = !TextUtils.isEmpty(callbackName);
      } catch (JSONException x) {
        CLogger.errorWithThrowable(CALLBACK_TAG,
            "actionJavascriptCallback -- problem extracting parameters (keys) for " + effectiveCommand, x);
        valid = false;
      }

      try {
        if (valid) {
          jsRequestPhoto2(callbackName);
        } else {
          CLogger.warn(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- parameters to " + effectiveCommand +
              " are invalid. Ignoring...");
        }
      } catch (Exception x) {
        CLogger.errorWithThrowable(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- problem invoking jsRequestPhoto()", x);
      } finally {
        if (jsApiIsLocked()) {
          inject_unblockJSApi("requestUserPhotoURL", RequestSource.BRIDGE);
        }
      }
      return;
    }

    // Passed to WebController unchanged with the raw parameter array.
    if (effectiveCommand.equals("alertMessage")) {
      try {
        WebController.getSingleton().handleCommand("alertMessage", params);
      } catch (Exception x) {
        CLogger.errorWithThrowable(CALLBACK_TAG, getClassname() + "actionJavascriptCallback -- problem invoking " + effectiveCommand, x);
      } finally {
        if (jsApiIsLocked()) {
          inject_unblockJSApi("alertMessage", RequestSource.BRIDGE);
        }
      }
      return;
    }

    // Unknown commands are logged. The unblock message names the command so the page can see it
    // was not handled.
    CLogger.error(CALLBACK_TAG, "Shouldn't get here -- we have an unimplemented native method: > " + effectiveCommand + " <");

    if (jsApiIsLocked()) {
      inject_unblockJSApi(String.format(Locale.US, "*** %s jsCallback(%s) -- no native implementation! ***",
          getClassname(), effectiveCommand), RequestSource.BRIDGE);
    }
  }


  // ===== PRIVATE SUPPORT METHODS =============================================================


  public void setTitle(String titleToSet) {
    // A trailing '#' marks a location title: for example, "Harbour#" is stored as "Harbour" with
    // isLocation true. A null title becomes empty, and the result goes straight to the shared
    // ActionBarManager.
    final String info = TAG + ".setTitle -- ";
    boolean location=false;

    if (titleToSet == null)
      titleToSet = "";

    if (titleToSet.endsWith("#")) {
      location = true;
      titleToSet = titleToSet.substring(0, titleToSet.length() - 1);
    }

    isLocation = location;
    title = titleToSet;

    ActionBarManager.getInstance().setTitle(title, info);
  }


  /**
   * Forwards each activity result to the contract with the result flag set to true and msg as the
   * source text; with no contract attached, it logs and returns.
   */
  @Override
  protected void activityResultCommon(int requestCode, Intent intent, String msg) {
    final String errPrefix = TAG + ".activityResultCommon -- ";

    BridgeContract contract = getContract();

    if (contract == null) {
      CLogger.logAtPriority(TAG, Log.ERROR, errPrefix + "Contract was null!");
      return;
    }

    contract.onActivityResultCompat(requestCode, intent, true, msg);
  }


  /**
   * Finishing this fragment also finishes the activity that hosts it.
   */
  @Override
  public void finishFragment() {
    super.finishFragment();
    finishActivity();
  }

  @Override
  protected String getMenuTitle() {
    // getDisplayTitle runs in every case, so a null title becomes "Menu". Whenever a parent
    // activity exists, its default title replaces that value.
    String title     = getDisplayTitle();
    PWFragmentActivityBase parent = getParentActivity();

    if (parent != null) {
      title = parent.getDefaultTitle();
    }

    return title;
  } //getMenuTitle


  //--------------------------------------------------------------------------
  private boolean showHideCogMenuItem(Menu menu, boolean showItem) {
    //--------------------------------------------------------------------------
    boolean state = false;
    // Returns the visibility actually applied, or false when the menu has no cog item. A request
    // to show is turned down when there is no settings class.
    boolean showCog = showItem;

    if (true == showCog && !hasSettingsClassName()) {
      CLogger.warn(TAG, "showHideCogMenuItem hiding cog because no class name for settings page!");
      showCog = false;
    }

    MenuItem cog = menu.findItem(R.id.menu_settings_cog);

    if (cog != null) {
      cog.setVisible(showCog);
      state = showCog;
    }

    return state;
  }


  /**
   * A check to see if a settings class is specified.
   *
   * @return True if a settings class is specified.
   */
  //------------------------------
  private boolean hasSettingsClassName() {
    //------------------------------
    boolean hasSetns = (!TextUtils.isEmpty(settingsClassName));
    // Null and empty names both count as no settings class.
    return hasSetns;
  }


  /**
   * A check to see if it is okay to show the cog menu item.
   *
   * @return True if the item should be shown.
   */
  //------------------------------
  private boolean canShowSettings() {
    //------------------------------
    boolean result = (menuIconsEnabled && hasSettingsClassName());
    // Both conditions are needed; for example, a class name with menu icons disabled gives false.
    return result;
  }

  private void showHideDownloadMenuItem(Menu menu, boolean showItem) {
    //--------------------------------------------------------------------------
    MenuItem download = menu.findItem(R.id.menu_download);

    if (download != null) {
      download.setVisible(showItem);
    } else {
      CLogger.error(TAG, "Unable to find download menu item!");
    }
  } //showHideDownloadMenuItem

  /**
   * Show/hide the proxy server menu-item.
   *
   * @param menu Menu to operate on.
   */
  //--------------------------------------------------------------------------
  private void showHideProxyMenuItem(Menu menu) {
    //--------------------------------------------------------------------------
    MenuItem proxy = menu.findItem(R.id.menu_has_proxy);

    if (proxy != null) {
      // Visibility follows PWConnectionHelper.hasProxy and is checked again each time the menu is
      // prepared.
      proxy.setVisible(PWConnectionHelper.hasProxy());
    } else {
      CLogger.error(TAG, "Unable to find 'proxy' menu item!");
    }
  } //showHideProxyMenuItem


  //--------------------------------------------------------------------------
  private void showHideRefreshMenuItem(Menu menu, boolean showItem) {
    //--------------------------------------------------------------------------

    MenuItem refresh = menu.findItem(R.id.menu_refresh_forecast);

    if (refresh != null) {
      if (!spinnerActive()) {
        refresh.setVisible(showItem);
      }
      // Kept even when the item is hidden, so temporarilyDisableRefreshMenu always targets the
      // item from the latest menu.
      refreshMenuItem = refresh;
    } else {
      CLogger.error(TAG, "Unable to find refresh menu item!");
    }
  }


  private boolean isRefreshEnabled() {
    // menuIconsEnabled is checked first, so a false flag hides refresh whatever the stored setting
    // is.
    return menuIconsEnabled && SettingsManager.isRefreshEnabled();
  }

  /**
   * Get the name of the settings class for the current page.
   *
   * @return The settings class name.
   */
  //--------------------------------------------------------------------------------
  private String getSettingsClassName(){
    return settingsClassName;
  }

  /**
   * Name and format of the last export attempt, kept for restartExport. They are cleared when an
   * export starts and set again once it returns.
   */
  private String exportName=null;
  private String exportType = null;

  @Override
  public void restartExport() {
    // Does nothing until an export has been attempted with both values set.
    if(exportName!=null && exportType!=null){
      jsExportRoute2(exportName, exportType);
    }
  }

  private RefreshType getRefreshType() {
    RefreshType type = RefreshType.NOT_REQUIRED;

    // The checks run in order and a later match overrides an earlier one.
    if (SettingsManager.hasChangedSettings()) {
      type = RefreshType.INJECT_SETTINGS;
    }

    // A location change wins over changed settings: with both true, only the title is updated and
    // settings are not injected.
    if (SettingsManager.didLocationChange()) {
      type = RefreshType.UPDATE_TITLE;
    }

    return type;
  }

  /**
   * Without a web view it only logs. Otherwise the menu state is refreshed through
   * startLoadingSpinner before the reload begins.
   */
  private void reloadUrl() {
    PWGWebView v = getWebView();
    if (v != null) {
      startLoadingSpinner();

      reloadWebView(v);
    } else {
      CLogger.unconditionalInfo(TAG, "reloadUrl -- " + "no webview! Help me, Obi-Wan...");
    }
  }

  /**
   * Directory name reported by the last export result; it is reset before each export.
   */
  private String  externalDirName = null;


  /**
   * Only a NavDrawerActivity parent has a drawer to refresh; any other parent is skipped.
   */
  private void refreshNavDrawer(){
    PWFragmentActivityBase parentActivity = getParentActivity();
    if(parentActivity instanceof NavDrawerActivity){
      NavDrawerActivity navDrawerActivity=(NavDrawerActivity) parentActivity;
      navDrawerActivity.refreshDrawerState();
    }
  }


  private void setExportArgs(String exportName, String exportType){

    this.exportName=exportName;
    this.exportType=exportType;
  }

  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  private boolean parentIsRootActivity() {
    //---------------------------------------------
    boolean isRoot = false;

    // Tests the frontmost activity across the whole app, not this fragment's own parent.
    AppCompatActivity activity = OffshoreApp.getFrontmostAppCompatActivity();

    if (activity instanceof NavDrawerActivity) {
      isRoot = true;
    }

    return isRoot;
  }

  private String exportRoute(JSONArray args) {
    String exported = null;

    // Clearing first means a failed export leaves no arguments or directory from an earlier run.
    setExportArgs(null, null);
    setExternalDirName(null);

    // The result is read from the RouteExport data entry right after this call returns, so that
    // entry must have been written during the call.
    WebController.getSingleton().handleCommand("exportRoute", args);

    JSONObject result = DataManager.getDataAsJSONObject("RouteExport");
    if (result != null) {
      try {
        // The exported path and both point counts are required. If any is missing, the exception
        // is logged and the method returns null; the external directory is optional.
        String path = result.getString("exported");

        int readCount = result.getInt("rtept_read_count");
        int writeCount = result.getInt("rtept_write_count");

        String externalDirName = result.optString("external_dir_name", null);
        if (externalDirName != null) {
          setExternalDirName(externalDirName);
        }

        // A write count below the read count, for example 120 read and 118 written, shows a debug
        // toast; equal counts are only logged.
        if (readCount != writeCount) {
          AppUtils.showDebugToast("Exporting Route -- # samples written is smaller (duplicates?).");
        } else {
          CLogger.infoWithTag(TAG, "doExportRoute -- " + writeCount + " samples were written");
        }

        exported = path;
      } catch (Exception x) {
        CLogger.errorWithThrowable(TAG, "doExportRoute -- problem getting exported result", x);
      }
    }

    return exported;
  }

  private String getExternalDirName(){
    return externalDirName;
  }


  private void setExternalDirName(String externalDirName){
    this.externalDirName=externalDirName;
  }


  //--------------------------------------------------------------------------------
  private Intent makeGpxSharingIntent() {
    //--------------------------------------------------------------------------------
    final String authority = AppHelper.getAppPackageName() + ".cp.file";
    // Fixed file under the app's files directory. FileProvider serves it only if its configured
    // paths cover this location under the authority built above.
    final String path      = "exported/offshore-route.gpx";
    Uri          fileUrl   = null;
    Intent       intent    = null;

    File file = FileUtils.getFileInFilesDir(path);
    PWFragmentActivityBase activity = getParentActivity();

    try {
      // A file outside the provider's paths makes getUriForFile throw. That is logged, and the
      // intent is still built with a null URI.
      fileUrl = FileProvider.getUriForFile(activity, authority, file);
    } catch (IllegalArgumentException x) {
      CLogger.errorWithThrowable(TAG, "makeGPXFileSharingIntent -- the route can't be shared", x);
    }

    intent = new Intent(Intent.ACTION_VIEW, fileUrl);
    intent.setDataAndType(fileUrl, "application/gpx+xml");
    // The read grant lets the app that receives the intent open the content URI without its own
    // file access.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    return intent;
  } //makeGpxSharingIntent

  /**
   * Launch an Android activity to open the exported GPX data.
   *
   * @param intent the intent that views the GPX file
   * @return true if the App started an activity to display the .GPX file
   */
  //--------------------------------------------------------------------------------
  private boolean startGpxExportApp(Intent intent) {
    //--------------------------------------------------------------------------------
    boolean started = false;
    final String errPrefix = "didStartAppForGPXExport -- ";

    try {
      // Queries matching activities first, so the chooser is launched only when at least one app
      // can view GPX.
      PackageManager pm = getParentActivity().getPackageManager();
      List acts = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

      if (acts.size() > 0) {
        final String msg = "Select Application to open GPX file";
        // The chooser wraps the view intent and is started through exportLauncher, whose result is
        // not used.
        intent = Intent.createChooser(intent, msg);
        exportLauncher.launch(intent);
        started = true;
      }
    } catch (ActivityNotFoundException anf) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, errPrefix + "problem starting activity", anf);
    }

    return started;
  } //startGpxExportApp


  /**
   * Get the URL for the current page, or for the mapping name when requested.
   *
   * @param useMapping true to replace the current page with the mapping name
   * @return the mapped URL
   */
  private String getMappedUrl(boolean useMapping) {
    String pageName = SettingsManager.getCurrentPage();

    // With a mapping name and useMapping true, the stored current page is overwritten with the
    // mapping name before remapping. Without one, the stored page is remapped unchanged.
    if (mappingName != null && useMapping) {
      CLogger.infoWithTag(MAP, "Replacing pageName(" + pageName + ") with mappingName(" + mappingName + ")");
      pageName = mappingName;
      SettingsManager.saveCurrentPage(pageName, RequestSource.NATIVE);
    }

    return UrlMapHelper.remapUrl(pageName);
  }


  /**
   * Load a new URL in the WebView that should replace the content of the WebView
   */
  //--------------------------------------------------------------------------
  public void loadUrl(String url) {
    //--------------------------------------------------------------------------
    pageLoaded = false;

    // pageLoaded is reset even when a null URL is then ignored.
    if (url==null){
      CLogger.logAtPriority(TAG, Log.WARN, "loadUrl -- url was null. Ignoring!");

      return;
    }

    // Only the generic app entry URL is replaced with a page-specific one; if remapping returns
    // null, the original URL is kept.
    if (url.endsWith("/smartPhone/app")) {
      String newUrl = getMappedUrl(true);
      if (newUrl != null) {
        CLogger.infoWithTag(TAG, "loadUrl -- remapping url: " + url + " with " + newUrl);
        url = newUrl;
      }
    }

    currentUrl = url;

    String current = SettingsManager.getCurrentPage();

    // A difference between the stored page and the one this fragment last recorded is only logged.
    if (null != current && !current.equals(currentPage)) {
      CLogger.warn(TAG, "WARNING, App_CurrentPage has been changed behind our backs! FIX this !!!");
    }

    boolean debugJsLogging=false;
    String debugJslogsKey = PrefKeys.devDebugJslogsKey();
    try {
      debugJsLogging = SettingsManager.getSettingAsBoolean(debugJslogsKey);
    } catch (Exception e) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, "loadUrl -- problem reading key: " + debugJslogsKey, e);
    }

    // Adds a bare debug flag with the right separator; for example, .../page becomes
    // .../page?debug and .../page?x=1 becomes .../page?x=1&debug.
    if (debugJsLogging){
      String debugParam = "debug";
      if (-1==url.indexOf("?")) {
        url+="?" + debugParam;
      } else {
        url+="&" + debugParam;
      }
    }

    loadUrlUsingCache(url);
    loadPending = false;
    // Records the page that was current when this load started, for the comparison on the next
    // call.
    this.currentPage = current;
  }

  /**
   * Attempt to load some data
   */
  @Override
  protected void loadData() {
    DataChangeListeningActivity activity = (DataChangeListeningActivity) getParentActivity();
    if (activity != null) {
      startLoadingSpinner();
    }
  }


  @Override
  protected void loadDefaultUrl() {
    // With no URL, a fragment outside a MenuActivity finishes, taking its activity with it. Inside
    // a MenuActivity it stays open and only warns when the contract reports no default action.
    boolean finishIfNoUrl = true;

    if (getParentActivity() instanceof MenuActivity) {
      SettingsManager.isSplitPaneMode();
      finishIfNoUrl = false;
    }

    if (currentUrl != null) {
      loadUrlUsingCache(currentUrl);
    } else {
      showHideLoadingIndicator(false);

      if (finishIfNoUrl) {
        CLogger.unconditionalInfo(TAG, "loadDefaultUrl -- no URL to load. Exiting!");
        finishFragment();
      } else {
        // Reached only inside a MenuActivity; the contract is called here without a null check.
        if (!getContract().hasDefaultAction()) {
          CLogger.logAtPriority(TAG, Log.WARN, "WARNING: loadDefaultUrl -- no url, and no action taken. Is that what you wanted?");
        }
      }
    }
  }

  @Override
  public void loadPageWithId(String id) {
    // Looks up the menu row by id. Loading is skipped when the row is unknown or already selected,
    // so asking for the current page again does nothing.
    MenuRow row = MainMenu.findMenu(id, false);

      if (row != null) {
        MenuSelection selected = MenuSelection.getInstance();

        // The selection is recorded only when a contract exists, and just before it loads the
        // page.
        if (!selected.isSelectedMenu(row)) {
          BridgeContract contract = getContract();
          if (contract == null) {
            return;
          }

          selected.setSelectedMenu(row);
          contract.loadPage(row);
        }
      }
  }

  @Override
  public void onHide() {
    // Spinner cleanup is skipped while the fragment is finishing.
    if (!fragmentIsFinishing()) {
      cleanupSpinner(spinnerItem);
    }

    super.onHide();
  }

  @Override
  public void onPageFinished(String url) {
    try {
      // The base class handles the page first; any exception from it or from onPageLoaded2 is
      // logged here and not passed on.
      super.onPageFinished(url);
      onPageLoaded2(url);
    } catch (Exception x) {
      CLogger.errorWithThrowable(TAG, "problem in onPageFinished", x);
    }
  }

  private void onPageLoaded2(final String url) {
    //--------------------------------------------------------------------------
    pageLoaded = true;
    String current = SettingsManager.getCurrentPage();
    CLogger.logAtPriority(TAG, Log.DEBUG, "*** pageLoaded -- App_CurrentPage is: " + current + " ; url is: " + url);

    // One-shot flag: it is reset to false before loadData runs, so the next page load does not
    // refresh again.
    final String key = "App_ShouldRefreshAfterReload";

    try {
      if (SettingsManager.getSettingAsBoolean(key)) {
        SettingsManager.addSetting2(key, Boolean.FALSE, "pageLoaded", RequestSource.NATIVE, null);
        loadData();
      }
    } catch (PrefTypeException px) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "pageLoaded -- problem getting key: " + key, px);
    } catch (Exception x) {
      CLogger.errorWithThrowable(TAG, "pageLoaded -- problem arranging data refresh after reload", x);
    }


    // Runs after the flag check whatever its outcome, so the cog and menu icons follow the page
    // that just loaded.
    updateSettingsClass(current);
  }

  private void dataRefresh() {
    String pageName = SettingsManager.getCurrentPage();

    // With no current page, nothing is cleared or reloaded.
    if (pageName == null || pageName.length() == 0) {
      CLogger.infoWithTag(TAG, "dataRefresh -- no current page.");
    } else {
      if (SettingsManager.isConnectionLost()) {
        String info = "refreshData";
        SettingsManager.setConnectionLost(false, info, RequestSource.NATIVE, null);
      }
      // Stores an empty PagesRefreshed list with timestamp 0, after clearing any connection-lost
      // flag and before the reload.
      DataManager.addData("PagesRefreshed", new JSONArray(), 0L, RequestSource.NATIVE, null);
      reloadCurrPage();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pausing hides the fragment, which also clears the spinner unless the fragment is finishing.
    onHide();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  // =============================================================================================
  // Lifecycle -- Fragments
  // =============================================================================================

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    final String info = TAG + ".onViewCreated -- ";
        //--------------------------------------------------------------------------------
    super.onViewCreated(view, savedInstanceState);

    refreshNavDrawer();
    // The provider is tied to the view lifecycle, so the menu host removes it when the view is
    // destroyed.
    menuProvider = createMenuHandler();

    if (null == menuProvider) {
      return;
    }

    try {
      MenuHost mh = getMenuHost();

      if (mh != null) {
        // getMenuHost returns null when the fragment is not attached; registration is then
        // skipped.
        mh.addMenuProvider(menuProvider, getViewLifecycleOwner());
      }
    } catch (Exception x) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, info + "problem: ", x);
    } finally {
      // Runs even if registration failed, so the host rebuilds its menu at once.
      invalidateMenuHost();
    }
  }


  private MenuProvider createMenuHandler() {
    //------------------------------------------
    menuProvider = new MenuHandler();
    return menuProvider;
  }

  private MenuHost getMenuHost() throws Exception {
    //------------------------------------------
    MenuHost menuHost = null;

    try {
      // requireActivity throws when the fragment is detached; that is logged and null is returned,
      // so callers must check for null.
      FragmentActivity activity = requireActivity();
      menuHost = activity;
    } catch (Exception x) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG + ".getMenuHost -- problem: ", x);
    }

    return menuHost;
  }

  private void invalidateMenuHost() {
    //------------------------------------------
    try {
      MenuHost menuHost = getMenuHost();

      if (menuHost == null) {
        return;
      }

      menuHost.invalidateMenu();
    } catch (Exception x) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "invalidateMenuHost -- problem: ", x);
    }
  }

  // ===============================================
  public JsBridgeFragment() {
    // Required empty public constructor
  }


  @Override
  protected void setupActionBar() {
  }

  @Override
  protected void setupFragmentResultCallbacks() {
    //--------------------------------------------------------------------------------
    super.setupFragmentResultCallbacks();

    // The activity-result library accepts registration only before the fragment is created;
    // startGpxExportApp needs the launcher later.
    exportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>(){
      @Override
      public void onActivityResult(ActivityResult result) {
        // the result is not used
      }
    });
  }


  public void setupPage(String titleToSet, String mapping) {
    pageTitle = titleToSet;
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    // Removes all whitespace from the mapping name; for example, "Tide Chart" becomes "TideChart".
    mappingName = mapping == null ? null : mapping.replaceAll("\\s", "");
    setMenuIconsEnabled(DevOptionsSettings.isWebviewRefreshEnabled());
    // setTitle must run before setCurrentPage, which looks up the page id from the stored title.
    // setCurrentPage then calls updateTitle, which may replace a location title.
    setTitle(titleToSet);
    setCurrentPage();
    setupDone = true;
    SettingsManager.addSettingNative("App_EnableNavigation", Boolean.TRUE, "setupPage");

    try {
      PWActivityBase parentActivity = getParentActivity();

      if (parentActivity != null) {
        parentActivity.refreshActionBar();
      }
    } catch (Exception x) {
      CLogger.errorWithThrowable(TAG, "setupPage -- failed to refresh action bar (via parent activity)", x);
    }
  }


  public void setCurrentPage() {
    // Looks up the id from the title after setTitle has removed any '#'. An unknown label leaves
    // the stored page and currentPage unchanged, and the title update still runs.
    String id = PageRegistry.getPageIdFromLabel(this.title);

    if (id != null) {
      SettingsManager.saveCurrentPage(id, RequestSource.NATIVE);
      CLogger.infoWithTag(TAG, "setCurrentPage -- set current page to: " + id);
      currentPage=id;
    } else {
      CLogger.logAtPriority(TAG, Log.WARN, "setCurrentPage -- " + "WARNING: failed to set page!");
    }

    updateTitle("setCurrentPage");
  }

  @SuppressWarnings("FeatureEnvy")
  @Override
  public void refreshPage(RefreshMode mode) {
    RefreshType sessionStart = RefreshType.NOT_REQUIRED;
    // A forced refresh always reloads. Otherwise a pending connection-lost flag forces a reload
    // only while connected. When there is no reload, the menu state is refreshed afterwards.
    RefreshType refreshType = (RefreshMode.FORCED == mode) ? RefreshType.RELOAD : getRefreshType();

    // For example, a NOT_REQUIRED type with connection-lost true and a working connection becomes
    // RELOAD; if the connection was lost and is still down, the earlier type stands.
    boolean connectionLost = SettingsManager.isConnectionLost();
    boolean connected   = testForConnection();

    if (connectionLost && connected) {
      refreshType = RefreshType.RELOAD;
    }

    // The reload path does not call updateMenuState directly; reloadUrl does so through
    // startLoadingSpinner when a web view exists.
    if (RefreshType.RELOAD == refreshType) {
      CLogger.infoWithTag(TAG, "refreshPage -- requesting reload of url");
      reloadUrl();
    } else {
      if (RefreshType.INJECT_SETTINGS == refreshType) {
        CLogger.infoWithTag(TAG, "refreshPage -- requesting injection of settings");
        // Sends changed settings to the page without reloading it.
        SettingsManager.notifyServerChangesForWebview();
      }
      if (RefreshType.UPDATE_TITLE == refreshType) {
        CLogger.infoWithTag(TAG, "refreshPage -- requesting title update");
        updateTitle("refreshPage");
      }
      sessionStart = RefreshType.NOT_REQUIRED;
      refreshType = RefreshType.NOT_REQUIRED;

      updateMenuState();
    }
  }


  @Override
  protected void reloadCurrentlySelectedPage() {
    // With no contract attached, the reload request is logged and dropped.
    BridgeContract contract = getContract();

    if (contract == null) {
      CLogger.logAtPriority(TAG, Log.ERROR, "reloadCurrentlySelectedPage -- " + "Contract was null!");
      return;
    }

    contract.reloadSelectedPage();
  }

  /**
   * Protected so subclasses can set the icon gate; the next menu rebuild picks up the new value.
   */
  protected void setMenuIconsEnabled(boolean enabled) {
    menuIconsEnabled = enabled;
  }

  // ============================================ WebviewFragment method impl ======================

  //--------------------------------------------------------------------------------
  @Override
  protected void signalWebviewReady() {
  //--------------------------------------------------------------------------------
    super.signalWebviewReady();

    // The base class is told first; the contract is notified only when one is attached.
    BridgeContract contract = getContract();

    if (contract == null) {
      CLogger.logAtPriority(TAG, Log.ERROR, "signalWebviewReady -- " + "Contract was null!");
      return;
    }

    contract.onWebviewReady();
  }

  /**
   * Outcomes of refreshPage: RELOAD reloads the web view, while the other values act without a
   * reload and then refresh the menu.
   */
  private enum RefreshType {
    NOT_REQUIRED,
    INJECT_SETTINGS,
    UPDATE_TITLE,
    RELOAD
  }
}
