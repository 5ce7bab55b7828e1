// Stand-in for ExoPlayer 1.x (not served): carries the URI that ExoPlayer hands to MediaPlayer.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

public final class ExtractorSampleSource {
    public final Uri uri;

    /**
     * Keeps only the URI; ExoPlayer's loads through the data source and allocator.
     */
    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize) {
        this.uri = uri;
    }
}
