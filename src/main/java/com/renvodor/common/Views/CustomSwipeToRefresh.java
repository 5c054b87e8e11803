package com.renvodor.common.Views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Swipe to Refresh that does not intercept the touch once the
 * horizontal movement exceeds the touch slop, so sideways swipes
 * don't trigger a refresh
 */

public class CustomSwipeToRefresh extends SwipeRefreshLayout {

    private float touchDownX;
    private int touchSlop;

    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        // getAction is not masked, so secondary-pointer down and up events fall through to the
        // default interception.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                final float x = ev.getX();
                final float xDiff = Math.abs(x - touchDownX);
                // Once the finger has moved more than the touch slop sideways, the gesture is left
                // to the child and super is not consulted. For example, 30 px against a slop of 24
                // px is not intercepted.
                if (xDiff > touchSlop) {
                    return false;
                }
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }
}
