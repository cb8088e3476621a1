/*
 * Stand-in for Google Play's APK expansion downloader library (com.google.android.vending.expansion),
 * which no registry serves and whose service is the store's. Only the members PWDownloaderActivity
 * and PWDownloaderService use. Here the store has no expansion file to send: no download starts,
 * and the activity's own check of the expansion file on storage runs.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The store's download service: it has nothing to download here and binds no client. */
public abstract class DownloaderService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
