package com.evledor.offshore.pref.gui;

import android.os.Handler;

import androidx.preference.Preference;

/**
 * The listener keeps a reference to its fragment for as long as the button holds it.
 */
class ClickListener implements Preference.OnPreferenceClickListener {

	final TestingFragment fragment;
	final String logPrefix;
	final String key;
	final Handler handler;
	
	ClickListener(TestingFragment fragment, String logPrefix, String key, Handler handler) 
	{
		this.fragment = fragment;
		this.logPrefix = logPrefix;
		this.key = key;
		this.handler = handler;
	}
	
	/*
	 * Posts a farewell setting update for the clicked button on the handler.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
	
		// The update is queued on the handler, not posted inside the click callback, and the click
		// is always reported as handled.
		handler.postDelayed(new FarewellRunnable(this),  0);
		
		 
		// return true to mark the click as handled
		return true;
	}
	
}
