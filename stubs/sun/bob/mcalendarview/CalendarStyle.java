// Small stand-in for the missing part of the mcalendarview calendar library, written from the app's calls.
package sun.bob.mcalendarview;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * How a marked date is drawn: a solid background in its colour. The style number the app sets is
 * not kept, as every style is drawn that way.
 */
public class CalendarStyle {

    /** Today's cell: a blue outline with a clear inside. */
    public static Drawable todayBackground = outline(0xFF1E88E5);

    private final int color;

    public CalendarStyle(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    private static Drawable outline(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(Color.TRANSPARENT);
        d.setStroke(Math.round(2 * Resources.getSystem().getDisplayMetrics().density), color);
        return d;
    }
}
