/*
 * Drives the app's account flows under Robolectric against the server that ForecastStandIn runs
 * from a per-test temporary folder: device registration, sign-in from account selection with a
 * right and a wrong password, and a data sync in both directions. Each test starts asynchronous
 * work and then polls with runUntil, which moves the main looper on in 50 ms steps between checks
 * so callbacks posted to the main thread get to run. The signIn helper and syncMessage both read
 * the latest dialog Robolectric recorded, which is where the sync progress text appears.
 */
package com.evledor.offshore.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.evledor.offshore.R;
import com.evledor.offshore.pref.mgr.DataManager;
import com.evledor.offshore.pref.mgr.OffshoreDataManager;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.ported.DownloadSpecial;
import com.evledor.offshore.ported.ForecastStandIn;
import com.evledor.task.DeviceRegistrationTask;
import com.evledor.util.SessionHelper;

import app.settings.PwSettings;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Account calls against the forecast server stand-in (stubs/), started by ForecastStandIn. */
@RunWith(RobolectricTestRunner.class)
public class AccountServerTest {
    /**
     * The account every test signs in with; the sync test also uses it as the name of the
     * server-side folder that holds the account's data.
     */
    private static final String USER = "skipper@example.com";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs before each test, so every test gets a new downloads folder and the web downloader
     * type, set both as an app setting and on BaseDownloader itself.
     */
    @Before
    public void pointAtStandIn() throws Exception {
        ForecastStandIn.pointAppAt(tmp.newFolder("downloads"));
        ForecastStandIn.set("Download_DownloaderTab", "web");
        BaseDownloader.setDownloaderType("web");
    }

    @Test
    public void deviceRegistrationStoresTheIdTheServerGave() throws Exception {
        new DeviceRegistrationTask().execute();

        // Registration is checked on both sides: the app must hold a device id, and the server's
        // devices file must contain that id preceded by a space and followed by a newline.
        File devices = new File(ForecastStandIn.folder, "devices");
        assertTrue("registered", runUntil(() -> PwSettings.getInstance().hasDeviceId() && devices.isFile()
                && new String(Files.readAllBytes(devices.toPath()), StandardCharsets.UTF_8).contains(" " + PwSettings.getInstance().getDeviceId() + "\n")));
    }

    @Test
    public void signInFromAccountSelectionRunsTheFirstSync() throws Exception {
        PWCredentialsActivity signIn = signIn("Sail-Away1");

        // the first sync opens "Synchronizing" and reports it done; the server's session is kept
        assertTrue("first sync", runUntil(() -> "Synchronizing.\nDone.".equals(syncMessage())));
        assertTrue(SessionHelper.getSessionUser().length() > 0);
        // Pressing Continue must finish the credentials screen; runUntil gives the main looper
        // time for that to happen.
        signIn.findViewById(R.id.pwc_continue_btn).performClick();
        assertTrue(runUntil(signIn::isFinishing));
    }

    @Test
    public void aWrongPasswordEndsTheSyncWithoutASession() throws Exception {
        signIn("Not-the-password1");

        assertTrue("sync started", runUntil(() -> syncMessage() != null));
        // the server's 401 is retried three times, then sync stops; each try ends in a closed dialog
        runUntil(() -> false, 15000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The message still reads "Please wait", so the sync never reached the "Done." text seen
        // in the successful sign-in.
        assertEquals("Synchronizing.\nPlease wait.", syncMessage());
        assertNull(SessionHelper.getSessionUser());
    }

    @Test
    public void syncSendsAChangedKeyAndReceivesTheServersValueForAnother() throws Exception {
        File held = new File(ForecastStandIn.folder, "offshore/data/" + USER);
        held.mkdirs();
        // The held file is written as a time in seconds, a newline, then the JSON value, so the
        // server holds a RouteBoundaries value that the app lacks.
        Files.write(new File(held, "RouteBoundaries").toPath(), (System.currentTimeMillis() / 1000 + "\n[{\"name\":\"Reef\"}]").getBytes(StandardCharsets.UTF_8));
        ForecastStandIn.signIn(USER, "Sail-Away1");
        OffshoreDataManager.getInstance2().setObjectForKey("SavedCourses", new JSONArray("[{\"name\":\"Home\"}]"));

        // Polling is started and stopped under the same tag, "test", so the stopPolling call below
        // pairs with this one.
        DownloadSpecial.getInstance().startPolling("test");
        File sent = new File(held, "SavedCourses");
        // Both directions must complete: SavedCourses has to reach the server's folder and
        // RouteBoundaries has to arrive in DataManager.
        assertTrue("synced", runUntil(() -> sent.isFile() && DataManager.getDataAsJSONArray("RouteBoundaries") != null));
        DownloadSpecial.getInstance().stopPolling("test");
        assertTrue(new String(Files.readAllBytes(sent.toPath()), StandardCharsets.UTF_8).contains("\"Home\""));
        assertEquals("Reef", DataManager.getDataAsJSONArray("RouteBoundaries").getJSONObject(0).getString("name"));
    }

    /** From account selection to the credentials screen, where the user types the account and a password. */
    private static PWCredentialsActivity signIn(String password) throws Exception {
        // Registers the androidx startup provider under the app's authority so that its
        // initializers run as they would at app start; the test then waits for BaseDownloader to
        // be initialized before it taps the button.
        Robolectric.setupContentProvider(InitializationProvider.class, RuntimeEnvironment.getApplication().getPackageName() + ".androidx-startup");
        AccountSelectionActivity selection = Robolectric.buildActivity(AccountSelectionActivity.class).setup().get();
        assertTrue("downloader started", runUntil(BaseDownloader::isInitialized));
        selection.findViewById(R.id.as_usepwacc_btn).performClick();
        // Robolectric records the started activity instead of launching it, so the recorded intent
        // is checked and then used to build the credentials screen.
        Intent next = shadowOf(selection).getNextStartedActivity();
        assertEquals(PWCredentialsActivity.class.getName(), next.getComponent().getClassName());
        PWCredentialsActivity signIn = Robolectric.buildActivity(PWCredentialsActivity.class, next).setup().get();

        ((TextView) signIn.findViewById(R.id.pwc_emailaddress)).setText(USER);
        TextView field = signIn.findViewById(R.id.pwc_password);
        field.setText(password);
        // The sign-in is submitted by sending the Done editor action from the password field, not
        // by tapping a button.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return signIn;
    }

    private static String syncMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null until a dialog has been shown, which lets callers poll for the dialog to
        // appear.
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.pd_tv_message)).getText().toString();
    }

    private static boolean runUntil(Callable<Boolean> done) throws Exception {
        // The default limit is 30 seconds.
        return runUntil(done, 30000);
    }

    private static boolean runUntil(Callable<Boolean> done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Stops as soon as the condition holds or the deadline passes; each pass advances the main
        // looper's clock by 50 ms and sleeps 20 ms of real time so background threads can
        // progress.
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so a result that lands right at the
        // deadline still counts.
        return done.call();
    }
}
