package com.evledor.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.evledor.mobile.android.util.CLogger;

/** Base class used to provide a minimum of consistent functionality to all dialog fragments. */
public class BaseDialogFragment extends DialogFragment {

  /** Tracking if the dialog is currently being displayed. */
  private boolean shown;

  /** Callback listener used to return the results of a dialog interaction to the activity that shows it. */
  private DialogResultListener target = null;

  /** Resource ID string to display for OK or Yes button. */
  private int positiveButtonTextRes = android.R.string.ok;

  /** Resource ID string to display for NO or Cancel button. */
  private int negativeButtonTextRes = android.R.string.cancel;

  /** Parent listener used to get the interaction result from the dialog. */
  protected DialogInterface.OnClickListener positiveListener = null;

  /** Parent listener used to get the interaction result from the dialog. */
  protected DialogInterface.OnClickListener negativeListener = null;

  /** Constant for a very negative number that should indicate the presence of no REQUEST_CODE. */
  public static final int NO_REQUEST_CODE = Integer.MIN_VALUE;

  /** Constants for use as a key when attempting to pass a REQUEST_CODE through a Bundle. */
  public static final String REQUEST_CODE = "requestCode";

  /** Constants for a sentinel value used to indicate that REQUEST_CODE is not in a Bundle. */
  public static final int REQUEST_CODE_NOT_IN_BUNDLE = -1;

  /** Request code used to track requests when more than one dialog is correlated to a listener. */
  private int requestCode = NO_REQUEST_CODE;

  // -------------------------------------------------------------------------------------------------------

  public interface DialogResultListener {

    /**
     * Send the result to this DialogFragment's target, using the given REQUEST_CODE
     * to identify it.
     */
    void onDialogResult( int requestCode, int resultCode, Intent data );

  }


  /**
   * Reading the text installs the default RESULT_CANCELED listener when none is set, so call this
   * before getNegativeListener.
   */
  protected int getNegativeButtonText() {
    ensureNegativeListener();
    return negativeButtonTextRes;
  }


  protected DialogInterface.OnClickListener getNegativeListener() {
    return negativeListener;
  }


  /**
   * Reading the text installs the default RESULT_OK listener when none is set, so call this before
   * getPositiveListener.
   */
  protected int getPositiveButtonText() {
    ensurePositiveListener();
    return positiveButtonTextRes;
  }


  protected DialogInterface.OnClickListener getPositiveListener() {
    return positiveListener;
  }


  public boolean isShown() {
    return shown;
  }


  /**
   * The stored code is used only when the arguments lack a REQUEST_CODE entry.
   */
  public void setTarget( DialogResultListener targetListener, int aRequestCode ) {
    target = targetListener;
    requestCode = aRequestCode;
  }


  protected void setNegativeListener( DialogInterface.OnClickListener listener ) {
    negativeListener = listener;
  }


  protected void sendResultCode( int aResultCode ) {
    sendResult( aResultCode, null );
  }


  /** Send the resultCode and data to this DialogFragment's target. */
  protected void sendResult( int resultCode, Intent data ) {
    final DialogResultListener tgt = getTarget();
    // Without a target the result is dropped silently.
    if ( tgt == null ) return;
    int argResult = REQUEST_CODE_NOT_IN_BUNDLE;
    try {
      // Null arguments throw here and leave the not-in-bundle sentinel in place.
      argResult = getArguments().getInt( REQUEST_CODE, REQUEST_CODE_NOT_IN_BUNDLE );
    } catch ( Exception e ) {
      // nothing much to do, argResult was set outside the block in case this throws..
    }
    // An argument value of -1 cannot be told apart from a missing one, so it falls back to the
    // stored code. That code is NO_REQUEST_CODE if setTarget was never called.
    int cde = ( argResult != REQUEST_CODE_NOT_IN_BUNDLE ) ? argResult : getRequestCode();
    //--
    tgt.onDialogResult( cde, resultCode, data );
  }


  public void setPositiveButtonText( int aResourceId ) {
    positiveButtonTextRes = aResourceId;
  }


  public void setPositiveListener( DialogInterface.OnClickListener listener ) {
    positiveListener = listener;
  }


  protected void ensureNegativeListener() {
    if ( negativeListener != null ) {
      return;
    } // end if
    setNegativeListener( new DialogInterface.OnClickListener() {

      @Override
      public void onClick( DialogInterface dialog, int which ) {
        // The default negative action reports RESULT_CANCELED with no data.
        sendResultCode( Activity.RESULT_CANCELED );
      }

    } );
  }


  protected void ensurePositiveListener() {
    if ( positiveListener != null ) {
      return;
    } // end if
    //-
    setPositiveListener( new DialogInterface.OnClickListener() {

      @Override
      public void onClick( DialogInterface dialog, int which ) {
        // The default positive action reports RESULT_OK with no data.
        sendResultCode( Activity.RESULT_OK );
      }

    } );
  }


  @Override
  public void onDismiss( DialogInterface dialog ) {
    // Reset so the same instance can be shown again.
    shown = false;
    super.onDismiss( dialog );
  }


  /** Shows the dialog unless it is already being displayed. */
  @Override
  public void show( FragmentManager manager, String tag ) {
    // Repeat calls while the dialog is displayed are ignored.
    if ( shown ) {
      return;
    } // end if
    try { 
      super.show( manager, tag );
      // Set only after the call returns, so a failed attempt can be retried.
      shown = true;
    } catch ( IllegalStateException e ) {
      // Only IllegalStateException is caught. Any other exception propagates to the caller.
      CLogger.errorWithThrowable( getClass().getSimpleName(), "problem in show", e );
    }
  }


  public DialogResultListener getTarget() {
    return target;
  }


  public int getRequestCode() {
    return requestCode;
  }

}
