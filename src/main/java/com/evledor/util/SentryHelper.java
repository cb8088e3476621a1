/*
 * Sets up Sentry error reporting for the app and shapes every event it sends. setupSentry runs
 * once per initialized flag: it makes a cache folder, then has SentryAndroid.init call
 * configureOptions, which sets the cache, the DSN, the in-app packages and a beforeSend hook. Each
 * outgoing event then goes through beforeSend, which may drop it, attaches the user's email and
 * calls addPWExtras to add tags and extras about the device, network, user, versions and settings.
 * close clears the flag so a later setupSentry initializes again.
 */
package com.evledor.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.web.PWGWebViewFragment;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.ported.ServerCredentials;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;

import app.constants.AppConstants;
import app.settings.PwSettings;

import io.sentry.Hint;
import io.sentry.SendCachedEnvelopeFireAndForgetIntegration;
import io.sentry.SendFireAndForgetEnvelopeSender;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.protocol.User;

import java.io.File;
import java.net.URLEncoder;

/**
 * class used to configure and setup Sentry 
 *  
 */
public class SentryHelper {

    private static final String TAG = "SentryHelper";

    public static final String ACTIVITY = "activity";
    public static final String APP = "app";

    public static final String PRINTABLE_NULL = "-null-"; // printable stand-in for null values

    /**
     * Static, shared by every caller; set only after SentryAndroid.init returns without throwing,
     * and cleared only by close.
     */
    private static boolean initialized = false;

    /**
     * Resets the initialized flag so setupSentry can initialize again. The flush argument only
     * decides whether Sentry.close() is called.
     */
    public static void close(boolean flush) {
        // The flag is cleared even when flush is false, so a later setupSentry call runs init
        // again although Sentry was not closed here.
        initialized = false;
        if (flush) {
            Sentry.close();
        }
    }

    /**
     * Builds the DSN by joining its pieces in order: the https scheme, the two key parts, an "@"
     * and the host, then "/" and the project id.
     */
    private static String getDsn() {
        StringBuilder sb = new StringBuilder(100);

        sb.append("https://");
        sb.append("SENTRY_KEY_PART_1");
        sb.append("SENTRY_KEY_PART_2");
        sb.append("@");
        sb.append("sentry.vendor.example");
        sb.append("/SENTRY_PROJECT_ID");

        return sb.toString();
    }

    /**
     * create the Sentry cache
     *
     * @return the cache dir path, or null
     */
    private static String createSentryCache() {
        // Each failure path returns null instead of throwing, and setupSentry then goes on with
        // caching disabled.
        Context context = OffshoreApp.getContext();
        if (context == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, "SentryHelper.createSentryCache -- context is null. Yikes.");

            return null;
        }

        String cachePath;
        File cacheDir;
        File sentryDir;

        cacheDir = context.getFilesDir();
        // The app's files directory must already exist; it is not created here, only its "Sentry"
        // child is.
        if ((cacheDir == null) || !cacheDir.exists()) {
            return null;
        }

        sentryDir = new File(cacheDir, "Sentry");
        // An existing Sentry folder is reused as is, so repeated calls return the same path
        // without touching the disk.
        if (!sentryDir.exists()) {
            if (!sentryDir.mkdirs()) {
                CLogger.logAtPriority(TAG, Log.ERROR, "SentryHelper.createSentryCache -- failed to make Sentry's cache dir");

                return null;
            }
        }

        cachePath = sentryDir.getPath();

        return cachePath;
    } // create SentryCache

    /**
     * Add PW data
     *
     * @param event
     * @return the event
     */
    public static SentryEvent addPWExtras(SentryEvent event) {

        // Each group of extras below has its own try, so one group's failure does not stop the
        // later groups; extras set before the failing call in that group stay on the event.
        String  catTag;
        int     errCount;
        String  activityExtra;
        String  acctType;
        String  srvr;
        String  prodName;
        PwSettings settings;

        catTag   = "addPWExtras -- ";
        // Counts failed groups, not failed fields: if the user-info and webview groups both throw,
        // "pw-extras-errors" is 2.
        errCount = 0;

        try {
            try {
                event.setTag(APP, "Offshore");

                // build type
                event.setExtra("build-type", AppUtils.getVendorName());
            } catch (Exception e) {
                CLogger.errorWithThrowable(TAG, catTag + "problem with app name", e);
                errCount += 1;
            }

            // device info
            try {
                // The device strings are URL-encoded as UTF-8; a failure in any of them skips the
                // rest of this group, including the friendly name.
                event.setExtra("dev-name", URLEncoder.encode(AppUtils.getProduct(), "UTF-8"));
                event.setExtra("dev-model", URLEncoder.encode(AppUtils.getDeviceModel(), "UTF-8"));
                event.setExtra("dev-mnfr", URLEncoder.encode(AppUtils.getManufacturer(), "UTF-8"));
                OffshoreSettingsManager.getInstance();
                prodName = SettingsManager.getSettingAsString("Client_DeviceFriendlyName");
                // Null values are replaced with PRINTABLE_NULL so the extra is always present and
                // shows a visible marker instead of being missing.
                if (prodName == null) {
                    prodName = PRINTABLE_NULL;
                }
                event.setExtra("dev-fdly-name", URLEncoder.encode(prodName, "UTF-8"));
            } catch (Exception e) {
                CLogger.errorWithThrowable(TAG, catTag + "problem with device info: ", e);
                errCount += 1;
            }

            // recent activity
            try {
                activityExtra = OffshoreApp.getLastActivityName();
                if (activityExtra == null) {
                    activityExtra = PRINTABLE_NULL;
                }
                event.setExtra("act-lastname", activityExtra);
            } catch (Exception e) {
                CLogger.errorWithThrowable(TAG, catTag + "problem with activity info: ", e);
                errCount += 1;
            }

            // network info
            try {
                event.setExtra("net-wifi", PWConnectionHelper.isWifiConnected());
                event.setExtra("net-cellular", PWConnectionHelper.isCellularConnected());
                event.setExtra("net-fixed", PWConnectionHelper.isFixedConnected());
                srvr = AppConstants.getServerNameSetting();
                event.setExtra("srvr", srvr);
            } catch (Exception e) {
                CLogger.errorWithThrowable(TAG, catTag + "problem with connection/network info: ", e);
                errCount += 1;
            }

            // user info
            try {
                String userAcct = ServerCredentials.getUsername();
                // isEmpty here also maps an empty username to PRINTABLE_NULL, while the other
                // fields map only null.
                if (TextUtils.isEmpty(userAcct)) {
                    userAcct = PRINTABLE_NULL;
                }
                event.setExtra("user-name", userAcct);

                acctType = UserInfoHelper.getUserProduct();
                if (acctType == null) {
                    acctType = PRINTABLE_NULL;
                }
                event.setExtra("user-reg", acctType);

                // acctType is reused: "user-reg" gets the user product, and "user-prod" gets the
                // full account type.
                acctType = UserInfoHelper.getFullAccountType();
                if (acctType == null) {
                    acctType = PRINTABLE_NULL;
                }
                event.setExtra("user-prod", acctType);
            } catch (Exception e) {
                CLogger.errorWithThrowable(TAG, catTag + "problem with user info: ", e);
                errCount += 1;
            }

            // query user agent(s)
            settings = PwSettings.getInstance();
            // settings is fetched outside this guard, so if PwSettings.getInstance throws, the
            // outer catch takes it and the remaining groups and the error count are skipped.
            try {
                // std.
                String ua = settings.getUserAgent(false);
                if (ua == null) {
                    ua = PRINTABLE_NULL;
                }
                event.setExtra("ua-std", ua);

                // dflt.
                ua = PWGWebViewFragment.getDefaultUserAgent();
                if (ua == null) {
                    ua = PRINTABLE_NULL;
                }
                event.setExtra("ua-dflt", ua);
            } catch (Exception e) {
                CLogger.errorWithThrowable(TAG, catTag + "problem with user agents", e);
                errCount += 1;
            }

            // version info
            try {
                event.setExtra("v-runtime", AppUtils.getVmType().toString());
                event.setExtra("v-name", AppUtils.getVersionNameFromManifest());
                event.setExtra("v-code", AppUtils.getVersionCodeAsString());
            } catch (Exception e) {
                CLogger.errorWithThrowable(TAG, catTag + "problem with app info: ", e);
                errCount += 1;
            }

            // store info
            try {
                String nsname = SettingsManager.getInstance().getName();
                if (nsname == null) {
                    nsname = PRINTABLE_NULL;
                }
                event.setExtra("s-name", nsname);
            } catch (Exception e) {
                CLogger.errorWithThrowable(TAG, catTag + "problem with app store info: ", e);
                errCount += 1;
            }

            // webview info
            try {
                // A missing webview package or version is reported as "???" and not as
                // PRINTABLE_NULL.
                event.setExtra("wv-pkg", SettingsManager.getSettingAsStringOrDefault("Internal_WebViewPackage", "???"));
                event.setExtra("wv-ver", SettingsManager.getSettingAsStringOrDefault("Internal_WebViewVersion", "???"));
            } catch (Exception e) {
                CLogger.errorWithThrowable(TAG, catTag + "problem with webview info: ", e);
                errCount += 1;
            }

            // offline/online status
            try {
                event.setExtra("sm-Internal_OfflineOverride", SettingsManager.isOfflineOverridden());
                event.setExtra("sm-Client_Offline", SettingsManager.getSettingAsBooleanWithConversion(SettingsManager.CLIENT_OFFLINE_KEY));
                // activityExtra is reused for the current page; it is URL-encoded only when
                // non-null, so the null marker itself is not encoded.
                activityExtra = SettingsManager.getCurrentPage();
                if (activityExtra == null) {
                    activityExtra = PRINTABLE_NULL;
                } else {
                    activityExtra = URLEncoder.encode(activityExtra, "UTF-8");
                }
                event.setExtra("sm-App_CurrentPage", activityExtra);
            } catch (Exception e) {
                CLogger.errorWithThrowable(TAG, catTag + "problem with online statuses: ", e);
                errCount += 1;
            }

            // The error-count extra is added only when at least one group failed, so a clean event
            // has no such key.
            if (errCount > 0) {
                event.setExtra("pw-extras-errors", errCount);
            }
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, catTag + "problem adding extras to event: ", e);
        }

        return event;
    } // addPWExtras

    /**
     * Customize outgoing Sentry event
     *
     * @param event
     * @return the event, or null to drop it
     */
    private static SentryEvent beforeSend(SentryEvent event, Hint hint) {

        // Returning null tells Sentry to drop the event, so nothing is sent unless
        // BaseDownloader.isWebOrSatelliteTab is true.
        if (!BaseDownloader.isWebOrSatelliteTab()) {
            return null;
        }

        // drop all DEBUG level events
        if (SentryLevel.DEBUG.equals(event.getLevel())) {
            // This check comes before any extras are built, so dropped DEBUG events cost no
            // settings or network lookups.
            return null;
        }

        // attach the known user to the event
        String email = ServerCredentials.getUsername();
        // A null or empty username leaves the event's user as Sentry set it; otherwise a new User
        // holding only the email replaces it.
        if (!TextUtils.isEmpty(email)) {
            User user = new User();
            user.setEmail(email);
            event.setUser(user);
        }

        return addPWExtras(event);
    } // beforeSend

    /**
     * configure Sentry options
     *
     * @param cachePath
     * @param options
     */
    private static void configureOptions(String cachePath, SentryAndroidOptions options) {

        // Caps the on-disk envelope cache at 50 items; cachePath may be null when
        // createSentryCache failed.
        options.setMaxCacheItems(50);
        options.setCacheDirPath(cachePath);
        // The sender gets the cache path from a lambda that calls createSentryCache again on each
        // use, so the folder is recreated if it was removed after setup.
        options.addIntegration(new SendCachedEnvelopeFireAndForgetIntegration(new SendFireAndForgetEnvelopeSender(() -> {

            return SentryHelper.createSentryCache();
        }
        )));

        options.setEnableUncaughtExceptionHandler(false);   // do NOT allow Sentry to replace the existing handler
        // Only explicit events are reported; Sentry does not open or close sessions on its own.
        options.setEnableAutoSessionTracking(false);
        options.setDsn(getDsn());

        // Stack frames from these three package prefixes are marked as in-app code in reported
        // events.
        options.addInAppInclude("com.evledor.mobile.android");
        options.addInAppInclude("com.evledor.offshore");
        options.addInAppInclude("com.evledor.tracker");

        // Routes every outgoing event through beforeSend, which may drop it or return it with user
        // and extras added.
        options.setBeforeSend((event, hint) -> SentryHelper.beforeSend(event, hint));
    } // configureOptions

    /**
     * @param context
     */
    public static void setupSentry(Context context) {
        // Makes repeated calls no-ops until close clears the flag.
        if (initialized) {
            return; // skip if sentry already setup
        }

        try {
            // force creation of sentry cache folder
            String cachePath = createSentryCache();
            // A null path is logged but setup still goes on; Sentry is then initialized with a
            // null cache dir.
            if (cachePath == null) {
                CLogger.logAtPriority(TAG, Log.ERROR, "SentryHelper.setupSentry -- cache path not set; caching => DISABLED");
            }

            SentryAndroid.init(context, (options) -> configureOptions(cachePath, options));

            // Reached only when init did not throw; after a failure the flag stays false, so the
            // next call tries again.
            initialized = true;

            CLogger.unconditionalInfo(TAG, "Sentry setup complete for: " + context.getClass().getSimpleName());
        } catch (Throwable t) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "SentryHelper.setupSentry -- problem setting up Sentry: ", t);
        }
    } // setupSentry

} // SentryHelper
