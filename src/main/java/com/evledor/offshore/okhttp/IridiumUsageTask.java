/*
 * Fetches usage data for one ICCID on a worker thread, parses it into fields, then saves those
 * fields as settings on completion. doInBackground calls fetchJson and fills the saved-result
 * fields, and its Boolean result tells onPostExecute whether to write "IridiumGO_HasPlan". Both
 * onPostExecute and onCancelled clear the in-progress flag. Each of them clears the listener
 * before calling it, so it is notified at most once.
 */
package com.evledor.offshore.okhttp;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.ported.ServerCredentials;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;
import com.evledor.task.AsyncTaskBase;

import app.flakey.HttpClientFactory;

import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 *
 * <p> An <code>AsyncTaskBase</code> implementation that requests Iridium usage data, and then
 * merges values into Offshore app SM vars.
 *          
 */
class IridiumUsageTask extends AsyncTaskBase<String, Void, Boolean>
    {    
    //Constants
    private final String logTag = IridiumUsageTask.class.getSimpleName();

    private static final String STATUS = "status"; 

    @Keep
    public interface UsageResult
        {
        @AnyThread
        void iridiumUsageCancelled();

        @AnyThread
        void iridiumUsageCompleted();
        }

    //Members
    private volatile UsageResult listener;

    //Saved result vars
    private String simStatus = "";
    /**
     * Minute counts stay 0.0 unless the response carries them; onPostExecute derives remaining
     * minutes from both.
     */
    private double includedMinutes = 0.0;
    private double usedMinutes = 0.0;
    private String plan = "";
    private String iccid = "";

    /**
     * Only ever set to false in this class, so an empty ICCID result resets the stored plan usage
     * in onPostExecute.
     */
    private boolean clearSettingsOnEmpty = false;


    @Nullable
    private JSONObject fetchJson(@NonNull final String url)
        {
        JSONObject json = null;
        try
            {
            final OkHttpClient client = HttpClientFactory.getClient();
            if (client == null)
                {
                CLogger.logAtPriority(logTag, Log.ERROR, "sendRequestWaitForResponse -- client was null!");
                return null;
                }

            final Request req = new Request.Builder().url(url).build();
            Response response = client.newCall(req).execute();
            // A non-2xx reply is turned into an object holding only its code, e.g. 404 gives
            // {"status":404}. doInBackground then logs the code instead of treating the reply as
            // SIM data.
            if (response.isSuccessful())
                {
                String jsonstr = response.body().string();
                json = new JSONObject(jsonstr);
                } //end
            else
                {
                response.close();
                json = new JSONObject();
                json.put(STATUS, response.code());
                } //end
            } //end
        catch (Exception e)
            {
            CLogger.logAtPriorityWithThrowable(logTag, Log.ERROR, "sendRequestWaitForResponse -- problem: ", e);
            } //end

        return json;
        } //end


    private int getLogLevel()
        {
        // The value 2 equals Log.VERBOSE, so the routine progress messages log at verbose
        // priority.
        return 2;
        } //end


    @Override
    @Nullable
    @WorkerThread
    protected Boolean doInBackground(String requested_iccid)
        {
        final String logCat = this.logTag + ".doInBackground -- ";

        if (isCancelled())
            return null;

        final ServerCredentials sc = ServerCredentials.getInstance();

        // The server name comes from the shared credentials, and the ICCID is placed as the last
        // path segment of a plain HTTP URL.
        JSONObject jo = fetchJson(String.format(Locale.US, "http://%s/satellite/api/iccid/%s", sc.getServerName(), requested_iccid));

        boolean hasSimData = false;
        boolean status = false;
        if (jo != null)
            {
            hasSimData = jo.has("sim_data");
            status = jo.has(STATUS);
            } //end

        // stays null unless the 'sim_data' response could be processed
        Boolean processedData = null;
        try
            {
            if (hasSimData)
                {
                final JSONObject sim_data = jo.getJSONObject("sim_data");
                // Fields are filled only when both "sim_status" and "plan" exist. Otherwise plan
                // stays "", processedData becomes false, and iccid stays empty.
                if (sim_data.has("sim_status") && sim_data.has("plan"))
                    {
                    this.iccid = sim_data.optString("iccid", "");
                    this.simStatus = sim_data.optString("sim_status", "");
                    this.plan = sim_data.optString("plan", "");
                    // The two minute values are read after the strings. If getDouble throws here,
                    // iccid is already set but processedData stays null.
                    this.includedMinutes = sim_data.has("included_minutes") ? sim_data.getDouble("included_minutes") : 0.0;
                    this.usedMinutes = sim_data.has("used_minutes") ? sim_data.getDouble("used_minutes") : 0.0;
                    }
                // True only for a non-empty plan. A null result means the cancelled path, no
                // "sim_data", or an exception before this line.
                processedData = !TextUtils.isEmpty(this.plan);

                CLogger.logAtPriority(this.logTag, getLogLevel(), logCat + "processing usage data response; got data");
                } //end
            else if (status)
                {
                CLogger.logAtPriority(this.logTag, getLogLevel(), logCat + "no sim data; got 'status' code: " + jo.opt(STATUS));
                } //end
            } //end
        catch (Exception e)
            {
            CLogger.logAtPriorityWithThrowable(this.logTag, Log.ERROR, "Exception extracting Iridium GO! usage: ", e);
            } //end

        return processedData;
        } //end

    /**
     *
     * <p> Access the class/tag name.
     *
     * <p> This class/tag will be the SimpleName of the class in which the implementation can be found.
     *
     * @return the tag.
     */
    @NonNull
    @Override
    public String getClassname()
        { return this.logTag; }

    @Override
    protected void onPostExecute(Boolean requestCompleted)
        {
        final String logCat = this.logTag + ".onPostExecute -- ";
        OffshoreSettingsManager osm = OffshoreSettingsManager.getInstance();
        try
            {
            // The check timestamp is written on every completion, whether or not any data arrived.
            osm.saveSetting("IridiumGO_SimLastCheckTimestamp", DateUtils.unixNowUTC());
            if (!TextUtils.isEmpty(iccid))
                {
                osm.saveSetting("IridiumGO_SimLastCheckedICCID", iccid);
                osm.saveSetting("IridiumGO_SimStatus", simStatus);
                osm.saveSetting("IridiumGO_IncludedMinutes", includedMinutes);
                // Derived rather than read from the response, e.g. 100.0 included and 37.5 used
                // stores 62.5 remaining.
                osm.saveSetting("IridiumGO_RemainingMinutes", includedMinutes - usedMinutes);
                osm.saveSetting("IridiumGO_UsedMinutes", usedMinutes);
                osm.saveSetting("IridiumGO_Plan", plan);

                // Needed because iccid can be set while the result is null, when a minute value
                // fails to parse after the strings were stored.
                if (requestCompleted != null)
                    {
                    osm.saveSetting("IridiumGO_HasPlan", requestCompleted);
                    } //end
                } //end
            else if (!clearSettingsOnEmpty)
                {
                osm.resetIridiumPlanUsage();
                } //end

            BaseDownloader bd = BaseDownloader.getInstance();
            if (bd != null)
                {
                bd.notifyPropertyChanged("IridiumGO-UpdateUsagePlan");
                }
            } //end
        catch (Exception e)
            {
            CLogger.logAtPriorityWithThrowable(this.logTag, Log.ERROR, logCat + "problem setting IridiumGO Usage/Plan (SM) vars", e);
            } //end
        finally
            {
            // In finally, so the in-progress flag clears and the listener is told even if saving a
            // setting throws.
            osm.saveSetting("IridiumGO_CheckingICCID", Boolean.FALSE);
            UsageResult l = getListener();
            if (l != null)
                {
                // The listener is cleared before the callback, so a second completion or
                // cancellation path cannot notify it again.
                setListener(null);
                l.iridiumUsageCompleted();
                } //end
            else
                {
                CLogger.logAtPriority(this.logTag, Log.ERROR, logCat + "No listener set. Cleanup may not be done!");
                } //end
            } //end
        } //end



    /**
     *
     * <p> Set the listener.
     *
     * @param listener the new listener.
     */
    public void setListener(@Nullable final UsageResult listener)
        { this.listener = listener; }





    /**
     *
     * <p> Return the {@link UsageResult} listener.
     *
     * @return the listener or null if none set.
     */
    @Nullable
    @AnyThread
    private UsageResult getListener()
        { return this.listener; }


    @Override
    protected void onCancelled()
        {
        final String logCat = this.logTag + ".onCancelled -- ";
        OffshoreSettingsManager osm = OffshoreSettingsManager.getInstance();
        // Clears the same flag as onPostExecute, so a cancelled lookup does not block the next
        // check.
        osm.saveSetting("IridiumGO_CheckingICCID", Boolean.FALSE);

        UsageResult l = getListener();
        if (l != null)
            {
            setListener(null);
            l.iridiumUsageCancelled();
            } //end
        else
            {
            CLogger.logAtPriority(this.logTag, Log.ERROR, logCat + "No listener set. Cleanup may not be done!");
            } //end

        CLogger.logAtPriority(this.logTag, getLogLevel(), logCat + "done");
        } //end
    }
