/*
 * A dialog fragment that shows a download error with a title, a message and a footer, plus one
 * "Ok" button. newInstance packs the non-empty texts and a fixed request code into the fragment
 * arguments; onCreateDialog inflates the error layout, fills its text views from those arguments
 * and builds an AlertDialog themed with DialogTheme. Pressing the button calls sendResultCode with
 * RESULT_OK through the listener installed in the constructor. When the dialog is dismissed for
 * any reason, onDismiss calls onErrorDialogDismissed on the host activity if it is a
 * DownloadListActivity, and logs an error otherwise.
 */
package com.evledor.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.offshore.dwnld.DownloadListActivity;

public class ShowDownloadErrorDialog extends BaseDialogFragment {

    private static final String TAG = "u";

    public  static final String ARG_TITLE   = "ShowDownloadErrorDialog.Title";
    public  static final String ARG_MESSAGE = "ShowDownloadErrorDialog.Message";
    public  static final String ARG_FOOTER  = "ShowDownloadErrorDialog.Footer";

    public static final int SHOWERROR_DIALOG_REQUESTCODE = 3000;
    public static final int SHOWERROR_DIALOG_RESULTCODE = 3001;

    public static ShowDownloadErrorDialog newInstance(String title, String message, String footer) {

        // Nulls become "", and empty strings are then left out of the bundle; onCreateDialog reads
        // a missing key as null and turns it back into "".
        if (title == null) { title = ""; }
        if (message == null) { message = ""; }
        if (footer == null) { footer = ""; }

        Bundle args = new Bundle();
        // Stores the fixed request code under "requestCode" so the base class can report which
        // dialog produced a result.
        args.putInt("requestCode", SHOWERROR_DIALOG_REQUESTCODE);

        if (!TextUtils.isEmpty(title)) {
            args.putString(ARG_TITLE, title);
        }

        if (!TextUtils.isEmpty(message)) {
            args.putString(ARG_MESSAGE, message);
        }

        if (!TextUtils.isEmpty(footer)) {
            args.putString(ARG_FOOTER, footer);
        }

        ShowDownloadErrorDialog edd = new ShowDownloadErrorDialog();
        edd.setArguments(args);

        return edd;
    } // newInstance

    /**
     * The listener is set in the constructor, so it exists however the fragment is created,
     * including when it is rebuilt through this no-arg constructor.
     */
    public ShowDownloadErrorDialog() {
        ensurePositiveListener();
    }

    // nothing to reset yet
    private void reset() {
    } // reset

    @Override
    protected DialogInterface.OnClickListener getPositiveListener() {
        return positiveListener;
    }

    @Override
    protected void ensurePositiveListener() {

        // Keeps an already installed listener; without this check a second call would replace it.
        if (positiveListener != null) {
            return; // already set
        }

        setPositiveListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sends RESULT_OK only on the positive button; dismissing the dialog in other ways
                // sends no result code.
                sendResultCode(Activity.RESULT_OK);
            } // onClick
        }); // new DialogInterface.OnClickListener
    } // ensurePositiveListener

    protected String getButtonText() {
        return "Ok";
    }

    /**
     * Notifies the download list when the dialog is dismissed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {

        String msg = TAG+".onDismiss -- ";

        // The base dismissal runs before the host is notified.
        super.onDismiss(dialog);

        reset();

        // don't handle resultCodes here - only handle the button presses.
        Activity parentHost = getActivity();
        // Any host other than DownloadListActivity, including a null one after the fragment is
        // detached, is only logged.
        if (parentHost instanceof DownloadListActivity) {
            ((DownloadListActivity)parentHost).onErrorDialogDismissed();
        } else {
            CLogger.logAtPriority(TAG, Log.ERROR, msg+"WARNING: activity not a ref to DLTA. Huh?");
        }
    }

    /**
     * Builds the dialog from the inflated error view and the fragment arguments.
     *
     * @return the dialog, or null
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View dialogView;
        AlertDialog.Builder dialogBuilder;
        String dialogTitle, dialogMessage, dialogFooter, catTag;
        Dialog alertDialog;
        FragmentActivity theParent;
        TextView tv;

        catTag = TAG+"onCreateDialog -- ";

        theParent = getActivity();
        // With no host activity there is nothing to inflate with, so null is returned.
        if (theParent == null) {
            return null;
        }

        // note: dialogView inflated with null-parent
        dialogView = theParent.getLayoutInflater().inflate(R.layout.dialog_showerror, null);
        if (dialogView == null) {
            return null;
        }

        // Assumes the arguments bundle exists, as it does for fragments made by newInstance.
        dialogTitle   = getArguments().getString(ARG_TITLE);
        if (dialogTitle == null) { dialogTitle = ""; }

        dialogMessage = getArguments().getString(ARG_MESSAGE);
        if (dialogMessage == null) { dialogMessage = ""; }

        dialogFooter = getArguments().getString(ARG_FOOTER);
        if (dialogFooter == null) { dialogFooter = ""; }

        // set title and message
        tv = (TextView)dialogView.findViewById(R.id.alertTitle);
        // Each view is looked up by id and filled only if the inflated layout contains it.
        if (tv != null) {
            tv.setText(dialogTitle);
        }

        tv = (TextView)dialogView.findViewById(R.id.dialog_showerror_message);
        if (tv != null) {
            tv.setText(dialogMessage);
        }

        tv = (TextView)dialogView.findViewById(R.id.dialog_showerror_message_footer);
        if (tv != null) {
            tv.setText(dialogFooter);
        }

        dialogBuilder = null;
        try {
            dialogBuilder = new AlertDialog.Builder(theParent, R.style.DialogTheme);
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, catTag+"problem creating builder: ", ex);
        }

        // The builder stays null when its constructor threw, so null is returned instead of
        // dereferencing it.
        if (dialogBuilder == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, catTag+"builder was null. EXITING");

            return null;
        }

        // The title is set both in the layout's alertTitle view and on the builder.
        try {
            dialogBuilder
                    .setView(dialogView)
                    .setTitle(dialogTitle)
                    .setPositiveButton(getButtonText(), getPositiveListener());
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, catTag+"unable to configure dialog: ", ex);

            return null;
        }
        // The dialog is created only after the view, title and button were applied without error.
        alertDialog = dialogBuilder.create();

        return alertDialog;
    } // onCreateDialog - must return a Dialog
}
