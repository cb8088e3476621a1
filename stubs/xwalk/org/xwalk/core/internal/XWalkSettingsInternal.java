// Stand-in for Crosswalk's org.xwalk.core.internal.XWalkSettingsInternal (the Crosswalk web engine
// is not served): the settings the app sets by reflection (DOM storage, overview mode, file access,
// app cache path), handed on to the host WebView's WebSettings.
package org.xwalk.core.internal;

import android.webkit.WebSettings;

public class XWalkSettingsInternal {
    private final WebSettings settings;

    public XWalkSettingsInternal(WebSettings settings) {
        this.settings = settings;
    }

    public void setDomStorageEnabled(boolean enabled) {
        settings.setDomStorageEnabled(enabled);
    }

    public void setLoadWithOverviewMode(boolean overview) {
        settings.setLoadWithOverviewMode(overview);
    }

    public void setAllowFileAccess(boolean allow) {
        settings.setAllowFileAccess(allow);
    }

    /** The host WebView keeps no application cache; the path is not used. */
    public void setAppCachePath(String path) {
    }
}
