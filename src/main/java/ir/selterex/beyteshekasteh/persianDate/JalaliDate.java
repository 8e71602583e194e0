package ir.selterex.beyteshekasteh.persianDate;

import java.util.Locale;

/**
 * A day of the Jalali (Solar Hijri) calendar.
 */
public class JalaliDate {
    public int year;
    public int month;
    public int day;

    /**
     * No range check is made; CustomJalaliDatePicker checks dates before making one.
     */
    public JalaliDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * For example 1404/07/02.
     */
    public String getFormatedDate() {
        // Locale.US keeps ASCII digits and zero padding under any device locale.
        return String.format(Locale.US, "%04d/%02d/%02d", year, month, day);
    }
}
