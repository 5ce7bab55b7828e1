// Stand-in for ExoPlayer 1.x (not served): the audio renderer only carries the source and stream type to ExoPlayer's MediaPlayer.
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public class MediaCodecAudioTrackRenderer {
    public static final int MSG_SET_VOLUME = 1;

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onAudioTrackInitializationError(AudioTrack.InitializationException e);
        void onAudioTrackWriteError(AudioTrack.WriteException e);
        void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);
    }

    final ExtractorSampleSource source;
    final int streamType;

    /**
     * Only source and streamType are kept here; the other arguments, which the library's renderer
     * uses for decoding, DRM and event reporting, are ignored.
     */
    public MediaCodecAudioTrackRenderer(ExtractorSampleSource source, MediaCodecSelector mediaCodecSelector,
            Object drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler,
            EventListener eventListener, AudioCapabilities audioCapabilities, int streamType) {
        this.source = source;
        this.streamType = streamType;
    }
}
