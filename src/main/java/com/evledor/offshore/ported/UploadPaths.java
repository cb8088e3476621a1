package com.evledor.offshore.ported;

/**
 * The folder that holds files picked for upload; the pages reach them as
 * "pwoffshore:///uploads/&lt;name&gt;".
 */
public final class UploadPaths {

    private static volatile String prefix;

    private UploadPaths() {
    }

    /** Looks up (and creates) the uploads folder once. */
    public static void init() {
        if (null == prefix) {
            prefix = OffshorePaths.getUploadsPath();
        }
    }

    /** Absolute path of the uploads folder, with a trailing separator. */
    public static String getPrefix() {
        return prefix;
    }
}
