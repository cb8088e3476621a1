package com.evledor.util;

import com.evledor.mobile.android.util.CLogger;

/**
 * Helper class to handle problems where different APPs require different behaviours.
 */
public class AppHelper {

  /** Logging tag. */
  private static final String TAG = "AppHlpr";

  /** AppType determined. */
  private static AppType appType = AppType.UNKNOWN;
  
  
  // -----------------------------------------------------------------------
  
  /** 
   * Determine what type of application this is. 
   * @return AppType 
   */
  public static AppType getAppType( ) {
    // determine which app we are working with...
    if ( AppType.UNKNOWN != appType ) {
      // The type is cached once a suffix matches. UNKNOWN is never cached, so an unmatched name is
      // looked up and logged again on every call.
      return appType; 
    } // end if
    //-
    String packageName = getAppPackageName();
    // Suffix checks run in this order, and the first match wins.
    if ( packageName.endsWith( "mobile.android" )) {
      appType = AppType.CLIENT;
    } else if ( packageName.endsWith( "offshore" )) {
      appType = AppType.OFFSHORE;
    } else if ( packageName.endsWith( "tracker" )) {
      appType = AppType.TRACKER;
    } else { 
      // unknown package name... 
      CLogger.error( TAG, "getAppType -- UNKNOWN AppType. FIX ME!" );
    }
    //-
    return appType;
  }
  
  
  /** 
   * Returns the applications package name
   * @return String 
   */  
  public static String getAppPackageName( ) {
    // This is a fixed value, so getAppType always resolves to OFFSHORE.
    return "com.evledor.offshore";
  }
  
  
  /** 
   * Return whether is CLIENT AppType.
   * @return boolean 
   */
  public static boolean isClient( ) {
    return ( AppType.CLIENT == AppHelper.getAppType() );
  }


  /** 
   * Return whether is OFFSHORE AppType.
   * @return boolean 
   */
  public static boolean isOffshore( ) {
    return ( AppType.OFFSHORE == AppHelper.getAppType() );
  }
  
  
} // end public class AppHelper()
