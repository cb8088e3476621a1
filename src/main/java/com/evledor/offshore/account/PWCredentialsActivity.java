/*
 * Collects an email address and password, stores them through ServerCredentials, validates them,
 * shows the first error under the fields and enables Continue only when both values pass.
 * Validation runs when the password field's Done action fires or when the keyboard hides from
 * either field. Continue only schedules a delayed finishAndCloseParent, and Register swaps this
 * screen for RegistrationActivity. While the activity is started it is on the event bus:
 * sync-status events show, relabel and dismiss a progress dialog, network changes reset the shared
 * HTTP client, and no-network events show a snackbar. The dialog reference lives in one volatile
 * field that all show and dismiss paths go through.
 */
package com.evledor.offshore.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.evledor.mobile.android.pref.mgr.sm.SMNotifyChanges;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.mobile.android.widget.PWEditText;
import com.evledor.offshore.R;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.NetworkConnectionChanged;
import com.evledor.offshore.eventbus.NoNetwork;
import com.evledor.offshore.eventbus.SyncStatusEnum;
import com.evledor.offshore.eventbus.SyncStatusUpdate;
import com.evledor.offshore.ported.ServerCredentials;
import com.evledor.util.KeyboardUtils;
import com.evledor.util.ViewHelper;

import app.flakey.HttpClientRequestFactory;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PWCredentialsActivity extends PWFragmentActivityBase implements View.OnClickListener, PWEditText.PWKeyboardListener {
    private static final String EVENT_TAG = "Credentials.EBus";
    private static final String TAG = "Credentials";

    private PWEditText mEmailAddr;
    private PWEditText mPassword;
    private TextView validationText;
    private Button mContinue;
    private TextView mRegister;
    /**
     * Progress dialog created on a STARTED sync event and cleared to null by dismissProgress; null
     * means none is showing, which is how a second STARTED event avoids stacking another dialog.
     */
    private volatile AlertDialog mProgressDialog;
    /**
     * Set true in setupResult and cleared by the posted scroll task once it has run.
     */
    private boolean mScrollPending;
    private boolean mKeyboardFocused;

    /**
     * Attached only to the password field. Every Done action is consumed, even when the input is
     * invalid, so the keyboard's default handling never runs; the keyboard is hidden only when
     * validation passes, which leaves it open for correction otherwise.
     */
    private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean consumed = false;

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                consumed = true;
                if (submitCredentials(true)) {
                    KeyboardUtils.hideKeyboard(PWCredentialsActivity.this);
                }
            }
            return consumed;
        }
    };

    /**
     * Opens the registration screen and closes this one.
     */
    private void launchRegistration() {
        // finish() removes this screen so it is not left beneath the registration screen.
        startActivity(new Intent(getApplicationContext(), RegistrationActivity.class));
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Continue does not call submitCredentials; it only queues the delayed close, so the
        // credentials in effect are those saved by the last Done or keyboard-hide validation.
        if (R.id.pwc_continue_btn == id) { // 'Continue' tapped
            scheduleDelayedClose();
        } else if (R.id.pwc_register_btn == id) { // 'Register' tapped 
            launchRegistration();
        } else {
            CLogger.infoWithTag(TAG, "onClick -- unknown button with id: " + id);
        }
    }

    @Override
    protected void onPause() {
        // Passing false dismisses on the spot instead of posting a delayed task, so no dialog
        // stays attached once the activity leaves the foreground.
        dismissProgress(false); // force dismiss
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with unregisterEventBus in onStop, so the MAIN_ORDERED handlers below receive
        // events only while the activity is started.
        registerEventBus();
    }

    @Override
    protected void onStop() {
        // Unregistering before the dismiss means no STARTED event can recreate the dialog after it
        // has been cleared.
        unregisterEventBus();
        dismissProgress(false); // force dismiss, if shown.
        super.onStop();
    }

    @Override
    protected void loadLayout() {
        setContentView(R.layout.activity_pwcredentials);
    }

    @Override
    protected void setupResult() {
        super.setupResult();

        TextView tv1 = (TextView) findViewById(R.id.pwc_validation_text);
        validationText = tv1;
        // A null argument hides the validation view (GONE) until the first error appears.
        setValidationText(null);

        PWEditText ve = (PWEditText) findViewById(R.id.pwc_emailaddress);
        mEmailAddr = ve;
        if (ve != null) {
            ve.setPWKeyboardListener(this);
            // Fields are prefilled from the stored credentials; the validate call's return value
            // is ignored here.
            String email = ServerCredentials.getUsername();
            if ((email != null) && (email.length() > 0)) {
                ve.setText(email);
                ServerCredentials.getInstance().validateUsername(true);
            }
            ve.setFocusableInTouchMode(true);
        }

        PWEditText vp = (PWEditText) findViewById(R.id.pwc_password);
        mPassword = vp;
        if (vp != null) {
            vp.setPWKeyboardListener(this);
            String pswd = ServerCredentials.getPassword();
            if ((pswd != null) && (pswd.length() > 0)) {
                vp.setText(pswd);
                ServerCredentials.getInstance().validatePassword(true);
            }
            // Only the password field gets the Done handler; the email field relies on the
            // keyboard-hide callback.
            vp.setOnEditorActionListener(mEditorActionListener);
        }

        Button cb = (Button) findViewById(R.id.pwc_continue_btn);
        mContinue = cb;
        if (cb != null) {
            cb.setOnClickListener(this);
        }

        TextView rb = (TextView) findViewById(R.id.pwc_register_btn);
        mRegister = rb;
        if (rb != null) {
            ViewHelper.underline(rb);
            rb.setOnClickListener(this);
        }

        // default to 'cancelled' on exit.
        setResult(Activity.RESULT_CANCELED);

        // if requested, scroll screen
        mScrollPending = true;
        // The scroll is posted to the view's queue, so it runs after layout; the same task then
        // focuses the email field.
        scrollToBottom();
    }

    /**
     * Dismisses the progress dialog, if shown; optionally after a short delay.
     */
    private synchronized void dismissProgress(boolean delay) {
        // The whole method is synchronized on the activity. The posted task re-reads the field
        // when it runs, so if another path has already cleared the dialog, it only sets the field
        // to null again.
        if (null != getProgressDialog()) {
            try {
                if (delay) {
                    // createMainHandler may return null; in that case the dialog is dismissed
                    // immediately instead of after the delay.
                    Handler mainHandler = createMainHandler();

                    if (mainHandler != null) {
                        Runnable dismissProgress = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AppCompatDialog dialog = getProgressDialog();
                                    if (null != dialog) {
                                        dialog.dismiss();
                                    }
                                    setProgressDialog(null);
                                } catch (Exception e) {
                                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem dismissing progress dialog: ", e);
                                }
                            }
                        };

                        // Dismissal runs 300 ms later on the main thread.
                        mainHandler.postDelayed(dismissProgress, 300);
                    } else { // no mainHandler, clean up immediately
                        AppCompatDialog dialog = getProgressDialog();
                        if (null != dialog) {
                            dialog.dismiss();
                        }
                        setProgressDialog(null);
                    }
                } else { // no delay, clean up immediately
                    AppCompatDialog dialog = getProgressDialog();
                    if (null != dialog) {
                        dialog.dismiss();
                    }
                    setProgressDialog(null);
                }

            } catch (Exception e) {
                // Failures are logged and swallowed, so a dismiss problem never propagates into a
                // lifecycle callback.
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "Credentials.dismissProgress -- problem dismissing dialog: ", e);
            }
        }
    }

    private void focusEmailField() {
        if (null != mEmailAddr) {
            mEmailAddr.requestFocus();
        }
    }

    private void focusPasswordField() {
        if (null != mPassword) {
            mPassword.requestFocus();
        }
    }

    private AlertDialog getProgressDialog() {
        return mProgressDialog;
    }

    private void setProgressDialog(AlertDialog dlg) {
        mProgressDialog = dlg;
    }

    private boolean areCredentialsComplete(String emailAddr, String password) {
        boolean ok = false;
        boolean goodEmail = isEmailValid(emailAddr);
        boolean goodPswd = (password != null) && (password.length() > 0);

        ok = goodEmail && goodPswd;
        return ok;
    }

    private boolean submitCredentials(boolean showErrors) {
        boolean validated = false;

        // With either field missing, the method returns false without touching the validation text
        // or the Continue button.
        if (mEmailAddr == null) {
            return validated;
        }
        if (mPassword == null) {
            return validated;
        }

        // An empty string clears and hides any earlier error before the new result is shown.
        setValidationText("");

        String emailAddr = mEmailAddr.getText().toString();
        String password = mPassword.getText().toString();

        // Saving first means the validate calls below see the values just typed, not the earlier
        // stored ones.
        saveCredentials(emailAddr, password);

        // validate/update credentials information
        String addr = ServerCredentials.getInstance().validateUsername(true);
        String pswd = ServerCredentials.getInstance().validatePassword(true);

        boolean complete = areCredentialsComplete(addr, pswd);

        if (complete) {
            validated = true;
        } else {
            validated = false;
        }

        // The Continue state follows the result even when showErrors is false.
        setContinueEnabled(complete);

        if (showErrors) {
            if (!validated) { // missing or invalid credentials
                // A password error takes priority and only one message is shown. For example, if
                // both values are bad, the password message appears and focus moves to the
                // password field.
                String pswdError = ServerCredentials.getPasswordError();

                if (!TextUtils.isEmpty(pswdError)) { // password problem
                    showValidationError(pswdError);
                    focusPasswordField();
                } else {
                    // no password error, now check username for errors
                    // and update below message
                    String unError = ServerCredentials.getUsernameError();

                    if (!TextUtils.isEmpty(unError)) {
                        // we've got an error of some kind
                        showValidationError(unError);
                    } else { // no specific error, must be missing credential
                            // just say email address is invalid
                        showValidationError(getResources().getString(R.string.pwc_emailaddress_invalid));
                    }

                    focusEmailField(); // regardless, set focus to
									    // 'Username' field
                }
            }
        }
        return validated;
    }

    private void scrollToBottom() {
        ScrollView sv = (ScrollView) findViewById(R.id.pwc_scrollview);
        // The check on mScrollPending means repeated calls scroll only once per setupResult.
        if (sv != null && mScrollPending == true) {

            sv.post(new Runnable() {
                @Override
                public void run() {
                    sv.fullScroll(ScrollView.FOCUS_DOWN);
                    mScrollPending = false;
                    focusEmailField();
                }
            });
        }
    }

    /**
     * @param allow
     *            true to enable the 'Continue' button, false to disable it.
     */
    private void setContinueEnabled(boolean allow) {

        // Disabling also changes the text color, so the button's look follows its enabled state.
        View v = mContinue;
        if (v == null) {
            return;
        }

        Context context = v.getContext();

        if (allow) {
            mContinue.setEnabled(true);
            mContinue.setTextColor(ViewHelper.getColor(context, R.color.white));
        } else {
            mContinue.setEnabled(false);
            mContinue.setTextColor(ViewHelper.getColor(context, R.color.pwcredentials_blue));
        }
    }

    private void saveCredentials(String email, String password) {
        // The writes are bracketed with pause/resume; the finally block makes sure resume runs
        // even if a setter throws.
        SMNotifyChanges.pauseUpdates("Credentials.setCredentials");

        try {
            // clear current values first
            ServerCredentials.setUsername("");
            ServerCredentials.setPassword("");

            ServerCredentials.setUsername(email.trim());
            ServerCredentials.setPassword(password);
        } catch (Exception e) {
            CLogger.errorWithThrowable(TAG, "problem in setCredentials: ", e);
        } finally {
            SMNotifyChanges.resumeUpdates("Credentials.setCredentials");
        }
    }

    /**
     * On success, the close runs 200 ms later; without a handler the activity stays open and the
     * problem is only logged.
     */
    private void scheduleDelayedClose() {
        Handler mainHandler = createMainHandler();
        if (mainHandler != null) {
            Runnable closeActivity = new Runnable() {
                @Override
                public void run() {
                    finishAndCloseParent();
                }
            };
            mainHandler.postDelayed(closeActivity, 200);
        } else {
            CLogger.logAtPriority(TAG, Log.ERROR, "delayedClose -- no handler!");
        }
    }

    public void imageClick(View v) {
    }

    @Override
    public void onKeyboardStateChanged(PWEditText editText, boolean visible) {
        // Recorded on every change, for either field or any other.
        mKeyboardFocused = visible;

        int id = editText.getId();
        if ((R.id.pwc_emailaddress == id) || (R.id.pwc_password == id)) {

            // Validation runs only when the keyboard hides, so no errors appear while the user is
            // still typing.
            if (!visible) { // keyboard hidden: validate credentials
                submitCredentials(true); // show credential errors
                                         // if present
            }
        } else {
            CLogger.infoWithTag(TAG, "onStateChanged -- unexpected 'id': " + id);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(SyncStatusUpdate status) {
        SyncStatusEnum value = status.getStatus();

        // STARTED creates the dialog only if none exists; a duplicate event is logged and ignored.
        if (SyncStatusEnum.STARTED == value) {
            if (getProgressDialog() != null) {
                CLogger.logAtPriority(TAG, Log.ERROR, "Credentials.onMessageEvent [SyncStatusUpdate]" + "progress dialog already exists. Not creating a new one!");
            } else {
                // only create new dialog if none is shown yet
                setProgressDialog(AppUtils.showProgressDialog(PWCredentialsActivity.this, "Synchronizing.\nPlease wait.", true));
            }
        } else if (SyncStatusEnum.SUCCESS == value) {

            // On SUCCESS the dialog is relabelled "Done", kept for 2000 ms, then
            // dismissProgress(true) adds its 300 ms delay, so it closes about 2.3 s after the
            // event.
            AlertDialog dlg = getProgressDialog();
            Handler mainHandler = createMainHandler();

            if ((dlg != null) && (mainHandler != null)) {
                Runnable closeDialog = new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress(true);
                    }
                };
                // let user know we're done. Post a task to auto-dismiss
                AppUtils.setProgressMessage(dlg, "Synchronizing.\nDone.");
                mainHandler.postDelayed(closeDialog, 2000);
            } else {
                // With no dialog or no handler, the method falls straight through to a delayed
                // dismiss.
                dismissProgress(true);
            }
        } else {
            // Any status other than STARTED or SUCCESS closes the dialog after the short delay.
            dismissProgress(true);
        }
    }

    private void registerEventBus() {
        try {
            BusHelper.register(this);

        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "Credentials.eventBusRegister -- problem: ", e);
        }
    }

    private void unregisterEventBus() {
        try {
            BusHelper.unregister(this);

        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "Credentials.eventBusUnregister -- problem: ", e);
        }
    }

    private void setValidationText(String text) {
        boolean valid = true;
        if (validationText == null) {
            return;
        }
        // Null or empty text hides the view with its text cleared; any other text shows it. For
        // example, setValidationText("") leaves the view GONE.
        if (TextUtils.isEmpty(text)) {
            valid = false;
            text = "";
        }
        // NOTE: update text whether or not we're showing it.
        validationText.setText(text);
        // setVisibility
        int visibility = (valid) ? View.VISIBLE : View.GONE;
        validationText.setVisibility(visibility);
    }

    private void showValidationError(String message) {
        setValidationText(message);
    }

    private boolean isEmailValid(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        String trimmed = email.trim();
        if (email.length() != trimmed.length()) {
            // leading/trailing spaces are rejected
            CLogger.logAtPriority(TAG, Log.ERROR, "Credentials.validateEmail -- email address contains leading/trailing spaces!");
            return false;
        }
        return ServerCredentials.isValidEmail(email);

    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(NetworkConnectionChanged nwcEvent) {
        String cCn = "Credentials."; // class name
        // A null event is logged and ignored.
        if (nwcEvent == null) {
            CLogger.logAtPriority(EVENT_TAG, Log.ERROR, cCn + "onMessageEvent [NetworkConnectionChanged] -- event null!");
            return;
        }

        boolean isConnected = nwcEvent.isConnected();

        // clear current/active socket factory
        try {
            // The HTTP client is reset on every change, whether connected or not; isConnected is
            // only used in the log line.
            HttpClientRequestFactory.resetHttpClient();

            CLogger.logAtPriority(TAG, Log.ERROR, cCn + "onMessageEvent [NetworkConnectionChanged]"
                                                + " -- cleared socket factory {network connection updated: " + isConnected + "}");
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, cCn + "onMessageEvent [NetworkConnectionChanged]" + " -- problem clearing socket factory: ", e);
        }

    }


    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(NoNetwork noNetwork) {
        // Shows the event's own message in a snackbar on this activity.
        AppUtils.makeSnackbar(this, noNetwork.getMessage(), 0);
    }
}
