package com.evledor.offshore.dwnld;

import com.evledor.mobile.android.util.AppUtils;
import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.R;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.ImportDownload;
import com.evledor.offshore.eventbus.UpdateDownloadWebRow;
import com.evledor.offshore.utils.FileNameUtils;
import com.evledor.offshore.utils.StreamType;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * Intent Service that handles a finished download from the DownloadManager.
 *
 * Notes:
 *
 * 1) Each time this `Service` is started, it assumes there is a `broadcast` to handle a specific
 *    download entry. It shuts down after handling it.
 * 2) The information for the download is found in the `DownloadManager` database.
 *
 */
public class WebDwnldService extends IntentService {

  private static final String DWNLD_DONE = "done";
  private static final String DWNLD_CODE = "code";
  private static final String DWNLD_STATUS_MSG = "msg";

  private static final String TMP_DIR = "tmp";
  private static final int DEFAULT_BUFFER_SIZE = 8192;

  private static final boolean DEBUGGING_SERVICE = false;

  private final String logTag = WebDwnldService.class.getSimpleName();

  private static DownloadManager downloadManager = null;
  private Context context;
  private String downloadName = null;
  private String senderName = null;
  private long downloadId;
  private int failureReason;
  private StreamType streamType = StreamType.INVALID;
  /**
   * The lock is static so extraction is serialised across service instances.
   */
  private static final Object extractLock = new Object();

  /**
   * Default constructor. It must not have any parameters.
   */
  @Deprecated
  public WebDwnldService() {
    super("WebDwnldService");
    // If the process dies mid-work, this broadcast is not replayed, and the row keeps whatever
    // state it was last given.
    setIntentRedelivery(false);            // Do NOT redeliver the intent on Service restart.
    context = OffshoreApp.getContext();
    // The static field is reassigned by every instance, so all instances share one manager.
    downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
    senderName = WebDwnldService.class.getSimpleName();
  }


  /**
   * Calculate the temporary directory path to use while working with a downloaded file.
   *
   * The path points to the tmp-directory inside the payload directory.
   *
   * @return the path of the directory - will be NULL if the payload path can't be found!
   */
  public static String getTempDir() {
    // This returns null when the payload path is unknown; otherwise it gives e.g. "<payload>/tmp".
    String retVal = null;

    String payloadPath = FileNameUtils.getPayloadPath();
    if (payloadPath == null) {
      return retVal;
    } else {
      retVal = payloadPath + File.separator + TMP_DIR;
    }

    return retVal;
  }

  private void startImport(String displayName) {
    postRowUpdate(WebRowState.IMPORTING, "Starting import");
    // The row is prepared before the import event is posted.
    DownloadRow.prepareImport(downloadName);
    String filePath = FileNameUtils.getDataPath() + File.separator + displayName;
    BusHelper.post(new ImportDownload(senderName, downloadId, filePath, downloadName, streamType));
  }

  /**
   * Query the system about this download.
   *
   * @return the status info for the download; null if the download id is invalid
   */
  private JSONObject queryStatus() {
    Cursor downloadQuery = null;
    JSONObject retVal = null;

    if (DownloadWebRow.NO_ID == downloadId) {
      CLogger.logAtPriority(logTag, Log.WARN, "queryStatus -- no valid DataManager Id. Can't continue!");
      return null; // Invalid param passed!
    }
    final String unexpectedStatus = context.getString(R.string.dwnld_unexpected_status);

    try {
      // Build JSON object for the failed case.
      retVal = new JSONObject();
      retVal.put(DWNLD_STATUS_MSG, unexpectedStatus);
      retVal.put(DWNLD_CODE, -1000);
      retVal.put(DWNLD_DONE, true);
      // This default reason means any early return below, such as a null cursor or zero rows,
      // reaches processDownload as a cancelled download.
      retVal.put("reason", DownloadError.DOWNLOAD_CANCELLED.code); // assume download cancelled

      // Query for the download status.
      DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
      downloadQuery = downloadManager.query(query);

      // The user is told the download was not found. The cancelled default is still returned.
      if (downloadQuery == null) {
        String errMsg = context.getString(R.string.dwnld_not_found);
        AppUtils.showMessage(null, errMsg);

        return retVal;
      }

      // The filter matches one id, so at most one row is expected. Its fields are read only after
      // the row count below is checked.
      downloadQuery.moveToFirst();

      int numRecords = downloadQuery.getCount();
      String[] columns = downloadQuery.getColumnNames();

      int numColumns = (columns != null) ? (columns.length) : 0;

      // Zero rows means DownloadManager no longer knows this id, and it is reported as cancelled.
      if (0 == numRecords) {
        CLogger.infoWithTag(logTag, "queryStatus -- no columns, so NO useful content! " +
            "requestId: " + downloadId +
            " (perhaps download was cancelled?)");

        return retVal;
      }

      // If code gets this far, then it should be safe to use the "query status".
      retVal = buildStatusInfo(downloadQuery);

      // From here on retVal is the object from buildStatusInfo, which has no "reason" until the
      // put below. An exception in between leaves it without one, so processDownload reports
      // INVALID rather than CANCELLED.
      long _id = downloadQuery.getLong(downloadQuery.getColumnIndex(DownloadManager.COLUMN_ID));

      long bytesSoFar = downloadQuery.getLong(downloadQuery.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

      long lastModTimestamp = downloadQuery.getLong(downloadQuery.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP));

      String localUri = downloadQuery.getString(downloadQuery.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

      int status = downloadQuery.getInt(downloadQuery.getColumnIndex(DownloadManager.COLUMN_STATUS));

      String statusText = retVal.getString(DWNLD_STATUS_MSG);

      // COLUMN_REASON holds the failure or pause reason.
      int reason = downloadQuery.getInt(downloadQuery.getColumnIndex(DownloadManager.COLUMN_REASON));

      // Save the status info in the retVal.
      retVal.put("_id", _id);
      retVal.put("bytes_so_far", bytesSoFar);
      retVal.put("last_modified_timestamp", lastModTimestamp);
      retVal.put("local_uri", localUri);
      retVal.put("status", status);
      retVal.put("reason", reason);
    } catch (Exception ex) {
      CLogger.logAtPriorityWithThrowable(logTag, Log.ERROR, "problem in queryStatus", ex);
    } finally {
      if (downloadQuery != null) {
        downloadQuery.close();
      }
    }

    return retVal;
  }


  @Override
  public void onCreate() {
    super.onCreate();
  }


  /**
   * The following methods handle the service lifecycle.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    // Catching everything keeps one bad intent from stopping the handling of later ones.
    try {
      if (intent == null) {
        return; // Nothing to work with.
      }

      // Reset the download id; processDownload() reads it from the intent.
      downloadId = DownloadWebRow.NO_ID;

      processDownload(intent);
    } catch (Exception e) {
      CLogger.logAtPriorityWithThrowable(logTag, Log.ERROR, "problem in onHandleIntent", e);
    }
  }


  private void postRowUpdate(WebRowState state, String msg) {
    // failureReason is not reset per intent. Updates posted before the reason is read carry the
    // value left by the previous intent this instance handled.
    UpdateDownloadWebRow updateRowMsg = new UpdateDownloadWebRow(senderName, (int) downloadId, state, msg, failureReason);
    BusHelper.post(updateRowMsg);
  }

  private void processDownload(Intent intent) {

    downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, DownloadWebRow.NO_ID);

    if (DownloadWebRow.NO_ID == downloadId) {
      CLogger.infoWithTag(logTag, "processDownload -- received invalid download id");
      return; // Problem with broadcast?
    }

    try {
      JSONObject status = queryStatus();

      if (status == null) {
        CLogger.logAtPriority(logTag, Log.ERROR, "processDownload -- query status returned null");
        postRowUpdate(WebRowState.INVALID, "queryStatus failed");
        return;
      }

      boolean done = false;

      try {
        done = status.getBoolean(DWNLD_DONE);
      } catch (Exception ex) {
        CLogger.logAtPriority(logTag, Log.ERROR, "processDownload -- failed to find 'done' in queryStatus response!");
        postRowUpdate(WebRowState.INVALID, "queryStatus failed");
        return;
      }

      try {
        // The reason is checked before "done" and the status code, so a cancelled reason wins over
        // any status.
        failureReason = status.getInt("reason");

        if (DownloadError.DOWNLOAD_CANCELLED.code == failureReason) {
          // The download was cancelled.
          postRowUpdate(WebRowState.CANCELLED, "download cancelled");
          return;
        }
      } catch (Exception ex) {
        CLogger.logAtPriority(logTag, Log.ERROR, "processDownload -- failed to find 'reason' in queryStatus response!");
        postRowUpdate(WebRowState.INVALID, "queryStatus failed");
        return;
      }

      if (!done) {
        CLogger.logAtPriority(logTag, Log.ERROR, "processDownload -- problem: DownloadManager says finished, but STATUS_DONE missing or false?");
        postRowUpdate(WebRowState.INVALID, "State mismatch");
        return;
      }

      // A missing code is treated as a failure.
      int statusCode = status.optInt(DWNLD_CODE, DownloadManager.STATUS_FAILED);

      if (DownloadManager.STATUS_FAILED == statusCode) {
        String reasonText = "Unknown reason";
        // A reason of 0 carries no detail, so the generic text is kept.
        if (failureReason != 0) {
          reasonText = DownloadError.messageFromCode(failureReason);
        }
        postRowUpdate(WebRowState.FAILED, "Download failed; " + reasonText);
        return;
      }

      boolean copyDownloadedFileData = false;

      // Copy the downloaded file once the download succeeded...
      if (DownloadManager.STATUS_SUCCESSFUL == statusCode) {
        postRowUpdate(WebRowState.COPYING, "Copying download");
        copyDownloadedFileData = true; // We can copy here...
      }

      // Copy the file if required...
      if (copyDownloadedFileData) {

        // This also stores the row's name in downloadName when one is known; otherwise the earlier
        // value stays.
        boolean requiresExtraction = loadDownloadName();
        // Files that need extraction go to the tmp directory; others go straight to the payload
        // directory.
        String tmpDir = requiresExtraction ? getTempDir() : FileNameUtils.getPayloadPath();

        // copyDownloadedFile posts its own FAILED update on several paths, so the row may receive
        // two FAILED updates for one copy.
        File downloadedFile = copyDownloadedFile(status, tmpDir);
        if (downloadedFile == null) {
          postRowUpdate(WebRowState.FAILED, "Copying download failed");
        } else { // Copy successful; so check if Unpack is (is not) needed...
          if (!requiresExtraction) {
            CLogger.logAtPriority(logTag, Log.DEBUG, "processDownload -- extraction not required for download id: " + downloadId);
            startImport(downloadedFile.getName());

            return;
          }

          // Extraction is required for this file, but extraction is no longer available.
          if (requiresExtraction) {
            postRowUpdate(WebRowState.EXTRACTING, "Extracting download");

            // Reset the stream type holder.
            streamType = StreamType.INVALID;

            synchronized (extractLock) {
              throw new IllegalStateException("processDownload -- 'extractDataFile' was removed!");
            }
          } else {
            String failureMsg = "processDownload -- Extraction FAILED for: " + downloadedFile.toString();
          }
        }
      }
    } catch (Exception ex) {
      CLogger.logAtPriorityWithThrowable(logTag, Log.ERROR, "problem in processDownload", ex);
      postRowUpdate(WebRowState.FAILED, "Failed; unknown reason");
    }
  }

  private boolean loadDownloadName() {
    String name = DownloadWebFragment.getDownloadName(downloadId);
    if (name != null) {
      downloadName = name;
    }

    return false;
  }

  private String buildCopyFailedMessage(String msg) {
    StringBuilder builder = new StringBuilder(100);

    builder.append("Copying download failed; ");
    builder.append(msg);

    return builder.toString();
  }

  /**
   * Copy the 'downloaded data' from the DownloadManager to the given directory.
   *
   * The download is removed from the DownloadManager afterwards.
   *
   * @param downloadedInfo which can be used to deduce the filename of the downloaded data
   * @param tmpDir the directory to copy the file into
   * @return the File object for the newly copied file (or NULL if not completed successfully)
   */
  private File copyDownloadedFile(JSONObject downloadedInfo, String tmpDir) {
    long startTimeMillis = System.currentTimeMillis();
    File retVal = null;
    FileInputStream fis = null;
    FileOutputStream fos = null;
    ParcelFileDescriptor pfd = null;

    try {
      byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
      int bytesRead = 0;

      // Use the 'local_uri' to determine the file name for the copy.
      String srcFilename = resolveFileName(downloadedInfo);
      if (srcFilename == null) {
        postRowUpdate(WebRowState.FAILED, buildCopyFailedMessage("can't get filename from download [1]"));
        return retVal; // Can't copy the file based on this info!
      }

      // A missing file makes this throw rather than return. The outer catch logs it, and the
      // finally block still removes the download.
      pfd = downloadManager.openDownloadedFile(downloadId);
      FileDescriptor fd = pfd.getFileDescriptor();
      if (!fd.valid()) {
        String err = "copyFileData -- downloaded file can't be found. Already deleted?";
        CLogger.logAtPriority(logTag, Log.WARN, err);
        postRowUpdate(WebRowState.FAILED, buildCopyFailedMessage("download file doesn't exist"));
        return retVal; // Downloaded file might have been deleted!
      }

      try {
        fis = new FileInputStream(fd);

        // Write the file to the specified directory.
        File payloadDir = new File(tmpDir);
        // The result of mkdirs is not checked; a missing directory surfaces as an exception when
        // the output stream opens.
        payloadDir.mkdirs();

        // A null tmpDir makes the File constructor above throw. The outer catch then only logs,
        // and the caller sees null.
        File destFile = new File(payloadDir, srcFilename);

        if (destFile.exists()) {
          // The old file is deleted first so the copy fully replaces it instead of mixing with old
          // content.
          destFile.delete(); // need to replace it
        }

        fos = new FileOutputStream(destFile);

        while ((bytesRead = fis.read(buffer)) != -1) {
          fos.write(buffer, 0, bytesRead); // write
          // out the bytes read
        }
        // Flush and sync before returning, so the data is on disk before the import reads it.
        fos.flush();
        fos.getFD().sync();
        retVal = destFile;
      } catch (Exception ex) {
        // A partly written file may stay on disk; only the null return signals the failure.
        retVal = null;

        CLogger.errorWithThrowable(logTag, "problem in copyFileData", ex);
        postRowUpdate(WebRowState.FAILED, buildCopyFailedMessage("unable to copy file"));
      }
    } catch (Exception e) {
      // Error saving file?
      CLogger.logAtPriorityWithThrowable(logTag, Log.ERROR, "problem in copyFileData", e);
    } finally {
      // Make sure the file streams are closed to avoid locking issues.
      if (fis != null) {
        try {
          fis.close();
        } catch (Exception ex) {
          // ignore
        }
      }
      if (fos != null) {
        try {
          fos.close();
        } catch (Exception ex) {
          // ignore
        }
      }
      if (pfd != null) {
        try {
          pfd.close();
        } catch (Exception ex) {
          // ignore
        }
      }
      // The download is removed from DownloadManager whether or not the copy worked, so a failed
      // copy cannot be retried from the same id.
      try {
        int rowsDeleted = downloadManager.remove(downloadId);
        if (rowsDeleted == 0) {
          CLogger.logAtPriority(logTag, Log.DEBUG, "copyFileData -- DownloadManager.remove() "
              + "failed for id: " + downloadId);
        }
      } catch (Exception ex) {
        CLogger.logAtPriorityWithThrowable(logTag, Log.ERROR, "copyFileData -- problem deleting DataManager download", ex);
      }

      // On failure retVal is null here, and the elapsed time is logged either way.
      AppUtils.logElapsedTime(startTimeMillis, "copyFileData", retVal);
    }

    return retVal;
  }

  /**
   * Calculate the file name of the download from the DM object.
   *
   * @param downloadedInfo download info; best if the local_uri is in this object...
   * @return the filename; NULL if there is a problem
   */
  private String resolveFileName(JSONObject downloadedInfo) {
    String retVal = null;

    // Resolve the filename of the downloaded file using the 'local_uri' value.
    String localUriS = downloadedInfo.optString("local_uri", null);

    if (localUriS == null) {
      return retVal;
    }

    // Get the filename from the Uri String
    Uri localUri = Uri.parse(localUriS);
    retVal = localUri.getLastPathSegment();

    // A name registered for this id overrides the one from the uri.
    String remapped = DownloadWebFragment.getDownloadFileName(downloadId);
    if (remapped != null) {
      retVal = remapped;
    }

    return retVal;
  }

  private JSONObject buildStatusInfo(Cursor updateCursor) {
    Context context = this.context;
    String statusDesc;
    JSONObject retVal = null;
    int status = 0;
    boolean done = false;

    status = updateCursor.getInt(updateCursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

    // Only PAUSED, PENDING and RUNNING leave done false. processDownload reports those as a state
    // mismatch, and any unknown status counts as done.
    switch (status) {
      case DownloadManager.STATUS_FAILED: {
        statusDesc = context.getString(R.string.dwnld_failed);
        done = true;
        break;
      }
      case DownloadManager.STATUS_PAUSED: {
        statusDesc = context.getString(R.string.dwnld_paused);
        break;
      }
      case DownloadManager.STATUS_PENDING: {
        statusDesc = context.getString(R.string.dwnld_pending);
        break;
      }
      case DownloadManager.STATUS_RUNNING: {
        statusDesc = context.getString(R.string.dwnld_in_progress);
        break;
      }
      case DownloadManager.STATUS_SUCCESSFUL: {
        done = true;
        statusDesc = context.getString(R.string.dwnld_complete);
        break;
      }
      default: {
        done = true;
        statusDesc = context.getString(R.string.dwnld_unexpected_status);
      }
    }

    try {
      // Build JSON object to hold the download detail...
      retVal = new JSONObject();
      retVal.put(DWNLD_STATUS_MSG, statusDesc);
      retVal.put(DWNLD_DONE, done);    // flag to say "download complete"
      // The raw DownloadManager status is kept so processDownload can compare it with the STATUS_
      // constants.
      retVal.put(DWNLD_CODE, status);  // save the "raw" status code...
    } catch (Exception ex) {
      CLogger.logAtPriorityWithThrowable(logTag, Log.ERROR, "problem in statusInfo", ex);
    }

    return retVal;

  } // end -- buildStatusInfo
}
