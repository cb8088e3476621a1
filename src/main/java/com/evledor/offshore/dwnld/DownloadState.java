/*
 * Lists the states a download request passes through, each with an int code equal to its
 * declaration position, and groups them by comparing codes over contiguous ranges. The public
 * predicates (failed, stopped, isComplete, canRetry and others) serve callers such as
 * DownloadWebRow, while toString folds the states into a few short labels for display. Reordering
 * or inserting constants shifts these ranges and valueOf(int), which indexes values() by code.
 */
package com.evledor.offshore.dwnld;

import android.util.Log;

import androidx.annotation.Keep;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.offshore.ported.BaseDownloader;

/**
 * The different states that a download related <code>Request</code> may be in.
 */
@Keep
public enum DownloadState {
    UNKNOWN(0),

    CREATED(1),

    URL_ADDED(2),

    RESTARTING(3),

    CONNECTING(4),

    CONNECTED(5),

    REQUEST_QUEUED(6),

    REQUEST_SENT(7),

    HAVE_RESPONSECODE(8),

    DISCONNECTING(9),

    WAITING_FOR_ROUTE(10),

    PARTIAL_DATA(11),

    DATA_UNCHANGED(12),

    COMPLETE_DATA(13),

    WAITING_TO_DECOMPRESS(14),

    DECOMPRESSING(15),

    DOWNLOAD_SAVED(16),

    IMPORTING(17),

    CONNECTION_FAILED(18),

    CONNECTION_DROPPED(19),

    AUTHENTICATION_FAILED(20),

    BAD_URL(21),

    BAD_PARAMETER(22),

    FAILED(23),

    STOPPED(24),

    COMPLETE(25),

    INVALID(26);

    public static final String TAG = "DownloadState";
    private final int code;

    // toString always uses the simplified labels
    private boolean simplyStringLabel(){
        return true;
    }

    private DownloadState(int code){
        this.code = code;
    }

    /**
     * Maps a code back to its constant by indexing values(), relying on codes matching positions.
     * Codes 0 to 25 return their constant directly; 26 and anything outside the range yield
     * INVALID, e.g. valueOf(13) gives COMPLETE_DATA and valueOf(-1) or valueOf(30) gives INVALID.
     * Each call logs its result at DEBUG.
     */
    public static DownloadState valueOf(int ordinal){
        DownloadState result = DownloadState.INVALID;
        try {
            DownloadState[] dss = DownloadState.values();
            if (ordinal >= 0 && ordinal < dss.length -1) {
                result = dss[ordinal];
            }
        }
        catch(Exception ex){
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in valueOf: ", ex);
        }
        CLogger.logAtPriority(TAG, Log.DEBUG, "valueOf returning: " + result.toString());
        return result;
    }

    /**
     * Turns the constant name into a label: StringUtils.capitalizeWord is applied to the name,
     * '???' replaces a null result, and underscores become spaces.
     */
    private String asString(){
        String result = StringUtils.capitalizeWord(super.toString());
        if (result == null)
            result = "???";
        result = result.replace("_", " ");
        return result;
    }

    public boolean canRetry(){
        return connectionFailed();
    }

    public boolean contentReset(){
        return RESTARTING.code == code;
    }

    private boolean connectionFailed(){
        return CONNECTION_FAILED.code == code || CONNECTION_DROPPED.code == code || AUTHENTICATION_FAILED.code == code;
    }

    private boolean created(){
        return CREATED.code == code;
    }

    /**
     * Chooses the label for a retryable failure from the live downloader: CONNECTING's label while
     * an Iridium connection is starting, DISCONNECTING's while one is ending, else
     * CONNECTION_FAILED's; a missing BaseDownloader counts as neither.
     */
    private String getConnectionState(){
        BaseDownloader bd = BaseDownloader.getInstance();
        String result;
        boolean connectingNow = bd != null && bd.isIridiumGoConnecting();
        boolean disconnectingNow = bd != null && bd.isIridiumDisconnecting();
        if (connectingNow) {
            result = CONNECTING.asString();
        }
        else if (disconnectingNow) {
            result = DISCONNECTING.asString();
        }
        else {
            result = CONNECTION_FAILED.asString();
        }

        return result;
    }

    public boolean failed(){
        // the FIRST/LAST of 'FAILED' items
        return BAD_URL.code <= code && code <= FAILED.code;
    }

    // have we received any 'response'?
    private boolean haveResponse(){
        return HAVE_RESPONSECODE.code <= code;
    }

    public int getValue(){
        return code;
    }

    private boolean isConnecting(){
        return CONNECTING.code == code;
    }

    public boolean isComplete(){
        return COMPLETE.code == code || DATA_UNCHANGED.code == code;
    }

    private boolean isDownloading(){
        return REQUEST_SENT.code == code;
    }

    public boolean isAuthFailure(){
        return AUTHENTICATION_FAILED.code == code;
    }

    public boolean isDisconnecting(){
        return DISCONNECTING.code == code;
    }

    private boolean isInvalid(){
        return INVALID.code == code;
    }

    public boolean isStopped(){
        return STOPPED.code == code;
    }

    private boolean isPolling(){
        return WAITING_FOR_ROUTE.code == code;
    }

    private boolean isProcessing(){
        return DECOMPRESSING.code <= code && code <= IMPORTING.code;
    }

    private boolean isRequesting(){
        return REQUEST_QUEUED.code <= code && code <= REQUEST_SENT.code;
    }

    private boolean isWaiting(){
        return isConnecting() || waitingForDecompression();
    }

    private boolean reading(){
        return PARTIAL_DATA.code <= code && code <= COMPLETE_DATA.code;
    }

    private boolean requestable(){
        // the FIRST/LAST of 'request-able' items
        return URL_ADDED.code <= code && code <= RESTARTING.code;
    }

    public boolean stopped(){
        // The FIRST/LAST of 'stopped' items, or DATA_UNCHANGED if simplyStringLabel
        return CONNECTION_FAILED.code <= code && code < INVALID.code || (simplyStringLabel() && DATA_UNCHANGED.code == code);
    }

    @Override
    /** Returns a simplified label for this state. */
    public String toString(){
        // The checks run in order and the first matching range wins, so DATA_UNCHANGED (12) reads
        // 'Reading' because reading() covers 11 to 13 before stopped() is tried. Created and
        // request-able states show an empty label; states matching no range, such as CONNECTED,
        // DISCONNECTING, UNKNOWN or INVALID, keep their asString label.
        String result = this.asString();
        if (simplyStringLabel()) {
            if (created() || requestable()) {
                result = "";
            }
            else if (isWaiting() || isPolling()) {
                result = "Waiting";
            }
            else if (isRequesting()) {
                result = "Downloading";
            }
            else if (reading()) {
                result = "Reading";
            }
            else if (isProcessing()) {
                result = "Processing";
            }
            else if (stopped()) {
                // Within the stopped range 18 to 25: BAD_URL through FAILED read 'Failed',
                // COMPLETE reads 'Done', STOPPED keeps its own label, and the three connection
                // failures are then replaced by getConnectionState, e.g. CONNECTION_DROPPED shows
                // CONNECTION_FAILED's label unless a connect or disconnect is under way.
                if (failed()) {
                    if (simplyStringLabel() && !isAuthFailure()) {
                        result = "Failed";
                    }
                }
                else if (isComplete()) {
                    result = "Done";
                }
                if (canRetry()) {
                    result = getConnectionState();
                }
            }
        }

        return result;
    }

    private boolean waitingForDecompression(){
        return WAITING_TO_DECOMPRESS.code == code;
    }

    /**
     * Checks that valueOf(int) rebuilds every constant from its code, logging an error for any
     * mismatch, and logs each constant's label.
     */
    public void test(){
        for ( DownloadState ds : DownloadState.values() ) {
            int ord = ds.getValue();
            DownloadState tmp = DownloadState.valueOf(ord);
            if (ds != tmp)
                CLogger.logAtPriority(TAG, Log.ERROR, "problem in test; failed to make an instance from code: " + ord);

            CLogger.logAtPriority(TAG, Log.VERBOSE, "testing toString(); " + ord + " -> " + ds);
        }

    }
}
