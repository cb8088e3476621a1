/*
 * Decides whether the app holds location permission and, if not, which permissions to ask for and
 * through which activity. getLocationState walks a fixed order of checks: GPS hardware, current
 * grant, front activity, denial state and callback support. The first check that fails names the
 * result, and only the last step hands the request to the front activity's PermissionCallback.
 * Which permissions count depends on the Android version: both on Android 12 and later, otherwise
 * fine or coarse depending on whether a GPS provider is listed.
 */
package com.evledor.mobile.android.locn;

import androidx.core.content.ContextCompat;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.location.LocationState;
import app.location.PermissionCallback;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.OffshoreApp;

public class LocationPermissions {
  
  public static final String TAG = "a";
  
  public static String coarsePermission   = android.Manifest.permission.ACCESS_COARSE_LOCATION ;
  
  public static String finePermission     = android.Manifest.permission.ACCESS_FINE_LOCATION;
  
  /**
   * Built from the two strings when the class loads, so later reassigning coarsePermission or
   * finePermission does not change these arrays.
   */
  private static String[] allPermissions     = new String[]{ coarsePermission, finePermission };
  
  private static String[] coarseOnly         = new String[]{ coarsePermission };
  
  private static String[] fineOnly           = new String[]{ finePermission };
  
  /**
   * NOT_CHECKED has the same -1 value that locnPermissionState uses as its marker for a permission
   * not in the request list.
   */
  public static final int NOT_CHECKED = -1,
                   GRANTED = 0,
                   DENIED = 1,
                   BLOCKED_OR_NEVER_ASKED = 2;
  
  public static LocationState getLocationState ( ) 
  {
    
    LocationState result = null;
    
    Activity acty = null;
    
    int state;
    
    do {
      
      result = LocationState.NO_GPS;

      // does device have gps capability
      if ( !DeviceLocation.deviceHasGPSCapability ( ) ) 
        break;
      
      // already granted
      if ( hasLocnPermissions() ) {
        result = LocationState.PERMS_GRANTED;
        break;
      }
      
      // can we get an activity
      
      acty = OffshoreApp.getFrontmostAppCompatActivity();
      if ( acty == null ) {
        result = LocationState.NO_ACTIVITY;
        break;  // failure reason
      }
        
      // Only DENIED stops here; BLOCKED_OR_NEVER_ASKED and NOT_CHECKED fall through to a new
      // request.
      state = locnPermissionState ( acty );
      if ( DENIED == state ) {
        result = LocationState.PERMS_DENIED;
        break;  // permission denied
      }
      
      if ( !isCompatibleActivity ( ( AppCompatActivity ) acty) ) {
        result = LocationState.INCOMPATILBLE_CLIENT;
        break;
      }
      
      requestLocnPermissionDialog ( ( AppCompatActivity ) acty);
      
      result = LocationState.REQUESTING_PERMS;
      
    }  while ( false ) ;
    
    return result;
  }
    
  /**
   * Android 12 and later asks for both; older versions ask for fine only when a GPS provider is
   * listed, and for coarse only otherwise.
   */
  private static String[] permissionsToRequest() { 
    return ( isAndroid12OrLater() ? allPermissions : DeviceLocation.deviceHasFineGPSCapability() ? fineOnly : coarseOnly);
  }
  
  private static int permissionState ( Activity acty, String permission )
  {
    // Not granted with no rationale to show means the user was never asked or chose not to be
    // asked again; a rationale means an earlier plain denial.
    if ( PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission ( acty, permission ) ) {
      if ( ! ActivityCompat.shouldShowRequestPermissionRationale ( acty, permission ) )
        return BLOCKED_OR_NEVER_ASKED;
      else
        return DENIED;
    }
    return GRANTED;
  }
  
  protected static boolean isAndroid12OrLater ( ) { 
    return ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S );
  }
  
  protected static boolean hasLocnPermissions() 
  {
    final String fcnTAG = TAG+".hasLocnPermissions -- ";
    
    Context ctx = OffshoreApp.getContext();
    if ( ctx == null ) {
      CLogger.logAtPriority( TAG, Log.ERROR, fcnTAG+"WARN: context is presently null. Returning false" );
      return false;
    }
    
    boolean fineIsGranted      = false,
            coarseIsGranted    = false;
    
    String[] perms = permissionsToRequest();
    if ( null != perms ) {
      
      String perm;
      int len = perms.length;
      for ( int i = 0; i < len; ++i ) {
        perm = perms[i];
        if ( finePermission.equals ( perm ) ) {
          fineIsGranted = hasPermission ( ctx, perm );
        }
        else if ( coarsePermission.equals ( perm ) ) {
          coarseIsGranted = hasPermission ( ctx, perm );
        }
      }
    }
    
    // Only permissions in the request list are checked, so before Android 12 the OR tests the
    // single listed one; for example, fine listed and granted gives true while coarse stays
    // unchecked.
    if ( isAndroid12OrLater() )
      return ( fineIsGranted && coarseIsGranted );
    
    return ( fineIsGranted || coarseIsGranted );
  }
  
  protected static boolean hasPermission ( Context ctx, String perm )
  {
    if ( null == ctx )
      return false;
    
    if ( TextUtils.isEmpty ( perm ) )
      return false;
    return ( PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission ( ctx, perm ) );
  }
  
  public static boolean isCompatibleActivity ( AppCompatActivity acty )
  {
    return ( ( acty instanceof PermissionCallback ) );
  }
  
  protected static int locnPermissionState ( Activity acty )
  {
    final String fcnTAG = TAG+".hasLocnPermissions -- ";
    
    boolean perm = hasLocnPermissions();
    
    do {

      if ( perm ) 
        return GRANTED;
      
      if ( acty == null ) {
        CLogger.logAtPriority( TAG, Log.ERROR, fcnTAG+"WARN: acty is presently null. Returning false" );
        break;
      }
      
      int fineState      = -1,
          coarseState    = -1,
          result;
      
      String[] perms = permissionsToRequest();
      if ( null != perms ) {
        
        String perm1;
        int len = perms.length;
        for ( int i = 0; i < len; ++i ) {
          perm1 = perms[i];
          if ( finePermission.equals ( perm1 ) ) {
            fineState = permissionState ( acty, perm1 );
          }
          else if ( coarsePermission.equals ( perm1 ) ) {
            coarseState = permissionState ( acty, perm1 );
          }
        }
      }
      
      // Neither permission was in the request list.
      if ( ( -1 == fineState ) && ( -1 == coarseState ) )
        return NOT_CHECKED;

      // The fine state decides unless it is DENIED and the coarse state was checked, in which case the coarse state is used.
      // Example on Android 12+: fine DENIED and coarse GRANTED give GRANTED.
      boolean fineDenied       = ( ( -1 != fineState && DENIED == fineState && -1 != coarseState ) ? true : false );

      result = ( fineDenied ? coarseState : fineState );
      
      return result;
      
    }  while ( false ) ;
    
    // Reached only with a null activity; -1 equals NOT_CHECKED.
    return -1;
  }
  
  /**
   * Has the activity run the request itself, passing the tag LocnPerms and the version-dependent
   * list; any exception is logged.
   */
  protected static void requestLocnPermissionDialog ( AppCompatActivity acty )
  {
    final String fcnTAG = TAG+".requestLocnPermissionDialog -- ";
    
    try {
      ((PermissionCallback)acty).onPermissionsChecked ( "LocnPerms", permissionsToRequest() );
      
    } catch ( Exception e ) {
      CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, fcnTAG+"problem: ", e );
    }
    return;
  }

}
