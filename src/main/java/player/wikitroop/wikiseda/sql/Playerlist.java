/*
 * Stores the player queue in the database: one PLAYERLIST row holds the current position, loop
 * state, progress and shuffle flag, and PLAYER_SONG rows link songs to it with a play-order Index
 * and a Shuffleindex. setSongs, addSong and shuffle write those link rows through DBHelper's
 * shared PlayerSongDao. getSongs and getShuffledSongs read them sorted by one index or the other
 * and cache the result until a writer clears the cache. The navigation methods turn a position in
 * the shuffled list back into a position in getSongs and go through changeTo, which saves with
 * update, so the entity must be attached to a DaoSession first.
 */
package player.wikitroop.wikiseda.sql;

import de.greenrobot.dao.DaoException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Entity mapped to table "PLAYERLIST".
 */
public class Playerlist {

    private Long id;
    /**
     * Position in the getSongs list; -1 means nothing is active, as set by deactivate.
     */
    private Integer playingindex;
    private Integer loopstate;
    private Long progress;
    private Boolean shuffling;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PlayerlistDao myDao;

    /**
     * Lazily filled by getPlayer_songs; null means the next read queries the database.
     */
    private List<PlayerSong> player_songs;
    public Playerlist() {
    }

    public Playerlist(Long id) {
        this.id = id;
    }

    public Playerlist(Long id, Integer playingindex, Integer loopstate, Long progress, Boolean shuffling) {
        this.id = id;
        this.playingindex = playingindex;
        this.loopstate = loopstate;
        this.progress = progress;
        this.shuffling = shuffling;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so delete, update and refresh then throw DaoException.
        myDao = daoSession != null ? daoSession.getPlayerlistDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getPlayingindex() {
        return playingindex;
    }

    public void setPlayingindex(Integer playingindex) {
        this.playingindex = playingindex;
    }

    public Integer getLoopstate() {
        return loopstate;
    }

    public void setLoopstate(Integer loopstate) {
        this.loopstate = loopstate;
    }

    public Long getProgress() {
        return progress;
    }

    public void setProgress(Long progress) {
        this.progress = progress;
    }

    public Boolean getShuffling() {
        return shuffling;
    }

    public void setShuffling(Boolean shuffling) {
        this.shuffling = shuffling;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<PlayerSong> getPlayer_songs() {
        if (player_songs == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PlayerSongDao targetDao = daoSession.getPlayerSongDao();
            // The query runs outside the lock; if two threads both query, only the first list
            // stored under the lock is kept.
            List<PlayerSong> player_songsNew = targetDao._queryPlayerlist_Player_songs(id);
            synchronized (this) {
                if(player_songs == null) {
                    player_songs = player_songsNew;
                }
            }
        }
        return player_songs;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetPlayer_songs() {
        player_songs = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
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
     * Caches for getSongs and getShuffledSongs; null means reload. Every method that rewrites link
     * rows or shuffle order sets them back to null.
     */
    List<Song> mSongs;
    List<Song> mShuffledSongs;
    public void setSongs(List<Song> songs) {

        List<PlayerSong> playerSongs = new ArrayList<PlayerSong>();
        // Songs are saved before their ids are read for the new link rows.
        Song.saveAll(songs);


        // A random permutation of 0..n-1 is used as the shuffle order. Example: three songs with
        // permutation [2,0,1] get Shuffleindex 2, 0 and 1, so the shuffled order is song 1, song
        // 2, song 0, while Index stays 0, 1, 2.
        List<Integer> shuffleIndex = new ArrayList<Integer>();
        for(int i=0;i<songs.size(); i++) {
            shuffleIndex.add(i);
        }
        Collections.shuffle(shuffleIndex);

        for(int i=0;i<songs.size(); i++) {
            Song song = songs.get(i);
            PlayerSong pSong = new PlayerSong(null, i, shuffleIndex.get(i), this.getId(), song.getId());
            playerSongs.add(pSong);
        }

        // deleteAll removes every PLAYER_SONG row, not only this player's, before the new rows are
        // inserted in one transaction. playingindex is not changed here.
        DBHelper.getInstance().getPlayerSongTable().deleteAll();
        DBHelper.getInstance().getPlayerSongTable().insertInTx(playerSongs);
        resetPlayer_songs();
        mSongs = null;
        mShuffledSongs = null;

    }

    public int addSong(Song song, int index) {
            // Adding a song turns shuffle mode off, since the new row's Shuffleindex is simply put
            // after the others.
            setShuffling(false);
            long id;
            try {
                PlayerSongDao dao = DBHelper.getInstance().getPlayerSongTable();
                // Every row at or after the insert position moves down one place, and lastIndex
                // ends at the largest shifted Index. Example: rows with Index 0 to 4 and index 2
                // become 0, 1, 3, 4, 5; lastIndex is 5, so the new row gets Index 2 and
                // Shuffleindex 5. If no row shifts, lastIndex stays equal to index.
                List<PlayerSong> pSongs = dao.queryBuilder().where(PlayerSongDao.Properties.PlayerId.eq(getId()), PlayerSongDao.Properties.Index.ge(index)).list();
                int lastIndex=index;
                for (PlayerSong pSong : pSongs) {
                    int newIndex = pSong.getIndex() + 1;
                    pSong.setIndex(newIndex);
                    if(newIndex>lastIndex) lastIndex=newIndex;
                }
                dao.updateInTx(pSongs);

                song.save();
                PlayerSong pSong = new PlayerSong(null, index, lastIndex, this.getId(), song.getId());
                id = dao.insert(pSong);
                // Keeps the same song current when the insert lands at or before it. Example:
                // playing 3, insert at 2, playing becomes 4.
                if (index <= getPlayingindex()) {
                    setPlayingindex(getPlayingindex() + 1);
                    update();
                }

            } catch (Exception e) {
                // Any exception is printed and -1 is returned; changes already written stay, and
                // the caches are not reset on this path.
                e.printStackTrace();
                return -1;
            }

        resetPlayer_songs();
        mSongs = null;
        mShuffledSongs = null;
        // The new row id from insert, cast to int.
        return (int)id;
    }


      public List<Song> getSongs() {
            if (mSongs != null) {
                return mSongs;
            } else {
                mSongs = new ArrayList<Song>();

                // Rows whose song resolves to null are skipped, so list positions (which
                // playingindex refers to) can differ from the stored Index values.
                List<PlayerSong> playerSongs = DBHelper.getInstance().getPlayerSongTable().queryBuilder()
                        .where(PlayerSongDao.Properties.PlayerId.eq(getId())).orderAsc(PlayerSongDao.Properties.Index).list();
                for(PlayerSong playerSong : playerSongs) {
                    if(playerSong.getSong()!=null)mSongs.add(playerSong.getSong());
                }
                return mSongs;
            }
        }

        public List<Song> getShuffledSongs() {
            if (mShuffledSongs != null) {
                return mShuffledSongs;
            } else {
                mShuffledSongs = new ArrayList<Song>();

                // Unlike getSongs, null songs are kept here; next and previous check for null
                // entries.
                List<PlayerSong> playerSongs = DBHelper.getInstance().getPlayerSongTable().queryBuilder()
                        .where(PlayerSongDao.Properties.PlayerId.eq(getId())).orderAsc(PlayerSongDao.Properties.Shuffleindex).list();
                for (PlayerSong playerSong : playerSongs) {
                    mShuffledSongs.add(playerSong.getSong());
                }
                return mShuffledSongs;
            }
        }

        public void shuffle() {
            // Only the shuffled cache is cleared, because the Index order does not change.
            mShuffledSongs = null;

            // loadAll reads every PLAYER_SONG row without filtering by player. With fewer than two
            // rows the stored order is left as it is.
            List<PlayerSong> playerSongs = DBHelper.getInstance().getPlayerSongTable().loadAll();
            if (playerSongs != null && playerSongs.size() >= 2) {
                List<Integer> shuffleIndex = new ArrayList<Integer>();

                for (int i = 0; i < playerSongs.size(); i++) {
                    shuffleIndex.add(i);
                }
                Collections.shuffle(shuffleIndex);

                for (int i = 0; i < playerSongs.size(); i++) {
                    playerSongs.get(i).setShuffleindex(shuffleIndex.get(i));
                }
                DBHelper.getInstance().getPlayerSongTable().updateInTx(playerSongs);
            }
        }

        public Song getCurrentlyPlaying() {
            // A negative playingindex gives null; a positive one must be below the size of
            // getSongs.
            return getPlayingindex() >= 0 ? getSongs().get(getPlayingindex()) : null;
        }

        /*
        false when the song is not existent anymore
         */
        public boolean next() {
            boolean result = false;

            if (getShuffling()) {
                // playingindex always points into getSongs, so the current song is found in the
                // shuffled list, the following entry is taken and its position in getSongs is
                // looked up. Example: songs [A,B,C], shuffled [C,A,B], current A: shuffled
                // position 1, next is B, getSongs index 1, changeTo(1).
                int shuffleIndex = getShuffledSongs().indexOf(getCurrentlyPlaying());
                if (shuffleIndex != -1 && shuffleIndex + 1 < getShuffledSongs().size() && getShuffledSongs().get(shuffleIndex + 1) != null) {
                    Song song = getShuffledSongs().get(shuffleIndex + 1);
                    int nextIndex = getSongs().indexOf(song);
                    if (nextIndex != -1) {
                        changeTo(nextIndex);
                        result = true;
                    }
                }
            } else {
                // In normal order the next song is playingindex + 1; at the last song the result
                // stays false.
                int index = getPlayingindex() + 1;
                if (index < getSongs().size() && getSongs().get(index) != null) {
                    changeTo(index);
                    result = true;
                }
            }
            return result;
        }

        /*
            false when the song is not existent anymore or the currently active song was the first song
            of the [shuffled|] list
         */
        public boolean previous() {
            boolean result = false;
            if (getShuffling()) {
                // Same mapping as next, one step back; at the first shuffled song nothing changes.
                int shuffleIndex = getShuffledSongs().indexOf(getCurrentlyPlaying());
                if (shuffleIndex != -1 && shuffleIndex - 1 >= 0 && getShuffledSongs().get(shuffleIndex - 1) != null) {
                    Song song = getShuffledSongs().get(shuffleIndex - 1);
                    int nextIndex = getSongs().indexOf(song);
                    if (nextIndex != -1) {
                        changeTo(nextIndex);
                        result = true;
                    }
                }
            } else {
                int index = getPlayingindex() - 1;
                if (index >= 0 && getSongs().get(index) != null) {
                    changeTo(index);
                    result = true;
                }
            }
            return result;
        }

        public boolean goFirst() {
            boolean result = true;
            if (getShuffling()) {
                // An empty shuffled list yields null; getSongs never holds null, so indexOf
                // returns -1 and the result is false.
                Song song = getShuffledSongs().isEmpty() ? null : getShuffledSongs().get(0);
                int index = getSongs().indexOf(song);
                if (index != -1) {
                    changeTo(index);
                } else {
                    result = false;
                }
            } else {
                // Here the result of changeTo is not checked, so true is returned even for an
                // empty list.
                changeTo(0);
            }
            return result;
        }

        public boolean goLast() {
            boolean result = true;
            if (getShuffling()) {
                Song song = getShuffledSongs().isEmpty() ? null : getShuffledSongs().get(getShuffledSongs().size() - 1);
                int index = getSongs().indexOf(song);
                if (index != -1) {
                    changeTo(index);
                } else {
                    result = false;
                }
            } else {
                // An empty list gives changeTo(-1), which changes nothing while true is still
                // returned.
                changeTo(getSongs().size() - 1);
            }
            return result;
        }

        /**
         * Jumps to the Song at the given position in the list
         * @param index index of the song we want to jump to
         */
        public boolean changeTo(int index) {
            boolean result = false;

            // Index must lie inside the current getSongs list and point at a non-null song;
            // otherwise nothing is saved and false is returned.
            if (getSongs() != null && index >= 0 && index < getSongs().size() && getSongs().get(index) != null) {
                setPlayingindex(index);
                // Each jump sets progress to -1 and saves the row; update throws DaoException if
                // the entity has no DaoSession.
                setProgress(-1L);
                this.update();

                result = true;
            }
            return result;
        }

        public void deactivate() {
            // With playingindex -1, getCurrentlyPlaying returns null until changeTo sets a new
            // position.
            setPlayingindex(-1);
            setProgress(-1L);
            this.update();
        }

}
