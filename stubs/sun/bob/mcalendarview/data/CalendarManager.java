// Small stand-in for the missing part of the mcalendarview calendar library, written from the app's calls.
package sun.bob.mcalendarview.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import sun.bob.mcalendarview.CalendarStyle;

/**
 * The marked dates of the app (one store shared by every calendar view, as the screens expect when
 * they unmark their dates on leaving) and each one's style. Observers are told of every change.
 */
public class CalendarManager extends Observable {

    private static final CalendarManager INSTANCE = new CalendarManager();

    private final Map<CalendarDate, CalendarStyle> marks = new HashMap<>();

    public static CalendarManager getInstance() {
        return INSTANCE;
    }

    /** The style the date is marked with, or null when it is not marked. */
    public CalendarStyle getStyle(CalendarDate date) {
        return marks.get(date);
    }

    public void mark(CalendarDate date, CalendarStyle style) {
        marks.put(new CalendarDate(date.getYear(), date.getMonth(), date.getDay()), style);
        setChanged();
        notifyObservers(date);
    }

    public void unmark(CalendarDate date) {
        if (marks.remove(date) != null) {
            setChanged();
            notifyObservers(date);
        }
    }
}
