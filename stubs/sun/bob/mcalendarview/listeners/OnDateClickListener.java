// Small stand-in for the missing part of the mcalendarview calendar library, written from the app's calls.
package sun.bob.mcalendarview.listeners;

import android.view.View;

import sun.bob.mcalendarview.vo.DateData;

/** Told when a day cell of an MCalendarView is clicked. */
public interface OnDateClickListener {
    void onDateClick(View view, DateData date);
}
