package com.evledor.mobile.android.xweb;

/**
 * Marks a fragment that shows a web page for its host; the page callbacks themselves come from the
 * webview fragment it extends.
 */
public interface WebPageListener {
}
