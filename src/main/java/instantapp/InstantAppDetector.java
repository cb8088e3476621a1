/*
 * Reports whether the app runs as an instant app and caches the answer for one application
 * context. A call with a different application context recomputes the answer and replaces the
 * cache. On Android O and later it asks the PackageManager. On earlier versions it counts the app
 * as instant when the instant apps runtime class can be loaded.
 */
package instantapp;

import com.google.android.gms.common.util.PlatformVersion;
import android.content.Context;


public class InstantAppDetector {
    private static Context cachedContext;
    private static Boolean cachedInstantApp;

    public static synchronized boolean isInstantApp(Context context) {
        Context applicationContext = context.getApplicationContext();
        Context cached = cachedContext;
        if (cached != null) {
            Boolean cachedValue = cachedInstantApp;
            if (cachedValue != null && cached == applicationContext) {
                return cachedValue.booleanValue();
            }
        }
        // The stale value is cleared before recomputing, and the method is synchronized so the two
        // static fields change together.
        cachedInstantApp = null;
        if (PlatformVersion.isAtLeastO()) {
            cachedInstantApp = Boolean.valueOf(applicationContext.getPackageManager().isInstantApp());
        } else {
            // Older platforms: detect the instant apps runtime by its class
            try {
                // Uses the given context's class loader, not the application context's.
                context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                cachedInstantApp = Boolean.TRUE;
            } catch (ClassNotFoundException e) {
                cachedInstantApp = Boolean.FALSE;
            }
        }
        cachedContext = applicationContext;
        return cachedInstantApp.booleanValue();
    }
}
