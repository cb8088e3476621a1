package passworddialog;

import android.os.Bundle;

import androidx.preference.EditTextPreferenceDialogFragmentCompat;

/**
 * Dialog of a PWXPasswordPreference: the edit-text dialog of its EditTextPreference base, whose
 * bind listener hides the typed text.
 */
public class PasswordFieldDialog extends EditTextPreferenceDialogFragmentCompat {

    public static PasswordFieldDialog newInstance(String key) {
        final PasswordFieldDialog fragment = new PasswordFieldDialog();
        final Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

}
