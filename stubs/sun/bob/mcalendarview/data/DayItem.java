// Small stand-in for the missing part of the mcalendarview calendar library, written from the app's calls.
package sun.bob.mcalendarview.data;

/**
 * One cell of a month grid: a day of the month, or (with a label) a blank or weekday-name cell
 * whose date has day 0.
 */
public class DayItem {

    private final CalendarDate date;
    private final String label;

    /** A day of the month; its cell shows the day number. */
    public DayItem(CalendarDate date) {
        this(date, null);
    }

    /** A cell that is not a day; it shows the label ("" for a blank cell). */
    public DayItem(CalendarDate date, String label) {
        this.date = date;
        this.label = label;
    }

    public CalendarDate getDate() {
        return date;
    }

    /** The text the cell shows. */
    public String getText() {
        return label != null ? label : String.valueOf(date.getDay());
    }
}
