/*
 * Shows a 24-hour time picker as the dialog of a time preference and stores the picked time as
 * milliseconds since the start of the day. onCreateDialogView builds the picker, onBindDialogView
 * loads hours and minutes from the preference, and onDialogClosed turns them back into an offset.
 * The offset is written only on OK and only if the change listener accepts it.
 */
package prefdialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.evledor.mobile.android.pref.widget.PWXTimePreference;

/**
 * Dialog of a {@link PWXTimePreference}: a time picker whose time of day, on OK, is set on the
 * preference as milliseconds since the start of the day.
 */
public class TimeFieldParser extends PreferenceDialogFragmentCompat {

    /**
     * Milliseconds in one minute: 60 seconds times 1000.
     */
    private static final long MSEC_PER_MIN = 60000L;

    private TimePicker picker;

    public static TimeFieldParser newInstance(String key) {
        final TimeFieldParser fragment = new TimeFieldParser();
        final Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View onCreateDialogView(Context context) {
        picker = new TimePicker(context);
        picker.setIs24HourView(true);
        return picker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The pair is read by position: index 0 is hours and index 1 is minutes.
        final int[] hoursMinutes = ((PWXTimePreference) getPreference()).getHoursMinutes();
        picker.setHour(hoursMinutes[0]);
        picker.setMinute(hoursMinutes[1]);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (!positiveResult) return;
        final PWXTimePreference pref = (PWXTimePreference) getPreference();
        // The 60L factor makes the arithmetic long from there on. For 13:30 this gives
        // (13×60+30)×60000 = 48,600,000 ms. Seconds are never read, so the offset is always a
        // whole number of minutes.
        final long offsetMsec = (picker.getHour() * 60L + picker.getMinute()) * MSEC_PER_MIN;
        if (pref.callChangeListener(offsetMsec)) {
            pref.setOffset(offsetMsec);
        }
    }

}
