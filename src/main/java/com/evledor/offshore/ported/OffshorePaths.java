package com.evledor.offshore.ported;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.R;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;
import com.evledor.util.OkDialogFragment;

import java.io.File;
import java.net.URLConnection;

/**
 * Static helpers that resolve and create the app's storage folders and show alerts; one shared
 * instance is built when the class loads.
 */
public class OffshorePaths {
    private static final String TAG = OffshorePaths.class.getSimpleName();

    /* Fields. */
    private static String sTitle;                         // The default title for displaying a alert.
    private static final OffshorePaths sInstance;  // Singleton instance of OffshorePaths.

    /**
     * Each allowed set must not share characters with its forbidden set; the check runs at class
     * load and only logs overlaps.
     */
    private static final String ALLOWED_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._?&=.";     // Commonly we support all, plus '.' entry for file
    private static final String FORBIDDEN_CHARS = "!#$'()*+,/:;@[]%\n\r \"<>\\^`{|}~\t";
    /**
     * The URI sets differ from the plain ones only in '/' and '$', which are allowed here and left
     * out of FORBIDDEN_URI_CHARS.
     */
    private static final String ALLOWED_URI_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._/?$&=.";
    private static final String FORBIDDEN_URI_CHARS = "!#'()*+,:;@[]%\n\r\t \"<>\\^`{|}~";
    private static final String QUOTEDPRINTABLE_EXCEPTIONS = "$,"; // not used!

    private static final String DEFAULT_ALERT_TITLE = "Weather Routing App";

    private static int INIT_STATE = 1;

    static {
        sInstance = new OffshorePaths();
        try {
            sInstance.getInstance();
            // Both checks only log, and the catch below logs any exception, so class loading never
            // fails here.
            OffshorePaths.validateForbiddenChars();  // check for duplication between allowed and forbidden chars
            OffshorePaths.validateForbiddenUriChars();      // check for duplication between allowed uri's and forbidden uri's
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG + "<static> problem detected: ", e);
        }
    }


    /* Constructors. */
    public OffshorePaths() {
        // sTitle is static, so building another instance resets the alert title for every user
        // back to the default.
        INIT_STATE = 1;
        setTitle(null);
    }

    public static String getAllowedUriChars() {
        // replace() drops every '?', so the result ends in "-._/$&=." with no wildcard.
        String uriChars = ALLOWED_URI_CHARS.replace("?",""); // remove wild card '?'
        return uriChars;
    }

    public static void validateForbiddenChars() {
        String allowedChars = ALLOWED_CHARS;
        String forbiddenChars = FORBIDDEN_CHARS;
        String sc;
        for (int ii = 0; ii < forbiddenChars.length(); ++ii) {
            // Each forbidden character is tested on its own, so every overlap gets its own log
            // line.
            sc = forbiddenChars.substring(ii, ii+1 );
            if (allowedChars.contains(sc)) {
                CLogger.logAtPriority(TAG, Log.ERROR, "FORBIDDEN_CHARS overlaps ALLOWED_CHARS; duplicate: " + sc);
            }
        }
    }

    public static void validateForbiddenUriChars() {
        String allowedChars = ALLOWED_URI_CHARS;
        String forbiddenChars = FORBIDDEN_URI_CHARS;
        String sc;
        for (int ii = 0; ii < forbiddenChars.length(); ++ii) {
            sc = forbiddenChars.substring(ii, ii+1 );
            if (allowedChars.contains(sc)) {
                CLogger.logAtPriority(TAG, Log.ERROR, "FORBIDDEN_URI_CHARS overlaps ALLOWED_URI_CHARS; duplicate: " + sc);
            }
        }
    }

    // Get the Application context.
    private static Context getAppContext() {
        return OffshoreApp.getContext();
    }

    // Get the title.
    private String getTitle() {
        return sTitle;
    }

    /**
     * Returns the Managers folder relative to the app files dir plus "GRIB" and a trailing
     * separator. It returns null, rather than throwing, when getManagersFolder fails.
     */
    public static String getGribsFolder() {
        String strFolder = null;
        try {
            String managersFolder = getManagersFolder();
            strFolder = managersFolder + File.separator + "GRIB" + File.separator;
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getGribsFolder -- problem: ", e);
        }
        return strFolder;
    }

    /**
     * Returns an absolute path with a trailing separator. Unlike getUploadsPath, a false result
     * from mkdirs does not throw, and any exception is rethrown.
     */
    public static String ensureGribsPath() {
        OffshorePaths.getInstance();
        String gribsPath = null;
        try {
            gribsPath = getManagersPath() + File.separator + "GRIB" + File.separator;
            // Now make sure the path exists.
            File dir = new File(gribsPath);
            if (!dir.exists()) {
                dir.mkdirs();  // make full path to GRIB dir
            }
        } catch (Exception e) {
            throw e;
        }
        return gribsPath;
    }

    /**
     * Throws if the setting is empty or does not start with the files dir path; every failure is
     * logged before it is rethrown.
     */
    public static String getManagersFolder() throws Exception {
        String m = TAG + ".getManagersFolder -- ";
        String filesPath;
        String managersPath;
        try {
            final String SETTING_MANAGERS_PATH = "App_ManagersPath";
            // get the 'path' setting for AppManagers
            com.evledor.offshore.pref.mgr.OffshoreSettingsManager.getInstance(); // ensure our content if available...
            managersPath = com.evledor.mobile.android.pref.mgr.SettingsManager.getSettingAsStringWithConversion(SETTING_MANAGERS_PATH);  // ... then get it
            if (managersPath == null || managersPath.length() == 0) {
                throw new IllegalStateException(m + "Setting " + SETTING_MANAGERS_PATH + " is empty/null. Is SettingsManager setup correctly?");
            }
            filesPath = getAppContext().getFilesDir().getPath();

            if (!managersPath.startsWith(filesPath)) {
                throw new IllegalStateException(m + "'files' and 'Managers' do not share the same path prefix");
            }

            // With files dir "/x/files" and setting "/x/files/Managers", this returns "/Managers",
            // keeping the leading separator.
            return managersPath.substring(filesPath.length());

        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, m + "problem: ", e);
            throw e;

        }
    }

    public static OffshorePaths getInstance() {
        return sInstance;
    }

    // Return the path to the root of Uploads, throwing an exception if the path cannot be determined.
// Upload from a folder relative to managerPath.
    public static String getUploadsPath() {
        OffshorePaths.getInstance();  // Ensure class initialization has been done
        String uploadPath = "";
        boolean ok = false;

        try {
            // Uploads lives under the absolute Managers path and keeps a trailing separator for
            // callers that append file names.
            uploadPath = getManagersPath() + File.separator + "Uploads" + File.separator;
            // Now make sure the paths exists, if the upload path request is successful.
            File dir = new File(uploadPath);
            if (!dir.exists()) {
                ok = dir.mkdirs();  // make full path to upload dir
            } else {
                ok = true;
            }
        } catch (Exception e) {
            String m = "getUploadsPath -- ";
            m += "problem setting up path/directories: ";
            throw e;
        }
        // ok is true only when the folder already existed or mkdirs succeeded.
        if (!ok) {
            throw new IllegalStateException(TAG + " cannot startup as its path is not set!");
        }

        return uploadPath;
    }

    // Return the path for "Managers", creating the directory if needed.
    public static String getManagersPath() {
        File dir = null;
        boolean ok = false;

        try {
            // get the 'path' setting for AppManagers
            OffshoreSettingsManager.getInstance();
            // The key must match SETTING_MANAGERS_PATH in getManagersFolder, or the two methods
            // resolve different folders.
            String managerPath = SettingsManager.getSettingAsStringWithConversion("App_ManagersPath");
            if (managerPath == null || managerPath.length() == 0) {
                throw new IllegalStateException("managerPath -- Setting " + "App_ManagersPath"
                        + " is empty/null. Is SettingsManager setup correctly?");
            }

            // Now make sure the paths exist...
            dir = new File(managerPath);
            if (!dir.exists()) {
                ok = dir.mkdirs();
            } else {
                ok = true;
            }

        } catch (Exception e) {
            String m = "managerPath -- ";
            m += "problem setting up 'managerPath'";
            throw e;
        }
        if (!ok) {
            throw new IllegalStateException(TAG + " cannot startup as managerPath path is not set!");
        }

        // java.io.File drops a trailing separator, so callers add File.separator themselves.
        return dir.getPath();

    }

    /**
     * Display a desired error message and title on the current Activity (if there is one and it is of the correct type).
     *
     * @param messageText The message to be displayed.
     * @param titleText The title to be displayed.
     *
     * @note If either is null, a default message or title is used.
     */
    public void alertMessage(String messageText, String titleText) {
        // A default title, if none supplied.
        if (null == titleText) {
            // Falls back to the shared static title, which is DEFAULT_ALERT_TITLE unless setTitle
            // changed it.
            titleText = getTitle();
        }

        // A default message, if none supplied.
        if (null == messageText) {
            Context appContext = getAppContext();
            if (null != appContext) {
                Resources res = appContext.getResources();
                if (null != res) {
                    messageText = res.getString(R.string.error_missing_error_text);
                } else {
                    messageText = "An error occurred.";
                }
            } else {
                messageText = "An error occurred.";
            }
        }

        // Built before any display attempt so every failure path logs the same title and message.
        String alertText = "alertMessage -- Unable to display Dialog -- title: " + titleText + " ; message: " + messageText;

        // Ensure dialog present on front most Activity.
        Activity activity = OffshoreApp.getFrontmostActivity();

        if (null != activity) {

            try {
                boolean didCreateAlert = false;

                // Only an AppCompatActivity has a support fragment manager for the dialog. Other
                // activities, and any exception while showing, fall back to a log line.
                if (activity instanceof AppCompatActivity) {
                    OkDialogFragment.makeOKDialog(titleText,messageText).show(
                            ((AppCompatActivity)activity).getSupportFragmentManager(), "alert-message");
                    didCreateAlert = true;

                } else {
                    String className = activity.getClass().getSimpleName();
                    CLogger.logAtPriority(TAG, Log.ERROR, "alertMessage -- WARNING: '" + className
                            + "'' is not a AppCompatActivity, or AppCompatPreferenceActivity. Dialog/Alert will NOT display!");
                }

                if (!didCreateAlert) {
                    // If here, could not create an AlertDialog on activity.
                    CLogger.warn(TAG, alertText);
                }

            } catch (Exception e) {
                CLogger.errorWithThrowable(TAG, "problem in alertMessage; message output as a log (next)", e);
                CLogger.warn(TAG, alertText);
            }

        } else {
            // If here, no Activity to display the AlertDialog and its text.
            CLogger.warn(TAG, alertText);
        }
    }

    /**
     * A null extension is rejected. Null is returned when the type is unknown or the lookup
     * throws.
     */
    protected String mimeTypeForExtension(String fileExt) {
        String mimeType = null;
        if (fileExt == null) throw new IllegalArgumentException("mimeTypeForExtension -- Extension cannot be null");

        try {
            mimeType = URLConnection.guessContentTypeFromName(fileExt);

        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "mimeTypeForExtension -- problem: ", e);
        }

        return mimeType;
    }

    /**
     * Writes the static title shared by all instances; null restores DEFAULT_ALERT_TITLE.
     */
    public void setTitle(String title) {
        if (null == title) {
            // Default title
            title = OffshorePaths.DEFAULT_ALERT_TITLE;
        }
        sTitle = title;
    }

}
