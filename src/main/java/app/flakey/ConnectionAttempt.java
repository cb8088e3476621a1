/*
 * Runs one HTTP request attempt for a download delegate and routes its outcome back through the
 * inherited handleResponse. start checks that a request and a delegate exist and that the shared
 * BaseDownloader reports a connection. It then marks the delegate REQUEST_QUEUED, pauses it and
 * executes the request with a callback from createCallback. If the send is not made, execute
 * returns false or anything throws, the attempt passes itself back to the delegate's startRequest.
 * The callback reports a failure as a null response plus the exception, and reports a success
 * wrapped in HttpClientResponse, closing the raw response afterwards unless handleResponse returns
 * false.
 */
package app.flakey;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.dwnld.DownloadState;
import com.evledor.offshore.ported.AbstractConnection;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.ported.DownloadCallbacks;
import com.evledor.offshore.ported.HttpRequest;
import com.evledor.offshore.ported.RequestFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ConnectionAttempt extends AbstractConnection {

    private static final String TAG = "i";

    public ConnectionAttempt(@NonNull DownloadCallbacks connectionDelegate, @NonNull RequestFactory requestFactory) {
        super(connectionDelegate, requestFactory);
    }

    @Override
    protected void start() {
        final DownloadCallbacks cd = getConnectionDelegate();
        HttpRequest request = getRequest();
        final String prefix = getName() + ": ";

        String methTag = "attemptConnection";
        boolean success = false;

        if(null == request) {
            CLogger.logAtPriority(TAG, Log.ERROR, methTag + " -- " + prefix + "Request skipped, 'request' is null!");
            return;
        }

        if(null == cd) {
            CLogger.logAtPriority(TAG, Log.ERROR, methTag + " -- " + prefix + "Skipped, 'connectionDelegate' is null!");
            return;
        }

        // The outer try only catches what escapes the inner block, such as an exception from
        // startRequest below; it is logged and the attempt is not handed back again.
        try {
            try {
                boolean networkAvailable = false;
                BaseDownloader downloader = BaseDownloader.getInstance();

                if ((null != downloader) && downloader.isConnected(false))
                    networkAvailable = true;

                // success stays false on this branch and on any exception, so both fall through to
                // the startRequest hand-off below.
                if (networkAvailable) {
                    cd.setState(DownloadState.REQUEST_QUEUED);
                    cd.pause();
                    // success reflects only whether execute accepted the request; the HTTP outcome
                    // arrives later through the callback.
                    success = request.execute(createCallback());
                    if(success) {
                        CLogger.unconditionalInfo(TAG, methTag + " -- " + prefix + "Sent Request; waiting for response");
                    }
                }
                else
                    CLogger.logAtPriority(TAG, Log.VERBOSE, methTag + " -- " + "BaseDownloader says we are not connected!");
            }
            catch(Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, methTag + " -- " + prefix + "Response exception thrown: ", e);
            }

            if(!success) {
                CLogger.logAtPriority(prefix, Log.WARN, methTag + " -- " + prefix + "Sending request failed.");
                cd.startRequest(this);
                return;
            }
        }
        catch(Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, methTag + " -- " + prefix + "Exception thrown at top level: ", e);
        }
    }

    protected @Nullable  Callback createCallback() {
        return new ResponseHandler() {
            @Override
            public void handleFailure(@Nullable Call call, @Nullable Exception e) {
                onOkHttpFailure(call, e);
            }

            @Override
            public void handleSuccess(@Nullable Response response) {
                onOkHttpSuccess(response);
            }
        };
    }

    public void onOkHttpFailure(@Nullable Call call, @Nullable Exception e) {
        String prefix = TAG + ".onOkHttpFailure -- ";
        try {
            CLogger.logAtPriorityWithThrowable(TAG, Log.DEBUG, prefix + "sending exception to 'handleResponse': ", e);
            // Exceptions from handleResponse are logged here and not passed back to OkHttp.
            handleResponse(null, e);
        }
        catch(Exception exp) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefix + "problem in handleResponse: ", exp);
        }
    }

    public void onOkHttpSuccess(@Nullable Response response) {
        String methTag = TAG + ".onOkHttpSuccess";
        String prefix = methTag + " -- ";
        try {
            try {
                // Exceptions from wrapping or handling are logged by the inner catch and still
                // reach the close at the end; only a Throwable that escapes it, such as an Error,
                // closes the response and is rethrown.
                HttpClientResponse resp = new HttpClientResponse(response);
                // response is left open when handleResponse returns false
                if(! handleResponse(resp, null)) {
                    return;
                }
            }
            catch(Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefix + "problem handling response: ", e);
            }
        }
        catch(Throwable t) {
            response.close();
            throw t;
        }
        response.close();
    }
}
