/*
 * Forwards messages to android.util.Log. Conditional methods first ask isLoggingEnabled, which
 * reads a SettingsManager boolean only after suppressLogging has set conditionalDisabled, and
 * caches the answer until resetCache; unconditional paths skip that check. One static
 * lastTimestamp feeds the elapsed-time prefix for every prefixMessage caller.
 */
package com.evledor.mobile.android.util;

import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;

import java.util.Locale;

import org.joda.time.DateTime;

/**
 *  A simple wrapper class for the 'Log' class from Android toolkit that modifies every 
 *  message logged to include the time elapsed since the previous entry.
 *  <p>
 *  Unconditional logs have the "<U> " prefix. 
 */
public class CLogger {
	private static final String LOG_TAG = "***";
	private static final boolean FORCE_CONDITIONAL_LOGGING = false;
	private static final int ENTRY_MAX_LEN = 4000; 

	protected static final String UNCDL = "<U> ";
	protected static final String UNCONDITIONAL_PREFIX = UNCDL;

	protected static final String WARN = "W";
	protected static final String ERROR = "E";
	protected static final String INFO = "i";
	protected static final String DEBUG = "d";
	protected static final String VERB = "v";
	protected static final String TEST_TAG_BASE = "Tst-";
	protected static final String TEST_TAG_WARN = TEST_TAG_BASE + WARN;
	protected static final String TEST_TAG_ERROR = TEST_TAG_BASE + ERROR;
	protected static final String TEST_TAG_INFO = TEST_TAG_BASE + INFO;
	protected static final String TEST_TAG_DEBUG = TEST_TAG_BASE + DEBUG;
	protected static final String TEST_TAG_VERBOSE = TEST_TAG_BASE + VERB;
	/**
	 * With UNCDL as "<U> ", this tag is "Tst-<U> ", trailing space included.
	 */
	protected static final String TEST_TAG_UNCONDITIONAL = TEST_TAG_BASE + UNCDL;

	// Support removal of timestamps while retaining calls with timestamps. 
	private static boolean timestampsEnabled = true; 
	/**
	 * Zero means no entry yet, so the first prefix shows the whole current epoch time in
	 * milliseconds.
	 */
	private static long lastTimestamp = 0; 

	public static final String ERROR_PREFIX = "ERROR: ";
	public static final String WARNING_PREFIX = "WARNING: ";
	
	// Conditional logging only reads the setting while this flag is set.
	private static boolean conditionalDisabled = false; 

	/**
	 * This is used by conditional logging methods to determine if they should do logging. 
	 */
	private static boolean isSuppressed() {
		return conditionalDisabled;
	}

	/**
	 * Sets the flag and clears the cached setting.
 	 */
	public static void suppressLogging() {
		// Until this runs, isLoggingEnabled returns false without reading any setting, so every
		// conditional method stays silent.
		conditionalDisabled = true;
		resetCache(); // Just to be safe!
	}

	// Cached value of the logging setting
	private static boolean cacheValid = false; 
	private static boolean cachedEnabled = false;

	public static boolean isLoggingEnabled() {
		// A successful read is reused until resetCache, so a changed setting is not seen before
		// then.
		if (cacheValid) {
			return cachedEnabled;	// Quick return for near future calls
		}
		boolean enabled = false;
		if (isSuppressed()) {
			String prefKey = PrefKeys.devDebugNativeLogsKey();
			try {
				// If SettingsManager is not initialized, false is returned uncached and the next
				// call retries.
				if (SettingsManager.isInitialized()) {
					enabled = SettingsManager.getSettingAsBoolean(prefKey);
					cacheValid = true;
					cachedEnabled = enabled;
				}
			} catch (Exception ex) {
				// Failures are not cached either, so each conditional call retries and logs this
				// line again.
				unconditionalInfo(LOG_TAG, "isLoggingEnabled -- unable to get value for: " + prefKey);
			}
		}
		return enabled;
	}
	/**
	 * The next isLoggingEnabled call then rereads the setting, provided conditionalDisabled is
	 * set.
	 */
	public static void resetCache() {
		cacheValid = false;
		cachedEnabled = false;
	}

	/**
	 * NOTE: All 'logAtPriority...()' methods DO NOT support conditional-or-enabled logging!! 
	 */
	public static void logAtPriority(String tag, int priority, String msg) {
		logAtPriorityWithThrowable(tag, priority, msg, null);
	}

	/**
	 * Log a message at any priority with the <U> tag. There is no option for conditionality, 
	 * i.e. these messages are always logged. 
	 */
	public static void logAtPriorityWithThrowable(String tag, int priority, String msg, Throwable tr) {
		// With a null throwable describeThrowable returns "", so msg "start" becomes "[  12] <U>
		// start " with a trailing space.
		String finalMsg = prefixMessage(UNCONDITIONAL_PREFIX + msg + " " + describeThrowable(tr)); 
		switch (priority) {
			case Log.VERBOSE: 
				Log.v(tag, finalMsg);
				break;

			case Log.DEBUG: 
				Log.d(tag, finalMsg);
				break;

			case Log.INFO: 
				Log.i(tag, finalMsg);
				break;

			case Log.WARN: 
				Log.w(tag, finalMsg);
				break;

			case Log.ERROR: 
				Log.e(tag, finalMsg);
				break;
				
			// Any other value, such as Log.ASSERT, is logged at error level with a note naming it
			// unexpected.
			default:
				Log.e(tag, "CLogger.u -- unexpected log priority -- " + finalMsg);
				break;
		}
	}
	
	/**
	 * Like each conditional method here, nothing is formatted when logging is off, so
	 * lastTimestamp is not advanced and the next entry's elapsed time spans the skipped calls.
	 */
	public static void debug(String tag, String msg) {
		if (isLoggingEnabled()) {
			Log.d(tag, prefixMessage(msg));
		}
	}
	public static void debugWithThrowable(String tag, String msg, Throwable tr) {
		if (isLoggingEnabled()) {
			Log.d(tag, prefixMessage(msg + " " + describeThrowable(tr)));
		}
	}
	public static void error(String tag, String msg) {
		if (isLoggingEnabled()) {
			Log.e(tag, prefixMessage(msg));
		}
	}
	public static void errorWithThrowable(String tag, String msg, Throwable tr) {
		if (isLoggingEnabled()) {
			Log.e(tag, prefixMessage(msg + " " + describeThrowable(tr)));
		}
	}
	public static void infoAtTime(String tag, String msg, double time) {
		if (isLoggingEnabled()) {
			Log.i(tag, formatTime(time, msg));
		}
	}
	/**
	 * Unlike prefixMessage, this adds no elapsed-time prefix and leaves lastTimestamp unchanged.
	 */
	protected static String formatTime(double time, String msg) {
		final String eventMsg;
		if (null == msg) {
			eventMsg = "-empty-log-msg-";
		} else {
			eventMsg = msg;
		}
		// fromUnixSeconds drops the fraction and treats 0 as now, so 1.9 becomes 1000 ms after the
		// epoch, UTC.
		DateTime dateTime = DateUtils.fromUnixSeconds(time);
		return String.format(Locale.US, "[%s] %s", dateTime, eventMsg);
	}
	protected static String prefixMessage(String msg) {
		final String eventMsg; 
		// A null msg becomes "-null-msg-" here, but callers that concatenate msg pass the text
		// "null" instead, as Java renders a null operand that way.
		if (null == msg) {
			eventMsg = "-null-msg-";
		} else {
			eventMsg = msg;		
		}
		return timestampPrefixNow() + eventMsg;
	}
	/**
	 * Example: new IllegalStateException("bad") gives "IllegalStateException: bad"; without a
	 * message the stack trace text follows the name, or "???" if that is empty.
	 */
	protected static String describeThrowable(Throwable tr) {
		if (null == tr) {
			return "";
		}
		String errMsg = tr.getMessage();

		// Make the error message from the 'throwable' or a general message.
		String throwableName = throwableName(tr, true); 

		// For this exception type, the stack trace is used instead of its own message
		if ("PWStackTraceException".equals(throwableName)) {
			errMsg = null; 	
		}
		if ((null == errMsg) || (0 == errMsg.length())) {
			errMsg = StringUtils.getStackTraceString(tr);
			if (TextUtils.isEmpty(errMsg)) {
				errMsg = "???";
			}
		}
		return throwableName + ": " + errMsg;
	}
	/**
	 * tr must not be null, since its getCause is read at once. For A caused by B caused by C, the
	 * loop returns C; a throwable that is its own cause also ends it.
	 */
	public static Throwable rootCause(Throwable tr) {
		Throwable root = tr;
		while (true) {
			Throwable cause = root.getCause();
			if ((null == cause) || (root == cause)) {
				break;
			}
			root = cause;			
		}
		return root;
	}
	private static String throwableName(Throwable tr, boolean shorten) {
		String name;

		if (null == tr) {
			name = "-null-throwable-";
		} else {
			name = tr.getClass().getName();
		}
		return shorten ? shortenClassName(name, false): name;
	}
	public static void info(String msg) {
		if (isLoggingEnabled()) {
			Log.i(LOG_TAG, prefixMessage(msg));
		}
	}
	public static void infoWithTag(String tag, String msg) {
		if (isLoggingEnabled()) {
			Log.i(tag, prefixMessage(msg));
		}
	}
	public static void infoWithThrowable(String tag, String msg, Throwable tr) {
		if (isLoggingEnabled()) {
			Log.i(tag, prefixMessage(msg + " " + describeThrowable(tr)));
		}
	}
	public static String shortenClassName(String fullPath, boolean trim) {
		String name = fullPath; 
		if (null == name) {
			return "-null-classname-";
		}
		try {
			int ndx = name.lastIndexOf('.');
			// ndx > 0 leaves names without a dot, or starting with one, as they are;
			// "java.lang.Error" becomes "Error", and "a.Outer$Inner" ends as "Outer.Inner".
			if (ndx > 0) {
				name = name.substring(ndx + 1);
			}
			name = name.replace('$', '.');
		} catch (Exception ex) {
			logAtPriorityWithThrowable(LOG_TAG, Log.ERROR, "problem in shortenClassName: ", ex);
		}
		// A name of 24 or more characters is cut to its first 22 and the cut is logged; 23
		// characters are kept whole.
		if (trim && (23 < name.length())) {
			name = name.substring(0, 22); 
			unconditionalInfo(LOG_TAG, "shortenClassName -- 'name' is too long for a 'TAG'. Shortened to: " + name);
		}
		return name;
	}
	public static String shortClassName(String classPath) {
		return shortenClassName(classPath,true);
	}
	/**
	 * Skips isLoggingEnabled, so this logs even before suppressLogging and when the setting cannot
	 * be read.
	 */
	public static void unconditionalInfo(String tag, String msg) {
		Log.i(tag, prefixMessage(UNCONDITIONAL_PREFIX + msg));
	}
	public static void unconditionalInfoWithThrowable(String tag, String msg, Throwable tr) {
		Log.i(tag, prefixMessage(UNCONDITIONAL_PREFIX + msg + " " + describeThrowable(tr)));
	}
	public static void verbose(String tag, String msg) {
		if (isLoggingEnabled()) {
			Log.v(tag, prefixMessage(msg));
		}
	}
	public static void verboseWithThrowable(String tag, String msg, Throwable tr) {
		if (isLoggingEnabled()) {
			Log.v(tag, prefixMessage(msg + " " + describeThrowable(tr)));
		}
	}
	public static void warn(String tag, String msg) {
		if (isLoggingEnabled()) {
			Log.w(tag, prefixMessage(msg));
		}
	}
	public static void warnWithThrowable(String tag, String msg, Throwable tr) {
		if (isLoggingEnabled()) {
			Log.w(tag, prefixMessage(msg + " " + describeThrowable(tr)));
		}
	}
	private static String timestampPrefixNow() {
		if (!timestampsEnabled) {
			return "";
		}
		final long now = System.currentTimeMillis();
		// Entries 37 ms apart give "[  37] "; %4d pads to four columns, and longer values widen
		// the brackets.
		final long elapsed = now - lastTimestamp; 
		lastTimestamp = now;	
		return String.format(Locale.US, "[%4d] ", (Long)elapsed);
	}
}
