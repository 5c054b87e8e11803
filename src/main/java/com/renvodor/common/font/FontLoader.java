package com.renvodor.common.font;

import android.content.Context;
import android.graphics.Typeface;

import com.renvodor.common.app.CommonApplication;

import java.util.HashMap;
import java.util.Map;

/** Loads the app's fonts from assets/fonts, once each. */
public class FontLoader {
    private static final Map<String, Typeface> fonts = new HashMap<>();

    /** The font of a style ("Regular", "Bold") for the app's language: Noto Kufi Arabic or Roboto. */
    public static Typeface getLocalizedTypeface(Context context, String style) {
        String family = CommonApplication.getLanguageCode(context).isEmpty() ? "NotoKufiArabic-" : "Roboto-";
        return loadFromAssets(context, family + style);
    }

    /** The font in assets/fonts/<name>.ttf. */
    public static synchronized Typeface loadFromAssets(Context context, String name) {
        Typeface font = fonts.get(name);
        if (font == null) {
            font = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
            fonts.put(name, font);
        }
        return font;
    }
}
