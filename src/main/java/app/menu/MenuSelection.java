/*
 * Keeps one process-wide record of the chosen main-menu row and whether its page URL has finished
 * loading. The single instance restores the choice from the saved App_CurrentPage setting when the
 * class loads. Both fields are static, so every holder of the instance sees the same state. Rows
 * whose URL starts with /native- never count as loaded.
 */
package app.menu;

import com.evledor.mobile.android.menu.MenuRow;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;

public class MenuSelection {
  private static final String TAG = "e";
  private static final MenuSelection instance = new MenuSelection();
  private static MenuRow selectedMenu;
  private static boolean urlLoaded;

  private MenuSelection() {
    // An id that isn't found still yields findMenu's fallback row, so mr is never null here.
    // Native rows are replaced by the menu for the first page.
    String menuId = SettingsManager.getSettingAsStringOrDefault("App_CurrentPage", PageRegistry.getFirstPageId());
    MenuRow mr = MainMenu.findMenu(menuId);
    if (mr.isNativeUrl()) {
      mr = MainMenu.getCurrentMenu();
    }
    setSelectedMenu(mr);
  }

  public static MenuSelection getInstance() {
    return instance;
  }

  public MenuRow getSelectedMenu() {
    return selectedMenu;
  }

  public MenuRow getSelectedMenuOrDefault() {
    // Lazily falls back to MainMenu's current menu and keeps it, so later calls to getSelectedMenu
    // return it too.
    if (selectedMenu == null) {
      selectedMenu = MainMenu.getCurrentMenu();
    }
    return selectedMenu;
  }

  public boolean hasSelectedMenu() {
    return (selectedMenu != null);
  }

  public boolean isCurrentUrlLoaded() {
    if (isNativeMenu()) {
      return false;
    } else {
      return ((selectedMenu != null) && wasUrlLoaded(selectedMenu.getUrl()));
    }
  }

  public void setSelectedMenu(MenuRow menuItem) {
    selectedMenu = menuItem;
  }

  public void reset() {
    selectedMenu = null;
    urlLoaded = false;
  }

  public boolean isSelectedMenu(MenuRow menuItem) {
    boolean result = false;

    if (menuItem == null) {
      return result;
    }
    else if (selectedMenu == null) {
      return result;
    }
    else {
      result = (selectedMenu.equals(menuItem));
      return result;
    }
  }

  /**
   * Both branches store bool, so any non-null url updates the flag; whether it matches the
   * selected row's URL does not change the outcome.
   */
  public void setUrlLoaded(String url, boolean bool) {
    if (url != null) {
      if ((selectedMenu != null) && (url.contains(selectedMenu.getUrl()))) {
        new StringBuilder().append("setUrlLoaded -- Updating Menu status, url loaded is: ").append(url);
        urlLoaded = bool;
      }
      else {
        urlLoaded = bool;
      }
    }
    else {
      CLogger.infoWithTag(TAG, "setUrlLoaded -- url is null! Ignoring!");
    }
  }

  public boolean isNativeMenu() {
    boolean result = false;
    if ((selectedMenu != null) && (selectedMenu.getUrl() != null)) {
      result = selectedMenu.getUrl().startsWith("/native-");
    }
    return result;
  }

  public boolean wasUrlLoaded(String url) {
    boolean result = false;

    if ((url == null) || (selectedMenu == null)) {
      CLogger.infoWithTag(TAG, "wasUrlLoaded -- either url is null, or there was no previous menu selection");
      return result;
    }

    if (url.indexOf(selectedMenu.getUrl()) > -1) {
      if (urlLoaded) {
        result = true;
      }
      else {
        CLogger.infoWithTag(TAG, "wasUrlLoaded -- url not loaded");
      }
    }
    else {
      CLogger.infoWithTag(TAG, "wasUrlLoaded -- url did not match!");
    }

    return result;
  }

}
