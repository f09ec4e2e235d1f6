/*
 * Tests for the MCalendarView library on a plain AppCompatActivity. The cell helpers find a day
 * cell by walking the view tree depth first, and the Activity overload idles the main looper
 * before searching. assertMonthShown checks that every day of a month has a cell and the day after
 * its end has none. It also checks that day 1 sits in its weekday's grid column, with Sunday as
 * column 0. The test checks the pages held around the current position, a page a year on, coloured
 * marks, a date click and unmarking.
 */
package com.velrobex.android.truehb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import sun.bob.mcalendarview.MCalendarView;
import sun.bob.mcalendarview.utils.MonthUtils;
import sun.bob.mcalendarview.views.CellView;
import sun.bob.mcalendarview.views.DayView;
import sun.bob.mcalendarview.views.DefaultCellView;
import sun.bob.mcalendarview.vo.DateData;

/** The calendar view's month pages, marks and date clicks. */
@RunWith(AppTestRunner.class)
public class MCalendarViewTest {

    /** The day cell of that date (month 1-based) among the pages the calendar holds, or null. */
    static CellView cell(View root, int year, int month, int day) {
        // A CellView is a leaf of the search: it either matches or ends that branch with null, and
        // the first match in child order wins.
        if (root instanceof CellView) {
            CellView c = (CellView) root;
            return c.getDate().getYear() == year && c.getDate().getMonth() == month && c.getDate().getDay() == day ? c : null;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                CellView c = cell(((ViewGroup) root).getChildAt(i), year, month, day);
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }

    /** The cell of today plus offset days, in the activity's calendar. */
    static CellView cell(android.app.Activity a, int offset) {
        // Calendar.add rolls over months and years, so offset 1 on 31 December gives 1 January of
        // the next year.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        // Idling first lets posted page layout finish, so the cells exist before the search.
        shadowOf(Looper.getMainLooper()).idle();
        // Calendar.MONTH is 0-based, so 1 is added to match the cells' 1-based month.
        return cell(a.getWindow().getDecorView(), c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    static int colour(View cell) {
        assertTrue("marked cell", cell instanceof DayView);
        // Only a marked cell carries a ColorDrawable background, so the cast and the instanceof
        // check go together.
        return ((ColorDrawable) cell.getBackground()).getColor();
    }

    /** Every day of the month is on the page, day 1 under its weekday, and no day past the end. */
    private static void assertMonthShown(View root, Calendar month) {
        int y = month.get(Calendar.YEAR), m = month.get(Calendar.MONTH) + 1;
        // getActualMaximum gives the month's real length, for example 28 or 29 for February and 30
        // for April.
        int length = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 1; d <= length; d++) {
            assertNotNull(y + "-" + m + "-" + d, cell(root, y, m, d));
        }
        // Asks for day length + 1 of the same month, for example 31 April, which must have no
        // cell.
        assertEquals(null, cell(root, y, m, length + 1));
        Calendar first = (Calendar) month.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        CellView one = cell(root, y, m, 1);
        // DAY_OF_WEEK is 1 for SUNDAY, so subtracting gives 0 to 6. For a month starting on a
        // Wednesday (4), day 1 must be at a position giving column 3.
        assertEquals(first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY, ((GridView) one.getParent()).getPositionForView(one) % 7);
    }

    @Test
    public void pagesShowTheirMonthsAndMarksFollowMarkAndUnmark() {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MCalendarView cal = new MCalendarView(a);
        a.setContentView(cal);
        shadowOf(Looper.getMainLooper()).idle();

        // The view opens on MonthUtils.CURRENT_POSITION, the page of the current month.
        assertEquals(MonthUtils.CURRENT_POSITION, cal.getCurrentItem());
        Calendar month = Calendar.getInstance();
        // Starting a month back means the loop checks the previous, current and next months in
        // turn.
        month.add(Calendar.MONTH, -1);
        for (int i = 0; i < 3; i++) {          // the current page and the pages either side
            assertMonthShown(cal, month);
            month.add(Calendar.MONTH, 1);
        }
        // Jumping 12 pages forward with no animation lands on the same month next year; that page
        // is built once the looper idles.
        cal.setCurrentItem(MonthUtils.CURRENT_POSITION + 12, false);
        shadowOf(Looper.getMainLooper()).idle();
        Calendar yearOn = Calendar.getInstance();
        yearOn.add(Calendar.YEAR, 1);
        assertMonthShown(cal, yearOn);
        Calendar now = Calendar.getInstance();
        // From that far page, day 1 of this month is no longer among the held pages.
        assertEquals(null, cell(cal, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, 1));
        // Back to the current page, so next month's page is held again for the marks below.
        cal.setCurrentItem(MonthUtils.CURRENT_POSITION, false);

        // marks on next month's 15th and 16th, each in the colour set before it
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        int y = next.get(Calendar.YEAR), m = next.get(Calendar.MONTH) + 1;
        // setMarkedStyle returns the calendar, so markDate chains. Each mark takes the colour set
        // just before it: the 15th is red and the 16th green.
        cal.setMarkedStyle(1, Color.RED).markDate(y, m, 15);
        cal.setMarkedStyle(1, Color.GREEN).markDate(y, m, 16);
        DateData[] clicked = new DateData[1];
        cal.setOnDateClickListener((view, date) -> clicked[0] = date);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.RED, colour(cell(cal, y, m, 15)));
        assertEquals(Color.GREEN, colour(cell(cal, y, m, 16)));
        // An unmarked day stays a DefaultCellView, while the marked ones are DayViews with their
        // colour.
        assertTrue(cell(cal, y, m, 14) instanceof DefaultCellView);

        cell(cal, y, m, 15).performClick();
        // The listener receives the clicked cell's DateData, with a 1-based month.
        assertEquals(y + "/" + m + "/15", clicked[0].getYear() + "/" + clicked[0].getMonth() + "/" + clicked[0].getDay());

        cal.unMarkDate(y, m, 15);
        shadowOf(Looper.getMainLooper()).idle();
        // Unmarking the 15th turns it back into a default cell and leaves the 16th green.
        assertTrue(cell(cal, y, m, 15) instanceof DefaultCellView);
        assertEquals(Color.GREEN, colour(cell(cal, y, m, 16)));
        cal.unMarkDate(y, m, 16);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cell(cal, y, m, 16) instanceof DayView);
    }
}
