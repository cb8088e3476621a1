package com.evledor.mobile.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.constants.AppConstants;

import com.google.android.material.snackbar.Snackbar;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.R;
import com.evledor.offshore.ported.ServerCredentials;
import com.evledor.util.Alerter;
import com.evledor.util.ViewHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 * General utility class.
 *
 * Device information:
 *
 * getDeviceModel() - get string representing the hw-model of device
 * getManufacturer() - get string representing the hw-manufacturer of device
 * getOsRelease() - get string detailing the OS release level
 * getProduct() - get string representing the hw-product of device
 */
public final class AppUtils {
    private static final String ARC = "org.chromium.arc.device_management";
    private static final String TAG = "Utils";
    private static final String TOAST_TITLE_SEPARATOR = ":- ";

    // type identifying the VM on this device
    public enum VmType { DALVIK, ART }

    /**
     * -1 is below every real dpi, so a failed density lookup always fails the 160dpi test.
     */
    public static final int INVALID_DENSITY = -1;
    /**
     * MIN_VALUE stays distinct from 0, which getIdentifier returns for an unknown resource.
     */
    public static final int INVALID_ID      = Integer.MIN_VALUE;     // value available to notify of error

    //
    // Get the VM type on this device; a vmVersion below 2.0 is treated as DALVIK,
    // anything else as ART.
    //
    public static VmType getVmType() {
        // The default is overwritten by both branches below.
        VmType type = VmType.DALVIK;    // default device
        String vmVersion = System.getProperty("java.vm.version");
        if(null == vmVersion) {
            vmVersion = "0";
        }

        // remove any extra dots so that the version can be parsed as a decimal
        vmVersion = StringUtils.removeExtraDots(vmVersion);

        BigDecimal vmVersionBD = new BigDecimal(vmVersion);

        // assume that the last release that uses DALVIK is under 2.0
        BigDecimal lastDalvikReleaseBD = new BigDecimal("2.0");

        // compareTo ignores scale, so "2.0" and "2.00" compare equal and both select ART. "1.6.0"
        // selects DALVIK once it is parseable.
        if (vmVersionBD.compareTo(lastDalvikReleaseBD) < 0) {
            type = VmType.DALVIK;
            CLogger.infoWithTag(TAG, "Using DALVIK; vmVersion: " +vmVersion);
        } else {
            type = VmType.ART;
            CLogger.infoWithTag(TAG, "Using ART; vmVersion: " +vmVersion);
        }
        return type;
    }

    /**
     * Get the vendor name.
     *
     * @return name representing the vendor
     */
    public static String getVendorName() {
        return "Google";
    }


    /**
     * Internal debugging switch.
     * @return always false
     */
    public static boolean isDisabled() {
        return false;
    }

    /**
     * Get the versionCode of the installed package.
     * @return the versionCode, or 6000 if it could not be read
     */
    public static long getVersionCodeAsLong()
    {
        // 6000 is returned only if the branch itself throws. Both helpers catch their own
        // exceptions and return 0, so a failed package lookup yields 0.
        long versionCode = 6000;
        try
        {
            // getLongVersionCode exists from API 28; older releases only have the int versionCode
            // field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = getVersionCodeNew();
            } else
            {
                versionCode = getVersionCodeOld();
            }
        }
        catch (Exception e)
        {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "Utils.getVersionCodeAsLong -- problem: ", e);
        }

        return versionCode;
    }

    public static String getVersionCodeAsString() {
        return String.valueOf(getVersionCodeAsLong());
    }

    // versionCode of the installed package
    @RequiresApi(api = Build.VERSION_CODES.P)
    private static int getVersionCodeNew() {
        int retVal = 0;
        try {
            Context context = getApplicationContext();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The cast keeps only the low 32 bits of the long version code, so a non-zero major
            // part is dropped.
            retVal = (int) pInfo.getLongVersionCode();
        } catch (Exception exception) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getVersionCode_new -- problem: ", exception);
            retVal = 0;
        }
        return retVal;
    }

    private static int getVersionCodeOld() {
        int retVal = 0;
        try
        {
            Context context = getApplicationContext();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            retVal = pInfo.versionCode;
        }
        catch (Exception exception)
        {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,"getVersionCode_old -- problem: ", exception);
            retVal = 0;
        }

        return retVal;
    }

    /**
     * Get versionName as a long
     *
     * The release versionName is of the form "6.7.1.4" so convert it to long value "6714".
     */
    public static long getVersionNameAsLong() {
        long versionName = -1;
        try {
            String versionNameStr = "6.7.1.4";

            versionName = Long.parseLong(versionNameStr.replaceAll("[.]", ""));
        } catch (Exception e)
        {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "Utils.getVersionNameAsLong" + "problem: ", e);
        }

        return versionName;
    }

    // versionName of the installed package
    public static String getVersionNameFromManifest() {
        // "6.000" is returned when the lookup throws, including when getApplicationContext gives
        // null.
        String versionName = "6.000";
        try
        {
            Context context = getApplicationContext();

            String packageName = context.getPackageName();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);

            versionName = pInfo.versionName;
        }
        catch (Exception e)
        {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "Problem getting version-name: ", e);
        }

        return versionName;
    }

    /**
     * This can return null. Callers wrap it in try/catch, so the resulting exception becomes their
     * default value.
     */
    private static Context getApplicationContext() {
        Context ctx = OffshoreApp.getContext();
        if (null == ctx) {
            CLogger.logAtPriority(TAG, Log.VERBOSE,"getContext() -- returning null!");
        }
        return ctx;
    }

    // convenience: returns "toplevel" (front-most) running activity, or NULL
    private static Context getFrontmostContext() {
        // This is null when no activity is in front; every caller checks or forwards that.
        Activity frontmostActivity = OffshoreApp.getFrontmostActivity();
        if (null == frontmostActivity) {
            CLogger.logAtPriority(TAG, Log.VERBOSE,"getVisualContext() -- returning null!");
        }
        return frontmostActivity;
    }

    /**
     * Determine if the device has medium density (160dpi) or better.
     */
    @SuppressWarnings("deprecation")
    private static boolean hasMediumOrBetterDensity() {
        boolean retVal = false;
        final float MEDIUM_DENSITY_DPI = 160;   // least density considered to be a "medium"

        // This is null when no activity is in front, and the result is then false.
        Context applicationContext = getFrontmostContext();       // better to use Activity if possible

        if (applicationContext == null) {
            CLogger.logAtPriority(TAG, Log.WARN,"hasMediumOrBetterDensity -- context was null! Returning FALSE");
        } else
        {
            int deviceDensity = getDensityDpi(applicationContext);

            // densityDpi is promoted to float for the comparison. 160 counts as medium.
            if (deviceDensity >= MEDIUM_DENSITY_DPI) {
                retVal = true;
            }
        }
        return retVal;
    }

    public static boolean isSdkEmulator() {
        // The match is case-sensitive and looks anywhere in MODEL.
        return Build.MODEL.contains("SDK");
    }

    /**
     * Get boolean val indicating if the caller is running on UI(main) thread
     *
     * @return true if UI(main) thread); else false
     */
    public static boolean isOnMainThread() {
        return Looper.getMainLooper().isCurrentThread();
    }

    private static boolean isLargeScreenSize(int screenSizeCategory) {
        return (screenSizeCategory == Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    /**
     * Switch used to guard a work-in-progress feature.
     *
     * @return boolean TRUE means the work-in-progress feature is enabled
     */
    public static boolean isEnabled() {
        return true;
    }

    /**
     * Determine if the running device is a Tablet.
     *
     * @param activity {@link Activity} used as the context for the calculation
     * @return true IFF we believe this is a Tablet device
     */
    public static boolean isTabletDevice(final Activity activity) {
        boolean retVal = false;
        try
        {
            // A category of 0 from a null activity matches neither large nor xlarge, so the result
            // is false.
            int screenSize = AppUtils.getScreenSizeCategory(activity);

            //
            //  device is considered a "Tablet" if:
            //  (1) the screenSize is in 'large' or 'xlarge' and
            //  (2) has medium-density (160dpi) or better
            //
            if(isXLargeScreenSize(screenSize)){
                // Density is read from the front-most activity, not from the activity passed in.
                if(hasMediumOrBetterDensity()){
                    retVal = true;
                }
            } else if (isLargeScreenSize(screenSize)){
                if(hasMediumOrBetterDensity()){
                    retVal = true;
                }
            }
        }
        catch(Exception excp)
        {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,"isTabletDevice -- problem (assuming NOT tablet): ", excp );
        }
        return retVal;
    }

    private static boolean isXLargeScreenSize(int screenSizeCategory) {
        return (screenSizeCategory == Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    /**
     * Prefix the passed string with the tag
     *
     * @param tag the tag to prefix with or null
     * @param token the token to prefix with the uppercased tag
     * @return the tokenized tag
     */
    public static String prefixWithTag(String tag, String token) {
        // Locale.US keeps the uppercasing independent of the device locale (for example, Turkish
        // dotted i). ("map", "x") gives "MAP:- x", and a null tag gives just "x".
        return (null != tag ? tag.toUpperCase(Locale.US) + TOAST_TITLE_SEPARATOR : "") + token;
    }


    /**
     * Call this in an activity to freeze the orientation at the *current* layout at the
     * moment when the call is made.
     *
     * @param activity The {@link Activity} to be "frozen"
     */
    public static void lockScreenOrientation(Activity activity) {
        if(null == activity) {
            CLogger.logAtPriority(TAG, Log.ERROR,"lockScreenOrientation -- activity should not be null!");
            return;
        }
        WindowManager window = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Configuration configuration = activity.getResources().getConfiguration();
        Display display = getDisplay(activity);
        if (null == display) {
            CLogger.logAtPriority(TAG, Log.ERROR,"lockScreenOrientation -- display was null");
            return;
        }
        int rotation = display.getRotation();
        int orientation = configuration.orientation;

        // The two cases pick out a device whose natural orientation is landscape: it reports
        // landscape at rotation 0/180, or portrait at 90/270. Rotation is then mapped to a fixed
        // orientation for that device type. The else branch covers natural-portrait devices.
        if((configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ||
                (configuration.orientation == Configuration.ORIENTATION_PORTRAIT && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)))) {
            switch(rotation) {
                case Surface.ROTATION_0:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_90:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Surface.ROTATION_180:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                case Surface.ROTATION_270:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
            }
        } else {
            switch(rotation) {
                case Surface.ROTATION_0:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Surface.ROTATION_90:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_180:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Surface.ROTATION_270:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
            }
        }
    }


    /**
     * Generically print the time as well as an optional object.
     *
     * @param start A {@code System.currentTimeMillis};
     * @param message The message to prepend, preferably a very useful unique string.
     * @param item The object to be rendered as a string.
     */
    public static void logElapsedTimeWithThreshold(long start, String message, int thresholdMsec, Object item) {
        long stop = System.currentTimeMillis();
        long ms = (stop - start);

        // The elapsed time must strictly exceed the threshold. With threshold 100, 100 ms is
        // skipped and 101 ms is logged. A threshold of -1 logs every call unless the wall clock
        // moved backwards.
        if(thresholdMsec >= ms) {
            return;     // no need to log, if the time has not exceeded the threshold
        }
        StringBuilder msg = new StringBuilder();
        msg.append("time: " +message +" == " +ms +" msec " +(null == item ? "" : item.toString()));
        CLogger.logAtPriority(TAG, Log.DEBUG,msg.toString());
    }

    /**
     * Generically print the time as well as an optional object.
     *
     * @param start A {@code System.currentTimeMillis};
     * @param message The message to prepend, preferably a very useful unique string.
     * @param item The object to be rendered as a string.
     */
    public static void logElapsedTime(long start, String message, Object item) {

        logElapsedTimeWithThreshold(start, message, -1, item);  // cause this time to be always logged
    }

    /**
     * This method takes a String representing a partial Url, and makes it
     * a complete Url. If the path-portion already describes an external resource
     * or a local 'file', the input-String is returned as is.
     *
     * @param urlPartial The base value of the Url-pathname, may start with '/'
     * @param allowMapStem - currently not used
     *
     * @return the input-String if it turns out to be "full" anyway, otherwise Full-URL
     */
    public static String makeFullUrl(String urlPartial, boolean allowMapStem) {

        // A null input continues as "" and is still passed to resolveUrl rather than returned.
        if(null == urlPartial) {
            CLogger.warn(TAG, "WARNING: makeFullUrl -- partial url should not be null!");
            urlPartial = "";
        }
        else {
            // These prefixes are checked without "://". Any string starting with "file", "chrome"
            // or "about", such as "filename.png", is returned unchanged.
            if(urlPartial.startsWith("file")) {
                return urlPartial;
            }
            else if(urlPartial.startsWith("chrome")) {
                return urlPartial;
            }
            else if(urlPartial.startsWith("https://")) {
                return urlPartial;
            }
            else if (urlPartial.startsWith("about")) {
                return urlPartial;
            }
            else if(urlPartial.startsWith("http://")) {
                if(urlPartial.contains("examplevendor")) {
                    CLogger.warn(TAG, "WARNING: makeFullUrl -- found request with 'http', replacing with 'https' is this OK?");
                    urlPartial = urlPartial.substring(7);
                }
                else {
                    // request to some external site, so no alterations to be done to the url
                    return urlPartial;
                }
            }
            // else ... don't alter anything, accept urlPartial as is
        }
        return ServerCredentials.getInstance().resolveUrl(urlPartial);
    }

    /**
     * Show a snackbar attached to the content view of the activity.
     *
     * @param thisActivity
     * @param msgText a {@code String} - value to be displayed in the Snackbar
     * @param msgDur a {@code int} - one of Snackbar.LENGTH_SHORT, Snackbar.LENGTH_LONG
     * @return Snackbar if successful; else null
     */
    public static Snackbar makeSnackbar(AppCompatActivity thisActivity, String msgText, int msgDur) {
        Snackbar snackB = null;
        String apiName = "makeSnackbar#1";
        if (null == thisActivity) {
            CLogger.logAtPriority(TAG, Log.ERROR, apiName + " -- " + "called with 'null' context!");
            return snackB;
        }
        if (null == msgText) {
            CLogger.logAtPriority(TAG, Log.ERROR,apiName + " -- " + "called with 'null' message!");
            return snackB;
        }
        // Off the main thread nothing is posted: the message is only logged and null is returned.
        if (isOnMainThread()) {
            // attach the snackbar to the entire view, as opposed to a particular widget
            final int toplevelViewId = getContentViewId();
            // android.R.id.content is the container holding the activity's setContentView layout.
            // Attaching there lets the snackbar span the whole screen.
            View snackView = thisActivity.findViewById(toplevelViewId);
            if (null == snackView) {
                CLogger.logAtPriority(TAG, Log.ERROR,apiName + " -- failed to find view with 'id': " + toplevelViewId);
                return snackB;
            }
            // create the snackbar object from the resolved view above!
            snackB = Snackbar.make(snackView, msgText, msgDur);

            // Styling must happen before showing, because showSnackbar displays it straight away.
            styleSnackbar(thisActivity, snackB);

            AppUtils.showSnackbar(snackB);

        } else {
            CLogger.logAtPriority(TAG, Log.ERROR,apiName + " -- not on GUI thread; Message was: " + msgText);
        }
        return snackB;
    }

    /**
     * Show a snackbar with an optional action, attached to the content view of the activity.
     *
     * @param thisActivity the Activity that is calling this method
     * @param msgText The string used in the text-body of the Snackbar
     * @param msgDur one of Snackbar.LENGTH_SHORT, Snackbar.LENGTH_LONG, Snackbar.LENGTH_INDEFINITE
     * @param actionText the label text for the optional action-field
     * @param action the OnClickListener which handles the actions triggered by activation
     *
     * @return the Snackbar object that was created, or null if not-successful
     */
    @SuppressWarnings("SameParameterValue")
    public static Snackbar makeSnackbarWithAction(AppCompatActivity thisActivity, String msgText, int msgDur, String actionText, View.OnClickListener action) {
        Snackbar snackB = null;
        final String apiName = "makeSnackbar#2";
        if (null == thisActivity) {
            CLogger.logAtPriority(TAG, Log.ERROR, apiName + " -- " + "called with 'null' activity!");
            return snackB;
        }
        if (null == msgText) {
            CLogger.logAtPriority(TAG, Log.ERROR,apiName + " -- " + "called with 'null' message!");
            return snackB;
        }
        if (isOnMainThread()) {
            // attach the snackbar to the entire view, as opposed to a particular widget
            final int toplevelViewId = getContentViewId();
            View snackView = thisActivity.findViewById(toplevelViewId);  // assign snackbar to its own "top-level" object
            if (null == snackView) {
                CLogger.logAtPriority(TAG, Log.ERROR,apiName + " -- failed to find view with 'id': " + toplevelViewId);
                return snackB;
            }
            // create the snackbar object from the resolved view above!
            snackB = Snackbar.make(snackView, msgText, msgDur);

            // The action is set only when both label and listener are present. Otherwise the
            // snackbar is still shown without an action, and the omission is logged.
            if ((null != actionText) && (null != action)) {
                snackB.setAction(actionText, action);
            } else {
                CLogger.logAtPriority(TAG, Log.ERROR,apiName + " -- "
                                 + "WARNING: need both a (action) button and listener!");
            }
            styleSnackbar(thisActivity, snackB);

            AppUtils.showSnackbar(snackB);
        } else {
            CLogger.logAtPriority(TAG, Log.ERROR,apiName + " -- not on GUI thread; Message was: " + msgText);
        }
        return snackB;
    }

    public enum ToastType {
        TOAST_UNKNOWN, TOAST_DEBUG, TOAST_ERROR, TOAST_MESSAGE, BETTERTOAST_MESSAGE
    }

    /**
     * Make a Toast of type specified in toastType -- ensures toast is displayed on the GUI thread.
     *
     * @param message a string value shown in the bottom
     * @param toastType one of the defined TOAST strategies (debug, error-report, message)
     * @return true if the message is queued for display; false if not
     */
    private static boolean showToastOfType(final Context context, final String message, final ToastType toastType) {

        // Returns false without queueing anything.
        if (null == context) {
            CLogger.warn(TAG, "makeToast -- context was null! Unable to display toast message: " + message);
            return false;
        }

        // Both a null and an empty message are replaced. Three no-break spaces are appended to
        // every message.
        final String displayMessage =
                ((TextUtils.isEmpty(message)) ? "Oops, no useful 'message' was provided!" : message)
                        + "\u00A0\u00A0\u00A0";            // add a bit of padding at the end

        // run() may execute later on the main thread. The context and message are captured as
        // final values for that reason.
        Runnable rn = new Runnable() {
            private final static String TAG = "R-showToast";
            @Override
            public void run() {
                CLogger.logAtPriority(TAG, Log.VERBOSE,"run() -- Toast message: " + displayMessage);
                switch(toastType) {
                    case TOAST_MESSAGE:
                        Toast.makeText(context, displayMessage, Toast.LENGTH_LONG).show();
                        break;
                    case TOAST_DEBUG:
                        final String msg = "DBG TOAST: " + displayMessage;
                        // The flag is read when the toast runs, not when it was requested.
                        if(AppConstants.offlineModeEnabled) {
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                        }
                        break;
                    case TOAST_ERROR:
                        // Error toasts are shown only while analyticsEnabled is set; otherwise the
                        // request is silently dropped.
                        if (AppConstants.analyticsEnabled) {
                            Toast.makeText(context, displayMessage, Toast.LENGTH_LONG).show();
                        }
                        break;
                    case BETTERTOAST_MESSAGE:
                        BetterToast.makeRedText(context, displayMessage, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        CLogger.logAtPriority(TAG, Log.ERROR,"makeToast -- unknown ToastType("+ toastType + ")! Message was: " + displayMessage);
                        break;
                }
            }
        };

        // Note: if not on the GUI thread, ensure that the message-box appears on the GUI thread,
        if (isOnMainThread()) {
            // synchronously show
            rn.run();
        } else {    // queue on GUI-Thread
            // Posting returns at once. A true result means queued, not shown, and the captured
            // context must still be usable when the toast runs.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(rn);
        }
        return true;
    }

    // convenience method, to immediately show the red text toast message
    public static void showBetterToast(final String message) {
        // Unlike showToastOfType, this does not hop to the main thread; the toast is built on the
        // calling thread.
        Context ctx = getFrontmostContext();

        if (null == ctx) {
            return; // error already logged -- can't do anything if no context
        }
        BetterToast.makeRedText(ctx, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Make a Popup (toast) to display the passed message
     *
     * @param context the Context where this Toast is to be constructed from
     * @param message a string value shown in the bottom
     */
    public static void showToast(final Context context, final String message) {
        showToastOfType(context, message, ToastType.TOAST_MESSAGE);
    }

    /**
     * Make a popup to display the passed message, using the front-most activity as the context.
     *
     * @param message The message to show in the toast
     */
    public static void showToastFromFrontmost(final String message) {
        // When no activity is in front, showToastOfType receives null, logs and returns false.
        showToastOfType(getFrontmostContext(), message, ToastType.TOAST_MESSAGE);
    }

    /**
     * generate the toast with information about the class that made the toast
     * @param tag typically the getClass().getSimpleName()
     * @param token the value to show in the toast
     */
    public static void showTaggedToast(final String tag, final String token) {
        showToastFromFrontmost(prefixWithTag(tag, token));
    }

    /**
     * Show a DEBUG toast, only when offline mode is enabled.
     *
     * @param message a string value shown in the bottom
     */
    public static void showDebugToast(final String message) {
        // The same flag is checked again inside the toast runnable.
        if(AppConstants.offlineModeEnabled) {
            showToastOfType(getFrontmostContext(), message, ToastType.TOAST_DEBUG);
        }
    }

    /**
     * One Random instance is shared by all callers; java.util.Random is thread-safe.
     */
    private static final Random random = new Random();

    /**
     * Randomly select an integer in the range min..max(inclusive).
     *
     * @param min a valid int value less than or equal to 'max'.
     * @param max a valid int value greater than or equal to 'min'
     * @return the int in range min..max (inclusive).
     */
    public static int randomInt(int min, int max) {
        // nextInt(n) returns 0..n-1, so randomInt(3, 5) gives nextInt(3) + 3, which is 3..5. min
        // == max always returns min. min > max, or a span wider than Integer.MAX_VALUE such as
        // MIN_VALUE..0, makes the bound zero or negative, and nextInt throws
        // IllegalArgumentException.
        return random.nextInt(max-min+1)+min;
    }

    private static ArrayList<Snackbar> activeSnackbars = new ArrayList<>();
    private static Snackbar.Callback dismissCallback = new Snackbar.Callback() {
        @Override
        public void onDismissed(Snackbar snackbar, int event) {
            // remove(Object) ignores a snackbar that is not in the list. The head of the remaining
            // list is shown next.
            activeSnackbars.remove(snackbar);
            if (activeSnackbars.size() > 0) {
                showSnackbar(activeSnackbars.get(0));   // show the new active one
            }
        }

    };    // on dismissal, shows the next queued snackbar

    // WARNING: Use this instead of showing the Snackbar directly.
    public static void showSnackbar(Snackbar sb) {
        sb.show();
    }

    public static int getSdkVersion() { return Build.VERSION.SDK_INT; }

    /** Request code used when asking for the storage permission. */
    public static final int REQUEST_STORAGE_PERMISSION = 1908;

    /**
     * Ask for permission to write to external storage, over the front-most activity, when it is
     * not granted yet. The answer goes to that activity's onRequestPermissionsResult.
     */
    public static void checkStoragePermissions() {
        Activity activity = OffshoreApp.getFrontmostActivity();
        if (null == activity) {
            CLogger.logAtPriority(TAG, Log.ERROR, "checkStoragePermissions -- no activity in front");
            return;
        }
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(activity, permission)) {
            ActivityCompat.requestPermissions(activity, new String[] { permission }, REQUEST_STORAGE_PERMISSION);
        }
    }

    /**
     * Debug switch: true when the installed app is a debuggable build.
     */
    public static boolean isDebugEnabled() {
        Context ctx = OffshoreApp.getContext();
        return (ctx != null) && ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    /**
     * Show a message dialog (OK only) over the front-most activity; logged when none is in front.
     *
     * @param title the dialog title, or null for none
     * @param message the message to show
     */
    public static void showMessage(final String title, final String message) {
        Activity activity = OffshoreApp.getFrontmostActivity();
        if (null == activity) {
            CLogger.warn(TAG, "showMessage -- no activity in front. Message was: " + message);
            return;
        }
        Alerter.show(activity, title, message, true, null);
    }

    /**
     * Get versionName, in format x.y.z, where x,y,z are mapped to the file-retrieval query element
     * (vMajor,vMinor,vTweak). This method can be used anywhere a versionCode-like value is needed.
     *
     * @return the sanitized versionName, or "6.0" if there were problems
     */
    public static String getSanitizedVersionName() {
        String retVal = "6.0";
        try {
            String versionCode = getVersionCodeAsString();
            String versionName = getVersionNameFromManifest();
            int maxFieldLen = 3;
            String pattern = "^[0-9]([0-9])*(\\.[0-9]{1}){1,"+maxFieldLen+"}[+]{0,1}$";

            String vaildPattern2ndFormat = "^[0-9]([0-9])*(\\.[0-9]{1}){1,"+(maxFieldLen+1)+"}$";
            if(!versionName.matches(pattern)) {
                CLogger.logAtPriority(TAG, Log.ERROR,"sanitizeVersionName -- versionName (in Manifest) is invalid. Only digits and periods allowed; in pattern V.X.Y.Z");
                // This exception is rethrown by its own catch below, so an invalid manifest name
                // reaches the caller. Any other exception, including a null versionName, only logs
                // and returns the "6.0" default.
                throw new BaseRuntimeException("sanitizeVersionName -- versionName (in Manifest) is invalid. Only digits and periods allowed; in pattern V.X.Y.Z");
            }
            // trailing zero fields are trimmed before building the value

            // take the part before the '+' and up to the first 7 characters eg: 6.7.1.4
            retVal = versionName.split("[+]")[0];
            retVal = retVal.substring(0, Math.min(7, retVal.length()));

            char match = String.valueOf(0).charAt(0);
            boolean continueTrimming = true;
            int endPoint = retVal.length();
            while(continueTrimming) {
                String ending = retVal.substring(endPoint-1,endPoint);
                boolean moreDots = retVal.indexOf(".") != retVal.lastIndexOf(".");
                if(moreDots && match == ending.charAt(0)) {
                    retVal = retVal.substring(0, endPoint-2);
                    endPoint -= 2;
                }
                else {
                    continueTrimming = false;
                }
            }
            // if the value became too short, add a ".0" back
            if(maxFieldLen > retVal.length()) {
                retVal += ".0";
            }
        } catch(BaseRuntimeException bre) {
            CLogger.errorWithThrowable(TAG, "problem in sanitizeVersionName()", bre);
            // throw off to caller, to indicate the build-problem
            throw(bre);
        } catch (Exception excp) {
            CLogger.errorWithThrowable(TAG, "problem in sanitizeVersionName()", excp);
        }
        CLogger.logAtPriority(TAG, Log.DEBUG, "versionName: " + retVal);

        return retVal;
    }

    /**
     * Customize the Snackbar-look.
     *
     * @param activity the Activity used to get the color resource from
     * @param snBar the SnackBar to be customized
     */
    private static void styleSnackbar(AppCompatActivity activity, Snackbar snBar) {
        int snackTextId = R.id.snackbar_text;
        TextView snackText = snBar.getView().findViewById(snackTextId);
        int maxNumLines = 10;
        snackText.setMaxLines(maxNumLines);	// allow many lines to be shown (if available room on screen)
        snackText.setTextColor(ViewHelper.getColor(activity, R.color.white));
    }

    public static AlertDialog showProgressDialog(Context context, String message, boolean isCancelable) {
        return createProgressDialog(context, message, isCancelable, R.color.primary_text);
    }

    /**
     * The dialog is shown immediately, so the context must be one that can host a window, such as
     * an Activity.
     */
    public static AlertDialog createProgressDialog(Context context, String message, boolean isCancelable, int textColor) {

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        // setPadding takes raw pixels, so the 30-pixel padding shrinks on dense screens.
        ll.setPadding(30, 30, 30, 30);
        ll.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llParam.gravity = Gravity.CENTER;
        ll.setLayoutParams(llParam);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setPadding(0, 0, 30, 0);
        progressBar.setLayoutParams(llParam);

        // A fresh params object is needed for the text view. The first one is already assigned to
        // both the layout and the progress bar.
        llParam = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        llParam.gravity = Gravity.CENTER;

        TextView pdMessage = new TextView(context);
        pdMessage.setText(message);
        pdMessage.setTextColor(ViewHelper.getColor(context, textColor));
        pdMessage.setTextSize(20);
        pdMessage.setLayoutParams(llParam);
        // This id is how setProgressMessage finds the text view later.
        pdMessage.setId(R.id.pd_tv_message);

        ll.addView(progressBar);
        ll.addView(pdMessage);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(isCancelable);
        builder.setView(ll);
        AlertDialog dialog = builder.create();
        dialog.show();
        // getWindow() can be null. Only width and height are overridden; all other window
        // attributes are copied unchanged.
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(layoutParams);
        }
        return dialog;
    }

    /**
     * This is a no-op for a null dialog, a null message, or a dialog not built by
     * createProgressDialog.
     */
    public static void setProgressMessage(final AlertDialog pd, final String message) {
        if (pd == null) {
            return;
        }
        if (message == null) {
            return;
        }
        TextView pdLoadingMessage = pd.findViewById(R.id.pd_tv_message);

        if (pdLoadingMessage == null) {
            return;
        }
        pdLoadingMessage.setText(message);
    }

    /**
     * @return an integer representing the current dpi of the screen density, or INVALID_DENSITY on error
     */
    private static int getDensityDpi(Context context) {
        final String INVALID_METHOD = "getDensity -- problem: ";
        int retVal = INVALID_DENSITY;

        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            retVal = metrics.densityDpi;

        }
        catch (Exception excp) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, INVALID_METHOD, excp);
        }
        return retVal;
    }

    // method-wrapper choosing the display API that fits the running OS version
    @SuppressWarnings("deprecation")    // keep warnings away from the caller
    public static Display getDisplay(Context context) {
        Display retVal = null;
        if (null == context) {
            CLogger.logAtPriority(TAG, Log.ERROR,"getDisplay -- context was null!");
        } else {
            // From API 30, Context.getDisplay needs a context tied to a display, such as an
            // Activity; an application context makes it throw.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                retVal = getDisplayApi30(context);
            } else {
                retVal = getDefaultDisplay2(context);
            }
        }
        return retVal;
    }

    // qualifier used to keep the Android Lint from generating warnings when API-implementations diverge
    @RequiresApi(api = Build.VERSION_CODES.R)
    private static Display getDisplayApi30(Context context) {
        return context.getDisplay();
    }

    /**
     * Legacy lookup of the default display (before API 30).
     */
    private static Display getDefaultDisplay2(Context context) {
        // This returns null when the context supplies no WindowManager.
        Display retVal = null;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (null == windowManager) {
            retVal = null;
        }
        else {
            retVal = windowManager.getDefaultDisplay();
        }
        return retVal;
    }

    public static int getDrawableResId(Context ctx, String drawableId) {
        int retVal = INVALID_ID; 
        if( (null == drawableId) || (drawableId.length() == 0) ||
            (null == ctx)
          ) {
            return retVal;
        }

        final String resourceType = "drawable";
        String packageName = ctx.getPackageName();

        String pathToDrawable = resourceType + "/" + drawableId;
        // getIdentifier returns 0 when no "drawable/<name>" exists. Callers see two failure
        // values: 0 for an unknown name, and INVALID_ID for bad arguments.
        retVal = ctx.getResources().getIdentifier(pathToDrawable, null, packageName);

        return retVal;
    }

    /**
     * Determine the orientation of the device in one of the few categories: portrait, landscape, or undefined.
     *
     * @return 1 if portrait; 2 if landscape; 0 if unknown
     */
    public static int getOrientationCategory(){
        // A -1 from getCurrentOrientation, or any unlisted value, maps to 0.
        int retVal = 0; // unknown

        int orientation = AppUtils.getCurrentOrientation();

        switch(orientation){
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                retVal = 2; // landscape
                break;

            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                retVal = 1; // portrait
                break;
        }
        return retVal;
    }

    /**
     * Return the build the manufacturer.
     *
     * @return a string value indicating the manufacturer.
     */
    public static String getManufacturer() {
        String retVal;
        retVal = android.os.Build.MANUFACTURER;

        return retVal;
    }

    /**
     * Return the build the model of device. Guaranteed to be non-null and devoid of any
     * whitespace. Original string from the build gets '-' in place of whitespace. If the original
     * is null then use the following string: "unknown-model".
     *
     * @return a string value indicating the android-build model of the device.
     */
    public static String getDeviceModel() {
        String delimitedModel = android.os.Build.MODEL;

        if(null == delimitedModel) {
            delimitedModel = "unknown-model"; // non-null & avoid whitespace
        }
        else {
            // Each run of whitespace becomes one dash: "Pixel 7  Pro" gives "Pixel-7-Pro".
            delimitedModel = delimitedModel.replaceAll("\\s+", "-");    // all whitespace to '-'
        }
        return delimitedModel;
    }

    /**
     * Return the build product-name as string.
     *
     * @return a string value with the product-name value.
     */
    public static String getProduct() {
        String retVal;
        retVal = android.os.Build.PRODUCT;

        return retVal;
    }

    /**
     * Return the os-version as a string, as eg: 5.0.1
     *
     * @return a string value indicating the version of Android as configured on the device
     */
    public static String getOsRelease() {
        String retVal;
        retVal = android.os.Build.VERSION.RELEASE;

        return retVal;
    }

    @SuppressWarnings({"SameReturnValue", "DeprecatedIsStillUsed"})
    private static int getContentViewId() {
        return android.R.id.content;
    }

    /**
     * Return the height of the screen that we have.
     *
     * @param activity - Activity, used to extract the Screen-Metrics
     * @return the screen height in pixels
     */
    public static int getScreenHeight(Activity activity) {
        int retVal;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            retVal = getScreenHeightApi30(activity);
        } else {
            retVal = getScreenHeightLegacy(activity);
        }

        return retVal;
    }

    // warning: attached annotation indicates that API30 will be used for the call
    @RequiresApi(api = Build.VERSION_CODES.R)
    private static int getScreenHeightApi30(Activity activity) {
        // 600 is compared against smallestScreenWidthDp. Only landscape devices under 600dp use
        // the full bounds height. Every other case subtracts the bottom system-bar inset: bounds
        // 2400 with an inset of 63 gives 2337. getInsetsIgnoringVisibility counts the bars even
        // while they are hidden.
        final int MAX_SMALL_TABLET_SEEN = 600;
        WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
        Rect bounds = metrics.getBounds();
        Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
        Configuration config = activity.getResources().getConfiguration();

        // small devices in landscape: use the full bounds, without the bottom inset
        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (config.smallestScreenWidthDp < MAX_SMALL_TABLET_SEEN) {
                return bounds.height();
            }
        }
        int insetHeight = insets.bottom;
        int retVal = (bounds.height() - insetHeight);
        return retVal;
    }

    // legacy metrics, used before API 30
    @SuppressWarnings("deprecation")
    private static int getScreenHeightLegacy(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int retVal = metrics.heightPixels;
        return retVal;
    }

    // helper function to remove code duplication (dealing cleanly with xlarge, etc)
    private static int getScreenSizeCategory(Activity activity){
        int retVal = 0;

        if(null != activity) {
            Configuration configuration = activity.getResources().getConfiguration();

            // Masking leaves only the size category: small, normal, large or xlarge. It is 0
            // (undefined) when the activity is null.
            retVal = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        }

        return retVal;
    }

    /**
     * Get the orientation of the device.
     *
     * @return one of: (0) LANDSCAPE; 1 PORTRAIT; 8 -- Landscape flipped; 9 Portrait flipped; if unknown then -1
     */
    public static int getCurrentOrientation() {

        // Both a front-most AppCompatActivity and a front-most Activity are required. If either is
        // missing, -1 is returned before any display lookup.
        final AppCompatActivity activity = OffshoreApp.getFrontmostAppCompatActivity();

        if (null == activity) {
            return -1;
        }

        // The context found here is the same front-most activity and supplies the Display.
        Context context = AppUtils.getFrontmostContext();
        if (null == context) {
            return -1;
        }
        Display display = AppUtils.getDisplay(context);
        if (null == display) {
            return -1;
        }
        int orientation = display.getRotation();

        // Attempt to get current width and height of the screen to understand whether the
        // screen in question really is in portrait or landscape mode.
        int screenWidth = AppUtils.getScreenWidth(activity);

        int screenHeight = AppUtils.getScreenHeight(activity);

        boolean isPortraitType;
        // the device's natural orientation is portrait
        if((orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180)
                && screenHeight > screenWidth
           || (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270)
                && screenWidth > screenHeight) {
            isPortraitType = true;
        }
        else {
            isPortraitType = false;
        }

        // The results are ActivityInfo constants. A natural-portrait phone at ROTATION_90, with
        // width 2400 and height 1080, gives SCREEN_ORIENTATION_LANDSCAPE. The default branch is
        // reached only for a rotation value outside the four Surface constants.
        switch (orientation) {
            case Surface.ROTATION_0:
                return isPortraitType ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case Surface.ROTATION_90:
                return isPortraitType ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case Surface.ROTATION_180:
                return isPortraitType
                    ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case Surface.ROTATION_270:
                return isPortraitType ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            default:
                if (isPortraitType) {
                    CLogger.warn(TAG, "Unknown screen orientation. Defaulting to portrait.");
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                CLogger.warn(TAG, "Unknown screen orientation. Defaulting to landscape.");
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }

    /**
     * Update the layout of the activity's window for the current configuration: the window takes
     * the screen size given by getScreenWidth and getScreenHeight.
     *
     * @param activity the Activity whose window is laid out
     */
    public static void applyLayout(Activity activity) {
        if ((null == activity) || (null == activity.getWindow())) {
            CLogger.logAtPriority(TAG, Log.ERROR, "applyLayout -- activity or window was null!");
            return;
        }
        activity.getWindow().setLayout(getScreenWidth(activity), getScreenHeight(activity));
    }

    /**
     * Return the width of the screen that we have. Also see notes about getScreenHeight.
     *
     * @param activity - Activity, used to extract the Screen-Metrics
     * @return the screen width in pixels
     */
    public static int getScreenWidth(Activity activity) {
        int retVal;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            retVal = getScreenWidthApi30(activity);
        }
        else {
            retVal = getScreenWidthLegacy(activity);
        }
        return retVal;
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    private static int getScreenWidthApi30(Activity activity) {
        // Only landscape devices under 600dp have the left and right system-bar insets removed:
        // 2400 - (0 + 126) = 2274. All other cases return the full bounds width.
        final int MAX_SMALL_TABLET_SEEN = 600;
        WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
        Rect bounds = metrics.getBounds();
        Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
        Configuration config = activity.getResources().getConfiguration();

        // small devices in landscape: subtract the left and right insets
        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (config.smallestScreenWidthDp < MAX_SMALL_TABLET_SEEN) {
                int insetX = insets.right + insets.left;
                return bounds.width() - insetX;
            }
        }
        return bounds.width();
    }

    // legacy metrics, used before API 30
    @SuppressWarnings("deprecation")
    private static int getScreenWidthLegacy(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int retVal = metrics.widthPixels;
        return retVal;
    }
}
