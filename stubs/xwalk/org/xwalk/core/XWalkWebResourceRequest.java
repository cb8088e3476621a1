// Stand-in for Crosswalk's org.xwalk.core.XWalkWebResourceRequest (the Crosswalk web engine is not
// served): a request the page makes, read from the host WebView's WebResourceRequest.
package org.xwalk.core;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Map;

public class XWalkWebResourceRequest {
    private final WebResourceRequest request;

    XWalkWebResourceRequest(WebResourceRequest request) {
        this.request = request;
    }

    public Uri getUrl() {
        return request.getUrl();
    }

    public String getMethod() {
        return request.getMethod();
    }

    public Map<String, String> getRequestHeaders() {
        return request.getRequestHeaders();
    }
}
