package com.evledor.offshore.pref.gui;

import static com.evledor.offshore.pref.gui.ScreenHarness.app;
import static com.evledor.offshore.pref.gui.ScreenHarness.choose;
import static com.evledor.offshore.pref.gui.ScreenHarness.enter;
import static com.evledor.offshore.pref.gui.ScreenHarness.open;
import static com.evledor.offshore.pref.gui.ScreenHarness.openStarted;
import static com.evledor.offshore.pref.gui.ScreenHarness.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.preference.Preference;

import com.evledor.mobile.android.pref.mgr.BoatPolarList;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWXListPreference;
import com.evledor.mobile.android.util.JsonUtils;
import com.evledor.offshore.R;
import com.evledor.offshore.pref.mgr.DataManager;
import com.evledor.offshore.pref.mgr.OffshoreDataManager;
import com.evledor.mobile.android.webfrag.RequestSource;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsScreensTest {

    @Test
    public void routeOptionsLinkToComfortLimitsWhereTheLimitIsStored() throws Exception {
        Application app = app();
        RoutePlanForecastSettings route = open(new Intent(app, RoutePlanForecastSettings.class));
        PWXListPreference optimiseFor = pref(route, app.getString(R.string.dwnld_route_optimisefor__key));
        choose(optimiseFor, app.getString(R.string.routing_optimisefor_comfort__value));

        Preference comfortLink = pref(route, app.getString(R.string.dwnld_route_comfortsettings_edit__key));
        assertTrue(comfortLink.isEnabled());
        comfortLink.performClick();
        ComfortOptionsSettings comfort = openStarted();

        String upwind = app.getString(R.string.routing_comforttwsupwind__key);
        enter(pref(comfort, upwind), "20.0");
        assertEquals(20.0, SettingsManager.getSettingAsDouble(upwind), 0.0);
    }

    @Test
    public void predefinedBoatTypeListsThePolarsAndKeepsTheChoice() throws Exception {
        Application app = app();
        BoatPolarOptionsSettings polars = open(new Intent(app, BoatPolarOptionsSettings.class));
        String typeKey = app.getString(R.string.routing_boatpolartype__key);
        choose(pref(polars, typeKey), "predefined");
        assertEquals("predefined", SettingsManager.getSettingAsString(typeKey));

        PWXListPreference polarList = pref(polars, app.getString(R.string.routing_predefinedboatpolar__key));
        String[] names = JsonUtils.toStringArray(BoatPolarList.makeEntriesAndLabels().getJSONArray("entries"));
        CharSequence[] shown = polarList.getEntryValues();
        assertEquals(names.length, shown.length);
        choose(polarList, names[1]);
        assertEquals(names[1], SettingsManager.getSettingAsString("Routing_BoatPolarName"));
    }

    @Test
    public void clearDataRemovesOnlyTheCheckedKindsOnLeaving() throws Exception {
        Application app = app();
        OffshoreDataManager.getInstance2();
        DataManager.addData("WeatherRoutingResult", new JSONObject().put("lat", 1.5), 0L, RequestSource.NATIVE, null);
        DataManager.addData("ObservationsTileset", new JSONObject().put("n", 3), 0L, RequestSource.NATIVE, null);

        ClearDownloadDataSettings clear = open(new Intent(app, ClearDownloadDataSettings.class));
        String routes = app.getString(R.string.cleardata_clearroutes__key);
        PWXCheckBoxPreference routesBox = pref(clear, routes);
        routesBox.performClick();
        clear.finish();

        assertFalse(DataManager.isKnownKey("WeatherRoutingResult"));
        assertTrue(DataManager.isKnownKey("ObservationsTileset"));
        assertFalse(SettingsManager.getSettingAsBoolean(routes));
    }
}
