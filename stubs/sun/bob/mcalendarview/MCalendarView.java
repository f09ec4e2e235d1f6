// Small stand-in for the missing part of the mcalendarview calendar library, written from the app's calls.
package sun.bob.mcalendarview;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import sun.bob.mcalendarview.adapter.MonthPagerAdapter;
import sun.bob.mcalendarview.data.CalendarDate;
import sun.bob.mcalendarview.data.CalendarManager;
import sun.bob.mcalendarview.fragment.MonthFragment;
import sun.bob.mcalendarview.listeners.OnDateClickListener;
import sun.bob.mcalendarview.utils.DateUtils;
import sun.bob.mcalendarview.utils.MonthUtils;
import sun.bob.mcalendarview.vo.DateData;

/**
 * A calendar of month pages (swipe for other months), starting on today's month. It must sit in a
 * FragmentActivity. Marks go to the shared CalendarManager, drawn in the colour last set by
 * setMarkedStyle. With a wrap_content height it is as tall as a month page.
 */
public class MCalendarView extends ViewPager {

    private int markedColor = Color.rgb(0x3F, 0x51, 0xB5);
    private OnDateClickListener onDateClickListener;

    public MCalendarView(Context context) {
        this(context, null);
    }

    public MCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getId() == View.NO_ID) {
            setId(View.generateViewId());
        }
        FragmentManager fm = findActivity(context).getSupportFragmentManager();
        // The pages are rebuilt on every creation: drop month pages the FragmentManager restored
        // (they have lost their month) and keep no saved page state that would refer to them.
        setSaveEnabled(false);
        FragmentTransaction stale = null;
        for (Fragment f : fm.getFragments()) {
            if (f instanceof MonthFragment && f.getId() == getId()) {
                stale = (stale == null ? fm.beginTransaction() : stale).remove(f);
            }
        }
        if (stale != null) {
            stale.commitNowAllowingStateLoss();
        }
        setAdapter(new MonthPagerAdapter(fm));
        CalendarDate today = DateUtils.today();
        setCurrentItem(MonthUtils.getPosition(today.getYear(), today.getMonth()), false);
    }

    private static FragmentActivity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        throw new IllegalStateException("MCalendarView must be placed in a FragmentActivity");
    }

    /** Every style is drawn as a solid background, so this leaves the marks as they are. */
    public MCalendarView setMarkedStyle(int style) {
        return this;
    }

    /** Colour for the dates marked from now on (the style is drawn as by setMarkedStyle(int)). */
    public MCalendarView setMarkedStyle(int style, int color) {
        this.markedColor = color;
        return this;
    }

    /** Marks the date (month 1-based) in the current colour, replacing an older mark. */
    public MCalendarView markDate(int year, int month, int day) {
        CalendarManager.getInstance().mark(new CalendarDate(year, month, day), new CalendarStyle(markedColor));
        return this;
    }

    public MCalendarView unMarkDate(int year, int month, int day) {
        CalendarManager.getInstance().unmark(new CalendarDate(year, month, day));
        return this;
    }

    public MCalendarView setOnDateClickListener(OnDateClickListener listener) {
        this.onDateClickListener = listener;
        return this;
    }

    /** Called by the pager adapter when a month page is dropped; its grid lets go by itself. */
    public void onItemDestroyed(int position) {
    }

    /** Called by a day cell when clicked: tells the OnDateClickListener, if one is set. */
    public void performDateClick(View cell, CalendarDate date) {
        if (onDateClickListener != null) {
            onDateClickListener.onDateClick(cell, new DateData(date.getYear(), date.getMonth(), date.getDay()));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec); // this also adds the pages
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            return;
        }
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height = Math.max(height, child.getMeasuredHeight());
        }
        height += getPaddingTop() + getPaddingBottom();
        if (mode == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
