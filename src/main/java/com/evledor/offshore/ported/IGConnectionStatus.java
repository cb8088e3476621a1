/*
 * Maps integer connection status codes to named states and groups those states by code range. The
 * ranges are connecting (DIALING to AUTHENTICATED, codes 1 to 3), disconnecting (TERMINATING to
 * TERMINATED, 5 to 6) and transitional (DIALING to TERMINATING, 1 to 5).
 */
package com.evledor.offshore.ported;

import android.util.Log;

import androidx.annotation.Keep;

import com.evledor.mobile.android.util.CLogger;

@Keep
public enum IGConnectionStatus {
    UNKNOWN        (0),
    DIALING        (1),
    NEGOTIATING    (2),
    AUTHENTICATED  (3),
    CONNECTED      (4),
    TERMINATING    (5),
    TERMINATED     (6),
    POSSIBLE       (10000),
    //architecture level enums
    INVALID        (-1100),
    TIMEOUT        (-1101),
    BUSY           (-1102);

    public static final String TAG = "IGConnectionStatus";
    public final int code;

    IGConnectionStatus(int value) {
        this.code = value;
    }

    /**The enum that matches the value, or Invalid */
    public static IGConnectionStatus  valueOf(int value) {

        try {
            for (IGConnectionStatus status : IGConnectionStatus.values()) {
                if (value == status.code) {
                    return status;
                }
            }
        } catch (Exception exc) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in valueOf", exc);
        }

        return IGConnectionStatus.INVALID;
    }

    public boolean isConnected(){
        return CONNECTED.code == this.code;
    }

    public boolean isConnecting() {
        return (DIALING.code <= this.code && this.code <= AUTHENTICATED.code);
    }

    public boolean isDisconnecting() {
        return (TERMINATING.code <= this.code && this.code <= TERMINATED.code);
    }

    /**
     * Any code outside 1 to 5 counts as stable, so TERMINATED (6), POSSIBLE (10000) and the
     * negative codes are stable.
     */
    public boolean isStable() {
        return !isTransitional();
    }

    public boolean isTerminated() {
        return TERMINATED.code == this.code;
    }

    public boolean isTransitional() {
        return (DIALING.code <= this.code && this.code <= TERMINATING.code);
    }

    public boolean isUnknown() {
        return UNKNOWN.code == this.code;
    }
}
