// Stand-in for the LabelView library (com.github.linger1216:labelview), which no registry serves;
// written from the app's calls.
package com.lid.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that, while its label is enabled, draws the label text on a diagonal band across its
 * top-left corner.
 */
public class LabelTextView extends TextView {

    private static final int LABEL_BACKGROUND_COLOR = 0xFFE91E63;
    private static final int LABEL_TEXT_COLOR = 0xFFFFFFFF;

    private final Paint bandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path bandPath = new Path();
    private boolean labelEnable;
    private String labelText = "";

    public LabelTextView(Context context) {
        this(context, null);
    }

    public LabelTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public LabelTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bandPaint.setColor(LABEL_BACKGROUND_COLOR);
        labelTextPaint.setColor(LABEL_TEXT_COLOR);
        labelTextPaint.setTextAlign(Paint.Align.CENTER);
        labelTextPaint.setFakeBoldText(true);
        labelTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    public void setLabelEnable(boolean enable) {
        labelEnable = enable;
        invalidate();
    }

    public void setLabelText(String text) {
        labelText = text != null ? text : "";
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!labelEnable) return;
        float density = getResources().getDisplayMetrics().density;
        Paint.FontMetrics metrics = labelTextPaint.getFontMetrics();
        // The band's middle line runs from (middleLine, 0) to (0, middleLine), long enough for the
        // text; the band is as high as the text plus a margin.
        float height = metrics.descent - metrics.ascent + 6 * density;
        float middleLine = Math.max(30 * density,
                (labelTextPaint.measureText(labelText) + 8 * density) / (float) Math.sqrt(2));
        float distance = middleLine - height / 2f;
        bandPath.reset();
        bandPath.moveTo(distance, 0);
        bandPath.lineTo(distance + height, 0);
        bandPath.lineTo(0, distance + height);
        bandPath.lineTo(0, distance);
        bandPath.close();
        canvas.drawPath(bandPath, bandPaint);

        float middle = middleLine / 2f;
        canvas.save();
        canvas.rotate(-45, middle, middle);
        canvas.drawText(labelText, middle, middle - (metrics.ascent + metrics.descent) / 2f, labelTextPaint);
        canvas.restore();
    }
}
