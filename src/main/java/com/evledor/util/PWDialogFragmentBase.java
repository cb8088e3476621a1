/*
 * Base dialog fragment that keeps a showing flag to ignore repeated show calls, holds yes/no
 * button labels and listeners, and reports button clicks as a result code. Subclasses fetch labels
 * through getPositiveLabel or getNegativeLabel, which first install a default listener if none was
 * set. That default calls finishWithResult with RESULT_OK or RESULT_CANCELED. deliverResult then
 * hands the code to the target fragment or, when there is none, the host activity, if that object
 * implements ResultListener.
 */
package com.evledor.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.DialogFragment;

import com.evledor.mobile.android.util.CLogger;

/**
 * A base class for Dialog Fragments
 */
public class PWDialogFragmentBase
        extends DialogFragment {
    /**
     * Argument key for the request code reported when the result goes to the activity; a missing
     * key reads as 0.
     */
    public static final String REQUEST_CODE = "requestCode";
    public interface ResultListener {
        void onDialogResult(int requestCode, int resultCode, Intent extraData);
    }

    /**
     * True from a successful show commit until onDismiss.
     */
    private boolean showing;

    /**
     * Default to the platform yes/no strings; only the positive label has a setter.
     */
    private int positiveLabel = android.R.string.yes;
    private int negativeLabel = android.R.string.no;

    /**
     * Null until a caller sets them or the matching label getter installs a default.
     */
    protected DialogInterface.OnClickListener positiveListener = null;
    protected DialogInterface.OnClickListener negativeListener = null;

    public void setNegativeListener(DialogInterface.OnClickListener listener) {
        negativeListener = listener;
    }

    public void setPositiveListener(DialogInterface.OnClickListener listener) {
        positiveListener = listener;
    }

    protected int getPositiveLabel() {
        ensurePositiveListener();
        return positiveLabel;
    }

    protected DialogInterface.OnClickListener getPositiveListener() {
        return positiveListener;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Leaves a listener the caller set in place; otherwise the negative button reports
     * RESULT_CANCELED.
     */
    protected void ensureNegativeListener() {
        if (negativeListener != null) {
            // do nothing
            return;
        }
        setNegativeListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishWithResult(Activity.RESULT_CANCELED);
            }
        });
    }

    protected void ensurePositiveListener() {
        if (positiveListener != null) {
            // do nothing
            return;
        }
        setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishWithResult(Activity.RESULT_OK);
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface ignored) {
        // Need to turn this back off when dialog is dismissed
        showing = false;
        super.onDismiss(ignored);
    }

    /**
     * A second call while the flag is set does nothing, so the fragment is not added twice.
     * commitAllowingStateLoss lets the commit go through even after the activity state was saved.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        if (showing) {
            return;
        }
        try {
            manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
            // if this succeeds, we can set our "showing" flag.
            showing = true;
        } catch (IllegalStateException e) {
            // On failure the flag stays false, so a later call can try again.
            CLogger.errorWithThrowable(getClass().getSimpleName(), "problem in show", e);
        }
    }

    protected int getNegativeLabel() {
        ensureNegativeListener();
        return negativeLabel;
    }

    protected DialogInterface.OnClickListener getNegativeListener() {
        return negativeListener;
    }

    public void setPositiveLabel(int label) {
        positiveLabel = label;
    }


    /**
     * Sends the code with no extra Intent.
     */
    protected void finishWithResult(int resultCode) {
        deliverResult(resultCode, null);
    }

    /**
     * A target fragment comes first and supplies getTargetRequestCode. If a target is set but is
     * not a ResultListener, nothing is delivered and the activity is not asked. With no target, an
     * activity implementing ResultListener receives the code stored under REQUEST_CODE, or 0 when
     * there are no arguments.
     */
    protected void deliverResult(int resultCode, Intent extraData) {
        ResultListener resultListener = null;
        int requestCode = 0;
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null && targetFragment instanceof ResultListener) {
            resultListener = (ResultListener) targetFragment;
            requestCode = getTargetRequestCode();
        } else if (targetFragment == null) {
            // No target fragment - see if the activity implements listener
            FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof ResultListener) {
                resultListener = (ResultListener) activity;
                // We need requestCode from arguments
                Bundle args = getArguments();
                requestCode = args != null ? args.getInt(REQUEST_CODE) : 0;
            }
        }
        if (resultListener != null) {
            resultListener.onDialogResult(requestCode, resultCode, extraData);
        }
    }

}
