package app.flakey;

import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.constants.AppConstants;
import app.files.ArchiveReader;
import app.settings.PwSettings;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.ported.HeaderProvider;
import com.evledor.offshore.ported.HttpRequest;
import com.evledor.offshore.ported.RequestFactory;
import com.evledor.util.PWConnectionHelper;
import com.evledor.util.SessionHelper;
import com.evledor.offshore.utils.StreamType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.SocketFactory;

import okhttp3.logging.HttpLoggingInterceptor;

import okhttp3.CacheControl;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.joda.time.DateTime;

/**
 * Hands out OkHttp-backed requests. All instances share one static client; each constructor
 * replaces it, under the lock, with a copy that carries the current dispatcher, so requests
 * created afterwards run through that dispatcher.
 */
public class HttpClientRequestFactory implements RequestFactory {
  private static final String TAG = "HttpClientReqFactory";
  /**
   * Guards replacement of the shared client in resetHttpClient and in the constructor.
   */
  private static final Object lock = new Object();
  /**
   * Static initializers run in textual order, so this runs before the fields below.
   * createHttpClient stores socketFactory, which must keep having no initializer, or the stored
   * factory would be reset to null right after. A null result here makes every constructor throw.
   */
  private static OkHttpClient client = createHttpClient();
  private static String userAgent;
  private static SocketFactory socketFactory;
  private static Dispatcher dispatcher;
  private static String downloaderTab;
  private final static String[] SUPPORTED_METHODS = new String[]{"DELETE", "GET", "HEAD", "OPTIONS", "POST", "PUT"};

  // fast-lookup structure of above METHODS
  private final static Set<String> supportedMethodSet = new HashSet<String>(Arrays.asList(SUPPORTED_METHODS));
  // expecting a header "Req-Id" with an integer ID that we can associate with requests
  private static final String REQID_HEADER = "Req-Id";
  public static final String DISABLECACHE_HEADER = "Disable-Cache";

  // Scheduled Executor with one background thread, used to cancel calls
  final private ScheduledExecutorService executor;
  // define socket and call timeout durations in seconds
  final private int readTimeoutSeconds = 31;// read timeout
  final private int writeTimeoutSeconds = 15  ;
  final private int connectTimeoutSeconds = 10;
  final private int callTimeoutSeconds = 30;

  private static okhttp3.ConnectionPool evictConnections() {
    okhttp3.ConnectionPool idlePool = (null != client) ? client.connectionPool() : null;

    // release the pool's connections if there is a pool
    if (idlePool != null) {
      idlePool.evictAll();
    }

    return idlePool;
  }

  /**
   * Kill the socket factory and recreate the client
   */
  public static void resetHttpClient() {
    synchronized (lock) {
      CLogger.logAtPriority(TAG, Log.VERBOSE, "clearSocketFactory -- resetting socket factory, recreating http client etc");
      // Cleared before recreating, so getOrCreateSocketFactory wraps a freshly fetched factory
      // instead of returning the cached one. The new client has no dispatcher of ours until the
      // next constructor call rebuilds it.
      socketFactory = null;
      client = createHttpClient();
    }
  }

  /**
   * Returns true only when a new dispatcher was created: on the first call, or when the downloader
   * tab setting differs from the last value seen. If reading the setting fails, "-null-" is
   * compared like any other value. For example, the values "web", "web", "map" give true, false,
   * true.
   */
  private static boolean createOrReuseDispatcher() {
    String tab = "-null-";
    boolean customTab = false;
    try {
      tab = SettingsManager.getSettingAsString("Download_DownloaderTab");
      // Only the exact value "web" skips the limits below; null, "-null-" or any other value
      // applies them.
      customTab = "web".equals(tab);
    } catch (Exception ex) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "createOrReuseDispatcher -- " +
          "problem getting key: " + "Download_DownloaderTab", ex);
    }

    if (null != downloaderTab && downloaderTab.equals(tab) && (null != dispatcher)) return false;

    downloaderTab = tab;
    CLogger.logAtPriority(TAG, Log.DEBUG, "createOrReuseDispatcher -- creating new dispatcher; 'tab' is: " + downloaderTab);

    // create a new dispatcher for the task
    Dispatcher disp = new Dispatcher();

    // if not a 'web' downloader, limit the connections
    if (!customTab) {
      CLogger.logAtPriority(TAG, Log.DEBUG, "createOrReuseDispatcher -- not a 'web' downloader; attempting to limit connections...");
      disp.setMaxRequestsPerHost(1);
      disp.setMaxRequests(1);
    }
    dispatcher = disp;

    return true;
  }

  private static SocketFactory getOrCreateSocketFactory() {
    if (null != socketFactory) return socketFactory;

    // first, try the socket factory of the connection helper
    SocketFactory sf = PWConnectionHelper.getNetworkSocketFactory();
    // if that didn't work...
    if (null == sf) {
      // fall back to SYSTEM socket factory
      sf = SocketFactory.getDefault();
    }

    // create a "proxy" for the socket factory
    final SocketFactory wrappedFactory = sf;
    // Cached, so later clients reuse this wrapper until resetHttpClient clears it.
    return socketFactory = new ProxySocketFactory(wrappedFactory) {
      @Override
      protected Socket wrapSocket(Socket socket) {
        // TrafficStats tags are per thread, so the tag set while creating a socket stays on that
        // thread for its later traffic as well.
        if (Build.VERSION.SDK_INT >= 28) {
          // tag the thread's network traffic
          int ntwTag = 1337;
          TrafficStats.setThreadStatsTag(ntwTag);
        }
        return socket;
      }
    };
  }

  /**
   * Pooled connections are released only when the dispatcher was replaced; a reused dispatcher
   * keeps them.
   */
  private static Dispatcher currentDispatcher() {
    if (createOrReuseDispatcher()) {
      evictConnections();
    }

    return dispatcher;
  }

  /**
   * Builds the base client with the header interceptor, basic logging and the wrapped socket
   * factory. Returns null only when no socket factory is available, which the constructor treats
   * as fatal.
   */
  private static OkHttpClient createHttpClient() {
    OkHttpClient.Builder b = new OkHttpClient.Builder();
    b.retryOnConnectionFailure(! BaseDownloader.isAnyGmnActive());

    // add logging
    HttpLogInterceptor logging = new HttpLogInterceptor();
    logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

    // add some customisation to requests via interceptor, to set the specific headers,
    // cookies, and USER-AGENT
    Interceptor intercept = new Interceptor() {
      private static final String I_TAG = "Interceptor";

      @Override
      public Response intercept(Chain chain) throws IOException {
        // get the initial request
        Request originalReq = chain.request();
        // Stays -1 when Req-Id is absent, empty or not an integer. A parse failure is logged and
        // the request still goes ahead.
        int id = -1;

        try {
          String s = originalReq.header(REQID_HEADER);
          if ((null != s) && (s.length() > 0) ) {
            id = Integer.parseInt(s);
          }
        } catch (Exception ignore) {
          CLogger.logAtPriority(I_TAG, Log.ERROR, "makeOkHTTPClient -- intercept -- unable to get 'id'");
        }

        // manipulate the request's headers etc to set user-agent, cookies, etc
        boolean cookieFound = false;
        // Any Cookie header containing "sessionid" counts. A session cookie the caller set is then
        // kept, and the stored session is not added.
        List<String> cookies = originalReq.headers("Cookie");
        if (null != cookies) {
          for(String s : cookies)
            if (null != s && s.contains("sessionid")) {
              cookieFound = true;
              break;
            }
        }

        // create a request object to change things, then add all the original headers etc
        Request.Builder newBuilder = originalReq.newBuilder();

        // get the request type specific header info
        String noCacheDirectiveValue = originalReq.header(DISABLECACHE_HEADER);

        // remove any leftover headers we initially specified -- they should not be passed along!
        newBuilder.removeHeader(REQID_HEADER);
        newBuilder.removeHeader(DISABLECACHE_HEADER);

        // add/set the userAgent
        try {
          String valueToSet = PwSettings.getInstance().getUserAgent();
          newBuilder.header("User-Agent", valueToSet);
        } catch (Exception ex) {
          CLogger.logAtPriorityWithThrowable(I_TAG, Log.ERROR, "makeOkHTTPClient -- problem adding user-agent", ex);
        }

        // add the session as a cookie if set
        try {
          String valueToSet = SessionHelper.getSessionUser();

          if (null != valueToSet) {
            // keep only the part before any ';'
            String[] vals = valueToSet.split(";", -1);
            if (1 < vals.length) {
              valueToSet = vals[0];
            }
            if (!cookieFound)
              newBuilder.header("Cookie", ((null == cookies || cookies.isEmpty()) ? "" : TextUtils.join("; ", cookies) + "; ") + "sessionid=" + valueToSet);
          }
        } catch (Exception ex) {
          CLogger.logAtPriorityWithThrowable(I_TAG, Log.ERROR, "makeOkHTTPClient -- problem adding cookies", ex);
        }

        // disable the cache if explicitly requested
        if (! TextUtils.isEmpty(noCacheDirectiveValue)) {
          CacheControl.Builder cDirective = new CacheControl.Builder();
          cDirective.noCache();
          CacheControl cache = cDirective.build();
          newBuilder.cacheControl(cache);
        }

        // build the new request and use it
        Request newReq = newBuilder.build();
        Response r = chain.proceed(newReq);

        return r;
      }
    };// end interceptor

    // add an interceptor which sets the user-agent etc
    b.addInterceptor(intercept);
    b.addNetworkInterceptor(logging);

    SocketFactory f = getOrCreateSocketFactory();
    if (null == f) {
      CLogger.logAtPriority(TAG, Log.ERROR, "makeOkHTTPClient -- problem: unable to create socket factory. Exiting!");
      return null;
    }

    b
        .socketFactory(f)
        .build();

    OkHttpClient clientToUse = b.build();

    new StringBuilder().append("makeOkHTTPClient -- created OkHttpClient: ").append(clientToUse);

    return clientToUse;
  }

  /**
   * Each instance gets its own single-thread executor for cancelling calls. Throws
   * BaseRuntimeException if the shared client could not be created.
   */
  public HttpClientRequestFactory() {
    // create an Executor with one background thread, for properly cancelling calls/connections
    executor = Executors.newScheduledThreadPool(1);

    if (null == client) {
      CLogger.error(TAG, "Problem in HttpClientRequestFactory <ctor> -- FATAL!");
      throw new BaseRuntimeException("HttpClientRequestFactory -- HTTPClient is null!");
    }

    synchronized (lock) {
      // Starting from the current client keeps its interceptors and socket factory.
      OkHttpClient.Builder b = client.newBuilder();

      // set the dispatcher to be used for the client
      b.dispatcher(currentDispatcher());
      // isAnyGmnActive() is read again here, so each new factory applies its current value rather
      // than the one seen when the class loaded.
      b.retryOnConnectionFailure(! BaseDownloader.isAnyGmnActive());
      client = b.build();
    }
  }

  @Override
  public HttpRequest createRequest(Uri uri, String method, int requestId) {
    if (uri == null) {
      throw new IllegalArgumentException("createRequest -- 'uri' cannot be null");
    }

    // see if we support this method e.g. "HEAD" -- to start
    boolean supportedMethod = (null == method) || method.equals("HEAD") || method.equals("GET");
    if (! supportedMethod && uri == null) {
      throw new IllegalArgumentException("createRequest -- method '" + supportedMethod + "' not supported. Try other variant?");
    }

    // ensure user-agent set OK
    if (null == userAgent) {
      if (null == (userAgent = PwSettings.getInstance().getUserAgent())) {
        throw new IllegalStateException("createRequest -- " + "User-agent not set!");
      }
    }

    return new HttpClientRequest(uri, method, requestId);
  }

  @Override
  public HttpRequest createPostRequest(Uri uri, String method, int requestId, byte[] content, String contentType) {
    if (uri == null) {
      throw new IllegalArgumentException("createRequest(withBody) -- 'uri' cannot be null");
    }

    // see if we support this method e.g. "PUT" -- to start
    boolean supportedMethod = method.equals("PUT") || method.equals("POST");
    if (! supportedMethod && uri == null) {
      throw new IllegalArgumentException("createRequest(withBody) -- method '" + supportedMethod + "' not supported. Try other variant?");
    }

    if ((null == content) || (0 == content.length)) {
      throw new IllegalArgumentException("createRequest(withBody) -- 'content' cannot be null/empty");
    }


    if ( TextUtils.isEmpty(contentType)) {
      throw new IllegalArgumentException("createRequest(withBody) -- 'contentType' cannot be null/empty");
    }

    // ensure user-agent set OK
    if (null == userAgent) {
      if (null == (userAgent = PwSettings.getInstance().getUserAgent())) {
        throw new IllegalStateException("createRequest(withBody) -- " + "User-agent not set!");
      }
    }

    return new HttpClientRequest(uri, method, requestId, content, contentType);
  }

  @Override
  public String getType() {
    return "httpclient";
  }

  /**
   * Non-static, so it uses the outer factory's executor and timeout fields. The OkHttp request is
   * built in the constructor and rebuilt by every setHeader call.
   */
  public class HttpClientRequest implements HttpRequest, HeaderProvider {
    private static final String TAG = "HttpClientRequest";

    private okhttp3.Call call;

    private okhttp3.Request request;

    private String method;
    private boolean cancelled;
    private Uri uri;
    private int requestId;
    private long startTimeMillis;
    private byte[] content;
    private String contentType;
    private long timeoutMillis;

    HttpClientRequest(Uri uri, String method, int requestId) {
      // Locale.US keeps uppercasing independent of the device locale, so "get" always becomes
      // "GET".
      this.method = (null == method) ? "GET" : method.toUpperCase(Locale.US);
      if (! ("GET".equals(this.method) || "HEAD".equals(this.method))) {
        CLogger.logAtPriority(TAG, Log.ERROR, "<ctor> HttpClientRequest(3-arg) -- Only know how to do GET/HEAD for now");
        throw new IllegalStateException("<ctor> HttpClientRequest(3-arg) -- " +
            "Only know how to do GET/HEAD for now");
      }
      this.uri = uri;
      this.requestId = requestId;
      // 30 s becomes 30000 ms. setTimeoutMillis raises anything under 1000.
      this.setTimeoutMillis(callTimeoutSeconds * 1000 /* default call timeout */);

      buildRequest(this.method);

      markStartTime();
    } // end <ctor>

    HttpClientRequest(Uri uri, String method, int requestId, byte[] content, String contentType) {
      this.method = method.toUpperCase(Locale.US);
      if (! ("POST".equals(this.method) || "PUT".equals(this.method))) {
        CLogger.logAtPriority(TAG, Log.ERROR, "<ctor> HttpClientRequest(5-arg) -- Only know how to do POST/PUT for now");
        throw new IllegalStateException("<ctor> HttpClientRequest(5-arg) -- " +
            "Only know how to do POST/PUT for now");
      }
      this.uri = uri;
      this.requestId = requestId;
      // Content and type must be set before buildRequest, which creates the body from them and may
      // gzip it.
      setContent(content);
      setContentType(contentType);
      this.setTimeoutMillis(callTimeoutSeconds * 1000 /* default call timeout */);

      buildRequest(this.method);

      markStartTime();
    } // end <ctor>

    /**
     * Milliseconds are truncated to whole seconds, e.g. 1500 ms gives 1.
     */
    private OkHttpClient createClientWithDefaultTimeout() {
      return buildClient(readTimeoutSeconds, writeTimeoutSeconds, connectTimeoutSeconds).newBuilder()
          .callTimeout(scaleTimeout(TimeUnit.SECONDS.convert(getTimeoutMillis(), TimeUnit.MILLISECONDS)),
              TimeUnit.SECONDS).build();
    }

    /**
     * Derived from the shared client, so it shares that client's dispatcher, connection pool and
     * interceptors. Each value is scaled first: 10 becomes 30 with extended timeouts.
     */
    private OkHttpClient buildClient(int readTimeout, int writeTimeout, int connectTimeout) {
      long rTimeout = scaleTimeout(readTimeout);
      long wTimeout = scaleTimeout(writeTimeout);
      long cTimeout = scaleTimeout(connectTimeout);

      OkHttpClient.Builder b = client.newBuilder();
      b.readTimeout(rTimeout, TimeUnit.SECONDS);
      b.writeTimeout(wTimeout, TimeUnit.SECONDS);
      b.connectTimeout(cTimeout, TimeUnit.SECONDS);

      return b.build();
    }

    /**
     * Every request carries Req-Id. The client's interceptor removes it before the request is
     * sent.
     */
    private Request.Builder newRequestBuilder() {
      Request.Builder builder = new Request.Builder()
          .url(uri.toString())
          .header("User-Agent", userAgent)
          .header(REQID_HEADER, String.valueOf(requestId));
      return builder;
    }

    private byte[] getContent() {
      return content;
    }

    // creates the request body from the (possibly gzipped) content
    private RequestBody createRequestBody(Request.Builder builder) {
      RequestBody body;
      byte[] content = getContent();
      if (null == content) {
        CLogger.logAtPriority(TAG, Log.ERROR, "getContentRequestBody -- " + "content cannot be null!");
        return null;
      }

      // compress/set the body according to contentType & other settings etc
      gzipBody(builder);
      content = getContent();// reget -- could change in prev.

      MediaType type = MediaType.parse(getContentType());
      if (null == type) {// could not be set
        CLogger.logAtPriority(TAG, Log.ERROR, "getContentRequestBody -- " + "contentType should not be null!");
      }

      body = RequestBody.create(type, content);

      return body;
    }

    private String getContentType() {
      return contentType;
    }

    /**
     * Gzips only a PUT whose path starts with offshoreDataPath. Returns true when the body ends up
     * gzip-encoded. Content that detectStreamType reports as GZIP is left as is and only gets
     * Content-Encoding. bzip2 data, whether detected or named in the content type, is left
     * untouched. Otherwise the compressed copy is kept only if it is strictly smaller.
     */
    private boolean gzipBody(Request.Builder builder) {
      boolean result = false;

      // only the body of a PUT to the offshore data path is gzipped
      String path = (null == uri) ? "" : uri.getPath();
      boolean gzipping = "PUT".equals(this.method) && path.startsWith(AppConstants.offshoreDataPath);
      if (! gzipping) return result;

      byte[] content = getContent();
      if (null == content) return result;
      int origDataLength = content.length;
      if (origDataLength == 0) {
        CLogger.logAtPriority(TAG, Log.ERROR, "gzipBody -- " + "0 bytes to compress!");
        return result;
      }

      StreamType detectedType = ArchiveReader.detectStreamType(content);
      boolean zipped = (StreamType.GZIP == detectedType);
      boolean bzipped = (StreamType.BZIP == detectedType);

      // setHeader rebuilds the body through here. After a first compression, content already holds
      // gzip data, so this branch keeps it from being compressed twice.
      if (zipped) {
        builder.header("Content-Encoding", "gzip");
        result = true;
        return result;
      } else if (bzipped || getContentType().contains("bzip2")) {
        return result;
      }

      // do we still need to compress the 'content'?
      try
      {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bos);
        gzip.write(content);
        gzip.close();
        content = bos.toByteArray();
      }
      catch (Exception ex)
      {
        CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "gzipBody -- " +
            "failed to gzip 'content': ", ex);
        return result;
      }

      if ((null == content) || (0 == content.length)) {
        CLogger.logAtPriority(TAG, Log.ERROR, "gzipBody -- " +
            "failed to compress content");
        return result;
      }

      int sz = (null == content) ? 0 : content.length;
      // Example: 10000 bytes compressed to 2500 logs factor 0.75 and keeps the gzip copy; 40 bytes
      // that grow to 60 keep the original.
      result = (sz < origDataLength);// was smaller after compression?
      if (result) {
        setContent(content);

        // add gzip request property
        builder.header("Content-Encoding", "gzip");
      } else {
        // no avail; set content back to original uncompressed version
        setContent(content = getContent());
      }
      CLogger.logAtPriority(TAG, Log.INFO, "gzipBody -- " +
          "compression: orig length: " + origDataLength + " ; compressed length: " +
          sz + " ; factor: " + (double) (origDataLength - sz) / (double) origDataLength);

      return result;
    }

    // builds the request for the current method
    private void buildRequest(String httpMethod) {
      okhttp3.Request.Builder builder = newRequestBuilder();

      addMethodToBuilder(builder);

      this.request = builder.build();
    }

    /**
     * Example: 30 becomes 90 when extended timeouts are on, otherwise stays 30.
     */
    private long scaleTimeout(long timeValue) {
      return timeValue *= ((BaseDownloader.isAnyGmnActive()) ? 3 : 1);
    }

    private void setContentType(String contentType) {
      this.contentType = contentType;
    }

    private void markStartTime() {
      // set start time on this request
      this.startTimeMillis = System.currentTimeMillis();
    }

    /**
     * POST and PUT bodies are created here, so each call may run gzipBody again. If a POST body
     * cannot be created, the method is left unset and the builder's default applies.
     */
    private void addMethodToBuilder(Request.Builder builder) {
      String method = getMethod();
      if ("HEAD".equals(method)) {
        builder.head();
      } else if ("POST".equals(method)) {
        RequestBody requestBody = createRequestBody(builder);
        if (null == requestBody) {
          CLogger.logAtPriority(TAG, Log.ERROR, "addMethodUsingBuilder" +
              "requestBody for '" + method + "' was null; unable to add; defaulting to 'GET'!?");
          return;
        }
        builder.post(requestBody);
      } else if ("PUT".equals(method)) {
        RequestBody requestBody = createRequestBody(builder);
        if (null != requestBody) {
          builder.put(requestBody);
        } else {
          builder.get();
        }
      } else {
        builder.get();
      }
    }

    private OkHttpClient createDefaultClient() {
      return buildClient(readTimeoutSeconds, writeTimeoutSeconds, connectTimeoutSeconds).newBuilder()
          .callTimeout(scaleTimeout(callTimeoutSeconds), TimeUnit.SECONDS).build();
    }
    //-----------------------------------------------------------------------------------------------
    // Publicly available interface methods
    public boolean hasCall() {
      return this.call != null;
    }

    public long getTimeoutMillis() { return timeoutMillis; }

    /**
     * Only stores the bytes. The request body changes on the next rebuild, such as a setHeader
     * call.
     */
    public void setContent(byte[] content) {
      if (null == content) {
        throw new IllegalArgumentException("setContent -- " +
            "content cannot be null!");
      }

      this.content = content;
    }

    @Override
    public void setStartTime(DateTime startTime) {
      if (null == startTime) {
        throw new IllegalArgumentException("HttpClientRequest.setIfUnmodifiedSince -- not given a date!");
      }

      setHeader("If-Unmodified-Since", DateUtils.formatWhen(startTime));
    }

    @Override
    public String getHeader(String key) {
      if (null == this.request) return null;
      Headers h = this.request.headers();
      if (null == h) return null;
      return h.get(key);
    }

    @Override
    public String getMethod() {
      // Once the request exists, its own method is what gets reported.
      return (null == this.request) ? this.method : this.request.method();
    }

    @Override
    public String[] getHeaderNames() {
      String[] names = null;

      if (null == this.request) return names;
      Headers th = this.request.headers();
      if (null == th) return names;

      Set<String> headerNames = th.names();

      if (null == headerNames) return names;

      names = headerNames.toArray(new String[0]);
      return names;
    }

    /**
     * Send the actual http request, using whatever headers, etc is setup.
     *
     * @return true if no exception thrown (doesn't mean the request was actually sent or got a response)
     */
    @Override
    public boolean execute(Callback callback) {
      if (null == callback) {
        throw new IllegalStateException("sendRequest -- no callback given!");
      }

      // check if we support the desired method types (defaults to "GET" if not found)
      String checkMethod = getMethod();
      String method = "GET";
      Iterator<String> it = supportedMethodSet.iterator();
      while (it.hasNext()) {
        String candidate = it.next();
        if (candidate.toUpperCase(Locale.US).equals(checkMethod.toUpperCase(Locale.US))) {
          method = candidate;
          break;
        }
      }

      boolean validMethod = "GET".equals(method) ||
          "HEAD".equals(method) ||
          "POST".equals(method) ||
          "PUT".equals(method);
      if (!validMethod) throw new BaseRuntimeException("sendRequest -- don't yet know how to handle HTTP method: " +
          method + " - Skipping");

      OkHttpClient c = createDefaultClient();
      OkHttpClient theClient = (30L != timeoutMillis) ? createClientWithDefaultTimeout() : c;
      try {
        // The call is stored before enqueueing so cancelRequest can find it. If newCall or enqueue
        // throws, false is returned.
        this.call = theClient.newCall(this.request);

        // the callback does the rest of the response or error handling
        this.call.enqueue(callback);
      } catch (Exception ex) {
        CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "sendRequest -- " +
            "problem enqueuing request!", ex);
        return false;
      }

      return true;
    } // end send

    @Override
    public Uri getUri() {
      return uri;
    }

    @Override
    public void setTimeoutMillis(long timeoutMillis) {
      // Clamped to at least one second: 200 or -5 becomes 1000.
      this.timeoutMillis = Math.max(1000, timeoutMillis);
    }

    /**
     * The end offset is inclusive, as in an HTTP Range header. Examples: (56, 999) gives
     * "bytes=56-999"; (56, 56) or (56, -1) gives "bytes=56-".
     */
    @Override
    public void setRange(long startOffset, long endOffset) {

      // 'from' must be smaller than 'to'
      if (startOffset >= endOffset) {
        CLogger.logAtPriority(TAG, Log.INFO, "setRange -- " +
            "'from' must be smaller than 'to'! Setting 'to' to -1 !");
        endOffset = -1;
      }

      // bytes=56-999 OR bytes=56-
      if (endOffset < 0) {
        String range = String.format(Locale.US, "bytes=%d-", startOffset);
        setHeader("Range", range);
      } else {
        String range = String.format(Locale.US, "bytes=%d-%d", startOffset, endOffset);
        setHeader("Range", range);
      }
    }

    @Override
    public void setEndTime(DateTime endTime) {
      if (null == endTime) {
        throw new IllegalArgumentException("HttpClientRequest.setIfModifiedSince -- not given a date!");
      }

      setHeader("If-Modified-Since", DateUtils.formatWhen(endTime));
    }

    /**
     * Runs at most once per request. The flag is set even when no call exists yet, so later calls
     * return immediately. The cancel itself happens on the executor thread, which then clears
     * call.
     */
    @Override
    public void cancelRequest() {
      if (cancelled) return;
      cancelled = true;

      // if no call to cancel we're done
      if (!hasCall()) {
        // this is OK if no connection yet made
        CLogger.logAtPriority(TAG, Log.DEBUG, "HttpClientRequest.cancelConnection -- " +
            "no existing connection to cancel (OK)");
        return;
      }

      if (null == executor) {
        throw new IllegalStateException("HttpClientRequest.cancelConnection -- " +
            "No executor object");
      }

      // create then submit a runnable to get the call, cancel it, then null call var.
      executor.schedule(new Runnable() {
        private static final String R_TAG = "R-cancelConnection";

        @Override
        public void run() {
          try {
            if (!HttpClientRequest.this.call.isCanceled()) {
              HttpClientRequest.this.call.cancel();
            }
            HttpClientRequest.this.call = null;
          } catch (Exception iox) {
            CLogger.logAtPriorityWithThrowable(R_TAG, Log.ERROR, "HttpClientRequest.cancelConnection -- " +
                "problem: ", iox);
          }

        }// end run
      }, 0L, TimeUnit.SECONDS); // run immediately (0)
    }

    @Override
    public void setOffset(long startOffset) {
      setRange(startOffset, -1);
    }

    /**
     * Returns the creation time in milliseconds recorded by markStartTime.
     */
    @Override
    public long getOffset() {
      return startTimeMillis;
    }

    /**
     * Rebuilds the whole request. The original headers replace the new builder's set, so Req-Id
     * and User-Agent keep their first values. The body is recreated, which for a PUT runs gzipBody
     * again.
     */
    @Override
    public void setHeader(String name, String value) {
      if (null == this.request) throw new IllegalStateException("setHeader -- " +
          "No request object");

      Headers origHeaders = this.request.headers();
      Request.Builder b = newRequestBuilder();
      b.headers(origHeaders).header(name, value);
      addMethodToBuilder(b);
      this.request = b.build();
    }
  }// end request object
}
