package com.evledor.util;

import android.text.TextUtils;

import com.evledor.mobile.android.util.PWActivityBase;
import com.evledor.mobile.android.util.SentryLogger;

/**
 * Handler used to trap uncaught exceptions and log them together with the Activity
 * in use. After logging, the previously installed default handler is called.
 */
public class UncaughtHandler implements Thread.UncaughtExceptionHandler {

  /** Logging tag. */
  private static final String TAG = "PW-UEH";

  /** The activity associated with this handler. */
  private PWActivityBase activity;
  
  /** What Android 'default' handler would do. */
  private Thread.UncaughtExceptionHandler defaultHandler;
  
  
  // --------------------------------------------------------------------------------
  
  
  /** Constructor that takes an Activity instance. */
  public UncaughtHandler( PWActivityBase anActivity ) {
    super();
    activity = anActivity;
    // Captures the default handler installed at construction time. If another UncaughtHandler is
    // already the default, this one chains to it.
    defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
  }
  
  
  /** Return Activity instance. */
  public PWActivityBase getActivity() {
    return activity;
  }
  
  
  /** Log the reported exception... */
  protected void logException( Thread exctThread, Throwable exception ) {
    String threadName = null;
    // A null thread and an empty name get placeholders, so the log line always has both parts.
    if ( exctThread == null ) {
      threadName = "-null-thread-";
    } else {
      threadName = exctThread.getName();
    }
    if ( TextUtils.isEmpty( threadName )) {
      threadName = "-no-name-";
    }
    String methodTag = TAG + ".handleException -- ";
    String activityName = "";
    // The activity may be null or replaced through setActivity. Its name is read when the
    // exception is logged.
    if ( activity != null ) {
      activityName = activity.getActivityName();  
    } else {
      activityName = "-act-name-";
    }
    methodTag += "Acty[" + activityName + "] ; ";
    methodTag += "thread exception: (" + threadName + ")";
    SentryLogger.unconditionalInfoWithThrowable( TAG, methodTag, exception );
  }   
  
  
  /** Update the Activity instance currently in use. */
  public void setActivity( PWActivityBase anActivity ) {
    activity = anActivity;
  }
  
  
  @Override
  public void uncaughtException( Thread exctThread, Throwable exception ) {
    // Logging comes first because the Android default handler normally ends the process.
    logException( exctThread, exception ); // always log handled exceptions...
    // cascade to the 'default' handler, if defined...
    if ( defaultHandler != null ) {
      // With no earlier default handler, the exception is only logged.
      defaultHandler.uncaughtException( exctThread, exception );
    }
  }
} // end public class UncaughtHandler()
