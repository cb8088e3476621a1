/*
 * Shows the splash layout and, once the permission flow reports a grant, builds the tile index
 * before moving on. proceedAfterPermission only sets a flag, and the next onResume then queues a
 * TileIndexBuildTask with this activity as its callback. processingFinished records the outcome
 * and posts a short delay thread to the main thread. When the delay ends, the navigation drawer
 * screen opens as a fresh task. The screen moves on whether the build succeeded or failed. Without
 * the grant, onResume only logs.
 */
package com.evledor.mobile.android.intro;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.R;
import com.evledor.offshore.intro.OffshorePermissionActivity;
import com.evledor.offshore.menu.NavDrawerActivity;
import com.evledor.offshore.task.TileIndexBuildTask;
import com.evledor.task.TaskCallback;

public class SplashActivity extends OffshorePermissionActivity implements TaskCallback {

	private static final String TAG = SplashActivity.class.getSimpleName();
  private IndexState indexState;

  private Thread delayThread = null;
  private boolean permissionsGranted = false;
  
  private void openNextScreen() {
    // update this Activity's class so next method returns the correct class-reference
    setActivityClass(NavDrawerActivity.getActivityClass());

    final Intent intent = new Intent ( getApplicationContext(), getActivityClass());
    // NEW_TASK together with CLEAR_TASK makes the drawer the root of a new task, so Back cannot
    // return to the splash, and finish ends this activity as well.
    intent.addFlags ( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
    startActivity ( intent );
    finish();

    return;
  }
  
  private synchronized void setIndexState ( IndexState newState ) {
    this.indexState = newState;
    CLogger.logAtPriority( TAG, Log.VERBOSE, "setIndexState -- updated to: "+this.indexState );
    return;
  }
  
  @Override
  protected void markCleanup() {
    // Clears the class that openNextScreen set, before the parent's cleanup runs.
    setActivityClass(null);
    super.markCleanup();
  }
  
  @Override
  protected void proceedAfterPermission() {
    // Only records the grant; the index build starts in the following onResume.
    permissionsGranted = true;
  }
  
  protected void runInitTask ( )
  {
	  TileIndexBuildTask indexBuilder = new TileIndexBuildTask();;
    // This activity is passed as the TaskCallback for the build's result, and each resume with the
    // grant queues another build.
    OffshoreApp.addTask ( indexBuilder, this );
  }
	
  protected void startDelayThread ( )
  {
    // A second call while the delay is still running does nothing.
    if ( this.delayThread == null ) {
      // lets us do something for a short period of time before calling onDelayFinished()
      this.delayThread = new Thread() {
        public void run () {
            boolean entered;
            // Five sleeps of 100 ms add up to the 500 ms delay; an interrupted sleep still counts
            // its step, so the loop always ends after five passes.
            int totalTimeMs = 0, waitMs = 100;
            entered = false;
            while ( !entered ) {
              try {
                Thread.sleep ( waitMs );
              } catch ( InterruptedException ie ) {
              }
              totalTimeMs += waitMs;
              if ( totalTimeMs == 500 )
                entered = true;
            }
            SplashActivity.this.delayThread = null; // MUST null this reference now
            // onDelayFinished, and so openNextScreen, runs on this background thread, not on the
            // main thread.
            SplashActivity.this.onDelayFinished();
          }
        };
      this.delayThread.start();
    }
    return;
  }
  
  protected void onDelayFinished ( ) { 
    openNextScreen();
    return;
  }
  
  public void processingFinished ( boolean success )
  {
    
    // Both results lead on to the next screen; only the recorded state differs.
    setIndexState( success ? IndexState.COMPLETED : IndexState.FAILED );
    
    Handler handler = createMainHandler();
    if ( handler == null ) {
      CLogger.logAtPriority( TAG, Log.ERROR, "processingFinished -- handler was null. Exiting!" );
      return;
    }
    handler.post ( new Runnable() {
      public void run() {
        startDelayThread();
      }
    });
    
    return;
  }

  @Override
  protected void loadLayout()
  {
    setContentView(R.layout.activity_splash);
  }

  @Override    
  protected void onResume () {
    super.onResume();
    if ( permissionsGranted ) {
      runInitTask();
    }
    else
      CLogger.logAtPriority( TAG, Log.INFO, "onResume -- permissions not granted!");
    new StringBuilder().append(getActivityName()).append(".onResume -- done.");
    return;
  }
  
  @Override
  protected void onStop () {
    super.onStop();
    markCleanup();
    return;
  }
  
  /**
   * code gives each state a fixed number from 0 to 3, in declaration order.
   */
  public enum IndexState {
    UNKNOWN ( 0 ), STARTED ( 1 ), COMPLETED ( 2 ), FAILED ( 3 );
    public final int code;
    private IndexState ( int code ) {
      this.code = code;
      return;
    }
    
  }

}
