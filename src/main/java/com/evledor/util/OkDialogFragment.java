package com.evledor.util;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;

/**
 * Dialog with a title, a message and one positive button. The result reaches the target through
 * BaseDialogFragment.
 */
public class OkDialogFragment extends BaseDialogFragment {
  
  /** Used to differentiate the two different dialogs managed by this class. */
  public static int DEFAULT_REQUEST_CODE = 2001;
  /** Extra bundle key used to pass title. */
  public static final String ARG_TITLE = "OKDialog.Title";
  /** Extra bundle key used to pass message to display in the dialog. */
  public static final String ARG_MESSAGE = "OKDialog.Message"; 
  
  /** Logging tag. */
  private static final String TAG = "e";

  
  // ---------------------------------------------------------------------------------------------------------  
  
  /**
   * Creates a new ok dialog interface.
   * @return the dialog with the current configuration, or null if it could not be created.
   */
  public static BaseDialogFragment makeOKDialog( final String title, final String message ) {
    // Stays null if building the arguments throws, so callers must handle a null return.
    BaseDialogFragment d = null;
    try {
      Bundle args = new Bundle();
      // Both texts being null is only logged. onCreateDialog later substitutes default text.
      if ( ( title == null ) && ( message == null )) {
        // Log an error about lack of title or message for the dialog...
        CLogger.logAtPriority( TAG, Log.ERROR, "makeOKDialog -- title and message should not both be NULL!" );
      }
      args.putString( ARG_TITLE, title );
      args.putString( ARG_MESSAGE, message );
      d = new OkDialogFragment();
      d.setArguments( args );
    } catch ( Exception e ) {
      CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "makeOKDialog -- unable to create dialog: ", e );
    }
    return d;
  }

  
  @Override
  public Dialog onCreateDialog( Bundle savedInstanceState ) { 
    final String methodTag = TAG + ".onCreateDialog -- ";

    // pick up the required text info...
    Bundle args = getArguments();
    String title = null;
    try {
      // If no arguments were set, args is null and the exception is swallowed. The text then falls
      // back to the default below.
      title = args.getString( ARG_TITLE );
    } catch ( Exception e ) {
      // missing key
    }
    String message = null;
    try {
      message = args.getString( ARG_MESSAGE );
    } catch ( Exception e ) {
      // missing key
    }
    
    // provide default text when none provided...
    if ( TextUtils.isEmpty( title )) {
      // Null or empty text is replaced, so the dialog never shows a blank title or message.
      title = "Oops";
    }
    if ( TextUtils.isEmpty( message )) {
      message = "Something went wrong!";
    }

    FragmentActivity parent = getActivity();
    // Only logs. The builder is still created with whatever activity is attached.
    if ( !( parent instanceof AppCompatActivity )) {
      // getting wrong base class type could be a problem, so log about it...
      CLogger.logAtPriority( TAG, Log.WARN, methodTag + "parent activity not a AppCompatActivity. This may not work!" );
    }
    
    AlertDialog.Builder builder = null;
    try { 
      builder = new AlertDialog.Builder( parent, R.style.DialogTheme );
    } catch ( Exception e ) {
      CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, methodTag + "problem creating builder: ", e );
    }
    // The builder is null only if its constructor threw. In the configuration below,
    // getPositiveButtonText is evaluated before getPositiveListener, so the default RESULT_OK
    // listener already exists when it is read.
    if ( builder == null ) {
      CLogger.logAtPriority( TAG, Log.ERROR, methodTag + "builder was null. EXITING" );
      return null;
    } // end if
    //--
    try { 
      // OK - have the builder so configure it...
      builder.setTitle( title )
          .setMessage( message )
          .setPositiveButton( getPositiveButtonText(), getPositiveListener() );
    } catch ( Exception e ) {
      // Any configuration failure returns null instead of a partly configured dialog.
      CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, methodTag + "unable to configure dialog: ", e );
      return null;
    }
    return builder.create();
  }


} // end public class OkDialogFragment()
