// Stand-in for ExoPlayer 1.x (not served): an argument holder (MediaPlayer reads the URI itself).
package com.google.android.exoplayer.upstream;

import android.content.Context;

public final class DefaultUriDataSource implements DataSource {
    public DefaultUriDataSource(Context context, BandwidthMeter bandwidthMeter, String userAgent) {
    }
}
