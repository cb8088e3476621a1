package com.evledor.mobile.android.web;

/**
 * Page events a web client reports to the fragment that owns its webview.
 */
public interface WebClientListener {
    void onPageStarted(String url);

    void onPageFinished(String url);

    void onPageTimeout();
}
