package app.flakey;

import android.util.Log;

import java.io.IOException;

import com.evledor.mobile.android.util.CLogger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Splits OkHttp's single Callback into a success path and a failure path. Any exception thrown by
 * handleSuccess is turned into a failure.
 */
public abstract class ResponseHandler implements Callback {

    private static final String TAG = "a";

    public abstract void handleFailure(Call call, Exception exception);

    /** Be sure to close the 'response' either within, or as soon as possible after calling, this
     * all the time.
     */
    public abstract void handleSuccess(final Response response) throws Exception;

    public void onFailure(Call call, IOException exception) {
        handleFailure(call, exception);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            // result unused; unsuccessful responses are also passed on to 'handleSuccess'
            response.isSuccessful();
            handleSuccess(response);
        } catch (Exception ex) {
            int logLevel = Log.ERROR;
            String baseErrMsg = "onResponse -- problem calling 'onOkHttpSuccess'";
            CLogger.logAtPriorityWithThrowable(TAG, logLevel, baseErrMsg, ex);
            // The original exception is only logged. handleFailure receives a generic IOException
            // in its place.
            onFailure(call, new IOException("Failed"));
        }
    }
}
