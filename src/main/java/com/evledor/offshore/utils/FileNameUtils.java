package com.evledor.offshore.utils;

import com.evledor.offshore.OffshoreApp;

import java.io.File;

import app.files.FileUtils;

/**
 * Where the app's files live, by name: downloads, uploads and files below its files folder.
 */
public class FileNameUtils {

    /**
     * The last path segment of <code>name</code> with anything but letters, digits, '.', '-' and
     * '_' replaced by '_', so it can't leave the folder it is opened in.
     */
    public static CharSequence sanitize(String name) {
        if (name == null) return "";
        String last = name.substring(name.lastIndexOf('/') + 1);
        return last.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** The folder downloads are saved to. */
    public static String getPayloadPath() {
        return FileUtils.getDownloadDir();
    }

    /** The folder downloaded data is imported from. */
    public static String getDataPath() {
        return getPayloadPath();
    }

    /** A file below the files folder. */
    public static File getFile(String name) {
        return FileUtils.getFileInFilesDir(name);
    }

    /** A file in the uploads folder; <code>willWrite</code> clears the folder first. */
    public static File getFile(String name, boolean willWrite) {
        return FileUtils.getUploadsTempFile(name, willWrite, false);
    }

    /** The file at <code>path</code> below the files folder. */
    public static File getFileFromPath(String path) {
        return new File(OffshoreApp.getContext().getFilesDir(), path);
    }

    /** Names of the picked files waiting to be uploaded. */
    public static String[] getPendingUploads() {
        return FileUtils.getPickerFileNames();
    }
}
