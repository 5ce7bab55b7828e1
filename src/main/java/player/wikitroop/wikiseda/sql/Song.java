/*
 * Represents a greenDAO-backed song that also manages its downloaded mp3 and cover image on
 * external storage. Whether a song counts as saved is worked out from disk: checkIsSaved tests
 * that the file named by getFileName exists in the folder returned by Utility.getExtFolderDir, and
 * the constructor, getIssaved, save, saveAll and setIssaved all call it. getCachedIsSaved returns
 * only the stored flag. save and saveAll copy timestamp and lastplayedtime from the stored row
 * when the in-memory copy lacks them, then insertOrReplace. deleteFile removes the files, then
 * deletes or keeps the row depending on play history and the current player list.
 * getPlaylistsLink, delete, update and refresh need a session from __setDaoSession.
 */
package player.wikitroop.wikiseda.sql;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import de.greenrobot.dao.DaoException;

import java.io.File;
import java.util.List;

import player.wikitroop.wikiseda.MyApplication;
import player.wikitroop.wikiseda.memory.MemoryReference;
import player.wikitroop.wikiseda.misc.Utility;

public class Song extends DbObject implements Parcelable {

    private Long id;

    private String name;
    private String file_name;
    private String artist_name;
    private String url;
    private String mp3high_url;
    private String mp3low_url;
    private String poster;
    private String poster_big;
    private String time;
    private String date;
    private Long popularity;
    private Long rate_count;
    private Long view;
    private Long publish_date;
    /**
     * When this is null, save and saveAll fill it from the stored row, so a null here does not
     * replace a stored value.
     */
    private Long timestamp;
    /**
     * Merged from the stored row by save and saveAll in the same way as timestamp; deleteFile
     * treats null or 0 as never played.
     */
    private Long lastplayedtime;

    @Override
    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public Long getLastplayedtime() {
        return lastplayedtime;
    }

    public void setLastplayedtime(Long lastplayedtime) {
        this.lastplayedtime = lastplayedtime;
    }

    /**
     * Cached saved flag, set from the disk check by the constructor, save, saveAll and setIssaved,
     * and set false by deleteFile; getIssaved bypasses it.
     */
    private Boolean issaved;

    private Float rating;

    /**
     * Cached link rows to playlists containing this song; null means the next getPlaylistsLink
     * call queries again.
     */
    private List<Playlist_To_Song> playlistsLink;

    public Float getRating() {
        return rating;
    }

    public void setRating(Float rating) {
        this.rating = rating;
    }

    private Long artistId;
    private Long albumId;

    /** Used to resolve relations */
    transient private DaoSession daoSession;

    /** Used for active entity operations. */
    transient private SongDao myDao;

    public Song() {
    }

    public Song(Long id) {
        this.id = id;
    }

    public Song(Long id, String name, String file_name, String artist_name, String url,
            String mp3high_url, String mp3low_url, String poster, String poster_big, String time,
            String date, Long popularity, Long rate_count, Float rating, Long view,
            Long publish_date, Long timestamp, Long lastplayedtime, Boolean issaved,
            Long artistId, Long albumId) {
        this.id = id;
        this.name = name;
        this.file_name = file_name;
        this.artist_name = artist_name;
        this.url = url;
        this.mp3high_url = mp3high_url;
        this.mp3low_url = mp3low_url;
        this.poster = poster;
        this.poster_big = poster_big;
        this.time = time;
        this.date = date;
        this.popularity = popularity;
        this.rate_count = rate_count;
        this.rating = rating;
        this.view = view;
        this.publish_date = publish_date;
        this.timestamp = timestamp;
        this.lastplayedtime = lastplayedtime;
        this.artistId = artistId;
        this.albumId = albumId;
        // The saved flag comes from whether the mp3 exists on disk when the song is constructed.
        this.issaved = checkIsSaved();
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getSongDao() : null;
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

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public String getArtist_name() {
        return artist_name;
    }

    public void setArtist_name(String artist_name) {
        this.artist_name = artist_name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMp3high_url() {
        return mp3high_url;
    }

    public void setMp3high_url(String mp3high_url) {
        this.mp3high_url = mp3high_url;
    }

    public String getMp3low_url() {
        return mp3low_url;
    }

    public void setMp3low_url(String mp3low_url) {
        this.mp3low_url = mp3low_url;
    }

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public String getPoster_big() {
        return poster_big;
    }

    public void setPoster_big(String poster_big) {
        this.poster_big = poster_big;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Long getPopularity() {
        return popularity;
    }

    public void setPopularity(Long popularity) {
        this.popularity = popularity;
    }

    public Long getRate_count() {
        return rate_count;
    }

    public void setRate_count(Long rate_count) {
        this.rate_count = rate_count;
    }

    public Long getView() {
        return view;
    }

    public void setView(Long view) {
        this.view = view;
    }

    public Long getPublish_date() {
        return publish_date;
    }

    public void setPublish_date(Long publish_date) {
        this.publish_date = publish_date;
    }

    /**
     * Checks the disk on every call rather than returning the field; use getCachedIsSaved to avoid
     * the file system.
     */
    public Boolean getIssaved() {
        return checkIsSaved();
    }

    public void setIssaved(Boolean issaved) {
        this.issaved = issaved;
    }

    public Long getArtistId() {
        return artistId;
    }

    public void setArtistId(Long artistId) {
        this.artistId = artistId;
    }

    public Long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(Long albumId) {
        this.albumId = albumId;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<Playlist_To_Song> getPlaylistsLink() {
        if (playlistsLink == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Playlist_To_SongDao targetDao = daoSession.getPlaylist_To_SongDao();
            // The query runs outside the lock, and the result is stored only if the cache is still
            // empty, so concurrent callers share one list.
            List<Playlist_To_Song> playlistsLinkNew = targetDao._querySong_PlaylistsLink(id);
            synchronized (this) {
                if (playlistsLink == null) {
                    playlistsLink = playlistsLinkNew;
                }
            }
        }
        return playlistsLink;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetPlaylistsLink() {
        playlistsLink = null;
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

    /**
     * Returns a "file:" URI for the local cover when the mp3 and cover both exist on disk, and
     * otherwise the remote poster or poster_big. For example, a saved "A - B.mp3" with its cover
     * gives "file:" followed by the path of covers/A - B.jpg.
     */
    public String getPoster(boolean big) {
        File pic = getPosterFile();
        return (getIssaved() && pic != null && pic.isFile()) ?
                "file:" + pic.getAbsolutePath():
                (big)? getPoster_big(): getPoster();
    }

    /**
     * Returns the stored flag without touching the disk.
     */
    public boolean getCachedIsSaved () {
        return issaved;
    }

    public String getMp3_url() {
        // The "pref_quality" preference defaults to false, so the low-quality URL is used unless
        // the user turns it on.
        boolean mp3high = PreferenceManager.getDefaultSharedPreferences(MyApplication.getSharedContext()).getBoolean("pref_quality", false);
        return ((mp3high)? getMp3high_url(): getMp3low_url());
    }

    @Override
    public void save() {
        Log.i(MyApplication.getTag(), "Saving " + getName());
        // Refreshes the saved flag from disk, so the stored row matches the files.
        setIssaved();
        // The stored row is loaded only when a time field is missing. For example, an in-memory
        // timestamp of null with a stored value of 1000 is saved as 1000.
        if (getTimestamp() == null || getLastplayedtime() == null) {
            Song savedSong = DBHelper.getInstance().getSongTable().load(getId());
            if (savedSong != null) {
                if (savedSong.getTimestamp() != null && getTimestamp() == null)
                    setTimestamp(savedSong.getTimestamp());
                if (savedSong.getLastplayedtime() != null && getLastplayedtime() == null)
                    setLastplayedtime(savedSong.getLastplayedtime());
            }
        }
        SongDao songTable = DBHelper.getInstance().getSongTable();
        songTable.insertOrReplace(this);
    }

    public File getFile() {
        // The mp3 sits directly in the root external folder, while covers use the subfolder named
        // by getDirectoryName; both are null when the folder is unavailable.
        File musicDir = Utility.getExtFolderDir("");
        return (musicDir != null)? new File (musicDir, getFileName()): null;
    }

    public File getPosterFile() {
        File musicDir = Utility.getExtFolderDir(getDirectoryName());
        return (musicDir != null)? new File (musicDir, getPosterFileName()): null;
    }

    public String getDirectoryName () {
        return "covers";
    }

    /**
     * Deletes the mp3 and tries the cover as well. The rest runs only when the mp3 deletion
     * succeeded; otherwise it returns false.
     */
    public boolean deleteFile() {
        File file = getFile();
        File pic = getPosterFile();
        boolean success = (file != null && file.delete());
        if (pic != null) {
            pic.delete();
        }
        if (success) {
            // File.delete removes a directory only when it is empty, so the folder goes only after
            // its last file.
            file.getParentFile().delete();
            setIssaved(false);
            boolean isPlaying = false;
            Playerlist playerlist = MemoryReference.getInstance().getPlaylist();
            if (playerlist != null)
                isPlaying = playerlist.getSongs().contains(this);
            // A song never played and not in the current player list loses its row; otherwise the
            // row is kept and saved with the updated fields.
            if ((lastplayedtime == null || lastplayedtime == 0L) && !isPlaying) {
                if (myDao == null) {
                    // A detached song cannot call delete(), which needs myDao, so an attached copy
                    // is loaded by id and deleted instead.
                    Song song = DBHelper.getInstance().getSongTable().load(getId());
                    if (song != null)
                        song.delete();
                } else
                    delete();
            } else {
                setTimestamp(null);
                save();
            }

            // Lets the in-memory copies held by MemoryReference pick up the changed state.
            MemoryReference.getInstance().updateItem(this);
            return true;
        }
        return false;
    }

    private boolean checkIsSaved() {
        File file = getFile();
        return file != null && file.isFile();
    }

    public void setIssaved() {
        setIssaved(checkIsSaved());
    }

    public String getFileName() {
        // Falls back to "artist - name.mp3" when file_name is null or empty; for example, artist
        // "A" and name "B" give "A - B.mp3".
        return !TextUtils.isEmpty(getFile_name())? getFile_name(): getArtist_name() + " - " + getName() + ".mp3";
    }

    public String getPosterFileName() {
        // Replaces everything from the last dot with ".jpg", so "A - B.mp3" becomes "A - B.jpg".
        return getFileName().substring(0, getFileName().lastIndexOf ( "." ))  + ".jpg";
    }

    /**
     * Applies the same saved-flag refresh and time-field merge as save to each song, with one load
     * per song missing a time, then writes all of them in a single transaction.
     */
    public static void saveAll(List<Song> songs) {
        Log.i(MyApplication.getTag(), "Saving List of Songs");
        for (Song song: songs) {
            song.setIssaved();
            if (song.getTimestamp() == null || song.getLastplayedtime() == null) {
                Song savedSong = DBHelper.getInstance().getSongTable().load(song.getId());
                if (savedSong != null) {
                    if (savedSong.getTimestamp() != null && song.getTimestamp() == null)
                        song.setTimestamp(savedSong.getTimestamp());
                    if (savedSong.getLastplayedtime() != null && song.getLastplayedtime() == null)
                        song.setLastplayedtime(savedSong.getLastplayedtime());
                }
            }
        }
        DBHelper.getInstance().getSongTable().insertOrReplaceInTx(songs);
    }

    public enum DTYPE {
        SONG,
        POSTER
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor, including rating being written last.
        // writeValue keeps nulls for the boxed fields, and the cached saved flag is written as is.
        dest.writeValue(this.id);
        dest.writeString(this.name);
        dest.writeString(this.file_name);
        dest.writeString(this.artist_name);
        dest.writeString(this.url);
        dest.writeString(this.mp3high_url);
        dest.writeString(this.mp3low_url);
        dest.writeString(this.poster);
        dest.writeString(this.poster_big);
        dest.writeString(this.time);
        dest.writeString(this.date);
        dest.writeValue(this.popularity);
        dest.writeValue(this.rate_count);
        dest.writeValue(this.view);
        dest.writeValue(this.publish_date);
        dest.writeValue(this.timestamp);
        dest.writeValue(this.lastplayedtime);
        dest.writeValue(this.issaved);
        dest.writeValue(this.artistId);
        dest.writeValue(this.albumId);
        dest.writeValue(this.rating);
    }

    /**
     * Unlike the main constructor, this does not recheck the disk; issaved keeps the parcelled
     * value, and the song stays detached from any DAO session.
     */
    protected Song(Parcel in) {
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.name = in.readString();
        this.file_name = in.readString();
        this.artist_name = in.readString();
        this.url = in.readString();
        this.mp3high_url = in.readString();
        this.mp3low_url = in.readString();
        this.poster = in.readString();
        this.poster_big = in.readString();
        this.time = in.readString();
        this.date = in.readString();
        this.popularity = (Long) in.readValue(Long.class.getClassLoader());
        this.rate_count = (Long) in.readValue(Long.class.getClassLoader());
        this.view = (Long) in.readValue(Long.class.getClassLoader());
        this.publish_date = (Long) in.readValue(Long.class.getClassLoader());
        this.timestamp = (Long) in.readValue(Long.class.getClassLoader());
        this.lastplayedtime = (Long) in.readValue(Long.class.getClassLoader());
        this.issaved = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.artistId = (Long) in.readValue(Long.class.getClassLoader());
        this.albumId = (Long) in.readValue(Long.class.getClassLoader());
        this.rating = (Float) in.readValue(Float.class.getClassLoader());
    }

    /**
     * Required by Parcelable to rebuild Song instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel source) {
            return new Song(source);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };
}
