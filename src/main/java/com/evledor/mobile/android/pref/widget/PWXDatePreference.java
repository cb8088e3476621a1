/*
 * Holds a single date string as a dialog preference, mirroring it both in SharedPreferences, in
 * encoded form, and in SettingsManager. On construction with attributes, restoreValue reads the
 * stored date, puts today in place of a malformed one, and sends it through setDate. setDate
 * accepts only dates from today to maxDaysAhead days ahead. An accepted date is persisted; a
 * rejected one puts an error message into dateString and clears valid. The summary comes from a
 * shared DateSummaryProvider that also compares today with the stored Routing_StartTimeDate
 * setting.
 */
package com.evledor.mobile.android.pref.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;

import com.evledor.mobile.android.pref.mgr.PrefType;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.sm.SettingsPrefs;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils;
import dateparse.DateFieldParser;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class PWXDatePreference extends DialogPreference {

  private static final String TAG = PWXDatePreference.class.getSimpleName();

  /* Error values */
  public static final int PARSE_FAILED = -100; // error value for exception parsing
  /**
   * Shares its value with PARSE_FAILED, so a switch cannot tell the two apart.
   */
  public static final int INVALID = -100;
  private static final boolean SHOW_LOGS = false;

  private static final boolean MAKE_CORRECTIONS = false;

  private boolean valid;
  /**
   * Callers must use isWellFormedDate or valid to tell a real date from a message.
   */
  private String dateString; // "YYYY-MM-DD", or an error message
  /**
   * Supplies the dialog message through getDialogMessage; it is set only via setSummaryText.
   */
  private String summaryText;

  /**
   * Set once restoreValue finishes. The one-argument constructor skips init, so for such an
   * instance it stays false and the summary is always empty.
   */
  private boolean restored;

  private static String pastMessage = "Date cannot be set in the past.";
  private static String futureMessage = "Date set too far in the future.";
  private static String notSetMessage = "Date not set.";

  public static final int NULL_DATE = -101;
  public static final int AFTER = 1;
  public static final int BEFORE = -1;
  public static final int IN_RANGE = 0;
  /**
   * Upper bound used by checkDateRange: today plus 15 days at start of day is still IN_RANGE,
   * while one day later is AFTER.
   */
  private static int maxDaysAhead = 15;

  /**
   * Created lazily and shared by every instance; it holds no per-preference state.
   */
  public static final class DateSummaryProvider implements Preference.SummaryProvider<PWXDatePreference> {
    private static DateSummaryProvider instance = null;

    private DateSummaryProvider() {
    }

    public static DateSummaryProvider getInstance() {
      if (instance == null) {
        instance = new DateSummaryProvider();
      }
      return instance;
    }

    @Override
    public CharSequence provideSummary(final PWXDatePreference pref) {
      if (!pref.isRestored()) {
        return "";
      }

      String prefDate = pref.getDateString();

      if (TextUtils.isEmpty(prefDate)) {
        prefDate = notSetMessage;
      }

      // Error messages contain no dash, so "Date not set." splits into a single token and is shown
      // as it is.
      if (!isWellFormedDate(prefDate)) {
        return prefDate;
      }

      String summary = null;

      DateTime tmpNow = DateUtils.startOfToday();
      // The comparison uses the global Routing_StartTimeDate setting rather than this preference's
      // own date. If that setting is absent, the formatted date is shown without a check.
      DateTime nextActivationDateTime = PWXDatePreference.getSMDateTimeUsingDefaultTz();
      if (null == nextActivationDateTime) {
        return formatDate(prefDate);
      }

      // Holds the absolute difference in milliseconds, not in days.
      long daysSeparation = 0;
      boolean isNextInFuture = false;

      // separation is in millis
      if (tmpNow.isBefore(nextActivationDateTime)) {
        isNextInFuture = true;
        long nowMillis = tmpNow.getMillis();
        long nextMillis = nextActivationDateTime.getMillis();

        daysSeparation = nextMillis - nowMillis;

      } else {

        long nowMillis = tmpNow.getMillis();
        long nextMillis = nextActivationDateTime.getMillis();

        daysSeparation = nowMillis - nextMillis;
      }

      // if next is neither today nor in the future then say 'past'
      if (!isNextInFuture && (0L != daysSeparation)) {
        // Any nonzero gap where the next date is not after today means the past: a start one day
        // back gives 86,400,000 ms. setError calls back into this provider once, and then the
        // message fails the format check and is returned.
        summary = pastMessage;
        pref.setError(summary);
        return summary;
      }

      summary = formatDate(prefDate);

      return summary;
    }

    /**
     * Formats in the display time zone; a null result becomes an empty summary.
     */
    private String formatDate(String dateString) {
      String summary = DateUtils.formatDateWithZone(dateString, DateUtils.displayTimeZone());
      if (summary == null) {
        summary = "";
      }
      return summary;
    }
  }

  /**
   * Computes the summary on every call instead of using a stored value, so updateSummary always
   * reflects the current dateString.
   */
  @Override
  public CharSequence getSummary() {
    return DateSummaryProvider.getInstance().provideSummary(this);
  }

  public PWXDatePreference(Context context) {
    super(context, null);
  }

  public PWXDatePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  private void init(Context context) {
    try {
      restoreValue();
    } catch (Exception e) {
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "init -- " + "problem: ", e);
    }
  }

  /**
   * A null key skips the lookup but still marks the preference restored. A failed read is treated
   * like a malformed value.
   */
  private void restoreValue() {
    if (restored) {
      return;
    }
    String date = getKey();
    if (date != null) {
      try {
        date = SettingsManager.getSettingAsString(date);
      } catch (Exception err) {
        CLogger.logAtPriorityWithThrowable(TAG, Log.DEBUG, "restoreValue -- problem getting key: " + date, err);
        date = null;
      }
      // A missing or malformed stored date is replaced by today. Today passes checkDateRange as
      // IN_RANGE, so setDate persists it.
      if (!isWellFormedDate(date)) {
        date = getTodayString();
        valid = date != null;
        CLogger.logAtPriority(
            TAG,
            Log.VERBOSE,
            "restoreValue -- replaced incorrectly formatted date: (" + date
                + ") with default date (i.e 'today')");
      }
      if (!TextUtils.isEmpty(date)) {
        CLogger.logAtPriority(TAG, Log.VERBOSE, "restoreValue -- *** setting 'date' to: " + date);
        setDate(date);
      }
    }
    restored = true;
  }

  /**
   * Today's start, formatted by DateUtils as a date without time.
   */
  public static String getTodayString() {
    String todayShortString = DateUtils.formatDateOnly(DateUtils.startOfToday());
    return todayShortString;
  }

  private SharedPreferences.Editor getEditor() {
    SharedPreferences prefs = getSharedPreferences();
    return prefs == null ? null : prefs.edit();
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    return a.getString(index);
  }

  /**
   * The stored SharedPreferences form carries an encoding prefix; these two methods convert
   * between it and the plain date kept in SettingsManager.
   */
  protected String decodePersisted(String persistedString) {
    return SettingsPrefs.stripEncodingPrefix(persistedString);
  }

  protected String encodePersisted(String value) {
    return SettingsPrefs.encodeString(value, PrefType.STRING);
  }

  @Override
  protected void onSetInitialValue(Object defaultValue) {
    // Ignores defaultValue and reads SettingsManager instead; an empty or missing setting leaves
    // the preference unchanged.
    String date = SettingsManager.getSettingAsStringOrDefault(getKey(), "");

    if (TextUtils.isEmpty(date)) {
      return;
    }

    setDate(date);
  }

  public String getDateString() {
    return dateString;
  }

  /**
   * Returns null after any setError, so callers get only a date that passed checkDateRange.
   */
  public String getValidDate() {
    if (!valid) {
      return null;
    }
    return dateString;
  }

  @Override
  public String getDialogMessage() {
    return summaryText;
  }

  public void setSummaryText(String summaryText) {
    this.summaryText = summaryText;
  }

  public static boolean isWellFormedDate(final String dateString) {

    if (TextUtils.isEmpty(dateString)) {
      return false;
    }

    try {

      // Only the number of dash-separated parts is checked. "a-b-c" passes, while "x-y-" gives two
      // parts, since split drops trailing empty strings, and fails.
      String[] dateTokens = dateString.split("-");
      return 3 == dateTokens.length;

    } catch (Exception err) {
      return false;
    }
  }

  /**
   * A null value or a non-persistent preference writes nothing and returns false.
   */
  @Override
  protected boolean persistString(String value) {
    if (null == value) {
      return false;
    }

    boolean success = false;

    if (!isPersistent()) {
      CLogger.logAtPriority(
          TAG,
          Log.ERROR,
          "persistString -- "
              + "PWXDatePreference not persistent! EXITING without saving "
              + "to prefs, or SM !!!");
      return success;
    }

    SettingsManager.getInstance();
    try {
      // SharedPreferences gets the encoded form and SettingsManager the plain string. The result
      // reflects only the first write, and an exception from either write is logged and returns
      // false.
      success = super.persistString(encodePersisted(value));

      SettingsManager.addSettingNative(getKey(), value, TAG + ".persistString");
    } catch (Exception err) {
      CLogger.errorWithThrowable(TAG, "persistString -- problem: ", err);
    }

    return success;
  }

  public boolean isRestored() {
    return restored;
  }

  public void setDate(String date) {

    // Dependents are notified only when shouldDisableDependents gives a different answer after the
    // update than before.
    boolean hadValue = shouldDisableDependents();
    boolean hasValue = false;

    if (null == date) {
      setError(notSetMessage);
      return;
    }

    // The stored value changes only on IN_RANGE. Every other result leaves an error message in
    // dateString, and a NULL_DATE result cannot occur because null returns above.
    int retStatus = checkDateRange(date);

    switch (retStatus) {
      case IN_RANGE:
        this.dateString = date;
        valid = true;
        persistString(date);
        hasValue = shouldDisableDependents();
        if (hasValue != hadValue) {
          notifyDependencyChange(hasValue);
        }
        updateSummary("setDate -- ");
        return;
      case PARSE_FAILED: // failed to parse date
        setError(notSetMessage);
        return;
      case AFTER:
        setError(futureMessage);
        break;
      case BEFORE:
        setError(pastMessage);
        break;
      default:
        break;
    }
  }

  /**
   * Overwrites dateString with the message, so getDateString returns it and getValidDate returns
   * null. A failure to refresh the summary is ignored.
   */
  private void setError(String text) {
    dateString = text;
    valid = false;
    try {
      updateSummary("setError -- ");
    } catch (Exception err) {
      // Failed to set text... oh well.
    }
  }

  /**
   * The prefix is used only in the error log. Any failure from the summary provider or the redraw
   * is logged rather than thrown.
   */
  public void updateSummary(String prefix) {
    try {
      setSummary(getSummary());
      notifyChanged();
    } catch (Exception err) {
      CLogger.logAtPriority(TAG, Log.ERROR, "updateSummary -- caller(" + prefix + ") ; problem: " + err);
    }
  }

  @Override
  protected String getPersistedString(String defaultValue) {
    boolean success = false;
    // A null default becomes "", which is also what is returned when the read fails.
    if (null == defaultValue) {
      defaultValue = "";
    }
    String dateVal = null;
    try {
      dateVal = decodePersisted(super.getPersistedString(defaultValue));
      success = true;
    } catch (ClassCastException cce) {
      // A ClassCastException means the key holds a value of another type, and its message is
      // checked only for logging.
      if (!cce.getMessage().startsWith("java.lang.Integer")) {
        CLogger.logAtPriority(
            TAG,
            Log.WARN,
            "getPersistedString -- ClassCastException is not for "
                + "Integer!? Datetype is "
                + cce.getMessage());
      }
      // The mismatched entry is removed and committed before the default is written back through
      // persistString, so later reads find a string. The default is returned as the value.
      try {
        SharedPreferences.Editor editor = getEditor();
        // remove the stored value, and then save this as a PW string.
        editor.remove(getKey());
        editor.commit();
        success = persistString(defaultValue);
        dateVal = defaultValue;
      } catch (Exception err) {
        CLogger.logAtPriorityWithThrowable(
            TAG,
            Log.WARN,
            "getPersistedString -- failed to persist our string value. Maybe we failed to remove "
                + "a previous value?",
            err);
      }
    } catch (Exception cce) {
      CLogger.errorWithThrowable(TAG, "getPersistedString -- problem: ", cce);
    }
    return success ? dateVal : defaultValue;
  }

  public static int checkDateRange(String date) {
    if (null == date) {
      return NULL_DATE;
    }
    // The time part is appended but later cut off by parseLocalDate at the first space, so only
    // the date matters.
    String useDateString = date + " 00:00:00.000 Z";
    DateTime today = DateUtils.startOfToday();

    DateTime prevTime = parseDateTime(useDateString, DateUtils.displayTimeZone());

    // First check for parse error...
    if (null == prevTime) {
      return PARSE_FAILED;
    }

    // Check if the date is before today
    if (prevTime.isBefore(today)) {
      // Dates before today's start are BEFORE; the boundaries themselves count as IN_RANGE.
      return BEFORE;
    }

    if (prevTime.isAfter(today.plusDays(maxDaysAhead))) {
      return AFTER;
    }

    return IN_RANGE;
  }

  /**
   * Translates a string such as "2014-01-30" (any time part is ignored) to a joda DateTime.
   * @return DateTime at the start of that day in the given time zone, or null.
   */
  public static DateTime parseDateTime(String dateString, DateTimeZone tz) {
    if (null == dateString) {
      return null;
    }

    if (null == tz) {
      return null;
    }

    // Returns null when the string is malformed, so callers must check the result before using it.
    LocalDate ldt = parseLocalDate(dateString);

    DateTime dt = null;

    if (null != ldt) {
      dt = ldt.toDateTimeAtStartOfDay(tz);
    }

    return dt;
  }

  public static LocalDate parseLocalDate(String dateString) {

    if (null == dateString) {
      return null;
    }

    // Strip off time portion if present.
    int blankIndex = dateString.indexOf(" ");

    // Only the text before the first space is kept, which drops any time part.
    if (-1 < blankIndex) {
      dateString = dateString.substring(0, blankIndex);
    }

    String[] tokens = dateString.split("-");

    // if token count is not three fields, then give up.
    if (3 != tokens.length) {
      return null;
    }

    // Today's date is the base, and year, month and day are replaced in that order. Out-of-range
    // fields make Joda throw, and nothing here catches it.
    LocalDate dttoday = LocalDate.now();

    int year = DateFieldParser.parseYear(dateString);
    int month = DateFieldParser.parseMonth(dateString);
    int day = DateFieldParser.parseDay(dateString);

    dttoday = dttoday.withYear(year);
    dttoday = dttoday.withMonthOfYear(month);
    dttoday = dttoday.withDayOfMonth(day);

    return dttoday;
  }

  public static DateTime getSMDateTimeUsingDefaultTz() {
    final String logPrefix = "getSMDateTimeUsingDefaultTz -- ";

    String dateString = null;

    try {
      // Reads a fixed global key, not this preference's key; the result is used by the summary
      // provider.
      dateString = SettingsManager.getSettingAsString("Routing_StartTimeDate");
    } catch (Exception exc) {
      CLogger.logAtPriorityWithThrowable(
          TAG, Log.ERROR, logPrefix + "problem reading key: ", exc);
      dateString = null;
    }

    // A missing setting returns null; the caller then shows the plain date without the past check.
    if (null == dateString) {
      CLogger.logAtPriority(TAG, Log.ERROR, logPrefix + "no date (null). Yikes!");
      return null;
    }

    DateTimeZone tz = DateUtils.displayTimeZone();
    DateTime dt = parseDateTime(dateString, tz);

    return dt;
  }
}
