/*
 * Base class for background network tasks. It holds an accumulated error text and a weakly held
 * callback listener, and offers helpers that prepare an HttpURLConnection: connect and read
 * timeouts, a session cookie from PwSettings, and a process-wide user agent. Subclasses supply
 * getClassname and do the real work in doInBackground; the default here only logs an error. When
 * the task finishes, onPostExecute removes it from the app's task list, clears the result, and
 * drops the listener and the error text.
 */
package com.evledor.task;

import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.web.CookieHelper;
import com.evledor.offshore.OffshoreApp;

import app.settings.PwSettings;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

public abstract class BaseNetworkTask extends AsyncTaskBase<Void, Integer, TaskResult> {
    public static final String PROBLEM = "Sorry, a problem occurred: ";
    public static final String ERROR_SEPARATOR = " ## ";
    /**
     * The value is in milliseconds, as HttpURLConnection expects: 120000 ms is two minutes, and
     * the connect timeout below is one minute. The add methods read these through getPWReadTimeout
     * and getPWConnectTimeout, so a subclass can change them by overriding those getters.
     */
    public static final int READ_TIMEOUT = 120000;
    public static final int CONNECT_TIMEOUT = 60000;
    private static final String TAG = "b";
    /**
     * Held weakly so that a running task does not keep its listener, and whatever the listener
     * references, from being garbage collected.
     */
    private WeakReference<TaskCallback> mWeakRefListener;
    protected boolean mCompleteCalled;
    /**
     * setError and init keep this non-null, but cleanup sets it to null, so getError can return
     * null once the task has finished.
     */
    private String mError;
    private int mItemCount;

    public BaseNetworkTask() {
        init();
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public abstract String getClassname();

    //--------------------------------------------------------------------------------------------
    private int getItemCount() {
        return mItemCount;
    }

    //--------------------------------------------------------------------------------------------
    private void init() {
        setError("");
        setItemCount(0);
    }

    //--------------------------------------------------------------------------------------------
    private void setItemCount(int value) {
        mItemCount = value;
    }

    //--------------------------------------------------------------------------------------------
    public void addConnectTimeout(final HttpURLConnection urlConnection) {
        urlConnection.setConnectTimeout(getPWConnectTimeout());
    }

    //--------------------------------------------------------------------------------------------
    public void addReadTimeout(final HttpURLConnection urlConnection) {
        urlConnection.setReadTimeout(getPWReadTimeout());
    }

    //--------------------------------------------------------------------------------------------
    public void addSessionId(final HttpURLConnection urlConnection) {
        PwSettings settings = PwSettings.getInstance();

        // Add the session cookie if we have one
        String sessionid = settings.getSessionId();
        if (sessionid != null && sessionid.length() > 0) {
            // Produces a header such as 'Cookie: sessionid=abc'. addRequestProperty adds this
            // value alongside any Cookie value already set on the connection instead of replacing
            // it.
            urlConnection.addRequestProperty( "Cookie", ("sessionid=" + sessionid) );
        }
    }

    //--------------------------------------------------------------------------------------------
    public void addUserAgent() {
        String userAgent = "";

        // Prefix for the UserAgent
        final String userAgentPrefix = getUserAgentPrefix();

        // A null or empty prefix leaves userAgent as the empty string. DeviceRegistrationTask
        // returns null here, so it uses only the value from settings.
        if (userAgentPrefix != null && userAgentPrefix.length() > 0) {
            userAgent = userAgentPrefix;
        }

        // Add the UserAgent value
        final String userAgentSeting = getUserAgentFromSettings();

        // The prefix is never applied on its own: if the settings value is null or empty, nothing
        // is set, even when a prefix exists. For example, prefix 'P/' and setting 'X' give 'P/X'.
        if (userAgentSeting != null && userAgentSeting.length() > 0) {
            // The combined value goes into the JVM-wide http.agent system property rather than
            // onto one connection. It therefore stays in effect for later requests anywhere in the
            // process that read that property.
            userAgent += userAgentSeting;

            // Now add it to the request
            System.getProperties().put("http.agent", userAgent);
        } else {
            CLogger.warn(TAG, getClassname() + "addUserAgent -- did not add useragent to request! Default useragent will be used instead");
        }
    }

    //--------------------------------------------------------------------------------------------
    protected void cleanup() {
        disconnectFromListener();
        mError = null;
    }

    //--------------------------------------------------------------------------------------------
    public void connectToListener(TaskCallback listener) {
        // Any previous listener is dropped first, so a task has at most one listener. Passing null
        // therefore leaves the task with none, after logging a warning.
        disconnectFromListener();

        if (null == listener) {
            CLogger.warn(TAG, "connectToListener -- 'owner' is null! Prefer 'disconnectFromListener()' to passing null");
            return;
        }

        mWeakRefListener = new WeakReference<>(listener);
    }

    //--------------------------------------------------------------------------------------------
    public void disconnectFromListener() {
        // Can be called repeatedly; with no listener attached it changes nothing.
        if (null != mWeakRefListener) {
            mWeakRefListener.clear();
            mWeakRefListener = null;
        }

        String msg = getClassname() + " -- Disconnected from listener (ignore duplicate messages)";
    }

    //--------------------------------------------------------------------------------------------
    public TaskCallback getConnectedListener() {
        // Returns null both when no listener was connected and when the weakly held listener has
        // already been collected, so callers must check the result.
        return (null != mWeakRefListener) ? mWeakRefListener.get() : null;
    }

    //--------------------------------------------------------------------------------------------
    public String getError() {
        return mError;
    }

    public int getPWConnectTimeout() {
        return CONNECT_TIMEOUT;
    }

    public int getPWReadTimeout() {
        return READ_TIMEOUT;
    }

    /**
     * Return the user-agent from app settings.
     *
     * @return the user-agent from app settings.
     */
    protected String getUserAgentFromSettings() {
        PwSettings settings = PwSettings.getInstance();
        return settings.getUserAgent();
    }

    /**
     * Return the prefix for the user-agent.
     *
     * @return an empty prefix by default
     */
    protected String getUserAgentPrefix() {
        return "";
    }

    //-------------------------------------------------------------------------
    public void saveCookies(final HttpURLConnection urlConnection) {
        // Pass it on to CookieHelper
        CookieHelper.saveCookies(urlConnection);
    }

    //--------------------------------------------------------------------------------------------
    public void setError(String errorMsg) {
        mError = (errorMsg == null) ? "" : errorMsg;
    }

    //--------------------------------------------------------------------------------------------
    public void updateError(String errorMsg) {
        // Just return if the error is invalid
        if (!TextUtils.isEmpty(errorMsg)) {
            // Check if we already have a value set
            if (mError != null && mError.length() != 0) {
                // Messages build up in order, joined by ERROR_SEPARATOR: 'timeout' then 'bad data'
                // gives 'timeout ## bad data'. Null or empty input leaves the current text
                // unchanged. After cleanup has nulled the text, the next message is stored
                // directly.
                mError = mError + ERROR_SEPARATOR + errorMsg;
            } else {
                mError = errorMsg;
            }
        } else {
            String msg = getClassname() + ".updateError -- error message was null or empty!";
        }
    }

    //--------------------------------------------------------------------------------------------
    @Override
    protected TaskResult doInBackground(Void param) {
        String methodName = TAG + ".doInBackground -- ";

        // The result has null data, so a subclass that does not override this method hands
        // onPostExecute an empty result.
        TaskResult taskResult = new TaskResult(null);

        String msg = methodName + "*** Needs to be overriden by subclass to do actual work ***";

        CLogger.logAtPriority(TAG, Log.ERROR, msg);

        return taskResult;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    protected void onPostExecute(TaskResult taskResult) {
        try {
            // Remove the Task from the app's task list
            OffshoreApp.removeTask(this);

            if (taskResult != null) {
                taskResult.clear();
            }

            cleanup();
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "Problem in cleanup [" + getClassname() + "]", ex);
        }
    }
}
