/*
 * Callback for choosing a course photo, alone or with a category.
 */
package h.a.a.listener;

import app.model.Category;
import app.model.Course;

public interface OnActionListener {

    void onPhotoSelected(Course course);
    void onAlbumPhotoSelected(Category category, Course course);
}
