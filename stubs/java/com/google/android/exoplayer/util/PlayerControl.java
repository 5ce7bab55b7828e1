// Stand-in for ExoPlayer 1.x (not served): start/pause/isPlaying/seekTo on an ExoPlayer.
package com.google.android.exoplayer.util;

import com.google.android.exoplayer.ExoPlayer;

public class PlayerControl {
    private final ExoPlayer player;

    public PlayerControl(ExoPlayer player) {
        this.player = player;
    }

    public void start() {
        player.setPlayWhenReady(true);
    }

    public void pause() {
        player.setPlayWhenReady(false);
    }

    public boolean isPlaying() {
        return player.getPlayWhenReady();
    }

    /**
     * Seeks unclamped; ExoPlayer's version clamps timeMillis to zero through duration.
     */
    public void seekTo(int timeMillis) {
        player.seekTo(timeMillis);
    }
}
