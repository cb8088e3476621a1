package com.evledor.offshore.pref.gui;

import static com.evledor.offshore.pref.gui.ScreenHarness.app;
import static com.evledor.offshore.pref.gui.ScreenHarness.open;
import static com.evledor.offshore.pref.gui.ScreenHarness.pref;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.offshore.R;
import com.evledor.offshore.account.AccountSelectionActivity;
import com.evledor.offshore.menu.DownloadMethodActivity;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.ported.ServerCredentials;
import com.evledor.util.SessionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The download button's account gate, and the developer options' logout that closes the session. */
@RunWith(RobolectricTestRunner.class)
public class DownloadGateTest {

    @Test
    public void afterLogoutTheDownloadGateSendsTheUserToAccountSelection() throws Exception {
        Application app = app();
        ServerCredentials.setUsername("skipper@example.com");
        ServerCredentials.setPassword("Sail-Away1");
        SettingsManager.addSettingNative("Download_OffshoreEnabled", false, "test"); // GMDSS and routing are chosen
        SessionHelper.setSession("s1"); // as the server's session cookie sets it
        DownloadOptionsSettings options = open(new Intent(app, DownloadOptionsSettings.class));
        // the app's start-up builds the download list
        for (int i = 0; i < 400 && !(BaseDownloader.isInitialized() && BaseDownloader.getInstance().hasDownloads()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertEquals(DownloadMethodActivity.class.getName(), startedByDownload(options));

        DevOptionsSettings dev = open(new Intent(app, DevOptionsSettings.class));
        pref(dev, app.getString(R.string.dev_command_logout__key)).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(AccountSelectionActivity.class.getName(), startedByDownload(options));
    }

    private static String startedByDownload(DownloadOptionsSettings options) {
        shadowOf(options).getNextStartedActivity();
        options.onDownloadButtonClicked();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(options).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }
}
