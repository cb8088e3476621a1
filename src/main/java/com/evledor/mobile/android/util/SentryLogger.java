/*
 * Sends each log call both to the local CLogger and to Sentry as a captured event. Each public
 * method first delegates to the matching CLogger method. It then builds a title from the tag and
 * the prefixed message and passes it, with any throwable and a fixed level, to sendEvent.
 * isEnabled reports a constant that is always true.
 */
package com.evledor.mobile.android.util;

import android.text.TextUtils;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.protocol.Message;

public class SentryLogger extends CLogger
{
	private static final String TAG = "t";

	private static final boolean SENTRY_OUTPUT_LOG = true;

	/**
	 * Captures nothing when there is neither a throwable nor non-empty text; a null level falls
	 * back to INFO.
	 */
	private static void sendEvent(final String msg, final Throwable cause, SentryLevel level)
	{
		String messageText = msg == null ? "" : msg;
		if (level == null)
		{
			level = SentryLevel.INFO;
		}
		SentryEvent sentryEvent = null;
		if (cause != null)
		{
			sentryEvent = new SentryEvent();
			sentryEvent.setThrowable(cause);
		}
		if (! TextUtils.isEmpty(messageText))
		{
			if (sentryEvent == null)
			{
				sentryEvent = new SentryEvent();
			}
			Message message = new Message();
			message.setFormatted(messageText);
			sentryEvent.setMessage(message);
		}
		if (sentryEvent != null)
		{
			sentryEvent.setLevel(level);
		}
		if (sentryEvent != null)
		{
			Sentry.captureEvent(sentryEvent);
		}
	}

	public static boolean isEnabled()
	{
		return SENTRY_OUTPUT_LOG;
	}

	public static void errorWithThrowable(final String tag, final String msg, final Throwable cause)
	{
		CLogger.errorWithThrowable(tag, msg, cause);

		// Because the title always holds at least the separating space (a null tag gives "null "),
		// sendEvent always captures an event from these callers.
		final String title = (tag + " " + CLogger.prefixMessage(msg));
		sendEvent(title, cause, SentryLevel.ERROR);
	}

	public static void unconditionalInfo(final String tag, final String msg)
	{
		CLogger.unconditionalInfo(tag, msg);

		// The "<U> " marker sets unconditional info apart in Sentry from verbose messages, which
		// are sent at the same INFO level.
		final String title = ("<U> " + tag + " " + CLogger.prefixMessage(msg));
		sendEvent(title, null, SentryLevel.INFO);
	}

	public static void unconditionalInfoWithThrowable(final String tag, final String msg, final Throwable cause)
	{
		CLogger.unconditionalInfoWithThrowable(tag, msg, cause);

		final String title = ("<U> " + tag + " " + CLogger.prefixMessage(msg));
		sendEvent(title, cause, SentryLevel.INFO);
	}

	public static void verboseWithThrowable(final String tag, final String msg, final Throwable cause)
	{
		CLogger.verboseWithThrowable(tag, msg, cause);

		final String title = (tag + " " + CLogger.prefixMessage(msg));
		sendEvent(title, cause, SentryLevel.INFO);
	}

	public static void warn(final String tag, final String msg)
	{
		CLogger.warn(tag, msg);

		final String title = (tag + " " + CLogger.prefixMessage(msg));
		sendEvent(title, null, SentryLevel.WARNING);
	}
}
