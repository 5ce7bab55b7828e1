// Stand-in for ExoPlayer 1.x (not served): only the exception types Player's listener names.
package com.google.android.exoplayer.audio;

public final class AudioTrack {
    public static final class InitializationException extends Exception {
    }

    public static final class WriteException extends Exception {
    }
}
