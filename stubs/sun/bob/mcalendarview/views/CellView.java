// Small stand-in for the missing part of the mcalendarview calendar library, written from the app's calls.
package sun.bob.mcalendarview.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import sun.bob.mcalendarview.MCalendarView;
import sun.bob.mcalendarview.data.CalendarDate;
import sun.bob.mcalendarview.data.DayItem;
import sun.bob.mcalendarview.decorator.CellDecorator;

/**
 * One cell of a month grid. A cell whose date is a real day (day > 0) is clickable; a click goes
 * to the OnDateClickListener of the MCalendarView holding the cell.
 */
public abstract class CellView extends LinearLayout {

    private CalendarDate date;

    public CellView(Context context) {
        this(context, null);
    }

    public CellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setMinimumHeight(dp(44));
    }

    public abstract void setDisplayText(DayItem day);

    public void setDate(CalendarDate date) {
        this.date = date;
        if (date != null && date.getDay() > 0) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewParent p = getParent();
                    while (p != null && !(p instanceof MCalendarView)) {
                        p = p.getParent();
                    }
                    if (p != null) {
                        ((MCalendarView) p).performDateClick(CellView.this, CellView.this.date);
                    }
                }
            });
        } else {
            setOnClickListener(null);
            setClickable(false);
        }
    }

    /** The date set by setDate (day 0 for a blank or weekday-name cell). */
    public CalendarDate getDate() {
        return date;
    }

    public void applyDecorator(CellDecorator decorator) {
        decorator.decorate(this, date);
    }

    /** Adds a centred TextView filling the cell, for the built-in cells. */
    protected TextView addText() {
        TextView text = new TextView(getContext());
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return text;
    }

    protected int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
