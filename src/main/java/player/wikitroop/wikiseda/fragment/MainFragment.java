/*
 * Builds the player's main screen. It has a toolbar with a navigation drawer and search, a
 * carousel of promotional slides above a pager, and seven tab pages: home, songs, albums, artists,
 * downloads, played and playlists. setupViewPager registers one Tab per page in the shared
 * MemoryReference store and keeps the returned tags so onDestroy can remove them. It also wires
 * page changes so the visible TabFragment refreshes. The drawer, ChangeToPage and the hidden
 * TabLayout all address pages by the same index order. When no slides are cached, they are fetched
 * over the network into mSlides and rebuilt into the slider by loadSlides; onPause stops the
 * cycling and onResume restarts it or reloads the slides.
 */
package player.wikitroop.wikiseda.fragment;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import player.wikitroop.wikiseda.PlayerActivity;
import player.wikitroop.wikiseda.R;
import player.wikitroop.wikiseda.SettingsActivity;
import player.wikitroop.wikiseda.account.backend.UserInfo;
import player.wikitroop.wikiseda.components.ViewPagerAdapter;
import player.wikitroop.wikiseda.components.customized.SwipeControlViewPager;
import player.wikitroop.wikiseda.memory.MemoryReference;
import player.wikitroop.wikiseda.memory.Slide;
import player.wikitroop.wikiseda.memory.Tab;
import player.wikitroop.wikiseda.misc.OnTaskCompleted;
import player.wikitroop.wikiseda.mp3player.PlayerHelper;
import player.wikitroop.wikiseda.sql.Album;
import player.wikitroop.wikiseda.sql.DbObject;
import player.wikitroop.wikiseda.sql.Song;
import player.wikitroop.wikiseda.web.AsyncRequest;
import player.wikitroop.wikiseda.web.JSONParser;

/**
 * Hosts the pager and the drawer, and is itself the drawer's item listener, registered in
 * onActivityCreated.
 */
public class MainFragment extends Fragment implements NavigationView.OnNavigationItemSelectedListener {
    private ActionBarDrawerToggle mToggle;
    private DrawerLayout mDrawer;
    private TabLayout tabLayout;
    /**
     * Created only in onActivityCreated; onResume and ChangeToPage check it for null because they
     * may run when it is unset.
     */
    private SwipeControlViewPager viewPager;
    private SliderLayout mSliderLayout;
    /**
     * Slides parsed from the last successful fetch. A non-empty list lets onResume rebuild the
     * carousel without another request.
     */
    private List<Slide> mSlides;
    /**
     * Position reported by the latest onPageScrolled call; the idle handler and the panel listener
     * read it to find the page to refresh.
     */
    private int mCurrTabIndex = 0;
    /**
     * True while the pager sits between two pages (non-zero scroll offset). A delayed refresh
     * checks it when it runs, so a refresh queued before a new scroll is skipped.
     */
    private boolean mDontLoadList = false;
    /**
     * Tags returned by MemoryReference.addTab for this fragment's seven tabs, in creation order;
     * onDestroy uses them to drop those entries from the shared store.
     */
    private List<String> mTabTags;

    /**
     * Page constants whose ordinal is the pager index, so their order must match the adapter order
     * in setupViewPager: home, song, album, artist, downloads, played, playlist.
     */
    public enum PAGE{
        HOME,
        SONG,
        ALBUM,
        ARTIST,
        DOWNLOADS,
        PLAYED,
        PLAYLIST,
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Options menu callbacks are only delivered to a fragment that declares it has a menu, so
        // this must be set for the search and sync items to appear.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // All lookups below need the inflated layout, which exists by now because onCreateView
        // returned it.
        View view = getView();
        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mDrawer = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        // The toggle draws the drawer icon on the toolbar; syncState makes the icon match whether
        // the drawer is currently open.
        mToggle = new ActionBarDrawerToggle(getActivity(), mDrawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawer.addDrawerListener(mToggle);
        mToggle.syncState();
        final NavigationView navigationView = (NavigationView) view.findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        viewPager = (SwipeControlViewPager) view.findViewById(R.id.viewpager);
        // Must run after the drawer is set up because setupViewPager sets the action bar title and
        // looks up the player panel in this same view.
        setupViewPager(viewPager);
        mSliderLayout = (SliderLayout) view.findViewById(R.id.slider);
        // Invisible indicator dots, so only the slide images are shown.
        mSliderLayout.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // The tab strip stays hidden but is still linked to the pager, because
        // onNavigationItemSelected switches pages by selecting its tabs by index.
        tabLayout.setVisibility(View.GONE);
        tabLayout.setupWithViewPager(viewPager);
        // The drawer header shows the user's name only when one is known; otherwise the layout's
        // default text stays.
        if (!TextUtils.isEmpty(UserInfo.getName())){
            final TextView nav_user = (TextView) navigationView.getHeaderView(0)
                    .findViewById(R.id.nav_bar_textView);
            nav_user.setText(UserInfo.getName());
        }
        // The root view must be focusable and focused to receive key events, which is how the back
        // key below is caught.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back closes an open drawer first; only when the drawer is closed does it reach
                // the activity. Both the press and the release are consumed, so the action runs
                // once.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() != KeyEvent.ACTION_UP)
                        return true; // the press acts once, when the key is released
                    // Looked up again through getView rather than the mDrawer field; both refer to
                    // the same layout id.
                    DrawerLayout drawer = (DrawerLayout) getView().findViewById(R.id.drawer_layout);
                    if (drawer.isDrawerOpen(GravityCompat.START)) {
                        drawer.closeDrawer(GravityCompat.START);
                    } else {
                        getActivity().onBackPressed();
                    }
                    return true;
                }
                // Keys other than back are not consumed, so normal handling continues.
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        // Returning to the screen re-reads the current tab and restores the title, because the
        // tab's data or another screen's title may have changed meanwhile.
        super.onResume();
        if (viewPager != null){
            PagerAdapter adapter = viewPager.getAdapter();
            if (adapter instanceof ViewPagerAdapter){
                // instantiateItem is used here to get the fragment that the adapter holds for the
                // current page, so it can be refreshed.
                Object frag = adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                if (frag instanceof TabFragment){
                    ((TabFragment) frag).refresh();
                }
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(adapter.getPageTitle(viewPager.getCurrentItem()));
            }
            if (mSliderLayout != null){
                try{
                    // If the slider already has a slide and slides are cached, only cycling needs
                    // restarting, and the early return skips reloading. Any exception from the
                    // slider query is swallowed and falls through to a rebuild.
                    if (mSliderLayout.getCurrentSlider() != null && mSlides != null && ! mSlides.isEmpty()){
                        mSliderLayout.startAutoCycle();
                        return;
                    }
                } catch (Exception e) {
                }
                // A cached list is rebuilt locally; with no cache (first start, or a fetch that
                // returned nothing) a network request is made instead.
                if (mSlides != null && ! mSlides.isEmpty()){
                    loadSlides();
                } else {
                    fetchSlides();
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Cycling is stopped while the fragment is not visible; onResume starts it again.
        super.onPause();
        if (mSliderLayout != null) {
            mSliderLayout.stopAutoCycle();
        }
    }

    @Override
    public void onDestroy() {
        // Removes only this fragment's tab entries, so the shared MemoryReference store does not
        // keep tabs from a destroyed screen.
        super.onDestroy();
        if (mTabTags != null){
            for (String tag : mTabTags){
                MemoryReference.getInstance().removeTab(tag);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // The search view sends queries to PlayerActivity through its searchable configuration. A
        // veil view covers the content while search is open, and the sync item and up arrow are
        // hidden then and restored when search ends.
        inflater.inflate(R.menu.main, menu);
        // Search Settings
        SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
        final MenuItem searchItem = menu.findItem(R.id.menu_item_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Without this the expanded search view is capped at its default width instead of filling
        // the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        ComponentName cn = new ComponentName(getContext(), PlayerActivity.class);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(cn));
        // The veil is optional in the layout; if it is absent, closing search can still happen
        // through the close listener.
        View veil = getView().findViewById(R.id.v_veil);
        if (veil != null) {
            // Touching the veil hides the keyboard, collapses search, hides the veil and restores
            // the sync item and drawer icon. Returning true consumes the touch so it does not
            // reach the content under the veil.
            veil.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getContext().
                            getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().
                            getWindowToken(), 0);
                    if (searchItem != null) {
                        searchView.onActionViewCollapsed();
                        v.setVisibility(View.GONE);
                        MenuItem synch = menu.findItem(R.id.menu_item_sync);
                        if (synch != null) {
                            synch.setVisible(true);
                        }
                        mToggle.syncState();
                        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        return true;
                    }
                    return false;
                }
            });
        }
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Same restore as the veil touch, for when the user closes search with the search
                // view's own button. Returning false leaves the search view's default close
                // handling in place.
                getView().findViewById(R.id.v_veil).setVisibility(View.GONE);
                MenuItem synch = menu.findItem(R.id.menu_item_sync);
                if (synch != null) {
                    synch.setVisible(true);
                }
                mToggle.syncState();
                ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                return false;
            }
        });
        // Both callbacks return false, so the search view keeps its default behaviour and submits
        // through the searchable configuration set above.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        // Opening search shows the veil, hides the sync item and turns off the up indicator; the
        // veil touch and close listeners undo all three.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuItem synch = menu.findItem(R.id.menu_item_sync);
                if (synch != null) {
                    synch.setVisible(false);
                }
                getView().findViewById(R.id.v_veil).setVisibility(View.VISIBLE);
                ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each drawer entry selects the tab at the same index as the adapter order, e.g. nav_album
     * selects tab 2, the album page. Settings opens a separate activity and changes no page. The
     * drawer is closed in every case, and returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.nav_home) {
            tabLayout.getTabAt(0).select();
        } else if (id == R.id.nav_song) {
            tabLayout.getTabAt(1).select();
        } else if (id == R.id.nav_album) {
            tabLayout.getTabAt(2).select();
        } else if (id == R.id.nav_artist) {
            tabLayout.getTabAt(3).select();
        } else if (id == R.id.nav_downloaded) {
            tabLayout.getTabAt(4).select();
        } else if (id == R.id.nav_played) {
            tabLayout.getTabAt(5).select();
        } else if (id == R.id.nav_playlist) {
            tabLayout.getTabAt(6).select();
        } else if (id == R.id.nav_settings) {
            Intent intent = new Intent(getContext(), SettingsActivity.class);
            startActivity(intent);
        }
        DrawerLayout drawer = (DrawerLayout) getView().findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Creates seven Tab records in MemoryReference, each wrapped in a TabFragment by its tag. Home
     * points at a fixed endpoint; song, album and artist share one endpoint and differ by the
     * "type" property and their list of "order" choices. Downloads, played and playlists use local
     * Tab types. The pager listener then refreshes each page when scrolling settles.
     */
    private void setupViewPager(SwipeControlViewPager viewPager){
        final ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        String sHome = getResources().getString(R.string.title_tab_home);
        String sArtist = getResources().getString(R.string.title_tab_artist);
        String sSong = getResources().getString(R.string.title_tab_song);
        String sAlbum = getResources().getString(R.string.title_tab_album);
        String sDownloads = getResources().getString(R.string.title_tab_downloaded);
        String sPlayed = getResources().getString(R.string.title_tab_played);
        String sPlaylists = getResources().getString(R.string.title_tab_playlist);
        MemoryReference memRef = MemoryReference.getInstance();
        String tabTag;
        mTabTags = new ArrayList<>();
        TabFragment latest = null;
        // Each addTab returns the tag used both to look the tab up and to build its fragment;
        // every tag is saved for removal in onDestroy.
        tabTag = memRef.addTab(new Tab(sHome, "http://www.musicportal.example/dapp/getnewcases", null, null,
                null, "query"));
        mTabTags.add(tabTag);
        Tab first = memRef.getTabByTag(tabTag);
        // Only the home tab is loaded up front, and only when it has no items yet, so it shows
        // content at once; the other tabs load when the pager refreshes them.
        if (first.getItems().isEmpty()){
            first.refresh();
        }
        latest = TabFragment.newInstance(tabTag);
        TabFragment artist;
        HashMap<String, String> artistProperties = new HashMap<>();
        List<Map.Entry<String, String>> artistOrderProperties = new ArrayList<>();
        artistProperties.put("type", "artist");
        // Artist offers a single "featured" order, while song and album each offer featured, new
        // and top.
        artistOrderProperties.add(new AbstractMap.SimpleEntry<>("featured",
                getString(R.string.title_sub_tab_featured)));
        Tab artistTab = new Tab(sArtist, "http://www.musicportal.example/dapp/", artistProperties,
                "order", artistOrderProperties, "query");
        tabTag = memRef.addTab(artistTab);
        mTabTags.add(tabTag);
        artist = TabFragment.newInstance(tabTag);
        TabFragment song;
        HashMap<String, String> songProperties = new HashMap<>();
        List<Map.Entry<String, String>> songOrderProperties = new ArrayList<>();
        songProperties.put("type", "title");
        songOrderProperties.add(new AbstractMap.SimpleEntry<>("featured",
                getString(R.string.title_sub_tab_featured)));
        songOrderProperties.add(new AbstractMap.SimpleEntry<>("new",
                getString(R.string.title_sub_tab_new)));
        songOrderProperties.add(new AbstractMap.SimpleEntry<>("top",
                getString(R.string.title_sub_tab_top)));
        Tab songTab = new Tab(sSong, "http://www.musicportal.example/dapp/", songProperties,
                "order", songOrderProperties, "query");
        tabTag = memRef.addTab(songTab);
        mTabTags.add(tabTag);
        song = TabFragment.newInstance(tabTag);
        TabFragment album;
        HashMap<String, String> albumProperties = new HashMap<>();
        List<Map.Entry<String, String>> albumOrderProperties = new ArrayList<>();
        albumProperties.put("type", "album");
        albumOrderProperties.add(new AbstractMap.SimpleEntry<>("featured",
                getString(R.string.title_sub_tab_featured)));
        albumOrderProperties.add(new AbstractMap.SimpleEntry<>("new",
                getString(R.string.title_sub_tab_new)));
        albumOrderProperties.add(new AbstractMap.SimpleEntry<>("top",
                getString(R.string.title_sub_tab_top)));
        Tab albumTab = new Tab(sAlbum, "http://www.musicportal.example/dapp/", albumProperties,
                "order", albumOrderProperties, "query");
        tabTag = memRef.addTab(albumTab);
        mTabTags.add(tabTag);
        album = TabFragment.newInstance(tabTag);
        TabFragment download;
        Tab downloadsTab = new Tab(sDownloads, Tab.TYPE.DOWNLOADED);
        tabTag = memRef.addTab(downloadsTab);
        mTabTags.add(tabTag);
        download = TabFragment.newInstance(tabTag);
        TabFragment played;
        Tab playedTab = new Tab(sPlayed, Tab.TYPE.PLAYED);
        tabTag = memRef.addTab(playedTab);
        mTabTags.add(tabTag);
        played = TabFragment.newInstance(tabTag);
        TabFragment playlist;
        Tab playlistsTab = new Tab(sPlaylists, Tab.TYPE.PLAYLIST);
        tabTag = memRef.addTab(playlistsTab);
        mTabTags.add(tabTag);
        playlist = TabFragment.newInstance(tabTag);
        // Adapter order is home, song, album, artist, downloads, played, playlist. Artist was
        // created second but is added fourth, so this order, not the creation order, must match
        // PAGE and the drawer indices.
        adapter.addFragment(latest, sHome);
        ((PlayerActivity)getActivity()).getSupportActionBar().setTitle(sHome);
        adapter.addFragment(song, sSong);
        adapter.addFragment(album, sAlbum);
        adapter.addFragment(artist, sArtist);
        adapter.addFragment(download, sDownloads);
        adapter.addFragment(played, sPlayed);
        adapter.addFragment(playlist, sPlaylists);
        viewPager.setAdapter(adapter);
        viewPager.setPagingEnabled(false);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // The handler and pending runnable belong to this one listener, so each new idle state
            // can cancel the refresh queued before it.
            Handler handler = new Handler();
            Runnable refresh;
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mCurrTabIndex = position;
                // Any non-zero offset means the pager is between pages, e.g. offset 0.4 while
                // moving from page 1 to 2; an offset of 0 means it rests exactly on the page at
                // position.
                mDontLoadList = positionOffset != 0 || positionOffsetPixels != 0;
            }

            @Override
            public void onPageSelected(int position) {
                if (getView() != null){
                    ((NavigationView) getView().findViewById(R.id.nav_view)).getMenu().getItem(position).setChecked(true);
                    // The carousel belongs only to the home page and is hidden on every other
                    // page. On home it is shown only if the slider query does not throw; otherwise
                    // the exception is logged and the visibility stays as it was.
                    if (position != 0 && mSliderLayout != null){
                        mSliderLayout.setVisibility(View.GONE);
                    } else {
                        try{
                            mSliderLayout.getCurrentSlider();
                            mSliderLayout.setVisibility(View.VISIBLE);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Refresh waits for the pager to settle. Any refresh still pending is cancelled,
                // and the new one runs 200 ms later and only if no new scroll has begun. For
                // example, two idle states 100 ms apart give a single refresh, 200 ms after the
                // second.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    final Object frag = adapter.instantiateItem(viewPager, mCurrTabIndex);
                    if (frag instanceof TabFragment) {
                        if (refresh != null){
                            handler.removeCallbacks(refresh);
                        }
                        refresh = new Runnable() {
                            @Override
                            public void run() {
                                if (!mDontLoadList) {
                                    ((TabFragment) frag).refresh();
                                }
                            }
                        };
                        handler.postDelayed(refresh, 200);
                        // The title is updated at once, even though the list refresh is delayed.
                        if (((AppCompatActivity)getActivity()).getSupportActionBar() != null){
                            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(adapter.getPageTitle(mCurrTabIndex));
                        }
                    }
                }
            }
        });
        // The player panel may be missing from the layout. When present, starting to drag it
        // refreshes the current tab, using the index last reported by onPageScrolled.
        SlidingUpPanelLayout slideView = (SlidingUpPanelLayout) getView().findViewById(R.id.player_container);
        if (slideView != null){
            slideView.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                }

                @Override
                public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                    if (newState == SlidingUpPanelLayout.PanelState.DRAGGING){
                        Object frag = adapter.instantiateItem(viewPager, mCurrTabIndex);
                        if (frag instanceof TabFragment){
                            ((TabFragment) frag).refresh();
                        }
                    }
                }
            });
        }
    }

    /**
     * Moves to the page whose index equals the constant's ordinal, e.g. PAGE.ALBUM has ordinal 2
     * and shows the album tab. Does nothing before the pager exists.
     */
    public void ChangeToPage(PAGE page){
        if (viewPager != null){
            viewPager.setCurrentItem(page.ordinal());
        }
    }

    /**
     * Asynchronous request whose result arrives in the callback below. A null or empty array
     * changes nothing, so the next onResume fetches again. A parse that returns null hides the
     * carousel.
     */
    private void fetchSlides(){
        HashMap<String, String> properties = new HashMap<>();
        properties.put("songslide", " ");
        AsyncRequest asyncRequest = new AsyncRequest("http://www.musicportal.example/dapp/getnewcases",
                new OnTaskCompleted<JSONArray>() {
                    @Override
                    public void onTaskCompleted(JSONArray jsArr) {
                        if (jsArr != null && jsArr.length() != 0){
                            mSlides = JSONParser.parseSlides(jsArr);
                            // The response may arrive after the view is gone, so the view and
                            // isAdded are checked before touching the slider.
                            View view = getView();
                            if (view != null){
                                if (mSlides != null){
                                    loadSlides();
                                } else {
                                    if (isAdded() && mSliderLayout != null){
                                        mSliderLayout.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    }
                });
        asyncRequest.execute(properties);
    }

    /**
     * Rebuilds the carousel from mSlides: old slides are removed, and each new one gets its index
     * in a bundle so a click can map back to its Slide. For example, the third slide stores
     * position 2 and a click plays mSlides.get(2).
     */
    private void loadSlides(){
        if (mSliderLayout != null && isAdded()){
            mSliderLayout.removeAllSliders();
            int position = 0;
            for (Slide slide : mSlides){
                // Checked on each pass because the fragment can be detached during the loop;
                // building a view then would need a context that is no longer there.
                if (isAdded()){
                    DefaultSliderView sliderView = new DefaultSliderView(getContext());
                    sliderView.image(slide.getPoster());
                    Bundle data = new Bundle();
                    data.putInt("position", position++);
                    sliderView.bundle(data);
                    sliderView.setScaleType(BaseSliderView.ScaleType.FitCenterCrop);
                    sliderView.setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                        @Override
                        public void onSliderClick(BaseSliderView slider) {
                            int position = slider.getBundle().getInt("position");
                            // The size check guards against mSlides having been replaced by a
                            // shorter list since the slider was built.
                            if (mSlides != null && mSlides.size() > position){
                                DbObject slideData = mSlides.get(position).getData();
                                if (slideData != null){
                                    // An album slide starts playback only if it has songs; any
                                    // other data type is handed to the player directly, starting
                                    // at index 0.
                                    if (slideData instanceof Album){
                                        List<Song> songs = ((Album) slideData).getAlbum_songs();
                                        if (songs != null && !songs.isEmpty()){
                                            PlayerHelper.playPlaylist(slideData, 0, getContext());
                                        }
                                    } else {
                                        PlayerHelper.playPlaylist(slideData, 0, getContext());
                                    }
                                }
                            }
                        }
                    });
                    mSliderLayout.addSlider(sliderView);
                }
            }
            // Shown only when the home page is current, matching the rule in onPageSelected.
            if(viewPager != null && viewPager.getCurrentItem() == 0){
                mSliderLayout.setVisibility(View.VISIBLE);
            }
            // Cycles through slides with both the delay and the interval set to 10000 ms.
            mSliderLayout.startAutoCycle(10000, 10000, true);
            try{
                // Resets to the first slide after rebuilding; any exception from the slider here
                // is logged and not rethrown.
                if (mSliderLayout.getCurrentPosition() != 0){
                    mSliderLayout.setCurrentPosition(0);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}
