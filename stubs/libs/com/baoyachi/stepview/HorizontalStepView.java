// Stand-in for the StepView library (com.github.baoyachi:StepView), which no registry serves; written
// from the app's calls.
package com.baoyachi.stepview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.baoyachi.stepview.bean.StepBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws steps in a row: each step's icon by its state (complete, current = attention, to do =
 * default), lines between the icons in the completed colour up to the last done step and in the
 * uncompleted colour after it, and each step's name below its icon in the completed colour (done or
 * current) or the uncompleted colour (to do).
 */
public class HorizontalStepView extends View {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<StepBean> steps = new ArrayList<>();
    private int completedLineColor = 0xFFFFFFFF;
    private int unCompletedLineColor = 0x80FFFFFF;
    private int completedTextColor = 0xFFFFFFFF;
    private int unCompletedTextColor = 0x80FFFFFF;
    private Drawable completeIcon;
    private Drawable defaultIcon;
    private Drawable attentionIcon;

    public HorizontalStepView(Context context) {
        this(context, null);
    }

    public HorizontalStepView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalStepView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        linePaint.setStrokeWidth(dp(2));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));
    }

    /** Text size in sp. */
    public HorizontalStepView setTextSize(int textSize) {
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
                getResources().getDisplayMetrics()));
        requestLayout();
        invalidate();
        return this;
    }

    public HorizontalStepView setStepsViewIndicatorCompletedLineColor(int completedLineColor) {
        this.completedLineColor = completedLineColor;
        invalidate();
        return this;
    }

    public HorizontalStepView setStepsViewIndicatorUnCompletedLineColor(int unCompletedLineColor) {
        this.unCompletedLineColor = unCompletedLineColor;
        invalidate();
        return this;
    }

    public HorizontalStepView setStepViewComplectedTextColor(int complectedTextColor) {
        this.completedTextColor = complectedTextColor;
        invalidate();
        return this;
    }

    public HorizontalStepView setStepViewUnComplectedTextColor(int unComplectedTextColor) {
        this.unCompletedTextColor = unComplectedTextColor;
        invalidate();
        return this;
    }

    public HorizontalStepView setStepsViewIndicatorCompleteIcon(Drawable completeIcon) {
        this.completeIcon = completeIcon;
        invalidate();
        return this;
    }

    public HorizontalStepView setStepsViewIndicatorDefaultIcon(Drawable defaultIcon) {
        this.defaultIcon = defaultIcon;
        invalidate();
        return this;
    }

    public HorizontalStepView setStepsViewIndicatorAttentionIcon(Drawable attentionIcon) {
        this.attentionIcon = attentionIcon;
        invalidate();
        return this;
    }

    public HorizontalStepView setStepViewTexts(List<StepBean> stepsBeanList) {
        this.steps = stepsBeanList != null ? stepsBeanList : new ArrayList<StepBean>();
        requestLayout();
        invalidate();
        return this;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        int height = getPaddingTop() + iconSize() + dp(8)
                + (int) Math.ceil(metrics.descent - metrics.ascent) + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = steps.size();
        if (count == 0) return;
        int left = getPaddingLeft();
        float cell = (getWidth() - left - getPaddingRight()) / (float) count;
        int icon = iconSize();
        float iconTop = getPaddingTop();
        float centerY = iconTop + icon / 2f;

        for (int i = 0; i + 1 < count; i++) {
            float startX = left + cell * i + cell / 2f + icon / 2f;
            float endX = left + cell * (i + 1) + cell / 2f - icon / 2f;
            linePaint.setColor(steps.get(i).getState() == StepBean.STEP_COMPLETED
                    ? completedLineColor : unCompletedLineColor);
            canvas.drawLine(startX, centerY, endX, centerY, linePaint);
        }

        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float textBaseline = iconTop + icon + dp(8) - metrics.ascent;
        for (int i = 0; i < count; i++) {
            StepBean step = steps.get(i);
            float centerX = left + cell * i + cell / 2f;
            Drawable drawable;
            if (step.getState() == StepBean.STEP_COMPLETED) {
                drawable = completeIcon;
            } else if (step.getState() == StepBean.STEP_CURRENT) {
                drawable = attentionIcon;
            } else {
                drawable = defaultIcon;
            }
            if (drawable != null) {
                drawable.setBounds(Math.round(centerX - icon / 2f), Math.round(iconTop),
                        Math.round(centerX + icon / 2f), Math.round(iconTop + icon));
                drawable.draw(canvas);
            }
            textPaint.setColor(step.getState() == StepBean.STEP_UNDO
                    ? unCompletedTextColor : completedTextColor);
            if (step.getName() != null) canvas.drawText(step.getName(), centerX, textBaseline, textPaint);
        }
    }

    private int iconSize() {
        return dp(20);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
