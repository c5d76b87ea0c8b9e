// Stand-in for the HR base platform's date helper: formats and parses dates.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HRDateTimeUtils {
    private HRDateTimeUtils() {
    }

    /** "yyyy-MM-dd". */
    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** Reads "yyyy-MM-dd", with or without a time after it. */
    public static Date parseDate(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    public static String formatDate(Date date) {
        return format(date);
    }

    /** The system's largest date, 2999-12-31: an end date that means "no end". */
    public static Date getSysMaxDate() {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.clear();
        calendar.set(2999, java.util.Calendar.DECEMBER, 31);
        return calendar.getTime();
    }
}
