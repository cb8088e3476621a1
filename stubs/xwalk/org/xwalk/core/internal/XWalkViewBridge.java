// Stand-in for Crosswalk's org.xwalk.core.internal.XWalkViewBridge (the Crosswalk web engine is
// not served): the view's internal side, which the app reaches by reflection for its settings.
package org.xwalk.core.internal;

import android.webkit.WebView;

public class XWalkViewBridge {
    private final XWalkSettingsInternal settings;

    public XWalkViewBridge(WebView webView) {
        settings = new XWalkSettingsInternal(webView.getSettings());
    }

    public XWalkSettingsInternal getSettings() {
        return settings;
    }
}
