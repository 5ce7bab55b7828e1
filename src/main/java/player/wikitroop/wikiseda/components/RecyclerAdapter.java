/*
 * Shows a Tab's list of songs, artists, albums and ads as RecyclerView rows, with a null entry
 * standing for a trailing progress row while a page loads. The constructor registers a listener on
 * the Tab that turns its loading and change events into adapter notifications and empty-view
 * toggles. It also adds a scroll listener that asks the Tab for more items once the last visible
 * row nears the end. Binding reads the MemoryReference singleton (currently playing id, download
 * progress) to decorate rows, and receivers registered by setBroadcast re-bind affected rows when
 * player state or download progress changes. Each ItemHolder wires click, long-click and
 * options-menu actions on the item at its current adapter position; setBroadcast has to run before
 * unsetBroadcast, which walks the list it creates.
 */
package player.wikitroop.wikiseda.components;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import player.wikitroop.wikiseda.MyApplication;
import player.wikitroop.wikiseda.PlayerActivity;
import player.wikitroop.wikiseda.R;
import player.wikitroop.wikiseda.fragment.TabFragment;
import player.wikitroop.wikiseda.memory.MemoryReference;
import player.wikitroop.wikiseda.mp3player.MediaPlayerService;
import player.wikitroop.wikiseda.memory.Tab;
import player.wikitroop.wikiseda.misc.OnTabItemListener;
import player.wikitroop.wikiseda.misc.OnTaskCompleted;
import player.wikitroop.wikiseda.mp3player.Player;
import player.wikitroop.wikiseda.mp3player.PlayerHelper;
import player.wikitroop.wikiseda.sql.Ad;
import player.wikitroop.wikiseda.sql.Album;
import player.wikitroop.wikiseda.sql.Artist;
import player.wikitroop.wikiseda.sql.DBHelper;
import player.wikitroop.wikiseda.sql.DbObject;
import player.wikitroop.wikiseda.sql.Playlist;
import player.wikitroop.wikiseda.sql.PlaylistDao;
import player.wikitroop.wikiseda.sql.Song;
import player.wikitroop.wikiseda.web.DownloadProgressTask;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Receivers registered by setBroadcast, kept so unsetBroadcast can unregister each of them;
     * stays null until setBroadcast has run.
     */
    List<BroadcastReceiver> mReceivers;
    /**
     * Owns the item list; the adapter reads and mutates it directly through getItems(), so adapter
     * positions are list indices, including any trailing null placeholder.
     */
    private Tab mTab;
    private TabFragment mFragment;
    /**
     * Optional view shown when the tab has no items; every toggle checks it for null because it is
     * set separately through setEmptyView.
     */
    private View mEmptyView;
    private RecyclerView mRecyclerView;
    /**
     * Adapter position of the row drawn as currently playing, or -1 when none is known; set while
     * binding a matching row and by refreshPlayingItem.
     */
    private int playingItemIndex = -1;
    //Pagination
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * True from startLoading until stopLoading; while set, the scroll listener does not ask for
     * another page.
     */
    private boolean loading;
    /**
     * Rows of slack before the end that trigger a load: with 20 items and the last visible at
     * index 18, 20 <= 18 + 2 holds and a page is requested.
     */
    private int visibleThreshold = 2;
    private int lastVisibleItem, totalItemCount;

    public RecyclerAdapter(@NonNull Tab mTab, @NonNull RecyclerView mRecyclerView, @NonNull TabFragment fragment) {
        this.mTab = mTab;
        this.mFragment = fragment;
        this.mRecyclerView = mRecyclerView;
        //Lazy Load
        this.onLoadMoreListener = new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                mTab.asyncUpdate();
            }
        };
        // Bridges tab events to RecyclerView notifications, so item changes made by the tab itself
        // redraw the right rows.
        mTab.setChangeListener(new OnTabItemListener() {
            @Override
            public void onLoadingStarted() {
                // The empty view is hidden as soon as loading begins so that only the progress row
                // is visible.
                if (mEmptyView != null)
                    mEmptyView.setVisibility(View.GONE);
                startLoading();
            }

            @Override
            public void onLoadingFinished() {
                stopLoading();
            }

            @Override
            public void onNoMoreToLoad() {
                // With no listener, the scroll trigger stops calling asyncUpdate and startLoading
                // stops appending placeholders until onItemsRestarted installs a new listener.
                setOnLoadMoreListener(null);
                if (mEmptyView != null) {
                    if (mTab.getItems().isEmpty()) {
                        mEmptyView.setVisibility(View.VISIBLE);
                    }else{
                        mEmptyView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onItemsAdded(int index, int count) {
                if (mEmptyView != null)
                    mEmptyView.setVisibility(View.GONE);
                // Range insert keeps existing rows in place and animates only the new ones from
                // index for count rows.
                notifyItemRangeInserted(index, count);
            }

            @Override
            public void onItemAdded(int index) {
                if (mEmptyView != null)
                    mEmptyView.setVisibility(View.GONE);
                notifyItemInserted(index);
            }

            @Override
            public void onItemsUpdated(int index, int count) {
                notifyItemRangeChanged(index, count);
            }

            @Override
            public void onItemUpdated(int index) {
                notifyItemChanged(index);
            }

            @Override
            public void onItemsRestarted() {
                // After a restart the list may be empty or refilled, so the empty view follows the
                // current item count.
                if (mEmptyView != null) {
                    if (mTab.getItems().isEmpty()) {
                        mEmptyView.setVisibility(View.VISIBLE);
                    }else{
                        mEmptyView.setVisibility(View.GONE);
                    }
                }
                // Full redraw, then pagination is re-armed because an earlier onNoMoreToLoad may
                // have set the listener to null.
                notifyDataSetChanged();
                onLoadMoreListener = new OnLoadMoreListener() {
                    @Override
                    public void onLoadMore() {
                        mTab.asyncUpdate();
                    }
                };
            }

            @Override
            public void onItemRemoved(int index) {
                notifyItemRemoved(index);
            }

            @Override
            public void onFailedToLoad() {
                // Fragment.getContext() returns null once the fragment is detached, so the toast
                // is shown only while a context exists; other errors are printed rather than
                // thrown.
                try {
                    if (mFragment != null && mFragment.getContext() != null) {
                        Toast.makeText(mFragment.getContext(),
                                mFragment.getContext().getString(R.string.msg_list_fetch_failed),
                                Toast.LENGTH_LONG).show();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        if (mTab.getItems().isEmpty()) {
        }
        // Picks up a load already running when the adapter is built; the listener was assigned
        // above, so startLoading can append the progress row.
        if (mTab.isLoading()) {
            if (mEmptyView != null)
                mEmptyView.setVisibility(View.GONE);
            startLoading();
        }
        //Load more items when scrolled near the end of the list
        if (mRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager)mRecyclerView.getLayoutManager();
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem =
                            linearLayoutManager.findLastVisibleItemPosition();
                    // The loading flag keeps a fast scroll from firing several page requests
                    // before the first one reports onLoadingStarted.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        // End has been reached
                        Log.i(MyApplication.getTag(), "Reached end of list!");
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                    }
                }
            });
        }
    }

    /**
     * Only the LOADING view type gets the progress layout; every other type, ads included, uses
     * list_item_layout and an ItemHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == TYPE.LOADING.ordinal()) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_progress_item, parent, false);

            vh = new ProgressViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_layout, parent, false);

            vh = new ItemHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Progress rows carry no data; the bar is simply set to spin.
        if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }else {
            ItemHolder mHolder = (ItemHolder) holder;
            // The entry is not null here, because a null entry yields the LOADING type and thus a
            // ProgressViewHolder.
            final DbObject mObject = mTab.getItems().get(position);
            MemoryReference mRef = MemoryReference.getInstance();
            if (mObject instanceof Song) {
                Song s = (Song)mObject;
                mHolder.mId = s.getId();
                // In an album tab the poster is hidden and a track number is shown instead:
                // position 0 shows 1, position 4 shows 5.
                if(mTab.getType() == Tab.TYPE.ALBUM) {
                    mHolder.mPoster.setVisibility(View.GONE);
                    mHolder.mViews.setGravity(Gravity.START);
                    mHolder.mItemNumber.setText(String.valueOf(position + 1));
                    mHolder.mItemNumber.setVisibility(View.VISIBLE);
                    mHolder.mItemNumber.setGravity(Gravity.CENTER);
                }
                Picasso.with(mHolder.mPoster.getContext())
                        .load(s.getPoster(false))
                        .into(mHolder.mPoster);
                // Holders are recycled, so the radius is reset to square each bind; the playing
                // branch below rounds it again.
                mHolder.mPoster.setCornerRadius(0f);
                // Saved songs get the darker card background, all others the normal one; both
                // branches set it so recycled rows are overwritten.
                if (s.getCachedIsSaved()) {
                    mHolder.mContainer.setBackgroundColor(
                            ContextCompat.getColor(mHolder.mPoster.getContext(),
                                    R.color.card_bg_dark));
                }else {
                    mHolder.mContainer.setBackgroundColor(
                            ContextCompat.getColor(mHolder.mPoster.getContext(),
                                    R.color.card_bg));
                }
                // The row matching MemoryReference's currently playing id gets the overlay and
                // rounded poster, and its position is remembered for later refreshes.
                if (s.getId().equals(mRef.getCurrentlyPlaying())) {
                    mHolder.mPosterOverlay.setVisibility(View.VISIBLE);
                    mHolder.mPoster.setCornerRadius(mHolder.mPoster.getContext()
                            .getResources().getDimension(R.dimen.playing_poster_radius));
                    playingItemIndex = position;
                }else{
                    mHolder.mPosterOverlay.setVisibility(View.INVISIBLE);
                }
                // Rows whose id is tracked for download show the bar and a percent label taken
                // from MemoryReference, e.g. a progress of 45 shows 45 %.
                if (mRef.isUnderMonitor(s.getId())) {
                    mHolder.mDownloadContainer.setVisibility(View.VISIBLE);
                    mHolder.mDownloadBar.setProgress(mRef.getProgress(s.getId()));
                    mHolder.mDownloadPercent.setText(mRef.getProgress(s.getId()) + " %");
                } else {
                    mHolder.mDownloadContainer.setVisibility(View.GONE);
                }
                // Album tabs already name the artist, so only the song name is shown; elsewhere
                // the title is the artist and the subtitle the song name.
                if(mTab.getType() == Tab.TYPE.ALBUM) {
                    mHolder.mTitle.setText(s.getName());
                    mHolder.mSubtitle.setVisibility(View.GONE);
                } else {
                    mHolder.mTitle.setText(s.getArtist_name());
                    mHolder.mSubtitle.setText(s.getName());
                    mHolder.mSubtitle.setVisibility(View.VISIBLE);
                }
                mHolder.mTitle.setVisibility(View.VISIBLE);
                mHolder.mViews.setText(String.valueOf(s.getView()));
                mHolder.mViews.setVisibility(View.VISIBLE);
            } else if (mObject instanceof Artist) {
                // Artists get a round poster and their fan count as subtitle, next to the fans
                // label.
                final Artist a = (Artist)mObject;
                mHolder.mId = a.getId();
                Picasso.with(mHolder.mPoster.getContext())
                        .load(a.getAvatar())
                        .into(mHolder.mPoster);
                mHolder.mPoster.setCornerRadius(mHolder.mPoster.getContext()
                        .getResources().getDimension(R.dimen.round_poster_radius));
                mHolder.mTitle.setText(a.getName());
                mHolder.mTitle.setVisibility(View.VISIBLE);
                mHolder.mSubtitle.setText(String.valueOf(a.getFans()));
                mHolder.mFansLabel.setVisibility(View.VISIBLE);
                mHolder.mSubtitle.setVisibility(View.VISIBLE);
            } else if (mObject instanceof Album) {
                Album a = (Album)mObject;
                mHolder.mId = a.getId();
                Picasso.with(mHolder.mPoster.getContext())
                        .load(a.getPoster(false))
                        .into(mHolder.mPoster);
                // An album counts as playing when any of its songs has the currently playing id;
                // the scan stops at the first match.
                boolean contains = false;
                for (Song s: a.getAlbum_songs()) {
                    if (s.getId().equals(mRef.getCurrentlyPlaying())) {
                        contains = true;
                        break;
                    }
                }
                if (contains) {
                    mHolder.mPosterOverlay.setVisibility(View.VISIBLE);
                    playingItemIndex = position;
                }else{
                    mHolder.mPosterOverlay.setVisibility(View.INVISIBLE);
                }
                if (mRef.isUnderMonitor(a.getId())) {
                    mHolder.mDownloadContainer.setVisibility(View.VISIBLE);
                    mHolder.mDownloadBar.setProgress(mRef.getProgress(a.getId()));
                    mHolder.mDownloadPercent.setText(mRef.getProgress(a.getId()) + " %");
                } else {
                    mHolder.mDownloadContainer.setVisibility(View.GONE);
                }
                mHolder.mTitle.setText(a.getArtist_name());
                mHolder.mTitle.setVisibility(View.VISIBLE);
                mHolder.mSubtitle.setText(a.getName());
                mHolder.mSubtitle.setVisibility(View.VISIBLE);
                mHolder.mAlbumLabel.setVisibility(View.VISIBLE);
                // Only the text before the first dash is shown, so a date of 2015-03-01 shows
                // 2015.
                if (a.getDate() != null) {
                    if (a.getDate().contains("-"))
                        mHolder.mViews.setText(
                                a.getDate().substring(0, a.getDate().indexOf("-")));
                }
                mHolder.mViews.setGravity(Gravity.START);
                mHolder.mViews.setVisibility(View.VISIBLE);
            } else if(mObject instanceof Ad) {
                // Ad rows hide the normal card content and show only the banner, which opens the
                // ad's URL with an ACTION_VIEW intent when clicked.
                final Ad ad = (Ad)mObject;
                final Context context = mHolder.mAdBanner.getContext();
                Picasso.with(context).load(ad.getBanner()).into(mHolder.mAdBanner);
                mHolder.mAdBanner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getUrl()));
                        context.startActivity(intent);
                    }
                });
                mHolder.mContainer.setVisibility(View.GONE);
                mHolder.mAdBanner.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * A null placeholder fails every instanceof test and so maps to LOADING; the enum ordinals
     * serve as view type ids.
     */
    @Override
    public int getItemViewType(int position) {
        DbObject item = mTab.getItems().get(position);
        return item instanceof Song ? TYPE.SONG.ordinal() :
                item instanceof Artist ? TYPE.ARTIST.ordinal() :
                        item instanceof Album ? TYPE.ALBUM.ordinal() :
                                item instanceof Ad ? TYPE.AD.ordinal() :
                                        TYPE.LOADING.ordinal();
    }

    /**
     * Appends one null placeholder only while pagination is active and the list does not already
     * end in null, so repeated starts still show a single progress row.
     */
    private void startLoading() {
        loading = true;
        if (onLoadMoreListener != null) {
            List<DbObject> items = mTab.getItems();
            if (items.isEmpty() ||
                    items.get(items.size() - 1) != null) {
                mTab.getItems().add(null);
                notifyItemInserted(mTab.getItems().size()-1);
            }
        }
    }

    /**
     * Removes the trailing placeholder if present: with five entries and null at index 4, removal
     * leaves size 4 and notifies index 4, the old last position.
     */
    private void stopLoading(){
        List<DbObject> items = mTab.getItems();
        if (!items.isEmpty() && items.get(items.size() - 1) == null) {
            items.remove(items.size() - 1);
            notifyItemRemoved(items.size());
        }
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Appends after the current end and returns the index of the last entry; if both the list and
     * the input are empty it returns -1.
     */
    public int addItems(List<DbObject> items) {
        int initialPos = mTab.getItems().size();
        mTab.getItems().addAll(items);
        notifyItemRangeInserted(initialPos, items.size());
        return mTab.getItems().size()-1;
    }

    public int addItem(DbObject item) {
        mTab.getItems().add(item);
        notifyItemInserted(mTab.getItems().size()-1);
        return mTab.getItems().size()-1;

    }

    /**
     * Replaces the entry in place; position has to be within the list or List.set throws
     * IndexOutOfBoundsException.
     */
    public void updateItem(DbObject item, int position) {
        mTab.getItems().set(position, item);
        notifyItemChanged(position);
    }

    /**
     * Toggles a song's download: one already tracked by MemoryReference is cancelled, otherwise it
     * is queued and its row re-bound to show the bar. Non-song items and positions past the end
     * are ignored.
     */
    public void download(int pos) {
        MemoryReference ref = MemoryReference.getInstance();
        if (mTab.getItems().size() > pos) {
            DbObject item = mTab.getItems().get(pos);
            if (item instanceof Song) {
                final Song s = (Song)item;
                if (ref.isUnderMonitor(s.getId())) {
                    Long id = s.getId();
                    if (ref.isUnderMonitor(id)) {
                        ref.cancelDownload(id);
                    }
                } else {
                    ref.addToDM(s);
                    notifyItemChanged(pos);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return mTab.getItems().size();
    }

    /**
     * Registers local receivers for player state and download progress, plus playlist changes on
     * the playing tab, and records each so unsetBroadcast can remove them.
     */
    public void setBroadcast(Context context) {
        mReceivers = new ArrayList<>();
        BroadcastReceiver playerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On DESTROYED the last playing row is redrawn without its highlight and the index
                // cleared; on PREPARING the highlight moves to the new playing item.
                Player.State mpState = (Player.State) intent.getSerializableExtra("state");
                if (mpState == Player.State.DESTROYED) {
                    if (playingItemIndex >= 0) {
                        Log.i(MyApplication.getTag(), "Destroy Broadcast Received!");
                        notifyItemChanged(playingItemIndex);
                        playingItemIndex = -1;
                    }
                } else if (mpState == Player.State.PREPARING) {
                    refreshPlayingItem();
                }
            }
        };
        BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The id falls back to -1 when the extra is missing; success stays null unless the
                // success extra is present, giving three states.
                Long id = intent.getLongExtra("progress_object_id_extra", -1);
                Boolean success = null;
                if (intent.hasExtra("progress_success_extra")) {
                    success = intent.getBooleanExtra("progress_success_extra", false);
                }
                // Only a row whose id belongs to this tab is re-bound, so its bar picks up the new
                // progress from MemoryReference.
                if (mTab.hasId(id)) {
                    final int pos = mTab.getPositionFromId(id);
                    notifyItemChanged(pos);
                }
                // A finished download, successful or not, reloads the downloaded tab so its
                // contents match the files on record.
                if (success != null) {
                    Tab.TYPE type = mTab.getType();
                    if (type == Tab.TYPE.DOWNLOADED) {
                        mTab.refresh();
                    }
                }
            }
        };
        // The playing tab mirrors the player's playlist, so it reloads whenever MemoryReference
        // announces a playlist change.
        if (mTab.getType() == Tab.TYPE.PLAYING) {
            BroadcastReceiver playlistChangedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    mTab.refresh();
                }
            };
            mReceivers.add(playlistChangedReceiver);
            LocalBroadcastManager.getInstance(context).registerReceiver(
                    playlistChangedReceiver, new IntentFilter(MemoryReference.PLAYLIST_CHANGED));
        }
        mReceivers.add(playerReceiver);
        mReceivers.add(downloadReceiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(
                playerReceiver, new IntentFilter(MediaPlayerService.STATE_CHANGED));
        LocalBroadcastManager.getInstance(context).registerReceiver(
                downloadReceiver, new IntentFilter(DownloadProgressTask.PROGRESS_CHANGED));

    }

    /**
     * Re-binds the old playing row first to drop its highlight, then finds the current playing id
     * in the tab and re-binds that row. If the id is not in the tab, playingItemIndex keeps its
     * previous value.
     */
    public void refreshPlayingItem() {
        if (playingItemIndex >= 0) {
            notifyItemChanged(playingItemIndex);
        }
        Long id = MemoryReference.getInstance().getCurrentlyPlaying();
        if (mTab != null) {
            Integer pos = mTab.getPositionFromId(id);
            if (pos != null) {
                notifyItemChanged(pos);
                playingItemIndex = pos;
            }
        }
    }

    /**
     * Refreshes first so the index reflects the current playing item, then scrolls only if a row
     * is known.
     */
    public void scrollToPlayingItem() {
        RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            refreshPlayingItem();
            if (playingItemIndex >= 0)
                manager.scrollToPosition(playingItemIndex);
        }
    }

    public void setEmptyView(View emptyView){
        this.mEmptyView = emptyView;
    }

    /**
     * Unregisters every receiver recorded by setBroadcast with the given context; it relies on
     * mReceivers having been created there.
     */
    public void unsetBroadcast(Context context) {
        for (BroadcastReceiver broadcastReceiver : mReceivers) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(
                    broadcastReceiver);
        }
    }

    public interface OnLoadMoreListener{
        void onLoadMore();
    }

    /**
     * Holder for the trailing loading row built from list_progress_item.
     */
    protected class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        }
    }

    /**
     * Holder for every non-loading row; it finds all views once and installs click handlers that
     * act on the item at the holder's adapter position when clicked.
     */
    protected class ItemHolder extends RecyclerView.ViewHolder {
        protected CardView mCard;
        protected RelativeLayout mContainer;
        protected RelativeLayout mPosterContainer;
        protected FrameLayout mContentContainer;
        protected RoundedImageView mPoster;
        protected ImageView mPosterOverlay;
        protected ImageView mAdBanner;
        protected TextView mTitle;
        protected TextView mSubtitle;
        protected TextView mAlbumLabel;
        protected TextView mFansLabel;
        protected TextView mViews;
        protected TextView mItemNumber;
        protected LinearLayout mDownloadContainer;
        protected ProgressBar mDownloadBar;
        protected TextView mDownloadPercent;
        protected TextView mDownloadCancel;
        protected ImageButton mOptionsButton;
        /**
         * Id of the bound song, artist or album, written during binding; ad rows leave it as it
         * was.
         */
        protected Long mId;

        public ItemHolder(View itemView) {
            super(itemView);
            mCard = (CardView) itemView.findViewById(R.id.item_card);
            mContainer = (RelativeLayout) itemView.findViewById(R.id.rv_list_item_container);
            mPosterContainer = (RelativeLayout) itemView.findViewById(R.id.fl_list_item_poster_container);
            mContentContainer = (FrameLayout) itemView.findViewById(R.id.fl_list_item_content_container);
            mPoster = (RoundedImageView) itemView.findViewById(R.id.iv_list_item_poster);
            mPosterOverlay = (ImageView) itemView.findViewById(R.id.iv_list_item_poster_overlay);
            mAdBanner = (ImageView) itemView.findViewById(R.id.tv_list_item_ad_banner);
            mTitle = (TextView) itemView.findViewById(R.id.tv_list_item_title);
            mSubtitle = (TextView) itemView.findViewById(R.id.tv_list_item_sub_title);
            mAlbumLabel = (TextView) itemView.findViewById(R.id.tv_list_item_album_lbl);
            mFansLabel = (TextView) itemView.findViewById(R.id.tv_list_item_fans_lbl);
            mViews = (TextView) itemView.findViewById(R.id.tv_list_item_views);
            mItemNumber = (TextView) itemView.findViewById(R.id.tv_list_item_number);
            mDownloadContainer = (LinearLayout) itemView.findViewById(R.id.ll_list_item_downloading_container);
            mDownloadBar = (ProgressBar) itemView.findViewById(R.id.pb_list_item_downloading);
            mDownloadPercent = (TextView) itemView.findViewById(R.id.tv_list_item_downloading);
            mDownloadCancel = (TextView) itemView.findViewById(R.id.tv_list_item_cancel_downloading);
            mOptionsButton = (ImageButton) itemView.findViewById(R.id.btn_list_item_options);
            mId = null;
            // A long press opens the same options popup as the options button.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mOptionsButton.callOnClick();
                    return true;
                }
            });
            mOptionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Context context = itemView.getContext();
                    // Type and position are read at click time, so they follow inserts and
                    // removals made after the row was bound.
                    final int type = getItemViewType();
                    final int position = getAdapterPosition();
                    MemoryReference ref = MemoryReference.getInstance();
                    PopupMenu popup = new PopupMenu(context, v, Gravity.END);
                    popup.inflate(R.menu.popup_list_item);
                    //Offer cancelling when the item is being downloaded
                    if (ref.isUnderMonitor(mTab.getItems().get(position).getId()))
                        popup.getMenu().findItem(R.id.popup_download).setTitle(R.string.popup_option_cancel_download);

                    // Routes each menu choice to a handler for the captured position; returning
                    // false leaves the click open to further handling by the menu.
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.popup_play:
                                    playClicked(position);
                                    break;
                                case R.id.popup_follow:
                                    followClicked(position);
                                    break;
                                case R.id.popup_add_to_queue:
                                    addClicked(position, false);
                                    break;
                                case R.id.popup_download:
                                    downloadClicked(position);
                                    break;
                                case R.id.popup_delete:
                                    deleteClicked(position);
                                    break;
                                case R.id.popup_remove_from_playlist:
                                    removePlaylistClicked(position);
                                    break;
                                case R.id.popup_add_to_playlist:
                                    addPlaylistClicked(position);
                                    break;
                                case R.id.popup_artist:
                                    // The artist entry is made visible only for songs, so the cast
                                    // holds.
                                    final Song s = (Song)mTab.getItems().get(position);
                                    long artist_id = s.getArtistId();
                                    openArtist(artist_id);
                                    break;
                                case R.id.popup_share:
                                    // The share item's action provider is looked up and passed on;
                                    // shareClicked builds and sends its own chooser intent.
                                    MenuItem shareItem = popup.getMenu().findItem(R.id.popup_share);
                                    ShareActionProvider shareAction = (ShareActionProvider)
                                            MenuItemCompat.getActionProvider(shareItem);
                                    shareClicked(shareAction, position);
                                    break;
                            }
                            return false;
                        }
                    });
                    // Entries are shown per view type: albums get play, download and share, songs
                    // get options that depend on saved state and tab type, artists get follow or
                    // unfollow. Other types never show the popup.
                    if(type == TYPE.ALBUM.ordinal()) {
                        popup.getMenu().findItem(R.id.popup_play).setVisible(true);
                        popup.getMenu().findItem(R.id.popup_download).setVisible(true);
                        popup.getMenu().findItem(R.id.popup_share).setVisible(true);
                        popup.show();
                    }else if(type == TYPE.SONG.ordinal()) {
                        popup.getMenu().findItem(R.id.popup_play).setVisible(true);
                        popup.getMenu().findItem(R.id.popup_share).setVisible(true);
                        popup.getMenu().findItem(R.id.popup_add_to_playlist).setVisible(true);
                        popup.getMenu().findItem(R.id.popup_artist).setVisible(true);
                        final Song s = (Song)mTab.getItems().get(position);
                        // Saved songs offer delete and unsaved ones download, never both.
                        if(s.getIssaved()) {
                            popup.getMenu().findItem(R.id.popup_delete).setVisible(true);
                        }else{
                            popup.getMenu().findItem(R.id.popup_download).setVisible(true);
                        }
                        // The queue and remove entries depend on the tab: no add-to-queue inside
                        // the playing queue itself, and remove-from-playlist only inside a
                        // playlist tab.
                        if (mTab.getType() != Tab.TYPE.PLAYING) {
                            popup.getMenu().findItem(R.id.popup_add_to_queue).setVisible(true);
                        }
                        if (mTab.getType() == Tab.TYPE.PLAYLIST) {
                            popup.getMenu().findItem(R.id.popup_remove_from_playlist).setVisible(true);
                        }
                        popup.show();
                    }else if(type == TYPE.ARTIST.ordinal()) {
                        Artist a = (Artist)mTab.getItems().get(position);
                        // The follow entry's label reflects the current state, so the same entry
                        // follows or unfollows.
                        int title = a.getFollowing() ? R.string.popup_option_unfollow :
                                R.string.popup_option_follow;
                        popup.getMenu().findItem(R.id.popup_follow).setTitle(context.getString(title));
                        popup.getMenu().findItem(R.id.popup_follow).setVisible(true);
                        popup.show();
                    }

                }
            });

            // A plain tap opens an artist's screen, saves an album and opens the player screen
            // with its id, or plays a song; ad rows use the banner's own listener.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = itemView.getContext();
                    int type = getItemViewType();
                    int position = getAdapterPosition();
                    if (type == TYPE.ARTIST.ordinal()) {
                        final Artist a = (Artist)mTab.getItems().get(position);
                        openArtist(a);

                    }else if (type == TYPE.ALBUM.ordinal()) {
                        final Album a = (Album)mTab.getItems().get(position);
                        a.save();
                        Intent i = new Intent(context, PlayerActivity.class);
                        i.putExtra("album_extra", a.getId());
                        context.startActivity(i);

                    } else if (type == TYPE.SONG.ordinal()) {
                        playClicked(position);

                    }
                }
            });
        }

        /**
         * For a song this toggles between cancel and queue; for an album it saves the album, then
         * queues each song not yet saved. Either way the row is re-bound to show progress.
         */
        private void startDownload(int pos) {
            MemoryReference ref = MemoryReference.getInstance();
            DbObject item = mTab.getItems().get(pos);
            if (item instanceof Song) {
                final Song s = (Song)item;
                Long id = s.getId();
                if (ref.isUnderMonitor(id)) {
                    ref.cancelDownload(id);
                    return;
                }
                ref.addToDM(s);
            }else if (item instanceof Album) {
                //Save the album to the database if not saved yet
                item.save();
                //Retrieve the songs the album contains
                for (Song s: ((Album)item).getAlbum_songs()) {
                    if (!s.getIssaved()) {
                        ref.addToDM(s);
                    }
                }
            }
            notifyItemChanged(pos);

        }
        /**
         * Only album and song rows can play, and the position is checked against the list bounds
         * because the item may have been removed since binding.
         */
        private void playClicked(int position) {
            int type = getItemViewType();
            if (type == TYPE.ALBUM.ordinal() ||
                    type == TYPE.SONG.ordinal()) {
                Context context = itemView.getContext();
                if (mTab.getItems().size() > position && position >= 0) {
                    DbObject toPlay = mTab.getItems().get(position);
                    Long currentlyPlayingId = MemoryReference.getInstance().getCurrentlyPlaying();
                    //If is the current song, stop the player or perform normal operations
                    if (currentlyPlayingId.equals(toPlay.getId())
                            && mTab.getType() != Tab.TYPE.PLAYING) {
                        PlayerHelper.stop(context);
                    } else {
                        //Try changing to the position in the player
                        if (PlayerHelper.isRunning() && type == TYPE.SONG.ordinal()) {
                            // In the playing tab a row position is also the player's playlist
                            // index, so the player jumps there directly; elsewhere the player's
                            // playlist is searched for the same id.
                            if (mTab.getType() == Tab.TYPE.PLAYING) {
                                PlayerHelper.changeTo(position, context);
                                return;
                            }else{
                                List<Song> songs = MemoryReference.getInstance().getPlaylist().getSongs();
                                if (songs != null) {
                                    for (int i = 0; i < songs.size(); i++) {
                                        if (songs.get(i) != null &&
                                                songs.get(i).getId().equals(toPlay.getId())) {
                                            PlayerHelper.changeTo(i, context);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                        // Index inside the new playlist of the song to start with; it stays 0 for
                        // albums, which start at their first song.
                        int playNow = 0;
                        if(toPlay instanceof Album) {
                            List<Song> songs = ((Album)toPlay).getAlbum_songs();
                            if (songs == null || songs.isEmpty()) {
                                Toast.makeText(context, context.getString(R.string.msg_album_empty_error),
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else if (toPlay instanceof Song) {
                            // Builds a playlist from only the song entries of the tab and maps the
                            // tapped position to its index among them: for items Ad, Song, Song
                            // and a tap on position 2, playNow becomes 1.
                            List<Song> songs = new ArrayList<>();
                            for (int i=0; i<mTab.getItems().size(); i++) {
                                DbObject item = mTab.getItems().get(i);
                                if (item instanceof Song) {
                                    if (position == i)
                                        playNow = songs.size();
                                    songs.add((Song) item);

                                }
                            }
                            // The songs are wrapped in a Playlist built with a null argument so
                            // that playPlaylist gets one object to play.
                            toPlay = new Playlist(null);
                            ((Playlist)toPlay).setSongs(songs);
                        }
                        PlayerHelper.playPlaylist(toPlay, playNow, context);
                    }
                }
            }
        }

        /**
         * Adds a song to the running player's queue, optionally jumping to it. A song already
         * queued is not added twice, and with no running player it falls back to playClicked and
         * returns false.
         */
        private boolean addClicked(int position, boolean playNow) {
            boolean addSuccess = false;
            final Context context = itemView.getContext();
            int type = getItemViewType();
            if (type == TYPE.SONG.ordinal()) {
                Song mSong = (Song)mTab.getItems().get(position);
                MemoryReference mRef = MemoryReference.getInstance();
                if  (PlayerHelper.isRunning()) {
                    //Check if song is already in playlist
                    List<Song> songs = mRef.getPlaylist().getSongs();
                    for (int i = 0; i < songs.size(); i++) {
                        if (songs.get(i) != null && mSong != null &&
                                songs.get(i).getId().equals(mSong.getId())) {
                            addSuccess = true;
                            if (playNow) {
                                PlayerHelper.changeTo(i, context);
                            }
                            return addSuccess;
                        }
                    }
                    // addToPlaylist returns the new song's index in the queue, which is what
                    // changeTo needs when playing at once.
                    int index = mRef.addToPlaylist(mSong);
                    if (playNow) {
                        PlayerHelper.changeTo(index, context);
                    }
                    addSuccess = true;
                } else {
                    //It will add then play it if not added
                    playClicked(position);
                }
            }
            return addSuccess;
        }

        /**
         * On API 23 and later without storage write permission it asks the fragment for it with
         * request code position times 10 plus 3, so position 4 gives 43; position and the trailing
         * 3 can be read back as code / 10 and code % 10.
         */
        private void downloadClicked(int position) {
            Context context = itemView.getContext();
            int type = getItemViewType();
            if (type == TYPE.SONG.ordinal() ||
                    type == TYPE.ALBUM.ordinal()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    mFragment.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            (position * 10) + 3);
                }else{
                    startDownload(position);
                }
            }
        }
        /**
         * Deletes a saved song's file; in the downloaded tab the row is removed through the tab,
         * elsewhere it is re-bound to show the unsaved state. A failed delete shows a toast.
         */
        private void deleteClicked(int position) {
            int type = getItemViewType();
            if (type == TYPE.SONG.ordinal()) {
                boolean status = ((Song)mTab.getItems().get(position)).deleteFile();
                Log.i(MyApplication.getTag(), "delete successful? " + status);
                if (status) {
                    if (mTab.getType() == Tab.TYPE.DOWNLOADED) {
                        mTab.removeItem(position);
                    } else {
                        notifyItemChanged(position);
                    }
                }else{
                    Context context = itemView.getContext();
                    Toast.makeText(context, context.getString(R.string.msg_delete_failed), Toast.LENGTH_LONG).show();
                }
            }
        }
        /**
         * Lists playlists not marked deleted as menu items whose item id is the playlist id;
         * choosing one reloads that playlist and adds the song. With no playlists the user is
         * asked to create a new one for the song.
         */
        private void addPlaylistClicked(int position) {
            final Context context = itemView.getContext();
            int type = getItemViewType();
            if (type == TYPE.SONG.ordinal()) {
                final DBHelper helper = DBHelper.getInstance();
                List<Playlist> playlists = helper.getPlaylistTable().queryBuilder().
                        where(PlaylistDao.Properties.Deleted.eq(false)).list();
                if (playlists != null && !playlists.isEmpty()) {
                    PopupMenu popup = new PopupMenu(context, itemView);
                    Menu menu = popup.getMenu();
                    for (Playlist p: playlists) {
                        menu.add(Menu.NONE, (int) (long) p.getId(), Menu.NONE, p.getName());
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Playlist pl = helper.getPlaylistTable().load((long) item.getItemId());
                            if (pl != null) {
                                pl.addSongToDB((Song) mTab.getItems().get(position));
                                Toast.makeText(context, context.getString(R.string.msg_added),
                                        Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                    });
                    popup.show();
                }else {
                    Playlist.enquireNewPlaylist(context, (Song) mTab.getItems().get(position));
                }
            }

        }
        /**
         * Removes the item by id through the tab, which owns the playlist update; a position past
         * the end does nothing.
         */
        private void removePlaylistClicked(int position) {
            if (mTab.getItems().size() > position) {
                Context context = itemView.getContext();
                mTab.deleteFromPlaylist(mTab.getItems().get(position).getId());
                Toast.makeText(context, context.getString(R.string.msg_removed),
                        Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Sends plain text made of the share message, a newline and a URL through a chooser; songs
         * use their own URL, albums a path built from artist and album names.
         */
        private void shareClicked(ShareActionProvider shareAction, int position) {
            final DbObject mObject = mTab.getItems().get(position);

            Context context = itemView.getContext();
            String mShareText = "";
            String mUrl = "";

            if (mObject instanceof Song) {
                Song mSong = (Song)mObject;
                mShareText = context.getString(R.string.act_share_song, mSong.getName(), mSong.getArtist_name());
                mUrl = mSong.getUrl();
            }
            if (mObject instanceof Album) {
                Album mAlbum = (Album)mObject;
                mShareText = context.getString(R.string.act_share_song, mAlbum.getName(), mAlbum.getArtist_name());
                mUrl = "www.music-portal.example/"+mAlbum.getArtist_name()+"/"+mAlbum.getName();
            }

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, mShareText + "\n" + mUrl);
            itemView.getContext().startActivity(Intent.createChooser(sharingIntent,
                    context.getString(R.string.act_share_with)));
        }
        /**
         * The request toast appears before the result. An empty reply is reported as a connection
         * error; a reply that parses as a long is a success and re-binds the artist's row, and any
         * other text is shown as the message.
         */
        private void followClicked(final int position) {
            final Context context = itemView.getContext();
            final Artist a = (Artist)mTab.getItems().get(position);
            Toast.makeText(context, context.getString(R.string.msg_request_sent),
                    Toast.LENGTH_LONG).show();
            a.followToggle(context, new OnTaskCompleted<String>() {
                @Override
                public void onTaskCompleted(String s) {
                    if (TextUtils.isEmpty(s)) {
                        Toast.makeText(context, context.getString(R.string.msg_connection_error),
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, context.getString(R.string.msg_request_success),
                                Toast.LENGTH_LONG).show();
                        try {
                            // The parsed value is discarded; parsing only tells numeric replies
                            // from error text.
                            Long.valueOf(s);
                            Integer pos;
                            if ((pos = mTab.getPositionFromId(a.getId())) !=
                                    null) {
                                notifyItemChanged(pos);
                            }
                        }catch (NumberFormatException e) {
                            Toast.makeText(context, s, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
        /**
         * Passes both the artist's server id and the artist itself as a parcel, so the player
         * screen has the object on hand.
         */
        private void openArtist(Artist artist) {
            final Context context = itemView.getContext();
            Intent i = new Intent(context, PlayerActivity.class);
            i.putExtra("artist_extra", artist.getServerId());
            i.putExtra("artist_parcel_extra", artist);
            context.startActivity(i);
        }
        /**
         * Unlike the overload, this one sends only an id and no artist parcel.
         */
        private void openArtist(long local_id) {
            // The server artist id is the local id divided by 10
            long artist_id = local_id / 10L;
            final Context context = itemView.getContext();
            Intent i = new Intent(context, PlayerActivity.class);
            i.putExtra("artist_extra", artist_id);
            context.startActivity(i);
        }
    }

    /**
     * Row kinds whose ordinals are the adapter's view type ids; getItemViewType never returns
     * PLAYLIST.
     */
    public enum TYPE {
        ARTIST, ALBUM, SONG, PLAYLIST, AD, LOADING;
    }
}
