/*
 * Runs one HTTP GET for a subclass in the background and turns the reply into a
 * ParsedTaskResponse. doInBackground calls doUpdate, which asks the subclass for the URL,
 * connects, reads the body only on a 200 reply, hands it to processResponse and maps failures to
 * an error string and response code. postProcess then takes the login, no-data or data path, and
 * data replies also forward filtered server settings to SettingsManager. On the UI side,
 * onPostExecute stores the result and calls the subclass's complete(). It then requires the
 * completed flag to be set, and cleanup clears the URL, error, flags and stored result.
 */
package com.evledor.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.BadResponseException;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.mobile.android.util.UtilException;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.offshore.OffshoreApp;
import app.settings.PwSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServerRequestTask extends BaseNetworkTask
{
	/**
	 * URL built by the most recent doUpdate; cleared again in cleanup.
	 */
	protected String  dataUrl;
	/**
	 * HTTP status, or a negative value set by this class: -1 until a status is read, -2 after a
	 * socket timeout, -5 once checkFetchError finds an error.
	 */
	protected int     responseCode;
    /**
     * Must be true by the time testCompleteChain runs after complete(); init and cleanup reset it
     * to false.
     */
    protected boolean completed;

	/**
	 * Kind of request; every new task starts as OTHER.
	 */
	public enum RequestType
	{
		UNKNOWN(0),
		OTHER(1),
		FCST_REFRESH(2);

		private RequestType(int value)
		{
			this.value = value;
		}

        private int value;
	}

	private static final String TAG = "q";
	
	private        RequestType      requestType;
	private        TaskOrigin       updateMode;
	private        boolean          requiresAuth;
    /**
     * Result handed to onPostExecute, kept by notifyAndComplete and dropped in cleanup.
     */
    private        ParsedTaskResponse result;

	
	public ServerRequestTask()
	{
		super();

        init();
	}

	/**
	 * Defaults shared by every new task: no auth required, not completed, OTHER request type,
	 * IMPLICIT update mode.
	 */
	private void init() {
	    setError("");
        requiresAuth = false;
        completed    = false;

        setRequestType(RequestType.OTHER);
        setUpdateMode(TaskOrigin.IMPLICIT);  // default to IMPLICIT updates

        result = null;
    }

    /**
     * Throws when the completed flag is still false after completion. onPostExecute catches and
     * logs it.
     */
    private void testCompleteChain() throws BaseRuntimeException {
        // check for call to complete
        if (!completed) {
            throw new BaseRuntimeException("ServerRequestAsyncTask.complete() [" +
                     this.getClassname() + "] was not called. Did you forget to call super.complete() or super.notifyAndComplete() ?");
        }
    }

    /**
     * Detaches from the listener before clearing fields, so no listener is notified with
     * half-cleared state.
     */
    @Override
	protected void cleanup()
	{
        disconnectFromListener();

		setError(null);

		dataUrl      = null;
        requiresAuth = false;
        completed    = false;

        result = null;

		super.cleanup();
	}

	/**
	 * Hook called just before connect(), while request settings can still be changed; doUpdate
	 * ignores the return value.
	 */
	@SuppressWarnings("unused")
	public boolean prepareConnection(HttpURLConnection connection, String logPrefix)
	{ return false; }
	
	@Override
	protected ParsedTaskResponse doInBackground(Void params)
	{
	    // Fallback returned only if doUpdate itself throws; otherwise it is replaced by doUpdate's
	    // result.
	    ParsedTaskResponse result = new ParsedTaskResponse(true, null);

        try {
            result = doUpdate();
            postProcess(result);

        } catch (Throwable t) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in doInBackground [" + this.getClassname() + "]", t );
        }

        return result;
	}

    @SuppressLint("NewApi")
    public ParsedTaskResponse doUpdate()
    {
        // Prefix for log lines so entries from different subclasses can be told apart.
        final String logPrefix = TAG + '.' + "doUpdate[" + this.getClassname() + "] -- ";

        ParsedTaskResponse result = null;
        InputStream 		dataInputStream = null;
        String              jsonData = null;

        // Created before the try block so the catch blocks and checkFetchError can still write a
        // response code into it.
        result = createResult();

        HttpURLConnection   connection = null;
        responseCode = -1;

        try
        {
            // stop?
            if ( Thread.interrupted() ) {
                throw new InterruptedException();
            }

            String dataUrl = buildUrl(PwSettings.getInstance().getIsLandroid());
            // A null or empty URL becomes a UtilException, so the failure is recorded through
            // updateError like other errors.
            if (dataUrl == null || dataUrl.length() == 0) {
                throw new UtilException("Unable to compute data url");
            }
            this.dataUrl = dataUrl;

            // User agent, timeouts and session id are applied before connect(), since
            // HttpURLConnection rejects request settings after connecting.
            addUserAgent();

            connection = (HttpURLConnection)(new URL(dataUrl).openConnection());

            addReadTimeout(connection);
            addConnectTimeout(connection);

            connection.setRequestMethod("GET");
            connection.setUseCaches(false);

            addSessionId(connection);

            // callback: prepare for connection attempt
            prepareConnection(connection, logPrefix);

            connection.connect();

            // stop?
            if ( Thread.interrupted() ) {
                throw new InterruptedException();
            }

            // callback: connection established
            onConnected();
            // let's see what the server has to say... (for auth, error etc)
            setResponseCode(connection.getResponseCode(), result);
            // 200 and 401 both count as a reply. Any other status throws: for example a 500 is
            // stored as the response code, then the BadResponseException message goes to
            // updateError.
            boolean success = (HttpURLConnection.HTTP_OK == responseCode);
            success |= (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode);

            if ( !success ) {
                CLogger.logAtPriority(TAG, Log.ERROR, logPrefix + "Unexpected result code was: " + responseCode);
                throw new BadResponseException("Cannot connect to EvleDor. ");

            } else
            if ( HttpURLConnection.HTTP_UNAUTHORIZED == responseCode ) {
                // log this to be safe
                CLogger.logAtPriority(TAG, Log.ERROR, logPrefix + "Not authorized");

            } else {
                // good read
                dataInputStream = connection.getInputStream();

                // readLine drops line breaks, so a multi-line JSON body is joined into one line;
                // JSON parsing is unaffected.
                BufferedReader reader = new BufferedReader(new InputStreamReader(dataInputStream, "UTF-8"), 8192);
                StringBuilder builder = new StringBuilder();
                String line = null;
                while ( (line = reader.readLine()) != null) {
                    builder.append(line);
                }

                reader.close();

                jsonData = builder.toString();
            }

            // Cookies are saved on both 200 and 401 replies.
            saveCookies(connection);

            processResponse(jsonData, result);

            // no reply?
            if ( null == jsonData ) {
                CLogger.infoWithTag(TAG, "doUpdate -- No reply! (Expected for a LocationUpdateAsyncTask)");
            }

            // stop?
            if ( Thread.interrupted() ) {
                throw new InterruptedException();
            }
        }
        catch( SocketTimeoutException e )
        {
            CLogger.errorWithThrowable(TAG, "NetworkTimeout; are you using a proxy that is requesting permission to use a connection?", e );
            // A timeout records -2 but sets no error itself, so checkFetchError leaves -2 in place
            // unless an error was already set.
            setResponseCode(-2, result);
        }
        catch (BadResponseException e) {
            CLogger.errorWithThrowable(TAG, "BadResponseException", e );
            updateError(e.getMessage());
        }
        catch (IOException e) {
            String ex = e.getClass().getSimpleName() + "(IOException)";
            CLogger.errorWithThrowable(TAG, ex, e );
            updateError(e.getMessage());
        }
        catch (UtilException e) {
            CLogger.errorWithThrowable(TAG, "EvleDorException", e);
            updateError(e.getMessage());
        }
        catch (InterruptedException e) {
            updateError("InterruptedException");
        }
        catch (Exception e) {
            CLogger.errorWithThrowable(TAG, "Exception", e );
            updateError(e.getMessage());
        }
        finally
        {
            // close out the input stream
            if (dataInputStream != null) {
                try {
                    // The stream is closed here as well because an exception after getInputStream
                    // skips reader.close().
                    dataInputStream.close();
                } catch (IOException ioe) {
                    CLogger.errorWithThrowable(TAG, "problem closing input stream in ServerRequestAsyncTaskV2.doUpdate", ioe);
                }
            }

            // disconnect, please
            if (connection != null) {
                connection.disconnect();
            }
        }

        // do we think this was a failure during retrieval & processing? (e.g. network error, request error etc)
        checkFetchError(result);

        return result;
    }
	
	protected Context getAppContext()
	{ return OffshoreApp.getContext(); }
	
	protected abstract String  buildUrl(boolean forcedRefresh) throws Exception;
	protected abstract boolean processResponse(String data, ParsedTaskResponse serverResult);
	protected abstract void    processData(ParsedTaskResponse serverResult);
	
	/**
	 * Maps a code to a localized message. Success codes give the no-error text, 500 and -3 have
	 * their own texts, and all other codes, such as a -2 timeout, get the general error.
	 */
	protected String getErrorMessageForCode(int responseCode)
	{
		String errorMessage = null;
		String noError      = getLocalizedString("error_no_error");

		// error message closure
		if ( HttpTaskResult.isSuccessCode(responseCode)) {
			return noError;
		}

		errorMessage = getLocalizedString("error_general_error");

		if (HttpURLConnection.HTTP_INTERNAL_ERROR == responseCode) {
			errorMessage = getLocalizedString("error_500_error" );
		} else
		if (-3 == responseCode) {
			errorMessage = getLocalizedString("error_missing_data" );
		}

		return errorMessage;
	}

	protected String getLocalizedString(String name)
	{
		// A null resource name gives null instead of a lookup.
		if ( null == name )
			return null;

		return StringUtils.getStringResourceByName(name, getAppContext());
	}

	protected boolean isRequiresAuth() {
		return requiresAuth;
	}

	/**
	 * Completion and the base class's post-execute run in separate try blocks, so a failure in
	 * complete() still lets the base class finish.
	 */
	@Override
	protected void onPostExecute(TaskResult serverResult)
	{
		try {
            notifyAndComplete(serverResult);
            testCompleteChain();
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "onPostExecute -- Problem with completion [" +
                     this.getClassname() + "]: ", e);
        }

		try {
	        super.onPostExecute(serverResult);
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "onPostExecute -- Problem with cleanup [" +
                    this.getClassname() + "]: ", e);
        }

	}

    protected abstract void complete();

    /**
     * Prefixes a non-empty error with "Data fetch failed: " and forces the code to -5 on both the
     * task and the result.
     */
    protected void checkFetchError(ParsedTaskResponse serverResult) {
        String error = getError();
        if (!TextUtils.isEmpty(error)) {
            this.setError("Data fetch failed: " + error);
            setResponseCode(-5, serverResult);
        }
    }


    /**
     * A null or non-parsed result leaves the stored result unchanged, but complete() is still
     * called.
     */
    protected void notifyAndComplete(TaskResult serverResult) {

        ParsedTaskResponse parsedResult;

        if (serverResult == null) {
            CLogger.infoWithTag(TAG, "serverResult was null!");
        }

        if ( serverResult instanceof ParsedTaskResponse) {
            parsedResult = (ParsedTaskResponse)serverResult;
            this.result = parsedResult;
        }

        // perform completion
        complete();
    }

    protected void onBeforePostProcess() {

    }

    /**
     * The result's auth flag copies requiresAuth, which init and cleanup set to false.
     */
    protected ParsedTaskResponse createResult() {
        return new ParsedTaskResponse(this.isRequiresAuth(), null);
    }

    protected void onConnected() {

    }

    /**
     * The login-required check comes first, so a login reply counts as handled even without data.
     * A reply with no data returns false. Only a true outcome marks the response as processed, and
     * any throwable here also leaves ok false.
     */
    protected boolean postProcess(ParsedTaskResponse response) {
        boolean ok = false;

        if (response == null) {
            CLogger.infoWithTag(TAG, "postProcess [" + this.getClassname() + "] ... server response was null!" );
        } else
        try {
            onBeforePostProcess();

            if (response.checkLoginRequired(true)) {
                onDataProcessed();
                ok = true;

            } else
            if (!response.hasData()) {
                // nothing to do!
                CLogger.error(TAG, "postProcess [" + this.getClassname() + "] ... no login requested, and no data!");

            } else {
                processDataFromResponse(response);
                ok = true;
            }

        } catch (Throwable t) {
            CLogger.infoWithThrowable(TAG, "postProcess -- caught 'throwable'", t);
        }

        // result processed successfully?
        if (ok) {
            response.setProcessed(true);
        }

        return ok;
    }

    /**
     * Data and settings are handled in separate try blocks, so a failure in processData still lets
     * the settings be applied.
     */
    protected void processDataFromResponse(ParsedTaskResponse response) {
        try {
            // we have data
            processData(response);
        } catch (Exception e) {
            CLogger.errorWithThrowable(TAG, "processDataFromResponse [" + this.getClassname() + "] -- Problem processing the data object", e);
        }

        try {
            // we have settings
            JSONObject json = response.getSettings();
            if (json != null) {
                processSettings(json);
            }
        } catch (Exception e) {
            // problems with the settings object are ignored
        }
    }

    protected void onDataProcessed() {

    }

    /**
     * Copies every key except those starting with "Dev_" or "Internal_". For example
     * {"Theme":1,"Dev_Log":2} sends only Theme. If a JSONException stops the loop, the keys
     * already copied are still sent.
     */
    protected void processSettings(JSONObject json ) {
        JSONObject cleansedPrefs = new JSONObject();

        try {
            Iterator<String> prefKeys = json.keys();
            while (prefKeys.hasNext()) {
                String key = prefKeys.next();

                Object value = json.get(key);
                if (key != null) {
                    if (!key.startsWith("Dev_") && !key.startsWith("Internal_")) {
                        CLogger.infoWithTag(TAG, "processSettings -- adding key: '" + key + "'");
                        cleansedPrefs.put(key, value);
                    } else {
                        CLogger.infoWithTag(TAG, "processSettings -- skipping key: '" + key + "'");
                    }
                }
            }

        } catch (JSONException te) {
            CLogger.errorWithThrowable(TAG, "processSettings(json) -- problem adding settings", te);
        }

        // send them along
        SettingsManager.addSettings2(cleansedPrefs, "server-response", RequestSource.NATIVE, null);
    }

    public void setUpdateMode(TaskOrigin updateMode) {
        this.updateMode = updateMode;
    }

    /**
     * Keeps the task's field and the result's code the same; a null result updates only the field.
     */
    protected void setResponseCode(int responseCode, ParsedTaskResponse serverResult) {
        this.responseCode = responseCode;
        if (serverResult != null) {
            serverResult.setResponseCode(responseCode);
        }
    }

    protected void setRequestType(RequestType type) {
        this.requestType = type;
    }
}
