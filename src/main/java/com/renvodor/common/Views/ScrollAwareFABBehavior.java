package com.renvodor.common.Views;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

/**
 * Toggles the Floating Action Button's visibility on nested scroll
 */

public class ScrollAwareFABBehavior extends CoordinatorLayout.Behavior<FloatingActionButton> {

    /**
     * This constructor lets the behavior be attached from layout XML.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
        super();
    }


    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout,
                           FloatingActionButton fab, View directTargetChild, View target, int nestedScrollAxes) {
        // Accepts every nested scroll on any axis; only the vertical consumed distance is acted on
        // below.
        return true;
    }


    /**
     * Behavior of Floating Action Buttons on Scroll
     */

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton floatingActionButton,
                   View targetView, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, floatingActionButton, targetView, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // The visibility checks limit each call to one state: hide runs only while visible with
        // positive dyConsumed, and show runs only while not visible with negative dyConsumed.
        if (dyConsumed > 0 && floatingActionButton.getVisibility() == View.VISIBLE) {

            floatingActionButton.hide();
        } else if (dyConsumed < 0 && floatingActionButton.getVisibility() != View.VISIBLE) {

            floatingActionButton.show();
        }

    }


}
