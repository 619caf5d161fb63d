/*
 * The library reads the manifest on its own loader thread; here the opening and parsing run on the
 * callback looper's thread itself and block it meanwhile.
 */
package com.google.android.exoplayer.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for ExoPlayer 1.x's ManifestFetcher (not served here): singleLoad loads and parses the
 * manifest on the given looper's thread and reports the result there.
 */
public class ManifestFetcher<T> {

    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }

    private final String manifestUri;
    private final DataSource dataSource;
    private final UriLoadable.Parser<T> parser;

    public ManifestFetcher(String manifestUri, DataSource dataSource, UriLoadable.Parser<T> parser) {
        this.manifestUri = manifestUri;
        this.dataSource = dataSource;
        this.parser = parser;
    }

    public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
        new Handler(callbackLooper).post(new Runnable() {
            @Override
            public void run() {
                T manifest;
                try (InputStream in = dataSource.open(Uri.parse(manifestUri))) {
                    manifest = parser.parse(manifestUri, in);
                } catch (IOException e) {
                    callback.onSingleManifestError(e);
                    return;
                }
                callback.onSingleManifest(manifest);
            }
        });
    }
}
