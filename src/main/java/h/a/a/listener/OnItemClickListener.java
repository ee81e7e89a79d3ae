/*
 * Callback reporting a tapped category and the view that was clicked.
 */
package h.a.a.listener;

import android.view.View;

import app.model.Category;

public interface OnItemClickListener {

    void onItemClick(Category category, View v);

}
