/*
 * Hosts the app's single screen: a fragment container for browsing pages (main, search, artist,
 * album) and a sliding-up player panel whose three-page pager shows metadata, the player and the
 * play queue. While resumed it binds to MediaPlayerService and listens for local broadcasts of
 * player, loop and shuffle state. It mirrors that state in the mini-player row, the control
 * buttons and the seek bar, which a one-second handler loop keeps in step with playback. Incoming
 * intents (search, notification payloads, artist/album/song ids, open-player requests) are acted
 * on in onNewIntent only after the service reference is set and while the activity is not paused.
 * Show and hide requests that arrive within a second of a previous panel change are deferred, and
 * stateJustChanged replays the latest one.
 */
package player.wikitroop.wikiseda;

import android.Manifest;
import android.accounts.Account;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;

import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import org.json.JSONException;
import org.json.JSONObject;

import player.wikitroop.wikiseda.account.backend.UserInfo;
import player.wikitroop.wikiseda.components.ViewPagerAdapter;
import player.wikitroop.wikiseda.components.customized.SwipeControlViewPager;
import player.wikitroop.wikiseda.fcm.MessagingService;
import player.wikitroop.wikiseda.fragment.AlbumFragment;
import player.wikitroop.wikiseda.fragment.ArtistFragment;
import player.wikitroop.wikiseda.fragment.MainFragment;
import player.wikitroop.wikiseda.fragment.MetaDataFragment;
import player.wikitroop.wikiseda.fragment.MetaFragment;
import player.wikitroop.wikiseda.fragment.MetaLyricFragment;
import player.wikitroop.wikiseda.fragment.PlayerFragment;
import player.wikitroop.wikiseda.fragment.ReviewFragment;
import player.wikitroop.wikiseda.fragment.SearchFragment;
import player.wikitroop.wikiseda.fragment.TabFragment;
import player.wikitroop.wikiseda.memory.MemoryReference;
import player.wikitroop.wikiseda.memory.Tab;
import player.wikitroop.wikiseda.misc.Utility;
import player.wikitroop.wikiseda.mp3player.MediaPlayerService;
import player.wikitroop.wikiseda.mp3player.PlayList;
import player.wikitroop.wikiseda.mp3player.Player;
import player.wikitroop.wikiseda.mp3player.PlayerHelper;
import player.wikitroop.wikiseda.sql.Artist;
import player.wikitroop.wikiseda.sql.DBHelper;
import player.wikitroop.wikiseda.sql.Playerlist;
import player.wikitroop.wikiseda.sql.Playlist;
import player.wikitroop.wikiseda.sql.PlaylistDao;
import player.wikitroop.wikiseda.sql.Song;

public class PlayerActivity extends AppCompatActivity {
    /**
     * These tags double as back-stack entry names, so popBackStack(tag, 0) can return to that
     * page; artist and album tags get the id appended, giving each entity its own fragment tag and
     * back-stack entry.
     */
    private final String MAIN_FRAGMENT_TAG = "MAIN_FRAGMENT";
    private final String SEARCH_FRAGMENT_TAG = "SEARCH_FRAGMENT";
    private final String ARTIST_FRAGMENT_TAG = "ARTIST_FRAGMENT";
    private final String ALBUM_FRAGMENT_TAG = "ALBUM_FRAGMENT";
    /**
     * Panel states used here: HIDDEN when nothing can be shown, COLLAPSED for the mini-player row,
     * EXPANDED for the full pager.
     */
    private SlidingUpPanelLayout mSliderView;
    /**
     * After setupSliderViewPager(mPlayerView) runs, mViewPager and mPlayerView refer to the same
     * pager; page 0 is metadata, 1 the player, 2 the queue.
     */
    private ViewPager mViewPager;
    private SwipeControlViewPager mPlayerView;
    private TextView viewArtistName, viewSongName, viewProgress;
    private ImageButton viewShuffle, viewPrevious, viewPlay, viewNext, viewRepeat, viewItemPlay;
    private ImageView viewPoster;
    private SeekBar viewSeekbar;
    private RelativeLayout viewPlayItemContainer;
    /**
     * Created on the main thread in onCreate, so mSeekerRunnable and every delayed post through it
     * run on the UI thread.
     */
    private Handler mSeekThreadHandler;
    private Runnable mSeekerRunnable;
    /**
     * keepHidden is true while the soft keyboard is open; notReadyForChange is true for one second
     * after the panel was last shown or hidden.
     */
    private boolean keepHidden = false, notReadyForChange = false;
    /**
     * Holds the last show/hide request made while notReadyForChange was set; a later request
     * overwrites an earlier one.
     */
    private DelayedState delayedState = DelayedState.NOT_DELAYED;
    /**
     * Null until onServiceConnected, and again after onServiceDisconnected or
     * destroyPlayerService; every use is guarded by a null check or isPlayerAvailable.
     */
    private MediaPlayerService mPlayerService;
    private BroadcastReceiver mPlayerReceiver, mPlayerLoopReceiver, mPlayerShuffleReceiver;
    private ServiceConnection mConnection;
    /**
     * Kept so a new loop or shuffle toast cancels the previous one instead of queueing behind it.
     */
    private Toast mToast;
    /**
     * The song shown in the mini player, set by preparePlayer; the more-menu and download handlers
     * act on it and do nothing when it is null.
     */
    private Song mSong;
    private MainFragment mainFragment;
    private AdView mAdView;

    private enum DelayedState {NOT_DELAYED, VISIBLE, HIDDEN};
    /**
     * LOADING while the first request is outstanding, SHOWN when visible, HIDDEN when showAd hid
     * it, FAILED once loading failed or Play Services is missing; no code here leaves FAILED.
     */
    private enum AdState {HIDDEN, SHOWN, LOADING, FAILED};
    private AdState adState = AdState.HIDDEN;
    /**
     * Starts true so intents are only stored, not acted on, until onResume clears it; onPause sets
     * it again.
     */
    private boolean mSaved = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Utility.checkPendingDownloads();

        // The keyboard only affects the panel when it is not expanded: opening it hides the player
        // and closing it brings the player back through preparePlayer.
        KeyboardVisibilityEvent.setEventListener(
                this,
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        if((mSliderView != null && mSliderView.getPanelState()
                                != SlidingUpPanelLayout.PanelState.EXPANDED)){
                            keepPlayerHidden(isOpen);
                        }

                    }
                });
        // Turns on automatic sync for the signed-in account's provider authority when it is not
        // already on; with no account nothing changes.
        Account account = UserInfo.getAccount();
        if(account != null && !ContentResolver.getSyncAutomatically(account, "player.wikitroop.wikiseda.provider")){
            ContentResolver.setSyncAutomatically(account, "player.wikitroop.wikiseda.provider", true);
        }
        mSliderView = (SlidingUpPanelLayout) findViewById(R.id.player_container);
        mPlayerView = (SwipeControlViewPager) findViewById(R.id.slider_player_viewpager);
        viewShuffle = (ImageButton) findViewById(R.id.btn_player_shuffle);
        viewPrevious = (ImageButton) findViewById(R.id.btn_player_prev);
        viewPlay = (ImageButton) findViewById(R.id.btn_player_play);
        viewNext = (ImageButton) findViewById(R.id.btn_player_next);
        viewRepeat = (ImageButton) findViewById(R.id.btn_player_repeat);
        viewPlayItemContainer = (RelativeLayout) findViewById(R.id.rv_player_item_container);
        viewPoster = (ImageView) findViewById(R.id.iv_player_item_poster);
        viewArtistName = (TextView) findViewById(R.id.tv_player_item_artist_name);
        viewSongName = (TextView) findViewById(R.id.tv_player_item_song_name);
        viewProgress = (TextView) findViewById(R.id.tv_player_item_progress);
        viewSeekbar = (SeekBar) findViewById(R.id.sb_player_item_seekbar);
        viewItemPlay = (ImageButton) findViewById(R.id.btn_player_item_play);

        // While the user drags, the polling runnable is stopped so it cannot pull the thumb back;
        // mProgress keeps the last user-chosen position and is sent to the player on release.
        viewSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private int mProgress;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for both user drags and the polling runnable's updates, so the time label
                // always matches the thumb.
                viewProgress.setText(Utility.formatMillis(progress));
                if(fromUser) mProgress = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // mSeekThreadHandler is assigned later in onCreate, but touch events can only
                // arrive after onCreate has finished, so it is set by then.
                mSeekThreadHandler.removeCallbacks(mSeekerRunnable);
                mProgress = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mSeekThreadHandler.removeCallbacks(mSeekerRunnable);
                // When the player is missing or not in a ready state, the drag is dropped and
                // polling is not restarted.
                if(isPlayerAvailable()) {
                    Player.State state = mPlayerService.getState();
                    if(isPlayerReady(state)){
                        int duration = (int)mPlayerService.getDuration();
                        // The seek target is clamped to the current duration, e.g. mProgress
                        // 185000 with a duration of 180000 seeks to 180000.
                        if(mProgress > duration) mProgress = duration;
                        PlayerHelper.seekTo(mProgress, getBaseContext());
                        mSeekThreadHandler.postDelayed(mSeekerRunnable, 1000);
                    }
                }
            }
        });

        mSeekThreadHandler = new Handler();
        // Reposts itself every second whatever the player state, so the loop only ends through
        // removeCallbacks in a touch start, disablePlayerSeeker or onPause.
        mSeekerRunnable = new Runnable() {
            @Override
            public void run() {
                if(isPlayerAvailable() && isPlayerReady(mPlayerService.getState())) {
                    long millis = mPlayerService.getProgress();
                    viewSeekbar.setProgress((int) millis);
                    viewSeekbar.setSecondaryProgress((int)mPlayerService.getSecondaryProgress());
                }
                mSeekThreadHandler.postDelayed(this, 1000);
            }
        };

        // Maps each service state broadcast to the UI: PREPARING clears the seek bar and reloads
        // the song info, PREPARED starts the seek bar, PLAYING/PAUSED swap the play icons,
        // DESTROYED hides the panel; other states fall through unchanged.
        mPlayerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Player.State mpState = (Player.State)intent.getSerializableExtra("state");
                switch (mpState){
                    case PREPARING:
                        disablePlayerSeeker();
                        preparePlayer();
                        break;
                    case PREPARED:
                        setupPlayerSeeker();
                        break;
                    case PLAYING:
                        viewPlay.setImageResource(R.drawable.pause_circle);
                        viewItemPlay.setImageResource(R.drawable.pause_circle_item);
                        break;
                    case PAUSED:
                        viewPlay.setImageResource(R.drawable.play_circle);
                        viewItemPlay.setImageResource(R.drawable.play_circle_item);
                        break;
                    case DESTROYED:
                        disablePlayerSeeker();
                        hidePlayer();
                        break;
                }
            }
        };

        mPlayerLoopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any loop state other than ONE or ALL keeps the repeat-off icon and message set
                // just below.
                PlayList.LOOP_STATE state = (PlayList.LOOP_STATE)intent.getSerializableExtra("loop_state");
                int loopResId = R.drawable.repeat_off;
                int toastMsgId = R.string.msg_loop_off;
                switch (state){
                    case ONE:
                        loopResId = R.drawable.repeat_once;
                        toastMsgId = R.string.msg_loop_once;
                        break;
                    case ALL:
                        loopResId = R.drawable.repeat;
                        toastMsgId = R.string.msg_loop_all;
                        break;
                }
                viewRepeat.setImageResource(loopResId);
                // Cancelling the previous toast keeps rapid taps from stacking messages.
                if (mToast != null) mToast.cancel();
                mToast = Toast.makeText(PlayerActivity.this, toastMsgId, Toast.LENGTH_SHORT);
                mToast.show();
            }
        };

        mPlayerShuffleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean shuffle = intent.getBooleanExtra("shuffle_state", false);
                // The shuffle icon and toast text are chosen from the same flag, which defaults to
                // off when the extra is absent.
                int shuffleResId = shuffle?R.drawable.shuffle:R.drawable.shuffle_disabled;
                int toastMsgId = shuffle? R.string.msg_shuffle_on : R.string.msg_shuffle_off;
                if (mToast != null) mToast.cancel();
                mToast = Toast.makeText(PlayerActivity.this, toastMsgId, Toast.LENGTH_SHORT);
                mToast.show();
                viewShuffle.setImageResource(shuffleResId);
            }
        };

        // mPlayerService is stored first because preparePlayer, onNewIntent and onBound all check
        // it; the current intent is replayed here because onNewIntent returns early while the
        // service is null.
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                MediaPlayerService.PlayerBinder binder = (MediaPlayerService.PlayerBinder) service;
                mPlayerService = binder.getService();
                Log.i(MyApplication.getTag(), "Service Bound, Player Connected");
                preparePlayer();
                onNewIntent(getIntent());
                onBound();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mPlayerService = null;
            }
        };
        // Collapsing shows the mini row and resets the pager to the player page; expanding hands
        // drag handling to the player fragment and enables swiping; any other state disables
        // swiping and clears the drag view.
        mSliderView.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                if(newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    viewPlayItemContainer.setVisibility(View.VISIBLE);
                    mPlayerView.setCurrentItem(1);
                } else viewPlayItemContainer.setVisibility(View.GONE);
                if(newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    // instantiateItem returns the fragment the adapter already holds for position
                    // 1 rather than building a new one.
                    Object playerFragment = mViewPager.getAdapter().instantiateItem(mViewPager, 1);
                    if(playerFragment instanceof PlayerFragment){
                        ((PlayerFragment) playerFragment).setDragView(mSliderView, 0);
                    }
                    mPlayerView.setPagingEnabled(true);
                } else {
                    mPlayerView.setPagingEnabled(false);
                    mSliderView.setDragView(null);
                }
            }
        });
        // The panel can be dragged only while the player page is selected, so swiping the metadata
        // or queue page does not move the panel.
        mPlayerView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if(position == 1) {
                    mSliderView.setTouchEnabled(true);

                }
                else {
                    mSliderView.setTouchEnabled(false);

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The pager is built before setup and the fragments, because mViewPager is assigned inside
        // setupSliderViewPager and later code reads it.
        setupSliderViewPager(mPlayerView);
        setup();
        setupFragments();
        initializeAd();
    }

    /**
     * Ads are requested only when Play Services is available; otherwise the state becomes FAILED,
     * so showAd never makes the view visible.
     */
    private void initializeAd(){
        mAdView = (AdView) findViewById(R.id.adView);
        if (Utility.hasPlayServicesShowDialog(this)) {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("F1F6F7EEE92ACAAE80C3D7F6BDEB12F2")
                    .addTestDevice("CE7D6B886D52BEE4F0C127F0EDD160E8")
                    .build();
            mAdView.loadAd(adRequest);
            adState = AdState.LOADING;
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // If showAd hid the view while the request was loading, the state is HIDDEN
                    // here and the loaded ad stays hidden.
                    if (adState == AdState.LOADING) {
                        mAdView.setVisibility(View.VISIBLE);
                        adState = AdState.SHOWN;
                    } else if (adState != AdState.FAILED) adState = AdState.HIDDEN;
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    // A failure sets FAILED, which showAd never changes, so the ad stays gone for
                    // the life of this activity.
                    super.onAdFailedToLoad(i);
                    mAdView.setVisibility(View.GONE);
                    adState = AdState.FAILED;
                }
            });
        } else adState = AdState.FAILED;

    }

    /**
     * Only two transitions happen: HIDDEN to SHOWN when showing, and SHOWN or LOADING to HIDDEN
     * when hiding; the view is paused while hidden and resumed when shown.
     */
    private void showAd(boolean show){
        if(show){
            if(adState == AdState.HIDDEN) {
                mAdView.setVisibility(View.VISIBLE);
                mAdView.resume();
                adState = AdState.SHOWN;
            }
        } else {
            if(adState == AdState.SHOWN || adState == AdState.LOADING) {
                mAdView.setVisibility(View.GONE);
                mAdView.pause();
                adState = AdState.HIDDEN;
            }
        }
    }

    private void setupFragments(){
        // The main fragment is added to the back stack under its tag, which the OPEN_PAGE handling
        // and Up navigation pop back to.
        mainFragment = new MainFragment();
        transactFragment(mainFragment, MAIN_FRAGMENT_TAG);
    }

    /**
     * Replaces whatever is in the container and pushes a back-stack entry named by the tag; the
     * last two animations play when that entry is popped.
     */
    private void transactFragment(Fragment fragment, String tag){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        transaction.replace(R.id.fragment_container, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    /**
     * Rebuilds the panel and seek bar from the service's current state; seeking is enabled only
     * for states where position and duration are known, and DESTROYED just disables the seek bar
     * without touching the panel.
     */
    public void setup(){
        if(isPlayerAvailable()) {
            switch(mPlayerService.getState()) {
                case PREPARING:
                    preparePlayer();
                    disablePlayerSeeker();
                    break;
                case PREPARED:
                    preparePlayer();
                    setupPlayerSeeker();
                    break;
                case PLAYING:
                    preparePlayer();
                    setupPlayerSeeker();
                    break;
                case PAUSED:
                    preparePlayer();
                    setupPlayerSeeker();
                    break;
                case DESTROYED:
                    disablePlayerSeeker();
                    break;
                case ERROR:
                    preparePlayer();
                    disablePlayerSeeker();
                    break;
                case BUFFERING:
                    preparePlayer();
                    setupPlayerSeeker();
                    break;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stored first so that, if the early return below is taken, onResume or onServiceConnected
        // can replay the same intent through getIntent().
        setIntent(intent);
        // Dispatch waits until the service reference exists and the activity is not paused.
        if (mPlayerService == null || mSaved) return;
        // Handled extras are removed from the intent so replays from onResume or
        // onServiceConnected do not repeat the action.
        if(intent.hasExtra("OPEN_PAGE")) {
            // Pops everything above the main fragment, keeping the main fragment itself, before
            // switching its page.
            getSupportFragmentManager().popBackStack(MAIN_FRAGMENT_TAG, 0);
            MainFragment main = (MainFragment) getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
            main.ChangeToPage((MainFragment.PAGE) intent.getSerializableExtra("OPEN_PAGE"));
            intent.removeExtra("OPEN_PAGE");
        }
        // The query is saved to recent suggestions and the action is cleared so a replay does not
        // search again; a visible search page runs the query, a stacked one is popped back to, and
        // otherwise a new page gets the query as an argument.
        if(Intent.ACTION_SEARCH.equals(intent.getAction())){
            String query = intent.getStringExtra(SearchManager.QUERY);
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    "player.wikitroop.wikiseda.searchsuggestion", SearchSuggestionProvider.DATABASE_MODE_QUERIES);
            suggestions.saveRecentQuery(query, null);
            intent.setAction(null);
            Fragment searchFragment = getSupportFragmentManager().findFragmentByTag(SEARCH_FRAGMENT_TAG);
            if (searchFragment instanceof SearchFragment){
                if(searchFragment.isVisible()) {
                    ((SearchFragment) searchFragment).search(query);
                }
                else getSupportFragmentManager().popBackStack(SEARCH_FRAGMENT_TAG, 0);
            } else {
                searchFragment = new SearchFragment();
                Bundle args = new Bundle();
                args.putString("query_extra", query);
                searchFragment.setArguments(args);
                transactFragment(searchFragment, SEARCH_FRAGMENT_TAG);
            }
        }
        // A notification payload arrives as a JSON string that MessagingService turns into a
        // rebuilt intent; on a parse error the original intent is kept, and the extra is removed
        // in either case.
        if(intent.hasExtra("object")){
            String object = intent.getStringExtra("object");
            if(!TextUtils.isEmpty(object)) {
                try {
                    JSONObject objectJs = new JSONObject(object);
                    intent = MessagingService.getConstructedIntent(intent, objectJs);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            intent.removeExtra("object");
        }
        // -1 marks the extra as absent; an existing fragment with the same per-artist tag is
        // reused, otherwise a new one gets the id and, when present, the parcelled artist.
        long artistId = intent.getLongExtra("artist_extra", -1);
        if (artistId != -1){
            intent.removeExtra("artist_extra");
            Artist artist = intent.getParcelableExtra("artist_parcel_extra");
            Fragment artistFragment = getSupportFragmentManager().findFragmentByTag(ARTIST_FRAGMENT_TAG+artistId);
            if (!(artistFragment instanceof ArtistFragment)) {
                artistFragment = new ArtistFragment();
                Bundle args = new Bundle();
                args.putLong("artist_extra", artistId);
                if (artist != null){
                    args.putParcelable("artist_parcel_extra", artist);
                    intent.removeExtra("artist_parcel_extra");
                }
                artistFragment.setArguments(args);
            }
            transactFragment(artistFragment, ARTIST_FRAGMENT_TAG + artistId);
        }
        // Same handling as the artist block, keyed by album id.
        long albumId = intent.getLongExtra("album_extra", -1);
        if (albumId != -1){
            intent.removeExtra("album_extra");
            Fragment albumFragment = getSupportFragmentManager().findFragmentByTag(ALBUM_FRAGMENT_TAG + albumId);
            if (!(albumFragment instanceof AlbumFragment)) {
                albumFragment = new AlbumFragment();
                Bundle args = new Bundle();
                args.putLong("album_extra", albumId);
                albumFragment.setArguments(args);
            }
            transactFragment(albumFragment, ALBUM_FRAGMENT_TAG +albumId);
        }
        // If the song is already current nothing changes; if it is in the running playlist the
        // player jumps to its index (e.g. playlist ids [7, 9, 12] and song 12 gives changeTo(2));
        // otherwise it plays alone in a new one-song playlist.
        long songId = intent.getLongExtra("song_extra", -1);
        if(songId != -1) {
            intent.removeExtra("song_extra");
            Song song = DBHelper.getInstance().getSongTable().load(songId);
            if(song != null) {
                boolean done = false;
                if (PlayerHelper.isRunning()) {
                    Long currentlyPlayingId = MemoryReference.getInstance().getCurrentlyPlaying();
                    if(!currentlyPlayingId.equals(song.getId())) {
                        List<Song> songs = MemoryReference.getInstance().getPlaylist().getSongs();
                        for(int i = 0 ; i < songs.size(); i++){
                            if(songs.get(i).getId().equals(song.getId())){
                                PlayerHelper.changeTo(i, this);
                                done = true;
                                break;
                            }
                        }

                    } else done = true;
                }
                if(!done){
                    Playlist pl = new Playlist(null);
                    pl.addSong(song);
                    PlayerHelper.playPlaylist(pl, 0, this);
                }
            }
        }
        // Acts only while the service is running: a panel that is not expanded is expanded, and an
        // expanded one moves to the player page.
        if(intent.getBooleanExtra("open_player_extra", false) && MediaPlayerService.isRunning()){
            intent.removeExtra("open_player_extra");
            if (mSliderView.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED)
                mSliderView.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            else if (mPlayerView != null) mPlayerView.setCurrentItem(1);
        }
        // Stores the intent with its consumed extras removed, which may be the rebuilt
        // notification intent.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = new Intent(this, MediaPlayerService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlayerReceiver,
                new IntentFilter(MediaPlayerService.STATE_CHANGED));
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlayerLoopReceiver,
                new IntentFilter(MediaPlayerService.LOOP_STATE_CHANGED));
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlayerShuffleReceiver,
                new IntentFilter(MediaPlayerService.SHUFFLE_STATE_CHANGED));
        mSaved = false;
        onNewIntent(getIntent());
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onPause(){
        super.onPause();
        unbindService(mConnection);
        mSeekThreadHandler.removeCallbacks(mSeekerRunnable);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlayerReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlayerLoopReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlayerShuffleReceiver);
        mSaved = true;
    }

    @Override
    public void onBackPressed() {
        // With the panel expanded, Back first returns to the player page and only then collapses
        // the panel; the fragment back stack is not touched.
        if (mSliderView.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED){
            if (mViewPager.getCurrentItem() != 1)
                mViewPager.setCurrentItem(1, true);
            else mSliderView.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            // With a single back-stack entry left it is popped before the default handling runs,
            // and any exception from that handling is printed.
            if (getSupportFragmentManager().getBackStackEntryCount() == 1)
                getSupportFragmentManager().popBackStack();
            try {
                super.onBackPressed();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Pops every fragment above the main fragment and keeps the main fragment.
        getSupportFragmentManager().popBackStack(MAIN_FRAGMENT_TAG, 0);
        return true;
    }

    /**
     * Needs both a bound reference and the service's own running flag.
     */
    private boolean isPlayerAvailable(){
        return (mPlayerService != null && MediaPlayerService.isRunning());
    }

    /**
     * The states in which duration and position are meaningful for the seek bar.
     */
    private boolean isPlayerReady(Player.State state) {
        return state == Player.State.PLAYING || state == Player.State.PREPARED
                || state == Player.State.PAUSED || state == Player.State.BUFFERING;
    }

    /**
     * Called once the service is connected: the player and metadata pages refresh from it, then
     * the seek bar starts.
     */
    public void onBound(){
        Object playerFragment = mViewPager.getAdapter().instantiateItem(mViewPager, 1);
        if (playerFragment instanceof PlayerFragment) ((PlayerFragment) playerFragment).setupPlayer();
        Object metaFragment = mViewPager.getAdapter().instantiateItem(mViewPager, 0);
        if (metaFragment instanceof MetaFragment) ((MetaFragment) metaFragment).prepareView();
        setupPlayerSeeker();
    }

    public MediaPlayerService getPlayerService(){
        return mPlayerService;
    }

    /**
     * Once cleared, isPlayerAvailable is false and preparePlayer hides the panel until the service
     * reconnects.
     */
    public void destroyPlayerService(){
        mPlayerService = null;
    }

    /**
     * The seek bar works in milliseconds: max is the duration, progress the position and secondary
     * progress the buffered amount; the polling loop is then started, which reposts itself every
     * second.
     */
    private void setupPlayerSeeker(){
        if(isPlayerAvailable() && isPlayerReady(mPlayerService.getState())) {
            viewSeekbar.setEnabled(true);
            if(mPlayerService != null) {
                viewSeekbar.setMax((int) mPlayerService.getDuration());
                viewSeekbar.setProgress((int) mPlayerService.getProgress());
                viewSeekbar.setSecondaryProgress((int)mPlayerService.getSecondaryProgress());
            }
            runOnUiThread(mSeekerRunnable);
        } else disablePlayerSeeker();
    }

    /**
     * Zeroes the range and stops polling so no stale position is shown.
     */
    private void disablePlayerSeeker(){
        viewSeekbar.setEnabled(false);
        viewSeekbar.setMax(0);
        viewSeekbar.setProgress(0);
        viewSeekbar.setSecondaryProgress(0);
        mSeekThreadHandler.removeCallbacks(mSeekerRunnable);
    }

    /**
     * During the one-second cooldown the request is only recorded; otherwise, when the service is
     * available and the keyboard is not open, the panel is un-hidden and its controls and song
     * info are refreshed, and in every other case the panel is hidden.
     */
    public void preparePlayer(){
        if (notReadyForChange) delayedState = DelayedState.VISIBLE;
        else if (mPlayerService != null && MediaPlayerService.isRunning() && !keepHidden) {
            if(mSliderView.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN)
                mSliderView.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            switch (mPlayerService.getState()){
                case PLAYING:
                    viewPlay.setImageResource(R.drawable.pause_circle);
                    viewItemPlay.setImageResource(R.drawable.pause_circle_item);
                    break;
                case PAUSED:
                    viewPlay.setImageResource(R.drawable.play_circle);
                    viewItemPlay.setImageResource(R.drawable.play_circle_item);
                    break;
            }
            // Any loop state other than ONE or ALL shows the repeat-off icon.
            PlayList.LOOP_STATE loopState = mPlayerService.getLoopState();
            int loopResId = R.drawable.repeat_off;
            switch (loopState){
                case ONE:
                    loopResId = R.drawable.repeat_once;
                    break;
                case ALL:
                    loopResId = R.drawable.repeat;
                    break;
            }
            viewRepeat.setImageResource(loopResId);

            boolean shuffle = mPlayerService.getShuffleState();
            int shuffleResId = shuffle?R.drawable.shuffle:R.drawable.shuffle_disabled;
            viewShuffle.setImageResource(shuffleResId);

            Playerlist playlist = mPlayerService.getPlayList();
            // Reset first so the more-menu and download handlers never act on a song from an
            // earlier playlist.
            mSong = null;
            if(playlist != null) mSong = playlist.getCurrentlyPlaying();
            // Without a current song the panel stays visible but its song info is left as it was
            // and no cooldown starts.
            if (mSong == null) {
                Log.e(MyApplication.getTag(), "Corresponding song not found in playlist reference!!");
            } else {
                Picasso.with(this).load(mSong.getPoster(true)).into(viewPoster);
                viewSongName.setText(mSong.getName());
                viewArtistName.setText(mSong.getArtist_name());
                stateJustChanged();
            }
        } else {
            Log.e(MyApplication.getTag(), "Player not available! Shutting Down...");
            mSliderView.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }
    }

    /**
     * The full pager is reset to the player page even during the cooldown; the hide itself is
     * either recorded as delayed or done now, which starts a new cooldown.
     */
    public void hidePlayer(){
        if (mViewPager != null && mViewPager.getCurrentItem() != 1)
            mViewPager.setCurrentItem(1);
        if (notReadyForChange) delayedState = DelayedState.HIDDEN;
        else {
            mSliderView.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            stateJustChanged();
        }
    }

    /**
     * Records the keyboard flag first because preparePlayer checks it; false re-shows the player
     * only if the service is available.
     */
    public void keepPlayerHidden(boolean keep){
        keepHidden = keep;
        if(keep) hidePlayer();
        else preparePlayer();
    }

    /**
     * Builds the panel pager with metadata at 0, player at 1 and queue at 2; other methods use
     * these indices directly. A PLAYING tab is registered in MemoryReference and its tag is handed
     * to the queue fragment.
     */
    private void setupSliderViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        String sPlayer = getString(R.string.title_tab_player);
        String sPlaylist = getString(R.string.title_tab_playqueue);
        String sMetadata = getString(R.string.title_tab_metadata);
        String tabTag = MemoryReference.getInstance().addTab(new Tab(sPlaylist, Tab.TYPE.PLAYING));
        adapter.addFragment(new MetaFragment(), sMetadata);
        adapter.addFragment(new PlayerFragment(), sPlayer);
        adapter.addFragment(TabFragment.newInstance(tabTag), sPlaylist);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(1);
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The queue page reloads only when the shared playlist-changed flag is set, and
                // the flag is cleared afterwards so the next selection skips the reload.
                Object frag = adapter.instantiateItem(viewPager, position);
                if(frag instanceof TabFragment){
                    MemoryReference memRef = MemoryReference.getInstance();
                    if(memRef.hasPlayListChanged()) {
                        ((TabFragment) frag).refresh();
                        memRef.setPlayListChanged(false);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Click handler from the layout; opens the metadata page on its review tab.
     */
    public void onMetadataClicked(View v){
        onMetadataClicked(ReviewFragment.class, null);
    }

    /**
     * Finds the metadata page by type rather than a fixed index, switches its inner tab to the
     * given class with an optional rating, then scrolls to it.
     */
    public void onMetadataClicked(Class fragmentClass, Float rating) {
        if (mViewPager == null || mViewPager.getAdapter() == null) return;
        Object fragment;
        for (int i = 0; i < mViewPager.getAdapter().getCount(); i++) {
            fragment = mViewPager.getAdapter().instantiateItem(mViewPager, i);
            if (fragment instanceof MetaFragment) {
                ((MetaFragment) fragment).ChangeTabTo(fragmentClass, rating);
                mViewPager.setCurrentItem(i, true);
                break;
            }
        }
    }

    public void onQueueClicked(View v){
        if (mViewPager != null) mViewPager.setCurrentItem(2, true);
    }

    /**
     * Shows a menu for the song playing when the menu opened; it is copied into a final local so
     * later changes to mSong do not redirect the menu's actions. Delete appears for saved songs
     * and Download for others, retitled to Cancel while the song's download is being monitored.
     */
    public void onMoreClicked(View v){
        if (mSong != null) {
            final MemoryReference ref = MemoryReference.getInstance();
            final Song song = mSong;
            PopupMenu popup = new PopupMenu(this, v);
            popup.inflate(R.menu.popup_list_item);
            popup.getMenu().findItem(R.id.popup_share).setVisible(true);
            popup.getMenu().findItem(R.id.popup_artist).setVisible(true);
            popup.getMenu().findItem(R.id.popup_add_to_playlist).setVisible(true);
            popup.getMenu().findItem(R.id.popup_review_tab).setVisible(true);
            popup.getMenu().findItem(R.id.popup_lyric_tab).setVisible(true);
            popup.getMenu().findItem(R.id.popup_detail_tab).setVisible(true);
            if(song.getIssaved()) popup.getMenu().findItem(R.id.popup_delete).setVisible(true);
            else popup.getMenu().findItem(R.id.popup_download).setVisible(true);
            popup.show();
            if(ref.isUnderMonitor(mSong.getId()))
                popup.getMenu().findItem(R.id.popup_download).setTitle(R.string.popup_option_cancel_download);
            final PlayerActivity activity = this;
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()){
                        case R.id.popup_download:
                            onDownloadClicked(v);
                            break;
                        case R.id.popup_delete:
                            // The toast reports whether the file deletion succeeded.
                            boolean success = song.deleteFile();
                            Log.i(MyApplication.getTag(), "delete successful? " + success);
                            if(success) Toast.makeText(activity, getString(R.string.msg_delete_success),
                                    Toast.LENGTH_LONG).show();
                            else Toast.makeText(activity, getString(R.string.msg_delete_failed),
                                    Toast.LENGTH_LONG).show();
                            break;
                        case R.id.popup_add_to_playlist:
                            // Only playlists not marked deleted are offered; with none, the user
                            // is asked to create one that gets the song.
                            List<Playlist> playlists = DBHelper.getInstance().getPlaylistTable()
                                    .queryBuilder().where(PlaylistDao.Properties.Deleted.eq(false))
                                    .list();
                            if (playlists == null || playlists.isEmpty()) {
                                Playlist.enquireNewPlaylist(activity, song);
                                return true;
                            }
                            final PopupMenu popup = new PopupMenu(activity, v);
                            Menu menu = popup.getMenu();
                            for(Playlist playlist : playlists){
                                // Each playlist's id becomes the menu item id, which the click
                                // handler loads back by id before adding the song.
                                menu.add(0, playlist.getId().intValue(), 0, playlist.getName());
                            }
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    Playlist pl = DBHelper.getInstance().getPlaylistTable()
                                            .load(Long.valueOf(item.getItemId()));
                                    if(pl != null) pl.addSongToDB(song);
                                    return true;
                                }
                            });
                            popup.show();
                            break;
                        case R.id.popup_artist:
                            Intent intent = new Intent(activity, PlayerActivity.class);
                            // Reopens this activity with an artist extra that onNewIntent turns
                            // into an artist page; the value is the song's artist id divided by 10
                            // with integer division (1234 gives 123).
                            intent.putExtra("artist_extra", song.getArtistId() / 10L);
                            startActivity(intent);
                            mSliderView.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                            break;
                        case R.id.popup_share:
                            // Shares the song as plain text with its name as subject and its URL
                            // as body, through the system chooser.
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, song.getName());
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, song.getUrl());
                            startActivity(Intent.createChooser(sharingIntent, getString(R.string.act_share_with)));
                            break;
                        case R.id.popup_review_tab:
                            onMetadataClicked(ReviewFragment.class, null);
                            break;
                        case R.id.popup_lyric_tab:
                            onMetadataClicked(MetaLyricFragment.class, null);
                            break;
                        case R.id.popup_detail_tab:
                            onMetadataClicked(MetaDataFragment.class, null);
                            break;
                    }
                    // Returns false after every handled item, including those already acted on
                    // above.
                    return false;
                }
            });
        }
    }

    public void onDownloadClicked(View v){
        // Acts on the song shown in the mini player; with none nothing happens.
        if (mSong == null) return;
        final Song song = mSong;
        if(song.getIssaved()){
            Toast.makeText(this, getString(R.string.msg_already_downloaded),
                    Toast.LENGTH_LONG).show();
            Object metaFragment = mViewPager.getAdapter().instantiateItem(mViewPager, 0);
            if (metaFragment instanceof MetaFragment) ((MetaFragment) metaFragment).setDownloadButton();
        } else {
            final MemoryReference ref = MemoryReference.getInstance();
            // On Android 6.0 and later, missing storage permission only triggers a request (code
            // 2), and the download is not started.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            } else {
                final Object metaFragment = mViewPager.getAdapter().instantiateItem(mViewPager, 0);
                // A second tap on a monitored song cancels it; the metadata page's download button
                // is refreshed one second later on the UI thread, while a new download refreshes
                // the button right away.
                if (ref.isUnderMonitor(song.getId())) {
                    ref.cancelDownload(song.getId());
                    // Give the cancellation a moment before refreshing the download button
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (metaFragment instanceof MetaFragment) ((MetaFragment) metaFragment).setDownloadButton();
                                }
                            });
                        }
                    }).start();
                } else {
                    ref.addToDM(song);
                    if (metaFragment instanceof MetaFragment) ((MetaFragment) metaFragment).setDownloadButton();
                }
            }
        }
    }

    public void onShuffleClicked(View view) {
        // The shuffle, previous, next and repeat handlers only send commands; icons and toasts are
        // updated when the service broadcasts the new state.
        PlayerHelper.shuffle(this);
    }

    public void onPreviousClicked(View view) {
        PlayerHelper.previous(this);
    }

    public void onPlayClicked(View view) {
        // Toggles playback: PLAYING pauses and every other state plays; nothing happens while
        // unbound.
        if (mPlayerService != null) {
            Player.State state = mPlayerService.getState();
            if (state == Player.State.PLAYING) PlayerHelper.pause(this);
            else PlayerHelper.play(this);
        }
    }

    public void onNextClicked(View view) {
        PlayerHelper.next(this);
    }

    public void onRepeatClicked(View view) {
        PlayerHelper.loop(this);
    }

    /**
     * Starts the one-second cooldown and, when it ends, replays the latest deferred request, which
     * can start another cooldown. E.g. hide at 0 s hides the panel, show at 0.3 s records VISIBLE,
     * hide at 0.5 s overwrites it with HIDDEN, and at 1 s hidePlayer runs.
     */
    private void stateJustChanged(){
        notReadyForChange = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Handler is created inside runOnUiThread so it binds to the main looper even
                // when this is called from another thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notReadyForChange = false;
                        switch (delayedState){
                            case HIDDEN:
                                hidePlayer();
                                break;
                            case VISIBLE:
                                preparePlayer();
                                break;
                        }
                        delayedState = DelayedState.NOT_DELAYED;
                    }
                }, 1000);
            }
        });

    }
}
