/*
 * Checked exception with a message only, so callers must catch or declare it.
 */
package com.evledor.mobile.android.util;

public class UtilException extends Exception
{

	//----------------------------------------------------------------------------------------------
	public UtilException(final String message)
	{
		super(message);
	}
	
}
