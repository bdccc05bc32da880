/*
 * Converts between Date or Calendar and text with SimpleDateFormat in the Chinese locale. The
 * default pattern is "yyyy-MM-dd HH:mm".
 */
package com.mireno.pinche.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm";

    public static String date2Str(Date date) {
        return date2Str(date, DEFAULT_PATTERN);
    }

    public static String date2Str(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // A new formatter is built on every call, so no SimpleDateFormat instance is shared
        // between threads. A null date gives an empty string instead of an exception.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    /**
     * Returns null when the text does not match the pattern.
     */
    public static Calendar str2Calendar(String str, String pattern) {
        try {
            // DateFormat.parse may stop at the end of a matching prefix, so trailing text after
            // the pattern does not make this return null.
            Date date = new SimpleDateFormat(pattern, Locale.CHINA).parse(str);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar;
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
