/*
 * Shows one month as a vertical, centered layout: an optional year-month text line above a
 * CalendarGridView, whose DayAdapter draws the month's days. The owner must call setMonthData, and
 * setShowHeader if needed, before the view is created, because onCreateView reads those fields
 * directly.
 */
package sun.bob.mcalendarview.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import sun.bob.mcalendarview.adapter.DayAdapter;
import sun.bob.mcalendarview.data.MonthData;
import sun.bob.mcalendarview.views.CalendarGridView;

public class MonthFragment extends Fragment{

    /**
     * Stays null until setMonthData is called. onCreateView dereferences it even when the header
     * is hidden.
     */
    private MonthData monthData;
    private int dayLayoutId = -1;
    private int headerLayoutId = -1;

    /**
     * When true, a text line showing the year and month is placed above the grid.
     */
    private boolean showHeader = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setGravity(Gravity.CENTER);

        if(showHeader) {
            TextView text = new TextView(getContext());
            // The format does no zero padding, so month 3 prints as the year followed by "-3".
            text.setText(String.format("%d-%d", monthData.getDate().getYear(), monthData.getDate().getMonth()));
            layout.addView(text);
        }

        CalendarGridView grid = new CalendarGridView(getContext());
        DayAdapter adapter = new DayAdapter(getContext(), 1, monthData.getDays());
        // Ids of 0 or less, including the -1 defaults, make DayAdapter use its built-in views
        // instead of inflating layouts.
        adapter.setLayouts(dayLayoutId, headerLayoutId);
        grid.setAdapter(adapter);
        layout.addView(grid);
        return layout;
    }

    /**
     * Must be called before onCreateView. Calling it after the view exists does not change the
     * grid already built.
     */
    public void setMonthData(MonthData monthData, int dayLayoutId, int headerLayoutId) {
        this.monthData = monthData;
        this.dayLayoutId = dayLayoutId;
        this.headerLayoutId = headerLayoutId;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }
}
