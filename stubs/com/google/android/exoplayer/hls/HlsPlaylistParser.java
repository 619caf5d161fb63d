package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Stand-in for ExoPlayer 1.x's HlsPlaylistParser (not served here). It checks the #EXTM3U header
 * and sums the #EXTINF segment durations; a playlist without #EXT-X-ENDLIST (live, or a master
 * playlist) has no known length.
 */
public class HlsPlaylistParser implements UriLoadable.Parser<HlsPlaylist> {

    @Override
    public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String line = reader.readLine();
        while (line != null && line.trim().isEmpty()) {
            line = reader.readLine();
        }
        if (line == null || !line.trim().startsWith("#EXTM3U")) {
            throw new IOException("Input does not start with the #EXTM3U header");
        }
        double seconds = 0;
        boolean ended = false;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                int end = line.indexOf(',');
                try {
                    seconds += Double.parseDouble(line.substring(8, end < 0 ? line.length() : end));
                } catch (NumberFormatException e) {
                    throw new IOException("Bad segment duration: " + line, e);
                }
            } else if (line.equals("#EXT-X-ENDLIST")) {
                ended = true;
            }
        }
        // Only the total length is kept; ExoPlayer's parser returns the segments, variants and
        // tags, which this stub discards.
        return new HlsPlaylist(connectionUrl, ended ? Math.round(seconds * 1000) : SampleSource.UNKNOWN_DURATION_MS);
    }
}
