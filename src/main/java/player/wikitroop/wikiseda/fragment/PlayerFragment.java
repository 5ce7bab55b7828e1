/*
 * Shows the song currently playing in the host's player service: poster, name, artist, rating, a
 * seek bar with progress and buffered amount, loading or error messages, and a lyric line matched
 * to the playback position. initialize wires the views and listeners. It then calls setup, which
 * reads the service state and calls setupPlayer, setupPlayerSeeker or disablePlayer. Between
 * onResume and onPause, state broadcasts drive those same methods. A self-reposting handler task
 * polls the service every second to move the seek bar, and each progress change looks up the lyric
 * range that contains the position. Lyrics are fetched per song and kept as JSON in both the saved
 * state and the fragment arguments, so they survive recreation.
 */
package player.wikitroop.wikiseda.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import player.wikitroop.wikiseda.MyApplication;
import player.wikitroop.wikiseda.PlayerActivity;
import player.wikitroop.wikiseda.R;
import player.wikitroop.wikiseda.memory.MemoryReference;
import player.wikitroop.wikiseda.memory.SongSubtitle;
import player.wikitroop.wikiseda.misc.OnTaskCompleted;
import player.wikitroop.wikiseda.misc.Range;
import player.wikitroop.wikiseda.misc.Utility;
import player.wikitroop.wikiseda.mp3player.MediaPlayerService;
import player.wikitroop.wikiseda.mp3player.Player;
import player.wikitroop.wikiseda.mp3player.PlayerHelper;
import player.wikitroop.wikiseda.sql.Playerlist;
import player.wikitroop.wikiseda.sql.Song;
import player.wikitroop.wikiseda.web.AsyncRequestObject;
import player.wikitroop.wikiseda.web.JSONParser;

public class PlayerFragment extends BaseFragment {
    /**
     * Player service taken from a PlayerActivity host. isInitialized reports whether it is
     * non-null, and every playback read first goes through isPlayerAvailable.
     */
    private MediaPlayerService mService;
    private BroadcastReceiver mPlayerReceiver;
    /**
     * Song on display. setupPlayer sets it from the playlist's current song and disablePlayer
     * clears it. It is also used to drop lyric answers that arrive for another song.
     */
    private Song mSong;
    /**
     * Timed lyric lines for the shown song, keyed by millisecond ranges. Its id is set to the song
     * id so acquireMetadata can tell whether it still belongs to the current song.
     */
    private SongSubtitle mSubtitle;
    /**
     * Key under which the lyric JSON is stored in both the saved state bundle and the arguments
     * bundle.
     */
    private final String SUBTITLE_PARCEL = "subtitle_parcel";
    /**
     * Key for the shown song's id in saved state. On restore it is used to check that the saved
     * lyrics still match what is playing.
     */
    private final String ACTIVE_SONG_ID = "song_id_parcel";

    private ImageView viewPoster;
    private SeekBar viewSeekbar;
    /**
     * Created in initialize and used only to schedule and cancel mSeekerRunnable.
     */
    private Handler mSeekThreadHandler;
    private Runnable mSeekerRunnable;
    private TextView viewProgress, viewTotal, viewSongName, viewArtistName, viewSubtitle, viewLoadingMessage, viewRating;
    private View viewLoading;
    private RatingBar viewRatingBar;

    /**
     * An empty arguments bundle is installed so there is a bundle to write lyric JSON into later.
     */
    public PlayerFragment() {
        setArguments(new Bundle());
    }

    @Override
    public boolean isInitialized() {
        // A service reference counts as ready here. Only setup or setupPlayer assign it.
        return mService != null;
    }

    @Override
    public void initialize() {
        // The whole body, including setInitFlag(true) at the end, runs only when canInitialize
        // allows.
        if(canInitialize()) {
            final View view = getView();

            Toolbar titleBar = (Toolbar) view.findViewById(R.id.top_title_bar);
            titleBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });

            //Periodically update the seekbar with the song progress
            mSeekThreadHandler = new Handler();
            // The task re-posts itself every second even while the player is not ready. The loop
            // therefore keeps going until removeCallbacks cancels the pending post in onPause, in
            // disablePlayerSeeker or at the start of a drag.
            mSeekerRunnable = new Runnable() {
                @Override
                public void run() {
                    //Move progress seekbar only if player is ready
                    if(isPlayerAvailable() && isPlayerReady(mService.getState())) {
                        // Setting progress fires onProgressChanged with fromUser false. That
                        // refreshes the time label and lyric line without touching the user's seek
                        // target.
                        long millis = mService.getProgress();
                        viewSeekbar.setProgress((int) millis);
                        viewSeekbar.setSecondaryProgress((int) mService.getSecondaryProgress());
                    }
                    mSeekThreadHandler.postDelayed(this, 1000);
                }
            };

            //Listener to player state changes. Controls loading dialog and player seekbar
            mPlayerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The state arrives as a serialized Player.State enum under the "state" extra.
                    Player.State mpState = (Player.State) intent.getSerializableExtra("state");
                    switch (mpState) {
                        case BUFFERING:
                            enableLoading(getContext().getString(R.string.msg_player_buffering));
                            break;
                        case ERROR:
                            warnUser();
                            break;
                        case DESTROYED:
                            disablePlayer();
                            break;
                        case PLAYING:
                        case PAUSED:
                            disableLoading();
                            break;
                        // A new track reloads song info and resets the bar to zero with a loading
                        // message. PREPARED then enables the bar with the new duration.
                        case PREPARING:
                            setupPlayer();
                            disablePlayerSeeker();
                            break;
                        // By PREPARED the duration is readable, so the bar's max and progress are
                        // loaded here. The fall-through into default does nothing more.
                        case PREPARED:
                            setupPlayerSeeker();
                        default:
                            break;
                    }
                }
            };

            //Object Initializations
            viewPoster = (ImageView) view.findViewById(R.id.iv_player_poster);
            viewSeekbar = (SeekBar) view.findViewById(R.id.sb_player_seekbar);
            viewProgress = (TextView) view.findViewById(R.id.tv_player_progress);
            viewTotal = (TextView) view.findViewById(R.id.tv_player_total);
            viewSongName = (TextView) view.findViewById(R.id.tv_player_song_name);
            viewArtistName = (TextView) view.findViewById(R.id.tv_player_artist_name);
            viewSubtitle = (TextView) view.findViewById(R.id.tv_player_subtitle);
            viewLoading = view.findViewById(R.id.pb_player_loading);
            viewLoadingMessage = (TextView) view.findViewById(R.id.tv_player_loading_msg);
            viewRatingBar = (RatingBar) view.findViewById(R.id.rb_song_rating);
            viewRating = (TextView) view.findViewById(R.id.tv_song_rating);
            viewRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // Only touches by the user are handled. The host activity is asked to open the
                    // review screen with the chosen value, and the bar is then reset to the song's
                    // stored rating, so this view keeps showing the saved rating.
                    if(fromUser) {
                        Activity activity = getActivity();
                        if(activity instanceof PlayerActivity)
                            ((PlayerActivity) activity).onMetadataClicked(ReviewFragment.class, rating);
                        if(mSong != null && mSong.getRating() != null)
                            viewRatingBar.setRating(mSong.getRating());
                    }
                }
            });

            //Track seekbar change by user and set song to correct position
            viewSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Target position picked by the user, in milliseconds. It is seeded with the
                // current progress on touch, so a tap without movement seeks to where the bar
                // already was.
                private int mProgress;
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    viewProgress.setText(Utility.formatMillis(progress));

                    //Inline subtitle display.
                    LinkedHashMap<Range<Long>, String> hmap = null;
                    // The lyric map is scanned in insertion order and the first range containing
                    // the position wins. For example, at 65000 ms a range from 60000 to 70000
                    // shows its text. If no range matches, the previous line stays on screen; the
                    // view is hidden only when there is no lyric data at all.
                    if(mSubtitle != null)
                        hmap = mSubtitle.getSubtitle();
                    if(hmap != null && !hmap.isEmpty()) {
                        for(Map.Entry<Range<Long>, String> entry : hmap.entrySet()) {
                            if(entry.getKey().contains((long) progress)) {
                                viewSubtitle.setVisibility(View.VISIBLE);
                                viewSubtitle.setText(entry.getValue());
                                break;
                            }
                        }
                    } else {
                        viewSubtitle.setVisibility(View.GONE);
                    }

                    // Only user moves change the target, so programmatic progress updates cannot
                    // overwrite a pending seek.
                    if(fromUser)
                        mProgress = progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Stops the periodic refresh so it does not pull the thumb back to the playing
                    // position during a drag.
                    mSeekThreadHandler.removeCallbacks(mSeekerRunnable);
                    mProgress = seekBar.getProgress();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    mSeekThreadHandler.removeCallbacks(mSeekerRunnable);

                    //Alter player progress according to seekbar progress
                    if(isPlayerAvailable()) {
                        Player.State state = mService.getState();
                        if(isPlayerReady(state)) {
                            int duration = (int) mService.getDuration();
                            // The target is clamped to the track length: 250000 on a 240000 ms
                            // track seeks to 240000. The refresh loop restarts a second later. If
                            // the player is not ready, the loop stays stopped until the next
                            // setupPlayerSeeker.
                            if(mProgress > duration)
                                mProgress = duration;
                            PlayerHelper.seekTo(mProgress, getContext());
                            mSeekThreadHandler.postDelayed(mSeekerRunnable, 1000);

                        }
                    }
                }
            });

            // Paints the player's current state right away. Broadcasts only arrive after onResume
            // registers the receiver, and not until the next state change.
            setup();

            setInitFlag(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The JSON also goes into the arguments, which onActivityCreated reads when the state
        // bundle gives no usable lyrics.
        if(mSubtitle != null) {
            Gson gson = new Gson();
            String subtitleJson = gson.toJson(mSubtitle);
            outState.putString(SUBTITLE_PARCEL, subtitleJson);
            getArguments().putString(SUBTITLE_PARCEL, subtitleJson);
        }
        // The song id lets a restore discard lyrics that belong to a song no longer playing.
        if(mSong != null)
            outState.putLong(ACTIVE_SONG_ID, mSong.getId());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Saved lyrics are reused only when the saved song id equals the id the MemoryReference
        // singleton reports as currently playing; -1 marks that no song was saved. Bad JSON is
        // logged and leaves mSubtitle null.
        if(savedInstanceState != null) {
            long id = savedInstanceState.getLong(ACTIVE_SONG_ID, -1);
            if(id != -1 && id == MemoryReference.getInstance().getCurrentlyPlaying()) {
                String subtitle = savedInstanceState.getString(SUBTITLE_PARCEL);
                if(!TextUtils.isEmpty(subtitle)) {
                    try {
                        Gson gson = new Gson();
                        mSubtitle = gson.fromJson(subtitle, SongSubtitle.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        mSubtitle = null;
                    }
                }
            }
        }

        // Falls back to the copy in the arguments, which acquireMetadata keeps updated. It is not
        // checked against the playing song here, but acquireMetadata compares its id with the song
        // before relying on it.
        if(mSubtitle == null) {
            String subtitles = getArguments().getString(SUBTITLE_PARCEL);
            if(!TextUtils.isEmpty(subtitles)) {
                try {
                    Gson gson = new Gson();
                    mSubtitle = gson.fromJson(subtitles, SongSubtitle.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    mSubtitle = null;
                }
            }
        }

        // Called only after mSubtitle has been restored.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    //Called when fragment is created or upon request from parent
    public void setup() {
        // The service is re-read from the host on each call. Unlike the receiver, every ready
        // state here also calls setupPlayer, so song info and the seek bar are drawn from scratch,
        // for example when the fragment returns to view mid-song.
        if(getActivity() instanceof PlayerActivity)
            mService = ((PlayerActivity) getActivity()).getPlayerService();

        if(isPlayerAvailable()) {
            Player.State state = mService.getState();
            switch (state) {
                case BUFFERING: //Set player Loading View Visible
                    setupPlayer();
                    setupPlayerSeeker();
                    enableLoading(getContext().getString(R.string.msg_player_buffering));
                    break;
                case PLAYING: //Set player View to Active state
                    setupPlayer();
                    setupPlayerSeeker();
                    break;
                case PAUSED: //Set player progress bar to active
                    setupPlayer();
                    setupPlayerSeeker();
                    break;
                case PREPARING: //Set player
                    setupPlayer();
                    disablePlayerSeeker();
                    break;
                case PREPARED: //Set player progress bar to active
                    setupPlayer();
                    setupPlayerSeeker();
                    break;
                case DESTROYED: //Make player display inactive
                    disablePlayer();
                    break;
                // Loads the song info, then clears the seek bar and song with disablePlayer, and
                // finally replaces the loading text with the error message.
                case ERROR: //Report error to user
                    setupPlayer();
                    disablePlayer();
                    warnUser();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //Prepare UI Changes
        IntentFilter filter = new IntentFilter(MediaPlayerService.STATE_CHANGED);
        // The receiver is registered only while resumed. State changes during a pause are missed,
        // and the display catches up on the next broadcast or setup call.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mPlayerReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();

        //Stop UI updates
        mSeekThreadHandler.removeCallbacks(mSeekerRunnable);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mPlayerReceiver);
    }

    private boolean isPlayerAvailable() {
        // Requires both a service reference and the service's static running flag before any state
        // or progress is read.
        return mService != null && MediaPlayerService.isRunning();
    }

    /**
     * States in which duration and progress are read and seeking is allowed. PREPARING, ERROR and
     * DESTROYED are excluded.
     */
    private boolean isPlayerReady(Player.State state) {
        return state == Player.State.PLAYING
                || state == Player.State.PREPARED
                || state == Player.State.PAUSED
                || state == Player.State.BUFFERING;
    }

    /**
     * Clearing mSong and mSubtitle makes the next setupPlayer reload the song and refetch its
     * lyrics, and makes lyric answers still in flight be dropped.
     */
    private void disablePlayer() {
        Log.i(MyApplication.getTag(), "Shutting player down...");
        disablePlayerSeeker();
        mSong = null;
        mSubtitle = null;
    }


    /**
     * Public so the host can refresh the view. It reads the playlist's current song, requests its
     * lyrics if needed, loads the poster with Picasso, and fills name, artist and rating. When no
     * current song is found it logs and leaves the previous display in place.
     */
    public void setupPlayer() {
        Activity activity = getActivity();
        if(activity instanceof PlayerActivity)
            mService = ((PlayerActivity) activity).getPlayerService();

        if(isPlayerAvailable()) {
            Log.i(MyApplication.getTag(), "Settings up player...");
            Song s = null;
            Playerlist playlist = mService.getPlayList();
            if(playlist != null)
                s = playlist.getCurrentlyPlaying();
            if(s == null) {
                Log.e(MyApplication.getTag(), "Corresponding song not found in playlist reference!!");
                return;
            }
            mSong = s;
            acquireMetadata(s);
            Picasso.with(getContext()).load(s.getPoster(true)).into(viewPoster);

            Player.State state = mService.getState();
            if(isPlayerReady(state))
                setupPlayerSeeker();
            else
                viewSeekbar.setEnabled(false);

            viewSongName.setText(mSong.getName());
            viewArtistName.setText(mSong.getArtist_name());
            // A null rating hides both the bar and its numeric label.
            if(mSong.getRating() != null) {
                viewRatingBar.setRating(mSong.getRating());
                viewRating.setText(String.valueOf(mSong.getRating()));
                viewRatingBar.setVisibility(View.VISIBLE);
                viewRating.setVisibility(View.VISIBLE);
            } else {
                viewRatingBar.setVisibility(View.GONE);
                viewRating.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resets the bar to max 0 and both time labels to zero, cancels the refresh loop and shows the
     * generic loading message while no track is ready.
     */
    private void disablePlayerSeeker() {
        viewSeekbar.setEnabled(false);
        viewSeekbar.setMax(0);
        viewSeekbar.setProgress(0);
        viewSeekbar.setSecondaryProgress(0);
        viewSubtitle.setText(" ");
        viewProgress.setText(Utility.formatMillis(0));
        viewTotal.setText(Utility.formatMillis(0));
        mSeekThreadHandler.removeCallbacks(mSeekerRunnable);
        enableLoading(getContext().getString(R.string.msg_player_loading));
    }

    /**
     * The bar's max is the duration in milliseconds, so every bar progress value in this fragment
     * is a millisecond position.
     */
    private void setupPlayerSeeker() {
        disableLoading();
        viewSeekbar.setEnabled(true);
        if(mService != null) {
            viewSeekbar.setMax((int)mService.getDuration());
            viewSeekbar.setProgress((int)mService.getProgress());
            viewSeekbar.setSecondaryProgress((int)mService.getSecondaryProgress());
            viewProgress.setText(Utility.formatMillis(mService.getProgress()));
            viewTotal.setText(Utility.formatMillis(mService.getDuration()));
        }
        // When called on the main thread this runs the refresh task immediately, which starts the
        // once-a-second loop.
        getActivity().runOnUiThread(mSeekerRunnable);
    }

    private void enableLoading(String msg) {
        viewLoading.setVisibility(View.VISIBLE);
        viewLoadingMessage.setText(msg);
        viewLoadingMessage.setVisibility(View.VISIBLE);
    }

    private void disableLoading() {
        viewLoading.setVisibility(View.GONE);
        viewLoadingMessage.setVisibility(View.GONE);
    }

    /**
     * Unlike enableLoading, the spinner is hidden so that only the error text remains.
     */
    private void warnUser() {
        viewLoading.setVisibility(View.GONE);
        viewLoadingMessage.setText(getContext().getString(R.string.msg_player_error));
        viewLoadingMessage.setVisibility(View.VISIBLE);
    }

    /**
     * A request is sent when no lyrics are held, or when the held lyrics carry another song's id.
     * The callback drops the answer unless mSong still has the id of the song that was asked for.
     */
    private void acquireMetadata(final Song song) {
        boolean toGet = false;
        if (song != null) {
            if (mSubtitle == null) {
                toGet = true;
            } else {
                if (mSubtitle.getId() != song.getId()) {
                    toGet = true;
                }
            }
        }

        if(toGet) {
            Map<String, String> params = new HashMap<>();
            // Uses mSong, which setupPlayer assigns to this same song just before the call. The
            // request sends the song's server id, not its local id.
            params.put("id", String.valueOf(mSong.getServerId()));
            AsyncRequestObject request = new AsyncRequestObject("http://www.lyrics-service.example/dapp/getlyric", new OnTaskCompleted<JSONObject>() {
                @Override
                public void onTaskCompleted(JSONObject result) {
                    if (mSong == null || !mSong.getId().equals(song.getId()))
                        return; // an answer for a song no longer playing
                    // A failed parse leaves mSubtitle null, so the seek listener hides the lyric
                    // view. A successful parse is tagged with the local song id and copied as JSON
                    // into the arguments for later restore.
                    mSubtitle = JSONParser.parseSubtitle(result);
                    if (mSubtitle != null) {
                        mSubtitle.setId(song.getId());
                        getArguments().putString(SUBTITLE_PARCEL, (new Gson()).toJson(mSubtitle));
                    }
                }
            });

            request.execute(params);
        }
    }

    //Reposition the subtitle view according to poster container height
    public void setDragView(SlidingUpPanelLayout mSliderView, int posterOffset) {
        // Makes the poster the panel's drag handle. If the container height plus the offset
        // reaches the poster height, the lyric view aligns with the poster's bottom; otherwise it
        // aligns with the container's bottom. Passing 0 to addRule clears the rule that no longer
        // applies. For example, a 300 px container with an offset of 100 and a 380 px poster picks
        // the poster's bottom.
        if(getView() != null) {
            mSliderView.setDragView(getView().findViewById(R.id.iv_player_poster));
            RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.drl_player_poster_container);
            int RHeight = layout.getMeasuredHeight();
            int PHeight = viewPoster.getMeasuredHeight();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewSubtitle.getLayoutParams();
            if(RHeight + posterOffset >= PHeight) {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.iv_player_poster);
            } else {
                params.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            viewSubtitle.setLayoutParams(params);
        }
    }
}
