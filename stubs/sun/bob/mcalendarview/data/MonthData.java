// Small stand-in for the missing part of the mcalendarview calendar library, written from the app's calls.
package sun.bob.mcalendarview.data;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The cells of one month page: with showHeader a row of weekday names, then six weeks starting on
 * Sunday, the days outside the month left blank. Only the year and month of the date are used.
 */
public class MonthData {

    private final CalendarDate date;
    private final ArrayList<DayItem> days = new ArrayList<>();

    public MonthData(CalendarDate date, boolean showHeader) {
        this.date = date;
        CalendarDate blank = new CalendarDate(date.getYear(), date.getMonth(), 0);
        if (showHeader) {
            String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
            for (int d = Calendar.SUNDAY; d <= Calendar.SATURDAY; d++) {
                days.add(new DayItem(blank, names[d]));
            }
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(date.getYear(), date.getMonth() - 1, 1);
        int leading = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int length = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < 42; i++) {
            int day = i - leading + 1;
            if (day >= 1 && day <= length) {
                days.add(new DayItem(new CalendarDate(date.getYear(), date.getMonth(), day)));
            } else {
                days.add(new DayItem(blank, ""));
            }
        }
    }

    public CalendarDate getDate() {
        return date;
    }

    public ArrayList<DayItem> getDays() {
        return days;
    }
}
