/*
 * Runs the device location service against Robolectric's shadow location manager, with the GPS
 * provider enabled, and counts the update requests it leaves on that provider. Each test registers
 * itself on the event bus to collect posted location updates. The first test follows one fix from
 * the request into the stored GPS settings and a bus event, then sees requests stop once the app
 * is backgrounded. The second test checks that nothing is requested when the setting is off or
 * when permission is denied.
 */
package com.evledor.mobile.android.locn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.DeviceGPSLocnUpdate;
import com.evledor.offshore.ported.AppDelegate;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Device GPS: fixes from the host's location provider reach the settings and the event bus. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLocationTest {
    /**
     * Collects every DeviceGPSLocnUpdate that the bus delivers to onMessageEvent during a test.
     */
    private final List<DeviceGPSLocnUpdate> posted = new ArrayList<>();
    private Application app;
    private ShadowLocationManager locations;

    @Subscribe
    public void onMessageEvent(DeviceGPSLocnUpdate event) {
        posted.add(event);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The shadow lets the test feed fixes and count listeners without a real provider.
        locations = shadowOf(manager);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BusHelper.register(this);
    }

    @After
    public void tearDown() {
        BusHelper.unregister(this);
        // The service is a shared instance from getInstance, so it is shut down to keep one test's
        // requests out of the next.
        DeviceLocation.getInstance().shutdown();
    }

    /**
     * Runs pending main-looper tasks first, so requests added or removed by posted work are
     * counted, then returns how many listeners wait on GPS.
     */
    private int requestsOnGps() {
        ShadowLooper.idleMainLooper();
        return locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
    }

    @Test
    public void aFixFromTheHostReachesTheSettingsAndTheBusAndTheBackgroundStopStopsRequests() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SettingsManager.addSettingNative(DeviceLocation.DEVICELOCN_ENABLED_KEY, true, "test");
        DeviceLocation.getInstance().enable();
        // With both location permissions granted and the setting on, enable leaves exactly one GPS
        // listener.
        assertEquals(1, requestsOnGps());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.86);
        fix.setLongitude(151.21);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        // The shadow hands the fix to the registered listener; idling the looper lets any work it
        // posts finish before the checks.
        locations.simulateLocation(fix);
        ShadowLooper.idleMainLooper();

        assertEquals(-33.86, SettingsManager.getSettingAsDoubleOrDefault("GPS_Lat", 0), 1e-9);
        assertEquals(151.21, SettingsManager.getSettingAsDoubleOrDefault("GPS_Lon", 0), 1e-9);
        assertTrue(SettingsManager.getSettingAsLongOrDefault("GPS_Timestamp", 0) > 0);
        assertEquals(1, posted.size());
        // After one fix no listener is left, so each later fix needs a new request.
        assertEquals("one fix per request", 0, requestsOnGps());

        ((AppDelegate) app).notifyBackgrounded();
        // With the app reported as backgrounded, the next timer tick registers no listener.
        DeviceLocation.getInstance().timerEvent();
        assertEquals(0, requestsOnGps());
    }

    @Test
    public void noFixIsAskedForWithTheSettingOffOrWithoutPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SettingsManager.addSettingNative(DeviceLocation.DEVICELOCN_ENABLED_KEY, false, "test");
        DeviceLocation.getInstance().enable();
        assertEquals(0, requestsOnGps());

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SettingsManager.addSettingNative(DeviceLocation.DEVICELOCN_ENABLED_KEY, true, "test");
        // Here the setting is on but both permissions are denied, and the timer tick still
        // registers nothing.
        DeviceLocation.getInstance().timerEvent();
        assertEquals(0, requestsOnGps());
    }
}
