/*
 * ViewPager whose touch paging is switched off by setPagingEnabled(false). While it is off, both
 * touch hooks return false, so swipes pass through and pages change only from code.
 */
package af.edu.milera.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ProgrammaticSwipeViewPager extends ViewPager{

    public boolean swipeEnabled = true;

    public ProgrammaticSwipeViewPager(Context context){
        super(context);
    }

    public ProgrammaticSwipeViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event){
        // The && short-circuits, so the superclass never sees the event while swiping is disabled.
        return swipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        return swipeEnabled && super.onTouchEvent(event);
    }

    public void setPagingEnabled(boolean status) {
        swipeEnabled = status;
    }
}
