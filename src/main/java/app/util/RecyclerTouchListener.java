/*
 * Turns taps and long presses on RecyclerView rows into OnViewClickListener callbacks that carry
 * the touched view and its adapter position. It does this without ever taking touch events away
 * from the list.
 */
package app.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import h.a.a.listener.OnViewClickListener;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
    
    public GestureDetector gestureDetector;
    
    public OnViewClickListener clickListener;
    
    public RecyclerTouchListener(Context context,
                                 final RecyclerView recyclerView,
                                 final OnViewClickListener clickListener) {
        
        this.clickListener = clickListener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector report a completed single tap, which
                // onInterceptTouchEvent turns into onViewClicked.
                return true;
            }
            
            @Override
            public void onLongPress(MotionEvent e) {
                // The row is looked up at the press point. Its adapter position can be
                // RecyclerView.NO_POSITION while the adapter is changing.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && clickListener != null) {
                    clickListener.onViewLongClicked(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }
    
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // Events over empty space, or with no listener set, are never fed to the detector, because
        // the condition stops early.
        if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
            clickListener.onViewClicked(child, rv.getChildAdapterPosition(child));
        }
        // Always returning false lets scrolling and child views receive every event, and as a
        // result RecyclerView never calls onTouchEvent here.
        return false;
    }
    
    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }
    
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
