package prefdialog;

import android.os.Bundle;

import androidx.preference.EditTextPreferenceDialogFragmentCompat;

/**
 * Dialog of a PWXEditNumberPreference: the edit-text dialog of its EditTextPreference base, whose
 * bind listener sets the number input type.
 */
public class NumberFieldParser extends EditTextPreferenceDialogFragmentCompat {

    public static NumberFieldParser newInstance(String key) {
        final NumberFieldParser fragment = new NumberFieldParser();
        final Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

}
