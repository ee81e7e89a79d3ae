/*
 * Exposes reading and changing an integer sweep angle.
 */
package progress.view.arc;

public interface SweepAngleProvider {
  int getSweepAngle();

  void setSweepAngle(int angle);
}
