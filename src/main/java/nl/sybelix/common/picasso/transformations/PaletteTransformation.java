package nl.sybelix.common.picasso.transformations;

import android.graphics.Bitmap;
import android.support.v7.graphics.Palette;

import com.squareup.picasso.Transformation;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Leaves the image as it is but computes its Palette while Picasso decodes it off the main
 * thread. After loading, getPalette returns that Palette for the shown bitmap without computing
 * it again. Palettes are kept only as long as their bitmaps.
 */
public final class PaletteTransformation implements Transformation {

    private static final PaletteTransformation INSTANCE = new PaletteTransformation();
    private static final Map<Bitmap, Palette> CACHE = new WeakHashMap<Bitmap, Palette>();

    public static PaletteTransformation instance() {
        return INSTANCE;
    }

    /**
     * The Palette of a bitmap loaded with this transformation. For any other bitmap it is
     * computed here, on the calling thread.
     */
    public static Palette getPalette(Bitmap bitmap) {
        synchronized (CACHE) {
            Palette palette = CACHE.get(bitmap);
            if (palette == null) {
                palette = Palette.from(bitmap).generate();
                CACHE.put(bitmap, palette);
            }
            return palette;
        }
    }

    private PaletteTransformation() {
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Palette palette = Palette.from(source).generate();
        synchronized (CACHE) {
            CACHE.put(source, palette);
        }
        return source;
    }

    @Override
    public String key() {
        return "palette";
    }
}
