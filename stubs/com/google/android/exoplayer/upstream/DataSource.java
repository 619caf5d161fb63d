package com.google.android.exoplayer.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** Stand-in for ExoPlayer 1.x's DataSource (not served here): opens the data behind a uri. */
public interface DataSource {
    InputStream open(Uri uri) throws IOException;
}
