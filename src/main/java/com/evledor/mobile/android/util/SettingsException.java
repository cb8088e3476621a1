package com.evledor.mobile.android.util;

/**
 * Thrown when the settings a component relies on are not set up.
 */
public class SettingsException extends BaseRuntimeException
{

	public SettingsException(final String message)
	{
		super(message);
	}

}
