package com.ixsaza.shike.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateParser {

    /** Formats a server time given in seconds. */
    public static String formatDateFromTime(String pattern, long seconds) {
        return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
    }
}
