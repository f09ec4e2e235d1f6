/*
 * Supplies one cell view per DayItem for a month grid. If CalendarManager has a style for a cell's
 * date, the cell is a DayView or a view inflated from the header layout; otherwise it is a default
 * or cell-layout view. Each cell then gets its date, the shared decorator if one is set, and the
 * today background when it falls on today. The adapter registers itself with the CalendarManager
 * singleton as an observer, so every change that singleton announces redraws the grid.
 */
package sun.bob.mcalendarview.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import sun.bob.mcalendarview.CalendarStyle;
import sun.bob.mcalendarview.data.CalendarManager;
import sun.bob.mcalendarview.data.DayItem;
import sun.bob.mcalendarview.decorator.CellDecorator;
import sun.bob.mcalendarview.utils.DateUtils;
import sun.bob.mcalendarview.views.CellView;
import sun.bob.mcalendarview.views.CustomCellView;
import sun.bob.mcalendarview.views.DayView;
import sun.bob.mcalendarview.views.DefaultCellView;

public class DayAdapter extends ArrayAdapter implements Observer{

    /**
     * Holds DayItem objects. getCount and getView read this list directly, while ArrayAdapter's
     * own list, never given any items, stays empty.
     */
    private ArrayList days;
    /**
     * Any value of 0 or less makes getView build the default cell view instead of inflating a
     * layout.
     */
    private int cellLayoutId = -1;
    private int headerLayoutId = -1;


    public DayAdapter(Context context, int layout, ArrayList days) {
        super(context, layout);
        this.days = days;
        CalendarManager.getInstance().addObserver(this);
    }

    /**
     * Returns this so the call can be chained after construction. getView reads both ids on every
     * call, so changes apply from the next redraw.
     */
    public DayAdapter setLayouts(int cellId, int headerId) {
        this.cellLayoutId = cellId;
        this.headerLayoutId = headerId;
        return this;
    }

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CellView view = null;
        DayItem dayItem = (DayItem) days.get(position);
        // A non-null style does two things: it selects the styled branch, and it is stored on the
        // date itself.
        CalendarStyle style = CalendarManager.getInstance().getStyle(dayItem.getDate());

        if(style != null) {
            dayItem.getDate().setStyle(style);

            if(headerLayoutId <= 0) {
                view = new DayView(this.getContext());
                ((DayView)view).setDisplayText(dayItem);
            } else {
                view = (CustomCellView)View.inflate(getContext(), headerLayoutId, null);
                ((CustomCellView)view).setDisplayText(dayItem);
            }
        } else {

            if(cellLayoutId <= 0) {
                view = new DefaultCellView(this.getContext());
                ((DefaultCellView)view).setDisplayText(dayItem);
            } else {
                view = (CellView)View.inflate(getContext(), cellLayoutId, null);
                ((CellView)view).setDisplayText(dayItem);
            }

        }

        view.setDate(dayItem.getDate());


        // The decorator is a shared static slot. When it is null, cells are left undecorated.
        CellDecorator decorator = CellDecorator.instance;
        if(decorator != null) {
            view.applyDecorator(decorator);
        }

        // Applied after the decorator, so today's cell always gets the today background.
        if(dayItem.getDate().equals(DateUtils.today())) {
            view.setBackground(CalendarStyle.todayBackground);
        }

        return view;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Redraws on every notification and ignores the observable and the data passed in.
        notifyDataSetChanged();
    }
}
