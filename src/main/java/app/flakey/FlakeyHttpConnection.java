package app.flakey;

import android.util.Log;

import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.UtilException;
import com.evledor.offshore.ported.DownloadCallbacks;
import com.evledor.offshore.ported.RequestFactory;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.Response;

/**
 * Sits in front of normal result delivery so a real response can be replaced by a made-up
 * exception.
 */
public class FlakeyHttpConnection extends ConnectionAttempt {

    public static final String TAG = "d";

    public FlakeyHttpConnection(final DownloadCallbacks pDownloader,
                                final RequestFactory pRequestFactory) {
        super(pDownloader, pRequestFactory);

        // this connection type is refused in this build
        throw new BaseRuntimeException("Non-Debug build trying to use 'FlakeyHttpConnection'. FAIL!");
    }

    protected boolean shouldFailRandomly() {
        boolean shouldFail = AppUtils.randomInt(1, 100) <= 0;

        return shouldFail;
    }

    @Override
    public void onOkHttpSuccess(final Response response) {
        // Starts as true so the response is closed if anything throws before handleResponse
        // returns.
        boolean closeResponse = true;
        try {
            HttpClientResponse downloadHandler = new HttpClientResponse(response);

            final boolean throwIt = shouldFailRandomly();

            // never inject two failures in a row
            if (!mFailureInjected && throwIt) {
                String errMsg = "onOkHttpSuccess -- about to deliberately return an exception!";
                CLogger.logAtPriority(TAG, Log.WARN, errMsg);

                mFailureInjected = true;
                // The made-up exception is delivered in place of the handler, and the response is
                // still closed unless handleResponse says otherwise.
                closeResponse = handleResponse(null, createRandomException());
            } else {
                mFailureInjected = false;
                closeResponse = handleResponse(downloadHandler, null);
            }
        } catch (final Exception e) {
            String errMsg = "problem in onOkHttpSuccess";
            CLogger.unconditionalInfoWithThrowable(TAG, errMsg, e);
        } finally {
            // the result handler decides whether the response is finished with
            if (closeResponse) {
                response.close();
            }
        }
    }

    protected Exception createRandomException() {
        // Each value from 1 to 4 picks one exception type. Any other value falls through to
        // UnknownHostException.
        int what = AppUtils.randomInt(1, 4); // 1..4

        if (1 == what) {
            String msgBase = "Random test failure.";
            String msg = msgBase + " (PWException)";
            return new UtilException(msg);
        }
        if (2 == what) {
            String msgBase = "Random test failure.";
            String msg = msgBase + " (SocketTimeoutException)";
            return new SocketTimeoutException(msg);
        }
        if (3 == what) {
            String msgBase = "Random test failure.";
            String msg = msgBase + " (IOException)";
            return new IOException(msg);
        }

        // else
        String msgBase = "Random test failure.";
        String msg = msgBase + " (UnknownHostException)";
        return new UnknownHostException(msg);
    }

    //region member vars
    private static boolean mFailureInjected = false;
    //endregion member vars
}
