// Stand-in for the FabButton library (mbanje.kurt:fabbutton), which no registry serves; written from
// the app's calls.
package mbanje.kurt.fabbutton;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * A round button showing an icon, with a progress ring around it. {@link #setIcon(int, int)} shows
 * the icon and keeps the end icon; {@link #showProgress(boolean)} shows or hides the ring;
 * {@link #onProgressCompleted()} shows the end icon and hides the ring. Clicks are the view's own.
 */
public class FabButton extends FrameLayout {

    private static final int CIRCLE_COLOR = 0xFFFFFFFF;

    private final ImageView image;
    private final ProgressBar progress;
    private int endIconRes;

    public FabButton(Context context) {
        this(context, null);
    }

    public FabButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FabButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int ring = Math.round(6 * getResources().getDisplayMetrics().density);

        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        progress.setVisibility(View.GONE);
        addView(progress, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        image = new ImageView(context);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(CIRCLE_COLOR);
        image.setBackground(circle);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        image.setPadding(ring, ring, ring, ring);
        LayoutParams imageParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        imageParams.setMargins(ring, ring, ring, ring);
        addView(image, imageParams);
    }

    /** Shows iconRes now; endIconRes is shown when the progress completes. */
    public void setIcon(int iconRes, int endIconRes) {
        this.endIconRes = endIconRes;
        image.setImageResource(iconRes);
    }

    public void showProgress(boolean show) {
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void onProgressCompleted() {
        image.setImageResource(endIconRes);
        progress.setVisibility(View.GONE);
    }
}
