/*
 * Broadcast receiver that reads the intent's extras, takes the package name of a ComponentName
 * found there and hands it to WebFileChooser.setCameraPath. The path is reset to null first, so a
 * missing intent, missing extras or no usable extra leaves it null.
 */
package com.evledor.mobile.android.web;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.evledor.mobile.android.util.CLogger;

import java.util.Set;

/**
 * Receives the component chosen for an upload and stores its package name as the camera path.
 */
public class PWUploadSelectorReceiver extends BroadcastReceiver {
    final String tag = "PWUploadSelectorReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        String cameraPath = null;

        //-- reset camera path
        WebFileChooser.setCameraPath(cameraPath);

        if (intent == null) {
            CLogger.logAtPriority(tag, Log.ERROR,
                            "onReceive -- intent was null!?");
            return;
        }

        //-- get the bundle
        Bundle bundle = intent.getExtras(); //-- get bundle
        if (bundle == null) {
            CLogger.logAtPriority(
                            tag,
                            Log.ERROR,
                            "onReceive -- bundle was null");
            return;
        }

        Set<String> set = bundle.keySet();

        if (set == null) {
            CLogger.logAtPriority(tag, Log.ERROR,
                            "onReceive -- keySet was null");
            return;
        }

        // Every extra is tried. A value that is not a ComponentName throws ClassCastException and
        // a null value throws NullPointerException, and both are logged per key. When several
        // extras qualify, the last one in key-set order wins.
        for (String keyString: set) {
            try {
                Object obj = intent.getExtras().
                                get(keyString); //-- get key
                ComponentName cn = (ComponentName) obj; //-- cast to Component

                cameraPath = cn.getPackageName(); //-- get the package name

                PackageManager pm = context.getPackageManager();
                WebFileChooser.setCameraPath(cameraPath);
            }
            catch(Exception e) {
                // The first argument fills the log tag slot, so these lines are tagged onReceive
                // -- rather than with the class tag.
                CLogger.logAtPriorityWithThrowable(
                    "onReceive -- ",
                    Log.ERROR,
                    "onReceive -- problem: ",
                    e);
            }
        }
    }
}
