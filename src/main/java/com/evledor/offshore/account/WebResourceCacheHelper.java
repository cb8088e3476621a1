package com.evledor.offshore.account;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.xweb.PWXWebViewFragment;

import org.xwalk.core.XWalkView;

import app.constants.AppConstants;

/**
 * Looks at the resources a Crosswalk registration page asks for. The app's own login URL
 * (com.evledor.offshore://login) ends registration and closes the web fragment, as
 * OffshoreResourceClient does for the system WebView.
 */
public class WebResourceCacheHelper {

    private static final String TAG = WebResourceCacheHelper.class.getSimpleName();

    public static void handleRequest(XWalkView view, String url, final PWXWebViewFragment webFragment) {
        if (view == null || webFragment == null || url == null || !url.startsWith(AppConstants.OFFSHORE_LOGIN_PREFIX)) {
            return;
        }
        CLogger.infoWithTag(TAG, "handleRequest -- login requested, closing registration: " + url);
        // requests arrive off the main thread
        view.post(new Runnable() {
            public void run() {
                webFragment.finishFragment();
            }
        });
    }
}
