// Small stand-in for the missing part of the mcalendarview calendar library, written from the app's calls.
package sun.bob.mcalendarview.utils;

import sun.bob.mcalendarview.data.CalendarDate;

/**
 * Page positions of the month pager (1000 pages): position 500 is the month that was current
 * when the app started, each page before or after it one month earlier or later.
 */
public class MonthUtils {

    public static final int CURRENT_POSITION = 500;

    // Months counted from year 0, month 1 (January = 0).
    private static final int BASE;

    static {
        CalendarDate today = DateUtils.today();
        BASE = today.getYear() * 12 + today.getMonth() - 1;
    }

    public static int getYear(int position) {
        return Math.floorDiv(BASE + position - CURRENT_POSITION, 12);
    }

    /** The month (1-based) of the page. */
    public static int getMonth(int position) {
        return Math.floorMod(BASE + position - CURRENT_POSITION, 12) + 1;
    }

    /** The page position of a year and month (1-based); the inverse of getYear/getMonth. */
    public static int getPosition(int year, int month) {
        return year * 12 + month - 1 - BASE + CURRENT_POSITION;
    }
}
