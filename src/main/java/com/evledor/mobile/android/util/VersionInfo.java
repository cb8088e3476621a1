/*
 * Holds an app's version code and name and reads them from the package manager for the context's
 * own package, falling back to -1 and "Unknown" when the lookup fails.
 */
package com.evledor.mobile.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

public class VersionInfo
{
    private static final String TAG = "Vers";

    /**
     * Long so it can hold the value from getLongVersionCode; the package-private constructor
     * widens an int into it.
     */
    public long versionCode;
    public String versionName;

    
    //----------------------------------------------------------------------------------------------
    VersionInfo( final int code, final String name )
    {
        versionCode = code;
        versionName = name;
    }


    //----------------------------------------------------------------------------------------------
    public static VersionInfo readFromPackage( final Context context )
    {
        VersionInfo result = new VersionInfo(-1, "Unknown");

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists only from API 28 (P), so older devices read the deprecated
            // int versionCode field instead.
            long version_code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
            String version_name = packageInfo.versionName;

            result.versionCode = version_code;
            result.versionName = version_name;
        }
        catch (Exception e) {
            // Any failure, including a null context or a missing package, leaves the -1 and
            // Unknown defaults in the returned object.
            CLogger.errorWithThrowable(TAG, "setVersionInfo -- oops", e);
        }

        return result;
    }

}
