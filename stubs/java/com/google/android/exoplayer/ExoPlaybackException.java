// Stand-in for ExoPlayer 1.x (not served): the error handed to ExoPlayer.Listener.
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
