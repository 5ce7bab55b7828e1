// Stand-in for ExoPlayer 1.x (not served): an argument holder.
package com.google.android.exoplayer.audio;

import android.content.Context;

public final class AudioCapabilities {
    /**
     * Ignores the context; ExoPlayer's reads the HDMI audio plug broadcast.
     */
    public static AudioCapabilities getCapabilities(Context context) {
        return new AudioCapabilities();
    }
}
