package com.evledor.util;

import android.preference.PreferenceManager;

import com.evledor.mobile.android.pref.gui.SettingsCommon;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;

/**
 * First step of a settings screen: the settings are loaded, and the screen's preferences read and
 * write the GUI preferences file the settings store keeps in step with.
 */
public final class SettingsInitializer {

    private SettingsInitializer() {}

    @SuppressWarnings("deprecation")
    public static void init(SettingsCommon activity) {
        OffshoreSettingsManager.getInstance();
        PreferenceManager prefMgr = activity.getPreferenceManager();
        if (prefMgr != null) {
            prefMgr.setSharedPreferencesName(SettingsCommon.getGuiPrefFileName());
            prefMgr.setSharedPreferencesMode(SettingsCommon.getPrefFileMode());
        }
    }

}
