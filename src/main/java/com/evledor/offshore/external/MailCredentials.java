package com.evledor.offshore.external;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.evledor.mobile.android.intro.SplashActivity;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.sm.SMNotifyChanges;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.offshore.R;
import com.evledor.offshore.ported.ServerCredentials;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;

import actionbar.ActionBarHelper;

/**
 * An activity used solely to import credentials from the XGate mail app.
 */
public class MailCredentials extends PWFragmentActivityBase {

    //+ CONSTANTS
    private static final String TAG = MailCredentials.class.getSimpleName();

    // constants for the original XGate ("mailer") scheme
    private static final String EXTRA_USERNAME = "username";
    private static final String EXTRA_PASSWORD = "password";

    private static final String APP_SCHEME = "android-app";
    //- CONSTANTS

    //+ DATA MEMBERS
    private static String password;
    private static String username;
    //- DATA MEMBERS

    //+ METHODS
    /** Extracts mail credentials from the received intent and stores them for later use.
     *
     * @return <kbd>true</kbd> if all credentials were found; <kbd>false</kbd> otherwise.
     */
    private boolean readCredentialsFromIntent () {

        Intent intent = getIntent();

        // check intent
        if (intent == null) {
            String activityName = getActivityName();
            CLogger.warn(TAG, "getBundleParams [" + activityName + "] -- intent is null!... EXITING!");
            return false;
        }

        // check for extras
        Bundle bundleParams = intent.getExtras();

        if (bundleParams == null) {
            CLogger.warn(TAG, "getBundleParams [" + getActivityName() + "] -- called without 'extras'... EXITING!");
            return false;
        }

        // extract the username...
        String tmpStr = bundleParams.getString(EXTRA_USERNAME);
        boolean foundUsername = ((tmpStr != null) && (tmpStr.length() != 0));

        if (foundUsername)
            setUsername(tmpStr);
        else
            return false;

        // ...and the password
        tmpStr = bundleParams.getString(EXTRA_PASSWORD);
        boolean foundPassword = ((tmpStr != null) && (tmpStr.length() != 0));

        if (foundPassword)
            setPassword(tmpStr);
        else
            return false;

        // indicate success
        return true;
    }
    //- METHODS

    //+ Property Getters / Setters
    private String getPassword() {
        return password;
    }

    private String getUsername() {
        return username;
    }
    //- Property Getters / Setters

    /** Calls all the relevant methods for setting the mail credentials */
    private void applyCredentials () {
        String tag = TAG + ".setCredentials";

        SMNotifyChanges.pauseUpdates(tag);

        try {
            // clear out existing credentials
            ServerCredentials.setXGateUsername("");
            ServerCredentials.setXGatePassword("");

            // set the new credentials
            ServerCredentials.setXGateUsername(getUsername());
            ServerCredentials.setXGatePassword(getPassword());

            String appIdStr = null;
            Uri referrerUri = getReferrer();

            if (referrerUri != null) {
                // retrieve the scheme (if there is one)
                String scheme = referrerUri.getScheme();
                boolean knownScheme = APP_SCHEME.equals(scheme);

                if (knownScheme)
                    // retrieve the host
                    appIdStr = referrerUri.getHost();
            }

            boolean appIdStrFound = ((appIdStr != null) && (appIdStr.length() != 0));

            if (appIdStrFound)
                OffshoreSettingsManager.saveSetting("XGate_AppIdentifier", appIdStr);
        } catch (Exception e) {
            CLogger.errorWithThrowable(TAG, "problem in setCredentials", e);
        } finally {
            SMNotifyChanges.resumeUpdates(tag);
        }

        if (!ServerCredentials.hasXGateCredentials())
            CLogger.unconditionalInfo(TAG, "WARNING: setCredentials -- one (or both) of the mail credentials were empty/invalid.");
    }

    private void setPassword(String pwrd) {
        password = pwrd;
    }

    private void setUsername(String usrname) {
        username = usrname;
    }

    /** Initializes the application defaults needed for XGate operation */
    private void applyXGateDefaults () {
        boolean applied = false;

        try {
            // check if we've already attempted to setup the XGate defaults
            applied = SettingsManager.getSettingAsBoolean("XGate_DefaultsApplied");
        } catch (Exception key_not_found) {
            CLogger.error(TAG, "setXGateDefaults; problem getting key: " + "XGate_DefaultsApplied");
            applied = false;
        }

        if (!applied) {
            OffshoreSettingsManager.addOffshoreDownloadDefaults();
            OffshoreSettingsManager.saveSetting("XGate_DefaultsApplied", Boolean.TRUE);
        }
    }

    private void startMainActivity () {
        // re-launch app from the splash activity, on a fresh task
        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);

        new StringBuilder().append(this.getActivityName()).append(".startMainActivity -- starting 'PWDownloaderActivity' activity");
    }

    @Override
    public String getDefaultTitle () {
        return "";
    }

    @Override
    protected void loadLayout() {
        setContentView(R.layout.processing);
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar2();
    }

    @Override
    protected void onResume () {
        super.onResume();

        // must delay processing so other initializations have an opportunity to be run!
        Runnable task = new Runnable() {
            private static final String TASK_TAG = "T-Import";

            @Override
            public void run () {
                final String previousName = Thread.currentThread().getName();
                try {
                    // set the task name (for debug purposes)
                    Thread.currentThread().setName(TASK_TAG);

                    // retrieve mail credentials passed to us
                    boolean credentialsAvail = readCredentialsFromIntent();

                    if (credentialsAvail) {
                        applyCredentials();
                        applyXGateDefaults();
                        startMainActivity ();
                    } else {
                        CLogger.unconditionalInfo(TAG, "getCredentials -- problem with bundle. Exiting!");
                        logDebug("One or more mising mail credentials");
                    }

                    finish();

                } catch (Exception e) {
                    CLogger.errorWithThrowable(TAG, "Problem in T-Import", e);
                }
                Thread.currentThread().setName(previousName);
            }
        };

        Handler handler = createMainHandler();

        if (handler != null) {
            try {
                // post the task so it can be run
                handler.postDelayed(task, 1000L);
            } catch (Exception e) {
                CLogger.errorWithThrowable(TAG, "problem in onResume", e);
            }
        } else
            CLogger.warn(TAG, "handler was null! Task not run.");
    }

    @Override
    public void setupActionBar2() {
        ActionBarHelper.configure(this, this.getDefaultTitle(), getActionBarTitleOverride(),
                false, false, TAG + ".setupActionBar()");
    }
}
