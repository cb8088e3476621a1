package com.evledor.offshore.dwnld;

/**
 * Told by {@link DownloadWebFragment#setupForDownload(DownloadWebRow, SetupListener)} when a row
 * is ready to start.
 */
public interface SetupListener {
    void onSetupDone(DownloadWebRow row, boolean ready);
}
