/*
 * Both directions turn a date into a day count and then peel off whole cycles. gregorianToJalali
 * adds Gregorian leap corrections and splits the count into 33-year Jalali blocks of 12053 days
 * (33 × 365 plus 8) and 4-year blocks of 1461. jalaliToGregorian adds 8 leap days per 33 years and
 * splits by 400-, 100- and 4-year Gregorian cycles. CustomJalaliDatePicker treats a date as valid
 * only when the two map it back to itself.
 */
package ir.selterex.beyteshekasteh.persianDate;

import java.util.Calendar;

/**
 * Converts between the Gregorian and the Jalali calendar by day counts. Dates are int arrays of
 * {year, month, day}, months counted from 1.
 */
public class JalaliConverter {
    /**
     * Days before each month in a common year; the leap day is counted through gy2.
     */
    private static final int[] GREGORIAN_DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    public static int[] getTodayJalaliDate() {
        Calendar now = Calendar.getInstance();
        return gregorianToJalali(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
    }

    public static int[] gregorianToJalali(int gy, int gm, int gd) {
        // For months after February, counting leap years through gy + 1 includes February 29 of gy
        // itself.
        int gy2 = gm > 2 ? gy + 1 : gy;
        int days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400
                + gd + GREGORIAN_DAYS_BEFORE_MONTH[gm - 1];
        int jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        // The first six Jalali months have 31 days (186 in all) and the rest 30; e.g. day offset
        // 186 gives month 7, day 1.
        int jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        int jd = days < 186 ? 1 + days % 31 : 1 + (days - 186) % 30;
        return new int[]{jy, jm, jd};
    }

    public static int[] jalaliToGregorian(int jy, int jm, int jd) {
        jy += 1595;
        int days = -355668 + 365 * jy + (jy / 33) * 8 + ((jy % 33) + 3) / 4 + jd
                + (jm < 7 ? (jm - 1) * 31 : (jm - 7) * 30 + 186);
        int gy = 400 * (days / 146097);
        days %= 146097;
        if (days > 36524) {
            days--;
            gy += 100 * (days / 36524);
            days %= 36524;
            if (days >= 365) days++;
        }
        gy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            gy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        int gd = days + 1;
        boolean leap = (gy % 4 == 0 && gy % 100 != 0) || gy % 400 == 0;
        int[] monthDays = {31, leap ? 29 : 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int gm = 0;
        // Subtracts month lengths until the day fits; e.g. gd 60 in a leap year leaves 29, which
        // is February 29.
        while (gm < 12 && gd > monthDays[gm]) {
            gd -= monthDays[gm];
            gm++;
        }
        return new int[]{gy, gm + 1, gd};
    }
}
