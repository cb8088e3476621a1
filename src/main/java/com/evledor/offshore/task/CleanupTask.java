/*
 * Deletes the regular files directly inside the web download staging folder, off the main thread,
 * and hands the number deleted to onPostExecute, which only logs it. Subfolders are not entered.
 */
package com.evledor.offshore.task;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.dwnld.WebDwnldService;
import com.evledor.task.AsyncTaskBase;

import java.io.File;

/**
 * Queued when the download list closes: deletes the files that web downloads left in their
 * staging folder ({@link WebDwnldService#getTempDir()}).
 */
public class CleanupTask extends AsyncTaskBase<Void, Void, Integer>
{
    private static final String TAG = CleanupTask.class.getSimpleName();

    @Override
    public String getClassname()
    {
        return TAG;
    }

    @Override
    protected Integer doInBackground(Void unused)
    {
        int removed = 0;
        String tmpDir = WebDwnldService.getTempDir();
        // A null staging path, or a folder that is missing or can't be listed, gives null and a
        // result of 0.
        File[] files = (tmpDir == null) ? null : new File(tmpDir).listFiles();
        if (files == null) {
            return removed;
        }
        for (File file : files) {
            // isFile is checked first, so folders are skipped and logged like failed deletes; e.g.
            // 3 files and 1 folder, all files deleted, gives 3 and one warning.
            if (file.isFile() && file.delete()) {
                removed++;
            } else {
                CLogger.logAtPriority(TAG, Log.WARN, "doInBackground -- not removed: " + file);
            }
        }
        return removed;
    }

    @Override
    protected void onPostExecute(Integer removed)
    {
        CLogger.logAtPriority(TAG, Log.VERBOSE, "onPostExecute -- files removed: " + removed);
    }
}
