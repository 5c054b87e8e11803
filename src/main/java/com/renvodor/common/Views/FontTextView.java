package com.renvodor.common.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.renvodor.common.R;
import com.renvodor.common.font.FontLoader;

/**
 * Loads the Custom Localized Font from the assets and
 * applies to the TextView
 */

public class FontTextView extends TextView {

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.FontTextView, defStyle, 0);

        // Get the font attributes
        String textStyle = typedArray.getString(
                R.styleable.FontTextView_font_style_type);

        boolean forceStyle = typedArray.getBoolean(
                R.styleable.FontTextView_font_style_force,
                false);
        typedArray.recycle();

        applyFont(context, textStyle, forceStyle);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        // The one-argument constructor passes null attrs, so the default style attribute alone
        // supplies the font attributes.
        this(context, attrs, R.attr.FontTextViewStyle);
    }

    public FontTextView(Context context) {
        this(context, null);
    }

    private void applyFont(Context context, String styleType, boolean force) {
        // Checks for style type
        if (styleType == null || styleType.isEmpty()) {
            // set default type
            setTypeface(FontLoader.getLocalizedTypeface(context, "Regular"));
            return;
        }

        // With force set, the style string is used directly as the asset name and localization is
        // skipped.
        if(force) {
            // Set forced font
            setTypeface(FontLoader.loadFromAssets(context, styleType));
            return;
        }

        // Set localized font based on given style type
        setTypeface(FontLoader.getLocalizedTypeface(context, styleType));
    }
}
