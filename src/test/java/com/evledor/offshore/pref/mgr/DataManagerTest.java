/*
 * Checks that a key added through DataManager's static addData is still known after the same
 * manager is shut down and started again, and that adding null for it removes it in a way that
 * also lasts across a restart.
 */
package com.evledor.offshore.pref.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evledor.mobile.android.webfrag.RequestSource;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    @Test
    public void keySetThroughDataManagerSurvivesRecreatingTheManager() throws Exception {
        OffshoreDataManager.getInstance2();
        DataManager manager = DataManager.getInstance();
        DataManager.addData("WeatherRoutingResult", new JSONObject().put("lat", 12.5), 0L, RequestSource.NATIVE, null);

        // Shutting down and starting the same instance means the reads below must come from what
        // startup restores, not from the value just passed to addData.
        manager.shutdown();
        manager.startup();

        assertTrue(DataManager.isKnownKey("WeatherRoutingResult"));
        // A delta of 0.0 asks for an exact match, which holds because 12.5 is exactly
        // representable as a double.
        assertEquals(12.5, DataManager.getDataAsJSONObject("WeatherRoutingResult").getDouble("lat"), 0.0);

        // a null value deletes the key, on disk too
        DataManager.addData("WeatherRoutingResult", null, 0L, RequestSource.NATIVE, null);
        manager.shutdown();
        manager.startup();
        assertFalse(DataManager.isKnownKey("WeatherRoutingResult"));
    }
}
