/*
 * Shows one artist's profile. The artist comes from the fragment arguments, or it is fetched from
 * the server when only an id is given. The code then fills the header views, wires the follow and
 * share buttons and builds a three-page pager of tabs. Each page is a Tab registered in
 * MemoryReference under a tag, and the three tags are kept in mTabTags so onDestroy can remove
 * them. onReplaced, called from onViewCreated, decides how the artist is obtained, and init runs
 * only once the artist is known, either directly or from the request callback posted to the UI
 * thread.
 */
package player.wikitroop.wikiseda.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.booking.rtlviewpager.RtlViewPager;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import player.wikitroop.wikiseda.R;
import player.wikitroop.wikiseda.SettingsActivity;
import player.wikitroop.wikiseda.components.ViewPagerAdapter;
import player.wikitroop.wikiseda.memory.MemoryReference;
import player.wikitroop.wikiseda.memory.Tab;
import player.wikitroop.wikiseda.misc.OnTaskCompleted;
import player.wikitroop.wikiseda.misc.Utility;
import player.wikitroop.wikiseda.sql.Artist;
import player.wikitroop.wikiseda.sql.DbObject;
import player.wikitroop.wikiseda.web.AsyncRequestObject;
import player.wikitroop.wikiseda.web.JSONParser;

public class ArtistFragment extends Fragment {

    /**
     * The profile being shown. It is null until loaded or after a failed fetch, and init leaves
     * the screen when it is still null.
     */
    private Artist artist;
    /**
     * The fetch started when only an id was supplied. It is kept so that cancelling the progress
     * dialog can cancel it.
     */
    private AsyncRequestObject artistTask;
    /**
     * Tags returned by MemoryReference.addTab for the new, top and album tabs, in pager order. The
     * entries stay null if setupViewPager never ran.
     */
    private String[] mTabTags = new String[3];
    private ProgressBar mFollowProgress;
    private Toolbar mToolbar;
    private RtlViewPager mViewPager;
    /**
     * The position last selected in the pager, updated by the page-change listener.
     */
    private int mCurrTabIndex = 0;

    public ArtistFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Needed so that the settings item inflated in onCreateOptionsMenu appears for this
        // fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_artist, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onReplaced();
    }

    /**
     * Reads both argument keys. A parcelled artist is used directly only when its server id equals
     * the id argument. For example, a parcel with id 42 and an argument of 42 go straight to init,
     * while a missing or mismatched parcel starts a fetch by id.
     */
    public void onReplaced(){
        mToolbar = (Toolbar) getView().findViewById(R.id.toolbar);
        artist = getArguments().getParcelable("artist_parcel_extra");
        final long id = getArguments().getLong("artist_extra", -1);
        if (artist != null && artist.getServerId().equals(id)) init();
        else if(id == -1){
            Toast.makeText(getContext(), getString(R.string.msg_item_load_error), Toast.LENGTH_LONG).show();
            getActivity().onBackPressed();
        }else {
            HashMap<String, String> properties = new HashMap<>();
            // The request is keyed by the artist id and ordered "new". The callback reads both an
            // "artist" array and an "items" array from the response.
            properties.put("signer_id", String.valueOf(id));
            properties.put("order", "new");
            // Indeterminate, cancelable dialog. Cancelling it aborts the request and leaves the
            // screen.
            final ProgressDialog dialog = ProgressDialog.show(getContext(),
                    getResources().getString(R.string.lbl_loading),
                    getResources().getString(R.string.dia_loading_item_info), true, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (artistTask != null) artistTask.cancel(true);
                            getActivity().onBackPressed();
                        }
                    });
            artistTask = new AsyncRequestObject("http://www.musicservice.example/dapp/getnewcases",
                    new OnTaskCompleted<JSONObject>() {
                        @Override
                        public void onTaskCompleted(final JSONObject json) {
                            // The artist is taken from the first element of the "artist" array. A
                            // null response, a missing array or an empty array all end in the
                            // error branch below.
                            JSONArray artistArr = null;
                            if (json != null) artistArr = json.optJSONArray("artist");
                            JSONObject artistJson = null;
                            // Cleared before parsing, so any failure leaves artist null rather
                            // than holding the earlier argument parcel.
                            artist = null;
                            dialog.dismiss();
                            if (artistArr != null) artistJson = artistArr.optJSONObject(0);
                            if (artistJson != null) {
                                artist = JSONParser.parseArtist(artistJson);
                                final String sSong = getResources().getString(R.string.title_tab_tracks);
                                // The items that arrived with the artist are cached in a tracks
                                // Tab registered with MemoryReference before init builds the
                                // pager.
                                HashMap<String, String> properties = new HashMap<>();
                                List<Map.Entry<String, String>> orderProperties = new ArrayList<>();
                                properties.put("signer_id", String.valueOf(artist.getServerId()));
                                orderProperties.add(new AbstractMap.SimpleEntry<>("new",
                                        getString(R.string.title_sub_tab_new)));
                                Tab allTab = new Tab(artist.getName() + sSong,
                                        "http://www.musicservice.example/dapp/getnewcases", properties, "order",
                                        orderProperties, "query");
                                List<DbObject> items = JSONParser.parseDbObjects(json.optJSONArray("items"),
                                        false);
                                allTab.setItems(items);
                                MemoryReference.getInstance().addTab(allTab);
                                // init touches views, so it is posted to the UI thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        init();
                                    }
                                });
                            } else {
                                Toast.makeText(getContext(), getContext().getString(R.string.msg_item_load_error),
                                        Toast.LENGTH_LONG).show();
                                getActivity().onBackPressed();
                            }
                        }
                    });
            artistTask.execute(properties);
        }
    }

    /**
     * Fills the header, buttons, toolbar and pager from artist and expects getView() to be
     * non-null. It leaves the screen if no artist was loaded.
     */
    private void init() {
        if (artist == null) {
            getActivity().onBackPressed();
            return;
        }
        // Writes the loaded artist back into the arguments, so a later onReplaced finds a matching
        // parcel and skips the fetch.
        getArguments().putParcelable("artist_parcel_extra", artist);
        Utility.sendTrackEvent("Browse", "Artist", artist.getName());
        getActivity().setTitle(artist.getName());
        ImageView avatar = (ImageView) getView().findViewById(R.id.iv_artist_avatar);
        Picasso.with(getContext()).load(artist.getAvatar()).into(avatar);
        // The count and its label are made visible only when the artist has a non-null track
        // count; otherwise they keep their layout visibility.
        if (artist.getTracks() != null) {
            TextView trackCount = (TextView) getView().findViewById(R.id.tv_track_count);
            TextView trackCountLbl = (TextView) getView().findViewById(R.id.tv_track_count_lbl);
            trackCount.setText(artist.getTracks().toString());
            trackCount.setVisibility(View.VISIBLE);
            trackCountLbl.setVisibility(View.VISIBLE);
        }
        mFollowProgress = (ProgressBar) getView().findViewById(R.id.pb_follow_progress);
        getView().findViewById(R.id.btn_follow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLikeClicked(v);
            }
        });
        getView().findViewById(R.id.btn_share).setOnClickListener(this::onShareClicked);
        if (artist.getAlbums() != null) {
            TextView albumCount = (TextView) getView().findViewById(R.id.tv_album_count);
            TextView albumCountLbl = (TextView) getView().findViewById(R.id.tv_album_count_lbl);
            albumCount.setText(artist.getAlbums().toString());
            albumCount.setVisibility(View.VISIBLE);
            albumCountLbl.setVisibility(View.VISIBLE);
        }
        // The button's text and background depend on the artist's current follow state.
        setupFollowButton();
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        ((AppCompatActivity) getActivity()).
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mViewPager = (RtlViewPager) getView().findViewById(R.id.container);
        // The pager must have its adapter before setupTabLayout links the TabLayout to mViewPager.
        setupViewPager(mViewPager);
        TabLayout tabLayout = (TabLayout) getView().findViewById(R.id.tabs);
        setupTabLayout(tabLayout);
    }

    /**
     * The guard lets this run from the follow callback after the view is gone. When following, it
     * shows the unfollow label on the pale button; when not, the follow label on the blue one.
     */
    private void setupFollowButton() {
        if (getView() == null || artist == null) return;
        Button like = (Button) getView().findViewById(R.id.btn_follow);
        int textRes, backgroundRes;
        if (artist.getFollowing())
            textRes = R.string.popup_option_unfollow;
        else textRes = R.string.popup_option_follow;
        if (artist.getFollowing())
            backgroundRes = R.drawable.pale_blue_button;
        else backgroundRes = R.drawable.blue_button;
        if (like != null) {
            like.setBackgroundResource(backgroundRes);
            like.setText(getString(textRes));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_artist, menu);
    }

    /**
     * Settings opens SettingsActivity. Other items fall through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            Intent intent = new Intent(getContext(), SettingsActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Unregisters the three pager tabs by tag. This is done in onDestroy, so the tabs stay
        // registered while only the view is recreated.
        MemoryReference.getInstance().removeTab(mTabTags[0]);
        MemoryReference.getInstance().removeTab(mTabTags[1]);
        MemoryReference.getInstance().removeTab(mTabTags[2]);
        super.onDestroy();
    }

    public void setupTabLayout(TabLayout tabLayout) {
        tabLayout.setupWithViewPager(mViewPager);
    }

    /**
     * Builds three Tabs on one endpoint with the artist's signer_id, differing in the "order" key
     * and the just_album flag. Page 0 is ordered "new", page 1 "top", and page 2 is the albums
     * ordered "new". Each Tab is registered with MemoryReference, and its tag is passed to
     * TabFragment.newInstance, so each page finds its data by tag.
     */
    private void setupViewPager(RtlViewPager viewPager) {
        final ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        String sNew = getResources().getString(R.string.title_tab_new);
        String sAlbum = getResources().getString(R.string.title_tab_albums);
        String sTop = getResources().getString(R.string.title_tab_top);
        HashMap<String, String> properties = new HashMap<>();
        List<Map.Entry<String, String>> orderProperties = new ArrayList<>();
        properties.put("signer_id", String.valueOf(artist.getServerId()));
        orderProperties.add(new AbstractMap.SimpleEntry<>("new", getString(R.string.title_sub_tab_new)));
        Tab allTab = new Tab(artist.getName() + sNew,
                "http://www.musicservice.example/dapp/getnewcases", properties, "order",
                orderProperties, "query");
        String tabTag = MemoryReference.getInstance().addTab(allTab);
        mTabTags[0] = tabTag;
        // Only the first page is loaded here, and only when it has no items yet. The other pages
        // refresh when selected.
        if (allTab.getItems().isEmpty()) {
            allTab.refresh();
        }
        TabFragment all = TabFragment.newInstance(tabTag);
        // Fresh collections for each tab, so the puts for this tab cannot touch the ones passed to
        // the previous Tab.
        properties = new HashMap<>();
        orderProperties = new ArrayList<>();
        properties.put("signer_id", String.valueOf(artist.getServerId()));
        orderProperties.add(new AbstractMap.SimpleEntry<>("top", getString(R.string.title_sub_tab_top)));
        Tab topTab = new Tab(artist.getName() + sTop,
                "http://www.musicservice.example/dapp/getnewcases", properties, "order",
                orderProperties, "query");
        tabTag = MemoryReference.getInstance().addTab(topTab);
        mTabTags[1] = tabTag;
        TabFragment top = TabFragment.newInstance(tabTag);
        properties = new HashMap<>();
        orderProperties = new ArrayList<>();
        properties.put("signer_id", String.valueOf(artist.getServerId()));
        // Only the album tab sends just_album=1.
        properties.put("just_album", "1");
        orderProperties.add(new AbstractMap.SimpleEntry<>("new", getString(R.string.title_sub_tab_new)));
        Tab albumTab = new Tab(artist.getName() + sAlbum,
                "http://www.musicservice.example/dapp/getnewcases", properties, "order",
                orderProperties, "query");
        tabTag = MemoryReference.getInstance().addTab(albumTab);
        mTabTags[2] = tabTag;
        TabFragment albums = TabFragment.newInstance(tabTag);
        // The page order must match the mTabTags order: new, top, albums.
        adapter.addFragment(all, sNew);
        adapter.addFragment(top, sTop);
        adapter.addFragment(albums, sAlbum);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Gets the fragment for the selected position through the adapter and refreshes it
                // if it is a TabFragment.
                Object frag = adapter.instantiateItem(viewPager, position);
                mCurrTabIndex = position;
                if (frag instanceof TabFragment) {
                    ((TabFragment) frag).refresh();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The player panel is looked up with a null check. When the user starts dragging it, every
        // TabFragment page in the adapter is refreshed.
        final SlidingUpPanelLayout slideView =
                (SlidingUpPanelLayout) getView().findViewById(R.id.player_container);
        if (slideView != null)
            slideView.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {

                }

                @Override
                public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                                                SlidingUpPanelLayout.PanelState newState) {
                    if (newState == SlidingUpPanelLayout.PanelState.DRAGGING) {
                        for (Fragment frag : adapter.getFragmentList()) {
                            if (frag instanceof TabFragment)
                                ((TabFragment) frag).refresh();
                        }
                    }
                }
            });
    }

    /**
     * Shows the progress bar, then lets Artist.followToggle contact the server. The result string
     * is interpreted in the callback below.
     */
    public void onLikeClicked(View view) {
        mFollowProgress.setVisibility(View.VISIBLE);
        artist.followToggle(getContext(), new OnTaskCompleted<String>() {
            @Override
            public void onTaskCompleted(String result) {
                if (mFollowProgress != null)
                    mFollowProgress.setVisibility(View.GONE);
                // An empty or null result is treated as a connection failure. isAdded prevents a
                // toast after the fragment is detached.
                if (TextUtils.isEmpty(result)) {
                    if (isAdded())
                        Toast.makeText(getContext(), getString(R.string.msg_connection_error),
                                Toast.LENGTH_LONG).show();
                } else {
                    // a numeric response means success; anything else is an error message
                    try {
                        Long.valueOf(result);
                        // On success, the artist is written back to the arguments and the button
                        // is redrawn from its follow state.
                        getArguments().putParcelable("artist_parcel_extra", artist);
                        if (isAdded()) setupFollowButton();
                    } catch (NumberFormatException e) {
                        if (isAdded())
                            Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Shares the artist's URL as plain text through a system chooser, with a subject built from
     * the artist's name.
     */
    public void onShareClicked(View view) {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = artist.getUrl();
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                getString(R.string.act_share_artist, artist.getName()));
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.act_share_with)));
    }
}
