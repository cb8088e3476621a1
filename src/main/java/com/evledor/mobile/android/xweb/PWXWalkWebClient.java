/*
 * Tracks page load state for an XWalkView so that each load that settles is reported once to its
 * PWXWebViewFragment. onPageLoadStarted resets the state, starts the page timer and sets the
 * fragment's current page. onPageLoadStopped drops repeat stops for an already settled URL, waits
 * until the pending count settles, then stops the timer and passes the status to handleLoadStatus.
 * That method calls fragment.onPageFinished for FINISHED and stops loading for CANCELLED. Console
 * messages are logged by severity, TypeError and ReferenceError alerts can be suppressed, and file
 * chooser requests go to an optional handler.
 */
package com.evledor.mobile.android.xweb;

import com.evledor.mobile.android.util.CLogger;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;

import com.evledor.mobile.android.util.NotOverriddenException;
import com.evledor.mobile.android.util.SimpleLogger;
import com.evledor.mobile.android.web.WebViewErrorReason;

import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

/**
 * XWalkView UI client that reports page load progress and console messages
 * to the owning {@link PWXWebViewFragment}.
 */
public class PWXWalkWebClient extends XWalkUIClient {

    // -----------------------
    //
    // -- statics and consts
    //
    // -----------------------

    private static final String   CONSOLE           = "{js}";       // js

    /**
     * Matched against the start of console messages and alert text.
     */
    private static final String   REF_ERROR         = "ReferenceError";
    private static final String   TYPE_ERROR        = "TypeError";

    // -----------------------
    //
    // -- private mems only
    //
    // -----------------------
        private String                                                  finishedUrl;                    // final page url, cached so we only fire finished
                                                                                                        // message once
        private boolean                                                 loadFinished;
        /**
         * True when a load starts while an earlier one is still counted in pendingLoads.
         */
        private boolean                                                 reloading;
        /**
         * Set to at least 1 when a load starts and decremented on each stop; a stop counts as
         * settled when this reaches 0 or the status is FINISHED, CANCELLED or FAILED.
         */
        private int                                                     pendingLoads;
        private boolean                                                 suppressJsAlerts;
        /**
         * Times of the two most recent console messages while timing is on; 0 means no sample yet.
         */
        private long                                                    previousMessageTime, lastMessageTime;

        private PWXWebViewFragment fragment;
        private ActivityResultHandler                                   fileChooserHandler;
        private XWalkView                                               webView;
        private String                                                  logTag = "{xwc}";
        private boolean                                                 timingEnabled = false;
        /**
         * Gaps between console messages longer than this many milliseconds are logged when timing
         * is enabled.
         */
        private long                                                    slowMessageThresholdMs = 100L;

    // -----------------------
    //
    // -- ctor(s)
    //
    // -----------------------

    public PWXWalkWebClient( XWalkView webView, PWXWebViewFragment fragment ) {

        super( webView );

            // Checked after super(webView), so a null fragment throws NotOverriddenException
            // before any state is stored.
            if ( fragment == null )
                throw new NotOverriddenException( "PWWebViewClientForFragment -- fragment cannot be null!" );

            this.fragment = fragment;
            this.webView = webView;

            // Starts the client idle: loadFinished is true, nothing is pending and no URL counts
            // as finished.
            resetState();
    }

    // -----------------------
    //
    // -- private helpers
    //
    // -----------------------

    private void clearNavigationHistory() {

        // Called only once a load has settled, so the view keeps no back history of the pages it
        // loaded.
        if (webView != null) {
            XWalkNavigationHistory history = webView.getNavigationHistory();

            if (history != null) {
                history.clear();
            }
        }
    }

    private boolean isSuppressJsAlerts() {
        return this.suppressJsAlerts;
    }

    /**
     * Use when hooking the [new] client to the webview.
     */
    private void resetState() {

            loadFinished    = true;
            reloading       = false;
            pendingLoads    = 0;
            finishedUrl     = null;

            setSuppressJsAlerts( false );

            previousMessageTime = 0L;
            lastMessageTime     = 0L;
    }

    /**
     * Returns true on every path, so each message is handled here and logged through SimpleLogger
     * rather than passed on.
     */
    @Override
    public boolean onConsoleMessage( XWalkView view, String message, int lineNumber, String sourceID,
                                     ConsoleMessageType messageType ) {

        // ignore this message entirely
        if ( message.startsWith( "[.Offscreen-For-WebGL" ))
            return true;

        // The message is at the start of this text, so the prefix checks below test the JavaScript
        // error name.
        String consoleMsg = message + " -- From line " + lineNumber + " of " + sourceID;

        // treat javascript type / reference errors as errors
        if ( consoleMsg.startsWith(TYPE_ERROR) || consoleMsg.startsWith(REF_ERROR) ) {
            // Upgraded so that TypeError and ReferenceError messages are logged at error level,
            // whatever type the view reported.
            messageType = ConsoleMessageType.ERROR;
        }

        // Example with messages at 1000, 1050 and 1300 ms: the first sets previous=1000, the
        // second sets last=1050 (gap 50, not logged), and the third shifts to previous=1050,
        // last=1300 (gap 250 exceeds 100, logged).
        if ( timingEnabled && message != null ) {

            long msgTime = System.currentTimeMillis();

            // where in flow are we?
            if ( 0 == previousMessageTime ) { // first time calculating
                previousMessageTime = msgTime; // just save the data for now, calculate next time
            }
            else if ( 0 == lastMessageTime ) { // second time calculating
                lastMessageTime = msgTime; // save this data for now
            }
            else { // we have a full set of samples
                previousMessageTime = lastMessageTime;
                lastMessageTime = msgTime;
            }
        }

        if ( ConsoleMessageType.ERROR == messageType ) {
            SimpleLogger.error( CONSOLE, consoleMsg );
        }
        else if ( ConsoleMessageType.WARNING == messageType ) {
            SimpleLogger.warn( CONSOLE, consoleMsg );
        }
        else if ( ConsoleMessageType.DEBUG == messageType ) {
            SimpleLogger.debug( CONSOLE, consoleMsg );
        }
        else {
            // Any other message type is logged at debug level.
            SimpleLogger.debug( CONSOLE, consoleMsg );
        }

        if ( timingEnabled ) {
            if ( 0 != lastMessageTime ) { // we've got both timestamps
                long interval = lastMessageTime - previousMessageTime;
                if ( interval > slowMessageThresholdMs )
                    CLogger.verbose( CONSOLE, "onConsoleMessage -- ^^ interval between this & prev msg (msec): " + interval );
            }
        }

        return true;
    }

    // ---------------------------------------------------------------------------------

    @Override
    public boolean onJavascriptModalDialog(XWalkView view, JavascriptMessageType type, String url,
                                            String message, String defaultValue, XWalkJavascriptResult result) {


        boolean isJsAlert = JavascriptMessageType.JAVASCRIPT_ALERT == type;

        // Only plain alerts are candidates; confirm and prompt dialogs always go to super.
        if (isJsAlert && isSuppressJsAlerts()) {

            boolean isTypeError  = (message == null) ? false : message.startsWith(TYPE_ERROR);
            boolean isRefError = (message == null) ? false : message.startsWith(REF_ERROR);

            if (isTypeError || isRefError) {

                String alertMsg = "onJavascriptModalDialog -- suppressing JS alert for javascript " +
                        (isTypeError ? TYPE_ERROR : REF_ERROR) +
                        " (see previous js console message, if logging enabled)";
                SimpleLogger.info( CONSOLE, alertMsg );

                // Returning true without calling super keeps this alert from being shown.
                return true;                // suppress the alert
            }
        }

        return super.onJavascriptModalDialog(view, type, url, message, defaultValue, result);
    }

    // ---------------------------------------------------------------------------------
    @Override
    public void onPageLoadStarted(XWalkView view, String url) {

        super.onPageLoadStarted(view, url);

        if (isDebugLogging()) {
            String startMsg = "onPageLoadStarted -- webview load started for: [" + url + "]";
            CLogger.logAtPriority(logTag, getLogLevel(), startMsg);
        }

        // set up state variables

        loadFinished    = false;
        // Example: a second start before any stop finds pendingLoads=1, so reloading becomes true
        // and the count stays 1.
        reloading       = (pendingLoads != 0);
        pendingLoads    = Math.max(pendingLoads, 1);
        // Cleared so that a stop for the same URL as the last settled load is processed again.
        finishedUrl     = null;

        if (isDebugLogging()) {
            String infoMsg = "onPageLoadStarted -- mFinished set to: " + finishedUrl;
            CLogger.logAtPriority(logTag, getLogLevel(), infoMsg);
        }


        // URLs starting with "untimed" skip the page timer and URL normalization, and are stored
        // on the fragment unchanged.
        boolean timed = !url.startsWith("untimed");

        if (fragment != null) {
            fragment.onPageStarted(url);
        }

        if (fragment != null) {

            if (timed) {

                // Start timing the actual navigation.
                PageTimerManager.startTiming(fragment.getClassname());
                url = PageTimerManager.normalizeUrl(url);
            }

            fragment.setCurrPage(url);
        }
    } // onPageStarted

    // ---------------------------------------------------------------------------------
    @Override
    public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {

        if (isDebugLogging()) {
            CLogger.logAtPriority(logTag, getLogLevel(), "onPageLoadStopped -- load stopped with status: " + status + " ; url [" + url + "]");
        }

        super.onPageLoadStopped(view, url, status);

        // After these two checks reloading is always false; loadFinished becomes true only when
        // this stop did not end a reload.
        if (!reloading) {
            loadFinished = true;
        }

        if (!loadFinished || reloading) {
            reloading = false;
        }

        // A repeat stop for the URL that already settled only hides the loading indicator, so
        // onPageFinished is not sent twice.
        if (finishedUrl != null && finishedUrl.equals(url)) {

            if (isDebugLogging()) {
                String skipMsg = "onPageLoadStopped -- stopping again for this url: " + url + " ; status: " +
                        status.toString() + " ; SKIPPING end of page processing";

                CLogger.logAtPriority(logTag, getLogLevel(), skipMsg);
            }

            if (fragment != null) {
                fragment.showHideLoadingIndicator(false);
            }

            return;
        }

        boolean cancelled = LoadStatus.CANCELLED == status;
        boolean finished  = LoadStatus.FINISHED == status;
        boolean fail      = LoadStatus.FAILED == status;

        // wait for pending loads to settle, unless this load reached a final status
        if (--pendingLoads != 0 && !finished && !cancelled && !fail) {
            // Not settled yet: with a non-final status and a count that is still nonzero, the
            // end-of-page work waits for a later stop.
            return;
        }

        clearNavigationHistory();

        // We get here if everything's settled.
        finishedUrl = url;

        if (isDebugLogging()) {
            String infoMsg = "onPageLoadStopped -- mFinished set to: " + finishedUrl;
            CLogger.logAtPriority(logTag, getLogLevel(), infoMsg);
        }

        if (fragment != null) {

            String     currPage     = fragment.getCurrPage();

            // Uses the stopped URL, and falls back to the fragment's current page when that URL is
            // empty.
            currPage = TextUtils.isEmpty(url) ? currPage
                    : url;

            PageTimerManager.stopTiming(currPage);

            // Set current page to the landed url.
            fragment.setCurrPage(currPage);

            handleLoadStatus(status, view, currPage);

        }
    } // onPageLoadStopped

    @Override
    public void openFileChooser( XWalkView view, ValueCallback<Uri> uploadFile, String acceptType, String capture ) {

        String fileChooserMsg = "Opened file chooser called...";
        CLogger.logAtPriority(logTag, Log.VERBOSE, "openFileChooser -- " + fileChooserMsg);

        boolean chooserStarted = false;

        if (fileChooserHandler != null) {
            chooserStarted = fileChooserHandler.handleFileChooser(uploadFile, acceptType, capture);
        }

        // With no handler, or when the handler starts no chooser, the callback gets null so the
        // page's request ends without a file.
        if (!chooserStarted) {
            uploadFile.onReceiveValue(null);
        }
    }

    // -----------------------
    //
    // -- private methods
    //
    // -----------------------
    private void handleLoadStatus(LoadStatus status, XWalkView view, String currPage) {

        int errReason = WebViewErrorReason.UNKNOWN.code;
        String onErrorMsg = "checkStatus -- status: " + status + " ; url [" + currPage + "]";

        // --------------------------

        switch(status)
        {
            // The only status that notifies the fragment; exceptions from onPageFinished are
            // logged so they do not escape into the XWalk callback.
            case FINISHED:
                String notifyMsg = "checkStatus -- NOTIFY_WEBVIEW -- url [" + currPage + "]";
                if (fragment != null) {
                    try {
                        fragment.onPageFinished( currPage );
                    }
                    catch ( Exception e ) {
                        CLogger.logAtPriorityWithThrowable(logTag, Log.ERROR, "checkStatus -- " + "problem: " , e);
                    }
                }
                else {
                    String problemMesg = "can't notify webview... Yikes!";
                    CLogger.logAtPriority(logTag, Log.ERROR, "checkStatus -- " + problemMesg);
                }
                break;

            case CANCELLED:
                errReason = WebViewErrorReason.USER_CANCELLED.code;
                // A cancelled load is stopped in the view and the loading indicator is hidden.
                view.stopLoading();

                if (fragment != null) {
                    fragment.showHideLoadingIndicator( false );
                }

                break;

            // FAILED and any other status are only logged here.
            default:
                String errorMsg = "checkStatus -- status: " + status + " ; passing to (shared) handleConnectionError...";
                CLogger.debug(logTag, errorMsg );

                break;
        } // switch
    }

    private int getLogLevel() {
        // 2 is the value of android.util.Log.VERBOSE.
        return 2;
    }

    private boolean isDebugLogging() {
        // Always false, so every block guarded by this method is skipped.
        return false;
    }

    // -----------------------
    //
    // -- public methods
    //
    // -----------------------
    public void setSuppressJsAlerts( boolean suppressJsAlerts ) {
        // Read only by onJavascriptModalDialog; resetState sets it back to false.
        this.suppressJsAlerts = suppressJsAlerts;
    }

    /**
     * May be null, in which case every file chooser request gets a null answer.
     */
    public void setFileChooserHandler(ActivityResultHandler fileChooserHandler) {
        this.fileChooserHandler = fileChooserHandler;
    }

    public ActivityResultHandler getFileChooserHandler() {
        return fileChooserHandler;
    }
}
