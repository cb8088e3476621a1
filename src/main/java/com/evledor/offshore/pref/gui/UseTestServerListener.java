/*
 * Logs each change of the use-test-server checkbox, inverts newValue into a live-site flag and
 * queues a UseTestServerSaveTask with it. That task stores the checkbox state back under key, sets
 * the live-site flag on PwSettings and calls updateServerSettings, making it the only save task
 * that reads the fragment field.
 */
package com.evledor.offshore.pref.gui;

import android.os.Handler;
import android.util.Log;

import androidx.preference.Preference;

import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;

/**
 * Helper class to listen for changes to the "Use Test Server" checkbox
 */
class UseTestServerListener implements Preference.OnPreferenceChangeListener {

    final DevOptionsFragment fragment;
    final String prefix;
    final Handler handler;
    final OffshoreSettingsManager settingsManager;
    final String key;
    
    UseTestServerListener(DevOptionsFragment fragment, String prefix, Handler handler, OffshoreSettingsManager settingsManager, String fullkey) {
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

        boolean bool = false;
        // A Boolean true (box checked) becomes false after the flip, so the task stores true and
        // sets live site to false; a non-Boolean value counts as false and ends as live site true.
        if (newValue instanceof Boolean) {
            bool = (boolean) ((Boolean) newValue).booleanValue();
        }
        
        //flipped so to be more user friendly
        bool = !bool;
        
        //Process our change (deferred)
        handler.postDelayed(new UseTestServerSaveTask(this, bool), 0);

        return true;
    }

}
