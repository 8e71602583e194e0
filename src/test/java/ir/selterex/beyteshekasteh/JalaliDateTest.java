/*
 * Checks JalaliConverter on fixed Jalali and Gregorian day pairs in both directions, across year
 * ends and a leap Esfand, and checks that today's Jalali date converts back to the current system
 * date.
 */
package ir.selterex.beyteshekasteh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ir.selterex.beyteshekasteh.persianDate.DateConverter;
import ir.selterex.beyteshekasteh.persianDate.JalaliConverter;

import org.junit.Test;

import java.time.LocalDate;

public class JalaliDateTest {

    @Test
    public void knownDaysConvertBothWaysAcrossYearBoundaries() {
        int[][][] pairs = {
                {{1403, 1, 1}, {2024, 3, 20}},      // Nowruz
                {{1402, 12, 29}, {2024, 3, 19}},    // last day of the common year 1402
                {{1403, 12, 30}, {2025, 3, 20}},    // 30 Esfand of the leap year 1403
                {{1402, 10, 1}, {2023, 12, 22}},
                {{1402, 10, 10}, {2023, 12, 31}},
                {{1402, 10, 11}, {2024, 1, 1}},
                {{1404, 7, 2}, {2025, 9, 24}},      // the history's earliest day
        };
        // Each pair must convert exactly, as year, month and day arrays, in both directions.
        for (int[][] pair : pairs) {
            int[] j = pair[0], g = pair[1];
            assertArrayEquals(g, JalaliConverter.jalaliToGregorian(j[0], j[1], j[2]));
            assertArrayEquals(j, JalaliConverter.gregorianToJalali(g[0], g[1], g[2]));
        }
        // formatDate pads month and day to two digits, so 2024, 1, 1 gives 2024-01-01.
        assertEquals("2024-01-01", DateConverter.formatDate(JalaliConverter.jalaliToGregorian(1402, 10, 11)));
    }

    @Test
    public void todayIsTodaysJalaliDate() {
        // A round trip: today's Jalali date is converted back and compared with LocalDate.now().
        int[] today = JalaliConverter.getTodayJalaliDate();
        LocalDate now = LocalDate.now();
        assertArrayEquals(new int[]{now.getYear(), now.getMonthValue(), now.getDayOfMonth()},
                JalaliConverter.jalaliToGregorian(today[0], today[1], today[2]));
    }
}
