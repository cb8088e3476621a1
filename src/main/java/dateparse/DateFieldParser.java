package dateparse;

import com.evledor.mobile.android.pref.widget.PWXDatePreference;

/**
 * Reads the fields of a "yyyy-MM-dd" date string. A field that is missing or not a number gives
 * {@link PWXDatePreference#PARSE_FAILED}.
 */
public final class DateFieldParser {

    private DateFieldParser() {}

    public static int parseYear(String date) {
        return parseField(date, 0);
    }

    public static int parseMonth(String date) {
        return parseField(date, 1);
    }

    public static int parseDay(String date) {
        return parseField(date, 2);
    }

    private static int parseField(String date, int index) {
        if (null == date) return PWXDatePreference.PARSE_FAILED;
        String[] fields = date.trim().split("-");
        if (fields.length <= index) return PWXDatePreference.PARSE_FAILED;
        try {
            return Integer.parseInt(fields[index].trim());
        } catch (NumberFormatException e) {
            return PWXDatePreference.PARSE_FAILED;
        }
    }

}
