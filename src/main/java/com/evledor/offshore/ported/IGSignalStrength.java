package com.evledor.offshore.ported;

import androidx.annotation.Keep;

/**
 * The supported enumeration of signal strengths.
 **/
@Keep
public enum IGSignalStrength {
    ZERO(0),
    ONE(1),
    TWO(2),
    THREE(3),
    FOUR(4),
    FIVE(5),
    /**
     * Sentinel code that lies outside the 0 to 5 range used for real strengths.
     */
    INVALID(-1600);

    /**
     * The integer values backing the enum.
     **/
    public final int value;

    /**
     * To initialize an enumerated value with its backing value.
     * @param value The backing value to associated with this item.
     */
    IGSignalStrength(int value) {
        this.value = value;
    }

    /**
     * Never returns null. An unmatched value, e.g. 6, gives INVALID.
     */
    public static IGSignalStrength valueOf(int value) {
        for (IGSignalStrength status : IGSignalStrength.values()) {
            if (value == status.value) {
                return status;
            }
        }
        return IGSignalStrength.INVALID;
    }
}
