/*
 * Writes one bridge-logging value from the handler: run passes the listener's key, the value
 * captured when the checkbox changed and the listener's prefix to
 * SettingsManager.addSettingNative.
 */
package com.evledor.offshore.pref.gui;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;

/**
 * Runnable class used to update the BridgeLogging Preference.
 */
class BridgeLoggingSaveTask implements Runnable {
    private final BridgeLoggingListener listener;
    private final Object value;
    BridgeLoggingSaveTask(BridgeLoggingListener listener, Object newValue) {
        this.listener = listener;
        this.value = newValue;
    }


    @Override
    public void run() {
        BridgeLoggingListener outerInstance = listener;
        OffshoreSettingsManager settingsManager = outerInstance.settingsManager;
        String key = outerInstance.key;
        Object newValue = value;
        
        // Each change queues its own task holding its own captured value, so one task never sees a
        // later toggle.
        SettingsManager.addSettingNative(key, newValue, listener.prefix);
    }

}
