// Small stand-in for the missing part of the mcalendarview calendar library, written from the app's calls.
package sun.bob.mcalendarview.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import sun.bob.mcalendarview.data.DayItem;

/** A cell inflated from an app layout (root tag this class); its first TextView shows the day. */
public class CustomCellView extends CellView {

    public CustomCellView(Context context) {
        super(context);
    }

    public CustomCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setDisplayText(DayItem day) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setText(day.getText());
                return;
            }
        }
    }
}
