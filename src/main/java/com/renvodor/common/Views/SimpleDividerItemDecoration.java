/*
 * Draws a divider drawable after every visible child of a RecyclerView, below it in vertical mode
 * or to its right in horizontal mode. getItemOffsets reserves a gap of the divider's intrinsic
 * height or width behind each item, and drawVertical or drawHorizontal paints the divider into
 * that gap, so both depend on the same orientation field set through setOrientation. Orientation
 * must be LinearLayoutManager's HORIZONTAL or VERTICAL; anything else throws.
 */
package com.renvodor.common.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a divider line between the RecyclerView items.
 */

public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int orientation;
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    public SimpleDividerItemDecoration(Context context, int orientationValue, int dividerId) {
        // The drawable comes from the given resource id, and its intrinsic size sets both the
        // reserved gap and the drawn thickness.
        divider = ContextCompat.getDrawable(context, dividerId);
        setOrientation(orientationValue);
    }

    /**
     * Set the orientation to either horizontal or vertical
     */

    public void setOrientation(int orientation) {
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    /**
     * Drawing the Lines of vertical orientation
     */

    public void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        // The loop runs over the attached children only, including the last, so a divider is drawn
        // after the final item too.
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts below the child's bottom margin: a child ending at 200 with
            // margin 4 and a 2 px divider gets bounds from 204 to 206.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * Drawing the Lines of horizontal orientation
     */

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // This mirrors the vertical case along x: the divider spans the padded height and
            // starts after the child's right margin.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * Based on the  orientation, decorations would be represented by height or width;
     */

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }
}
