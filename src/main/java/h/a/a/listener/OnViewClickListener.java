/*
 * Callback for short and long clicks on a view at a position.
 */
package h.a.a.listener;

import android.view.View;

public interface OnViewClickListener {
    void onViewClicked(View v, int position);
    void onViewLongClicked(View v, int position);
}
