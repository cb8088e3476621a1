package com.evledor.offshore.pref.gui;

import app.settings.PwSettings;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;

/**
 * Runnable class used to update the UseTestServer Preference.
 */
class UseTestServerSaveTask implements Runnable {
    /**
     * Receives the already flipped value (the live-site flag). It stores the checkbox state under
     * the checkbox key, then sets the live-site flag, then calls updateServerSettings. The flag is
     * set first so updateServerSettings reads the new state.
     */
    private final UseTestServerListener listener;
    private final boolean enabled;
    UseTestServerSaveTask(UseTestServerListener listener, boolean isChecked) {
        this.listener = listener;
        this.enabled = isChecked;
    }

    @Override
    public void run() {
        UseTestServerListener outerInstance = listener;
        OffshoreSettingsManager settingsManager = outerInstance.settingsManager;
        SettingsManager.addSettingNative(outerInstance.key, !enabled, listener.prefix);

        PwSettings settings = PwSettings.getInstance();
        settings.setLiveSite(enabled);

        //Handle our change (still deferred)
        listener.fragment.updateServerSettings();
    }

}
