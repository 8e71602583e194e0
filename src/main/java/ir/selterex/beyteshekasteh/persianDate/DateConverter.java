package ir.selterex.beyteshekasteh.persianDate;

import java.util.Locale;

/**
 * Writes a Gregorian {year, month, day} the way the server takes dates: yyyy-MM-dd.
 */
public class DateConverter {

    public static String formatDate(int[] gregorianDate) {
        // Locale.US keeps ASCII digits under any device locale; {5, 3, 7} gives "0005-03-07".
        return String.format(Locale.US, "%04d-%02d-%02d", gregorianDate[0], gregorianDate[1], gregorianDate[2]);
    }
}
