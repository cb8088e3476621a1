package com.evledor.mobile.android.util;

import android.os.Looper;
import android.util.Log;

public class ThreadPrecheck
{
	private static final String TAG = "ThreadPre";

	private static final boolean THROW_EXCEPTION = false;
	private static final int DISABLE_LOG_THRESHOLD = 5;

	/**
	 * Calling this has no effect; the method body is empty.
	 */
	public static void initialize()
	{
	} // end initialize()

	private static int logCount = 0;

	/**
	 * Reports a call made off the main thread: logged for the first DISABLE_LOG_THRESHOLD calls,
	 * thrown only when THROW_EXCEPTION is set.
	 */
	public static void assertMain()
	{
		if (Looper.getMainLooper().isCurrentThread()) return;

		String msg = "assertMain -- not on the main thread: " + Thread.currentThread().getName();
		if (THROW_EXCEPTION) throw new IllegalStateException(msg);
		if (logCount < DISABLE_LOG_THRESHOLD) {
			logCount++;
			Log.w(TAG, msg, new Throwable());
		}
	} // end assertMain()
} // end class ThreadPrecheck
