/*
 * Hosts the web content fragment in a minimal activity and sends it bridge commands through the
 * page's JavaScript interface. The tests cover settings, stored data, route export, alert dialogs,
 * the resource client, back handling and the options menu. showMapPage gives each test its own
 * data folder, adds the fragment with map.html and fetches the "android" interface. Each test then
 * uses send, which calls nativeMethod by reflection and steps the main looper one task at a time,
 * collecting each new script the web view evaluates. tearDown destroys the activity and resets
 * per-process state so the next test starts afresh.
 */
package com.evledor.mobile.android.xweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.evledor.mobile.android.menu.MenuRow;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.mobile.android.web.PWGWebView;
import com.evledor.offshore.R;
import com.evledor.offshore.pref.mgr.DataManager;
import com.evledor.util.OkDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web content screen: JsBridgeFragment added under "ContentFragTAG" into m_menuitem_content
 * (as MenuActivity.addContentFragment does), loading map.html, with each bridge command sent the
 * way map.html sends it: window.android.nativeMethod(command, JSON params).
 */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeFragmentTest {

    /** Hosts the fragment the way MenuActivity does: same container, tag and contracts. */
    public static class HostActivity extends PWFragmentActivityBase
            implements JsBridgeFragment.BridgeContract, ContentWebFragment.ContentFragmentListener {
        /**
         * Set by the host callbacks below; a test reads pageClosed to see that the fragment told
         * its host it is closing.
         */
        boolean webviewReady;
        boolean pageClosed;

        /**
         * Only a container with the id the fragment is placed into.
         */
        @Override
        protected void loadLayout() {
            FrameLayout content = new FrameLayout(this);
            content.setId(R.id.m_menuitem_content);
            setContentView(content);
        }

        /**
         * Contract methods the tests do not check are empty or return fixed answers.
         */
        @Override public boolean hasDefaultAction() { return true; }
        @Override public void reloadSelectedPage() { }
        @Override public void loadPage(MenuRow row) { }
        @Override public void onWebviewReady() { webviewReady = true; }
        @Override public void showDownloadSettings() { }
        @Override public boolean handleHomeItem(android.view.MenuItem item) { return false; }
        @Override public void onActivityResultCompat(int requestCode, Intent intent, boolean resultOK, String from) { }
        @Override public void onContentFragmentClosing() { pageClosed = true; }
        @Override public void onContentPageFinished(String url) { }
    }

    /**
     * Filled by showMapPage before each test and used by the tests and helpers.
     */
    private ActivityController<HostActivity> controller;
    private HostActivity activity;
    private JsBridgeFragment fragment;
    private PWGWebView webView;
    private ShadowWebView shadowWebView;
    /**
     * The object the web view exposes to the page; its methods are reached by reflection.
     */
    private Object bridge;

    @Before
    public void showMapPage() throws Exception {
        // this test's app gets its own data folder, as a new install would (settings and the data
        // manager's path are per process, and Robolectric runs the tests in one)
        SettingsManager.addSettingNative("App_ManagersPath",
                new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "Managers").getAbsolutePath(), "test");
        // Called after App_ManagersPath is written, so it runs with the per-test folder already in
        // the settings.
        DataManager.getDataManagerRoot();
        // setup takes the activity through create, start and resume before the fragment is added.
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        activity = controller.get();
        // as MenuActivity.addContentFragment + loadPage(row "GRIB Offshore") do it
        fragment = new JsBridgeFragment();
        // setupPage and loadUrl are called before the fragment is attached; the loaded URL is
        // checked only after the commit and an idle.
        fragment.setupPage("GRIB", null);
        fragment.loadUrl("file:///android_asset/static/map.html");
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.m_menuitem_content, fragment, "ContentFragTAG").commitNow();
        // Advances the main looper clock by 100 ms and runs the tasks due in that time, so the web
        // view exists and the load has been issued.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);

        webView = fragment.getWebView();
        assertNotNull("webview ready", webView);
        shadowWebView = shadowOf(webView);
        assertEquals("file:///android_asset/static/map.html", shadowWebView.getLastLoadedUrl());
        // The name under which the page reaches the bridge as window.android.
        bridge = shadowWebView.getJavascriptInterface("android");
        assertNotNull("page bridge 'window.android'", bridge);
    }

    @After
    public void tearDown() throws Exception {
        // Takes the activity through pause, stop and destroy so the fragment and its web view are
        // torn down.
        controller.pause().stop().destroy();
        // each test's Application starts up as a new process would (the flag is per process)
        java.lang.reflect.Field started = com.evledor.offshore.OffshoreApp.class.getDeclaredField("mStartupRun");
        // mStartupRun is private and static, so it is opened and cleared by reflection with a null
        // target.
        started.setAccessible(true);
        started.setBoolean(null, false);
        // The data manager's instance otherwise carries over to the next test in the same process.
        DataManager.getInstance().shutdown();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Sends a command as map.html does and returns every script the app injected in answer. */
    private List<String> send(String command, JSONArray params) throws Exception {
        // Looks nativeMethod up on the runtime class of the exposed object and passes params as
        // one JSON string, as the page does.
        Method nativeMethod = bridge.getClass().getMethod("nativeMethod", String.class, String.class);
        nativeMethod.setAccessible(true);
        nativeMethod.invoke(bridge, command, params.toString());

        List<String> scripts = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Starts from the script already evaluated, so only scripts produced by this command are
        // collected.
        String last = shadowWebView.getLastEvaluatedJavascript();
        // Runs one task at a time because the shadow keeps only the latest evaluated script;
        // draining the looper in one step would keep only the last answer.
        while (!looper.isIdle()) {
            looper.runOneTask();
            String now = shadowWebView.getLastEvaluatedJavascript();
            // Compares references, not text: a script is added when the shadow holds a different
            // string object than after the previous task.
            if (now != null && now != last) {
                scripts.add(now);
                last = now;
            }
        }
        return scripts;
    }

    private static boolean anyContains(List<String> scripts, String text) {
        for (String s : scripts) {
            if (s.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void settingsAreReadAndWrittenThroughTheBridge() throws Exception {
        // An empty array sends no params. The answer must carry the settings, including
        // App_CurrentPage as GRIBOffshore, and end with done().
        List<String> answer = send("requestSettings", new JSONArray());
        assertTrue(anyContains(answer, "app.client.response.updatedSettings("));
        assertTrue(anyContains(answer, "\"App_CurrentPage\":\"GRIBOffshore\""));
        assertTrue("request unlocked", anyContains(answer, "app.client.response.done()"));

        // setSetting takes key and value as two params; the change is checked in SettingsManager
        // itself, not only in the reply.
        answer = send("setSetting", new JSONArray().put("App_EnableRefresh").put(true));
        assertTrue(SettingsManager.isRefreshEnabled());
        assertTrue(anyContains(answer, "app.client.response.done()"));

        // setSettings takes one object of several key-value pairs and applies every one of them.
        send("setSettings", new JSONArray().put(new JSONObject()
                .put("App_CurrentPage", "WeatherRouting").put("App_EnableRefresh", false)));
        assertEquals("WeatherRouting", SettingsManager.getCurrentPage());
        assertFalse(SettingsManager.isRefreshEnabled());
    }

    @Test
    public void dataIsWrittenReadAndOnlyTheUsersDataCleared() throws Exception {
        // setData takes two JSON strings: the values and a stamp for each of the same keys.
        JSONObject values = new JSONObject().put("Locations", "[\"Darwin\"]").put("MapNote", "reef at 12S");
        JSONObject stamps = new JSONObject().put("Locations", 1700000000L).put("MapNote", 1700000000L);
        send("setData", new JSONArray().put(values.toString()).put(stamps.toString()));
        assertEquals("reef at 12S", DataManager.getDataString("MapNote"));

        // The prefix "MapN" is enough to return the MapNote entry in receivedData.
        List<String> answer = send("requestDataWithKeyPrefix", new JSONArray().put("MapN"));
        assertTrue(anyContains(answer, "app.client.response.receivedData("));
        assertTrue(anyContains(answer, "reef at 12S"));

        // clearData removes the user's own data (locations, tracks) and keeps the rest
        send("clearData", new JSONArray());
        assertNull(DataManager.getDataString("Locations"));
        assertEquals("reef at 12S", DataManager.getDataString("MapNote"));
    }

    @Test
    public void exportRouteWritesTheRouteAsGpxAndOffersItToAViewer() throws Exception {
        // Three samples, each with a time t and a position p whose lat and lon are strings; the
        // GPX must carry them unchanged, so "-13.75" stays "-13.75".
        JSONArray samples = new JSONArray()
                .put(new JSONObject().put("t", 1700000000L).put("p", new JSONObject().put("lat", "-12.5").put("lon", "130.25")))
                .put(new JSONObject().put("t", 1700003600L).put("p", new JSONObject().put("lat", "-13.0").put("lon", "131.5")))
                .put(new JSONObject().put("t", 1700007200L).put("p", new JSONObject().put("lat", "-13.75").put("lon", "132.0")));
        // Stored as WeatherRoutingResult with a single route labelled R1 and a stamp of 0; the
        // export below names the route "r1".
        JSONObject result = new JSONObject().put("routes",
                new JSONArray().put(new JSONObject().put("label", "R1").put("samples", samples)));
        DataManager.addData("WeatherRoutingResult", result.toString(), 0L,
                com.evledor.mobile.android.webfrag.RequestSource.NATIVE, null);

        // a GPX viewer is installed
        Intent view = new Intent(Intent.ACTION_VIEW);
        // Registers a viewer for ACTION_VIEW on the exported file's content URI with the GPX type,
        // so the shadow package manager can resolve it.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "org.example.gpxviewer";
        viewer.activityInfo.name = "org.example.gpxviewer.ViewActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(
                        Uri.parse("content://com.evledor.offshore.cp.file/exported/offshore-route.gpx"), "application/gpx+xml"),
                viewer);

        // The params are the route name and the output format.
        send("exportRoute", new JSONArray().put("r1").put("gpx"));

        // The file is expected under exported/ in the app's files folder, the same path the
        // content URI below ends with.
        File gpx = new File(activity.getFilesDir(), "exported/offshore-route.gpx");
        assertTrue(gpx.exists());
        String text = new String(Files.readAllBytes(gpx.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("<rtept lat=\"-12.5\" lon=\"130.25\">"));
        assertTrue(text.contains("<rtept lat=\"-13.0\" lon=\"131.5\">"));
        assertTrue(text.contains("<rtept lat=\"-13.75\" lon=\"132.0\">"));

        // The export starts a chooser that wraps the view intent, rather than starting the viewer
        // directly.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull("chooser started", started);
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent target = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, target.getAction());
        assertEquals("content://com.evledor.offshore.cp.file/exported/offshore-route.gpx", target.getData().toString());
    }

    @Test
    public void alertMessageShowsTheDialog() throws Exception {
        // The params are message then title; idle runs the posted work before the dialog is looked
        // up by its tag.
        send("alertMessage", new JSONArray().put("There are no waypoints to export.").put("Export"));
        idle();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("alert-message");
        assertTrue(dialog instanceof OkDialogFragment);
        assertEquals("There are no waypoints to export.", dialog.getArguments().getString(OkDialogFragment.ARG_MESSAGE));
        assertEquals("Export", dialog.getArguments().getString(OkDialogFragment.ARG_TITLE));
    }

    @Test
    public void resourceClientServesAnUploadedImageAndRefusesAFileOutsideTheUploads() throws Exception {
        // UploadPaths is initialised before its prefix is used as the folder for the test image.
        com.evledor.offshore.ported.UploadPaths.init();
        File photo = new File(com.evledor.offshore.ported.UploadPaths.getPrefix(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Four bytes in the shape of a PNG header; the check below reads the second one, 'P'.
            out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
        }
        // Lies in the app's files folder but outside the uploads folder, and is reached below only
        // through ../ segments.
        File secret = new File(activity.getFilesDir(), "secret.txt");
        try (FileOutputStream out = new FileOutputStream(secret)) {
            out.write("hidden".getBytes(StandardCharsets.UTF_8));
        }

        // Called directly on the web client with a built request; the body is read back and must
        // hold all four bytes.
        WebResourceResponse served = fragment.getWebClient().shouldInterceptRequest(webView, request("pwoffshore:///uploads/photo.png"));
        assertNotNull(served);
        assertEquals(200, served.getStatusCode());
        byte[] body = new byte[4];
        assertEquals(4, served.getData().read(body));
        assertEquals('P', body[1]);

        WebResourceResponse refused = fragment.getWebClient().shouldInterceptRequest(webView,
                request("pwoffshore:///uploads/../../secret.txt"));
        // A refusal may be a null response or a response with no body; either passes.
        assertTrue(refused == null || refused.getData() == null);
    }

    @Test
    public void backIsOfferedToThePageWhichClosesWithItsScreen() {
        // A full down-and-up pair, as a hardware back press sends.
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        idle();
        // Back closes the page: the host is told, the fragment is removed and the activity
        // finishes.
        assertTrue("host told the page closes", activity.pageClosed);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ContentFragTAG"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePagesMenuGoesWithThePage() {
        // Idling first lets the fragment's menu items be added before the check.
        idle();
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_download));
        // Removing only the fragment, with the activity still running, must take its download item
        // out of the menu.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        idle();
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_download));
    }

    /**
     * A minimal GET request for the client. Only getUrl carries data; every other method returns a
     * fixed value.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }
}
