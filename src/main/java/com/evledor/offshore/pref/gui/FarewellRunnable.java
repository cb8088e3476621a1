/*
 * Runs on the handler after a click and publishes a fixed farewell message as a setting update for
 * the listener's key, through the listener's fragment.
 */
package com.evledor.offshore.pref.gui;

import com.evledor.mobile.android.util.CLogger;

class FarewellRunnable implements Runnable {

	final ClickListener listener;
	FarewellRunnable(ClickListener listener)
	{
		this.listener = listener;

	}
	
	@Override
	public void run() {
		// Exceptions from the post are caught and logged here rather than thrown on to the
		// handler's thread.
		try {
			listener.fragment.postSettingUpdate(listener.key, "Hasta la vista, baby.");	

		} catch (Exception e) {
			CLogger.errorWithThrowable(TestingFragment.TAG, "Problem with toast", e);
		}
	}
	
}
