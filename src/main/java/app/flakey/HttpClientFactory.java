/*
 * Builds and caches one OkHttpClient in a static field and hands out per-call copies with connect,
 * write and read timeouts. getClient goes through clientWithTimeouts, which creates the base
 * client on first use via the constructor and makeSimpleClient. It then derives a client with the
 * default timeouts, tripled while any Gmn is active. The base client sends requests through one
 * Dispatcher allowing a single request at a time. It also applies a header interceptor setting
 * user agent, session cookie and no-cache, then a logging interceptor, and uses a socket factory
 * that tags socket traffic.
 */
package app.flakey;

import okhttp3.logging.HttpLoggingInterceptor;
import android.net.TrafficStats;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.settings.PwSettings;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.util.PWConnectionHelper;
import com.evledor.util.SessionHelper;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.CacheControl;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class HttpClientFactory {
    private static final String TAG = "m";

    /**
     * Base client; clients derived from it with newBuilder share its dispatcher and connection
     * pool.
     */
    private static OkHttpClient client;
    private static final Object lock = new Object();

    private static final int READ_DEFAULT=  30;
    private static final int WRITE_DEFAULT = 10;
    /**
     * Timeout defaults in seconds, before scaleTimeout.
     */
    private static final int FAST_CONNECT_DEFAULT = 31;

    private static Dispatcher dispatcher;
    /**
     * Setting value the current dispatcher was built for; a different value causes a new
     * dispatcher.
     */
    private static String dispatcherTab;

    /**
     * Runs for its side effect of filling the static client; makeSimpleClient returns the existing
     * one if set, and yields null if the socket factory cannot be made.
     */
    public HttpClientFactory() {
        synchronized (lock) {
            client = makeSimpleClient();
        }
    }

    /**
     * Evicts all idle connections from the cached client's pool as a side effect before returning
     * it; returns null while no client exists, as during the first build.
     */
    private static @Nullable ConnectionPool connectionPool() {
        OkHttpClient client = HttpClientFactory.client;
        ConnectionPool pool = null;

        if(null != client)
            pool = client.connectionPool();

        if(null != pool)
            pool.evictAll();

        return pool;
    }

    private static @Nullable OkHttpClient clientWithTimeouts(int fastConnectTimeout, int writeTimeout, int readTimeout) {
        // Example: with Gmn active, 31, 10 and 30 become 93, 30 and 90 seconds; otherwise they
        // pass through unchanged.
        long fastConnectTime = scaleTimeout(fastConnectTimeout);
        long writeTime = scaleTimeout(writeTimeout);
        long readTime = scaleTimeout(readTimeout);

        if(null == client) {
            new HttpClientFactory();
            if(null == client) {
                CLogger.logAtPriority(TAG, Log.ERROR, "clientWithTimeouts -- failed to create client! Exiting.");
                return null;
            }
        }

        return client.newBuilder().connectTimeout(fastConnectTime, TimeUnit.SECONDS)
                             .writeTimeout(writeTime, TimeUnit.SECONDS)
                             .readTimeout(readTime, TimeUnit.SECONDS)
                             .build();
    }

    private static boolean createOrReuseDispatcher() {
        boolean created = false;
        String tab = "-null-";
        String key = "Download_DownloaderTab";
        try {
            tab = SettingsManager.getSettingAsString(key);
        }
        catch(Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "createOrReuseDispatcher -- "
                                               + "problem getting key: " + key, e);
        }

        // If the lookup throws, tab keeps its placeholder default and is compared like any other
        // value.
        if((null == dispatcherTab) || (! dispatcherTab.equals(tab)) || (null == dispatcher)) {
            dispatcherTab = tab;
            CLogger.logAtPriority(TAG, Log.DEBUG, "createOrReuseDispatcher -- "
                                          + "creating new dispatcher; " + "'tab' is: "
                                          + dispatcherTab);
            Dispatcher d = new Dispatcher();
            // One request in flight overall and per host, so later calls wait in the dispatcher's
            // queue.
            d.setMaxRequestsPerHost(1);
            d.setMaxRequests(1);

            dispatcher = d;
            created = true;
        }
        return created;
    }

    private static SocketFactory createSocketFactory() {
        SocketFactory sockFactory = PWConnectionHelper.getNetworkSocketFactory();
        if(null == sockFactory)
            sockFactory = SocketFactory.getDefault();

        // wrap provided socket factory to tag the thread's socket traffic
        sockFactory = new ProxySocketFactory(sockFactory) {
            @Override
            protected Socket wrapSocket(Socket sock) {
                // setThreadStatsTag applies to the calling thread and is only set on API 28 and
                // above; the socket itself is returned unchanged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    TrafficStats.setThreadStatsTag(0x539);

                return sock;
            }
        };

        return sockFactory;
    }

    private static Dispatcher getDispatcher() {
        createOrReuseDispatcher();
        ConnectionPool pool = connectionPool();
        // -1 marks the counts as unavailable when no pool exists, as while the first client is
        // still being built.
        int idle = (null == pool) ? -1 : pool.idleConnectionCount();
        int total = (null == pool) ? -1 : pool.connectionCount();
        CLogger.logAtPriority(TAG, Log.DEBUG, "getDispatcher -- Pool info: " + total + " connections, of which " + idle + " are idle.");
        return dispatcher;
    }

    // simple client; no timeouts, no cookie jar
    private static OkHttpClient makeSimpleClient() {
        if(null != client)
            return client;

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        clientBuilder.retryOnConnectionFailure(false);
        clientBuilder.dispatcher(getDispatcher());

        HttpLogInterceptor logging = new HttpLogInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        clientBuilder.addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(@NonNull Chain chain) throws IOException {
                Request.Builder builder = chain.request().newBuilder();

                // Each header step catches its own exceptions, so a failure only drops that header
                // and the request still proceeds.
                try {
                    builder.header("User-Agent", PwSettings.getInstance().getUserAgent());
                }
                catch(Exception e) {
                    CLogger.logAtPriorityWithThrowable("Interceptor", Log.ERROR,  "makeSimpleClient -- problem adding user-agent", e);
                }

                try {
                    String session = SessionHelper.getSessionUser();

                    if (null != session) {
                        // The limit -1 keeps empty trailing parts, so "abc;" and "abc;x" both give
                        // "abc", and a value without ';' is used whole.
                        String[] parts = session.split(";", -1);
                        session = (parts.length > 1) ? parts[0] : session;
                    }
                    // A null or empty session leaves any existing Cookie header in place;
                    // otherwise it is replaced with the session id.
                    if(! TextUtils.isEmpty(session)) {
                        String cookieName = "Cookie";
                        builder.removeHeader(cookieName);
                        builder.header(cookieName, "sessionid=" + session);
                    }
                }
                catch(Exception e) {
                    CLogger.logAtPriorityWithThrowable("Interceptor", Log.ERROR,  "makeSimpleClient -- problem adding cookies", e);
                }

                CacheControl.Builder cacheBuilder = new CacheControl.Builder();
                cacheBuilder.noCache();
                builder.cacheControl(cacheBuilder.build());

                return chain.proceed(builder.build());
            }
        });

        // Added after the header interceptor, so logging sees the request with the added headers.
        clientBuilder.addNetworkInterceptor(logging);

        SocketFactory sockFactory = createSocketFactory();
        if(null == sockFactory) {
            CLogger.logAtPriority(TAG, Log.ERROR, "makeSimpleClient -- problem: unable to create socket factory. Exiting!");
            return null;
        }

        clientBuilder.socketFactory(sockFactory).build();

        OkHttpClient client = clientBuilder.build();
        return client;
    }

    private static long scaleTimeout(long timeout) {
        // triple time out when Gmn is in progress
        boolean isGmnActive = BaseDownloader.isAnyGmnActive();
        timeout *= ((isGmnActive) ? 3 : 1);
        return timeout;
    }

    public static @Nullable OkHttpClient getClient() {
        return clientWithTimeouts(FAST_CONNECT_DEFAULT,
                                  WRITE_DEFAULT,
                                  READ_DEFAULT);
    }
}
