/*
 * Imports a file that another app hands to this activity, then brings the main screen forward.
 * onCreate reads the "App_EmailPath" setting into the static emailPath. Each onResume posts a task
 * that runs doImport and then finishes the activity. doImport takes the URI from the intent, and
 * importData picks a path by the attachment's display-name suffix. A .pwu attachment is
 * decompressed into emailPath and loaded through BaseDownloadItem; a .grb attachment is copied
 * into the files-dir "Email" folder and opened through GribManager. Static helpers also write out,
 * reset and discard the grib samples bundled in the assets, tracking them with settings flags and
 * serialising discards on sLock.
 */
package com.evledor.offshore.email;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.evledor.interop.GribManager;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.sm.SMNotifyChanges;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.R;
import com.evledor.offshore.dwnld.DownloadOwner;
import com.evledor.offshore.menu.NavDrawerActivity;
import com.evledor.offshore.ported.BaseDownloadItem;
import com.evledor.offshore.ported.ServerCredentials;
import com.evledor.offshore.pref.mgr.DataManager;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;
import com.evledor.task.NamedTask;
import com.evledor.task.TaskQueue;

import actionbar.ActionBarHelper;

import app.files.ArchiveReader;
import app.files.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Imports an email attachment (a .pwu 'file' or a grib 'file') that the user opened with this app.
 */
public class ImportAttachmentData extends PWFragmentActivityBase {
    /**
     * A constant true, so every branch it guards runs and its info and verbose logs are always
     * written.
     */
    private static final boolean SHOW_INFO = true;
    public static final String OFFSHORE_EMAIL_BASE = "Email";
    public static final String OFFSHORE_PWU_EXTN = ".pwu";
    /**
     * Base name of the file that ArchiveReader writes inside emailPath. The same name is joined to
     * the directory name to build the path given to processPwuData.
     */
    public static final String OFFSHORE_EMAIL_FILENAME = "pwu";
    public static final String GRIB_EXTN = ".grb";
    public static final String TAG = "ImportData";
    /**
     * Static, so one value is shared by every instance. onCreate fills it from the "App_EmailPath"
     * setting, and importPwu reads it through getEmailPath.
     */
    private static String emailPath;
    /**
     * Guards the check-then-reset in discardSampleGribs so two threads cannot both see the
     * imported flag as true and both reset.
     */
    private static final Object sLock = new Object();

    /**
     * Bound in setupResult. While it is null, updateProgressText only logs an error.
     */
    private TextView progressText;

    private static final int DEFAULT_BUFFER_SIZE = 8192;

    /** Bundles up GRIB write result information. */
    public static class GribWriteResult {
        /**
         * Stays false until the grib bytes are fully written and synced. Until then path is "" and
         * size is 0, which are the values writeGribAsFile starts from.
         */
        public boolean success;
        public String path;
        public int size;

        public GribWriteResult(boolean success, String path, int size)
        {
            this.success = success;
            this.path = path;
            this.size = size;
        }
    }

    /*
     * Returns the display name of the attachment referenced by the specified URI.
     */
    protected static String getAttachmentName(final Uri uri) {
        // Runs the same DISPLAY_NAME query up to three times and stops at the first non-empty
        // result. If every try fails, the null or empty value from the last query is returned;
        // callers check for this.
        String name = queryColumn(uri, OpenableColumns.DISPLAY_NAME);
        if (TextUtils.isEmpty(name))
            name = queryColumn(uri, OpenableColumns.DISPLAY_NAME);
        return TextUtils.isEmpty(name) ? queryColumn(uri, OpenableColumns.DISPLAY_NAME) : name;
    }

    /**
     * Query the given columnName for the given uri.
     * 
     * @param uri Uri to query.
     * @param columnName name of column to return from query.
     * @return the String from uri columnName; <tt>null</tt> if none found.
     */
    private static String queryColumn(final Uri uri, final String columnName) {
        String name = null;
        // A null or empty column name skips the query entirely and returns null.
        if (null != columnName && 0 != columnName.length()) {
            final Context context = OffshoreApp.getContext();
            // With no application context there is no ContentResolver to ask, so the result is
            // null.
            if (null == context)
                return null;

            Cursor cursor = null;
            try {
                final ContentResolver resolver = context.getContentResolver();
                cursor = resolver.query(uri, new String[] { columnName }, null, null, null);
                // If the provider returns a null cursor or no rows, the next calls throw. The
                // empty catch then leaves name as null instead of letting the error reach the
                // caller.
                cursor.moveToFirst();
                final int col_index = cursor.getColumnIndexOrThrow(columnName);
                name = cursor.getString(col_index);
            } catch (final Exception e) {
            } finally {
                // The cursor is closed in finally so it is released even when reading the column
                // failed. Errors from close are ignored.
                if (null != cursor) {
                    try {
                        cursor.close();
                    } catch (final Exception e) { /* closing! */
                    }
                }
            }
        }
        return name;
    }

    /**
     * Marks the sample-gribs as removed and no longer imported, and discards them.
     */
    public static void resetSampleGribs() {
        final boolean is_smnc_running;
        final String from = "discardAndResetSampleGribs -- ";
        // The return value is discarded; the call only runs getInstance before SettingsManager is
        // used below.
        OffshoreSettingsManager.getInstance();
        // pause change-notifications (unless already paused) while discarding sample-gribs
        is_smnc_running = !SMNotifyChanges.isUpdatesPaused();
        try {
            if (is_smnc_running)
                SMNotifyChanges.pauseUpdates(from);
            if (SHOW_INFO)
                CLogger.logAtPriority("ImportData", Log.VERBOSE, from + "setting: " + "Internal_SampleGribsRemoved");
            // Flags are written before the gribs are discarded, all under the paused
            // notifications. Removed=true, Imported=false and an empty GUID list mark the samples
            // as gone, so later discardSampleGribs calls do nothing.
            SettingsManager.addSettingNative("Internal_SampleGribsRemoved", Boolean.TRUE, from);
            if (SHOW_INFO)
                CLogger.logAtPriority("ImportData", Log.VERBOSE, from + "setting: " + "Internal_SampleGribsImported");
            SettingsManager.addSettingNative("Internal_SampleGribsImported", Boolean.FALSE, from);
            SettingsManager.addSettingNative("Internal_SampleGribsGuids", "[]", from);
            DownloadOwner.discardAllGribs(from);
        } catch (final Exception e) {
            // Failures are only logged. The caller gets no signal, and the flags written before
            // the failure stay written.
            CLogger.logAtPriorityWithThrowable("ImportData", Log.ERROR, from + "problem discarding gribs: ", e);
        } finally {
            if (is_smnc_running) {
                SMNotifyChanges.resumeUpdates(from);
            }
        }
    }

    /**
     * Remove our previously imported sample-gribs.
     */
    public static void discardSampleGribs() {
        int before_load_count;
        OffshoreSettingsManager.getInstance();
        // Taken before locking, for the before-and-after count in the verbose log below.
        before_load_count = DownloadOwner.countOpenGribs();
        synchronized (sLock) {
            boolean has_sample_gribs_been_imported;
            try {
                has_sample_gribs_been_imported = SettingsManager
                    .getSettingAsBoolean("Internal_SampleGribsImported");
            } catch (final Exception e) {
                CLogger.logAtPriorityWithThrowable("ImportData", Log.WARN, "discardSampleGribs -- problem getting key: "
                    + "Internal_SampleGribsImported", e);
                // If the flag cannot be read, nothing is reset and nothing is discarded.
                return;
            }
            // resetSampleGribs sets this flag to false, so a second call while the flag is still
            // false makes no changes.
            if (has_sample_gribs_been_imported) {
                resetSampleGribs();
                CLogger.logAtPriority("ImportData", Log.VERBOSE, "discardSampleGribs -- DM: 'OpenGribs'" + " -- pre: "
                    + before_load_count + " ; post: " + DownloadOwner.countOpenGribs());
            }
        }
    }

    /**
     * Imports the attachment referenced by the launching intent.
     */
    private void doImport() {
        try {
            final Intent intent = getIntent();
            if (null == intent) {
                CLogger.logAtPriority("ImportData", Log.ERROR, "ImportData.doImport -- Intent is null. Exiting...");
                return;
            }

            final String action = intent.getAction();
            if (null == action) {
                CLogger.error("ImportData", "ImportData.doImport -- Action is null. Exiting...");
                return;
            }

            Uri uri = null;
            // ACTION_VIEW carries the URI in the data field and ACTION_SEND carries it in
            // EXTRA_STREAM. Any other action leaves uri null, and the method returns without a
            // message.
            if (Intent.ACTION_VIEW.equals(action)) {
                // get uri from intent data field
                uri = intent.getData();
            } else if (Intent.ACTION_SEND.equals(action)) {
                // get uri from EXTRA_STREAM extra
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }

            // Clearing the data only affects the ACTION_VIEW source; an EXTRA_STREAM extra stays
            // on the intent.
            if (null != uri) {
                // clear data so we do it only once/instance
                getIntent().setData(null);

                try {
                    final boolean success = importData(uri);

                    // On false, a generic "Import failed" message is shown. It appears in addition
                    // to any message that importData or importGrib has already shown for the same
                    // attempt.
                    if (success) {
                        // bring to the front
                        startMainActivity();
                    }
                    else {
                        showImportMessage("Failed", "Import failed");
                    }
                } catch (final Exception e) {
                    CLogger.logAtPriorityWithThrowable("ImportData", Log.ERROR, "ImportData.doImport -- problem: ", e);

                    showImportMessage("Failed", "Unable to read email attachment");
                }
            }
        } catch (final Exception ex) {
            // This outer catch keeps any error inside doImport from reaching the task that calls
            // it, so finish still runs.
            CLogger.logAtPriorityWithThrowable("ImportData", Log.ERROR, "problem in doImport: ", ex);
        }
    }

    /*
     * Helper that reads the contents related to the specified DataManager key.
     */
    private static void dumpDataKey(final String key, final DataManager.DMDataType type) {
        String payload;
        // Stays -1 unless a JSON value was read. Otherwise it holds the number of entries in the
        // object or array.
        int counter = -1;
        // Keys that DataManager does not know are skipped, leaving payload unset.
        if (DataManager.isKnownKey(key)) {
            payload = "-unknown-";
            if (DataManager.DMDataType.JSON_OBJECT == type) {
                final JSONObject json = DataManager.getDataAsJSONObject(key);
                if (json != null) {
                    try {
                        // Pretty-prints with an indent of 2. If that fails, payload keeps
                        // "-unknown-", but counter is still set from json.length().
                        payload = json.toString(2);
                    } catch (final Exception e) {
                        CLogger.logAtPriorityWithThrowable("ImportData", Log.WARN, " -- unable to convert JSONObject to String(2)", e);
                    }
                    counter = json.length();
                }
            } else if (DataManager.DMDataType.JSON_ARRAY == type) {
                final JSONArray json = DataManager.getDataAsJSONArray(key);
                if (json != null) {
                    try {
                        payload = json.toString(2);
                    } catch (final Exception e) {
                        CLogger.logAtPriorityWithThrowable("ImportData", Log.WARN, " -- unable to convert JSONArray to String(2)", e);
                    }
                    counter = json.length();
                }
            } else {
                // Types other than the two JSON types are read as a plain string, and counter
                // stays -1.
                payload = DataManager.getDataString(key);
            }
        }
    }

    /*
     * Runs dumpDataKey for the main grib & route related DataManager keys.
     */
    public static void dumpAllDataKeys() {
        // Each key is paired with the shape it is read as. For example, "OpenGribs" is read as an
        // array and "GRIBIndex" as an object.
        final DataManager.DMDataType json_array = DataManager.DMDataType.JSON_ARRAY;
        final DataManager.DMDataType json_object = DataManager.DMDataType.JSON_OBJECT;
        dumpDataKey("OpenGribs", json_array);
        dumpDataKey("GRIBIndex", json_object);
        dumpDataKey("RouteWaypoints", json_array);
        dumpDataKey("OffshoreGribBounds", json_object);
        dumpDataKey("SelectedGribs", json_array);
        dumpDataKey("CurrentsGribs", json_array);
        dumpDataKey("SelectedCurrentsGribs", json_array);
    }

    /**
     * Import the passed URI (assume valid! --> potential for exceptions from unusual situations like a bad .pwu).
     * 
     * @param uri 'file' to be imported.
     * @return true --> the import occurred --> successful; false --> failed to import.
     */
    private boolean importData(final Uri uri) {
        final String scheme = uri.getScheme();
        final boolean is_email_attachment = ContentResolver.SCHEME_CONTENT.equals(scheme);
        String fname;
        boolean success = false;
        if (is_email_attachment) {
            try {
                // ex. 20140820-231610.pwu
                fname = getAttachmentName(uri);
                if (fname == null || fname.length() == 0) {
                    CLogger.logAtPriority("ImportData", Log.ERROR, "importData -- " + "unable to get attachment filename!");
                    return false;
                }
                // The suffix match is case-sensitive. "trip.pwu" goes to importPwu, "wx.grb" to
                // importGrib, and "TRIP.PWU" falls through to the "cannot open" message with
                // success still false.
                if (fname.endsWith(OFFSHORE_PWU_EXTN))
                    success = importPwu(uri);
                else if (fname.endsWith(GRIB_EXTN))
                    success = importGrib(uri);
                else {
                    // neither a .pwu nor a grib file
                    showImportMessage("Failed to open file", "This file does not appear to be one we can open.");
                }
            } catch (final Exception e) {
                // Any exception in the lookup or the import leaves success false, which doImport
                // reports as a failed import.
                CLogger.logAtPriorityWithThrowable("ImportData", Log.ERROR, "importData -- " + "problem: ", e);
            }
        } else
            CLogger.warn("ImportData", "importData -- WARNING: unsupported 'scheme': " + scheme);
        return success;
    }

    /**
     * Import the passed .pwu URI.
     * 
     * @param uri 'file' to be imported.
     * @return true --> the import occurred --> successful; false --> failed to import.
     */
    private boolean importPwu(final Uri uri) {
        final File attachment_dir;
        boolean status = false;
        try {
            InputStream is = null;
            File od_file;
            final ContentResolver resolver = getContentResolver();
            is = resolver.openInputStream(uri);
            // A null stream means the provider would not open the attachment. The user sees a
            // message and the import stops before any directory is touched.
            if (is == null) {
                showImportMessage("", "Unable to read email attachment (.pwu)");
                return false;
            }
            // Relies on onCreate having set emailPath. new File(null) would throw a
            // NullPointerException, which the outer catch turns into false.
            attachment_dir = new File(getEmailPath());
            try {
                // The mkdirs result is ignored. An existing directory is fine, and a failure shows
                // up later in the decompress step.
                attachment_dir.mkdirs();
                deleteOldFiles(attachment_dir);

                // A "pwu" file left by an earlier import is deleted first, so a failed decompress
                // cannot leave old data to be loaded.
                od_file = new File(attachment_dir, OFFSHORE_EMAIL_FILENAME);
                if (od_file.exists()) {
                    od_file.delete();
                }

                updateProgressText("Decompressing content. Please wait...");
                // Extracts the stream into attachment_dir under the name "pwu". processPwuData is
                // called only when this reports success.
                final boolean success = ArchiveReader.decompress(attachment_dir,
                    OFFSHORE_EMAIL_FILENAME, is, false);
                updateProgressText("Importing content. Please wait...");
                if (success) {
                    // Passes the directory's last name plus the file name, not the full path. For
                    // example, an emailPath ending in "/Email" gives "Email/pwu".
                    status = processPwuData(attachment_dir.getName() + File.separator + OFFSHORE_EMAIL_FILENAME);
                }
            } catch (final Exception e) {
                CLogger.errorWithThrowable("ImportData", "importPwu -- " + "problem extracting file", e);
            } finally {
                // Closes the attachment stream whether extraction succeeded, failed or threw.
                FileUtils.closeQuietly(is);
            }
        } catch (final Exception e) {
            CLogger.logAtPriorityWithThrowable("ImportData", Log.ERROR, "problem in " + "importPwu -- ", e);
        }
        return status;
    }

    /**
     * Writes out and opens the sample gribs bundled in the 'grib' assets directory.
     */
    public static void importSampleGribs() {
        InputStream is;
        final boolean is_info = SHOW_INFO;
        final AssetManager asset_mgr;
        String[] grib_names = null;
        int grib_name_cnt;
        int to_load_cnt;
        int grbs_loaded_cnt;
        String cur_name;
        JSONObject jobj;
        String name;
        final String from = "importSampleGribs -- ";
        final Context context = OffshoreApp.getContext();
        int i;
        final JSONArray grib_guids;
        GribWriteResult gw_result;
        // OffshoreApp.getContext() must be non-null here; unlike queryColumn, this method does not
        // check.
        asset_mgr = context.getAssets();
        try {
            // If the assets cannot be listed, grib_names stays null and the loop below runs zero
            // times.
            grib_names = asset_mgr.list("grib");
        } catch (final Exception e) {
            CLogger.errorWithThrowable("ImportData", from + "problem reading from assets directory: " + "grib",
                e);
        }
        grib_guids = new JSONArray();
        grib_name_cnt = (grib_names == null) ? 0 : grib_names.length;
        // Starts at the number of asset entries and drops by one for each non-.grb name, so it
        // ends as the count of gribs expected. With a.grb, b.grb and notes.txt it ends at 2, and
        // if one write fails, loaded 1 ≠ 2 logs the warning.
        to_load_cnt = grib_name_cnt;
        grbs_loaded_cnt = 0;
        for (i = 0; i < grib_name_cnt; i++) {
            cur_name = grib_names[i];
            if (cur_name.endsWith(GRIB_EXTN)) {
                is = null;
                try {
                    is = asset_mgr.open("grib" + File.separator + cur_name);
                    gw_result = writeGribAsFile(is, cur_name);
                    if (gw_result.success) {
                        // Counts successful file writes, even when openGrib later returns null for
                        // that file.
                        ++grbs_loaded_cnt;
                        jobj = openGrib(gw_result.path);
                        if (jobj != null) {
                            grib_guids.put(jobj);
                            name = jobj.optString("name", null);
                        }
                    } else {
                        if (is_info)
                            CLogger.unconditionalInfo("ImportData", from
                                + "failed to write out grib with name: " + cur_name);
                    }
                } catch (final Exception e) {
                    CLogger.errorWithThrowable("ImportData", from + "problem writing grib data: ", e);
                } finally {
                    FileUtils.closeQuietly(is);
                }
            } else {
                if (is_info)
                    CLogger.unconditionalInfo("ImportData", from + "not a grib: " + cur_name);
                --to_load_cnt;
            }
        }
        // The imported flag is set only if at least one sample was written, so an empty or
        // unreadable asset folder leaves it unchanged.
        if (grbs_loaded_cnt > 0) {
            OffshoreSettingsManager.getInstance();
            SettingsManager.addSettingNative("Internal_SampleGribsImported",
                Boolean.TRUE, "OffshoreDataManager.importSampleGribs");
        }
        if (grbs_loaded_cnt != to_load_cnt)
            CLogger.unconditionalInfo("ImportData", "WARNING: importSampleGribs -- "
                + "did not import all gribs!");
        // Runs even when nothing was loaded.
        DownloadOwner.refreshSampleGribInfo();
    }

    /**
     * @param grib_name grib to be opened.
     * @return <tt>JSONObject</tt> contents of opened grib (contains 'guid'); <tt>null</tt> --> failed to open grib!
     */
    private static JSONObject openGrib(final String grib_name) {
        final boolean is_info = SHOW_INFO;
        final String from = "ImportData.openGrib -- ";
        final GribManager grb_mgr;
        JSONObject jobj;
        // Null or a name without a lower-case ".grb" suffix returns null before GribManager is
        // called; "wx.grb2" is rejected this way.
        if ((null == grib_name)) {
            return null;
        } else if (!grib_name.endsWith(GRIB_EXTN)) {
            CLogger.logAtPriority("ImportData", Log.ERROR, from + "missing/wrong extension: " + grib_name);
            return null;
        }
        grb_mgr = GribManager.instance();
        CLogger.unconditionalInfo("ImportData", "openGrib -- trying to open this filename: " + grib_name);
        jobj = grb_mgr.openGrib(grib_name);
        if (null != jobj) {
            // Notifications are paused while the grib is added to the open-gribs list and the GUID
            // is sent. finally resumes them even if either step throws.
            SMNotifyChanges.pauseUpdates("ImportData.openGrib");
            boolean is_opened = false;
            try {
                String guid;
                JSONArray jarray;
                // The GUID comes from the "name" field. If it is empty, an empty array is sent.
                guid = jobj.optString("name");
                jarray = new JSONArray();
                if (!TextUtils.isEmpty(guid))
                    jarray.put(guid);
                // put new grib in 'open-gribs'
                DownloadOwner.addOpenGribs(new JSONArray().put(jobj), null);
                ServerCredentials.getInstance().sendStringArray(null, jarray);
                is_opened = true;
            } catch (final Exception e) {
                CLogger.errorWithThrowable("ImportData", "problem in openGrib", e);
            } finally {
                SMNotifyChanges.resumeUpdates("ImportData.openGrib");
                if (!is_opened && is_info)
                    CLogger.logAtPriority("ImportData", Log.VERBOSE, from + "failed to open grib");
            }
        }
        // The manager's result is returned even when registering it threw, so processGribData
        // still counts that grib as opened.
        return jobj;
    }

    /**
     * Writes the static field, so the path set by one instance is seen by all of them.
     */
    private void setEmailPath(final String email_path) {
        emailPath = email_path;
    }

    private void showImportMessage(final String title, final String msg) {
        BaseDownloadItem.showMessage(title, msg);
    }

    private void startMainActivity() {
        // this will clear the backstack and bring the app to the top
        final Intent intent = new Intent(getApplicationContext(), NavDrawerActivity.getActivityClass());
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("com.evledor.offshore.EXTRA_CALLERNAME", TAG); // let 'main' know
                                                                         // it was launched from
                                                                         // this activity
        startActivity(intent);
    }

    private void updateProgressText(final String theMsg) {
        if (this.progressText == null) {
            CLogger.logAtPriority("ImportData", Log.ERROR, "ImportData.updateProgressText -- "
                + "can't find progress textview!");
            return;
        }

        // The runnable checks progressText again because it may run later, when posted to the main
        // looper.
        final Runnable update_progress_text = new Runnable() {
            @Override
            public void run() {
                if (progressText != null)
                    progressText.setText(theMsg);
            }
        };
        // Android views may only be changed on the main thread. Calls made from another thread are
        // posted to the main looper, and calls already on the main thread run at once.
        if (AppUtils.isOnMainThread()) {
            update_progress_text.run();
        } else { // off main thread
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(update_progress_text);
        }
    }

    /**
     * Write the specified grib name to the 'Email' directory.
     * 
     * @param is <tt>InputStream</tt> for grib.
     * @param grib_name name of the grib.
     * @return 'path' set in 'GribWriteResult' --> useful to know where grib wrote out to.
     */
    private static GribWriteResult writeGribAsFile(final InputStream is, final String grib_name) {
        // Starts as a failure, so every early return or caught exception reports success=false
        // with an empty path.
        final GribWriteResult gw_result = new GribWriteResult(false, "", 0);
        final File email_dir;
        int n = -1; // number of bytes read
        int sum = 0; // read sum
        InputStream in = null;
        FileOutputStream os = null;
        try {
            in = new BufferedInputStream(is);
            // The app's files-dir "Email" folder, which is separate from the emailPath setting
            // used for .pwu imports.
            email_dir = FileUtils.getFileInFilesDir(OFFSHORE_EMAIL_BASE);
            try {
                email_dir.mkdirs();
                final File file = new File(email_dir, grib_name);
                // The trailing separator keeps a sibling such as "EmailX" from passing the prefix
                // test.
                final String email_dir_path = email_dir.getCanonicalPath() + File.separator;
                // The check compares canonical paths. A name such as "../x.grb" resolves outside
                // email_dir and is rejected before any file is created.
                if (!file.getCanonicalPath().startsWith(email_dir_path)) {
                    CLogger.error("ImportData", "writeGribAsFile -- grib name does not resolve inside the '"
                        + OFFSHORE_EMAIL_BASE + "' directory: " + grib_name);
                    gw_result.success = false;
                    return gw_result;
                }
                os = new FileOutputStream(file);
                final byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
                // Copies in 8192-byte chunks until read returns -1, adding up the bytes in sum.
                while ((n = in.read(buf)) != -1) {
                    os.write(buf, 0, n);
                    sum += n;
                }
                // Flushes and then syncs the file descriptor so the bytes are on disk before the
                // path is handed to the grib opener.
                os.flush();
                os.getFD().sync();
                CLogger.infoWithTag("ImportData", "writeGribAsFile -- wrote " + sum + " bytes to file: "
                    + file);
                gw_result.success = true;
                // The absolute path is what openGrib receives. It still ends with the original
                // name, so the ".grb" check there passes.
                gw_result.path = file.getAbsolutePath();
                gw_result.size = sum;
            } catch (final Exception e) {
                CLogger.errorWithThrowable("ImportData", "writeGribAsFile -- problem writing out grib data: ", e);
                gw_result.success = false;
            }
        } catch (final Exception e) {
            CLogger.errorWithThrowable("ImportData", "writeGribAsFile -- problem: ", e);
            gw_result.success = false;
        } finally {
            // Both streams are closed in finally. The buffered wrapper also closes the caller's
            // stream.
            FileUtils.closeQuietly(in);
            FileUtils.closeQuietly(os);
        }
        return gw_result;
    }

    @Override
    public String getDefaultTitle() {
        return "Importing Attachments...";
    }

    protected boolean deleteOldFiles(final File dir) {
        // Returns false for null or for a path that is not a directory. Otherwise it returns true
        // if at least one file was removed.
        if (null == dir)
            return false;
        if (!dir.isDirectory())
            return false;
        final File[] files = dir.listFiles();
        boolean rc = false;
        for (final File file : files) {
            // The decision to delete each entry rests with FileUtils.deleteIfExpired, called with
            // an argument of 1.
            final boolean result = FileUtils.deleteIfExpired(file, 1);
            if (result) {
                CLogger.unconditionalInfo(TAG, "deleteOldFiles -- removed file: " + file);
                rc = true;
            }
        }

        return rc;
    }

    /**
     * Returns the static path, which is null until onCreate has set it.
     */
    protected String getEmailPath() {
        return null != this.emailPath ? this.emailPath : null;
    }

    protected boolean importGrib(final Uri uri) {
        final boolean is_email_attachment = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
        boolean success = true;
        if (is_email_attachment) {
            InputStream is = null;
            String fname;
            try {
                // get the filename to store the .grb file as
                fname = getAttachmentName(uri);
                // A null name stops here. An empty name fails the suffix test on the next branch.
                if (fname == null) {
                    CLogger.error(TAG, "importGrib -- Unable to read email attachment name."
                        + " Exiting!");
                    return false;
                } else if (!fname.endsWith(GRIB_EXTN)) {
                    // shouldn't happen from the caller, but be safe
                    CLogger.error(TAG, "importGrib -- Not a grib file. Exiting!");
                    return false;
                }
                final ContentResolver resolver = getContentResolver();
                is = resolver.openInputStream(uri);
                if (is != null) {
                    // The file is written under the files-dir "Email" folder using the
                    // attachment's display name. The path is then checked there.
                    final GribWriteResult gw_result = writeGribAsFile(is, fname);
                    if (gw_result.success) {
                        // The result becomes whether GribManager opened the written file.
                        success = processGribData(gw_result.path);
                    } else {
                        CLogger.unconditionalInfo(TAG, "importGrib -- " + "failed to write out data");
                        success = false;
                    }
                } else {
                    CLogger.error(TAG, "importGrib -- Unable to read email attachment." + " Exiting.");
                    return false;
                }
            } catch (final Exception e) {
                CLogger.errorWithThrowable(TAG, "problem in importGrib -- ", e);
                success = false;
            } finally {
                FileUtils.closeQuietly(null);
                FileUtils.closeQuietly(null);
            }
        }
        if (success) {
            // The success message is shown here, and doImport then also brings the main activity
            // forward.
            showImportMessage("File Opened", "Successfully opened email attachment.");
        }
        return success;
    }

    @Override
    protected void loadLayout() {
        // Must set up the layout that holds p_progress_textview, because setupResult looks it up
        // there.
        setContentView(R.layout.processing);
        CLogger.infoWithTag(TAG, "loadLayout -- using 'processing.xml'");
    }

    /**
     * Opens the grib written out from the email attachment.
     * 
     * @param grib_name path of the grib file.
     * @return true --> grib was opened; false --> failed to open grib.
     */
    protected boolean processGribData(final String grib_name) {
        final String from = "processGribData -- ";
        boolean is_grib_opened = false;
        final JSONObject jobj;
        try {
            // True only when openGrib returns a non-null JSON object. Exceptions are logged and
            // leave the result false.
            jobj = openGrib(grib_name);
            if (jobj != null) {
                is_grib_opened = true;
            }
        } catch (final Exception e) {
            CLogger.errorWithThrowable(TAG, "problem in " + from, e);
        }
        return is_grib_opened;
    }

    /**
     * Process the PWU (with the UI updated).
     * 
     * @param the_db_name name of file containing the PWU.
     * @return true --> the PWU data was loaded; false --> failed to load.
     */
    protected boolean processPwuData(final String the_db_name) {
        List<String> refreshedServices = null;
        boolean processSuccess = false;
        CLogger.infoWithTag(TAG, "processPwuData -- processing "
            + "email attachment:" + the_db_name);
        try {
            // A null list means the load failed. An empty list still counts as success but sends
            // nothing. For example, ["A","B"] logs both names and sends that list with an empty
            // JSON array.
            refreshedServices = BaseDownloadItem.loadOffshoreData(the_db_name);
            int refreshedCnt = refreshedServices == null ? 0 : refreshedServices.size();
            for (int i = 0; i < refreshedCnt; i++) {
                final String theDatabase = refreshedServices.get(i);
                CLogger.infoWithTag(TAG, "\t" + theDatabase + " " + "updated");
            }
            if (refreshedCnt > 0) {
                ServerCredentials.getInstance().sendStringArray(refreshedServices, new JSONArray());
            }
            if (refreshedServices != null)
                processSuccess = true;
        } catch (final Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in processPwuData -- ", e);
        }
        return processSuccess;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            OffshoreSettingsManager.getInstance();
            // A missing or empty "App_EmailPath" throws a BaseRuntimeException that the catch
            // rethrows, so onCreate fails instead of importing without a path.
            final String email_dir = SettingsManager.getSettingAsStringWithConversion("App_EmailPath");
            if (null == email_dir || 0 == email_dir.length())
                throw new BaseRuntimeException(
                    "Setting "
                        + "App_EmailPath" + " is empty/null. Is SettingsManager setup correctly?");
            setEmailPath(email_dir);
        } catch (final Exception e) {
            throw e;
        }
        // A second check on the static field after it has been set, before the action bar is
        // configured.
        if (null == emailPath)
            throw new IllegalStateException("ImportData cannot import email as path is not set!");
        setupActionBar2();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each onResume posts a new task. The task runs the import and then finish, so the
        // activity does not stay in the back stack.
        final NamedTask importRunnable = new NamedTask() {
            private static final String TASK_TAG = "BT-Import";

            @Override
            protected void doWork() {
                try {
                    doImport();
                    // don't want to be listed in the backstack
                    finish();
                } catch (final Exception e) {
                    CLogger.logAtPriorityWithThrowable("ImportData", Log.ERROR, "Problem in " + TASK_TAG, e);
                }
            }
        };

        // If the queue rejects the task, the failure is logged and the activity stays open with no
        // import.
        if (!TaskQueue.post(importRunnable))
            CLogger.logAtPriority("ImportData", Log.ERROR, "onResume -- failed to post importRunnable task!");
    }

    @Override
    protected void setupResult() {
        super.setupResult();
        // Must run after loadLayout has set the content view, or findViewById returns null and
        // progress updates are only logged.
        this.progressText = (TextView) findViewById(R.id.p_progress_textview);
    }

    @Override
    public void setupActionBar2() {
        // The title comes from getDefaultTitle, which is "Importing Attachments...".
        ActionBarHelper.configure(this, getDefaultTitle(), getActionBarTitleOverride(), false, false,
            "ImportEmailAttachmentData.setupActionBar()");
    }

}
