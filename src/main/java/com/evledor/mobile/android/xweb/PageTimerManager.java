package com.evledor.mobile.android.xweb;

import android.os.Handler;

import com.evledor.mobile.android.util.CLogger;

import org.xwalk.core.XWalkView;

import java.util.HashMap;

/**
 * Times page loads of the Crosswalk web fragments (the PWXWebViewFragment twin of web.PageTimerManager).
 * Each fragment class that opens its browser gets a manager; a load timed for that class that has not
 * stopped within the timeout is reported to the fragment as a page timeout. One load is timed at a time.
 */
public class PageTimerManager {

  private static final String TAG = "{xpt}";

  private static final long PAGE_TIMEOUT_MS = 60 * 1000; // as web.PageLoadTimer's two phases together

  private static final HashMap<String, PageTimerManager> managers = new HashMap<String, PageTimerManager>();

  private static PageTimerManager running; // the manager timing the current load, or null

  private final Handler handler;

  private final PWXWebViewFragment fragment;

  private final Runnable timeout = new Runnable() {
    public void run() {
      synchronized (PageTimerManager.class) {
        running = null;
      }
      CLogger.infoWithTag( TAG, "page timed out for: " + fragment.getClassname() );
      fragment.dismissDialogFragment();
      fragment.onPageTimeout();
    }
  };

  public PageTimerManager( XWalkView view, Handler handler, PWXWebViewFragment fragment ) {
    this.handler = handler;
    this.fragment = fragment;
    synchronized (PageTimerManager.class) {
      managers.put( fragment.getClassname(), this );
    }
  }

  /** Starts timing a load for the fragment class, unless a load is being timed already. */
  public static synchronized void startTiming( String classname ) {
    PageTimerManager mgr = managers.get( classname );
    if (running != null || mgr == null || mgr.handler == null) {
      return;
    }
    running = mgr;
    mgr.handler.postDelayed( mgr.timeout, PAGE_TIMEOUT_MS );
  }

  /** Stops timing the current load (the page at url has stopped loading). */
  public static synchronized void stopTiming( String url ) {
    if (running != null) {
      running.handler.removeCallbacks( running.timeout );
      running = null;
    }
  }

  /** The page URL without its "#" fragment part. */
  public static String normalizeUrl( String url ) {
    int hash = (url == null) ? -1 : url.indexOf( '#' );
    return (hash < 0) ? url : url.substring( 0, hash );
  }

  /** Drops the fragment class's manager and stops a load it is timing. */
  public static synchronized void clear( String classname ) {
    PageTimerManager mgr = managers.remove( classname );
    if (mgr != null && mgr == running) {
      stopTiming( null );
    }
  }

  public static synchronized boolean isRunning() {
    return running != null;
  }
}
