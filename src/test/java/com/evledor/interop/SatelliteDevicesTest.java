package com.evledor.interop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.files.IridiumGOHelper;

import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SatelliteDevicesTest {

    @Test
    public void iridiumGoVerifyReportsABadSettingAndPassesAGoodOne() throws Exception {
        OffshoreSettingsManager.getInstance();
        IridiumGOHelper.setupGO2();
        OffshoreSettingsManager.saveSetting("IridiumGO_IPAddress", "300.1.2.3");
        OffshoreSettingsManager.saveSetting("IridiumGO_Username", "guest");
        OffshoreSettingsManager.saveSetting("IridiumGO_Password", "secret");

        IridiumGOHelper.verifySettings();
        assertFalse(IridiumGOHelper.hasVerifiedSettings());
        assertTrue(IridiumGOHelper.readVerifySettingsMessage(), IridiumGOHelper.readVerifySettingsMessage().contains("IridiumGO_IPAddress"));
        assertEquals(1.0, IridiumGOHelper.readProgressAmount(), 0.0);

        OffshoreSettingsManager.saveSetting("IridiumGO_IPAddress", "127.0.0.1");
        IridiumGOHelper.verifySettings();
        assertTrue(IridiumGOHelper.hasVerifiedSettings());

        IridiumGOHelper.shutdownGO();
    }
}
