/*
 * Stand-in for the host platform class kd.hr.hbp.common.util.HRDateTimeUtils: a plain replacement
 * with only the members that this project calls.
 */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class HRDateTimeUtils {

    private static final String[] PARSE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    /** The date in the pattern; null for a null date. */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The date as yyyy-MM-dd; null for a null date. */
    public static String formatDate(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    /** Reads "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd"; null or "" gives null. */
    public static Date parseDate(String text) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        for (String pattern : PARSE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        throw new ParseException("Unparseable date: \"" + text + "\"", 0);
    }

    /** The same day at 00:00:00.000. */
    public static Date getTrancateDateFromDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** One day earlier, same time of day. */
    public static Date getBeforeDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.getTime();
    }

    /** Whether the day of first is before the day of second; false when either is null. */
    public static boolean dayBefore(Date first, Date second) {
        if (first == null || second == null) {
            return false;
        }
        return getTrancateDateFromDate(first).before(getTrancateDateFromDate(second));
    }

    /** Whether the day of first is after the day of second; false when either is null. */
    public static boolean dayAfter(Date first, Date second) {
        if (first == null || second == null) {
            return false;
        }
        return getTrancateDateFromDate(first).after(getTrancateDateFromDate(second));
    }

    /** Whole days from the day of from to the day of to: positive when to is a later day. */
    public static long dateDiff(Date from, Date to) {
        long millis = getTrancateDateFromDate(to).getTime() - getTrancateDateFromDate(from).getTime();
        return Math.round(millis / (double) TimeUnit.DAYS.toMillis(1));
    }
}
