/*
 * Shows a date picker as the dialog of a date preference and writes the picked date back to it.
 * onCreateDialogView builds the picker and keeps it in a field. onBindDialogView fills it from the
 * preference's stored date, or today's date if that date does not parse. onDialogClosed reads the
 * picker again, so it relies on that field being set first. Only an OK close that the preference's
 * change listener accepts stores the new date.
 */
package prefdialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.evledor.mobile.android.pref.widget.PWXDatePreference;

import java.util.Locale;

import org.joda.time.LocalDate;

/**
 * Dialog of a {@link PWXDatePreference}: a date picker whose date, on OK, is set on the preference
 * as "yyyy-MM-dd".
 */
public class DateFieldParser extends PreferenceDialogFragmentCompat {

    private DatePicker picker;

    /**
     * The key goes in ARG_KEY, which the base dialog fragment uses to find the preference it
     * edits.
     */
    public static DateFieldParser newInstance(String key) {
        final DateFieldParser fragment = new DateFieldParser();
        final Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View onCreateDialogView(Context context) {
        picker = new DatePicker(context);
        return picker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        LocalDate date = PWXDatePreference.parseLocalDate(((PWXDatePreference) getPreference()).getValidDate());
        if (null == date) date = LocalDate.now();
        // DatePicker counts months from 0 and Joda from 1, hence the minus one: March, Joda month
        // 3, is set as picker month 2.
        picker.updateDate(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (!positiveResult) return;
        final PWXDatePreference pref = (PWXDatePreference) getPreference();
        // The month is shifted back to 1-based. Locale.US keeps the digits ASCII whatever the
        // device locale. The year is padded to four digits and month and day to two, so day 5 is
        // written as 05.
        final String date = String.format(Locale.US, "%04d-%02d-%02d",
                picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth());
        if (pref.callChangeListener(date)) {
            pref.setDate(date);
        }
    }

}
