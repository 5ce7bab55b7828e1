// Stand-in for ExoPlayer 1.x (not served): an argument holder.
package com.google.android.exoplayer;

public interface MediaCodecSelector {
    /**
     * DEFAULT has no methods here; ExoPlayer's picks decoders through MediaCodecUtil.
     */
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
