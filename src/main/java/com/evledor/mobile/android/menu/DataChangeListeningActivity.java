package com.evledor.mobile.android.menu;

import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.offshore.OffshoreApp;
import com.evledor.task.TaskCallback;

/**
 * Common base class for UI Activities that want to receive callbacks when data changes.
 * The Activity registers itself with OffshoreApp while it is resumed, and unregisters when paused.
 */
public abstract class DataChangeListeningActivity extends PWFragmentActivityBase implements TaskCallback {

 /* tag for log msgs */
 private final static String TAG = DataChangeListeningActivity.class.getSimpleName();

 @Override
 protected void initActivity() {

  super.initActivity();

 }

 /**
  * Unregisters this Activity from OffshoreApp before pausing, so no results are posted to it
  * while it is not in the foreground.
  */
 @Override
 public void onPause() {
  // Clearing the registration before super.onPause() means no callback can reach this Activity
  // while it pauses or after it has paused.
  OffshoreApp.setDataChangeListeningActivity (null);
  super.onPause();
 }


 /**
  * Registers this Activity with OffshoreApp once it is resumed.
  */
 @Override
 public void onResume() {
  super.onResume();
  // Registration happens only after super.onResume() has completed, so callbacks never arrive
  // while the Activity is still resuming.
  OffshoreApp.setDataChangeListeningActivity (this);
 }


}
