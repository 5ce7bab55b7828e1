/*
 * Holds one DAO per entity table, all sharing the same SQLite database and linked back to this
 * session. The constructor copies each DAO configuration from the master's map, gives each copy
 * its own identity cache of the requested type, builds the DAO on that copy and registers it under
 * its entity class. Entities loaded through these DAOs keep the session to resolve relations, and
 * clear drops the cached entity objects without touching stored rows.
 */
package player.wikitroop.wikiseda.sql;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the configurations; each holds this session's identity cache, which
     * clear empties.
     */
    private final DaoConfig artistDaoConfig;
    private final DaoConfig albumDaoConfig;
    private final DaoConfig songDaoConfig;
    private final DaoConfig playlistDaoConfig;
    private final DaoConfig adDaoConfig;
    private final DaoConfig playlist_To_SongDaoConfig;

    /**
     * Built once in the constructor and returned by the getters, so every caller of a getter gets
     * the same DAO object.
     */
    private final ArtistDao artistDao;
    private final AlbumDao albumDao;
    private final SongDao songDao;
    private final PlaylistDao playlistDao;
    private final AdDao adDao;
    private final Playlist_To_SongDao playlist_To_SongDao;

    private final PlayerSongDao playerSongDao;
    private final PlayerlistDao playerlistDao;


    private final DaoConfig playerSongDaoConfig;
    private final DaoConfig playerlistDaoConfig;
    /**
     * daoConfigMap must contain an entry for each of the eight DAO classes; a missing entry
     * returns null and the clone call throws.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning gives this session its own configuration, so the identity cache set up next is
        // not shared with other sessions made from the same master.
        artistDaoConfig = daoConfigMap.get(ArtistDao.class).clone();
        artistDaoConfig.initIdentityScope(type);

        albumDaoConfig = daoConfigMap.get(AlbumDao.class).clone();
        albumDaoConfig.initIdentityScope(type);

        songDaoConfig = daoConfigMap.get(SongDao.class).clone();
        songDaoConfig.initIdentityScope(type);

        playlistDaoConfig = daoConfigMap.get(PlaylistDao.class).clone();
        playlistDaoConfig.initIdentityScope(type);

        adDaoConfig = daoConfigMap.get(AdDao.class).clone();
        adDaoConfig.initIdentityScope(type);

        playlist_To_SongDaoConfig = daoConfigMap.get(Playlist_To_SongDao.class).clone();
        playlist_To_SongDaoConfig.initIdentityScope(type);

        playerSongDaoConfig = daoConfigMap.get(PlayerSongDao.class).clone();
        playerSongDaoConfig.initIdentityScope(type);

        playerlistDaoConfig = daoConfigMap.get(PlayerlistDao.class).clone();
        playerlistDaoConfig.initIdentityScope(type);


        // The DAOs are created only after all configurations are ready, since each DAO reads its
        // configuration at construction.
        artistDao = new ArtistDao(artistDaoConfig, this);
        albumDao = new AlbumDao(albumDaoConfig, this);
        songDao = new SongDao(songDaoConfig, this);
        playlistDao = new PlaylistDao(playlistDaoConfig, this);
        adDao = new AdDao(adDaoConfig, this);
        playlist_To_SongDao = new Playlist_To_SongDao(playlist_To_SongDaoConfig, this);
        playerSongDao = new PlayerSongDao(playerSongDaoConfig, this);
        playerlistDao = new PlayerlistDao(playerlistDaoConfig, this);


        // Maps each entity class to its DAO so the session's generic entity operations can find
        // the DAO from an entity's class.
        registerDao(Artist.class, artistDao);
        registerDao(Album.class, albumDao);
        registerDao(Song.class, songDao);
        registerDao(Playlist.class, playlistDao);
        registerDao(Ad.class, adDao);
        registerDao(Playlist_To_Song.class, playlist_To_SongDao);
        registerDao(PlayerSong.class, playerSongDao);
        registerDao(Playerlist.class, playerlistDao);

    }
    
    /**
     * Only the in-memory identity caches are emptied; later loads read rows again and return new
     * entity objects.
     */
    public void clear() {
        artistDaoConfig.getIdentityScope().clear();
        albumDaoConfig.getIdentityScope().clear();
        songDaoConfig.getIdentityScope().clear();
        playlistDaoConfig.getIdentityScope().clear();
        adDaoConfig.getIdentityScope().clear();
        playlist_To_SongDaoConfig.getIdentityScope().clear();
        playerSongDaoConfig.getIdentityScope().clear();
        playerlistDaoConfig.getIdentityScope().clear();
    }    

    public ArtistDao getArtistDao() {
        return artistDao;
    }

    public AlbumDao getAlbumDao() {
        return albumDao;
    }

    public SongDao getSongDao() {
        return songDao;
    }

    public PlaylistDao getPlaylistDao() {
        return playlistDao;
    }

    public AdDao getAdDao() {
        return adDao;
    }

    public Playlist_To_SongDao getPlaylist_To_SongDao() {
        return playlist_To_SongDao;
    }

    public PlayerSongDao getPlayerSongDao() {
        return playerSongDao;
    }

    public PlayerlistDao getPlayerlistDao() {
        return playerlistDao;
    }
}
