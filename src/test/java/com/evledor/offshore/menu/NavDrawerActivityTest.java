/*
 * Drives the main menu of a portrait phone as a user would: from the launcher through the splash,
 * tapping drawer rows, pressing back, watching the countdown row, tapping the version row and
 * fetching tiles through the GRIB page's web client. Before each test the androidx startup
 * provider runs and INTERNET is granted. After each test the Joda clock is put back on system
 * time. The helpers build on one another: settle runs posted work frame by frame, openMenu builds
 * the menu and settles it, and tapRow opens the drawer, finds a row by its on-screen label and
 * clicks it. App settings and data managers are static, so a test that needs a known state writes
 * its settings first.
 */
package com.evledor.offshore.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.startup.InitializationProvider;

import com.evledor.interop.GribManager;
import com.evledor.mobile.android.intro.SplashActivity;
import com.evledor.mobile.android.menu.MenuRow;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.mobile.android.xweb.JsBridgeFragment;
import com.evledor.offshore.R;
import com.evledor.offshore.ported.AppDelegate;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.pref.gui.DevOptionsSettings;
import com.evledor.offshore.pref.gui.PreferencesSettings;
import com.evledor.offshore.pref.mgr.DataManager;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** On a phone in portrait whose drawer shows every row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class NavDrawerActivityTest {
    /**
     * The Robolectric application of the current test, set before each test and used for its
     * package manager, files folder and started-activity record.
     */
    private Application app;

    @Before
    public void startProviders() {
        app = RuntimeEnvironment.getApplication();
        // Registers InitializationProvider under the package's androidx-startup authority, so the
        // app's startup initializers run before any activity of the test is built.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        // granted at install, as INTERNET is a normal permission
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
    }

    @After
    public void realClock() {
        // Joda's clock is static, so the fixed time set by the countdown test would otherwise
        // carry into every later test.
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** Runs the main looper until the app starts another activity (the splash waits on other threads). */
    private Intent nextStartedActivity(long timeoutMs) throws InterruptedException {
        // The deadline is measured in wall-clock time, because the splash waits on other threads
        // that idling the looper cannot advance. Each round idles 100 ms of looper time and then
        // sleeps 50 ms so those threads can run. When time runs out it returns null, and callers
        // assert or use the result.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Runs what the app posted for the next frames, drawing each frame as the device does (the
     * drawer slides shut while it is drawn; page loads are posted 20 ms ahead).
     */
    private static void settle(Activity activity) {
        // The bitmap matches the 411x891 size in the test's qualifier. Twenty 16 ms frames give
        // 320 ms of looper time, enough for the 20 ms delay on page loads and for the drawer to
        // finish sliding shut while it is drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(411, 891, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /**
     * setup() takes the activity through create, start, resume and visible. settle then lays out
     * and draws it, so the drawer's rows exist as child views.
     */
    private static NavDrawerActivity openMenu() {
        NavDrawerActivity menu = Robolectric.buildActivity(NavDrawerActivity.class).setup().get();
        settle(menu);
        return menu;
    }

    /** The labels of the drawer's rows as laid out on the screen. */
    private static List<String> rowLabels(ListView drawer) {
        List<String> labels = new ArrayList<>();
        // Reads the laid-out child views, not the adapter. The list therefore holds only the rows
        // on screen, in screen order, and each row must have an mr_label view.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView label = drawer.getChildAt(i).findViewById(R.id.mr_label);
            labels.add(label.getText().toString());
        }
        return labels;
    }

    /** Swipes the drawer open and taps the row showing the label, as a user would. */
    private static DrawerLayout tapRow(NavDrawerActivity menu, String label) {
        DrawerLayout drawerLayout = menu.findViewById(R.id.drawer_layout);
        ListView drawer = menu.findViewById(R.id.left_drawer);
        // Opens the drawer without animation, then settles so its rows are laid out before they
        // are read.
        drawerLayout.openDrawer(drawer, false);
        settle(menu);
        // indexOf gives -1 for a label not on screen. getChildAt(-1) then returns null, and the
        // click below throws.
        int row = rowLabels(drawer).indexOf(label);
        drawer.getChildAt(row).findViewById(R.id.mr_label).performClick();
        // The second settle lets the tapped row's work run: the drawer slides shut and any posted
        // page load happens.
        settle(menu);
        return drawerLayout;
    }

    @Test
    public void launcherOpensTheMainMenuWithItsRowsOnTheLastPage() throws Exception {
        // Saves WeatherRouting as the last page, so the menu reached from the launcher should show
        // it again.
        SettingsManager.saveCurrentPage("WeatherRouting", RequestSource.NATIVE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        // The splash opens the menu only after work on other threads, so the next line polls for
        // up to 10 s instead of reading the started intent at once.
        Robolectric.buildActivity(SplashActivity.class, launch).setup();

        Intent next = nextStartedActivity(10000);
        assertNotNull("the splash screen opened nothing", next);
        assertEquals(NavDrawerActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK means the menu replaces the task rather than stacking on the
        // splash.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        NavDrawerActivity menu = Robolectric.buildActivity(NavDrawerActivity.class, next).setup().get();
        settle(menu);
        List<String> labels = rowLabels(menu.findViewById(R.id.left_drawer));
        // Only the first 13 labels are fixed here. The last two of the 15 rows include the
        // forecast countdown, checked below, and their text varies.
        assertEquals(Arrays.asList("GRIB", "Weather Routing", "GMDSS Forecasts", "Observations", "Ocean Data",
                "Departure Planning", "Destination Forecast", "Satellite Imagery", "GPS Tracking", "YB Events",
                "Download", "Preferences", "Help Centre"), labels.subList(0, 13));
        assertEquals(15, labels.size());
        // the page the user left last is shown again
        JsBridgeFragment page = (JsBridgeFragment) menu.getSupportFragmentManager().findFragmentByTag("ContentFragTAG");
        // Web rows all load the same map.html; which section is shown is kept in the current-page
        // setting, checked next.
        assertEquals("file:///android_asset/static/map.html", shadowOf(page.getWebView()).getLastLoadedUrl());
        assertEquals("WeatherRouting", SettingsManager.getCurrentPage());
    }

    @Test
    public void aWebRowShowsMapHtmlWithItsSectionAndClosesTheDrawer() {
        NavDrawerActivity menu = openMenu();
        // tapRow returns the DrawerLayout, so the test can check the drawer closed after the tap.
        DrawerLayout drawerLayout = tapRow(menu, "GMDSS Forecasts");

        JsBridgeFragment page = (JsBridgeFragment) menu.getSupportFragmentManager().findFragmentByTag("ContentFragTAG");
        assertEquals("file:///android_asset/static/map.html", shadowOf(page.getWebView()).getLastLoadedUrl());
        assertEquals("GMDSSForecasts", SettingsManager.getCurrentPage());
        assertFalse(drawerLayout.isDrawerOpen(menu.findViewById(R.id.left_drawer)));
    }

    @Test
    public void nativeRowsOpenTheirScreens() {
        NavDrawerActivity menu = openMenu();
        tapRow(menu, "Preferences");
        // A native row starts an activity instead of loading a page; the intent is taken from the
        // application's record of started activities.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PreferencesSettings.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void backSignalsTheUserExitingAndFinishes() {
        NavDrawerActivity menu = openMenu();
        // The flag is false while the menu is open. A single back key-down both finishes the menu
        // and sets the flag, so the menu acts on key-down.
        assertFalse(AppDelegate.avoidingThreadCreation());
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(menu.isFinishing());
        assertTrue(AppDelegate.avoidingThreadCreation());
    }

    @Test
    public void backOnTheDownloadMethodScreenClearsTheChosenMethodAsNavigateUpDoes() {
        // Chooses the "web" method first, so the check at the end shows that back reset it to
        // "none".
        SettingsManager.addSettingNative("Download_DownloaderTab", "web", "test");
        DownloadMethodActivity methods = Robolectric.buildActivity(DownloadMethodActivity.class).setup().get();
        // Both key-down and key-up are sent here, unlike the menu test, so the screen may act on
        // either.
        methods.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        methods.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(methods.isFinishing());
        assertEquals("none", BaseDownloader.readDownloaderTab());
    }

    @Test
    public void theLastRowCountsDownToTheNextForecastUpdateAt0710And1910() {
        NavDrawerActivity menu = openMenu();
        ListView drawer = menu.findViewById(R.id.left_drawer);
        // Each case is a UTC time on one day and the row's expected text. For example, 06:50 is 20
        // min before 07:10; 08:30 is 10 h 40 min before 19:10, or 10.67 h, shown as 10.7 hrs;
        // 18:30 is 40 min before 19:10. At 07:30 an update has been out since 07:10.
        String[][] cases = {
                {"06:50", "Next forecast update in 20 mins"},
                {"07:30", "Forecast update available"},
                {"08:30", "Next forecast update in 10.7 hrs"},
                {"18:30", "Next forecast update in 40 mins"},
        };
        DrawerLayout drawerLayout = menu.findViewById(R.id.drawer_layout);
        for (String[] c : cases) {
            // "06:50".substring(0, 2) gives hour 6, and substring(3) gives minute 50.
            DateTime at = new DateTime(2026, 6, 1, Integer.parseInt(c[0].substring(0, 2)),
                    Integer.parseInt(c[0].substring(3)), DateTimeZone.UTC);
            // Fixes Joda's clock at the case's time. realClock undoes this after the test.
            DateTimeUtils.setCurrentMillisFixed(at.getMillis());
            // opening the drawer refreshes its rows
            drawerLayout.closeDrawer(drawer, false);
            drawerLayout.openDrawer(drawer, false);
            settle(menu);
            List<String> labels = rowLabels(drawer);
            // The case's time is the assertion message, so a failure names the time that broke.
            // The countdown is the last row.
            assertEquals(c[0], c[1], labels.get(labels.size() - 1));
        }
    }

    @Test
    public void fiveVersionTapsWithinTheWindowOpenTheDeveloperOptions() {
        // The Version row is located by its menu id in the adapter. Its adapter position is then
        // used as a child index, which holds only while every row is laid out without scrolling,
        // as on this tall screen.
        NavDrawerActivity menu = Robolectric.buildActivity(NavDrawerActivity.class).setup().get();
        ListView drawer = menu.findViewById(R.id.left_drawer);
        int version = -1;
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if ("Version".equals(((MenuRow) drawer.getAdapter().getItem(i)).getMenuId())) version = i;
        }
        TextView row = drawer.getChildAt(version).findViewById(R.id.mr_label);

        // Four taps, each with the looper idled, stay one short of five and open nothing.
        for (int i = 0; i < 4; i++) {
            row.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(app).getNextStartedActivity());

        // the window closes: the count starts again, so one more tap opens nothing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        for (int i = 0; i < 4; i++) {
            row.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(DevOptionsSettings.class.getName(), opened.getComponent().getClassName());
        // Runs the looper past the window again before the test ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** A tile the GRIB page asks its web client for, as the page's map would. */
    private static WebResourceResponse tile(WebView page, String url) {
        // Builds a GET sub-resource request (not the main frame, no redirect, no gesture, no
        // headers), like one the map makes for a tile.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        // Calls the page's WebViewClient directly, with no network. The response is only non-null
        // for URLs the client serves itself.
        return shadowOf(page).getWebViewClient().shouldInterceptRequest(page, request);
    }

    @Test
    public void theGribPageGetsAGribTileByTheGribsIndexUuidAndTheMapTileFromTheVectorTileArchive() throws Exception {
        // this test's app keeps its data (the GRIB index) in its own folder, as a new install would
        SettingsManager.addSettingNative("App_ManagersPath", new File(app.getFilesDir(), "Managers").getAbsolutePath(), "test");
        DataManager.getDataManagerRoot();
        // the splash screen builds the tile indexes (the vector tile archive among them)
        Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // The menu is built from the intent the splash started, so it sees the tile indexes the
        // splash built.
        NavDrawerActivity menu = Robolectric.buildActivity(NavDrawerActivity.class, nextStartedActivity(10000)).setup().get();
        tapRow(menu, "GRIB");
        WebView page = ((JsBridgeFragment) menu.getSupportFragmentManager().findFragmentByTag("ContentFragTAG")).getWebView();
        File grib = new File(app.getFilesDir(), "forecast.grb");
        // Files.copy fails if the target exists, and each test gets a new files folder, so this
        // copy always succeeds here.
        Files.copy(Paths.get("src/main/assets/grib/Sample_Imported_20171017_0600.grb"), grib.toPath());
        // Opening the GRIB adds it to the "GRIBIndex" data, keyed by a uuid whose entry's "name"
        // is the file path.
        assertNotNull(GribManager.instance().openGrib(grib.getPath()));
        JSONObject index = DataManager.getDataAsJSONObject("GRIBIndex");
        String uuid = null;
        // Finds the key whose entry names this file's path. If none matches, uuid stays null and
        // the tile URL below carries "null".
        for (int i = 0; i < index.names().length(); i++) {
            if (grib.getPath().equals(index.getJSONObject(index.names().getString(i)).getString("name"))) uuid = index.names().getString(i);
        }

        // A GRIB tile URL is "mapgrib-", the index uuid, "~" and the field name. Its body must
        // equal GribManager's data for that field.
        WebResourceResponse gribTile = tile(page, "https://appassets.androidplatform.net/mapgrib-" + uuid + "~UGRD_10_0");
        assertArrayEquals(GribManager.instance().readData(grib.getPath(), "UGRD_10_0"), gribTile.getData().readAllBytes());
        // A map tile at zoom 0, x 0, y 0 is served as protobuf with a non-empty body.
        WebResourceResponse mapTile = tile(page, "https://appassets.androidplatform.net/maptile/0/0/0.pbf");
        assertEquals("application/x-protobuf", mapTile.getMimeType());
        assertTrue(mapTile.getData().readAllBytes().length > 0);
    }
}
