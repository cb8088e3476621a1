/*
 * Writes the captured native-logging value under the listener's key through
 * SettingsManager.addSettingNative, with the listener's prefix, and then calls CLogger.resetCache;
 * it is the only logging save task that touches the logger after storing.
 */
package com.evledor.offshore.pref.gui;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;

/**
 * Runnable class used to update the Native Logging Preference.
 */
class NativeLoggingSaveTask implements Runnable {
    private final NativeLoggingListener listener;
    private final Object value;
    NativeLoggingSaveTask(NativeLoggingListener listener, Object newValue) {
        this.listener = listener;
        this.value = newValue;
    }


    @Override
    public void run() {
        NativeLoggingListener outerInstance = listener;
        OffshoreSettingsManager settingsManager = outerInstance.settingsManager;
        String key = outerInstance.key;
        Object newValue = value;
        
        // The write comes first, so the cache reset runs after the new value is stored.
        SettingsManager.addSettingNative(key, newValue, listener.prefix);
        
        //Let the logger know to update its cache (deferred)
        CLogger.resetCache();
    }

}
