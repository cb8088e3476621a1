package com.evledor.mobile.android.route;

import android.util.Log;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils;

/**
 * Reads the route start settings, falling back to the current time or false when a setting cannot
 * be read.
 */
public class RouteStartTime {

    private static final String TAG = "d";

    public static final boolean DISABLE_ADJUSTMENT_TO_NOW = false;

    public static long getCurrentTimeUnix() {
        return DateUtils.unixNowUTC();
    }

    /**
     * The same key is read by getStartTimeUnix.
     */
    static public String startTimeKey() {
        return "Routing_StartTimeUnix";
    }

    /**
     * Reads the route start time from the settings, falling back to the current time.
     *
     * @return the epoch
     */
    public static long getStartTimeUnix() {
        long epoch = 0;
        String key = startTimeKey();
        try {
            // The start falls back to the current time only when reading the setting throws.
            epoch = SettingsManager.getSettingAsLong(key);
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, "getStartTimeUnix -- " + "problem getting key: " + key, ex);
            // we log it and set it to UNIX current time
            epoch = getCurrentTimeUnix();
        }

        return epoch;
    }

    /**
     * The time/date in minute resolution.
     *
     * @return the rounded epoch time - in UTC.
     */
    private static long normalizeTime(final long time) {
        return DateUtils.roundToMinute(time);
    }

    /**
     * Return true if the route start time is now or before now, false otherwise. Probably better named isStartNowOrInPast
     *
     * @return true if the start is now or in the past.
     */
    public static boolean isStartInPast() {
        long nowUnixUTC = getCurrentTimeUnix();

        long startUnixUTC = getStartTimeUnix();

        // Both times go through the same minute rounding, so a start that rounds to the current
        // minute counts as past. So does the fallback start of now.
        long delta = normalizeTime(startUnixUTC) - normalizeTime(nowUnixUTC);
        boolean inPast = delta <= 0;

        return inPast;
    }

    /**
     * Return true if the route start was not set to now, false otherwise.
     *
     * @return the negation of {@link #isStartNow()}.
     */
    public static boolean isStartNotNow() {
        return !isStartNow();
    }

    /**
     * Return true if NOW was selected as the route start, false otherwise.
     *
     * @return true if NOW was selected.
     */
    public static boolean isStartNow() {
        boolean nowSelected = false;

        String key = "Routing_StartNow";
        final boolean DEFAULT_VALUE = false;
        try {
            // If the setting cannot be read, NOW is treated as not selected.
            nowSelected = SettingsManager.getSettingAsBoolean(key);
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, "startTimeIsNow -- " + "problem getting key: " + key, ex);
            // we log it and fall back to the default
            nowSelected = DEFAULT_VALUE;
        }

        return nowSelected;
    }

}
