// Stand-in for Crosswalk's org.xwalk.core.XWalkPreferences (the Crosswalk web engine is not
// served): the remote-debugging switch, handed on to the host WebView's contents debugging.
package org.xwalk.core;

import android.webkit.WebView;

public final class XWalkPreferences {
    public static final String REMOTE_DEBUGGING = "remote-debugging";

    private XWalkPreferences() {
    }

    public static void setValue(String key, boolean enabled) {
        if (REMOTE_DEBUGGING.equals(key)) {
            WebView.setWebContentsDebuggingEnabled(enabled);
        }
    }
}
