/*
 * Stores a password through a PWPasswordPreference and checks that the raw stored string decodes
 * through SecurePrefs to the exact text. It also checks that a second preference on the same key
 * reads that text back, and that its summary does not show it.
 */
package com.evledor.offshore.pref.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.evledor.mobile.android.pref.mgr.PrefType;
import com.evledor.mobile.android.pref.mgr.sm.SecurePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PWPasswordPreferenceTest {

    private static final String KEY = "Optimizer_Password";

    /**
     * Each call builds a new screen and preference on the given manager, so a second call sees
     * only what an earlier one persisted.
     */
    private static PWPasswordPreference attach(Activity activity, PreferenceManager manager) {
        PreferenceScreen screen = manager.createPreferenceScreen(activity);
        PWPasswordPreference pref = new PWPasswordPreference(activity);
        pref.setKey(KEY);
        screen.addPreference(pref);
        return pref;
    }

    @Test
    public void passwordStoredThroughThePreferenceReadsBackThroughSecurePrefs() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceManager manager = new PreferenceManager(activity, 0);

        // The leading and trailing spaces make any trimming on the way to storage or back fail the
        // assertions.
        attach(activity, manager).setText(" s3cret ");

        String stored = manager.getSharedPreferences().getString(KEY, null);
        assertEquals(" s3cret ", SecurePrefs.decode(stored, PrefType.STRING));
        PWPasswordPreference reopened = attach(activity, manager);
        assertEquals(" s3cret ", reopened.getText());
        // The summary must differ from the plain password, so it is not simply echoed on screen.
        assertNotEquals(" s3cret ", reopened.getSummary().toString());
    }
}
