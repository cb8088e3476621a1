/*
 * A java.net.CookieManager whose get and put read and write the WebView's cookie jar, so whatever
 * uses it sees the same cookies as the WebViews. getSingleton builds the one instance and sets up
 * the WebKit cookie manager, and webKitCookieManager is assigned only by that setup. The static
 * saveCookies path is separate: it parses the Set-Cookie headers of a finished connection into
 * PwSettings and SessionHelper. loadSessionCookie copies a changed sessionid from the WebView back
 * into them. Both call PWSharedSettings.savePrefs only when they handled a relevant cookie.
 */
package com.evledor.mobile.android.web;

import android.content.Context;
import android.util.Log;
import android.webkit.ValueCallback;

import app.settings.PwSettings;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.offshore.OffshoreApp;
import com.evledor.util.SessionHelper;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * java.net.CookieManager that keeps its cookies in the WebView's cookie manager.
 */
@SuppressWarnings("unused")
public class WebViewCookieManager extends CookieManager {

    private static final String TAG = "f";
    /**
     * Shared by all instance methods; it stays null until getSingleton has run initWebKitCookies,
     * and the methods that use it throw NullPointerException before then.
     */
    private static android.webkit.CookieManager webKitCookieManager;
    private static boolean acceptCookies;

    public static WebViewCookieManager getSingleton() {
        //-- prefix all log messages with the following 'TAG'
        final String TAG =  WebViewCookieManager.TAG + ".getSingleton -- ";

        // The check and the creation happen under lock, so concurrent first calls create one
        // instance. If setup throws, the error is logged, instance stays null and null is
        // returned; a later call tries again.
        synchronized (lock) {
            if (instance != null) {
                return instance; //-- already instantiated
            }

            try {
                WebViewCookieManager wvCookieManager
                                = new WebViewCookieManager(createCookieStore(), CookiePolicy.ACCEPT_ALL);
                //-- setup once
                boolean acceptCookies = true;
                boolean acceptFileSchemeCookies = true;
                initWebKitCookies(acceptCookies, acceptFileSchemeCookies);

                instance = wvCookieManager;

            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(
                                WebViewCookieManager.TAG, Log.ERROR,
                                TAG + "problem: ",
                                e);
            }

            return instance;
        }
    }

    private static void initWebKitCookies(boolean accept, boolean acceptFileSchemeCookies) {
        final String TAG =  WebViewCookieManager.TAG;
        final String LOG_TAG = TAG + ".init -- ";

        acceptCookies = accept;
        webKitCookieManager = android.webkit.CookieManager.getInstance();

        // Throwing here reaches getSingleton's catch, so instance is never published without a
        // WebKit cookie manager.
        if (webKitCookieManager == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, LOG_TAG + "cannot create webkit cookie manager throwing...");
            throw new IllegalStateException(LOG_TAG + "cannot create webkit cookie manager");
        }

        webKitCookieManager.setAcceptCookie(acceptCookies);
        android.webkit.CookieManager.setAcceptFileSchemeCookies(acceptFileSchemeCookies);
    }

    /**
     * The store goes only to the superclass; get and put below bypass it and getCookieStore
     * throws, so it can't be reached through this class.
     */
    private static CookieStore createCookieStore() {
        Context context = OffshoreApp.getContext();
        return new PersistentCookieStore(context);
    }

    //-- public API --

    public static void saveCookies(HttpURLConnection urlConnection) {
        // Example: the header sessionid=abc; Path=/ gives key sessionid and value abc, so
        // SessionHelper.setSession(abc) runs and updateSessionCookie receives the whole header
        // line; csrftoken=xyz; Path=/ instead goes whole to storeCookies under the URL's host.
        if (urlConnection == null) {
            return;
        }

        boolean writePrefs = false;

        try {
            Map<String, List<String>> headerFieldMap = urlConnection.getHeaderFields();
            Set<String> headerFieldsSet = headerFieldMap.keySet();
            Iterator<String> keyIterator = headerFieldsSet.iterator();

            String path = urlConnection.getURL().toString(); // save using complete path
            String host = StringUtils.getHost(path, true); // save using host

            PwSettings settings = PwSettings.getInstance();

            while (keyIterator.hasNext()) {

                String headerName = keyIterator.next();

                // HttpURLConnection's header map holds the status line under a null key;
                // equalsIgnoreCase(null) is false, so that entry is skipped here.
                if ("Set-Cookie".equalsIgnoreCase(headerName)) {

                    List<String> headerfieldList = headerFieldMap.get(headerName);
                    List<HttpCookie> cookieList = new ArrayList<HttpCookie>(headerfieldList.size());

                    for (String value : headerfieldList) {
                        String splitTokens[] = value.split(";\\s*");

                        String headerValue = splitTokens[0];

                        // Parts without = are ignored. split drops trailing empty strings, so
                        // flag= yields one part and a null value, while a=b=c keeps only b as the
                        // value.
                        if (headerValue.contains(CookieHelper.COOKIE_EQUALS)) {
                            String splitInfo[] = headerValue.split(CookieHelper.COOKIE_EQUALS);
                            int siLength = splitInfo.length;

                            String cookieKey, cookieValue;
                            cookieKey = splitInfo[0];

                            if (1 == siLength) {
                                cookieValue = null;
                            } else {
                                cookieValue = splitInfo[1];
                            }

                            //-- the cookie value is not logged, it may be a session secret
                            CLogger.logAtPriority(
                                            TAG,
                                            Log.DEBUG,
                                            "saveCookies -- " + "Found cookie ; name = " + cookieKey + ", value ~ "
                                                            + ((cookieValue == null) ? "null" : "***"));

                            writePrefs = true; // attempt to write the prefs file at the end of this method

                            boolean isSessionCookie = CookieHelper.SESSIONID_COOKIE_KEY.equals(cookieKey);

                            if (isSessionCookie) {
                                SessionHelper.setSession(cookieValue);
                                settings.updateSessionCookie(value);

                            } else {
                                boolean saved = settings.storeCookies(host, value);

                                if (!saved) {
                                    CLogger.logAtPriority(
                                                    TAG,
                                                    Log.ERROR,
                                                    "saveCookies -- " + "failed to save cookie to cookie jar!");
                                }
                            }

                            writePrefs = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(
                            TAG, Log.ERROR,
                            "saveCookies -- " + "problem extracting/saving cookies",
                            e);
        }

        if (writePrefs) { //-- must be called to write to the shared prefs store
            PWSharedSettings.savePrefs();
        }
    }


    /**
     * Given to removeAllCookies, which runs it once removal is done; the jar is flushed only when
     * removal reports true, and a null result is only logged.
     */
    private ValueCallback<Boolean> flushCallback = new ValueCallback<Boolean>() {
        @Override
        public void onReceiveValue(Boolean o) {
            if (o == null) {
                CLogger.logAtPriority(
                                TAG,
                                Log.ERROR,
                                "onReceiveValue -- " + "got null. Ignoring...");
                return;
            }
            if (o) flushCookies();
        }
    };

    /**
     * Throws NullPointerException if getSingleton has not set webKitCookieManager.
     */
    public void flushCookies () {
        webKitCookieManager.flush();
    }

    //-- Extracts the 'sessionid' value from the webview cookies of the given URL
    public void loadSessionCookie(String fromUrl) {
        final String TAG =  WebViewCookieManager.TAG;
        final String logPrefix  = TAG + ".getSessionCookieFromWebview -- ";
        boolean     writePrefs  = false;

        try {
            if (fromUrl == null) {
                throw new IllegalStateException(logPrefix + "'fromUrl' cannot be null");
            }
            if (webKitCookieManager == null) {
                throw new IllegalStateException(logPrefix + "'mWebKitCookieManager' cannot be null");
            }

            // getCookie returns pairs joined by ; , such as sessionid=u2; csrftoken=x, so
            // splitting on ; and then on = gives each name and value; a null cookie string gives
            // no pairs.
            String cookies      = webKitCookieManager.getCookie(fromUrl);
            String cookieArr[]  = (cookies == null) ? null : cookies.split("; ");
            int    cookieCount  = (cookieArr == null) ? 0 : cookieArr.length;

            for (int i = 0; i < cookieCount; i++) {
                String  key_value[] = cookieArr[i].split("=");
                int     kvCount     = (key_value == null) ? 0 : key_value.length;
                String  cookieKey   = key_value [0];
                String  cookieValue = (1 == kvCount) ? null : key_value[1];

                if (cookieKey.equals(CookieHelper.SESSIONID_COOKIE_KEY)) {
                    try {
                        PwSettings settings = PwSettings.getInstance();

                        //-- handle cases: null->null (i.e. no change) AND null->{userid}, {userid1}->{userid2} (i.e. changed)
                        String sessionid = SessionHelper.getSessionUser();

                        // changed is true when the WebView has no sessionid value but one is
                        // stored, or when its value differs from the stored one; both null, or
                        // equal, means no change. Example: stored u1 and cookie sessionid=u2 give
                        // changed, so the session becomes u2 and the full sessionid=u2 pair is
                        // saved.
                        boolean changed = (cookieValue == null) && (sessionid != null);
                        if ( (!changed)
                             &&
                             ( (cookieValue != null) && (!cookieValue.equals(sessionid)) )
                        ) {
                            changed = true;
                        }

                        if (changed) {
                            // The finally marks prefs for writing even if one of these calls
                            // throws; that exception is then logged by the catch below.
                            try {
                                SessionHelper.setSession(cookieValue);
                                settings.updateSessionCookie(cookieArr[i]);
                            } finally {
                                //-- only write to the prefs file if any of the session IDs changed!
                                writePrefs = true;
                            }
                        }

                    } catch (Exception ex) {
                        CLogger.logAtPriorityWithThrowable(
                                        TAG, Log.ERROR, logPrefix + "problem with key: sessionid ", ex);
                    }
                }
            }

        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(
                            TAG, Log.ERROR, logPrefix + "problem extracting/saving cookies: ", e);
        }

        if (writePrefs) {
            //-- write changes
            PWSharedSettings.savePrefs();
        }
    }

    //-- removes all webview cookies
    public void clearCookies() {
        // Removal runs asynchronously; flushCallback persists the emptied jar once it reports
        // success.
        webKitCookieManager.removeAllCookies(flushCallback);
    }

    /**
     * Returns a map with a single Cookie entry holding the WebView's cookie string for the URL, or
     * an empty map when there is none; requestHeaders is only checked for null.
     */
    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
        if (null == uri || null == requestHeaders)
            throw new IllegalArgumentException("uri/requestHeaders are null");

        String url = uri.toString();
        Map<String, List<String>> cookieMap = new HashMap<String,List<String>>();
        String c = webKitCookieManager.getCookie(url);
        if (null != c) {
            cookieMap.put(COOKIE_KEY, Arrays.asList(c));
        }

        return cookieMap;
    }

    /**
     * Always throws UnsupportedOperationException, so callers must go through get and put.
     */
    @Override
    public CookieStore getCookieStore() {
        //-- prefix all log messages with the following 'TAG'
        final String logPrefix  = TAG + ".getCookieStore -- ";
        final String LOG_LINE   = logPrefix + NO_DIRECT_ACCESS;

        throw new UnsupportedOperationException(LOG_LINE);
    }

    /**
     * value is split on ; and each part is set as its own cookie, so a=1; b=2 becomes
     * setCookie(url, a=1) and then setCookie(url, b=2); a null value throws inside the try and is
     * only logged.
     */
    @SuppressWarnings("unused")
    public void setCookie(String url, String value) {
        //-- prefix all log messages with the following 'TAG'
        final String logPrefix  = TAG + ".setCookie -- ";
        try {
            String SEPARATOR = "; ";
            String[] values = value.split(SEPARATOR);
            for (String v : values) {
                webKitCookieManager.setCookie(url, v);
            }

            if (url != null) {
                url.endsWith("forecast.example");
            }

        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "problem: ", e);
        }
    }

    /**
     * Only Set-Cookie and Set-Cookie2 headers, in any letter case, are passed on, each value
     * unchanged; the null status-line key and all other headers are logged as skipped. The jar is
     * flushed after every call, even when nothing was set.
     */
    @SuppressWarnings("unused")
    @Override public void put(URI uri, Map<String, List<String>> responseHeaders)
    {
        //-- prefix all log messages with the following 'TAG'
        final String logPrefix  = TAG + ".put -- ";

        if ((uri == null) || (responseHeaders == null)) {
            CLogger.logAtPriority(TAG, Log.ERROR, logPrefix + "uri or responseHeaders were null. Exiting!");
            return;
        }

        //-- blindly set all cookies
        String url = uri.toString();

        for (String headerName : responseHeaders.keySet()) {
            // ignore headers which aren't cookie related
            if (headerName != null
                &&
                (headerName.equalsIgnoreCase("Set-Cookie2")
                 ||
                 headerName.equalsIgnoreCase("Set-Cookie")))
            {
                // Set-Cookie and Set-Cookie2 values both go whole to the WebView's setCookie, one
                // value at a time.
                for (String value : responseHeaders.get(headerName)) {
                    CLogger.logAtPriority(TAG, Log.DEBUG, logPrefix + "setting cookie: " + headerName);
                    webKitCookieManager.setCookie(url, value);
                }
            } else {
                CLogger.logAtPriority(TAG, Log.DEBUG, logPrefix + "Skipping header: " + headerName);
            }
        }

        flushCookies();
    }

    /**
     * Header name for the single entry that get returns.
     */
    private static final    String COOKIE_KEY       = "Cookie";
    private static final    boolean SHOW_SET_COOKIE =  false;

    /**
     * Private so that only getSingleton creates instances.
     */
    private WebViewCookieManager(CookieStore store, CookiePolicy cookiePolicy) {
        super(store, cookiePolicy);
    }

    /**
     * Read and written under lock in getSingleton.
     */
    private static WebViewCookieManager instance  = null;
    private static final String NO_DIRECT_ACCESS = "no direct access!";
    private static final Object lock = new Object();
}
