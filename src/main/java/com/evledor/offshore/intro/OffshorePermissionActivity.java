/*
 * Gates the offshore screens on the INTERNET permission, the only one it returns to the base class
 * as required. When it is granted, control passes to the subclass through proceedAfterPermission;
 * when it is denied, a sorry message is shown and the screen closes. The stored activity class is
 * kept for subclasses to read.
 */
package com.evledor.offshore.intro;

import android.Manifest;
import android.app.Activity;

import com.evledor.mobile.android.util.AppUtils;
import com.evledor.offshore.R;
import com.evledor.offshore.dwnld.AbstractPermissionActivity;

public abstract class OffshorePermissionActivity extends AbstractPermissionActivity {

    //+ CONSTANTS
    private static final String TAG = "OffshorePermActy";
    //- CONSTANTS

    // data members
    private Class<Activity> activityClass = null;

    @Override
    protected String[] getRequiredPermissions () {
        return new String[] { Manifest.permission.INTERNET };
    }

    @Override
    protected void onPermissionsDenied() {
        String msg = getResources().getString(R.string.dwnld_msg_sorry);
        AppUtils.showToastFromFrontmost(msg);
        finish();
    }

    @Override
    public void onPermissionsGranted() {
        proceedAfterPermission();
    }

    protected Class<Activity> getActivityClass() {
        return activityClass;
    }

    /**
     * Only stored here; getActivityClass is the only reader in this class.
     */
    protected void setActivityClass(Class<Activity> activityClass) {
        this.activityClass = activityClass;
    }

    /** Called once all required permissions have been granted. */
    protected abstract void proceedAfterPermission();

}
