/*
 * Measures the view at the height it is given and derives its width from the drawable's aspect
 * ratio, falling back to normal measuring when no drawable is set.
 */
package com.renvodor.common.Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Sets the width of the image view from its height and the drawable's aspect ratio
 */

public class ResizableImageViewHeight extends ImageView {

    public ResizableImageViewHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if(d!=null){
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // The width is rounded up: height 300 with a 400×200 drawable gives 600. The spec's
            // mode is not consulted, only its size.
            int width = (int) Math.ceil((float) height * d.getIntrinsicWidth() / d.getIntrinsicHeight());
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
