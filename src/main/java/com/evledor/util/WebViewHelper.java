package com.evledor.util;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.web.PWGWebViewFragment;
import com.evledor.mobile.android.web.WebViewRefHolder;

/**
 * WebViewHelper - access to the current webview fragment.
 */

public class WebViewHelper {

    private static final String TAG = "WebHlpr";

    /**
     * Get the webview fragment if available
     *
     * @return the fragment, or null
     */
    public static PWGWebViewFragment getWebviewFragment() {

        PWGWebViewFragment webFrag;
        WebViewRefHolder holder;

        // A null holder is only logged. The call below then throws and is caught, so null is
        // returned.
        holder = WebViewRefHolder.getInstance();
        if (holder == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, "WebHlpr.getWebviewFragment -- "+"PWGWebViewFragRef; getSingleton returned null! Yikes!!!");
        }

        webFrag = null;
        try {
            webFrag = holder.getWebViewFragment();
        } catch (Exception ex) {
            CLogger.errorWithThrowable(TAG, "WebHlpr.getWebviewFragment -- "+"Unable to get webviewFragment", ex);
        }

        // Null means no webview fragment exists right now, and callers must check for it.
        if (webFrag == null) {
            // no webview fragment, return with error
            CLogger.infoWithTag(TAG, "WebHlpr.getWebviewFragment -- "+"webFrag is null [webview may not currently exist?]");
            return null;
        }

        return webFrag;
    } // getWebviewFragment
} // WebViewHelper
