// Stand-in for ExoPlayer 1.x (not served): the members Player uses; the work is handed on to android.media.MediaPlayer.
package com.google.android.exoplayer;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

public class ExoPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnSeekCompleteListener {

    public static final int STATE_IDLE = 1, STATE_PREPARING = 2, STATE_BUFFERING = 3, STATE_READY = 4, STATE_ENDED = 5;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
        void onPlayWhenReadyCommitted();
        void onPlayerError(ExoPlaybackException error);
    }

    public static final class Factory {
        /**
         * The three arguments are ignored in this stub and one MediaPlayer-backed player is
         * returned, unlike ExoPlayer, which sizes the player for rendererCount renderers and the
         * given buffer times.
         */
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new ExoPlayer();
        }
    }

    private final List<Listener> listeners = new ArrayList<>();
    private MediaPlayer mp = new MediaPlayer();
    private boolean playWhenReady, prepared;
    private int bufferedPercent;
    private long seekMs = -1; // position of a seek not yet completed

    private ExoPlayer() {
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        mp.setOnInfoListener(this);
        mp.setOnBufferingUpdateListener(this);
        mp.setOnSeekCompleteListener(this);
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    private void state(int s) {
        for (Listener l : listeners) l.onPlayerStateChanged(playWhenReady, s);
    }

    public void prepare(MediaCodecAudioTrackRenderer renderer) {
        if (mp == null) return; // released
        stop();
        state(STATE_PREPARING);
        try {
            mp.setAudioStreamType(renderer.streamType);
            mp.setDataSource(renderer.source.uri.toString());
            mp.prepareAsync();
        } catch (Exception e) {
            for (Listener l : listeners) l.onPlayerError(new ExoPlaybackException(e.toString(), e));
        }
    }

    /**
     * An empty body here, unlike ExoPlayer, which switches the renderer to the chosen track.
     */
    public void setSelectedTrack(int rendererIndex, int trackIndex) {
        // one renderer with one track
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean play) {
        playWhenReady = play;
        if (prepared) {
            if (play) mp.start();
            else if (mp.isPlaying()) mp.pause();
        }
    }

    public void seekTo(long ms) {
        if (prepared) {
            seekMs = ms;
            mp.seekTo((int) ms);
            if (playWhenReady && !mp.isPlaying()) mp.start(); // e.g. after the end
        }
    }

    public void stop() {
        if (mp != null) mp.reset();
        prepared = false;
        seekMs = -1;
        bufferedPercent = 0;
    }

    public void release() {
        stop();
        if (mp != null) mp.release();
        mp = null;
    }

    public void sendMessage(MediaCodecAudioTrackRenderer target, int messageType, Object message) {
        // Only MSG_SET_VOLUME acts here, applied at once to both channels; ExoPlayer instead
        // delivers any message to the target renderer.
        if (mp != null && messageType == MediaCodecAudioTrackRenderer.MSG_SET_VOLUME) {
            float v = (Float) message;
            mp.setVolume(v, v);
        }
    }

    public long getCurrentPosition() {
        return !prepared ? 0 : seekMs >= 0 ? seekMs : mp.getCurrentPosition();
    }

    public long getDuration() {
        // Returns 0 before preparing, where ExoPlayer returns UNKNOWN_TIME.
        return prepared ? mp.getDuration() : 0;
    }

    public long getBufferedPosition() {
        return getDuration() * bufferedPercent / 100;
    }

    @Override
    public void onPrepared(MediaPlayer m) {
        prepared = true;
        if (playWhenReady) mp.start();
        state(STATE_READY);
    }

    @Override
    public void onCompletion(MediaPlayer m) {
        state(STATE_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer m, int what, int extra) {
        prepared = false;
        for (Listener l : listeners) l.onPlayerError(new ExoPlaybackException("MediaPlayer error " + what + ", " + extra, null));
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer m, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) state(STATE_BUFFERING);
        else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) state(STATE_READY);
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer m, int percent) {
        bufferedPercent = percent;
    }

    @Override
    public void onSeekComplete(MediaPlayer m) {
        seekMs = -1;
    }
}
