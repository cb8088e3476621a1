/*
 * Stand-in for Google Play's APK expansion downloader library (com.google.android.vending.expansion),
 * which no registry serves and whose service is the store's. Only the members PWDownloaderActivity
 * and PWDownloaderService use. Here the store has no expansion file to send: no download starts,
 * and the activity's own check of the expansion file on storage runs.
 */
package com.google.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport
{
    /** The app's main (and patch) expansion zip on shared storage, or null when there is none. */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException
    {
        String pkg = ctx.getPackageName();
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg);
        File main = new File(dir, "main." + mainVersion + "." + pkg + ".obb");
        if (mainVersion > 0 && main.isFile())
            return new ZipResourceFile(main.getPath());
        File patch = new File(dir, "patch." + patchVersion + "." + pkg + ".obb");
        if (patchVersion > 0 && patch.isFile())
            return new ZipResourceFile(patch.getPath());
        return null;
    }
}
