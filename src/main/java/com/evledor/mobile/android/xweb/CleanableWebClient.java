package com.evledor.mobile.android.xweb;

/**
 * A web client that drops its references to the fragment and webview when the browser closes.
 */
public interface CleanableWebClient {
    void cleanup();
}
