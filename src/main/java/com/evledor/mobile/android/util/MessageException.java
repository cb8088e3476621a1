/*
 * Passes its message string straight to the UtilException constructor.
 */
package com.evledor.mobile.android.util;

public class MessageException extends UtilException {

	public MessageException(String message) {
		super(message);		
	}   
}
