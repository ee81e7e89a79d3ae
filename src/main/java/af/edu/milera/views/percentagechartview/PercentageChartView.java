/*
 * Delegates measuring, drawing, animation and progress state to an ArcProgressIndicator built in
 * each constructor. This View only forwards size changes with its padding, draw calls, detaching
 * and each setter or getter. When inflated from XML, the PercentageChartView styled attributes
 * configure the indicator. The one-argument constructor builds it without attributes.
 */
package af.edu.milera.views.percentagechartview;

import af.edu.milera.R;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import progress.view.ProgressView;
import progress.view.arc.ArcProgressIndicator;
import progress.view.callback.ProgressListener;

/**
 * A circle that fills from the bottom as the progress (0..100) rises, drawn by an
 * ArcProgressIndicator.
 */
public class PercentageChartView extends View implements ProgressView {

    /**
     * Created in every constructor before any size, draw or setter call can reach it.
     */
    public ArcProgressIndicator drawer;

    public PercentageChartView(Context context) {
        super(context);
        drawer = new ArcProgressIndicator(this);
    }

    public PercentageChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PercentageChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The indicator reads its settings from the TypedArray in its constructor. The array is
        // recycled right after, so nothing can be read from it later.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.PercentageChartView, defStyleAttr, 0);
        drawer = new ArcProgressIndicator(this, attributes);
        attributes.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Passes the padding as horizontal and vertical sums, e.g. 8px left plus 8px right gives
        // 16.
        drawer.onSizeChanged(w, h, oldw, oldh, getPaddingLeft() + getPaddingRight(), getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawer.onDraw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops any running progress animation before the view leaves the window.
        drawer.cancelAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    public Context getViewContext() {
        return getContext();
    }

    @Override
    public void setProgress(float progress) {
        // This ProgressView setter never animates; the two-argument form does.
        setProgress(progress, false);
    }

    public void setProgress(float progress, boolean animate) {
        drawer.setProgress(progress, animate);
    }

    public float getProgress() {
        return drawer.getProgress();
    }

    public void setAnimationDuration(int duration) {
        drawer.setAnimationDuration(duration);
    }

    public void setAnimationInterpolator(TimeInterpolator interpolator) {
        drawer.setAnimationInterpolator(interpolator);
    }

    public void setGradientColors(int type, int[] colors, float[] positions, float angle) {
        drawer.setGradientColors(type, colors, positions, angle);
    }

    public void setOnProgressChangeListener(ProgressListener listener) {
        drawer.setProgressListener(listener);
    }
}
