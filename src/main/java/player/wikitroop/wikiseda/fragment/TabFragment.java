/*
 * Shows one Tab's items in a RecyclerView, finding the Tab by the tag that newInstance stores in
 * the arguments. initialize wires the list, swipe gestures that step through the filter tabs, and
 * pull-to-refresh. It also adds extras by tab type: a sync menu for playlists, a title bar and
 * scroll-to-current for the playing queue, and a search bar for downloads. onResume and onPause
 * register and unregister broadcast receivers as matched pairs, and onResume recomputes the sync
 * state that drives the menu icon. A refresh requested before the Tab exists is remembered and run
 * at the end of initialize.
 */
package player.wikitroop.wikiseda.fragment;

import android.Manifest;
import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import player.wikitroop.wikiseda.MyApplication;
import player.wikitroop.wikiseda.R;
import player.wikitroop.wikiseda.account.backend.UserInfo;
import player.wikitroop.wikiseda.components.RecyclerAdapter;
import player.wikitroop.wikiseda.components.customized.OnSwipeTouchListener;
import player.wikitroop.wikiseda.components.customized.RecyclerViewBottomOffset;
import player.wikitroop.wikiseda.components.customized.TouchableFrameLayout;
import player.wikitroop.wikiseda.memory.MemoryReference;
import player.wikitroop.wikiseda.memory.Tab;
import player.wikitroop.wikiseda.sql.DBHelper;
import player.wikitroop.wikiseda.sql.Playlist;
import player.wikitroop.wikiseda.sql.PlaylistDao;

/**
 * The fragment counts as initialized once mTab is resolved, so public entry points such as search
 * and refresh check mTab before touching it.
 */
public class TabFragment extends BaseFragment {

    private RecyclerView mRecyclerView;
    private RecyclerAdapter mAdapter;
    /**
     * Written by setSyncState in onResume and by the playlist receiver; read when the menu is
     * prepared and when the sync item is tapped.
     */
    private Playlist.SYNC mSyncState;

    /**
     * Kept so onPause can unregister the same receiver instance that the Tab handed back in
     * onResume.
     */
    private BroadcastReceiver mTabChangeReceiver;
    /**
     * Created only for PLAYLIST tabs and null for every other type, which is why registering and
     * unregistering it are both guarded.
     */
    private BroadcastReceiver mPlaylistReceiver;

    private Tab mTab;

    /**
     * Set by refresh when it runs before mTab exists; initialize checks it at the end and replays
     * a soft refresh.
     */
    private boolean mRefreshRequested = false;

    /**
     * The tag goes into the fragment arguments rather than a field, so initialize can still
     * resolve the Tab after the framework recreates the fragment.
     */
    public static TabFragment newInstance(String tabTag) {
        TabFragment fragment = new TabFragment();
        Bundle args = new Bundle();
        args.putString("tab_id", tabTag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean isInitialized() {
        return (this.mTab != null);
    }

    @Override
    public void initialize() {

        // If the base class says the fragment cannot initialize yet, nothing is wired and mTab
        // stays null, so later refresh calls are deferred through mRefreshRequested.
        if(!canInitialize())
            return;

        final View view = getView();
        final Context context = getContext();
        final String tag = getArguments().getString("tab_id");
        // An unknown tag leaves mTab null and returns after logging, so no views are wired and
        // setInitFlag is never reached.
        this.mTab = MemoryReference.getInstance().getTabByTag(tag);

        if(this.mTab == null) {
            Log.e(MyApplication.getTag(), "TabFragment created without data!!!");
            return;
        }

        if(this.mTab.getType()== Tab.TYPE.PLAYLIST) {
            this.mPlaylistReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Playlist.SYNC state = (Playlist.SYNC)intent.getSerializableExtra("playlist_sync_state");
                    // An UNSYNCHED broadcast that arrives while a sync is running is ignored, so
                    // the spinner is not swapped for the problem icon mid-sync. Any other state is
                    // stored, and invalidating the menu re-runs onPrepareOptionsMenu.
                    if(!(mSyncState == Playlist.SYNC.SYNCHING && state == Playlist.SYNC.UNSYNCHED)) {
                        mSyncState = state;
                        getActivity().supportInvalidateOptionsMenu();
                    }
                }
            };
        }

        final TabLayout filterTabs = (TabLayout) view.findViewById(R.id.filter_tabs);
        this.mTab.setFilterTabs(filterTabs);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        final SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        TouchableFrameLayout swiper = (TouchableFrameLayout) view.findViewById(R.id.list_container);


        if(swiper!=null) {
            // Swiping right selects the previous filter tab and swiping left selects the next. At
            // either end it returns false, leaving the gesture unconsumed: with three tabs and
            // index 2 selected, a left swipe tests 3 < 3 and does nothing.
            swiper.setOnSwipeListener(new OnSwipeTouchListener(getContext()) {
                @Override
                public boolean onSwipeRight() {
                    int selected = filterTabs.getSelectedTabPosition();
                    if (selected - 1 >= 0) {
                        TabLayout.Tab prev = filterTabs.getTabAt(selected - 1);
                        if (prev != null) {
                            prev.select();
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public boolean onSwipeLeft() {
                    int selected = filterTabs.getSelectedTabPosition();
                    if (selected + 1 < filterTabs.getTabCount()) {
                        TabLayout.Tab next = filterTabs.getTabAt(selected + 1);
                        if (next != null) {
                            next.select();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        // Tells the RecyclerView that adapter content changes do not alter its own size, so it can
        // skip a full layout pass on updates.
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(layoutManager);

        mAdapter = new RecyclerAdapter(this.mTab, mRecyclerView, this);

        mRecyclerView.setAdapter(mAdapter);

        mAdapter.setEmptyView(view.findViewById(R.id.tv_list_empty));

        // Every type except WEB gets a bottom offset decoration. The dimension is already in
        // pixels and the cast truncates it, so 56.7 becomes 56.
        if(this.mTab.getType()!= Tab.TYPE.WEB) {
            float offsetPx = getResources().getDimension(R.dimen.bottom_offset_dp);
            RecyclerViewBottomOffset bottomOffsetDecoration =
                    new RecyclerViewBottomOffset((int) offsetPx);
            mRecyclerView.addItemDecoration(bottomOffsetDecoration);
        }

        if (swipeRefresh != null) {
            // Pull-to-refresh forces a hard refresh and clears the spinner right after
            // refresh(true) returns.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh(true);
                    swipeRefresh.setRefreshing(false);
                }
            });
        }

        // Enables onCreateOptionsMenu for this fragment; only PLAYLIST tabs actually add items
        // there.
        setHasOptionsMenu(true);

        // Replays a refresh that was requested before mTab existed, now that the adapter is set.
        if(this.mRefreshRequested) {
            refresh();
        }

        // The playing-queue tab shows a status-bar-height spacer on KitKat and later. It also
        // shows a title bar whose navigation icon acts as Back, and scrolls to the current item.
        if (this.mTab.getType() == Tab.TYPE.PLAYING) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                View topPadding = view.findViewById(R.id.top_padding);
                setPadding(topPadding);
            }

            Toolbar titleBar = (Toolbar) view.findViewById(R.id.top_title_bar);
            titleBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
            titleBar.setVisibility(View.VISIBLE);
            this.mAdapter.scrollToPlayingItem();
        }

        if (this.mTab.getType() == Tab.TYPE.DOWNLOADED) {
            setFilterSearch();
        }

        setInitFlag(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_layout, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only playlist tabs contribute the sync item; other tab types add nothing to the menu.
        if(this.mTab.getType() == Tab.TYPE.PLAYLIST) {
            inflater.inflate(R.menu.fragment_playlist_synch, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    private void setFilterSearch() {

        final EditText searchView = (EditText)this.getView().findViewById(R.id.sv_filter);
        final ImageView searchSubmit = (ImageView)this.getView().findViewById(R.id.iv_filter_submit);
        final Toolbar searchBar = (Toolbar) this.getView().findViewById(R.id.search_bar);

        // The stored query is put back before any listener is attached, so restoring the text does
        // not trigger another search.
        String query = this.mTab.getSearchQuery();
        if (!TextUtils.isEmpty(query)) {
            searchView.setText(query);
        }

        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consumed = false;
                // Only the IME search action is consumed, and empty text is passed as null. Moving
                // focus to the search bar takes it off the field, which lets the focus listener
                // below hide the keyboard.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String query = String.valueOf(v.getText());
                    if(TextUtils.isEmpty(query))
                        query = null;
                    mTab.searchQuery(query);
                    getView().findViewById(R.id.search_bar).requestFocus();
                    consumed = true;
                }
                return consumed;
            }
        });

        // Each keystroke also searches, so the list filters as the user types, with empty text
        // again passed as null.
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String query = String.valueOf(charSequence);
                if(TextUtils.isEmpty(query))
                    query = null;
                mTab.searchQuery(query);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The submit icon repeats the IME search path: it reads the field, maps empty text to
        // null, searches and moves focus away.
        searchSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView searchView = (TextView)TabFragment.this.getView().findViewById(R.id.sv_filter);
                String query = String.valueOf(searchView.getText());
                if(TextUtils.isEmpty(query))
                    query = null;
                mTab.searchQuery(query);
                getView().findViewById(R.id.search_bar).requestFocus();
            }
        });

        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Hides the soft keyboard only when the field loses focus.
                if (!hasFocus) {
                    InputMethodManager imm =  (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        searchBar.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // With no account, a toast is shown and false is returned. Otherwise automatic sync is
        // switched on if no sync is active, and a running sync only gets a toast.
        if (item.getItemId() == R.id.menu_item_sync) {
            Account account = UserInfo.getAccount();
            if (account == null) {
                Toast.makeText(getContext(), getContext().getString(R.string.msg_not_logged), Toast.LENGTH_LONG).show();
                result = false;
            } else {
                if (!ContentResolver.isSyncActive(account, "player.wikitroop.wikiseda.provider")) {
                    ContentResolver.setSyncAutomatically(account, "player.wikitroop.wikiseda.provider", true);
                }
                if (this.mSyncState == Playlist.SYNC.SYNCHING) {
                    Toast.makeText(getContext(), getContext().getString(R.string.msg_sync_inprogress), Toast.LENGTH_LONG).show();
                } else {
                    // Any pending sync is cancelled before a new one is requested, so a fresh sync
                    // starts with an empty extras bundle.
                    ContentResolver.cancelSync(account, "player.wikitroop.wikiseda.provider");
                    ContentResolver.requestSync(account, "player.wikitroop.wikiseda.provider", new Bundle());
                }

            }
        } else {
            // Every other item is left to the superclass, which decides the return value.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The sync item exists only when the playlist menu was inflated, so this does nothing on
        // other tab types.
        MenuItem sync = menu.findItem(R.id.menu_item_sync);
        if (sync != null) {
            // SYNCHING shows a progress action view. SYNCHED shows the plain icon. UNSYNCHED and
            // SYNCERROR show the problem icon. Each of the other cases clears the action view so a
            // previous spinner goes away.
            switch (this.mSyncState) {
                case SYNCHING:
                    sync.setIcon(R.drawable.sync);
                    MenuItemCompat.setActionView(sync, R.layout.refresh_action_view);
                    break;
                case SYNCHED:
                    MenuItemCompat.setActionView(sync,null);
                    sync.setIcon(R.drawable.sync);
                    break;
                case UNSYNCHED:
                case SYNCERROR:
                    MenuItemCompat.setActionView(sync,null);
                    sync.setIcon(R.drawable.sync_problem);
                    break;
            }
        }
    }

    /**
     * Before initialization this does nothing; unlike refresh, the query is not saved for later.
     */
    public void search(String query) {
        if(this.mTab != null)
            this.mTab.searchQuery(query);
    }

    public void refresh() { refresh(false); }

    /**
     * Filter tabs are refreshed and sync runs on every call. A hard refresh always reloads fully,
     * while a soft one reloads only when the list is empty and otherwise resets items from the
     * database. Before mTab exists, the call only sets mRefreshRequested.
     */
    public void refresh(boolean hard) {
        if (this.mTab != null) {
            this.mTab.refreshTabs();
            this.mTab.sync();
            if(hard) {
                this.mTab.refresh();
            } else {
                if (this.mTab.getItems().isEmpty()) {
                    this.mTab.refresh();
                } else {
                    this.mTab.resetDbItems();
                }
            }
            if (this.mTab.getType() == Tab.TYPE.PLAYING && this.mAdapter != null) {
                this.mAdapter.scrollToPlayingItem();
            }
        } else {
            this.mRefreshRequested = true;
        }

        Log.i(MyApplication.getTag(), "refresh called!!!!");
    }

    /**
     * The state starts as SYNCHED, becomes UNSYNCHED if any Playlist row has Synched false, and
     * becomes SYNCHING if a sync is active, which overrides the rest. For example, two unsynced
     * playlists with no active sync give UNSYNCHED, and the same with an active sync gives
     * SYNCHING.
     */
    private void setSyncState() {
        this.mSyncState = Playlist.SYNC.SYNCHED;
        List<Playlist> playlists = DBHelper.getInstance().getPlaylistTable().queryBuilder().where(PlaylistDao.Properties.Synched.eq(false)).list();
        if (playlists != null && !playlists.isEmpty())
            this.mSyncState = Playlist.SYNC.UNSYNCHED;

        if (UserInfo.getAccount() != null) {
            Account account = UserInfo.getAccount();
            // Automatic sync is switched on for the account whenever it is found off.
            if (!ContentResolver.getSyncAutomatically(account, "player.wikitroop.wikiseda.provider"))
                ContentResolver.setSyncAutomatically(account, "player.wikitroop.wikiseda.provider", true);

            if (ContentResolver.isSyncActive(account, "player.wikitroop.wikiseda.provider"))
                this.mSyncState = Playlist.SYNC.SYNCHING;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The sync state is recomputed on every resume, because broadcasts sent while paused were
        // missed with the receiver unregistered.
        setSyncState();

        if (this.mAdapter != null) {
            this.mAdapter.notifyDataSetChanged();
            this.mAdapter.setBroadcast(getContext());
        }

        if(this.mTab!=null) {
            // The Tab registers its own receiver and returns it, and it is stored so onPause can
            // unregister that exact instance.
            this.mTabChangeReceiver = this.mTab.setBroadcast(getContext());
        } else {
            Log.i(MyApplication.getTag(), "Tab is null in onResume()");
        }

        if(this.mPlaylistReceiver!=null)
            getContext().registerReceiver(this.mPlaylistReceiver, new IntentFilter(Playlist.PLAYLIST_CHANGED));

        if(getView()!=null) {
            TabLayout orderTab = (TabLayout) getView().findViewById(R.id.filter_tabs);
            int selectedTab = orderTab.getSelectedTabPosition();
            // The order tab remembered by the Tab is selected again if the TabLayout shows a
            // different one. Without a Tab it falls back to index 0.
            int selectedFilterTab = this.mTab==null ? 0 : this.mTab.getSelectedOrderTab();

            Log.i(MyApplication.getTag(), this.mTab==null ? "null Tab" : this.mTab.getTag() + " current selecting tab " + selectedTab);

            // The stored index must lie within the current tab count: a stored index of 2 with
            // only two tabs is skipped.
            if(selectedFilterTab != selectedTab && orderTab.getTabCount() > selectedFilterTab) {
                TabLayout.Tab parentTab = orderTab.getTabAt(selectedFilterTab);
                if (parentTab != null) {
                    parentTab.select();
                    Log.i(MyApplication.getTag(), this.mTab==null ? "null Tab" : this.mTab.getTag() + " from fragment selecting tab " + selectedFilterTab);
                }
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Unregisters everything onResume registered, in the same guarded way, so each register is
        // matched by an unregister.
        if (this.mAdapter != null)
            this.mAdapter.unsetBroadcast(getContext());

        if(this.mTabChangeReceiver!=null)
            getContext().unregisterReceiver(this.mTabChangeReceiver);

        if(this.mPlaylistReceiver!=null)
            getContext().unregisterReceiver(this.mPlaylistReceiver);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the WRITE_EXTERNAL_STORAGE result is acted on; other permissions in the same
        // callback are ignored.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        for (int i = 0; i < permissions.length; i++) {
            if (permission.equals(permissions[i])) {
                // Integer division drops the last digit of the request code, so a code of 57
                // downloads adapter position 5.
                int result = grantResults[i];
                if (result == PackageManager.PERMISSION_GRANTED) {
                    // the request code carries the item position times ten
                    this.mAdapter.download(requestCode/10);
                }
            }
        }
    }

    private void setPadding(View viewPadding) {

        // The platform's status_bar_height dimension is looked up by name. If it is not found, the
        // height stays 0 and the spacer has no height.
        int result = 0;
        Context context = MyApplication.getSharedContext();
        Resources res = context.getResources();
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }

        // The spacer takes the full width and the status bar's height, is filled with the dark
        // primary color, and is made visible.
        viewPadding.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, result));
        viewPadding.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        viewPadding.setVisibility(View.VISIBLE);
    }
}
