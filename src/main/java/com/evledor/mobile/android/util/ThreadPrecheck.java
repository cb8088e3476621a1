package com.evledor.mobile.android.util;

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
} // end class ThreadPrecheck
