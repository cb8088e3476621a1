/*
 * Maps WebView load-error and safe-browsing codes, plus app-defined codes from 1000 up, to named
 * constants that carry their number in code.
 */
package com.evledor.mobile.android.web;

/**
 * -- WebViewClient error codes --
 */

public enum WebViewErrorReason {

     ERROR_UNSAFE_RESOURCE(-16)
    ,ERROR_TOO_MANY_REQUESTS(-15)
    ,ERROR_FILE_NOT_FOUND(-14)
    ,ERROR_FILE(-13)
    ,ERROR_BAD_URL(-12)
    ,ERROR_FAILED_SSL_HANDSHAKE(-11)
    ,ERROR_UNSUPPORTED_SCHEME(-10)
    ,ERROR_REDIRECT_LOOP(-9)
    ,ERROR_TIMEOUT(-8)
    ,ERROR_IO(-7)
    ,ERROR_CONNECT(-6)
    ,ERROR_PROXY_AUTHENTICATION(-5)
    ,ERROR_AUTHENTICATION(-4)
    ,ERROR_UNSUPPORTED_AUTH_SCHEME(-3)
    ,ERROR_HOST_LOOKUP(-2)
    ,ERROR_UNKNOWN(-1)

    ,SAFE_BROWSING_THREAT_UNKNOWN(0)
    ,SAFE_BROWSING_THREAT_MALWARE(1)
    ,SAFE_BROWSING_THREAT_UNWANTED_SOFTWARE(3)
    ,SAFE_BROWSING_THREAT_PHISHING(2)
    ,SAFE_BROWSING_THREAT_BILLING(4)

    //-- custom --
    ,UNKNOWN(1000),

    PAGE_TIMEOUT(1001),
    USER_CANCELLED(1002),
    WEBVIEW_INIT_FAILED(1003),
    NO_INTERNET(1004),
    RESOURCE_UNAVAILABE(1005),
    INVALID(1006);

    //-- local constructor. Init code 'ecode' with corresponding constant above
    WebViewErrorReason(int ecode) {
        this.code = ecode;
    }

    //-- codes outside the known range map to UNKNOWN
    public  static WebViewErrorReason valueOf(int code) {
        WebViewErrorReason[] webviewErrorReasons = WebViewErrorReason.values();

        // Example: -8 is in range and found as ERROR_TIMEOUT. -20 and 1006 are out of range and
        // map to UNKNOWN, so INVALID is never returned. 500 is in range but matches nothing, so
        // the loop falls through to UNKNOWN as well.
        boolean OUT_OF_RANGE
            = (code < ERROR_UNSAFE_RESOURCE.code) || (code >= INVALID.code);

        int ERROR = OUT_OF_RANGE ? UNKNOWN.code : code;

        for (WebViewErrorReason wver : webviewErrorReasons) {
            if (ERROR == wver.code) {
                return wver;
            }
        }

        return UNKNOWN;
    }

    //-- error code set via constructor
    public final int code;
}
