/*
 * Calls stopDownloads on the ServerCredentials instance in the background, then stores the
 * Internal_TileIndexesBuilt setting as true. The result is marked completed even if either step
 * throws. onPostExecute reports completion to a connected SplashActivity, or logs an error for any
 * other or absent listener, then runs cleanup before the base handling.
 */
package com.evledor.offshore.task;

import com.evledor.mobile.android.intro.SplashActivity;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.offshore.ported.ServerCredentials;
import com.evledor.task.BaseNetworkTask;
import com.evledor.task.TaskCallback;
import com.evledor.task.TaskResult;

public class TileIndexBuildTask extends BaseNetworkTask
{
    //
    // - constants
    //
    public static String classTag = "a";

    @Override
    public String getClassname() {
        return( classTag );
    }

    public TileIndexBuildTask()
    {
        init();
    }

    private void init() {
    }

    /**
     * @see BaseNetworkTask#doInBackground(Void)
     */
    @Override
    protected TaskResult doInBackground(Void unused)
    {
        TaskResult taskResult = new TaskResult( null );
        try
        {
            ServerCredentials.getInstance().stopDownloads();

            // - record that the tile indexes have been built
            SettingsManager.addSetting2( "Internal_TileIndexesBuilt", Boolean.TRUE, classTag + ".doInBackground", RequestSource.NATIVE, null );
        }
        catch( Exception e )
        {
            // If stopDownloads throws, the setting is never written, yet the result is still
            // completed. The splash screen is therefore told processing finished.
            CLogger.errorWithThrowable(classTag, "problem in doInBackground", e);
        }
        finally
        {
            // mark as 'done'
            taskResult.setCompleted( true );
        }
        return( taskResult );
    }

    /**
     * @see BaseNetworkTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute( TaskResult taskResult )
    {
        TaskCallback listener = getConnectedListener();
        // instanceof is false for a null listener, so a disconnected task falls through to the
        // error log.
        if( listener instanceof SplashActivity )
        {
            ((SplashActivity)listener ).processingFinished( taskResult.isCompleted() );
        }
        else
        {
            CLogger.error( classTag, "onPostExecute -- activity disconnected" );
        }

        // cleanup
        cleanup();

        // cleanup has already run at this point, before the base task's onPostExecute.
        super.onPostExecute( taskResult );
    }
}
