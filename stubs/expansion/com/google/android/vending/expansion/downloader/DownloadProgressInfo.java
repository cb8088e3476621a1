/*
 * Stand-in for Google Play's APK expansion downloader library (com.google.android.vending.expansion),
 * which no registry serves and whose service is the store's. Only the members PWDownloaderActivity
 * and PWDownloaderService use. Here the store has no expansion file to send: no download starts,
 * and the activity's own check of the expansion file on storage runs.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo
{
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining; // milliseconds
    public float mCurrentSpeed; // bytes per millisecond

    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed)
    {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
        mTimeRemaining = timeRemaining;
        mCurrentSpeed = currentSpeed;
    }
}
