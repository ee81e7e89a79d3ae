package progress.view.arc;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import af.edu.milera.R;
import progress.view.ProgressView;
import progress.view.callback.ProgressListener;
import progress.view.callback.ValueMapper;

/**
 * Base of the chart drawers. It holds the progress (0..100), the paints and bounds a drawer draws
 * with, the gradient settings, the progress animation and the listener told of each change.
 * A subclass sizes its shape in onSizeChanged, turns progress into angles in updateAngles and
 * draws in onDraw. Gradient type: -1 none, 0 linear, 1 radial.
 */
public abstract class ProgressDrawer {
    /** Canvas degrees of the bottom of the circle: the fill rises from there. */
    public static final float DEFAULT_START_ANGLE = 90.0F;

    protected ProgressView view;
    protected float progress;
    protected float progressSweep;
    protected float arcStartAngle = DEFAULT_START_ANGLE;
    protected int strokeWidth;
    protected boolean showBackground = true;
    protected boolean showLabel;
    protected int backgroundColor = Color.parseColor("#FFE0E0E0");
    protected int progressColor = Color.parseColor("#FF2196F3");
    protected int textColor = Color.parseColor("#FF212121");
    protected Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected RectF outerBounds = new RectF();
    protected RectF innerBounds = new RectF();
    protected int gradientType = -1;
    protected int gradientStartColor;
    protected int gradientEndColor;
    protected float gradientAngle;
    protected Shader gradientShader;
    /** Shaders the paints take while a value mapper colours them; null draws the plain colour. */
    protected Shader backgroundShader;
    protected Shader trackShader;
    protected Shader textShader;
    protected ValueMapper valueMapper;
    protected ProgressListener progressListener;
    protected ValueAnimator progressAnimator;
    protected int animationDuration = 400;
    protected TimeInterpolator animationInterpolator;
    protected float labelX;
    protected float labelY;

    public ProgressDrawer(ProgressView view) {
        this.view = view;
        backgroundPaint.setStyle(Paint.Style.FILL);
        progressPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public ProgressDrawer(ProgressView view, TypedArray attributes) {
        this(view);
        progress = clamp(attributes.getFloat(R.styleable.PercentageChartView_pcv_progress, 0.0F));
        progressColor = attributes.getColor(R.styleable.PercentageChartView_pcv_progressColor, progressColor);
        backgroundColor = attributes.getColor(R.styleable.PercentageChartView_pcv_backgroundColor, backgroundColor);
        textColor = attributes.getColor(R.styleable.PercentageChartView_pcv_textColor, textColor);
        showBackground = attributes.getBoolean(R.styleable.PercentageChartView_pcv_showBackground, showBackground);
        showLabel = attributes.getBoolean(R.styleable.PercentageChartView_pcv_showLabel, showLabel);
        strokeWidth = attributes.getDimensionPixelSize(R.styleable.PercentageChartView_pcv_strokeWidth, strokeWidth);
    }

    public abstract void onDraw(Canvas canvas);

    public abstract void onSizeChanged(int width, int height, int oldWidth, int oldHeight, int horizontalPadding, int verticalPadding);

    public abstract void updateAngles();

    public abstract void applyGradient(RectF bounds);

    public abstract void rotateGradient(float angle);

    public abstract float getStartAngle();

    public abstract void setStartAngle(float angle);

    public abstract void setValueMapper(ValueMapper mapper);

    /** Back to the start angle, an empty sweep and the configured colours. */
    public void resetState() {
        arcStartAngle = DEFAULT_START_ANGLE;
        progressSweep = 0.0F;
        backgroundPaint.setColor(backgroundColor);
        progressPaint.setColor(progressColor);
        textPaint.setColor(textColor);
    }

    /** Draws the progress as a whole percentage at the centre, when the label is shown. */
    protected void drawLabel(Canvas canvas) {
        if (showLabel)
            canvas.drawText(Math.round(progress) + "%", labelX, labelY, textPaint);
    }

    /** Sizes the label to a quarter of the bounds' height and centres it. */
    protected void updateLayout() {
        textPaint.setTextSize(outerBounds.height() / 4.0F);
        labelX = outerBounds.centerX();
        labelY = outerBounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2.0F;
    }

    /** Applies the value mapper's colour and shaders for the current progress. */
    protected void updateMapping() {
        if (valueMapper == null)
            return;
        int color = valueMapper.mapColor(progress);
        progressPaint.setColor(color);
        textPaint.setColor(color);
        progressPaint.setShader(trackShader);
        backgroundPaint.setShader(backgroundShader);
        textPaint.setShader(textShader);
    }

    /** Sets the progress at once, recomputes the angles, tells the listener and redraws. */
    protected void updateProgress(float value) {
        progress = clamp(value);
        updateAngles();
        updateMapping();
        if (progressListener != null)
            progressListener.onProgressChanged(progress);
        view.postInvalidateOnAnimation();
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float value, boolean animate) {
        if (progressAnimator != null)
            progressAnimator.cancel();
        if (!animate || animationDuration <= 0) {
            updateProgress(value);
            return;
        }
        progressAnimator = ValueAnimator.ofFloat(progress, clamp(value));
        progressAnimator.setDuration(animationDuration);
        if (animationInterpolator != null)
            progressAnimator.setInterpolator(animationInterpolator);
        progressAnimator.addUpdateListener(animation -> updateProgress((float) animation.getAnimatedValue()));
        progressAnimator.start();
    }

    public void setAnimationDuration(int duration) {
        animationDuration = duration;
    }

    public void setAnimationInterpolator(TimeInterpolator interpolator) {
        animationInterpolator = interpolator;
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    /**
     * Only the first and last colours make the two-colour gradient; the positions are accepted for
     * the callers' sake and not used.
     */
    public void setGradientColors(int type, int[] colors, float[] positions, float angle) {
        gradientType = type;
        gradientStartColor = colors[0];
        gradientEndColor = colors[colors.length - 1];
        gradientAngle = angle;
        gradientShader = null;
        progressPaint.setShader(null);
        if (!outerBounds.isEmpty())
            applyGradient(outerBounds);
        view.postInvalidate();
    }

    public void cancelAnimation() {
        if (progressAnimator != null)
            progressAnimator.cancel();
    }

    protected static float clamp(float value) {
        return Math.max(0.0F, Math.min(100.0F, value));
    }
}
