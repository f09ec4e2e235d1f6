// Small stand-in for the missing part of the mcalendarview calendar library, written from the app's calls.
package sun.bob.mcalendarview;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * How a marked date is drawn: the style number the app sets (kept as given; every style is drawn
 * the same way, as a solid background) and the colour.
 */
public class CalendarStyle {

    /** The style the app uses (setMarkedStyle(1, ...)): the cell filled with the colour. */
    public static final int BACKGROUND = 1;

    /** Today's cell: a blue outline with a clear inside. */
    public static Drawable todayBackground = outline(0xFF1E88E5);

    private final int style;
    private final int color;

    public CalendarStyle(int style, int color) {
        this.style = style;
        this.color = color;
    }

    public int getStyle() {
        return style;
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
