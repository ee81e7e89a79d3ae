/*
 * Forces a RadioGroup horizontal and, when no background was given, draws a rounded blue outline
 * around it, so its RadioButtons read as segments of one control.
 */
package af.edu.milera.views.SegmentedControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * A horizontal RadioGroup in a rounded outline: its RadioButtons are the segments.
 */
public class SegmentedControl extends RadioGroup {

    public SegmentedControl(Context context) {
        super(context);
        init();
    }

    public SegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        // A background set in XML is kept. Sizes scale with density, e.g. at density 2 the corners
        // are 16px and the stroke 2px.
        if (getBackground() == null) {
            float density = getResources().getDisplayMetrics().density;
            GradientDrawable outline = new GradientDrawable();
            outline.setCornerRadius(8 * density);
            outline.setStroke(Math.round(density), Color.parseColor("#FF2196F3"));
            setBackground(outline);
        }
    }
}
