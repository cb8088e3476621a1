/*
 * Declares the callbacks a download object exposes. Request setup goes through startRequest and
 * handleRequest, and progress through onResponse and onData. End states go through onCompleted,
 * onError and onRequestFailed, alongside pause, cancel and status queries.
 */
package com.evledor.offshore.ported;

import com.evledor.offshore.dwnld.DownloadState;

public interface DownloadCallbacks {

    public void onRequestFailed(DownloadInfoSink stats);

    public boolean isActive();

    public void cancel();

    public void pause();

    public boolean isRunning();

    public void onCompleted(String msg, boolean notify, boolean badUrl);

    public void onData(DownloadInfoSink stats, byte[] data);

    public void setState(DownloadState state);

    public void onError(String msg, int errCode);

    public void startRequest(DownloadInfoSink dialog);

    public boolean handleRequest(DownloadInfoSink dialog, HttpRequest request);

    public int getId();

    public void onResponse(DownloadInfoSink stats, HttpResponse response);
}
