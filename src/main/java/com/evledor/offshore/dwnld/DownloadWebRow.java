/*
 * Wraps a DownloadRow for web downloads and ties it to a DownloadTask, from which it reads the
 * detailed DownloadState and id and to which it pushes state changes. It also keeps its own coarse
 * WebRowState, derived lazily from the task state and allowed only to move forward, plus a
 * percentage, a sequence number and a LoopWorker paused when the download stops. Without a task
 * the row reports INVALID and NO_ID and ignores state writes.
 */
package com.evledor.offshore.dwnld;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.ported.DownloadTask;
import com.evledor.util.LoopWorker;
import com.evledor.util.SessionHelper;

import java.util.Arrays;
import java.util.Objects;

public class DownloadWebRow extends DownloadRow{
    private static final String TAG = "DwnldWebRow";
    public  static int NO_ID = -1;
    /**
     * UNKNOWN means not yet derived; getState then computes it from the task state.
     */
    private volatile WebRowState state;
    private volatile int percentage;
    private volatile int sequence;
    private volatile LoopWorker stopRunnable;

    public DownloadWebRow(DownloadRow dr){
        super(dr);
        resetState();
    }

    private LoopWorker getStopRunnable(){
        return this.stopRunnable;
    }

    /**
     * Returns the row to a fresh OK_HTTP row with no cached state, 0 percent, no stop worker and
     * sequence -1; used at construction and by resetIfNotReady.
     */
    private void resetState(){
        this.state = WebRowState.UNKNOWN;
        setTransport(DownloadRow.DownloadTransport.OK_HTTP);
        percentage = 0;
        stopRunnable = null;
        setSequence(-1);
    }

    @Override
    public boolean startDownload(){
        // A task already in a failed state is not restarted. Otherwise the cached state becomes
        // READY through RESET, bypassing the forward-only rule, and only if the superclass starts
        // the download is the row checked and the task moved to CONNECTING.
        if (getDownloadState().failed()) {
            return false;  // already failed!
        }

        this.setState(WebRowState.RESET);

        boolean result = super.startDownload();
        if (result) {
            setChecked(true);
            setDownloadState(DownloadState.CONNECTING);
        }

        return result;
    }

    @Override
    public boolean stopDownload(){
        // Only a successful superclass stop unchecks the row, pauses and drops the stop worker,
        // and marks the task STOPPED.
        final boolean result = super.stopDownload();
        CLogger.logAtPriority(TAG, Log.VERBOSE, "DwnldWebRow.stopDownload -- called for " + this + " ; super returned: " + result);
        if (result) {
            setChecked(false);
            this.runStopRunnable();
            setDownloadState(DownloadState.STOPPED);
        }

        return result;
    }

    @Override
    public boolean shouldFetchUrl() {
        return true;
    }

    /**
     * Computes the <code>WebRowState</code>, based on <code>getDownloadState()</code>.
     * @see DownloadState#failed()
     */
    public WebRowState computeWebRowState(){
        DownloadState ds = getDownloadState();
        WebRowState result = WebRowState.UNKNOWN;

        // An INVALID task state (including no task) maps to UNKNOWN, so getState recomputes on
        // each call until a task appears; failure is tested before completion, and every other
        // state, e.g. CONNECTED or DECOMPRESSING, counts as READY.
        if (DownloadState.INVALID == ds) {
            result = WebRowState.UNKNOWN;
        }
        else if (ds.failed()) {
            result = WebRowState.FAILED;
        }
        else if (ds.isComplete()) {
            result = WebRowState.DONE;
        }
        else {  // all else -- even connected and waiting and processing -- are considered 'ready'
            result = WebRowState.READY;
        }

        CLogger.logAtPriority(TAG, Log.DEBUG, "computeWebRowStateFromDownloadState -- returning: " + result);

        return result;
    }

    /**
     * Gets the download state of the associated <code>DownloadTask</code>.
     * @return the download state, or INVALID if there is no task
     */
    public DownloadState getDownloadState(){
        DownloadState result;
        DownloadTask dt = getDownloadItem();
        if (dt != null ) {
            result = dt.getDownloadState();
        }
        else {
            result = DownloadState.INVALID;
        }
        return result;
    }

    /**
     * Gets the id of the associated <code>DownloadTask</code>.
     * @return the DmId, or NO_ID if there is no task
     */
    public int getDownloadId(){
        int result = DownloadWebRow.NO_ID;
        DownloadTask dt = this.getDownloadItem();
        if (dt != null)
            result = dt.getId();

        return result;
    }

    public int getPercentage(){
        return percentage;
    }

    public WebRowState getState(){
        // Once a non-UNKNOWN state is stored it is returned without rechecking the task until
        // setState or resetState changes it.
        if (WebRowState.UNKNOWN == this.state){
            this.state = this.computeWebRowState();
        }

        return this.state;
    }

    public int getSequence(){
        return sequence;
    }

    public boolean hasIdChanged(){
        return DownloadWebRow.NO_ID != getDownloadId();
    }

    public boolean isFailed(){
        return WebRowState.FAILED == getState();
    }

    public boolean isReady(){
        return WebRowState.READY == getState();
    }

    /**
     * READY rows are left alone; any other row, including FAILED or DONE, is wiped by resetState
     * so it can be reused.
     */
    public boolean resetIfNotReady(){
        if ( this.isReady() ) {
            return false;
        }

        resetState();
        return true;
    }

    public void setDownloadState(final DownloadState ds){
        DownloadTask dt = this.getDownloadItem();
        // Without a task the call only logs, and this comes before the null check, so a null state
        // is rejected only when a task exists; an unchanged state is not re-applied.
        if (dt == null) {
            CLogger.error(TAG, "DwnldWebRow.setDownloadState -- no associated DownloadItem");
            return;
        }
        if (ds == null) {
            throw new IllegalArgumentException("DwnldWebRow.setDownloadState -- state cannot be null!");
        }

        DownloadState current = this.getDownloadState();
        if (ds == current)
            return;

        dt.applyDownloadStatus(ds);
    }

    public void setPercentage(int val){
        // Negative values become 0; values over 100 are still stored and only logged as an error
        // when the row is not weather routing, e.g. -5 stores 0 and 120 stores 120.
        if (val < 0)
            val = 0;

        if (val > 100 && !isWeatherRouting()) {
            CLogger.logAtPriority(TAG, Log.ERROR, "DwnldWebRow.setPercentage -- Exceeding 100%: (" + val + ") Huh?");
        }

        percentage = val;
    }

    public void setStopRunnable(final LoopWorker runnable){
        this.stopRunnable = runnable;
    }

    public void setState(final WebRowState ws){
        // allow for re-use of row
        if (WebRowState.RESET == ws) {
            this.state = WebRowState.READY;

            return;
        }

        // Other states may only move forward by code, e.g. from DONE (18) a call with STARTED (5)
        // is ignored, while UNKNOWN is always accepted and clears the cache for getState to
        // recompute.
        if (WebRowState.UNKNOWN != ws) {
            if (this.state.code > ws.code) {
                CLogger.infoWithTag(TAG, "setState -- Attempting to go to an earlier state [" + this.state.toString() + "] to [" + ws + "]. << Ignoring!!");

                return;
            }
        }

        this.state = ws;
    }

    public void setSequence(int value){
        this.sequence = value;
    }

    public void runStopRunnable(){
        LoopWorker lw = this.getStopRunnable();
        if (lw == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, "stopRunnable -- runnable not set!");

            return;
        }

        // The worker is cleared before pause, so it is paused at most once; a second call finds
        // none and logs an error.
        this.setStopRunnable(null);

        lw.pause();
    }

    /**
     * Whether the url of this row needs the downloader's credentials: true only for
     * grib2, weather routing or data manager rows while no session user is set.
     */
    public boolean isInProgress(){
        boolean result = (isGrib2() || isWeatherRouting() || isDataManager()) ? true : false;
        if (result && SessionHelper.getSessionUser() != null) {
            result = false;
        }

        return result;
    }

    @Override
    public boolean equals(Object obj){
        // Compares the displayed fields plus state code, task id and percentage; hashCode hashes
        // the same fields so equal rows hash alike. getState may compute and cache the state as a
        // side effect, and getUrl may include credentials.
        if ( this == obj )
            return true;
        if ( obj == null )
            return false;
        if ( getClass() != obj.getClass() )
            return false;

        final DownloadWebRow that = (DownloadWebRow)obj;

        if ( !Objects.equals(this.getTitle(), that.getTitle()) ) {
            return false;
        }
        if ( !Objects.equals(this.getSizeText(true), that.getSizeText(true)) ) {
            return false;
        }
        if ( this.isChecked() != that.isChecked() ) {
            return false;
        }
        if ( !Objects.equals(this.getUrl(), that.getUrl()) ) {
            return false;
        }
        if ( !Objects.equals(this.getType(), that.getType()) ) {
            return false;
        }
        if ( !Objects.equals(this.getFilename(), that.getFilename()) ) {
            return false;
        }
        if ( this.getState().code != that.getState().code ) {
            return false;
        }
        if ( this.getDownloadId() != that.getDownloadId() ) {
            return false;
        }
        if ( this.getPercentage() != that.getPercentage() ) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode(){
        return Arrays.hashCode(new Object[] {
                this.getTitle(),
                this.getSizeText(true),
                this.isChecked(),
                this.getUrl(),
                this.getType(),
                this.getFilename(),
                this.getState().code,
                this.getDownloadId(),
                this.getPercentage(),
        });
    }

    @Override
    public String getUrl(){
        String result = super.getUrl();
        // Rows that need no credentials, or have no URL, get the base URL unchanged; otherwise the
        // BaseDownloader adds its credentials, and a missing downloader yields null.
        if ( (result == null) || !isInProgress() ) {
            return result;
        }

        BaseDownloader bi = BaseDownloader.getInstance();
        if (bi == null) {
            return null;
        }
        result = bi.addCredentialsToUrl(result);

        return result;
    }

    @Override
    public String toString(){
        final String dr = super.toString();
        final String id = "{dmId: " + (hasIdChanged() ? String.valueOf(getDownloadId()) : "-na-") + "} ";
        final String notSet = WebRowState.INVALID.toString();
        final WebRowState personalState = getState();
        final String ps = personalState != null ? personalState.toString() : notSet;
        final String per = "{%: " + percentage + "} ";

        return "[ {state: " + ps + "} " + id + per + "\n\tdr# " + dr + " ]";
    }
}
