/*
 * Runs the SatFi download device through the optimizer fragment's hooks, using the SatFi interface
 * held by the BaseDownloader singleton. deviceInterfaceSetup reports whether that interface
 * exists, and deviceSetup and disconnect check it again before doing work. Setup and disconnect
 * hand their steps to SharedExecutor, so they return before the work finishes and failures inside
 * the tasks are only logged. deviceCleanup goes through disconnect, and rows get the SATFI
 * transport.
 */
package com.evledor.offshore.dwnld;

import android.util.Log;

import androidx.annotation.Keep;

import com.evledor.interop.GMN;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.task.SharedExecutor;

import app.files.GmnHelper;

@Keep
public class DownloadSatfiFragment extends DownloadOptimizerFragment {
    public static final String TAG = "DownloadSatfiFragment";
    private boolean mActive;

    @Override
    protected void deviceCleanup() {
        try {
            disconnect("deviceCleanup");

        } catch (Exception ex) {
            CLogger.errorWithThrowable(TAG, "problem in deviceCleanup -- ", ex);
        } finally {
            CLogger.logAtPriority(TAG, Log.VERBOSE, "deviceCleanup -- done.");
        }
    }

    @Override
    public boolean deviceInterfaceSetup() {
        return BaseDownloader.getInstance().getSatFiInterface() != null;
    }

    @Override
    protected void deviceSetup() {
        // just verify that deviceInterfaceSetup() has been done!
        if (BaseDownloader.getInstance().getSatFiInterface() == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, "deviceSetup -- not setup in BaseDownloader! FATAL");
            return;
        }

        try {
            // Only resetAttemptingConnection runs here, off the calling thread; an exception from
            // it is logged inside the task, while the outer catch only sees failures to submit the
            // task.
            SharedExecutor.execute(new Runnable() {
                private static final String RUN_TAG = "R-DSF#setup";

                @Override
                public void run() {
                    try {
                        resetAttemptingConnection();

                    } catch (Exception ex) {
                        CLogger.logAtPriorityWithThrowable(RUN_TAG, Log.ERROR, "problem in " + RUN_TAG, ex);
                    }
                }
            });

        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "Problem in deviceSetup", ex);
        }

    }

    @Override
    protected void disconnect(final String from) {
        // The interface is read on the calling thread and captured by the task, so the task
        // disconnects that instance even if the singleton's value changes meanwhile.
        final GMN.SatFiInterface sfi = BaseDownloader.getInstance().getSatFiInterface();

        if (sfi != null) {
            SharedExecutor.execute(new Runnable() {
                private static final String RUN_TAG = "R-DSF#disconnect";

                @Override
                public void run() {
                    try {
                        resetAttemptingConnection();

                        // DownloaderType does not override toString, so the key is the constant
                        // name SATFI.
                        final String key = DownloaderType.SATFI.toString();

                        BaseDownloader bd = BaseDownloader.getInstance();
                        // On-demand mode is switched off and any pending slow disconnect for the
                        // key cancelled before the tab and the GMN link are disconnected.
                        bd.setOnDemandMode(false);
                        bd.cancelSlowDisconnectFor(key);
                        bd.disconnectTab(RUN_TAG + ".disconnect", key);

                        GmnHelper.getInstance().disconnect(sfi, RUN_TAG);

                        CLogger.logAtPriority(getClassname(), Log.VERBOSE, "disconnect [" + key + "] -- called for: " + from);

                    } catch (Exception ex) {
                        CLogger.logAtPriorityWithThrowable(RUN_TAG, Log.ERROR, "problem in " + RUN_TAG, ex);
                    }
                }
            });

        } else {
            CLogger.logAtPriority(getClassname(), Log.ERROR, "disconnect -- not setup in BaseDownloader; Nothing to do!!");
        }
    }

    @Override
    protected void refreshGUIProperties() {
        try {
            BaseDownloader.getInstance().notifySatFiStatusChanged();

        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in refreshGUIProperties -- ", ex);
        }
    }

    @Override
    protected void setTransport(DownloadWebRow row) {
        row.setTransport(DownloadRow.DownloadTransport.SATFI);
    }
}
