/*
 * Holds the main menu as one shared static list of MenuRow entries built from PageRegistry pages,
 * plus lookups by menu id. The static initializer sets a location label and calls refreshMainMenu,
 * so the first use of any static member builds the list. Some rows carry values read at build
 * time, such as stored forecast or track entry counts and the forecast update time. Those values
 * change only after another refresh. findMenu returns a matching row from the list or, by default,
 * a fallback row that points to a bundled choose-from-menu page.
 */
package app.menu;

import com.evledor.mobile.android.menu.MenuRow;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.ported.ServerCredentials;
import com.evledor.offshore.pref.mgr.OffshoreDataManager;

import java.util.ArrayList;

/**
 * Static main menu model. refreshMainMenu rebuilds the list, and loading this class also loads
 * PageRegistry.
 */
public class MainMenu {
  private static final String TAG = "MainMenu";
  /**
   * Every caller shares this list. refreshMainMenu clears and refills it in place, so references
   * held elsewhere see the rebuilt rows.
   */
  public static ArrayList<MenuRow> menuItems = new ArrayList<MenuRow>();
  public static String locationLabel = null;

  static {
    locationLabel = "Select Location ";
    refreshMainMenu();
  }

  /**
   * Returns the row whose menu id equals PageRegistry's first page id, or the fallback row when
   * none matches.
   */
  public static MenuRow getCurrentMenu() {
    String id = PageRegistry.getFirstPageId();
    MenuRow mr = findMenu(id);
    return mr;
  }

  /**
   * Fallback result for indexOfMenu when menuId is null or has no match; it starts at -1.
   */
  public static int selectedIndex = -1;

  public static MenuRow createDownloadMenu() {
    MenuRow downloadMenuItem = new MenuRow("download",
                                   PageRegistry.getPageWithId(PageRegistry.ID_DOWNLD_PREFS),
                                   "/native-download-settings");
    // The position is the stored forecast entry count at build time; a new count shows only after
    // refreshMainMenu.
    downloadMenuItem.setPosition(OffshoreDataManager.countForecastEntries());
    return downloadMenuItem;
  }

  //update_fcst
  public static MenuRow createFcastUpdateMenu() {
    MenuRow fcastMenuItem = new MenuRow(null, PageRegistry.getPageWithId("FcastUpdate"));
    fcastMenuItem.setLabel(ServerCredentials.getUpdateTime());
    return fcastMenuItem;
  }

  public static MenuRow createBoatTrackingMenu() {
    MenuRow menuTracking = new MenuRow("boattracking",
        PageRegistry.getPageWithId("GPSTracking"));
    menuTracking.setPosition(OffshoreDataManager.countTrackEntries());
    return menuTracking;
  }

  public static MenuRow createYbTrackingMenu() {
    MenuRow menuTracking = new MenuRow("yb3itracking",
                                       PageRegistry.getPageWithId(PageRegistry.ID_YB_TRACKING));
    return menuTracking;
  }

  /**
   * A linear scan returns the first row whose menu id equals menuId, skipping null rows. With no
   * match and nothing assigned yet, the result is -1.
   */
  public static int indexOfMenu(String menuId) {
    if (menuId == null)
      return selectedIndex;

    int result = selectedIndex;
    int size = menuItems == null ? 0 : menuItems.size();
    for (int i = 0; i < size; i++) {
      MenuRow mr = menuItems.get(i);
      if (mr == null)
        continue;
      if (menuId.equals(mr.getMenuId())) {
        result = i;
        break;
      }
    }

    return result;
  }

  public static MenuRow findMenu(String menuId) {
    return findMenu(menuId, true /* useDefault */);
  }

  /**
   * A null menuId forces size to 0, so the loop is skipped and only the fallback can be returned,
   * or null when useDefault is false. A new fallback row is built on each call.
   */
  public static MenuRow findMenu(String menuId, boolean useDefault) {
    MenuRow result = null;

    MenuRow defaultMenuItem = new MenuRow(null /* no menuId */, null /* label */, "file:///android_asset/html/choose_from_menu.html");

    int size = menuItems == null ? 0 : menuItems.size();
    if (menuId == null) {
      menuId = "";
      size = 0;
    }

    for (int i = 0; i < size; i++) {
      MenuRow mr = menuItems.get(i);
      if (mr == null)
        continue;
      if (menuId.equals(mr.getMenuId())) {
        result = mr;
        break;
      }
    }

    if ((result == null) && useDefault) {
      result = defaultMenuItem;
      CLogger.unconditionalInfo(TAG, "menuRowFromId -- using default menu item `choose menu option`");
    }

    return result;
  }

  public static void refreshMainMenu() {
    // The whole rebuild runs inside one try block. If building a row throws, the list keeps only
    // the rows added before it, and the error is logged.
    try {
      menuItems.clear();
      menuItems.add(new MenuRow("offshore", PageRegistry.getPageWithId("GRIBOffshore")));
      menuItems.add(new MenuRow("weatherrouting", PageRegistry.getPageWithId(PageRegistry.ID_WEATHERROUTING)));
      menuItems.add(new MenuRow("gmdss", PageRegistry.getPageWithId(PageRegistry.ID_GMD_FCASTS)));
      menuItems.add(new MenuRow("observations", PageRegistry.getPageWithId(PageRegistry.ID_OBSERVATIONS)));
      menuItems.add(new MenuRow("oceandata", PageRegistry.getPageWithId(PageRegistry.ID_OCEANDATA)));
      menuItems.add(new MenuRow("tripplanner", PageRegistry.getPageWithId("TripPlanning")));
      menuItems.add(new MenuRow("destination", PageRegistry.getPageWithId(PageRegistry.ID_DEST_FCAST)));
      menuItems.add(new MenuRow("satimg", PageRegistry.getPageWithId(PageRegistry.ID_STAT_IMGRY)));
      menuItems.add(createBoatTrackingMenu());
      menuItems.add(createYbTrackingMenu());
      menuItems.add(createDownloadMenu());
      menuItems.add(new MenuRow("preferences", PageRegistry.getPageWithId(PageRegistry.ID_SETTINGS), "/native-general-settings"));
      menuItems.add(new MenuRow("helpcentre", "Help Centre", null, "file:///android_asset/static/help/help.html", null, null, null));
      SettingsManager.getAppVersion();
      menuItems.add(new MenuRow(null, PageRegistry.getPageWithId(PageRegistry.ID_VERSION), "/native-version-number"));
      menuItems.add(createFcastUpdateMenu());
    } catch (Exception e) {
      CLogger.errorWithThrowable(TAG, "problem in refreshMainMenu", e);
    } finally {
      if (menuItems != null) {
        new StringBuilder().append("refreshMainMenu() -- (Re)Built main menu -- items: ").append(menuItems.size());
      }
    }
  }

}
