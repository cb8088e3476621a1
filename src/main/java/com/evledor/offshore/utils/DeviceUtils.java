package com.evledor.offshore.utils;

import com.evledor.offshore.ported.BaseDownloader;

import app.files.IridiumGOHelper;

/**
 * Static Iridium GO device helpers for the older Iridium settings screen, download settings and
 * tabbed download list. Each call hands on to {@link IridiumGOHelper}, which owns the device and
 * its settings keys, or to the downloader's view of the device.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /** True once the device's settings have been verified. */
    public static boolean isDeviceVerified() {
        return IridiumGOHelper.hasVerifiedSettings();
    }

    /** A device is ready to connect once its settings are verified. */
    public static boolean isDeviceReady() {
        return IridiumGOHelper.hasVerifiedSettings();
    }

    /** Sets the device up and starts verifying its settings. */
    public static void setupDevice() {
        IridiumGOHelper.setupGO();
        IridiumGOHelper.verifySettings();
    }

    /** Asks the device to hang up. */
    public static void forceDisconnect() {
        IridiumGOHelper.disconnect();
    }

    /** Releases the device after a disconnect. */
    public static void onDisconnected() {
        IridiumGOHelper.shutdownGO();
    }

    /** Refreshes the downloader's device status from the stored settings. */
    public static void update() {
        BaseDownloader.getInstance().requestIridiumGOUpdate();
    }

    /** The progress of the running device command; 1.0 when done. */
    public static double getScale() {
        return IridiumGOHelper.readProgressAmount();
    }

    /** The summary for the command button: the progress message of the running command. */
    public static String getCommandSummary() {
        return IridiumGOHelper.readProgressMessage();
    }

    public static void onSettingsOpened() {
        IridiumGOHelper.setupGO();
    }

    /** Verifies the settings the screen may have changed. */
    public static void onSettingsClosed() {
        IridiumGOHelper.verifySettings();
    }

    /** Starts watching the command's progress. */
    public static void prepareDump() {
        IridiumGOHelper.startProgressTimer();
    }

    /** Verified settings can be applied to the device directly. */
    public static boolean hasDumpData() {
        return IridiumGOHelper.hasVerifiedSettings();
    }

    /** Applies the verified settings to the device. */
    public static void refreshDumpData() {
        IridiumGOHelper.applySettings();
    }

    /** Sends the settings to the device for verification. */
    public static void runDumpAndSend() {
        IridiumGOHelper.verifySettings();
    }
}
