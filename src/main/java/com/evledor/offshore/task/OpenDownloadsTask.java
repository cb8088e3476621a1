/*
 * Stops the shared downloader in the background and collects the grib and page lists it returns.
 * It then pushes the grib bounds and sends the page list and grib names through ServerCredentials.
 * doInBackground wraps loadDownloads, so even when an exception occurs a completed
 * DownloadCountResult comes back. onPostExecute shows an importing toast when that result has
 * items and logs the time elapsed since the constructor ran.
 */
package com.evledor.offshore.task;

import android.util.Log;

import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.JsonUtils;
import com.evledor.offshore.dwnld.DownloadOwner;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.ported.Downloader;
import com.evledor.offshore.ported.ServerCredentials;
import com.evledor.task.TaskResult;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenDownloadsTask extends OffshoreTask
{
    private static String TAG = "OpenDownloadsTask";
    private long startTime;

    public OpenDownloadsTask()
    {
        init();

        startTime = System.currentTimeMillis();
    }

    private void init() {
    }


    /**
     * @see OffshoreTask#doInBackground(Void)
     */
    @Override
    protected DownloadCountResult doInBackground( Void notUsed )
    {
        // If loadDownloads throws, this empty result is returned, so onPostExecute still receives
        // zero counts with success false.
        DownloadCountResult downloadResult = new DownloadCountResult( );
        try
        {
            downloadResult = loadDownloads();
        }
        catch( Exception e )
        {
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "problem in doInBackground", e );
        }
        finally
        {
            // Runs in finally, so the result is marked completed on both the success and the
            // failure path.
            downloadResult.setCompleted( true );
        }

        String msg = "Moving onto onPostExecute() for " + describe();
        
        return( downloadResult );
    }

    /**
     * @see OffshoreTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute( TaskResult taskResult  )
    {
        DownloadCountResult result = null;
        // instanceof also rejects null, which leaves result null and skips the toast.
        if( taskResult instanceof DownloadCountResult )
        {
            result = (DownloadCountResult) taskResult;
        }

        // test 'notify flag'
        boolean processed__true = ( result != null ) && ( result.hasItems() );
        if( processed__true )
        {
            AppUtils.showToastFromFrontmost( "Importing downloads, please wait." );
        }

        // The toast decision is made before the base task's post-execute handling runs.
        super.onPostExecute( taskResult );

        AppUtils.logElapsedTime( startTime, TAG, "onPostExecute -- finished" );
    }

    // /////////////////////////////////////////////////////////////////
    // -- overridden implementation of parent versions
    
    @Override 
    protected void cleanup()
    {
        String msg = "cleanup() done for: " + TAG + describe();
        init();
        
        super.cleanup();
    }

    //=================================================================
    // -- implementation of internal methods
    
    private DownloadCountResult loadDownloads()
    {
        DownloadCountResult downloadResult = new DownloadCountResult( );

        BaseDownloader downloader = Downloader.getSingleton();
        if( downloader == null )
        {
            // With no downloader singleton, the zero-count unsuccessful result is returned and
            // nothing is sent.
            return( downloadResult );
        }

        // The returned object is read for a required "gribs" array and an optional "pages" array.
        JSONObject downloadList = downloader.stopDownloads();

        JSONArray gribList = null;
        List<String> pages = null;
        JSONArray names = null;
        int gribCount = 0;
        int nonGribCount = 0;
        if( downloadList != null )
        {
            try
            {
                // getJSONArray throws if "gribs" is missing or is not an array. The catch below
                // then returns the empty unsuccessful result before anything is sent.
                gribList = downloadList.getJSONArray( "gribs" );

                gribCount = ( gribList == null ) ? 0 : gribList.length();
                if( gribCount != 0 )
                {
                    CLogger.logAtPriority( TAG, Log.WARN, "loadDownloadsTogether -- " + gribCount + " gribs (having content) in download list" );
                    names = DownloadOwner.collectNames( gribList );
                }
                else
                {
                    CLogger.logAtPriority( TAG, Log.WARN, "loadDownloadsTogether -- No gribs to load! Is this correct?" );

                    // With no gribs, an empty names array is sent instead of collected names.
                    names = new JSONArray();
                }

                // optJSONArray gives null for a missing key, which leaves pages null and
                // nonGribCount zero.
                JSONArray pagesJson = downloadList.optJSONArray( "pages" );
                if( pagesJson != null )
                {
                    nonGribCount = ( pagesJson == null ) ? 0 : pagesJson.length();
                    pages = JsonUtils.toStringList( pagesJson );
                }
            }
            catch( Exception e )
            {
                CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "problem in loadDownloadsTogether; 'stoppingDownloads' failed!?", e );
                return( downloadResult );
            }
        }

        // push the grib bounds before sending the pages and names
        DownloadOwner.updateGribBoundsForOffshore( gribList );

        // When downloadList itself is null, this still runs with null pages and names, and the
        // result below reports success with zero counts.
        ServerCredentials.getInstance().sendStringArray( pages, names );

        // Example: 3 gribs and 2 pages give counts of 3 and 2 with success true, so hasItems makes
        // onPostExecute show the toast.
        downloadResult = new DownloadCountResult( gribCount, nonGribCount, true );

        return downloadResult;
    }

}
