/*
 * Adds a horizontal margin around each RecyclerView item and paints the theme's list divider as a
 * strip across the list's padded width, just below every visible child.
 */
package com.renvodor.pharmacy.CartActivity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renvodor.pharmacy.R;

public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[] {
            android.R.attr.listDivider
    };

    private Drawable divider;

    private final int margin;

    public ListDividerDecoration(Context context) {
        // The divider is resolved from the context's theme through android.R.attr.listDivider, and
        // the typed array is recycled right after that single read.
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        a.recycle();
        margin = context.getResources().getDimensionPixelSize(R.dimen.base_recycler_margin);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int dividerTop = 0;
        int dividerLeft = margin;
        int dividerBottom = 0;
        int dividerRight = margin;
        // Only left and right insets are set, each equal to base_recycler_margin, so items are
        // narrowed and no vertical space is reserved for the divider.
        outRect.set(dividerLeft, dividerTop, dividerRight, dividerBottom);
    }

    // Draws the divider below every child view
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();

        for ( int i = 0; i < childCount; i++ ) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Example: a child whose bottom is at 300 px, with a bottom margin of 0 and a divider
            // 2 px high, gets bounds from 300 to 302, spanning from the left padding to the width
            // minus the right padding.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
