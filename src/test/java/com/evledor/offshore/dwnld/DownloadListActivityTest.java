/*
 * Opens the web download list directly by intent against ForecastStandIn while signed in as an
 * account the server refuses, and checks that the server's reason reaches the user. With only the
 * GMDSS graphical forecast enabled, the list has one row. Pressing the download-all button starts
 * that download, and the test polls the fragment manager until a ShowDownloadErrorDialog appears,
 * then compares its text with DownloadError's message for code 403.
 */
package com.evledor.offshore.dwnld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.startup.InitializationProvider;

import com.evledor.offshore.R;
import com.evledor.offshore.ported.ForecastStandIn;
import com.evledor.offshore.ported.PollTimer;
import com.evledor.util.ShowDownloadErrorDialog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The web download list as DownloadMethodActivity opens it, against the forecast stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadListActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stopPolling() {
        // Stops the poll timer after each test so it does not keep running into later tests in the
        // same process.
        PollTimer.stopTimer();
    }

    @Test
    public void aRefusedDownloadShowsTheServersReasonInTheErrorDialog() throws Exception {
        Robolectric.setupContentProvider(InitializationProvider.class, RuntimeEnvironment.getApplication().getPackageName() + ".androidx-startup");
        ForecastStandIn.pointAppAt(tmp.newFolder("downloads"));
        ForecastStandIn.signIn("lapsed@example.com", "Sail-Away1");
        ForecastStandIn.set("Download_DownloaderTab", "web");
        ForecastStandIn.set("Download_WeatherRoutingEnabled", false);
        ForecastStandIn.set("Download_GMDSSGraphicalEnabled", true);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadListActivity.class);
        DownloadListActivity list = Robolectric.buildActivity(DownloadListActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        ListView rows = list.findViewById(android.R.id.list);
        // getChildCount counts the row views that were laid out, which is one here because only
        // one forecast is enabled.
        assertEquals(1, rows.getChildCount());   // GMDSS graphical forecast

        list.findViewById(R.id.o_dwnldlist_dwnldallbutton).performClick();
        ShowDownloadErrorDialog shown = null;
        long end = System.currentTimeMillis() + 20000;
        // For up to 20 seconds, each pass runs 300 ms of main-looper work, sleeps 100 ms for
        // background threads, then scans every fragment; if several error dialogs exist, the last
        // one found is kept.
        while (shown == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            for (Fragment f : list.getSupportFragmentManager().getFragments()) {
                if (f instanceof ShowDownloadErrorDialog) shown = (ShowDownloadErrorDialog) f;
            }
        }
        assertNotNull("error dialog shown", shown);
        TextView message = shown.getDialog().findViewById(R.id.dialog_showerror_message);
        assertEquals(DownloadError.messageFromCode(403), message.getText().toString());
    }
}
