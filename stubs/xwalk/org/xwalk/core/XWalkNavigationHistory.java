// Stand-in for Crosswalk's org.xwalk.core.XWalkNavigationHistory (the Crosswalk web engine is not
// served): the view's back/forward list, handed on to the host WebView.
package org.xwalk.core;

import android.webkit.WebView;

public class XWalkNavigationHistory {
    private final WebView webView;

    XWalkNavigationHistory(WebView webView) {
        this.webView = webView;
    }

    public void clear() {
        webView.clearHistory();
    }
}
