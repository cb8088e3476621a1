/*
 * Tests the Preferences and Developer options screens. They cover the coordinate format being
 * stored, a hidden cog shown after five refreshes within ten seconds, the test-server switch
 * surviving a reopen, the GPS pane link, navigate-up after a recreate, and handler work dropped
 * when the pane is destroyed. refresh simulates refreshes through onConfigurationChanged. cog
 * builds a fresh options menu on each call, so it reads the cog's visibility at that moment.
 */
package com.evledor.offshore.pref.gui;

import static com.evledor.offshore.pref.gui.ScreenHarness.app;
import static com.evledor.offshore.pref.gui.ScreenHarness.choose;
import static com.evledor.offshore.pref.gui.ScreenHarness.open;
import static com.evledor.offshore.pref.gui.ScreenHarness.openStarted;
import static com.evledor.offshore.pref.gui.ScreenHarness.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.view.menu.MenuBuilder;

import app.settings.PwSettings;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWXListPreference;
import com.evledor.offshore.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PreferencesSettingsTest {

    @After
    public void tearDown() throws Exception {
        ScreenHarness.endProcess();
    }

    @Test
    public void coordinateFormatChosenOnPreferencesIsStored() throws Exception {
        Application app = app();
        // as the menu's Preferences row builds it
        PreferencesSettings screen = open(new Intent(app, PreferencesSettings.class));
        String key = app.getString(R.string.general_appcoordformat__key);
        PWXListPreference format = pref(screen, key);
        String[] values = app.getResources().getStringArray(R.array.app_coordformat__values);
        // Takes whichever of the first two values is not current, so the choice is always a
        // change: if the current value is values[0], values[1] is chosen.
        String other = values[0].equals(format.getValue()) ? values[1] : values[0];

        choose(format, other);

        assertEquals(other, SettingsManager.getSettingAsString(key));
    }

    @Test
    public void fiveRefreshesWithinTenSecondsShowTheCogThatOpensDeveloperOptions() throws Exception {
        Application app = app();
        PreferencesSettings screen = open(new Intent(app, PreferencesSettings.class));

        // Four refreshes fall one short of the five needed.
        refresh(screen, 4);
        assertFalse(cog(screen).isVisible());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS); // the window closes: the count starts again
        // One refresh after the reset, then four more, makes five within the window, and the cog
        // shows.
        refresh(screen, 1);
        assertFalse(cog(screen).isVisible());
        refresh(screen, 4);
        assertTrue(cog(screen).isVisible());

        MenuItem cog = cog(screen);
        // Selecting the cog is handled, returning true, and starts the developer options screen
        // picked up next.
        assertTrue(screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, cog));
        DevOptionsSettings dev = openStarted();

        // a logging toggle is saved through its listener's task
        String jsLogs = app.getString(R.string.dev_debug_jslogs__key);
        PWXCheckBoxPreference box = pref(dev, jsLogs);
        boolean was = box.isChecked();
        box.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(!was, SettingsManager.getSettingAsBoolean(jsLogs));
    }

    @Test
    public void theBuiltInServerChosenInDeveloperOptionsIsKeptOnReopening() throws Exception {
        Application app = app();
        String key = app.getString(R.string.dev_usetestserver__key);
        DevOptionsSettings dev = open(new Intent(app, DevOptionsSettings.class));
        PWXCheckBoxPreference box = pref(dev, key);
        // The switch starts off, so the click turns it on.
        assertFalse(box.isChecked());
        box.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(SettingsManager.getSettingAsBoolean(key));
        dev.finish();

        dev = open(new Intent(app, DevOptionsSettings.class));
        assertTrue(((PWXCheckBoxPreference) pref(dev, key)).isChecked());
        assertFalse(PwSettings.getInstance().getIsLandroid()); // not the live site
    }

    @Test
    public void preferencesOpenTheDeviceGpsOptionsPane() throws Exception {
        Application app = app();
        PreferencesSettings screen = open(new Intent(app, PreferencesSettings.class));
        pref(screen, app.getString(R.string.general_devicegps_edit__key)).performClick();
        DeviceGPSOptionsSettings gps = openStarted();
        assertTrue(pref(gps, app.getString(R.string.devicegps_devicegpsenabled__key)) != null);
    }

    @Test
    public void navigateUpClosesPreferencesAlsoAfterAConfigurationChangeRecreatedIt() throws Exception {
        Application app = app();
        PreferencesSettings screen = Robolectric.buildActivity(PreferencesSettings.class, new Intent(app, PreferencesSettings.class))
                .setup().recreate().get();
        ShadowLooper.idleMainLooper();
        // android.R.id.home is the id the up button sends.
        assertTrue(screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home)));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void workThePreferencesPaneHasPostedIsDroppedWithItsView() throws Exception {
        Application app = app();
        ActivityController<PreferencesSettings> screen = Robolectric.buildActivity(PreferencesSettings.class, new Intent(app, PreferencesSettings.class)).setup();
        boolean[] ran = { false };
        // Posts a task one second out on the pane's handler. The activity is destroyed at once and
        // two seconds of looper time pass, so the task was due yet must not have run.
        screen.get().getFragment().getHandler().postDelayed(() -> ran[0] = true, 1000);
        screen.pause().stop().destroy();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(ran[0]);
    }

    /**
     * Each onConfigurationChanged call with the unchanged configuration counts as one refresh; the
     * looper runs once after the whole burst.
     */
    private static void refresh(SettingsBase screen, int times) {
        Configuration config = screen.getResources().getConfiguration();
        for (int i = 0; i < times; i++) {
            screen.onConfigurationChanged(config);
        }
        ShadowLooper.idleMainLooper();
    }

    private static MenuItem cog(SettingsBase screen) {
        // A fresh menu is built, filled by onCreatePanelMenu and shown or hidden by
        // onPreparePanel, so the cog's visibility reflects the current refresh count.
        Menu menu = new MenuBuilder(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu.findItem(R.id.menu_settings_cog);
    }
}
