/*
 * Receives a paused flag and a record of each request: URI, type, method, size, duration,
 * timestamps, status code, body, ETag and cache-control.
 */
package com.evledor.offshore.ported;

import android.net.Uri;

import org.joda.time.DateTime;

public interface DownloadInfoSink {

    public void setPaused(boolean status);

    public void addDownload(
            Uri uri, String type, String method, long size, long duration,
            DateTime requestTimestamp, int statusCode, DateTime responseTimestamp,
            byte[] message, String eTag, String cacheControl);
}
