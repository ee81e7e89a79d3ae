/*
 * Draws progress as the arc of a circle cut off by a chord that sweeps across it as progress goes
 * from 0 to 100, centred on a configurable start angle. A size change builds a centred square
 * outer box and an inner box inset by the stroke width, then recomputes angles, gradient and
 * layout. The setters recompute only what depends on them.
 */
package progress.view.arc;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import progress.view.ProgressView;
import progress.view.callback.ValueMapper;

public class ArcProgressIndicator extends ProgressDrawer implements StrokeWidthProvider {
    public float radius;

    public float startAngle;

    public float sweepAngle;

    public ArcProgressIndicator(ProgressView view) {
        super(view);
        resetState();
    }

    public ArcProgressIndicator(ProgressView view, TypedArray attributes) {
        super(view, attributes);
        resetState();
    }

    public final void updateBounds() {
        // Insets every side by the stroke width, e.g. outer 0..200 with stroke 10 gives 10..190.
        this.innerBounds.set(this.outerBounds.left + this.strokeWidth, this.outerBounds.top + this.strokeWidth, this.outerBounds.right - this.strokeWidth, this.outerBounds.bottom - this.strokeWidth);
    }

    @Override
    public void applyGradient(RectF bounds) {
        // Type -1 leaves the shader untouched and type 2 returns early; type 1 builds a radial
        // gradient from centre to bottom edge, and any other type a vertical linear gradient
        // rotated by gradientAngle.
        if (this.gradientType != -1) {
            if (this.gradientType == 2)
                return;
            if (this.gradientType == 1) {
                this.gradientShader = new RadialGradient(bounds.centerX(), bounds.centerY(), bounds.bottom - bounds.centerY(), this.gradientStartColor, this.gradientEndColor, Shader.TileMode.MIRROR);
            } else {
                this.gradientShader = new LinearGradient(bounds.centerX(), bounds.top, bounds.centerX(), bounds.bottom, this.gradientStartColor, this.gradientEndColor, Shader.TileMode.CLAMP);
                rotateGradient(this.gradientAngle);
            }
            this.progressPaint.setShader(this.gradientShader);
        }
    }

    @Override
    public float getStartAngle() {
        return this.startAngle;
    }

    @Override
    public int getStrokeWidth() {
        return this.strokeWidth;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Both arcs begin at arcStartAngle; the background uses the inner box, the progress the
        // outer box.
        if (this.showBackground)
            canvas.drawArc(this.innerBounds, this.arcStartAngle, this.sweepAngle, false, this.backgroundPaint);
        canvas.drawArc(this.outerBounds, this.arcStartAngle, this.progressSweep, false, this.progressPaint);
        drawLabel(canvas);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight, int horizontalPadding, int verticalPadding) {
        int centerX = width / 2;
        int centerY = height / 2;
        // The arc fits a centred square of side min(width, height); e.g. 300x200 gives radius 100,
        // centre (150, 100) and outer box 50,0,250,200. Bounds come first because updateAngles
        // reads radius and applyGradient the outer box.
        this.radius = Math.min(width, height) / 2.0F;
        this.outerBounds.set(centerX - this.radius, centerY - this.radius, centerX + this.radius, centerY + this.radius);
        updateBounds();
        updateAngles();
        applyGradient(this.outerBounds);
        updateLayout();
    }

    @Override
    public void resetState() {
        super.resetState();
        this.startAngle = this.arcStartAngle;
    }

    @Override
    public void rotateGradient(float angle) {
        if (this.gradientType == -1 || this.gradientType == 1)
            return;
        Matrix matrix = new Matrix();
        matrix.postRotate(angle, this.outerBounds.centerX(), this.outerBounds.centerY());
        this.gradientShader.setLocalMatrix(matrix);
    }

    @Override
    public void setStartAngle(float angle) {
        if (this.startAngle == angle)
            return;
        this.startAngle = angle;
        updateAngles();
    }

    @Override
    public void setStrokeWidth(int width) {
        // Angles are recomputed as well because sweepAngle depends on whether the width is above
        // zero.
        if (!this.showBackground || this.strokeWidth == width)
            return;
        this.strokeWidth = width;
        updateBounds();
        updateAngles();
    }

    @Override
    public void setValueMapper(ValueMapper mapper) {
        if (mapper == null) {
            this.trackShader = null;
            this.backgroundShader = null;
            this.textShader = null;
            this.valueMapper = null;
            this.textPaint.setColor(this.textColor);
            this.backgroundPaint.setColor(this.backgroundColor);
            this.progressPaint.setColor(this.progressColor);
            this.view.postInvalidate();
            return;
        }
        this.valueMapper = mapper;
        updateMapping();
        updateProgress(this.progress);
        this.view.postInvalidate();
    }

    @Override
    public void updateAngles() {
        // Distance from the center to the chord at the current progress level
        float distance = this.radius - this.progress * (this.radius * 2.0F) / 100.0F;
        // Distance runs from radius at progress 0 to minus radius at 100, and the cosine argument
        // reduces to distance / radius; e.g. radius 100 and progress 25 give distance 50,
        // acos(0.5) = 60, sweep 120.
        double radiusSquared = Math.pow(this.radius, 2.0D);
        double distanceSquared = Math.pow(distance, 2.0D);
        float sweep;
        // At progress 50 the formula would divide by zero, so half the circle is used directly.
        if (distance == 0.0F) {
            sweep = 180.0F;
        } else {
            // Law of cosines gives half of the arc cut off by the chord
            sweep = (float) Math.toDegrees(Math.acos((distanceSquared + radiusSquared - Math.pow(Math.sqrt(radiusSquared - distanceSquared), 2.0D)) / (double) (distance * 2.0F * this.radius)));
            sweep *= 2.0F;
        }
        this.progressSweep = sweep;
        // Starting half a sweep early centres the arc on startAngle, e.g. start 90 and sweep 120
        // give 30.
        this.arcStartAngle = this.startAngle - this.progressSweep / 2.0F;
        // Zero stroke width makes the background sweep the negative complement, e.g. 120 gives
        // -240.
        if (this.strokeWidth > 0) {
            this.sweepAngle = 360.0F;
        } else {
            this.sweepAngle = this.progressSweep - 360.0F;
        }
    }
}
