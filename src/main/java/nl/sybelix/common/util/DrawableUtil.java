/*
 * Loads drawables from resources, either tinted with a colour resource or inflated through the
 * vector compat library on older platforms.
 */
package nl.sybelix.common.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;

public class DrawableUtil {

    public static Drawable setTint(Context context, int drawable_resource, int color_resource) {

        Drawable drawable = null;

        Resources resources = context.getResources();

        Drawable mapMarker = resources.getDrawable(drawable_resource);

        if (mapMarker != null) {

            // mutate gives this drawable its own state, so the colour filter does not tint other
            // drawables loaded from the same resource.
            mapMarker = mapMarker.mutate();

            // MULTIPLY scales each pixel by the colour, so white areas take on the full colour.
            mapMarker.setColorFilter(resources.getColor(color_resource), PorterDuff.Mode.MULTIPLY);
            drawable = mapMarker;
        }

        return drawable;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static Drawable getAppcompatDrawable(Context context, int resId) {

        Drawable icon;

        // Below API 23, vector XML is inflated with VectorDrawableCompat; from 23 on, the
        // theme-aware framework call is used.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {

            icon = VectorDrawableCompat.create(context.getResources(), resId, context.getTheme());

        } else {

            icon = context.getResources().getDrawable(resId, context.getTheme());
        }

        return icon;
    }
}
