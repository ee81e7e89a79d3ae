/*
 * Draws, measures and swaps sizes the same way as VerticalProgressBar, but has no label, so onDraw
 * only rotates, shifts and calls the superclass. setText discards its argument. setTextColor sets
 * a Paint that onDraw never reads. Both then call drawableStateChanged.
 */
package af.edu.milera.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * ProgressBar drawn vertically by rotating the canvas, without a text label.
 */
public class VerticalProgressBarNoText extends ProgressBar {

  public Paint paint;

  public VerticalProgressBarNoText(Context context) {
    super(context);
    paint = new Paint();
    paint.setColor(Color.GRAY);
  }

  public VerticalProgressBarNoText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    paint = new Paint();
    paint.setColor(Color.GRAY);
  }

  public VerticalProgressBarNoText(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint = new Paint();
    paint.setColor(Color.GRAY);
  }


  public synchronized void onDraw(Canvas canvas) {
    canvas.rotate(-90);
    // The rotated x axis points up, so this shift puts the origin at the bottom and the
    // superclass's horizontal bar fills upward.
    canvas.translate(-getHeight(), 0);
    super.onDraw(canvas);
  }


  public synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Measured as the rotated bar, then swapped back, as onSizeChanged swaps the sizes.
    super.onMeasure(heightMeasureSpec, widthMeasureSpec);
    setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
  }


  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    // Passes the sizes swapped so the superclass sees the rotated dimensions that onMeasure
    // reported.
    super.onSizeChanged(h, w, oldh, oldw);
  }

  public synchronized void setText(String text) {
    drawableStateChanged();
  }

  public void setTextColor(int color) {
    this.paint.setColor(color);
    drawableStateChanged();
  }
}
