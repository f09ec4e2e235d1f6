// Small stand-in for the missing part of the mcalendarview calendar library, written from the app's calls.
package sun.bob.mcalendarview.views;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import sun.bob.mcalendarview.data.DayItem;

/** An unmarked cell: the day number, or a weekday name / blank in grey. */
public class DefaultCellView extends CellView {

    private final TextView text;

    public DefaultCellView(Context context) {
        super(context);
        text = addText();
    }

    @Override
    public void setDisplayText(DayItem day) {
        text.setText(day.getText());
        text.setTextColor(day.getDate().getDay() > 0 ? Color.rgb(0x21, 0x21, 0x21) : Color.GRAY);
    }
}
