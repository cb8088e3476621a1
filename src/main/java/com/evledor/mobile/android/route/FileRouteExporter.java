package com.evledor.mobile.android.route;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import app.files.BufferUtils;

import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * Writes the export into a subdirectory of the shared Downloads directory instead of the app
 * directory used by the parent class. The display path is static, so every instance sees the value
 * set by the last one.
 */
public class FileRouteExporter extends RouteExporter {

    /**
     * Tag used for logging/debugging
     */
    private final static String TAG = "a";

    /**
     * Directory under Downloads.
     */
    public final static String EXTERNAL_EXPORT_DIR = "Marisail";

    /**
     * Base path
     */
    private final static String BASE = "Internal Storage > ";

    /**
     * A divider used to delineate directories.
     */
    protected final static String SEPARATOR = " > ";

    /**
     * The user-friendly complete index path.
     */
    private static String displayPath;

    /**
     * Constructor
     */
    public FileRouteExporter() {
        // set to null to reset!
        setDisplayPath(null);
    }

    /**
     * Attempts to get the external directory (on the user-accessible shared storage), if it does not exist, create
     * one!
     *
     * @param subDirectory      sub-directory to get or create.
     * @param throwIllegalState currently unused.
     * @return the created directory (or null).
     */
    @SuppressWarnings("SameParameterValue")
    private static File getOrCreateDirectory(String subDirectory, boolean throwIllegalState) {
        File f = null;
        final String directoryService = Environment.DIRECTORY_DOWNLOADS;
        final boolean hasSubDirectory = !TextUtils.isEmpty(subDirectory);
        if (hasSubDirectory) {
            // extract to external storage (e.g. Downloads) within a subdirectory
            f = new File(Environment.getExternalStoragePublicDirectory(directoryService), subDirectory);
            // The display path is set before the directory is checked, so it names the intended
            // location even when creation fails below.
            setDisplayPath(BASE + directoryService + SEPARATOR + subDirectory);
        } else {
            f = Environment.getExternalStoragePublicDirectory(directoryService);
            setDisplayPath(BASE + directoryService);
        }

        boolean fileExists = false;
        boolean isDirectory = false;
        if (f != null) {
            // attempt to create two times (if needed)
            int attemptsLeft = 2;
            // Starts true so the loop runs at least once. It goes round again only after mkdirs
            // succeeded, re-reading exists and isDirectory from disk. A failed mkdirs ends the
            // loop with fileExists still false.
            boolean created = true;
            while (created && (attemptsLeft > 0)) {
                --attemptsLeft;
                fileExists = f.exists();
                isDirectory = f.isDirectory();
                if (!fileExists || !isDirectory) {
                    // if there is no file or it is a file and not a directory
                    if (!fileExists) {
                        // attempt to create the directory.
                        created = f.mkdirs();
                    } else if (!isDirectory) {
                        // it is a file and not a directory
                        break;
                    }
                } else {
                    // this is good!
                    break;
                }
            }
        }

        // Failures are only logged and the File is returned either way, so callers must check
        // exists() themselves.
        if (!fileExists) {
            // if the file does not exist by this point, then this is an error
            String message = "Directory does not exist!";
            logError(message);
        }

        if (!isDirectory) {
            // it is not a directory!
            String message = "Not a directory!";
            logError(message);
        }

        return f;
    }

    /**
     * Sets the display path.
     *
     * @param s the path.
     */
    protected static void setDisplayPath(String s) {
        displayPath = s;
    }

    /**
     * Checks whether debug logging is enabled or not.
     *
     * @return true if debug, false otherwise.
     */
    protected static boolean isDebugLogging() {
        // Always true, so debug messages passed to logMessage are always written.
        return true;
    }

    /**
     * Helper to log error or debug (based on flag).
     *
     * @param message to be logged
     */
    protected static void logError(String message) {
        // Error messages skip the isDebugLogging check and are always written.
        logMessage(message, false);
    }

    /**
     * Helper to log error or debug (based on flag).
     *
     * @param message to be logged
     * @param debug   flag, true to log as debug.
     */
    protected static void logMessage(String message, boolean debug) {
        if (message == null) {
            // NOOP
            return;
        }

        if (debug) {
            // log to debug
            if (isDebugLogging()) {
                CLogger.logAtPriority(TAG, Log.DEBUG, message);
            }
        } else {
            // log to error
            CLogger.logAtPriority(TAG, Log.ERROR, message);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExternalDirName() {
        // This stays null until getOrCreateDirectory has run, because the constructor clears it.
        // Read it only after writeExportRouteFile.
        return displayPath;
    }

    /**
     * Writes the route file to external storage if possible.
     *
     * @param byteBuffer contents of file.
     * @return true if successful, false otherwise.
     */
    @Override
    public boolean writeExportRouteFile(ByteBuffer byteBuffer) {
        // assume written to storage fails until otherwise proven
        boolean fileReady = false;
        // This returns before the try, so the finally below does not run and no success or failure
        // line is logged.
        if (!isExternalStorageWritable()) {
            CLogger.logAtPriority(TAG, Log.VERBOSE, "writeExportRouteFile -- " + "external storage not writable");
            return fileReady;
        }

        try {
            // fetch/create the directory
            File directory = getOrCreateDirectory(EXTERNAL_EXPORT_DIR, true);

            if (directory == null) {
                // we have no directory, this is an error
                return fileReady;
            }

            // A directory that still does not exist leaves fileReady false, and the export is
            // reported as failed.
            if (directory.exists()) {
                // remove the file if it exists!
                String filename = "offshore-route.gpx";
                File file = new File(directory, filename);
                // The old export is deleted before the empty-buffer check, so an empty buffer
                // still removes the previous file.
                if (file.exists() == true) {
                    file.delete();
                }

                byte[] buf = BufferUtils.toByteArray(byteBuffer);
                if (buf.length == 0) {
                    CLogger.logAtPriority(TAG, Log.ERROR, "writeExportRouteFile -- " + "0 bytes to write, skipping!");
                    return fileReady;
                }

                // now (re)write the file!
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(buf, 0, buf.length);
                    // Forces the bytes onto storage before success is reported.
                    fos.getFD().sync();
                    fos.close();

                    fileReady = true;
                } catch (Exception ex) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "writeExportRouteFile -- " + "problem writing export file: ", ex);
                    fileReady = false;
                }
            }
        } finally {
            // The finally also runs for the early returns inside the try, so a missing directory
            // or an empty buffer is logged as "Export failed". Both outcomes go through logError
            // and so appear at error level.
            if (fileReady) {
                logError("Export success");
            } else {
                logError("Export failed");
            }
        }

        return fileReady;
    }

    /**
     * Checks to see whether the external storage is writable.
     *
     * @return true if it is, false otherwise.
     */
    protected boolean isExternalStorageWritable() {
        boolean success = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            success = true;
        }

        return success;
    }

}
