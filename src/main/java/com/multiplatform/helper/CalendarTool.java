package com.multiplatform.helper;

/**
 * One Gregorian date and its Jalali (Iranian) equivalent. The Gregorian month is 1-12, and so are
 * the Iranian months it gives.
 */
public class CalendarTool {

    private final int iranianYear;
    private final int iranianMonth;
    private final int iranianDay;

    public CalendarTool(int year, int month, int day) {
        int[] jalali = JalaliCalendar.toJalali(year, month, day);
        iranianYear = jalali[0];
        iranianMonth = jalali[1];
        iranianDay = jalali[2];
    }

    public int getIranianYear() {
        return iranianYear;
    }

    /** The Iranian month, 1 (Farvardin) to 12 (Esfand). */
    public int getIranianMonth() {
        return iranianMonth;
    }

    public int getIranianDay() {
        return iranianDay;
    }
}
