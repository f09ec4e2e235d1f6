// Small stand-in for the missing part of the mcalendarview calendar library, written from the app's calls.
package sun.bob.mcalendarview.utils;

import java.util.Calendar;

import sun.bob.mcalendarview.data.CalendarDate;

public class DateUtils {

    /** Today, month 1-based. */
    public static CalendarDate today() {
        Calendar c = Calendar.getInstance();
        return new CalendarDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }
}
