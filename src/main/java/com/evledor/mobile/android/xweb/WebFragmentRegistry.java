package com.evledor.mobile.android.xweb;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

/**
 * Keeps a weak reference to the Crosswalk webview fragment that is currently in use (the
 * counterpart of web.WebViewRefHolder for the system webview).
 */
public final class WebFragmentRegistry {

    private static final WebFragmentRegistry INSTANCE = new WebFragmentRegistry();

    private WeakReference<Fragment> current;

    private WebFragmentRegistry() {
    }

    public static WebFragmentRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized void register(Fragment fragment) {
        current = (null == fragment) ? null : new WeakReference<Fragment>(fragment);
    }

    public synchronized void unregister() {
        current = null;
    }

    /** The registered fragment, or null once it is unregistered or gone. */
    public synchronized Fragment getFragment() {
        return (null == current) ? null : current.get();
    }
}
