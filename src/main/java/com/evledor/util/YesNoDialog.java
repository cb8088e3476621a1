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

public class YesNoDialog extends BaseDialogFragment {

    private static final String TAG = "y";

    public  static final String ARG_TITLE   = "YesNoDialog.Title";
    public  static final String ARG_MESSAGE = "YesNoDialog.Message";

    public static int requestCode = 2002;

    /**
     * Creates a dialog fragment which captures positive/negative responses
     *
     * @param msgTitle -- the title, or null for none
     * @param msgBody -- the body - a message or null for none
     * @param canceledOnTouchOutside -- passed to setCancelable
     *
     * @return the dialog fragment, or null
     */
    public static BaseDialogFragment makeYesNoDialog(String msgTitle, String msgBody, boolean canceledOnTouchOutside) {
        YesNoDialog dialog;

        dialog = null;
        try {
            Bundle args;

            args = new Bundle();
            // Both null is logged but still builds a dialog, which then shows the default title
            // and message. Null is returned only if creation throws.
            if ((msgTitle == null) && (msgBody == null)) {
                // should at least get one or the other or there's not much point!
                CLogger.logAtPriority(TAG, Log.ERROR, "makeYesNoDialog -- title and message should not both be NULL!");
            }

            // Null values are stored as given. onCreateDialog replaces them with defaults.
            args.putString(ARG_TITLE, msgTitle);
            args.putString(ARG_MESSAGE, msgBody);

            dialog = new YesNoDialog();
            dialog.setArguments(args);
            // The flag is passed to setCancelable, whose effect lives in BaseDialogFragment.
            dialog.setCancelable(canceledOnTouchOutside);
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "makeYesNoDialog -- unable to create dialog: ", ex);
        }

        return dialog;
    } // makeYesNoDialog

    /**
     * Create the dialog with title, message and positive/negative buttons.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder dialogBuilder;
        String dialogTitle, dialogMessage, catTag;
        Dialog alertDialog;
        FragmentActivity theParent;

        catTag = TAG+".onCreateDialog -- ";

        dialogBuilder = null;
        dialogTitle = null;
        try {
            // Reads are wrapped in case the arguments are missing. A failure leaves the value
            // null, and it falls back to the default below.
            dialogTitle = getArguments().getString(ARG_TITLE);
        } catch (Exception ex) {
            ; // probably NULL
        }

        dialogMessage = null;
        try {
            dialogMessage = getArguments().getString(ARG_MESSAGE);
        } catch (Exception ex) {
            ; // probably NULL
        }

        // Null or empty values fall back to "Oops" and "Something went wrong!", so both are
        // non-null from here on.
        if (TextUtils.isEmpty(dialogTitle)) { dialogTitle = "Oops"; }

        if (TextUtils.isEmpty(dialogMessage)) { dialogMessage = "Something went wrong!"; }

        theParent = getActivity();

        // This only warns. The builder is still created with whatever activity is attached,
        // including none.
        if (!(theParent instanceof AppCompatActivity)) {
            CLogger.logAtPriority(TAG, Log.WARN, catTag+"parent activity not a AppCompatActivity. This may not work!");
        }

        try {
            // A failure is logged and dialogBuilder stays null.
            dialogBuilder = new AlertDialog.Builder(theParent, R.style.DialogTheme);
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, catTag+"problem creating builder: ", ex);
        }

        try {
            if (dialogTitle != null) {
                dialogBuilder.setTitle(dialogTitle);
            }

            if (dialogMessage != null) {
                dialogBuilder.setMessage(dialogMessage);
            }

            // The positive and negative listeners come from the base class.
            dialogBuilder
                    .setPositiveButton(getPositiveButtonText(), getPositiveListener())
                    .setNegativeButton(getNegativeButtonText(), getNegativeListener());
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, catTag+"unable to configure dialog: ", ex);
        }

        // This is outside the try, so a failure here propagates to the caller.
        alertDialog = dialogBuilder.create();

        return alertDialog;
    } // onCreateDialog - must return a Dialog
}
