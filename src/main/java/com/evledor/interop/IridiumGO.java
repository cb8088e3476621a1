/*
 * Native-backed IridiumGO dialler held as one shared instance. The static initializer creates it
 * after pw-native is loaded so its native methods can bind. Dialler commands go straight to native
 * code, while get and set come from AppData. The private test routine dials at most once, when
 * settings show a signal strength of at least 4 and an unknown connection status. It also requests
 * status on every fourth call and hangs up on the 80th.
 */
package com.evledor.interop;

import android.util.Log;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.ported.IGConnectionStatus;

public class IridiumGO extends AppData implements IDiallerInterface {
    private static final String TAG = IridiumGO.class.getSimpleName();
    private static final IridiumGO _instance;

    static {
        System.loadLibrary("pw-native");
        _instance = new IridiumGO("IridiumGO");
    }

    public static IridiumGO instance() {
        return _instance;
    }


    protected IridiumGO(String name) {
        super(name);
    }

    public String getName() {
        return _name;
    }

    @Override
    public void close() {
    }

    boolean hasAttemptedConnection = false;
    int statusCounter = 0;

    private void tests() {
        try {
            // The flag is set before dialup, so a dialup that throws is not retried.
            if (!hasAttemptedConnection) {
                long signalStrength = SettingsManager.getSettingAsLongOrDefault("IridiumGO_SignalStrength", 0);
                if (signalStrength >= 4) {
                    long connectionStatus = SettingsManager.getSettingAsLongOrDefault("IridiumGO_ConnectionStatus", IGConnectionStatus.UNKNOWN.code);
                    if (connectionStatus == IGConnectionStatus.UNKNOWN.code) {
                        hasAttemptedConnection = true;
                        dialup();
                    }
                }
            }
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "tests -- problem: ", e);
        }

        statusCounter++;

        if ((statusCounter % 4) == 0)
        {
            status();
        }

        if (statusCounter == 80)
        {
            hangup();
        }
    }


    public native
    void applySettings();

    public native
    void dialup();

    public native
    void hangup();

    public native
    void status();

    public native
    void verifySettings();
}
