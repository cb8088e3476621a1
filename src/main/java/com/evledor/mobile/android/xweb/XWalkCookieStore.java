package com.evledor.mobile.android.xweb;

import android.webkit.CookieManager;

/**
 * Cookie store of the Crosswalk web screens: sets whether the view accepts cookies, and cookies of
 * file: pages, and writes the cookies out when the view is torn down.
 */
public class XWalkCookieStore {

    public XWalkCookieStore(boolean acceptCookies, boolean acceptFileSchemeCookies) {
        CookieManager.getInstance().setAcceptCookie(acceptCookies);
        CookieManager.setAcceptFileSchemeCookies(acceptFileSchemeCookies);
    }

    public void flushCookieStore() {
        CookieManager.getInstance().flush();
    }
}
