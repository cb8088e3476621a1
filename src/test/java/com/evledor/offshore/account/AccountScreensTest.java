/*
 * Robolectric tests of two account-screen rules. AccountSelectionActivity ignores back until
 * ServerCredentials holds a username and password, and then it finishes with RESULT_OK.
 * RegistrationActivity, using the web downloader, loads its registration page from the host in
 * Client_ServerName. When the WebView reports a connection error, it loads the bundled
 * connection_error.html page.
 */
package com.evledor.offshore.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.startup.InitializationProvider;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.ported.ForecastStandIn;
import com.evledor.offshore.ported.ServerCredentials;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The account screens' rules that need no server. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @Test
    public void backLeavesAccountSelectionOnlyOnceCredentialsExist() {
        ServerCredentials.setUsername("");
        ServerCredentials.setPassword("");
        AccountSelectionActivity selection = Robolectric.buildActivity(AccountSelectionActivity.class).setup().get();
        selection.onBackPressed();
        // With empty credentials, back leaves the screen open.
        assertFalse(selection.isFinishing());

        ServerCredentials.setUsername("skipper@example.com");
        ServerCredentials.setPassword("Sail-Away1");
        selection.onBackPressed();
        assertTrue(selection.isFinishing());
        // Once both credentials are set, back finishes the activity and reports RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());
    }

    @Test
    public void registrationShowsTheConnectionErrorPageWhenTheServerIsDown() {
        // Starts the androidx start-up initializers, which Robolectric does not start from the
        // manifest.
        Robolectric.setupContentProvider(InitializationProvider.class, RuntimeEnvironment.getApplication().getPackageName() + ".androidx-startup");
        ForecastStandIn.goOnline();
        // Port 1 on localhost has no listener, so a real load would fail to connect.
        SettingsManager.addSettingNative("Client_ServerName", "localhost:1", "test"); // nothing listens there
        SettingsManager.addSettingNative("Download_DownloaderTab", "web", "test");
        BaseDownloader.setDownloaderType("web");
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // Advancing the looper 100 ms lets the registration fragment load its page.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        WebView view = ((RegistrationWebview) registration.getSupportFragmentManager().getFragments().get(0)).getWebView();
        // The page URL uses https with the configured host. The space in "Offshore App" is encoded
        // as %20.
        String page = "https://localhost:1/register/free/yourDetails?referralType=Offshore%20App";
        assertEquals(page, shadowOf(view).getLastLoadedUrl());

        // what the WebView reports when it cannot connect
        shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", page);
        // The error page loads only after the looper's clock moves on, here by 1100 ms.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals("file:///android_asset/html/connection_error.html", shadowOf(view).getLastLoadedUrl());
    }
}
