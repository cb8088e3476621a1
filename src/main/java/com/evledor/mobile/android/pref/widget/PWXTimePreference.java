package com.evledor.mobile.android.pref.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;

import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Holds a time of day as milliseconds since the start of the day, persisted as a long under the
 * key. The summary shows HH:mm unless a summary text is set.
 */
public class PWXTimePreference extends DialogPreference {
  
  private static final String TAG=PWXTimePreference.class.getSimpleName();
  
  private static final boolean SHOW_LOGS=false;
  
  /**
   * One hour is 3,600,000 ms and one day is 86,400,000 ms.
   */
  private static final long MSEC_PER_HOUR=1000L /*msec*/ * 60L /* sec */ * 60 /* min */;
  private static final long MSEC_PER_DAY=MSEC_PER_HOUR * 24 /* hours */;
  private static final long MSEC_PER_MIN=60000L; 
  private static final String PERSIST_TAG="[TIME]";
  private static final boolean MAKE_CORRECTIONS=false;
  
  /**
   * Sentinel for "not set", also used as the default when reading the stored long. A valid time is
   * never negative, so it cannot collide.
   */
  public static final long INVALID_TIME=-100L;
  public static final long DEFAULT_VALUE=0L;
  
  /**
   * Digit counts of epoch values. setTime rejects anything longer than 13 digits, so a 16-digit
   * value is refused, while a full day (86,400,000) has only 8.
   */
  public static final int SECS_LENGTH=10;
  public static final int MSECS_LENGTH=13;
  public static final int MICROSECS_LENGTH=16;
  public static final int SLACK_TIME_SECS=2 /* minutes */ * 60 /* secs. */;
  
  private static String notSetText="Time not set.";
  
  private boolean restored;
  
  private String summary; /** The summary for the preference*/
  private boolean timeValid;       /** Set to true on getting Time() evaluated and set w/o error */
  private String summaryText;  /** Text used instead of the default formatted summary (user defined) */
  private long offsetMsec;
  
  private long timeMsec;


  /**
  * The constructor for the PWXTimePicker preference.
  * 
  * @param context an application resource context
  * @param attrs the attributes in XML of the preference
  */
   public PWXTimePreference(Context context, AttributeSet attrs) {
     
     super(context, attrs);

     // Only this constructor restores. With the one-argument constructor isRestored() stays false
     // and the formatted summary stays empty.
     initPreference(context);
    
   }
   
   
   /**
    * @param context our primary base context
    */
   public PWXTimePreference(Context context) {

     super(context,null);
     
   }
   
   
   /*
   *************************************
   *     *    PRIVATE METHODS    *    
   *************************************
   */

  /**
   * @return The text that will be displayed in the preference summary instead of the formatted time.
   */
  private String getSummaryText() {
    return summaryText;
  }

  
  private void initPreference(Context context) {
    try {
      restoreValue();
    } catch (Exception e) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "init -- problem: ",  e);
      return;
    }
  }
  

  /**
   * @param offsetMsec the offset to crop to a single day max.
   * @param diagNote a 'diagnostic note' that is added to info log messages for diagnostics
   * @return the cropped value
   */
  private long restoreOffset(final long offsetMsec, final String diagNote) {
    long ret = offsetMsec;
    
    if (ret<0) {
      CLogger.logAtPriority(TAG, Log.VERBOSE, "restoreOffset -- " + "ignoring offset < 0");
    } else {
      // Keeps only the part within one day, e.g. 90,000,000 becomes 3,600,000 (01:00). A negative
      // value is returned unchanged and the field is not updated.
      long daily = offsetMsec % MSEC_PER_DAY;
      if (offsetMsec != daily) {
        CLogger.logAtPriority(TAG, Log.VERBOSE, "restoreOffset -- " + "offset > msec per day. Caller: " + diagNote);
      }
      this.offsetMsec = ret = daily;
    }
    return ret;
  }
  
  
  /**
   * 
   * @param time set the time in milliseconds
   * @param correct to correct the time
   */
  private void setTime(long time, boolean correct) {
    
    timeValid = time >= 0;
    
    if (!timeValid) {
      CLogger.logAtPriority(TAG, Log.ERROR, "setTime -- " + "Time (" + time + ") NOT OK. Discarding value.");
    }
    
    // INVALID_TIME leaves timeMsec and the stored value untouched, and timeValid stays false.
    if (INVALID_TIME == time) {
      setSummaryText(notSetText);
      timeValid = false;
      CLogger.logAtPriority(TAG, Log.VERBOSE, "setTime -- " + "time == INVALID_TIME");
      return;
    }
    
    if ( ! timeValid ) {
      CLogger.logAtPriority(TAG, Log.VERBOSE, "setTime -- " + "mTimeOK == false!");
    }

    if (MSECS_LENGTH < String.valueOf(time).length()) {
      CLogger.logAtPriority(TAG, Log.ERROR, "setTime -- " + "value too big!");
      setSummaryText(notSetText);
      timeValid = false;
      return;
    }
    
    // Persisted under the key getKey() before the summary is refreshed.
    timeMsec = time;

    SettingsManager.addSettingNative(getKey(), timeMsec, "setTime -- ");
    
    updateSummary("setTime -- ");
  }
   
  
   /*****************************************************************************************************
    *    ***   NON-PRIVATE --- BUT HIDDEN --- METHODS    ***
    *****************************************************************************************************/  
   
   @Override
   protected Object onGetDefaultValue(TypedArray a, int index) {

      String time = a.getString(index);
      
      return time;
      
   }
   
   /*****************************************************************************************************
    *    ***   PUBLIC  METHODS    ***
    *****************************************************************************************************/
   
  /**
  *
  * Return the preference's 'Summary' text
  *
  */
   @Override
   public String getDialogMessage() {
    return summary;
  }
  
   /**
    * 
    * @return the 'time' as hours, and minutes in an array
    */
    public int[] getHoursMinutes() {
      
      String tag = TAG + ".getHoursMins -- ";
      
      int[] ret = new int[2];
      
      // Example: 45,900,000 ms gives 12 hours and (45,900,000 - 43,200,000) / 60,000 = 45 minutes.
      long mod = timeMsec % MSEC_PER_DAY;
      
      long hours = mod / MSEC_PER_HOUR;                   /** the hours to show */
      long minutes= (mod - (hours * MSEC_PER_HOUR)) / MSEC_PER_MIN;

      CLogger.logAtPriority(TAG, Log.ERROR, tag + "hours: " + hours + " ; minutes: " + minutes);
      ret[0] = (int) hours;
      ret[1] = (int) minutes;

      
      return ret;
    }
    
  public long getOffsetMsec() {
    return offsetMsec;
  }
   
    
    public long getTimeMsec() {
      return timeMsec;
    }
    
    /**
     *  Make public for others who need a single point to have control over notification
     */
    public void notifyPreferenceChanged() {
      notifyChanged();
    }
    
    
    /**
     * 
     * @return true once a restore was attempted (it may have failed); false before that
     */
    public boolean isRestored() {
      return restored;
    }
    
    
    /**
     * 
     * @return indication of whether or not last set/restore time was truly 'set' or a default value
     */
    public boolean isTimeValid() {
      return timeValid;
    }

    
    public void refreshSummary() {
      updateSummary("refreshSummary");
    }
  
    /**
     * Call isTimeValid() to know if it was time, or not.
     * 
     * @param inMsec the value to restore
     * @param correct if value should be corrected
     */
    public void restoreMsec(long inMsec, boolean correct) {
      CLogger.logAtPriority(TAG, Log.VERBOSE, "restoreMsec -- inMsec: " + inMsec + " ; showAdjustment: " + correct);
      // The offset is cropped to one day, but setTime gets the uncropped value. timeMsec can
      // therefore exceed a day; getHoursMinutes reduces it with the modulo.
      restoreOffset(inMsec, "restoreMsec");
      setTime(inMsec, correct);
    }


    public void restoreValue() {
      
      // Reset first, so a missing or failed read leaves time 0 and timeValid false.
      timeMsec=0;
      offsetMsec=0;
      summaryText=null;
      timeValid=false;

      // Look up the persisted value if there is a key.
      String key = getKey();
      long time;

      if (key != null) {
        try {
          OffshoreSettingsManager.getInstance();
          time = SettingsManager.getSettingAsLongOrDefault(getKey(), INVALID_TIME);
        } catch (Exception e) {
          CLogger.logAtPriorityWithThrowable(TAG, Log.DEBUG, "restoreValue -- problem getting key: " + key,  e);
          time = INVALID_TIME;
        }
        
        // A missing key reads as INVALID_TIME, and then nothing is restored.
        if ( INVALID_TIME != time ) {
          restoreMsec(time, false /* don't correct -- must be 'raw' restore */);
          CLogger.logAtPriority(TAG, Log.VERBOSE, "restoreValue -- " + "*** restored 'time' (Msec) was: " + time);
        }
        else {
          CLogger.logAtPriority(TAG, Log.VERBOSE, "restoreValue -- " + "*** no value to restore ***");
        }
      }

      // Set even when nothing was found or the read failed. Until then formatSummary returns "".
      restored=true;
      
    } 
  
    
    /**
    * Set the preference's 'Summary' text.
    *
    * @param summary the summary text to set
    */
    public void setSummary(String summary) {
      this.summary = summary;
    }

  
  /**
   * Set the text that shall be shown in the preference summary instead of
   * the formatted time. 
   * 
   * <p>The timeValid flag is set to <code>true</code> if the passed text is
   * not <code>null</code>, else to <code>false</code>.</p>
   * 
   * @param text the text to use in place of a formatted summary line    
   */
    public void setSummaryText(String text) {
      summaryText = text;
      // Any non-null text counts as valid, including notSetText.
      timeValid = text != null;
      try {
        notifyPreferenceChanged();
      } catch (Exception e) {
        // ignored
      }
      
    }
  
  /**
   * Sets the time offset in milli-seconds.
   * 
   * <p>The value is how many milliseconds since the beginning of the day the time is set to.</p>
   * 
   * A value of -100 (or one bigger than a whole day) sets the time to INVALID_TIME.
   * 
   * @param offsetMsec  the offset in msec or INVALID_TIME
   */
    public void setOffset(long offsetMsec) {

      // Only exactly -100 takes this path. Other negative values reach setTime, which marks them
      // invalid.
      if (offsetMsec < 0 && INVALID_TIME == offsetMsec) {
        setTime(INVALID_TIME, true);      
        return;
      }
      
      // Exactly one day (86,400,000) is still accepted; 86,400,001 is rejected.
      if (offsetMsec > MSEC_PER_DAY) {
        CLogger.logAtPriority(TAG, Log.ERROR, "setOffset -- " + "offsetMsec too big (> 1 day in msec). Huh? EXITING");
        setTime(INVALID_TIME, true);
        return;
      }
        
      this.offsetMsec = offsetMsec;
      
      // Call setTime() to validate and set time values.
      setTime(offsetMsec, true);
    }
  
    
    /**
    * Updates the summary currently displayed by the preference.
    * 
    * @param controller the caller initiating the summary change
    */
    public void updateSummary(String controller) {
      // Failures are logged, not thrown, so callers such as setTime carry on.
      try {
      setSummary(String.valueOf(getSummary()));
      notifyChanged();            
      } catch (Exception e) {
        CLogger.logAtPriority(TAG, Log.ERROR, "updateSummary -- " + "caller(" + controller + ") ; problem: " + e);        
      }
    }

  
    /*****************************************************************************************************
     *    ***   PROTECTED (HIDDEN) METHODS / OVERRIDES    ***
     *****************************************************************************************************/
  
  
  /**
  *
  * Return the formatted time as a CharSequence.
  *
  * Overridden to show the summary text, if one is set, instead of the formatted time.
  */
   @Override
   public CharSequence getSummary() {

      return TimeSummaryProvider.getInstance().provideSummary(this);
   }
   
   public static final class TimeSummaryProvider implements Preference.SummaryProvider<PWXTimePreference> {
     
     private static TimeSummaryProvider instance;
     
     private TimeSummaryProvider() {
       // no implementation
     }
     
     /**
      * Singleton accessor.
      * @return singleton of this class.
      */
     public static TimeSummaryProvider getInstance() {
       if (instance == null) {
         instance = new TimeSummaryProvider();
       }
       return instance;
     }
     
     @Override
     public CharSequence provideSummary(PWXTimePreference timePref) {
       String summary = "";
       String summaryText = timePref.getSummaryText();
       
       // An empty summary text counts as unset, so "" shows the formatted time.
       if (!TextUtils.isEmpty(summaryText)) {
         summary = summaryText;
       } else {
         summary = formatSummary(timePref);
       }
       return summary;
     }
     
     private String formatSummary(PWXTimePreference timePref) {
       
       String ret = "";
       
       // Before a restore has been attempted the summary stays empty.
       if ( ! timePref.isRestored()) {
          return ret;
       }
       
       long msec=timePref.getTimeMsec();                      /** the time the preference is using */
       
       DateTime now = DateUtils.nowDefaultTz();

       DateTime now2 = DateUtils.startOfToday().plus(msec);
       
       try {
         int[] hm = timePref.getHoursMinutes();
         // Locale.US keeps ASCII digits on every device, e.g. 9 h 5 min gives "09:05".
         ret = String.format(Locale.US, "%02d:%02d", hm[0], hm[1]);
       } catch (Exception e) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "formatForSummary -- " + "problem formatting time summary: ", e);
         // If formatting fails, the summary shows notSetText.
         return notSetText;
       }

      return "" + ret;         
     }    
   
  }

}
