package com.renvodor.common.transform;

import android.graphics.Bitmap;
import android.support.v7.graphics.Palette;

import com.squareup.picasso.Transformation;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Picasso transformation that leaves each image as it is but generates its colour Palette, kept
 * per bitmap so that the screen can read it with getPalette once the image is shown. Entries go
 * away with their bitmaps.
 */
public class PaletteTransformation implements Transformation {

    private static final PaletteTransformation INSTANCE = new PaletteTransformation();
    // Written on Picasso's worker threads and read on the main thread.
    private static final Map<Bitmap, Palette> PALETTES = new WeakHashMap<>();

    public static Transformation getInstance() {
        return INSTANCE;
    }

    /**
     * The palette of a bitmap that passed through this transformation, or null for any other
     * bitmap.
     */
    public static Palette getPalette(Bitmap bitmap) {
        synchronized (PALETTES) {
            return PALETTES.get(bitmap);
        }
    }

    private PaletteTransformation() {
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Palette palette = Palette.from(source).generate();
        synchronized (PALETTES) {
            PALETTES.put(source, palette);
        }
        // The same bitmap is returned, so it must not be recycled.
        return source;
    }

    @Override
    public String key() {
        return "palette";
    }
}
