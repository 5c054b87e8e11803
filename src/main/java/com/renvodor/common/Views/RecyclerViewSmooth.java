/*
 * Cuts the vertical fling velocity of a RecyclerView to 70% before the fling starts, leaving the
 * horizontal velocity unchanged.
 */
package com.renvodor.common.Views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Slows down the fling to 70% on the Recycler View
 * Smoothens Scroll
 */

public class RecyclerViewSmooth extends RecyclerView {

    Context context;

    public RecyclerViewSmooth(Context context) {
        super(context);
        this.context = context;
    }

    public RecyclerViewSmooth(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewSmooth(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // The compound assignment converts back to int by truncation toward zero: 1000 becomes 700
        // and -1001 becomes -700.
        velocityY *= 0.7;
        return super.fling(velocityX, velocityY);
    }

}
