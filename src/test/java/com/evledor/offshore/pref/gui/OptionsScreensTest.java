/*
 * Covers several option screens. Each is opened directly through ScreenHarness.open, or through a
 * link row whose started activity openStarted picks up. Tests drive rows with choose, enter and
 * tick, then check what SettingsManager or DataManager holds. Some check range clamping, row
 * visibility and permission gating. Screens that store on leaving are closed with finish() before
 * their settings are read. tearDown ends the harness process after each test.
 */
package com.evledor.offshore.pref.gui;

import static com.evledor.offshore.pref.gui.ScreenHarness.app;
import static com.evledor.offshore.pref.gui.ScreenHarness.choose;
import static com.evledor.offshore.pref.gui.ScreenHarness.enter;
import static com.evledor.offshore.pref.gui.ScreenHarness.open;
import static com.evledor.offshore.pref.gui.ScreenHarness.openStarted;
import static com.evledor.offshore.pref.gui.ScreenHarness.pref;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.preference.Preference;

import com.evledor.mobile.android.pref.mgr.BoatPolarList;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.locn.LocationPermissions;
import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWXEditNumberPreference;
import com.evledor.mobile.android.pref.widget.PWXListPreference;
import com.evledor.mobile.android.util.JsonUtils;
import com.evledor.offshore.R;
import com.evledor.offshore.pref.mgr.DataManager;
import com.evledor.offshore.pref.mgr.OffshoreDataManager;
import com.evledor.mobile.android.webfrag.RequestSource;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OptionsScreensTest {

    @After
    public void tearDown() throws Exception {
        ScreenHarness.endProcess();
    }

    @Test
    public void routeOptionsLinkToComfortLimitsWhereATypedLimitIsKeptInRangeShownAndStored() throws Exception {
        Application app = app();
        RoutePlanForecastSettings route = open(new Intent(app, RoutePlanForecastSettings.class));
        PWXListPreference optimiseFor = pref(route, app.getString(R.string.dwnld_route_optimisefor__key));
        // Choosing comfort as the optimisation target is what the enabled comfort link asserted
        // next depends on.
        choose(optimiseFor, app.getString(R.string.routing_optimisefor_comfort__value));

        Preference comfortLink = pref(route, app.getString(R.string.dwnld_route_comfortsettings_edit__key));
        assertTrue(comfortLink.isEnabled());
        comfortLink.performClick();
        ComfortOptionsSettings comfort = openStarted();

        String waves = app.getString(R.string.routing_comfortwaveheightupwind__key);
        PWXEditNumberPreference limit = pref(comfort, waves);
        enter(limit, "12"); // above the 8 m maximum
        // The clamped value shows both as the row's summary and as the stored setting.
        assertEquals("8.0", String.valueOf(limit.getSummary()));
        assertEquals(8.0, SettingsManager.getSettingAsDouble(waves), 0.0);

        String wind = app.getString(R.string.routing_comforttwsupwind__key);
        enter(pref(comfort, wind), "12345678.9"); // within its one decimal place
        // A zero delta checks the stored number is the typed one exactly, with no rounding.
        assertEquals(12345678.9, SettingsManager.getSettingAsDouble(wind), 0.0);
    }

    @Test
    public void aComfortLimitStoredBelowItsRangeShowsTheBoundOnItsRowAndInItsDialog() throws Exception {
        Application app = app();
        String wind = app.getString(R.string.routing_comforttwsupwind__key);
        // Stored below the range before the screen opens; the row's summary and its dialog text
        // are both expected to show 25.0.
        SettingsManager.addSettingNative(wind, 20.0, "test");
        ComfortOptionsSettings comfort = open(new Intent(app, ComfortOptionsSettings.class));
        PWXEditNumberPreference limit = pref(comfort, wind);
        assertEquals("25.0", String.valueOf(limit.getSummary()));
        assertEquals("25.0", limit.getText()); // the text its dialog opens with
    }

    @Test
    public void boatPolarsLinkedFromRouteOptionsListThePredefinedPolarsAndKeepTheChoice() throws Exception {
        Application app = app();
        RoutePlanForecastSettings route = open(new Intent(app, RoutePlanForecastSettings.class));
        pref(route, app.getString(R.string.dwnld_route_boatpolar_edit__key)).performClick();
        BoatPolarOptionsSettings polars = openStarted();
        String typeKey = app.getString(R.string.routing_boatpolartype__key);
        // The polar type is set to predefined so the predefined polar list below applies.
        choose(pref(polars, typeKey), "predefined");
        assertEquals("predefined", SettingsManager.getSettingAsString(typeKey));

        PWXListPreference polarList = pref(polars, app.getString(R.string.routing_predefinedboatpolar__key));
        // The names come from the same BoatPolarList entries; equal lengths show the list offers
        // each of them.
        String[] names = JsonUtils.toStringArray(BoatPolarList.makeEntriesAndLabels().getJSONArray("entries"));
        CharSequence[] shown = polarList.getEntryValues();
        assertEquals(names.length, shown.length);
        // The second name is used, so the list must hold at least two polars.
        choose(polarList, names[1]);
        assertEquals(names[1], SettingsManager.getSettingAsString("Routing_BoatPolarName"));
    }

    @Test
    public void clearDataRemovesOnlyTheCheckedKindsOnLeaving() throws Exception {
        Application app = app();
        // Obtains the offshore data manager before any data is added through DataManager.
        OffshoreDataManager.getInstance2();
        // Two kinds of data are stored, so the test can show one removed and the other kept.
        DataManager.addData("WeatherRoutingResult", new JSONObject().put("lat", 1.5), 0L, RequestSource.NATIVE, null);
        DataManager.addData("ObservationsTileset", new JSONObject().put("n", 3), 0L, RequestSource.NATIVE, null);

        ClearDownloadDataSettings clear = open(new Intent(app, ClearDownloadDataSettings.class));
        String routes = app.getString(R.string.cleardata_clearroutes__key);
        PWXCheckBoxPreference routesBox = pref(clear, routes);
        routesBox.performClick();
        // Clearing happens as the screen closes; afterwards only the routes are gone, and the
        // routes box is stored unticked again.
        clear.finish();

        assertFalse(DataManager.isKnownKey("WeatherRoutingResult"));
        assertTrue(DataManager.isKnownKey("ObservationsTileset"));
        assertFalse(SettingsManager.getSettingAsBoolean(routes));
    }

    @Test
    public void motoringLinkedFromRouteOptionsShowsItsSpeedOnceEnabledAndStoresIt() throws Exception {
        Application app = app();
        RoutePlanForecastSettings route = open(new Intent(app, RoutePlanForecastSettings.class));
        pref(route, app.getString(R.string.dwnld_route_motoring_edit__key)).performClick();
        MotoringOptionsSettings motoring = openStarted();
        PWXEditNumberPreference speed = pref(motoring, app.getString(R.string.dwnld_route_motoring_boatspeed__key));
        // Hidden until motoring is enabled.
        assertFalse(speed.isVisible());

        String enabled = app.getString(R.string.dwnld_route_motoring_enabled__key);
        ((PWXCheckBoxPreference) pref(motoring, enabled)).performClick();
        // Ten milliseconds of looper time let the work the checkbox posted run, including showing
        // the speed row.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        assertTrue(SettingsManager.getSettingAsBoolean(enabled));
        assertTrue(speed.isVisible());
        enter(speed, "6.5");
        assertEquals(6.5, SettingsManager.getSettingAsDouble(speed.getKey()), 0.0);
    }

    @Test
    public void departureModelsOfferedInPlanningModeWarnUnlessExactlyFourAreChosen() throws Exception {
        Application app = app();
        // Planning mode is stored before opening so the route screen offers the departure models
        // link.
        SettingsManager.addSettingNative(app.getString(R.string.dwnld_route_mode__key), "planning", "test");
        RoutePlanForecastSettings route = open(new Intent(app, RoutePlanForecastSettings.class));
        pref(route, app.getString(R.string.dp_forecastmodels_edit__key)).performClick();
        DPForecastModelsOptionsSettings models = openStarted();
        String note = app.getString(R.string.dp_fcstmodel_modelcountnote__key);

        int[] keys = { R.string.dp_fcstmodel_pwg__key, R.string.dp_fcstmodel_ecmwf__key, R.string.dp_fcstmodel_gfs__key,
                       R.string.dp_fcstmodel_ukmo__key, R.string.dp_fcstmodel_spire__key, R.string.dp_fcstmodel_pwe__key };
        // Leaves the first four boxes ticked and the rest unticked, clicking only boxes in the
        // wrong state; a ticked fifth box (i = 4) is clicked off.
        for (int i = 0; i < keys.length; i++) { // the first four chosen
            PWXCheckBoxPreference box = pref(models, app.getString(keys[i]));
            if (box.isChecked() != (i < 4)) tick(models, box.getKey());
        }
        assertTrue(SettingsManager.getSettingAsBoolean(app.getString(keys[3])));
        // With exactly four chosen there is no note row; ticking the fifth makes five, and the
        // note appears.
        assertNull(pref(models, note));
        tick(models, app.getString(keys[4]));
        assertNotNull(pref(models, note));
    }

    @Test
    public void deviceGpsAsksForTheLocationPermissionBeforeItCanBeEnabled() throws Exception {
        Application app = app();
        // The device reports GPS hardware so the screen offers device GPS.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.location.gps", true);
        DeviceGPSOptionsSettings gps = open(new Intent(app, DeviceGPSOptionsSettings.class));
        String key = app.getString(R.string.devicegps_devicegpsenabled__key);
        PWXCheckBoxPreference box = pref(gps, key);

        // Without permission, the first click leaves the box unticked and requests the location
        // permissions, with the fine one second in the request.
        box.performClick();
        assertFalse(box.isChecked());
        assertEquals(LocationPermissions.finePermission, shadowOf(gps).getLastRequestedPermission().requestedPermissions[1]);
        shadowOf(app).grantPermissions(LocationPermissions.coarsePermission, LocationPermissions.finePermission);
        // With both permissions granted, the same click now enables GPS.
        box.performClick();
        assertTrue(SettingsManager.getSettingAsBoolean(key));
        String interval = app.getString(R.string.devicegps_gpsfrequency__key);
        choose(pref(gps, interval), "1800");
        assertEquals(1800L, SettingsManager.getSettingAsLongWithConversion(interval));
    }

    @Test
    public void offshoreGribChoicesAreShownAgainOnReopening() throws Exception {
        Application app = app();
        String step = app.getString(R.string.dwnld_offshore_timestep__key);
        String cape = app.getString(R.string.dwnld_offshore_cape__key);
        OffshoreGribSettings grib = open(new Intent(app, OffshoreGribSettings.class));
        pref(grib, app.getString(R.string.dwnld_grib_offshore_models_edit__key)).performClick();
        assertTrue(openStarted() instanceof GribForecastModelOptionsSettings);
        // The step and cape choices are made on the GRIB screen while the models screen has been
        // started from it.
        choose(pref(grib, step), "6");
        boolean was = ((PWXCheckBoxPreference) pref(grib, cape)).isChecked();
        tick(grib, cape);
        grib.finish();

        grib = open(new Intent(app, OffshoreGribSettings.class));
        assertEquals("6", ((PWXListPreference) pref(grib, step)).getValue());
        // Reopening shows the stored step and the toggled cape box.
        assertEquals(!was, ((PWXCheckBoxPreference) pref(grib, cape)).isChecked());
    }

    @Test
    public void oceanDataGribModelAndMapLayerChoicesAreStoredOnLeaving() throws Exception {
        Application app = app();
        // Each row pairs a screen class with the resource id of one checkbox key on it; the loop
        // toggles the box, finishes the screen and checks that the inverse was stored.
        Object[][] screens = { { OceanDataOptionsSettings.class, R.string.dwnld_sea_surface_temp__key },
                               { GribForecastModelOptionsSettings.class, R.string.grib_fcstmodel_spire__key },
                               { MapOptionsSettings.class, R.string.vector_roads__key } };
        for (Object[] s : screens) {
            SettingsBase screen = open(new Intent(app, (Class<?>) s[0]));
            String key = app.getString((Integer) s[1]);
            boolean was = ((PWXCheckBoxPreference) pref(screen, key)).isChecked();
            tick(screen, key);
            screen.finish();
            assertEquals(key, !was, SettingsManager.getSettingAsBoolean(key));
        }
    }

    @Test
    public void clearingAllDataRemovesTheStoredKeys() throws Exception {
        // Called only for the application it sets up; the result is unused.
        app();
        OffshoreDataManager.getInstance2();
        DataManager.addData("WeatherRoutingResult", new JSONObject().put("lat", 1.5), 0L, RequestSource.NATIVE, null);

        DataManager.clearAllData();

        assertFalse(DataManager.isKnownKey("WeatherRoutingResult"));
    }

    @Test
    public void optimizerOptionsWithADownloadPortOffTheListStillOfferTheDownloadHostsAndKeepThePort() throws Exception {
        Application app = app();
        // A port not among the screen's choices, stored before opening.
        SettingsManager.addSettingNative("XGate_DownloadPort", "8080", "test");
        OptimizerOptionsSettings screen = open(new Intent(app, OptimizerOptionsSettings.class));
        assertNotNull(pref(screen, app.getString(R.string.xgate_dwnldhost1__key)));
        screen.finish();
        // Finishing the screen leaves the unlisted port as it was.
        assertEquals("8080", SettingsManager.getSettingAsStringWithConversion("XGate_DownloadPort"));
    }

    /**
     * Clicks the checkbox, then runs the main looper so the listener's posted work is done before
     * anything is checked.
     */
    private static void tick(SettingsBase screen, String key) {
        ((PWXCheckBoxPreference) pref(screen, key)).performClick();
        ShadowLooper.idleMainLooper();
    }
}
