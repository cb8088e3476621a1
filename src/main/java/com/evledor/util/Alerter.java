package com.evledor.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;

/** 
 * Class used to manage displaying alert dialogs.
 */
public final class Alerter implements Runnable {

  /** Logging tag. */
  private final static String TAG = "PWAlerter";

  /** Thread tag. */
  private final static String RUNNABLE_TAG = "T-" + TAG;  

  
  // ------------------------------------------------------------------------------------- 

  /** The current Alert instance being displayed. */
  private static AlertDialog currentDialog;
  
  /** The callback to use if positive button pressed. */
  private AlerterCallback positiveCallback;
  /** The callback to use if negative button pressed. */
  private AlerterCallback negativeCallback;
  
  /** The context used to display the Alert. */
  public Context context;
  
  /** Title for the Alert. */
  public String title;
  
  /** Message for the Alert. */
  public String message;
  
  /** Set to true to hide negative button from UI. */
  private boolean hideNegative;
  
  
  // -------------------------------------------------------------------------------------
  
  private Alerter( Context ctxt, String title, String msg, AlerterCallback posCb, AlerterCallback negCb, boolean hideCancel ) {
    this.title = title;
    this.message = msg;
    this.positiveCallback = posCb;
    this.negativeCallback = negCb;
    this.context = ctxt;
    this.hideNegative = hideCancel;
  }

  
  /** Dismiss the currently displayed dialog, if any. */
  public static void dismissCurrent() {
    // Only one dialog is tracked across all Alerters, so showing a new one dismisses the previous
    // one.
    if (( currentDialog != null ) && ( currentDialog.isShowing() )) {
      currentDialog.dismiss();
    } // end if
    // Cleared even when the dialog was no longer showing, so no stale reference is kept.
    currentDialog = null;
  }
  
 
  /** 
   * Show a dialog with a reference to the Activity.
   * 
   * @param act - The Activity.
   * @param title - The Alert title.
   * @param msg - The message to display.
   * @param hideCancel - Set to true to hide Cancel button from the UI.
   * @param posCb - The Callback to use for yes button.
   */
  public static void show( Activity act, String title, String msg, boolean hideCancel, AlerterCallback posCb ) {
    // The negative callback is always null here, which also makes the dialog non-cancelable in
    // run().
    Alerter alert = new Alerter( act, title, msg, posCb, null, hideCancel );
    // Posted to the UI thread, so show may be called from any thread.
    act.runOnUiThread( alert );
  }
  
  
  /**
   * Show a dialog with OK and Cancel, each with its own callback.
   *
   * @param act - The Activity.
   * @param title - The Alert title.
   * @param msg - The message to display.
   * @param posCb - The Callback to use for the OK button.
   * @param negCb - The Callback to use for the Cancel button.
   */
  public static void showConfirm( Activity act, String title, String msg, AlerterCallback posCb, AlerterCallback negCb ) {
    Alerter alert = new Alerter( act, title, msg, posCb, negCb, false );
    act.runOnUiThread( alert );
  }


  @Override 
  public void run() {

    // When posted by show this runs on the UI thread, so its name is given back at the end.
    final String previousName = Thread.currentThread().getName();
    try {
      // set the thread name...
      Thread.currentThread().setName( RUNNABLE_TAG );
      
      // ok. before we create a new Alerter, kill any existing one.
      dismissCurrent();
      
      AlertDialog.Builder alertBuilder = new AlertDialog.Builder( context );

      // set the theme on the builder...
      final Context alerterContext = alertBuilder.getContext();
      Resources.Theme theme = alerterContext.getTheme();
      // With force set to true, the style overrides matching attributes already in the builder's
      // theme.
      theme.applyStyle( R.style.Custom_AlertDialog_FixedSize, true );
      
      alertBuilder.setTitle( title );
      alertBuilder.setMessage( message );
      // OK Button
      alertBuilder.setPositiveButton( android.R.string.ok,
          new DialogInterface.OnClickListener() {
            @Override 
            public void onClick( DialogInterface dialog, int which ) {
              // Clearing the static slot keeps dismissCurrent from acting on a dialog that is
              // already closed.
              dialog.dismiss();
              currentDialog = null;
              if ( positiveCallback != null ) {
                positiveCallback.onAction();
              } // end if
            }
          }
      );

      // Cancel Button
      if ( ! hideNegative ) {
      
        // Added only when not hidden. The negative callback may still be null, in which case the
        // button just closes the dialog.
        alertBuilder.setNegativeButton( android.R.string.cancel,
            new DialogInterface.OnClickListener() {
              @Override 
              public void onClick( DialogInterface dialog, int which ) {
                dialog.dismiss();
                currentDialog = null;
                if ( negativeCallback != null ) {
                  negativeCallback.onAction();
                } // end if
              }
            }
        );
      } // end if
      
      // Back or outside-touch cancel is allowed only when a negative callback exists. Cancelling
      // that way runs no callback and does not clear currentDialog.
      alertBuilder.setCancelable( ( negativeCallback == null ) ? false : true );
      currentDialog = alertBuilder.create();
      currentDialog.show();
    } catch ( Exception e ) {
      // Any failure is only logged, and no dialog is shown.
      CLogger.errorWithThrowable( RUNNABLE_TAG, "There was a problem", e );
    }
    Thread.currentThread().setName( previousName );
  }
  
  
} // end public class Alerter.
