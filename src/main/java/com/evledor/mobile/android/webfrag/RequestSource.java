/*
 * Enumerates six request sources; declares only constants, no fields or methods.
 */
package com.evledor.mobile.android.webfrag;

public enum RequestSource {
    NOT_SET,
    BRIDGE,
    NATIVE,
    NATIVE_PRIVATE,
    NATIVE_NOTIFY,
    DELAYED,
}
