/*
 * Hosts a Crosswalk XWalkView inside a fragment. It takes the view from asynchronous runtime
 * start-up, through setup, to page loading and teardown, and carries messages between native code
 * and page script in both directions. onActivityCreated starts XWalkInitializer.initAsync. The
 * listener callbacks set volatile flags, and updateCurrentState turns those flags into a
 * PWXWebViewState under the shared static sWebviewLock. actionState then reacts: INIT_COMPLETE
 * starts runSetup, which posts setupWebview to the UI thread. That runs openBrowser, then
 * setupWebviewInternals, then doLoadUrl. Native code reaches the page through inject_* scripts
 * posted via the handler, and the page reaches native code through
 * AndroidFragmentBridge.nativeMethod, whose calls are counted in mJSAPILockCount until
 * inject_unblockJSApi balances them. Teardown runs cleanupFragment, doCleanupWebview,
 * closeBrowser, then cleanupComplete, which ends in reset.
 */
package com.evledor.mobile.android.xweb;

import com.evledor.util.AppHelper;
import com.evledor.mobile.android.util.JsonUtils;
import com.evledor.mobile.android.util.ThreadPrecheck;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.BackKeyListener;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.RelativeLayout;

import com.evledor.mobile.android.testserver.TestServerConfig;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import app.settings.PwSettings;
import com.evledor.mobile.android.util.SentryLogger;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.NotOverriddenException;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.mobile.android.util.PWFragmentBase;
import com.evledor.mobile.android.util.SettingsException;
import com.evledor.mobile.android.web.WebClientListener;
import com.evledor.mobile.android.web.WebViewErrorReason;
import com.evledor.mobile.android.webfrag.RefreshMode;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.R;
import com.evledor.offshore.menu.MenuActivity;
import com.evledor.offshore.ported.UploadPaths;
import com.evledor.offshore.pref.mgr.DataManager;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;
import com.evledor.offshore.pref.mgr.PrefValueFormatter;
import com.evledor.offshore.utils.FileNameUtils;
import com.evledor.offshore.xweb.OXWalkResourceClient;
import com.evledor.util.OKDialog;
import com.evledor.util.PWConnectionHelper;
import com.evledor.util.PWDialogFragmentBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.webkit.JavascriptInterface;
import org.xwalk.core.XWalkInitializer;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkSettings;
import org.xwalk.core.XWalkView;
import org.xwalk.core.internal.XWalkSettingsInternal;
import org.xwalk.core.internal.XWalkViewBridge;

/**
 * Base class for extended fragments providing Crosswalk webview
 * related functionality.
 *
 */
@Keep
public abstract class PWXWebViewFragment extends PWFragmentBase
		                                      implements XWalkInitializer.XWalkInitListener,
		                                            WebClientListener,
		                                                 BackKeyListener {

	// Useful logging tags
	private static final String TAG = PWXWebViewFragment.class.getSimpleName();
	/**
	 * Log tags for the touch listener, for JS-API lock counting, for injection summaries and for
	 * cache-mode loads.
	 */
	private static final String TOUCH = "vT^";
	private static final String JSAPI_TAG = "JS.Api";
	private static final String INJECT_TAG = "%Inject";
	private static final String CACHE_LOAD = "CacheLoad";

	// BRIDGE NAME; used in several places; make constant
	private static final String FRAGMENT_BRIDGE_NAME = "android";

	// Used for the bridge, which is to the 'window' javascript object
	private static final String WINDOW = "window.";

	// Used for Javascript calls (not related to java bridge)
	public static final String JS_FUNC_START = "(function () { ";
	/**
	 * Every injected script sits between JS_FUNC_START and JS_FUNC_END as an immediately invoked
	 * function. This keeps variables such as healthCheckResult local, and it means the 'return'
	 * emitted by doHealthCheck leaves only that function, skipping the callback after it.
	 */
	public static final String JS_FUNC_END = "})();";
	/**
	 * JS_TRY_START is closed by JS_TRY_END, which logs to the console, or by JS_TRY_END_SILENT.
	 * Several inject_ methods close it with their own catch instead, which reports the failure
	 * through window.android.setHealthCheckResult.
	 */
	public static final String JS_TRY_START = "try { ";
	public static final String JS_TRY_END = " } catch(err) { console.log('caught exception: '+err); } ";
	public static final String JS_TRY_END_SILENT = " } catch(err) {} ";

	// Constants
	private static final boolean PAUSE_WEBVIEW = false;
	/**
	 * Passed to showHideWV by resumeXWalkView, so a resume calls XWalkView.onShow.
	 */
	private static final boolean SHOWHIDE_WEBVIEW = true;
	/**
	 * Appended after "window.", so callbacks take the form
	 * window.app.client.response.receivedData(...), updatedData(...) or updatedSettings(...).
	 */
	private static final String FRAGMENT_JS_INTERNAL_CALLBACK_NAME = "app.client.response.";
	/**
	 * Title of the flight-mode alert built in createFlightModeAlert.
	 */
	public static final String CONNECT_FAILURE = "Cannot connect to Windly. ";
	private static final boolean LOG_LOAD = false;

	// Instance number; used, potentially, as an aid when logging
	private volatile String mUnique;
	
	// Allows control over whether loading spinner is shown or not
	public enum LoadSpinnerState {UNSET, TRUE, FALSE};
	/**
	 * Only the first request that showHideLoadingSpinner sees after a webview exists is recorded
	 * here; later requests leave the value unchanged.
	 */
	private LoadSpinnerState mLoadSpinnerState = LoadSpinnerState.UNSET;

	// Receives the uri picked by the file chooser
	private ValueCallback<Uri> mFileChooserCallback = new ValueCallback<Uri>() {
		@Override
		public void onReceiveValue(Uri uri) {
			// Earlier image state is cleared before the null check, so a cancelled pick (null uri)
			// leaves nothing stale behind. A non-null uri goes to setImageUri, which resizes or
			// saves the image and then calls the page callback.
			clearImageUri();

			if (null == uri) {
				CLogger.logAtPriority(TAG, Log.ERROR, "onReceiveValue -- got null. Ignoring...");
				return;
			}

			setImageUri(uri);
		}
	};

	// Member vars
	private String mLastCallbackName;
	/**
	 * Set to "UNKNOWN" by setupFragment and returned unchanged by getWindowTitle.
	 */
	private String mWindowTitle;
	protected Bundle mExtras;
	/**
	 * Non-null only while a forced refresh is posted; reloadCurrPage uses it to ignore re-entrant
	 * requests until the runnable has finished.
	 */
	private Runnable mRefreshPageRunnable;

	/**
	 * init sets this to false and no code here sets it to true, so the client-app branches in
	 * setCacheMode and handleConnectionError depend on a subclass overriding isClientApp.
	 */
	private boolean mIsClientApp;
	private boolean mIsOffshoreApp;
	/**
	 * Incremented once per bridge request inside the runnable posted by nativeMethod, and
	 * decremented by unlockJSApi for RequestSource.BRIDGE. A balanced request returns it to 0, and
	 * nativeMethod's finally injects an extra unlock whenever it is non-zero.
	 */
	private AtomicInteger mJSAPILockCount = new AtomicInteger();

	/**
	 * Counts live instances across the process. init(true) adds one, and init(false) through reset
	 * removes one, never going below 0. With sLimitInstances on, a third live instance makes the
	 * count 3; since 2 < 3, a warning is logged, and when debugging is enabled a SettingsException
	 * is thrown from the constructor.
	 */
	private static volatile int sInstanceCount = 0;
	private static boolean sLimitInstances = true;

	private static final boolean sEnableAppCache = false;

	// User agent values
	private static String mDefaultUA;

	// Convenience dialog ref
	private PWDialogFragmentBase mErrorDialog;
	
	// Javascript injection logging
	private boolean mShowBridgeLogs;

	// Requests focus for the webview on touch, so the soft keyboard can appear
	private View.OnTouchListener mTouchListener;

	// Holds reference to file path (and scheme) to resized or requested image
	private String mImagePath;
	/**
	 * hasImageUri is true only when mImageUriUpdated is set and mImageUri is non-null.
	 * clearImageUri resets these fields together with mImagePath, which holds the resized or saved
	 * copy's path.
	 */
	private Uri mImageUri;
	private boolean mImageUriUpdated;

	/**
	 * Checked by hasPickerPermissions before showFileChooser opens the chooser.
	 */
	private static String READ_EXTERNAL_PERMISSION = "android.permission.READ_EXTERNAL_STORAGE";

	// lock for setup process
	private static final Object sSetupLock = new Object();
	/**
	 * Created at most once per instance, under sSetupLock, and never cleared. Later INIT_COMPLETE
	 * passes through actionState, for example on each onResume, therefore never start a second
	 * waiting thread.
	 */
	private Thread mSetupThread;

	// lock for synchronize webview object
	private static final Object sWebviewLock = new Object();
	/**
	 * sWebviewLock is static, so state changes and teardown are serialized across every instance.
	 * sLoadLock serializes the posted load runnables and the static sRequestNumber counter they
	 * increment.
	 */
	private static final Object sLoadLock = new Object();

	// Caching
	//
	// <<<<<<<<<<<<< IMPORTANT NOTE
	// <<<<<<<<<<<<< The values of these constants MUST match equivalent XWalk values ;-)
	private int LOAD_DEFAULT = -1;
	/**
	 * These values go straight into XWalkSettings.setCacheMode.
	 */
	private int LOAD_NO_CACHE = 2;
	private int LOAD_CACHE_ONLY = 3;
	private int LOAD_CACHE_ELSE_NETWORK = 1;

	/**
	 * Starts at LOAD_DEFAULT. loadUrlNoCache sets LOAD_NO_CACHE just before a load, and each
	 * posted load in loadThisUrl resets it to LOAD_DEFAULT after calling loadUrl, so a no-cache
	 * request affects one load only.
	 */
	private int mCacheMode;

	// Member vars
	private volatile PWXWebViewState mWebViewState;

	// Set once the crosswalk runtime has completed its "init" procedure
	private volatile boolean mWebViewInited;

	// Set once we have completed "setup" of the webview
	private volatile boolean mWebviewReady;

	// Set if the crosswalk runtime failed to initialize
	private volatile boolean mWebviewSetupFailed;

	// Used to determine if web-views browser context (fragment) is destroyed
	// (we set this boolean when WebView has been closed)
	private volatile boolean mWebviewDestroyed;

	// Used internally in determination of fragment lifecycle actions; relates to cleanup of webview/fragment
	private volatile boolean mCleanupComplete;
	/**
	 * cleanupFragment returns early while either flag is set. setupFragment clears both, so a
	 * fragment set up again can be cleaned up again.
	 */
	private volatile boolean mCleanupInProgress;

	// set to true, once a page has finished loading
	private boolean mAnyContentLoaded;
	/**
	 * Set in onResume and cleared in onPause.
	 */
	private volatile boolean mOnResumeFired;
	/**
	 * Set by resumeXWalkView and cleared by pauseXWalkView. When debugging is enabled, a posted
	 * load that finds it false is abandoned.
	 */
	private volatile boolean mWebViewResumed;
	// so we know we have issued a callback for background initialization but not setup yet
	private volatile boolean mWebViewBkgrdInitStarted;

	/**
	 * Guards setupFragment against repeat calls; reset, through init(false), clears it.
	 */
	private volatile boolean mSetupComplete;
	// allows disabling autocomplete for webview
	private boolean mDisableAutocomplete;

	
	// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
	// ............................................................
	//       
	//      IMPORTANT: webview fragment object reference
	//
	private XWalkView mXWalkView;
	// + + + + + + + + + + + + + + + + + + + + + + + + + + + + + + + + +
	
	// Used in bridge methods
	private final String HEALTH_CHECK_OK = "OK";
	/**
	 * setHealthCheckResult compares the page's result with HEALTH_CHECK_OK, which matches the
	 * literal 'OK' tested by the script from doHealthCheck.
	 */
	private final String HEALTH_CHECK_FAILED = "FAILED";
	
	// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
	//    WEB-ENGINE
	//
	private XWalkResourceClient mResourceClient;
	/**
	 * Both clients are attached in addInterfaces. closeBrowser calls cleanup on them when they
	 * implement the cleanup interfaces, then drops them.
	 */
	private PWXWalkWebClient mWebClient;
	private XWalkInitializer mXWalkInitializer;
	/**
	 * Integer part of getAPIVersion, parsed in setupWebviewInternals, so "7.0" becomes 7; it stays
	 * 0 if parsing fails. A value of 6 sends settings calls through reflection, 7 or above uses
	 * XWalkSettings directly, and any other value makes setCacheMode return false.
	 */
	private int mApiVersion;
	private String mXWalkVersion;
	private String mPageURL;
	/**
	 * Created by setupCookies at the end of setup and flushed by closeBrowser before the view is
	 * destroyed.
	 */
	private XWalkCookieStore mXWalkCookieMgr;
	/**
	 * Layout container for the webview; showHideWebview toggles its visibility, and cleanup sets
	 * it to null.
	 */
	private RelativeLayout mWebArea;

	// ... ... ... ... ... ... ... ... ... ... ... ... .... ... ... ... .... ... ... ... ...

	// ************************************************************
	// *           Initial URL/page loading - related             *
	// ************************************************************
	//
	// Holds last URL requested; once webview is in "ready" state, that url is loaded
	//
	private static String mURLRequested;
	//
	// ... ... ... ... ... ... ... ... ... ... ... ... .... ... ... ... .... ... ... ... ...

	// number of times permissions for the file chooser have been requested
	private int mRequestChooserPermsCount;

	// used to display total number of requests seen so far
	private static int sRequestNumber;

	// Timer related
	private PageTimerManager mPageTimerMgr;

	/**
	 * Built once in the static block below and joined by unlockBridge.
	 */
	private static String mUnlockJSApiPrefix;
	private static String mUnlockJSApiSuffix;

	static {
		// The two halves form "setTimeout(function() { window.app.client.response.done(); }, 1);
		// ". The done() call therefore runs in a later script task, after the injected wrapper
		// around it has finished.
		final StringBuilder sb = new StringBuilder(200);

		sb.append("setTimeout(function() { ");
		sb.append(WINDOW);
		sb.append("app.client.response.done(); ");

		mUnlockJSApiPrefix = sb.toString();
		sb.setLength(0);
		sb.append("}, 1); ");
		mUnlockJSApiSuffix = sb.toString();
	}

	//
	//          Public methods
	//

	public PWXWebViewFragment() {
		// init(true) gives the instance a fresh UUID for getInstance and adds it to
		// sInstanceCount.
		init(true);
	}

	public void destroyXWalkView() {
		// The public no-argument teardown, pause and resume entry points always throw; the
		// fragment drives these steps itself through cleanupFragment and the lifecycle methods.
		throw new NotOverriddenException("Don't call me, the fragment does this!");
	}

	/**
	 * Closes web browser, destroying the underlying Crosswalk object.
	 *
	 * Crosswalk <b>warns</b> that once called, the Crosswalk object should
	 * no longer be used. In short, caller should ensure this method is only
	 * called once shutting down WebView.
	 */
	private void closeBrowser(final String details) {
		// mWebViewInited is cleared first, so getWebView returns null to every other caller while
		// teardown is in progress.
		ThreadPrecheck.assertMain();

		synchronized (sWebviewLock) {
			mWebViewInited = false;
			String inited = " . mWebViewInited: " + mWebViewInited;
			String ready = " . mWebviewReady: " + mWebviewReady;

			if (null != mXWalkView) {
				// Cookies are flushed before loading stops and the view is destroyed.
				if (null != mXWalkCookieMgr) mXWalkCookieMgr.flushCookieStore();
				stopBrowser(mXWalkView);
				disableWebviewDebugging();

				try {
					XWalkSettings settings = mXWalkView.getSettings();
					if (null != settings) {
						settings.setSupportZoom(false);
						settings.setBuiltInZoomControls(false);
					}

					// now remove js interfaces
					if (6 == mApiVersion) {
						// API version 6 removes the bridge by passing nulls to
						// addJavascriptInterface; other versions remove it by the name from
						// getJSBridgeName, so that name must match the one used in setupJSBridge.
						mXWalkView.addJavascriptInterface(null, null);
					} else {
						String bridgeName = getJSBridgeName();
						mXWalkView.removeJavascriptInterface(bridgeName);
					}

					if (null != mResourceClient) {
						if (mResourceClient instanceof ResourceClientListener) {
							((ResourceClientListener)mResourceClient).cleanup();
						}
						mResourceClient = null;
					}
					if (null != mWebClient) {
						if (mWebClient instanceof CleanableWebClient) {
							((CleanableWebClient)mWebClient).cleanup();
						}
						mWebClient = null;
					}

					mXWalkView.setOnTouchListener(null);   // clear touch listener
					mXWalkView.setVisibility(View.GONE);
				} catch (Exception e) {
					CLogger.errorWithThrowable(TAG, "closeBrowser -- problem removing interfaces etc", e);
				} finally {
					// The finally block makes onDestroy and the clearing of references happen even
					// when removing interfaces or clients threw an exception.
					try {
						mWebviewReady = false;
						String ready1 = " . mWebviewReady: " + mWebviewReady;

						// now...destroy the darn thing!
						mXWalkView.onDestroy();

						mXWalkView = null;
						mXWalkInitializer = null;   // allows references held by crosswalk to be cleared

						// Once this flag is set, updateCurrentState reports DESTROYED whatever the
						// other flags hold, because reset does not clear it.
						mWebviewDestroyed = true;
						CLogger.debug(TAG, getInstance() + "closeBrowser() -- destroyed webview");
					} catch (Exception e2) {
						SentryLogger.errorWithThrowable(TAG, "closeBrowser -- problem destroying webview", e2);
					}
				}

				CLogger.infoWithTag(TAG, "closeBrowser() -- DONE");
			}

			// Page timers for this class name are cleared even when the view was already null.
			PageTimerManager.clear(getClassname());
		}
	}

	public void dismissDialogFragment() {
		// The field is copied to a local first. The dialog is dismissed only if it is showing, and
		// the reference is dropped either way.
		PWDialogFragmentBase dialog = mErrorDialog;
		if (null == dialog) return;

		if (dialog.isShowing()) {
			mErrorDialog.dismiss();
		}
		mErrorDialog = null;
	}

	private void cleanupErrorDialog() {
		dismissDialogFragment();
	}
	
	/**
	 * Attempts to cleanup objects to minimize odd side-effects, to only be called
	 * after Crosswalk runtime has been destroyed.
	 */
	private void cleanupComplete() {
		// The order matters. The fragment is unregistered first, then super.cleanupFragment runs,
		// then mCleanupComplete is set, which stops later cleanupFragment calls. Next, reset runs
		// init(false), which decrements sInstanceCount and clears the flags. Last,
		// updateCurrentState recomputes the state, which becomes DESTROYED because
		// mWebviewDestroyed survives the reset.
		try {
			updateWebFragRef(false);
			CLogger.debug("f!!", getInstance() + TAG+".cleanupComplete - about to call: super.cleanupFragment ...");
			super.cleanupFragment();

			mCleanupComplete = true;
			reset();
			updateCurrentState();
		} catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in cleanupComplete", e);
		}
	}

	/**
	 * Each instance of this fragment (and any derived fragment) is unique. Returns
	 * identification string for instance.
	 */
	public String getInstance() {
		// For example, a UUID u gives "i#u " with a trailing space, so it can prefix log messages
		// directly.
		return String.format(Locale.US, "i#%s ", mUnique);
	}

	/**
	 * These are static synchronized, while init also holds sWebviewLock, so count changes are
	 * serialized both ways.
	 */
	private static synchronized void increment() {
		sInstanceCount++;
	}

	private static synchronized void decrement() {
		sInstanceCount--;
	}

	/**
	 * Called to perform initialize.
	 *
	 * @param newInstance set to true for a new instance of fragment;
	 *                    set to false to clear variables when the instance is reset
	 *                    (see method reset).
	 */
	private void init(boolean newInstance) {
		// For a new instance, the UUID is assigned and the count incremented. For a reset, the
		// UUID is kept and the count decremented only while it is positive. Both paths then reset
		// the view references, the API version, the cache mode and all state flags to their
		// starting values.
		synchronized (sWebviewLock) {
			if (newInstance) {
				mUnique = UUID.randomUUID().toString();
				increment();
			} else if (0 < sInstanceCount) {
				decrement();
			}
			CLogger.debug(TAG, "init -- instance count now: " + sInstanceCount + " ; latest instance: " + getInstance());

			// Example: with a count of 3, the test 2 < 3 holds, so a warning is logged, and the
			// constructor throws when debugging is enabled.
			if (sLimitInstances && 2 < sInstanceCount) {
				String prefix = getInstance()+TAG + ".init() -- ";
				String msg = prefix + "too many instances of PWXWebViewFragment!?";
				CLogger.logAtPriority(TAG, Log.WARN, msg);

				if (AppUtils.isDebugEnabled()) {
					CLogger.logAtPriority(TAG, Log.WARN, prefix+"(DBG) now throwing...");
					throw new SettingsException(msg);
				}
			}

			mWebArea = null;
			mXWalkView = null;
			mXWalkInitializer = null;

			mApiVersion = 0;
			mXWalkVersion = null;
			mWebViewResumed = false;
			mOnResumeFired = false;

			mResourceClient = null;
			mWebClient = null;

			mCacheMode = LOAD_DEFAULT;
			mWebViewBkgrdInitStarted = false;
			mWebViewInited = false;
			mWebviewReady = false;
			mWebviewSetupFailed = false;
			mWebViewState = PWXWebViewState.UNKNOWN;
			mTouchListener = null;

			mSetupComplete = false;
			// track content loading; set when a page finishes loading
			mAnyContentLoaded = false;

			mIsClientApp = false;
			// The offshore flag is read from AppHelper on every init, including resets.
			mIsOffshoreApp = AppHelper.isOffshore();

			dismissDialogFragment();  // safe to call anytime

			// Allow javascript injection sending to display info
			try {
				// If the setting cannot be read, mShowBridgeLogs keeps its previous value, which
				// is false for a new instance.
				mShowBridgeLogs = SettingsManager.getSettingAsBoolean("App_EnableBridgeLogging");
			} catch (Exception e) {
				String msg = "init -- failed to get setting for key: " + "App_EnableBridgeLogging";
			}
		}
	}

	private boolean hasPickerPermissions() {
		// Checks READ_EXTERNAL_STORAGE against the hosting activity through
		// ContextCompat.checkSelfPermission.
		return (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getActivity(), READ_EXTERNAL_PERMISSION));
	}

	private boolean needsPickerPermission() {
		return !hasPickerPermissions();
	}

	private void logTouchEvent(MotionEvent event) {
	}

	//
	//          Protected methods
	//

	/**
	 * Actions state of this fragment instance.
	 */
	private void actionState() {
		// Called from onXWalkInitCompleted and on every onResume. UNKNOWN and INIT_STARTED wait
		// for a later callback. INIT_COMPLETE starts setup, and READY resumes the view. FAILED,
		// DESTROYED or any other state hides the spinner, then shows a toast if the fragment is
		// visible or finishes the fragment if it is not.
		PWXWebViewState state = getCurrentState();
		String msg = "actionState -- PWXWebViewState = " + state.toString();
		CLogger.debug(TAG, getInstance()+msg);

		switch (state) {
			case UNKNOWN: // fall through
			case INIT_STARTED:
				break;
			case INIT_COMPLETE: {
				msg = getInstance()+"actionState -- starting setup";
				runSetup();
				break;
			}
			case READY: {
				msg = "actionState -- ready...";
				resumeXWalkView(getWebView());
				break;
			}
			default: {
				// in failed or other states, treat same
				showHideLoadingIndicator(false);
				msg = "actionState -- FAILED; ";
				msg += "Unable to display content.";

				if (isVisible()) {
					AppUtils.showToastFromFrontmost("Unable to display content.");
				} else {
					finishFragment();
				}
				break;
			}
		}
	}

	/** Starts (once) a thread that waits for the webview to be inited, then sets it up. */
	private void runSetup() {
		// The lock together with the null check means at most one waiter thread per instance.
		synchronized (sSetupLock) {
			if (null == mSetupThread) {
				mSetupThread = new Thread() {
					static final String THRD_TAG = "Web-init";

					@Override
					public void run() {
						int count = 1;
						// Polls every 100 ms. Since onXWalkInitCompleted sets mWebViewInited
						// before calling actionState, the loop normally exits at once. Interrupts
						// are swallowed so the thread keeps waiting, and the count only feeds the
						// debug log.
						while (!mWebViewInited) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								// keep waiting
							}
							count++;
							CLogger.logAtPriority(THRD_TAG, Log.DEBUG, String.format(Locale.US, "%d. Webview inited? %s", count, mWebViewInited));
						}
						doSetupWebview("runSetup");
					}
				};
				mSetupThread.start();
			}
		}
	}

	/** Runs the webview setup on the main thread. */
	private void doSetupWebview(final String caller) {
		// Wraps setupWebview so that any exception is logged and the thread name is restored
		// rather than propagating onto the UI thread.
		Runnable r = new Runnable() {
			private final static String RUNNABLE_TAG = "WVF-webview-init";

			@Override
			public void run() {
				String old = Thread.currentThread().getName();
				Thread.currentThread().setName(RUNNABLE_TAG);

				try {
					CLogger.infoWithTag(RUNNABLE_TAG, "Attempting to setup webview. Called from: " + caller);
					setupWebview();
					CLogger.infoWithTag(RUNNABLE_TAG, "    ... webview setup up!");
				} catch (RuntimeException re) {
					CLogger.errorWithThrowable(RUNNABLE_TAG, "problem setting up webview", re);
				} catch (Exception e) {
					CLogger.errorWithThrowable(RUNNABLE_TAG, "problem setting up webview", e);
				} finally {
					Thread.currentThread().setName(old);
				}
			}
		};

		// Without a parent activity the runnable is never posted, so setup does not happen and the
		// state stays INIT_COMPLETE until a later actionState.
		Activity activity = getParentActivity();
		if (null != activity) {
			activity.runOnUiThread(r);
		} else {
			CLogger.logAtPriority(TAG, Log.ERROR, "doSetupWebview -- activity is null. FATAL.");
		}
	}

	private void setupWebview() {
		ThreadPrecheck.assertMain();

		try {
			// Repeat calls after a successful setup return here without doing anything.
			if (mWebviewReady) {
				CLogger.debug(TAG, "setupWebview -- " + "WARNING: mWebviewReady is true! Exiting...");
				return;
			}

			// The reason stays "finishing" unless the activity is null, so both finishing cases
			// log the same reason.
			String reason = "finishing";
			boolean stop = false;

			if (fragmentIsFinishing()) {
				CLogger.infoWithTag(TAG, "setupWebview -- " + "STOPPED: fragmentIsFinishing!");
				stop = true;
			}

			Activity activity = getParentActivity();
			if (null == activity) {
				CLogger.infoWithTag(TAG, "setupWebview -- " + "STOPPED: activity is null!");
				reason = "null activity";
				stop = true;
			} else if (activity.isFinishing()) {
				CLogger.infoWithTag(TAG, "setupWebview -- " + "STOPPED: activity is finishing!");
				stop = true;
			}

			if (stop) {
				CLogger.logAtPriority(TAG, Log.WARN, "setupWebview -- stopping setup; reason: " + reason);
				return;
			}

			// The state is recomputed right after openBrowser, because resumeXWalkView and
			// fixSoftKeyboard act only when webviewReady reports READY.
			mWebviewReady = openBrowser();
			updateCurrentState();
			resumeXWalkView(mXWalkView);

			String dump = "setupWebview -- " + "settings dump: ";
			String inited = " . mWebViewInited: " + mWebViewInited;
			String ready = " . mWebviewReady: " + mWebviewReady;
			String resumed = " . mWebViewResumed: " + mWebViewResumed;

			// On success the fragment registers itself and loads the requested or default url. On
			// failure, processWebError reports WEBVIEW_INIT_FAILED after its 1 s delay.
			if (mWebviewReady) {
				fixSoftKeyboard();
				updateWebFragRef(true);
				doLoadUrl();
			} else {
				CLogger.logAtPriority(TAG, Log.ERROR, "setupWebview -- " + "setup failure!");
				processWebError(WebViewErrorReason.WEBVIEW_INIT_FAILED);
			}
		} catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "Problem in setupWebview", e);
			updateCurrentState();
		}
	}

	private boolean openBrowser() {
		ThreadPrecheck.assertMain();

		boolean result;

		// Holds sWebviewLock so that setup cannot interleave with closeBrowser or a state update.
		synchronized (sWebviewLock) {
			result = false;

			try {
				if (null != mXWalkView) {
					boolean setupOK = setupWebviewInternals();
					// The page timer manager is created only after the internal setup succeeds;
					// any exception makes the result false.
					if (setupOK) {
						CLogger.infoWithTag(TAG, "openBrowser -- " + "creating a new XWalkPageTimerMgr");
						mPageTimerMgr = new PageTimerManager(mXWalkView, getHandler(), this);
					}
					result = setupOK;
				} else {
					CLogger.error(TAG, "openBrowser -- " + "mXWalkView is null. FATAL. Exiting...");
				}
			} catch (Exception e) {
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "openBrowser -- " + "problem: ", e);
			}
		}

		return result;
	}

	/** Makes the webview request focus when touched, so the soft keyboard can be shown. */
	private void fixSoftKeyboard() {
		boolean ready = webviewReady();
		String viewMsg = "fixSoftKeyboard -- mXWalkView: " + mXWalkView;
		String readyMsg = "fixSoftKeyboard -- webviewReady(): " + ready;

		if (null != mXWalkView && ready) {
			// The listener requests focus on ACTION_DOWN or ACTION_UP only when the view lacks it,
			// so an input field can raise the soft keyboard.
			mTouchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					logTouchEvent(event);

					int action = event.getAction();
					if ((MotionEvent.ACTION_DOWN == action || MotionEvent.ACTION_UP == action) && !view.hasFocus()) {
						CLogger.infoWithTag(TOUCH, "OnTouchListener -- requesting focus");
						view.requestFocus();
					}

					// Returning false leaves the event unconsumed, so the webview still handles
					// the touch itself.
					return false;
				}
			};
			mXWalkView.setOnTouchListener(mTouchListener);
			return;
		}

		CLogger.infoWithTag(TAG, "fixSoftKeyboard -- webview not ready. Ignoring!!!");
	}

	private void loadUsingCache(XWalkView view, String url) {
		// testForConnection also pushes the network state into the webview before the mode is
		// chosen.
		boolean connected = testForConnection();
		// no need to set caching for local urls
		boolean isLocalUrl = url.startsWith("file://");
		if (!connected && !isLocalUrl) {
			// set caching only if remote-load
			setCacheMode(LOAD_CACHE_ONLY);
		} else {
			// reset caching
			setCacheMode(LOAD_DEFAULT);
		}

		CLogger.infoWithTag(CACHE_LOAD, "loadUsingCache -- loading this url: " + url);
		loadThisUrl(view, url);
	}

	public static String getDefaultUserAgent() {
		return mDefaultUA;
	}

	private String unlockBridge(final String funcName) {
		// Produces the same done() script for every funcName.
		final StringBuilder sb = new StringBuilder(200);

		sb.append(mUnlockJSApiPrefix);
		sb.append(mUnlockJSApiSuffix);

		return sb.toString();
	}

	
	/** Gets the currently loading spinner instance, or null if cannot find one. */
	private View getLoadingSpinner() {
		// Returns null, after logging, when the fragment has no view or the layout lacks the
		// spinner id.
		View v = null;

		try {
			v = findViewByIdForFragment(getId_Spinner()) ;
		} catch (Exception e) {
			CLogger.errorWithThrowable(TAG, "problem in getLoadingSpinner", e);
		}
		
		if (null == v) {
			CLogger.error(TAG, "getLoadingSpinner -- cannot find spinner (by 'id')!");
		}
		
		return v;
	}

	private View findViewByIdForFragment(int id) {
		View v;

		try {
			// getView() is null before the view exists and after it is destroyed; the resulting
			// exception is caught and null is returned.
			v = getView().findViewById(id);
		} catch (Exception e) {
			CLogger.error(TAG, "unable to find 'id' in layout!");
			v = null;
		}

		return v;
	}

	private boolean hasImageUri() {
		boolean result;

		if (mImageUriUpdated && null != mImageUri) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	private void clearImageUri() {
		mImageUri = null;
		mImagePath = null;
		mImageUriUpdated = false;
	}

	protected void actionJavascriptCallback(String funcName, JSONArray params) {
	    // Default handler for bridge calls. It unlocks at once with RequestSource.BRIDGE, which
	    // returns mJSAPILockCount to 0 before nativeMethod's finally checks it. An override that
	    // unlocks later, asynchronously, still finds the count non-zero in that finally, so an
	    // extra unlock is injected first.
	    String msg = "*** "+getClassname()+".actionJavascriptCallback("+funcName+") -- no native implementation!";
	    CLogger.debug(TAG, msg);
	    inject_unblockJSApi(msg, RequestSource.BRIDGE);
	}

	private PWXWebViewState getCurrentState() {
		synchronized (sWebviewLock) {
			return mWebViewState;
		}
	}
	
	private void updateCurrentState() {
		synchronized (sWebviewLock) {
			// Priority order is DESTROYED, READY, FAILED, INIT_COMPLETE, INIT_STARTED, then
			// UNKNOWN. Example: the runtime has finished initializing but setup has not run, so
			// mWebviewReady is false while mWebViewInited is true, giving INIT_COMPLETE.
			if (mWebviewDestroyed) {
				mWebViewState = PWXWebViewState.DESTROYED;
			} else {
				if (mWebviewReady) {
					mWebViewState = PWXWebViewState.READY;
				} else {
					// setup failed?
					if (mWebviewSetupFailed) {
						mWebViewState = PWXWebViewState.FAILED;
					} else {
						if (mWebViewInited) {
							mWebViewState = PWXWebViewState.INIT_COMPLETE;
						} else if (mWebViewBkgrdInitStarted) {
							mWebViewState = PWXWebViewState.INIT_STARTED;
						} else {
							mWebViewState = PWXWebViewState.UNKNOWN;
						}
					}
				}
			}

			if (AppUtils.isDebugEnabled()) {
				CLogger.debug(TAG, getInstance()+"updateCurrentState -- settings dump: ");
				CLogger.debug(TAG, " * mWebViewState: "+mWebViewState.toString());
				CLogger.debug(TAG, " . mWebViewInited: " + mWebViewInited);
				CLogger.debug(TAG, " . mWebviewReady: " + mWebviewReady);
				CLogger.debug(TAG, " . mWebviewSetupFailed: " + mWebviewSetupFailed);
				CLogger.debug(TAG, " . mWebviewDestroyed: " + mWebviewDestroyed);
				CLogger.debug(TAG, " . mWebViewResumed: " + mWebViewResumed);
				CLogger.debug(TAG, " . mURLRequested: " + mURLRequested);
				CLogger.debug(TAG, " . mAnyContentLoaded: " + mAnyContentLoaded);
				CLogger.debug(TAG, " * Instance count now: " + sInstanceCount);
			}

			// When debugging is enabled, reaching UNKNOWN throws, which includes a state update
			// made before any runtime callback.
			if ((PWXWebViewState.UNKNOWN == mWebViewState) && (AppUtils.isDebugEnabled())) {
				throw new NotOverriddenException(TAG+".updateCurrentState -- UNKNOWN state; logic error?");
			}
			
		}
	}

	private boolean webViewStateStable() {
		PWXWebViewState state = getCurrentState();
		// True for the states actionState treats as settled: READY, FAILED or DESTROYED.
		return PWXWebViewState.READY == state || PWXWebViewState.FAILED == state || PWXWebViewState.DESTROYED == state;
	}

	protected boolean webviewReady() {
		// Reflects the state from the last updateCurrentState call rather than the raw flags.
		return PWXWebViewState.READY == getCurrentState();
	}

	/**
	 * Adds any javascript or other hooks and interfaces. Should only be invoked
	 * after we know Crosswalk is ready.
	 *
	 * See: XWalkInitListener.onXWalkInitCompleted
	 */
	private void addInterfaces() {
		if (null == mXWalkView) return;

		String failureReason = null;
		boolean jsOK = false;
		boolean clientOK = false;
		boolean resourceOK = false;

		// Each of the three steps has its own try, so one failure does not skip the others.
		// failureReason keeps the last failure, so if both the bridge and the resource client
		// fail, the dialog names the resource client.
		try {
			setupJSBridge();
			jsOK = true;
		} catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "addInterfaces -- problem setting up js bridge", e);
			failureReason = "Failed to setup JS bridge.";
		}

		// addInterfaces reads the client back through getWebClient, so an override of
		// createWebClient must store its client with setWebClient.
		try {
			// overriding createWebClient is now the simplest way to allow custom web clients
			createWebClient();
			// fetch potentially new webclient instance
			PWXWalkWebClient webClient = getWebClient();
			mXWalkView.setUIClient(webClient);
			// Ensure file chooser related operations work
			PWFragmentActivityBase activity = getParentActivity();

			// The file-chooser handler is bound to the parent activity; onActivityResult later
			// routes the chooser's result to it.
			webClient.setFileChooserHandler(new ActivityResultHandler(activity));
			clientOK = true;
		} catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "addInterfaces -- problem setting up webui client", e);
			failureReason = "Failed to setup web client.";
		}

		try {
			// overriding createResourceClient is now the simplest way to allow custom resourceClient
			XWalkResourceClient resourceClient = getResourceClient();
			// An existing client is reused. If setResourceClient refuses because the state is
			// below INIT_COMPLETE, mResourceClient is left as it was, and that value is what the
			// view receives.
			if (null == resourceClient) {
				resourceClient = createResourceClient();
			}
			if (null == resourceClient) {
				throw new NotOverriddenException("addInterfaces -- failed to create resClient");
			}
			setResourceClient(resourceClient);
			mXWalkView.setResourceClient(mResourceClient);
			resourceOK = true;
		} catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in addInterfaces", e);
			failureReason = "Failed to setup resource client.";
		}

		// The dialog is only informative. This method returns normally, so setupWebviewInternals
		// carries on with the remaining setup.
		if (!(jsOK && clientOK && resourceOK)) {
			String msg = "Sorry, the webview cannot display that content. ";
			if (null != failureReason) msg += failureReason;
			OKDialog dialog = (OKDialog) OKDialog.newInstance("Problem displaying page", msg);
			dialog.setTargetFragment(this, TestServerConfig.ORC_OK_DIALOG);
			dialog.show(getFragmentManager(), "webview-setup-failure");
		}
	}

	private void setupJSBridge() {
		// Compares PWXWebViewState codes, so any state whose code is below INIT_COMPLETE's skips
		// registration.
		if (getCurrentState().code < PWXWebViewState.INIT_COMPLETE.code) {
			CLogger.logAtPriority(TAG, Log.ERROR, "setupJSBridge -- called before we can set this!");
			return;
		}

		JSFragmentBridge bridge = getJSBridge();
		String bridgeName = getJSBridgeName();
		// The bridge is added only when there is both a bridge and a non-empty name; the page then
		// sees it as window.<name>.
		if (null != bridge && null != bridgeName && bridgeName.length() > 0) {
			mXWalkView.addJavascriptInterface(bridge, bridgeName);
		} else {
			CLogger.logAtPriority(TAG, Log.WARN, "setupJSBridge -- no bridge/bridgeName provided! NOT added!");
		}
	}

	public String getCurrPage() {
		return mPageURL;
	}

	public void setCurrPage(String url) {
		mPageURL = url;
	}
	
	private String unlockJSApi(String funcName, RequestSource requestSource) {
		// sanity check args
		if (null == funcName || null == requestSource) {
			StringBuilder sb = new StringBuilder();
			sb.append("unlockJSApi -- ");
			sb.append("problem with args, one or more are null!");
			CLogger.logAtPriority(TAG, Log.ERROR, sb.toString());
		}

		final String result;

		// Only bridge requests produce the done() script and decrement the count, for example from
		// 1 to 0. Other sources return "", so the wrapper injected by inject_unblockJSApi is
		// empty. Null arguments are only logged.
		if (RequestSource.BRIDGE == requestSource) {
			result = unlockBridge(funcName);

			final int count = mJSAPILockCount.decrementAndGet();
			
			if (loggingJSApiChanges()) {
				CLogger.logAtPriority(JSAPI_TAG, loggingJSAPISeverity(), "unlockJSApi -- UNLOCKING for '" +funcName+ "' ; api count now: "+ count);
			}
		} else {
			result = "";

			CLogger.logAtPriority(TAG, Log.VERBOSE, "unlockJSApi -- NOT calling done(); forWhat: " + funcName + " ; source: " + requestSource.toString());
		}

		return result;
	}
	
	/**
	 * Method is called if detecting that javascript interface is improperly locked. Logs the
	 * current stack trace.
	 * 
	 * @param caller
	 */
	protected void logJSApiStackTrace(String caller) {
		if (null == caller) caller = "*unknown-func*";
		
		// Throws and catches at once, only to capture the current stack in the error log.
		try {
			throw new SettingsException("Javascript API Lock count problem; dumping stack trace");
		} catch(Exception e) {
			CLogger.logAtPriorityWithThrowable(JSAPI_TAG, Log.ERROR, caller+" ; problem: ", e);
		}
	}

	private int loggingJSAPISeverity() {
		return Log.WARN;
	}

	/**
	 * Presently static
	 *
	 * @return
	 */
	private boolean loggingJSApiChanges() {
        // Returns false, so the LOCKING and UNLOCKING messages are never logged.
        return false;
	}

	/**
	 * Determines if fragment is in a state that allows (max of) one call per bridge-request.
	 * <br><br>
	 * Override if need to disable this.
	 * 
	 * @return true
	 * 
	 */
	protected boolean jsApiIsLocked() {
		// Default is true; subclasses override this to report an unlocked API.
		return true;
	}

	/**
	 * Invoked from cleanupFragment -- tries to clean up webview. The runnable is posted
	 * to the handler, as crosswalk must run on the main thread.
	 */
	private void doCleanupWebview(final String caller) {
        CLogger.debug("f!!", getInstance() + TAG+".doCleanupWebview - starting ... Called from: "+caller);
		// Without a handler, cleanup runs inline, and only when a view exists, so cleanupComplete
		// is skipped if the view is already gone.
		Handler h = getHandler();
		if (null == h) {
			String msg = "WARNING: " + getClassname() + ".doCleanupWebview -- handler was null! Called from: "+caller;
			CLogger.logAtPriority(TAG, Log.WARN, msg);
			if (null != mXWalkView) {
				closeBrowser("doCleanupWebview #2");
				cleanupComplete();    // very important to call this else things can get messed up
			}
		} else {
			// Crosswalk teardown runs on the handler thread. The finally clears the view reference
			// and calls cleanupComplete even when closeBrowser throws.
			Runnable r = new Runnable() {
				private final static String RUNNABLE_TAG = "RF-webview-destroy";

				@Override
				public void run() {
					String old = Thread.currentThread().getName();
					Thread.currentThread().setName(RUNNABLE_TAG);

					try {
						CLogger.debug(RUNNABLE_TAG, "Cleanup webview. Called from: " + caller);
						closeBrowser("RF-webview-destroy.run #1");   // safe to call even if webview has not been initialized
						mWebArea = null;

						CLogger.infoWithTag(RUNNABLE_TAG, "    ... webview cleaned up!");
					} catch (RuntimeException re) {
						CLogger.errorWithThrowable(RUNNABLE_TAG, "problem setting up webview", re);
					} catch (Exception e) {
						CLogger.errorWithThrowable(RUNNABLE_TAG, "problem setting up webview", e);
					} finally {
						// release view, to ensure oddities are less likely to arise
						mXWalkView = null;

						cleanupComplete();    // very important to call this to clean up prefs etc

						Thread.currentThread().setName(old);
					}
				}
			};

			// A delay of 0 still queues the work behind messages already posted, so the caller
			// returns before teardown starts.
			h.postDelayed(r, 0);
		}
	}

	private String doHealthCheck(String funcName) {
		// Returns a fragment, not a whole function. It must sit inside a JS_FUNC wrapper because
		// its 'return' stops the callback that follows, and it declares the healthCheckResult
		// variable read by inject_requestHealthCheck.
		final StringBuilder sb = new StringBuilder(500);

		sb.append(JS_TRY_START);
		sb.append("var healthCheckResult = app.client.healthCheck(); ");
		// Example: for funcName "receivedData", any result other than 'OK' calls
		// window.android.setHealthCheckResult('receivedData() HealthCheck FAILED') and returns.
		sb.append("if ('OK' !== healthCheckResult) { ");

		sb.append(WINDOW);
		String failureMsg = funcName + "() HealthCheck FAILED";
		sb.append(FRAGMENT_BRIDGE_NAME).append(".setHealthCheckResult('" +failureMsg+ "'); return; ");

		sb.append(" } ");
		// If healthCheck itself throws, the error is only written to the console and the callback
		// after this fragment still runs.
		sb.append(" } catch(err) { console.error('problem with HealthCheck (for " +funcName+ "): '+err)} ");

		return sb.toString();
	}

	/**
	 * Called on UIThread after setupWebview. Expected to load the given or default URL.
	 */
	private boolean doLoadUrl() {
		ThreadPrecheck.assertMain();
		CLogger.logAtPriority(TAG, Log.DEBUG, "doLoadUrl -- mURLRequested: " + mURLRequested);
		// getWebView is null unless both the init and setup flags are set.
		XWalkView view = getWebView();
		boolean cont;

		if (null == view) {
			String msg = "doLoadUrl -- webview NOT 'ready'. Yikes! This should not happen!!";
			CLogger.error(TAG, msg);
			cont = false;   // at this point, no webview, so doLoadUrl failed
		} else {
			cont = true;
			// The hook runs before the first load, so a pending cache-clear request takes effect
			// before any page is fetched.
			signalWebviewReady();

			loadRequestedUrlOrDefaultUrl(view);
		}

		return cont;
	}

	protected void loadRequestedUrlOrDefaultUrl(XWalkView view) {
		// mURLRequested is static, so a url saved by any instance is loaded here. Nothing here
		// clears it afterwards; subclasses call clearRequestedUrl for that.
		String url = mURLRequested;
		if (null != url) {
			loadUsingCache(view, url);
		} else {
			CLogger.debug(TAG, "doLoadUrl -- calling loadDefaultUrl");
			loadDefaultUrl();
		}
	}

	/**
	 * Called once the webview is ready, before the requested or default url is loaded.
	 */
	protected void signalWebviewReady() {
		handleBrowserCacheClearRequest();
	}

	private void handleBrowserCacheClearRequest() {

		// One-shot request: the cache is cleared and the setting saved back as false, so the next
		// ready webview does not clear it again.
		boolean clearCache = SettingsManager.getSettingAsBooleanWithConversion("Internal_ClearWebCache");
		if (clearCache) {
			clearCache(false);

			OffshoreSettingsManager.saveSetting("Internal_ClearWebCache", Boolean.valueOf(false));

			CLogger.logAtPriority(TAG, Log.WARN, "handleBrowserCacheClearRequest -- action: cleared web-cache");
		}
	}

	public void clearCache(boolean trashEverything) {
		CLogger.infoWithTag(TAG, "clearCache --  >> trashEverything=" + trashEverything + " << - starting...");
		OffshoreApp.getContext();

		synchronized (sWebviewLock) {
			try {
				// A null webview turns into a SettingsException, which the catch below logs, so
				// the method returns normally.
				XWalkView wv = getWebView();
				if (null == wv) {
					throw new SettingsException("Failed to clear webview's cache");
				}

				// Loading is stopped, then the cache including disk files is cleared, followed by
				// navigation history and form data.
				stopBrowser();
				wv.clearCache(true);
				wv.getNavigationHistory().clear();
				wv.clearFormData();
			} catch (Exception e) {
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "clearCache -- " + "problem: ", e);
			}
		}

		CLogger.infoWithTag(TAG, "clearCache -- " + "done");
	}

	/**
	 * The static field is shared by every instance and read by loadRequestedUrlOrDefaultUrl once
	 * the webview becomes ready.
	 */
	private void setRequestedUrl(String url) {
		mURLRequested = url;
	}

	protected void clearRequestedUrl() {
		mURLRequested = null;
	}

	public void loadUrlNoCache(String url) {
		if (null == url) {
			CLogger.error(CACHE_LOAD, "loadUrlNoCache -- FATAL: url was null!");
			return;
		}

		// The mode is applied even when the webview is not ready, but the url is not stored in
		// mURLRequested, so an early no-cache request is dropped.
		mCacheMode = LOAD_NO_CACHE;
		setCacheMode(mCacheMode);

		if (!webviewReady()) {
			CLogger.debug(TAG, "loadUrlNoCache -- webview not ready. Saved requested url (mURLRequested): " + mURLRequested);
			return;
		}

		loadThisUrl(getWebView(), url);
	}

	public void loadUrlUsingCache(String url) {
		if (null == url) {
			CLogger.error(CACHE_LOAD, "loadUrlUsingCache -- FATAL: url was null!");
			return;
		}

		// The url is stored first, so a request made before the webview is ready is loaded later
		// by doLoadUrl.
		setRequestedUrl(url);

		if (!webviewReady()) {
			CLogger.debug(TAG, "loadUrlUsingCache -- webview not ready. Saved requested url (mURLRequested): " + mURLRequested);
			return;
		}

		loadUsingCache(getWebView(), url);
	}

	protected void injectIntoWebview(final String script) {
		// Without a handler this throws; for bridge-driven injections, the exception reaches the
		// calling code.
		Handler handler = getHandler();
		if (null == handler) {
			throw new NotOverriddenException("injectIntoWebview -- Unable to get handler; failed to inject into webview!");
		}

		Runnable r = new Runnable() {
			private final static String RUNNABLE_TAG = "WVF-inject";

			@Override
			public void run() {
				String old = Thread.currentThread().getName();
				Thread.currentThread().setName(RUNNABLE_TAG);

				try {
					// The webview is looked up when the runnable runs, not when it is posted, so a
					// teardown in between drops the script with a log entry.
					XWalkView wv = getWebView();
					if (null != wv) {
						// The null callback discards the script's result.
						wv.evaluateJavascript(script, null);
					} else {
						CLogger.logAtPriority(RUNNABLE_TAG,Log.ERROR,"injectIntoWebview -- webview is null, can't inject! << injection content shown as 'verbose' level log");
						String msg = "injectIntoWebview -- failed injection content follows:\n" + script;
					}
				} catch (Exception e) {
					CLogger.debugWithThrowable(RUNNABLE_TAG, "injectIntoWebview -- problem injecting javascript", e);
				} finally {
					Thread.currentThread().setName(old);
				}
			}
		};

		// Posting keeps the order of injections made on the same handler.
		handler.post(r);
	}

	/**
	 * Called just prior to injection to display summary of content to be injected. Return false to skip.
	 *
	 * @return {@code true} if information about javascript injection is to be logged
	 */
	protected boolean displayInjectionSummary() {
		return mShowBridgeLogs;
	}

	/**
	 * Simplest way to invoke a callback within the current javascript page (that is, to send data back
	 * down into the currently loaded page).
	 *
	 * @param jsContent
	 */
	public void inject_callbackJs(String jsContent) {
		RequestSource requestSource = RequestSource.NATIVE;

		// jsContent is inserted verbatim, so it must be valid statements inside a function body;
		// an exception it throws is caught and logged to the console.
		final String js = (new StringBuilder(200))
				.append(JS_FUNC_START)
				.append(JS_TRY_START)
				.append(jsContent)
				.append(JS_TRY_END)
				.append(JS_FUNC_END)
				.toString();
		if (displayInjectionSummary()) {
			String msg = "inject_callbackJs -- "+requestSource.toString()+"; injecting js: " + js;
		}

		injectIntoWebview(js);
	}

	public void inject_receivedData(JSONObject data, JSONObject extraData, final String funcName, RequestSource requestSource, final String forProvider) {
		// A null provider selects the two-argument call. Otherwise the formatted provider becomes
		// a third argument, for example receivedData({...}, null, p).
		String provider = PrefValueFormatter.format(forProvider);

		String receivedDataJs;
		// JSONObject.toString gives JSON text that is also a script literal; a null object
		// concatenates as "null".
		if (null == provider) {
			receivedDataJs = "receivedData("+ data + ", " + extraData + "); ";
		} else {
			receivedDataJs = "receivedData(" + data + ", " + extraData + ", " + provider + "); ";
		}

		// The health check runs first, and a failed check returns before receivedData is called.
		final String js = (new StringBuilder(500))
				.append(JS_FUNC_START)
				.append(JS_TRY_START)

				.append(doHealthCheck("receivedData"))

				.append(WINDOW)
				.append(FRAGMENT_JS_INTERNAL_CALLBACK_NAME)
				.append(receivedDataJs)
				.append(" } catch(err) { console.log(err); window.android.setHealthCheckResult('receivedData FAILED (catch)'); } ")
				.append(JS_FUNC_END)
				.toString();

		if (displayInjectionSummary()) {
			final int len = receivedDataJs.length();
			final String msg = "inject_receivedData["+len+" bytes] -- "+requestSource.toString()+"; receivedDataJS: " + receivedDataJs;
			// The summary is written only for payloads longer than 4096 characters, and then at
			// verbose level.
			if (4096 < len) {
				CLogger.verbose(INJECT_TAG, msg);
			}
		}

		injectIntoWebview(js);
	}

	public void inject_updatedData(JSONArray updatedKeys, String funcName, RequestSource requestSource, String forProvider) {
		String updateKeys = updatedKeys.toString();
		// updatedData receives the keys as an array literal. clearDataChanges receives the same
		// JSON as a single-quoted string, so quotes are escaped, and it parses the string back
		// into a JSONArray.
		String keysSafe = updateKeys.replace("'", "\\'");

		// forProvider is inserted inside quotes, so null becomes 'null'; clearDataChanges maps
		// that back to null.
		String updatedDataJs = "updatedData(" + updateKeys + ", '" + forProvider + "'); ";
		String js = (new StringBuilder(500)).append(JS_FUNC_START)
				.append(JS_TRY_START)

				.append(doHealthCheck("updatedData"))

				.append(WINDOW)
				.append(FRAGMENT_JS_INTERNAL_CALLBACK_NAME)
				.append(updatedDataJs)

				.append(WINDOW)
				.append(FRAGMENT_BRIDGE_NAME)
				.append(".clearDataChanges('" +keysSafe+ "', '" +forProvider+ "'); ")

				.append(" } catch(err) { console.log(err); window.android.setHealthCheckResult('updatedData FAILED (catch)'); } ")
				.append(JS_FUNC_END)
				.toString();

		if (displayInjectionSummary()) {
			String msg = "inject_updatedData -- "+requestSource.toString()+"; updatedDataJS: " + updatedDataJs;
		}
		injectIntoWebview(js);
	}

	public void inject_subscriptionList(JSONArray subscriptionKeys) {
		// Null is rejected before anything is posted.
		if (subscriptionKeys == null) {
			String msg = "inject_subscriptionList -- " + "subscription 'keys' cannot be null";
			throw new IllegalArgumentException(msg);
		}

		// Assigns the global window._PW_subscriptionKeys, then echoes it through app.debug.
		String subKeysJs = "_PW_subscriptionKeys = " +subscriptionKeys+ ";";
		String js = (new StringBuilder(500)).append(JS_FUNC_START)
				.append(JS_TRY_START)

				.append(WINDOW)
				.append(subKeysJs)

				.append("app.debug(")
				.append("'[TO app.js] -- updated subscription keys: '+window._PW_subscriptionKeys")
				.append(");")

				.append(JS_TRY_END)
				.append(JS_FUNC_END)
				.toString();

		if (displayInjectionSummary()) {
			String msg = "inject_subscriptionList -- ; injecting js: "+ js;
		}
		injectIntoWebview(js);
	}

	/**
	 * Unlocks js-api for the current window.  WARNING: Only call from UI Thread.
	 */
	public void inject_unblockJSApi(String forWhat, RequestSource requestSource) {
		// unlockJSApi runs now, on the calling thread, so the lock count is decremented
		// immediately even though the done() script runs later from the handler.
		if (null == forWhat) forWhat = "_unblockJSApi_";

		String js = (new StringBuilder(200))
		.append(JS_FUNC_START)
		
		.append(JS_TRY_START)
		.append(unlockJSApi(forWhat, requestSource))
		.append(JS_TRY_END)
		.append(JS_FUNC_END)
		
		.toString();

		if (displayInjectionSummary()) {
			String msg = "inject_unblockJSApi -- "+requestSource.toString()+"; injecting js: "+ js;
		}
		injectIntoWebview(js);
	}

	public void inject_updatedSettings(JSONObject changedSettings, JSONObject removedSettings, String funcName, RequestSource requestSource, String forProvider) {
		if (null == funcName) funcName = "-unknown-caller-";
		
		String logMsg = "inject_updatedSettings["+funcName+"] -- ";
		// isInitialization is true only when called for "requestSettings".
		final boolean initialization = "requestSettings".equals(funcName);  // used to set 'isInitialization' param
		
		JSONArray possibleNamesChanged;
		
		// A null change set becomes an empty array of candidate names. Note that
		// JSONObject.names() returns null for an empty object, so candidates may still be null.
		if (null == changedSettings) {
			possibleNamesChanged = new JSONArray();
		} else {
			possibleNamesChanged = changedSettings.names();
		}
		
		// NOTE: whatever is sent back down into js must have encoding/decoding in place!!!
		JSONObject json = SettingsManager.getInstance().getFilteredSettings(possibleNamesChanged);

		final int numChanged;

		if (null == json) {
			numChanged = 0;
		} else {
			numChanged = json.length();
		}

		// Nothing is injected unless a current value was found or a setting was removed, so an empty
		// change set sends neither updatedSettings nor clearSettingsChanges.
		JSONArray removedNames = (null == removedSettings) ? null : removedSettings.names();
		if (numChanged != 0 || null != removedNames) {
			if (null == json) json = new JSONObject();
			// When no changed names exist, clearSettingsChanges receives the removed names
			// instead. Example: removing only "a" sends updatedSettings({}, {"a":...}, false, p)
			// and then clearSettingsChanges('["a"]').
			if (null == possibleNamesChanged || 0 == possibleNamesChanged.length()) possibleNamesChanged = removedNames;
			String provider = PrefValueFormatter.format(forProvider);

			// Argument order is current values, removed settings, isInitialization, then the
			// formatted provider.
			String updateSettingsJS = (new StringBuilder(500))
					.append("updatedSettings")
					.append("(")
					.append(json)
					.append(", ")
					.append(removedSettings)
					.append(", " +initialization+ ", " +provider+ ")")
					.append("; ")
					.toString();

			String js = (new StringBuilder(500))
					.append(JS_FUNC_START)
					.append(JS_TRY_START)

					.append(doHealthCheck("updatedSettings"))

					.append(WINDOW)
					.append(FRAGMENT_JS_INTERNAL_CALLBACK_NAME)
					.append(updateSettingsJS)
					.append(WINDOW)
					.append(FRAGMENT_BRIDGE_NAME)
					.append(".clearSettingsChanges('" +possibleNamesChanged.toString()+ "'); ")
					.append(" } catch(err) { console.log(err); window.android.setHealthCheckResult('updatedSettings FAILED (catch)'); } ")
					.append(JS_FUNC_END)

					.toString();

			if (displayInjectionSummary()) {
				logMsg += requestSource.toString() + "; updateSettingsJS: " + updateSettingsJS;
			}

			injectIntoWebview(js);
		}
	}

	public void inject_requestHealthCheck(RequestSource source) {
		// If the check fails, doHealthCheck has already reported and returned, so
		// setHealthCheckResult runs once, with 'OK', only on success.
		String js = (new StringBuilder(500)).append(JS_FUNC_START)

				.append(JS_TRY_START)
				
				.append(doHealthCheck("requestHealthCheck"))
				
				.append(WINDOW)
				.append(FRAGMENT_BRIDGE_NAME)
				.append(".setHealthCheckResult( healthCheckResult ); ")
				
				.append(" } catch(err) { console.log(err); window.android.setHealthCheckResult('requestHealthCheck FAILED (catch)'); } ")
				.append(JS_FUNC_END)
				.toString();

		if (displayInjectionSummary()) {
			String msg = "inject_requestHealthCheck -- "+source.toString()+"; injecting js: "+ js;
		}
		injectIntoWebview(js);
	}

	public void inject_requestReloadCheck(RequestSource source) {
		StringBuilder requestService = new StringBuilder(500);

		requestService.setLength(0);

		// The first declaration of reloadFunctionExists is overwritten at once. The && chain below
		// yields the shouldReloadOnRefresh function itself, or a falsy value when app, client or
		// the function is missing.
		requestService.append("var requestNativeRefresh = false; ");
		requestService.append("var reloadFunctionExists = false; ");

		requestService.append("var reloadFunctionExists = ");
		requestService.append(WINDOW);
		requestService.append("app && ");
		requestService.append("app.client && ");
		
		requestService.append(WINDOW);
		requestService.append("app.client.response.shouldReloadOnRefresh; ");
		
		requestService.append("if (reloadFunctionExists) { ");
		requestService.append("requestNativeRefresh = ");

		requestService.append(WINDOW);
		requestService.append("app.client.response.shouldReloadOnRefresh(); ");
		requestService.append("} ");
		
		// Loose equality with true, so a missing function, or any result not equal to true, asks
		// native code for a data reload instead of a page reload.
		requestService.append("if (requestNativeRefresh == true) { ");

		requestService.append(WINDOW);
		requestService.append(FRAGMENT_BRIDGE_NAME);
		
		requestService.append(".requestPageReload(); ");
		requestService.append("} else { ");

		requestService.append(WINDOW);
		requestService.append(FRAGMENT_BRIDGE_NAME);

		requestService.append(".requestDataReload(); ");
		requestService.append("} ");
		
		String js = (new StringBuilder(500)).append(JS_FUNC_START)

				.append(JS_TRY_START)
				.append(requestService.toString())
				.append(JS_TRY_END)
				.append(JS_FUNC_END)
				.toString();


		if (displayInjectionSummary()) {
			String msg = "inject_requestRefreshReloadCheck -- "+source.toString()+"; injecting js: "+ js;
		}

		injectIntoWebview(js);
	}

    public void inject_errorMessage(String msg, String title, RequestSource source) {
       StringBuilder errorMsgCall = new StringBuilder(500);

       errorMsgCall.setLength(0);
      
       // JSONObject.quote turns msg into an escaped, double-quoted script string literal; only msg
       // reaches the page.
       errorMsgCall.append("window.app.client.response.errorMessage(");
       errorMsgCall.append(JSONObject.quote(msg)).append("); ");

       String js = (new StringBuilder(500)).append(JS_FUNC_START)
               .append(JS_TRY_START)
               .append(errorMsgCall.toString())
                
               .append(" } catch(err) { console.log(err); window.android.setHealthCheckResult('errorMessage FAILED (catch)'); } ")
               .append(JS_FUNC_END)

               .toString();
        
        if (displayInjectionSummary()) {
            String logMsg = "inject_errorMessage -- "+source.toString()+"; injecting js: "+ js;
        }
        injectIntoWebview(js);
    }

    public void inject_pageRefreshed(String msg, String title, RequestSource source) {
       StringBuilder refreshedCall = new StringBuilder(500);
      
       refreshedCall.setLength(0);
      
       // Same quoting as inject_errorMessage, calling pageRefreshed instead.
       refreshedCall.append("window.app.client.response.pageRefreshed(");
       refreshedCall.append(JSONObject.quote(msg)).append("); ");

       String js = (new StringBuilder(500)).append(JS_FUNC_START)
               .append(JS_TRY_START)
               .append(refreshedCall.toString())
                
               .append(" } catch(err) { console.log(err); window.android.setHealthCheckResult('pageRefreshed FAILED (catch)'); } ")
               .append(JS_FUNC_END)

               .toString();
        
        if (displayInjectionSummary()) {
            String logMsg = "inject_pageRefreshed -- "+source.toString()+"; injecting js: "+ js;
        }
        injectIntoWebview(js);
    }

	public void inject_sayHello() {
		// Diagnostic script: it logs through the bridge, calls app.log, and writes a greeting into
		// the document.
		String js = (new StringBuilder(200)).append(JS_FUNC_START)
				
				.append(JS_TRY_START)
				
				.append(WINDOW)
				.append(FRAGMENT_BRIDGE_NAME)
				.append(".js_log('inject_sayHello() -- about to say Hello...'); ")
				
				.append(WINDOW)
				.append("app.log('Hello from log() ;-)'); ")

				.append("document.write('inject_sayHello() says: \"Hello world!\"<br>'); ")
				
				.append(WINDOW)
				.append(FRAGMENT_BRIDGE_NAME)
				.append(".js_log('inject_sayHello() -- console print succeeded!'); ")
				
				.append(JS_TRY_END)
				.append(JS_FUNC_END)
				.toString();

		injectIntoWebview(js);
	}

	// Bridge object exposed to javascript (as 'window.android')
	@Keep
	final class AndroidFragmentBridge implements JSFragmentBridge {
		protected static final String TAG = "AFBridge";
		private static final int TRUNCATE_SETDATA_LENGTH = 100;

		private boolean TRUNCATE_SETDATA_LOGGING = true;

		/** Builds a (possibly truncated) log representation of 'setData' params. */
		private String truncateSetDataData(JSONArray array) {
			String result;

			// Builds only a log string; a null or unreadable array gives "".
			if (null == array) return "";

			JSONObject data;
			try {
				// For the offshore app the first parameter is a JSON object of name/value pairs,
				// copied by JsonUtils.copyJsonObject. Otherwise the parameters are a name followed by
				// its value, rebuilt below into a one-entry object.
				if (isOffshoreApp()) {
					data = JsonUtils.copyJsonObject(array.getJSONObject(0));
				} else {
					data = new JSONObject();
				}
			} catch (Exception e) {
				CLogger.debugWithThrowable(TAG, "truncateSetDataData -- " + "problem getting 'data' ", e);
				return "";
			}

			JSONArray names;

			if (isOffshoreApp()) {
				names = data.names();
			} else {
				// Outside the offshore app, the parameters are rebuilt into one entry: ["n", v]
				// becomes {"n": v}.
				names = new JSONArray();
				try {
					String name = array.getString(0);
					names.put(name);
					data.put(name, array.opt(1));
				} catch (JSONException e) {
					CLogger.debugWithThrowable(TAG, "truncateSetDataData -- " + "problem getting 'names'", e);
				}
			}

			// A null or empty name list gives "".
			final int numNames = names != null ? names.length() : 0;
			if (numNames == 0) return "";

			// flag to indicate if entire data obj should be omitted
			boolean omitAll = false;

			// look for the log object, which is replaced by a short message
			for (int i = 0; i < numNames; i++) {
				try {
					String k = (String) names.get(i);

					if ("PWLogObj".equals(k)) {
						data.put("PWLogObj", "-- logging truncated by truncateSetDataData --");
						omitAll = true;
						break;
					}
				} catch (Exception e) {
					CLogger.debugWithThrowable(TAG, "truncateSetDataData -- " + "problem iterating over 'data' ", e);
				}
			} // for

			String dataContents = data.toString();
	
			// && binds tighter than ||. A PWLogObj entry therefore truncates every time, while
			// other data truncates only above 100 characters.
			if (omitAll || (TRUNCATE_SETDATA_LOGGING) && (TRUNCATE_SETDATA_LENGTH < dataContents.length())) {
				StringBuilder sb = new StringBuilder(100);
	
				sb.setLength(0);
				sb.append("TRUNCATED >> ");
				// Keeps at most 100 characters but never the last one. A 150-character dump keeps
				// 100, while a 50-character dump with PWLogObj keeps 49.
				sb.append(dataContents.substring(0, Math.min(dataContents.length()-1, TRUNCATE_SETDATA_LENGTH)));
				sb.append(" ... ");
				result = sb.toString();
			} else {
				// to avoid spurious string creations
				result = dataContents;
			}
	
			return result;
		}

		@JavascriptInterface
		public void clearDataChanges(String keys, String forProvider) {
			// Fed by inject_updatedData, which quotes null as 'null'. keys must be JSON array
			// text; a parse failure is logged and nothing is removed.
			if (null == forProvider || "null".equals(forProvider)) {
				forProvider = null;  // if javascript 'null' needed to set this to null ;-)
			}
			if (mShowBridgeLogs) {
			    String msg = "clearDataChanges -- keys: "+keys+ " ; notifier: "+forProvider;
			}
			
			try {
				DataManager.removeKeys(new JSONArray(keys));
			} catch (Exception e) {
				CLogger.errorWithThrowable(TAG, "problem in clearDataChanges", e);
			}
		}

		@JavascriptInterface
		public void clearSettingsChanges(String keys) {
			if (mShowBridgeLogs) {
				String msg = "clearSettingsChanges -- for: " + keys;
			}
			// The keys string goes through unparsed.
			SettingsManager.refreshPreviousSettings(keys);
		}

		@JavascriptInterface
		public String getTileUrl(String tileName) {
			XWalkResourceClient client = getResourceClient();

			// Without a listener-style resource client, including when the webview is gone, the
			// tile name comes back unchanged.
			if ((client != null) && (client instanceof ResourceClientListener)) {
				return ((ResourceClientListener)client).getTileUrl(tileName);
			}

			return tileName;
		}

		@JavascriptInterface
		public boolean hasMapTile(String tileName) {
			// False unless the resource client is a listener and reports the tile.
			boolean result = false;
			XWalkResourceClient client = getResourceClient();

			if ((client != null) && (client instanceof ResourceClientListener)) {
				result = ((ResourceClientListener)client).hasMapTile(tileName);
			}

			return result;
		}

		@Override
		public void log(BridgeLogReason reason, String details) {
			String msg;

			// Only JS_HEALTH_CHECK_RESULT writes to the log, at info level, and unknown reasons at
			// verbose level.
			switch (reason) {
				case LOGOUT_LOGIN:
					break;
				case JS_ENABLE_SETTINGS:
					msg = reason.toString()+details;
					break;
				case JS_NATIVE_METHOD:
					if (mShowBridgeLogs) {
						msg = reason.toString() + " -- " + details;
					}
					break;
				case JS_HEALTH_CHECK_RESULT:
					CLogger.infoWithTag(TAG, reason.toString()+details);
					break;
				case JS_CLEAR_SETTINGS_CHANGES:
				    // fall through
				case JS_CLEAR_DATA_CHANGES:
					msg = reason.toString()+details;
					break;
				case JS_RELOAD_PAGE:
				    // fall through
				case JS_RELOAD_DATA:
					msg = reason.toString()+details;
					break;	

				default:
					CLogger.logAtPriority(TAG, Log.VERBOSE, "Unknown reason of: "+reason);
					break;
			}
		}

		/**
		 * Allows conversion to object
		 *
		 * @param funcName method to call
		 * @param params JSON array of parameters to call function with
		 */
		@JavascriptInterface
		public void nativeMethod(final String funcName, final String params) {
			boolean converted = false;
			JSONArray paramsArray = null;
			String logParams = "-invalid string-";
			String msg = "nativeMethod -- called for: " + funcName;
			String paramsLog = "_null_";

			try {
				// A null params string becomes an empty array but leaves converted false, so the
				// warning below is still logged.
				if (null == params) {
					paramsArray = new JSONArray();
				} else {
					paramsArray = new JSONArray(params);
					converted = true;
				}

				// now update the params log
				try {
					// setData parameters are summarized and truncated; other calls log their whole
					// parameter array.
					if ("setData".equals(funcName)) {
						logParams = "Num params: " + paramsArray.length() + " ; ";
						if (converted) {
							logParams += truncateSetDataData(paramsArray);
						} else {
							logParams += "-null-";
						}
					} else {
						logParams = paramsArray.toString();
					}
				} catch (RuntimeException re) {
					CLogger.errorWithThrowable(TAG, "nativeMethod -- ", re);
				} catch (Exception e) {
					CLogger.errorWithThrowable(TAG, "nativeMethod -- ", e);
				}

				paramsLog = logParams;
			} catch (JSONException e) {
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "nativeMethod -- Unable to convert 'params' into JSONArray: ", e);
			} finally {
				// Malformed JSON leaves paramsArray null after the JSONException; it becomes empty
				// here so the callback still receives an array.
				if (null == paramsArray) {
					paramsArray = new JSONArray();   // prevent pathological failure
				}
			}

			log(BridgeLogReason.JS_NATIVE_METHOD, " method: " + funcName + " , params: " + paramsLog);
			if (!converted) {
				CLogger.warn(TAG, "WARNING: nativeMethod -- unable to convert values from javascript! Problems ahoy?...");
			}

			// here's the CURRENT thread
			Handler handler = getHandler();

			// Captured as final so the posted runnable can use it.
			final JSONArray arguments = paramsArray;

			Runnable r = new Runnable() {
				private static final String RUNNABLE_TAG = JSAPI_TAG;

				@Override
				public void run() {
					try {
						// Example: the count goes from 0 to 1 here, and the default
						// actionJavascriptCallback unlocks back to 0. If the callback throws
						// before unlocking, the finally sees 1 and injects the unlock.
						updateWebFragRef(true);
						final int count = mJSAPILockCount.incrementAndGet();
						if (loggingJSApiChanges()) {
							CLogger.logAtPriority(JSAPI_TAG, loggingJSAPISeverity(), "nativeMethod -- LOCKING for '" +funcName+ "' ; api count now: "+count);
						}
						actionJavascriptCallback(funcName, arguments);
					} catch (Exception e) {
						CLogger.logAtPriorityWithThrowable(JSAPI_TAG, Log.ERROR, "problem processing js bridge request", e);
					} finally {
						// unlock on failure
						if (0 != mJSAPILockCount.get()) {
							CLogger.logAtPriority(RUNNABLE_TAG, Log.ERROR, "***** nativeMethod -- " + funcName + " << UNLOCKING; lock count should be 0, but was NOT!! *****");
							inject_unblockJSApi("nativeMethod -- " + funcName, RequestSource.BRIDGE);
						}
					}
				}
			};

			// Without a handler, the exception propagates back into the page's call.
			if (null != handler) {
				handler.post(r);
			} else {
				throw new NotOverriddenException("nativeMethod -- Unable to get handler to post a runnable!");
			}
		}

		/**
		 * If the health check did not succeed, reloads the currently selected page.
		 */
		@JavascriptInterface
		public void setHealthCheckResult(String result) {
			if (mShowBridgeLogs) {
				String msg = "setHealthCheckResult -- result: " + result;
			}

			// Any result other than "OK", including null, posts reloadCurrentlySelectedPage to the
			// handler; the offshore app logs the failure first.
			if (!HEALTH_CHECK_OK.equals(result)) {
				if (mIsOffshoreApp) {
					log(BridgeLogReason.JS_HEALTH_CHECK_RESULT, "setHealthCheckResult --  health check failed, result: " + result);
				}

				try {
					log(BridgeLogReason.JS_HEALTH_CHECK_RESULT, "setHealthCheckResult -- " + " reloading page...??");

					// The reload is posted rather than run here, so it runs on the handler's
					// thread.
					final Handler h = getHandler();
					if (null == h) {
						CLogger.logAtPriority(TAG, Log.WARN, "setHealthCheckResult -- " + "handler was null. Exiting...");
					} else {
						final Runnable r = new Runnable() {
							private static final String RUNNABLE_TAG = "RF-healthCheckFailed-webFrag";

							@Override
							public void run() {
								reloadCurrentlySelectedPage();
							}
						};

						h.post(r);
					}
				} catch (Exception e) {
					CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "setHealthCheckResult -- " + "problem reloading page: ", e);
				}
			} else {
				log(BridgeLogReason.JS_HEALTH_CHECK_RESULT, " result: " + result);
			}
		}

	} // android bridge ;-)

	/**
	 * Called on the handler thread after a failed page health check.
	 */
	protected abstract void reloadCurrentlySelectedPage();

	protected int getId_Spinner() {
		return (R.id.wvf_loading_spinner);
	}

	/**
	 * Gets the underlying resource client instance.
	 *
	 * @return instance of resource client, or {@code null} if none exists
	 */
	public XWalkResourceClient getResourceClient() {
		// Returns null once the raw webview is gone, even if mResourceClient is still set, so the
		// bridge's tile methods fall back.
		if (null == getRawWebView()) {
			CLogger.warn(TAG, "getResourceClient -- webview is null!");
			return null;
		}

		return mResourceClient;
	}

	protected void setResourceClient(XWalkResourceClient resourceClient) {
		// Refused before INIT_COMPLETE, leaving the current client in place.
		if (getCurrentState().code < (PWXWebViewState.INIT_COMPLETE.code)) {
			String msg = "setResourceClient -- called before we can set this!";

			CLogger.logAtPriority(TAG, Log.ERROR, msg);
			return;
		}

		mResourceClient = resourceClient;
	}

	/**
	 * Creates the resource client for this app.
	 *
	 * @return instance of XWalkResourceClient, or null if none created
	 */
	protected XWalkResourceClient createResourceClient() {
		if (null != mResourceClient) {
			CLogger.logAtPriority(TAG, Log.ERROR, "createResourceClient -- already allocated; creating another!?");
		}

		XWalkResourceClient result = null;

		// Only the offshore app gets a client, built on the raw webview. Otherwise null is
		// returned and addInterfaces reports a resource-client failure.
		if (isOffshoreApp()) {
			result = new OXWalkResourceClient(getRawWebView(), this);
		} else {
			CLogger.logAtPriority(TAG, Log.ERROR, "createResourceClient -- didn't create a resource client (what app is this?)");
		}

		return result;
	}

	protected PWXWalkWebClient getWebClient() {
		return mWebClient;
	}

	protected void setWebClient(PWXWalkWebClient webClient) {
		mWebClient = webClient;
	}

	/**
	 * Creates the WebClient. Derived class may override this method.
	 */
	protected void createWebClient() {
		if (null != mWebClient) {
			CLogger.logAtPriority(TAG, Log.ERROR, "createWebClient -- already allocated; creating another!?");
		}

		// A new client replaces any existing one; the log only warns.
		setWebClient(new PWXWalkWebClient(mXWalkView, this));
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Caching

	/**
	 * Applies the given cache mode to the webview settings (API version 7 and later only).
	 *
	 * @param mode
	 * @return true if the mode was applied
	 */
	private boolean setCacheMode(int mode) {
		boolean success;

		// Below API version 7 nothing is applied and false is returned.
		if (7 <= mApiVersion) {
			XWalkSettings settings = mXWalkView.getSettings();
			if (null != settings) {
				if (mIsOffshoreApp) {
					if (LOAD_DEFAULT != mode) {
						settings.setCacheMode(mode);
					} else {
						settings.setCacheMode(LOAD_DEFAULT);
					}
					success = true;
				} else if (isClientApp()) {
					settings.setCacheMode(LOAD_DEFAULT);

					success = true;
				} else {
					CLogger.debug(TAG, "setCacheMode -- FIX ME!");
					success = false;
				}
			} else {
				CLogger.warn(TAG, "WARNING: setCacheMode -- can't get settings. FAILED!");
				success = false;
			}
		} else {
			success = false;
		}

		CLogger.infoWithTag(TAG, "setCacheMode(" + mode + ") -- successful? " + success);

		return success;
	}

	private void enableDisableCache(XWalkSettings settings) {
		// DOM storage is switched on through reflection for API version 6 and directly for 7 or
		// above; the cache mode is then reset to LOAD_DEFAULT.
		if (6 == mApiVersion) {
			callHiddenXWalkSettingsMethod("setDomStorageEnabled", true);
		} else if (7 <= mApiVersion) {
			settings.setDomStorageEnabled( true );
		} else {
			CLogger.warn(TAG, "WARNING: enableDisableCache -- don't know what to do for API version: " +mApiVersion);
		}

		// set caching mode for files
		setCacheMode(LOAD_DEFAULT);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Zooming via built-in zoom controls

	private void setLayerType() {
		// Renders the webview in a hardware layer; setupWebviewInternals logs a failure and
		// continues.
		mXWalkView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}

	private void setupZoom(XWalkSettings settings) {
		settings.setSupportZoom(true);  // can be zoomed
		settings.setBuiltInZoomControls(true);   // call with true shows built-in zoom buttons/controls

		// fit the page width; not done on Android 6.0
		boolean fitWidth = true;
		// On Android 6.0 (API M), neither the wide viewport nor overview mode is enabled;
		// elsewhere both are.
		if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
			fitWidth = false;
		}

		if (fitWidth) {
			settings.setUseWideViewPort(true);
		}

		// API version 6 uses the reflective setter; other versions below 7 leave overview mode
		// unchanged.
		if (6 == mApiVersion) {
			callHiddenXWalkSettingsMethod("setLoadWithOverviewMode", fitWidth);
		} else if (7 <= mApiVersion) {
			settings.setLoadWithOverviewMode(fitWidth);
		}
	}

	/**
	 * Acts only if setDisableAutocomplete(true) was called before setup, since
	 * setupWebviewInternals runs it once; form saving is then turned off and existing form data is
	 * cleared.
	 */
	private void disableAutoComplete(XWalkSettings settings) {
		// this should eliminate auto completion
		if (mDisableAutocomplete) {
			settings.setSaveFormData(false);
			mXWalkView.clearFormData();
		}
	}

	/** Calls a boolean setter on Crosswalk's internal settings object via reflection. */
	protected boolean callHiddenXWalkSettingsMethod(String methodName, boolean boolVal) {
		boolean result;

		if (null != mXWalkView) {
			Method m;

			Class<?>[] noArgs = {};
			Class<?>[] params = {boolean.class};

			try {
				// getBridge is a declared method reached with setAccessible. The setter is then
				// looked up by name with a single boolean parameter, so "setDomStorageEnabled",
				// true ends up as setDomStorageEnabled(true) on the internal settings.
				m = XWalkView.class.getDeclaredMethod("getBridge", noArgs);
				m.setAccessible(true);

				XWalkViewBridge bridge = (XWalkViewBridge)m.invoke(mXWalkView);
				XWalkSettingsInternal settings = bridge.getSettings();
				// Only the three reflection exceptions are caught and turned into false; other
				// runtime exceptions propagate to the caller.
				m = settings.getClass().getMethod(methodName, params);

				Object[] args = {boolVal};
				m.invoke(settings, args );

				result = true;
			} catch(NoSuchMethodException e) {
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "callHiddenXWalkSettingsMethod -- No such method: "+methodName, e);
				result = false;
			} catch(IllegalAccessException e) {
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "callHiddenXWalkSettingsMethod -- Illegal Access: "+methodName, e);
				result = false;
			} catch(InvocationTargetException e) {
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "callHiddenXWalkSettingsMethod -- Invocation Target Exception: "+methodName, e);
				result = false;
			}
		} else {
			CLogger.logAtPriority(TAG, Log.ERROR, "callHiddenXWalkSettingsMethod -- mXWalkView is null!");

			result = false;
		}

		CLogger.debug(TAG, "callHiddenXWalkSettingsMethod("+methodName+") -- successful? "+ result);

		return result;
	}

	/** Sets the app cache path on Crosswalk's internal settings object via reflection. */
	private void callHiddenXWalkSetAppCachePath(String path) {
		boolean result;

		if (null != mXWalkView) {
			Method m;

			Class<?>[] noArgs = {};
			Class<?>[] params = {String.class};

			try {
				// Same reflection path as callHiddenXWalkSettingsMethod, with a String parameter;
				// the outcome is only logged.
				m = XWalkView.class.getDeclaredMethod("getBridge", noArgs);
				m.setAccessible(true);

				XWalkViewBridge bridge = (XWalkViewBridge) m.invoke(mXWalkView);
				XWalkSettingsInternal settings = bridge.getSettings();
				m = settings.getClass().getMethod("setAppCachePath", params);

				Object[] args = {path};
				m.invoke(settings, args);

				result = true;
			} catch (NoSuchMethodException e) {
				CLogger.errorWithThrowable(TAG, "callHiddenXWalkSetAppCachePath -- No such method: "+"setAppCachePath", e);
				result = false;
			} catch (IllegalAccessException e) {
				CLogger.errorWithThrowable(TAG, "callHiddenXWalkSetAppCachePath -- Illegal Access: "+"setAppCachePath", e);
				result = false;
			} catch (InvocationTargetException e) {
				CLogger.errorWithThrowable(TAG, "callHiddenXWalkSetAppCachePath -- Invocation Target Exception: "+"setAppCachePath", e);
				result = false;
			}
		} else {
			result = false;
		}

		CLogger.infoWithTag(TAG, "callHiddenXWalkSetAppCachePath("+path+") -- successful? "+ result);
	}

	/**
	 * Enables file access for the webview, via an 'internal' Crosswalk class.
	 */
	protected void setupFileAccess(XWalkSettings settings) {
		// Overridable. The default enables file access through reflection whatever the API
		// version.
		callHiddenXWalkSettingsMethod("setAllowFileAccess", true);
	}

	/** Assigns XWalk debug state. */
	private void enableWebviewDebugging() {
		String debugOnKey = PrefKeys.devDebugWebviewKey();

		boolean enable;

		try {
			// An unreadable setting counts as disabled. REMOTE_DEBUGGING is a process-wide
			// Crosswalk preference, which closeBrowser switches off again.
			enable = SettingsManager.getSettingAsBoolean(debugOnKey);
		} catch (Exception e) {
			enable = false;
			CLogger.warn(TAG, "enableWebviewDebugging -- unable to get value for: "+debugOnKey);
		}

		if (enable) {
		    AppUtils.showToastFromFrontmost("Crosswalk webview debugging enabled.");
			XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, true);
		} else {
			XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, false);
		}
	}

	/** Disables debugging facilities. */
	private void disableWebviewDebugging() {
		XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, false);
	}

	/**
	 * Allows showing/hiding of the loading spinner.
	 * 
	 * @param show if {@code true} shows the spinner
	 */
	public void showHideLoadingIndicator(boolean show) {
		// Public entry point, used by actionState to hide the spinner when setup has failed.
		showHideLoadingSpinner(show);
	}
	
	/**
	 * Shows or hides the loading spinner, hiding the webview while the spinner is shown.
	 * 
	 * @param show if {@code true} shows the spinner 
	 */
	protected void showHideLoadingSpinner(boolean show) {
		View v = getLoadingSpinner();
		
		// Before setupFragment has found a webview, only the spinner is toggled. INVISIBLE rather
		// than GONE keeps its place in the layout.
		if (null == this.mXWalkView) {
			if (null != v) {
				if (show) {
					v.setVisibility(View.VISIBLE);
				} else {
					v.setVisibility(View.INVISIBLE);
				}
			}
			String msg = "showHideLoadingSpinner -- cannot find webview (by 'id')!";
			CLogger.error(TAG, msg);
			return;
		}
		
		// remember the first requested state
		if (LoadSpinnerState.UNSET == mLoadSpinnerState) {
			// The visibilities are inverse: showing the spinner hides the webview and the reverse.
			// changeWebViewVisibility uses getWebView, so the webview's visibility changes only
			// once it is ready.
			if (show) {
				mLoadSpinnerState = LoadSpinnerState.TRUE;
			} else {
				mLoadSpinnerState = LoadSpinnerState.FALSE;
			}
		}

		if (show) {
			changeWebViewVisibility(View.INVISIBLE);
			if (null != v) {
				v.setVisibility(View.VISIBLE);
			}
		} else {
			changeWebViewVisibility(View.VISIBLE);
			if (null != v) {
				v.setVisibility(View.INVISIBLE);
			}
		}
	}

	protected void hideLoadingSpinner() {
		showHideLoadingSpinner(false);
	}
	
	/** Sets the loading spinner to be visible. */
	protected void showLoadingSpinner() {
		showHideLoadingSpinner(true);
	}
	
	protected void changeWebViewVisibility(int visibility) {
		XWalkView wv = getWebView();
		
		if (wv != null) {
			wv.setVisibility(visibility);    
		} else {
			CLogger.warn(TAG, "changeWebViewVisibility -- mXWalkView is null! Can't change visibility!");
		}
	}	

	public void showHideWebview(final boolean show) {
		RelativeLayout webArea = mWebArea;
		// The change is posted to the layout's own queue. mWebArea is checked again when it runs
		// because cleanup may have cleared it in between.
		if (null == webArea) return;

		webArea.post(new Runnable() {
			@Override
			public void run() {
				if (null == mWebArea) return;

				if (show) {
					mWebArea.setVisibility(View.VISIBLE);
				} else {
					mWebArea.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	@Override
	public boolean onBackKey() {
		// Never consumes the back key.
		return false;
	}
	
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (KeyEvent.ACTION_DOWN == event.getAction() && KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
			CLogger.logAtPriority(TAG, Log.DEBUG, "onKey -- webview detected 'back' button.");
		}
		
		// The back key is only logged.
		return false;  // must do this to allow events to continue
	}

	protected boolean getBundleParams() {
		Bundle bundle;
		
		// can be null
		bundle = getActivity().getIntent().getExtras();
		
		// Returns true in every case; without extras the previous mExtras is kept.
		if (null == bundle) {
			CLogger.infoWithTag(TAG, "getBundleParams -- no extras");
			return true;
		}

		mExtras = bundle;
		return true;
	}

	protected AppCompatActivity getAppCompatActivity() {
		// Null when the parent activity is not an AppCompatActivity.
		PWFragmentActivityBase activity = getParentActivity();
		if (activity instanceof AppCompatActivity) {
			return (AppCompatActivity) activity;
		}

		return null;
	}
	
	protected void setDisableAutocomplete(boolean disable) {
		// Read only during setup by disableAutoComplete, so it must be set before setup runs.
		mDisableAutocomplete = disable;
	}
	
	@Override
	protected int getId_layout() {
		return (R.layout.xwebview_fragment);
	}
	
	private int getId_WebArea() {
		return (R.id.wvf_web_area);
	}

	private int getId_WebView() {
		return (R.id.xwalkWebView);
	}

	@SuppressLint("MissingSuperCall")
	@Override
	public void cleanupFragment() {
		CLogger.debug("f!!", getInstance() + TAG + ".cleanupFragment - starting ...");

		// Both flags guard against re-entry. super.cleanupFragment is called later from
		// cleanupComplete, after the webview is destroyed, which is why the missing-super-call
		// lint warning is suppressed.
		if (mCleanupInProgress || mCleanupComplete) {
			CLogger.debug("f!!", getInstance() + TAG + ".cleanupFragment - already called. Exiting!");
			return;
		}

        // Set before teardown is posted, so a second call during the delay returns early.
        mCleanupInProgress = true;
		doCleanupWebview("cleanupFragment");
		cleanupErrorDialog();  // if no error dialog, safely does nothing
		CLogger.infoWithTag("f!!", TAG + ".cleanupFragment - done! BUT `super` yet to be called...");
	}

	protected void loadAppTestPage() {
		final String page = "file:///android_asset/html/choose_from_menu.html";
		// Goes through loadLocalPage, so it is loaded with the normal cache handling.
		loadLocalPage(page);
	}
	
	/** Loads the given url. Call must be made on main thread. */
	private void loadThisUrl(final XWalkView webview, final String url) {
		if (null == webview) {
			CLogger.debug(TAG, "loadThisUrl -- webview is null; url: "+ url);
			return;
		}
		if (null == url) {
			CLogger.debug(TAG, "loadThisUrl -- " + "url is null; skipping!");
			return;
		}

		CLogger.debug(TAG, getInstance()+"loadThisUrl -- posting load url request: "+ url);
		// The load is posted to the webview's own queue with a 20 ms delay.
		webview.postDelayed(new Runnable() {
			private static final String RUN_TAG = "WVF-load";
			
			@Override
			public void run() {
			synchronized (sLoadLock) {
				// Under sLoadLock, so the static request counter and concurrent loads stay
				// serialized.
				sRequestNumber++;

				String old = Thread.currentThread().getName();
				Thread.currentThread().setName(RUN_TAG); 
				try {
					// Example: request 1234 formats as "      1,234", right-aligned in 11
					// characters with grouping.
					String result = String.format(Locale.US, "%,11d", sRequestNumber);

					webview.stopLoading();

					// When debugging is enabled, a paused webview raises an exception that the
					// catch below logs, so the url is not loaded.
					if (!mWebViewResumed && AppUtils.isDebugEnabled()) {
						String msg = "loadIt -- webview is paused. Loading will FAIL for url: " + url;
						CLogger.logAtPriority(RUN_TAG, Log.ERROR, msg);
						throw new NotOverriddenException(msg);
					}

					CLogger.debug(RUN_TAG, getInstance()+"calling loadUrl: " + url);
					webview.loadUrl(url);

					// Any one-off mode, such as LOAD_NO_CACHE or LOAD_CACHE_ONLY, is set back to
					// LOAD_DEFAULT once loadUrl has been issued.
					mCacheMode = LOAD_DEFAULT;
					setCacheMode(mCacheMode);
				} catch (Exception e) {
					CLogger.logAtPriorityWithThrowable(RUN_TAG, Log.ERROR, "{" + sRequestNumber + "} problem in loadIt", e);
				} finally {
					Thread.currentThread().setName(old);
				}
			}
			}
		}, 20);
	}
	
	private void loadLocalPage(String localPage) {
		XWalkView wv = getWebView();
		if (null == wv) {
			String msg = "loadLocalPage -- webview is null. Presumably we're cleaning up, and going bye-bye?";
			CLogger.warn(TAG, msg);
		} else {
			boolean liveSite = isLiveSite();
			// Only the splash page on a non-live site gets special handling; isLiveSite returns
			// true in this class.
			boolean isSplash = "file:///android_asset/html/splash.html".equals(localPage) && !liveSite;

			if ((!liveSite) && (isSplash)) {
				CLogger.infoWithTag(TAG, "loadLocalPage -- special load for page: " + localPage);

				InputStream is = null;

				try {
					CLogger.infoWithTag(TAG, "loadLocalPage -- attempting to do HOST replacement on local html... good luck ;-)");

					is = wv.getContext().getAssets().open(localPage.substring(22), AssetManager.ACCESS_BUFFER);

					String origText = StringUtils.readStreamToString(is);
					// replaceAll treats its first argument as a regular expression; each match is
					// replaced by the configured test host url.
					String newText = origText.replaceAll("https://iphone.windly.example", TestServerConfig.getHostUrl());
					// The rewritten html is loaded with the original page as its url.
					wv.load(localPage, newText);
				} catch (IOException ioe) {
					CLogger.infoWithTag(TAG, "loadLocalPage: " + ioe.toString());
				} catch (Exception e) {
					CLogger.infoWithTag(TAG, "loadLocalPage: " + e.toString());
				} finally {
					try {
						if (is != null) {
							is.close();
							is = null;
						}
					} catch (IOException ioe) {
						CLogger.infoWithTag(TAG, "loadLocalPage: " + ioe.toString());
					}
				}
			} else {
				CLogger.infoWithTag(TAG, "loadLocalPage -- normal load for page: " + localPage);
				// Every other page goes through the normal connection and cache-mode path.
				loadUsingCache(wv, localPage);
			}
		}
	}

	/**
	 * Handles a webview error (after a short delay) on the main thread.
	 *
	 * @param reason
	 */
	private void processWebError(final WebViewErrorReason reason) {
		// Runs on the handler thread 1 s after being posted. It hides the spinner, then hands the
		// reason to handleConnectionError. Without a handler, the error is dropped with a warning.
		Runnable r = new Runnable() {
			private final static String RUNNABLE_TAG = "WVF-webError";

			@Override
			public void run() {
				String old = Thread.currentThread().getName();
				Thread.currentThread().setName(RUNNABLE_TAG);

				try {

					CLogger.infoWithTag(RUNNABLE_TAG, "processWebError -- Starting...");
					hideLoadingSpinner();
					handleConnectionError(reason);
					CLogger.infoWithTag(RUNNABLE_TAG, "processWebError -- Done!");
				} catch (Exception e) {
					CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem handing webview error", e);
				} finally {
					Thread.currentThread().setName(old);
				}
			}
		};

		Handler h = getHandler();
		if (null == h) {
			String msg = "WARNING: " + getClassname() + ".processWebError -- handler was null! Not handling error!";
			CLogger.warn(TAG, msg);
		} else {
			// The fixed 1000 ms delay applies to every reason, including setup failures.
			h.postDelayed(r, 1000);
		}
	}

	public void onPageFinished(final String url) {
		CLogger.debug(TAG, "onPageFinished -- for url: " + url);

		// Marks that some page finished; the timer check below only logs.
		mAnyContentLoaded = true;

		if (null != mPageTimerMgr) {
			if (PageTimerManager.isRunning()) {
				CLogger.logAtPriority(TAG, Log.ERROR, "Timer still running... How so?");
			}
		}

		hideLoadingSpinner();
	}

	public void onPageStarted(final String url) {
		if (null != url) {
			if (!url.startsWith("file://")) {
				showLoadingSpinner();
			}
		}
	}

	public void onPageTimeout() {
		// A page timeout is treated like any other web error.
		processWebError(WebViewErrorReason.PAGE_TIMEOUT);
	}

	/////////////////////////////////////////////////
	// Handler activity result handler

	/**
	 * Handles the result of activity callbacks on this fragment.
	 *
	 * @param requestCode
	 * @param resultCode
	 * @param intent
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if (webviewReady()) {
			XWalkView view = getWebView();
			if (null == view) {
				CLogger.logAtPriority(TAG, Log.ERROR, "onActivityResult -- " + "webview is apparently ready, yet null!? Yikes");
				return;
			}

			// only the file chooser request code is handled here
			if (1907 != requestCode) {
				// Every other request code goes straight to the webview.
				view.onActivityResult(requestCode, resultCode, intent);
				return;
			}

			// Request code 1907 goes to the file-chooser handler attached in addInterfaces, when
			// one exists.
			PWXWalkWebClient client = getWebClient();
			if (null != client) {
				ActivityResultHandler arh = client.getFileChooserHandler();
				if (null != arh) {
					arh.handleActivityResult(requestCode, resultCode, intent);
				}
			}
		} else {
			CLogger.logAtPriority(TAG, Log.ERROR, "onActivityResult -- " + "but xwalkview not ready!");
		}
	}

	public void onNewIntentWalkView(Intent intent) {
		CLogger.infoWithTag(TAG, "onNewIntentWalkView -- called....");

		getCurrentState();
		// Forwarded only when the webview is READY; otherwise the intent is dropped with a log
		// entry.
		if (webviewReady()) {
			CLogger.infoWithTag(TAG, " . sending to xwalkview");
			mXWalkView.onNewIntent( intent );
		} else {
			CLogger.infoWithTag(TAG, " . but xwalkview not ready!");
		}
	}

	public void onActivityResultXWalkView(int requestCode, int resultCode, Intent intent) {
		CLogger.infoWithTag(TAG, "onActivityResultXWalkView -- called....");

		getCurrentState();
		if (webviewReady()) {
			CLogger.infoWithTag(TAG, " . sending to xwalkview");
			mXWalkView.onActivityResult(requestCode, resultCode, intent);
		} else {
			CLogger.infoWithTag(TAG, " . but xwalkview not ready!");
		}
	}

	public void showDialogFragment(PWDialogFragmentBase dialog, String tag, int requestCode) {
		// A previous tracked dialog is dismissed first, so at most one is tracked and
		// cleanupErrorDialog can dismiss it.
		setErrorDialog(dialog);
		dialog.setTargetFragment(this, requestCode);
		dialog.show(getFragmentManager(), tag);
		CLogger.logAtPriority(TAG, Log.DEBUG, "showDialogFragment -- displaying dialog with tag: "+tag);
	}

	protected void createFlightModeAlert() {
		// This alert is not stored in mErrorDialog, so cleanupErrorDialog does not dismiss it.
		OKDialog dialog = (OKDialog) OKDialog.newInstance(CONNECT_FAILURE,
				"Please ensure 'Flight mode' is off.\n\nThere may be a small delay between re-enabling networking and it actually becoming usable.");
		dialog.setTargetFragment(this, TestServerConfig.ORC_OK_DIALOG);
		dialog.show(getFragmentManager(), "airplane-mode");
	}

	public void handleConnectionError(WebViewErrorReason reason) {
		String reasonMsg;
		boolean offline;

		if (null == reason)
			reasonMsg = "-null-";
		else
			reasonMsg = reason.toString();

		// Connectivity is checked again at the time of the error.
		offline = (!PWConnectionHelper.refreshConnected());
		String msg = "Got error: " + reasonMsg;
		CLogger.infoWithTag(TAG, msg);

		// The client app swaps in a local offline or online page; the offshore app shows a message
		// instead.
		if (isClientApp()) {
			if (offline) {
				loadLocalPage("file:///android_asset/html/offline.html");
			} else {
				loadLocalPage("file:///android_asset/html/online.html");
			}
		} else if (isOffshoreApp()) {
			AppUtils.showMessage(null, "Problem loading content: " + reason.toString());
		} else {
			CLogger.error(TAG, "handleConnectionError -- FIX ME");
		}
	}

	protected void updateWebFragRef(boolean enable) {
		WebFragmentRegistry pwr = WebFragmentRegistry.getInstance();

		// The registry's unregister takes no fragment argument.
		if (enable) {
			pwr.register(this);
		} else {
			pwr.unregister();
		}
	}

	public void pauseXWalkView() {
		throw new NotOverriddenException("Don't call me, the fragment does this!");
	}

	public void resumeXWalkView() {
		throw new NotOverriddenException("Don't call me, the fragment does this!");
	}

	/** Timers are not paused; only validates the argument. */
	private void pauseWVTimers(XWalkView webView) {
		// Throws on a null webview; otherwise does nothing.
		if (null == webView) throw new IllegalArgumentException("pauseWVTimers -- 'webview' cannot be null");
	}

	protected void logDuration(long clientTiming, String msg, Object context) {
		AppUtils.logElapsedTime(clientTiming, msg, context);
	}

	protected void logDuration(long clientTiming, String msg, int threshold, Object context) {
		AppUtils.logElapsedTimeWithThreshold(clientTiming, msg, threshold, context);
	}

	/** Timers are not resumed; only validates the argument. */
	private void resumeWVTimers(final XWalkView webView) {
		if (null == webView) throw new IllegalArgumentException("resumeWVTimers -- 'webview' cannot be null");
	}

	private void showHideWV(XWalkView webView, boolean show) {
		if (null == webView) throw new IllegalArgumentException("showHideWV -- 'webview' cannot be null");

		// onShow and onHide are the XWalkView calls that actually resume or pause the view.
		if (show) {
			webView.onShow();
		} else {
			webView.onHide();
		}
	}

	private void pauseXWalkView(XWalkView webView) {
		if (null == webView) {
			CLogger.infoWithTag(TAG, "pauseXWalkView(null)");
			return;
		}

		// onPause passes getWebView(), which is null unless the view is ready, so the null check
		// above covers the not-ready case first.
		if (webviewReady()) {
			String msg = getInstance() + "pauseXWalkView(webview) -- starting...";

			pauseWVTimers(webView);
			showHideWV(webView, false);

			// Cleared so that posted loads, when debugging is enabled, detect the paused view.
			mWebViewResumed = false;
			msg = getInstance() + "pauseXWalkView(webview) -- done";
		} else {
			CLogger.logAtPriority(TAG, Log.WARN, "pauseXWalkView(webview) -- Trying to pause XWalk, but its not ready! Skipping...");
		}
	}
	
	protected void resumeXWalkView(XWalkView webView) {
		if (null == webView) {
			CLogger.infoWithTag(TAG, "resumeXWalkView(null) ... we will need to resume again");
			return;
		}

		// Called from actionState on READY and from setupWebview right after the state update; a
		// null or not-ready view means a later resume is needed.
		if (webviewReady()) {
			String msg = getInstance() + "resumeXWalkView(webview) -- starting...";

			if (!mWebViewResumed) {
				CLogger.infoWithTag(TAG, ". first successful call to resumeXWalkView(webview)");
			}

			resumeWVTimers(webView);
			// Calls onShow, the XWalkView's resume step.
			showHideWV(webView, SHOWHIDE_WEBVIEW);

			mWebViewResumed = true;
			msg = getInstance() + "resumeXWalkView(webview) -- done";
		} else {
			CLogger.logAtPriority(TAG, Log.WARN, "Trying to resume XWalk, but its not ready! Skipping...");
		}
	}

	protected void reloadXWalkView(XWalkView webView) {
		if (null == webView) {
			CLogger.infoWithTag(TAG, "reloadXWalkView(null) ... we will need to load/reload again");
			return;
		}

		if (webviewReady()) {
			try {
				// A webview with no url yet is left alone; any exception is only logged at debug
				// level.
				String url = webView.getUrl();
				if (null == url) {
					CLogger.logAtPriority(TAG, Log.WARN, "reloadXWalkView -- " + "webview does not have a url set!!");
				} else {
					webView.stopLoading();
					webView.reload(0);
				}
			} catch (Exception e) {
				CLogger.debugWithThrowable(TAG, "problem in reloadXWalkView", e);
			}
		} else {
			CLogger.debug(TAG, "Trying to reload XWalkView, but its not ready! Skipping...");
		}
	}

	protected void reset() {
		CLogger.debug(TAG, getInstance() + "reset -- calling init(false)...");
		// Keeps mUnique but decrements the instance count and resets all flags through
		// init(false).
		init(false);
	}

	public void stopXWalkView() {
		XWalkView webView = getWebView();

		if (null != webView) {
			// Stops loading only when the view is ready; otherwise does nothing.
			if (webviewReady()) {
				webView.stopLoading();
			}
		}
	}

	private void stopBrowser() {
		XWalkView wv = getWebView();

		// Uses the ready-gated view, so it does nothing before setup completes.
		if (null != wv) {
			stopBrowser(wv);
		}
	}

	private void stopBrowser(XWalkView webView) {
		// Under sWebviewLock; an exception from stopLoading is logged, not thrown.
		synchronized (sWebviewLock) {
			if (null != webView) {
				try {
					webView.stopLoading();
				} catch (Exception e) {
					CLogger.errorWithThrowable(TAG, "problem in stopBrowser(webview)", e);
				}
			}
		}
	}

	public XWalkView getRawWebView() {
		// Returns the view even before it is ready; the resource client is built from it during
		// setup.
		return mXWalkView;
	}

	public XWalkView getWebView() {
		// Null unless both init and setup have completed. After closeBrowser clears mWebViewInited
		// it is null again, so most public operations do nothing at those times.
		boolean ready = mWebViewInited && mWebviewReady;
		String msg = " <<< NOT READY";
		if (ready) msg = "yes";

		if (!ready) {
			msg = getInstance()+"getWebView -- mWebViewInited = " +mWebViewInited+ " ; mWebviewReady = " +mWebviewReady+ " -> usable? " + msg;
			CLogger.infoWithTag(TAG, msg);
		}

		XWalkView result;
		if (ready) {
			result = mXWalkView;
		} else {
			result = null;
		}

		return result;
	}

	public String getWindowTitle() {
		return mWindowTitle;
	}

	public void showFileChooser(String callbackName) {
		// The view, web client and file-chooser handler are each required in turn; a missing one
		// logs and returns.
		final XWalkView wv = getWebView();
		if (null == wv) {
			CLogger.logAtPriority(TAG, Log.ERROR, "showFileChooser -- " + "webview is null. Exiting!");
			return;
		}

		final PWXWalkWebClient client = getWebClient();
		if (null == client) {
			CLogger.logAtPriority(TAG, Log.ERROR, "showFileChooser -- " + "webclient is null. Exiting!");
			return;
		}

		ActivityResultHandler fc = client.getFileChooserHandler();
		if (null == fc) {
			CLogger.logAtPriority(TAG, Log.ERROR, "showFileChooser -- " + "fileChooser is null. Exiting!");
			return;
		}

		// called from javascript; remembers the callback to invoke once an image is chosen
		setCallbackName(callbackName);

		// The callback name is stored before the permission check, so it is still set if the
		// chooser is opened later.
		if (hasPickerPermissions()) {
			try {
				// With permission, the counter resets and an image-only chooser opens, whose pick
				// reaches mFileChooserCallback.
				mRequestChooserPermsCount = 0;

				client.openFileChooser(wv, mFileChooserCallback, "image/*", null);
			} catch (Exception e) {
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "showFileChooser -- " + "problem: ", e);
			}
		} else {
			FragmentActivity a = getActivity();

			// Only a MenuActivity host can ask for the permission; the counter records how many
			// times it was asked.
			if (a instanceof MenuActivity) {
				mRequestChooserPermsCount++;
				MenuActivity mact = (MenuActivity)a;
				mact.requestPickerPermission();
			}
		}
	}

	private void setNetworkAvailable(boolean networkUp) {
		// Ignored until setup has completed.
		if (!mWebviewReady) {
			return;
		}

		mXWalkView.setNetworkAvailable(networkUp);
	}

	/** Tests if network connected, updates XWalkView with current status, and returns status. */
	public boolean testForConnection() {
		boolean connected;
		
		try {
			// A failure counts as offline.
			connected = PWConnectionHelper.refreshConnected();
			setNetworkAvailable(connected);
		} catch (Exception ce) {
			connected = false; 
			CLogger.errorWithThrowable(TAG, "problem in testForConnection", ce);
		}
		
		return connected;
	} // testForConnection

	@Override
	public void onXWalkInitStarted() {
		synchronized (sWebviewLock) {
			// Moves the state from UNKNOWN to INIT_STARTED.
			mWebViewBkgrdInitStarted = true;
			updateCurrentState();
		}
	}

	@Override
	public void onXWalkInitCancelled() {
		synchronized (sWebviewLock) {
			CLogger.infoWithTag(TAG, "onXWalkInitCompleted...");

			// Reports USER_CANCELLED through processWebError, 1 s later.
			processWebError(WebViewErrorReason.USER_CANCELLED);
		}
	}

	@Override
	public void onXWalkInitCompleted() {
		synchronized (sWebviewLock) {
			// The flag is set before actionState, so actionState sees INIT_COMPLETE and runSetup's
			// wait ends at once. The setup itself runs later on the UI thread, outside this lock.
			mWebViewInited = true;
			updateCurrentState();
			actionState();
		}
	}

	@Override
	public void onXWalkInitFailed() {
		synchronized (sWebviewLock) {
			CLogger.error(TAG, "onXWalkInitFailed... problem attempt to setup webview");

			// The state becomes FAILED, but actionState is not called here, so the failure is
			// handled at the next onResume.
			mWebviewSetupFailed = true;
			updateCurrentState();
		}
	}

	private void setErrorDialog(PWDialogFragmentBase dialog) {
		// Dismisses and drops any dialog already tracked before storing the new one.
		if (null != mErrorDialog) {
			cleanupErrorDialog();
		}
		
		mErrorDialog = dialog;
	}

	protected boolean isClientApp() {
		// False unless a subclass overrides it.
		return mIsClientApp;
	}

	protected boolean isOffshoreApp() {
		return mIsOffshoreApp;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final PWFragmentActivityBase activityBase = getParentActivity();

		// The initializer is created once and started asynchronously; the XWalkInitListener
		// callbacks drive everything that follows. closeBrowser and init clear it.
		if (null == mXWalkInitializer) {
			mXWalkInitializer = new XWalkInitializer(this, activityBase);
			mXWalkInitializer.initAsync();
		} else {
			CLogger.logAtPriority(TAG, Log.ERROR, "onActivityCreated -- mXWalkInitializer was not null! Not doing anything!!");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		CLogger.infoWithTag(TAG, "onPause -- "+ TAG);
		
		// getWebView is null before setup, so a pause then only logs.
		pauseXWalkView(getWebView());
		
		mOnResumeFired = false; 
	}

	@Override
	public void onResume() {
		super.onResume();
		CLogger.infoWithTag(TAG, "onResume -- " +TAG);

		// The first-resume flag is computed but only mOnResumeFired is kept.
		boolean firstResume = !mOnResumeFired; 
		mOnResumeFired = true;
		
		// Each resume runs actionState again, which resumes a ready view or retries or reports
		// setup depending on the state.
		actionState();
	}

	@Override
	public void onDestroy() {
		// Cleanup runs only if a view was found; cleanupFragment itself ignores repeat calls.
		if (null != mXWalkView) {
			CLogger.debug(TAG, getInstance()+"onDestroy is calling cleanupFragment...");
			cleanupFragment();
		}

		mWebArea = null;	
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		CLogger.infoWithTag(TAG, getInstance()+"onDestroyView...");

		super.onDestroyView();
	}
	
	/**
	 * Advises as to which callback to make in the web browser.
	 *
	 * @param callbackName
	 */
	private void setCallbackName(String callbackName) {
		// Read back by setImageUri when the picked image's uploads are sent to the page.
		mLastCallbackName = callbackName;
	}

	public String getCallbackName() {
		return mLastCallbackName;
	}

	private void setImageUri(Uri imageUri) {
		FragmentActivity a = getActivity();

		// Images that need it are resized to a medium copy; otherwise the image is saved as is.
		// mImagePath stays null if neither produces a path.
		PickerHelper.ResizeResult rr = PickerHelper.needsResizing(a, imageUri);
		if (PickerHelper.ResizeResult.RESIZE_REQUIRED == rr) {
			mImagePath = PickerHelper.resizeAsMediumImage(a, imageUri, false);
		} else {
			File f = PickerHelper.saveImage(a, imageUri, false);
			mImagePath = null != f ? f.getPath() : null;
		}

		if (null != mImagePath) {
			// Every pending upload, not just this image, is passed to the stored page callback.
			String[] uploadFiles = FileNameUtils.getPendingUploads();
			
			if (null != uploadFiles) {
				evalUploadCallback(uploadFiles, getCallbackName());
			}
		}
	}

	public void evalUploadCallback(String[] uploadFiles, String callbackName) {
		if (null == uploadFiles) {
			CLogger.logAtPriority(TAG, Log.ERROR, "evalUploadCallback -- " + "'urlString' is null. Exiting!");
			return;
		}
		if (null == callbackName) {
			CLogger.logAtPriority(TAG, Log.ERROR, "evalUploadCallback -- " + "'callbackName' is null. Exiting!");
			return;
		}

		try {
			// The upload prefix is initialized before use. Files under it are rewritten into the
			// app-scheme uploads url by replacing the prefix; other paths pass through unchanged.
			UploadPaths.init();
			final String uppercasePrefix = UploadPaths.getPrefix();

			String prefix = "pwoffshore:///uploads/";
			final int len = uppercasePrefix.length();

			JSONArray paths = new JSONArray();

			String path;

			// files in the upload folder are passed as app-scheme urls
			for (String filePath : uploadFiles) {
				// Example: with prefix P, the path P + "a.jpg" becomes the scheme prefix +
				// "a.jpg".
				if (filePath.startsWith(uppercasePrefix)) {
					path = prefix + filePath.substring(len);
					paths.put(path);
				} else {
					paths.put(filePath);
				}
			}
			String pathsString = paths.toString();

			// resolves the (possibly dotted) callback name from the window object, then calls it
			final String callbackJs = String.format(Locale.US,
					"var cbOwner = window, cbFunc = window, cbParts = %s.split('.'); "
					+ "for (var i = 0; i < cbParts.length; i++) { cbOwner = cbFunc; cbFunc = cbFunc[cbParts[i]]; } "
					+ "cbFunc.call(cbOwner, %s); ",
					JSONObject.quote(callbackName), pathsString);
			// The callback name is quoted, then split on dots and walked from window. Example:
			// "app.onUpload" calls window.app.onUpload with this set to window.app and the paths
			// array as its argument.
			inject_callbackJs(callbackJs);
		} catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "evalUploadCallback -- " + "problem: ", e);
		}
	}

	/** Returns false if the webview already shows the given url (ignoring any '?debug' suffix). */
	public boolean isFirstLoad(String url) {
		XWalkView wv = getWebView();

		if (null != wv && webviewReady()) {
			String currentUrl = wv.getUrl();
			if (null != currentUrl) {
				// Example: a current url of "X?debug=1" against "X" gives false; a webview that is
				// not ready gives true.
				int index = currentUrl.indexOf("?debug");
				String baseUrl = -1 < index ? currentUrl.substring(0, index) : currentUrl;
				if (baseUrl.equals(url)) {
					return false;
				}
			}
		}

		return true;
	}

	protected JSFragmentBridge getJSBridge() {
		// A new bridge object is created on every call.
		JSFragmentBridge instance = new AndroidFragmentBridge();

		return instance;
	}

	protected String getJSBridgeName() {
		// closeBrowser uses the same name to remove the interface, so an override changes both
		// adding and removing.
		return FRAGMENT_BRIDGE_NAME;
	}

	protected void reloadCurrPage() {
		Handler h = getHandler();
		if (null != h) {
			// The field is cleared only after refreshPage returns, so a reload requested during
			// the refresh is ignored. Without a handler nothing happens.
			if (null != mRefreshPageRunnable) {
				CLogger.logAtPriority(TAG, Log.WARN, "reloadCurrPage -- detected recursive call! Ignoring...");
				return;
			}

			mRefreshPageRunnable = new Runnable() {
				@Override
				public void run() {
					refreshPage(RefreshMode.FORCED);
					// Cleared after the refresh so the next request can be posted.
					mRefreshPageRunnable = null;
				}
			};

			h.post(mRefreshPageRunnable);
		}
	}

	///////////////////////////////////////////////////////////
	// Webview setup

	private boolean setupCookies() {
		// Always succeeds; the store is later flushed by closeBrowser.
		mXWalkCookieMgr = new XWalkCookieStore(true, true);
		
		return true;
	}	

	/**
	 * Everything to do with the webview setup should happen here.
	 *
	 * @return true if setup completed and page can be loaded, or false if not.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private boolean setupWebviewInternals() {
		// Hard failures return false: a null view, runtime not initialized, null settings, or an
		// exception from setUserAgent or addInterfaces. Other problems are logged and setup
		// continues.
		if (null == mXWalkView) {
			String msg = "setupWebviewInternals -- webview is null! Exiting...";
			CLogger.error(TAG, msg);
			return false;
		}
		if (!mWebViewInited) {
			String msg = "setupWebviewInternals -- webview not 'inited'. Exiting!";
			CLogger.logAtPriority(TAG, Log.ERROR, msg);
			return false;
		}

		// get webview's version
		String version;
		try {
			// The version is read first because the zoom, cache and DOM-storage steps branch on
			// mApiVersion.
			version = mXWalkView.getAPIVersion();

			double dAPIVersion;
			try {
				// Example: "7.0" parses to 7.0 and truncates to 7. A parse failure leaves
				// mApiVersion at 0, so the version-dependent calls are skipped.
				dAPIVersion = Double.valueOf(version);
				mApiVersion = (int)dAPIVersion;
			} catch (Exception e) {
				String msg = "setupWebviewInternals -- unable to convert version to integer";
				CLogger.errorWithThrowable(TAG, msg, e);
			}

			mXWalkVersion = mXWalkView.getXWalkVersion();
			String msg = "setupWebviewInternals -- API version: " +mApiVersion+ " ; XWalk version: " +mXWalkVersion;
			CLogger.logAtPriority(TAG, Log.DEBUG, msg);
		} catch (Exception e) {
			CLogger.errorWithThrowable(TAG, "setupWebviewInternals -- failed to get webview version info", e);
		}

		try {
			// A failure here is logged and setup continues.
			setLayerType();
		} catch (Exception e) {
			CLogger.errorWithThrowable(TAG, "setupWebviewInternals -- failed to set layer type", e);
		}

		/*
		 * Get & overwrite settings.
		 */
		XWalkSettings settings = mXWalkView.getSettings();
		// Settings are required; everything below configures them.
		if (null == settings) {
			String msg = "setupWebviewInternals -- settings are null! Exiting...";
			CLogger.logAtPriority(TAG, Log.ERROR, msg);
			return false;
		}

		// Set up zooming capabilities for webview (via built-in controls)
		try {
			setupZoom(settings);
			disableAutoComplete(settings);
		} catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "setupWebviewInternals -- problem with zoom settings", e);
		}

		try {
			// Unlike the steps above, an exception from user-agent setup fails the whole setup.
			setUserAgent();
		} catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "setupWebviewInternals -- problem with user-agent", e);
			return false;
		}

		try {
			// Interface failures are mostly handled inside addInterfaces, which shows a dialog;
			// only an exception escaping it returns false.
			addInterfaces();
		} catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "setupWebviewInternals -- problem adding interfaces", e);
			return false;
		}

		// Pushes the current network state into the webview.
		testForConnection();

		try {
			mXWalkView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		} catch (Exception e) {
			CLogger.errorWithThrowable(TAG, "setupWebviewInternals -- problem with scrollbar settings", e);
		}

		try {
			enableWebviewDebugging();
			enableDisableCache(settings);
			setupFileAccess(settings);
		} catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "setupWebviewInternals -- problem with settings up debugging settings, enabling cache or file access", e);
		}

		// The result of creating the cookie store decides what openBrowser returns.
		return setupCookies();
	}
	
	private void setUserAgent() {
		if (mXWalkView == null) {
			String msg = "setUserAgent -- unable to specify UA as webview is null. Yikes!";
			CLogger.debug(TAG, msg);
			return;
		}

		// The engine's own user agent is captured before it is overridden, so getDefaultUserAgent
		// reports the original.
		saveDefaultUserAgent();
		
   	    // The configured user agent replaces the engine default; a failure to set it is logged.
   	    String ua = PwSettings.getInstance().getUserAgent();
   	    
		try {
		    String msg = "setUserAgent -- default user-agent presently: "+ mDefaultUA;
		    msg = "setUserAgent -- setting User-Agent to: "+ ua;
		    
			mXWalkView.setUserAgentString(ua);
		} catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "setUserAgent -- failed to set UA", e);
		}
	}
	
	private void saveDefaultUserAgent() {
		// mDefaultUA is static, so the first instance to reach setup sets it for the whole
		// process.
		if (null != mDefaultUA) {
			CLogger.logAtPriority(TAG, Log.DEBUG, "saveDefaultUserAgent -- value already set!");
			return;
		}
		if (null == mXWalkView) return;

		String ua;
		if (null != mXWalkVersion) {
		   ua = "Android Crosswalk "+ mXWalkVersion;
		}

		try {
			XWalkSettings settings = mXWalkView.getSettings();
			if (null != settings) {
				// Left null if the settings are unavailable or the call throws.
				mDefaultUA = settings.getUserAgentString();
			}
		} catch (Exception e) {
			CLogger.debugWithThrowable(TAG, "saveDefaultUserAgent -- failed to get default UA", e);
		}
	}

	@Override
	protected void setupFragment(final View v) {
		// Runs once per setup cycle; reset clears mSetupComplete so a reused fragment can set up
		// again.
		if (mSetupComplete) {
			CLogger.infoWithTag(TAG, "setupFragment("+ getClassname()+ ") already called.");
			return;
		}

		super.setupFragment(v);

		// get layout area that holds webview
		mWebArea = (RelativeLayout) v.findViewById(getId_WebArea());

		// get webview
		mXWalkView = (XWalkView) v.findViewById(getId_WebView());

		// Placeholder title returned by getWindowTitle.
		mWindowTitle = "UNKNOWN";

		getBundleParams();

		// Clearing the cleanup flags here lets cleanupFragment run again for this setup.
		mSetupComplete = true;
		mCleanupInProgress = false;
		mCleanupComplete = false;
		String msg = "setupFragment("+ getClassname()+ ")... done.";
	}

	/**
	 * Called on the main thread once the webview is ready and no url was requested.
	 */
	protected abstract void loadDefaultUrl();
	protected abstract void loadData();

	/**
	 * reloadCurrPage calls this with RefreshMode.FORCED from the handler thread.
	 */
	public abstract void refreshPage(RefreshMode refreshMode);
	
	/**
	 * Subclasses load the page identified by pageId.
	 */
	public abstract void loadPageWithId(String pageId);

	public void onDialogResult(int requestCode, int resultCode, Intent intent) {
		// Only logs the dialog's result.
		String intentString = (null==intent) ? "-null-" : intent.toString();
		String result = "onDialogResult -- dialog phoned home with: requestCode[" +requestCode+ "]; resultCode[" +resultCode+ "] ; Intent: "+intentString;
		CLogger.logAtPriority(TAG, Log.INFO, result);
	}

	/**
	 * Returns true here, which disables the splash host rewrite in loadLocalPage; a subclass
	 * returning false enables it.
	 */
	public boolean isLiveSite() { return true;}
}
