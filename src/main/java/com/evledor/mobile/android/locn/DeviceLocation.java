/*
 * Keeps one shared tracker that obtains single location fixes on a repeating schedule and
 * publishes each one. A settings observer registered in init feeds key changes into
 * handleSettingChanges, which either restarts the timer or re-evaluates the enabled state. enable,
 * disable and timerEvent pass through isLocationEnabled and isGpsAvailable before requestLocation
 * and startGPSUpdates ask the fused client for high-accuracy updates. From the first usable batch
 * the most accurate fix is saved to settings and posted on the event bus, and updates then stop
 * until the next request. The client, request, callback, timer and requesting flag are shared
 * state guarded by the static lock.
 */
package com.evledor.mobile.android.locn;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.sm.SMNotifyChanges;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.DeviceGPSLocnUpdate;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;
import com.evledor.offshore.utils.Observer;
import com.evledor.offshore.utils.SourceType;
import com.evledor.util.Preconditions;

import app.files.Subject;
import app.location.LocationTimer;

import fused.FusedLocationClient;
import fused.LocationCallback;
import fused.LocationServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeviceLocation implements Observer
{
  public static final String DEVICELOCN_ENABLED_KEY      = "DeviceLocation_Enabled";

  public static final String DEVICELOCN_GPSFREQUENCY_KEY = "DeviceLocation_Frequency"; 
  
  public static final String IRIDIUMGO_TRKACTIVE_KEY     = "IridiumGO_TrackingActive";

  private static final String LOCN_TAG = "Locn.Updated";
  
  private static final String VARIANT = "_G";
  
  private static final String TAG = DeviceLocation.class.getSimpleName()+VARIANT;
  
  private static float accuracyThreshold = 100.0f;
  
  private static final Object lock = new Object ();
  
  /**
   * Created when the class is initialized, so the constructor's init (defaults and observer
   * registration) runs on first use of DeviceLocation.
   */
  private static final DeviceLocation instance = new DeviceLocation();
  
  private static volatile Subject settingsSubject;
  
  /**
   * startGPSUpdates sets these and clearState clears them; stopGPSUpdates also clears
   * locationCallback once the updates are removed.
   */
  private volatile LocationCallback locationCallback = null;
  private volatile LocationTimer locationTimer = null;
  private volatile LocationRequest locationRequest = null;
  private volatile FusedLocationClient locationClient = null;
  
  /**
   * initialized is true only when init obtained a fused client; enabled is the in-memory switch
   * that enable and disable flip, and isLocationEnabled checks it first.
   */
  private volatile boolean initialized = false;
  private volatile boolean enabled = false;
  private volatile boolean resetFlag = false;
  /**
   * True between a successful requestLocationUpdates and stopGPSUpdates; while true,
   * startGPSUpdates and requestLocation do not register a second callback.
   */
  private volatile boolean requestingUpdates = false;
  
  private volatile int updateCount = 0;
  
  public DeviceLocation ( ) {
    
    init ( );
    
    return;
  }
  
  int logLevel ( ) { return Log.VERBOSE; }
  
  /**
   * Tears down in order: the timer first, then GPS updates while the client and callback are still
   * set (clearState nulls them), then the fields and the observer; an exception is logged and
   * skips the remaining steps.
   */
  private void reset ( ) {
    final String fcnTAG = TAG+".reset";

    try { 
      
      clearTimer ( );
      
      stopGPSUpdates ( );
      clearState ( );
      
      this.initialized = false;
      
      removeObserver();
      
    } catch ( Exception e ) {
      CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, fcnTAG+"problem: ", e );
    }
    
    return;
  }
  
  /**
   * Drops client, request and callback without unregistering the callback, so callers with updates
   * running call stopGPSUpdates first, as reset does.
   */
  private void clearState ( ) {
    
    synchronized ( lock ) {
      this.locationClient = null;
      this.locationRequest = null;
      this.locationCallback = null;
      this.requestingUpdates = false;
      this.resetFlag = false;
    }
    return;
  }
  
  /**
   * Clearing first is needed because startTimer does nothing while a timer exists; the new timer
   * picks up the current interval setting.
   */
  private void restartTimer ( ) {
    
    clearTimer ( );
      
    startTimer ( );
    
    return;
  }
  
  @SuppressWarnings("deprecation")
  private boolean startGPSUpdates () {
    final String fcnTAG = TAG+".startGPSUpdates -- ";
    
    int logLevel     = logLevel();

    // Already listening: report success without registering another callback.
    if ( this.requestingUpdates )
      return true;
    
    
    try {
      
      // The setting is in seconds, so the default 600 gives 600000 ms; a zero interval stops the
      // method here.
      long intervalMillis = getGPSInterval() * 1000;  // for mSecs
      
      if ( 0 == intervalMillis ) {
        CLogger.logAtPriority( TAG, Log.ERROR, fcnTAG+"bad interval. Not starting." );
        return false;
      }

      CLogger.logAtPriority( TAG, logLevel, fcnTAG+"attempting to request location [no error]" );
      
      FusedLocationClient locationProvider = getLocationProvider();
      
      if ( null == locationProvider ) {
        return false;
      }
      
      synchronized ( lock ) {
        // High-accuracy requests at the interval, with a minimum update interval of 0, so fixes
        // may arrive as fast as the provider produces them.
        LocationRequest.Builder builder = new LocationRequest.Builder ( LocationRequest.PRIORITY_HIGH_ACCURACY, intervalMillis );
        builder.setMinUpdateIntervalMillis(0);
        this.locationRequest = builder.build();

        this.locationCallback = new LocationCallback() 
        {
          @Override
          public void onLocationResult (LocationResult result) 
          {
            // do/while(false) lets each empty or unusable case break to the single return; nothing
            // is stopped then, so updates continue until a batch yields a fix.
            do {
              if ( null == result )
                break;
              
              // retrieve list of location results
              List<Location>  locationList = result.getLocations();
              int len = locationList == null ? 0 : locationList.size();
              
              if ( 0 == len )
                break;
              
              // sort locations by elapsed time so 1st item is the latest; optimize by only sorting when appropriate
              if ( 1 < len )
                Collections.sort ( locationList, new Comparator<Location>() {
                  // Descending order by elapsed realtime: a newer timestamp such as 5e9 sorts
                  // before 3e9.
                  @Override
                  public int compare ( Location l1, Location l2 ) {
                    
                    long e1 = l1.getElapsedRealtimeNanos();
                    long e2 = l2.getElapsedRealtimeNanos();

                    if ( e1 == e2 )
                      return 0;
                    
                    if ( e1 < e2 )
                      return 1;
                    
                    return -1;
                  }
                });
              
              // pick the location with the lowest accuracy value (most accurate) from the list;
              // locations without an accuracy value are skipped
              Location bestLocation = null;
              boolean foundLocn = false;
              // The strict '>' keeps the earlier entry on ties, so with accuracies 12, 5, 5 the
              // first 5 m fix (the newer one after sorting) wins.
              for ( int i = 0; i < len; ++i ) {
                Location curLocn = locationList.get(i);
                
                if ( curLocn == null || !curLocn.hasAccuracy() )
                  continue;
                
                if ( bestLocation == null || bestLocation.getAccuracy() > curLocn.getAccuracy() )
                  bestLocation = curLocn;
              }
              
              foundLocn = ( bestLocation != null );
              
              if ( !foundLocn )
                break;
              
              ++updateCount;
              
              didUpdateLocations ( bestLocation );
              
              // One fix per request: updates are removed right after publishing, and the next fix
              // needs another requestLocation.
              stopGPSUpdates();
              
            }  while ( false ) ;
            
            return;
          }
        };
        
        this.updateCount = 0;  // reset update-count
        
        // Callbacks are delivered on the main looper; a SecurityException from a missing location
        // permission lands in the first catch.
        locationProvider.requestLocationUpdates ( this.locationRequest, this.locationCallback, Looper.getMainLooper() );
        
        this.requestingUpdates = true;
      }
      
    } catch ( SecurityException se ) {
      // Permission problems are logged at the verbose level rather than as errors; both catch
      // paths leave requestingUpdates false, so the method returns false.
      CLogger.logAtPriorityWithThrowable( TAG, logLevel, fcnTAG+"did not have permission to use locations", se );
      synchronized ( lock ) {
        this.requestingUpdates = false;
      }
    } catch ( Exception e ) {
      CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, fcnTAG+"problem: ", e );
      synchronized ( lock ) {
        this.requestingUpdates = false;
      }
    }

    return this.requestingUpdates;
  }
  
  /**
   * Fixed to false, so getGPSInterval uses the setting and startTimer uses a 20 s delay.
   */
  boolean isGpsIntervalOverriden ( ) {
    return false;
  }
  
  private void startTimer ( ) 
  {
    String fcnTAG = TAG+".startTimer -- ";

    synchronized ( lock ) {

      do {
        
        // An existing timer means there is nothing to do; this check also ends the re-entry when
        // timerEvent below calls startTimer again.
        if ( this.locationTimer != null )
          break;
        
        if ( !isLocationEnabled() )
          break;
        
        if ( !isGpsAvailable() )
          break;
        
        long duration = getGPSInterval();
        
        if ( 0 == duration ) {
          CLogger.logAtPriority( TAG, Log.ERROR, fcnTAG+"duration is 0. Not starting timer. Exiting!" );
          return;
        }
        
        // (1/3) of the interval as delay when overriding
        long delayInSecs = isGpsIntervalOverriden() ? duration / 3L : 20L;
        
        // Assigned before timerEvent so that the nested startTimer call finds a timer and returns;
        // duration and delay are in seconds, for example 600 and 20.
        this.locationTimer = new LocationTimer();
        
        if ( 0 != duration )
          this.locationTimer.startTimer ( duration, delayInSecs );
        
        timerEvent();  // see if the 1st location fix can be obtained
        
      } while ( false );
      
    }
    
    return;
  }
  
  /**
   * Posts to the main thread, and does nothing there without location permission. With no fused
   * client yet it requests a fix directly. Otherwise it starts the timer, whose first timerEvent
   * requests the fix.
   */
  private void scheduleUpdate ( )
  {
    
    Runnable onMain = new Runnable() {
      @Override
      public void run () {
        do {

          if ( !isGpsAvailable() )
            break;
          
          if ( null == DeviceLocation.this.locationClient ) {
            requestLocation ();
            break;
          }
          startTimer ( );
          
        }  while ( false );
      }
    };
    
    Handler handler = createMainHandler();
    if ( handler != null )
      handler.post ( onMain );

    return;
  }
  
  /**
   * Can run when nothing is active: the callback check skips removal and the flag is simply
   * cleared; getLocationProvider may create a client here if none is cached.
   */
  private void stopGPSUpdates ( ) 
  {
    final String fcnTAG = TAG+".stopGPSUpdates -- ";
    
    synchronized ( lock ) {
      FusedLocationClient locationProvider = getLocationProvider();
      if ( locationProvider != null && this.locationCallback != null ) {
        locationProvider.removeLocationUpdates ( this.locationCallback );
        this.locationCallback = null;
      }
      
      this.requestingUpdates = false;
    }
    
    CLogger.logAtPriority( TAG, logLevel(), fcnTAG+"stopped requesting location(s) [no error]" );
    
    return;
  }
  
  /**
   * Stops and forgets the timer under the lock; GPS updates already requested keep running.
   */
  private void clearTimer ( ) {

    synchronized ( lock ) {
      if ( this.locationTimer != null )
        this.locationTimer.stopTimer ( );
      clearTimerField();
    }
    return;
  }
  
  /**
   * The enabled path posts scheduleUpdate; the disabled path only clears the timer, so a request
   * already in flight still finishes and stops itself after its fix.
   */
  private void updateState ( ) {

    final String fcnTAG = TAG+".updateState -- ";

    try {
      if ( isLocationEnabled() )
        scheduleUpdate();
      else
        clearTimer();
      
    } catch ( Exception e ) {
      CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, fcnTAG+"problem: ", e );
    }
    return;
  }
  
  /**
   * Each entry is a bare key or 'key^value', and only the part before the first '^' is kept; for
   * example, 'DeviceLocation_Frequency^300' yields DeviceLocation_Frequency and restarts the
   * timer.
   */
  private void handleSettingChanges ( ArrayList<String> update ) 
  {
    
    int len = update.size(), equalIdx = -1;
    if ( 0 == len )
      return;
    
    String value,
           key;
    ArrayList<String> keyList = new ArrayList<String>();
    for ( int i = 0; i < len; ++i ) {
      value = update.get(i);
      equalIdx = value.indexOf("^");
      if ( -1 != equalIdx ) {
        value.substring ( equalIdx+1 );
        key = value.substring ( 0, equalIdx );
      } else
        key = value;
      keyList.add ( key );
    }
    
    if ( keyList.contains ( DEVICELOCN_GPSFREQUENCY_KEY ) ) {
      restartTimer();
    }
    
    // A change to the enable flag or to the tracking flag re-evaluates whether the timer should
    // run; in a batch with both, this runs after the timer restart above.
    if ( keyList.contains ( DEVICELOCN_ENABLED_KEY ) || keyList.contains ( IRIDIUMGO_TRKACTIVE_KEY )  ) {
      updateState();
    }

    return;
    
  }

  /**
   * Three gates: the in-memory switch, the enable setting, and the tracking-active setting, which
   * turns device location off when true; enable setting true with tracking active gives false.
   */
  private synchronized boolean isLocationEnabled ( ) 
  {
    
    if ( !this.enabled )
      return false;
    
    if ( !SettingsManager.getSettingAsBooleanWithConversion( DEVICELOCN_ENABLED_KEY) )
      return false;
    
    if ( SettingsManager.getSettingAsBooleanWithConversion( IRIDIUMGO_TRKACTIVE_KEY)  )
      return false;
    
    return true;
  }

  /**
   * A missing settings manager is thrown and caught here, so registration failure is only logged
   * and init carries on.
   */
  private void addObserver ( ) {
    
    final String fcnTAG = TAG+".addObserver -- ";
    
    try {
      SMNotifyChanges ref = OffshoreSettingsManager.getInstance ( );
      if ( null == ref )
        throw new IllegalStateException (fcnTAG + " Unable to setup observer -- OffshoreSettingsManager not setup!" );
      ref.addObserver ( this );
      
    } catch ( Exception e ) {
      CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, fcnTAG+"failed to add SM-observer: ", e );
    }
    return;
  }
  
  @Override
  public String getName ( ) {
    return TAG;
  }
 
  /**
   * Preconditions.require guards for a non-null subject and the SETTING type, and the subject is
   * kept in a static field shared by all instances.
   */
  @Override
  public void checkSubject(Subject subject, SourceType type)
  {
    final String fcnTAG = "setSubject";
    
    String tag = TAG+"."+fcnTAG+" -- ";
    
    String srcTypeName = type == null ? "-null-" : type.toString();

    Preconditions.require ( subject != null, tag+"Cannot set a 'null' Subject" );
    
    Preconditions.require ( ( SourceType.SETTING == type ), tag+"Unsupport/Unknown SourceType: "+srcTypeName );
    
    switch ( type ) {
      case SETTING:
        DeviceLocation.settingsSubject = subject;
        break;
      default:
        break;
    }

    return;
  }
  
  /**
   * Only SETTING updates are expected; a null data list is ignored, otherwise the keys are
   * dispatched through handleSettingChanges.
   */
  @Override
  public void onUpdate(SourceType type, ArrayList<String> data)
  {
    final String fcnTAG = "update";
    StringBuilder sb;
        String tag  = TAG+"."+fcnTAG+" -- ",
            sItem;
        
        String srcTypeName = type == null ? "-null-" : type.toString();

        Preconditions.require ( ( SourceType.SETTING == type ), tag+"Unsupport/Unknown SourceType: "+srcTypeName );
        
        sItem = data == null ? "-null-" : data.toString(); 
        
        switch ( type ) 
        {
          case SETTING:
            do {
              if ( data != null ) {
                sb = new StringBuilder();
                sb.append("SM Update received: ").append(sItem);
                handleSettingChanges(data);
              }
            } while ( false );
            return;
          default:
            return; 
        }
        
  }

  /**
   * When device location is enabled and permitted, requests a fix (skipped if one is already being
   * requested) and makes sure a timer exists; exceptions are logged, not thrown.
   */
  public void timerEvent ( ) {
    final String fcnTAG = TAG+".timerEvent -- ";

    int logLevel = logLevel();
    
    try {
      
      if ( !isLocationEnabled() )
        return;
      
      if ( !isGpsAvailable() ) 
        return;
      
      CLogger.logAtPriority( TAG, logLevel, fcnTAG+"fired" );

      requestLocation ( );

      startTimer ( );

    } catch ( Exception e ) {

      CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, fcnTAG+"problem: ", e );

    }

    return;
  }

  /**
   * Checks the package manager feature flag for GPS hardware; returns false when there is no app
   * context or the lookup throws.
   */
  public static boolean deviceHasGPSCapability ( )
  {
    final String fcnTAG = TAG+".deviceHasGPSCapability -- ",
                 GPS_FEATURE      = "android.hardware.location.gps";

    
    boolean hasGps = false;
    
    try {
      Context ctx = OffshoreApp.getContext();
      if ( null == ctx )
        return false;
      
      String feature = GPS_FEATURE;
      hasGps = ctx.getPackageManager().hasSystemFeature( feature );
      
    } catch ( Exception e ) {
      CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, fcnTAG+"problem: ", e );
    }
    
    return hasGps;
  }
  
  /**
   * Unlike the feature check, asks LocationManager whether a GPS provider is listed;
   * LocationPermissions uses this to choose fine over coarse permission on older Android.
   */
  public static boolean deviceHasFineGPSCapability ( )
  {
    final String fcnTAG = TAG+".deviceHasFineGPSCapability -- ";
        
    boolean result = false;
    
    try {
      
      final Context ctx = OffshoreApp.getContext(); 
      if ( null == ctx )
        return false;
      
      final LocationManager manager = (LocationManager) ctx.getSystemService ( Context.LOCATION_SERVICE );
      
      if ( null == manager )
        return false;
      
      final List<String> services = manager.getAllProviders ( );
      
      if ( null == services )
        return false;
      
      // see if the GPS provider is among the available providers
      result = services.contains ( LocationManager.GPS_PROVIDER );
      
    } catch ( Exception e ) {
      CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, fcnTAG+"problem: ", e );
    }
    
    return result;
  }
  
  /**
   * Saves latitude, longitude and the current UTC time under GPS_Lat, GPS_Lon and GPS_Timestamp,
   * then posts a DeviceGPSLocnUpdate; the timestamp is when the fix was handled, not the
   * Location's own time.
   */
  private void didUpdateLocations ( Location curr ) {

    final String fcnTAG = TAG+".didUpdateLocations -- ";

    try {

      double lat = curr.getLatitude(); 
      double lon = curr.getLongitude();
        
      long timestamp = DateUtils.unixNowUTC();
      
      OffshoreSettingsManager.saveSetting( "GPS_Lat", lat );

      OffshoreSettingsManager.saveSetting( "GPS_Lon", lon );

      OffshoreSettingsManager.saveSetting( "GPS_Timestamp", timestamp );


      DeviceGPSLocnUpdate eve = new DeviceGPSLocnUpdate ( "didUpdateLocations" , lat, lon );

      BusHelper.post ( eve );

      CLogger.logAtPriority( LOCN_TAG,  Log.VERBOSE, "DeviceGPS; Location now: "+eve.getCoords() );

    } catch ( Exception e ) {
      CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, fcnTAG+"problem: ", e );
    }

    return;
  }
  
  private Context getContext ( ) {
    return OffshoreApp.getContext ( );
  }
  
  public static DeviceLocation getInstance ( ) {
    return DeviceLocation.instance;
  }
  
  /**
   * Returns seconds from the frequency setting (600 by default from init), or 30 when the override
   * is on; callers treat 0 as do not start.
   */
  private long getGPSInterval ( ) {
    
    String fcnTAG = TAG+".getGPSInterval -- ";
    
    long duration = SettingsManager.getSettingAsLongWithConversion( DeviceLocation.DEVICELOCN_GPSFREQUENCY_KEY );
    
    if ( isGpsIntervalOverriden() ) {
      CLogger.logAtPriority( TAG, Log.VERBOSE, fcnTAG+"Overriding GPS interval for testing, now: 30s" );
      duration = 30l;
    }
    
    return duration;
  }
  
  /**
   * Runs from the constructor: sets defaults (disabled, 600 s), registers the settings observer,
   * and marks initialized only if a fused client could be created; enabled is set true, so
   * isLocationEnabled then depends on the settings.
   */
  private void init ( ) {
    
    final String fcnTAG = TAG+".init";
    final String tag = fcnTAG+" -- ";

    try {

      RequestSource source = RequestSource.NATIVE;
      
      // A repeat call logs and returns; when no client was obtained initialized stays false, so
      // this guard lets a later call through.
      if ( isInitialized() ) {
        CLogger.logAtPriority( TAG, Log.ERROR, tag+"called more than once. EXITING now" );
        return;
      }
      
      clearState();
      
      // initialize the application's defaults
      OffshoreSettingsManager.setDefaultBoolean ( DeviceLocation.DEVICELOCN_ENABLED_KEY, false, fcnTAG, source, null );
      
      OffshoreSettingsManager.setDefaultLong( DeviceLocation.DEVICELOCN_GPSFREQUENCY_KEY, 600l, fcnTAG, source, null );
      
      addObserver();

      // check if good to go
      this.initialized = ( getLocationProvider() != null );

      this.enabled = true;

    } catch ( Exception e ) {
      CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, tag+"problem: ", e );
    }
    
    return;
  }
  
  public boolean isInitialized ( ) { return this.initialized ; }
  
  private void removeObserver ( ) {
    
    final String fcnTAG = TAG+".removeObserver -- ";

    try {
      SMNotifyChanges ref = OffshoreSettingsManager.getInstance ( );
      if ( null == ref )
        throw new IllegalStateException (fcnTAG+ "Unable to remove observer -- OffshoreSettingsManager not setup!" );
      ref.removeObserver ( this );
      
    } catch ( Exception e ) {
      CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, fcnTAG+"failed to remove SM-observer: ", e );
    }

    return;
  }
  
  /**
   * Only forgets the timer reference; stopping the timer is clearTimer's job.
   */
  public void clearTimerField()
  {
    
    synchronized ( lock ) {
      this.locationTimer = null;
    }
    return;
  }
  
  /**
   * Means permission is granted, not that GPS hardware is present; the per-version rule is in
   * LocationPermissions.hasLocnPermissions.
   */
  public synchronized boolean isGpsAvailable() 
  {
    
    return LocationPermissions.hasLocnPermissions();
    
  }
  
  private Handler createMainHandler ( )
  {
    return new Handler ( Looper.getMainLooper() );
  }
  
  /**
   * Lazily creates and caches the fused client; with no context nothing is cached, so a later call
   * tries again, and exceptions are logged and yield null.
   */
  private FusedLocationClient getLocationProvider ( )
  {
    final String fcnTAG = TAG+".getLocationProvider -- ";

    
    FusedLocationClient provider = null;

    try {
      do {

        if ( this.locationClient != null ) {
          provider = this.locationClient;
          break;
        }
        
        Context ctx = getContext();
        if ( null == ctx ) {
          CLogger.logAtPriority( TAG, Log.VERBOSE, fcnTAG+"'Context' is null => 'LocationProider' is also null!!" );
          break;
        }
        
        this.locationClient = LocationServices.getFusedLocationClient ( ctx );
        
        provider = this.locationClient;
        
      } while ( false );
    
    } catch ( Exception e ) {
      CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, fcnTAG+"problem: ", e );
    }

    if ( provider == null ) 
      CLogger.logAtPriority( TAG, Log.VERBOSE, fcnTAG+"returning null" );
    
    return provider;
  }
  
  /**
   * Turns off the in-memory switch; updateState then clears the timer because isLocationEnabled is
   * now false.
   */
  public void disable()
  {
    
    this.enabled = false;
    
    updateState ( );

  }

  /**
   * Turning the switch back on schedules an update only if the settings also allow it.
   */
  public void enable ( ) {
    
    this.enabled = true;
    updateState();

    return;
  }
  

  /**
   * Skips when already requesting; a failed start becomes an exception so that it is logged
   * through the same catch.
   */
  private void requestLocation ( ) {
    final String fcnTAG = TAG+".requestLocation -- ";
    
    if ( this.requestingUpdates )
      return;
    
    try {
      if ( !startGPSUpdates( ) )
        throw new IllegalStateException (fcnTAG+"failed to start updates" );
      
    } catch ( Exception e ) {
      CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, fcnTAG+"problem:  ", e );
    }
    return;
  }
  
  /**
   * Disable first so updateState clears the timer, then reset stops updates, clears state and
   * unregisters the observer, so settings changes no longer reach this object.
   */
  public void shutdown ( )
  {
    // disable further processing
    disable();
    
    reset();
  }
  
}
