package com.evledor.mobile.android.testserver;

import app.constants.AppConstants;

import com.evledor.offshore.ported.ServerCredentials;

/**
 * The server the app talks to while it is not on the live site: its index in the test server
 * list, and its base URL.
 */
public class TestServerConfig {
    public static final int ORC_OK_DIALOG = AppConstants.ORC_OK_DIALOG;

    public static void setServerIndex(int index) {
        AppConstants.setTestServerIndex(index);
    }

    /** Base URL of the server the downloads go to, from the server settings. */
    public static String getHostUrl() {
        return "https://" + ServerCredentials.getServerName();
    }
}
