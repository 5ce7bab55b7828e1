/*
 * Keeps the list of DbObject items shown under one tab and rebuilds it from the source its TYPE
 * picks: WEB tabs fetch numbered pages through AsyncRequest, while the other types read songs,
 * albums or playlists through DBHelper's greenDAO tables or MemoryReference's player list. Changes
 * to the list go through setItems or addItems, which drop nulls and duplicate ids and keep
 * itemsIdMap (id to index) in step, and are reported to an OnTabItemListener. A TabLayout handed
 * to setFilterTabs supplies the sort order, playlist or song/album filter, and resetDbItems reads
 * its selection for DOWNLOADED, PLAYED and PLAYLIST tabs, so it must be bound before those reload.
 * Per-order and per-search caches let a WEB tab restore earlier items and page counters when
 * switching back. While no listener is attached, notifications are skipped and a flag makes sync()
 * replay one restart later.
 */
package player.wikitroop.wikiseda.memory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

import player.wikitroop.wikiseda.MyApplication;
import player.wikitroop.wikiseda.R;
import player.wikitroop.wikiseda.misc.OnTabItemListener;
import player.wikitroop.wikiseda.misc.OnTaskCompleted;
import player.wikitroop.wikiseda.sql.Album;
import player.wikitroop.wikiseda.sql.AlbumDao;
import player.wikitroop.wikiseda.sql.DBHelper;
import player.wikitroop.wikiseda.sql.DbObject;
import player.wikitroop.wikiseda.sql.Playerlist;
import player.wikitroop.wikiseda.sql.Playlist;
import player.wikitroop.wikiseda.sql.PlaylistDao;
import player.wikitroop.wikiseda.sql.Song;
import player.wikitroop.wikiseda.sql.SongDao;
import player.wikitroop.wikiseda.web.AsyncRequest;
import player.wikitroop.wikiseda.web.JSONParser;

public class Tab {

    /**
     * WEB tabs page through a remote list; every other type is rebuilt locally by resetDbItems,
     * from the database or, for PLAYING, from MemoryReference's player list.
     */
    public enum TYPE {
        WEB, DOWNLOADED, PLAYING, PLAYED, PLAYLIST, ALBUM
    }
    /**
     * Album id read by resetDbItems for ALBUM tabs; set only by the three-argument constructor.
     */
    private Long mKey;
    private String tag;
    private List<DbObject> items;
    private AsyncTask<Map<String, String>, Integer, JSONArray> mLoadingRequest;
    /**
     * Set by isListening whenever a notification had to be skipped for lack of a listener; sync
     * clears it after replaying onItemsRestarted.
     */
    private boolean unsync;
    private OnTabItemListener mItemsListener;
    private String mUrl;
    /**
     * Next page number to request; starts at 1, goes up by one after each non-empty parsed
     * response and is reset to 1 by resetWebItems.
     */
    private int page;
    private Map<String, String> mProperties;
    /**
     * Maps an item id to its index in items; addItems fills it, removeItem shifts it, and it is
     * rebuilt whenever items is replaced.
     */
    private Map<Long, Integer> itemsIdMap;
    private TYPE type;
    private TabLayout mFilterTabView;
    private String mOrderKeyProperty, mSearchKeyProperty, mSearchProperty;
    private List<Map.Entry<String, String>> mOrderProperties;
    /**
     * Items last shown for each search query (null key for no query), with the page reached kept
     * in mSearchPages.
     */
    private Map<String, List<DbObject>> mSearchcache;
    /**
     * Id-to-instance pool so a reloaded object with a known id is swapped for the instance already
     * held; null for database tabs, which makes addItems skip pooling.
     */
    private Map<Long, DbObject> cachedItemsPool;
    /**
     * Items and page saved per order tab position, so returning to an order already loaded
     * restores it without a request.
     */
    private Map<Integer, List<DbObject>> mOrderCache;
    private Map<Integer, Integer> mOrderPages;
    private Map<String, Integer> mSearchPages;
    /**
     * Wall-clock millis after which checkRefresh reloads a WEB tab.
     */
    private long refreshTime;
    /**
     * Position of the order tab whose items are currently shown.
     */
    private int mSelectedOrder;

    /**
     * Builds a WEB tab with no initial search text.
     */
    public Tab(String tag, String url, Map<String, String> properties, String orderProperty, List<Map.Entry<String, String>> orderProperties, String searchKey) {
        this(tag, url, properties, orderProperty, orderProperties, searchKey, null);
    }
    /**
     * WEB tab: mOrderProperties gives the value sent under orderProperty for each order tab
     * position, and searchKey names the request parameter that carries the search text.
     */
    public Tab(String tag, String url, Map<String, String> properties, String orderProperty, List<Map.Entry<String, String>> orderProperties, String searchKey, String searchProperty) {
        this.tag = tag;
        mUrl = url;
        items = new ArrayList<>();
        page = 1;
        mProperties = properties;
        mOrderKeyProperty = orderProperty;
        mOrderProperties = orderProperties;
        mSearchKeyProperty = searchKey;
        mSearchProperty = searchProperty;
        mOrderCache = new HashMap<>();
        mOrderPages = new HashMap<>();
        mSearchPages = new HashMap<>();
        cachedItemsPool = new HashMap<>();
        mSearchcache = new HashMap<>();
        mSelectedOrder = 0;
        itemsIdMap = new HashMap<>();
        type = TYPE.WEB;
        // First automatic reload is due ten minutes after construction.
        refreshTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10);
    }

    /**
     * Database-backed tab; items and every cache stay null, so getItems creates the list on first
     * use and addItems skips pooling.
     */
    public Tab(String tag, TYPE type) {
        this.tag = tag;
        this.type = type;
        itemsIdMap = new HashMap<>();
    }

    /**
     * Loads the database items at once; resetDbItems needs the filter TabLayout for DOWNLOADED,
     * PLAYED and PLAYLIST, so this constructor suits ALBUM and PLAYING tabs.
     */
    public Tab(String tag, TYPE type, Long key) {
        this(tag, type);
        mKey = key;
        resetDbItems();
    }

    /**
     * Returns whether a listener is attached; when none is, it also marks the tab unsynced so a
     * skipped notification is later replaced by one onItemsRestarted in sync.
     */
    private boolean isListening() {
        boolean listening = true;
        if (mItemsListener == null) {
            unsync = true;
            listening = false;
        }
        return listening;
    }

    /**
     * Called once a listener is attached: if updates were missed, sends a single onItemsRestarted
     * so the whole list is redrawn. Returns false only while updates were missed and still no
     * listener is set.
     */
    public boolean sync() {
        if (unsync && isListening()) {
            mItemsListener.onItemsRestarted();
            unsync = false;
        }
        return !unsync;
    }

    /**
     * True while a request started by asyncUpdate has not been cleared by its completion callback.
     */
    public boolean isLoading() {
        return mLoadingRequest != null;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Requests the next page for WEB tabs and does nothing when mUrl is empty. A request still
     * running is cancelled first, so only the latest one is meant to feed the list.
     */
    public void asyncUpdate() {
        if (!TextUtils.isEmpty(mUrl)) {
            if (mLoadingRequest != null) {
                mLoadingRequest.cancel(true);
            }
            if (isListening()) {
                mItemsListener.onLoadingStarted();
            }
            Map<String, String> params = new HashMap<>();
            params.put("page", String.valueOf(page));
            // The selected order tab picks which mOrderProperties key is sent; no filter view or
            // no selection (-1) falls back to the first entry.
            int orderSelected = 0;
            if (mFilterTabView != null) {
                orderSelected = mFilterTabView.getSelectedTabPosition();
            }
            if (orderSelected < 0) {
                orderSelected = 0;
            }
            if (!TextUtils.isEmpty(mOrderKeyProperty)) {
                params.put(mOrderKeyProperty, mOrderProperties.get(orderSelected).getKey());
            }
            // Search text is sent only when both the parameter name and the text are non-empty.
            if (!TextUtils.isEmpty(mSearchProperty) && !TextUtils.isEmpty(mSearchKeyProperty)) {
                params.put(mSearchKeyProperty, mSearchProperty);
            }
            // Fixed properties go in last, so they overwrite page, order or search values stored
            // under the same key.
            if (mProperties != null) {
                params.putAll(mProperties);
            }
            mLoadingRequest = new AsyncRequest(mUrl, new OnTaskCompleted<JSONArray>() {
                @Override
                public void onTaskCompleted(JSONArray jsArr) {
                    // The test reads the field at callback time, which a later asyncUpdate may
                    // already have replaced with a newer request.
                    if (mLoadingRequest == null || !mLoadingRequest.isCancelled()) {
                        // A reply whose first element reads as boolean true ends the callback
                        // here, leaving mLoadingRequest set and the listener without
                        // onLoadingFinished.
                        if (jsArr != null && jsArr.optBoolean(0)) {
                            return;
                        }
                        if (isListening()) {
                            mItemsListener.onLoadingFinished();
                        }
                        mLoadingRequest = null;
                        // A null reply counts as a failure and, through the else branch below,
                        // also as the end of the list; an empty array only reports onNoMoreToLoad.
                        if (jsArr == null && isListening()) {
                            mItemsListener.onFailedToLoad();
                        }
                        if (jsArr != null && jsArr.length() > 0) {
                            List<DbObject> items;
                            // The page counter advances only when the reply parses, so a parse
                            // failure asks for the same page on the next call.
                            if ((items = JSONParser.parseDbObjects(jsArr, false)) != null) {
                                update(items);
                                page++;
                            }
                        } else {
                            if (isListening()) {
                                mItemsListener.onNoMoreToLoad();
                            }
                        }
                    }
                }
            });
            MemoryReference.getInstance().changeActiveRequest(mLoadingRequest);
            mLoadingRequest.execute(params);
        }
    }

    /**
     * Appends a page and reports onItemsAdded(start, count) with the growth after deduplication: a
     * list of 20 plus a page of 10 holding 3 known ids reports (20, 7). Nothing is reported for an
     * empty page, since addItems then returns false.
     */
    private void update(List<DbObject> items) {
        int prevSize = getItems().size();
        boolean changed = addItems(items);
        int totalItems = getItems().size() - prevSize;
        if (changed && isListening()) {
            mItemsListener.onItemsAdded(prevSize, totalItems);
        }
    }

    /**
     * Creates the list lazily for database tabs built without loading; the new empty list also
     * resets the id map and is announced as a restart.
     */
    public List<DbObject> getItems() {
        if (items == null) {
            items = new ArrayList<>();
            itemsIdMap = new HashMap<>();
            if (isListening()) {
                mItemsListener.onItemsRestarted();
            }
        }
        return items;
    }

    /**
     * Appends items after deduplication and returns addAll's result, which is true for any
     * non-empty input even if every element is later dropped. The argument list is changed in
     * place when pooled instances replace its entries.
     */
    private boolean addItems(List<DbObject> items) {
        // Reuse already cached instances so every id maps to a single object
        if (cachedItemsPool != null) {
            for (int i = 0; i < items.size(); i++) {
                DbObject item = items.get(i);
                if (item != null) {
                    DbObject exists = cachedItemsPool.get(item.getId());
                    if (exists != null) {
                        items.set(i, exists);
                    } else {
                        cachedItemsPool.put(item.getId(), item);
                    }
                }
            }
        }
        // prevSize marks where the new entries start, so only they are scanned below.
        int prevSize = getItems().size();
        boolean added = this.items.addAll(items);
        // Drop nulls and items whose id is already listed
        for (int i = prevSize; i < this.items.size(); i++) {
            DbObject item = this.items.get(i);
            if (item == null) {
                // Stepping i back re-examines the element that shifted into the removed slot.
                this.items.remove(i--);
            } else {
                Long id = item.getId();
                if (itemsIdMap.containsKey(id)) {
                    this.items.remove(i--);
                } else {
                    // Each kept id is recorded as it is reached, so a second copy inside the same
                    // batch is dropped too: ids [5, 7, 5] added to an empty list keep 5 at 0 and 7
                    // at 1.
                    itemsIdMap.put(id, i);
                }
            }
        }
        return added;
    }

    /**
     * Replaces the whole list; the listener hears onItemsRestarted before the new items are added
     * and gets no onItemsAdded for them. A fresh ArrayList is filled, so a list held in the order
     * or search caches is copied rather than reused.
     */
    public void setItems(List<DbObject> items) {
        this.items = new ArrayList<>();
        itemsIdMap = new HashMap<>();
        if (isListening()) {
            mItemsListener.onItemsRestarted();
        }
        addItems(items);
    }

    /**
     * Swaps in a newer instance for an id already listed, keeping its position; unknown ids and
     * stale positions are ignored, and the pool is updated so later pages reuse the new instance.
     * No listener call is made.
     */
    public void updateItem(DbObject item) {
        Integer pos = itemsIdMap.get(item.getId());
        if (pos != null && getItems().size() > pos) {
            if (cachedItemsPool != null) {
                cachedItemsPool.put(item.getId(), item);
            }
            getItems().set(pos, item);
        }
    }

    /**
     * Null when the id is not listed.
     */
    public Integer getPositionFromId(Long id) {
        return itemsIdMap.get(id);
    }

    public boolean hasId(Long id) {
        return itemsIdMap.containsKey(id);
    }

    /**
     * Database tabs reload on every call; WEB tabs only once time has passed refreshTime, which
     * then moves ten minutes past the current clock rather than past time.
     */
    public void checkRefresh(long time) {
        if (type != TYPE.WEB) {
            resetDbItems();
        } else if (refreshTime < time) {
            refreshTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10);
            resetWebItems();
        }
    }

    /**
     * Forced reload that ignores refreshTime.
     */
    public void refresh() {
        if (type == TYPE.WEB) {
            resetWebItems();
        } else {
            resetDbItems();
        }
    }

    /**
     * Clears the list and map, rewinds to page 1 and fetches it; ignored for database types.
     */
    public void resetWebItems() {
        if (type == TYPE.WEB) {
            items = new ArrayList<>();
            itemsIdMap = new HashMap<>();
            if (isListening()) {
                mItemsListener.onItemsRestarted();
            }
            page = 1;
            asyncUpdate();
        }
    }

    /**
     * Rebuilds the list for database types from the current filter selection and search text.
     * ALBUM returns early and keeps the old list when there is no key, no album or no songs; WEB
     * returns at once.
     */
    public void resetDbItems() {
        List<DbObject> items = new ArrayList<>();
        switch (type) {
            case PLAYED:
            case DOWNLOADED: {
                Comparator<DbObject> comparator = null;
                QueryBuilder<Song> qbSong = DBHelper.getInstance().getSongTable().queryBuilder();
                QueryBuilder<Album> qbAlbum = DBHelper.getInstance().getAlbumTable().queryBuilder().distinct();
                Set<Long> downloading = MemoryReference.getInstance().getDownloadingIds();
                List<Song> downloadingSongs = new ArrayList<>();
                // The first song builder is used up by the downloading-ids query, so fresh
                // builders are made for the saved-song and album queries instead of adding
                // conditions to it.
                if (type == TYPE.DOWNLOADED) {
                    downloadingSongs = qbSong.where(SongDao.Properties.Id.in(downloading)).list();

                    qbSong = DBHelper.getInstance().getSongTable().queryBuilder();
                    // Only saved songs without an album are listed singly; an album appears once
                    // (distinct) when any of its songs is saved.
                    qbSong.where(qbSong.and(SongDao.Properties.AlbumId.isNull(), SongDao.Properties.Issaved.eq(true)));
                    qbSong.orderDesc(SongDao.Properties.Timestamp);

                    qbAlbum = DBHelper.getInstance().getAlbumTable().queryBuilder().distinct();
                    qbAlbum.join(Song.class, SongDao.Properties.AlbumId).where(SongDao.Properties.Issaved.eq(true));
                    qbAlbum.orderDesc(AlbumDao.Properties.Timestamp);

                    // Newest timestamp first; a null object or timestamp counts as 0, so undated
                    // entries sink to the end, and equal objects compare as 0.
                    comparator = new Comparator<DbObject>() {
                        @Override
                        public int compare(DbObject ob1, DbObject ob2) {
                            int compared = 0;
                            if (ob1 != null && ob1.equals(ob2)) {
                                return compared;
                            }
                            long createTime1 = 0, createTime2 = 0;
                            if (ob1 != null && ob1.getTimestamp() != null) {
                                createTime1 = ob1.getTimestamp();
                            }
                            if (ob2 != null && ob2.getTimestamp() != null) {
                                createTime2 = ob2.getTimestamp();
                            }
                            if (createTime2 != createTime1) {
                                compared = (createTime2 > createTime1) ? 1 : -1;
                            }
                            return compared;
                        }
                    };
                } else if (type == TYPE.PLAYED) {
                    // Played view: single songs with no album and a play time, albums with at
                    // least one played song, at most 50 of each, newest play first.
                    qbSong.where(qbSong.and(SongDao.Properties.AlbumId.isNull(), SongDao.Properties.Lastplayedtime.isNotNull()));
                    qbAlbum.join(Song.class, SongDao.Properties.AlbumId).where(SongDao.Properties.Lastplayedtime.isNotNull());
                    qbSong.orderDesc(SongDao.Properties.Lastplayedtime).limit(50);
                    qbAlbum.orderDesc(AlbumDao.Properties.Lastplayedtime).limit(50);

                    comparator = new Comparator<DbObject>() {
                        @Override
                        public int compare(DbObject ob1, DbObject ob2) {
                            int compared = 0;
                            if (ob1 != null && ob1.equals(ob2)) {
                                return compared;
                            }
                            long playedTime1 = 0, playedTime2 = 0;
                            if (ob1 != null && ob1.getLastplayedtime() != null) {
                                playedTime1 = ob1.getLastplayedtime();
                            }
                            if (ob2 != null && ob2.getLastplayedtime() != null) {
                                playedTime2 = ob2.getLastplayedtime();
                            }
                            if (playedTime2 != playedTime1) {
                                compared = (playedTime2 > playedTime1) ? 1 : -1;
                            }
                            return compared;
                        }
                    };
                }
                // Search matches a substring of the name or artist for both songs and albums; the
                // text goes into LIKE as given, so % and _ inside it act as wildcards.
                if (!TextUtils.isEmpty(mSearchProperty)) {
                    qbSong.where(qbSong.or(SongDao.Properties.Name.like("%" + mSearchProperty + "%"), SongDao.Properties.Artist_name.like("%" + mSearchProperty + "%")));
                    qbAlbum.where(qbAlbum.or(AlbumDao.Properties.Name.like("%" + mSearchProperty + "%"), AlbumDao.Properties.Artist_name.like("%" + mSearchProperty + "%")));
                }
                // Positions match the three tabs added by setFilterTabs: 0 both kinds merged, 1
                // songs only, 2 albums only; any other position, such as -1 with nothing selected,
                // leaves the list empty.
                switch (mFilterTabView.getSelectedTabPosition()) {
                    case 0:
                        List<Album> albums = qbAlbum.list();
                        List<Song> songs = qbSong.list();
                        items.addAll(albums);
                        items.addAll(songs);
                        if (comparator != null) {
                            // Collections.sort is stable, so entries with the same time keep
                            // albums ahead of songs.
                            Collections.sort(items, comparator);
                        }
                        // Songs being downloaded go in front after sorting, so they stay on top
                        // whatever their timestamp; for PLAYED this list is empty.
                        items.addAll(0, downloadingSongs);
                        break;
                    case 1:
                        items.addAll(downloadingSongs);
                        items.addAll(qbSong.list());
                        break;
                    case 2:
                        items.addAll(qbAlbum.list());
                        break;
                }
                break;
            }
            case ALBUM: {
                if (mKey != null) {
                    Album album = DBHelper.getInstance().getAlbumTable().load(mKey);
                    if (album != null && album.getAlbum_songs() != null && !album.getAlbum_songs().isEmpty()) {
                        List<Song> songs = album.getAlbum_songs();
                        items.addAll(songs);
                        break;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
            case PLAYING: {
                // PLAYING mirrors the player's current list; a null list leaves it empty.
                Playerlist playlist = MemoryReference.getInstance().getPlaylist();
                if (playlist != null) {
                    items.addAll(playlist.getSongs());
                }
                setItems(items);
                break;
            }
            case PLAYLIST: {
                // The last tab is the new-playlist entry, so one tab or fewer means no playlist
                // exists and the list is cleared.
                if (mFilterTabView.getTabCount() <= 1) {
                    break;
                }
                // Playlist tabs carry the playlist id as their tag.
                Long selectedPlId = (Long) mFilterTabView.getTabAt(mFilterTabView.getSelectedTabPosition()).getTag();
                Playlist pl = DBHelper.getInstance().getPlaylistTable().load(selectedPlId);
                if (pl != null) {
                    pl.resetSongs();
                    if (TextUtils.isEmpty(mSearchProperty)) {
                        items.addAll(pl.getSongs());
                    } else {
                        items.addAll(pl.getSongs(mSearchProperty));
                    }
                }
                break;
            }
            case WEB:
            default:
                return;
        }
        // setItems announces the restart before filling the list, so a second onItemsRestarted
        // follows once the items are in place.
        setItems(items);
        if (isListening()) {
            mItemsListener.onItemsRestarted();
        }
    }

    public void setChangeListener(OnTabItemListener itemListener) {
        mItemsListener = itemListener;
    }

    public TYPE getType() {
        return type;
    }

    /**
     * Binds the filter TabLayout and fills it for the tab's type; types with no filter hide it.
     */
    public void setFilterTabs(TabLayout tab) {
        mFilterTabView = tab;
        switch (type) {
            case PLAYLIST: {
                Context context = tab.getContext();
                // The old listener is removed before the tabs are rebuilt, so clearing and
                // re-adding them does not reload anything; setOnTabSelectedListener replaces
                // rather than stacks, so refreshTabs can rerun this branch.
                mFilterTabView.setOnTabSelectedListener(null);
                mFilterTabView.removeAllTabs();
                List<Playlist> playlists = DBHelper.getInstance().getPlaylistTable().queryBuilder().where(PlaylistDao.Properties.Deleted.eq(false)).list();
                for (Playlist playlist : playlists) {
                    mFilterTabView.addTab(mFilterTabView.newTab().setText(playlist.getName()).setTag(playlist.getId()));
                }
                // The trailing tab with a null tag stands for creating a playlist.
                mFilterTabView.addTab(mFilterTabView.newTab()
                        .setText(context.getString(R.string.list_filter_title_new_playlist))
                        .setTag(null));
                // Captured now: whether any playlist existed when these tabs were built.
                final boolean empty = playlists.isEmpty();
                mFilterTabView.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        // Stepping back lands on the last playlist tab, whose own selection event
                        // then reloads its items while the prompt opens. With no playlists the
                        // new-playlist tab just reloads, which clears the list.
                        if (tab.getTag() == null && !empty) {
                            // Go back to the previous playlist tab and ask for a new playlist
                            int pos = mFilterTabView.getSelectedTabPosition() - 1;
                            if (pos >= 0) {
                                TabLayout.Tab prevTab = mFilterTabView.getTabAt(pos);
                                if (prevTab != null) {
                                    prevTab.select();
                                }
                            }
                            Playlist.enquireNewPlaylist(mFilterTabView.getContext(), null);
                        } else {
                            resetDbItems();
                        }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                        // Reselecting the new-playlist tab prompts again; reselecting a playlist
                        // tab deletes that playlist.
                        if (tab.getTag() == null) {
                            Playlist.enquireNewPlaylist(mFilterTabView.getContext(), null);
                        } else if (tab.getTag() != null) {
                            Playlist pl = DBHelper.getInstance().getPlaylistTable().load((Long) tab.getTag());
                            pl.deletePlaylist(mFilterTabView.getContext());
                        }
                    }
                });
                break;
            }
            case DOWNLOADED:
            case PLAYED: {
                Context context = tab.getContext();
                // Tabs are appended, so positions 0, 1, 2 line up with resetDbItems only when the
                // layout starts empty, and listeners added here accumulate if this runs twice.
                mFilterTabView.addTab(mFilterTabView.newTab().setText(
                        context.getString(R.string.list_filter_title_download_all)));
                mFilterTabView.addTab(mFilterTabView.newTab().setText(
                        context.getString(R.string.list_filter_title_download_song)));
                mFilterTabView.addTab(mFilterTabView.newTab().setText(
                        context.getString(R.string.list_filter_title_download_album)));
                mFilterTabView.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        resetDbItems();
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                });
                break;
            }
            case WEB: {
                // Order tabs are shown only when there are at least two orders to choose from.
                if (mOrderProperties == null || mOrderProperties.size() < 2) {
                    mFilterTabView.setVisibility(View.GONE);
                } else {
                    for (Map.Entry<String, String> orderProperty : mOrderProperties) {
                        mFilterTabView.addTab(mFilterTabView.newTab().setText(orderProperty.getValue()));
                    }
                    // Restores the order chosen before the view was rebound; the listener below is
                    // added afterwards, so this selection does not go through it.
                    if (mFilterTabView.getTabCount() > mSelectedOrder) {
                        TabLayout.Tab currTab = mFilterTabView.getTabAt(mSelectedOrder);
                        if (currTab != null) {
                            currTab.select();
                        }
                        Log.i(MyApplication.getTag(), getTag() + " selecting tab " + mSelectedOrder);
                    }
                    mFilterTabView.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {
                            // Switching order stops the running request, saves the current items
                            // and page under the old position, and restores the new position's
                            // saved items, or fetches page 1 when none are saved.
                            if (tab.getPosition() != mSelectedOrder) {
                                if (mLoadingRequest != null) {
                                    mLoadingRequest.cancel(true);
                                    if (isListening()) {
                                        mItemsListener.onLoadingFinished();
                                    }
                                }
                                // The current list object itself is stored; setItems and
                                // resetWebItems then make a new list, so later loads do not alter
                                // the saved one.
                                mOrderCache.put(mSelectedOrder, getItems());
                                mOrderPages.put(mSelectedOrder, page);
                                List<DbObject> cachedItems = mOrderCache.get(tab.getPosition());
                                mSelectedOrder = tab.getPosition();
                                if (cachedItems != null && !cachedItems.isEmpty()) {
                                    setItems(cachedItems);
                                    // Leaving an order at page 4 saves 4, so returning restores
                                    // its items and continues from page 4.
                                    page = mOrderPages.get(mSelectedOrder);
                                    if (getItems().isEmpty()) {
                                        resetWebItems();
                                    }
                                } else {
                                    resetWebItems();
                                }
                            }
                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {

                        }

                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {

                        }
                    });
                }
                break;
            }
            default:
                mFilterTabView.setVisibility(View.GONE);
        }
    }

    /**
     * Only playlist tabs are rebuilt, since their tabs come from database rows that can change.
     */
    public void refreshTabs() {
        if (type == TYPE.PLAYLIST) {
            setFilterTabs(mFilterTabView);
        }
    }

    /**
     * Registers a receiver for playlist changes on PLAYLIST tabs and returns it, or null for other
     * types; the caller must unregister it. Tabs are rebuilt before items reload so the selected
     * tag refers to the current playlists.
     */
    public BroadcastReceiver setBroadcast(Context context) {
        BroadcastReceiver receiver = null;
        if (type == TYPE.PLAYLIST) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refreshTabs();
                    resetDbItems();
                }
            };
            context.registerReceiver(receiver, new IntentFilter(Playlist.PLAYLIST_CHANGED));
        }
        return receiver;
    }

    /**
     * Does nothing when the text is unchanged, nulls comparing equal. WEB tabs first store the
     * current items and page under the old query, which may be null, then restore the new query's
     * saved results or reload; database tabs have no cache and always reload with the new text.
     */
    public void searchQuery(String query) {
        if (!TextUtils.equals(mSearchProperty, query)) {
            if (mSearchcache != null) {
                mSearchcache.put(mSearchProperty, getItems());
                mSearchPages.put(mSearchProperty, page);
                mSearchProperty = query;
                // Typing "ab" after "a" saves the "a" list and fetches page 1 of "ab"; going back
                // to "a" restores its list and page without a request, even when that list is
                // empty.
                List<DbObject> items = mSearchcache.get(mSearchProperty);
                if (items != null) {
                    setItems(items);
                    page = mSearchPages.get(mSearchProperty);
                } else {
                    refresh();
                }
            } else {
                mSearchProperty = query;
                refresh();
            }
        }
    }

    public String getSearchQuery() {
        return mSearchProperty;
    }

    /**
     * Removes a song from the playlist of the selected tab and reloads; the new-playlist tab's
     * null tag makes this a no-op.
     */
    public void deleteFromPlaylist(Long id) {
        if (type == TYPE.PLAYLIST) {
            Long p_id = (Long) mFilterTabView.getTabAt(mFilterTabView.getSelectedTabPosition()).getTag();
            if (p_id != null) {
                Playlist pl = DBHelper.getInstance().getPlaylistTable().load(p_id);
                if (pl != null) {
                    pl.deleteSong(id);
                    resetDbItems();
                }
            }
        }
    }

    /**
     * Removes by index, so an out-of-range position throws from the list. The id leaves both the
     * pool and the map, and every later index is shifted down: removing position 3 moves the ids
     * at 4 and 5 to 3 and 4.
     */
    public void removeItem(int position) {
        DbObject object = getItems().remove(position);
        if (object != null) {
            if (cachedItemsPool != null) {
                cachedItemsPool.remove(object.getId());
            }
            itemsIdMap.remove(object.getId());
        }
        for (Map.Entry<Long, Integer> entry : itemsIdMap.entrySet()) {
            if (entry.getValue() > position) {
                entry.setValue(entry.getValue() - 1);
            }
        }
        if (isListening()) {
            mItemsListener.onItemRemoved(position);
        }
    }

    /**
     * Position of the order tab last switched to, which setFilterTabs reselects when the view is
     * rebound.
     */
    public int getSelectedOrderTab() {
        return mSelectedOrder;
    }
}
