package com.evledor.offshore.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.offshore.RunApp;
import com.evledor.offshore.ported.ForecastStandIn;

import offshore.stub.ForecastServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The Iridium GO SIM usage check against the forecast stand-in, reached over plain HTTP as the GO's download host. */
@RunWith(RobolectricTestRunner.class)
public class IridiumUsageCheckerTest {

    @Test
    public void usageCheckStoresTheSimPlanAndItsMinutes() throws Exception {
        ForecastServer server = new ForecastServer(ForecastStandIn.DATA, 0, false);
        try {
            RunApp.pointDevicesAt("127.0.0.1", server.getPort());
            ForecastStandIn.set("Download_DownloaderTab", "iridium");
            ForecastStandIn.set("IridiumGO_ICCID", "8988169000001");
            new IridiumUsageChecker().checkUsage();
            for (int i = 0; i < 400 && !SettingsManager.getSettingAsBooleanWithConversion("IridiumGO_HasPlan"); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(25);
            }
            assertTrue(SettingsManager.getSettingAsBoolean("IridiumGO_HasPlan"));
            assertEquals("GO 150", SettingsManager.getSettingAsString("IridiumGO_Plan"));
            assertEquals(119.5, SettingsManager.getSettingAsDouble("IridiumGO_RemainingMinutes"), 1e-9);
        } finally {
            server.stop();
        }
    }
}
