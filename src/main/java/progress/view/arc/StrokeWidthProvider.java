/*
 * Exposes reading and changing an indicator's integer stroke width.
 */
package progress.view.arc;

public interface StrokeWidthProvider {
  int getStrokeWidth();

  void setStrokeWidth(int width);
}
