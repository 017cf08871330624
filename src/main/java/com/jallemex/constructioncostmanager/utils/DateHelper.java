package com.jallemex.constructioncostmanager.utils;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the app stores and shows them. convertToString and convertToDate are inverses of each
 * other; the file name form is "<date>_<time>" with the time fields joined by "-".
 */
public class DateHelper {

    private static final String STORE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String FILE_NAME_PATTERN = "yyyy-MM-dd_HH-mm-ss";

    public static Date getDateCurrent() {
        return Calendar.getInstance().getTime();
    }

    public static String convertToString(Date date) {
        return new SimpleDateFormat(STORE_PATTERN, Locale.US).format(date);
    }

    /**
     * Returns null for text that is not in the stored form.
     */
    public static Date convertToDate(String date) {
        try {
            return new SimpleDateFormat(STORE_PATTERN, Locale.US).parse(date);
        } catch (ParseException e) {
            Log.e("ccm", "DateHelper>convertToDate>" + e.toString());
            return null;
        }
    }

    public static String convertToStringForFileName(Date date) {
        return new SimpleDateFormat(FILE_NAME_PATTERN, Locale.US).format(date);
    }

    public static String convertToStringShort(Context context, Date date) {
        return android.text.format.DateFormat.getDateFormat(context).format(date);
    }

    /**
     * Seconds from "from" to "to"; negative when "to" lies before "from".
     */
    public static long getDifferenceSeconds(Date from, Date to) {
        return (to.getTime() - from.getTime()) / 1000;
    }
}
