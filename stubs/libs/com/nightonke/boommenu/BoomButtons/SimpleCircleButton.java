// Stand-in for the BoomMenu library (com.nightonke:boommenu), which no registry serves; written from
// the app's calls.
package com.nightonke.boommenu.BoomButtons;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

/** A boom button that is a circle of its colour with its image in the middle. */
public class SimpleCircleButton extends ImageView {

    private static final int DEFAULT_COLOR = 0xFF2196F3;

    private final OnBMClickListener listener;

    SimpleCircleButton(Context context, Builder builder) {
        super(context);
        this.listener = builder.listener;
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(builder.normalColorRes != 0
                ? context.getResources().getColor(builder.normalColorRes, context.getTheme())
                : DEFAULT_COLOR);
        setBackground(circle);
        if (builder.normalImageRes != 0) setImageResource(builder.normalImageRes);
        setScaleType(ScaleType.CENTER_INSIDE);
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setClickable(true);
    }

    public OnBMClickListener getListener() {
        return listener;
    }

    /** Collects a simple circle button's image, colour and listener. */
    public static class Builder {

        private int normalImageRes;
        private int normalColorRes;
        private OnBMClickListener listener;

        public Builder normalImageRes(int normalImageRes) {
            this.normalImageRes = normalImageRes;
            return this;
        }

        public Builder normalColorRes(int normalColorRes) {
            this.normalColorRes = normalColorRes;
            return this;
        }

        public Builder listener(OnBMClickListener listener) {
            this.listener = listener;
            return this;
        }

        public SimpleCircleButton build(Context context) {
            return new SimpleCircleButton(context, this);
        }
    }
}
