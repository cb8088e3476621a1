package com.evledor.task;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.JsonUtils;
import org.json.JSONObject;

/**
 * <code>ParsedTaskResponse</code> merges data exchanged by BE,
 * by parsing received-data if necessary to extract common fields.<br><br>
 * <i>Both</i> raw version and parsed version are saved,
 * to not constrain use (and allow access as if both available).
 */
public class ParsedTaskResponse extends HttpTaskResult
{
    private static final String TAG = "r";

    private String status;
    private String error;
    private JSONObject dataObj;
    private JSONObject dataT;
    private JSONObject settings;

    // save if received-data has been parsed
    protected boolean parsed;

    // set once the response's data has been handled
    private boolean processed;

    /**
     * Completed is passed as true with no data; parsing waits until data is present.
     */
    public ParsedTaskResponse ()
    {
        super (true, null);
    }

    /**
     * Parse received-data (if available and not already parsed),
     * to fill part fields
     */
    private void parseReceivedData ()
    {
        // Parses lazily and only once. With no data, parsed stays false, so a later call parses
        // once data arrives.
        if (!parsed)
        {
            try
            {
                JSONObject rawObj = getData ();
                // something was received?
                if (rawObj != null)
                {
                    // get fields (if present)
                    status = rawObj.optString ("status", null);
                    error = rawObj.optString ("error", null);
                    // optJSONObject yields null when the key is missing or holds no object, so
                    // each JSON field may be null.
                    dataObj = rawObj.optJSONObject ("data");
                    dataT = rawObj.optJSONObject ("dataT");
                    settings = rawObj.optJSONObject ("settings");

                    // mark parsed
                    parsed = true;
                }
            }
            catch (Exception ex)
            {
                // On failure parsed stays false, so the next getter retries the parse.
                CLogger.errorWithThrowable (TAG,
                        "problem in parseReceivedData", ex);
            }
        }
    }

    @Override
    public void clear ()
    {
        // Resetting the flag makes the next getter parse again from whatever data is set
        // afterwards.
        parsed = false;

        status = null;
        error = null;

        // reclaim JSON data fields
        JsonUtils.removeAllKeys (dataObj);
        dataObj = null;
        JsonUtils.removeAllKeys (dataT);
        dataT = null;
        JsonUtils.removeAllKeys (settings);
        settings = null;

        // Own fields are emptied before the base data is cleared.
        super.clear ();
    }

    public void setProcessed (boolean processed)
    {
        this.processed = processed;
    }

    public JSONObject getSettings ()
    {
        // Settings are only filled by parsing, so this call must come before the return.
        parseReceivedData ();
        return settings;
    }

    //
    // Output string
    //

    @Override
    public String toString ()
    {
        // Does not trigger parsing, so before the first getter only the parsed flag is shown.
        try
        {
            StringBuilder outBuf = new StringBuilder ();
            // info (+parsed)
            outBuf.append (" (parsed? ").append (parsed).append (") (processed? ").append (processed).append (") ; ");

            // common fields
            if (status != null)
            {
                outBuf.append ("status: '").append (status).append ("' ; ");
            }
            if (error != null)
            {
                outBuf.append ("error: '").append (error).append ("' ; ");
            }
            if (dataObj != null)
            {
                outBuf.append ("dataObj: '").append (dataObj.toString ())
                        .append ("' ; ");
            }
            if (dataT != null)
            {
                outBuf.append ("dataTObj: '").append (dataT.toString ())
                        .append ("' ; ");
            }
            if (settings != null)
            {
                outBuf.append ("settingsObj: '")
                        .append (settings.toString ()).append ("' ; ");
            }

            // append super info (after closing bracket)
            String superInfo = " ; <super>...\n" + super.toString ();

            // Any exception while building falls back to a fixed message instead of propagating.
            return TAG + " = [ " + outBuf + " ]" + superInfo;
        }
        catch (Exception ex)
        {
            return TAG + ".toString() -- FAILED to output";
        }
    }

    public ParsedTaskResponse (boolean completed, JSONObject data)
    {
        super (completed, data);

        parsed = false;
    }
}
