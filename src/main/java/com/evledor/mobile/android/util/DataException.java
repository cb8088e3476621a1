/*
 * Unchecked data error built from a message alone or with a cause, so an underlying exception can
 * be wrapped without declaring it.
 */
package com.evledor.mobile.android.util;

public class DataException extends BaseRuntimeException {

    //----------------------------------------------------------------------------------------------
    public DataException(final String message) {
        super(message);
    }

    public DataException(final String message, final Throwable throwable) {
        super(message, throwable);
    }
}
