/*
 * Draws the theme's list divider between RecyclerView items in either layout direction.
 * getItemOffsets reserves room after each item, below it for vertical lists and to its right for
 * horizontal ones. onDraw paints the divider into that room. Both methods branch on the
 * orientation that setOrientation validated.
 */
package app.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    
    public static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };
    
    public Drawable divider;
    
    public int orientation;
    
    public DividerItemDecoration(Context context, int orientation) {
        // The theme must define listDivider, because getDrawable yields null otherwise and every
        // later method uses the drawable. The array is recycled only after the drawable has been
        // read.
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
        setOrientation(orientation);
    }
    
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL)
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        else
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
    }
    
    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // A vertical list stacks its items, so its dividers are horizontal lines. drawHorizontal
        // handles that case and drawVertical the other.
        if (orientation == LinearLayoutManager.VERTICAL)
            drawHorizontal(canvas, parent);
        else
            drawVertical(canvas, parent);
    }
    
    public void drawVertical(Canvas canvas, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();
        
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts just past the child's right margin and spans the parent's padded
            // height.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }
    
    public void drawHorizontal(Canvas canvas, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // For example, a child with bottom 200, bottom margin 8 and a 2 px divider gets bounds
            // from 208 to 210 across the padded width.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }
    
    public void setOrientation(int orientation) {
        // Only the two LinearLayoutManager constants are accepted. Any other value throws before
        // the field changes.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }
}
