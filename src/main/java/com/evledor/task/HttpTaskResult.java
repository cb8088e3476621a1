/*
 * A task result that adds an HTTP response code, a data-available flag and a needs-login flag. The
 * negative constants mark outcomes that have no real HTTP status. A new result starts at
 * HTTP_NO_RESPONSE until setResponseCode is called. Setting or reading a true needs-login flag
 * writes a warning to the log.
 */
package com.evledor.task;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;

import org.json.JSONObject;

public class HttpTaskResult extends TaskResult {
    /**
     * HTTP_NO_ERROR is 0 and the failure codes run from -1 to -5, all outside the range of HTTP
     * status codes.
     */
    public static final int HTTP_NO_ERROR     = 0;
    public static final int HTTP_NO_RESPONSE  = -1;
    public static final int HTTP_TIMEOUT      = -2;
    public static final int HTTP_MISSING_DATA = -3;
    public static final int NEEDS_LOGIN = -4;
    public static final int OTHER_ERROR = -5;

    private static final String TAG = "j";
    private boolean dataAvailable;
    private boolean needsLogin;
    private int responseCode;

    //--------------------------------------------------------------------------------------------
    public HttpTaskResult( boolean dataAvailable, JSONObject data ) {
        super( data );
        this.dataAvailable = dataAvailable;
        responseCode = HTTP_NO_RESPONSE;
    }

    //--------------------------------------------------------------------------------------------
    public static boolean isSuccessCode( int responseCode ) {
        // Any 2xx status counts as success: 200 and 204 return true, while 199, 300 and 304 return
        // false. The negative constants above are never a success.
        return responseCode >= 200 && responseCode < 300;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public void clear() {
        // Only the data flag is reset here; responseCode and needsLogin keep their values after
        // clear.
        dataAvailable = false;
        super.clear();
    }

    //--------------------------------------------------------------------------------------------
    public boolean getNeedsLogin() {
        if ( needsLogin ) {
            String msg = "getNeedsLogin -- " + "We need to login!";

            CLogger.logAtPriority( TAG, Log.WARN, msg );
        }

        return needsLogin;
    }

    //--------------------------------------------------------------------------------------------
    public int getResponseCode() {
        return responseCode;
    }

    //--------------------------------------------------------------------------------------------
    public boolean checkLoginRequired( boolean dataIsRequired ) {

        // When data is required but absent, this returns false even if needsLogin is set, so a
        // missing body is not read as a login request.
        if ( dataIsRequired && !hasData() ) {
            String tag = TAG;
            String msg = "serverRequestsLogin() -- dataIsRequired is true, but no data received, so returning false!";
            CLogger.warn( tag, msg );

            return false;
        } else {
            return getNeedsLogin();
        }
    }

    //--------------------------------------------------------------------------------------------
    public void setNeedsLogin( boolean needsLogin ) {
        if ( needsLogin ) {
            String msg = "setNeedsLogin -- " + "set 'needsLogin'!";
            CLogger.logAtPriority( TAG, Log.WARN, msg );
        }

        this.needsLogin = needsLogin;
    }

    //--------------------------------------------------------------------------------------------
    public void setResponseCode( int responseCode ) {
        this.responseCode = responseCode;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public String toString() {
        String msg = null;

        try {
            //values
            String responseCodeStr = String.valueOf( getResponseCode() );

            // Goes through getNeedsLogin, so printing a result whose flag is set also logs the
            // warning.
            String needsLoginStr = String.valueOf( getNeedsLogin() );

            //super
            String supr = super.toString();

            if ( null == supr ) {
                supr = "-null-";
            }

            msg = TAG + " = [ responseCode: " + responseCodeStr + " ; needsLogin: " + needsLoginStr + " ; " + "<super>...\n" + supr + " ]";
        } catch ( Exception ex ) {
            // If either value or the base toString fails, a fixed message is returned instead of
            // an exception.
            msg = TAG + ".toString()" + " -- FAILED to output";
        }

        return msg;
    }
}
