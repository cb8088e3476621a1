/*
 * Shows a screen with two underlined text buttons, one launching PWCredentialsActivity and one
 * launching RegistrationActivity, both started through a single ActivityResult launcher.
 * ServerCredentials.hasCredentials is checked at setup, on every resume and on back press: setup
 * first marks the result RESULT_CANCELED and calls requestFinish if credentials exist, while
 * resume and back press set RESULT_OK first. Without credentials a back press does nothing.
 */
package com.evledor.offshore.account;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.offshore.ported.ServerCredentials;
import com.evledor.util.ViewHelper;

/**
 * This Activity offers a choice of entering existing PW Account credentials
 * or registering for a new account.
 *
 */
public class AccountSelectionActivity
    extends PWFragmentActivityBase
    implements View.OnClickListener {

    private static final String TAG = "AccountSelnActivity";

    /**
     * Created in setupResultLauncher and shared by both launch methods; registerForActivityResult
     * must be called before the activity reaches the STARTED state, and launching before that hook
     * has run would hit a null launcher.
     */
    private androidx.activity.result.ActivityResultLauncher<Intent> activityLauncher;

    private TextView usePwAccountButton;
    private TextView registerButton;

    /**
     * Start PW account log in Activity.
     */
    private void launchPwCredentials() {

        Intent i = new Intent(getApplicationContext(), PWCredentialsActivity.class);

        activityLauncher.launch(i);

        new StringBuilder().append(getActivityName()).append(".launchPWCredentials -- starting...");
    }

    /**
     * Start Registration Activity.
     */
    private void launchRegistration() {

        Intent i = new Intent(getApplicationContext(), RegistrationActivity.class);

        activityLauncher.launch(i);

        new StringBuilder().append(getActivityName()).append(".launchRegistration -- starting...");
    }

    public void imageClick(View view) {
    }

    @Override
    protected void loadLayout() {

        setContentView(R.layout.activity_accountselection);
    }

    @Override
    public void onBackPressed() {

        // Without stored credentials the back press is ignored and the activity stays open; with
        // them, RESULT_OK is set before the default back handling closes it.
        if (ServerCredentials.hasCredentials()) {

            setResult(RESULT_OK);

            super.onBackPressed();
        }
    }

    /**
     * Respond to clicks on this Activity's buttons.
     *
     * @param view - instance of clicked button.
     */
    @Override
    public void onClick(View view) {

        int id = view.getId();

        if (R.id.as_usepwacc_btn == id) {

            launchPwCredentials();
        }

        else if (R.id.as_register_btn == id) {

            launchRegistration();
        }

        else {
            CLogger.infoWithTag(TAG, "onClick -- unknown button with id: " + id);
        }
    }

    /**
     * Activity is visible.
     */
    @Override
    protected void onResume() {

        // Resume follows the return from a launched credentials or registration screen, so
        // credentials saved there close this chooser with RESULT_OK.
        if (ServerCredentials.hasCredentials()) {

            setResult(RESULT_OK);

            requestFinish();
        }

        super.onResume();
    }

    @Override
    protected void setupResult() {
        super.setupResult();

        usePwAccountButton = findViewById(R.id.as_usepwacc_btn);
        if (usePwAccountButton != null) {

            ViewHelper.underline(usePwAccountButton);

            usePwAccountButton.setOnClickListener(this);
        }
        else {
            CLogger.logAtPriority(TAG, Log.ERROR, "setup -- failed to find 'PW Account' button");
        }

        registerButton = findViewById(R.id.as_register_btn);
        if (registerButton != null) {

            ViewHelper.underline(registerButton);

            registerButton.setOnClickListener(this);
        }
        else {
            CLogger.logAtPriority(TAG, Log.ERROR, "setup -- failed to find 'Register' button");
        }

        // RESULT_CANCELED is the default outcome; only onResume and onBackPressed replace it with
        // RESULT_OK.
        setResult(RESULT_CANCELED);

        if (ServerCredentials.hasCredentials()) {

            requestFinish();
        }
    }

    @Override
    protected void setupResultLauncher() {
        super.setupResultLauncher();

        // Every child result, whatever its result code, has its data intent handed to
        // checkResultIntentForClose; the data may be null when the child set none, and any
        // exception is logged rather than allowed to escape the callback.
        activityLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), new androidx.activity.result.ActivityResultCallback<androidx.activity.result.ActivityResult>() {

            @Override
            public void onActivityResult(androidx.activity.result.ActivityResult re) {

                try {
                    re.getResultCode();

                    Intent data = re.getData();

                    checkResultIntentForClose(data);
                }
                catch (Exception pX) {

                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "<RegistrationLauncher>.onActivityResult -- problem: ", pX);
                }
            }
        });
    }
}
