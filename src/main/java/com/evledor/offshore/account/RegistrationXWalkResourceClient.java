/*
 * Passes each resource request made by an XWalk web view to WebResourceCacheHelper, along with the
 * view and this client's fragment, and never supplies cached content itself. Load errors go to the
 * inherited connection-error handler, except unsupported-scheme errors on the login callback URL,
 * which are dropped. The empty init hook runs after construction and again after each handled
 * error.
 */
package com.evledor.offshore.account;

import androidx.annotation.Keep;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.web.WebViewErrorReason;
import com.evledor.mobile.android.xweb.PWXWebViewFragment;
import com.evledor.mobile.android.xweb.ResourceClientListener;
import com.evledor.offshore.xweb.OXWalkResourceClient;

import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;

/**
 * This class receives callbacks when resources are requested.
 * 
 */
@Keep
public class RegistrationXWalkResourceClient extends OXWalkResourceClient implements ResourceClientListener
{

    private static String TAG = RegistrationXWalkResourceClient.class.getSimpleName();

    public RegistrationXWalkResourceClient(XWalkView panel, PWXWebViewFragment webFragment)
    {
        super(panel, webFragment);
        // This is the same empty hook that onReceivedLoadError runs again after handling an error.
        init();
    }

    /**
     * * * * * * * * * * * * * ABSTRACT METHOD IMPLEMENTATION * * * * * * * * * * * * *
     */

    @Override
    protected CachedResource getResourceFromCache(XWalkView panel, XWalkWebResourceRequest request)
    {
        String url = urlFromRequest(request);
        if (url == null)
        {
            CLogger.error(TAG, "getResourceFromCache -- url is null!");
        }

        // nothing is served from the cache; the request is only passed on to the helper
        WebResourceCacheHelper.handleRequest(panel, url, getWebViewFragment());

        // Null is returned on every path, including when the url is null.
        return null;
    }

    @Override
    protected void init()
    {

    }

    @Override
    public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl)
    {
        // ignore the error for com.evledor.offshore://login
        if (WebViewErrorReason.ERROR_UNSUPPORTED_SCHEME.code == errorCode && failingUrl != null && failingUrl.startsWith("com.evledor.offshore://login"))
        {
            return;
        }
        else
        {
            // Any other error code, or an unsupported-scheme error on a different URL, reaches the
            // shared handler with this client's fragment.
            handleConnectionError(view, errorCode, description, failingUrl, this.getWebViewFragment());
            // init is empty here, so this call does nothing unless a subclass overrides it.
            init();
        }
    }

    @Override
    public void cleanup()
    {
        super.cleanup();
    }
}
