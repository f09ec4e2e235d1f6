// Small stand-in for the missing part of the mcalendarview calendar library, written from the app's calls.
package sun.bob.mcalendarview.data;

import sun.bob.mcalendarview.CalendarStyle;

/**
 * A year, month (1-based) and day. Day 0 stands for "no day" (blank and weekday-name cells, and
 * the month of a page). Equality and hash use only year, month and day, not the style.
 */
public class CalendarDate {

    private final int year;
    private final int month;
    private final int day;
    private CalendarStyle style;

    public CalendarDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public CalendarStyle getStyle() {
        return style;
    }

    public void setStyle(CalendarStyle style) {
        this.style = style;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CalendarDate)) {
            return false;
        }
        CalendarDate other = (CalendarDate) o;
        return year == other.year && month == other.month && day == other.day;
    }

    @Override
    public int hashCode() {
        return (year * 13 + month) * 32 + day;
    }
}
