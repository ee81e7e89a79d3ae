package ui.recycler.animation;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * The item animator of the result lists: the default add, remove, move and change animations.
 */
public class RecyclerItemAnimator extends DefaultItemAnimator {
}
