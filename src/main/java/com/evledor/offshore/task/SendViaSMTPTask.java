/*
 * Builds one email from the recipient, subject and body taken from DownloadEmailFragment at
 * construction. doInBackground calls sendEmail, which checks credentials and the port, sends the
 * message and records the outcome in the TaskResult's JSON data under smtp_ keys. On the main
 * thread, onPostExecute calls notifyAndComplete, which turns that data into a user message, passes
 * it to a connected DownloadListActivity or shows a toast, and then sets mCompleteCalled.
 * testCompleteChain then requires that flag to be set.
 */
package com.evledor.offshore.task;

import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DataException;
import com.evledor.offshore.dwnld.DownloadEmailFragment;
import com.evledor.offshore.dwnld.DownloadListActivity;
import com.evledor.offshore.ported.ServerCredentials;
import com.evledor.task.BaseNetworkTask;
import com.evledor.task.TaskCallback;
import com.evledor.task.TaskResult;

import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.json.JSONException;
import org.json.JSONObject;

// sends the forecast request via the 'javax/mail/' library
// ... to the local SMTP service of the satellite email client
//
public class SendViaSMTPTask extends BaseNetworkTask
{
    //
    // - constants
    //
    private static final String TAG = "SendViaSMTPTask";

    /**
     * Each port is selected by smtpPortForPackage from one of three recognised package names and
     * is used with host localhost.
     */
    private static final int IRIDIUM_MAIL_SMTP_PORT = 9025;
    private static final int XGATE_SMTP_PORT = 8025;
    private static final int GLOBALSTAR_SMTP_PORT = 9026;

    /**
     * Only complete() sets this flag. init and cleanup reset it, and testCompleteChain requires it
     * to be true after notifyAndComplete.
     */
    protected boolean mCompleteCalled;


    // ==   fields

    private String mDebugSMTP = "true";
    private String mTo;
    private String mSubject;
    private String mMessage;
    private String mUsername;
    private String mPassword;
    private int mPort;
    private String mClassname = CLogger.shortClassName( getClass().getName() );
    private String mExternalAppPackage;
    private String mError;

    /*
     * Derived versions must implement ...
     */
    @Override
    public String getClassname()
    {
        return( mClassname );
    }

    @SuppressWarnings("unused")
    private SendViaSMTPTask() {
    }

    @Override
    public String getError()
    {
        return( mError );
    }

    @Override
    public void setError(String message)
    {
        // Null is turned into an empty string, so getError returns "" after init. cleanup assigns
        // null to the field directly, bypassing this method.
        mError = ( message == null ) ? "" : message;
    }

    private void init()
    {
        setError( "" );

        mCompleteCalled  = false;
    }

    public SendViaSMTPTask(String externalAppPackage){
        init();

        mExternalAppPackage = externalAppPackage;
        // Unknown packages get port 0, and sendEmail then logs an error and returns false without
        // sending.
        mPort = smtpPortForPackage(externalAppPackage);
        // Only the first entry of the recipient list is used.
        mTo = DownloadEmailFragment.getTO()[0];
        mSubject = DownloadEmailFragment.getSubject();
        mMessage = DownloadEmailFragment.getBody();
    }

    private boolean sendEmail(TaskResult taskResult)
    {
        // before we can send:
        boolean enable = ServerCredentials.hasCredentials();
        // Missing credentials record a failure with instructions for the user. A port of 0, by
        // contrast, returns false without writing any result data, so notifyAndComplete reports
        // failure with no detail.
        if (!enable) {
            updateTaskResult(taskResult,false,"Please ensure your 'username' and 'password' are entered in your satellite email client, then select the 'EvleDor' menu item there, so they are shared with the Offshore app.");
            CLogger.unconditionalInfo(TAG, "sendEmail -- missing credentials! Can't send");
            return(false);
        }

        if (mPort != 0) {
            return sendEmailViaAndroidSMTPService(mPort, taskResult);
        }
        else {
            CLogger.error(TAG, "sendEmail -- no port set. Can't send.");
        }
        return(false);
    }

    /*
     *  A MessagingException counts as a failure; any other
     *  ... exception here is treated as success.
     */
    private boolean sendEmailViaAndroidSMTPService(int port, TaskResult taskResult)
    {
        String from;

        Properties props = new Properties();
        props.put("mail.smtp.host", "localhost");
        props.put("mail.smtp.port", Integer.valueOf(port).toString());
        props.put("mail.debug", mDebugSMTP);

        // The session has no authenticator; the username serves only as the sender address.
        Session session = Session.getInstance(props, null);
        try {

            MimeMessage message = new MimeMessage(session);

            // From ...
            from = null;
            try {
                from = getFrom();
                // A null or empty username records a failure and returns before any message is
                // built.
                if( from == null || from.length() == 0 ) {
                    updateTaskResult(taskResult, false, "The 'Username' from your email client is empty. Please update it there, then reopen the Offshore App via the 'Offshore' icon or 'EvleDor' menu item within your email client.");
                    return(false);
                }
            } catch (Exception ex) {
                // If getFrom throws, the exception is logged and from stays null when the sender
                // address is built below.
                CLogger.unconditionalInfoWithThrowable(TAG, "sendEmailViaAndroidSMTPService problem getting from", ex);
            }
            message.setFrom(new InternetAddress(from));

            // then To ...
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(mTo));

            // Subject ...
            message.setSubject(mSubject);
            message.setSentDate(new Date());

            // now body ...
            message.setText(mMessage);

            Transport.send(message);
            // On a successful send, the result records smtp_success true and no message.
            updateTaskResult(taskResult, true, null);
            return (true);
        }
        catch (MessagingException ex) {
            CLogger.unconditionalInfo(TAG, "Problem sending mail #1; " + ex);
            String message = "";
            try {
                // The text after the last colon of the root cause's message becomes the
                // user-facing detail. Example: "java.net.ConnectException: Connection refused"
                // gives "Connection refused" once trimmed. A message with no colon gives an empty
                // detail.
                Throwable cause = CLogger.rootCause(ex);
                if (cause != null) {
                    String msg = cause.getMessage();
                    String [] problems = msg.split(":");
                    int problemsLen = problems.length;
                    if (1 < problemsLen) {
                        message = problems[problemsLen-1];
                    }
                }
            } catch (Exception saveEx) {
                // A null cause message makes split throw, which is caught here and leaves the
                // detail empty.
                CLogger.errorWithThrowable(TAG, "sendEmailViaAndroidSMTPService -- problem getting exception message", saveEx);
            }
            message = message.trim();
            updateTaskResult(taskResult, false, message);
            return(false);
        }
        catch (Exception ex)
        {
            // treated as 'success'
            CLogger.unconditionalInfo(TAG, "Problem sending mail #2; " + ex);
        }
        // Nothing is written to the result data on this path, so notifyAndComplete finds no data
        // and reports failure although true is returned.
        return(true);
    }

    private String getFrom()
    {
        return( ServerCredentials.getXGateUsername());
    }

    private int smtpPortForPackage(String packageName)
    {
        int port = 0;
        switch(packageName)
        {
            case "com.globalmarinenet.xgate":
                port = XGATE_SMTP_PORT;
                break;

            case "com.iridium.mailandweb" :
                port = IRIDIUM_MAIL_SMTP_PORT;
                break;

            case "com.globalstar.satfi" :
                port = GLOBALSTAR_SMTP_PORT;
                break;

            default:
                CLogger.warn( TAG, "smtpPortForPackage -- don't have a port for this package: " + packageName );
        }

        return( port );
    }

    private String getToastMessage(boolean success)
    {
        // Example: a 120-character body adds "{ content size: 120 bytes }" after a blank line to
        // the success text.
        String message;

        if (success) {
            if( mMessage != null )
            {
                message = "A forecast request email has been transferred to your email client.  Please send this request."
                + String.format( Locale.US, "\n\n{ content size: %d bytes }", mMessage.length() );
            }
            else
            {
                message = "A forecast request email has been transferred to your email client.  Please send this request.";
            }
        }
        else
        {
            message = "Failed to transfer the forecast request to your satellite email client.  Please check your email client is configured and is working.";
        }
        return(message);
    }

    private void updateTaskResult(TaskResult taskResult, boolean succeeded, String resultMessage)
    {
        // A null result throws DataException. An existing data object is reused, so keys written
        // earlier stay in place.
        if( taskResult == null )
        {
            throw new DataException( "parameter 'taskResult' cannot be null!" );
        }
        try {
            JSONObject data = null;
            if( taskResult.hasData())
            {
                data = taskResult.getData();
            }
            else
            {
                data = new JSONObject();
            }

            data.put("smtp_success", succeeded );
            if( resultMessage != null )
            {
                // smtp_message is written only when non-empty, so an empty detail leaves any
                // earlier message unchanged.
                if( resultMessage.length() != 0 )
                {
                    data.put( "smtp_message", resultMessage );
                }
            }
            data.put("smtp_emailPkg", mExternalAppPackage);

            taskResult.setData( data );
        } catch (JSONException ex) {
            // A JSON failure is logged and not rethrown.
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "updateTaskResult -- problem setting result: ", ex );
        }
    }

    @Override
    protected void cleanup()
    {
        mError           = null;
        mCompleteCalled  = false;

        super.cleanup();
    }

    protected void complete()
    {
        mCompleteCalled = true;
    }

    protected void notifyAndComplete(TaskResult taskResult)
    {
        // These defaults mean a null result, or one without data, produces the failure toast with
        // no detail.
        boolean smtpSuccess = false;
        String smtpMessage = null;

        if((taskResult != null) && taskResult.hasData()) {
            JSONObject data = taskResult.getData();
            smtpSuccess = data.optBoolean("smtp_success");
            smtpMessage = data.optString("smtp_message","");
        }

        String toasterMessage = getToastMessage(smtpSuccess);
        if (!smtpSuccess && !TextUtils.isEmpty(smtpMessage))
        {
            // Example: a failure with detail "Connection refused" gives the failure text, a blank
            // line, then "Connection refused".
            toasterMessage += "\n\n" + smtpMessage;
        }

        // ... update taskResult with new smtp
        // ... message
        updateTaskResult(taskResult,smtpSuccess,toasterMessage);

        // The composed message has just replaced smtp_message. A connected listener is cast to
        // DownloadListActivity, and any failure there, including a failed cast, is logged with no
        // toast shown.
        TaskCallback listener = getConnectedListener();
        if (listener != null)
        {
            try {
                ((DownloadListActivity) listener).onSendViaSMTPTaskComplete(taskResult);
            } catch (Exception ex) {
                CLogger.errorWithThrowable(TAG, "problem in notifyAndComplete", ex);
            }
        }
        else
        {
            // ... put this toast 'up the front'
            AppUtils.showToastFromFrontmost(toasterMessage);
        }

        // This is reached even when the listener call fails. A null result instead throws from
        // updateTaskResult above, and onPostExecute logs that exception and skips
        // testCompleteChain.
        complete();
    }

    //
    // //////////////////////////////////////////////////////////////////////////////////////////
    // //////         implementation of overridden methods                                ///////
    // //////////////////////////////////////////////////////////////////////////////////////////
    //
    //
    @Override
    public void updateError(String message)
    {
        // Errors accumulate with " ## " between them: "a" then "b" gives "a ## b". Null or empty
        // messages change nothing.
        if (message != null && message.length() > 0) {
            if (mError == null || mError.length() == 0) {
                mError = message;
            } else {
                mError += " ## " + message;
            }
        }
        else {
            String warnMsg = getClassname() + ".updateError -- error message was null or empty!";
        }
    }

    /**
     * @see BaseNetworkTask#doInBackground(Void)
     */
    @Override
    protected TaskResult doInBackground(Void params)
    {
        TaskResult taskResult = new TaskResult(null);

        try
        {
            // The boolean that sendEmail returns is ignored; the outcome is read later from the
            // result data.
            sendEmail(taskResult);
        }
        catch (Exception e)
        {
            CLogger.errorWithThrowable(TAG, "problem in doInBackground", e);
        }
        finally
        {
            // mark as 'done'
            taskResult.setCompleted(true);
        }

        return taskResult;
    }

    /**
     * @see BaseNetworkTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute(TaskResult taskResult)
    {
        try
        {
            // notify the listener
            notifyAndComplete(taskResult);

            // test 'call to complete chain'
            testCompleteChain();
        }
        catch (Exception ex)
        {
            String warnMsg = "Problem in onPostExecute [" + getClassname() + "]";
            CLogger.errorWithThrowable(TAG, warnMsg, ex);
        }

        // The base post-execute handling runs even when notification or the completion check
        // failed.
        super.onPostExecute(taskResult);
    }

    /**
     * Test complete called ...
     * 
     * Throws an exception IF complete (or call down to completes) wasn't
     * called.
     * 
     * @throws BaseRuntimeException
     */
    private void testCompleteChain() throws BaseRuntimeException
    {
        // Thrown inside onPostExecute's try block, so the exception is caught and logged there
        // rather than escaping.
        if( mCompleteCalled == false )
        {
            // - not only must you call complete
            // - you need to call descendant's complete ...
            String warningMsg = getClassname() + ".complete() was not called. Did you forget to call super.complete() or super.notifyAndComplete() ?";
            throw new BaseRuntimeException( warningMsg );
        }
    }
}
