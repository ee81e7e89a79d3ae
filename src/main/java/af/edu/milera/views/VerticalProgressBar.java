/*
 * Lets a horizontal ProgressBar appear vertical. The measure and size callbacks swap width and
 * height, and onDraw rotates the canvas by -90 degrees and shifts it before the superclass paints,
 * then centres the label. The label starts as the initial progress plus "%". setProgress does not
 * change it; only setText replaces it.
 */
package af.edu.milera.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * ProgressBar drawn vertically by rotating the canvas, with a text label.
 */
public class VerticalProgressBar extends ProgressBar {
  
  public Paint paint;
  public String text;

  public VerticalProgressBar(Context context) {
    super(context);
    paint = new Paint();
    paint.setColor(Color.GRAY);
    this.text = getProgress() + "%";
  }

  public VerticalProgressBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    paint = new Paint();
    paint.setColor(Color.GRAY);
    this.text = getProgress() + "%";
  }

  public VerticalProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint = new Paint();
    paint.setColor(Color.GRAY);
    this.text = getProgress() + "%";
  }


  public synchronized void onDraw(Canvas canvas) {
    canvas.rotate(-90);
    // After the rotation the x axis points up, so shifting by minus the height puts the origin at
    // the bottom edge and the bar fills upward.
    canvas.translate(-getHeight(), 0);

    super.onDraw(canvas);

    Rect rect = new Rect();
    paint.getTextBounds(text, 0, text.length(), rect);
    paint.setTextSize(16);

    // Draw the text at the middle of the progress bar
    int x = (getHeight() / 2) - rect.centerX();
    // x uses the height and y the width because the canvas is rotated. For a 40×200 view with text
    // bounds centred at (10, −5), x = 100 − 10 = 90 and y = 20 + 5 = 25.
    int y = (getWidth() / 2) - rect.centerY();
    canvas.drawText(text, x, y, paint);
  }


  public synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Measured as the rotated bar, then swapped back, as onSizeChanged swaps the sizes.
    super.onMeasure(heightMeasureSpec, widthMeasureSpec);
    setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
  }


  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    // The swapped sizes let the superclass track a bar as long as the view is tall, which matches
    // the swapped measure.
    super.onSizeChanged(h, w, oldh, oldw);
  }


  public synchronized void setProgress(int progress) {
    super.setProgress(progress);
    // Sends the current size through the swapping onSizeChanged again after each progress change.
    onSizeChanged(getWidth(), getHeight(), 0, 0);
  }

  public synchronized void setText(String text) {
    this.text = text;
    drawableStateChanged();
  }

  public void setTextColor(int color) {
    this.paint.setColor(color);
    drawableStateChanged();
  }
}
