/*
 * Three lifecycle calls a download component offers: start, stop and release.
 */
package com.evledor.offshore.ported;

public interface DownloadLifecycle {
    void start();

    void stop();

    void release();
}
