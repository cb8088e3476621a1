/*
 * Drives one HTTP download or upload through an AbstractConnection built from a ClientSelector,
 * with this object serving as the connection's DownloadCallbacks. Requested, visible and error
 * state feed setConnected, which either starts a request through startConnection or cancels it;
 * startConnection may add a byteRange query parameter for chunked or resumed transfers. The
 * connection then calls back into handleRequest, onResponse, onData and the finish or failure
 * callbacks: onResponse sorts the status code into restart, fail, wait, cached reuse or accept,
 * onData appends bytes, and completion hands the buffer to the DownloadDataListener. Failures go
 * through retryWithBackoff, which switches server and schedules a doubling wait until the retry
 * count reaches its limit, and then records an error. State changes are posted on the event bus
 * unless the instance is the base class itself.
 */
package com.evledor.offshore.ported;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.files.FileUtils;
import app.flakey.ConnectionTimer;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.mobile.android.xweb.PickerHelper;
import com.evledor.offshore.dwnld.DownloadError;
import com.evledor.offshore.dwnld.DownloadState;
import com.evledor.offshore.dwnld.WebRowState;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.UpdateDownloadWebRow;
import com.evledor.util.JsonWrapper;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.base.AbstractInstant;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "TryWithIdenticalCatches"})
public class DownloadTask implements DownloadCallbacks {
    // Outcome of serialiseUpload: EMPTY when there is nothing to send, EXISTING when a body is
    // already held, NEW when a fresh body was encoded, ERROR when encoding threw.
    // serializeUploadObject writes an error message into the wrapper only for ERROR.
    private enum UploadResult {
        EMPTY,
        NEW,
        EXISTING,
        ERROR
    }

    // Used by extendDeadline as bytes earned per second of extra deadline; for example 10240
    // received bytes divided by 10.24 gives 1000 seconds before the cap is applied.
    public static final double REQUIRED_BYTES_PER_SECOND = 10.24;

    public static final String PROPERTY_DOWNLOADSTATE = "DownloadState";

    private static final String TAG = "k";

    public static String upgradeMessage =
            "Please upgrade your subscription to access the requested files.\n\n" +
                    "\u2022 STANDARD: Access to Weather Routing, Departure Planning, Destination Spot Forecast, & any data via Satellite or Email Request.\n\n" +
                    "\u2022 PROFESSIONAL: Access to High Res GRIB files, Ocean data GRIB files & AIS data.";

    // Name of the query parameter that buildUrlWithByteRange appends to carry the HTTP-style range
    // text, for example byteRange=bytes=4096-.
    public static final String GETPARAM_BYTERANGE = "byteRange";

    // Base timeout handed to the connection and timer; getConnectionTimeout doubles it to 180 when
    // BaseDownloader reports any GMN active.
    public static final int NETWORK_TIMEOUT = 90;                                                               // seconds

    public static final int GRIB_ERROR_INVALID_PARAMETERS = 400;

    public static final int GRIB_ERROR_INVALID_PASSWORD = 401;

    public static final int GRIB_ERROR_REQUIRES_PRODUCT_UPGRADE = 402;

    public static final int GRIB_ERROR_REGISTRATION_EXPIRED = 403;

    public static final int HTTP_500 = 500;

    public static final int HTTP_OK = 200;

    public static final int HTTP_NO_CONTENT = 204;

    public static final int HTTP_PRECONDITION_FAILED = 412;

    public static final int HTTP_NOT_FOUND = 404;

    public static final int HTTP_PARTIAL_CONTENT = 206;

    public static final int HTTP_NOT_MODIFIED = 304;

    public static final int HTTP_REQUESTED_RANGE_NOT_SATISFIABLE = 416;

    private static final int MAX_RETRIES = 5;

    public static final int NO_CONNECTION_TIMEOUT = -1;

    // 12 * 1024 = 12288 bytes, the chunk size getChunkSize uses for the Iridium Go tab and for
    // DataManager downloads.
    public static final int GO_CHUNK_SIZE = 12 * 1024;

    public static final double IRIDUMGO_THROUGHPUT = 0.29297;

    // 48 * 1024 = 49152 bytes, the chunk size for every other case in getChunkSize.
    public static final int EXEC_CHUNK_SIZE = 48 * 1024;

    public static final int INVALID_DWNLD_ID = -1;

    public static final String CHUNK_TAG = "chunk";

    // countLock guards the counters updated with ++ or += (retry, error, start, session bytes,
    // progress, connected time); stateLock serialises setConnected so connect and disconnect
    // transitions do not interleave. Both are static, so they are shared by every instance.
    private static final Object countLock = new Object();
    private static final Object stateLock = new Object();

    // Non-null only while a timer started by startConnectionTimer is live; resetConnectionTimer
    // stops it and always nulls the field, even if stopping throws.
    private volatile ConnectionTimer connectionTimer;
    // Raw connection flag written only by setConnected and reset; readers go through isConnected,
    // which also requires a connection object to exist.
    private volatile boolean connected;
    private volatile int chunkLength;
    private volatile boolean completed;
    private volatile int downloadId;
    private volatile boolean stopRequested;
    private volatile DownloadDataListener listener;
    private volatile Object tag;
    private volatile int responseCode;
    private volatile AbstractConnection connection;
    private volatile byte[] body;
    private volatile String errorMessage;
    private volatile String etag;
    private volatile int progress;
    private volatile long lastStartSeconds;
    // Deadline in seconds from nowSeconds; zero means no deadline, which isTimedOut treats as
    // never timed out.
    private volatile long timeoutAt;
    private volatile int errorCount = 0;
    // End offset of the current byte range, or -1 for an open-ended range; buildByteRange sets it
    // before startConnection reads it.
    private volatile int rangeEnd;
    private volatile long lastWaitSeconds;
    // Second at which a pending retry becomes due; zero is the sentinel for not waiting, so
    // isWaiting and isWaitingDone both test against zero.
    private volatile long retryAt;
    private volatile boolean isWeatherRouting;
    private volatile boolean isDataManager;
    private volatile String sourceName;
    private volatile String method;
    private volatile String urlOverride;
    private volatile Uri uri;
    private volatile RequestFactory factory;
    private volatile String contentType;
    private volatile Date lastModifiedDate;
    private volatile boolean requested;
    private volatile boolean resumable;
    private volatile boolean visible;
    private volatile String defaultUrl;
    private volatile int reportedLength;
    private volatile int expectedSize;
    private volatile byte[] receivedData;
    private volatile int receivedBytes;
    // Starts at 1 and is reset to 1 by reset; canRetry advances it each time it answers true, so
    // with the default limit of 5 at most four retries are granted.
    private volatile int retryCount = 1;
    // Upper bound compared by canRetry; reset and a successful 2xx response restore MAX_RETRIES,
    // while scheduleRetry can lower it.
    private volatile int retryLimit = MAX_RETRIES;
    private volatile boolean fullyReceived;
    // Current state; reset assigns CREATED directly, which bypasses setState and posts no event.
    // setState dereferences this field, so reset must have run before the first setState call, as
    // the constructor ensures via resetAll.
    private volatile DownloadState downloadState;
    private volatile long responseTime;
    // Running tally guarded by countLock; setReceivedBytes adds whatever value it is given, and
    // resetCounters returns it to zero.
    private volatile int sessionBytes;
    private volatile int startCount;
    private volatile int throughputKbps;
    private volatile boolean initialized = false;
    private volatile long requestStart;                                                                         // for throughput purposes
    // Backoff delay in seconds used by setWaiting; cleared to 0 by reset, restartDownload and
    // prepareForActive so the next wait starts again at 5.
    private volatile long retryDelay;
    private volatile boolean dataAccepted;
    private volatile String filePath = null;
    private volatile long connectedSeconds;
    private volatile boolean byteRangeUsed;
    private volatile String byteRange;

    // Static counter shared by all instances; assignId pre-increments it, so the first task gets
    // id 1.
    static int lastDownloadId;

    private final boolean notifyOnly = false;
    private final int invalidIdValue = -1;

    // Assigns a fresh id first, then builds the factory and connection and resets every field;
    // initialize throws IllegalStateException if either the factory or the connection cannot be
    // created.
    public DownloadTask(@NonNull ClientSelector selector) {
        CLogger.infoWithTag(TAG, "<ctor> Download - Starting...");

        assignId();

        initialize(selector);

        CLogger.infoWithTag(TAG, "<ctor> Download - Done!");
    }

    // A missing connection object means not connected, whatever the flag says.
    private boolean isConnected() {
        final AbstractConnection conn = getConnection();

        return (conn == null) ? false : connected;
    }

    // These three wrap BaseDownloader tab checks: isOffline is the Optimizer/SatFi tab,
    // isSlowNetwork the Iridium Exec tab and isSuspended the Iridium Go tab. setWaiting,
    // getChunkSize and retryWithBackoff branch on them.
    private static boolean isOffline() {
        return BaseDownloader.isOptimizerOrSatFiTab();
    }

    private static boolean isSlowNetwork() {
        return BaseDownloader.isIridiumExecTab();
    }

    private static boolean isSuspended() {
        return BaseDownloader.isIridiumGoTab();
    }

    public static int getSmallChunkSize() {
        return GO_CHUNK_SIZE;
    }

    // Scans the download directory for the first regular file whose name starts with the URL
    // override's base path and ends with its extension, as FileUtils derives them. On a match it
    // returns that file's modification time as a UTC DateTime and records the file in filePath as
    // a side effect. The result is null when the override is empty, has no extension or nothing
    // matches. Exceptions are logged and rethrown.
    private DateTime existingFileDate() {
        DateTime result = null;

        try {
            String path = getUrlOverride();

            // look for a downloaded file with the same base name and extension as the url

            if (!TextUtils.isEmpty(path)) {
                String ext = FileUtils.getFileExtension(path);
                boolean hasExt = !TextUtils.isEmpty(ext);
                String base = FileUtils.getBasePath(path);

                if (!TextUtils.isEmpty(base) && hasExt) {
                    File dwnld = new File(FileUtils.getDownloadDir());

                    if (dwnld.exists() && dwnld.isDirectory()) {
                        File[] files = dwnld.listFiles();

                        if (files != null) {
                            // Stops at the first match; listFiles order is unspecified, so with
                            // several matching files the one chosen is not predictable.
                            for (File file : files) {
                                if (file != null && file.isFile()) {
                                    String fileName = file.getName();

                                    if (!TextUtils.isEmpty(fileName)) {
                                        if (fileName.startsWith(base) && fileName.endsWith(ext)) {
                                            result = new DateTime(file.lastModified(), DateTimeZone.UTC);

                                            this.filePath = file.getPath();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "existingFileDate -- " + "problem, rethrowing: ", e);

            throw e;
        } finally {
            // Runs on every exit path: resumable downloads always get null back so no conditional
            // date is sent, although filePath may already have been set by the loop.
            boolean shouldReset = isResumable();

            if (shouldReset) {
                // resumable downloads never report an existing file date

                result = null;
            }
        }

        return result;
    }

    // Builds a verbose log line from the event label, the URL override, and either the chunk
    // number and received byte count or a completion note. Failures are caught so that logging can
    // never break a callback.
    private void logConnectionEvent(@NonNull String msg) {
        try {
            String suffix;
            String msgToLog;

            // Counts as complete only after some data arrived in the last chunk and
            // getRemainingBytes is exactly zero.
            boolean chunkCompleted = (0 < getChunkLength()) && (0 == getRemainingBytes());
            int chunkId = getStartCount();

            suffix = String.format(Locale.US, " chunk #%d bytes: %d", chunkId, getReceivedBytes());

            if (chunkCompleted) {
                suffix = " Download complete";
            }

            msgToLog = msg + "for: " + getUrlOverride() + suffix;

            CLogger.logAtPriority(TAG, Log.VERBOSE, msgToLog);
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "logForConnection -- problem: ", e);
        }
    }

    // Called once from the constructor; setDownloadId can later replace the value.
    private void assignId() {
        downloadId = ++lastDownloadId;
    }

    // True only when the runtime class's simple name is exactly DownloadTask; setState,
    // retryWithBackoff and onCompleted skip their bus posts in that case.
    public boolean isBaseClass() {
        return (DownloadTask.class.getSimpleName().equals(getClassName()));
    }

    public boolean isExternal() {
        return (!isBaseClass());
    }

    protected static boolean isNotModifiedStatus(int errCode) {
        return (HTTP_NOT_MODIFIED == errCode);
    }

    // Order matters: the connection is created from the factory and given this object as its
    // callback target, and resetAll runs last because its reset path calls setConnected, which
    // reads the connection.
    private void initialize(@NonNull ClientSelector selector) {
        final String methodName = TAG + ".init -- ";

        final RequestFactory newFactory = ClientFactory.factoryFor(selector);

        if (newFactory == null) {
            throw new IllegalStateException(methodName + "unable to create factory");
        }

        setFactory(newFactory);

        final AbstractConnection conn = ClientFactory.createClient(newFactory, this);

        if (conn == null) {
            throw new IllegalStateException(methodName + "unable to create connection");
        }

        setConnection(conn);

        resetAll();
    }

    // Picks 12288 bytes on the Iridium Go tab or for DataManager downloads, otherwise 49152.
    // buildByteRange uses it to size each requested range.
    private int getChunkSize() {
        int sz;

        if (isSuspended()) {
            sz = getSmallChunkSize();
        } else if (isDataManager()) {
            sz = getSmallChunkSize();                                                               // device location/map .. small data sizes
        } else {
            sz = EXEC_CHUNK_SIZE;
        }

        return sz;
    }

    // Adds rcvd / 10.24 seconds to the current deadline, then clamps the result to at most one
    // network timeout from now. Both values go through resetDeadline. For example, 1024 bytes adds
    // 100 seconds before the clamp.
    private void extendDeadline(long rcvd) {
        long dataBps = (long) (rcvd / REQUIRED_BYTES_PER_SECOND);
        long newDeadline = getTimeoutAt() + dataBps;

        resetDeadline(newDeadline);

        newDeadline = Math.min(getTimeoutAt(), nowSeconds() + NETWORK_TIMEOUT);                      // cap the deadline at one network timeout from now
        resetDeadline(newDeadline);
    }

    // Returns 90 seconds normally or 180 when the base link is fast; the value goes both to
    // ConnectionTimer and to the connection's request.
    public static int getConnectionTimeout() {
        boolean isGmnActive = isBaseLinkFast();
        int timeoutSec = NETWORK_TIMEOUT;

        if (isGmnActive) {
            timeoutSec = NETWORK_TIMEOUT * 2;
        }

        return timeoutSec;
    }

    // A request may start only with a URI, while the task is visible or requested, and while no
    // error message is set; setErrorMessage therefore blocks further starts until the message is
    // cleared.
    private boolean canStart() {
        boolean hasUri = (getUri() != null);
        boolean canRun = (isVisible() || isRequested());

        canRun = (hasUri && canRun) && (errorMessage == null);

        return canRun;
    }

    private void setByteRangeUsed(boolean used) {
        byteRangeUsed = used;
    }

    // Used when the server answers 412: it discards all received data and validators (ETag,
    // Last-Modified) so the next request starts from offset zero. It then reports RESTARTING and a
    // zero progress value through onDataProgress. Unlike reset it keeps the connection, the
    // counters and the retry limits.
    private void restartDownload() {
        markInitialized();
        setDataAccepted(false);
        setFullyReceived(false);

        setEtag(null);
        setLastModified(null);

        // re-apply offset from beginning

        resetReceivedData();

        retryDelay = 0;

        setErrorMessage(null);
        setResponseCode(0);

        resetDeadline(0);

        // init values for arithmetic

        lastStartSeconds = 0;
        lastWaitSeconds = 0;

        connectedSeconds = 0;

        requestStart = 0;
        responseTime = 0;
        throughputKbps = 0;

        setState(DownloadState.RESTARTING);

        final int received = getReceivedBytes();

        // receivedBytes was just reset, so listeners see progress 0.
        onDataProgress(received);
    }

    // Only acts on a change between waiting and not waiting. Entering the wait uses a fixed 5
    // seconds on the Iridium Go or Exec tabs; otherwise it doubles the previous delay with a floor
    // of 5, giving 5, 10, 20, 40 on successive waits. Leaving the wait sets retryAt back to the
    // zero sentinel.
    private void setWaiting(boolean waiting) {
        final boolean hasChange = (waiting != isWaiting());

        if (hasChange) {
            if (waiting) {
                if (isSuspended() || isSlowNetwork()) {
                    retryDelay = 5;
                } else {
                    retryDelay = Math.max(5, (retryDelay * 2));
                }

                CLogger.logAtPriority(TAG, Log.DEBUG, "setWaiting -- setting retryDelay to " + retryDelay);

                // isActive2 later sees isWaitingDone once nowSeconds reaches this value and
                // reconnects.
                retryAt = (nowSeconds() + retryDelay);
            } else {
                retryAt = 0;
                CLogger.logAtPriority(TAG, Log.DEBUG, "setWaiting -- clearing retryDelay");
            }
        }
    }

    private boolean isResumable() {
        return resumable;
    }

    private int getRetryLimit() {
        return retryLimit;
    }

    private void resetRetryLimit() {
        setRetryLimit(MAX_RETRIES);
    }

    private static boolean isBaseLinkFast() {
        final boolean result =  BaseDownloader.isAnyGmnActive();                                    // true IFF 'baselink' is fast

        return result;
    }

    // Clears the buffer and byte count, reopens the range end and forgets the matched cached file,
    // so the next byte range starts again from zero.
    private void resetReceivedData() {
        setReceivedData(null);
        setReceivedBytes(0);
        rangeEnd = -1;

        filePath = null;

        setCompleted(false);

        CLogger.logAtPriority(TAG, Log.DEBUG, "resetReceivedData -- " + "totals reset");
    }

    private void resetCounters() {
        sessionBytes = 0;
        errorCount = 0;
    }

    // Always clears any old timer first. No new timer is started for WeatherRouting or DataManager
    // downloads; otherwise a ConnectionTimer is created with this object and the current
    // connection timeout.
    private void startConnectionTimer() {
        try {
            resetConnectionTimer();

            if (isRunning()) {
                return;
            }

            if (isDataManager()) {
                return;
            }

            if (connectionTimer == null) {
                connectionTimer = new ConnectionTimer(this);

                boolean started = connectionTimer.startTimer(getConnectionTimeout());

                CLogger.logAtPriority(TAG, Log.VERBOSE, "startConnectionTimer -- Timer started? " + started);
            }
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "startConnectionTimer -- " + "failed to start timer", e);
        }
    }

    // Extracts the request object from the JSON root through DTDataManager and encodes it as UTF-8
    // into the body. A null root or an empty request leaves EMPTY; an existing non-empty body is
    // kept and yields EXISTING. Content longer than PickerHelper.maxFileSizeBytes is only logged
    // and still encoded. Any encoding failure clears the body and yields ERROR.
    private UploadResult serialiseUpload(@Nullable JSONObject root) {
        UploadResult result = UploadResult.EMPTY;
        String methodName = TAG + ".serialiseUpload -- ";

        CLogger.logAtPriority(TAG, Log.ERROR, methodName + "called for download; id: " + getId());

        try {
            if ((root != null)) {
                final JSONObject request = DTDataManager.getRequestObjectFromJson(root);

                if ((request != null) && (0 != request.length())) {
                    if (hasBody()) {
                        result = UploadResult.EXISTING;
                    } else {
                        String json;
                        byte[] bytes;

                        try {
                            json = request.toString();

                            // The comparison uses the character count of the JSON text, not its
                            // encoded byte length.
                            boolean tooLarge = (json.length() > PickerHelper.maxFileSizeBytes);

                            if (tooLarge) {
                                CLogger.logAtPriority(TAG, Log.ERROR, methodName + "large content {image?}");
                            }

                            bytes = json.getBytes(StringUtils.Charsets.UTF8_CHARSET);

                            setBody(bytes);

                            CLogger.logAtPriority(TAG, Log.ERROR, methodName + "uploadObject serialized; bytes: " + bytes.length);

                            result = UploadResult.NEW;
                        } catch (Exception e) {
                            CLogger.logAtPriority(TAG, Log.ERROR, methodName + "Internal error: could not serialize upload.");

                            setBody(null);

                            result = UploadResult.ERROR;
                        }
                    }
                }
            }
        } finally {
            CLogger.logAtPriority(TAG, Log.ERROR, methodName + "result: " + result);
        }

        return result;
    }

    private void resetDeadline(long newDeadline) {
        timeoutAt = 0;                                                                              // force no timeout; newDeadline is ignored
    }

    private long nowSeconds() {
        return AbstractConnection.getCurrentTime();
    }

    private int getRetryCount() {
        return retryCount;
    }

    private void incrementRetryCount() {
        synchronized (countLock) {
            retryCount++;
        }
    }

    // Under countLock, adds the seconds elapsed since lastStartSeconds when connected, and the
    // seconds since lastWaitSeconds when connected or waiting. Negative gaps are clamped to zero.
    // Both stamps are then moved to now so the next call measures only new time.
    private void updateConnectedTime() {
        final long now = nowSeconds();

        synchronized (countLock) {
            if (isConnected()) {
                connectedSeconds += Math.max(0, (now - lastStartSeconds));
            }

            if (isConnected() || isWaiting()) {
                connectedSeconds += Math.max(0, (now - lastWaitSeconds));
            }
        }

        lastStartSeconds = now;
        lastWaitSeconds = now;
    }

    // Safe to call repeatedly: a null timer is skipped, and a failing stopTimer is logged while
    // the field is still cleared.
    public void resetConnectionTimer() {
        try {
            if (connectionTimer != null) {
                connectionTimer.stopTimer();
            }
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "resetConnectionTimer -- " + "failed to stop timer", e);
        } finally {
            connectionTimer = null;
        }
    }

    // Like setWaiting but with a caller-chosen fixed delay and no change to retryDelay; it also
    // does nothing if the waiting state already matches.
    protected void setWaitingFor(boolean waiting, int secs) {
        final boolean hasChange = (waiting != isWaiting());

        if (hasChange) {
            if (waiting) {
                retryAt = (nowSeconds() + secs);
            } else {
                retryAt = 0;
                CLogger.logAtPriority(TAG, Log.DEBUG, "setWaiting#2 -- clearing waiting");
            }
        }
    }

    public int getErrorCount() {
        return errorCount;
    }

    protected void incrementErrorCount() {
        synchronized (countLock) {
            errorCount++;
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getReportedLength() {
        return reportedLength;
    }

    public void setContentLength(int requestLength) {
        this.reportedLength = requestLength;
    }

    public boolean isNotModified() {
        int errCode = getResponseCode();

        return (isNotModifiedStatus(errCode));
    }

    // Chooses the state to store from the current response code: 401 always becomes
    // AUTHENTICATION_FAILED; for a WeatherRouting task a 204 becomes WAITING_FOR_ROUTE; anything
    // else keeps the state passed in. The result still goes through setState, so it can be ignored
    // as a backward step.
    public void applyDownloadStatus(@NonNull DownloadState downloadStatus) {
        DownloadState newState;
        DownloadState oldState;
        String methodName = TAG + ".applyDownloadStatus -- ";

        try {
            oldState = downloadStatus;                                                        // store for message below; then, only set state when necessary
            newState = oldState;                                                              // init.

            final int errCode = getResponseCode();

            if (GRIB_ERROR_INVALID_PASSWORD == errCode) {
                newState = DownloadState.AUTHENTICATION_FAILED;
            } else {
                if (isRunning()) {
                    if (HTTP_NO_CONTENT == errCode) {
                        newState = DownloadState.WAITING_FOR_ROUTE;
                    } else {
                        newState = oldState;
                    }
                } else {
                    newState = oldState;
                }
            }

            if (oldState != newState) {
                CLogger.logAtPriority(TAG, Log.VERBOSE, methodName + "DownloadState changed from: " + oldState + " -> " + newState);
            }

            setState(newState);
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, methodName + "problem: ", e);
        }
    }

    private void incrementStartCount() {
        synchronized (countLock) {
            startCount++;
        }
    }

    public int getStartCount() {
        return startCount;
    }

    public byte[] getReceivedData() {
        return receivedData;
    }

    public int getReceivedBytes() {
        return receivedBytes;
    }

    protected int getDataLength() {
        if (!hasData()) {
            return 0;
        }

        int result = receivedData.length;

        return result;
    }

    // Keeps the byte count equal to the buffer length, or 0 for null; the count also feeds the
    // session tally through setReceivedBytes.
    public void setReceivedData(byte[] data) {
        this.receivedData = data;

        if (null == data) {
            setReceivedBytes(0);
        } else {
            setReceivedBytes((data.length));
        }
    }

    // The argument is the new total; that same value, not a difference, is added to sessionBytes.
    private void setReceivedBytes(int amtRcvd) {
        this.receivedBytes = amtRcvd;

        addSessionBytes(amtRcvd);
    }

    protected void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    // Resumes from the bytes already held when there are any and the task is visible, or not
    // merely requested in the background; otherwise it starts at 0. For example, 4096 bytes held
    // while visible gives 4096.
    private int getRangeStart() {
        int now = getReceivedBytes();
        boolean resume = ((now > 0) && (isVisible() || !isRequested()));          // set range--start
        int start = resume ? now : 0;

        return start;
    }

    private int getRangeEnd() {
        return rangeEnd;
    }

    private void setRangeEnd(int off) {
        rangeEnd = off;
    }

    public int getSessionBytes() {
        return sessionBytes;
    }

    private void addSessionBytes(int amt) {
        synchronized (countLock) {
            sessionBytes += amt;
        }
    }

    // Dropping the request while also invisible disconnects, which cancels any request in flight.
    public void setRequested(boolean requested) {
        final boolean hasChange = (this.requested != requested);

        if (hasChange) {
            this.requested = requested;

            final boolean shouldStop = !(this.requested || isVisible());

            if (shouldStop) {
                setConnected(false);
            }
        }
    }

    public boolean isRequested() {
        return requested;
    }

    public boolean isVisible() {
        return visible;
    }

    // Becoming visible while connected and requested cycles the connection through retry, which
    // also moves to the next server. When neither requested nor visible remains, it disconnects.
    public void setVisible(boolean visibility) {
        final boolean needsChange = (visible != visibility);

        if (needsChange) {
            visible = visibility;

            if (visible) {
                // force a retry in case we're waiting

                if (isConnected() && requested) {
                    retry();
                }
            }

            if (!(requested || visible)) {
                setConnected(false);
            }
        }

        // Runs even when visibility did not change, so hiding always stops the connection timer.
        if (!visibility) {
            resetConnectionTimer();
        }
    }

    // Logged under the contentChanged label: stops the timer, reports RESTARTING and goes through
    // the usual backoff path, which may end the download if retries are exhausted.
    @Override
    public void cancel() {
        logConnectionEvent("contentChanged -- ");

        resetConnectionTimer();

        setState(DownloadState.RESTARTING);

        retryWithBackoff();
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    // Also derives the WeatherRouting and DataManager flags from the same string.
    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;

        setDataType(sourceName);
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUrlOverride(String urlOverride) {
        this.urlOverride = urlOverride;
    }

    public void setListener(DownloadDataListener listener) {
        this.listener = listener;
    }

    public DownloadDataListener getListener() {
        return listener;
    }

    public String getUrlOverride() {
        return urlOverride;
    }

    public String getClassName() {
        return getClass().getSimpleName();
    }

    // A non-null argument is not stored; instead the download directory is rescanned, and filePath
    // is set only if a matching file is found there.
    public void setFilePath(String filePath) {
        if (null == filePath) {
            this.filePath = null;
        } else {
            existingFileDate();
        }
    }

    public String getFilePath() {
        return filePath;
    }

    private void setEtag(String etag) {
        this.etag = etag;
    }

    public void setLastModified(Date lastModified) {
        lastModifiedDate = lastModified;
    }

    private void setRetryLimit(int retryLimit) {
        this.retryLimit = retryLimit;
    }

    public Date getLastModified() {
        return lastModifiedDate;
    }

    // Passing true keeps the received data, content length and body, while counters and timing
    // state are still cleared.
    public void resetAndClear() {
        reset(true);
        resetCounters();
    }

    // Full reset used at construction: clears the URL, flags and counters, and drops the request
    // and visibility, which disconnects if needed.
    public void resetAll() {
        resetState();

        setUri(null);
        setRequested(false);
        setVisible(false);
        setResumable(false);
        setUrlOverride(null);

        sourceName = null;

        setDefaultUrl(null);

        resetCounters();
    }

    protected int getProgress() {
        return progress;
    }

    private void addProgress(int progUpd) {
        synchronized (countLock) {
            this.progress += progUpd;
        }
    }

    public int getChunkLength() {
        return chunkLength;
    }

    private void setChunkLength(int chunkLength) {
        this.chunkLength = chunkLength;
    }

    // True only once a wait has been scheduled and its due second has arrived.
    private boolean isWaitingDone() {
        final long now = nowSeconds();
        final boolean result = (now >= retryAt) && (0 != retryAt);

        return result;
    }

    private boolean isWaiting() {
        return (0 != retryAt);
    }

    private void markInitialized() {
        this.initialized = true;
    }

    // A download is pending when it could start but is neither connected nor waiting for a retry;
    // exceptions make it report false.
    public boolean isPending() {
        boolean result = false;

        try {
            boolean canRun = canStart();
            boolean active = isConnected();
            boolean waiting = isWaiting();

            result = canRun && !active && !waiting;
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "pending -- " + "problem: ", e);
        }

        return result;
    }

    public boolean hasData() {
        return (receivedData != null);
    }

    // A zero deadline is never a timeout; otherwise the deadline must be strictly in the past.
    public boolean isTimedOut() {
        boolean result = false;

        result = getTimeoutAt() != 0 && nowSeconds() > getTimeoutAt();

        return result;
    }

    private long getTimeoutAt() {
        return timeoutAt;
    }

    public int getExpectedSize() {
        return expectedSize;
    }

    public void setExpectedSize(int expectedSize) {
        this.expectedSize = expectedSize;
    }

    // Zero or negative ids are logged and ignored, so the current id is kept.
    public void setDownloadId(int id, String tag) {
        if (id <= 0) {
            CLogger.logAtPriority(TAG, Log.ERROR, "setId -- BAD? 'id' change: " + getId() + " -> " + id + " -ignored-");
        } else {
            CLogger.logAtPriority(TAG, Log.VERBOSE, "setId -- 'id' changing: " + getId() + " -> " + id);

            this.downloadId = id;
        }
    }

    @Override
    public int getId() {
        return downloadId;
    }

    // Rounds up: part 1 of whole 3 gives 33.33, which becomes 34; a whole of 0 returns 0 instead
    // of dividing.
    private static int percentComplete( int part,  int whole) {
        int  result = 0;

        if ((0 != whole)) {
            result = (int) Math.ceil((part * 100.0f) / whole);
        }

        return result;
    }

    private void setFactory(RequestFactory factory) {
        this.factory = factory;
    }

    private void setConnection(AbstractConnection connection) {
        this.connection = connection;
    }

    public AbstractConnection getConnection() {
        return connection;
    }

    // Ignores null. A transition to a lower-valued state is dropped, with a warning, only when the
    // new state is not URL_ADDED and none of the escape conditions hold. An identical state
    // returns early without posting. Otherwise the state is stored and posted on the bus, but only
    // for non-base classes and only when the bus has subscribers.
    @Override
    public void setState(DownloadState newState) {
        boolean goingBack;
        boolean suppressPost;

        if (null == newState) {
            CLogger.logAtPriority(TAG, Log.ERROR, "setDownloadState -- " + "called with null!?");

            return;
        }

        // Backward moves are allowed for WeatherRouting or DataManager tasks, for a content reset,
        // when the current state can retry, or when the new state is disconnecting.
        goingBack = !(isRunning() || isDataManager() || newState.contentReset() || downloadState.canRetry() || newState.isDisconnecting());
        suppressPost = ((newState != DownloadState.URL_ADDED) && goingBack);

        if (suppressPost && (newState.getValue() < downloadState.getValue())) {
            CLogger.logAtPriority(TAG, Log.WARN, "setDownloadState -- attempting to go backwards: " + downloadState + " -> " + newState + " << IGNORING; event NOT sent!");
        } else {
            // return quick since no change

            if (downloadState == newState) return;

            downloadState = newState;

            // -1 marks the base class, which never posts.
            int dwnldId = isBaseClass() ? -1 : getId();

            if (BusHelper.hasSubscribers()) {
                if ((-1 != dwnldId)) {
                    BusHelper.postDownloadState(newState, dwnldId);
                }
            } else {
                CLogger.warn(TAG, "setDownloadState -- " + "no subscribers yet; SUPPRESSING event post");
            }
        }
    }

    public DownloadState getDownloadState() {
        return (downloadState);
    }

    public boolean isDataAccepted() {
        return dataAccepted;
    }

    protected void setDataAccepted(boolean dataAccepted) {
        this.dataAccepted = dataAccepted;
    }

    @Override
    public boolean isRunning() {
        return (isWeatherRouting);
    }

    public boolean isDataManager() {
        return (isDataManager);
    }

    public String getDataType() {
        return sourceName;
    }

    // Only the exact strings WeatherRouting and DataManager set the flags; any other value,
    // including null, clears both.
    public void setDataType(String dataType) {
        isWeatherRouting = "WeatherRouting".equals(dataType);
        isDataManager = ("DataManager".equals(dataType));
    }

    public boolean isAuthFailed() {
        int err = getResponseCode();
        boolean result = (GRIB_ERROR_INVALID_PASSWORD == err);

        return (result);
    }

    public boolean shouldHandleRequest(HttpRequest req) {
        return true;
    }

    // Uses the response's getContentLength value as responseTime and subtracts requestStart, which
    // handleRequest took from the request's offset. It treats the difference as milliseconds and
    // turns it into KB per second for one kilobyte. The computation is skipped if either value is
    // zero. This class always accepts the body; subclasses may override.
    public boolean shouldDownloadResponse(HttpResponse rsp) {
        String methodName = TAG + ".shouldDownloadResponse -- ";

        if (rsp != null) {
            responseTime = rsp.getContentLength();

            if (0 != responseTime) {
                if (0 != requestStart) {
                    long delta = (responseTime - requestStart);
                    double decimalSecs = delta / 1000d;
                    // For example, a delta of 2000 gives 2.0 seconds and 1024 / 2.0 = 512.
                    int kbps = (int) (Math.round(1024 / decimalSecs));

                    throughputKbps = kbps;

                    CLogger.logAtPriority(TAG, Log.WARN, methodName + "kilobyte per sec: " + throughputKbps);
                }
            }
        }

        // allow receipt of data

        return true;
    }

    // Falls back to the expected size when no length has been reported. For example, reported 0,
    // expected 5000 and received 2000 gives 3000. The result can be negative if more arrived than
    // either size states.
    public int getRemainingBytes() {
        int  remaining;

        remaining = getReportedLength();

        if (0 == remaining) {
            remaining = getExpectedSize();
        }

        remaining -= getReceivedBytes();

        return remaining;
    }

    public boolean isFullyReceived() {
        return (fullyReceived);
    }

    private void setFullyReceived(boolean fullyReceived) {
        this.fullyReceived = fullyReceived;
    }

    @Override
    public boolean isActive() {
        return completed;
    }                                          // set once data handled

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    // Body accessors are synchronized on this instance because uploads are serialised and read
    // from different entry points.
    public synchronized void setBody(byte[] body) {
        this.body = body;
    }

    public synchronized byte[] getBody() {
        return body;
    }

    public synchronized int getBodyLength() {
        return ((body == null) ? 0 : body.length);
    }

    public synchronized boolean hasBody() {
        return (0 != getBodyLength());
    }

    public synchronized void clearData() {
        setBody(null);
        setContentType(null);
    }

    public String getDefaultUrl() {
        return defaultUrl;
    }

    public void setDefaultUrl( String defaultUrl) {
        this.defaultUrl = defaultUrl;
    }

    // Only acts while connected. The disconnect must come first because setConnected clears the
    // wait; retryAt is set afterwards so isActive2 reconnects once the delay has passed.
    public void delayRetry( long secs) {
        if (isConnected()) {
            setConnected(false);

            retryAt = nowSeconds() + secs;

            resetDeadline(retryAt + NETWORK_TIMEOUT);
        }
    }

    public void setResumable(boolean resume) {
        this.resumable = resume;
    }

    // Clears the backoff delay, error and response code so canStart can pass; clearing the error
    // also avoids the stop path in setErrorMessage.
    public boolean prepareForActive() {
        retryDelay = 0;

        long newDeadline = nowSeconds() + NETWORK_TIMEOUT;

        resetDeadline(newDeadline);

        setErrorMessage(null);
        setResponseCode(0);

        return true;
    }

    // Used when the server's Last-Modified no longer matches: drops all bytes and reconnects from
    // offset zero on the next server.
    private void retryFromStart() {
        setFullyReceived(false);

        resetReceivedData();

        retry();
    }

    // Builds and issues one request on the connection. POST and PUT send the stored body and
    // content type. Other methods send none; a background request (requested but not visible)
    // keeps its method and skips the byte range, while every other read passes a null method. The
    // cached file's date and the last server modification date go along for conditional requests.
    // Failures are logged, not thrown.
    protected void startConnection() {
        int startAt = 0;

        try {
            setDataAccepted(false);                                                                 // reset

            updateConnectedTime();

            Uri uri = getUri();
            String method = getMethod();
            boolean isWriteRequest = ("POST".equals(method) || "PUT".equals(method));
            boolean usesByteRange = true;
            String contentType;
            byte[] body;
            int endAt;

            if (isWriteRequest) {
                body = getBody();
                contentType = getContentType();
            } else {
                // Background requests fetch the whole resource in one go, so no range end is sent
                // (-1).
                if (!isVisible() && isRequested()) {                                                // background request; no byte range
                    usesByteRange = false;
                } else {
                    method = null;
                }

                body = null;
                contentType = null;
            }

            if (usesByteRange) {
                // buildUrlWithByteRange must run before getRangeEnd because it is what sets
                // rangeEnd for this request.
                uri = buildUrlWithByteRange();

                startAt = getRangeStart();
                endAt = getRangeEnd();
            } else {
                endAt = -1;
            }

            // Also fills filePath with the matched cached file, which onResponse uses for a 304
            // reply.
            DateTime existingFileDt = existingFileDate();
            final Date lastModDate = getLastModified();
            final DateTime existingModDate = (lastModDate != null) ? new DateTime(lastModDate, DateTimeZone.UTC) : null;

            final String urlOverride = getUrlOverride();
            final String loggedUrl = TextUtils.isEmpty(urlOverride) ? getDefaultUrl() : urlOverride;

            final AbstractConnection conn = getConnection();

            if (conn == null) {
                throw new IllegalStateException("startConnection -- " + "connection not setup");
            }

            // The logged URL prefers the override and falls back to the default URL when the
            // override is empty.
            conn.addDownload(uri, loggedUrl, method, startAt, endAt, existingModDate, getConnectionTimeout(), existingFileDt, body, contentType, null);

            reportProgress();                                                                       // report potential state change
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "startConnection -- " + "unable to start", e);
        }
    }

    public void resetState() {
        reset(false);
    }

    // Disconnects and clears waiting first, then wipes response, timing and retry state and sets
    // CREATED directly. When didSeedFiles is true, the received data, content length and body are
    // kept so existing content survives the reset.
    public void reset(boolean didSeedFiles) {
        setConnected(false);
        setWaiting(false);

        connected = stopRequested = false;

        setDataAccepted(false);
        setFullyReceived(false);

        setEtag(null);
        setLastModified(null);

        // Content length and received data are cleared together so getRemainingBytes does not mix
        // old and new sizes.
        if (!didSeedFiles) {
            setContentLength(0);
            resetReceivedData();
        }

        retryDelay = 0;

        setErrorMessage(null);
        setResponseCode(0);

        resetDeadline(0);

        // init values for arithmetic

        lastStartSeconds = 0;
        lastWaitSeconds = 0;

        connectedSeconds = 0;

        requestStart = 0;
        responseTime = 0;
        throughputKbps = 0;

        // Assigned directly rather than through setState, so no backward-move check applies and no
        // event is posted.
        downloadState = DownloadState.CREATED;

        retryCount = 1;
        resetRetryLimit();

        if (!didSeedFiles) {
            clearData();
        }
    }

    // A non-null message ends the download: it stops the connection, reports the stopped or
    // authentication state, and clears requested and visible. canStart then refuses to start until
    // the message is cleared again.
    public void setErrorMessage(@Nullable String message) {
        final boolean alreadyHadError = (errorMessage != null);

        if (alreadyHadError && (message == null)) {
            CLogger.logAtPriority(TAG, Log.WARN, "setErrorMessage -- clearing existing error message: " + errorMessage);
        }

        this.errorMessage = message;

        if (this.errorMessage != null) {
            // stop download requests

            finishDownload();

            setRequested(false);
            setVisible(false);
        }
    }

    // Clears the deadline and runs the same stop reporting as a stopped connection, without itself
    // changing the connected flag.
    public void finishDownload() {
        resetDeadline(0);

        onConnectionStopped();
    }

    // Moves to the next server and, if a request is active, cancels it and immediately starts a
    // new one from the current range start. ServerCredentials must be available or this throws.
    public void retry() {
        ServerCredentials creds = ServerCredentials.getInstance();

        if (null == creds) {
            throw new IllegalStateException("retry -- AppOffshore.instance returned null!");
        }

        creds.switchToNextServer();

        if (isConnected()) {
            setConnected(false);

            setConnected(true);

            CLogger.logAtPriority(TAG, Log.WARN, "retry -- setConnected: false, then true");
        }
    }

    // Decides between another attempt and giving up. On the Iridium Go or Optimizer/SatFi tabs it
    // never gives up and does not consume a retry. Elsewhere canRetry both checks and advances the
    // count. A further attempt switches server, disconnects and schedules a backoff wait. Giving
    // up sets an error message, posts a failed or no-connection row update, signals the next
    // download and finishes.
    private void retryWithBackoff() {
        final String methodName = TAG + ".retryWithBackoff -- ";
        final String errMsg;
        final ServerCredentials creds = ServerCredentials.getInstance();

        if (null == creds) {
            throw new IllegalStateException(methodName + "AppOffshore.instance returned null!");
        }

        // Short-circuit order matters: canRetry has a side effect and is evaluated only when
        // neither suspended nor offline.
        boolean stopRetrying = !(isSuspended() || isOffline()) && !canRetry();

        if (!stopRetrying) {
            creds.switchToNextServer();
        } else {
            int errCode = getResponseCode();
            final WebRowState rowState;

            if (0 == errCode) {
                // no response code means no connection

                errCode = -13;
                errMsg = "Too many unsuccessful attempts.";
                rowState = WebRowState.NO_CONNECTION;
            } else {
                // DownloadError.valueOf maps the HTTP or GRIB code to its error entry, whose code
                // and message are then used.
                final DownloadError error = DownloadError.valueOf(errCode);

                errCode = error.code;
                errMsg = error.getErrorMessage();                                               // translate error code
                rowState = WebRowState.FAILED;
            }

            setErrorMessage(errMsg);

            UpdateDownloadWebRow ne = new UpdateDownloadWebRow(methodName, getId(), rowState, errMsg, errCode);

            // The base class never posts row updates.
            if (isBaseClass()) ne = null;

            if (ne != null) {
                BusHelper.post(ne);
            }

            // send 'back' event

            onCompleted("retryWithBackoff", isRunning(), isActive());
            finishDownload();
        }

        if (isConnected()) {
            setConnected(false);
        }

        // The wait is scheduled only when retrying continues; after giving up, retryAt stays zero.
        boolean wasntSlowNetwork = !stopRetrying;

        if (wasntSlowNetwork) {
            setWaiting(true);
        }
    }

    public String getMethod() {
        return method;
    }

    // Sets the completed flag, drops the body and content type, then signals the next download
    // with the caller's flags.
    public void markAsComplete(boolean requested, boolean active) {
        final String methodName = TAG + ".markAsComplete()";

        setCompleted(true);

        clearData();

        onCompleted( methodName,  requested,  active);
    }

    // Uses canRetry, which advances the count, and then sets the limit to one above the new count,
    // capped at 5. For example, count 1 becomes 2, so the limit becomes 3.
    public void scheduleRetry() {
        if (canRetry()) {
            int limit = getRetryCount();
            int retryLimit = Math.min(MAX_RETRIES, limit + 1);

            setRetryLimit(retryLimit);
        }
    }

    // Answers true while the count is below the limit and advances the count each time it does;
    // once the count equals the limit it keeps answering false until reset or the limit is raised.
    private boolean canRetry() {
        String methodName = TAG + ".canRetry -- ";
        boolean result = false;

        if (getRetryCount() < getRetryLimit()) {
            incrementRetryCount();

            result = true;
        }

        CLogger.logAtPriority(TAG, Log.ERROR, methodName + "returning: " + result);

        return result;
    }

    // Turning on connects only if not already active and not waiting, after clearing delay and
    // error state. Turning off finishes the download and disconnects. Exceptions are logged and
    // rethrown.
    public void setActive(boolean active) {
        final String methodName = "setActive -- ";

        try {
            boolean alreadyActive = isActive2();

            if (active && !alreadyActive) {
                // A scheduled retry is left to isActive2 instead of being started early.
                if (!isWaiting()) {
                    CLogger.logAtPriority(TAG, Log.VERBOSE, methodName + "trying to make `active`");

                    prepareForActive();

                    setConnected(true);
                }
            } else if (!active && alreadyActive) {
                CLogger.logAtPriority(TAG, Log.VERBOSE, methodName + "trying to stop `active`");

                finishDownload();
                setConnected(false);
            }
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, methodName + "problem, rethowing: ", e);
            throw e;
        }
    }

    // Also advances the state machine: it updates connected time and reconnects when a scheduled
    // wait has elapsed. Active means connected or still waiting.
    public boolean isActive2() {
        boolean active = false;

        try {
            updateConnectedTime();

            if (isWaitingDone()) {
                setConnected(true);
            }

            active = isConnected() || isWaiting();
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "active -- " + "problem: ", e);
        }

        return active;
    }

    // The message is set before the code, and a non-null message immediately stops the download
    // and reports state using the response code held at that moment.
    @Override
    public void onError( String description, int errCode) {
        setErrorMessage((description));
        setResponseCode(errCode);
    }

    // No-op hook; subclasses may override to observe the received byte total, which
    // restartDownload and onData pass in.
    public void onDataProgress( int rcvd) {
    }

    // Subclasses post a next-download event carrying the caller's label and flags; the base class
    // only logs.
    @Override
    public void onCompleted( String info,  boolean requested,  boolean active) {
        CLogger.logAtPriority(TAG, Log.ERROR, "signalNextDownload -- called for: " + info);

        if (!isBaseClass()) {
            BusHelper.postNextDownload(info, requested, active);
        }
    }

    // Records connected time, then tells the listener, if any, through onDownloadStarted; it is
    // called after most callbacks to report possible state changes.
    private void reportProgress() {
        updateConnectedTime();

        final DownloadDataListener listener = getListener();

        if (listener != null) {
            listener.onDownloadStarted(this);
        }
    }

    // The result starts as ERROR so that an exception from getJson or serialiseUpload also adds
    // the error message to the wrapper.
    public void serializeUploadObject(JsonWrapper wrapper) {
        UploadResult result = UploadResult.ERROR;

        try {
            result = serialiseUpload(wrapper.getJson());
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "serializeUploadObject -- problem attempting to serialise upload: ", e);
        } finally {
            if (UploadResult.ERROR == result) {
                try {
                    wrapper.put("errorMessage", "Internal error: could not serialize upload.");
                } catch (JSONException e) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "serializeUploadObject -- unable to add error message: Internal error: could not serialize upload.", e);
                }
            }
        }
    }

    // Logged under the connectionFailed label. Codes 500 and above set a fatal error message,
    // which stops the download. Code 402 (product upgrade required) only reports progress without
    // retrying. Anything else, including no code at all, goes through backoff and
    // CONNECTION_FAILED.
    @Override
    public void startRequest(DownloadInfoSink sink) {
        logConnectionEvent("connectionFailed -- ");

        try {
            resetConnectionTimer();

            int errCode = getResponseCode();

            // Checked before 402, so the order of these branches decides which message is used.
            if (HTTP_500 <= errCode) {
                String errMsg = String.format(Locale.US, "There was a fatal error (%d).", errCode);

                setErrorMessage(errMsg);

                reportProgress();
            } else if (GRIB_ERROR_REQUIRES_PRODUCT_UPGRADE == errCode) {
                reportProgress();
            } else {
                retryWithBackoff();

                applyDownloadStatus(DownloadState.CONNECTION_FAILED);

                reportProgress();
            }
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "connectionFailed -- problem: ", e);
        }
    }

    // Logged under the connectionStarted label: clears the chunk length for the new request,
    // counts the start and arms the connection timer.
    @Override
    public void pause() {
        setChunkLength(0);

        incrementStartCount();
        startConnectionTimer();

        logConnectionEvent("connectionStarted -- ");
    }

    // Asks shouldHandleRequest, which is always true in this class. If it refuses, the connection
    // is cancelled, the next download is signalled and progress is reported. If it accepts, the
    // request's offset becomes requestStart, the base for the throughput figure in
    // shouldDownloadResponse.
    @Override
    public boolean handleRequest(DownloadInfoSink sink, HttpRequest req) {
        boolean result = false;
        boolean suppressed = false;
        String eventMsg = "EXCEPTION";
        String logMsg;
        String methodName = "connectionCreatedRequest -- ";

        try {
            result = shouldHandleRequest(req);

            if (!result) {
                AbstractConnection conn = getConnection();

                if (conn != null) {
                    conn.cancelConnection();
                }

                suppressed = true;
            }
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, methodName + "problem handling request", e);
        }

        if (!result) {
            if (suppressed) {
                eventMsg = "cancelled";
            }

            logMsg = methodName + "request NOT issued; " + eventMsg;

            CLogger.logAtPriority(TAG, Log.WARN, logMsg);

            onCompleted( "connectionCreatedRequest" + '[' + result + ']',
                    isRunning(),
                    isActive());

            reportProgress();
        }

        // An exception in shouldHandleRequest leaves result false but not suppressed, so the log
        // reads EXCEPTION instead of cancelled.
        if (result && (req != null)) {
            requestStart = req.getOffset();
        }

        return result;
    }

    // All transitions run under stateLock and first clear any pending wait. Nothing happens if the
    // connected state would not change. The new CONNECTING or DISCONNECTING state is set before
    // acting, so CONNECTING can be reported even when canStart then refuses to start a request.
    // Connecting flags the task and issues the request; disconnecting flags a stop and cancels the
    // request.
    private void setConnected( boolean connected) {
        final String methodName = "setConnected -- ";
        final DownloadState newState = (connected) ? DownloadState.CONNECTING : DownloadState.DISCONNECTING;

        synchronized (stateLock) {
            setWaiting(false);

            final boolean hasChange = (isConnected() != connected);

            if (hasChange) {
                setState(newState);

                if (connected) {
                    if (!isConnected() && canStart()) {
                        if (this.connected) {
                            CLogger.logAtPriority(TAG, Log.WARN, methodName + "WARNING: connection asked to start, but ALREADY started!  << IGNORING");
                        } else {
                            this.connected = true;
                            this.stopRequested = false;

                            startConnection();
                        }
                    }
                } else {
                    if (!this.connected) {
                        CLogger.logAtPriority(TAG, Log.WARN, methodName + "WARNING: connection asked to stop, but NOT started!");
                    }

                    this.connected = false;
                    this.stopRequested = true;

                    stopConnection();
                }
            }
        }
    }

    // Sorts the status code into one of several paths: 412 restarts from zero; 500 and above mark
    // FAILED; 204 waits 20 seconds for a route; 304 reuses the cached file when there is one.
    // Other non-2xx codes go to backoff, and 2xx codes record validators and size and accept the
    // body. A null response throws; other exceptions are logged.
    @Override
    public void onResponse( DownloadInfoSink sink, HttpResponse rsp) {
        final String methodName = "connectionReceivedResponse -- ";

        if ((rsp == null)) {
            throw new IllegalArgumentException(methodName + "Response cannot be null!");
        }

        try {
            int errCode = rsp.getErrorCode();

            setResponseCode(errCode);

            if (HTTP_PRECONDITION_FAILED == errCode) {
                CLogger.logAtPriority(TAG, Log.ERROR, methodName + "received " + errCode + " status-code.");

                restartDownload();

                reportProgress();
                return;
            } else if (HTTP_500 <= errCode) {
                CLogger.logAtPriority(TAG, Log.ERROR, methodName + "received fatal " + errCode + " status-code.");

                setState(DownloadState.FAILED);
                return;
            } else if (errCode == HTTP_NO_CONTENT) {
                // 20 seconds of wait are scheduled before the state change, and only if currently
                // connected.
                delayRetry(20);

                applyDownloadStatus(DownloadState.WAITING_FOR_ROUTE);                   // server cancellation; retry

                reportProgress();
                return;
            }

            Date modDate = null;

            // Adds 100 to progress whether or not a cached file exists. Without a usable file, or
            // when its modification time is 0, execution continues and the 304 is treated as
            // non-2xx below, which goes through backoff.
            if (HTTP_NOT_MODIFIED == errCode) {
                setRequested(false);
                setDataAccepted(true);

                addProgress(100);

                final String cachedPath = filePath;
                File file = (cachedPath != null) ? new File ( cachedPath ) : null;

                if ((file != null) && file.isFile()) {
                    long msecs = file.lastModified();

                    if (0 != msecs) {
                        long secs = msecs / 1000;

                        setLastModified(DateUtils.toDate(DateUtils.fromUnixSecondsUTC(secs)));

                        int fileSize = (int) file.length();

                        setContentLength(fileSize);
                        setEtag(null);

                        byte[] cachedBytes = FileUtils.readFileBytes(file);

                        // dataAccepted was set just above, so onData accepts the cached bytes
                        // exactly as if they came from the network.
                        onData(sink, cachedBytes);

                        return;
                    }
                }
            }

            boolean shouldStop = !shouldDownloadResponse(rsp);

            if (shouldStop) {                                                                   // no data accepted in body
                reportProgress();
            } else {
                // Integer division groups codes by hundreds: 206 gives 2 and is accepted, while
                // 304 gives 3 and 404 gives 4, which both retry.
                boolean errOccurred = (errCode / 100 != 2);

                if (errOccurred) {
                    retryWithBackoff();

                    reportProgress();
                    return;
                }

                // A good response restores the full retry allowance for later failures.
                resetRetryLimit();

                // if the Last-Modified header differs from the previous one, then re-download the whole file

                final Date priorModDate = getLastModified();
                // getMessage is stored as the ETag and getStatusCode as the content length, and
                // later as the whole for the progress percentage.
                final String etag = rsp.getMessage();

                setEtag(etag);

                int providedSize = rsp.getStatusCode();

                setContentLength(providedSize);

                try {
                    final AbstractInstant dateTime = rsp.getTimestamp();

                    if (dateTime != null) {
                        // Last-Modified date/time reported from server

                        modDate = dateTime.toDate();

                        setLastModified(modDate);
                    }
                } catch (Exception e) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, methodName + "problem getting last-Mod date: ", e);
                }

                if (!rsp.getMethod().equals("HEAD")) {
                    // A mismatch needs a previous date, and then either no new date or a different
                    // one. Resumable downloads ignore mismatches and keep their partial data.
                    boolean mismatched = ((null != priorModDate) && ((null == modDate) || (!modDate.equals(priorModDate))));

                    boolean hasChange = (!isResumable() && mismatched);

                    if (hasChange) {
                        retryFromStart();

                        reportProgress();
                        return;
                    }

                    // getRetryCount is compared with the bytes held: a larger value discards
                    // everything and retries, while a smaller one trims the received count down to
                    // it.
                    if (rsp.getRetryCount() > getReceivedBytes()) {
                        retryWithLargerSize();

                        reportProgress();
                        return;
                    }

                    if (rsp.getRetryCount() < getReceivedBytes()) {
                        setReceivedBytes(rsp.getRetryCount());
                    }
                }

                // For example, getProgress 50 of getStatusCode 200 adds 25 to progress.
                int part = rsp.getProgress();
                int whole = rsp.getStatusCode();
                int  contribution = percentComplete(part, whole);

                addProgress(contribution);

                setRequested(false);
                setDataAccepted(true);

                reportProgress();
            }
        } catch (Exception e) {
            CLogger.unconditionalInfoWithThrowable(TAG, methodName + "problem handling response", e);
        }
    }

    // Discards the partial data and goes through the normal backoff path, so it counts against the
    // retry limit.
    private void retryWithLargerSize() {
        setFullyReceived(false);

        resetReceivedData();

        retryWithBackoff();
    }

    // Appends each chunk only after onResponse has accepted the body. An empty buffer starts a
    // fresh array, and null data counts as zero bytes. The content length is raised to at least
    // the byte total, so a reported 1000 with 1200 received becomes 1200. The deadline is then
    // extended and progress and a log line are reported.
    @Override
    public void onData( DownloadInfoSink sink, byte[] data) {
        if (isDataAccepted()) {
            final int offset = getDataLength();
            final int  amtRcvd = ((data == null) ? 0 : data.length);

            setChunkLength(amtRcvd);

            // Arrays.copyOf pads with zeros to the new total, and the arraycopy fills the new tail
            // at the old end.
            byte[] newData = offset == 0 ? new byte[0] : getReceivedData();

            newData = Arrays.copyOf(newData, offset + amtRcvd);

            if (data != null) {
                System.arraycopy(data, 0, newData, offset, amtRcvd);
            }

            setReceivedData(newData);

            final long now = getReceivedBytes();
            final long adjOffset = Math.max(getReportedLength(), now);

            setContentLength((int) (adjOffset));

            onDataProgress((int) now);

            extendDeadline(now);

            reportProgress();

            logConnectionEvent("connectionReceivedData -- ");
        }
    }

    // A stopped connection is first marked CONNECTION_DROPPED, then handled by startRequest with
    // its code-based retry or fail decision.
    public void onConnectionFailed(DownloadInfoSink sink, boolean connectionStopped) {
        try {
            if (connectionStopped) {
                setState(DownloadState.CONNECTION_DROPPED);
            }

            startRequest(sink);
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "connectionFailed#2 -- problem: ", e);
        }
    }

    // Stops the timer and reports AUTHENTICATION_FAILED after a 401; otherwise it reports STOPPED
    // unless the current state already counts as stopped.
    public void onConnectionStopped() {
        logConnectionEvent("connectionStopped -- ");

        resetConnectionTimer();

        final DownloadState downloadStatus = getDownloadState();

        if (isAuthFailed()) {
            setState(DownloadState.AUTHENTICATION_FAILED);
        } else {
            if (!downloadStatus.stopped()) {
                setState(DownloadState.STOPPED);
            }
        }

        reportProgress();
    }

    // Logged under the connectionFinished label. Data is delivered only while visible, and either
    // every reported byte has arrived or the task is a DataManager download. A complete download
    // clears requested and visible, marks itself fully received and, unless the reply was 304,
    // hands the buffer to the listener. WeatherRouting and DataManager tasks do not signal the
    // next download here. It always ends disconnected.
    @Override
    public void onRequestFailed(DownloadInfoSink sink) {
        logConnectionEvent("connectionFinished -- ");

        resetConnectionTimer();

        // Exact equality is required; for example 5000 of 5000 counts as done, while 4999 does
        // not.
        final boolean noRemaining =         (this.getReceivedBytes() == this.getReportedLength());
        final boolean isDownloadManager =   (isDataManager());
        final boolean isRouting =           isRunning();
        final boolean shouldRender =        isVisible() && (noRemaining || isDownloadManager);

        if (shouldRender) {
            resetDeadline(0);

            final boolean hasCompleted = noRemaining;

            // Clearing requested and then visible already disconnects, so the setConnected(false)
            // at the end becomes a no-op.
            if (hasCompleted) {
                setRequested(false);
                setVisible(false);

                setFullyReceived(true);

                setState(DownloadState.COMPLETE_DATA);
            }

            // A 304 completes with COMPLETE and the completed flag instead of a data callback.
            if (isNotModified()) {
                setState(DownloadState.COMPLETE);

                setCompleted(true);
            } else {
                byte[] data = getReceivedData();

                if ((data == null) || (data.length == 0)) {
                    CLogger.logAtPriority(TAG, Log.ERROR, "connectionFinished -- " + "'body' is empty");
                }

                // let subscribers know data is ready

                if (hasCompleted) {
                    final DownloadDataListener listener = getListener();

                    if (listener != null) {
                        listener.onDataReceived(this, data);
                    }
                }
            }

            // isRunning and isActive are read again here, after the state changes above.
            if (!isRouting && !isDownloadManager) {
                onCompleted("connectionFinished", isRunning(), isActive());
            }
        }

        // Runs on every path, so a partial download also disconnects once a request finishes.
        setConnected(false);

        reportProgress();
    }

    // Cancels any request in flight and records connected time; a missing connection throws inside
    // and is only logged.
    private void stopConnection() {
        try {
            AbstractConnection conn = getConnection();

            if (conn == null) {
                throw(new IllegalStateException("stopConnection -- " + "connection not setup"));
            }

            conn.cancelConnection();

            updateConnectedTime();
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "stopConnection -- " + "problem: ", e);
        }
    }

    // Returns a range string, or null for no range, and sets rangeEnd as a side effect (-1 when
    // open). It returns null when nothing remains. Without byDataAmount it only resumes, as
    // bytes=N- when N bytes are held. With byDataAmount the first request asks for
    // bytes=0-min(chunk, expected size), for example bytes=0-20000 with a 49152 chunk and a 20000
    // expected size. A final short chunk is open-ended. Otherwise the range is N to N+chunk, for
    // example bytes=49152-98304.
    private String buildByteRange(boolean byDataAmount) {
        String byteRange = null;
        String byteRangeDesc = "(not-used)";
        String sizeModel = byDataAmount ? "slow" : "fast";

        int fileSize = getRangeStart();

        setRangeEnd(-1);

        try {
            // Remaining falls back to the expected size, so with neither a reported nor an
            // expected size, a new download gets no range at all.
            if ( getRemainingBytes() == 0 ) {
                CLogger.logAtPriority(CHUNK_TAG, Log.DEBUG, "byteRange -- #1 -- " + "nothing remaining, returning: " + byteRange);
            } else if (!byDataAmount) {
                if (fileSize > 0) {                                                                 // resume from the received offset
                    byteRange = String.format(Locale.US, "bytes=%d-", fileSize);

                    CLogger.logAtPriority(CHUNK_TAG, Log.DEBUG, "byteRange -- #2 -- " + "returning: " + byteRange);
                }
            } else {
                int chunkByteSize = getChunkSize();

                if (fileSize == 0) {                                                                // specify start..end for 'first' chunk
                    setRangeEnd(Math.min(getChunkSize(), getExpectedSize()));

                    byteRange = String.format(Locale.US, "bytes=%d-%d", fileSize, getRangeEnd());

                    CLogger.logAtPriority(CHUNK_TAG, Log.DEBUG, "byteRange -- #3 -- " + "returning: " + byteRange);
                } else
                    if ((getReportedLength() - getRangeStart()) <= chunkByteSize) {                 // if next chunk exceeds total size, then simply return the start offset
                        // Taken when no more than one chunk is left, for example reported 60000
                        // with 49152 held: 10848 bytes remain, fewer than 49152, so the request
                        // reads to the end.
                        byteRange = String.format(Locale.US, "bytes=%d-", fileSize);

                        CLogger.logAtPriority(CHUNK_TAG, Log.DEBUG, "byteRange -- #4 -- " + "returning: " + byteRange);
                    } else {                                                                        // if simply more data available going forward
                        setRangeEnd(fileSize + chunkByteSize);

                        byteRange = String.format(Locale.US, "bytes=%d-%d", fileSize, getRangeEnd());

                        CLogger.logAtPriority(CHUNK_TAG, Log.DEBUG, "byteRange -- #5 -- " + "returning: " + byteRange);
                    }
            }
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(CHUNK_TAG, Log.ERROR, "byteRange -- problem: ", e);

            byteRange = null;
        } finally {
            String logMsg = "byteRange -- network-speed: " + sizeModel + " ; " + "byteRange: " + ((null != byteRange) ? byteRange : byteRangeDesc);

            CLogger.logAtPriority(CHUNK_TAG, Log.VERBOSE, logMsg);
        }

        return byteRange;
    }

    private void setByteRange(String value) {
        byteRange = value;
    }

    // Chunked ranges are used when any GMN link is active; otherwise only resume ranges are built.
    // A non-null range is appended as the byteRange query parameter and marks byte ranges as used;
    // a null range leaves the URI unchanged.
    private Uri buildUrlWithByteRange() {
        final String methodName = TAG + ".urlWithByteRange -- ";
        Uri byteRangeUrl = getUri();

        boolean isLimited = (isBaseLinkFast());

        String byteRange = buildByteRange(isLimited);

        setByteRange(byteRange);

        if (null != byteRange) {
            setByteRangeUsed(true);

            String url = byteRangeUrl.toString();
            boolean hasParameters = url.contains("?");
            String format = hasParameters ? "&" : "?";
            String urlWithByteRange = String.format(Locale.US, "%s%s%s=%s", url, format, GETPARAM_BYTERANGE, byteRange);

            byteRangeUrl = Uri.parse(urlWithByteRange);
        }

        CLogger.logAtPriority(TAG, Log.DEBUG, methodName + "url: " + byteRangeUrl);

        return byteRangeUrl;
    }
}
