/*
 * Reports network connectivity to a NetworkChangeListener. Each broadcast asks ConnectivityManager
 * for the current state through isConnected. onReceive passes the result to the listener on the
 * first broadcast, and after that only when it differs from the last value it reported. That last
 * value is kept per receiver instance, so separate receivers keep separate histories.
 */
package com.evledor.offshore.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.evledor.mobile.android.util.CLogger;

import app.files.NetworkChangeListener;

public class ConnectivityReceiver extends BroadcastReceiver {
    private static final String TAG = "ConnectivityReceiver";

    private enum ConnectionState {
        UNKNOWN,
        CONNECTED,
        NOT_CONNECTED
    }

    // class members
    private NetworkChangeListener listener = null;
    /**
     * Starts as UNKNOWN so the first broadcast is always reported; after that it holds the last
     * value passed to the listener.
     */
    private ConnectionState state;

    // methods
    public ConnectivityReceiver(NetworkChangeListener listener) {
        this.listener = listener;
        state = ConnectionState.UNKNOWN;
    }

    /**
     * Static, so callers can use it without a receiver instance. A network that is still
     * connecting counts as connected. A null context, a null ConnectivityManager or no active
     * network each give false.
     */
    public static boolean isConnected(final Context context) {
        // check if we have a connection or not
        if (context == null) {
            String msg = "ConnectivityReceiver.isConnected -- 'context' is null. Returning FALSE";
            CLogger.logAtPriority(TAG, Log.ERROR, msg);
            return false;       // 'false' means NO connectivity
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            String msg = "ConnectivityReceiver.isConnected -- 'cm' is null. Returning FALSE";
            CLogger.logAtPriority(TAG, Log.ERROR, msg);
            return false;       // 'false' means NO connectivity
        }

        NetworkInfo info = cm.getActiveNetworkInfo();
        boolean connected = (info != null && info.isConnectedOrConnecting());
        return connected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener, the broadcast is dropped and state stays as it was.
        if (listener == null) {
            String msg = "ConnectivityReceiver.onReceive -- NO listener set. Exiting!";
            CLogger.logAtPriority(TAG, Log.ERROR, msg);
            return;
        }

        boolean connected = ConnectivityReceiver.isConnected(context);

        // only report the FIRST time, otherwise report ONLY when state is CHANGING.
        if (ConnectionState.UNKNOWN == state) {
            // ConnectionState was UNKNOWN; Report it!
            listener.onNetworkConnectionChanged(connected);
            // State is updated only after the listener returns, so if the listener throws, the
            // same result is reported again on the next broadcast.
            state = (connected ? ConnectionState.CONNECTED : ConnectionState.NOT_CONNECTED);
            return;
        }

        // Example: after true has been reported, another true broadcast returns here; a following
        // false falls through to the report below and sets state to NOT_CONNECTED.
        if (connected && (ConnectionState.CONNECTED == state)) return;       // still CONNECTED
        if (!connected && (ConnectionState.NOT_CONNECTED == state)) return;  // still NOT-CONNECTED

        // ConnectionState changed; Report it!
        listener.onNetworkConnectionChanged(connected);
        state = (connected ? ConnectionState.CONNECTED : ConnectionState.NOT_CONNECTED);
    }
}
