/*
 * Turns timestamps into Persian relative-time labels and Persian (Jalali) calendar dates.
 * getTimeAgo does the core work: it picks a label from how long ago a time was, and otherwise
 * hands back the fallback string its caller passed in. get_time feeds it a parsed "yyyy-MM-dd
 * HH:mm:ss" string with an Iranian date as fallback. get_time_from_long feeds it a numeric
 * timestamp with the output of get_date_persian_string as fallback. Both of these wrappers swallow
 * exceptions and return their input unchanged on failure.
 */
package com.multiplatform.helper;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class TimeHelper {


    Context ctx;


    public TimeHelper(Context ctx) {
        this.ctx = ctx;
    }

    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;

    /**
     * Values below 10^12 are treated as seconds and scaled to milliseconds. Future times and times
     * at or below zero give null. Times under 48 hours old get a label by band: a diff of 125
     * minutes (7,500,000 ms) lands in the under-24-hours band, and 7,500,000 / 3,600,000 = 2 gives
     * "2 hours ago". Anything 48 hours or older returns persian_date unchanged.
     */
    public static String getTimeAgo(long time, String persian_date) {
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= SECOND_MILLIS;
        }


        long now = System.currentTimeMillis();

        final long diff = now - time;
        if (time > now || time <= 0) {
            persian_date = null;
        } else if (diff < MINUTE_MILLIS) {
            persian_date = "لحظاتی پیش";
        } else if (diff < 2 * MINUTE_MILLIS) {
            persian_date = "1 دقیقه پیش";
        } else if (diff < 50 * MINUTE_MILLIS) {
            // Integer division truncates, so 49.9 minutes shows as 49; this label also ends with a
            // trailing space.
            persian_date = (diff / MINUTE_MILLIS) + " دقیقه پیش ";
        } else if (diff < 90 * MINUTE_MILLIS) {
            // The whole 50 to 90 minute range is shown as one hour.
            persian_date = "1 ساعت پیش";
        } else if (diff < 24 * HOUR_MILLIS) {
            persian_date = (diff / HOUR_MILLIS) + " ساعت پیش";
        } else if (diff < 48 * HOUR_MILLIS) {
            persian_date = "دیروز";
        }
        return persian_date;
    }


    /**
     * Expects "yyyy-MM-dd HH:mm:ss". The date part goes through CalendarTool into an unpadded
     * "year-month-day" Iranian string, which is used as the fallback once the time is 48 hours old
     * or more.
     */
    public static String get_time(String service_date) {

        long timeMillis;
        String[] temp;
        String delimiter = " ";
        String[] date;
        String delimiter2 = "-";

        // A missing part or a non-numeric field lands in the empty catch, so the raw input string
        // is returned.
        try {
            temp = service_date.split(Pattern.quote(delimiter));
            date = temp[0].split(Pattern.quote(delimiter2));
            int year = Integer.valueOf(date[0].trim());
            int month = Integer.valueOf(date[1].trim());
            int day = Integer.valueOf(date[2].trim());

            String delimiter3 = ":";
            String[] time = temp[1].split(Pattern.quote(delimiter3));
            int h = Integer.valueOf(time[0].trim());
            int m = Integer.valueOf(time[1].trim());
            int s = Integer.valueOf(time[2].trim());

            CalendarTool ct = new CalendarTool(year, month, day);


            String p_date = ct.getIranianYear() + "-" + ct.getIranianMonth() + "-" + ct.getIranianDay();


            // The deprecated Date constructor takes years since 1900 and a 0-based month, and
            // reads the fields in the device's default time zone.
            Date d = new Date(year - 1900, month - 1, day, h, m, s);
            timeMillis = d.getTime();
            service_date = getTimeAgo(timeMillis, p_date);
        } catch (Exception e) {
        }
        return service_date;
    }


    public static String get_date_persian_string(String input) {


        // A non-numeric input throws NumberFormatException here, outside the try, so callers see
        // it.
        long millis = Long.valueOf(input.trim());// its need to be in milisecond
        Date date_time = new Date(millis);
        // The formatted text is reparsed into year, month and day, so its layout must stay
        // "yyyy-MM-dd HH:mm".
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date_time);
        String service_date = time;
        // If conversion fails, the Gregorian "yyyy-MM-dd HH:mm" text is returned instead.
        try {

            int year = Integer.valueOf(time.split(Pattern.quote(" "))[0].split(Pattern.quote("-"))[0]);
            int month = Integer.valueOf(time.split(Pattern.quote(" "))[0].split(Pattern.quote("-"))[1]);
            int day = Integer.valueOf(time.split(Pattern.quote(" "))[0].split(Pattern.quote("-"))[2]);


            // ////////////convert_to_shamshi/////////////////
            JalaliCalendar jc = new JalaliCalendar();

            // JalaliCalendar takes and returns 0-based months, so month - 1 goes in and 1 is added
            // back on the way out.
            JalaliCalendar.YearMonthDate date = jc.gregorianToJalali(new JalaliCalendar.YearMonthDate(year, month - 1, day));

            int tempmonth = date.getMonth() + 1;
            String shyear = "" + date.getYear();
            String shmonth = tempmonth + "";
            String shday = "" + date.getDate();
            // Month and day are zero-padded to two digits, giving "yyyy/MM/dd  HH:mm" with two
            // spaces before the time.
            if (tempmonth < 10)
                shmonth = "0" + shmonth;
            if (date.getDate() < 10)
                shday = "0" + shday;

            service_date = shyear + "/" + shmonth + "/" + shday + "  " + time.split(Pattern.quote(" "))[1];
        } catch (Exception e) {
        }

        return service_date;
    }


    /**
     * Returns the input unchanged if it is not a number. Otherwise it returns a relative label,
     * the Jalali date string for times 48 hours or older, or null for future times.
     */
    public static String get_time_from_long(String input) {

        try {
            Long time;
            time = Long.valueOf(input.trim());
            String persian_date = get_date_persian_string(input);

            input = getTimeAgo(time, persian_date);
        } catch (Exception e) {
        }

        return input;
    }


}
