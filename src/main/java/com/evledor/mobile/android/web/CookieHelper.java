/*
 * Holds the cookie names and separator strings shared by the web code, and forwards saveCookies to
 * WebViewCookieManager, which parses and stores the connection's Set-Cookie headers.
 */
package com.evledor.mobile.android.web;

import java.net.HttpURLConnection;

public class CookieHelper {
    private static final String TAG = "e";

    public static void saveCookies(HttpURLConnection connection) {
        WebViewCookieManager.saveCookies(connection);
    }

    public static final String CSRFTOKEN_COOKIE_KEY = "csrftoken";
    public static final String SESSIONID_COOKIE_KEY = "sessionid";

    public static final String COOKIE_SEPARATOR = "; ";
    public static final String COOKIE_EQUALS   = "=";
}
