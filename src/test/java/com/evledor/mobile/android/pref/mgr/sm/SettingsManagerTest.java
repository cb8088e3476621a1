/*
 * Checks that settings written through SettingsManager survive a simulated restart, and that typed
 * reads reject a wrong type or a missing key. The restart is simulated by removing every setting
 * held in memory and then reloading from the SharedPreferences file used by the preference
 * screens. A passing first test therefore shows the writes reached that file.
 */
package com.evledor.mobile.android.pref.mgr.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.evledor.mobile.android.pref.mgr.SettingException;
import com.evledor.mobile.android.pref.mgr.SettingNotFoundException;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.offshore.pref.gui.PWPreferenceFragmentBase;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

    @Test
    public void settingWrittenThroughSettingsManagerIsReadBackAfterReloadingTheStore() throws Exception {
        OffshoreSettingsManager.getInstance();
        SettingsManager.addSettingNative("Routing_TackPenalty", 7.5, "test");
        SettingsManager.addSettingNative("Download_OffshoreWind", false, "test");

        // Opens the file named by PWPreferenceFragmentBase; finding the key there shows
        // addSettingNative wrote through to storage.
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(PWPreferenceFragmentBase.getPrefsFileName(), Context.MODE_PRIVATE);
        assertTrue(prefs.contains("Routing_TackPenalty"));

        // restart: the settings held in memory go, and the store is loaded again from the same
        // preferences
        SettingsManager manager = SettingsManager.getInstance();
        // Walks a copy of the key list so that removing keys does not change the list being
        // iterated.
        for (String key : new ArrayList<>(manager.getCurrentKeyList())) {
            manager.removeCurrentSetting(key);
        }
        // Confirms memory is empty before the reload, so the values read below can only come from
        // storage.
        assertFalse(SettingsManager.hasSetting("Routing_TackPenalty"));
        manager.refreshCurrentSettingsFromStorage();

        assertEquals(7.5, SettingsManager.getSettingAsDouble("Routing_TackPenalty"), 0.0);
        // The stored false comes back as a boolean false after the reload.
        assertFalse(SettingsManager.getSettingAsBoolean("Download_OffshoreWind"));
    }

    @Test
    public void readingASettingAsAnotherTypeRaisesSettingException() {
        OffshoreSettingsManager.getInstance();
        SettingsManager.addSettingNative("Routing_BoatPolarName", "First 40", "test");

        assertThrows(SettingException.class, () -> SettingsManager.getSettingAsBoolean("Routing_BoatPolarName"));
        // A key that was never written raises SettingNotFoundException.
        assertThrows(SettingNotFoundException.class, () -> SettingsManager.getSettingAsString("Internal_NoSuchSetting"));
    }
}
