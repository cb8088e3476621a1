package com.evledor.mobile.android.util;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

/**
 * A simple WRAPPER for the built-in 'Toast' class. 
 */
public class BetterToast extends Toast {
	public static final String TAG = "BetterToast";

	/**
	* Return a red-text version of the same message produced by Toast.makeText()
	* @param context -- a valid context
	* @param text -- the desired text
	* @param duration -- the displayed length. See 'Toast' for details.
	*/
	public static Toast makeRedText(Context context, String text, int duration) {
		// Returns a plain Toast built by makeText, not a BetterToast, with its text replaced by a
		// red span.
		Toast toast;

		// A null context is rejected up front with a ConfigurationException.
		if (context == null) {
			throw new ConfigurationException("BetterToast.makeText() -- context is null");
		}
		toast = Toast.makeText(context, text, duration);

		final SpannableString sp = new SpannableString(text);
		// The span runs from 0 to the full text length, so the whole message is red.
		sp.setSpan(new ForegroundColorSpan(Color.RED), 0, sp.length(), 0);
		toast.setText(sp);
		toast.setDuration(duration);

		return toast;
	}

	/**
	 * Protected, so only subclasses can build one; it hands Toast a null context.
	 */
	protected BetterToast() {
		super(null);
	}
}
