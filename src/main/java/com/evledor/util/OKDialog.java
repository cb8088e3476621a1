/*
 * Shows a single-button alert whose title and message come from the fragment arguments set in
 * newInstance.
 */
package com.evledor.util;

import android.app.Dialog;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;

public class OKDialog extends PWDialogFragmentBase {
    public static final String ARG_MESSAGE = "OKDialog.Message";
    public static final String ARG_TITLE = "OKDialog.Title";
    public static int DIALOG_REQUEST_CODE = 2001;

    public static PWDialogFragmentBase newInstance(String title, String message) {
        // Title and message go into a Bundle rather than fields so the fragment framework can
        // restore them when it recreates the dialog.
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);

        OKDialog dialog = new OKDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString(ARG_TITLE);
        String message = args.getString(ARG_MESSAGE);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        // getPositiveLabel is evaluated before getPositiveListener, and it installs the default
        // listener that reports RESULT_OK, so the button always gets a non-null listener.
        alertBuilder
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getPositiveLabel(), getPositiveListener());

        AlertDialog alertDialog = alertBuilder.create();

        return alertDialog;
    }
}
