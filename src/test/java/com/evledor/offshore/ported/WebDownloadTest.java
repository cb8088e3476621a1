/*
 * Runs the downloader's web path against the forecast server that ForecastStandIn starts. Before
 * each test the app is reset as a new install, pointed at that server with a fresh download
 * folder, and set to the "web" downloader; after each test the poll timer is stopped. Each test
 * signs in with an account, turns JSON requests into download items through the downloader's own
 * rebuild, starts them and pumps the main looper until a condition holds. It then checks the saved
 * file, the stored route or the error code. The account chosen sets the outcome: a good one
 * downloads, while a wrong password, a too-low plan and an expired account each fail in their own
 * way.
 */
package com.evledor.offshore.ported;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evledor.offshore.dwnld.DownloadError;
import com.evledor.offshore.dwnld.DownloadState;
import com.evledor.offshore.eventbus.BaseDownloaderDownloadsRebuilt;
import com.evledor.offshore.pref.mgr.DataManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Web downloads through the downloader against the forecast server stand-in (stubs/).
 */
@RunWith(RobolectricTestRunner.class)
public class WebDownloadTest {
    /**
     * The source data folder; the GRIB file the server returns must equal its grib/custom/default
     * byte for byte.
     */
    private static final File DATA = ForecastStandIn.DATA;

    /**
     * A new folder for each test, deleted after it, so downloads never carry over.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void pointAtStandIn() throws Exception {
        // pointAppAt comes first because it resets settings and managers; the tab and downloader
        // type are set after it, on the fresh state.
        ForecastStandIn.pointAppAt(tmp.newFolder("downloads"));
        ForecastStandIn.set("Download_DownloaderTab", "web");
        BaseDownloader.setDownloaderType("web");
    }

    @After
    public void stopPolling() {
        // PollTimer is static, so it would keep polling into the next test if left running.
        PollTimer.stopTimer();
    }

    private static void signIn(String user, String password) {
        ForecastStandIn.signIn(user, password);
    }

    private static JSONObject gribRequest() throws Exception {
        // A one-degree box, 30 to 31 S and 170 to 171 E, every 3 h for 24 h, saved as
        // GFS_offshore.grb.
        return new JSONObject()
                .put("type", "GRIBOffshore").put("model", "GFS")
                .put("nlat", -30).put("slat", -31).put("elon", 171).put("wlon", 170)
                .put("interval", 3).put("length", 24)
                .put("filename", "GFS_offshore.grb").put("filelabel", "GFS Offshore").put("filesize", 88);
    }

    private static JSONObject routeRequest() throws Exception {
        return new JSONObject()
                .put("type", "WeatherRouting")
                .put("routingPrefs", new JSONObject().put("m", "fastest"))
                .put("waypoints", new JSONArray().put(new JSONArray().put(-36.8).put(174.8)).put(new JSONArray().put(-36.0).put(175.8)))
                .put("filelabel", "Weather Routing").put("filesize", 136);
    }

    /** The downloader's own rebuild turns the requests into its download items. */
    private static List<DownloadItem> rebuild(JSONObject... requests) {
        JSONArray list = new JSONArray();
        for (JSONObject request : requests) list.put(request);
        BaseDownloader.combinedDownloads = list;
        // no rebuild from the settings: the list is the one given here
        BaseDownloader.setRebuildAllowed(false);
        Downloader downloader = Downloader.getInstance();
        // The rebuild is started and its completion event is delivered straight to the downloader
        // with the same tag, so the items exist when this method returns.
        downloader.startRebuild(null, "DLTA.rebuildDownloadList");
        downloader.onMessageEvent(new BaseDownloaderDownloadsRebuilt("DLTA.rebuildDownloadList"));
        List<DownloadItem> items = new ArrayList<>();
        for (BaseDownloadItem item : BaseDownloader.downloadItems) items.add((DownloadItem) item);
        // One item per request, in the order given, or the test fails here.
        assertEquals(requests.length, items.size());
        return items;
    }

    /** Starts the items as the download list does, and runs the app until done says so. */
    private static void runUntil(List<DownloadItem> items, java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (DownloadItem item : items) {
            // The URL is generated before each start; beginDownload returns true once the download
            // has begun.
            item.generateUrl();
            assertTrue(item.beginDownload());
        }
        // Waits up to 30 s of wall time, idling the main looper and sleeping 100 ms between
        // checks. It does not fail on timeout; callers check the result. The last idle delivers
        // what was posted after the final check.
        long end = System.currentTimeMillis() + 30000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsGribFileAndWeatherRoute() throws Exception {
        signIn("skipper@example.com", "Sail-Away1");
        List<DownloadItem> items = rebuild(gribRequest(), routeRequest());
        final File grib = new File(BaseDownloadItem.getDownloadFilePath(false), "GFS_offshore.grb");
        // Waits for both results: the GRIB file on disk and the route stored under
        // "WeatherRoutingResult".
        runUntil(items, () -> grib.isFile() && DataManager.getDataAsJSONObject("WeatherRoutingResult") != null);

        assertArrayEquals(Files.readAllBytes(new File(DATA, "grib/custom/default").toPath()), Files.readAllBytes(grib.toPath()));
        JSONObject route = DataManager.getDataAsJSONObject("WeatherRoutingResult");
        assertNotNull(route);
        JSONObject first = route.getJSONArray("routes").getJSONObject(0);
        assertEquals("Auckland to Great Barrier", first.getString("label"));
        assertEquals(2, first.getJSONArray("samples").length());
        // The first sample's latitude is the first waypoint's -36.8, within 1e-6.
        assertEquals(-36.8, first.getJSONArray("samples").getJSONObject(0).getJSONObject("p").getDouble("lat"), 1e-6);
    }

    @Test
    public void wrongPasswordFailsAuthentication() throws Exception {
        signIn("skipper@example.com", "not-the-password");
        final DownloadItem item = rebuild(gribRequest()).get(0);
        runUntil(java.util.Collections.singletonList(item), () -> DownloadState.AUTHENTICATION_FAILED == item.getDownloadState());
        assertEquals(DownloadState.AUTHENTICATION_FAILED, item.getDownloadState());
        // The item keeps the server's invalid-password code, and its message is the one for HTTP
        // 401.
        assertEquals(DownloadTask.GRIB_ERROR_INVALID_PASSWORD, item.getResponseCode());
        assertEquals(DownloadError.messageFromCode(401), item.getErrorMessage());
    }

    @Test
    public void planTooLowAsksForUpgradeWithoutRetrying() throws Exception {
        signIn("crew@example.com", "Sail-Away1");
        final DownloadItem item = rebuild(routeRequest()).get(0);
        runUntil(java.util.Collections.singletonList(item), () -> item.getResponseCode() == DownloadTask.GRIB_ERROR_REQUIRES_PRODUCT_UPGRADE);
        // Waits 3 s and idles again so any retry would have started; a start count of 1 shows
        // there was none.
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloadError.messageFromCode(402), item.getErrorMessage());
        assertEquals(1, item.getStartCount());
    }

    @Test
    public void expiredAccountIsRefused() throws Exception {
        signIn("lapsed@example.com", "Sail-Away1");
        final DownloadItem item = rebuild(gribRequest()).get(0);
        runUntil(java.util.Collections.singletonList(item), () -> item.getResponseCode() == DownloadTask.GRIB_ERROR_REGISTRATION_EXPIRED);
        assertEquals(DownloadError.messageFromCode(403), item.getErrorMessage());
        // A refused account leaves no GRIB file in the download folder.
        assertTrue(!new File(BaseDownloadItem.getDownloadFilePath(false), "GFS_offshore.grb").exists());
    }
}
