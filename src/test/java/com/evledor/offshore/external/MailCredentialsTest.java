/*
 * Checks that opening MailCredentials with "username" and "password" extras stores them as the
 * XGate credentials in ServerCredentials, then starts SplashActivity and finishes itself. The
 * activity is built through its full create-start-resume setup, and the main looper is then run so
 * the work it posts happens before the assertions.
 */
package com.evledor.offshore.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evledor.mobile.android.intro.SplashActivity;
import com.evledor.offshore.ported.ServerCredentials;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MailCredentialsTest {

    @Test
    public void aMailAppsCredentialsAreStoredAndTheAppRestartsAtItsSplash() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MailCredentials.class)
                .putExtra("username", "boat@xgate.example").putExtra("password", "gmn-pass");
        MailCredentials screen = Robolectric.buildActivity(MailCredentials.class, intent).setup().get();
        // Runs the main looper one second ahead, so the storing and the restart that the activity
        // posts have happened before anything is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals("boat@xgate.example", ServerCredentials.getXGateUsername());
        assertEquals("gmn-pass", ServerCredentials.getXGatePassword());
        assertTrue(ServerCredentials.hasXGateCredentials());
        // Takes the intent the activity started from Robolectric's record; a null here would mean
        // nothing was started.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
