/*
 * Keeps basic-auth data in app settings and clears it together with the WebView's stored HTTP auth
 * logins. Both public calls do their work on the main thread. When already there they run it
 * inline; otherwise they post a Runnable to a Handler on the main looper and return before it
 * runs. Clearing removes the WebView database logins first (API 26 and up only), then writes null
 * for the user, password and host setting keys, while saving writes only the host key. Failures
 * are logged, not thrown to the caller.
 */
package com.evledor.mobile.android.web;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebViewDatabase;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.OffshoreApp;

/**
 * Basic auth helper class.
 */
public class BasicAuthHelper {
    private   static final String TAG = "d";

    /**
     * Setting keys written through SettingsManager; clearing stores null under all three, while
     * saveBasicAuthHost writes only the host key.
     */
    private   static final String AUTH_USER_KEY = "Internal_BasicAuthUser";
    private   static final String AUTH_PASS_KEY = "Internal_BasicAuthPassword";
    private   static final String AUTH_HOST_KEY = "Internal_BasicAuthHost";

    private   static final String BASIC_AUTH_REALM = "Offshore-DEV";


    /**
     * Gives the posted anonymous Runnables the class log tag for their error lines.
     */
    static String getTag() {
        return TAG;
    }

    public static void clearBasicAuthCredentials() {
        // Off the main thread the clearing below is only queued, so the settings may still hold
        // the old values when this method returns.
        if (AppUtils.isOnMainThread()) {
            clearCredentials();

        } else {
            Handler handler = createMainHandler();

            if (handler == null) {
                CLogger.logAtPriority(TAG, Log.ERROR,
                                "clearBasicAuthCredentials -- handler was null. Exiting...");
                return;
            }

            handler.post(new Runnable() {
                    final String RUNNABLE_TAG = "R-clearCredentials";

                    public void run() {
                        try {
                            clearCredentials();

                        } catch(Exception e) {
                            CLogger.logAtPriorityWithThrowable(
                                getTag(), Log.ERROR,
                                "clearBasicAuthCredentials -- problem: ",
                                e);
                        }
                    }
            });
        }
    }

    /**
     * clearWebViewCredentials catches its own exceptions, so a WebView failure does not stop the
     * settings from being cleared; an exception from the user key write, however, skips the
     * password and host writes and lands in the catch below.
     */
    private static void clearCredentials() {
        try {
            clearWebViewCredentials();

            SettingsManager.addSettingNative(AUTH_USER_KEY, null, "clearCredentials -- ");
            SettingsManager.addSettingNative(AUTH_PASS_KEY, null, "clearCredentials -- ");

            // Clearing the host goes through setHost, so it also logs the null-host warning.
            setHost(null);

        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(
                            TAG, Log.ERROR,
                            "clearCredentials -- problem: ",
                            e);
        }
    }

    /**
     * Below API 26 the guard skips the WebView database entirely, leaving its stored logins in
     * place while the settings keys are still cleared.
     */
    @TargetApi(26)
    private static void clearWebViewCredentials() {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                WebViewDatabase db = getWebViewDatabase();

                // If getWebViewDatabase returned null this call throws NullPointerException, which
                // the catch below logs.
                db.clearHttpAuthUsernamePassword();

            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                                "clearWVDBCredentials -- problem: ", e);
            }
        }
    }

    private static Handler createMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    private static WebViewDatabase getWebViewDatabase() {
        WebViewDatabase webViewDatabase;
        // A Throwable from getInstance is logged and rethrown unchanged; a null instance is logged
        // and returned to the caller.
        try {
            webViewDatabase = WebViewDatabase.getInstance(OffshoreApp.getContext());

        } catch (Throwable t) {
            CLogger.logAtPriority(TAG, Log.ERROR,
                            TAG + ".getWebviewDatabase -- returning null!");
            throw t;
        }

        if (webViewDatabase == null) {
            CLogger.logAtPriority(TAG, Log.ERROR,
                            TAG + ".getWebviewDatabase -- returning null!");
        }

        return webViewDatabase;
    }

    //-- stores basic auth 'host' info for 'setHttpAuthUsernamePassword' call against selected webview

    /**
     * Saves basic authentication host
     * @param host  host to save for basic auth
     */
    public static void saveBasicAuthHost(final String host) {
        // As in clearBasicAuthCredentials, a call off the main thread only posts the write; host
        // is final so the Runnable can capture it.
        if (AppUtils.isOnMainThread()) {
            setHost(host);

        } else {
            Handler handler = createMainHandler();

            if (handler == null) {
                CLogger.logAtPriority(TAG, Log.ERROR,
                                "saveBasicAuthHost -- handler was null. Exiting...");
                return;
            }

            handler.post(new Runnable() {
                    final String RUNNABLE_TAG = "R-saveBasicAuthHost";

                    public void run() {
                        try {
                            setHost(host);

                        } catch(Exception e) {
                            CLogger.logAtPriorityWithThrowable(
                                            getTag(), Log.ERROR,
                                            "saveBasicAuthHost -- problem: ",
                                            e);
                        }
                    }
            });
        }
    }

    /**
     * A null host is still written, after a warning; this is how clearCredentials removes the
     * stored host.
     */
    private static void setHost(String host) {
        if (host == null) {
            CLogger.logAtPriority(TAG, Log.WARN,
                            "setHost --" + "WARNING: host is null!");
        }
        SettingsManager.addSettingNative(AUTH_HOST_KEY, host, "setHost --");
    }
}
