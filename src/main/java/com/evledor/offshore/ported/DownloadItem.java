/*
 * Adapts a download row to the app's UI and network layer. It filters requests and responses,
 * tracks active, visible and completed state through the base class, and posts row updates and
 * error dialogs on the event bus. refreshInterface is the central step: it picks the row state and
 * message from the response code, error message and download state, then opens the error dialog
 * when a message is present. startDownload is the method that posts that dialog; it starts no
 * transfer. An optional DownloadLifecycle delegate is started, stopped or released at fixed
 * points.
 */
package com.evledor.offshore.ported;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.R;
import com.evledor.offshore.dwnld.DownloadError;
import com.evledor.offshore.dwnld.DownloadState;
import com.evledor.offshore.dwnld.WebRowState;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.DownloadErrorDialogEvent;
import com.evledor.offshore.eventbus.UpdateDownloadWebRow;
import com.evledor.util.SessionHelper;

public class DownloadItem extends BaseDownloadItem {
  private static final String TAG = "m";
  /**
   * Volatile, so a delegate assigned on one thread is visible to reads on other threads.
   */
  private volatile DownloadLifecycle delegate = null;

  /**
   * flag used internally to mark if we have already shown an error for the current row.
   * this is used in the case of an error to ensure that only the 1st event makes it to the UI
   */
  private volatile boolean errorShown = false;

  /**
   * Constructor
   */
  public DownloadItem(ClientSelector selector) {
    super(selector);
    CLogger.logAtPriority(TAG, Log.VERBOSE, "created new DownloadItem, with 'id': " + getId());
  }

  /**
   * Returns null when there is no frontmost activity or it has no resources. startDownload indexes
   * the array in the order title, message, footer.
   */
  private String[] getErrorDefaults() {
    String classAndMethod = TAG + ".getErrorDefaults -- ";
    AppCompatActivity activity = OffshoreApp.getFrontmostAppCompatActivity();
    if (null == activity) {
      CLogger.logAtPriority(TAG, Log.WARN, classAndMethod + "no front activity; exiting...");
      return null;
    }
    Resources resources = activity.getResources();
    if (null == resources) {
      CLogger.logAtPriority(TAG, Log.ERROR, classAndMethod + "problem getting resources. Exiting.");
      return null;
    }
    String[] defaults = { resources.getString(R.string.dwnldlist_downloaderror_defaulttitle),
                          resources.getString(R.string.dwnldlist_downloaderror_defaultmessage),
                          resources.getString(R.string.dwnldlist_downloaderror_defaultfooter)
    };
    return defaults;
  }

  /**
   * Any state other than the two recognized failures, including null or a non-failed state, maps
   * to FAILED.
   */
  private WebRowState getRowState() {
    WebRowState result = WebRowState.FAILED;
    DownloadState dlState = getDownloadState();
    if ((null != dlState) && dlState.failed()) {
      if (DownloadState.CONNECTION_FAILED == dlState) {
        result = WebRowState.NO_CONNECTION;
      }
      else if (DownloadState.STOPPED == dlState) {
        result = WebRowState.STOPPED;
      }
    }
    return result;
  }

  private void sendErrorEvent(String title, String message, String footer) {
    String classAndMethod = TAG + ".sendErrorEvent -- ";
    int id = getId();

    DownloadErrorDialogEvent event = new DownloadErrorDialogEvent(classAndMethod, id, title, message, footer);
    BusHelper.post(event);
  }

  /**
   * Allows the request only when validation passes, the base class and the error state allow it,
   * and isDownloadPrevented reports false; any exception yields false.
   */
  @Override
  public boolean shouldHandleRequest(HttpRequest request) {
    final String METHOD = ".shouldDownloadRequest -- ";
    final String classAndMethod = TAG + METHOD;

    boolean requestOkay = false;
    boolean paramsOkay = false;
    boolean shouldDownload = false;
    boolean preventDownload = false;

    try {
      paramsOkay = validateAndFail();
      shouldDownload = isDecompressAllowed();
      requestOkay = paramsOkay && shouldDownload;
      preventDownload = isDownloadPrevented();
      if (requestOkay && preventDownload) {
        requestOkay = false;
      }
    }
    catch (Exception e) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, classAndMethod + "problem: ", e);
    }

    return requestOkay;
  }

  /**
   * Returns true only for codes other than 304, 401 and 402 through 404, and only after the base
   * check and validation pass. A 200 or 500 therefore proceeds to download, and an exception
   * yields false.
   */
  @Override
  public boolean shouldDownloadResponse(HttpResponse response) {
    final String METHOD = ".shouldDownloadResponse";
    final String classAndMethod = TAG + METHOD;
    final String LOGPREFIX = classAndMethod + " -- ";

    boolean shouldDownload = false;
    try {
      super.shouldDownloadResponse(response);
      if (!validateAndFail()) { return false; }

      int errorCode = response.getErrorCode();
      String defaultMessage = DownloadError.messageFromCode(errorCode);
      if (304 != errorCode) {          // 'not modified': nothing to download
        switch (errorCode) {
        // When a session user exists, the session is cleared and retry() is called, so a 401 leads
        // to a new attempt instead of an error message; otherwise the default message for 401 is
        // stored.
        case 401: {
          boolean haveController = SessionHelper.getSessionUser() != null;
          if (haveController) {
            SessionHelper.setSession(null);
            retry();
          }
          else {
            setErrorMessage(defaultMessage);
          }
          break;
        }
        case 402:
        case 403:
        case 404: {
          setErrorMessage(defaultMessage);
          break;
        }
        default: {
          shouldDownload = true;
          break;
        }
        }
      }
    }
    catch (Exception e) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, LOGPREFIX +"problem: ", e);
    }
    return shouldDownload;
  }

  /**
   * Posts an error dialog event for this item if it has an error and the interface
   * has not been updated yet.
   */
  @Override
  public void startDownload() {
    final String METHOD = ".reportError -- ";
    final String classAndMethod = TAG + METHOD;

    if (!hasError()) {
      return;
    }
    if (isInterfaceUpdated()) {
      return;
    }
    String[] errorInfo = getErrorDefaults();  //title,message,footer
    if (null == errorInfo) {
      CLogger.logAtPriority(TAG, Log.ERROR, classAndMethod + "errorInfo is null; not reporting error. Exiting!");
      return;
    }
    // The item's label replaces the default title and its error message replaces the default
    // message when either is non-empty; the footer is always the resource default.
    String message = getErrorMessage2();
    String title = getLabel();
    if (!TextUtils.isEmpty(title)) {
      errorInfo[0] = title;
    }
    if (!TextUtils.isEmpty(message)) {
      errorInfo[1] = message;
    }
    sendErrorEvent(errorInfo[0], errorInfo[1], errorInfo[2]);
  }

  @Override
  public void finishDownload() {
    DownloadLifecycle item = getDelegate();
    if (null != item) {
      item.stop();
    }

    super.finishDownload();
  }

  /**
   * The delegate is started and stopped straight away, before validation. Only a valid item is
   * then marked active, shown, cleared of its error message and refreshed, returning true.
   */
  public boolean beginDownload() {
    DownloadLifecycle item = getDelegate();
    if (null != item) {
      item.start();
      item.stop();
    }
    else {
      CLogger.logAtPriority(TAG, Log.ERROR, "startDownload -- no delegate!");
    }

    if (validateAndFail()) {
      prepareForActive();
      setVisible(true);
      setErrorMessage(null);

      refreshInterface();
      return true;
    }
    return false;
  }

  /**
   * Refreshing after clearing the flags lets refreshInterface still post a row update if an error
   * or a failed download state remains recorded.
   */
  public void stopDownload() {
    setActive(false);
    setCompleted(false);
    setVisible(false);
    refreshInterface();
  }

  /**
   * Regardless of what the base class thinks, an error prevents the download.
   *
   * @return true if the base class allows it and there is no error; else false.
   */
  @Override
  protected boolean isDecompressAllowed() {
    boolean speak = super.isDecompressAllowed();
    return speak && !hasError();
  }

  @Override
  public boolean handleRequest(DownloadInfoSink sink, HttpRequest httpRequest) {
    // The delegate is stopped only when the base class reports the request data as saved.
    boolean saved = super.handleRequest(sink, httpRequest);
    if (saved) {
      DownloadLifecycle delegate = getDelegate();
      if (null != delegate) {
        delegate.stop();
      }
    }
    return saved;
  }

  /**
   * Message choice runs in priority order. A nonzero response code is checked first: a code other
   * than NO_ERROR with a message uses getRowState, and a not-modified response without a message
   * posts EXISTS. A zero code with a message posts FAILED.
   */
  @Override
  protected void refreshInterface() {
    final String METHOD = ".updateInterface";
    final String classAndMethod = TAG + METHOD;

    int dItemId = getId();
    boolean shouldReport = isExternal();
    UpdateDownloadWebRow message = null;
    int errorCode = getResponseCode();
    String errorMessage = getErrorMessage2();
    if (0 != errorCode) {
      DownloadError errorType = DownloadError.valueOf(errorCode);
      if ( (DownloadError.UNKNOWN == errorType) && ( null != errorMessage )) {
        message = new UpdateDownloadWebRow(classAndMethod, dItemId, WebRowState.FAILED, errorMessage, errorCode);
      }
      if( DownloadError.NO_ERROR != errorType ) {
        WebRowState state = getRowState() ;
        if (null != errorMessage) {
          message = new UpdateDownloadWebRow(classAndMethod, dItemId, state, errorMessage, errorCode);
        }
        else if ( isNotModified() && !errorShown ){
          message = new UpdateDownloadWebRow(classAndMethod, dItemId, WebRowState.EXISTS, null, errorCode);
          // Setting errorShown limits the EXISTS row to the first refresh that reaches this
          // branch.
          errorShown = true;
        }
      }
    }
    else if (null != errorMessage) {
      message = new UpdateDownloadWebRow(classAndMethod, dItemId, WebRowState.FAILED, errorMessage, errorCode);
    }

    // When no message was built and the download state is a failure, a fallback row comes from
    // that state. Connection failures get NO_CONNECTION with a fixed text, stops get
    // USER_CANCELLED, and any other failure gets UNKNOWN with the state's own text.
    if (null == message) {
      DownloadState state = getDownloadState();
      if ((null != state) && state.failed()) {
        WebRowState webRowState = WebRowState.FAILED;

        errorCode = DownloadError.UNKNOWN.code;
        errorMessage = state.toString();
        if (DownloadState.CONNECTION_FAILED == state) {
          //Make sure message has correct values
          errorCode = DownloadError.NO_CONNECTION.code;
          webRowState = WebRowState.NO_CONNECTION;
          errorMessage = "Unable to send request.";
        }
        else if (DownloadState.STOPPED == state) {
          errorCode = DownloadError.USER_CANCELLED.code;
          webRowState = WebRowState.STOPPED;
        }
        message = new UpdateDownloadWebRow(classAndMethod, dItemId, webRowState, errorMessage, errorCode);
      }
    }

    // Rows are posted only for items where isExternal returned true; the dialog and the delegate
    // release below still run for the others.
    if (null != message) {
      if ( shouldReport )
        BusHelper.post(message);
    }

    // Because the fallback assigns errorMessage from the state, a failed download state with no
    // stored message is enough to reach the error dialog here.
    if (!TextUtils.isEmpty(errorMessage)) {
      startDownload();
    }

    DownloadLifecycle item = getDelegate();
    if (null != item) {
      item.release();
    }
  }

  public DownloadLifecycle getDelegate() { return this.delegate; }

  /**
   * @return true if there is no downloader; else what the downloader reports.
   */
  protected boolean isDownloadPrevented() {
    BaseDownloader downloader = BaseDownloader.getInstance();
    if (null == downloader) { return true; }
    return downloader.isOnDemandIdle();
  }

  public void setDelegate(DownloadLifecycle delegate) { this.delegate = delegate; }

  /**
   * A reported length of 0 falls back to the expected size: 0 reported with 5000 expected returns
   * 5000.
   */
  @Override
  public int computeSize() {
    int  result = getReportedLength();
    return 0 == result ? getExpectedSize() : result;
  }
}
