/*
 * Checks that the logout command on the developer options screen clears the stored session user,
 * then finishes the screen with RESULT_OK.
 */
package com.evledor.offshore.pref.gui;

import static com.evledor.offshore.pref.gui.ScreenHarness.app;
import static com.evledor.offshore.pref.gui.ScreenHarness.open;
import static com.evledor.offshore.pref.gui.ScreenHarness.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.evledor.offshore.R;
import com.evledor.util.SessionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The developer options' logout. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutClearsTheSessionAndCloses() throws Exception {
        Application app = app();
        SessionHelper.setSession("s1"); // as the server's session cookie sets it
        DevOptionsSettings dev = open(new Intent(app, DevOptionsSettings.class));

        pref(dev, app.getString(R.string.dev_command_logout__key)).performClick();
        // Runs the work the click posted before the results are checked.
        ShadowLooper.idleMainLooper();

        assertNull(SessionHelper.getSessionUser());
        assertTrue(dev.isFinishing());
        // The result code is read from the activity's shadow because the screen has already
        // finished.
        assertEquals(Activity.RESULT_OK, shadowOf(dev).getResultCode());
    }
}
