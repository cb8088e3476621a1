/*
 * Orders the coarse states of a download row by an int code, which DownloadWebRow uses to let its
 * state only move forward, and groups them with range checks on the code. Code 7 is unused, so
 * from CANCELLED on a code is one above the constant's declaration position.
 */
package com.evledor.offshore.dwnld;

import androidx.annotation.Keep;

@Keep
public enum WebRowState {
    /** Nothing set */
    UNKNOWN(0),

    /** ready to download */
    READY(1),

    CONNECTING(2),

    QUEUED(3),

    PENDING(4),

    STARTED(5),

    PAUSED(6),

    CANCELLED(8),

    COPYING(9),

    EXTRACTING(10),

    WRITING(11),

    IMPORTING(12),

    POLLING(13),

    IMPORTING_WR(14),

    STOPPED(15),

    NO_CONNECTION(16),

    EXISTS(17),

    DONE(18),

    FAILED(19),

    /** Puts a row back to READY for re-use */
    RESET(20),

    INVALID(21);

    public final int code;

    private WebRowState(final int code){
        this.code = code;
    }

    public boolean cancelable(){
        return isDownloading();
    }

    /**
     * True for CONNECTING through IMPORTING_WR (2 to 14), except CANCELLED.
     */
    public boolean inProgress(){
        return WebRowState.CANCELLED.code != this.code
                ? WebRowState.CONNECTING.code <= this.code && this.code < WebRowState.STOPPED.code
                : false;
    }

    public boolean isConnecting(){
        return WebRowState.CONNECTING.code == this.code;
    }

    /**
     * True for CONNECTING through PAUSED (2 to 6), plus POLLING; cancelable returns the same.
     */
    public boolean isDownloading(){
        return WebRowState.POLLING.code != this.code
                ? WebRowState.CONNECTING.code <= this.code && this.code < WebRowState.CANCELLED.code
                : true;
    }

    public boolean isExtracting(){
        return WebRowState.CANCELLED.code != this.code
                ? WebRowState.COPYING.code <= this.code && this.code < WebRowState.STOPPED.code
                : false;
    }

    public boolean isFailed(){
        return WebRowState.FAILED.code == this.code;
    }

    public boolean isInvalid(){
        return WebRowState.UNKNOWN.code == this.code || WebRowState.INVALID.code == this.code;
    }

    public boolean isPolling(){
        return WebRowState.POLLING.code == this.code;
    }

    public boolean isReady(){
        return WebRowState.READY.code == this.code;
    }

    public boolean noConnection(){
        return WebRowState.NO_CONNECTION.code == code;
    }

    /**
     * True for STOPPED through FAILED (15 to 19), plus CANCELLED; RESET and INVALID are excluded.
     */
    public boolean stopped(){
        return WebRowState.CANCELLED.code != this.code
                ? WebRowState.STOPPED.code <= this.code && this.code < WebRowState.RESET.code
                : true;
    }

    /**
     * Indexes values() by declaration position, not by code, e.g. valueOf(7) gives CANCELLED
     * although its code is 8; positions outside 0 to 20 give UNKNOWN.
     */
    public static WebRowState valueOf(final int ordinal){
        WebRowState result = WebRowState.UNKNOWN;
        final WebRowState[] dss = WebRowState.values();
        if (ordinal >= 0 && ordinal < dss.length) {
            result = dss[ordinal];
        }

        return result;
    }
}
