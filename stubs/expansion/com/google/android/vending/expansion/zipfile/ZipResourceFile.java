/*
 * Stand-in for Google Play's APK expansion downloader library (com.google.android.vending.expansion),
 * which no registry serves and whose service is the store's. Only the members PWDownloaderActivity
 * and PWDownloaderService use. Here the store has no expansion file to send: no download starts,
 * and the activity's own check of the expansion file on storage runs.
 */
package com.google.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Read access to the entries of an expansion zip file, on java.util.zip. */
public class ZipResourceFile
{
    public static final class ZipEntryRO
    {
        public final String mFileName;
        public final long mCompressedLength;
        public final long mUncompressedLength;
        public final long mCRC32;

        private final String mZipFileName;

        ZipEntryRO(String zipFileName, ZipEntry entry)
        {
            mZipFileName = zipFileName;
            mFileName = entry.getName();
            mCompressedLength = entry.getCompressedSize();
            mUncompressedLength = entry.getSize();
            mCRC32 = entry.getCrc();
        }

        public String getZipFileName()
        {
            return mZipFileName;
        }
    }

    private final ZipFile zip;
    private final String zipFileName;

    public ZipResourceFile(String zipFileName) throws IOException
    {
        zip = new ZipFile(zipFileName);
        this.zipFileName = zipFileName;
    }

    public ZipEntryRO[] getAllEntries()
    {
        ArrayList<ZipEntryRO> entries = new ArrayList<>();
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); )
        {
            ZipEntry entry = e.nextElement();
            if (!entry.isDirectory())
                entries.add(new ZipEntryRO(zipFileName, entry));
        }
        return entries.toArray(new ZipEntryRO[0]);
    }

    /** The entry's bytes, or null when the file has no such entry. */
    public InputStream getInputStream(String assetPath) throws IOException
    {
        ZipEntry entry = zip.getEntry(assetPath);
        return entry == null ? null : zip.getInputStream(entry);
    }
}
