package com.evledor.offshore.ported;

import androidx.annotation.Keep;

/**
 * The status of a signal, looked up by its integer code.
 */
@Keep
public enum SignalStatus {
    NORMAL(0),
    PENDING(1),
    FAILED (2);

    final public int code;

    SignalStatus(int code) {
        this.code = code;
    }

    /**
     * Returns null, not a fallback constant, for unmatched codes such as 3, so callers must check
     * for null.
     */
    public static SignalStatus valueOf(int value) {
        for (SignalStatus obj : SignalStatus.values()) {
            if (value == obj.code) {
                return obj;
            }
        }
        return null;
    }
}
