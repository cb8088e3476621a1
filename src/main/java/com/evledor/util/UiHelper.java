package com.evledor.util;

import android.content.Context;
import android.content.res.Configuration;

import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;

/**
 * Class that provides convenience methods used to make decisions about UI related
 * pieces of information.
 */
public class UiHelper {

  /** Logging tag. */
  private static final String TAG = "UAHlpr";

  
  /** Name for mobile telephone UI type. */
  public static final String UITYPE_PHONE = "phone";
  /** Name for the tablet device UI type. */
  public static final String UITYPE_TABLET = "pad";
  /** Name for the unknown UI type. */
  public static final String UITYPE_UNKNOWN = UITYPE_PHONE;
  
  
  // -------------------------------------------------------------------------------------------------------
  
  
  /**
   * Determine the current UI type based on the configuration of the provided Context, usually an
   * Activity instance.
   *
   * @return String containing the UI type, such as 'phone' or 'pad'.
   */
  public static String getUiType( Context ctx ) {

    // determine default user agent...
    String uiType = UITYPE_PHONE;
    try {
      Configuration cfg = ctx.getResources().getConfiguration();
      // The size bucket is compared numerically, so both LARGE and XLARGE count as tablet. SMALL,
      // NORMAL and UNDEFINED stay phone.
      if ( ( cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) >= Configuration.SCREENLAYOUT_SIZE_LARGE ) {
        uiType = UITYPE_TABLET;
      } // end if
    } catch ( Exception e ) {
      // On failure the result stays phone.
      CLogger.errorWithThrowable( TAG, "Problem in getUiType", e );
    }
    
    return uiType;
  }
  
  
  /**
   * Returns the String 'user agent' value to use when connecting to the PW servers.
   * 
   * @param deviceUid String containing the unique id for this device, or null if not available or needed.
   * 
   * @return String of the format: "app=<app-name>_<version>; sys=ANDR_<release>; 
   *    ui=<ui-type>; lang=<lang>", without the ui and lang parts for the Offshore app.  
   */
  public static String getUserAgent( Context ctx, String appName, String deviceUid ) {
    // These defaults remain if either call below throws. A failure in getUiType also skips the
    // version lookup.
    String uiType = UITYPE_PHONE;
    String version = "0.0";
    try { 
      uiType = getUiType( ctx );
      // NOTE: sanitized version name... replace any whitespace with underscores...
      version = AppUtils.getSanitizedVersionName(); 
    } catch ( Exception e ) {
      CLogger.errorWithThrowable( TAG, "Problem in getUserAgent", e );
    }
    // The language is always "en".
    String lang = "en";
    String relRel = AppUtils.getOsRelease();
    String ua = "";
    // Example: appName "Foo", version "2.1" and release "12" give "app=Foo_2.1; sys=ANDR_12". The
    // trailing %s adds nothing.
    if ( AppHelper.isOffshore() ) {
      ua = String.format( "app=%s_%s; sys=ANDR_%s%s", appName, version, relRel, "" );
    } else {
      ua = String.format( "app=%s_%s; sys=ANDR_%s; ui=%s; lang=%s", appName, version, relRel, uiType, lang );
    }
    // Only null omits the device fields. An empty uid is still appended.
    if (deviceUid != null ) {
      // append the device unique id and the device model to the 
      // header to allow us to identify the user's device.
      String deviceModel = AppUtils.getDeviceModel();
      ua = String.format( "%s; deviceuid=%s; deviceModel=%s", ua, deviceUid, deviceModel );
    }
    return ua;
  }

  
} // end public class UiHelper()
