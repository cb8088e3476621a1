/*
 * Stand-in for the date-time picker library com.github.jjobes:slidedatetimepicker, which no
 * registry serves. Only the members PWDateTimePickerPreference calls: a dialog with the
 * framework's DatePicker and TimePicker, kept between the minimum and maximum dates; OK hands
 * the picked date to the listener, Cancel calls onDateTimeCancel.
 */
package com.github.jjobes.slidedatetimepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class SlideDateTimePicker
{
    public static final String TAG = "SlideDateTimePicker";

    private final FragmentManager fragmentManager;
    private SlideDateTimeListener listener;
    private Date initialDate;
    private Date minDate;
    private Date maxDate;
    private String dialogTitle;
    private String dialogMessage;

    private SlideDateTimePicker(FragmentManager fm)
    {
        fragmentManager = fm;
    }

    public void setListener(SlideDateTimeListener listener)
    {
        this.listener = listener;
    }

    /**
     * This stub shows the dialog even when no listener was set, and both buttons then do nothing;
     * the library's show() throws a NullPointerException in that case.
     */
    public void show()
    {
        PickerDialog dialog = new PickerDialog();
        dialog.picker = this;
        dialog.show(fragmentManager, TAG);
    }

    /** Calendar of the picked day and time, moved into [minDate, maxDate]. */
    Date clamp(Calendar picked)
    {
        Date date = picked.getTime();
        if (minDate != null && date.before(minDate))
            return minDate;
        if (maxDate != null && date.after(maxDate))
            return maxDate;
        return date;
    }

    public static class PickerDialog extends DialogFragment
    {
        SlideDateTimePicker picker;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            Calendar cal = Calendar.getInstance();
            if (picker.initialDate != null)
                cal.setTime(picker.initialDate);
            final DatePicker datePicker = new DatePicker(getActivity());
            datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
            if (picker.minDate != null)
                datePicker.setMinDate(picker.minDate.getTime());
            if (picker.maxDate != null)
                datePicker.setMaxDate(picker.maxDate.getTime());
            final TimePicker timePicker = new TimePicker(getActivity());
            timePicker.setHour(cal.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(cal.get(Calendar.MINUTE));
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(datePicker);
            layout.addView(timePicker);
            return new AlertDialog.Builder(getActivity())
                .setTitle(picker.dialogTitle)
                .setMessage(picker.dialogMessage)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Calendar picked = Calendar.getInstance();
                        picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                   timePicker.getHour(), timePicker.getMinute(), 0);
                        picked.set(Calendar.MILLISECOND, 0);
                        if (picker.listener != null)
                            picker.listener.onDateTimeSet(picker.clamp(picked));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (picker.listener != null)
                            picker.listener.onDateTimeCancel();
                    }
                })
                .create();
        }
    }

    public static class Builder
    {
        private final SlideDateTimePicker picker;

        public Builder(FragmentManager fm)
        {
            picker = new SlideDateTimePicker(fm);
        }

        public Builder setListener(SlideDateTimeListener listener)
        {
            picker.listener = listener;
            return this;
        }

        public Builder setInitialDate(Date date)
        {
            picker.initialDate = date;
            return this;
        }

        public Builder setMinDate(Date date)
        {
            picker.minDate = date;
            return this;
        }

        public Builder setMaxDate(Date date)
        {
            picker.maxDate = date;
            return this;
        }

        public Builder setDialogTitle(String title)
        {
            picker.dialogTitle = title;
            return this;
        }

        public Builder setDialogMessage(String message)
        {
            picker.dialogMessage = message;
            return this;
        }

        public SlideDateTimePicker build()
        {
            return picker;
        }
    }
}
