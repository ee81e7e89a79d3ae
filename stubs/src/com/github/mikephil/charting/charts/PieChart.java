// Stand-in for com.github.mikephil.charting.charts.PieChart (MPAndroidChart, not served): draws the
// slices of its data set as a pie, each in its colour, starting at the rotation angle, with the
// highlighted slices pulled out by the data set's selection shift, and optionally the values
// (through the data's value formatter), the entry labels and a hole.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

public class PieChart extends View {

    private ChartData<? extends IPieDataSet> data;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private Highlight[] highlights;
    private boolean usePercentValues;
    private boolean drawEntryLabels = true;
    private boolean drawHole = true;
    /**
     * Both this flag and highlightPerTapEnabled are only stored. This stub has no touch handling,
     * so the chart cannot be turned by dragging or a slice highlighted by tapping, which
     * MPAndroidChart's PieChart allows.
     */
    private boolean rotationEnabled = true;
    private boolean highlightPerTapEnabled = true;
    private float rotationAngle = 270f;
    private float dragDecelerationFrictionCoef = 0.9f;
    private float offsetLeft, offsetTop, offsetRight, offsetBottom;
    private int entryLabelColor = Color.WHITE;
    private Typeface entryLabelTypeface;
    private float entryLabelTextSize = 13f;
    private float phase = 1f;

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(ChartData<? extends IPieDataSet> data) {
        this.data = data;
        invalidate();
    }

    public ChartData<? extends IPieDataSet> getData() {
        return data;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void highlightValues(Highlight[] highs) {
        highlights = highs;
        invalidate();
    }

    public Highlight[] getHighlighted() {
        return highlights;
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        // Stored as given and never read. MPAndroidChart clamps the coefficient to between 0 and
        // 0.999 and uses it for the fling after a rotation drag.
        dragDecelerationFrictionCoef = coef;
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    public float getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTapEnabled = enabled;
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
    }

    public void setEntryLabelTypeface(Typeface typeface) {
        entryLabelTypeface = typeface;
    }

    public void setEntryLabelTextSize(float sizeDp) {
        entryLabelTextSize = sizeDp;
    }

    /** Grows the slices from nothing to their full sweep over the longer of the two durations. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        // MPAndroidChart animates the X and Y phases with separate animators, each with its own
        // duration. Here a single phase runs over the longer duration and scales every sweep.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(durationMillisX, durationMillisY));
        animator.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private boolean isHighlighted(int dataSetIndex, int entryIndex) {
        if (highlights == null)
            return false;
        for (Highlight h : highlights)
            if (h != null && h.getDataSetIndex() == dataSetIndex && (int) h.getX() == entryIndex)
                return true;
        return false;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without data this returns before drawing anything, where MPAndroidChart draws its
        // no-data text. The description and legend are never drawn by this stub in any case.
        if (data == null || data.getDataSetCount() == 0)
            return;
        IPieDataSet set = data.getDataSets().get(0);
        float total = 0f;
        for (int i = 0; i < set.getEntryCount(); i++)
            total += Math.abs(set.getEntryForIndex(i).getValue());
        if (total <= 0f)
            return;

        float shift = dp(set.getSelectionShift());
        float left = getPaddingLeft() + dp(offsetLeft) + shift;
        float top = getPaddingTop() + dp(offsetTop) + shift;
        float right = getWidth() - getPaddingRight() - dp(offsetRight) - shift;
        float bottom = getHeight() - getPaddingBottom() - dp(offsetBottom) - shift;
        float size = Math.min(right - left, bottom - top);
        if (size <= 0f)
            return;
        float cx = (left + right) / 2f, cy = (top + bottom) / 2f, radius = size / 2f;

        textPaint.setTextAlign(Paint.Align.CENTER);
        IValueFormatter formatter = data.getValueFormatter();
        float angle = rotationAngle;
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry entry = set.getEntryForIndex(i);
            float sweep = Math.abs(entry.getValue()) / total * 360f * phase;
            float mid = (float) Math.toRadians(angle + sweep / 2f);
            float dx = 0f, dy = 0f;
            if (isHighlighted(0, i)) {
                dx = (float) Math.cos(mid) * shift;
                dy = (float) Math.sin(mid) * shift;
            }
            oval.set(cx - radius + dx, cy - radius + dy, cx + radius + dx, cy + radius + dy);
            slicePaint.setColor(set.getColor(i));
            // The slice space is taken here as degrees of sweep. MPAndroidChart treats it as a
            // width in pixels and turns it into an angle by dividing by the radius.
            float space = set.getSliceSpace() > 0f && sweep > set.getSliceSpace() ? set.getSliceSpace() : 0f;
            canvas.drawArc(oval, angle + space / 2f, sweep - space, true, slicePaint);

            float tx = cx + dx + (float) Math.cos(mid) * radius * 0.6f;
            float ty = cy + dy + (float) Math.sin(mid) * radius * 0.6f;
            if (set.isDrawValuesEnabled() && sweep > 0f) {
                float value = usePercentValues ? Math.abs(entry.getValue()) / total * 100f : entry.getValue();
                // The formatter gets null where MPAndroidChart passes the chart's ViewPortHandler,
                // so a formatter that reads that argument fails here.
                String text = formatter != null ? formatter.getFormattedValue(value, entry, 0, null) : String.valueOf(value);
                textPaint.setColor(data.getValueTextColor());
                textPaint.setTextSize(dp(data.getValueTextSize()));
                textPaint.setTypeface(data.getValueTypeface());
                canvas.drawText(text, tx, ty, textPaint);
                ty += textPaint.getTextSize();
            }
            if (drawEntryLabels && entry.getLabel() != null && sweep > 0f) {
                textPaint.setColor(entryLabelColor);
                textPaint.setTextSize(dp(entryLabelTextSize));
                textPaint.setTypeface(entryLabelTypeface);
                canvas.drawText(entry.getLabel(), tx, ty, textPaint);
            }
            angle += sweep;
        }

        if (drawHole) {
            holePaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, radius * 0.5f, holePaint);
        }
    }
}
