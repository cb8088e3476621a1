package com.evledor.task;

import com.evledor.mobile.android.util.JsonUtils;
import org.json.JSONObject;

/**
 * <code>TaskResult</code> defines a (standard) container
 * for data exchanged from asynchronous tasks
 * with their supplicants.
 */
public class TaskResult
{
    private static final String TAG = "u";

    // default unprintable object statement
    protected static final String UNPRINTABLE = ".toString() -- FAILED to output";

    //
    // Data held
    //

    private boolean hasData;
    private JSONObject data;
    private boolean completed;
    private boolean successful;

    private void initialize (JSONObject readBuf)
    {
        // use immediate field
        setData (readBuf);
        // Every reset, including construction with data, starts neither completed nor successful
        // until set explicitly.
        completed = successful = false;
    }

    //
    // maintenance methods
    //

    /**
     * Clear data accumulated by request.
     */
    public void clear ()
    {
        // reclaim data
        JsonUtils.removeAllKeys (data);
        // re-initialize anyway
        initialize (null);
    }

    public JSONObject getData ()
    {
        return data;
    }

    /**
     * Return raw data as a string.<br>
     * Alternatively, caller can always access <code>getData()</code>
     * (result type different, format same).
     *
     * @return String rep of data, or null if no data
     */
    public String getRawData ()
    {
        // Returns null rather than an empty string when there is no data.
        String rawData = null;
        if (data != null)
        {
            rawData = data.toString ();
        }
        return rawData;
    }

    public boolean hasData ()
    {
        return hasData;
    }
    public boolean isCompleted ()
    {
        return completed;
    }
    public void setCompleted (boolean completed)
    {
        this.completed = completed;
    }
    public void setData (JSONObject readBuf)
    {
        // hasData follows data only through this setter; assigning data anywhere else would leave
        // the two out of step.
        hasData = (readBuf != null);
        data = readBuf;
    }
    public void setSuccessful (boolean passedOp)
    {
        successful = passedOp;
    }
    public boolean isSuccessful ()
    {
        return successful;
    }

    //
    // Output string
    //

    @Override
    public String toString ()
    {
        try
        {
            // check if data available to print
            String outputStr = getRawData ();
            if (outputStr == null)
            {
                // Placeholder so missing data prints visibly instead of as the word null.
                outputStr = "-null-";
            }
            // print open-brkt :: results :: data :: close-brkt
            return TAG + " = [ completed: " + isCompleted ()
                    + "; successful: " + isSuccessful ()
                    + " ; raw-data...\n" + outputStr + " ]";
        }
        catch (Exception ex)
        {
            // Printing never throws; a failure yields a fixed message.
            return TAG + ".toString() -- FAILED to output";
        }
    }

    public TaskResult (JSONObject readBuf)
    {
        initialize (readBuf);
    }
    public TaskResult ()
    {
        initialize (null);
    }
}
