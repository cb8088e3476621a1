package com.evledor.offshore.ported;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.offshore.pref.mgr.DataManager;

import offshore.stub.ForecastServer;

import org.conscrypt.Conscrypt;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.stream.Stream;

/** Starts the forecast server stand-in (stubs/) and points the app at it, as the README says. */
public final class ForecastStandIn {
    public static final File DATA = new File("src/test/resources/forecast-data");
    private static ForecastServer server;
    /** The same stand-in's plain HTTP port, which the satellite methods' download hosts name. */
    public static ForecastServer plain;
    /** The stand-in's copy of DATA, to which it adds what the app registers and syncs. */
    public static File folder;

    private ForecastStandIn() { }

    /** The stand-in on a copy of src/test/resources/forecast-data, trusted the way the README says. */
    public static synchronized ForecastServer start() throws Exception {
        if (server == null) {
            // a copy: the stand-in adds the devices the app registers to its folder
            Path data = Files.createTempDirectory("forecast-data");
            try (Stream<Path> files = Files.walk(DATA.toPath())) {
                for (Path from : (Iterable<Path>) files::iterator) {
                    Path to = data.resolve(DATA.toPath().relativize(from).toString());
                    if (Files.isDirectory(from)) Files.createDirectories(to); else Files.copy(from, to);
                }
            }
            folder = data.toFile();
            File store = new File(folder, "server.p12");
            System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            // the app puts Conscrypt first (ServerCredentials); the stand-in starts in that same setup
            Security.insertProviderAt(Conscrypt.newProvider(), 1);
            server = new ForecastServer(data.toFile(), 0);
            plain = new ForecastServer(data.toFile(), 0, false);
        }
        return server;
    }

    /** The device is online over WiFi and the app's server setting names the stand-in. */
    public static void pointAppAt(File downloadFolder) throws Exception {
        // each test's app starts as a new install would, though the managers' static state is the
        // earlier tests': its data in its own folder (Robolectric gives each test a new files
        // folder), a new DownloadSpecial (an earlier test's sync may never have ended: its end was
        // posted to that test's main looper) and no stored credentials
        set("App_ManagersPath", new File(RuntimeEnvironment.getApplication().getFilesDir(), "Managers").getAbsolutePath());
        DataManager.getDataManagerRoot();
        DownloadSpecial.destroyInstance();
        DownloadSpecial.getInstance();
        signIn("", "");
        goOnline();
        set("Client_ServerName", "localhost:" + start().getPort());
        set("Download_ConnectionClass", ClientFactory.HTTPCLIENT);
        set("Download_DownloadFolder", downloadFolder.getAbsolutePath());
    }

    /** The device's networks are WiFi with validated internet access, as on a device that is online. */
    public static void goOnline() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        for (Network network : cm.getAllNetworks()) shadowOf(cm).setNetworkCapabilities(network, wifi);
    }

    /** The stored credentials, as the account screens leave them after signing in. */
    public static void signIn(String user, String password) {
        ServerCredentials.setUsername(user);
        set(PrefKeys.userPasswordKey(), password);
    }

    public static void set(String key, Object value) {
        SettingsManager.addSettingNative(key, value, "ForecastStandIn");
    }
}
