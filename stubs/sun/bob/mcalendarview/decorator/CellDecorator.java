// Small stand-in for the missing part of the mcalendarview calendar library, written from the app's calls.
package sun.bob.mcalendarview.decorator;

import sun.bob.mcalendarview.data.CalendarDate;
import sun.bob.mcalendarview.views.CellView;

/** Optional last touch on every day cell; none is set unless the app sets instance. */
public abstract class CellDecorator {

    public static CellDecorator instance;

    public abstract void decorate(CellView cell, CalendarDate date);
}
