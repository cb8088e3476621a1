package com.evledor.mobile.android.web;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;

import java.lang.ref.WeakReference;


/**
 ***************************************************************************************
 *  Keeps a weak reference to the current webview Android fragment (PWGWebViewFragment).<br/><br/>
 *
 *  Each new reference set clears any previous one.<br/><br/>
 ***************************************************************************************
 */
public class WebViewRefHolder {

  // static variables

  private final static String TAG = "j";

  private final static WebViewRefHolder INSTANCE = new WebViewRefHolder();

  /**
   * Static and weak: the holder never keeps the fragment alive, and get() may return null once it
   * has been collected.
   */
  private static WeakReference<PWGWebViewFragment> webViewRef;

  /** Private class ctor prevents instantiation from other classes. */
  private WebViewRefHolder() {

    clearRef();
  }


  /** Private method to clear any existing webviewfrag reference. 
    * 
    */
  private void clearRef() {

    if (webViewRef != null) {
      
      CLogger.logAtPriority( TAG, Log.WARN, "clearRef -- removing existing reference!" );      
      webViewRef.clear();
      webViewRef = null;
    }
  }

  /** Get an instance reference for this class. */
  public static WebViewRefHolder getInstance() {

    return INSTANCE;
  }


  /** Remove the existing reference if there is one. 
    * 
    */
  public void clear() {

    // Every access to webViewRef synchronizes on the single instance, so one monitor guards the
    // static field.
    synchronized (WebViewRefHolder.getInstance()) {
      
      clearRef();
    }
  }


  /** Get the currently referenced webview fragment. 
    * 
    */
  public PWGWebViewFragment getWebViewFragment() {

    synchronized (WebViewRefHolder.getInstance()) {
    
      PWGWebViewFragment result = (webViewRef != null) ? webViewRef.get() : null;
      
      if (result == null) {
        
        CLogger.logAtPriority( TAG, Log.WARN, "getWebViewRef() -- no valid reference (currently)" );        
      }

      return result;
    }
  }


  /** Allows an existing webview fragment reference to be set.
    * <b>note:</b> The existing reference will be cleared if it exists.
    * (If a null value is 'set', the result will be as if clear was called.)
    * @param webview - webviewfrag ref to make weak.
    * 
    */
  public void setWebViewFragment( PWGWebViewFragment webview ) {

    synchronized (WebViewRefHolder.getInstance()) {
      
      if (webViewRef != null) {
        
        // Re-enters the same monitor, which is allowed, and logs if the referent is gone.
        PWGWebViewFragment existingRef = getWebViewFragment();
        // Identity comparison: setting the same fragment again is a no-op. So is setting null
        // after the old referent was collected.
        boolean needsSet = (existingRef != webview);

        if (needsSet == false) {
          
          return; // early   
        }
      }
      
      clearRef();

      // A null argument leaves the holder cleared, the same as clear(), but is logged as
      // unexpected.
      if (webview == null) {

        CLogger.logAtPriority( TAG, Log.ERROR, "setWebViewFragRef -- setting a null WebFragRef. UNEXPECTED!" );

        return; // nothing to set, early!
      }      

      webViewRef = new WeakReference<PWGWebViewFragment>( webview );
    }
  }
}
