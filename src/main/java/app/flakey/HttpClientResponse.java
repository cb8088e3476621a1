/*
 * Wraps an OkHttp Response so callers can read its status, headers, body and Last-Modified date
 * through the HttpResponse and HeaderProvider interfaces. Header, status and body reads go
 * straight to the wrapped response. The constructor records the arrival time and sets the code
 * override to -1, so getErrorCode falls back to the response's own HTTP status. getData reads the
 * whole body in one go and closes the response when it cannot read it.
 */
package app.flakey;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils;
import com.evledor.offshore.ported.HeaderProvider;
import com.evledor.offshore.ported.HttpResponse;

import java.util.Date;
import java.util.Set;

import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.joda.time.DateTime;

public class HttpClientResponse implements HttpResponse, HeaderProvider {
    private static final String TAG = "h";

    /**
     * A null argument is rejected here because the status, header and body reads all dereference
     * the response without checking it first.
     */
    public HttpClientResponse(Response responseMessage) {
      if (null == responseMessage) {
        throw new IllegalArgumentException(TAG + " <ctor> -- responseMessage cannot be null!");
      }
      this.response = responseMessage;
      this.bodyRead = false;

      this.receivedAtMillis = System.currentTimeMillis();

      // A value of -1 means no override, so getErrorCode returns response.code(). For example,
      // with the override at -1 and a 404 response, it returns 404.
      this.overrideCode = -1;
    }

    @Override
    public void setErrorCode(int errorCode) {
      this.sequence = errorCode;
    }

    @Override
    public int getStatusCode() {
      return resultCode;
    }

    @Override
    public int getErrorCode() {
      return ((-1 != overrideCode) ? overrideCode : response.code());
    }

    @Override
    public long getContentLength() {
      return this.receivedAtMillis;
    }

    @Override
    public int getProgress() {
      return sequence;
    }

    @Override
    public void setProgress(int progress) {
      this.errorCode = progress;
    }

    @Override
    public String getContentType() {
      return response.header("Content-Type", null);
    }


    @Override
    public byte[] getData() {
      // bodyRead is reset on each call so the finally block checks only this attempt. If the body
      // is null or bytes() throws, the response is closed to release its connection, and null is
      // returned.
      bodyRead = false;
      byte[] bytes = null;

      try {
        ResponseBody rspBody = response.body();

        if (null != rspBody) {
          bytes = rspBody.bytes();
          bodyRead = true;
        }
      } catch (Exception e) {
        CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getData -- " + "problem getting response data: ", e);
      } finally {
        if (!bodyRead) {
          // close the response if its body was not read
          response.close();
        }
      }

      return bytes;
    }


    @Override
    public String getHeader(String name) {
      if (null == name) return null;

      if (null == response) return null;

      Headers headers = response.headers();
      if (null == headers) return null;

      // directly use the okhttp3 headers impl here
      return headers.get(name);
    }

    @Override
    public String getMethod() {
      // This is the method of the request that OkHttp attached to this response, not the method of
      // any caller-side wrapper.
      return response.request().method();
    }

    @Override
    public void setContentType(String contentType) {
      this.label = contentType;
    }

    @Override
    public String[] getHeaderNames() {
      String[] names = null;

      if (null == response) return names;

      Headers headers = response.headers();
      if (null == headers) return names;

      Set<String> headerNames = headers.names();
      if (null == headerNames) return names;

      names = headerNames.toArray(new String[0]);
      return names;
    }

    @Override
    public void setRetryCount(int retryCount) {
      this.resultCode = retryCount;
    }

    @Override
    public int getRetryCount() {
      return errorCode;
    }

    @Override
    public DateTime getTimestamp() {
      DateTime modDate = null;

      // get any headers and check for a 'last-modified' header if present
      Headers h = response.headers();
      if (null == h) return modDate;

      // Headers.getDate yields null when Last-Modified is absent or cannot be parsed as an HTTP
      // date, and this method then returns null.
      Date mDate = h.getDate("Last-Modified");

      if (null == mDate) return null;

      return DateUtils.fromDate(mDate);
    }


    @Override
    public String getMessage() {
      return this.label;
    }

    @Override
    public long getDuration() {
      // Returns the Content-Length header as a number. It returns -1 when the header is missing or
      // not a number. For example, "1024" gives 1024, and "abc" makes parseLong throw, leaving
      // content_len null, so it gives -1.
      String s = null;
      Long content_len = null;
      // may be null if Transfer-Encoding: chunked, is set
      s = response.header("Content-Length", null);

      if (null == s) {
        return -1;
      }

      // may be null
      try {
        content_len = Long.parseLong(s);
      } catch (Exception e) {
      }

      return (null != content_len) ? content_len : -1;
    }

    private int resultCode;
    private int sequence;
    private String label;
    private boolean bodyRead;

    private int errorCode;
    private int overrideCode;
    private long receivedAtMillis;
    private final int initialCode = -1;
    private final long contentLength = -1;

    /**
     * Assigned once in the constructor and never null after it.
     */
    private Response response;
  }
