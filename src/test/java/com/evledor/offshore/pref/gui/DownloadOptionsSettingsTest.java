package com.evledor.offshore.pref.gui;

import static com.evledor.offshore.pref.gui.ScreenHarness.app;
import static com.evledor.offshore.pref.gui.ScreenHarness.open;
import static com.evledor.offshore.pref.gui.ScreenHarness.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.offshore.R;
import com.evledor.offshore.account.AccountSelectionActivity;
import com.evledor.offshore.dwnld.DownloadListActivity;
import com.evledor.offshore.menu.DownloadMethodActivity;
import com.evledor.offshore.ported.ForecastStandIn;
import com.evledor.offshore.ported.PollTimer;
import com.evledor.offshore.pref.mgr.DataManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The Download options screen as the menu opens it, and where its Download button leads. */
@RunWith(RobolectricTestRunner.class)
public class DownloadOptionsSettingsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stopPolling() {
        PollTimer.stopTimer();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /** The options screen with the Download button pressed. */
    private static DownloadOptionsSettings pressDownload(boolean offshoreOff) throws Exception {
        DownloadOptionsSettings options = open(new Intent(app(), DownloadOptionsSettings.class));
        // no GRIB model is configured here, so offshore GRIB is switched off as a user would
        PWXCheckBoxPreference offshore = pref(options, "Download_OffshoreEnabled");
        if (offshore.isChecked() == offshoreOff) offshore.performClick();
        idle();
        pref(options, "dwnld_command_download").performClick();
        idle();
        return options;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T started(Class<T> type) {
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next).setup().get();
        idle();
        return activity;
    }

    @Test
    public void webDownloadRunsEachSelectedItemToDone() throws Exception {
        ForecastStandIn.pointAppAt(tmp.newFolder("downloads"));
        ForecastStandIn.signIn("skipper@example.com", "Sail-Away1");
        // a route needs a boat type: what the boat polar screen stores
        ForecastStandIn.set(app().getString(R.string.routing_boatpolartype__key), "predefined");

        pressDownload(true);
        DownloadMethodActivity method = started(DownloadMethodActivity.class);
        ListView methods = method.findViewById(android.R.id.list);
        methods.performItemClick(methods.getChildAt(0), 0, 0);   // Web
        idle();
        DownloadListActivity list = started(DownloadListActivity.class);
        ListView rows = list.findViewById(android.R.id.list);
        assertEquals(2, rows.getChildCount());   // GMDSS graphical forecast and weather routing

        list.findViewById(R.id.o_dwnldlist_dwnldallbutton).performClick();
        long end = System.currentTimeMillis() + 30000;
        while (!(isDone(rows, 0) && isDone(rows, 1)) && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(100);
        }
        assertEquals("Done", status(rows, 0));
        assertEquals("Done", status(rows, 1));
        JSONObject route = DataManager.getDataAsJSONObject("WeatherRoutingResult");
        assertEquals("Auckland to Great Barrier", route.getJSONArray("routes").getJSONObject(0).getString("label"));
        assertNotNull(DataManager.getDataAsJSONObject("GMDSS-Graphics"));
    }

    private static String status(ListView rows, int index) {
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
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void notSignedInLeadsToTheAccountScreen() throws Exception {
        ForecastStandIn.signIn("", "");
        pressDownload(true);
        started(AccountSelectionActivity.class);
    }
}
