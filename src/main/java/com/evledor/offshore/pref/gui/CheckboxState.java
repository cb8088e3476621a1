/*
 * Three-state checkbox value with an int code. valueOf(int) indexes the declaration order, so 1
 * gives CHECKED, while -1 or 3 give UNKNOWN.
 */
package com.evledor.offshore.pref.gui;

import androidx.annotation.Keep;

@Keep
public enum CheckboxState {
    UNKNOWN(0),
    CHECKED(1),
    UNCHECKED(2);

    public final int code;

    CheckboxState( int code ) {
        this.code = code;
    }

    public static CheckboxState valueOf( int ordinal ) {
        CheckboxState[] values = values();
        if ( (ordinal >= 0) && (ordinal < values.length) )
            return values[ ordinal ];
        return UNKNOWN; // out of range falls back to the default
    }
}
