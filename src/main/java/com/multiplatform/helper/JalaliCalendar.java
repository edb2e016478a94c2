package com.multiplatform.helper;

/**
 * Converts Gregorian dates to the Jalali (Persian, solar hijri) calendar. Months are 0-based on
 * both sides: Farvardin and January are 0.
 */
public class JalaliCalendar {

    /** Days before each Gregorian month in a common year. */
    private static final int[] GREGORIAN_DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    public static class YearMonthDate {

        private final int year;
        private final int month;
        private final int date;

        public YearMonthDate(int year, int month, int date) {
            this.year = year;
            this.month = month;
            this.date = date;
        }

        public int getYear() {
            return year;
        }

        /** The month, 0-based. */
        public int getMonth() {
            return month;
        }

        public int getDate() {
            return date;
        }
    }

    /** The Jalali date of a Gregorian one; the month of both is 0-based. */
    public YearMonthDate gregorianToJalali(YearMonthDate gregorian) {
        int[] jalali = toJalali(gregorian.getYear(), gregorian.getMonth() + 1, gregorian.getDate());
        return new YearMonthDate(jalali[0], jalali[1] - 1, jalali[2]);
    }

    /**
     * The Jalali {year, month 1-12, day} of a Gregorian year, month 1-12 and day. It counts the days
     * since a fixed epoch and splits them by the 33-year cycles of the arithmetic Jalali calendar.
     */
    static int[] toJalali(int gy, int gm, int gd) {
        if (gm < 1 || gm > 12 || gd < 1 || gd > 31) {
            throw new IllegalArgumentException("not a date: " + gy + "-" + gm + "-" + gd);
        }
        int gy2 = gm > 2 ? gy + 1 : gy;
        long days = 355666L + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400
                + gd + GREGORIAN_DAYS_BEFORE_MONTH[gm - 1];
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        int jm;
        int jd;
        if (days < 186) {
            jm = 1 + (int) (days / 31);
            jd = 1 + (int) (days % 31);
        } else {
            jm = 7 + (int) ((days - 186) / 30);
            jd = 1 + (int) ((days - 186) % 30);
        }
        return new int[] {(int) jy, jm, jd};
    }
}
