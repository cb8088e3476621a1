package com.evledor.mobile.android.pref.mgr;

/**
 * Thrown by the typed SettingsManager getters when there is no setting with the key.
 */
public class SettingNotFoundException extends SettingException
{

	public SettingNotFoundException(String message, PrefType expected)
	{	super(message, expected, PrefType.REMOVED);
	}

}
