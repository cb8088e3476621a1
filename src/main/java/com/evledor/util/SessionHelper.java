/*
 * Stores or clears the user's session id in PwSettings for native code. setSession is the only
 * entry point that writes: a non-empty id goes to saveSession, which stores it and marks the user
 * logged in, and null or empty goes to clearSession. Failures in either path are logged and not
 * thrown. getSessionUser reads the session id back through SettingsManager.
 */
package com.evledor.util;

import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;

import app.settings.PwSettings;

/**
 * SessionHelper - support class for maintaining the user session for native code.
 */
public class SessionHelper {

    private static final String TAG = "SessionHelper";

    /*======================================================================================================================
     * clearSession
     *
     * Clear session.
     *----------------------------------------------------------------------------------------------------------------------*/
    private static void clearSession() {
        PwSettings settings = PwSettings.getInstance();
        try {
            // Only the session id is cleared here; the logged-in flag set by saveSession is not
            // changed on this path.
            settings.clearSessionId();
            CLogger.logAtPriority(TAG, Log.VERBOSE, "SessionHelper.clearSession -- done");
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "SessionHelper.clearSession -- problem updating session: ", e);
        }
    } // clearSession
    
    public static String getSessionUser() {
        OffshoreSettingsManager.getInstance();
        // Returns SettingsManager's session id, not a user name.
        return SettingsManager.getSessionId();
    }

    /*======================================================================================================================
     * setSession
     *
     * Saves the session when sessionId is non-empty, otherwise clears it.
     *
     */
    public static void setSession(String sessionId) {

        // isEmpty covers both null and "", so passing either clears the session.
        if (!TextUtils.isEmpty(sessionId)) {
            saveSession(sessionId);
        } else {
            clearSession();
        }
    } // setSession

    /*======================================================================================================================
     * saveSession
     *
     * Save session.
     *----------------------------------------------------------------------------------------------------------------------*/
    private static void saveSession(String sessionId) {

        PwSettings settings = PwSettings.getInstance();

        try {
            settings.setSessionId(sessionId);
            // saveSession is reached only with a non-empty id, so this always sets the logged-in
            // flag to true here.
            settings.setLoggedIn(!TextUtils.isEmpty(sessionId));
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "SessionHelper.updateSession -- problem updating session: ", e);
        }
    } // saveSession
}
