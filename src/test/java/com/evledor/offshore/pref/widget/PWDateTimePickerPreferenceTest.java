/*
 * Attaches a PWDateTimePickerPreference to a framework PreferenceScreen and stores a start time an
 * hour in the past. It then hands the picker callback a date a day ahead and checks that the
 * stored string, with its encoding prefix removed, holds the new time in seconds.
 */
package com.evledor.offshore.pref.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.evledor.mobile.android.pref.mgr.sm.SettingsPrefs;
import com.evledor.mobile.android.pref.widget.PWDateTimePickerPreference;
import com.evledor.mobile.android.util.DateUtils;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PWDateTimePickerPreferenceTest {

    @Test
    public void aStartPickedAfterAnOldStoredStartIsTheOneStored() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceManager manager = new PreferenceManager(activity, 0);
        PreferenceScreen screen = manager.createPreferenceScreen(activity);
        PWDateTimePickerPreference pref = new PWDateTimePickerPreference(activity);
        pref.setKey("Routing_StartTimeUnix");
        // Adding the preference to a screen made by this manager gives it the manager's
        // SharedPreferences, which is where the assertion reads from.
        screen.addPreference(pref);
        long now = DateUtils.unixNowUTC();
        pref.saveTime(now - 3600); // yesterday's plan: an hour ago

        long tomorrow = now + 24 * 3600;
        // Date takes milliseconds while the preference stores seconds: with now = 1000, tomorrow
        // is 87400, the Date gets 87400000, and the stored text should be "87400".
        pref.onDateTimeSet2(new Date(tomorrow * 1000)); // what the picker hands on

        String stored = manager.getSharedPreferences().getString("Routing_StartTimeUnix", null);
        assertEquals(String.valueOf(tomorrow), SettingsPrefs.stripEncodingPrefix(stored));
    }
}
