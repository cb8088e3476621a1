/*
 * Turns a download size in bytes into display text, either an estimated transfer time or a kB or
 * MB figure, chosen by the Download_ViewFormat setting. formatValue reads that setting and hands
 * off to formatValueAs, which converts the input to an int and, for time, goes through
 * estimatedSeconds, estimatedSecondsAt and formatDuration. Speed comes from the manual setting
 * first and from an auto-detected, type-keyed setting when that is zero. Settings failures are
 * logged and replaced by defaults, and an unknown format makes formatValueAs return null.
 */
package com.evledor.offshore.ported;

import android.util.Log;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DataException;

import java.util.Locale;

public class DownloadFormatter {
  public static final String TAG = "DDVT"; //download data view transformer

  public static boolean speedLoaded = false;

  /**
   * When speedLoaded is true the setting is skipped, so connSpeed stays 0 and estimatedSecondsAt
   * falls back to the auto-detected speed.
   */
  public static double estimatedSeconds(long bytes) {
    int connSpeed = 0;
    if (!speedLoaded) {
      try {
        connSpeed = SettingsManager.getSettingAsIntegerOrDefault("Download_ConnectionSpeed", 0);
      }
      catch (Exception se) {
        CLogger.warnWithThrowable(TAG, "estimatedSecondsForAmount -- problem getting key: " + "Download_ConnectionSpeed", se);
      }
    }

    double estimatedSeconds = estimatedSecondsAt(bytes, connSpeed);
    return estimatedSeconds;
  }

  /**
   * connSpeed is treated as bits per second, since bytes are multiplied by 8: 1,000,000 bytes at
   * 8,000,000 gives 1.0 second. A speed still zero after both lookups returns -1.0, which
   * formatValueAs tests for.
   */
  public static double estimatedSecondsAt(long bytes, double connSpeed) {
    if (0.0 == connSpeed) {
      String speedType = "";
      try {
        speedType = SettingsManager.getSettingAsString("Download_AutoConnectionSpeedType");
      }
      catch (Exception se) {
        CLogger.warnWithThrowable(TAG, "estimatedSecondsForAmount -- problem getting key: " + "Download_AutoConnectionSpeedType", se);
      }
      String speedKey = String.format(Locale.US, "Download_AutoConnectionSpeed%s", speedType);
      try {
        connSpeed = SettingsManager.getSettingAsLongOrDefault(speedKey, 0L);
      }
      catch (Exception se) {
        CLogger.warnWithThrowable(TAG, "estimatedSecondsForAmount -- problem getting key: " + speedKey, se);
      }
    }

    double seconds = -1.0;
    if (0.0 != connSpeed) {
      double bits = bytes * 8.0;
      seconds = bits/connSpeed;
    }
    return seconds;
  }

  /**
   * Static helper function which converts time (in 'secs') into a string. Rounds partial seconds up
   *
   * @param st -- duration, in secs
   *
   * @returns String representation of 'st' ex, '1 hr 5.0 mins'
   */
  public static String formatDuration(double st) {

    double mins   = st / 60;
    double secs   = MathHelper.remainder(mins, 60.0);
    // The cast applies to mins before the division, so integer division truncates: 3900 seconds
    // gives mins 65.0 and hours 1, and the text begins "1 hr ".
    int    hours  = (int) mins / 60;

    if (st < 60.0) {   //if less than one minute return rounded up number of seconds
      return String.format(Locale.US, "%d secs", (int)MathHelper.ceil(st));
    }
    else {
      String hoursPart = "";

      if (0 != hours) {
        if ( 1 == hours )
          hoursPart = "1 hr ";
        else
          hoursPart = hours + " hrs ";
      }
      return String.format(Locale.US, "%s%1.1f mins", hoursPart, secs);
    }
  }

  /**
   * Converts the storage size into estimated download time or size.
   * For time, used connection speed. For Size, kbytes are used as the base units instead of bytes.
   */
  public static String formatValue(Object obj) {
    // The "size" default survives only if the lookup throws; a null result falls into the
    // unknown-format branch and formatValueAs returns null.
    String viewFormat = "size";
    try {
      viewFormat = SettingsManager.getSettingAsString("Download_ViewFormat");
    }
    catch (Exception e) {

    CLogger.errorWithThrowable(TAG, "transformedValue -- 'viewFormat' should be a String!?", e);
    }

    return formatValueAs(obj, viewFormat);
  }

  /**
   * If value is null, neither a String nor a Number, or an unparsable string, the failure is
   * logged and iValue stays 0.
   */
  public static String formatValueAs(Object value, String viewFormat) {
    /**
     * Get the value as a number.
     */
    int  iValue = 0;
    try {
      if ( value instanceof String )
        iValue = Integer.parseInt((String) value);
      else if ( value instanceof Number )
        iValue = ((Number)value).intValue();
      else {
        String exceptionString = "transformedValue -- unexpected type: " + value.getClass().getSimpleName();
        throw new DataException(exceptionString);
      }
    }
    catch (Exception e) {
      CLogger.warnWithThrowable(TAG, "transformedValue -- value cannot be converted to an 'number'", e);
    }

    // Adjust the value depending on the selected 'viewFormat' option.
    String viewValue = "";
    try {
      if ("time".equals(viewFormat)) {
        // Casting -1.0 to long gives -1, so an unknown speed leaves viewValue as an empty string
        // rather than a duration.
        long secs = (long) estimatedSeconds(iValue);
        if ( -1 != secs )
          viewValue = formatDuration(secs);
      }
      else if ("size".equals((viewFormat))) {
        // Dividing by 102.4 counts tenths of a kilobyte: 2000 bytes is about 19.53 tenths, which
        // MathHelper.ceil raises to 20 and the 0.1 factor prints as 2.0 kB. From 1,048,576 bytes
        // up, the divisor 104857.6 counts tenths of a megabyte instead.
        if ( iValue < (1024*1024) )
          viewValue = String.format(Locale.US, "%1.1f kB", MathHelper.ceil(iValue/102.4F) * 0.1F);
        else
          viewValue = String.format(Locale.US, "%1.1f MB", MathHelper.ceil(iValue/104857.6) * 0.1F);
      }
      else {
        String exceptionString = "transformedValue -- Unknown viewFormat: '" + viewFormat + "'";
        CLogger.unconditionalInfo(TAG, exceptionString);
        throw new DataException(exceptionString);
      }
    }
    catch (Exception e) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "transformedValue -- unexpected viewFormat", e);
      return null;
    }
    return viewValue;
  }
}
