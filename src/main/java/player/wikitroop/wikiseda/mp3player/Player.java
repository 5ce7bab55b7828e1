/*
 * Plays one audio URL at a time through an ExoPlayer and answers media-session commands, while
 * keeping its own State that subclasses and broadcast receivers follow. init builds the ExoPlayer
 * and its PlayerControl, then prepare wires a URI data source, an extractor and an audio renderer
 * for the current url; changeTrackTo reuses a live player or falls back to init.
 * onPlayerStateChanged maps ExoPlayer states onto State, and the error callbacks move to ERROR.
 * wasPlaying remembers a pending play request, so onPlay is replayed when audio focus arrives or
 * the player reaches READY.
 */
package player.wikitroop.wikiseda.mp3player;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.PlayerControl;

import player.wikitroop.wikiseda.MyApplication;

/**
 * Describes the fundamental AudioPlayer Actions
 */
public abstract class Player extends MediaSessionCompat.Callback
                                    implements ExoPlayer.Listener, BandwidthMeter.EventListener, MediaCodecAudioTrackRenderer.EventListener {

    public static enum State {
		ERROR,
		IDLE,
		PREPARING,
		DESTROYED,
		PREPARED,
		PLAYING,
		PAUSED,
        BUFFERING
	}

    /**
     * With BUFFER_SEGMENT_COUNT this gives the sample source a buffer of 64 * 1024 * 256 =
     * 16,777,216 bytes; the allocator hands it out in segments of this size.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;

    private static final int BUFFER_SEGMENT_COUNT = 256;

    private MediaPlayerService mService;

	private boolean hasFocus = false;

	/**
	 * Set by onPlay before it knows whether it can start, and cleared once start succeeds or on
	 * onPause; giveFocus, changeTrackTo and the READY callback read it to resume playback.
	 */
	private boolean wasPlaying = false;

	private State state = State.IDLE;

    private ExoPlayer player;

    private Handler mHandler;

    private String url;

    private PlayerControl mPlayerControl;

    /**
     * When true, reaching the end seeks back to 0 instead of skipping to the next track.
     */
    private boolean mLoop;

    private MediaCodecAudioTrackRenderer mAudioRenderer;

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        switch(playbackState) {

            // The first BUFFERING after PREPARING emits PREPARED before BUFFERING, so onPrepared
            // still runs when READY is never seen while PREPARING.
            case ExoPlayer.STATE_BUFFERING:
                if(this.getState() == State.PREPARING) {
                    this.changeState(State.PREPARED);
                }
                changeState(State.BUFFERING);
                break;
            case ExoPlayer.STATE_IDLE:
                break;
            case ExoPlayer.STATE_PREPARING:
                if(this.getState() != State.PREPARING)
                    this.changeState(State.PREPARING);
                break;
            // Because prepare sets playWhenReady to false, a freshly prepared track lands in
            // PAUSED here, and the onPlay call starts it if a play was requested. For example
            // IDLE, then PREPARING, then BUFFERING (giving PREPARED and BUFFERING), then READY
            // gives PAUSED, then onPlay gives PLAYING.
            case ExoPlayer.STATE_READY:
                if(this.getState() == State.PREPARING) {
                    this.changeState(State.PREPARED);
                }

                if(mPlayerControl != null && mPlayerControl.isPlaying())
                    this.changeState(State.PLAYING);
                else {
                    this.changeState(State.PAUSED);
                    if(wasPlaying) {
                        onPlay();
                    }
                }
                break;
            // Skips only when the state is PLAYING, so a track that ends while paused or buffering
            // does not advance the queue.
            case ExoPlayer.STATE_ENDED:
                if(mLoop) {
                    mPlayerControl.seekTo(0);
                }
                else if(this.getState() == State.PLAYING) {
                    onSkipToNext();
                }
                break;
        }

    }

    @Override
    public void onPlayWhenReadyCommitted() {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // All of the error callbacks log the message and move to ERROR; none of them releases the
        // player.
        Log.e(MyApplication.getTag(), error.getMessage());
        this.changeState(State.ERROR);
    }

    @Override
    public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {

        Log.e(MyApplication.getTag(), e.getMessage());
        this.changeState(State.ERROR);

    }

    @Override
    public void onAudioTrackWriteError(AudioTrack.WriteException e) {

        Log.e(MyApplication.getTag(), e.getMessage());
        this.changeState(State.ERROR);

    }

    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {

    }

    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {

    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {

        Log.e(MyApplication.getTag(), e.getMessage());
        this.changeState(State.ERROR);

    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {

        Log.e(MyApplication.getTag(), e.getMessage());
        this.changeState(State.ERROR);

    }

    @Override
    public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {

    }

    /**
     * Builds nothing yet; the ExoPlayer exists only after init, which the getters and onSeekTo
     * rely on.
     */
    protected Player(MediaPlayerService service) {
	    mService = service;
	}
	
	/**
	 * Does nothing for an empty or null url, so no player is created and the state stays as it
	 * was.
	 */
	protected void init(String url) {
        if (!TextUtils.isEmpty(url)) {


            mHandler = new Handler();

            // One renderer slot, matching the single audio renderer in prepare and
            // setSelectedTrack(0, 0); 1000 ms must be buffered to start and 5000 ms to resume
            // after a rebuffer.
            player = ExoPlayer.Factory.newInstance(1, 1000, 5000);

            mPlayerControl = new PlayerControl(player);

            this.changeState(State.IDLE);

            player.addListener(this);

            this.url = url;

            prepare();

        }
	}

    /**
     * The notification is reset to the Play action before the track changes, whatever the current
     * state.
     */
    public void changeTrackTo(String url) {

        mService.resetIcon();
        mService.buildNotification(mService.generateAction(android.R.drawable.ic_media_play, "Play", "action_play"));

        if(mPlayerControl != null && player != null && state != State.DESTROYED) {
            // Keeps any earlier true value, so a play that is pending across several changes still
            // starts the new track once it reaches READY.
            wasPlaying = this.getState() == State.PLAYING || wasPlaying || mPlayerControl.isPlaying();
            player.stop();
            player.seekTo(0);
            this.url = url;
            this.changeState(State.IDLE);
            this.prepare();
        }//else just initialize player for track
        else {
            // After onStop the state is DESTROYED, so this branch builds a fresh ExoPlayer, and
            // init's change to IDLE clears DESTROYED.
            init(url);
        }
    }
	
	/**
	 * Requires init to have created the player; it refuses and logs while DESTROYED or with no
	 * url.
	 */
	protected void prepare() {

        if(state != State.DESTROYED && !TextUtils.isEmpty(url)) {

            Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);

            Context cxt = mService.getBaseContext();
            // Build the audio renderer.
            Log.i(MyApplication.getTag(), "playing from"+url);


            // The bandwidth meter and the renderer report back to this object on mHandler, which
            // was created on the thread that ran init.
            DataSource dataSource = new DefaultUriDataSource(cxt, new DefaultBandwidthMeter(mHandler, this), "wikiseda");
            ExtractorSampleSource mSampleSource = new ExtractorSampleSource(
                    Uri.parse(url), dataSource, allocator, BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE);

            mAudioRenderer = new MediaCodecAudioTrackRenderer(mSampleSource, MediaCodecSelector.DEFAULT, null, true,
                    mHandler, this, AudioCapabilities.getCapabilities(cxt), AudioManager.STREAM_MUSIC);

            // Preparing never starts playback by itself; onPlay or the READY branch starts it.
            player.setPlayWhenReady(false);

            player.prepare(mAudioRenderer);

            player.setSelectedTrack(0, 0);
        }
        else {
            Log.e(MyApplication.getTag(), "ERROR: prepare called with state "+state.name());
        }
	}

    private boolean isPrepared() {
        return state == State.PREPARED || state == State.PLAYING || state == State.PAUSED || state == State.BUFFERING;
    }
	
	/**
	 * Without focus it only requests focus and returns; giveFocus later calls onPlay again,
	 * because wasPlaying was set first.
	 */
	@Override
	public void onPlay() {
		super.onPlay();
		Log.e(MyApplication.getTag(), "onPlay");
		
		wasPlaying = true;

		if(!hasFocus) {
			mService.requestFocus();
		}
		else {
			

			if(isPrepared()) {
                if(mPlayerControl != null) {
                    mPlayerControl.start();
                    mService.buildNotification(mService.generateAction(android.R.drawable.ic_media_pause,  "Pause", "action_pause" ));
                    wasPlaying = false;
                    this.changeState(State.PLAYING);
                }
                else if(!TextUtils.isEmpty(url)) {
                    init(url);
                }
			}
            else if(state != State.DESTROYED && state != State.PREPARING) {
                this.changeState(State.PREPARING);
                prepare();
            }
		}
	}

    public void loop(boolean loop) {
        mLoop = loop;
    }

	@Override
	public void onRewind() {
		// Ignored unless isPrepared holds, because onSeekTo needs a live player.
		super.onRewind();
		Log.e(MyApplication.getTag(), "onRewind");
		
		if(isPrepared())
			onSeekTo(0);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.e(MyApplication.getTag(), "onStop");

        if(player != null) {
            player.stop();

            player.seekTo(0);

            player.release();
        }

        this.changeState(State.DESTROYED);
	}

	@Override
	public void onPause() {
		super.onPause();
        // Cleared before the check, so a later READY or giveFocus will not resume even when
        // nothing was playing.
        wasPlaying = false;
		Log.e(MyApplication.getTag(), "onPause");


        if(mPlayerControl != null && mPlayerControl.isPlaying()) {
            mPlayerControl.pause();
            mService.buildNotification(mService.generateAction(android.R.drawable.ic_media_play,  "Play", "action_play" ));
            this.changeState(State.PAUSED);
        }
	}

	@Override
	public void onFastForward() {
		super.onFastForward();
		Log.e(MyApplication.getTag(), "onFastForward");
		// do nothing 
		
		
		
	}

	@Override
	public void onSeekTo(long pos) {
		super.onSeekTo(pos);
		Log.e(MyApplication.getTag(), "onSeekTo");

        // Assumes init has created the player; pos is in milliseconds as ExoPlayer expects.
        player.seekTo(pos);
	}

	@Override
	public void onSetRating(RatingCompat rating) {
		super.onSetRating(rating);
		


	}
	
	/**
	 * Sets DESTROYED directly instead of going through changeState, so onDestroy does not run and
	 * no broadcast is sent.
	 */
	protected void quietShutdown() {

        if(player != null) {
            player.release();
        }

		state = State.DESTROYED;
		
	}
	
	protected void giveFocus() {
		hasFocus = true;
		
		if(wasPlaying)
			onPlay();
	}
	
	/**
	 * Only records that playback should resume; pausing the player is left to the caller.
	 */
	protected void denyFocus() {
        if(state == State.PLAYING)
		    wasPlaying = true;
	
		hasFocus = false;
	}
	
	protected void setVolume(float vol) {
        if(player != null) {
            // Goes to the renderer built by the most recent prepare.
            player.sendMessage(mAudioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, Float.valueOf(vol));

        }
	}

	public long getProgress() {
        return player.getCurrentPosition();
	}
	
	public long getSecondaryProgress() {
        return player.getBufferedPosition();
	}
	
	public long getDuration() {
		return player.getDuration();
	}


	/**
	 * These hooks run from changeState before the new state is stored, so getState inside them
	 * still returns the previous state.
	 */
	protected abstract void onPrepared();
	protected abstract void onPaused();
	protected abstract void onDestroy();
	
	/**
	 * Broadcasts on every call, including a repeat of the current state, such as PAUSED from
	 * consecutive READY events.
	 */
	private void changeState(State st) {
		if(st == State.DESTROYED) {
			onDestroy();
		}
		else if(st == State.PAUSED) {
			onPaused();
		}
		else if(st == State.PREPARED) {
			onPrepared();
		}


		this.state = st;
		this.sendBroadcast(st);
	}
	
	/**
	 * notify anyone interested in change in state
	 */
	private void sendBroadcast(State st) {
		// The state travels as a Serializable enum extra under the key "state";
		// LocalBroadcastManager delivers it only to receivers in this process.
		Intent intent = new Intent(MediaPlayerService.STATE_CHANGED);
		intent.putExtra("state", st);
		Log.i(MyApplication.getTag(), "state change broadcast sent with state: "+st.name());
		LocalBroadcastManager.getInstance(MyApplication.getSharedContext()).sendBroadcast(intent);
	}

	public State getState() {
		return state;

	}
}
