/*
 * Supplies the pager with one fragment per tab name in KEYS, creating each only when first asked
 * for and caching it in pages, so later requests for a position reuse that instance. KEYS and
 * TITLES are parallel: index i gives both the tab name and its title string, so they must change
 * together. getTabKey and getTabIndex convert between positions and tab names; an unknown name
 * maps to position 0, the web page, which is also create's default.
 */
package com.evledor.offshore.dwnld;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.evledor.offshore.R;

/**
 * The tabbed download list's pages: one per download method, keyed by the method's tab name (the
 * value stored in Download_DownloaderTab).
 */
public class TabPagerAdapter extends FragmentPagerAdapter {
    private static final String[] KEYS = {"web", "iridium", "iridiumexec", "optimizer", "satfi", "satellite", "email"};
    private static final int[] TITLES = {
            R.string.dwnld_list_web__label, R.string.dwnld_list_iridiumgo__label, R.string.dwnld_list_iridiumexec__label,
            R.string.dwnld_list_optimizer__label, R.string.dwnld_list_satfi__label, R.string.dwnld_list_satellite__label,
            R.string.dwnld_list_email__label};

    private final Context context;
    private final Fragment[] pages = new Fragment[KEYS.length];

    public TabPagerAdapter(DownloadListTabActivity activity, FragmentManager fm) {
        // Only the page on screen is resumed; the other pages are kept at most started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        context = activity;
    }

    @Override
    public Fragment getItem(int position) {
        // position must be below KEYS.length; the pager only asks for positions under getCount.
        if (pages[position] == null) {
            pages[position] = create(KEYS[position]);
        }
        return pages[position];
    }

    @Override
    public int getCount() {
        return KEYS.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(TITLES[position]);
    }

    /** The tab name of the page at <code>index</code>, or null. */
    public String getTabKey(int index) {
        // For example, getTabKey(7) returns null because 7 equals KEYS.length.
        return (index >= 0 && index < KEYS.length) ? KEYS[index] : null;
    }

    /** The page of the tab name <code>key</code>; the web page for an unknown name. */
    public int getTabIndex(String key) {
        for (int i = 0; i < KEYS.length; i++) {
            // Calling equals on the constant means a null key does not throw; it falls through to
            // 0.
            if (KEYS[i].equals(key)) return i;
        }
        return 0;
    }

    static Fragment create(String key) {
        switch (key) {
            case "iridium":     return new DownloadIridiumGoFragment();
            case "iridiumexec": return new DownloadIridiumExecFragment();
            case "optimizer":   return new DownloadOptimizerFragment();
            case "satfi":       return new DownloadSatfiFragment();
            case "satellite":   return new DownloadSatelliteFragment();
            case "email":       return new DownloadEmailFragment();
            // Covers "web" and any unlisted name; key must not be null, since a switch on a null
            // String throws NullPointerException.
            default:            return new DownloadWebFragment();
        }
    }
}
