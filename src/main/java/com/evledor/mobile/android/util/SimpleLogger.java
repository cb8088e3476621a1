/*
 * Forwards messages to android.util.Log without any caching: each conditional call looks up the
 * setting again and logs nothing when it is false, uninitialized or unreadable, while
 * logUnconditional bypasses that check. Every written message is prefixed with milliseconds since
 * the previous one, tracked in one static field.
 */
package com.evledor.mobile.android.util;

import android.util.Log;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;

import java.util.Locale;

/**
 *  A minimal logger class. Conditional logging is enabled through a boolean setting read
 *  from the settings manager.
 */
public class SimpleLogger {
	private static final String LOG_TAG = "***";
	protected static final String UNCDL = "*U*";
	protected static final String UNCONDITIONAL_PREFIX = "<UNCONDITIONAL> ";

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
	 * UNCONDITIONAL_PREFIX, not UNCDL, is what logUnconditional writes; UNCDL only feeds this tag,
	 * giving "Tst-*U*".
	 */
	protected static final String TEST_TAG_UNCONDITIONAL = TEST_TAG_BASE + UNCDL;
	
	// Support removal of timestamps while retaining calls with timestamps. 
	private static boolean timestampsEnabled = true; 
	private static long lastTimestamp = 0; 

	/**
	 * Runs a setting lookup on every conditional call, so a changed setting takes effect at once.
	 */
	public static boolean isLoggingEnabled() {
		String prefKey = PrefKeys.devDebugJslogsKey();
		boolean enabled = false;
		try {
			if (SettingsManager.isInitialized()) {
				enabled = SettingsManager.getSettingAsBoolean(prefKey);
			}
		} catch (Exception ex) {
			// A failing read logs here on each call that hits it, and false is returned.
			logUnconditional(LOG_TAG, "isLoggingEnabled -- unable to get value for: " + prefKey);
		}

		return enabled;
	}

	public static void error(String tag, String msg) {
		if ( isLoggingEnabled() ) {
			Log.e(tag, withPrefix(msg));
		}
	}

	public static void warn(String tag, String msg) {
		if ( isLoggingEnabled() ) {
			Log.w(tag, withPrefix(msg));
		}
	}

	public static void info(String tag, String msg) {
		if ( isLoggingEnabled() ) {
			Log.i(tag, withPrefix(msg));
		}
	}

	public static void debug(String tag, String msg) {
		if ( isLoggingEnabled() ) {
			Log.d(tag, withPrefix(msg));
		}
	}


	public static void logUnconditional(String tag, String msg) {
		Log.i(tag, withPrefix(UNCONDITIONAL_PREFIX + msg));
	}

	/**
	 * A null msg becomes "[  12] null" through string concatenation.
	 */
	protected static String withPrefix(String msg) {		
		return timestampPrefix() + msg;
	}

	private static String timestampPrefix() {
		if (!timestampsEnabled) {
			return "";
		}
		final long now = System.currentTimeMillis();
		// On the first call lastTimestamp is 0, so elapsed is the whole epoch time in
		// milliseconds; afterwards, entries 37 ms apart show "[  37] ".
		final long elapsed = now - lastTimestamp; 
		lastTimestamp = now;	
		return String.format(Locale.US, "[%4d] ", (Long)elapsed);
	}
}
