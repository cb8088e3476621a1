package com.evledor.mobile.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.offshore.OffshoreApp;
import com.evledor.util.AppHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * A series of APIs for getting time and formatting date-times.
 */
public final class DateUtils {
	private static final boolean ADD_UTC_TO_BOTTOM = false; 
	private static final String TAG = "DateUtils";
	public static final String TZ_ID_SEPARATOR = "#";

	public static final String UTC = "UTC";
	public static final String GMT = "GMT"; 
	public static final String ETC = "Etc"; 
	public static final String ETC_UTC = ETC + "/" + UTC;
	public static final String ETC_GMT = ETC + "/" + GMT; 
		
	public static long sentinelValue = Long.MIN_VALUE;

	/**
	 * Joda pattern. "GMT" is literal text, and 'Y' is year of era.
	 */
	private static final String WHEN_FORMAT = "EEE, dd MMM YYYY HH':'mm':'ss 'GMT'";

	/**
	 * Round down to the closest minute.
	 * @param timePoint -- UNIX point to be rounded down.
	 * @return The point at and that is also on a minute boundary.
	 */
	public static long roundToMinute(final long timePoint) {
		// The sentinel passes through unchanged so failure values stay recognizable.
		if (sentinelValue == timePoint) {
			return timePoint;
		}
		// Java % keeps the sign, so 125 becomes 120 but -61 becomes -60, rounding toward zero.
		return (timePoint - timePoint % 60);
	}

	/**
	 * Zero means now. The double is truncated before scaling, so 1.9 gives 1000 ms.
	 */
	public static DateTime fromUnixSeconds(double timeStamp) {
		if ( 0 == timeStamp ) {
			return nowUTC();
		}
		// The cast to long comes before the multiply, so the fraction is lost.
		final long millis = ((long) timeStamp) * 1000;
		return new DateTime(millis, DateTimeZone.UTC);
	}

	public static long toUnixSeconds(DateTime dt) {
		return dt.getMillis() / 1000;
	}
	/**
	 * Returns sentinelValue if reading the clock fails.
	 */
	public static long unixNowUTC() {
		long time = sentinelValue; // Default failure return value... 
		try {
			DateTime dateTime = nowUTC();
			time = toUnixSeconds(dateTime);
		} catch (Exception ex) {
			CLogger.errorWithThrowable(TAG, "problem in unixStyleNowUTC #1", ex);
		}

		return time;
	}
	public static long unixOneMonthAgo() {
		DateTime dateTime = nowUTC();
		DateTime oneMonthAgo = dateTime.minusMonths(1);
		return DateUtils.toUnixSeconds(oneMonthAgo);
	}
	/**
	 * Expects a UTC! this uses default UTC zone to create the new DateTime object.
	 * @param unixTimestampUTC non-miliseconds
	 * @return DataTime Object, assuming UTC time zone.
	 */
	public static DateTime fromUnixSecondsUTC(long unixTimestampUTC) {
		// 1000L keeps the multiply in long arithmetic for large second counts.
		return new DateTime(unixTimestampUTC * 1000L, DateTimeZone.UTC);
	}

	/**
	 * This expects a UNIX style (non-millisecond) time and will convert to a DateTime object with the given time zone.
	 * @param unixTimestampUTC - seconds
	 * @param tz to use.
	 * @return DataTime constructed from unixTimestampUTC, with time zone.
	 */
	public static DateTime fromUnixSecondsInZone(long unixTimestampUTC, DateTimeZone tz) {
		return new DateTime(unixTimestampUTC * 1000L, tz);
	}

	/**
	 * Midnight of the current day in the default zone.
	 */
	public static DateTime startOfToday() {
		// LocalDateTime | now :  Returns a new LocalDateTime using the default time zone
		// DateTime | toDateTime()  : Change a LocalDateTime to a DateTime in the default time zone
		// DateTime | withTime(hourOfDay, minuteOfHour, secondOfMinute, millisOfSec );
		return new DateTime().withTimeAtStartOfDay();
	}

	public static DateTime nowInZone(DateTimeZone zone) {
		return new DateTime(zone);
	}

	/**
	 * Null if the zone lookup throws; the failure is logged.
	 */
	public static DateTime nowDefaultTz() {
		DateTime dt = null; 
		try {
			dt = nowInZone(getDefaultTimeZone());
		} catch (Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "dateTimeNowDefaultTz -- "+  "problem: ", ex);
		}
		return dt;
	}

	/**
	 * Null if the display zone cannot be built; callers must handle that.
	 */
	public static DateTime nowDisplayTz() {
		DateTime dt = null; 
		try {
			dt = nowInZone(displayTimeZone());
		} catch (Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "dateTimeNowDisplayTz -- " +  "problem: ", ex);
		}
		return dt;
	}	

	public static DateTime nowUTC() {
		return new DateTime(DateTimeZone.UTC);
	}

	public static Date toDate(DateTime dt) {
		return dt.toDate();
	}	

	public static DateTime fromDate(Date date) {
		return new DateTime(date, DateTimeZone.UTC);
	}

	/** 
	 *  Wraps the toolkit method to simplify changes and provide a level of insulation from new
	 *  toolkit changes. 
	 * 	@param t1: the DateTime to format. 
	 *  @return The date-time formatted like: "Fri, 05 Feb 2021 05:00:00 GMT"
	 */
	public static String formatWhen(DateTime t1) {
		// The time is printed in t1's own zone under a literal "GMT" label, so t1 should be in
		// UTC.
		return whenFormatter().print(t1);
	}

	public static DateTimeFormatter whenFormatter() {
		return DateTimeFormat.forPattern(WHEN_FORMAT).withLocale(Locale.US);		 
	}

	/**
	 * Null when there is no app context or resources. Otherwise it is the first configured locale.
	 */
	public static Locale currentLocale() {
		Context ctx = OffshoreApp.getContext();
		final Locale currentLocale;
			
		if (null == ctx) {
			return null;
		}
		Resources resources = ctx.getResources();		
		if (null == resources) {
			return null; 
		}
		currentLocale = ConfigurationCompat.getLocales(resources.getConfiguration()).get(0);
		return currentLocale;
	}

	/**
	* Get the default application time zone from the settings.
	* 
	* @return DateTimeZone	-- the time zone for the stored id.
	*/ 	
	public static DateTimeZone loadDefaultTimeZone() {
		String tzId = SettingsManager.getTimeZone();

		// A null id gives Joda's default zone. An unknown id throws.
		DateTimeZone tz = DateTimeZone.forID(tzId);
		CLogger.logAtPriority(TAG, Log.VERBOSE, "getDefaultDateTimeZone -- default id: " + tzId + " ; default tz: " + tz);
		return tz;	
	}
	
	/**
	 * Null if Joda has no default zone or id. Otherwise the id is trimmed.
	 */
	public static String systemTimeZoneId() {
		DateTimeZone tz = DateTimeZone.getDefault();
		if (null == tz) {
			return null;
		}
		String id = tz.getID();
		if (null == id) {
			return null;
		}
		return id.trim();
	}

	public static DateTimeZone getDefaultTimeZone() {
		return loadDefaultTimeZone();
	}

	/** Returns the system time zone id.
	*/
	public static String getDefaultTimeZoneId() {
		return systemTimeZoneId();
	}

	/**
	 * Null when forID throws for an unrecognized id. A null id from displayTimeZoneId yields
	 * Joda's default zone.
	 */
	public static DateTimeZone displayTimeZone() {
		DateTimeZone tz = null; 
		try {
			String tzId = displayTimeZoneId();
			tz = DateTimeZone.forID(tzId); 
		} catch (Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getDisplayTz -- " +  "problem: ", ex);
		}		
		return tz;
	}

	/**
	 * 		@return Route time zone id for the client app, system time zone id for offshore, else null.
	 */
	public static String displayTimeZoneId() {
		// The client check wins if both flags are set.
		final String id; 
		final boolean isClient = AppHelper.isClient();
		final boolean isOffshore = AppHelper.isOffshore();

		if (isClient) { 
			id = routeTimeZoneId();
		} else  if (isOffshore) {
			id = systemTimeZoneId();   
		} else {
			id = null;
		}

		return id;
	}

	/**
	 * @param dateString raw string formatted: 2017-03-27
	 * @param tz that the date belongs to.
	 * @return the date in short format for the current locale
	*/
	public static String formatDateWithZone(String dateString, DateTimeZone tz) {
		// Returns null for a null or unparseable date. A null zone falls back to UTC.
		String strDate = null; 
		if (dateString == null) {
			return strDate;
		} else if (tz == null) {
			CLogger.logAtPriority(TAG, Log.WARN, "getFormatedDateWithZone -- " +  "zone was null. Defaulting to UTC");
			tz = DateTimeZone.UTC;
		}			
		try {
			SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			// The date is read as midnight in tz before being formatted for the current locale.
			inputFormat.setTimeZone(tz.toTimeZone());
			Date date = inputFormat.parse(dateString);
			strDate = DateFormat.getDateInstance(DateFormat.SHORT, currentLocale()).format(date);
		} catch (Exception ex) {
			// NOTE: if date is badly formatted. 
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getFormatedDateWithZone -- " +  "problem formatting 'date': ", ex);
		}
		return strDate;
	}		

	/**
	*	Formats the given DateTime into: 'July 01 2017 03:54 PM PDT'
	*/
	public static String formatDateTime(DateTime dateTime) { 
		if (null == dateTime) {
			return null;
		}
		String res = null; 
		DateTimeFormatter fmt = DateTimeFormat.forPattern("MMMM dd yyyy hh:mm aa z");
		try {
			res = fmt.print(dateTime);
		} catch (Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getFormattedDateTime -- " +  "unable to format date: ", ex);
		}
		return res;
	}

	/**
	*	Always in 'yyyy-MM-dd' format such as: 2017-08-29 
	*/
	public static String formatDateOnly(DateTime dateTime) { 
		if (null == dateTime) {
			return null;
		}
		String res = null; 
		DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
		try {
			res = fmt.print(dateTime);
		} catch (Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getFormattedDateTimeDateOnly -- " +  "unable to format date: ", ex);
		}
		return res;
	}

	/**
	 *  Formats UNIX seconds as a UTC date-time without seconds.
	 *  Returns this form:    	    "July 27 2017 09:02 AM UTC"
	 */	 	
	public static String formatTimestamp(long unixTimeSeconds) {
		return formatTimestampOptionalSeconds(unixTimeSeconds, false);
	}

	/**
	 * The timestamp is always shown in UTC.
	 */
	public static String formatTimestampOptionalSeconds(long unixTimeSeconds, boolean includeSeconds) {
		DateTime dt = fromUnixSecondsUTC(unixTimeSeconds);
		return includeSeconds? formatDateTimeWithSeconds(dt): formatDateTime(dt);
	}

	/**
	 *	Formats the given DateTime into: 'July 01 2017 03:54:00 PM PDT'
	 */
	public static String formatDateTimeWithSeconds(DateTime dateTime) {
		if (null == dateTime) {
			return null; 
		}
		String res = null; 
		DateTimeFormatter fmt = DateTimeFormat.forPattern("MMMM dd yyyy hh:mm:ss aa z");
		try {
			res = fmt.print(dateTime);
		} catch (Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getFormattedDateTimeWithSeconds -- " +  "unable to format date: ", ex);
		}
		return res;
	}	

	/**
	 * @param seconds to be formatted. 
	 * @return 'seconds' String formatted like this: '02:01:00' 
	 */	
	public static String formatDuration(long seconds) {
		// Hours are not rolled into days, so 7260 gives "02:01:00" and 90061 gives "25:01:01". Any
		// failure returns "--:--:--".
		String duration = null; 
		try {
			long millis = 1000L * seconds;
			final Period period = new Period(millis);
			PeriodFormatter formatter = new PeriodFormatterBuilder()
				.printZeroAlways()
				.minimumPrintedDigits(2)
				.appendHours()
				.appendSuffix(":")
				.appendMinutes()
				.appendSuffix(":")
				.appendSeconds()
				.toFormatter();

			duration = formatter.print(period);

		} catch (Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getFormattedSeconds -- " +  "problem: ", ex);
			duration = "--:--:--";
		}
		return duration;
	}

	/**
	 * @return Current route time zone id as a string -- a null is returned on any error.
	 */
	public static String routeTimeZoneId() {
		// Returns null only when the settings read throws; a stored null passes through.
		String id; 
		try {
			id = SettingsManager.getSettingAsString("Internal_RoutingTz");
		} catch (Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getRouteTimeZoneId -- " + "failed to read key: " +  "Internal_RoutingTz", ex);
			return null;  
		}		

		CLogger.logAtPriority(TAG, Log.WARN, "getRouteTimeZoneId -- route tzId: " + id);
		return id;
	}

	/** The current date-time in the default time zone, formatted with seconds.
		@return A dateTime string formatted, or "???" on failure. 
	*/
	public static String nowFormattedWithSeconds() {
		String formattedString = formatDateTimeWithSeconds(new LocalDateTime().toDateTime());
		if (formattedString == null) {
			formattedString = "???";
		} 
		return formattedString;
	}

	/**
	 * Return the now() time as a long unix style, via the default time zone.
	 */
	public static long nowUnixSeconds() {                 
		// The current instant in milliseconds is divided by 1000.
		return new DateTime().getMillis()/1000;   // DateTime()  : the current instant in the default zone
	}

}
