package com.evledor.offshore.pref.gui;

import static com.evledor.offshore.AppStartTest.waitFor;
import static com.evledor.offshore.pref.gui.ScreenHarness.app;
import static com.evledor.offshore.pref.gui.ScreenHarness.choose;
import static com.evledor.offshore.pref.gui.ScreenHarness.open;
import static com.evledor.offshore.pref.gui.ScreenHarness.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.preference.Preference;

import app.files.IridiumGOHelper;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.offshore.RunApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


/** The Iridium GO options screen's command button asks the GO's stand-in (stubs/pw-native). */
@RunWith(RobolectricTestRunner.class)
public class IridiumGOOptionsTest {

    @After
    public void tearDown() throws Exception {
        IridiumGOHelper.stopProgressTimer();
        Thread.interrupted(); // the timer's cancel interrupts the calling thread
        ScreenHarness.endProcess();
    }

    @Test
    public void verifyShowsTheDevicesRefusalOfABadSetting() throws Exception {
        // An empty password is the setting the device refuses.
        IridiumGOOptionsSettings screen = openWithPassword("");
        pref(screen, PrefKeys.iridiumgoCommandKey()).performClick();

        String refusal = "Bad setting IridiumGO_Password: no password";
        // String.valueOf turns a null summary into "null", so the wait keeps polling instead of
        // throwing.
        assertTrue(waitFor(() -> refusal.equals(String.valueOf(button(screen).getSummary()))));
        // After half a second and a looper run the refusal must still be shown, so nothing later
        // replaces it.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(refusal, String.valueOf(button(screen).getSummary()));
        // Verification failed, so the button still offers verifying rather than applying.
        assertEquals("Verify settings", String.valueOf(button(screen).getTitle()));
    }

    @Test
    public void appliedTrackingOptionIsHeldByTheDevice() throws Exception {
        IridiumGOOptionsSettings screen = openWithPassword("secret");
        // The first press verifies; once the device accepts, the title turns to "Apply settings".
        button(screen).performClick();
        assertTrue(waitFor(() -> "Apply settings".equals(String.valueOf(button(screen).getTitle()))));
        String key = PrefKeys.iridiumgoTrackingoptionKey();
        choose(pref(screen, key), "1");
        assertEquals("Default recipient", String.valueOf(((androidx.preference.ListPreference) pref(screen, key)).getEntry()));
        // This press sends value 1 to the device; the later choice of "0" is stored locally only.
        button(screen).performClick();
        ShadowLooper.idleMainLooper();
        choose(pref(screen, key), "0"); // changed, not applied

        // reopened and verified: the screen shows what the device holds
        IridiumGOOptionsSettings again = openWithPassword("secret");
        button(again).performClick();
        assertTrue(waitFor(() -> "Apply settings".equals(String.valueOf(button(again).getTitle()))));
        assertEquals(1L, SettingsManager.getSettingAsLong(key));
        assertEquals("1", ((androidx.preference.ListPreference) pref(again, key)).getValue());
    }

    private static IridiumGOOptionsSettings openWithPassword(String password) throws Exception {
        Application app = app();
        RunApp.pointDevicesAt("127.0.0.1", 8080);
        SettingsManager.addSettingNative("IridiumGO_Username", "guest", "test");
        SettingsManager.addSettingNative("IridiumGO_Password", password, "test");
        return open(new Intent(app, IridiumGOOptionsSettings.class));
    }

    /**
     * The command row both tests press; its title and summary carry the device's answers.
     */
    private static Preference button(SettingsBase screen) {
        return pref(screen, PrefKeys.iridiumgoCommandKey());
    }
}
