/*
 * Checks DateUtil's chat-list and message time formats against times built from the local
 * calendar. It also checks DateParser's pattern formatting of Unix seconds.
 */
package com.ixsaza.util;

import com.ixsaza.shike.utils.DateParser;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;

public class DateTest {

    private static long noonDaysAgo(int days) {
        // Today minus days at 12:05 local time; seconds and milliseconds are left as they are now.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -days);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 5);
        return c.getTimeInMillis();
    }

    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear zeroes every field first, so seconds and milliseconds are 0. Callers pass a month
        // counted from 1.
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void conversationTimesAreRelativeForAWeek() {
        long now = System.currentTimeMillis();
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(now)), DateUtil.getWxFormatTime(now));
        assertEquals("昨天", DateUtil.getWxFormatTime(noonDaysAgo(1)));
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(noonDaysAgo(3));
        // Three days back shows the weekday name. DAY_OF_WEEK is 1 for Sunday, so subtracting 1
        // indexes the string starting at Sunday.
        assertEquals("星期" + "日一二三四五六".charAt(c.get(Calendar.DAY_OF_WEEK) - 1), DateUtil.getWxFormatTime(noonDaysAgo(3)));
        assertEquals("2001/2/3", DateUtil.getWxFormatTime(at(2001, 2, 3, 10, 4)));
    }

    @Test
    public void messageTimesShowTheDayWhenNotToday() {
        assertEquals("12:05", DateUtil.getReadableDateTime(noonDaysAgo(0)));
        assertEquals("昨天 12:05", DateUtil.getReadableDateTime(noonDaysAgo(1)));
        assertEquals("2001-02-03 10:04", DateUtil.getReadableDateTime(at(2001, 2, 3, 10, 4)));
        // DateParser takes seconds, hence the division by 1000.
        assertEquals("2001.02.03 12:05", DateParser.formatDateFromTime("yyyy.MM.dd HH:mm", at(2001, 2, 3, 12, 5) / 1000));
    }
}
