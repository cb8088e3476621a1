/*
 * A request abstraction covering headers, URI, method, byte offset and range, timeout and start
 * and end times. It is run with an OkHttp Callback through execute and stopped with cancelRequest.
 */
package com.evledor.offshore.ported;

import android.net.Uri;

import okhttp3.Callback;

import org.joda.time.DateTime;

public interface HttpRequest extends HeaderProvider {
    public void setHeader(String name, String value);

    public boolean execute(Callback downloadListener);

    public void cancelRequest();

    public long getOffset();

    public void setOffset(long offset);

    public Uri getUri();

    public void setStartTime(DateTime startTime);

    public void setEndTime(DateTime endTime);

    public void setTimeoutMillis(long timeoutMillis);

    public String getMethod();

    public void setRange (long start, long end);
}
