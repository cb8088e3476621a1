/*
 * Checks that whole-number settings read back both as doubles and as ints, and that a text setting
 * read as a number throws SettingException. OffshoreSettingsManager.getInstance() is called first;
 * the numbers read next are the defaults the javadoc describes.
 */
package com.evledor.mobile.android.pref.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsNumberTest {

    /** Whole-number defaults are stored as Long; sync reads them as doubles (DownloadSpecial), the GRIB row as ints (DTGRIB). */
    @Test
    public void wholeNumberSettingsReadAsDoublesAndIntegersAndTextDoesNot() throws Exception {
        OffshoreSettingsManager.getInstance();
        // Compared with zero tolerance, so the value must convert to exactly 5.0.
        assertEquals(5.0, SettingsManager.getSettingAsDouble("Routing_BasicPolarUpwind"), 0.0);
        assertEquals(24.0, SettingsManager.getSettingAsDouble("TripPlanning_Spacing"), 0.0);
        // The same stored 24 reads as 24.0 through the double getter and as the int 24 here.
        assertEquals(24, SettingsManager.getSettingAsInteger("TripPlanning_Spacing"));

        SettingsManager.addSettingNative("Routing_BoatPolarName", "First 40", "test");
        // A text value is not parsed as a number; both numeric getters throw instead.
        assertThrows(SettingException.class, () -> SettingsManager.getSettingAsDouble("Routing_BoatPolarName"));
        assertThrows(SettingException.class, () -> SettingsManager.getSettingAsInteger("Routing_BoatPolarName"));
    }
}
