/*
 * Stand-in for the date-time picker library com.github.jjobes:slidedatetimepicker, which no
 * registry serves: the callback PWDateTimePickerPreference hands to SlideDateTimePicker.
 */
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

public abstract class SlideDateTimeListener
{
    public abstract void onDateTimeSet(Date date);

    public void onDateTimeCancel()
    {
    }
}
