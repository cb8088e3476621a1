/*
 * Static helpers that set the colours or the enabled state of every tab the TabLayout holds at the
 * time of the call. Tabs added later are not touched, so call these after the tabs exist.
 */
package com.evledor.offshore.dwnld;

import android.graphics.drawable.Drawable;

import com.google.android.material.tabs.TabLayout;

/**
 * Colours and enables the download list's tabs.
 */
public class TabStyler {

    public static void style(TabLayout tabs, Drawable background, int textColour, int tabColour, int indicatorColour) {
        tabs.setBackground(background);
        // The same colour for normal and selected text, so the selected tab is marked only by the
        // indicator.
        tabs.setTabTextColors(textColour, textColour);
        tabs.setSelectedTabIndicatorColor(indicatorColour);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            if (tab != null) tab.view.setBackgroundColor(tabColour);
        }
    }

    public static void setTabsEnabled(TabLayout tabs, boolean enable) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            if (tab != null) {
                tab.view.setEnabled(enable);
                // Clickable is set along with enabled, so both are turned off or back on together.
                tab.view.setClickable(enable);
            }
        }
    }
}
