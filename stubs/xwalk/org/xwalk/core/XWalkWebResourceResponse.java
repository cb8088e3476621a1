// Stand-in for Crosswalk's org.xwalk.core.XWalkWebResourceResponse (the Crosswalk web engine is
// not served): a response a resource client gives instead of the network's, handed on to the host
// WebView as its WebResourceResponse.
package org.xwalk.core;

import android.webkit.WebResourceResponse;

import java.io.InputStream;
import java.util.Map;

public class XWalkWebResourceResponse {
    private final WebResourceResponse response;

    XWalkWebResourceResponse(String mimeType, String encoding, InputStream data, int statusCode,
                             String reasonPhrase, Map<String, String> responseHeaders) {
        response = new WebResourceResponse(mimeType, encoding, statusCode, reasonPhrase, responseHeaders, data);
    }

    WebResourceResponse toWebResourceResponse() {
        return response;
    }
}
