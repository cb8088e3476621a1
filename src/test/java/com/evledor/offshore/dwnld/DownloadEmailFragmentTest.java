/*
 * Tests the e-mail download method under Robolectric, from the Select Mode screen to the request
 * leaving the app. showTheEmailList sets credentials and download options, taps the last method
 * row and builds the list screen from the intent it starts; pickTheMailApp then taps the single
 * entry in the chooser dialog. Each test adds the mail app it needs to the package manager, Gmail
 * through a resolve entry for ACTION_SEND or XGate through installXGate. Depending on the test, it
 * then checks the intent handed to Gmail, the message delivered on SMTP port 8025, the result
 * dialog, or the options menu item following the fragment.
 */
package com.evledor.offshore.dwnld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import androidx.startup.InitializationProvider;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.R;
import com.evledor.offshore.email.EmailInstructions;
import com.evledor.offshore.menu.DownloadMethodActivity;
import com.evledor.offshore.ported.ServerCredentials;
import com.evledor.mobile.android.pref.mgr.PrefKeys;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The e-mail download method: the request goes to the mail app the user picks; to a satellite mail
 * app through its local SMTP service (GreenMail stands in for it, on the port the task uses).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadEmailFragmentTest {

    @Before
    public void startTheAppAsANewProcessWould() throws Exception {
        // start-up is once per process, and Robolectric runs the tests in one: this test's app
        // starts up too (it tracks the activity in front, where results are shown)
        Field started = OffshoreApp.class.getDeclaredField("mStartupRun");
        // setAccessible lets the declared field be written whatever its access; setBoolean is
        // given a null target, which works only on a static field.
        started.setAccessible(true);
        started.setBoolean(null, false);
        ((OffshoreApp) RuntimeEnvironment.getApplication()).notifyForegrounded();
    }

    /** Signed in, GMDSS graphical chosen; E-mail picked on Select Mode; its list shown. */
    private static DownloadListActivity showTheEmailList() {
        // Registers the androidx startup provider so the app's initializers have run before any
        // screen is built.
        Robolectric.setupContentProvider(InitializationProvider.class, RuntimeEnvironment.getApplication().getPackageName() + ".androidx-startup");
        // Signs in by setting the username and stored password directly; the options below leave
        // GMDSS graphical as the only download, so the list has exactly one row.
        ServerCredentials.setUsername("skipper@example.com");
        SettingsManager.addSettingNative(PrefKeys.userPasswordKey(), "Sail-Away1", "test");
        SettingsManager.addSettingNative("Download_WeatherRoutingEnabled", false, "test");
        SettingsManager.addSettingNative("Download_GMDSSGraphicalEnabled", true, "test");

        DownloadMethodActivity methods = Robolectric.buildActivity(DownloadMethodActivity.class).setup().get();
        ListView methodRows = methods.findViewById(android.R.id.list);
        // The test relies on E-mail being the last row of the method list; the click passes the
        // position as the id too.
        int last = methodRows.getCount() - 1;
        methodRows.performItemClick(methodRows.getChildAt(last), last, last);
        // The intent that DownloadMethodActivity started is used to build the list screen, because
        // Robolectric only records it.
        Intent open = shadowOf(methods).getNextStartedActivity();
        DownloadListActivity list = Robolectric.buildActivity(DownloadListActivity.class, open).setup().get();
        // Lets 300 ms of posted main-looper work run so the list is filled before its rows are
        // counted.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

        ListView rows = list.findViewById(android.R.id.list);
        assertEquals(1, rows.getCount());   // GMDSS graphical forecast, checked as chosen in the options
        return list;
    }

    /** Taps the only mail app the chooser lists. */
    private static void pickTheMailApp() {
        // The chooser is taken to be the latest dialog shown, and the assertion fails unless
        // exactly one app is listed, which holds because each test installs one mail app.
        ListView apps = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        assertEquals(1, apps.getCount());
        // The clicked view is built by the adapter for row 0, and the position and id are both 0.
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
    }

    /** XGate is installed, with its username shared with the app. */
    public static void installXGate() {
        // Installs a package named by DownloadEmailFragment.XGATE_PKG with an activity labelled
        // XGate that has a MAIN/LAUNCHER filter, so the package can be found both as installed and
        // as launchable.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = new ComponentName(DownloadEmailFragment.XGATE_PKG, DownloadEmailFragment.XGATE_PKG + ".Main");
        PackageInfo xgate = new PackageInfo();
        xgate.packageName = DownloadEmailFragment.XGATE_PKG;
        xgate.applicationInfo = new ApplicationInfo();
        xgate.applicationInfo.packageName = DownloadEmailFragment.XGATE_PKG;
        pm.installPackage(xgate);
        pm.addActivityIfNotPresent(main).nonLocalizedLabel = "XGate";
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        // This username setting later shows up as the From address of the mail the SMTP test
        // receives.
        SettingsManager.addSettingNative(PrefKeys.xgateUsernameKey(), "yacht@xgate.example", "test");
    }

    /** Runs the app until the SMTP task has reported to the list. */
    private static void runUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // the task queues behind the data sync the sign-in starts
        long end = System.currentTimeMillis() + 60000;
        // Polls for up to 60 seconds, idling the main looper 100 ms at a time; unlike the account
        // test's helper it returns nothing, so callers assert on their own afterwards.
        while (!done.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    @Test
    public void theRequestIsHandedToThePickedMailAppBetweenItsMarkers() throws Exception {
        // Gmail is installed
        ResolveInfo gmail = new ResolveInfo();
        // A resolve entry for a plain-text ACTION_SEND makes Gmail the only app the chooser can
        // list.
        gmail.activityInfo = new ActivityInfo();
        gmail.activityInfo.packageName = DownloadEmailFragment.GMAIL_PKG;
        gmail.activityInfo.name = "com.google.android.gm.ComposeActivityGmail";
        gmail.nonLocalizedLabel = "Gmail";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), gmail);

        DownloadListActivity list = showTheEmailList();
        // This test uses the options menu's Send Email item; the SMTP test presses the list's
        // button instead.
        shadowOf(list).clickMenuItem(R.id.menu_send_email);
        pickTheMailApp();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        Intent sent = shadowOf(list).getNextStartedActivity();   // the most recent: the mail app, after the help
        assertEquals(EmailInstructions.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertNotNull("mail app started", sent);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(DownloadEmailFragment.GMAIL_PKG, sent.getComponent().getPackageName());
        // The recipient array must equal getTO() exactly, in the same order.
        assertArrayEquals(DownloadEmailFragment.getTO(), sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Offshore Request", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The body must open with the BEGIN PWR marker line and close with the END PWR marker
        // line, each followed by a newline.
        assertTrue(body, body.startsWith("{BEGIN PWR}\n") && body.endsWith("{END PWR}\n"));
        String encoded = body.substring("{BEGIN PWR}\n".length(), body.length() - "{END PWR}\n".length());
        // No encoded line may be longer than 34 characters; the block between the markers is
        // quoted-printable and is decoded below with JavaMail's MimeUtility into UTF-8 JSON.
        for (String line : encoded.split("\n")) assertTrue(line, line.length() <= 34);
        byte[] decoded = MimeUtility.decode(new ByteArrayInputStream(encoded.getBytes(StandardCharsets.US_ASCII)), "quoted-printable").readAllBytes();
        JSONObject request = new JSONObject(new String(decoded, StandardCharsets.UTF_8));
        // In the decoded request, U holds the username, R the list of items and T a string; the
        // test checks only these keys.
        assertEquals("skipper@example.com", request.getString("U"));
        JSONArray items = request.getJSONArray("R");
        // the GMDSS forecast is the last item (a data sync goes first when syncing is on)
        assertEquals("GG", items.getJSONObject(items.length() - 1).getString("T"));
        // T must be one digit, a dollar sign and at least one more character: "2$abc" matches,
        // while "12$x" and "$abc" do not.
        assertTrue(request.getString("T").matches("\\d\\$.+"));
    }

    @Test
    public void aSatelliteMailAppGetsTheRequestThroughItsLocalSmtpService() throws Exception {
        // XGate is installed and an SMTP server is started on localhost port 8025 before the list
        // is shown; the finally block stops it even when an assertion fails.
        installXGate();
        GreenMail xgateSmtp = new GreenMail(new ServerSetup(8025, "localhost", ServerSetup.PROTOCOL_SMTP));
        xgateSmtp.start();
        try {
            DownloadListActivity list = showTheEmailList();
            list.findViewById(R.id.o_dwnldlist_dwnldallbutton).performClick();   // "Send Email"
            pickTheMailApp();
            // Waits up to 60 seconds for exactly one message to arrive.
            assertTrue("delivered", xgateSmtp.waitForIncomingEmail(60000, 1));
            MimeMessage mail = xgateSmtp.getReceivedMessages()[0];
            assertEquals("Offshore Request", mail.getSubject());
            assertEquals("yacht@xgate.example", mail.getFrom()[0].toString());
            assertEquals(DownloadEmailFragment.getTO()[0], mail.getAllRecipients()[0].toString());
            // CRLF line endings from SMTP are turned into LF before the marker checks, and trim
            // ignores any whitespace after the end marker.
            String body = ((String) mail.getContent()).replace("\r\n", "\n");
            assertTrue(body, body.startsWith("{BEGIN PWR}\n") && body.trim().endsWith("{END PWR}"));

            // the list shows the outcome, then the help
            runUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
            assertEquals(EmailInstructions.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
            // Only the start of the message is compared with EMAIL_XFER_SUCCESS, so more text may
            // follow it.
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                    .startsWith(DownloadEmailFragment.EMAIL_XFER_SUCCESS));
        } finally {
            xgateSmtp.stop();
        }
    }

    @Test
    public void theSendEmailItemGoesWithTheListsViewAndComesBackWithIt() {
        DownloadListActivity list = showTheEmailList();
        // The fragment in the list's container is detached and then reattached with commitNow so
        // each change applies at once; idling the looper afterwards lets posted work run before
        // the options menu is read.
        androidx.fragment.app.Fragment email = list.getSupportFragmentManager().findFragmentById(R.id.dwnldlist_fragment);
        // as a tab pager does with a page off screen
        list.getSupportFragmentManager().beginTransaction().detach(email).commitNow();
        ShadowLooper.idleMainLooper();
        // While the fragment is detached, its Send Email item must be absent from the menu; once
        // it is attached again the item must be back.
        assertNull(shadowOf(list).getOptionsMenu().findItem(R.id.menu_send_email));
        list.getSupportFragmentManager().beginTransaction().attach(email).commitNow();
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(list).getOptionsMenu().findItem(R.id.menu_send_email));
    }

    @Test
    public void withTheMailAppsSmtpServiceDownTheTransferIsReportedFailed() throws Exception {
        // No SMTP server is started here, so nothing listens on the port the task sends to.
        installXGate();
        DownloadListActivity list = showTheEmailList();
        shadowOf(list).clickMenuItem(R.id.menu_send_email);
        pickTheMailApp();
        // Waits for any alert dialog, then checks that its message starts with SMTP_XFER_FAILED.
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith(DownloadEmailFragment.SMTP_XFER_FAILED));
        // No activity at all may be started from the list, the help screen included.
        assertNull("no help after a failed transfer", shadowOf(list).getNextStartedActivity());
    }
}
