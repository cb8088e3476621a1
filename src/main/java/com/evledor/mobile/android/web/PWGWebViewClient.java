package com.evledor.mobile.android.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.Keep;
import androidx.webkit.SafeBrowsingResponseCompat;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewClientCompat;
import androidx.webkit.WebViewFeature;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.BaseFragment;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.offshore.dwnld.DownloadError;
import com.evledor.offshore.ported.OffshorePaths;
import com.evledor.offshore.ported.TileManager;
import com.evledor.util.StringMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * WebViewClient for the app's web pages; also serves local grib data
 * through a WebViewAssetLoader.
 */
public class PWGWebViewClient extends WebViewClientCompat {	
	@Keep private final String TAG = "{pwvc}";
	
	/**
	 * Network error strings tested by the is...() methods below
	 */
	private static final String CACHE_MISS = "net::ERR_CACHE_MISS";
	
	private static final String NOT_FOUND = "net::ERR_FILE_NOT_FOUND";
	
	protected static final String BASE_64 = "base64";

	/**
	 * WebViewAssetLoader serves this host when the builder is given no other domain, and the
	 * builder below sets none; grib URLs must use it to be matched.
	 */
	public static final String DEFAULT_ASSET_AUTHORITY = "appassets.androidplatform.net";

	/** WebView Response Constants **/
	protected static final int STATUS_OK = 200;			// HTTP OK
	
	/**
	 * Status code and reason phrase given to every grib response built by makeGribWRR.
	 */
	protected static final int HTTP_OK = 200;			// HTTP OK

	protected static final String HTTP_OK_REASON = "OK";

	protected static final int HTTP_NOT_FOUND = 404;	// HTTP File/Page not found

	protected static final String HTTP_NOT_FOUND_REASON = "Not Found";

	private static final String ERR_NAME_NOT_RESOLVED = "net::ERR_NAME_NOT_RESOLVED";

	private static final String ERR_UNKNOWN_URL_SCHEME = "net::ERR_UNKNOWN_URL_SCHEME";
	private static final String ERR_TIMED_OUT           = "net::ERR_TIMED_OUT";
	private static final String ERR_FAILED              = "net::ERR_FAILED";
	
	private static final String ERR_CONNECTION_TIMEOUT = "net::ERR_CONNECTION_TIMED_OUT";
	
	private static final String ERR_HTTP2_PROTOCOL      = "net::ERR_HTTP2_PROTOCOL_ERROR";
	
	private static final String ERR_INET_DISCONNECTED = "net::ERR_INTERNET_DISCONNECTED";
	
	private static final String ERR_ADDRESS_UNREACHABLE = "net::ERR_ADDRESS_UNREACHABLE";

	private static final String ERR_INVALID_URL = "net::ERR_INVALID_URL";

	private static final String SPDY_ERROR = "net::ERR_SPDY_PROTOCOL_ERROR";
	
	/** AssetLoader used for using local/cache grib data **/
	private volatile WebViewAssetLoader mAssetLoader;

	/** local/cache grib data location **/
	private volatile File mGribsDir;
	
	private volatile boolean mLoadingFinished;

	/**
	 * Url whose end-of-page processing last ran. onPageStarted clears it, so a repeated
	 * onPageFinished for the same url is skipped only until the next load starts.
	 */
	private volatile String mFinishedUrl;
	
	/**
	 * Set by onPageFinished to the finished url, and by onPageStarted to the timer's return value;
	 * recorded as the fragment's current page.
	 */
	private volatile String mPageURL;
	
	private volatile String mGribsFolder;
	
	private volatile boolean mLoggingOn = false;
	
	private final int MAX_ERRORS = 20;
	
	/**
	 * Base headers for every grib response; the wildcard CORS header lets pages from any origin
	 * read the grib bytes.
	 */
	protected static Map<String, String> sResponseHeaders;
	/**
	 * Guards the building of grib responses in makeGribWRR, so one thread at a time does it.
	 */
	private static final Object sGribResLock;

	private volatile PWGWebViewFragment mWebviewFrag;
	
	/**
	 * Constructor
	 * 
	 * @param webFrag Non-null PWGWebViewFragment object
	 */
	public PWGWebViewClient(PWGWebViewFragment webFrag) {
		super();
		
		if (null == webFrag) throw new IllegalArgumentException("webFrag cannot be null");

		// Also builds the asset loader. If the fragment has no context yet, or the offshore base
		// dir is empty, no loader exists and no grib request is served until init runs again.
		init(webFrag);
	}
	
	private WebViewAssetLoader getAssetLoader() {
		return mAssetLoader;
	}
	
	private int getLogSeverity() {
		return 2;
	}
	
	/**
	 * Tests for an unreachable URL
	 * 
	 * @param err
	 * @return
	 */
	private boolean isAddressUnreachable(String err) {
		if (null == err) return false;			
		return ERR_ADDRESS_UNREACHABLE.equals(err);
	}
	
	/**
	 * Tests for an unsupported url scheme
	 * 
	 * @param err
	 * @return
	 */
	private boolean isBadUrlScheme(String err) {
		if (null == err) return false;			
		return ERR_UNKNOWN_URL_SCHEME.equals(err);
	}
	
	/**
	 * Tests for a cache miss
	 * 
	 * @param err
	 * @return
	 */
	private boolean isCacheMiss(String err) {
		if (null == err) return false;			
		return CACHE_MISS.equals(err);
	}
	
	/**
	 * Tests for a network connection time-out
	 * 
	 * @param err
	 * @return
	 */
	private boolean isConnectionTimeout(String err) {
		if (null == err) return false;
		return ERR_CONNECTION_TIMEOUT.equals(err);
	}
	
	/**
	 * Tests for an unresolvable domain name
	 * 
	 * @param err
	 * @return
	 */
	private boolean isDNSFailure(String err) {
		if (null == err) return false;			
		return ERR_NAME_NOT_RESOLVED.equals(err);
	}
	
	/**
	 * Tests for network error 'fault'
	 * 
	 * @param err
	 * @return
	 */
	private boolean isErrFailed(String err) {
		if (null == err) return false;			
		return ERR_FAILED.equals(err);
	}
	
	/**
	 * Tests for a 'malformed' URL
	 * 
	 * @param err
	 * @return
	 */
	private boolean isFailedUrl(String err) {
		if (null == err) return false;			
		return ERR_INVALID_URL.equals(err);
	}
	
	/**
	 * Tests for network connection loss
	 * 
	 * @param err
	 * @return
	 */
	private boolean isInternetDisconnected(String err) {
		if (null == err) return false;			
		return ERR_INET_DISCONNECTED.equals(err);  
	}
	
	/**
	 * Tests for a 'Not Found' error
	 * 
	 * @param err
	 * @return
	 */
	private boolean isNotFoundError(String err) {
		if (null == err) return false;			
		return NOT_FOUND.equals(err); 
	}
	
	/**
	 * Tests for an HTTP/2 protocol error
	 * 
	 * @param err
	 * @return
	 */
	private boolean isProtocolError(String err) {
		if (null == err) return false;	
		return ERR_HTTP2_PROTOCOL.equals(err);
	}
	
	/**
	 * Tests for an 'SPDY' protocol error
	 * 
	 * @param err
	 * @return
	 */
	private boolean isSpdyError(String err) {
		if (null == err) return false;	
		return SPDY_ERROR.equals(err);
	}
	
	/**
	 * Tests for a network read timed out
	 * 
	 * @param err
	 * @return
	 */
	private boolean isTimedOut(String err) {
		if (null == err) return false;			
		return ERR_TIMED_OUT.equals(err);
   }
	
	/**
	 * Rebuilds the grib loader from the current fragment. Any early return or setup failure leaves
	 * all three fields null, which getResourceResponseForNamedGrib treats as "no grib available".
	 */
	private void setupAssetLoader() {
		// reset the grib asset loader state before (re)creating it
		mGribsFolder = null;
		mGribsDir = null;		
		mAssetLoader = null;
		
		if (null == mWebviewFrag) return;
		
		Context webCtx = mWebviewFrag.getContext();
		if (null == webCtx) return;
		if (TextUtils.isEmpty(OffshorePaths.getGribsFolder())) return;

		try {
			String filesDir = webCtx.getFilesDir().getPath();		
			mGribsFolder = OffshorePaths.getGribsFolder();
			mGribsDir = new File(filesDir, mGribsFolder);

			// addPathHandler rejects a folder that does not start and end with '/'. That lands in
			// the catch below and leaves mAssetLoader null.
			mAssetLoader = new WebViewAssetLoader.Builder()
				.addPathHandler(mGribsFolder, new WebViewAssetLoader.PathHandler() {

					private final String logPrefix = "WebViewAssetLoader.PathHandler.handle() -- ";

					@Override
					public WebResourceResponse handle(String path) {
						try {
							try {
								// The path is the part after the registered grib folder, so an
								// empty path means the folder itself was requested.
								if (path.isEmpty()) { CLogger.logAtPriority(TAG, Log.ERROR, logPrefix + "empty path. Exiting"); return null; }
								
								TileManager tileMgr = TileManager.getInstance();
								if (null == tileMgr) { CLogger.logAtPriority(TAG, Log.ERROR, logPrefix + "tileMgr is null. Exiting"); return null; }

								ByteArrayOutputStream baos = tileMgr.readGribTile(path);
								int length = baos == null ? 0 : baos.size();
								// A missing or empty tile gives null, meaning no response for this
								// path.
								if (0 == length) return null;

								InputStream in = null;
								WebResourceResponse wrr = null;
								
								in = new ByteArrayInputStream(baos.toByteArray());

								int available = -1;

								try {
									available = in.available();
								} catch (Exception e) {
									CLogger.logAtPriority(TAG, Log.DEBUG, logPrefix + "problem in 'available'");
								}

								// A fresh ByteArrayInputStream reports its whole array as
								// available, so this rejects only a stream whose readable size
								// differs from the tile size.
								if (-1 == available || length != available) {
									CLogger.logAtPriority(TAG, Log.ERROR, logPrefix + "bad length. Exiting");
									return null;
								}

								wrr = makeGribWRR(in, "application/octet-stream", path);
								
								return wrr;
							} catch (Exception e) {
								CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "problem: ", e);
							}
						} catch (Throwable e) {
							// ignored; falls through to return null
						}
					    // Every failure inside the handler ends here, so the loader gets null
					    // instead of an exception.
					    return null;
					}
				}).build();				
		} catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG + ".init -- problem with AssetLoader setup: ", e);
		}
	}
	
	private boolean showLogging() {
		return mLoggingOn;			
	}
	
	/**
	 * Stops the page load timer for the given url
	 * @param url
	 */
	private void stopTimer(String url) {
		try {
			// Timers are looked up per fragment, so after cleanup() this looks up the timer for a
			// null fragment.
			PageLoadTimer plt = PageTimerManager.getTimer(mWebviewFrag);
			if (null != plt) { plt.stopTimer(url); }
		} catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG + ".stopTimer -- problem stopping timer: ", e);
		}
	}

	static {
		// At class initialisation the map is always null, so the header is always added.
		if (null == sResponseHeaders) {
			sResponseHeaders = new HashMap<String, String>(1);
			sResponseHeaders.put("Access-Control-Allow-Origin", "*");
		}
		
		sGribResLock = new Object();
	}

	/**
	 * Cleanup everything
	 *
	 */
	public void cleanup() { 
		// Clears the fragment and the asset loader. After this most callbacks return early, but
		// onPageStarted throws.
		init(null);
	}
	
	/**
	 * No internet connection
	 * 
	 * @param wv
	 */
	protected void errorNoInternet(WebView wv, WebViewErrorReason error) {
		// Replaces the failed page with a blank one before the fragment reports the error.
		if (mWebviewFrag != null)
			mWebviewFrag.loadAboutBlank(); 

		handleError(error);
	}
	
	/**
	 * Returns the owning fragment's handler, or null
	 * 
	 * @return
	 */
	protected Handler getHandler() {
		BaseFragment webFrag = getWebViewFragment();
		return (null == webFrag) ? null : webFrag.getHandler();
	}

	protected String getRequestedUrl() {
		if (null == mWebviewFrag) return null;		
		return mWebviewFrag.getRequestUrl();
	}
	
	/**
	 * returns WebResourceResponse for local/cached Grib (for use by WebViews)
	 * 
	 * @param url
	 * @return
	 */
	protected WebResourceResponse getResourceResponseForNamedGrib(String url) {
		WebViewAssetLoader loader = getAssetLoader();
		if (null == loader) return null;
		if (null == mGribsDir) return null;

		WebResourceResponse wrr = null;
		
		try {
			wrr = loader.shouldInterceptRequest(Uri.parse(url));
		} catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG + ".getResourceResponseForNamedGrib -- problem: ", e);
		}
		
	    return wrr;
	}
	
	protected PWGWebViewFragment getWebViewFragment() {
		return mWebviewFrag;	
	}
	
	/**
	 * Passes the error on to the owning fragment; a null error is treated as UNKNOWN
	 * 
	 * @param error
	 */
	protected void handleError(WebViewErrorReason error) {
		if (null == mWebviewFrag) return;
		if (null == error) error = WebViewErrorReason.UNKNOWN;
		mWebviewFrag.processWebError(error);
	}

	/**
	 * Binds this client to the given fragment and resets the page state
	 * 
	 * @param webFrag The owning fragment; null to clean up
	 */
	public void init(PWGWebViewFragment webFrag) {
		// The fields must be set before setupAssetLoader, which reads mWebviewFrag.
		mWebviewFrag = webFrag;
		mLoadingFinished = false;
		mPageURL = null;
		mFinishedUrl = null;	
		// The logging flag is read again on every init, so a settings change takes effect on the
		// next init.
		mLoggingOn = SettingsManager.getSettingAsBooleanWithConversion("App_EnableWebClientLogging");		

		setupAssetLoader();
	}
	
	protected void logDuration(long start, String label, Object data) {
		AppUtils.logElapsedTime(start, label,  data);
	}

	/**
	 * Returns a WebResourceResponse object that contains a Grib Http response
	 * 
	 * @param data A non-null InputStream object
	 * @param mimeType Non-null String object identifying the response data type
	 * @return A WebResourceResponse object, or null on a problem
	 */
	protected WebResourceResponse makeGribWRR(final InputStream data, final String mimeType, final String url) {		
		WebResourceResponse wrr = null;
			
		try {
			if (null == data) { CLogger.logAtPriority(TAG, Log.ERROR, "makeGribWRR -- input stream is null!"); return null; }

			try {
				data.available();
			} catch (Exception e) {
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "makeGribWRR -- failed to get 'data' size", e);
			}
			
			// response headers disable caching of the grib data
			WebResourceResponse wrrFromFull = null;
			synchronized (sGribResLock) { // allow only one thread to work with WebResourceResponse instances at a time
				// Headers are rebuilt for each response on top of sResponseHeaders.
				StringMap headers = new StringMap(sResponseHeaders);

				DateTime nowUTC = DateUtils.nowUTC();
				// Last-Modified is the time of serving; it is left out when no current time is
				// available.
				if (null != nowUTC) headers.put("Last-Modified", DateUtils.formatWhen(nowUTC));

				// Stops the WebView from caching tiles, so each request goes back through the
				// loader.
				headers.put("Cache-Control", "no-cache, no-store, must-revalidate");

				Map<String, String> headerMap = StringMap.toMap(headers, String.class, String.class);

				wrrFromFull = new WebResourceResponse(mimeType, BASE_64, HTTP_OK, HTTP_OK_REASON, headerMap, data);
				
				wrr = wrrFromFull;
			}			
			
			return wrr;
		} catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "makeGribWRR -- problem: ", e);
			return null;
		}
	}
	
	/**
	 * Called when a web page finished loading; updates the owning fragment.
	 * 
	 * @param wv The webview instance of this listener
	 * @param url A non-null String url address
	 */
	@Override
	public void onPageFinished(WebView wv, String url) {				
		// The timer is stopped before the fragment check, so it stops even after cleanup.
		stopTimer(url);

		PWGWebViewFragment webViewFrag = mWebviewFrag;
		if (null == webViewFrag) { 
			CLogger.logAtPriority(TAG, Log.ERROR, "onPageFinished -- No owning web fragment. Exiting.");
			return;
		}
		
		mPageURL = url; // capture the last finished url

		CLogger.infoWithTag(TAG, "onPageFinished --  for [" + url + "]... starting");

		// The loading indicator is hidden and cookies are updated on every finish, including
		// repeats skipped below.
		super.onPageFinished(wv, url);

		webViewFrag.showHideLoadingIndicator(false);
		webViewFrag.updateCookieStore(url);

		// Repeated finishes for the same url skip the page processing until onPageStarted clears
		// mFinishedUrl.
		if (null != mFinishedUrl && mFinishedUrl.equals(url)) { 
			if (showLogging()) {
				CLogger.logAtPriority(TAG, getLogSeverity(), "onPageFinished -- stopping AGAIN for this url: " + url + " ; SKIPPING end of page processing");
				webViewFrag.showHideLoadingIndicator(false);
			}
			return; 
		} else {
			mFinishedUrl = url;
		}
		
		if (showLogging()) CLogger.logAtPriority(TAG, getLogSeverity(), "onPageFinished -- mFinished set to: " + mFinishedUrl);

		String currPage = webViewFrag.getCurrPage(); 
		// mPageURL was just set to url, so the finished url wins unless it is empty.
		if (!TextUtils.isEmpty(mPageURL)) currPage = mPageURL;
		
		webViewFrag.setCurrPage(currPage);

		webViewFrag.hideActionbarSpinner(); 

		webViewFrag.onPageFinished(currPage);
	}

	/**
	 * Called when a page load starts; starts the page timer and records the current page
	 * 
	 * @param wv The WebView instance
	 * @param url The String url
	 */	
	@Override
	public void onPageStarted(WebView wv, String url, Bitmap fav) {
		PWGWebViewFragment webViewFrag = mWebviewFrag;
		if (null == webViewFrag) { 
			// Any load that starts after cleanup() throws here.
			String msg = "onPageStarted -- " + "FATAL: No owning web fragment";
			throw new IllegalStateException(msg);
		}

		if (null == url) {
			url = "about:blank"; 
			CLogger.logAtPriority(TAG, Log.ERROR, "onPageStarted -- url was NULL; changed to " + url);
		}
		
		if (showLogging()) CLogger.logAtPriority(TAG, getLogSeverity(), "onPageStarted -- webview load started for: [" + url + "]");

		// set 'mLoadingFinished' false as soon as we start a load
		mLoadingFinished = false; 
		mFinishedUrl = null;		
		if (showLogging()) CLogger.logAtPriority(TAG, getLogSeverity(), "onPageStarted -- mFinished set to: " + mFinishedUrl);
	
		super.onPageStarted(wv, url, fav);

		boolean timed = (url != null);
		// Urls beginning with "untimed" skip the page timer.
		if (timed && url.startsWith("untimed")) timed = false;

		webViewFrag.onPageStarted(url);
		
		super.onPageStarted(wv, url, fav);
		
		if (timed) {
			try {
				// The current page becomes whatever the timer returns. If the timer fails, the
				// method returns without recording a page.
				mPageURL = PageTimerManager.getTimer(webViewFrag).startTimerDefault(url);
			} catch (Exception e) {
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "onPageStarted -- problem starting timer", e);
				return;
			}
		}
		
		url.contains("login");

		// When the timer is skipped, mPageURL still holds its earlier value. That value is
		// recorded unless it starts with "untimed".
		if (mPageURL != null) {
			if (mPageURL.startsWith("untimed")) return;
		}
		
		// record the current page
		webViewFrag.setCurrPage(mPageURL);	
	}

	/**
	 * Cancels basic auth requests; hosts of the app's own domain are recorded first
	 * 
	 * @param wv
	 * @param handler
	 * @param host
	 * @param realm
	 */
	@Override 
	public void onReceivedHttpAuthRequest(WebView wv, HttpAuthHandler handler, String host, String realm) {
		if (null == wv) { 
			CLogger.logAtPriority(TAG, Log.ERROR, "onReceivedHttpAuthRequest -- " + "webview is null. Exiting..."); 
			return; 
		}
		if (null == handler) { 
			CLogger.logAtPriority(TAG, Log.ERROR, "onReceivedHttpAuthRequest -- " + "HttpAuthHandler is null/empty. Exiting..."); 
			return; 
		}
		if (TextUtils.isEmpty(host)) { 
			CLogger.logAtPriority(TAG, Log.ERROR, "onReceivedHttpAuthRequest -- " + "host is null/empty. Exiting..."); 
			return; 
		}	
		
		CLogger.logAtPriority(TAG, Log.ERROR, "onReceivedHttpAuthRequest -- called with host: '" + host + "' ; realm: '" + realm + "'");

		// Uses a suffix test on the host. Other hosts are cancelled without being recorded.
		if (!host.endsWith("forecastvendor.example")) {
			CLogger.logAtPriority(TAG, Log.ERROR, "onReceivedHttpAuthRequest -- " + "host is not PW. Exiting..."); 
			handler.cancel();
			return;			
		}
		
		// Every path past the null checks cancels the request; hosts of the app's domain are only
		// recorded first.
		BasicAuthHelper.saveBasicAuthHost(host);

		try {
			handler.cancel(); 
		} catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "onReceivedHttpAuthRequest -- " + "problem with HttpAuthHandler: ", e);
		}
		
		CLogger.logAtPriority(TAG, Log.ERROR, "onReceivedHttpAuthRequest -- Could not find BasicAuth username/password for domain: " + host + ", with realm = " + realm);
	}

	/**
	 * The page itself could not be loaded (e.g. its server is down): the fragment handles the error
	 */
	@Override
	public void onReceivedError(WebView wv, int errorCode, String description, String failingUrl) {
		handleError(WebViewErrorReason.valueOf(errorCode));
	}

	/**
	 * Passes HTTP errors reported for the app's own hosts to the fragment; cache misses are ignored
	 * 
	 * @param wv The WebView instance
	 * @param request The failed request
	 * @param errorResponse The error response
	 */
	@Override
	public void onReceivedHttpError (WebView wv, WebResourceRequest request, WebResourceResponse errorResponse) {
		// Stays at this code if the response can't be read.
		int errorCode = DownloadError.UNKNOWN.code ;
		String errorCodeStr = null;

		try {
			errorCode = errorResponse.getStatusCode();
			errorCodeStr = errorResponse.getReasonPhrase();
		} catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG + ".onReceivedHttpError -- problem getting errorcode/description: ", e);			
			if (null == errorCodeStr) errorCodeStr = "-unknown-error-";
		}
		
		final String requestUrl = request.getUrl().toString();		
		// This is the page url, not the failing request url; the timer is stopped for the page.
		String urlOfError = wv.getUrl(); // if returns null then set to ""
		if (null == urlOfError) urlOfError = "";
		
		try {
			WebViewErrorReason webError = WebViewErrorReason.UNKNOWN;

			try {
				// The HTTP status code is mapped to a WebViewErrorReason; a failed lookup keeps
				// UNKNOWN.
				webError = WebViewErrorReason.valueOf(errorCode);		
			} catch (Exception e) {
				CLogger.warnWithThrowable(TAG, TAG + ".onReceivedHttpError -- problem getting WebViewErrorReason", e);
			}
						
			if (showLogging()) CLogger.logAtPriority(TAG, Log.VERBOSE, TAG + ".onReceivedHttpError -- Webview reported error: " + errorCodeStr);
	
			if (isFailedUrl(errorCodeStr)) { // a 'technically' bad url
				return;
			}
			
			String urlHost = StringUtils.getHost(requestUrl, true);			
			if (TextUtils.isEmpty(urlHost)) {
				return;
			}
			
			// treat all others as ignorable
			if (!urlHost.contains("forecastvendor.example")) { // not interested in other hosts
				return; 
			}

			boolean processable = (WebViewErrorReason.ERROR_UNKNOWN == webError); 
			if (isCacheMiss(errorCodeStr) && processable) {
				CLogger.logAtPriority(TAG, Log.INFO, TAG + ".onReceivedHttpError -- cache miss for: " + requestUrl + " ; Ignoring...");
				return;
			}

			if (isNotFoundError(errorCodeStr) && MapTileHelper.parseTileInfo(requestUrl).isValid()) { //  MapTile error 
				webError = WebViewErrorReason.ERROR_UNSAFE_RESOURCE;
			}
			
			handleError(webError);
		} catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG + ".onReceivedHttpError -- problem: ", e);
		} finally {
			// Runs on every path, early returns included.
			stopTimer(urlOfError);
		}
	}

	@Override
	public void onSafeBrowsingHit (WebView wv, WebResourceRequest request, int threatType, SafeBrowsingResponseCompat callback) {
		CLogger.logAtPriority(TAG, Log.ERROR, TAG + ".onSafeBrowsingHit -- yikes, investigate...");
		// backToSafety(true) also reports the hit. The toast shows only when this feature is
		// supported.
		if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_RESPONSE_BACK_TO_SAFETY)) {
			callback.backToSafety(true);
			AppUtils.showToastFromFrontmost("Unsafe web page BLOCKED");
		}
	}

	/**
	 * Returns null for a null request, a null Uri, or a failure reading the Uri.
	 */
	protected String urlFromRequest(WebResourceRequest request) {
		if (null == request) return null;
		
		String requestUrl = null;

		try {
			Uri requestUri = request.getUrl();
		
			if (null == requestUri) return null;
			
			requestUrl = requestUri.toString();
		} catch (Exception e) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "urlFromRequest -- problem: ", e);
		}
		
		return requestUrl;
	}

	protected void logDuration(long start, String label, int severity, Object data) {
		AppUtils.logElapsedTimeWithThreshold(start, label, severity,  data);		
	}

}
