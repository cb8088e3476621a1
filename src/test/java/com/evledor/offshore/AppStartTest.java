/*
 * Robolectric tests of the manifest's Application, an AppDelegate, and its start-up steps, whose
 * outcome shows in the static fields OffshoreApp.mStartupIssueIndex (0 on success, otherwise the
 * number of the failing step) and OffshoreApp.mStartupRun. A test clears mStartupRun before
 * calling notifyForegrounded so that the steps run again. Settings written through SettingsManager
 * steer the steps. Work that the steps start on other threads is awaited with waitFor, which keeps
 * running the main looper until a condition holds.
 */
package com.evledor.offshore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import androidx.startup.InitializationProvider;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.offshore.ported.AppDelegate;
import com.evledor.offshore.utils.ConnectivityReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The Application as the manifest declares it: its start-up steps and its foreground hook. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void everyStartupStepSucceedsAndForegroundingSetsUpTheDevices() throws Exception {
        // Robolectric creates the Application before the test body runs, so by now start-up has
        // already run once.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AppDelegate);
        assertEquals(0, OffshoreApp.mStartupIssueIndex);
        assertTrue(OffshoreApp.mStartupRun);

        // the process comes to the foreground when its first activity starts
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        // Setting up the first activity brings the process to the foreground, which starts the
        // device setup task.
        Robolectric.buildActivity(Activity.class).setup();

        SharedPreferences devicePrefs = app.getSharedPreferences("DevicePrefsFile", Context.MODE_PRIVATE);
        // The device setup task records its run as devices_initialized in DevicePrefsFile. That
        // happens later, on the main looper, so the test polls for it.
        assertTrue("device setup task ran", waitFor(() -> devicePrefs.getBoolean("devices_initialized", false)));
    }

    @Test
    public void theFirstFailingStepStopsTheLaterOnesAndIsRetriedOnTheNextForeground() throws Exception {
        AppDelegate app = (AppDelegate) RuntimeEnvironment.getApplication();
        // The start-up before this test already registered a ConnectivityReceiver. Removing it
        // lets hasConnectivityReceiver show only what this run's step 13 does.
        unregisterConnectivityReceivers(app);
        OffshoreApp.mStartupRun = false;

        // step 4 checks that the settings manager holds the app's name
        SettingsManager.addSettingNative("Client_AppName", "Elsewhere", "test");
        // With "Elsewhere" stored as the app's name, step 4 fails, and steps after it, including
        // step 13, must not run.
        app.notifyForegrounded();
        assertEquals(4, OffshoreApp.mStartupIssueIndex);
        assertFalse(OffshoreApp.mStartupRun);
        assertFalse("step 13 skipped", hasConnectivityReceiver(app));

        SettingsManager.addSettingNative("Client_AppName", "Offshore", "test");
        // Once the name is "Offshore", the next foreground runs every step again, so the index
        // returns to 0.
        app.notifyForegrounded();
        assertEquals(0, OffshoreApp.mStartupIssueIndex);
        assertTrue(OffshoreApp.mStartupRun);
        assertTrue("step 13 ran", hasConnectivityReceiver(app));
    }

    @Test
    public void theDeviceNameIsItsModelsMarketName() throws Exception {
        // These Build values describe a Galaxy S9, and the empty friendly name leaves the app to
        // fill it in.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setDevice("starlte");
        ShadowBuild.setModel("SM-G960F");
        SettingsManager.addSettingNative("Client_DeviceFriendlyName", "", "test");
        AppDelegate app = (AppDelegate) RuntimeEnvironment.getApplication();
        OffshoreApp.mStartupRun = false;
        app.notifyForegrounded();
        // the network comes up: the receiver that start-up step 13 registered asks for the name
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The name arrives asynchronously after the broadcast, so the test polls until the setting
        // equals "Galaxy S9".
        assertTrue(waitFor(() -> "Galaxy S9".equals(SettingsManager.getSettingAsStringWithConversion("Client_DeviceFriendlyName"))));
    }

    /**
     * Walks Robolectric's record of every receiver registered on the application.
     */
    private static boolean hasConnectivityReceiver(Application app) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof ConnectivityReceiver) return true;
        }
        return false;
    }

    /**
     * Collects each registered ConnectivityReceiver first, then unregisters each one.
     */
    private static void unregisterConnectivityReceivers(Application app) {
        List<BroadcastReceiver> found = new ArrayList<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof ConnectivityReceiver) found.add(wrapper.getBroadcastReceiver());
        }
        for (BroadcastReceiver receiver : found) app.unregisterReceiver(receiver);
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // Polling stops after 60 s, checking roughly every 50 ms (about 1200 rounds). On timeout
        // it returns false, so the caller's assertion fails.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs every posted result before the condition is checked.
            ShadowLooper.idleMainLooper();
            if (condition.call()) return true;
            Thread.sleep(50);
        }
        return false;
    }
}
