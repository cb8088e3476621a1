/*
 * Stand-in for Google Play's APK expansion downloader library (com.google.android.vending.expansion),
 * which no registry serves and whose service is the store's. Only the members PWDownloaderActivity
 * and PWDownloaderService use. Here the store has no expansion file to send: no download starts,
 * and the activity's own check of the expansion file on storage runs.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub
{
    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}
