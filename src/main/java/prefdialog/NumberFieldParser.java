package prefdialog;

import android.os.Bundle;
import android.widget.EditText;

import androidx.preference.EditTextPreferenceDialogFragmentCompat;

import com.evledor.mobile.android.pref.widget.PWXEditNumberPreference;

/**
 * Dialog of a PWXEditNumberPreference: the edit-text dialog of its EditTextPreference base, whose
 * bind listener sets the number input type. On OK the typed text is set on the preference as its
 * number, which applies its range and shows it on the row.
 */
public class NumberFieldParser extends EditTextPreferenceDialogFragmentCompat {

    public static NumberFieldParser newInstance(String key) {
        final NumberFieldParser fragment = new NumberFieldParser();
        final Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (!positiveResult) return;
        final PWXEditNumberPreference pref = (PWXEditNumberPreference) getPreference();
        final String number = ((EditText) getDialog().findViewById(android.R.id.edit)).getText().toString();
        if (pref.callChangeListener(number)) {
            pref.setNumber(number);
            pref.setText(pref.getNumber()); // the field shows it when the dialog opens again
        }
    }

}
