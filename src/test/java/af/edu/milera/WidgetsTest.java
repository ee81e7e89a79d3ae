/*
 * Checks the app's custom views under native graphics, so their drawing really lands in bitmaps.
 * Each view is built directly on a context themed with AppTheme, with no activity involved.
 * paintedPixels measures, lays out and draws a view, then counts its non-transparent pixels, which
 * lets a drawing be compared before and after a state change. Animations and delayed work are
 * advanced by idling the main looper for a set span of simulated time.
 */
package af.edu.milera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import af.edu.milera.views.NonSwipeAbleViewPager;
import af.edu.milera.views.VerticalProgressBarNoText;
import af.edu.milera.views.percentagechartview.PercentageChartView;
import af.edu.milera.views.spacenavigation.SpaceNavigationView;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import androidx.appcompat.view.ContextThemeWrapper;
import app.main.core.views.spacenav.SpaceClickListener;
import app.main.core.views.spacenav.SpaceItem;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The app's own widgets draw, animate and report as their screens use them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    /**
     * Wrapping the application in AppTheme lets the widgets resolve the theme attributes they read
     * while constructing.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /**
     * Measures and lays out the view at exactly width by height, draws it into a fresh ARGB_8888
     * bitmap, and counts the pixels that are not fully transparent. For example, a 200x200 view
     * has 40,000 pixels to check.
     */
    private static int paintedPixels(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        // A new bitmap starts fully transparent (0), so any pixel that is not 0 was painted by the
        // view.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int painted = 0;
        // getPixel returns 0 only for transparent black, so a pixel of any colour or alpha is
        // counted.
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) if (bitmap.getPixel(x, y) != 0) painted++;
        return painted;
    }

    @Test
    public void percentageChartDrawsItsProgressAndAnimatesToTheTarget() {
        PercentageChartView chart = new PercentageChartView(context);
        chart.setGradientColors(0, new int[] {Color.RED, Color.BLUE}, new float[] {0f, 70f}, 90f);
        // A one-element array lets the lambda write the reported value; -1 means the listener
        // never fired.
        float[] reported = {-1};
        chart.setOnProgressChangeListener(progress -> reported[0] = progress);
        // Passing false skips the animation, so the drawing reflects the new progress at once.
        chart.setProgress(0, false);
        // Baseline count at 0 progress, which the 60% drawing must exceed.
        int empty = paintedPixels(chart, 200, 200);
        chart.setProgress(60, false);
        assertTrue(paintedPixels(chart, 200, 200) > empty);
        // Setting the progress without animation still reports the new value to the listener.
        assertEquals(60f, reported[0], 0.01);

        // With a 50 ms animation, idling 200 ms of looper time lets it run to completion.
        chart.setAnimationDuration(50);
        chart.setProgress(100, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(100f, chart.getProgress(), 0.01);
    }

    @Test
    public void spaceNavigationTellsClicksFromReselectsAndDraws() {
        SpaceNavigationView nav = new SpaceNavigationView(context, null);
        // Four items, each with an icon from the platform, are enough for the view to lay out and
        // draw.
        for (int i = 0; i < 4; i++) nav.addSpaceItem(new SpaceItem("tab" + i, android.R.drawable.ic_menu_info_details));
        StringBuilder calls = new StringBuilder();
        nav.setSpaceOnClickListener(new SpaceClickListener() {
            public void onCenterClick() { calls.append("center;"); }
            public void onItemClick(int index, String name) { calls.append("click").append(index).append(';'); }
            public void onItemReselected(int index, String name) { calls.append("again").append(index).append(';'); }
        });
        // Selecting the same index twice must give one click and then one reselect, which calls
        // records in order.
        nav.changeCurrentItem(3);
        nav.changeCurrentItem(3);
        // The centre button reports through its own callback, separate from the indexed items.
        nav.getCenterButton().performClick();
        assertEquals("click3;again3;center;", calls.toString());
        // The bar must paint something when laid out at 400x60.
        assertTrue(paintedPixels(nav, 400, 60) > 0);
    }

    /** The exam's bars stand upright when their layout lets them size themselves. */
    @Test
    public void verticalProgressBarMeasuresStanding() {
        // The style is the horizontal progress bar's, yet the widget is expected to measure taller
        // than it is wide.
        VerticalProgressBarNoText bar = new VerticalProgressBarNoText(context, null, android.R.attr.progressBarStyleHorizontal);
        // AT_MOST up to 1000 on both sides lets the bar pick its own size instead of being forced
        // square.
        int wrap = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        bar.measure(wrap, wrap);
        // The message shows the measured size as width x height when the check fails.
        assertTrue(bar.getMeasuredWidth() + "x" + bar.getMeasuredHeight(), bar.getMeasuredHeight() > bar.getMeasuredWidth());
    }

    @Test
    public void nonSwipeablePagerIgnoresSwipes() {
        NonSwipeAbleViewPager pager = new NonSwipeAbleViewPager(context, null);
        // The event arguments are down time, event time, action, x, y and meta state; neither the
        // intercept nor the touch handler may claim the event.
        assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 10, 0)));
    }
}
