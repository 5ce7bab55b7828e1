/*
 * Holds app-wide in-memory state behind one eagerly created instance: open tabs keyed by tag, the
 * playing list with a changed flag that is announced by local broadcast, and running downloads
 * keyed by song id. Download tasks start on the AsyncTask thread pool. A task whose start throws
 * goes to a waiting list, and each removeFromDM call drops one entry and tries to start the oldest
 * waiting task. When a song's album is not stored locally, addToDM first fetches and saves the
 * album from the server, and only then registers the download.
 */
package player.wikitroop.wikiseda.memory;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import player.wikitroop.wikiseda.MyApplication;
import player.wikitroop.wikiseda.R;
import player.wikitroop.wikiseda.misc.OnTaskCompleted;
import player.wikitroop.wikiseda.misc.Utility;
import player.wikitroop.wikiseda.mp3player.PlayerHelper;
import player.wikitroop.wikiseda.sql.Album;
import player.wikitroop.wikiseda.sql.DBHelper;
import player.wikitroop.wikiseda.sql.DbObject;
import player.wikitroop.wikiseda.sql.Playerlist;
import player.wikitroop.wikiseda.sql.Song;
import player.wikitroop.wikiseda.web.AsyncRequestObject;
import player.wikitroop.wikiseda.web.BuiltinDownloadProgressTask;
import player.wikitroop.wikiseda.web.DownloadProgress;
import player.wikitroop.wikiseda.web.DownloadProgressTask;
import player.wikitroop.wikiseda.web.JSONParser;

/**
 * Keeps in-memory state: open tabs, the playing list and running downloads.
 */
public class MemoryReference {

    /**
     * Action of the local broadcast that setPlayListChanged(true) sends, so receivers can reload
     * the playing list.
     */
    public static final String PLAYLIST_CHANGED = "com.wikitroop.wikiseda.playlistchanged";
    /**
     * Created when the class loads, so MyApplication.getSharedContext() must already return a
     * context at that moment, because the constructor opens preferences with it.
     */
    private static MemoryReference instance = new MemoryReference();
    /**
     * Song id to its download task. Holding a key is what isUnderMonitor means, and the entry
     * stays until removeFromDM.
     */
    private final Map<Long, DownloadProgress> downloadQueue;
    /**
     * First-in first-out list of tasks whose executeOnExecutor call threw. They stay registered in
     * downloadQueue while they wait here.
     */
    private final List<DownloadProgressTask> queuedTasks;
    private Map<String, Tab> tabs;
    private Playerlist playerlist;// playing list
    private SharedPreferences downloadIdsPreferences;
    /**
     * The single list-loading request kept alive at a time; changeActiveRequest cancels it before
     * replacing it.
     */
    private AsyncTask<Map<String, String>, Integer, JSONArray> mLoadingRequest;
    /**
     * Set true by every playlist mutation here; only callers reset it to false.
     */
    private boolean playListChanged;

    private MemoryReference() {
        tabs = new HashMap<>();
        // Private preferences file that is only exposed through getDownloadPreferences; nothing in
        // this class reads or writes it.
        downloadIdsPreferences = MyApplication.getSharedContext().getSharedPreferences("DOWNLOADING_IDS_PREFERENCES", Context.MODE_PRIVATE);
        downloadQueue = new HashMap<>();
        queuedTasks = new ArrayList<>();
        playListChanged = false;
    }

    public static MemoryReference getInstance() {
        return instance;
    }

    /**
     * Rebuilds the map if it is null, so callers always get a collection, possibly empty. The
     * returned values view is backed by the map.
     */
    public Collection<Tab> getTabs() {
        if (tabs == null) {
            tabs = new HashMap<>();
        }
        return tabs.values();
    }

    public void setPlaylist(Playerlist playerlist) {
        setPlayListChanged(true);
        this.playerlist = playerlist;
    }

    /**
     * Inserts right after the current song, for example at index 4 while index 3 plays. Shuffle is
     * turned off and the changed flag is raised even when there is no playlist and -1 is returned.
     */
    public int addToPlaylist(Song song) {
        setPlayListChanged(true);
        PlayerHelper.disableShuffle(MyApplication.getSharedContext());
        return playerlist != null ? playerlist.addSong(song, getCurrentlyPlayingIndex() + 1) : -1;
    }

    public Playerlist getPlaylist() {
        return playerlist;
    }

    public boolean hasPlayListChanged() {
        return playListChanged;
    }

    /**
     * Only a true value broadcasts PLAYLIST_CHANGED. Passing false clears the flag silently.
     */
    public void setPlayListChanged(boolean playListChanged) {
        this.playListChanged = playListChanged;
        if (playListChanged) {
            Intent broadcastIntent = new Intent(PLAYLIST_CHANGED);
            Log.i(MyApplication.getTag(), "playing list changed broadcast sent");
            LocalBroadcastManager.getInstance(MyApplication.getSharedContext()).sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Stamps the current time on the song and, if it is stored locally, on its album, saves both,
     * then sends a "Playback"/"Play" tracking event. A null song does nothing.
     */
    public void setMetaPlayInformation(Song song) {
        if (song != null) {
            song.setLastplayedtime(System.currentTimeMillis());
            song.save();
            if (song.getAlbumId() != null) {
                Album album = DBHelper.getInstance().getAlbumTable().load(song.getAlbumId());
                if (album != null) {
                    album.setLastplayedtime(System.currentTimeMillis());
                    album.save();
                }
            }
            Utility.sendTrackEvent("Playback", "Play", song.getName());
        }
    }

    /**
     * Returns the id of the playing song, or -1 when there is no playlist or no current song.
     */
    public long getCurrentlyPlaying() {
        if (playerlist != null) {
            Song song = playerlist.getCurrentlyPlaying();
            if (song != null) {
                return song.getId();
            }
        }
        return -1;
    }

    public int getCurrentlyPlayingIndex() {
        return playerlist != null ? playerlist.getPlayingindex().intValue() : -1;
    }

    /**
     * Returns true only if a tab was registered under the tag.
     */
    public boolean removeTab(String tag) {
        Tab tab = tabs.remove(tag);
        return tab != null;
    }

    /**
     * @param type
     * @return tab if found, else NULL
     */
    public Tab getTabByType(Tab.TYPE type) {
        // Tabs sit in a HashMap, so when several share a type, which one is found first is not
        // defined.
        Collection<Tab> tabs = getTabs();
        for (Tab tab : tabs) {
            if (tab.getType() == type) {
                return tab;
            }
        }
        return null;
    }

    /**
     * @param tag
     * @return tab if found, else NULL
     */
    public Tab getTabByTag(String tag) {
        return tabs.get(tag);
    }

    /**
     * @param tab
     * @return tab tag id
     */
    public String addTab(Tab tab) {
        // The first tab registered under a tag is kept: a later tab with the same tag is not
        // stored, but its tag is still returned.
        Tab memTab = tabs.get(tab.getTag());
        if (memTab == null) {
            tabs.put(tab.getTag(), tab);
        }
        return tab.getTag();
    }

    /**
     * add to Download Monitor
     *
     * @param song
     */
    public void addToDM(final Song song) {
        // A song already in downloadQueue is ignored, which keeps duplicate taps from starting a
        // second download.
        if (!isUnderMonitor(song.getId())) {
            final Long albumId = song.getAlbumId();
            Album album = null;
            if (albumId != null) {
                album = DBHelper.getInstance().getAlbumTable().load(albumId);
                // The album is unknown locally, so the download is deferred to the server
                // callback. The block at the end of this method is skipped because album stays
                // null.
                if (album == null) {
                    //load Album from server
                    HashMap<String, String> properties = new HashMap<>();
                    properties.put("id", String.valueOf(Album.getServerId(albumId)));
                    new AsyncRequestObject("http://api.musicapp.example/dapp/album", new OnTaskCompleted<JSONObject>() {

                        @Override
                        public void onTaskCompleted(JSONObject json) {
                            // Checked again because the song may have been registered while the
                            // album request was in flight.
                            if (!isUnderMonitor(song.getId())) {
                                Album album = JSONParser.parseAlbum(json);
                                if (album == null) {
                                    Toast.makeText(MyApplication.getSharedContext(), MyApplication.getSharedContext().getString(R.string.msg_item_load_error), Toast.LENGTH_LONG).show();
                                } else {
                                    album.save();
                                    //Check to see which Downloader to use
                                    boolean runBuiltinDownloader=PreferenceManager.getDefaultSharedPreferences(MyApplication.getSharedContext())
                                            .getBoolean("pref_builtin_downloader",false);
                                    DownloadProgress task;
                                    //check if we shall use the builtin downloader
                                    if (runBuiltinDownloader) {
                                        task = new BuiltinDownloadProgressTask(song);
                                    } else {
                                        task = new DownloadProgressTask(song);
                                    }
                                    // The task is registered before it starts, so isUnderMonitor
                                    // is true even if the start below throws.
                                    downloadQueue.put(song.getId(), task);
                                    // Execution starts only for a DownloadProgressTask; any other
                                    // DownloadProgress is just registered.
                                    if (task instanceof DownloadProgressTask) {
                                        try {
                                            ((DownloadProgressTask) task).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        } catch (Exception e) {
                                            // Kept for removeFromDM to retry once another download
                                            // frees a slot.
                                            queuedTasks.add(((DownloadProgressTask) task));
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }).execute(properties);
                }
            }
            // Runs when the song has no album or the album is already stored; the server-fetch
            // case was handled in the callback.
            if (albumId == null || album != null) {
                //Check to see which Downloader to use
                boolean runBuiltinDownloader=PreferenceManager.getDefaultSharedPreferences(MyApplication.getSharedContext())
                        .getBoolean("pref_builtin_downloader",false);
                DownloadProgress task;
                //check if we shall use the builtin downloader
                if (runBuiltinDownloader) {
                    task = new BuiltinDownloadProgressTask(song);
                } else {
                    task = new DownloadProgressTask(song);
                }
                downloadQueue.put(song.getId(), task);
                if (task instanceof DownloadProgressTask) {
                    try {
                        ((DownloadProgressTask) task).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (Exception e) {
                        queuedTasks.add(((DownloadProgressTask) task));
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * add to Download Monitor for an existing download id
     *
     * @param songId
     * @param downloadId
     */
    public void addToDM(Long songId, Long downloadId) {
        // Resumes monitoring of a download that already has an id. This path always uses
        // DownloadProgressTask, whatever the builtin-downloader preference says.
        if (!isUnderMonitor(songId)) {
            DownloadProgressTask progress = new DownloadProgressTask(songId, downloadId);
            downloadQueue.put(songId, progress);
            try {
                progress.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
                queuedTasks.add(progress);
                e.printStackTrace();
            }
        }
    }

    public boolean isUnderMonitor(Long key) {
        return downloadQueue.containsKey(key);
    }

    /**
     * The key must be under monitor: otherwise get returns null and the call throws
     * NullPointerException.
     */
    public int getProgress(Long key) {
        return downloadQueue.get(key).getProgress();
    }

    /**
     * A live view of downloadQueue's keys, which changes as downloads are added or removed.
     */
    public Set<Long> getDownloadingIds() {
        return downloadQueue.keySet();
    }

    public SharedPreferences getDownloadPreferences() {
        return downloadIdsPreferences;
    }

    /**
     * Only cancels the task; its entry stays until removeFromDM is called.
     */
    public void cancelDownload(Long objectId) {
        DownloadProgress task = downloadQueue.get(objectId);
        if (task != null) {
            task.cancel(true);
        }
    }

    public void removeFromDM(Long objectId) {
        downloadQueue.remove(objectId);
        // if there are list of queued tasks, run next one
        if (queuedTasks.size() > 0) {
            // Starts at most one waiting task per removal, taken from the head to keep first-in
            // first-out order.
            DownloadProgressTask task = queuedTasks.remove(0);
            try {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
                // Put back at the head so the same task is retried first on the next removal.
                queuedTasks.add(0, task);
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels the previous request with interruption before storing the new one. Passing null
     * cancels the current request and leaves none active.
     */
    public void changeActiveRequest(AsyncTask<Map<String, String>, Integer, JSONArray> loadingRequest) {
        if (mLoadingRequest != null) {
            mLoadingRequest.cancel(true);
        }
        mLoadingRequest = loadingRequest;
    }

    /**
     * Forwards the changed object to every open tab so each can refresh its own copy.
     */
    public void updateItem(DbObject object) {
        for (Tab tab : getTabs()) {
            tab.updateItem(object);
        }
    }
}
