package af.edu.milera.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A ProgrammaticSwipeViewPager with swiping off from the start: pages change only through
 * setCurrentItem.
 */
public class NonSwipeAbleViewPager extends ProgrammaticSwipeViewPager {

    public NonSwipeAbleViewPager(Context context) {
        super(context);
        setPagingEnabled(false);
    }

    public NonSwipeAbleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPagingEnabled(false);
    }
}
