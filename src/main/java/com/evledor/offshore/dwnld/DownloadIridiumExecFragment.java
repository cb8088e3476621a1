package com.evledor.offshore.dwnld;

import android.util.Log;

import androidx.annotation.Keep;

import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.utils.IridiumExecHelper;

/**
 * Variant download fragment to enable use of the Iridium Exec
 * as an installed app.
 */
@Keep
public class DownloadIridiumExecFragment extends DownloadSatelliteFragment {

    public static final String TAG = DownloadIridiumExecFragment.class.getSimpleName();

    public DownloadIridiumExecFragment() {}

    /**
     * Related to our connection to Iridium; to be used to help us
     * know the transport is still "trying" to connect, so we
     * don't cancel downloads due to disconnection while it
     * does so...
     *
     * @return True if we believe iridium-exec is "trying to connect"... so don't rule out later attempts...
     */
    private static boolean getIridiumExecIsConnecting() {
        // True while a connection is pending. Downloads are then treated as allowed, so they are
        // not cancelled while the link comes up.
        return IridiumExecHelper.isConnectPending();
    }

    private void init() {
        refreshGUIProperties();
    } // init

    @Override
    protected boolean attemptingConnection() {
        return getIridiumExecIsConnecting();
    } // attemptingConnection

    /**
     * Query if any download attempts will be allowed; based upon current
     * network connectivity status, and whether a connection can be made.
     *
     * Show an information toast to inform the user that the tapped
     * download cannot proceed.
     *
     * @param showError Set to true to show download errors if not allowed
     * @return An indication of download availability
     */
    @Override
    protected DownloadAllowedState downloadsAllowed(boolean showError) {
        final String LOG_TAG = TAG + ".downloadsAllowed -- ";

        // Stays DEVICE_NOT_READY when no connection is made or when an exception is thrown below.
        DownloadAllowedState allowedState = DownloadAllowedState.DEVICE_NOT_READY;

        try {
            boolean isConnected = hasNetworkConnection();
            if (isConnected) {
                allowedState = DownloadAllowedState.YES;
                return allowedState;
            } // otherwise continue ...

            // If we are waiting for a connection, indicate downloads are currently allowed...
            boolean websvcConnectInProgress = attemptingConnection();
            // A pending connection counts as allowed so queued downloads are not cancelled while
            // it completes.
            if (websvcConnectInProgress) {
                allowedState = DownloadAllowedState.YES; // ... hopefully connecting soon...
                return allowedState;
            } // if attempting connect

            // If the device is not ready, isConnected keeps its earlier false value for the error
            // check below.
            boolean readyToConnect = isDeviceReady();
            if (readyToConnect) {
                isConnected = makeConnection();
                if(isConnected){
                    allowedState = DownloadAllowedState.YES;
                }
            } // Otherwise proceed...

            if (showError && !isConnected) {
                String downloadError = getDownloadErrorMessage();
                // The toast appears only when no error message is already pending. The message is
                // set, shown, then cleared, so the field is null again afterwards.
                if (null == downloadError) {
                    downloadError = notAllowedMessage();
                    setDownloadErrorMessage(downloadError);
                    AppUtils.showToastFromFrontmost(getDownloadErrorMessage());
                    setDownloadErrorMessage(null);
                }
            }
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, LOG_TAG + "problem: ", e);
        } // try-catch

        CLogger.logAtPriority(TAG, Log.DEBUG, LOG_TAG + "DIF returning: " + allowedState);
        return allowedState;
    } // downloadsAllowed

    /**
     * Limit of simultaneous downloads.
     * @return 2
     */
    @Override
    protected int getMaxDownloads() {
        // The pool sizes below are tied to this value, so raising it also widens the pool.
        return 2;
    }

    @Override
    protected int getMaxPoolSize() {
        return getMaxDownloads();
    }

    @Override
    protected int getPoolSize() {
        return getMaxDownloads();
    }

    @Override
    public boolean hasNetworkConnection() {
        // Uses a different helper query from isConnected(); the two are not interchangeable.
        boolean hasNetConn = IridiumExecHelper.isActivelyConnected();
        return hasNetConn;
    }

    @Override
    protected boolean isConnected() {
        boolean isConnected = IridiumExecHelper.isConnected();
        return isConnected;
    } // isConnected

    @Override
    public boolean isDeviceReady() {
        // With no downloader instance there is nothing to connect through, so the device is
        // reported as not ready.
        if (BaseDownloader.getInstance() == null) {
            return false;
        }
        boolean isDevReady = IridiumExecHelper.isReadyToConnect();
        return isDevReady;
    }

    @Override
    protected boolean makeConnection() {
        boolean connOK = false;

        CLogger.logAtPriority(TAG, Log.WARN, "makeConnection -- asked BaseDownloader to make connection");
        BaseDownloader daddy = BaseDownloader.getInstance();
        if (daddy == null) {
            return false;
        }
        // The result comes from the downloader's connect(), and false is returned when there is no
        // downloader instance.
        connOK = daddy.connect();
        return connOK;
    } // makeConnection


    /**
     * Get a string indicating that downloads are not allowed.
     * Used to communicate the situation to the user.
     * @return String indicating that downloads are not allowed.
     */
    @Override
    protected String notAllowedMessage() {
        String msg = "Download(s) cancelled.\n\n" +
                "Please wait for 'Ready to connect' status with 'Signal Strength' of at least 4 before starting.";
        return msg;
    }

    @Override
    public void onResume() {
        super.onResume();
        IridiumExecHelper.doNothing();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the status text on every start so it is current when the fragment becomes
        // visible again.
        init();
    }

    protected void refreshGUIProperties() {

        try {
            BaseDownloader daddy = BaseDownloader.getInstance();
            if (daddy != null) {
                daddy.notifyIridiumStatusTextChanged();
            }

        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in " + "refreshGUIProperties -- " , e);
        } // catch

    } // refreshGUIProperties


    /**
     * Convenience method so we can assign the transport to the download row
     *
     * @param dwnldRow the download row object instance of which we will set the transport on
     */
    @Override
    protected void setTransport(DownloadWebRow dwnldRow) {
        // dwnldRow must be non-null; every row built here is tagged with the IRIDIUM_EXEC
        // transport.
        dwnldRow.setTransport(DownloadRow.DownloadTransport.IRIDIUM_EXEC);
    } // setTransport


} // class DownloadIridiumExecFragment
