/*
 * Turns a download description into an HTTP request, hands it to a delegate, and then interprets
 * the response the delegate passes back. addDownload rebuilds the URL without its byteRange
 * parameter, adds either a session cookie or URL credentials, picks a plain or body-carrying
 * request by method, and sets timeout, range and headers. It asks the delegate through
 * handleRequest before calling the subclass's start(). handleResponse handles a missing response
 * by completing, retrying or reporting no network; otherwise it parses Content-Range, trims the
 * content type, saves any session id and maps the status to delegate callbacks. The request,
 * session id and canceled flag are volatile fields shared by addDownload, cancelConnection and
 * handleResponse.
 */
package com.evledor.offshore.ported;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.flakey.FlakeyHttpConnection;
import app.settings.PwSettings;

import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils;
import com.evledor.offshore.dwnld.DownloadState;
import com.evledor.util.PWConnectionHelper;
import com.evledor.util.SessionHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

/**
 * AbstractConnection -- supports asynchronous connection to access a URL.
 * Handles response data in a HttpResponse object.
 */

@SuppressWarnings("unused")
public abstract class AbstractConnection implements DownloadInfoSink {
    /**
     * An endOffset of this value means the download has no end, so addDownload sets an open-ended
     * offset instead of a range.
     */
    public static final int BYTERANGE_TO_UNUSED = -1;
    private static final String TAG = "e";

    /**
     * handleResponse treats a null response as a cancellation only when the canceled flag is set,
     * the exception is an IOException, and its message equals this text exactly.
     */
    private static final String  CANCELED  = "Canceled";

    /**
     * Set by addDownload and cleared by cancelConnection. Because of this, only the first
     * cancelConnection call after a request is created cancels it.
     */
    private volatile HttpRequest request;
    private volatile String sessionId;
    private volatile DownloadCallbacks connectionDelegate;
    private volatile boolean    disableCache;

    private volatile String name;

    private volatile RequestFactory requestFactory;
    private volatile boolean canceled;

    /**
     * Parameterized constructor
     *
     * @param connectionDelegate object implementing 'downloader' interface to be
     *                           notified of outcomes.
     * @param requestFactory     object used to create 'request' objects
     */
    public AbstractConnection(DownloadCallbacks connectionDelegate, RequestFactory requestFactory) {
        // Both checks run before any setter, so a new instance always starts with a delegate and a
        // factory.
        if (null == connectionDelegate) {
            throw new IllegalStateException("<ctor> Connection -- " + "connectionDelegate can't be null!");
        }

        if (null == requestFactory) {
            throw new IllegalStateException("<ctor> Connection -- " + "requestFactory can't be null!");
        }

        setConnectionDelegate(connectionDelegate);
        setRequestFactory(requestFactory);
        // disableCache starts out false because setPaused(false) writes that field.
        setPaused(false);
    }

    /**
     * Calculates percentages.
     *
     * @param first  the part
     * @param second the whole
     * @return integer representing first number as a percentage of second
     */
    private int percentage(int first, int second) {
        // A zero whole returns 0 instead of dividing, and the result rounds up; for example, 1 of
        // 3 gives 33.33, which becomes 34.
        return second == 0 ? 0 : (int) Math.ceil((((float) first * 100f) / second));
    }



    public static long getCurrentTime() {
        return DateUtils.nowUnixSeconds();
    }

    /**
     * Any exception during setup is caught below and reported through onError with code -10 and
     * then onCompleted, so start() is never reached on failure.
     */
    @Override
     public void addDownload(final Uri uri, String name, String httpMethod, long startOffset, long endOffset, DateTime ifModifiedSinceTimeStamp,
                            int timeout, DateTime frameZeroTimeStamp, byte[] data, String contentType, String contentEncoding) {
        // Declared outside the try so the catch block can still build a log prefix, which stays
        // empty if setName itself failed.
        String prefix = "";

        try {
            setName(name);
            prefix = getName() + ": ";

            BaseDownloader.isIridiumGoTab();
            DownloadCallbacks delegate = getConnectionDelegate();

            Uri url = uri;

            // Strip the 'byteRange' parameter from the query, if present
            Set<String> keyNames = uri.getQueryParameterNames();
            // The query is rebuilt only when byteRange is present, with each other key re-encoded;
            // for example, a=1&byteRange=0-9&b=2 becomes a=1&b=2. getQueryParameter returns only
            // the first value of a repeated key, so repeats collapse to one.
            String firstParam = "byteRange";
            boolean found = false;
            if (keyNames != null) {
                found = keyNames.contains(firstParam);
            }
            if (found) {
                StringBuilder builder = new StringBuilder();
                // Counts the parameters already written, so "&" goes only between pairs.
                int i = 0;
                for (String key : keyNames) {
                    if (key != null && !firstParam.equals(key)) {
                        String val = uri.getQueryParameter(key);
                        if (i > 0)
                            builder.append("&");
                        builder.append(Uri.encode(key)).append("=").append(Uri.encode(val));
                        i++;
                    }
                }
                String query = builder.toString();

                Uri.Builder builder2 = uri.buildUpon();
                // The query is cleared and then set with encodedQuery because the keys and values
                // were already encoded above, which avoids encoding them twice.
                builder2.clearQuery();
                builder2.encodedQuery(query);
                url = builder2.build();
            }



            // Sync session within the connection itself...
            setSessionId(SessionHelper.getSessionUser());
            // With no session, credentials go into the URL string itself. With a session, a Cookie
            // header is added further down instead.
            if (null == getSessionId()) {
                String stringURL;
                try {
                    stringURL = BaseDownloader.getInstance().addCredentialsToUrl(url.toString());
                } catch (Exception ex) {
                    // This exception is caught by the outer catch, which logs it and reports it to
                    // the delegate, so start() is never reached.
                    throw new IllegalStateException("connectToURL -- unable to add credentials: ", ex);
                }
                url = Uri.parse(stringURL);
            }

            int id = delegate.getId();
            // A null method means GET. HEAD and GET use createRequest, and POST and PUT use
            // createPostRequest. Any other method, including lowercase "get", leaves request null
            // and throws below.
            boolean headOrGetMethod = false;


            if (null != httpMethod) {
                if (httpMethod.equals("HEAD") || httpMethod.equals("GET")) {
                    headOrGetMethod = true;
                }
            } else // default is get
            {
                headOrGetMethod = true;
            }

            boolean postOrPutMethod = false;
            if (null != httpMethod) {
                if (httpMethod.equals("POST") || httpMethod.equals("PUT")) {
                    postOrPutMethod = true;
                }
            }

            // some basic conditions...
            request = null;
            if (headOrGetMethod) {
                request = requestFactory.createRequest(url, httpMethod, id);
            } else if (postOrPutMethod) {
                String contentInfo = "no content";
                if (null != data) {
                    // Only the body's length, type and array hash are logged, never its bytes.
                    int hash = Arrays.hashCode(data);
                    contentInfo = "content; length: " + data.length +  " ; contentType: " + contentType + " ; hashCode: " + hash;
                }

                CLogger.logAtPriority(TAG, Log.DEBUG, "connectToURL -- calling createRequest() for 'putOrPost' with " + contentInfo);
                request = requestFactory.createPostRequest(url, httpMethod, id, data, contentType);
            }

            if (null == request) {
                throw new BaseRuntimeException("connectToURL -- failed to create a request using request factory");
            }

            if (request.getMethod().equals("HEAD")) {
                request.setHeader("Accept-Encoding", "");
            }

            if (null != getSessionId())
                request.setHeader("Cookie", "sessionid=" + getSessionId());

            if (null != frameZeroTimeStamp) {
                request.setEndTime(frameZeroTimeStamp);
            }

            // A timeout of 0 leaves the factory's timeout alone; otherwise seconds become
            // milliseconds, so 30 becomes 30000.
            int timeoutInSec = timeout;
            if (timeoutInSec != 0) {
                long timemillis = TimeUnit.MILLISECONDS.convert(timeoutInSec, TimeUnit.SECONDS);
                request.setTimeoutMillis(timemillis);
            }

            // Examples: start 100 with end -1 gives setOffset(100); start 0 with end 499 gives
            // setRange(0, 499); start 500 with end 200 gives setOffset(500). Start 0 with end 0
            // skips this block entirely, including the if-modified-since time.
            if (0 != startOffset || endOffset > 0) {
                if (BYTERANGE_TO_UNUSED == endOffset || endOffset <= startOffset) {
                    request.setOffset(startOffset);
                } else {
                    request.setRange(startOffset, endOffset);
                }

                // Set the 'since' header when an offset or range is requested
                if (null != ifModifiedSinceTimeStamp) {
                    request.setStartTime(ifModifiedSinceTimeStamp);
                }
            }

            // Always set the user agent string as the header in the request...
            String userAgent = PwSettings.getInstance().getUserAgent();
            request.setHeader("User-Agent", userAgent);


            if (!TextUtils.isEmpty(contentEncoding)) {
                request.setHeader("Content-Encoding", contentEncoding);
            }

            // isDisableCache reads the flag that setPaused writes.
            if (isDisableCache()) {
                request.setHeader("Disable-Cache", "disable-please");
            }

            CLogger.logAtPriority(TAG, Log.DEBUG, "connectToURL -- headers added.");
            // Only the scheme, host and path are logged, so the query, which may carry credentials
            // added above, stays out of the log.
            Uri logUri = Uri.parse(request.getUri().toString());
            CLogger.infoWithTag(TAG, "connectToURL -- " + prefix + "Request: " + logUri.getScheme() + "://" + logUri.getHost() + logUri.getPath());
            CLogger.infoWithTag(TAG, "connectToURL -- " + prefix + "Request header names: " + Arrays.toString(request.getHeaderNames()));

            // The delegate can veto the request; returning false skips start() without calling
            // onError or onCompleted.
            if (!delegate.handleRequest(this, request)) {
                CLogger.logAtPriority(TAG, Log.WARN, "connectToURL -- " + prefix + "ConnectionDelegate cancelled the request.");
                return;
            }

            // start() comes from the subclass and runs only after every header and range has been
            // set.
            start();
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "connectToURL -- " + prefix + "Exception thrown while setting up request: ", ex);
            DownloadCallbacks cb = getConnectionDelegate();
            cb.onError("connectToURL -- " + prefix + "unable to set up request", -10);
            cb.onCompleted("connectToURL --  [" + "setup-failed" + "]", cb.isRunning(), cb.isActive());
        }
    }

    @Override
    public void setPaused(boolean paused) {
        disableCache = paused;
    }

    public void cancelConnection() {
        String logPrefix = TAG + ".cancelConnection -- ";
        // The flag is set before the request is cancelled, so a null response caused by this
        // cancel is recognized by handleResponse.
        canceled = true;
        // A local copy is taken and the field is cleared first, so repeated calls do nothing more
        // than set the flag. DISCONNECTING is reported only when a request existed.
        HttpRequest rq = request;
        if (null != rq) {
            request = null;

            try {
                rq.cancelRequest();
            } catch (Exception ex) {
                // A failure inside cancelRequest is logged and ignored, so the delegate's state is
                // still updated.
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logPrefix + "ignoring problem: ", ex);
            }

            DownloadCallbacks cb = getConnectionDelegate();
            if (null != cb) {
                cb.setState(DownloadState.DISCONNECTING);
            }
        }
    }

    public boolean isDisableCache() {
        return disableCache;
    }

    public DownloadCallbacks getConnectionDelegate() {
        return connectionDelegate;
    }

    /**
     * Produces "[name=value] " for each header in order; a null provider gives an empty string.
     */
    protected String headersToString(final HeaderProvider headers) {
        StringBuilder builder = new StringBuilder(500);
        if (null != headers) {
            String[] names = headers.getHeaderNames();
            for (String name : names) {
                String value = headers.getHeader(name);
                builder.append(String.format(Locale.US, "[%s=%s] ", name, value));
            }
        }

        return builder.toString();
    }

    public String getName() {
        String value = name;
        // A null or empty name is replaced by a placeholder, so log prefixes always have text.
        return TextUtils.isEmpty(value) ? "-unknown-name-" : value;
    }

    protected abstract void start();

    protected String formatStatus(int code) {
        // For example, 404 gives "404 " followed by its message from the table, or just "404 "
        // with a trailing space if the code is not in the table.
        return String.format(Locale.US, "%d %s", code,
                (HttpStatusMessages.statusMessages.containsKey(code) ? HttpStatusMessages.statusMessages.get(code) : ""));
    }

    protected HttpRequest getRequest() {
        return request;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Returns false when the response is null or when parsing or logging it fails. It returns true
     * once a status has been handled, and also after a handling exception, unless getData fails
     * again in the finally block.
     */
    public boolean handleResponse(final HttpResponse response, final Exception exception) {
        String name = getName();
        String prefix = name + ": ";

        DownloadCallbacks cd = getConnectionDelegate();
        if (null == cd) {
            throw new BaseRuntimeException("handleResponse -- no connectionDelegate. FATAL!");
        }

        // A null response means the request failed. The exception message decides between
        // cancellation, a retry through startRequest, and completion when there is no network.
        if (null == response) {
            Exception ex = exception;
            String msg = ex != null && ex.getMessage() != null ? ex.getMessage() : "";
            boolean hasInternet = true;
            boolean connectionCancelled = false;
            try {
                if (canceled && ex instanceof IOException && CANCELED.equals(msg)) {
                    connectionCancelled = true;
                } else {
                    // Messages that start with FlakeyHttpConnection's tag are reported through
                    // onError, then still go through the network check.
                    if (msg.startsWith(FlakeyHttpConnection.TAG)) {
                        cd.onError(msg, -10);
                    }

                    // When no network is available, hasInternet becomes false, so the finally
                    // block completes the download instead of retrying it.
                    if (!PWConnectionHelper.isNetworkAvailable()) {  // Don't retry if no internet anyway!
                        CLogger.logAtPriority(TAG, Log.WARN, "handleResponse -- internet NOT usable!");
                        msg = "No network available; please fix in Settings > Connections / Network and Internet ";
                        cd.onError(msg, -10);
                        hasInternet = false;
                    }
                }
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "handleResponse -- problem handling failure exception: ", e);
            } finally {
                CLogger.logAtPriority(TAG, Log.ERROR, "handleResponse -- " + prefix + "Response is null, failed. Exception: " + ex);
                final String statusType = ex != null ? ex.getClass().getSimpleName() : "-null-";

                if (connectionCancelled) {
                    cd.onCompleted("handleResponse --  [" + "connection-cancelled" + "]", cd.isRunning(), cd.isActive());
                    CLogger.logAtPriority(TAG, Log.VERBOSE, "handleResponse -- called 'signalNextDownload' for Exception of type: " + statusType);
                } else if (hasInternet) {
                    cd.startRequest(this);
                    CLogger.logAtPriority(TAG, Log.VERBOSE, "handleResponse -- called 'connectionFailed' for Exception of type: " + statusType);
                } else {
                    cd.onCompleted("handleResponse --  [" + "SOMETHING-ELSE" + "]", cd.isRunning(), cd.isActive());
                    CLogger.logAtPriority(TAG, Log.VERBOSE, "handleResponse -- called 'signalNextDownload' for Exception of type: " + statusType);
                }
            }
            return false;
        }

        // Response is _NOT_ null ...
        try {

            CLogger.unconditionalInfo(TAG, "handleResponse -- " + prefix + "Response header names: " + Arrays.toString(response.getHeaderNames()));

            int contentLength = 0;
            try {
                // The value is clamped at zero and cast to int; if the getter throws, 0 is kept.
                contentLength = (int) Math.max(0L, response.getDuration());
            } catch (Exception ex) {
                CLogger.unconditionalInfoWithThrowable(TAG, "handleResponse -- problem with Content-Length", ex);
            }

            // Handle byte ranges
            int start = 0;
            int rangeLength = contentLength;

            // For example, "bytes 100-199/1000" gives start 100, rangeLength 100 and contentLength
            // 1000. A header that doesn't match leaves start 0 and rangeLength equal to the value
            // read above. A number too large for int throws and reaches the catch, which retries.
            String contentRange = response.getHeader("Content-Range");
            if (null != contentRange) {

                // Try to parse the range header.
                Pattern rangeParser = Pattern.compile("bytes\\s*(\\d+)\\s*-\\s*(\\d+)\\s*/\\s*(\\d+)");
                Matcher matcher = rangeParser.matcher(contentRange);
                if (matcher.find()) {
                    String firstByte = matcher.group(1);
                    start = Integer.parseInt(firstByte);
                    String lastByte = matcher.group(2);
                    rangeLength = Integer.parseInt(lastByte) - start + 1;
                    String totalBytes = matcher.group(3);
                    contentLength = Integer.parseInt(totalBytes);

                    percentage(rangeLength, contentLength);
                }
            }

            String contentType = response.getContentType();  // may be "image/gif; obj" or "gif; tiff" or... etc
            if (null == contentType) {
                contentType = "";
            }

            // cleanup contentType if necessary.
            if (contentType.contains(";")) {
                contentType = contentType.substring(0, contentType.indexOf(';'));
            }
            response.setContentType(contentType);
            response.setRetryCount(contentLength);
            response.setProgress(start);
            response.setErrorCode(rangeLength);

            final String cookieValue = response.getHeader("Set-Cookie");
            boolean success = 200 <= response.getErrorCode() && response.getErrorCode() < 400;

            // If the response is successful and we got cookies, set the session id.
            if (cookieValue != null && success) {
                // The pattern needs a ';' after the value, so "sessionid=abc; Path=/" yields abc,
                // but a cookie that ends right after the value is not matched.
                Pattern sidParser = Pattern.compile("sessionid=([^;]+);");
                Matcher matcher = sidParser.matcher(cookieValue);
                if (matcher.find()) {
                    String sessionId = matcher.group(1);
                    // The id is stored both here and in SessionHelper. addDownload reads it from
                    // SessionHelper, so the next request sends it as a cookie.
                    setSessionId(sessionId);
                    new StringBuilder().append("handleResponse -- sessionId from cookie: [ ").append(sessionId).append(" ]");
                    SessionHelper.setSession(sessionId);
                }
            }
        } catch (Exception ex) {
            // A parsing failure resubmits the request through the delegate and reports false.
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "handleResponse -- " + prefix + "Response parsing, exception thrown: ", ex);
            cd.startRequest(this);
            return false;
        }

        try {
            StringBuilder sb = new StringBuilder(500);

            sb.append("Response received: ").append(formatStatus(response.getErrorCode())).append(", ContentLength = ").
                    append(response.getDuration()).append(", ContentType = '").append(response.getContentType()).append("'");

            CLogger.logAtPriority(TAG, Log.DEBUG, "handleResponse -- " + prefix + sb.toString());
            // HAVE_RESPONSECODE is set only after the summary has been logged without error.
            cd.setState(DownloadState.HAVE_RESPONSECODE);
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "handleResponse -- " + prefix + "Problem logging response headers: ", ex);
            cd.startRequest(this);
            return false;
        }

        // requeue starts true so that if anything throws before a branch clears it, the finally
        // block resubmits the request. responseRead records whether onResponse returned.
        boolean requeue = true;
        boolean responseRead = false;

        try {
            byte[] data = response.getData();
            boolean hasData = (data != null && data.length > 0);

            // Callback before handling response...
            cd.onResponse(this, response);
            responseRead = true;

            boolean success = false;
            boolean heardNo = false;                 // true if we got "304 - data have not been modified"
            boolean partialSuccess = false;          // true if we got "206 - requested part. of resource."
            boolean successNoContent = false;        // true if we get "204 - request succeeded, but response body is empty"
            boolean failedPrecondition = false;      // true if we got "412 - failed precondition".
            boolean failedUnauthorized = false;      // true if we got "401 - unauthorized"

            int httpStatus = response.getErrorCode();
            // Statuses 200, 206, 304, 412, 204 and 401 each set one flag. In the default case, 4xx
            // and 5xx count as failures, and every other code, such as 302, counts as success.
            switch (httpStatus) {
                case 200:
                {
                    success = true;
                }
                break;
                case 206:
                {
                    success = true;
                    partialSuccess = true;
                }
                break;
                case 304:
                {
                    heardNo = true;
                }
                break;
                case 412:
                {
                    failedPrecondition = true;
                }
                break;
                case 204:
                {
                    successNoContent = true;
                }
                break;
                case 401:
                {
                    failedUnauthorized = true;
                }
                break;
                default:
                    // 4xx are client errors
                    CLogger.logAtPriority(TAG, Log.ERROR, "handleResponse -- received status: " + httpStatus);
                    success = (httpStatus >= 400 && httpStatus < 500) ? false : true;
                    // 5xx are server errors
                    if (httpStatus >= 500) {
                        success = false;
                    }
            }

            // The first matching branch wins, so a 206 with data is handled by the first branch. A
            // 206 without data and a 401 keep requeue true, so the finally block resubmits them. A
            // 412 cancels the delegate, and a 204 does nothing further. Everything else, such as a
            // 200 with no data or a 500, is resubmitted here with requeue cleared, so it is not
            // submitted twice.
            if (success && hasData) {
                cd.onData(this, data);
                cd.onRequestFailed(this);
                requeue = false;
            } else if (heardNo) {
                cd.setState(DownloadState.DATA_UNCHANGED);
                cd.onRequestFailed(this);
                requeue = false;
            } else if (partialSuccess && !hasData) {
                if (0L == response.getDuration()) {
                    cd.onRequestFailed(this);
                }
            } else if (failedPrecondition) {
                requeue = false;
                cd.cancel();
            } else if (successNoContent) {
                requeue = false;
            } else if (!failedUnauthorized) {
                // an unauthorized response keeps 'requeue' set
                cd.startRequest(this);
                requeue = false;
            }
            // The finally block still runs after this return, but requeue is already false on
            // every path except 206 without data and 401.
            return true;
        } catch (Exception ex) {
            CLogger.unconditionalInfoWithThrowable(TAG, "handleResponse -- " + prefix + "problem reading/handling response: ", ex);
        } finally {

            // If onResponse or getData threw, getData is called again here and responseRead
            // becomes true. Because of this, the exception path returns true unless this call also
            // throws.
            if (!responseRead) {
                response.getData();
                responseRead = true;
            }

            if (requeue) {
                cd.startRequest(this);
            }
        }


        return responseRead;
    }

    public void setConnectionDelegate(DownloadCallbacks connectionDelegate) {
        this.connectionDelegate = connectionDelegate;
    }

    public void setName(String value) {
        this.name = value;
    }


    public void setRequestFactory(RequestFactory factory) {
        this.requestFactory = factory;
    }

    /**
     * The field is overwritten from SessionHelper at the start of each addDownload, so a value set
     * here lasts only until the next download.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

}
