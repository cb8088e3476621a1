/*
 * Names the kinds of downloader; DownloadSatfiFragment uses SATFI's name as a key.
 */
package com.evledor.offshore.dwnld;

import androidx.annotation.Keep;

@Keep
public enum DownloaderType {
    NONE,
    TAB,
    WEB,
    IRIDIUM,
    IRIDIUMEXEC,
    OPTIMIZER,
    SATFI,
    XGATE,
    SATELLITE,
    EMAIL
}
