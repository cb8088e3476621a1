/*
 * Distinguishes a regular refresh from a forced one; declares constants only.
 */
package com.evledor.mobile.android.webfrag;

public enum RefreshMode {
    REGULAR,
    FORCED
}
