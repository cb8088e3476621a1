/*
 * Runs one background lookup of satellite SIM usage for the ICCID stored in settings, then clears
 * the in-progress state when the lookup ends. The persisted "IridiumGO_CheckingICCID" flag makes a
 * second checkUsage call return early while a lookup runs. The task reports back through
 * iridiumUsageCancelled or iridiumUsageCompleted, and both call resetState.
 */
package com.evledor.offshore.okhttp;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;

public class IridiumUsageChecker implements IridiumUsageTask.UsageResult
    {
    private static final String TAG = "a";
    private static final boolean SET_TEST_ICCID = false;
    private static final String TEST_ICCID_1 = "8901000000000000001";
    private static final String TEST_ICCID_2 = "8901000000000000002";
    private static final boolean DISABLE_USAGE_SYNCING = false;

    /**
     * Static, so the running task is shared by every checker instance; volatile, so callbacks on
     * another thread see updates.
     */
    private static volatile IridiumUsageTask usageTask;

    /**
     * Also runs on the error path of checkUsage, so a failed start does not leave the guard flag
     * set and block every later check.
     */
    public static void resetState()
        {
        OffshoreSettingsManager.saveSetting("IridiumGO_CheckingICCID", Boolean.FALSE);
        usageTask = null;
        }

    public void cancelTask()
        {
        if (usageTask != null)
            {
            usageTask.cancel();
            usageTask = null;
            } //end
        }

    public void checkUsage()
        {
        final String logCat = TAG + ".check -- ";
        String test_iccid = SettingsManager.getSettingAsStringOrDefault("IridiumGO_ICCID", "");
        if (TextUtils.isEmpty(test_iccid))
            return;
        // These removals run before the in-progress guard, so even a call that returns early still
        // clears the last-check timestamp and ICCID.
        SettingsManager.removeSetting("IridiumGO_SimLastCheckTimestamp", logCat, RequestSource.NATIVE, null);
        SettingsManager.removeSetting("IridiumGO_SimLastCheckedICCID", logCat, RequestSource.NATIVE, null);

        if (SettingsManager.getSettingAsBooleanWithConversion("IridiumGO_CheckingICCID"))
            return; // already checking ICCID
        try
            {
            // Set before the request so an overlapping call sees it; if requestUsage throws, the
            // catch clears it again through resetState.
            OffshoreSettingsManager.saveSetting("IridiumGO_CheckingICCID", Boolean.TRUE);

            requestUsage(test_iccid);
            CLogger.logAtPriority(TAG, Log.VERBOSE, logCat + "making request for IridiumGO usage data");
            }
        catch (Exception e)
            {
            resetState();
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, logCat + "problem creating usage request: ", e);
            }
        }

    public void requestUsage(@NonNull final String test_iccid)
        {
        if (TextUtils.isEmpty(test_iccid))
            {
            CLogger.logAtPriority(TAG, Log.ERROR, "requestIridiumUsageAsync -- iccid cannot be null/empty! Exiting.");
            return;
            }

        // cancel any pending request, start new:
        if (usageTask != null)
            {
            CLogger.logAtPriority(TAG, Log.ERROR, "requestIridiumUsageAsync -- sGetUsageTask is not null. Huh? Did we crash?");
            cancelTask();
            } //end

        usageTask = new IridiumUsageTask();
        usageTask.setListener(this);

        usageTask.execute(test_iccid);
        }

    @Override
    public void iridiumUsageCancelled()
        {resetState(); }

    @Override
    public void iridiumUsageCompleted()
        { resetState(); }
    }
