package com.evledor.mobile.android.util;

/**
 * Unchecked; thrown where a method that a subclass must override (or must not call) is reached.
 */
public class NotOverriddenException extends BaseRuntimeException {

    //----------------------------------------------------------------------------------------------
    public NotOverriddenException(final String message) {
        super(message);
    }
}
