/*
 * Click listener that passes a click to onDebouncedClick only when at least 500 ms have passed
 * since the previous click, and logs rather than propagates any exception from the handler;
 * debounce wraps an existing listener the same way.
 */
package com.evledor.mobile.android.util;

import android.util.Log;
import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener
{
	private static final String TAG = "l";

	private static final long MIN_DELAY_MS = 500;

	private long lastClickTime;


	/** Convenience factory for conditional wrapper */
	public static View.OnClickListener debounce(final View.OnClickListener delegate)
	{
		return new DebouncedClickListener()
		{
			@Override
			public void onDebouncedClick(View v)
			{
				delegate.onClick(v);
			}
		};
	}


	abstract public void onDebouncedClick(final View v);


	/** Wraps child implementation, limiting repeated view events to one per {@link #MIN_DELAY_MS} */
	@Override
	public final void onClick(final View v)
	{
		try {
			long prev = lastClickTime;
			lastClickTime = System.currentTimeMillis();

			// The time is stored even for dropped clicks, so clicks 300 ms apart pass only the
			// first; the first click passes because lastClickTime starts at 0.
			if ((lastClickTime - prev) >= MIN_DELAY_MS) {
				onDebouncedClick(v);
			}
		}
		catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in onClick", e);
		}
	}

}
