/*
 * Unchecked configuration error carrying only a message, so callers need not declare it.
 */
package com.evledor.mobile.android.util;

public class ConfigurationException extends BaseRuntimeException
{

	//----------------------------------------------------------------------------------------------
	public ConfigurationException(final String message)
	{
		super(message);
	}
	
}
