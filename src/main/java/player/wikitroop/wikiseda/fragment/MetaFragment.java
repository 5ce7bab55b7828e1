/*
 * Shows details of the song the player is currently playing: a loading overlay, then a tabbed
 * pager with review, optional lyric and metadata child fragments. initialize builds a player-state
 * receiver, sets up the toolbar and views, then calls prepareView; onResume/onPause register and
 * unregister that receiver, so PREPARING rebuilds the screen and DESTROYED clears it. prepareView
 * takes the service from PlayerActivity, reads the playlist's current song, and either reuses
 * cached metadata or fetches details from the server asynchronously, merging them with local song
 * fields. Metadata is kept in arguments and saved state so a restored fragment can reuse it for
 * the same song.
 */
package player.wikitroop.wikiseda.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import player.wikitroop.wikiseda.MyApplication;
import player.wikitroop.wikiseda.PlayerActivity;
import player.wikitroop.wikiseda.R;
import player.wikitroop.wikiseda.components.ViewPagerAdapter;
import player.wikitroop.wikiseda.components.customized.SwipeControlViewPager;
import player.wikitroop.wikiseda.memory.MemoryReference;
import player.wikitroop.wikiseda.memory.SongMeta;
import player.wikitroop.wikiseda.misc.OnTaskCompleted;
import player.wikitroop.wikiseda.mp3player.MediaPlayerService;
import player.wikitroop.wikiseda.mp3player.Player;
import player.wikitroop.wikiseda.sql.Playerlist;
import player.wikitroop.wikiseda.sql.Song;
import player.wikitroop.wikiseda.web.AsyncRequestObject;
import player.wikitroop.wikiseda.web.JSONParser;

/**
 * Meta fragment
 */
public class MetaFragment extends BaseFragment {
    /**
     * Player service obtained from PlayerActivity in prepareView; its presence is what
     * isInitialized reports, and clearView sets it back to null.
     */
    private MediaPlayerService mService;
    private final String METADATA_PARCEL = "metadata_parcel";
    private SongMeta mMetaData;
    /**
     * Local song the current metadata belongs to; the request callback compares its id with the
     * requested one to drop answers for other songs.
     */
    private Song mSong;

    private BroadcastReceiver mPlayerReceiver;

    private RelativeLayout viewLoadingContainer;
    private TextView viewLoadingMessage;
    private TabLayout viewTabs;
    private SwipeControlViewPager viewMetaPager;

    public MetaFragment() {
        Bundle data = new Bundle();
        setArguments(data);
    }

    @Override
    public boolean isInitialized() {
        return mService != null;
    }

    @Override
    public void initialize() {
        if(canInitialize()) {
            View view = getView();

            mPlayerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The broadcast must carry a Player.State under "state"; switching on a null
                    // enum throws NullPointerException, and states other than PREPARING and
                    // DESTROYED are ignored.
                    Player.State mpState = (Player.State) intent.getSerializableExtra("state");
                    switch (mpState) {
                        case PREPARING:
                            prepareView();
                            break;
                        case DESTROYED:
                            clearView();
                            break;
                    }
                }
            };

            // On KitKat and later a spacer the height of the status bar is shown above the
            // content.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                View topPadding = view.findViewById(R.id.top_padding);
                setPadding(topPadding);
            }

            Toolbar titleBar = (Toolbar) view.findViewById(R.id.top_title_bar);
            titleBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toolbar's navigation icon simply forwards to the activity's back
                    // handling.
                    getActivity().onBackPressed();
                }
            });
            titleBar.setVisibility(View.VISIBLE);

            viewLoadingContainer = (RelativeLayout) view.findViewById(R.id.rl_meta_loading_container);
            viewLoadingMessage = (TextView) view.findViewById(R.id.tv_loading_msg_meta);

            viewTabs = (TabLayout) view.findViewById(R.id.meta_tablayout);
            viewMetaPager = (SwipeControlViewPager) view.findViewById(R.id.meta_viewpager);

            prepareView();
            setInitFlag(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored in both the outgoing state and the arguments, so onActivityCreated can fall back
        // to the arguments copy when the saved bundle lacks it.
        if(mMetaData != null) {
            outState.putParcelable(METADATA_PARCEL, mMetaData);
            getArguments().putParcelable(METADATA_PARCEL, mMetaData);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Restores from saved state first, then arguments, and keeps the metadata only if
        // MemoryReference's currently playing id equals its id, so details of a song that stopped
        // playing are not shown.
        if (savedInstanceState != null) {
            SongMeta savedMeta = savedInstanceState.getParcelable(METADATA_PARCEL);
            if(savedMeta == null) {
                savedMeta = getArguments().getParcelable(METADATA_PARCEL);
            }
            if(savedMeta != null && MemoryReference.getInstance().getCurrentlyPlaying() == savedMeta.getId()) {
                mMetaData = savedMeta;
            }
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_meta, container, false);
    }

    private boolean isPlayerAvailable() {
        // Requires both a held reference and the service's static running flag.
        return ((mService != null) && (MediaPlayerService.isRunning()));
    }

    /**
     * Resets all cached song state and shows the loading overlay; the adapter is detached only
     * while the fragment is added.
     */
    private void clearView() {
        mMetaData = null;
        mService = null;
        mSong = null;
        viewLoadingContainer.setVisibility(View.VISIBLE);
        if (isAdded()) {
            viewMetaPager.setAdapter(null);
        }
    }

    /**
     * Three cases by the playlist's current song: none, so it only logs; same id as both mSong and
     * mMetaData, so it reuses the cache and rebuilds the pager only if the adapter is gone;
     * otherwise it clears and fetches. Example: cached ids 7 and 7 with song 7 playing reuse the
     * cache, while song 8 playing triggers a new request.
     */
    public void prepareView() {
        if (isAdded()) {
            if(getActivity() instanceof PlayerActivity) {
                // Only PlayerActivity supplies the service; under another activity mService keeps
                // whatever value it had.
                mService = ((PlayerActivity)getActivity()).getPlayerService();
            }

            if (isPlayerAvailable()) {
                Log.i(MyApplication.getTag(), "Settings metadata...");
                Song song;                      //get playing song from playlist reference
                Playerlist playlist = mService.getPlayList();
                if(playlist != null) {
                    song = playlist.getCurrentlyPlaying();
                }
                else{
                    song = null;
                }

                if (song == null){
                    Log.e(MyApplication.getTag(), "Corresponding song not found in playlist reference!!");
                }
                else if((mMetaData != null) && (mSong != null) && song.getId().equals(mSong.getId()) && song.getId().equals(mMetaData.getId())) {   //already in memory
                    if (viewMetaPager.getAdapter() == null) {
                        populateView();
                    }
                }
                else {
                    // Set before clearView so the overlay that clearView makes visible shows the
                    // loading text.
                    viewLoadingMessage.setText(R.string.dia_loading_meta);
                    // clearView also nulls mMetaData and mService, so the check below sees no
                    // cached metadata for the new song.
                    clearView();
                    mSong = song;
                    setDownloadButton();
                    if (mSong != null && (mMetaData == null || mMetaData.getId() != mSong.getId())) {
                        Map<String, String> params = new HashMap<>();
                        // The server is queried by the song's server id, not its local id, with
                        // the lyric parameter set to 1.
                        params.put("id", String.valueOf(mSong.getServerId()));
                        params.put("lyric", "1");
                        // Captured so the callback can tell whether the answer still belongs to
                        // the playing song.
                        final Long requestedId = mSong.getId();

                        new AsyncRequestObject(
                                "http://www.media-service.example/dapp/gettrackdetail",
                                new OnTaskCompleted<JSONObject>() {
                                    @Override
                                    public void onTaskCompleted(JSONObject json) {
                                        // Example: a request made for local id 7 while song 8 is
                                        // now playing is discarded, leaving the newer state
                                        // untouched.
                                        if (mSong == null || !requestedId.equals(mSong.getId()))
                                            return; // an answer for a song no longer playing
                                        mMetaData = JSONParser.parseSongMeta(json);
                                        // Name, poster, artist and id are overwritten from the
                                        // local Song, so the metadata id matches the local id that
                                        // the cache check and onActivityCreated compare against.
                                        if(mSong != null && mMetaData != null) {
                                            mMetaData.setName(mSong.getName());
                                            mMetaData.setPoster(mSong.getPoster(true));
                                            mMetaData.setArtistName(mSong.getArtist_name());
                                            mMetaData.setId(mSong.getId());
                                        }
                                        if(mMetaData != null) {
                                            // Kept in arguments so a re-created fragment can
                                            // restore it.
                                            getArguments().putParcelable(METADATA_PARCEL, mMetaData);
                                            populateView();
                                        }
                                        else {
                                            // On a parse failure the error text is set first, then
                                            // clearView shows the overlay carrying it.
                                            viewLoadingMessage.setText(R.string.msg_metadata_load_error);
                                            clearView();
                                        }
                                    }
                                }
                        ).execute(params);
                    }
                    else{
                        populateView();
                    }
                }
            }
        }
    }

    private void populateView() {
        // Callers must have set mMetaData; getLyric is called on it without a check.
        if (isAdded()) {
            viewLoadingContainer.setVisibility(View.GONE);
            String sMetadata = getString(R.string.title_tab_metadata);
            String sComment = getString(R.string.title_tab_comment);
            String sLyric = getString(R.string.title_tab_lyric);

            ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
            // Tab order is comments, then lyric only when non-empty, then metadata always last;
            // setDownloadButton depends on the metadata tab being the last item.
            adapter.addFragment(ReviewFragment.newInstance(mMetaData), sComment);
            if (!TextUtils.isEmpty(mMetaData.getLyric())) {
                adapter.addFragment(MetaLyricFragment.newInstance(mMetaData), sLyric);
            }
            adapter.addFragment(MetaDataFragment.newInstance(mMetaData), sMetadata);

            setDownloadButton();
            viewMetaPager.setAdapter(adapter);
            // Rebuilds the tab strip from the adapter's page titles.
            viewTabs.setupWithViewPager(viewMetaPager);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver listens only while resumed; onPause unregisters the same instance.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mPlayerReceiver, new IntentFilter(MediaPlayerService.STATE_CHANGED));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mPlayerReceiver);
        super.onPause();
    }

    private void setPadding(View viewPadding) {
        int result = 0;
        Context context = getContext();
        Resources res = context.getResources();
        // Looks up the platform status_bar_height dimension by name; if it is not found the spacer
        // height stays 0.
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        // The spacer gets full width and the status bar height as LinearLayout params, in the dark
        // primary color.
        viewPadding.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, result));
        viewPadding.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        viewPadding.setVisibility(View.VISIBLE);
    }

    public void setDownloadButton(){
        // Both null checks let this run before initialize or while no adapter is set, doing
        // nothing then.
        PagerAdapter adapter = viewMetaPager != null ? viewMetaPager.getAdapter() : null;
        if(viewMetaPager != null && adapter != null && adapter.getCount() > 0) {
            // instantiateItem on the last position returns that page's fragment; the label is
            // refreshed only if it is a MetaDataFragment.
            Object fragment = adapter.instantiateItem(viewMetaPager, adapter.getCount() - 1);
            if(fragment instanceof MetaDataFragment)
                ((MetaDataFragment)fragment).setDownloadButton();
        }
    }

    /**
     * Scans pages in order, switches to the first whose fragment is an instance of clazz, and
     * forwards a non-null rating when that page is a ReviewFragment; with no match the current tab
     * stays.
     */
    public void ChangeTabTo(Class clazz, Float rating){
        if(viewMetaPager != null && viewMetaPager.getAdapter() != null && isAdded()) {
            Object fragment;
            for (int i = 0; i < viewMetaPager.getAdapter().getCount(); i++) {
                fragment = viewMetaPager.getAdapter().instantiateItem(viewMetaPager, i);
                if (clazz.isInstance(fragment)) {
                    viewMetaPager.setCurrentItem(i);
                    if(fragment instanceof ReviewFragment && rating != null){
                        ((ReviewFragment) fragment).modifyRating(rating);
                    }
                    return;
                }
            }
        }
    }
}
