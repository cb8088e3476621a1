package com.evledor.mobile.android.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.annotation.Keep;
import androidx.webkit.WebViewCompat;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.mobile.android.util.ThreadPrecheck;

import java.lang.reflect.Method;
import java.util.Map;

/*
 * This is a simple subclass of webview that does nothing more than provide a place to override various methods for extending webview functionality in
 * very focused ways. It also contains specific code which can identify a "broken" webview version as specified in BROKEN_WEBVIEW_92_STR.
 **/
@Keep
public class PWGWebView extends WebView
{
   private static final String TAG = PWGWebView.class.getSimpleName();

   private static final String INSTANCE_NOT_SET = "-not set-";
   private static final boolean SHOW_STACK_TRACE = false;

   // specific webview version info to track and report issue(s) found on
   private static final String BROKEN_WEBVIEW_92_STR = "92.0.4515.105"; // problematic
   private static final int BROKEN_WEBVIEW_VERSION_INT = 92;
   private static final String WORKING_WEBVIEW_92_STR = "92.0.4515.115";

   // fields
   private volatile boolean mCreated;
   private volatile boolean mDestroyed;
   private volatile String mInstance;

   private volatile int mMajorVersionNumber;
   private volatile String mWebViewPackage;
   private volatile String mWebViewVersion;
   private volatile boolean mBorkedWebview;

   /**
    * Default Ctor
    *
    * @param context
    */
   private PWGWebView(Context context)
   {
      super(context);
      // Every constructor runs init(). These constructors are private and pass no name, so their
      // instances are labelled "-not set-".
      init(null);
   }

   /**
    * Default Ctor with attribute set
    *
    * @param context
    * @param attrs
    */
   private PWGWebView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      init(null);
   }

   /**
    * Default Ctor with attribute set and default style attribute
    *
    * @param context
    * @param attrs
    * @param defStyleAttr
    */
   private PWGWebView(Context context, AttributeSet attrs, int defStyleAttr)
   {
      super(context, attrs, defStyleAttr);
      init(null);
   }

   /**
    * Ctor with instance name set
    *
    * @param context
    *           calling component's context
    * @param instance
    *           instance name/id
    */
   public PWGWebView(Context context, String instance)
   {
      super(context);
      init(instance);
   }

   // shared init code
   private void init(String instance)
   {
      mCreated = true; // false will be set in destroy
      mDestroyed = false;
      setInstance(instance);
      mMajorVersionNumber = 0;
      mWebViewPackage = null;
      mWebViewVersion = null;
      mBorkedWebview = false;

      // log instance creation...
      String lifecycle = getClassname() + " <ctor> -- ";
      // Creation and destruction are always logged at Log.ERROR, while pause and resume use
      // Log.WARN.
      wvLog(lifecycle + "created webview for " + mInstance, getLifecycleSeverity());

      // initiate retrieval and set of webview version information
      getWebviewVersion();
   }

   private int getLifecycleSeverity()
   {
      return Log.ERROR;
   }

   private int getLogSeverity()
   {
      return Log.WARN;
   }

   /**
    * @return true if web browser version = 92.0.4515.105
    */
   private boolean isBorkedWebview()
   {
      // This flag is only updated by setBorkedWebview(), which runs on each
      // getWebviewVersionInfo() lookup.
      return mBorkedWebview;
   }

   /**
    * @return true if web browser version = 92.0.4515.105
    */
   private boolean setBorkedWebview()
   {
      // This is an exact string match. "92.0.4515.115", any other version, or a null version all
      // give false.
      mBorkedWebview = BROKEN_WEBVIEW_92_STR.equals(mWebViewVersion);
      return isBorkedWebview();
   }

   private void wvLog(String msg, int level)
   {
      CLogger.logAtPriority(TAG, level, msg);
   }

   /**
    * Destroys the webview once; repeated calls are logged and ignored.
    */
   @Override
   public void destroy()
   {
      String lifecycle = TAG + ".destroy -- ";
      // The guard makes destroy() run once. The flags flip before super.destroy(), so a second
      // call during destruction is also ignored.
      if(mDestroyed)
      {
         // multiple calls! log and ignore
         wvLog(lifecycle + "already destroyed. IGNORING!", getLifecycleSeverity());
         return;
      }
      mCreated = false;
      mDestroyed = true;

      try
      {
         // A failure in ThreadPrecheck is only logged and never stops the platform call that
         // follows.
         ThreadPrecheck.initialize();
      }
      catch(Exception pe)
      {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, lifecycle + "problem: ", pe);
      }

      // actually destroy now
      super.destroy();

      // log instance destruction...
      wvLog(lifecycle + "destroyed webview for: " + mInstance, getLifecycleSeverity());
   }

   @Override
   public void evaluateJavascript(String script, ValueCallback<String> resultCallback)
   {
      super.evaluateJavascript(script, resultCallback);
   }

   protected String getClassname()
   {
      return TAG;
   }

   /**
    * @return package info of the current webview implementation, or null if unavailable
    */
   @SuppressLint("PrivateApi")
   public PackageInfo getCurrentWebViewPackageInfo()
   {
      String lifecycle = TAG + ".getCurrentWebViewPackageInfo -- ";
      PackageInfo result = null;
      // API 26 and above use WebViewCompat. Older versions call the static
      // WebViewFactory.getLoadedPackageInfo() through reflection, hence invoke(null). Any
      // reflection failure leaves the result null.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         result = WebViewCompat.getCurrentWebViewPackage(getContext());
      }
      else
      {
         // use reflection on older versions
         try
         {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Method method = factoryClass.getMethod("getLoadedPackageInfo");
            result = (PackageInfo)method.invoke(null);
         }
         catch(Exception pe)
         {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, lifecycle + "unable to use reflection to get version: ", pe);
         }
      }
      return result;
   }

   /**
    * @return Major/1st part only of version # or 0 if not found/valid
    */
   public int getWebviewVersion()
   {
      String lifecycle = TAG + ".getWebviewVersion -- ";

      // The major version is cached once it is non-zero. A failed or missing lookup leaves 0, so
      // the next call tries again.
      if(0 != mMajorVersionNumber)
      {
         // preserve/available! return
         return mMajorVersionNumber;
      }

      String version = getWebviewVersionInfo();
      int result = 0;
      if(null != version)
      {
         try
         {
            // Example: "92.0.4515.105" splits on dots to "92", giving 92. A non-numeric first part
            // throws, is logged, and returns 0.
            version = StringUtils.removeExtraDots(version);
            String[] parts = version.split("\\.");
            String strMajor = parts[0];
            result = Integer.valueOf(strMajor);
            mMajorVersionNumber = result;
         }
         catch(Exception e)
         {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, lifecycle + "problem parsing version string: ", e);
         }
      }
      return result;
   }

   public String getWebviewVersionInfo()
   {
      String metaKey = "~_" + TAG + ".getWebviewVersionInfo";
      // The version is cached once non-empty. While package info is unavailable, every call
      // repeats the lookup and re-evaluates the broken-version flag.
      if(!TextUtils.isEmpty(mWebViewVersion))
      {
         // pre-set! return cached values
         return mWebViewVersion;
      }

      // need us first time through...
      PackageInfo packageInfo = getCurrentWebViewPackageInfo();
      // Package name and version are saved to settings only when package info is found.
      if(null != packageInfo)
      {
         // have package info; get details available...
         mWebViewPackage = packageInfo.packageName;
         mWebViewVersion = packageInfo.versionName;

         // store version info in settings
         SettingsManager.addSettingNative("Internal_WebViewPackage", mWebViewPackage, metaKey);
         SettingsManager.addSettingNative("Internal_WebViewVersion", mWebViewVersion, metaKey);
      }
      // This runs even when the lookup failed. A null version leaves the flag false.
      setBorkedWebview();
      return mWebViewVersion;
   }

   @Override
   public void loadUrl(String url, Map<String, String> additionalHttpHeaders)
   {
      // call super code first
      super.loadUrl(url, additionalHttpHeaders);

      // log call to load
      CLogger.logAtPriority(TAG, Log.VERBOSE, "loadUrl -- " + "*** called for url: " + url);
   }

   @Override
   public void onPause()
   {
      String lifecycle = getClassname() + ".onPause -- ";
      wvLog(lifecycle + "for " + mInstance, getLogSeverity());

      try
      {
         ThreadPrecheck.initialize();
      }
      catch(Exception pe)
      {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, lifecycle + "problem: ", pe);
      }
      super.onPause();
   }

   @Override
   public void onResume()
   {
      String lifecycle = getClassname() + ".onResume -- ";
      wvLog(lifecycle + "for " + mInstance, getLogSeverity());

      try
      {
         ThreadPrecheck.initialize();
      }
      catch(Exception pe)
      {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, lifecycle + "problem: ", pe);
      }
      super.onResume();
   }

   public void setInstance(String inst)
   {
      // A null or empty name becomes "-not set-", so lifecycle logs always carry a label.
      if(TextUtils.isEmpty(inst))
      {
         inst = INSTANCE_NOT_SET;
      }
      mInstance = inst;
   }

   @Override
   public void stopLoading()
   {
      // The version is refreshed first, so the check works even if the lookup during construction
      // failed.
      getWebviewVersion();

      // On the one broken version stopLoading() does nothing. Every other version reaches the
      // platform call.
      if(!isBorkedWebview())
      {
         // standard execution path; skipped on the known broken version
         super.stopLoading();
      }
   }

}
