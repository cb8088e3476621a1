package com.evledor.offshore.dwnld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import androidx.startup.InitializationProvider;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.offshore.R;
import com.evledor.offshore.email.EmailInstructions;
import com.evledor.offshore.menu.DownloadMethodActivity;
import com.evledor.offshore.ported.ServerCredentials;
import com.evledor.mobile.android.pref.mgr.PrefKeys;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeUtility;

/** The e-mail download method: the request goes to the mail app the user picks. */
@RunWith(RobolectricTestRunner.class)
public class DownloadEmailFragmentTest {

    @Test
    public void theRequestIsHandedToThePickedMailAppBetweenItsMarkers() throws Exception {
        Robolectric.setupContentProvider(InitializationProvider.class, RuntimeEnvironment.getApplication().getPackageName() + ".androidx-startup");
        ServerCredentials.setUsername("skipper@example.com");
        SettingsManager.addSettingNative(PrefKeys.userPasswordKey(), "Sail-Away1", "test");
        SettingsManager.addSettingNative("Download_WeatherRoutingEnabled", false, "test");
        SettingsManager.addSettingNative("Download_GMDSSGraphicalEnabled", true, "test");
        // Gmail is installed
        ResolveInfo gmail = new ResolveInfo();
        gmail.activityInfo = new ActivityInfo();
        gmail.activityInfo.packageName = DownloadEmailFragment.GMAIL_PKG;
        gmail.activityInfo.name = "com.google.android.gm.ComposeActivityGmail";
        gmail.nonLocalizedLabel = "Gmail";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), gmail);

        // Select Mode: E-mail
        DownloadMethodActivity methods = Robolectric.buildActivity(DownloadMethodActivity.class).setup().get();
        ListView methodRows = methods.findViewById(android.R.id.list);
        int last = methodRows.getCount() - 1;
        methodRows.performItemClick(methodRows.getChildAt(last), last, last);
        Intent open = shadowOf(methods).getNextStartedActivity();
        DownloadListActivity list = Robolectric.buildActivity(DownloadListActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

        ListView rows = list.findViewById(android.R.id.list);
        assertEquals(1, rows.getCount());   // GMDSS graphical forecast, checked as chosen in the options
        shadowOf(list).clickMenuItem(R.id.menu_send_email);
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView apps = chooser.findViewById(R.id.listView1);
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        Intent sent = shadowOf(list).getNextStartedActivity();   // the most recent: the mail app, after the help
        assertEquals(EmailInstructions.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertNotNull("mail app started", sent);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(DownloadEmailFragment.GMAIL_PKG, sent.getComponent().getPackageName());
        assertArrayEquals(DownloadEmailFragment.getTO(), sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Offshore Request", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("{BEGIN PWR}\n") && body.endsWith("{END PWR}\n"));
        String encoded = body.substring("{BEGIN PWR}\n".length(), body.length() - "{END PWR}\n".length());
        for (String line : encoded.split("\n")) assertTrue(line, line.length() <= 34);
        byte[] decoded = MimeUtility.decode(new ByteArrayInputStream(encoded.getBytes(StandardCharsets.US_ASCII)), "quoted-printable").readAllBytes();
        JSONObject request = new JSONObject(new String(decoded, StandardCharsets.UTF_8));
        assertEquals("skipper@example.com", request.getString("U"));
        JSONArray items = request.getJSONArray("R");
        // the GMDSS forecast is the last item (a data sync goes first when syncing is on)
        assertEquals("GG", items.getJSONObject(items.length() - 1).getString("T"));
        assertTrue(request.getString("T").matches("\\d\\$.+"));
    }
}
