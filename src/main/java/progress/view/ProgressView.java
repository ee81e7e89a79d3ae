/*
 * Abstracts the host view a drawer needs: context, size, edit mode, invalidation, progress.
 */
package progress.view;

import android.content.Context;

public interface ProgressView {
  boolean isInEditMode();

  Context getViewContext();

  int getWidth();

  int getHeight();

  void postInvalidateOnAnimation();

  void postInvalidate();

  void setProgress(float progress);
}
