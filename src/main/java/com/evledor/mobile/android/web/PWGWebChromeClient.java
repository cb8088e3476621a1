/*
 * Connects a WebView to its owning fragment by handling JavaScript console output, JavaScript
 * dialogs, page-load progress and file-input requests. Console messages are written to the app
 * logger, and messages starting with TypeError or ReferenceError are raised to error level. Alert,
 * confirm and prompt open native dialogs that resolve the pending JavaScript result. Progress
 * updates go to the page timer looked up for the fragment. File requests check the fragment's
 * upload permissions, store the WebView callback and hand it to a WebFileChooser that is created
 * on first use. Calling detach clears the fragment, after which file requests return false.
 */
package com.evledor.mobile.android.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.ConsoleMessage.MessageLevel;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.annotation.Keep;

import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.SimpleLogger;
import com.evledor.mobile.android.util.StringUtils;

import java.util.Locale;

public final class PWGWebChromeClient extends WebChromeClient
{
	/**
	 * Prefix for this client's own diagnostics; page console output is logged under CONSOLE
	 * instead.
	 */
	private static final String TAG = "{gwcc}";
   private static final String CONSOLE = "{js}";

   /**
    * A second 100 in a row is dropped by onProgressChanged, so only the first completion reaches
    * the page timer.
    */
   public static final int PROGRESS_COMPLETE = 100;

   /**
    * Console text starting with either prefix is logged as an error, whatever level the page
    * reported.
    */
   private static final String TYPE_ERROR = "TypeError";
   private static final String REF_ERROR = "ReferenceError";

   // fields for file input support
   private PWGWebViewFragment fragment;
   /**
    * Set by onShowFileChooser before showFileChooser passes it on to the file chooser.
    */
   private ValueCallback<Uri[]> filePathCallback;
   /**
    * Starts as null and is reset to null by detach, so showFileChooser builds a new chooser for
    * the next request.
    */
   private WebFileChooser fileChooser;

   // track last progress percent complete update
   private int lastProgress;

   /**
    * For debugging log messages
    */
   private boolean logIntervals = false;
   /**
    * prevMsgTime and lastMsgTime hold the two most recent console message times; they change only
    * while logIntervals is true.
    */
   private long lastMsgTime;
   private long prevMsgTime;
   /**
    * Gaps between console messages longer than this many milliseconds are logged at debug level.
    */
   private long intervalThresholdMs = 50L;

   /**
    * Private default constructor w/no params
    */
   private PWGWebChromeClient()
   {
      // prevent use of no-params constructor
      super();
      // Throwing here means this constructor never yields an instance, even if reached by
      // reflection.
      throw new IllegalStateException("PWXWalkWebClient - using wrong <ctor>");
   }

   /**
    * Fragment-based Ctor. Fragment that uses this client instance required.
    *
    * @param fragment
    */
   public PWGWebChromeClient(PWGWebViewFragment fragment)
   {
      super();

      // A fragment is required because the file chooser and the page timer lookup both depend on
      // it.
      if(null == fragment)
      {
         throw new IllegalArgumentException("PWGWebChromeClient <ctor> -- fragment can't be null");
      }

      // save fragment for later use
      this.fragment = fragment;
      setFileChooser(null);
   }

   private void setFilePathCallback(ValueCallback<Uri[]> filePathCallback)
   {
      this.filePathCallback = filePathCallback;
   }

   /**
    * Resetting lastProgress to 0 lets the next page's first 100 pass the duplicate-completion
    * filter.
    */
   public void detach()
   {
      // clear field(s)
      fragment = null;
      lastProgress = 0;
      setFileChooser(null);
   }

   public ValueCallback<Uri[]> getFilePathCallback()
   {
      return filePathCallback;
   }

   public WebFileChooser getFileChooser()
   {
      return fileChooser;
   }

   public void setFileChooser(WebFileChooser fileChooser)
   {
      this.fileChooser = fileChooser;
   }

   @Override
   public boolean onConsoleMessage(ConsoleMessage consoleMessage)
   {
      // Only logs the problem; the message is still handled.
      if(!AppUtils.isOnMainThread())
      {
         CLogger.logAtPriority(TAG, Log.ERROR, "onConsoleMessage -- " + "yikes, not on main thread!");
      }

      // hack to deal w/lower priority message levels ever reported
      MessageLevel level = consoleMessage.messageLevel();
      String msg = consoleMessage.message();
      // For example, "TypeError: x is undefined" reported at LOG level is logged as an error.
      if(msg.startsWith(TYPE_ERROR) || msg.startsWith(REF_ERROR))
      {
         level = MessageLevel.ERROR;
      }

      String message = msg + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId();
      if(logIntervals && null != message)
      {
         long thisMsgTime = System.currentTimeMillis();
         // First message sets prevMsgTime and the second sets lastMsgTime; later messages shift
         // both. For times 1000, 1030 and 1100, the gaps are 30 (not logged) and 70 (logged, above
         // 50).
         if(0 == prevMsgTime)
         {
            prevMsgTime = thisMsgTime;
         }
         else if(0 == lastMsgTime)
         {
            lastMsgTime = thisMsgTime;
         }
         else
         {
            prevMsgTime = lastMsgTime;
            lastMsgTime = thisMsgTime;
         }
      }

      if(MessageLevel.ERROR == level)
      {
         SimpleLogger.error(CONSOLE, message);
      }
      else if(MessageLevel.WARNING == level)
      {
         SimpleLogger.warn(CONSOLE, message);
      }
      else if(MessageLevel.DEBUG == level)
      {
         SimpleLogger.info(CONSOLE, message);
      }
      else
      { // all: MessageLevel.LOG w/various other levels
         SimpleLogger.info(CONSOLE, message);
      }

      // A gap exists only once two timestamps have been recorded.
      if(logIntervals && lastMsgTime != 0)
      {
         long msecsBetweenMsgs = (lastMsgTime - prevMsgTime);

         // for specific performance re-visits:
         if(logIntervals && (msecsBetweenMsgs > intervalThresholdMs))
         {
            SimpleLogger.debug(CONSOLE, "onConsoleMessage -- ^^ interval between this & prev msg (msec): " + msecsBetweenMsgs);
         }
      }

      // Returning true marks the message as handled by this client.
      return true;
   }

   @Override
   public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
   {
      if(!AppUtils.isOnMainThread())
      {
         CLogger.logAtPriority(TAG, Log.ERROR, "onJsAlert -- " + "yikes, not on main thread!");
      }
      // The dialog cannot be cancelled, so the only way to dismiss it is OK, which confirms the
      // result that the page is waiting on.
      new AlertDialog.Builder(view.getContext()).setMessage(message).setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int which)
         {
            result.confirm();
         }
      }).setCancelable(false).create().show();
      return true;
   }

   @Override
   public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
   {
      if(!AppUtils.isOnMainThread())
      {
         CLogger.logAtPriority(TAG, Log.ERROR, "onJsConfirm -- " + "yikes, not on main thread!");
      }
      Context context = view.getContext();
      AlertDialog.Builder b;
      b = new AlertDialog.Builder(context);
      b.setMessage(message);
      b.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int which)
         {
            result.confirm();
         }
      });
      b.setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int which)
         {
            result.cancel();
         }
      });
      // With cancel disabled, each dialog ends through OK or Cancel, so the JavaScript result is
      // always confirmed or cancelled.
      b.setCancelable(false);
      b.create().show();
      return true;
   }

   @Override
   public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result)
   {
      if(!AppUtils.isOnMainThread())
      {
         CLogger.logAtPriority(TAG, Log.ERROR, "onJsPrompt -- " + "yikes, not on main thread!");
      }
      final Context context = view.getContext();
      final AlertDialog.Builder b;
      b = new AlertDialog.Builder(context);
      b.setMessage(message);
      final EditText input = new EditText(context);
      input.setText(defaultValue);
      b.setView(input);
      b.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int which)
         {
            // The text is read when OK is clicked, so any edits to the default value are returned
            // to the page.
            String value = input.getText().toString();
            result.confirm(value);
         }
      });
      b.setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int which)
         {
            result.cancel();
         }
      });
      b.setCancelable(false);
      b.create().show();
      return true;
   }

   /**
    * Notify the host application that the current page's progress has changed.
    *
    * @param view
    *           The WebView that initiated the callback.
    * @param newProgress
    *           the current progress in percent
    */
   @Override
   public void onProgressChanged(WebView view, int newProgress)
   {
      // have we completed?
      boolean completed = (PROGRESS_COMPLETE == newProgress);
      // For the sequence 10, 100, 100, the second 100 is dropped. A 100 that follows a lower value
      // passes again.
      if(completed && (PROGRESS_COMPLETE == lastProgress))
      { // filter out ALL but 1st completion event
         return;
      }
      lastProgress = newProgress;

      String extra = (completed) ? " -- Complete" : "";
      CLogger.logAtPriority(TAG, Log.DEBUG, "onProgressChanged -- " + String.format(Locale.US, "progress now: %d%%%s", newProgress, extra));

      // update timer w/newProgress if available
      PageLoadTimer timer = PageTimerManager.getTimer(fragment);
      // Without a timer the update is logged and dropped.
      if(null == timer)
      {
         CLogger.logAtPriority(TAG, Log.ERROR, "onProgressChanged -- " + "timer is null; can't notify progress. Is this expected?!");
         return;
      }
      timer.updateProgress(newProgress);
   }

   @Keep @Override
   public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback,
                                    final WebChromeClient.FileChooserParams fileChooserParams)
   {
      if(null == fragment)
      {
         CLogger.logAtPriority(TAG, Log.ERROR, "onShowFileChooser -- fragment is null!");
         return false;
      }

      // Without permission, a request is made and false is returned before the callback is stored.
      if(!fragment.hasUploadPermissions())
      {
         CLogger.logAtPriority(TAG, Log.ERROR, "onShowFileChooser -- " + "upload permission not yet granted (or revoked). Requesting");
         // check for file Read/Write permissions (request if not already granted)
         fragment.requestUploadPermissionsIfNeeded();
         return false;
      }

      // save path callback
      setFilePathCallback(filePathCallback);

      String acceptTypes = "";
      boolean allowMultiple = false;
      if(null != fileChooserParams)
      {
         String[] types = fileChooserParams.getAcceptTypes();
         if(null != types)
         {
            acceptTypes = StringUtils.joinArray(types, ",");
         }
         allowMultiple = (WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE == fileChooserParams.getMode());
      }
      // Passes on the callback stored just above.
      return showFileChooser(webView, getFilePathCallback(), acceptTypes, allowMultiple);
   }

   @Keep
   public boolean showFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, String acceptType, boolean allowMultiple)
   {
      // check & ensure parent fragment still attached & valid
      if(null == fragment)
      {
         CLogger.logAtPriority(TAG, Log.ERROR, "showFileChooser -- " + "webfrag is null!");
         return false;
      }
      else if(null == fragment.getParentActivity())
      {
         CLogger.logAtPriority(TAG, Log.ERROR, "showFileChooser -- " + "webfrag is null!");
         return false;
      }

      // ensure valid param(s)
      if(null == acceptType)
      {
         acceptType = "";
      }
      if(TextUtils.isEmpty(acceptType))
      {
         acceptType = "image/*";
      }

      // checks out; ensure file chooser and initiate as necessary
      try
      {
         WebFileChooser fileChooser = getFileChooser();
         // The chooser is created lazily, bound to the current fragment, and reused until detach
         // clears it.
         if(null == fileChooser)
         {
            // need to instantiator a file chooser to ensure we have one available
            fileChooser = new WebFileChooser(fragment);
            setFileChooser(fileChooser);
         }

         fileChooser.showFileChooser(filePathCallback, acceptType, allowMultiple ? "true" : "false");
         return true;
      }
      catch(Exception e)
      {
         // Any exception from creating or showing the chooser is logged and reported as false,
         // meaning the request was not handled.
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "showFileChooser -- " + "problem: ", e);
         return false;
      }
   }
}
