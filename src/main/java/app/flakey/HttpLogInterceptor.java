/*
 * Wraps OkHttp's HttpLoggingInterceptor so that each log line is written only while the
 * App_EnableNetworkLogging setting is true. Each written message is prefixed with "| " and ended
 * with the system line separator. A message that is not printable ASCII is replaced by a
 * placeholder, and the result goes to the library's default logger. intercept delegates to the
 * wrapped interceptor, whose level starts at BASIC and can be changed with setLevel.
 */
package app.flakey;

import android.util.Log;

import okhttp3.logging.HttpLoggingInterceptor;
import androidx.annotation.NonNull;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class HttpLogInterceptor implements Interceptor {
    private static final String TAG = "k";
    public static final String PREFIX = "| ";
    public static final String NL;

    /**
     * Static, so message formatting is serialized across all instances even though each has its
     * own buffer.
     */
    private static final Object lock = new Object();
    private HttpLoggingInterceptor logger;
    private StringBuilder buffer = new StringBuilder();

    static {
        NL = System.getProperty("line.separator");
    }

    public HttpLogInterceptor() {
        logger = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(@NonNull String message) {
                synchronized (getLock()) {
                    boolean enable = false;
                    buffer.setLength(0);
                    try {
                        // The setting is read on every message, so changing it takes effect
                        // without rebuilding the client; a failed read stores false for the key
                        // and skips the message.
                        enable = SettingsManager.getSettingAsBoolean("App_EnableNetworkLogging");
                    } catch (Exception e) {
                        CLogger.logAtPriority(TAG, Log.WARN, "PWHttpLogger.log -- " + "unable to get value for key: " + "App_EnableNetworkLogging");
                        OffshoreSettingsManager.saveSetting("App_EnableNetworkLogging", false);
                    }

                    if (false == enable)
                        return;

                    if (StringUtils.isPrintableAsciiString(message)) {
                        buffer.append(PREFIX).append(message).append(NL);
                    }
                    else {
                        buffer.append(PREFIX).append("<Unprintable content>").append(NL);
                    }
                    HttpLoggingInterceptor.Logger.DEFAULT.log(buffer.toString());
                }
            }
        });


        logger.setLevel(HttpLoggingInterceptor.Level.BASIC);
    }

    static Object getLock() { return lock; }

    public void setLevel(@NonNull HttpLoggingInterceptor.Level level) {
        logger.setLevel(level);
    }

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        return logger.intercept(chain);
    }
}
