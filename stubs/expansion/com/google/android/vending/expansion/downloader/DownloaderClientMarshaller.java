/*
 * Stand-in for Google Play's APK expansion downloader library (com.google.android.vending.expansion),
 * which no registry serves and whose service is the store's. Only the members PWDownloaderActivity
 * and PWDownloaderService use. Here the store has no expansion file to send: no download starts,
 * and the activity's own check of the expansion file on storage runs.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

public class DownloaderClientMarshaller
{
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;
    public static final int DOWNLOAD_REQUIRED = 2;

    /** A client stub whose messenger the service would report to; the service never connects here. */
    public static IStub CreateStub(final IDownloaderClient client, final Class<?> downloaderService)
    {
        return new IStub()
        {
            private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()));

            @Override
            public Messenger getMessenger()
            {
                return messenger;
            }

            @Override
            public void connect(Context c)
            {
            }

            @Override
            public void disconnect(Context c)
            {
            }
        };
    }

    /** The store lists no expansion file for this app here, so no download is started. */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
                                                     Class<?> serviceClass) throws PackageManager.NameNotFoundException
    {
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return NO_DOWNLOAD_REQUIRED;
    }
}
