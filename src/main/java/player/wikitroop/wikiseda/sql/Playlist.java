/*
 * Represents a greenDAO-backed playlist that holds its songs in two forms: an in-memory song list,
 * which addSong edits without touching the database, and Playlist_To_Song link rows, which are
 * queried through the attached DaoSession. The database-changing methods clear the cached links
 * before reading them and write through DBHelper's tables. addSongToDB, deleteSong and
 * deletePlaylist also mark the playlist unsynched and broadcast PLAYLIST_CHANGED so listeners can
 * refresh. getSongsLink, delete, update and refresh throw DaoException until __setDaoSession has
 * supplied a session. Parcelling copies the scalar fields and the in-memory list.
 */
package player.wikitroop.wikiseda.sql;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.EditText;

import de.greenrobot.dao.DaoException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import player.wikitroop.wikiseda.MyApplication;
import player.wikitroop.wikiseda.R;

public class Playlist extends DbObject implements Parcelable {

    /**
     * Action of the intent sent by sendBroadCast; the intent carries a SYNC value under the
     * "playlist_sync_state" extra.
     */
    public static String PLAYLIST_CHANGED = "player.wikitroop.wikiseda.playerchanged";

    /**
     * Transient and not written to the parcel, so a playlist rebuilt from a Parcel stays detached
     * until __setDaoSession is called again.
     */
    private transient DaoSession daoSession;
    private transient PlaylistDao myDao;

    private Long id;
    private String name;
    private Long date;
    private String poster;
    private Boolean deleted;

    /**
     * Chooses how deletePlaylist removes the playlist: true deletes the row outright, false keeps
     * it with deleted set so the removal can be synced; enquireNewPlaylist creates playlists with
     * true.
     */
    private Boolean created;

    public Boolean getSynched() {
        return synched;
    }

    private Boolean synched;

    /**
     * In-memory song list, built lazily by getSongs from the link rows; addSong and setSongs
     * change only this list until saveMemorySongsToDB writes it.
     */
    private List<Song> songs;

    public void setDate(Long date) {
        this.date = date;
    }

    /**
     * Cached link rows; null means the next getSongsLink call queries the database again.
     */
    private List<Playlist_To_Song> songsLink;

    public Playlist() {
    }

    public Playlist(Long id) {
        this.id = id;
    }

    public Playlist(Long id, String name, Long date, String poster, Boolean deleted, Boolean created, Boolean synched) {
        this.id = id;
        this.name = name;
        // fall back to the current time when no date is given
        this.date = date == null ? System.currentTimeMillis() : date;
        this.poster = poster;
        this.deleted = deleted;
        this.created = created;
        this.synched = synched;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getPlaylistDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getDate() {
        return date;
    }

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public Boolean getCreated() {
        return created;
    }

    public void setCreated(Boolean created) {
        this.created = created;
    }

    public void setSynched(Boolean synched) {
        this.synched = synched;
        // Every sync-state change also moves date to now, so date follows the latest local change
        // or sync.
        setDate(System.currentTimeMillis());
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Playlist_To_Song> getSongsLink() {
        if (songsLink == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Playlist_To_SongDao targetDao = daoSession.getPlaylist_To_SongDao();
            // The query runs outside the lock, and the result is stored only if no other thread
            // stored one first, so concurrent callers end up sharing a single list.
            List<Playlist_To_Song> songsLinkNew = targetDao._queryPlaylist_SongsLink(id);
            synchronized (this) {
                if (songsLink == null) {
                    songsLink = songsLinkNew;
                }
            }
        }
        return songsLink;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetSongsLink() {
        songsLink = null;
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    @Override
    public void save() {
        PlaylistDao table = DBHelper.getInstance().getPlaylistTable();
        // The timestamp is refreshed on every save, and insertOrReplace covers both a new row and
        // an update of an existing one.
        setDate(System.currentTimeMillis());
        table.insertOrReplace(this);
    }

    public synchronized void resetSongs () {
        songs = null;
    }

    /**
     * On the first call the cached links are cleared and re-queried, so the list reflects the
     * database at that moment; later calls return the same list until resetSongs or setSongs
     * replaces it.
     */
    public List<Song> getSongs() {
        if (songs == null) {
            songs = new ArrayList<>();
            resetSongsLink();

            for (Playlist_To_Song pts: getSongsLink()) {
                songs.add(pts.getSong());
            }
        }
        return songs;
    }

    /**
     * Always re-queries the links and returns a new list matching the query, case-insensitive, in
     * either the song name or the artist name; for example, "Rock" matches an artist named "The
     * Rockers".
     */
    public List<Song> getSongs(String query) {
        List<Song> songs = new ArrayList<>();
        resetSongsLink();

        for (Playlist_To_Song pts: getSongsLink()) {
            Song song = pts.getSong();

            String name = song.getName().toLowerCase(Locale.US);
            String artistName = song.getArtist_name().toLowerCase(Locale.US);
            // Lowercasing with Locale.US keeps matching independent of the device language.
            query = query.toLowerCase(Locale.US);

            if (name.contains(query) || artistName.contains(query))
                songs.add(song);
        }
        return songs;
    }

    public void setSongs(List<Song> songs) {
        this.songs = songs;
    }

    /**
     * Returns the index of the appended song, for example 2 when the list already held two songs.
     */
    public int addSong(Song s) {
        if (songs == null)
            songs = new ArrayList<>();

        return (songs.add(s))? (songs.size() - 1): -1;
    }

    /**
     * A pos from 0 to size inserts at that index; any other value appends. With size 3, pos 3
     * inserts at 3, while pos 5 or -1 appends at 3; both return 3.
     */
    public int addSong(Song s, int pos) {
        if (songs == null)
            songs = new ArrayList<>();
        if (songs.size() >= pos && pos >= 0)
            songs.add(pos, s);
        else {
            pos = songs.size();
            songs.add(s);
        }

        return pos;
    }

    /**
     * Does nothing if a link to a song with the same id already exists. Otherwise it stores the
     * song, then the playlist (marked unsynched), then the link, and finally broadcasts.
     */
    public void addSongToDB(Song song) {
        resetSongsLink();
        for (Playlist_To_Song pts: getSongsLink()) {
            if (song.getId().equals(pts.getSongId()))
                return;
        }
        // Storing the song first means the new link refers to a song row that exists.
        song.save();
        setSynched(false);
        save();
        Playlist_To_Song link = new Playlist_To_Song();
        link.setPlaylist(this);
        link.setSong(song);
        link.save();

        sendBroadCast(SYNC.UNSYNCHED);
    }

    /**
     * Writes the playlist row without changing date, unlike save. When the in-memory list is
     * non-empty, every existing link is deleted and one link per listed song is inserted; a null
     * or empty list leaves the links unchanged.
     */
    public void saveMemorySongsToDB() {
        PlaylistDao table = DBHelper.getInstance().getPlaylistTable();
        table.insertOrReplace(this);

        if (songs != null && !songs.isEmpty()) {
            resetSongsLink();
            List<Playlist_To_Song> links = getSongsLink();
            if (links != null && !links.isEmpty())
                DBHelper.getInstance().getPSRelTable().deleteInTx(links);

            links = new ArrayList<>();
            // Song.saveAll runs before the links are built so each link refers to a stored song
            // row.
            Song.saveAll(songs);
            for (Song song : songs) {
                Playlist_To_Song link = new Playlist_To_Song();
                link.setPlaylist(this);
                link.setSong(song);
                links.add(link);
            }
            DBHelper.getInstance().getPSRelTable().insertOrReplaceInTx(links);
        }
    }

    /**
     * Deletes every link with this song id, including duplicates, and keeps the song row. It
     * always marks the playlist unsynched and broadcasts, even when nothing matched.
     */
    public void deleteSong(Long songId) {
        resetSongsLink();
        for (Playlist_To_Song pts: getSongsLink()) {
            if (songId.equals(pts.getSongId()))
                pts.delete();
        }
        setSynched(false);
        save();

        sendBroadCast(SYNC.UNSYNCHED);
    }

    /**
     * Asks for a title in a dialog. On confirm it stores a new playlist with created true and
     * synched false, links the song when one is given, and broadcasts; cancel dismisses the dialog
     * with no change.
     */
    public static void enquireNewPlaylist(final Context context, final Song song) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        final EditText edittext = new EditText(context);
        edittext.setTextColor(ContextCompat.getColor(MyApplication.getSharedContext(), R.color.black));
        alert.setMessage(context.getResources().getString(R.string.msg_create_new_playlist));
        alert.setTitle(context.getResources().getString(R.string.dia_title_new_playlist));

        alert.setView(edittext);

        alert.setPositiveButton(context.getResources().getString(R.string.dia_btn_positive), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String playlistTitle = edittext.getText().toString();

                Playlist pl = new Playlist(null, playlistTitle, System.currentTimeMillis(), null, false, true, false);
                pl.save();
                if (song != null)
                    pl.addSongToDB(song);

                // Sent even when song is null, so listeners learn of the new empty playlist; when
                // a song is added, addSongToDB has already sent one broadcast.
                sendBroadCast(SYNC.UNSYNCHED);
            }
        });

        alert.setNegativeButton(context.getResources().getString(R.string.dia_btn_negative), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    /**
     * After confirmation, all link rows are removed first. A playlist created locally is then
     * deleted from the table; any other playlist is flagged deleted and unsynched and saved
     * instead.
     */
    public void deletePlaylist(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.dia_title_delete_playlist))
                .setMessage(context.getString(R.string.msg_delete_playlist, getName()))
                .setPositiveButton(R.string.dia_btn_positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DBHelper.getInstance().getPSRelTable().deleteInTx(getSongsLink());
                        if (created)
                            DBHelper.getInstance().getPlaylistTable().delete(Playlist.this);
                        else {
                            Playlist.this.setDeleted(true);
                            setSynched(false);
                            save();
                        }
                        sendBroadCast(Playlist.SYNC.UNSYNCHED);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Uses the application context, so it can be called with no Activity at hand; it also logs the
     * state being sent.
     */
    public static void sendBroadCast(SYNC state) {
        Intent broadcastIntent = new Intent(PLAYLIST_CHANGED);
        broadcastIntent.putExtra("playlist_sync_state", state);
        Log.i(MyApplication.getTag(), "playlist changed broadcast sent with sync state: " + state.name());
        MyApplication.getSharedContext().sendBroadcast(broadcastIntent);
    }


    /**
     * Sync states carried in the PLAYLIST_CHANGED broadcast; the methods here send only UNSYNCHED.
     */
    public enum SYNC {
        SYNCHING,
        SYNCHED,
        UNSYNCHED,
        SYNCERROR
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor. writeValue lets the boxed fields
        // travel as null; the DAO session and the link cache are not written.
        dest.writeValue(this.id);
        dest.writeString(this.name);
        dest.writeValue(this.date);
        dest.writeString(this.poster);
        dest.writeValue(this.deleted);
        dest.writeValue(this.created);
        dest.writeValue(this.synched);
        dest.writeList(this.songs);
    }

    /**
     * Reads the fields back in the order writeToParcel wrote them. songs is always non-null
     * afterwards, so getSongs returns it without querying the links.
     */
    protected Playlist(Parcel in) {
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.name = in.readString();
        this.date = (Long) in.readValue(Long.class.getClassLoader());
        this.poster = in.readString();
        this.deleted = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.created = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.synched = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.songs = new ArrayList<Song>();
        in.readList(this.songs, Song.class.getClassLoader());
    }

    /**
     * Required by Parcelable to rebuild Playlist instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel source) {
            return new Playlist(source);
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };

}
