/*
 * Presents a password as a preference: the dialog's text box masks input, the summary shows one
 * bullet per stored character, and the stored value passes through SecurePrefs in the encodeValue
 * and decodeValue hooks. Each of the three constructors calls initSummary after the superclass
 * constructor. configureEditText runs each time the dialog view is bound.
 */
package com.evledor.offshore.pref.widget;

import android.content.Context;
import android.preference.Preference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.evledor.mobile.android.pref.mgr.PrefType;
import com.evledor.mobile.android.pref.mgr.sm.SecurePrefs;
import com.evledor.mobile.android.pref.widget.PWEditTextPreference;

public class PWPasswordPreference extends PWEditTextPreference {
    private static final boolean SHOW_LOGS = false;

    private static final String TAG = PWPasswordPreference.class.getSimpleName();

    public PWPasswordPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initSummary();
    }

    /**
     * Runs on every dialog bind, so the password input type is set again each time and the cursor
     * goes after the last character; with 8 characters in the box the selection lands at position
     * 8.
     */
    private void configureEditText() {
        EditText editText = getEditText();
        if (editText != null) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            int cursorPos = editText.length();
            editText.setSelection(cursorPos);
        }
    }

    private void initSummary() {
        // Returns true so every change is accepted and kept.
        OnPreferenceChangeListener summarySetter = new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String sText = getText();
                preference.setSummary(sText);

                return true;
            }
        };

        setOnPreferenceChangeListener(summarySetter);

        // Writes the current text back through setText once the listener is installed.
        String sText = getText();
        setText(sText);
    }

    /**
     * Ignores any summary that was set and builds one from the stored text: null stays null, an
     * empty password gives an empty string, and "abc" gives three U+2022 bullets, so only the
     * length is visible.
     */
    @Override
    public CharSequence getSummary() {

        String enteredPassword = getText();
        if (enteredPassword == null)
            return null;

        int length = enteredPassword.length();

        String maskedPassword = "";

        if (length != 0) {
            char dot = '\u2022';
            for (int i = 0; i < length; i++) {
                maskedPassword += dot;
            }
        }

        return maskedPassword;
    }

    /**
     * Passes the plain text to SecurePrefs.encode; decodeValue reads values back through
     * SecurePrefs.decode as PrefType.STRING, so the two hooks must stay paired.
     */
    @Override
    protected String encodeValue(String plainTextValue) {

        String encodedValue = SecurePrefs.encode(plainTextValue);

        return encodedValue;
    }

    @Override
    protected String decodeValue(String encodedValue) {

        String decodedValue = SecurePrefs.decode(encodedValue, PrefType.STRING);

        return decodedValue;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        configureEditText();
    }


    //
    // Constructors
    //

    public PWPasswordPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSummary();
    }

    public PWPasswordPreference(Context context) {
        super(context);
        initSummary();
    }
}
