/*
 * Registers the device with the server and stores the id the server returns. buildUrl builds a
 * registration URL whose query carries URL-encoded app and device details, plus the device id
 * currently stored. processResponse wraps the raw response text, unparsed, as the 'id' field of a
 * JSONObject, and processData reads that field back, checks it, and saves it to PwSettings along
 * with a user agent. complete then notifies OffshoreApp whether or not a valid id was saved.
 */
package com.evledor.task;

import android.annotation.SuppressLint;
import android.util.Log;

import app.constants.AppConstants;
import app.settings.PwSettings;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.OffshoreApp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class DeviceRegistrationTask extends ServerRequestTask
{
    public static final String TAG = "i";

    //--------------------------------------------------------------------------------------------
    @SuppressLint( "MissingSuperCall" )
    @Override
    protected void complete()
    {
        // The superclass complete is not called, hence the lint suppression. This override marks
        // the task done itself and always ends by telling OffshoreApp that a device id response
        // arrived, so waiting code is notified on failure as well.
        completed = true;

        //sanity check...
        PwSettings.getInstance();

        // A missing id only produces a debug toast; this method records no error.
        if ( !PwSettings.getInstance().hasDeviceId() ) {
            AppUtils.showDebugToast( "Failed to get device id from EvleDor." );
        }

        OffshoreApp.deviceIdResponseReceived();
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public String getClassname()
    {
        return TAG;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public String getError()
    {
        String methodName = getClassname() + ".getError -- ";

        // Ignores the error text accumulated in the base class and derives the message only from
        // the HTTP response code, through getErrorMessageForCode.
        String msg = getErrorMessageForCode( responseCode );

        String logMsg = methodName + "returning: " + msg;

        return msg;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    protected String getUserAgentPrefix()
    {
        // Returning null makes addUserAgent use only the user agent stored in settings, with no
        // prefix.
        return null;    //do not set useragent
    }

    //--------------------------------------------------------------------------------------------

    /**
     * Build the url for the request.
     *
     * @param ignoredAtThisLevel is whether we need the live, or 'dev' URL...
     *
     * @return the url, or null if it could not be encoded
     */
    @Override
    protected String buildUrl( boolean ignoredAtThisLevel )
    {
        // The flag is only logged; the same server base from AppConstants is used for either
        // value.
        String methodName = getClassname() + ".getUrl";

        String tag = TAG;

        methodName += " -- ";

        String msg = methodName + "Starting...";

        String url = null;

        String src = null;
        String appName = null;
        String appVersion = null;
        String deviceName = null;
        String deviceModel = null;
        String deviceVersion = null;
        String deviceManufacturer = null;
        String deviceUid = null;

        try {
            PwSettings settings = PwSettings.getInstance();

            String deviceId = settings.getDeviceId();

            src = URLEncoder.encode( "ANDR", "UTF-8" );
            appName = URLEncoder.encode( "Offshore", "UTF-8" );
            appVersion = URLEncoder.encode( SettingsManager.getAppVersion(), "UTF-8" );
            deviceName = URLEncoder.encode( AppUtils.getProduct(), "UTF-8" );
            deviceModel = URLEncoder.encode( AppUtils.getDeviceModel(), "UTF-8" );
            deviceVersion = URLEncoder.encode( AppUtils.getOsRelease(), "UTF-8" );
            deviceManufacturer = URLEncoder.encode( AppUtils.getManufacturer(), "UTF-8" );
            // Each value is encoded as UTF-8 form data, so spaces become '+' and reserved
            // characters become %XX; for example, a model 'Pixel 7' is sent as 'Pixel+7'. The
            // device id currently stored in settings is sent as deviceuid.
            deviceUid = URLEncoder.encode( deviceId, "UTF-8" );

            // 400 is only the builder's starting capacity; a longer URL simply grows the buffer.
            int urlLen = 400;   //slop

            StringBuilder urlBldr = new StringBuilder( urlLen );

            // Produces
            // <server>/register/device?src=ANDR&appname=Offshore&appversion=...&deviceuid=...,
            // with the parameters always in this order.
            urlBldr
                    .append( AppConstants.getServerNameSetting() )
                    .append( "/register/device" )
                    .append( "?" )
                    .append( "src" ).append( "=" ).append( src )
                    .append( "&" )
                    .append( "appname" ).append( "=" ).append( appName )
                    .append( "&" )
                    .append( "appversion" ).append( "=" ).append( appVersion )
                    .append( "&" )
                    .append( "devicename" ).append( "=" ).append( deviceName )
                    .append( "&" )
                    .append( "devicemodel" ).append( "=" ).append( deviceModel )
                    .append( "&" )
                    .append( "deviceversion" ).append( "=" ).append( deviceVersion )
                    .append( "&" )
                    .append( "devicemanufacturer" ).append( "=" ).append( deviceManufacturer )
                    .append( "&" )
                    .append( "deviceuid" ).append( "=" ).append( deviceUid )
            ;

            url = urlBldr.toString();

            msg = methodName + "liveSite=" + ignoredAtThisLevel + "; " + url;
            CLogger.infoWithTag( tag, msg );
        } catch ( UnsupportedEncodingException ex ) {
            msg = methodName + "Problem encoding url: ";
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, msg, ex );
        }

        // Returns null when UTF-8 encoding is reported as unsupported, because url is assigned
        // only after every field has been encoded and the builder has finished.
        return url;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    protected void processData( ParsedTaskResponse parsedResponse )
    {
        String methodName = getClassname() + ".processData";

        String tag = TAG;

        methodName += " -- ";

        String msg = methodName + "Starting...";

        try {
            // The data holds the raw response text under 'id', as set by processResponse.
            // getString throws if that key is missing, and the catch below logs the exception.
            JSONObject data = parsedResponse.getData();

            String deviceId = data.getString( "id" );

            // The id must be 1 to 255 characters long before the stricter isValidDeviceId check;
            // an id outside that range is dropped without any log entry.
            if ( null != deviceId && deviceId.length() > 0 && deviceId.length() < 256 ) {
                msg = methodName + "validating device id - " + deviceId;

                // The previous id is read before any change so that a rejected response can be
                // compared with it.
                String oldDeviceId = null;

                PwSettings settings = PwSettings.getInstance();

                oldDeviceId = settings.getDeviceId();

                // ensure valid 'device id'
                if ( PwSettings.isValidDeviceId( deviceId ) ) {
                    // For a valid id, the device id and a fixed user agent string are written to
                    // settings, and savePrefs then persists the preferences.
                    settings.setDeviceId( deviceId );

                    String uaString = "BOGUS USER AGENT";
                    settings.setUserAgent( uaString, getAppContext() );

                    String userAgent = settings.getUserAgent();

                    PWSharedSettings.savePrefs();

                    msg = methodName + "device-id now: " + deviceId;
                    CLogger.logAtPriority( tag, Log.DEBUG, msg );

                    msg = methodName + "user-agent now: " + userAgent;
                    CLogger.logAtPriority( tag, Log.DEBUG, msg );

                } else {
                    // A rejected id that equals the stored one is logged as the server not issuing
                    // a new value; any other rejected id is logged as invalid. Settings stay
                    // unchanged in both cases.
                    if ( oldDeviceId != null && oldDeviceId.equals( deviceId ) ) {
                        msg = "Yikes. PW server did NOT give us a new value!";
                        CLogger.logAtPriority( tag, Log.ERROR, msg );
                    } else {
                        msg = "Newly returned id is NOT valid! -- " + deviceId;
                        CLogger.logAtPriority( tag, Log.ERROR, msg );
                    }
                }
            }
        } catch ( Exception ex ) {
            msg = methodName + "problem: ";
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, msg, ex );
        }
    }

    //--------------------------------------------------------------------------------------------
    @Override
    protected boolean processResponse( String response, ParsedTaskResponse parsedTaskResp )
    {
        String methodName = getClassname() + ".processResponse";

        String tag = TAG;

        methodName += " -- ";

        String msg = methodName + "Starting...";

        boolean parsed = false;

        // A null or empty body returns false before the try block, so setNeedsLogin is not called
        // on this path.
        if ( null == response || 0 == response.length() ) {
            //not an error, just log it and return...

            msg = methodName + "empty or null response! Hope that is what you were expecting!";
            CLogger.warn( tag, msg );

            return parsed;
        }

        try {
            msg = methodName + "response:\n" + response;

            JSONObject jsonObject = null;

            jsonObject = new JSONObject();

            // The whole body is stored as the 'id' string and is not parsed as JSON; for example,
            // a body 'abc123' yields an object whose id is 'abc123'.
            jsonObject.put( "id", response );

            parsedTaskResp.setData( jsonObject );

            parsed = true;
        } catch ( Exception ex ) {
            msg = "problem parsing JSON? ";

            CLogger.unconditionalInfoWithThrowable( TAG, methodName + msg, ex );
        } finally {
            // Because this sits in the finally block, the login flag is cleared for every
            // non-empty body, even if building the object fails.
            parsedTaskResp.setNeedsLogin( false );
        }

        return parsed;
    }
}
