package com.evledor.interop;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evledor.mobile.android.util.CLogger;

/**
 * Singleton that drives the native layer with a periodic update at 100ms intervals.
 * A handler/runnable reposts itself repeatedly once startRunLoop() is invoked;
 * it runs on the main/UI thread.
 */
public class Native extends AppData
{
    private static final String TAG = Native.class.getSimpleName();
    private static Native _instance;

    static {
        System.loadLibrary("pw-native");
        _instance = new Native();
    }

    private Native() {
        super("Native");
    }

    public static Native instance() {
        return _instance;
    }

    /**
     * returns name of this Native instance
     */
    public String getName() {
        return _name;
    }

    public void initialise()
    {
        nativeInitialise();
    }

    private Handler _updateHandler;
    private Runnable _updateRunnable;

    /**
     * The handler is made only once, so repeated calls do not stack update loops.
     * nativeStartThreads still runs on every call.
     */
    public void startRunLoop()
    {
        if (_updateHandler == null) {
            _updateHandler = new Handler(Looper.getMainLooper());
            _updateRunnable = new Runnable() {
                private final String RUN_TAG = "R-Native-nativeUpdate";

                @Override
                public void run() {
                    nativeUpdate();

                    // Reposts only while the handler is set and this runnable is the current one. After stopRunLoop, one tick that is
                    // already queued may still call nativeUpdate.
                    if (_updateHandler != null && _updateRunnable == this) {
                        _updateHandler.postDelayed(_updateRunnable, 100); // every 1/10 second
                    }
                }
            };

            // If posting fails, the error is logged and the threads are still started.
            try {
                _updateHandler.postDelayed(_updateRunnable, 100);
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "startRunLoop -- problem: ", e);
            }
        }

        nativeStartThreads();
    }

    /**
     * Threads are stopped before the loop is cleared. A later startRunLoop builds a new handler.
     */
    public void stopRunLoop()
    {
        nativeStopThreads();

        if (_updateHandler != null)
        {
            _updateHandler = null;
            _updateRunnable=null;
        }
    }

    private native
    void nativeInitialise();

    private native
    void nativeStartThreads();

    private native
    void nativeStopThreads();

    private native
    void nativeUpdate();
}
