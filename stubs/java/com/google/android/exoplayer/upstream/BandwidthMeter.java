// Stand-in for ExoPlayer 1.x (not served): an argument type with the listener Player implements.
package com.google.android.exoplayer.upstream;

public interface BandwidthMeter {
    interface EventListener {
        void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate);
    }
}
