/*
 * Turns a millisecond timestamp into short display text relative to the current day, in the
 * default time zone and locale. daysAgo counts calendar days back, and each public method picks a
 * format from that count: a time for today, the 昨天 form for yesterday, then a dated form or,
 * within a week, a weekday name from WEEK.
 */
package com.ixsaza.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    private static final String[] WEEK = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    /** Days from the calendar day of millis to today: 0 today, 1 yesterday. */
    private static int daysAgo(long millis) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(millis);
        Calendar today = Calendar.getInstance();
        int days = 0;
        // Only year and day of year are compared, so the time of day is ignored: yesterday at
        // 23:59, seen at 00:01, gives 1. Any later day of this year gives 0.
        while (day.get(Calendar.YEAR) < today.get(Calendar.YEAR) || day.get(Calendar.DAY_OF_YEAR) < today.get(Calendar.DAY_OF_YEAR)) {
            day.add(Calendar.DAY_OF_YEAR, 1);
            // Counting stops at 8, and callers treat every count above 6 alike.
            if (++days > 7) {
                break;
            }
        }
        return days;
    }

    private static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    public static String getReadableDateTime(long millis) {
        int days = daysAgo(millis);
        if (days == 0) {
            return format("HH:mm", millis);
        } else if (days == 1) {
            return "昨天 " + format("HH:mm", millis);
        }
        // year is read before c is moved to millis, so it is the current year.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        c.setTimeInMillis(millis);
        return format(c.get(Calendar.YEAR) == year ? "MM-dd HH:mm" : "yyyy-MM-dd HH:mm", millis);
    }

    public static String getWxFormatTime(long millis) {
        int days = daysAgo(millis);
        if (days == 0) {
            return format("HH:mm", millis);
        } else if (days == 1) {
            return "昨天";
        } else if (days < 7) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(millis);
            // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so subtracting one indexes WEEK,
            // which starts at Sunday.
            return WEEK[c.get(Calendar.DAY_OF_WEEK) - 1];
        }
        return format("yyyy/M/d", millis);
    }
}
