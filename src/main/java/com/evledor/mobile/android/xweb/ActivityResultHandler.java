package com.evledor.mobile.android.xweb;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;

import com.evledor.mobile.android.util.CLogger;

/**
 * Runs the page's file chooser for the Crosswalk web client: starts the picker for the webview's
 * upload request and hands the picked uri back to the webview's callback.
 */
public class ActivityResultHandler {

    private static final String TAG = "ActivityResultHandler";

    /** Request code the fragment routes to this handler. */
    public static final int FILE_CHOOSER_REQUEST_CODE = 1907;

    private final Activity activity;
    private ValueCallback<Uri> uploadCallback;

    public ActivityResultHandler(Activity activity) {
        this.activity = activity;
    }

    /** Starts the picker; false when no picker could be started. */
    public boolean handleFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        if (null == activity || null == uploadFile) {
            return false;
        }

        // a pending request that never got an answer is cancelled first
        if (null != uploadCallback) {
            uploadCallback.onReceiveValue(null);
        }
        uploadCallback = uploadFile;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(TextUtils.isEmpty(acceptType) ? "image/*" : acceptType);

        try {
            activity.startActivityForResult(Intent.createChooser(intent, null), FILE_CHOOSER_REQUEST_CODE);
            return true;
        } catch (ActivityNotFoundException e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, "handleFileChooser -- no picker: ", e);
            uploadCallback = null;
            uploadFile.onReceiveValue(null);
            return false;
        }
    }

    /** Gives the picked uri (null when cancelled) to the waiting webview callback. */
    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        if (FILE_CHOOSER_REQUEST_CODE != requestCode || null == uploadCallback) {
            return;
        }

        Uri result = (Activity.RESULT_OK == resultCode && null != intent) ? intent.getData() : null;
        ValueCallback<Uri> callback = uploadCallback;
        uploadCallback = null;
        callback.onReceiveValue(result);
    }
}
