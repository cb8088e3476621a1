/*
 * Logs each change of the debug-webclient checkbox and queues a DebugWebclientSaveTask on the
 * handler, which later writes the new value under key. DevOptionsFragment builds it with its own
 * log tag as prefix and the checkbox's key.
 */
package com.evledor.offshore.pref.gui;

import android.os.Handler;
import android.util.Log;

import androidx.preference.Preference;

import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;

/**
 * Helper class to listen for changes to the Debug Webclient checkbox
 */
class DebugWebclientListener implements Preference.OnPreferenceChangeListener {

    final DevOptionsFragment fragment;
    final String prefix;
    final Handler handler;
    final OffshoreSettingsManager settingsManager;
    final String key;
    
    DebugWebclientListener(DevOptionsFragment fragment, String prefix, Handler handler, OffshoreSettingsManager settingsManager, String fullkey) {
        this.fragment = fragment;
        this.prefix = prefix;
        this.handler = handler;
        this.settingsManager = settingsManager;
        this.key = fullkey;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        PWXCheckBoxPreference pref = (PWXCheckBoxPreference) preference;
        boolean isChecked = pref.isChecked();
        String fixedlogTag = prefix + " {onPreferenceChange} ";
        CLogger.logAtPriority(DevOptionsFragment.TAG, Log.DEBUG, fixedlogTag + pref.describeKey() + "changed to: " + newValue);

        //Process our change (deferred?)
        handler.postDelayed(new DebugWebclientSaveTask(this, newValue), 0);

        // Returning true lets the preference framework accept newValue. The save task is only
        // queued with zero delay, so the setting is written in a later handler message, not inside
        // this callback.
        return true;
    }

}
