// Stand-in for ExoPlayer 1.x (not served): an argument holder.
package com.google.android.exoplayer.upstream;

import android.os.Handler;

public final class DefaultBandwidthMeter implements BandwidthMeter {
    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
    }
}
