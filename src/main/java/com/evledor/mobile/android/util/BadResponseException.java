package com.evledor.mobile.android.util;

/**
 * Checked; the server answered with a result code that counts as no reply.
 */
public class BadResponseException extends UtilException {

    //----------------------------------------------------------------------------------------------
    public BadResponseException(final String message) {
        super(message);
    }
}
