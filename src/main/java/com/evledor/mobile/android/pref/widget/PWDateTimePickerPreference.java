package com.evledor.mobile.android.pref.widget;

import com.evledor.mobile.android.util.DateUtils;
import com.evledor.mobile.android.util.StringUtils;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.evledor.mobile.android.pref.gui.AppCompatPreferenceActivity;
import com.evledor.mobile.android.pref.mgr.PrefType;
import com.evledor.mobile.android.pref.mgr.sm.SettingsPrefs;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A preference that lets the user pick a date and time with a
 * SlideDateTimePicker dialog and persists it as an encoded string.
 */
public class PWDateTimePickerPreference extends DialogPreference
{
    private static final String TAG = "DateTimePref"; // max 23 chars
    private static final boolean SHOW_LOGS = false;

    /**
     * Used as the default when reading the stored value, so any real time differs from "nothing
     * stored" and is saved.
     */
    private static final long    UNSAVED_VALUE  = Long.MIN_VALUE;

    private SlideDateTimePicker picker;
    /**
     * Cancelling the picker leaves the stored time unchanged.
     */
    private SlideDateTimeListener listener = new SlideDateTimeListener()
    {
        @Override
        public void onDateTimeSet(Date date)
        {
            onDateTimeSet2(date);
        }

        @Override
        public void onDateTimeCancel()
        {
        }
    };

    private String  dialogTitle;
    private String  dialogMessage;
    private long    savedTime; 
    private boolean valueSaved;  // set to true once a value has been persisted
    /**
     * While false, getSummary may return the cached string.
     */
    private boolean hasChanged;  // set to true if the last picked time was saved
    private Context mContext;
    private String  cachedSummary;

    /**
     * All conversions between epoch seconds and dates use this zone; setZone changes it.
     */
    private DateTimeZone zone = DateTimeZone.UTC;


    // saved times older than this many seconds before now count as stale
    public static final long SLACK_TIME_SECS = 2*60;
    

    public PWDateTimePickerPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPrefs(context);
    }

    public PWDateTimePickerPreference(Context context)
    {
        super(context);
        initPrefs(context);
    }

    public PWDateTimePickerPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initPrefs(context);
    }

    
    private String getKeyLabel()
    {
        return ("<" + getKey() + "> ");
    }

    
    /**
     * The time is stored as an encoded string, not as a raw long. getPersistedLong decodes it
     * before parsing.
     */
    private String encodeValue(String value)
    {
        String encodedValue = SettingsPrefs.encodeString(value, PrefType.LONG);
        return encodedValue;
    }

    private String decodeValue(String value)
    {
        String decodedValue = SettingsPrefs.stripEncodingPrefix(value);
        return decodedValue;
    }


    /*
     * Reads the persisted string and decodes it as a long; returns the passed
     * default if nothing valid is stored.
     */
    @Override
    protected long getPersistedLong(long defaultReturnValue)
    {
        String defaultValue = null;

        long persistedValue = Long.MIN_VALUE;
        String result = null;

        try
        {
            // With nothing stored this passes null to the decoder. A null result from that path,
            // or any exception, yields the caller's default.
            defaultValue = getPersistedString(null); // null when nothing is stored
            result = decodeValue(defaultValue);
        }
        catch (Exception ex)
        {
            CLogger.errorWithThrowable(TAG, "problem in getPersistedLong", ex);
        }

        // If result is 'null' now, either it was never set, or it wasn't set
        // successfully
        if (result == null)
            persistedValue = defaultReturnValue;
        else
        {
            try
            {
                // A decoded string such as "1000" parses to 1000L. Anything non-numeric falls back
                // to the default, and the problem is reported.
                persistedValue = Long.parseLong(result);
            }
            catch (Exception ex)
            {
                persistedValue = defaultReturnValue;
                CLogger.error(TAG, getKeyLabel() + "getPersistedLong [saved value not a 'long'!]");
            }
        }

        return persistedValue;
    }



    private void initPrefs(Context context)
    {
        mContext = context;

        setPersistent(true);

        setTitle(getTitle()); // makes the strings standard per the app theme
    }


    @Override
    public CharSequence getSummary()
    {
        CharSequence summary = cachedSummary;  // might be null or stale string

        // could save time by using the cached value
        if (!hasChanged && summary != null && !isStale(false))
        {
            return summary;
        }

        // If the time has gotten stale, go out of the cached value regime.
        long savedTime = this.savedTime;
        // Stale means savedTime is more than 120 seconds before now. The summary then shows the
        // invalid-time message instead of a date.
        boolean currentTimeIsStale = isStale(false);
        if (currentTimeIsStale)
        {
            // Set invalid summary
            String label = mContext.getResources().getString(R.string.datetimepicker__invalidmessage);
            summary = label;
        }
        else  // time is valid
        {
            DateTime dTime = DateUtils.fromUnixSecondsInZone(savedTime, zone);
            String summaryStr = DateUtils.formatDateTime(dTime);

            summary = summaryStr;
        }

        // Both branches above produce a String, so the cast holds.
        cachedSummary = (String) summary;
        
        return (summary);
    }


    @Override
    public void setDialogMessage(CharSequence dialogMessage)
    {
        this.dialogMessage = null;
        if (dialogMessage != null)
            this.dialogMessage = dialogMessage.toString();
    }


    @Override
    public void setDialogTitle(CharSequence dialogTitle)
    {
        this.dialogTitle = null;
        if (dialogTitle != null)
            this.dialogTitle = dialogTitle.toString();
    }


    @Override
    public void setPersistent(boolean persistent)
    {
        super.setPersistent(persistent);
    }


    @Override
    public void setSummary(CharSequence summary)
    {
        // A null summary becomes an empty string before formatting.
        String value = (summary == null) ? "" : summary.toString();
        super.setSummary(StringUtils.ensureTrailingNbsp(value));
    }


    @Override
    public void setTitle(CharSequence title)
    {
        super.setTitle(StringUtils.ensureTrailingNbsp((title == null) ? null : title.toString()));
    }


    private boolean isStale(boolean freshValueRequiresNoRefresh)
    {
        long expDistFuture = DateUtils.unixNowUTC();
        // With now at 10,000 seconds, any savedTime below 9,880 is stale.
        boolean isStale = savedTime < (expDistFuture - SLACK_TIME_SECS);

        // a persisted value counts as fresh when the caller asks for it
        isStale = (freshValueRequiresNoRefresh && valueSaved) ? false : isStale;

        return isStale;
    }


    /**
     * Saves the passed time if it differs from the persisted one.
     * 
     * @param timeRepr
     */
    public void saveTime(final long timeRepr)
    {
        hasChanged = saveIfChanged(timeRepr);
        setSummary(getSummary());  // refreshes the displayed summary
    }

    
    @Override
    protected void showDialog(Bundle state)
    {
        // Define the date range for the calendar
        DateTime dateStart = DateUtils.nowInZone(zone);
        Date minDate = dateStart.toDate();
        // The saved time is compared in epoch seconds against this value. Times already in the
        // past open the picker at now instead.
        long minDateNormLong = DateUtils.toUnixSeconds(dateStart);
        // The picker only allows the next 14 days, starting from now.
        DateTime dateEnd = dateStart.plusDays(14);
        Date maxDate = dateEnd.toDate();
            
        // Determine what date to default the dialog in
        long savedTime = this.savedTime;

        Date initialDate = dateStart.toDate();
        if (savedTime >= minDateNormLong)
        {
            DateTime dateTime = DateUtils.fromUnixSecondsInZone(savedTime, zone);
            initialDate = dateTime.toDate();
        }
        
        // Show the dialog
        AppCompatPreferenceActivity activity = (AppCompatPreferenceActivity) mContext;
        FragmentManager fm = activity.getFragmentManager();

        picker = new SlideDateTimePicker.Builder(fm)
            .setListener(listener)
            .setInitialDate(initialDate)
            .setMinDate(minDate)
            .setMaxDate(maxDate)
            .setDialogTitle(dialogTitle)
            .setDialogMessage(dialogMessage)
            .build();

        picker.show();               // does not block; the result arrives through the listener
    }
    
    
    public void onDateTimeSet2(Date date)
    {
        long timeRepr = DateUtils.toUnixSeconds(DateUtils.fromDate(date));
        // A picked time that is itself stale (the dialog was left open past it) is replaced by
        // the current time.
        if (timeRepr < (DateUtils.unixNowUTC() - SLACK_TIME_SECS))
            timeRepr = DateUtils.toUnixSeconds(DateUtils.nowInZone(zone));
        // hasChanged is false when the pick equals the stored value, letting getSummary reuse its
        // cache.
        hasChanged = saveIfChanged(timeRepr);  // updates the savedTime if changed and saves;
        
        // Passing the summary through setSummary applies ensureTrailingNbsp to it.
        setSummary(getSummary());  // refreshes the displayed summary

        CLogger.infoWithTag(TAG, "time selected: " + DateUtils.formatTimestamp(timeRepr));
    }


    // Defaults to the current time
    @Override
    protected Object onGetDefaultValue(TypedArray arr, int index)
    {
        // The default is now in epoch seconds, boxed as a Long, which onSetInitialValue casts
        // back.
        long defaultValue = DateUtils.unixNowUTC();

        return defaultValue;
    }


    @Override
    protected boolean persistLong(long timeRepr)
    {
        boolean hasPersisted = false;

        String valueStr = Long.toString(timeRepr);
        // Stored as an encoded string so getPersistedLong can decode it. A raw long is never
        // written.
        String encodedStr = encodeValue(valueStr);
        
        try
        {
            hasPersisted = persistString(encodedStr);
        }
        catch (ClassCastException ccex)
        {
            // The existing value may have been stored as an integer;
            // attempt to recover by removing the existing key then re-writing
            // the value as a string
            if (ccex.getMessage().startsWith("java.lang.Integer"))
                CLogger.logAtPriority(TAG, Log.WARN, "persistLong -- existing value seems to be an Integer. Attempting to re-write as a String...");
            else
                CLogger.warn(TAG, "persistLong -- ClassCastException is not for Integer!? Datetype is " + ccex.getMessage());

            try
            {
                SharedPreferences.Editor edit = getEditor();
                // The old value is removed and committed synchronously before rewriting, so the
                // typed value cannot clash with the string write.
                edit.remove(getKey());
                edit.commit();
                
                hasPersisted = persistString(encodedStr);
            }
            catch (Exception ex)
            {
                CLogger.logAtPriorityWithThrowable(TAG, Log.WARN, "persistLong -- failed to persist our string value. Maybe we failed to remove a previous value?", ex);
            }
        }
        catch (Exception ex)
        {
            CLogger.errorWithThrowable(TAG, "problem in persistLong", ex);
        }

        // savedTime and valueSaved change only on a successful write. The return value of
        // callChangeListener is ignored, so a listener cannot veto the change.
        if (hasPersisted)
        {
            savedTime = timeRepr; // record that we have now saved the passed value
            valueSaved = true;

            callChangeListener(timeRepr);
        }

        return hasPersisted;
    }


    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        picker.setListener(null); // ensure that our listener no longer has any callback chance
        
        picker = null; 
        listener = null;
    }


    /**
     * Persists the time if it differs from the persisted one.
     * 
     * @param timeRepr
     * @return whether the time was saved
     */
    private boolean saveIfChanged(long timeRepr)
    {
        long oldTime = getPersistedLong(UNSAVED_VALUE); // returns the default if nothing is found for our key

        // If nothing has changed, bail now
        if (oldTime == timeRepr)
        {
            return false;
        }

        // On success, persistLong has already updated savedTime and valueSaved and notified the
        // change listener.
        boolean hasPersisted = persistLong(timeRepr);

        if (!hasPersisted)
            CLogger.error(TAG, "saveIfChanged -- failed to save new time");
        else
            savedTime = timeRepr; // update our local cache

        return hasPersisted;
    }


    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        // The style is applied to the builder's theme before super builds the dialog, so it takes
        // effect.
        builder.getContext().getTheme().applyStyle(R.style.Custom_PrefDialog_NoMinWidth, true);
        super.onPrepareDialogBuilder(builder);
    }


    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValueObj)
    {
        if (restoreValue)
        {
            try
            {
                long defaultTime = 0L;
                // With nothing stored, savedTime is 0, which always counts as stale and shows the
                // invalid message.
                savedTime = getPersistedLong(defaultTime);
            }
            catch (Exception ex)
            {
                // We failed to restore the saved value; store 0 instead
                savedTime = 0L;
                persistLong(savedTime);
            }
        }
        else
        {
            // The default comes from onGetDefaultValue as a Long, so the cast holds for defaults
            // declared in XML.
            savedTime = (Long) defaultValueObj;
            
            persistLong(savedTime);
        }
    }

    /**
     * Sets the time zone.
     * <p>
     * If the zone changes, the cached summary is dropped and the summary is
     * refreshed.
     * @param zone
     */
    public void setZone(DateTimeZone zone)
    {
        // This is a reference comparison, so a distinct but equal zone object still clears the
        // cache and refreshes the summary.
        if (this.zone != zone)
        {
            this.zone = zone;
            this.cachedSummary = null;  // forces a re-read 
            setSummary(getSummary());   // forces an update of the display
        }
    }
}
