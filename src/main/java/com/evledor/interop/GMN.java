/*
 * Drives a native dialler through the pw-native library, which the static initializer loads before
 * any instance exists. The constructor creates the native side, and close tears it down. runTests
 * schedules a self-reposting task on the main looper every 250 ms. That task polls status, dials
 * up, hangs up and finally closes, logging each step under the instance name. A volatile stop flag
 * set by close ends the loop. The nested subclasses differ only in the name they pass in.
 */
package com.evledor.interop;

import android.os.Handler;
import android.os.Looper;

import com.evledor.offshore.ported.DiallerStatus;

import java.text.MessageFormat;

public class GMN extends AppData implements IDiallerInterface {
    private static final String TAG  = GMN.class.getSimpleName();

    private Handler  _updateHandler;
    private Runnable _updateRunnable;
    /**
     * Volatile so that a close from another thread is seen by the task running on the main looper.
     */
    private volatile boolean _stopTests;

    static
    {
        System.loadLibrary("pw-native");
    }

    public GMN(String name)
    {
        super(name);
        create();
    }

    @Override
    public void close()
    {
        _stopTests = true;
        _updateHandler = null;
        _updateRunnable= null;
        destroy();
    }

    // ---------------------------------------------------------------------------------------------

    int statusCounter = 0;

    public void runTests()
    {
        _updateHandler  = new Handler(Looper.getMainLooper());
        _updateRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (_stopTests)
                    return;
                // Reposts only while testStep returns true and close has not cleared the handler
                // and runnable.
                if (testStep())
                {
                    if ((_updateHandler != null) && (_updateRunnable != null))
                        _updateHandler.postDelayed(_updateRunnable, 250); // every 1/4 second
                }
            }
        };

        _updateHandler.postDelayed(_updateRunnable, 250);
    }

    private boolean testStep()
    {
        if (statusCounter == 0)
        {
            logTo(_name, "Starting Tests",0);
        }

        if (statusCounter < 800)
        {
            DiallerStatus currentStatus = getCurrentStatus();
            double connectionTime = getConnectionTime();

            logTo(_name, MessageFormat.format("{0} CurrentStatus = {1}, ConnectionTime = {2}", statusCounter, currentStatus, connectionTime),0);

            // Every fourth tick, starting at tick 0, also asks the native side for a fresh status.
            if ((statusCounter % 4) == 0)
            {
                status();
                logTo(_name, MessageFormat.format("{0} ... (*status*)", statusCounter), 0);
            }
        }

        if (statusCounter == 40)
        {
            dialup();
            String configType = (String)get("Optimizer_ConnectionType");
            logTo(_name, MessageFormat.format("{0} ... (*dialup*) using [Optimizer_ConnectionType = {1}]", statusCounter, configType), 0);
        }

        if (statusCounter == 600)
        {
            hangup();
            logTo(_name, MessageFormat.format("{0} ... (*hangup*)", statusCounter), 0);
        }

        if (statusCounter == 720)
        {
            // Closing sets the stop flag, and returning false ensures no further tick is
            // scheduled.
            close();
            logTo(_name, MessageFormat.format("{0} Tests Complete (*close*)", statusCounter), 0);
            return false; // end of test
        }

        statusCounter ++;

        if (_stopTests)
        {
            logTo(_name, MessageFormat.format("{0} Aborted tests", statusCounter),0);
        }

        // Returning false after an external close ends the repost chain.
        return !_stopTests;
	}

    // ---------------------------------------------------------------------------------------------


    public DiallerStatus getCurrentStatus()
    {
        // Converts the native integer status code into the enum.
        return DiallerStatus.valueOf(getCurrentStatusInt());
    }

    public String getName()
    {
        return _name;
    }

    private native
    void create(

    );

    private native
    void destroy(

    );

    public native
    void dialup(

    );

    public native
    void status(

    );

    public native
    void applySettings(

    );

    public native
    void verifySettings();

    public native
    double getConnectionTime();

    private native
    int getCurrentStatusInt();

    public native
    void hangup();



    public static class OptimizerInterface extends GMN {
        public OptimizerInterface() {
            super("Optimizer");
        }
    }

    public static class SatFiInterface extends GMN {
        public SatFiInterface() {
            super("SatFi");
        }
    }

    public static class XGateInterface extends GMN {
        public XGateInterface() {
            super("XGate");
        }
    }
}
