package com.evledor.mobile.android.xweb;

import com.evledor.mobile.android.web.WebViewErrorReason;

/**
 * What a webview fragment and its bridge ask of the resource client that serves the pages' tiles.
 */
public interface ResourceClientListener {
    void cleanup();

    int getProgress();

    String getTileUrl(String tileName);

    boolean hasMapTile(String tileName);

    void setLastErrorReason(WebViewErrorReason reason);
}
