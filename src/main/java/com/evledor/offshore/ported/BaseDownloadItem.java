/*
 * Carries one download item from its JSON request parameters through to a final state, posting
 * row-state and progress events on the bus along the way. Received bytes flow saveDownload →
 * queueDecompression → DecompressTask on BZipThreadPool → continueSaving → saveDecompressedData →
 * finishImport, with DownloadState updated at each stage. A DownloadHandler looked up in
 * DownloadTypeRegistry by the params' type configures the request in generateUrl, processes the
 * extracted response, and may ask for a follow-up request. The static loadOffshoreData separately
 * imports a length-prefixed pwu/pwo file holding several results, writes each through its handler,
 * and reports by toast. Archive extraction in every instance is serialized on one static lock.
 */
package com.evledor.offshore.ported;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import app.files.ArchiveReader;
import app.files.ExtractionState;
import app.files.FileUtils;
import app.threads.BZipThreadPool;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DataException;
import com.evledor.mobile.android.util.DateUtils;
import com.evledor.mobile.android.util.JsonUtils;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.offshore.dwnld.DownloadError;
import com.evledor.offshore.dwnld.DownloadState;
import com.evledor.offshore.dwnld.WebRowState;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.UpdateDownloadProgress;
import com.evledor.offshore.eventbus.UpdateDownloadWebRow;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;
import com.evledor.util.JsonWrapper;
import com.evledor.util.Preconditions;
import com.evledor.offshore.utils.StreamType;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply computeSize, refreshInterface and startDownload; the rest of the pipeline,
 * from params to import, lives here.
 */
public abstract class BaseDownloadItem extends DownloadTask implements DownloadDataListener {
    public static final String DITEMID = "dItemId";
    private static final boolean DEBUG_SHORTENING = false;
    private static final String GRIB_PREFIX = "GRIB";
    private static final String ROUTE_REQUEST_COMPLETED = "routeRequestCompleted";
    private static final String PARAM_ERROR = "parameterError";
    private static final String ROUTE_TAG = "genURL.Route";
    private static final String PWU = "pwu";
    private static final String PWO = "pwo";
    public static final String OPENED_ATTACHMENT = "Successfully opened email attachment.";
    public static final String FAILED_TO_OPEN = "Failed to open file";
    public static final String FILE_OPENED = "File Opened";
    public static final String TYPE_UNKNOWN = "Unknown Type";
    /**
     * Static, so at most one DecompressTask in the whole process runs ArchiveReader.readArchive at
     * any moment, whichever item it belongs to.
     */
    private static final Object lock = new Object();
    public static final int SIZE_LENGTH = 4;
    /**
     * 52428800 is 50 × 1024 × 1024 bytes, the same limit as MAX_FILESIZE_MB; it bounds the JSON
     * header in loadOffshoreData and is returned by getMaxFileSize.
     */
    public static final int MAX_FILESIZE = 52428800;
    public static final int MAX_FILESIZE_MB = 50;
    private static final int EMAIL_REQUEST_VERSION = 2;
    /**
     * Volatile so a value set through setDecompressEnabled on one thread is seen by
     * isDecompressEnabled on another; it starts as true.
     */
    private volatile boolean decompressEnabled = true;
    private static final String TAG = BaseDownloadItem.class.getSimpleName();
    /**
     * Cached wrapper over params; setParams clears it and getParamsWrapper rebuilds it lazily, so
     * the two never point at different JSON objects.
     */
    private volatile JsonWrapper paramsWrapper;
    private volatile JSONObject params;
    private volatile boolean interfaceUpdated;

    /**
     * Looks only at the first 20 bytes, or fewer for a shorter array: "JFIF" there gives
     * image/jpeg, otherwise "PNG" gives image/png, otherwise null. An empty array returns null
     * before any copy.
     */
    private static String detectMimeType(byte[] a_data) {
        String smimeType = null;
        int skipLen = 20;
        int dataLen = a_data.length;
        // For a 12-byte array skipLen drops from 20 to 12, so arraycopy never reads past the end.
        if (skipLen > dataLen) {
            skipLen = a_data.length;
        }
        if (skipLen == 0) {
            return smimeType;
        }
        byte[] imgBytes = new byte[skipLen];
        System.arraycopy(a_data, 0, imgBytes, 0, skipLen);

        // Decoded with the platform default charset; the markers are plain ASCII, so contains()
        // matches them wherever they fall in the window.
        String imgTest = new String(imgBytes);
        if (imgTest.contains("JFIF")) {
            smimeType = "image/jpeg";
        } else if (imgTest.contains("PNG")) {
            smimeType = "image/png";
        }
        return smimeType;
    }

    /**
     * JSONObject.get throws when the key is absent, so presence is detected by whether it throws.
     * This tells a missing key apart from a false value, which isRouteRequestCompleted cannot, and
     * getWRState relies on that to report INITIAL.
     */
    private boolean hasRouteRequestCompletedKey() {
        boolean found = false;
        try {
            JSONObject dfData = getParams();
            Object o = dfData.get(ROUTE_REQUEST_COMPLETED);
            found = true;
        } catch (Exception e) {
        }
        return found;
    }

    /**
     * Registers this object as its own listener, so onDownloadStarted, onDataReceived and
     * onDataProgress come back to this instance.
     */
    public BaseDownloadItem(ClientSelector a_owner) {
        super(a_owner);
        setListener(this);
    }

    /**
     * Reads a file laid out as a 4-byte big-endian length, a JSON header of that length with "V",
     * an optional "error" and a results array "R", then for each result one more 4-byte length
     * followed by that many payload bytes. Returns null on any failure, showing a toast in most
     * cases.
     */
    public static List<String> loadOffshoreData(final String filename) {
        final String extension = FileUtils.getFileExtension(filename);
        // A name with no extension passes this check; any other extension than pwu or pwo returns
        // null with no message.
        if (extension != null && !(PWU.equals(extension) || PWO.equals(extension))) {
            return null;
        }

        // returned on success; the per-item messages are only shown to the user
        final List<String> result = new ArrayList<String>();

        try {
            File file = null;
            try {
                file = FileUtils.getFileInFilesDir(filename);
            } catch (Exception e) {
                CLogger.errorWithThrowable(TAG, "loadOffshoreDataFile -- problem: ", e);
            }

            // A lookup exception leaves file null, so a failed lookup, a directory and a
            // zero-length file all end here with the same toast.
            if (file == null || !file.isFile() || 0 == file.length()) {
                showMessage("Failed to open file", "This file does not appear to be valid.");
                return null;
            }

            final byte[] lengthBuf = new byte[SIZE_LENGTH];
            int numResults = -1, resultCount = 0;
            BufferedInputStream bis = null;

            try {
                bis = new BufferedInputStream(new FileInputStream(file));

                // Pull off the JSON size and parse an OLJSON container from it
                bis.read(lengthBuf, 0, SIZE_LENGTH);
                // decodeLength yields -1 only for a malformed buffer; a header longer than 50 MiB
                // is rejected before any allocation of that size.
                final int jsonLength = decodeLength(lengthBuf);

                if ((-1 == jsonLength) || jsonLength > MAX_FILESIZE) {
                    showMessage("Failed to open file", "This file does not appear to be valid.");
                    CLogger.error(TAG, "loadOffshoreDataFile -- This file does not appear to be valid (json length)");
                    return null;
                }

                // read the JSON
                final byte[] sizeBytes = readBytes(bis, jsonLength);
                // readBytes may return fewer bytes than asked when the stream ends early; a
                // truncated header returns null without a toast.
                if (sizeBytes.length != jsonLength) {
                    CLogger.warn(TAG, "loadOffshoreDataFile -- didn't read as much json data as we wanted!");
                    return null;
                }

                final JSONObject data;
                try {
                    final String size = new String(sizeBytes);
                    data = new JSONObject(size);
                } catch (Exception e) {
                    CLogger.errorWithThrowable(TAG, "loadOffshoreDataFile -- problem reconstituting JSON", e);
                    return null;
                }

                // Files with a format version above EMAIL_REQUEST_VERSION (2) are refused;
                // versions 1 and 2 proceed.
                final int version = data.getInt("V");
                if (version > EMAIL_REQUEST_VERSION) {
                    showMessage("Failed to open file", "This file was requested from a newer version of EvleDor Offshore.\nPlease update the app to open this file.");
                    return null;
                }

                // A top-level error means the server produced no results; the error text is shown
                // as the toast body.
                if (data.has("error")) {
                    String error = "-unknown-";
                    try {
                        error = data.getString("error");
                    } catch (Exception ex) {
                        CLogger.errorWithThrowable(TAG, "loadOffshoreDataFile -- problem handling 'error", ex);
                    }
                    // For this exact error, compared case-insensitively, the stored User_Password
                    // setting is overwritten with an empty string before the toast is shown.
                    if (error.equalsIgnoreCase("Invalid email or password")) {
                        OffshoreSettingsManager.getInstance();
                        SettingsManager.addSettingNative("User_Password", "", "loadOffshoreDataFile");
                    }
                    showMessage("Failed to open file", error);
                    CLogger.infoWithTag(TAG, "loadOffshoreDataFile -- Error: " + error);
                    return null;
                }

                // The list starts with a header line and a blank line; these two show up in the
                // joined text only when at least one item failed.
                final List<String> messages = new ArrayList<String>();
                messages.add("Time Updated - Download Name");
                messages.add("");

                final JSONArray results = data.getJSONArray("R");

                if (null == results)
                    numResults = 0;
                else
                    numResults = results.length();

                int failedCount = 0;
                // Results in "R" are paired with payload blocks purely by position, so the i-th
                // JSON entry consumes the i-th length-prefixed block in the stream.
                for (int i1 = 0; i1 < numResults; i1++) {

                    final JSONObject jsonResult = results.getJSONObject(i1);

                    bis.read(lengthBuf, 0, SIZE_LENGTH);
                    final int length = decodeLength(lengthBuf);

                    // Per-result payloads may be up to 104857600 bytes (100 × 1024 × 1024), twice
                    // the header limit; one bad length aborts the whole file.
                    if ((-1 == length) || length > 104857600) {
                        showMessage("Failed to open file", "This file does not appear to be valid.");
                        CLogger.error(TAG, "loadOffshoreDataFile -- This file does not appear to be valid (result length)");
                        return null;
                    }

                    final byte[] buffer = readBytes(bis, length);

                    DateTimeZone timeZone = DateTimeZone.UTC;
                    DateTime creationTime = DateTime.now(timeZone);

                    // seconds since the epoch
                    long lastModified = 0;
                    // The timestamp is in seconds since the epoch; multiplying by 1000 gives the
                    // milliseconds DateTime expects, for example 1500 becomes 1500000.
                    if (jsonResult.has("timestamp")) {
                        lastModified = jsonResult.getLong("timestamp");
                        creationTime = new DateTime(lastModified * 1000L, timeZone);
                    }

                    // A missing or zero timestamp falls back to the current UTC time, converted
                    // back to seconds so writeData always gets a non-zero value.
                    if (lastModified == 0)
                        lastModified = creationTime.getMillis() / 1000;

                    final String time = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").print(creationTime);

                    // Extract general properties of the item
                    String dataType;
                    try {
                        dataType = jsonResult.getString("T");
                    } catch (Exception e) {
                        CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "loadOffshoreDataFile -- problem determining 'type': ", e);
                        dataType = "";
                    }

                    final DownloadHandler type;
                    // An unregistered type throws, the inner catch logs it and returns null, and
                    // the finally block then reports fewer processed items than results.
                    if ((type = DownloadTypeRegistry.getDownloadType(dataType)) != null) {
                        final String save = type.getStringFrom(jsonResult);
                        String error = null;

                        // error attribute will only exist if there is anything to report
                        if (jsonResult.has("error")) {
                            error = jsonResult.getString("error");
                        }
                        // A per-result error skips decompression and writing, but the item still
                        // gets a "Failed:" line below.
                        boolean failed = error != null;

                        if (!failed) {
                            ByteArrayOutputStream output = null;
                            try {
                                // Send the data to our compression util to get the decompressed byte array
                                output = ServerCredentials.getInstance().compressData(buffer);
                            } catch (Exception e) {
                                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "loadOffshoreDataFile -- bzip extraction failed: ", e);
                                failed = true;
                            }

                            byte[] data2 = null;
                            // An empty or missing output leaves data2 null, and writeData is still
                            // called with that null.
                            if (output != null && output.size() > 0) {
                                data2 = output.toByteArray();
                            }
                            // Write the file out to the file system
                            try {
                                if (!failed) {
                                    type.writeData(jsonResult, data2, lastModified);
                                }
                            } catch (Exception e) {
                                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "loadOffshoreDataFile -- problem processing email result: ", e);
                                failed = true;
                            }
                        }

                        // Only items whose handler returns a non-empty display string get a
                        // message, and only those count toward failedCount; a failure with an
                        // empty string is not reported.
                        if (!TextUtils.isEmpty(save)) {
                            String msg = time + " - " + save;

                            if (failed) {
                                if (!TextUtils.isEmpty(error)) {
                                    msg = String.format(Locale.US, "Failed: %s,\n%s", save, error);
                                } else {
                                    msg = String.format(Locale.US, "Failed: %s", save);
                                }
                                failedCount++;
                            }
                            messages.add(msg);
                        }
                    } else {
                        throw new IllegalStateException("loadOffshoreDataFile -- unsupported 'type': " + dataType);
                    }
                    resultCount++;
                }

                final String[] msgArray = new String[messages.size()];
                messages.toArray(msgArray);
                final String msg = StringUtils.joinArray(msgArray, "\n\t");

                // One toast in all: the success text when nothing failed, otherwise every item
                // line, successes included, joined with newline-tab.
                if (failedCount == 0) {
                    showMessage("File Opened", OPENED_ATTACHMENT);
                } else {
                    showMessage("Failed to open file", msg);
                }
                CLogger.infoWithTag(TAG, "loadOffshoreDataFile -- messages:\n" + msg);

            } catch (Exception ex) {
                CLogger.errorWithThrowable(TAG, "loadOffshoreDataFile -- problem: ", ex);
                return null;
            } finally {
                // An IOException from close() escapes to the outer catch, which turns an otherwise
                // finished import into the generic error toast and a null result.
                if (null != bis)
                    bis.close();
                // Logs whenever the loop stopped early, for instance on an exception or an
                // unsupported type, by comparing processed items against the size of "R".
                if (resultCount != numResults)
                    CLogger.logAtPriority(TAG, Log.ERROR, "loadOffshoreDataFile -- FAILED to process all items -- results: " + numResults + " ; processed: " + resultCount);
            }

            // Reached only when the inner try completes without an exception.
            // The returned list is never filled here.
            return result;
        } catch (Exception e) {
            // Last-resort handler for anything thrown outside the inner try, including from the
            // finally block above.
            showMessage("Failed to open file", "An error occurred while opening the file.");
            return null;
        }
    }

    /**
     * Looper.prepare throws if the current thread already has a looper, so it is called only when
     * myLooper() returns null; a pool thread gets one on its first task and keeps it afterwards.
     */
    private void prepareLooper() {
        Looper looper;
        if ((looper = Looper.myLooper()) == null) {
            Looper.prepare();
        }
    }

    /**
     * Returns true only when BZipThreadPool accepted the task; a rejected or failed post is logged
     * and reported as false, and saveDownload then marks extraction failed.
     */
    private boolean queueDecompression(final byte[] data) {
        final String prefixTag = TAG + ".queueForDecompression -- ";

        boolean queued = false;
        AppUtils.isOnMainThread();
        try {
            final DecompressTask runnable = new DecompressTask();

            runnable.setData(data);
            queued = BZipThreadPool.post(runnable);
        } catch (RejectedExecutionException ree) {
            // too many in queue
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "rejected unzip as queue full: ", ree);
        } catch (final Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem posting unzip: ", ex);
        } finally {
            if (!queued) {
                CLogger.logAtPriority(TAG, Log.ERROR, prefixTag + "failed to post unzip runnable");
            }
        }
        return queued;
    }

    /**
     * Delegates to FileUtils.readPartial; callers compare the returned array length with the
     * length they asked for.
     */
    public static byte[] readBytes(final InputStream inputStream, final int length) throws IOException {
        return FileUtils.readPartial(inputStream, length);
    }

    /**
     * Runs on the decompression worker after extraction. It stamps the data with a time in
     * seconds, lets the type's handler process it, then either reissues the request or finishes
     * the import, and always stores the possibly changed params back on this item.
     */
    private void saveDecompressedData(final byte[] a_data) {

        final String prefixTag = TAG + ".saveDownloadWithDecompressedData -- ";
        // The item's last-modified date, when set, replaces the current time, with milliseconds
        // divided by 1000 to get seconds.
        long now = DateUtils.unixNowUTC();
        Date lastModified = getLastModified();
        if (lastModified != null) {
            now = lastModified.getTime() / 1000L;
        }

        final String source = getDataType();
        final DownloadHandler type = DownloadTypeRegistry.getDownloadType(source);
        if (type == null) {
            throw new IllegalStateException(prefixTag + "unsupported type: " + source);
        }

        // Moves the item to IMPORTING before the handler runs, so the row shows progress during a
        // long processResponse call.
        signalImportStarting();

        JSONObject o = getParams();
        String mimeType = getMimeType();

        // satellite images get their mime type from the image data itself
        if (type instanceof DTSatelliteImage) {
            mimeType = detectMimeType(a_data);
        }
        try {
            // The value goes in under "mimetype", while getMimeType reads "mime-type". With
            // org.json a null value removes any existing "mimetype" entry rather than storing
            // null.
            o.put("mimetype", mimeType);
        } catch (JSONException e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefixTag + "problem with mimetype: ", e);
        }
        final JsonWrapper p = new JsonWrapper(o);

        final String errMsg;
        final boolean reissue;
        final boolean completed;

        // The handler reports three things: an error message, whether another request should
        // follow, and whether the data was saved.
        final DownloadHandler.ProcessResult processResult = type.processResponse(p, a_data, now);

        // get basic results ready
        errMsg = processResult.errorMessage;
        reissue = processResult.shouldResume;
        completed = processResult.saved;

        // partial result; issue the follow-up request
        if (reissue) {
            // Passes this item so the handler can issue the follow-up request on it; no error or
            // completion is recorded on this path.
            type.handleRequest(p, this);
        } else {
            // normal results
            if (!TextUtils.isEmpty(errMsg)) {
                setErrorMessage(errMsg);
            }

            // If the handler neither saved nor asked to resume, the state stays IMPORTING unless
            // it already set otherwise.
            if (completed) {

                // filename?
                String fileName = null;
                // Without a "savepath" fileName stays null, and finishImport treats null as
                // success.
                if (p.has("savepath")) {
                    fileName = p.optString("savepath");
                }

                // For GRIB handlers the saved file is opened only when the import succeeded.
                boolean result = finishImport(fileName);
                if ((type instanceof DTGRIB) && result) {
                    DTGRIB.openGrib(p);
                }
            }
        }
        // Stores the wrapper and its JSON as this item's params, so edits made by processResponse
        // or handleRequest persist.
        saveParamsWrapper(p);
    }

    private void markDecompressing() {
        setState(DownloadState.DECOMPRESSING);
    }

    /**
     * Posts a FAILED row with the BZIP_FAILED code only for items with a positive id, but always
     * sets the FAILED state.
     */
    private void signalExtractionFailed() {
        int id = getId();
        if (id > 0) {
            final String callpoint = TAG + ".signalExtractionFailed";
            BusHelper.post(new UpdateDownloadWebRow(callpoint, id, WebRowState.FAILED, "Extraction failed", DownloadError.BZIP_FAILED.code));
        }
        setState(DownloadState.FAILED);
    }

    /**
     * Succeeds for a null path or a non-empty one; only an empty string fails. The catch in
     * continueSaving passes "" to force the failure branch.
     */
    private boolean finishImport(final String a_file) {
        final String callpoint = TAG + ".signalImportComplete";
        boolean success = false;

        // For example, "a.grb" or null gives success, while "" gives failure with the "Import
        // failed." message.
        if (a_file == null || a_file.length() > 0) {
            success = true;
        }

        // update
        setCompleted(success);
        if (success) {
            setFilePath(a_file);
            setState(DownloadState.COMPLETE);
        } else {
            setErrorMessage("Import failed.");
            setState(DownloadState.FAILED);
        }

        // Items with an id of zero or less still change state but post no row update.
        int id = getId();
        if (id > 0) {
            WebRowState state = success ? WebRowState.DONE : WebRowState.FAILED;
            String err = success ? "Import complete" : "Import failed.";
            BusHelper.post(new UpdateDownloadWebRow(callpoint, id, state, err, 0));
        }

        return success;
    }

    /**
     * Sets IMPORTING first and then, for items with a positive id, posts the IMPORTING row with
     * error code 0.
     */
    private void signalImportStarting() {
        setState(DownloadState.IMPORTING);

        int id = getId();
        if (id > 0) {
            final String callpoint = TAG + ".signalImportStarting";
            BusHelper.post(new UpdateDownloadWebRow(callpoint, id, WebRowState.IMPORTING, "Importing...", 0));
        }
    }

    /**
     * Called when the received payload is null or empty; the item goes straight to FAILED without
     * any extraction.
     */
    private void signalNoDataReturned() {
        int id = getId();
        if (id > 0) {
            final String callpoint = TAG + ".signalNoDataReturned";
            BusHelper.post(new UpdateDownloadWebRow(callpoint, id, WebRowState.FAILED, "No data", DownloadError.NO_DATA.code));
        }
        setState(DownloadState.FAILED);
    }

    /**
     * Only posts the WRITING row; unlike the other signal methods it leaves the DownloadState
     * unchanged.
     */
    private void signalSaving() {
        int id = getId();
        if (id > 0) {
            final String callpoint = TAG + ".signalSaving";
            BusHelper.post(new UpdateDownloadWebRow(callpoint, id, WebRowState.WRITING, "Saving data", DownloadError.NO_ERROR.code));
        }
    }

    /**
     * Puts the item in WAITING_TO_DECOMPRESS before the task is queued, so it is in that state
     * even if posting fails moments later.
     */
    private void signalWaitingForExtraction() {
        int id = getId();
        if (id > 0) {
            final String callpoint = TAG + ".signalWaitingForExtraction";
            BusHelper.post(new UpdateDownloadWebRow(callpoint, id, WebRowState.EXTRACTING, "Extraction data", DownloadError.NO_ERROR.code));
        }
        setState(DownloadState.WAITING_TO_DECOMPRESS);
    }

    /**
     * Posts the given percent for this item's id with no range check; onDataProgress computes the
     * value.
     */
    private void postProgress(int a_percent) {
        BusHelper.post(new UpdateDownloadProgress(TAG, getId(), a_percent));
    }

    public static void showMessage(final String title, final String message) {
        AppUtils.showTaggedToast(title, message);
    }

    /**
     * Clears the cached wrapper so the next getParamsWrapper wraps the new object rather than the
     * old one.
     */
    private void setParams(JSONObject json) {
        params = json;
        paramsWrapper = null;
    }

    @SuppressWarnings("unused")
    public static void clearWebviewReloadStatus() {
        SettingsManager.addSettingNative("Internal_ReloadWebviewStatus", "cleared", TAG + ".clearWebviewReloadStatus -- ");
    }

    /**
     * Bridges extraction and import on the worker thread: empty output means extraction failed,
     * otherwise the params must name a registered type before the bytes go to
     * saveDecompressedData.
     */
    private void continueSaving(ByteArrayOutputStream a_output) {
        final String prefixTag = TAG + ".continueSaving -- ";
        try {

            if (a_output == null || a_output.size() == 0) {
                signalExtractionFailed();
            } else {

                signalSaving();

                // get source from download item
                final String source = DownloadItemJson.getTypeFromJson(getParams());
                // Here the type comes from DownloadItemJson.getTypeFromJson, while
                // saveDecompressedData looks it up through getDataType; both checks must pass.
                if (TextUtils.isEmpty(source)) {
                    throw new IllegalStateException(prefixTag + "type is empty/null");
                }
                final DownloadHandler type = DownloadTypeRegistry.getDownloadType(source);
                if (type == null) {
                    throw new IllegalStateException(prefixTag + "no DownloadType for type: " + source);
                }

                byte[] data = a_output.toByteArray();
                saveDecompressedData(data);
            }

        } catch (final Exception ex) {
            // Any exception, including the missing-type checks above, ends in finishImport(""),
            // which marks the item FAILED and posts "Import failed.".
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefixTag + "problem: ", ex);
            finishImport("");
        }
    }

    /**
     * Returns the configured download folder, creating it if needed, or null when the setting is
     * empty or the directory still does not exist afterwards.
     */
    public static String getDownloadFilePath(boolean a_addFileSeperator) {
        final String path = getDownloadFolder();
        if (path == null) {
            return null;
        }
        final File file = new File(path);
        // The result of mkdirs is ignored; exists() decides, so an existing folder and a freshly
        // created one are treated alike.
        file.mkdirs();
        if (file.exists()) {
            return a_addFileSeperator ? path + File.separator : path;
        }
        return null;
    }

    private int getSize() {
        return computeSize();
    }

    /**
     * Estimated download size in bytes, compared against getMaxFileSize in validateParameters.
     */
    abstract int computeSize();

    // refreshes all things view
    abstract protected void refreshInterface();

    /**
     * An empty or missing Download_DownloadFolder setting is turned into an exception so that both
     * it and lookup failures log the same way and return null.
     */
    private static String getDownloadFolder() {
        final String prefixTag = TAG + ".getDownloadFolder -- ";

        String result = null;
        try {
            result = SettingsManager.getSettingAsString("Download_DownloadFolder");

            // if null or empty, must fail
            if (TextUtils.isEmpty(result)) {
                throw new DataException(prefixTag + "Setting Download_DownloadFolder is empty/null. Is SettingsManager setup correctly?");
            }

        } catch (final Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefixTag + "failed to get download path. Exiting", ex);
            result = null;
        }
        return result;
    }

    // big-endian 4-byte length
    public static int decodeLength(final byte[] a_bufex) {
        // Any buffer that is not exactly SIZE_LENGTH (4) bytes returns -1.
        if (a_bufex == null || SIZE_LENGTH != a_bufex.length) {
            CLogger.error(TAG, "getLength -- invalid arg");
            return -1;
        }

        final int valueMask = 0xFF;
        // Each byte is masked to 0..255 before shifting, so sign extension cannot leak into higher
        // bytes; {0x00, 0x00, 0x01, 0x2C} decodes to 256 + 44 = 300.
        int result = (a_bufex[0] & valueMask) << (8 * 3);
        result |= (a_bufex[1] & valueMask) << (8 * 2);
        result |= (a_bufex[2] & valueMask) << (8 * 1);
        result |= (a_bufex[3] & valueMask) << (8 * 0);

        return result;
    }

    /**
     * optString returns an empty string when "parameterError" is absent, so callers test with
     * TextUtils.isEmpty rather than for null.
     */
    public String getParameterError() {
        String errValue = null;
        try {

            // get parms
            JSONObject dfData = getParams();

            // get it if present
            errValue = dfData.optString(PARAM_ERROR);
        } catch (final Exception ex) {
        }

        return errValue;
    }

    /**
     * optBoolean yields false both when the key is missing and when it is false;
     * hasRouteRequestCompletedKey tells these cases apart.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isRouteRequestCompleted() {
        boolean complete = false;
        try {
            // get parms
            JSONObject dfData = getParams();
            // get it if present
            complete = dfData.optBoolean(ROUTE_REQUEST_COMPLETED);
        } catch (final Exception ex) {
        }
        return complete;
    }

    /**
     * Returns the "routingPrefs" object from params, or null when it is absent or not a JSON
     * object.
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public JSONObject getRoutingPrefs() {
        JSONObject routingPrefs = null;
        try {
            // get parms
            JSONObject dfData = getParams();
            // get it if present
            routingPrefs = dfData.optJSONObject("routingPrefs");
        } catch (final Exception ex) {
        }
        return routingPrefs;
    }

    /**
     * Weather routing state
     */
    @Keep
    public enum WRStateEnum {
        NOT_WR,
        INITIAL,
        FIRST_REQ,
        SECOND_REQ,
        COMPLETE
    }

    /**
     * Is this weather routing, and it's current state
     *
     * @return state of WR
     */
    public WRStateEnum getWRState() {
        // The order of checks matters. A missing "routeRequestCompleted" key means INITIAL, false
        // means FIRST_REQ, and true means COMPLETE or SECOND_REQ depending on isActive().
        // Sources other than WeatherRouting are always NOT_WR.
        WRStateEnum state = WRStateEnum.NOT_WR;
        if (isRunning()) {
            if (!hasRouteRequestCompletedKey()) {
                state = WRStateEnum.INITIAL;
            } else if (!isRouteRequestCompleted()) {
                state = WRStateEnum.FIRST_REQ;
            } else if (isActive()) {
                state = WRStateEnum.COMPLETE;
            } else {
                state = WRStateEnum.SECOND_REQ;
            }
        }
        return state;
    }

    /**
     * True when either a parameter error or the task's own error message is non-empty, since
     * getErrorMessage2 maps both empty cases to null.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean hasError() {
        return getErrorMessage2() != null;
    }

    public boolean isGribOffshore() {
        return "GRIBOffshore".equals(getDataType());
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isGrib() {
        String sourceName = getDataType();
        return (sourceName != null && sourceName.startsWith(GRIB_PREFIX));
    }

    /**
     * The incoming percent only gates the weather-routing branch; the posted value is built from
     * getProgress().
     */
    @Override
    public void onDataProgress(int a_percent) {

        int percent = getProgress();
        // If from DataManager, post as per that task
        if (isDataManager()) {
            // DataManager adds 100 for each error, so progress 40 with 2 errors is posted as 240.
            int errorCount = getErrorCount();
            percent += (100 * errorCount);
            // If from WeatherRouting and in 1st step, post as 0 ...
        } else if (isRunning() && a_percent > 0) {
            if (!isRouteRequestCompleted())
                percent = 0;
            percent = Math.max(10, percent);
        }

        postProgress(percent);
    }

    protected boolean isDecompressEnabled() {
        return decompressEnabled;
    }

    /**
     * Always returns MAX_FILESIZE; validateParameters reads the limit through this method.
     */
    @SuppressWarnings("SameReturnValue")
    protected int getMaxFileSize() {
        return MAX_FILESIZE;
    }

    /**
     * Returns the first problem found, or null: a stored parameterError wins, then a size above
     * the limit; either one sets BAD_PARAMETER.
     */
    public String validateParameters() {
        String prefixTag = TAG + ".parameterError -- ";
        String value = getParameterError();

        if (!TextUtils.isEmpty(value)) {
            setState(DownloadState.BAD_PARAMETER);
            return value;
        }

        int size = getSize();
        int maxSize = getMaxFileSize();

        if (size > maxSize) {
            // With the default limit, 52428800 / 1048576 is exactly 50, so the message reads "50
            // MB limit".
            double sizeMB = MathHelper.ceil(maxSize / 1.048576E06);
            try {
                value = String.format(Locale.US, "Download file size is too large (%1.0f MB limit) - please reduce the requested area or try different download settings.", sizeMB);
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefixTag + "problem creating filesize error message: ", e);
                value = "Download file size too large";
            }
            setState(DownloadState.BAD_PARAMETER);
            return value;
        }

        return null;
    }

    /**
     * Returns "filelabel" from params, or null when it is absent.
     */
    public String getLabel() {
        String label = null;
        try {
            label = getParams().optString("filelabel", null);
        } catch (@SuppressWarnings("UnusedCatch") final NullPointerException npe) {
            // do nothing - null handled below
        } catch (final Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in getLabel: ", ex);
        }
        return label;
    }

    protected boolean isDecompressAllowed() {
        return isDecompressEnabled();
    }

    /**
     * Entry point for received bytes: a non-empty payload is queued for background extraction, an
     * empty or null one fails at once as no data. Exceptions are logged and the state is left
     * where it was.
     */
    protected void saveDownload(final byte[] a_data) {
        final String prefixTag = TAG + ".saveDownload #2 -- ";

        int dItemId = getId();

        try {
            if (a_data != null && a_data.length != 0) {

                signalWaitingForExtraction();
                if (!queueDecompression(a_data)) {
                    signalExtractionFailed();
                }
            } else {
                signalNoDataReturned();
            }

        } catch (final Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefixTag + "problem: ", ex);
        }
    }

    public void setParamsObject(JSONObject params) {
        setParams(params);
    }

    /**
     * A null wrapper clears params; otherwise params become the wrapper's JSON and the wrapper
     * itself is cached, in that order, because setParams clears the cache.
     */
    public void saveParamsWrapper(JsonWrapper paramsWrapper) {
        if (paramsWrapper == null) {
            setParamsObject(null);
            return;
        }
        setParamsObject(paramsWrapper.getJson());
        this.paramsWrapper = paramsWrapper;
    }

    /**
     * Only stored here and returned by isInterfaceUpdated; nothing else in this class reads it.
     */
    public void setInterfaceUpdated(boolean a_flag) {
        interfaceUpdated = a_flag;
    }

    public void setDecompressEnabled(boolean decompressEnabled) {
        this.decompressEnabled = decompressEnabled;
    }

    /**
     * Checks that the callback refers to this item, then lets the subclass refresh its views.
     */
    @Override
    public void onDownloadStarted(final DownloadTask a_task) {
        Preconditions.requireDevOnly(a_task == this, "updateInterface #1: download != self");
        refreshInterface();
    }

    /**
     * True only for the "WeatherRouting" type; getWRState and onDataProgress use it to pick their
     * weather-routing paths.
     */
    @Override
    @SuppressWarnings({"WeakerAccess", "BooleanMethodIsAlwaysInverted"})
    public boolean isRunning() {
        return "WeatherRouting".equals(getDataType());
    }

    /**
     * Turns a parameter or size problem into BAD_PARAMETER, reports it through onError with code
     * -8, refreshes the views and returns false; returns true when validation passes.
     */
    public boolean validateAndFail() {
        String parameterError = validateParameters();

        if (parameterError != null) {
            setState(DownloadState.BAD_PARAMETER);
            onError(parameterError, -8);
            refreshInterface();
            return false;
        }

        return true;
    }

    /**
     * Receives the downloaded payload for this item and hands it to saveDownload.
     */
    @Override
    public void onDataReceived(final DownloadTask a_task, final byte[] a_data) {
        // this is same object
        Preconditions.requireDevOnly(a_task == this, "saveDownload #1: download != self");
        saveDownload(a_data);
    }

    public abstract void startDownload();

    /**
     * Builds the request from params: the "type" selects a handler that configures the request,
     * UrlBuilder applies it to this download, and validation may fail the item. The finally block
     * stores a copy of the resulting JSON as params on every path.
     */
    public void generateUrl() {
        final String prefixTag = "generateURL -- ";

        JSONObject data = null;
        try {
            // get parms
            data = getParams();

            // no parms is a prob
            if (data == null) {
                data = new JSONObject();
                CLogger.logAtPriority(TAG, Log.ERROR, prefixTag + "WARNING: 'params' is null/empty!");
            }

            // check mandatory stuff
            try {
                String key = "type";
                String source = data.optString(key);

                // A missing or empty "type" only logs and returns; the finally block still saves
                // the params.
                if (!TextUtils.isEmpty(source)) {
                    final DownloadHandler type = DownloadTypeRegistry.getDownloadType(source);
                    if (type == null) {
                        throw new IllegalStateException(prefixTag + "type(" + source + ") is unsupported; downloadType is null");
                    }

                    JsonWrapper j = new JsonWrapper(data);
                    // The handler edits the JSON through the wrapper, and data is then re-read
                    // from it so that later steps see the edits.
                    type.configureRequest(j, this);

                    data = j.getJson();

                    UrlBuilder.applyToDownload(data, this);

                    // Validation runs after the URL is applied, so a failure here leaves the item
                    // BAD_PARAMETER with the URL already set.
                    if (!validateAndFail()) {
                        return;
                    }
                } else {
                    // error out
                    final String msg = prefixTag + "failed to find 'type'. Exiting!";
                    CLogger.logAtPriority(TAG, Log.ERROR, msg);
                    return;
                }
            } catch (final Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, prefixTag + "problem: ", e);
            }

        } finally {
            // store a copy of the params back onto self
            if (data != null) {
                // A copy is stored, so later changes to the local data object do not reach this
                // item; setParamsObject also clears the cached wrapper.
                setParamsObject(JsonUtils.copyJsonObject(data));
            }
        }
    }

    @Override
    public boolean isDataManager() {
        return "DataManager".equals(getDataType());
    }

    /**
     * Maps nlat, slat, elon and wlon to n, s, e and w. A missing key throws from get(), which is
     * logged, so the returned object holds only the keys copied before that point.
     */
    public JSONObject getBounds() {
        JSONObject bounds = null;
        try {
            bounds = new JSONObject();

            bounds.put("n", getParams().get("nlat"));
            bounds.put("s", getParams().get("slat"));
            bounds.put("e", getParams().get("elon"));
            bounds.put("w", getParams().get("wlon"));

        } catch (final Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in getBounds: ", ex);
        }

        return bounds;
    }

    /**
     * Parameter errors take priority over the task's own error message; both empty gives null.
     */
    @SuppressWarnings("WeakerAccess")
    public String getErrorMessage2() {

        // parameters first!
        String result = getParameterError();
        if (!TextUtils.isEmpty(result)) {
            return result;
        }

        // next, system thingies!
        result = getErrorMessage();
        if (!TextUtils.isEmpty(result)) {
            return result;
        }

        // no err
        return null;
    }

    /**
     * Lazily wraps the current params once and reuses that wrapper until setParams replaces it.
     */
    public JsonWrapper getParamsWrapper() {
        if (paramsWrapper != null) {
            return paramsWrapper;
        }

        JSONObject o = getParams();
        paramsWrapper = new JsonWrapper(o);
        return paramsWrapper;
    }

    /**
     * Never returns null: a missing params object is replaced by an empty one, which is then kept
     * on the item.
     */
    protected JSONObject getParams() {
        if (params == null) {
            params = new JSONObject();
        }
        return params;
    }

    /**
     * The handler is bound to the main looper whatever thread calls this.
     */
    public Handler createHandler() {
        Looper looper = Looper.getMainLooper();
        return new Handler(looper);
    }

    @SuppressWarnings("unused")
    public boolean isInterfaceUpdated() {
        return interfaceUpdated;
    }

    /**
     * Reads "mime-type" from params; an absent or empty value returns null.
     */
    @SuppressWarnings("WeakerAccess")
    public String getMimeType() {
        String result = null;
        try {
            String mimeType = getParams().optString("mime-type");
            if (!TextUtils.isEmpty(mimeType)) {
                result = mimeType;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Background extraction job created by queueDecompression; its data must be set before it is
     * posted.
     */
    private class DecompressTask implements Runnable {
        private final String tag = DecompressTask.class.getSimpleName();
        private byte[] data;

        private DecompressTask() {
        }

        /**
         * Null is rejected here, so run() never receives null data.
         */
        public void setData(byte[] a_data) {
            final String prefixTag = tag + ".setData -- ";
            if (a_data == null) {
                throw new IllegalArgumentException(prefixTag + "data cannot be null");
            }

            data = a_data;
        }

        /**
         * Extraction happens under the static lock; continueSaving then runs on this worker thread
         * outside the lock. Exceptions are only logged, so an exception before continueSaving
         * leaves the item in its current state.
         */
        @Override
        public void run() {
            Handler handler;
            try {
                // unzip on background thread but use handler
                BaseDownloadItem.this.prepareLooper();

                // The handler is bound to the main looper and, beyond the null check, is not used
                // further in this method.
                handler = BaseDownloadItem.this.createHandler();
                if (handler == null) {
                    throw new IllegalStateException(tag + " -- handler is null; unzipping FAILED");
                }

                // only one unzip at a time
                ByteArrayOutputStream output = null;
                StreamType type = StreamType.INVALID;
                ExtractionState state;
                // The stream type and output are read through ExtractionState's static accessors
                // inside the same synchronized block as readArchive, so no other task's extraction
                // can run between the read and these calls.
                synchronized (BaseDownloadItem.lock) {
                    BaseDownloadItem.this.markDecompressing();

                    // A null state leaves output null, and continueSaving then reports extraction
                    // failed.
                    state = ArchiveReader.readArchive(data);
                    if (state != null) {
                        type = ExtractionState.getStreamType();
                        output = ExtractionState.getOutput();
                    }
                }

                // Receives the extracted output, or null when readArchive returned null.
                BaseDownloadItem.this.continueSaving(output);

            } catch (final Exception ex) {
                CLogger.logAtPriorityWithThrowable(tag, Log.ERROR, "in run(); problem: ", ex);
            }
        }

    }
}
