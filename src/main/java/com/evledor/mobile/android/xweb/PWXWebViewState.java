/*
 * Lifecycle states of the web view, each with an int code from 0 to 6 in declaration order;
 * valueOf(int) turns a code back into its state.
 */
package com.evledor.mobile.android.xweb;

import androidx.annotation.Keep;

@Keep
public enum PWXWebViewState {

    UNKNOWN(0),
    INIT_STARTED(1),
    INIT_COMPLETE(2),
    READY(3),
    LOADED(4),
    FAILED(5),
    DESTROYED(6);

    public final int code;

    PWXWebViewState(int value) {
        code = value;
    }

    public static PWXWebViewState valueOf(int value) {
        PWXWebViewState[] values = values();
        PWXWebViewState state = UNKNOWN;

        // Out-of-range codes map to UNKNOWN; for example, 9 gives UNKNOWN and 4 gives LOADED.
        if ((value < UNKNOWN.code) ||
            (value > DESTROYED.code)) {
            value = UNKNOWN.code;
        }

        for (PWXWebViewState s : values) {
            if (value == s.code) {
                state = s;
                break;
            }
        }

        return state;
    }
}
