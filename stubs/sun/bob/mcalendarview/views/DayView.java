// Small stand-in for the missing part of the mcalendarview calendar library, written from the app's calls.
package sun.bob.mcalendarview.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import sun.bob.mcalendarview.CalendarStyle;
import sun.bob.mcalendarview.data.DayItem;

/** A marked day: the day number on its style's colour, a plain solid background. */
public class DayView extends CellView {

    private final TextView text;

    public DayView(Context context) {
        super(context);
        text = addText();
    }

    @Override
    public void setDisplayText(DayItem day) {
        text.setText(day.getText());
        CalendarStyle style = day.getDate().getStyle();
        if (style != null) {
            int c = style.getColor();
            setBackgroundColor(c);
            double light = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
            text.setTextColor(light > 0.5 ? Color.BLACK : Color.WHITE);
        }
    }

    /** Today's outline, set after the colour, is drawn over the colour instead of replacing it. */
    @Override
    public void setBackground(Drawable background) {
        if (background != null && background == CalendarStyle.todayBackground && getBackground() != null) {
            setForeground(background);
        } else {
            super.setBackground(background);
        }
    }
}
