package com.evledor.offshore.pref.gui;

import static com.evledor.offshore.pref.gui.ScreenHarness.app;
import static com.evledor.offshore.pref.gui.ScreenHarness.open;
import static com.evledor.offshore.pref.gui.ScreenHarness.openStarted;
import static com.evledor.offshore.pref.gui.ScreenHarness.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.xweb.JsBridgeFragment;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.R;
import com.evledor.offshore.account.AccountSelectionActivity;
import com.evledor.offshore.dwnld.DownloadListActivity;
import com.evledor.offshore.menu.DownloadMethodActivity;
import com.evledor.offshore.menu.NavDrawerActivity;
import com.evledor.offshore.ported.ForecastStandIn;
import com.evledor.offshore.ported.PollTimer;
import com.evledor.offshore.pref.mgr.DataManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** The Download options screen as the menu opens it, and where its Download button leads. */
@RunWith(RobolectricTestRunner.class)
public class DownloadOptionsSettingsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs after every test, passed or failed, so a poll timer one test started does not keep
     * running into the next.
     */
    @After
    public void stopPolling() throws Exception {
        PollTimer.stopTimer();
        ScreenHarness.endProcess();
    }

    /**
     * Advances the main looper's clock by 300 ms and runs whatever falls due, so posted and
     * delayed work gets its turn; the polling loops call this between sleeps.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /** The options screen with the Download button pressed. */
    private static DownloadOptionsSettings pressDownload(boolean offshoreOff) throws Exception {
        DownloadOptionsSettings options = open(new Intent(app(), DownloadOptionsSettings.class));
        // offshore GRIB switched on or off as a user would
        PWXCheckBoxPreference offshore = pref(options, "Download_OffshoreEnabled");
        // Clicks only when the box's state equals offshoreOff. With offshoreOff false, an
        // unchecked box (false == false) is clicked on. With offshoreOff true, a checked box stays
        // as it is only if it is already off, otherwise it is clicked off.
        if (offshore.isChecked() == offshoreOff) offshore.performClick();
        idle();
        // Pressed only after the looper has run, so the command sees the stored offshore switch.
        pref(options, "dwnld_command_download").performClick();
        idle();
        return options;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T started(Class<T> type) {
        // Robolectric removes the intent it returns, so each call consumes one start, and a second
        // call returns the next start or null.
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The activity is built from the recorded intent itself, so any extras the app put on it
        // reach the new screen.
        T activity = Robolectric.buildActivity(type, next).setup().get();
        idle();
        return activity;
    }

    /**
     * What map.html's script does as it first loads, when the app holds no GRIB configuration: it
     * hands the app its own (GribConfiguration.json beside it) through the bridge's setData.
     */
    public static void handGribConfiguration(WebView page) throws Exception {
        String config;
        try (InputStream in = page.getContext().getAssets().open("static/GribConfiguration.json")) {
            // The whole asset is read as UTF-8 before parsing; a malformed file makes the
            // JSONObject constructor throw and fails the test.
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        setData(page, "GribConfiguration", new JSONObject(config));
    }

    /** The page's script hands the app one data key's value through the bridge's setData. */
    public static void setData(WebView page, String key, Object value) throws Exception {
        // The bridge's setData expects a JSON array of two JSON strings: the values object and an
        // object stamping the same key with the current Unix time in seconds. For key "K" and
        // value 5 the argument is ["{\"K\":5}","{\"K\":<seconds>}"].
        String values = new JSONObject().put(key, value).toString();
        String stamps = new JSONObject().put(key, System.currentTimeMillis() / 1000).toString();
        // "android" is the name the page's interface was registered under; the shadow hands back
        // that registered object.
        Object bridge = shadowOf(page).getJavascriptInterface("android");
        // Looked up by reflection because the bridge's class is not referenced here; setAccessible
        // lets the call through when that class is not public.
        Method call = bridge.getClass().getMethod("nativeMethod", String.class, String.class);
        call.setAccessible(true);
        call.invoke(bridge, "setData", new JSONArray().put(values).put(stamps).toString());
        // Runs work the bridge posted to the main thread, so the data is stored before the caller
        // goes on.
        ShadowLooper.idleMainLooper();
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port")
    public void webDownloadRunsEachSelectedItemToDoneWithTheOffshoreGribOfTheChosenModel() throws Exception {
        // the app's first run imports its sample GRIB (to App_EmailPath), open and dated by its name
        ScreenHarness.endProcess();
        ForecastStandIn.pointAppAt(tmp.newFolder("downloads"));
        ForecastStandIn.set("App_EmailPath", new File(app().getFilesDir(), "Email").getAbsolutePath());
        // Both flags false make notifyForegrounded treat this as a first run and import the
        // sample.
        ForecastStandIn.set("Internal_SampleGribsImported", false);
        ForecastStandIn.set("Internal_SampleGribsRemoved", false);
        ((OffshoreApp) app()).notifyForegrounded();
        // Kept so the final assertion can show the sample was open before the download and closed
        // after it.
        String sample = DataManager.getDataAsJSONArray("OpenGribs").toString();
        // The first GUID recorded for the imported sample, used as the key into GRIBIndex.
        String sampleGuid = new JSONArray(SettingsManager.getSettingAsString("Internal_SampleGribsGuids")).getString(0);
        assertEquals(1508220000L, DataManager.getDataAsJSONObject("GRIBIndex").getJSONObject(sampleGuid).getLong("updated"));
        // Signed in so Download does not divert to the account screen, as the last test shows it
        // does otherwise.
        ForecastStandIn.signIn("skipper@example.com", "Sail-Away1");
        // a route needs a boat type: what the boat polar screen stores
        ForecastStandIn.set(app().getString(R.string.routing_boatpolartype__key), "predefined");
        ForecastStandIn.set("Download_OffshoreEnabled", true);   // its default, which another test may have changed
        // The menu is built so its content fragment's web page exists to receive the
        // configuration.
        NavDrawerActivity menu = Robolectric.buildActivity(NavDrawerActivity.class).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The bridge lives on this fragment's WebView, found by the tag the menu adds it under.
        handGribConfiguration(((JsBridgeFragment) menu.getSupportFragmentManager().findFragmentByTag("ContentFragTAG")).getWebView());

        // Offshore weather: GFS ticked on the model screen (ECMWF is on by default), the wind field alone
        DownloadOptionsSettings options = open(new Intent(app(), DownloadOptionsSettings.class));
        pref(options, app().getString(R.string.dwnld_offshore_childpane__key)).performClick();
        OffshoreGribSettings grib = openStarted();
        pref(grib, app().getString(R.string.dwnld_offshore_press__key)).performClick();
        pref(grib, app().getString(R.string.dwnld_grib_offshore_models_edit__key)).performClick();
        GribForecastModelOptionsSettings models = openStarted();
        PWXCheckBoxPreference gfs = pref(models, app().getString(R.string.grib_fcstmodel_gfs__key));
        // Clicked only when unticked, because a click on a ticked box would turn GFS off.
        if (!gfs.isChecked()) gfs.performClick();
        // One 10-second deadline covers both waits below, so together they take at most about ten
        // seconds.
        long end = System.currentTimeMillis() + 10000;
        // The size estimate is worked out off the main thread; the loop waits until it is positive
        // or the deadline passes, and the assertion after it reports a timeout.
        while (SettingsManager.getSettingAsLongWithConversion("Download_GRIBLowResolutionSize") <= 0 && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(100);
        }
        long fiveDays = SettingsManager.getSettingAsLongWithConversion("Download_GRIBLowResolutionSize");
        assertTrue("size estimate", fiveDays > 0);
        // a longer forecast picked from the length list: the estimate grows
        ScreenHarness.choose(pref(grib, app().getString(R.string.dwnld_offshore_length__key)), "10");
        // Waits for the estimate to grow strictly past the five-day value, not merely to be
        // recomputed.
        while (SettingsManager.getSettingAsLongWithConversion("Download_GRIBLowResolutionSize") <= fiveDays && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(100);
        }
        assertTrue("10 days over 5", SettingsManager.getSettingAsLongWithConversion("Download_GRIBLowResolutionSize") > fiveDays);

        // false keeps the offshore GRIB switched on, so the chosen models go into the download.
        pressDownload(false);
        DownloadMethodActivity method = started(DownloadMethodActivity.class);
        ListView methods = method.findViewById(android.R.id.list);
        // Row 0 is the Web method; clicking it starts the download list.
        methods.performItemClick(methods.getChildAt(0), 0, 0);   // Web
        idle();
        DownloadListActivity list = started(DownloadListActivity.class);
        ListView rows = list.findViewById(android.R.id.list);
        assertEquals(4, rows.getChildCount());   // GMDSS graphical forecast, weather routing, the GFS and ECMWF GRIBs

        list.findViewById(R.id.o_dwnldlist_dwnldallbutton).performClick();
        // A fresh 30-second deadline for the downloads themselves.
        end = System.currentTimeMillis() + 30000;
        // the downloader opens the GRIBs once all are done, closing the sample
        while (!(isDone(rows, 0) && isDone(rows, 1) && isDone(rows, 2) && isDone(rows, 3)
                && String.valueOf(DataManager.getDataAsJSONArray("OpenGribs")).matches(".*(GFS_W_.*ECMWF_W_|ECMWF_W_.*GFS_W_).*")
                && !String.valueOf(DataManager.getDataAsJSONArray("OpenGribs")).contains("Sample_Imported_")) && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(100);
        }
        // Checked again after the loop, so a timeout fails here with the row's actual status.
        for (int i = 0; i < 4; i++) assertEquals("Done", status(rows, i));
        JSONObject route = DataManager.getDataAsJSONObject("WeatherRoutingResult");
        assertEquals("Auckland to Great Barrier", route.getJSONArray("routes").getJSONObject(0).getString("label"));
        assertNotNull(DataManager.getDataAsJSONObject("GMDSS-Graphics"));
        String open = DataManager.getDataAsJSONArray("OpenGribs").toString();
        String index = DataManager.getDataAsJSONObject("GRIBIndex").toString();
        assertTrue(open, open.contains("GFS_W_") && index.contains("GFS_W_") && open.contains("ECMWF_W_") && index.contains("ECMWF_W_"));
        // The sample must have been open in the first snapshot and be gone from both the open list
        // and the index now.
        assertTrue(sample + " gone", sample.contains("Sample_Imported_") && !open.contains("Sample_Imported_") && !index.contains("Sample_Imported_"));
    }

    private static String status(ListView rows, int index) {
        // getChildAt counts only the child views currently laid out, not adapter positions.
        return ((TextView) rows.getChildAt(index).findViewById(R.id.dwnldweb_dwnldstatus)).getText().toString();
    }

    private static boolean isDone(ListView rows, int index) {
        return "Done".equals(status(rows, index));
    }

    @Test
    public void offshoreWithoutAModelShowsTheNoSelectionDialogInsteadOfDownloading() throws Exception {
        ForecastStandIn.signIn("skipper@example.com", "Sail-Away1");
        DownloadOptionsSettings options = pressDownload(false);
        DialogFragment dialog = (DialogFragment) options.getSupportFragmentManager().findFragmentByTag("no-downloads-selected");
        assertNotNull(dialog);
        assertEquals(options.getString(R.string.dwnld_offshore_noselection_dialog__title),
                ((TextView) dialog.getDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // No started activity proves Download stopped at the dialog.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void notSignedInLeadsToTheAccountScreen() throws Exception {
        // Empty credentials leave the app signed out; pressDownload(true) then turns offshore off
        // before pressing Download.
        ForecastStandIn.signIn("", "");
        pressDownload(true);
        started(AccountSelectionActivity.class);
    }
}
