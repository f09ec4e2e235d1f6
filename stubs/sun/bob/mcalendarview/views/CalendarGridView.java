// Small stand-in for the missing part of the mcalendarview calendar library, written from the app's calls.
package sun.bob.mcalendarview.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.Observer;

import sun.bob.mcalendarview.data.CalendarManager;

/**
 * A month's cells, 7 columns, as tall as all its rows (it does not scroll). Its adapter observes
 * CalendarManager only while the grid is on screen, so pages the pager drops are let go.
 */
public class CalendarGridView extends GridView {

    public CalendarGridView(Context context) {
        super(context);
        setNumColumns(7);
        setStretchMode(STRETCH_COLUMN_WIDTH);
        setSelector(new ColorDrawable(Color.TRANSPARENT));
        setVerticalScrollBarEnabled(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ListAdapter adapter = getAdapter();
        if (adapter instanceof Observer) {
            CalendarManager.getInstance().addObserver((Observer) adapter);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof Observer) {
            CalendarManager.getInstance().deleteObserver((Observer) adapter);
        }
        super.onDetachedFromWindow();
    }
}
