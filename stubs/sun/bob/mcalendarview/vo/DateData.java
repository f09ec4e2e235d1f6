// Small stand-in for the missing part of the mcalendarview calendar library, written from the app's calls.
package sun.bob.mcalendarview.vo;

/** A date handed to OnDateClickListener. The month is 1-based (January = 1). */
public class DateData {

    private final int year;
    private final int month;
    private final int day;

    public DateData(int year, int month, int day) {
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
}
