package com.evledor.offshore.task;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.dwnld.DownloadWebFragment;
import com.evledor.offshore.eventbus.PollRouter;
import com.evledor.offshore.utils.FileNameUtils;
import com.evledor.task.AsyncTaskBase;
import com.evledor.task.BaseNetworkTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Polls the router for the route of a download: asks the router's url until it answers with the
 * route, saves it in the download folder under the route's file name, then tells the listener. A
 * poll that is cancelled, fails or runs out of attempts is reported as a cancelled PollRouter.
 */
public class PollRouterTask extends AsyncTaskBase<Void, Void, Boolean>
{
    private static final String TAG = PollRouterTask.class.getSimpleName();

    /** Seconds between two requests, and how many requests are made at most (5 minutes). */
    private static final int POLL_INTERVAL_SECONDS = 5;
    private static final int MAX_ATTEMPTS = 60;

    private final long downloadId;
    private final String route;
    private final String api;

    private DownloadWebFragment listener;

    public PollRouterTask(long downloadId, String route, String api)
    {
        this.downloadId = downloadId;
        this.route = route;
        this.api = api;
    }

    public void setListener(DownloadWebFragment listener)
    {
        this.listener = listener;
    }

    @Override
    public String getClassname()
    {
        return TAG;
    }

    @Override
    protected Boolean doInBackground(Void unused)
    {
        try {
            for (int attempt = 1; attempt <= MAX_ATTEMPTS && !isCancelled(); attempt++) {
                if (fetchRoute()) {
                    return true;
                }
                Thread.sleep(POLL_INTERVAL_SECONDS * 1000L);
            }
        } catch (InterruptedException e) {
            CLogger.logAtPriority(TAG, Log.DEBUG, "doInBackground -- interrupted (cancelled)");
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "doInBackground -- problem polling: " + api, e);
        }
        return false;
    }

    /**
     * One request: true once the router answered with the route and it was saved; false while the
     * route is not ready yet.
     */
    private boolean fetchRoute() throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(api).openConnection();
        try {
            connection.setConnectTimeout(BaseNetworkTask.CONNECT_TIMEOUT);
            connection.setReadTimeout(BaseNetworkTask.READ_TIMEOUT);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                CLogger.logAtPriority(TAG, Log.VERBOSE, "fetchRoute -- not ready; HTTP " + code);
                return false;
            }
            File file = new File(FileNameUtils.getDataPath(), FileNameUtils.sanitize(route).toString());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            CLogger.logAtPriority(TAG, Log.DEBUG, "fetchRoute -- route saved: " + file);
            return true;
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Boolean routeSaved)
    {
        if (listener != null) {
            listener.handlePollRouter(new PollRouter(TAG, downloadId, route, api, !Boolean.TRUE.equals(routeSaved)));
        }
        listener = null;
    }

    @Override
    protected void onCancelled()
    {
        listener = null;
    }
}
