/*
 * Keeps cookies in an in-memory store and mirrors every add and remove into shared preferences.
 * The constructor reloads the saved entries into that store and skips expired cookies. All reads
 * are served from memory only. Each saved value is header text built by headerFor, which
 * HttpCookie.parse turns back into cookies.
 */
package com.evledor.mobile.android.web;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * A java.net.CookieStore that keeps its cookies in shared preferences, so the app's http
 * connections keep their session cookies across restarts. Each entry is stored as
 * "&lt;uri&gt;|&lt;name&gt;" = "Set-Cookie" header text.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String PREFS_NAME = "CookiePrefsFile";
    private static final String SEP = "|";

    private final CookieStore store = new CookieManager().getCookieStore();
    private final SharedPreferences prefs;

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            // The split is at the last "|", so the text before it is read as the uri; a key with
            // nothing before the separator is skipped.
            int sep = key.lastIndexOf(SEP);
            if (sep <= 0 || !(entry.getValue() instanceof String)) {
                continue;
            }
            try {
                URI uri = new URI(key.substring(0, sep));
                for (HttpCookie cookie : HttpCookie.parse((String) entry.getValue())) {
                    if (!cookie.hasExpired()) {
                        store.add(uri, cookie);
                    }
                }
            } catch (Exception e) {
                // an unreadable entry is dropped
                prefs.edit().remove(key).apply();
            }
        }
    }

    private static String keyFor(URI uri, HttpCookie cookie) {
        return String.valueOf(uri) + SEP + cookie.getName();
    }

    private static String headerFor(HttpCookie cookie) {
        // The "set-cookie2:" prefix makes HttpCookie.parse read the value as a version 1 cookie,
        // so Max-Age, Domain and Path are restored from these attributes.
        StringBuilder sb = new StringBuilder("set-cookie2:").append(cookie.getName()).append("=\"").append(cookie.getValue()).append('"');
        if (null != cookie.getDomain()) sb.append(";Domain=").append(cookie.getDomain());
        if (null != cookie.getPath()) sb.append(";Path=").append(cookie.getPath());
        // A negative max age means a session cookie. It is saved without Max-Age, so it is
        // restored on the next start instead of ending with the process.
        if (cookie.getMaxAge() >= 0) sb.append(";Max-Age=").append(cookie.getMaxAge());
        if (cookie.getSecure()) sb.append(";Secure");
        sb.append(";Version=1");
        return sb.toString();
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        // An already expired cookie, such as one a server sends with Max-Age=0, deletes the saved
        // entry instead of writing it.
        if (cookie.hasExpired()) {
            prefs.edit().remove(keyFor(uri, cookie)).apply();
        } else {
            prefs.edit().putString(keyFor(uri, cookie), headerFor(cookie)).apply();
        }
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        // The saved entry is removed even when the memory store does not hold the cookie.
        prefs.edit().remove(keyFor(uri, cookie)).apply();
        return store.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        prefs.edit().clear().apply();
        return store.removeAll();
    }
}
