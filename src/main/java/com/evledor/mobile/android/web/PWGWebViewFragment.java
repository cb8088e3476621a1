/*
 * Hosts web pages in the system WebView and links them to the app in both directions.
 * onViewCreated builds the webview, its two clients and the 'android' javascript bridge, and steps
 * mWebViewState from INIT_STARTED to READY; onDestroyView tears all of it down and sets DESTROYED,
 * and getWebView hands out the view only while the state is READY. A url asked for before then is
 * kept in mURLRequested and loaded once setup finishes. Page commands arrive through nativeMethod,
 * run on the main thread and count up mJSAPILockCount, which inject_unblockJSApi counts down;
 * answers go back as scripts posted to evaluateJavascript, most wrapped in the page's health
 * check.
 */
package com.evledor.mobile.android.web;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.BaseFragment;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.webfrag.RefreshMode;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.mobile.android.xweb.BridgeLogReason;
import com.evledor.mobile.android.xweb.JSFragmentBridge;
import com.evledor.mobile.android.xweb.PickerHelper;
import com.evledor.offshore.R;
import com.evledor.offshore.ported.UploadPaths;
import com.evledor.offshore.pref.mgr.DataManager;
import com.evledor.offshore.web.OffshoreResourceClient;
import com.evledor.util.AppHelper;
import com.evledor.util.BaseDialogFragment;
import com.evledor.util.OkDialogFragment;
import com.evledor.util.PWConnectionHelper;

import java.io.File;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for the fragments that show web content in the system WebView (android.webkit).
 * It is the PWGWebView twin of the Crosswalk based PWXWebViewFragment: it owns the webview, its
 * clients and the javascript bridge ('window.android'), and injects the app's answers back into
 * the page ('window.app.client.response.*').
 */
public abstract class PWGWebViewFragment extends BaseFragment implements WebClientListener, BaseDialogFragment.DialogResultListener {

	/**
	 * Log tags: TAG for webview events, JSAPI_TAG for bridge traffic, CACHE_LOAD for rejected load
	 * requests.
	 */
	private static final String TAG = "PWGWebViewFragment";
	private static final String JSAPI_TAG = "JS.Api";
	private static final String CACHE_LOAD = "CacheLoad";

	// bridge name; the page reaches the app through 'window.android'
	private static final String FRAGMENT_BRIDGE_NAME = "android";
	/**
	 * Joined with FRAGMENT_JS_INTERNAL_CALLBACK_NAME to reach the page's response functions, e.g.
	 * "window.app.client.response.updatedData(...)".
	 */
	private static final String WINDOW = "window.";
	private static final String FRAGMENT_JS_INTERNAL_CALLBACK_NAME = "app.client.response.";

	/**
	 * Injected scripts are wrapped in an immediately called function, so their variables stay out
	 * of the page's global scope.
	 */
	public static final String JS_FUNC_START = "(function () { ";
	public static final String JS_FUNC_END = "})();";
	public static final String JS_TRY_START = "try { ";
	/**
	 * An error thrown by an injected script is logged to the page console rather than left
	 * uncaught.
	 */
	public static final String JS_TRY_END = " } catch(err) { console.log('caught exception: '+err); } ";

	public static final String CONNECT_FAILURE = "Cannot connect. ";
	private static final String ABOUT_BLANK = "about:blank";
	/**
	 * The health check result the page must return for an injected call to go ahead; any other
	 * value makes setHealthCheckResult reload the page.
	 */
	private static final String HEALTH_CHECK_OK = "OK";
	/**
	 * Request code handed to ActivityCompat.requestPermissions when asking for the image
	 * permission.
	 */
	private static final int UPLOAD_PERMISSION_REQUEST = 1908;

	/**
	 * The 1 ms timeout makes the page's done() run as a separate task, after the script that holds
	 * this line has finished.
	 */
	private static final String UNLOCK_JS_API = "setTimeout(function() { " + WINDOW + "app.client.response.done(); }, 1); ";

	// user agent of the system webview, saved before any change
	private static String mDefaultUA;

	/**
	 * Random UUID fixed at construction; getInstance prefixes it with "i#" to tell fragments apart
	 * in logs and page timers.
	 */
	private final String mUnique;
	/**
	 * Bridge requests not yet answered: nativeMethod adds one before each command and
	 * inject_unblockJSApi takes one away for BRIDGE requests.
	 */
	private final AtomicInteger mJSAPILockCount = new AtomicInteger();

	/**
	 * Volatile because bridge methods and posted runnables read it from other threads; only READY
	 * lets getWebView return the view.
	 */
	private volatile PWGWebViewState mWebViewState = PWGWebViewState.UNKNOWN;
	private PWGWebView mWebView;
	private ViewGroup mWebArea;
	private PWGWebViewClient mWebClient;
	private PWGWebChromeClient mChromeClient;
	/**
	 * Registered in setupFragmentResultCallbacks; launchChooserActivity throws while it is still
	 * null.
	 */
	private ActivityResultLauncher<Intent> mChooserLauncher;

	/**
	 * Last url given to loadUrlUsingCache, kept even when the webview was not ready; setupWebview
	 * loads it after setup in place of the default page.
	 */
	private String mURLRequested;
	private String mPageURL;
	private String mLastCallbackName;
	/**
	 * Set by the first onPageFinished; until then handleConnectionError replaces the page with the
	 * local error page instead of showing a toast.
	 */
	private boolean mAnyContentLoaded;
	private boolean mShowBridgeLogs;
	/**
	 * Non-null while a forced refresh is queued, so reloadCurrPage runs at most one pending
	 * refresh at a time.
	 */
	private Runnable mRefreshPageRunnable;

	public PWGWebViewFragment() {
		super();
		mUnique = UUID.randomUUID().toString();
	}

	// ==========================================================================================
	// identity and flags

	/** Identification string of this instance (used for logging and the page timers). */
	public String getInstance() {
		// Yields "i#" followed by the UUID and a trailing space, ready to prefix log text.
		return String.format(Locale.US, "i#%s ", mUnique);
	}

	public static String getDefaultUserAgent() {
		// Null until the first setupWebview has read it from a new webview's settings.
		return mDefaultUA;
	}

	public static boolean isOffshoreApp() {
		// Decides in createWebClient whether the offshore resource client serves this fragment's
		// requests.
		return AppHelper.isOffshore();
	}

	public boolean isLiveSite() {
		// Returns true in this class; subclasses may override it.
		return true;
	}

	@Override
	protected int getId_layout() {
		return R.layout.webview_fragment;
	}

	// ==========================================================================================
	// lifecycle

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The webview is built here, once the layout holding wvf_web_area exists.
		setupWebview(view);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pausing and resuming are passed on only to a ready webview; during setup, after a
		// failure or after teardown they are skipped.
		if (null != mWebView && webviewReady()) {
			mWebView.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (null != mWebView && webviewReady()) {
			mWebView.onPause();
		}
	}

	@Override
	public void onDestroyView() {
		// Tears the webview down before the base class drops the view hierarchy that contains it.
		closeBrowser();
		super.onDestroyView();
	}

	@Override
	protected void setupFragmentResultCallbacks() {
		super.setupFragmentResultCallbacks();

		// the upload chooser's result goes back to the chrome client's file chooser
		mChooserLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						// The chrome client may already be detached by closeBrowser when the
						// result arrives; then the result is dropped.
						WebFileChooser chooser = (null == mChromeClient) ? null : mChromeClient.getFileChooser();
						if (null != chooser) {
							chooser.onChooserResult(result.getResultCode(), result.getData());
						}
					}
				});
	}

	// ==========================================================================================
	// webview setup and teardown

	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	private void setupWebview(View view) {
		// A second call while a webview exists does nothing; closeBrowser nulls mWebView, so a
		// later view can build a new one.
		if (null != mWebView) {
			return;
		}

		Activity activity = getActivity();
		// No webview is made for an activity or fragment that is going away; the state stays as it
		// was, so webviewReady remains false.
		if (null == activity || activity.isFinishing() || fragmentIsFinishing()) {
			CLogger.logAtPriority(TAG, Log.WARN, "setupWebview -- no activity, or finishing. Stopped.");
			return;
		}

		try {
			// INIT_STARTED and INIT_COMPLETE keep webviewReady false while the view is being built
			// and configured, so getWebView still returns null.
			mWebViewState = PWGWebViewState.INIT_STARTED;
			mShowBridgeLogs = readFlag("App_EnableBridgeLogging");

			mWebArea = (ViewGroup) view.findViewById(R.id.wvf_web_area);
			mWebView = new PWGWebView(activity, getInstance());
			// Without the web area the webview is still set up but is never placed on screen.
			if (null != mWebArea) {
				mWebArea.addView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
			}
			mWebViewState = PWGWebViewState.INIT_COMPLETE;

			WebSettings settings = mWebView.getSettings();
			// Read only on the first setup in the process, since the field is static and shared by
			// every fragment.
			if (null == mDefaultUA) {
				mDefaultUA = settings.getUserAgentString();
			}
			settings.setJavaScriptEnabled(true);
			settings.setDomStorageEnabled(true);
			settings.setAllowFileAccess(true);
			settings.setSupportZoom(true);
			settings.setBuiltInZoomControls(true);
			settings.setDisplayZoomControls(false);
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);
			mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

			// Exposes AndroidFragmentBridge as window.android; subclasses can replace the object
			// or its name through getJSBridge and getJSBridgeName.
			mWebView.addJavascriptInterface(getJSBridge(), getJSBridgeName());

			mWebClient = createWebClient();
			mWebView.setWebViewClient(mWebClient);
			mChromeClient = new PWGWebChromeClient(this);
			mWebView.setWebChromeClient(mChromeClient);

			// The page timer reports back through onPageLoaded and onPageTimeout; closeBrowser
			// removes it again.
			PageTimerManager.getInstance().createTimer(this);

			mWebViewState = PWGWebViewState.READY;
			// Registers this fragment as the current webview fragment; nativeMethod registers it
			// again before each bridge command.
			WebViewRefHolder.getInstance().setWebViewFragment(this);
		} catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "setupWebview -- problem: ", e);
			// Any failure leaves the state FAILED, so getWebView returns null for good, and after
			// one second the error handling shows the error page or a toast.
			mWebViewState = PWGWebViewState.FAILED;
			processWebError(WebViewErrorReason.WEBVIEW_INIT_FAILED);
			return;
		}

		// the page asked for before the webview was ready (or the default page) is loaded now
		signalWebviewReady();
		if (null != mURLRequested) {
			loadUsingCache(mURLRequested);
		} else {
			loadDefaultUrl();
		}
	}

	/** Creates the webview client; the offshore app serves its tiles and local files through it. */
	protected PWGWebViewClient createWebClient() {
		// The offshore app gets OffshoreResourceClient, which the getTileUrl and hasMapTile bridge
		// methods also depend on.
		if (isOffshoreApp()) {
			return new OffshoreResourceClient(this);
		}
		return new PWGWebViewClient(this);
	}

	private void closeBrowser() {
		PWGWebView wv = mWebView;
		// Set first so getWebView returns null at once and scripts or loads already posted find no
		// webview.
		mWebViewState = PWGWebViewState.DESTROYED;
		// Cleared only when the holder points at this fragment, so another fragment registered
		// since then keeps its entry.
		if (WebViewRefHolder.getInstance().getWebViewFragment() == this) {
			WebViewRefHolder.getInstance().clear();
		}
		PageTimerManager.cleanupTimer(this);

		if (null == wv) {
			return;
		}
		// The field is cleared before the teardown steps, so an exception among them still leaves
		// no reference to the old view.
		mWebView = null;

		try {
			// Loading is stopped and the bridge removed before destroy, so the page can no longer
			// call into this fragment while it is taken down.
			wv.stopLoading();
			wv.removeJavascriptInterface(getJSBridgeName());
			if (null != mWebClient) {
				mWebClient.cleanup();
				mWebClient = null;
			}
			if (null != mChromeClient) {
				mChromeClient.detach();
				mChromeClient = null;
			}
			if (null != mWebArea) {
				mWebArea.removeView(wv);
			}
			wv.destroy();
		} catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "closeBrowser -- problem: ", e);
		}
		// Reached even when a teardown step failed, since the catch above only logs.
		mWebArea = null;
	}

	protected boolean webviewReady() {
		return PWGWebViewState.READY == mWebViewState;
	}

	/** The webview, once it is ready; null before setup and after teardown. */
	public PWGWebView getWebView() {
		// Returns null unless the state is READY, so every caller through this method gets a fully
		// set up view or none.
		return webviewReady() ? mWebView : null;
	}

	public PWGWebViewClient getWebClient() {
		return mWebClient;
	}

	// ==========================================================================================
	// loading

	public String getCurrPage() {
		return mPageURL;
	}

	public void setCurrPage(String url) {
		mPageURL = url;
	}

	/** The url most recently asked for (loaded once the webview is ready). */
	public String getRequestUrl() {
		return mURLRequested;
	}

	protected void clearRequestedUrl() {
		mURLRequested = null;
	}

	public void loadUrlUsingCache(String url) {
		if (null == url) {
			CLogger.logAtPriority(CACHE_LOAD, Log.ERROR, "loadUrlUsingCache -- url was null!");
			return;
		}

		// kept even when the view is not ready; setupWebview loads it then
		mURLRequested = url;

		if (!webviewReady()) {
			return;
		}
		loadUsingCache(url);
	}

	public void loadUrlNoCache(String url) {
		if (null == url) {
			CLogger.logAtPriority(CACHE_LOAD, Log.ERROR, "loadUrlNoCache -- url was null!");
			return;
		}
		// not kept in mURLRequested: a call made before the webview is ready loads nothing later
		PWGWebView wv = getWebView();
		if (!webviewReady() || null == wv) {
			return;
		}
		// The cache mode stays LOAD_NO_CACHE on the view's settings until a later loadUsingCache
		// sets it again.
		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		loadThisUrl(wv, url);
	}

	private void loadUsingCache(String url) {
		boolean connected = testForConnection();
		boolean isLocalUrl = url.startsWith("file://");
		PWGWebView wv = getWebView();
		if (null == wv) {
			return;
		}
		// an offline remote load shows what the cache has
		wv.getSettings().setCacheMode((!connected && !isLocalUrl) ? WebSettings.LOAD_CACHE_ONLY : WebSettings.LOAD_DEFAULT);
		loadThisUrl(wv, url);
	}

	private void loadThisUrl(final PWGWebView webview, final String url) {
		// posted, so the caller returns before loading starts
		webview.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					webview.stopLoading();
					webview.loadUrl(url);
				} catch (Exception e) {
					CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "loadThisUrl -- problem loading: " + url, e);
				}
			}
		}, 20);
	}

	public void loadAboutBlank() {
		PWGWebView wv = getWebView();
		if (null != wv) {
			loadThisUrl(wv, ABOUT_BLANK);
		}
	}

	/** Returns false if the webview already shows the given url (ignoring any '?debug' suffix). */
	public boolean isFirstLoad(String url) {
		PWGWebView wv = getWebView();
		if (null != wv) {
			String currentUrl = wv.getUrl();
			if (null != currentUrl) {
				// E.g. a current url of "page.html?debug=1" is cut to "page.html", so asking for
				// "page.html" returns false.
				int index = currentUrl.indexOf("?debug");
				String baseUrl = -1 < index ? currentUrl.substring(0, index) : currentUrl;
				if (baseUrl.equals(url)) {
					return false;
				}
			}
		}
		return true;
	}

	protected void reloadWebView(PWGWebView webView) {
		if (null == webView || !webviewReady()) {
			return;
		}
		// reload has nothing to reload before a first url has been set.
		if (null == webView.getUrl()) {
			CLogger.logAtPriority(TAG, Log.WARN, "reloadWebView -- webview does not have a url set!!");
			return;
		}
		webView.stopLoading();
		webView.reload();
	}

	public void reloadCurrPage() {
		Handler h = getHandler();
		// while a reload is queued, further requests are ignored
		if (null == h || null != mRefreshPageRunnable) {
			return;
		}
		mRefreshPageRunnable = new Runnable() {
			@Override
			public void run() {
				// refreshPage is the subclass hook; the field is cleared after it returns, so
				// requests made during the refresh are still ignored.
				refreshPage(RefreshMode.FORCED);
				mRefreshPageRunnable = null;
			}
		};
		h.post(mRefreshPageRunnable);
	}

	public void clearCache(boolean includeDiskFiles) {
		PWGWebView wv = getWebView();
		if (null == wv) {
			CLogger.logAtPriority(TAG, Log.ERROR, "clearCache -- no webview; nothing cleared");
			return;
		}
		wv.stopLoading();
		// The argument decides whether disk cache files go as well; history and form data are
		// always cleared here.
		wv.clearCache(includeDiskFiles);
		wv.clearHistory();
		wv.clearFormData();
	}

	/** Called once the webview is ready, before the requested or default url is loaded. */
	protected void signalWebviewReady() {
		// The flag is reset to false after use, so the cache is cleared once per request of the
		// flag, not on every setup; a flag that can't be read counts as false.
		if (readFlag("Internal_ClearWebCache")) {
			clearCache(false);
			SettingsManager.addSettingNative("Internal_ClearWebCache", Boolean.FALSE, "signalWebviewReady");
		}
	}

	/** Tests if a network is connected. */
	public boolean testForConnection() {
		try {
			// Any exception from the connection check counts as offline, so loadUsingCache falls
			// back to cache-only for remote urls.
			return PWConnectionHelper.isAnyTypeConnected();
		} catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in testForConnection", e);
			return false;
		}
	}

	// ==========================================================================================
	// page events (from PWGWebViewClient and the page timer)

	public void onPageStarted(String url) {
		// Local file pages load without the spinner, which would otherwise hide the webview.
		if (null != url && !url.startsWith("file://")) {
			showHideLoadingIndicator(true);
		}
	}

	public void onPageFinished(String url) {
		// Any finished page, the error page included, counts as content, so later errors show a
		// toast instead.
		mAnyContentLoaded = true;
		hideLoadingSpinner();
	}

	/** The page timer saw the load reach 100%. */
	public void onPageLoaded() {
		hideLoadingSpinner();
	}

	public void onPageTimeout() {
		processWebError(WebViewErrorReason.PAGE_TIMEOUT);
	}

	/** Handles a webview error a second later, on the main thread. */
	public void processWebError(final WebViewErrorReason reason) {
		Handler h = getHandler();
		if (null == h) {
			return;
		}
		// Errors are handled one second later on the main thread; a fragment without a handler
		// drops them.
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					hideLoadingSpinner();
					handleConnectionError(reason);
				} catch (Exception e) {
					CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem handling webview error", e);
				}
			}
		}, 1000);
	}

	public void handleConnectionError(WebViewErrorReason reason) {
		String reasonMsg = (null == reason) ? "-null-" : reason.toString();
		CLogger.infoWithTag(TAG, "handleConnectionError -- " + reasonMsg);
		if (!mAnyContentLoaded) {
			// Goes through loadUrlUsingCache, so if the view is not ready the error page becomes
			// the pending requested url.
			loadUrlUsingCache("file:///android_asset/html/connection_error.html");
		} else {
			AppUtils.showToastFromFrontmost("Problem loading content: " + reasonMsg);
		}
	}

	public void updateCookieStore(String url) {
		WebViewCookieManager cookies = WebViewCookieManager.getSingleton();
		// Session cookies are loaded only for non-file urls.
		if (null != cookies && null != url && !url.startsWith("file:")) {
			cookies.loadSessionCookie(url);
		}
	}

	// ==========================================================================================
	// loading indicator, dialogs, messages

	public void showHideLoadingIndicator(boolean show) {
		View spinner = (null == getView()) ? null : getView().findViewById(R.id.wvf_loading_spinner);
		if (null != spinner) {
			// The spinner and the webview are shown in turn: while loading the spinner is visible
			// and the webview invisible, and the other way round afterwards.
			spinner.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
		if (null != mWebView) {
			// INVISIBLE, not GONE, keeps the webview laid out while it is hidden
			mWebView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
		}
	}

	protected void hideLoadingSpinner() {
		showHideLoadingIndicator(false);
	}

	public void hideActionbarSpinner() {
		refreshMenuForFragment();
	}

	public void dismissDialogFragment() {
		FragmentActivity activity = getActivity();
		if (null == activity) {
			return;
		}
		// Closes the dialog shown under the "slow-connection" tag, if it is an OkDialogFragment;
		// allowing state loss lets this run after the state was saved.
		androidx.fragment.app.Fragment f = activity.getSupportFragmentManager().findFragmentByTag("slow-connection");
		if (f instanceof OkDialogFragment) {
			((OkDialogFragment) f).dismissAllowingStateLoss();
		}
	}

	public void showSnackbarMessage(String title, String message) {
		Activity activity = getParentActivity();
		// With a title the text is the title and message on two lines; a null title leaves the
		// message alone.
		String text = (null == title) ? message : title + "\n" + message;
		// A snackbar needs an AppCompatActivity parent; any other activity gets a toast.
		if (activity instanceof AppCompatActivity) {
			AppUtils.makeSnackbar((AppCompatActivity) activity, text, com.google.android.material.snackbar.Snackbar.LENGTH_LONG);
		} else {
			AppUtils.showToastFromFrontmost(text);
		}
	}

	protected void createFlightModeAlert() {
		OkDialogFragment.makeOKDialog(CONNECT_FAILURE,
				"Please ensure 'Flight mode' is off.\n\nThere may be a small delay between re-enabling networking and it actually becoming usable.")
				.show(getSupportFragmentManager(), "airplane-mode");
	}

	// ==========================================================================================
	// file upload

	public boolean hasUploadPermissions() {
		Activity a = getActivity();
		// False when the fragment has no activity, so requestUploadPermissionsIfNeeded then asks
		// for nothing.
		return null != a && PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(a, uploadPermission());
	}

	public void requestUploadPermissionsIfNeeded() {
		Activity a = getActivity();
		if (null != a && !hasUploadPermissions()) {
			ActivityCompat.requestPermissions(a, new String[] { uploadPermission() }, UPLOAD_PERMISSION_REQUEST);
		}
	}

	private static String uploadPermission() {
		// From API level 33 image reads need READ_MEDIA_IMAGES; earlier levels need
		// READ_EXTERNAL_STORAGE.
		return (Build.VERSION.SDK_INT >= 33) ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
	}

	public void launchChooserActivity(Intent chooserIntent) {
		if (null == mChooserLauncher) {
			throw new IllegalStateException("launchChooserActivity -- no result launcher registered");
		}
		mChooserLauncher.launch(chooserIntent);
	}

	/** Called from javascript: lets the user pick an image, then calls the named js callback with its path. */
	public void showFileChooser(String callbackName) {
		PWGWebView wv = getWebView();
		if (null == wv || null == mChromeClient) {
			CLogger.logAtPriority(TAG, Log.ERROR, "showFileChooser -- webview not ready. Exiting!");
			return;
		}
		// Saved before the permission check, so the name is still set if the page retries after
		// permission is granted.
		mLastCallbackName = callbackName;

		if (!hasUploadPermissions()) {
			// Only the permission request is made here; the chooser is not opened in this call.
			requestUploadPermissionsIfNeeded();
			return;
		}

		// Asks the chrome client for a single image, with no multiple selection.
		mChromeClient.showFileChooser(wv, new ValueCallback<Uri[]>() {
			@Override
			public void onReceiveValue(Uri[] uris) {
				onImagesPicked(uris);
			}
		}, "image/*", false);
	}

	public String getCallbackName() {
		return mLastCallbackName;
	}

	private void onImagesPicked(Uri[] uris) {
		FragmentActivity a = getActivity();
		// A cancelled pick, or one that ends after the fragment left its activity, calls no
		// javascript.
		if (null == uris || null == a) {
			return;
		}
		JSONArray picked = new JSONArray();
		for (Uri uri : uris) {
			if (null == uri) {
				continue;
			}
			String path;
			// Images that need it are resized to medium size; others are saved as they are; either
			// way a failed file is left out.
			if (PickerHelper.ResizeResult.RESIZE_REQUIRED == PickerHelper.needsResizing(a, uri)) {
				path = PickerHelper.resizeAsMediumImage(a, uri, false);
			} else {
				File f = PickerHelper.saveImage(a, uri, false);
				path = (null == f) ? null : f.getPath();
			}
			if (null != path) {
				picked.put(path);
			}
		}
		// The page callback runs only when at least one path was produced; when every image fails
		// the page hears nothing.
		if (picked.length() > 0) {
			String[] paths = new String[picked.length()];
			for (int i = 0; i < paths.length; i++) {
				paths[i] = picked.optString(i);
			}
			evalUploadCallback(paths, getCallbackName());
		}
	}

	public void evalUploadCallback(String[] uploadFiles, String callbackName) {
		if (null == uploadFiles || null == callbackName) {
			CLogger.logAtPriority(TAG, Log.ERROR, "evalUploadCallback -- files or callback name is null. Exiting!");
			return;
		}

		String uploadsPrefix = null;
		// A failed uploads folder leaves the prefix null, and then every path is passed unchanged.
		try {
			UploadPaths.init();
			uploadsPrefix = UploadPaths.getPrefix();
		} catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "evalUploadCallback -- no uploads folder: ", e);
		}
		final String prefix = "pwoffshore:///uploads/";

		// files in the upload folder are passed as app-scheme urls, served by the resource client
		JSONArray paths = new JSONArray();
		for (String filePath : uploadFiles) {
			// E.g. with an uploads prefix P, the file P + "img1.jpg" is passed as the app-scheme
			// prefix followed by "img1.jpg".
			if (null != uploadsPrefix && filePath.startsWith(uploadsPrefix)) {
				paths.put(prefix + filePath.substring(uploadsPrefix.length()));
			} else {
				paths.put(filePath);
			}
		}

		// resolves the (possibly dotted) callback name from the window object, then calls it
		inject_callbackJs(String.format(Locale.US,
				"var cbOwner = window, cbFunc = window, cbParts = %s.split('.'); "
				+ "for (var i = 0; i < cbParts.length; i++) { cbOwner = cbFunc; cbFunc = cbFunc[cbParts[i]]; } "
				+ "cbFunc.call(cbOwner, %s); ",
				JSONObject.quote(callbackName), paths.toString()));
	}

	// ==========================================================================================
	// javascript injection (native -> page)

	protected void injectIntoWebview(final String script) {
		Handler handler = getHandler();
		if (null == handler) {
			// Throws instead of dropping the script, so callers without a handler find out at
			// once.
			throw new IllegalStateException("injectIntoWebview -- no handler; failed to inject into webview!");
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				// looked up when run, so a script queued before teardown is dropped
				PWGWebView wv = getWebView();
				if (null != wv) {
					wv.evaluateJavascript(script, null);
				} else {
					CLogger.logAtPriority(TAG, Log.ERROR, "injectIntoWebview -- webview is null, can't inject!");
				}
			}
		});
	}

	protected void injectIntoWebview(String script, String logTag) {
		// Scripts are logged only when bridge logging was on at setup.
		if (mShowBridgeLogs) {
			CLogger.logAtPriority(logTag, Log.INFO, "injectIntoWebview -- " + script);
		}
		injectIntoWebview(script);
	}

	private static String healthChecked(String funcName, String call) {
		// The built script asks the page's app.client.healthCheck() first; a result other than
		// 'OK', or an exception, is reported through window.android.setHealthCheckResult with
		// funcName in the text, and call is skipped.
		return JS_FUNC_START + JS_TRY_START
				+ "var healthCheckResult = app.client.healthCheck(); "
				+ "if ('OK' !== healthCheckResult) { " + WINDOW + FRAGMENT_BRIDGE_NAME
				+ ".setHealthCheckResult('" + funcName + "() HealthCheck FAILED'); return; } "
				+ call
				+ " } catch(err) { console.log(err); " + WINDOW + FRAGMENT_BRIDGE_NAME
				+ ".setHealthCheckResult('" + funcName + " FAILED (catch)'); } "
				+ JS_FUNC_END;
	}

	private static String jsString(String value) {
		// Gives a quoted, escaped JavaScript string literal; null stays null, which string
		// concatenation writes as the JavaScript literal null.
		return (null == value) ? null : JSONObject.quote(value);
	}

	public void inject_callbackJs(String jsContent) {
		injectIntoWebview(JS_FUNC_START + JS_TRY_START + jsContent + JS_TRY_END + JS_FUNC_END);
	}

	public void inject_receivedData(JSONObject data, JSONObject extraData, String funcName, RequestSource requestSource, String forProvider) {
		String provider = jsString(forProvider);
		// The provider argument is left off when there is no provider, so receivedData gets two
		// arguments instead of three.
		String call = (null == provider)
				? "receivedData(" + data + ", " + extraData + "); "
				: "receivedData(" + data + ", " + extraData + ", " + provider + "); ";
		injectIntoWebview(healthChecked("receivedData", WINDOW + FRAGMENT_JS_INTERNAL_CALLBACK_NAME + call));
	}

	public void inject_updatedData(JSONArray updatedKeys, String funcName, RequestSource requestSource, String forProvider) {
		String keys = updatedKeys.toString();
		// Single quotes are escaped because the keys sit inside a '...' literal given to
		// clearDataChanges, which parses them back into a JSON array.
		String keysSafe = keys.replace("'", "\\'");
		String call = WINDOW + FRAGMENT_JS_INTERNAL_CALLBACK_NAME + "updatedData(" + keys + ", " + jsString(forProvider) + "); "
				+ WINDOW + FRAGMENT_BRIDGE_NAME + ".clearDataChanges('" + keysSafe + "', " + jsString(forProvider) + "); ";
		injectIntoWebview(healthChecked("updatedData", call));
	}

	public void inject_updatedSettings(JSONObject changedSettings, JSONObject removedSettings, String funcName, RequestSource requestSource, String forProvider) {
		// only the initial settings request is flagged as initialization
		final boolean initialization = "requestSettings".equals(funcName);

		JSONArray names = (null == changedSettings) ? null : changedSettings.names();
		JSONArray removedNames = (null == removedSettings) ? null : removedSettings.names();
		// Nothing is injected when no setting changed and none was removed.
		if ((null == names || 0 == names.length()) && null == removedNames) {
			return;
		}

		// only the names are taken from the caller; the page gets the values the app holds now
		JSONObject current = (null == names || 0 == names.length()) ? new JSONObject() : SettingsManager.getCurrentSettingsJson(names);
		// Also returns when none of the changed names gives a current value and nothing was
		// removed.
		if ((null == current || 0 == current.length()) && null == removedNames) {
			return;
		}
		if (null == current) {
			current = new JSONObject();
		}
		// With only removals, the removed names are the ones passed to clearSettingsChanges, e.g.
		// removed {"y":...} gives clearSettingsChanges('["y"]').
		if (null == names || 0 == names.length()) {
			names = removedNames;
		}

		// removedSettings is written as given, so a null list reaches the page as null.
		String call = WINDOW + FRAGMENT_JS_INTERNAL_CALLBACK_NAME + "updatedSettings(" + current + ", "
				+ removedSettings + ", " + initialization + ", " + jsString(forProvider) + "); "
				+ WINDOW + FRAGMENT_BRIDGE_NAME + ".clearSettingsChanges('" + names.toString().replace("'", "\\'") + "'); ";
		injectIntoWebview(healthChecked("updatedSettings", call));
	}

	public void inject_subscriptionList(JSONArray subscriptionKeys) {
		if (null == subscriptionKeys) {
			// Null keys are rejected at once instead of setting the page global to null.
			throw new IllegalArgumentException("inject_subscriptionList -- subscription 'keys' cannot be null");
		}
		inject_callbackJs(WINDOW + "_PW_subscriptionKeys = " + subscriptionKeys + "; ");
	}

	public void inject_showPreferredPage(JSONArray topics, JSONArray optParams) {
		injectIntoWebview(healthChecked("showPreferredPage",
				WINDOW + FRAGMENT_JS_INTERNAL_CALLBACK_NAME + "showPreferredPage(" + topics + ", " + optParams + "); "));
	}

	public void inject_errorMessage(String msg, String title, RequestSource source) {
		// The message is quoted as a JavaScript string; the title and source are not passed to the
		// page.
		inject_callbackJs(WINDOW + FRAGMENT_JS_INTERNAL_CALLBACK_NAME + "errorMessage(" + JSONObject.quote(msg) + "); ");
	}

	/** Unlocks the js-api for the current page; only bridge requests hold the lock. */
	public void inject_unblockJSApi(String forWhat, RequestSource requestSource) {
		// Any other source injects an empty wrapped script and leaves the lock count unchanged.
		String unlock = "";
		if (RequestSource.BRIDGE == requestSource) {
			unlock = UNLOCK_JS_API;
			// Paired with the increment in nativeMethod; a BRIDGE unlock with no request pending
			// takes the count below zero.
			int count = mJSAPILockCount.decrementAndGet();
			if (mShowBridgeLogs) {
				CLogger.logAtPriority(JSAPI_TAG, Log.INFO, "unlockJSApi -- for '" + forWhat + "' ; api count now: " + count);
			}
		}
		injectIntoWebview(JS_FUNC_START + JS_TRY_START + unlock + JS_TRY_END + JS_FUNC_END);
	}

	/** Whether each bridge request must be answered with done(). Override to disable. */
	protected boolean jsApiIsLocked() {
		// Returns true here; subclasses may override it to return false.
		return true;
	}

	/** Number of bridge requests not answered yet. */
	protected int jsAPICount() {
		return mJSAPILockCount.get();
	}

	// ==========================================================================================
	// javascript bridge (page -> native)

	protected JSFragmentBridge getJSBridge() {
		return new AndroidFragmentBridge();
	}

	protected String getJSBridgeName() {
		return FRAGMENT_BRIDGE_NAME;
	}

	/** Handles a command from the page. The default has no native implementation and only unlocks. */
	protected void actionJavascriptCallback(String funcName, JSONArray params) {
		// Unlocking here brings the count back to zero, so the check in nativeMethod's finally
		// block injects no second unlock.
		inject_unblockJSApi("*** " + getClassname() + ".actionJavascriptCallback(" + funcName + ") -- no native implementation!",
				RequestSource.BRIDGE);
	}

	/** Bridge object exposed to javascript as 'window.android'. */
	final class AndroidFragmentBridge implements JSFragmentBridge {

		@JavascriptInterface
		public void nativeMethod(final String funcName, final String params) {
			JSONArray args;
			try {
				// Null or unparsable params become an empty array, so the command still runs, with
				// no arguments.
				args = (null == params) ? new JSONArray() : new JSONArray(params);
			} catch (JSONException e) {
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "nativeMethod -- unable to convert 'params' into JSONArray: ", e);
				args = new JSONArray();
			}
			log(BridgeLogReason.JS_NATIVE_METHOD, " method: " + funcName + " , params: " + args);

			Handler handler = getHandler();
			if (null == handler) {
				// Thrown on the webview's javascript thread, so the command is not run.
				throw new IllegalStateException("nativeMethod -- Unable to get handler to post a runnable!");
			}

			final JSONArray arguments = args;
			// javascript calls arrive on a webview thread; the command runs on the main thread
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// Each command makes this fragment the current one in the holder before it
						// runs.
						WebViewRefHolder.getInstance().setWebViewFragment(PWGWebViewFragment.this);
						mJSAPILockCount.incrementAndGet();
						actionJavascriptCallback(funcName, arguments);
					} catch (Exception e) {
						CLogger.logAtPriorityWithThrowable(JSAPI_TAG, Log.ERROR, "problem processing js bridge request", e);
					} finally {
						// a request the handler left locked is unlocked here
						if (0 != mJSAPILockCount.get()) {
							CLogger.logAtPriority(JSAPI_TAG, Log.ERROR, "nativeMethod -- " + funcName + " << UNLOCKING; lock count should be 0!");
							inject_unblockJSApi("nativeMethod -- " + funcName, RequestSource.BRIDGE);
						}
					}
				}
			});
		}

		@JavascriptInterface
		public void clearDataChanges(String keys, String forProvider) {
			try {
				// Bad JSON or a failed removal is logged and otherwise ignored.
				DataManager.removeKeys(new JSONArray(keys));
			} catch (Exception e) {
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in clearDataChanges", e);
			}
		}

		@JavascriptInterface
		public void clearSettingsChanges(String keys) {
			SettingsManager.refreshPreviousSettings(keys);
		}

		@JavascriptInterface
		public String getTileUrl(String tileName) {
			// Read into a local once, since closeBrowser on the main thread can null the field
			// while this runs on the javascript thread.
			PWGWebViewClient client = mWebClient;
			if (client instanceof OffshoreResourceClient) {
				return ((OffshoreResourceClient) client).getTileUrl(tileName);
			}
			// Without the offshore client the tile name comes back unchanged, as the url to load.
			return tileName;
		}

		@JavascriptInterface
		public boolean hasMapTile(String tileName) {
			PWGWebViewClient client = mWebClient;
			// False whenever the offshore resource client is not in use.
			return (client instanceof OffshoreResourceClient) && ((OffshoreResourceClient) client).hasMapTile(tileName);
		}

		/** If the page's health check did not succeed, reloads the currently selected page. */
		@JavascriptInterface
		public void setHealthCheckResult(String result) {
			if (HEALTH_CHECK_OK.equals(result)) {
				log(BridgeLogReason.JS_HEALTH_CHECK_RESULT, " result: " + result);
				return;
			}
			log(BridgeLogReason.JS_HEALTH_CHECK_RESULT, "setHealthCheckResult -- health check failed, result: " + result);
			Handler h = getHandler();
			if (null != h) {
				// The reload is posted because this method runs on the javascript thread and
				// reloadCurrentlySelectedPage works on the view.
				h.post(new Runnable() {
					@Override
					public void run() {
						reloadCurrentlySelectedPage();
					}
				});
			}
		}

		@JavascriptInterface
		public void js_log(String message) {
			CLogger.infoWithTag("{js}", message);
		}

		@Override
		public void log(BridgeLogReason reason, String details) {
			// Health check results are always logged; other bridge events only when bridge logging
			// is on.
			if (BridgeLogReason.JS_HEALTH_CHECK_RESULT == reason || mShowBridgeLogs) {
				CLogger.infoWithTag(JSAPI_TAG, reason + details);
			}
		}
	}

	// ==========================================================================================
	// helpers

	private static boolean readFlag(String key) {
		try {
			// A missing setting or one of another type counts as false.
			return SettingsManager.getSettingAsBoolean(key);
		} catch (Exception e) {
			return false;
		}
	}

	// ==========================================================================================
	// subclass hooks

	protected abstract void loadDefaultUrl();

	/**
	 * Subclass hook; nothing in this class calls it.
	 */
	protected abstract void loadData();

	protected abstract void reloadCurrentlySelectedPage();

	public abstract void refreshPage(RefreshMode refreshMode);

	public abstract void loadPageWithId(String pageId);

	/** Route export restarts once the storage permission it asked for is granted. */
	public void restartExport() {
	}

	/**
	 * Does nothing here; subclasses may override it.
	 */
	protected void activityResultCommon(int requestCode, Intent intent, String msg) {
	}

	@Override
	public void onDialogResult(int requestCode, int resultCode, Intent intent) {
		// Only logs the result; subclasses override it to act on dialog results.
		CLogger.infoWithTag(TAG, "onDialogResult -- requestCode[" + requestCode + "]; resultCode[" + resultCode + "] ; Intent: " + intent);
	}
}
