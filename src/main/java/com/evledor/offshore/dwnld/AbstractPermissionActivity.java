package com.evledor.offshore.dwnld;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.PWFragmentActivityBase;

import java.util.Map;

/**
 * Abstract Activity class useful to encapsulate startup operations
 * needed to verify required permissions are successfully requested by
 * the user.
 */
public abstract class AbstractPermissionActivity extends PWFragmentActivityBase {

    private static final String TAG = AbstractPermissionActivity.class.getSimpleName();

    /** If we're in permission stage, mark it here. */
    private static final String STATE_IN_PERMISSION = "inPermission";
    
    private static final int REQUEST_PERMISSION = 26496;

    /**
     * Saved in onSaveInstanceState and restored in onCreate, so recreating the activity while the
     * system dialog is open does not launch a second request.
     */
    private boolean inPermission = false;

    /** Quick save, to be processed as needed. */
    private Bundle savedState;

    private ActivityResultLauncher<String[]> permissionLauncher;

    /**
     * An empty list counts as all granted. The loop stops at the first permission that is not
     * granted.
     */
    private boolean allPermissionsGranted(String[] requiredPerms) {
        boolean allGranted = true;

        for (String perm : requiredPerms) {
            if (!isPermissionGranted(perm)) {
                allGranted = false;
                break;
            }
        }

        return allGranted;
    } // allPermissionsGranted

    protected abstract String[] getRequiredPermissions();

    protected void onPermissionsDenied(){
        // default: do nothing
    }

    protected void onPermissionsGranted(){
        // default: do nothing
    }


    /**
     * Request from the user the required permissions that are not yet granted.
     */
    protected void requestPermissionsDialog() {
        final String LOG_TAG = TAG + ".requestPermsDialog -- ";
        // The launcher is null until setupResultLauncher has run; until then the request is logged
        // and skipped.
        if (permissionLauncher == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, LOG_TAG + "launcher not set!");
            return;
        }

        String[] permissions = getRequiredPermissions();
        // Only permissions not yet granted are requested. A null or empty result means there is
        // nothing to ask, and the dialog is not launched.
        permissions = filterUngrantedPermissions(permissions);
        int numPermissions =  (permissions == null) ? 0 : permissions.length;
        if (numPermissions == 0) {
            CLogger.logAtPriority(TAG, Log.VERBOSE, LOG_TAG + "no outstanding permissions to request. Won't launch the dialog");
            return;
        }

        permissionLauncher.launch(permissions);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        savedState = savedInstanceState;

        Intent activityIntent = getIntent();
        // The exit flag finishes the activity before any permission work or callbacks happen.
        boolean exitApp = activityIntent.getBooleanExtra("com.evledor.offshore.EXIT_APP", false);
        if (exitApp) {
            finish();
            return;
        } // if exit app

        // Restore whether we're in the permission stage...
        if (savedState != null) {
            inPermission = savedState.getBoolean(STATE_IN_PERMISSION, false);
        }

        // Request permission if needed...
        String[] requiredPermissionList = getRequiredPermissions();
        if (allPermissionsGranted(requiredPermissionList)) {
            onPermissionsGranted();
        } else {
            // The dialog is requested at most once per permission stage, including after
            // recreation.
            if (!inPermission) {
                inPermission = true; // starting the process to request user permission
                requestPermissionsDialog();
            }
        }
    } // onCreate

    @Override
    protected void onSaveInstanceState(Bundle save) {
        super.onSaveInstanceState(save);
        save.putBoolean(STATE_IN_PERMISSION, inPermission);
    }

    
    @Override
    protected void setupResultLauncher() {
        super.setupResultLauncher();

        ActivityResultCallback<Map<String, Boolean>> requestCallback = new ActivityResultCallback<Map<String, Boolean>>() {
            @Override
            public void onActivityResult(Map<String, Boolean> resultMap) {

                if (resultMap == null) {
                    return;
                }

                try {
                    // An empty result map (interrupted or cancelled request) is reported as denied.
                    // A single false anywhere reports denial.
                    boolean accepted = !resultMap.isEmpty();

                    // Iterate over each entry ...
                    for (Map.Entry<String, Boolean> entry : resultMap.entrySet()) {
                        String permission = entry.getKey();
                        // Unboxing a null value throws. The catch below logs it, and neither
                        // callback runs.
                        boolean isGranted = entry.getValue();

                        // Track if all are so far granted ...
                        accepted = accepted && isGranted;
                        if (!accepted)
                            break; // Early exit on any rejection
                    }

                    // Now, a final check...
                    if (!accepted) {
                        onPermissionsDenied();
                    } else {
                        onPermissionsGranted();
                    }
                } catch (Exception e) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "<ForegroundLocnLauncher>.onActivityResult -- problem: ", e);
                } // try-catch
            } // onActivityResult(...)
        };

        // Use permission specific result launcher
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), requestCallback);

    } // setupResultLauncher
} // AbstractPermissionActivity
