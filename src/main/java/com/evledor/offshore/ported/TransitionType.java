package com.evledor.offshore.ported;

import androidx.annotation.Keep;

/**
 * The kind of connection transition in progress.
 */
@Keep
public enum TransitionType {
    /**
     * valueOf(int) returns the first constant whose code matches, so each code must stay unique.
     * Any value outside 0 to 2 yields null.
     */
    NONE(0),
    CONNECTING(1),
    DISCONNECTING(2);

    final public int code;

    /**
     * To initialize this enumerated value with its backing value.
     * @param code The backing value to associated with this item.
     */
    TransitionType(int code) {
        this.code = code;
    }

    /**
     * To get the TransitionType if one matches the backing value.
     * @param value The backing value to match.
     * @return The matching TransitionType or null if not found.
     */
    public static TransitionType valueOf(int value) {
        for (TransitionType obj : TransitionType.values()) {
            if (value == obj.code) {
                return obj;
            }
        }
        return null;
    }
}
