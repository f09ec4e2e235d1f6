/*
 * Feeds a pager with a fixed 1000 month pages. MonthUtils converts each position into a year and
 * month, and a new MonthFragment shows that month. When a page is destroyed, the adapter also
 * reports it to the MCalendarView that hosts the pager.
 */
package sun.bob.mcalendarview.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import sun.bob.mcalendarview.MCalendarView;
import sun.bob.mcalendarview.data.CalendarDate;
import sun.bob.mcalendarview.data.MonthData;
import sun.bob.mcalendarview.fragment.MonthFragment;
import sun.bob.mcalendarview.utils.MonthUtils;

public class MonthPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Never assigned in this class, so it stays 0. With 0, DayAdapter's checks for values of 0 or
     * less pick its built-in cell views.
     */
    private int cellLayoutId;
    private int headerLayoutId;

    private boolean showHeader = true;

    public MonthPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    // Number of month pages
    @Override
    public int getCount() {
        return 1000;
    }

    // Also informs the calendar view about the page at this position
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // This cast requires the container to be an MCalendarView. Any other container throws
        // ClassCastException here.
        super.destroyItem(container, position, object);
        ((MCalendarView)container).onItemDestroyed(position);
    }

    // Builds the fragment showing the month for this page position
    @Override
    public Fragment getItem(int position) {
        int year = MonthUtils.getYear(position);
        int month = MonthUtils.getMonth(position);

        // Builds a new fragment on each call. The state adapter may call this again for the same
        // position after destroying that page.
        MonthFragment f = new MonthFragment();
        f.setShowHeader(showHeader);
        f.setMonthData(new MonthData(new CalendarDate(year, month, month / 2), this.showHeader), cellLayoutId, headerLayoutId);
        return f;

    }

    public MonthPagerAdapter withStartDate(CalendarDate date) {
        return this;
    }
}
