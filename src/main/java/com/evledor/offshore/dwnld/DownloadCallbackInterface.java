package com.evledor.offshore.dwnld;

/**
 * Receives the taps a download list passes on to its host.
 */
public interface DownloadCallbackInterface extends ViewClickListener {
}
