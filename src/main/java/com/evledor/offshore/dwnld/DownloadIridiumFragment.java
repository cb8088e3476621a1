/*
 * Drives downloads over the Iridium transport through the shared BaseDownloader singleton and
 * DeviceUtils. onStart first resets the downloader's detection state, then sets up the device.
 * Connection checks and connect requests are delegated to the singleton. disconnect clears the
 * busy flag and records the Iridium type, then either asks for a tab disconnect, forces one
 * through DeviceUtils, or does neither. deviceCleanup wraps disconnect with extra logging.
 */
package com.evledor.offshore.dwnld;

import android.util.Log;
import android.view.View;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.utils.DeviceUtils;
import com.evledor.util.PWConnectionHelper;

/**
 * Fragment subclass for downloading via the Iridium satellite transport.
 */
public class DownloadIridiumFragment extends DownloadSatelliteFragment implements View.OnClickListener
{
    public static final String TAG = DownloadIridiumFragment.class.getSimpleName();

    /**
     * See if the downloader is connected.
     */
    private static boolean isDownloaderConnected()
    {
        return BaseDownloader.getInstance().isConnected(false);
    }

    private static boolean isDownloaderDisconnecting()
    {

        return BaseDownloader.getInstance().isIridiumDisconnecting();
    }

    private void prepareDownloader()
    {
        // the Downloader is reset every time the fragment starts
        resetDownloader();
    }

    @Override
    protected void deviceSetup()
    {
        // Setup failures are logged and swallowed, so onStart completes even when the device
        // cannot be set up.
        try
        {
            DeviceUtils.setupDevice();
        }
        catch (Exception e)
        {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "Problem in deviceSetup", e);
        }
    }

    @Override
    public boolean isDeviceReady()
    {
        return DeviceUtils.isDeviceReady();
    }

    /**
     * This is protected, so an override changes what prepareDownloader does on every onStart.
     */
    protected void resetDownloader()
    {
        BaseDownloader.getInstance().resetDetectionState();
    }

    @Override
    protected void setTransport(DownloadWebRow webRow)
    {
        webRow.setTransport(DownloadRow.DownloadTransport.IRIDIUM_GO);
    }

    @Override
    protected boolean isConnected()
    {
        return isDownloaderConnected();
    }
    
    @Override
    protected void deviceCleanup()
    {
        try
        {
            // disconnect catches its own exceptions, so this catch only sees failures that escape
            // it.
            disconnect("deviceCleanup");
        }
        catch (Exception e)
        {
            CLogger.errorWithThrowable(TAG, "problem in " + "deviceCleanup -- ", e);

        }
        finally
        {

            // This runs from finally, so the completion line is logged after both success and
            // failure.
            CLogger.logAtPriority(getClassname(), Log.VERBOSE, "deviceCleanup -- " + "done.");
        }
    }

    @Override
    public boolean hasNetworkConnection()
    {
        return PWConnectionHelper.isNetworkAvailable();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Detection state is cleared before deviceSetup runs, so setup starts from a reset
        // downloader.
        prepareDownloader();
        deviceSetup();
    }

    @Override
    protected boolean makeConnection()
    {
        CLogger.logAtPriority(TAG, Log.WARN, "makeConnection -- asked BaseDownloader to make connection");             
        return BaseDownloader.getInstance().connect();
    }   
           
    @Override
    protected String notAllowedMessage()
    {
        return "Download(s) cancelled.\n\nPlease wait for 'Ready to connect' status with 'Signal Strength' of at least 4 before starting.";
    }

    @Override
    protected void disconnect(String who)
    {
        String idTag = TAG + ".disconnect -- ";
        // The same string is used both to set the downloader type and to name the transport for
        // disconnectTab.
        String transport = DownloaderType.IRIDIUM.toString();
        try {
            BaseDownloader downloader = BaseDownloader.getInstance();
            // The busy flag and the Iridium type are set on every call, even when no
            // disconnect follows.
            downloader.setIridiumBusy(false);
            downloader.setDownloaderType(transport);
            // A forced disconnect happens in two cases: disconnectTab returns false, or there is
            // no active connection while the downloader still reports connected. If the downloader
            // is already disconnecting, neither path runs.
            boolean forceDisconnect = false;
            if (isDownloaderDisconnecting()) {
                CLogger.logAtPriority(TAG, Log.DEBUG, idTag + "BaseDownloader says we are disconnecting...");
            } else {
                if (hasActiveConnection()) {
                    // A true result means the graceful disconnect worked, so no forced disconnect
                    // follows.
                    boolean isDisconnected = downloader.disconnectTab(TAG + ".disconnect", transport);
                    forceDisconnect = !isDisconnected;
                    CLogger.logAtPriority(TAG, Log.DEBUG, idTag + "Asked BaseDownloader to disconnect; success: " + isDisconnected);
                } else if (isDownloaderConnected()) {
                    forceDisconnect = true;
                }
            }
            if (forceDisconnect) {
                CLogger.logAtPriority(TAG, Log.DEBUG, idTag + "'force' disconnected");
                DeviceUtils.forceDisconnect();
            }

            // This runs whether or not a forced disconnect happened, but it is skipped if an
            // earlier step throws.
            DeviceUtils.onDisconnected();
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, idTag + "problem disconnecting", e);
        }
        // This sits outside the try, so it is logged after a caught failure too, naming the caller
        // passed in as who.
        CLogger.logAtPriority(getClassname(), Log.VERBOSE, idTag + "done; for: " + who);
    }
}
