/*
 * Date and time helpers for parsing and formatting timestamps, comparing calendar days and turning
 * an elapsed time into a short localized string such as minutes, hours, days, months or years ago.
 * Every method is static and stateless, using the default locale and, where it compares or
 * measures against now, the current clock.
 */
package ru.torronor.torronor.utils;

import android.content.Context;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.torronor.torronor.R;

public class TimeUtils {

    public static final String DATETIME_PATTERN             = "yyyy-MM-dd HH:mm:ss zzz";
    public static final String RECENT_CALL_DATE_PATTERN     = "MM/dd/yy";
    public static final String NEW_RECENT_CALL_DATE_PATTERN = "dd MMM HH:mm:ss";

    /**
     * Returns 0 for a null or empty string or an unparseable one, the same value as the epoch, so
     * callers cannot tell these cases apart.
     */
    public static long convertDateStringToMilliseconds(String dateString, String pattern) {
        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        if(!TextUtils.isEmpty(dateString)) {
            try {
                Date d;
                d = sdf.parse(dateString);
                return d.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * msec must be a decimal string of epoch milliseconds; anything else throws
     * NumberFormatException. The output is day, short month name and time.
     */
    public static String convertDatefoRecentCall(String msec) {
        SimpleDateFormat sdf;

        sdf = new SimpleDateFormat(NEW_RECENT_CALL_DATE_PATTERN, Locale.getDefault());
        Date date = new Date(Long.valueOf(msec));
        return sdf.format(date);
    }

    /**
     * Both year and day-of-year must match; the same day-of-year in different years is not the
     * same day.
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }

    public static boolean isYesterday(Calendar cal) {
        Calendar now = Calendar.getInstance();
        // Calendar.add rolls across the year boundary, so on the first day of a year yesterday is
        // the last day of the previous year.
        now.add(Calendar.DAY_OF_YEAR, -1);
        return (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Gives "day month" for the current year and "year, day month" for any other year, with the
     * month name in full.
     */
    public static String getDateString(Calendar calendar) {
        Calendar now = Calendar.getInstance();

        boolean isThisYear = calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR);
        return (isThisYear ? "" : calendar.get(Calendar.YEAR) + ", ") + calendar.get(Calendar.DAY_OF_MONTH) + " " + calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
    }

    public static String getTimeString(Calendar calendar) {
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // Pads single digits with a leading zero: hour 7 and minute 5 give "07:05".
        return (hour > 9 ? hour : ("0" + hour)) + ":" + (minute > 9 ? minute : ("0" + minute));
    }

    public static String convertMillisToUsableFormat(long timeInMillis, Context context) {
        String timeUnit = " " + context.getResources().getString(R.string.item_contact_chats_time_unit_min);
        String result = "";
        long currentTime = System.currentTimeMillis();
        // Integer division floors the elapsed minutes, so Math.round changes nothing: 119999 ms
        // gives 1 minute, and anything under a minute gives the just-now text.
        long time = Math.round((currentTime - timeInMillis) / 60000);
        if(time == 0) {
            result = context.getResources().getString(R.string.item_contact_chats_just_now_received);
        }
        else {
            // Each step uses a strict > threshold and floors: 60 minutes stays "60 min", 90
            // minutes gives 1 hour, and 4320 minutes gives 72 hours and then 3 days.
            if(time > 60) {
                time = Math.round(time / 60);
                timeUnit = " " + context.getResources().getString(R.string.item_contact_chats_time_unit_hour);
                if(time > 24) {
                    time = Math.round(time / 24);
                    timeUnit = " " + context.getResources().getString(R.string.item_contact_chats_time_unit_day);
                    if(time > 30) {
                        time = Math.round(time / 30);
                        timeUnit = " " + context.getResources().getString(R.string.item_contact_chats_time_unit_month);
                        if(time > 12) {
                            time = Math.round(time / 12);
                            timeUnit = " " + context.getResources().getString(R.string.item_contact_chats_time_unit_year);
                        }
                    }

                }
            }
            result = time + timeUnit;
        }
        return result;
    }
}
