package com.evledor.mobile.android.pref.mgr;

/**
 * Thrown by the typed SettingsManager getters when the stored value is not of the type asked for.
 */
public class SettingException extends PrefTypeException
{

	public SettingException(String message, PrefType expected, PrefType actual)
	{	super(message, expected, actual);
	}

}
