/*
 * Singleton exposing native open, read and clear operations from pw-native. The static initializer
 * loads the library before creating the sole instance. The protected helpers produce random UUID
 * strings and list a directory's entry names as a JSON array.
 */
package com.evledor.interop;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;

import java.io.File;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GribManager extends AppData
{
    private static final GribManager _instance;
    private static final String      TAG      = "GribManager";

    static
    {
        System.loadLibrary("pw-native");
        _instance = new GribManager();
    }


    protected GribManager()
    {
        super("GribManager C++ interop");
    }

    public static GribManager instance()
    {
        return _instance;
    }

    // ---------------------------------------------------------------------------------------------
    // Interface to PWN

    public native
    void clearGribs();

    public native
    JSONObject openGrib(String path);

    public native
    byte[] readData(String id, String key);

    // ---------------------------------------------------------------------------------------------
    // Interface to Native Layer

    protected String generateUUID()
    {
        return UUID.randomUUID().toString();
    }

    protected JSONArray enumeratePaths(String dir)
    {
        if (dir != null)
        {
            try
            {
                // File.list gives bare names, not full paths, and returns null when dir is not a
                // readable directory. A null dir, a null list and a JSON failure all fall back to
                // an empty array.
                String[] ff = new File(dir).list();

                if (ff != null)
                    return new JSONArray(ff);
            }
            catch (JSONException e)
            {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "enumeratePaths -- problem: ", e);
            }
        }

        return new JSONArray();
    }
}
