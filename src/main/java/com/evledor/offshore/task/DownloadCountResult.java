/*
 * Holds a task result made of a grib count, a count of other items and a success flag. The
 * no-argument constructor and clear set both counts to zero and success to false, while the
 * three-argument constructor sets all three values. hasItems is true when the two counts add up to
 * more than zero.
 */
package com.evledor.offshore.task;

import com.evledor.task.TaskResult;

public class DownloadCountResult extends TaskResult
{
    // ==   constants
    private static final String TAG = "c";

    // ==   fields

    private boolean succeeded;
    private int gribCount;
    private int otherCount;

    private void reset( int gribs, int others )
    {
        // reset always clears succeeded, which is why the three-argument constructor assigns it
        // afterwards.
        succeeded = false;
        gribCount = gribs;
        otherCount = others;
    }

    public DownloadCountResult()
    {
        super( null );
        reset( 0, 0 );
    }

    public DownloadCountResult( int gribCount, int otherCount, boolean succeeded )
    {
        super( null );
        reset( gribCount, otherCount );

        this.succeeded = succeeded;
    }

    private int total()
    {
        return( gribCount + otherCount );
    }

    @Override
    public void clear()
    {
        reset( 0, 0 );
        // Resets the local counts and flag before the superclass clears its own state.
        super.clear();
    }

    @Override
    public boolean isSuccessful()
    {
        return succeeded;
    }

    public int getGribCount()
    {
        return gribCount;
    }

    public boolean hasItems()
    {
        // Example: 0 gribs and 2 others give a total of 2, so hasItems is true even with no gribs.
        return( total() > 0);
    }

    public int getOtherCount()
    {
        return otherCount;
    }

    @Override
    public String toString()
    {
        String status = TAG + " = [ completed: " + isCompleted() + " ; success: " + isSuccessful() + " ; gribs: "
        + getGribCount() + " ; others: " + getOtherCount() + " ]";
        return( status );
    }

}
