package nl.sybelix.common.picasso;

import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.Picasso;

import timber.log.Timber;

/**
 * The app-wide Picasso instance. It is built once, on the application context, and logs every
 * image that fails to load.
 */
public class PicassoWrapper {

    private static Picasso sPicasso;

    public static synchronized Picasso with(Context context) {
        if (sPicasso == null) {
            sPicasso = new Picasso.Builder(context.getApplicationContext())
                    .listener(new Picasso.Listener() {
                        @Override
                        public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                            Timber.w(exception, "Image not loaded: %s", uri);
                        }
                    })
                    .build();
        }
        return sPicasso;
    }
}
