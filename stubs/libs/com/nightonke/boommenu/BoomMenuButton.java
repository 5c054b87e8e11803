// Stand-in for the BoomMenu library (com.nightonke:boommenu), which no registry serves; written from
// the app's calls.
package com.nightonke.boommenu;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.nightonke.boommenu.BoomButtons.OnBMClickListener;
import com.nightonke.boommenu.BoomButtons.SimpleCircleButton;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * A round menu button showing one dot per piece. Tapping it "booms": its buttons appear in a row over
 * a dimmed screen. Tapping button i hides them again and tells that button's listener index i; tapping
 * the dimmed screen only hides them.
 */
public class BoomMenuButton extends FrameLayout {

    private static final int BUTTON_COLOR = 0xFFFF4081;
    private static final int DIM_COLOR = 0x99000000;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint piecePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<SimpleCircleButton.Builder> builders = new ArrayList<>();
    // The layout sets no piece place, so the menu has two pieces.
    private final PiecePlaceEnum piecePlaceEnum = PiecePlaceEnum.DOT_2_1;
    private FrameLayout background;

    public BoomMenuButton(Context context) {
        this(context, null);
    }

    public BoomMenuButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BoomMenuButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        circlePaint.setColor(BUTTON_COLOR);
        piecePaint.setColor(0xFFFFFFFF);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boom();
            }
        });
    }

    public PiecePlaceEnum getPiecePlaceEnum() {
        return piecePlaceEnum;
    }

    /** Adds one boom button, shown at the next index. */
    public void addBuilder(SimpleCircleButton.Builder builder) {
        builders.add(builder);
    }

    /** Shows the boom buttons over the screen. */
    public void boom() {
        if (background != null) return;
        ViewGroup root = rootView();
        if (root == null) return;
        Context context = getContext();
        background = new FrameLayout(context);
        background.setBackgroundColor(DIM_COLOR);
        background.setClickable(true);
        background.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reboom();
            }
        });
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int size = dp(64);
        int margin = dp(12);
        for (int index = 0; index < builders.size(); index++) {
            SimpleCircleButton button = builders.get(index).build(context);
            final OnBMClickListener listener = button.getListener();
            final int buttonIndex = index;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    reboom();
                    if (listener != null) listener.onBoomButtonClick(buttonIndex);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            row.addView(button, params);
        }
        background.addView(row, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(background, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Hides the boom buttons. */
    public void reboom() {
        if (background == null) return;
        ViewGroup parent = (ViewGroup) background.getParent();
        if (parent != null) parent.removeView(background);
        background = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(cx, cy, radius, circlePaint);
        int pieces = piecePlaceEnum.pieceNumber();
        float dot = radius / 8f;
        float step = dot * 3f;
        float x = cx - step * (pieces - 1) / 2f;
        for (int i = 0; i < pieces; i++) {
            canvas.drawCircle(x + step * i, cy, dot, piecePaint);
        }
    }

    private ViewGroup rootView() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (ViewGroup) ((Activity) context).getWindow().getDecorView();
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        View root = getRootView();
        return root instanceof ViewGroup ? (ViewGroup) root : null;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
