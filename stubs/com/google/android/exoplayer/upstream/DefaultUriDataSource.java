package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Stand-in for ExoPlayer 1.x's DefaultUriDataSource (not served here): http(s) through
 * URLConnection with the user agent, other schemes (file, content, android.resource) through the
 * ContentResolver.
 */
public class DefaultUriDataSource implements DataSource {
    private final Context context;
    private final String userAgent;

    public DefaultUriDataSource(Context context, String userAgent) {
        this(context, null, userAgent);
    }

    public DefaultUriDataSource(Context context, DefaultBandwidthMeter listener, String userAgent) {
        this.context = context;
        this.userAgent = userAgent;
    }

    @Override
    public InputStream open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            URLConnection connection = new URL(uri.toString()).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            return connection.getInputStream();
        }
        // ExoPlayer also opens asset: uris; here they go to the ContentResolver, which takes only
        // content, file and android.resource.
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        return in;
    }
}
