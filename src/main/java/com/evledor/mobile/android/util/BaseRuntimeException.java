/*
 * Unchecked exception that ConfigurationException and DataException extend; BaseFragment throws it
 * when the setupFragment chain was not completed.
 */
package com.evledor.mobile.android.util;

public class BaseRuntimeException extends RuntimeException
{

	//----------------------------------------------------------------------------------------------
	public BaseRuntimeException(final String message)
	{
		super(message);
	}

	public BaseRuntimeException(final String message, final Throwable throwable) {
		super(message, throwable);
	}
	
}
