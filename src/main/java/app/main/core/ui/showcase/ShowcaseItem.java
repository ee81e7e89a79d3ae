package app.main.core.ui.showcase;

import android.view.View;

/**
 * One step of a guided tour: the view to point at, with a title and a description.
 */
public class ShowcaseItem {

    public final View target;
    public final String title;
    public final String description;

    public ShowcaseItem(View target, String title, String description) {
        this.target = target;
        this.title = title;
        this.description = description;
    }

    public View getTarget() {
        return target;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
