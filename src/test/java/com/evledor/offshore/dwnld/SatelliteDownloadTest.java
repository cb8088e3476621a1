package com.evledor.offshore.dwnld;

import static com.evledor.offshore.AppStartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import androidx.startup.InitializationProvider;

import app.menu.DownloadMethod;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.xweb.JsBridgeFragment;
import com.evledor.offshore.R;
import com.evledor.offshore.RunApp;
import com.evledor.offshore.menu.DownloadMethodActivity;
import com.evledor.offshore.menu.NavDrawerActivity;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.ported.ForecastStandIn;
import com.evledor.offshore.ported.PollTimer;
import com.evledor.offshore.pref.gui.DownloadOptionsSettingsTest;
import com.evledor.offshore.pref.mgr.DataManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


/**
 * Each satellite method picked in DownloadMethodActivity downloads through its list fragment in
 * DownloadListActivity, over its device's stand-in (stubs/pw-native) from the forecast server
 * stand-in, which listens on this machine; every download host setting points there.
 */
@RunWith(RobolectricTestRunner.class)
public class SatelliteDownloadTest {
    private ActivityController<DownloadListActivity> screen;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void pointAtThisMachine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ForecastStandIn.pointAppAt(tmp.newFolder("downloads"));
        ForecastStandIn.signIn("skipper@example.com", "Sail-Away1");
        RunApp.pointDevicesAt("127.0.0.1", ForecastStandIn.plain.getPort());
        // the passwords the Optimizer and SatFi options screens keep for their devices
        ForecastStandIn.set("Optimizer_Password", "secret");
        ForecastStandIn.set("SatFi_Password", "secret");

        // the app comes to the foreground: its device setup runs
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(waitFor(() -> app.getSharedPreferences("DevicePrefsFile", Context.MODE_PRIVATE).getBoolean("devices_initialized", false)));
    }

    @After
    public void leave() {
        if (screen != null) screen.pause().stop().destroy();
        PollTimer.stopTimer();
    }

    /** Picks the method in DownloadMethodActivity and opens the download list it starts. */
    private DownloadWebFragment pick(int label) throws Exception {
        DownloadMethodActivity methods = Robolectric.buildActivity(DownloadMethodActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = methods.findViewById(android.R.id.list);
        String text = methods.getString(label);
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(((DownloadMethod) list.getItemAtPosition(i)).getLabel())) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        screen = Robolectric.buildActivity(DownloadListActivity.class, next).setup();
        ShadowLooper.idleMainLooper();
        return (DownloadWebFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.dwnldlist_fragment);
    }

    /** Picks the method, presses Download and waits for the list's GMDSS row to be done and saved. */
    private DownloadWebFragment download(int label) throws Exception {
        DownloadWebFragment list = pick(label);
        list.getActivity().findViewById(R.id.o_dwnldlist_dwnldallbutton).performClick();
        DownloadWebRow gmdss = list.getRows().get(0);
        assertEquals("GMDSS Graphical Forecast", gmdss.getTitle());
        waitFor(() -> WebRowState.DONE == gmdss.getState());
        assertEquals(WebRowState.DONE, gmdss.getState());
        JSONObject saved = DataManager.getDataAsJSONObject("GMDSS-Graphics");
        assertEquals("XIV", saved.getJSONArray("areas").getJSONObject(0).getString("name"));
        // the list takes its next download, then the user leaves it
        waitFor(() -> !list.hasPendingDownloads() && !BaseDownloader.getInstance().hasActiveOrPendingDownloads());
        Thread.sleep(500);
        return list;
    }

    @Test
    public void satelliteDownloads() throws Exception {
        // the satellite method adds no port to its host: the host setting holds it
        for (int i = 1; i <= 4; i++) ForecastStandIn.set("IridiumGO_DownloadHost" + i, "127.0.0.1:" + ForecastStandIn.plain.getPort());
        DownloadWebFragment list = download(R.string.dwnld_list_satellite__label);
        assertEquals(DownloadSatelliteFragment.class, list.getClass());
    }

    @Test
    public void iridiumGoDownloadsAndChecksItsSimUsage() throws Exception {
        DownloadWebFragment list = download(R.string.dwnld_list_iridiumgo__label);
        assertEquals(DownloadIridiumGoFragment.class, list.getClass());
        // the connection asked the stand-in for the plan and minutes of the SIM the GO reported
        assertTrue(waitFor(() -> SettingsManager.getSettingAsBooleanWithConversion("IridiumGO_HasPlan")));
        assertEquals("GO 150", SettingsManager.getSettingAsString("IridiumGO_Plan"));
        assertEquals(119.5, SettingsManager.getSettingAsDouble("IridiumGO_RemainingMinutes"), 1e-9);
    }

    @Test
    public void iridiumExecDownloads() throws Exception {
        DownloadWebFragment list = download(R.string.dwnld_list_iridiumexec__label);
        assertEquals(DownloadIridiumExecFragment.class, list.getClass());
    }

    @Test
    public void optimizerDownloadsEachRowInTurn() throws Exception {
        ForecastStandIn.set("Routing_BoatPolarType", "predefined"); // a route needs a boat type
        // the map page hands the app its GRIB models: an offshore GRIB row per model follows the route
        NavDrawerActivity menu = Robolectric.buildActivity(NavDrawerActivity.class).setup().get();
        DownloadOptionsSettingsTest.handGribConfiguration(((JsBridgeFragment) menu.getSupportFragmentManager().findFragmentByTag("ContentFragTAG")).getWebView());
        DownloadWebFragment list = download(R.string.dwnld_list_optimizer__label);
        assertEquals(DownloadOptimizerFragment.class, list.getClass());
        assertEquals("ECMWF Global 100km Wind, Pressure", list.getRows().get(3).getTitle());
        // queued while the device dialled, the route starts once the first transfer is over, each GRIB once the route is in
        assertTrue(waitFor(() -> list.getRows().stream().allMatch(row -> WebRowState.DONE == row.getState())));
    }

    @Test
    public void satFiDownloads() throws Exception {
        DownloadWebFragment list = download(R.string.dwnld_list_satfi__label);
        assertEquals(DownloadSatfiFragment.class, list.getClass());
    }
}
