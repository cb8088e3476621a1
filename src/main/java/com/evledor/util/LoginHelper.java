package com.evledor.util;

import android.app.Activity;

import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.offshore.ported.ServerCredentials;

/**
 * Provides isolated methods for unique login related behaviours. 
 *
 */
public class LoginHelper {

  private static final String TAG = "LoginHlpr";

  
  // --------------------------------------------------------------------------------------
  
  
  /** 
   * Clears cached credentials, saves the shared settings and finishes the activity with RESULT_OK. 
   */
  public static void finishLogin(Activity act, String resultTag) {

    // clear the current ServerCredentials 'cached' key-value pairs...
    ServerCredentials.clearCachedSettings();
    
    // Settings are saved after the credential cache is cleared and before the activity finishes.
    PWSharedSettings.savePrefs();
    
    // setResult must come before finish for the caller to receive RESULT_OK.
    act.setResult( Activity.RESULT_OK );
    act.finish();
  }  
  
  
} // end public class LoginHelper()
