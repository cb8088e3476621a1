package com.evledor.offshore.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.evledor.offshore.R;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.ported.ClientFactory;
import com.evledor.task.DeviceRegistrationTask;

import app.settings.PwSettings;

import offshore.stub.ForecastServer;

import org.conscrypt.Conscrypt;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Account calls against the forecast server stand-in (stubs/), started on a copy of its data folder. */
@RunWith(RobolectricTestRunner.class)
public class AccountServerTest {
    private static final String USER = "skipper@example.com";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private ForecastServer server;
    private File data;

    @Before
    public void startServer() throws Exception {
        data = tmp.newFolder("forecast-data");
        copy(new File("src/test/resources/forecast-data"), data);
        File store = new File(data, "server.p12");
        System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        Security.insertProviderAt(Conscrypt.newProvider(), 1);
        server = new ForecastServer(data, 0);

        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        for (Network network : cm.getAllNetworks()) shadowOf(cm).setNetworkCapabilities(network, wifi);
        set("Client_ServerName", "localhost:" + server.getPort());
        set("Download_ConnectionClass", ClientFactory.HTTPCLIENT);
        set("Download_DownloaderTab", "web");
        BaseDownloader.setDownloaderType("web");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void deviceRegistrationStoresTheIdTheServerGave() throws Exception {
        new DeviceRegistrationTask().execute();

        assertTrue("registered", runUntil(() -> new File(data, "devices").isFile()
                && PwSettings.getInstance().getDeviceId().equals(registeredId())));
        assertTrue(PwSettings.getInstance().hasDeviceId());
    }

    @Test
    public void signInFromAccountSelectionRunsTheFirstSync() throws Exception {
        Robolectric.setupContentProvider(InitializationProvider.class, RuntimeEnvironment.getApplication().getPackageName() + ".androidx-startup");
        AccountSelectionActivity selection = Robolectric.buildActivity(AccountSelectionActivity.class).setup().get();
        assertTrue("downloader started", runUntil(BaseDownloader::isInitialized));
        selection.findViewById(R.id.as_usepwacc_btn).performClick();
        Intent next = shadowOf(selection).getNextStartedActivity();
        assertEquals(PWCredentialsActivity.class.getName(), next.getComponent().getClassName());
        PWCredentialsActivity signIn = Robolectric.buildActivity(PWCredentialsActivity.class, next).setup().get();

        ((TextView) signIn.findViewById(R.id.pwc_emailaddress)).setText(USER);
        TextView password = signIn.findViewById(R.id.pwc_password);
        password.setText("Sail-Away1");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // the first sync opens "Synchronizing" and reports it done
        assertTrue("first sync", runUntil(() -> ShadowDialog.getLatestDialog() != null
                && "Synchronizing.\nDone.".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.pd_tv_message)).getText().toString())));
        signIn.findViewById(R.id.pwc_continue_btn).performClick();
        assertTrue(runUntil(signIn::isFinishing));
    }

    private String registeredId() throws Exception {
        String line = new String(Files.readAllBytes(new File(data, "devices").toPath()), StandardCharsets.UTF_8).trim();
        return line.substring(line.lastIndexOf(' ') + 1);
    }

    private static void set(String key, Object value) {
        SettingsManager.addSettingNative(key, value, "AccountServerTest");
    }

    private static boolean runUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return done.call();
    }

    private static void copy(File from, File to) throws Exception {
        for (File file : from.listFiles()) {
            File target = new File(to, file.getName());
            if (file.isDirectory()) {
                target.mkdirs();
                copy(file, target);
            } else {
                Files.copy(file.toPath(), target.toPath());
            }
        }
    }
}
