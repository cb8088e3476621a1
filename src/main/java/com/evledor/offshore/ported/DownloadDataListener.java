/*
 * Lets a listener hear when a DownloadTask starts and when it receives byte chunks.
 */
package com.evledor.offshore.ported;

public interface DownloadDataListener {
    public void onDownloadStarted(DownloadTask task);

    public void onDataReceived(DownloadTask task, byte[] data);
}
