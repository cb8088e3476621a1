/*
 * Creates HttpRequest objects from a URI, method and timeout, or POST requests that also carry a
 * body and content type.
 */
package com.evledor.offshore.ported;

import android.net.Uri;

public interface RequestFactory {
    public HttpRequest createRequest(Uri uri, String method, int timeout);

    public String getType();

    public HttpRequest createPostRequest(Uri uri, String method, int timeoutMillis, byte[] body, String contentType);
}
