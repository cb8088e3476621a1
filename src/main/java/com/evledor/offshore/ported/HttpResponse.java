/*
 * Response data seen by download code: headers, content type and length, body bytes, message,
 * status and error codes, timestamp and duration. It also exposes setters for progress, content
 * type, error code and retry count.
 */
package com.evledor.offshore.ported;

import org.joda.time.DateTime;

public interface HttpResponse extends HeaderProvider {

    public String getContentType();

    public long getContentLength();

    public byte[] getData();

    public String getMessage();

    public int getProgress();

    public int getStatusCode();

    public void setProgress(int progress);

    public void setContentType(String contentType);

    public void setErrorCode(int error);

    public String getMethod();

    public int getRetryCount();

    public void setRetryCount(int retry);

    public int getErrorCode();

    public DateTime getTimestamp();

    public long getDuration();
}
