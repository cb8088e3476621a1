package com.evledor.offshore.dwnld;

import android.util.Log;

import androidx.annotation.Keep;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.ported.DownloadTask;

@Keep
public enum DownloadError {

    /**
     * Negative codes are local failures, 0 means no error, and positive codes are HTTP statuses.
     * Codes must stay unique because valueOf(int) returns the first match.
     */
    INVALID(-10000),
    BAD_ID(-16),
    NO_DATA(-15),
    TIMEOUT(-14),
    TOO_MANY_RETRIES(-13),
    IMPORT_FAILED(-12),
    WR_FAILED(-11),

    NO_CONNECTION(-10),
    BZIP_FAILED(-9),
    BAD_PARAMETER(-8),
    BAD_SIZE(-7),
    DOWNLOAD_CANCELLED(-6),
    CANT_CANCEL(-5),

    BAD_URL(-4),
    USER_CANCELLED(-3),

    UNKNOWN(-2),
    NO_RESPONSE(-1),

    NO_ERROR(0),

    HTTP_OK(200),
    NO_CONTENT(204),
    PARTIAL_CONTENT(206),

    NOT_MODIFIED(304),
    INVALID_PARAMETERS(400),
    INVALID_PASSWORD(401),
    UPGRADE(402),
    REGISTRATION_EXPIRED(403),
    NOT_FOUND(404),
    BAD_RANGE(416)
    ;

    public static final String TAG = DownloadError.class.getSimpleName();

    public static final String GET_INSTANCE_ERROR = "!?!";

    public static final String SEND_REQUEST_FAILED = "Unable to send request.";

    /**
     * These constants repeat the enum codes, so any change to a code must be made in both places.
     */
    public static final int BAD_URL_CODE = -4;
    public static final int CANCELLED_CODE = -3;
    public static final int NO_HTTP_RESPONSE_CODE = -1;
    public static final int NO_ERROR_CODE = 0;
    public static final int UNKNOWN_ERROR_CODE = -2;
    public static final int CANT_CANCEL_CODE = -5;
    public static final int DOWNLOAD_CANCELLED_CODE = -6;
    public static final int BAD_SIZE_CODE = -7;
    public static final int BAD_PARAM_CODE = -8;
    public static final int BZIP_FAILED_CODE = -9;
    public static final int NO_CONNECTION_CODE = -10;
    public static final int WR_2REQ_FAILED_CODE = -11;
    public static final int IMPORT_FAILED_CODE = -12;
    public static final int TOO_MANY_RETRIES_CODE = -13;
    public static final int TIMEOUT_CODE = -14;
    public static final int NO_DATA_CODE = -15;
    public static final int NO_ID_CODE = -16;
    public static final int INVALID_CODE = -10000;

    public final int code;

    DownloadError(int code) {this.code = code;}

    /**
     * Returns an indication of whether the status code value given is
     * an HTTP server error (5xx).
     *
     * @return Returns true if the status code is >= 500
     */
    public static boolean isServerError(int httpStatusCode) {
        // Reached from messageFromCode only through the default branch.
        boolean isServerErr = (httpStatusCode >= 500);
        return isServerErr;
    } // isServerError

    /**
     * Get a string describing the problem to the user, or
     * null if there is no user message.
     *
     * @return A simple message describing the error, null, or {@value #GET_INSTANCE_ERROR}.
     */
    public static String messageFromCode(int httpStatusCode) {
        String msg =  null;

        // A code with no entry becomes UNKNOWN and falls to default. For example, 500 gives
        // GET_INSTANCE_ERROR. Codes such as 302 or -2 give "An unknown error occurred." and a
        // warning.
        switch(DownloadError.valueOf(httpStatusCode)) {
            case BAD_URL: // Intentional fall through
            case INVALID_PARAMETERS:
            case BAD_RANGE: {
                msg = "Sorry, the server could not process this request. Please make sure you are using the latest version of the app.";
                break;
            }

            case DOWNLOAD_CANCELLED: {
                msg = null;
                break;
            }

            case IMPORT_FAILED: {
                msg = "Failed to import data.";
                break;
            }

            case BZIP_FAILED: {
                msg = "Failed to decompress data.";
                break;
            }

            case NO_DATA: {
                msg = "No data received.";
                break;
            }

            case NO_CONNECTION: {
                msg = "Unable to make a connection.";
                break;
            }

            case WR_FAILED: {
                msg = "Failed to get weather route.";
                break;
            }

            case TOO_MANY_RETRIES: {
                msg = "Too many retries.";
                break;
            }

            case INVALID_PASSWORD: {
                msg = "Email or Password is incorrect. Go to the Offshore App menu (top left) > 'Preferences' > 'Acme Marine Account' to make corrections.";
                break;
            }

            case BAD_ID: {
                msg = "Failed to allocate download 'id'";
                break;
            }

            case CANT_CANCEL:
            case NO_ERROR:
            case NO_RESPONSE:
            case HTTP_OK:
            case PARTIAL_CONTENT: {
                msg = null;
                break;
            }

            case UPGRADE: {
                msg = DownloadTask.upgradeMessage;
                break;
            }

            case NO_CONTENT:
            case NOT_MODIFIED: {
                msg = null;
                break;
            }


            case REGISTRATION_EXPIRED: {
                msg = "Please email support@acme-marine.example to activate your account.";
                break;
            }

            case NOT_FOUND: {
                msg = "File not available.";
                break;
            }

            case BAD_PARAMETER: // Intentional fall through
            case BAD_SIZE: {
                // This marker is not meant for the user. Callers detect it with
                // replaceWithInstanceError and substitute their own message.
                msg = GET_INSTANCE_ERROR;
                break;
            }

            case INVALID: {
                msg = "An unknown error occurred." + " (Not initialized correctly?)";
                break;
            }

            default: {
                if (DownloadError.isServerError(httpStatusCode)) {
                    msg = GET_INSTANCE_ERROR;
                } else {
                    msg = "An unknown error occurred.";
                    CLogger.logAtPriority(TAG, Log.WARN, "messageFromCode -- unmapped error code (is this right?): " + httpStatusCode);
                }
                break;
            }
        } // switch

        return msg;
    } // messageFromCode


    /**
     * Test whether the parameter string matches the predefined
     * {@value #GET_INSTANCE_ERROR} value for an error to be resolved
     * from a class-instance.
     *
     * @param msg The message to test.
     * @return True if the message is {@value #GET_INSTANCE_ERROR}
     */
    public static boolean replaceWithInstanceError(String msg) {
       // A null message returns false.
       return GET_INSTANCE_ERROR.equals(msg);
    } // replaceWithInstanceError

    /**
     * Get a consistent, user-visible error message for
     * each of the mappable codes we have.
     *
     * Note: the {@value #GET_INSTANCE_ERROR} string does not
     * map to a user visible-message.
     *
     * @return Null if there is no error message.
     */
    public String getErrorMessage() {
        return messageFromCode(code);
    } // getErrorMessage

    /** Match our find code(s) to the resolved enum. */
    public static DownloadError valueOf(int value) {
        // Linear scan over every value, returning the first whose code matches.
        DownloadError[] dwnldErrayray = DownloadError.values();
        for (DownloadError aDwnldErr : dwnldErrayray) {
            if (value == aDwnldErr.code) {
                return aDwnldErr;
            }
        } // foreach DownloadError
        // An unmatched code maps to UNKNOWN, not INVALID.
        return DownloadError.UNKNOWN;
    } // valueOf(int)

} // enum DownloadError
