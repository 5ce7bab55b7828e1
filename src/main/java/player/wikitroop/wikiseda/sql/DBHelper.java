/*
 * Lazily builds one shared holder for the greenDAO objects of the "client-db" SQLite database and
 * hands them out through getters. The first getInstance call opens the database through
 * DaoMaster.DevOpenHelper, wraps it in a DaoMaster and takes every DAO from a single DaoSession.
 * All callers therefore share one session and its per-entity identity caches.
 */
package player.wikitroop.wikiseda.sql;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import player.wikitroop.wikiseda.MyApplication;

public class DBHelper
{
    private static DBHelper instance;

    private SongDao songTable;
    private PlaylistDao playlistTable;
    private Playlist_To_SongDao relPlaylistSong;
    private AlbumDao albumTable;
    private ArtistDao artistTable;
    private AdDao adTable;
    private PlayerlistDao playerTable;
    private PlayerSongDao playerSongTable;
    private SQLiteDatabase database;

    private DBHelper()
    {
        // getWritableDatabase runs DevOpenHelper.onCreate on a new file, or onUpgrade when the
        // stored schema version is below DaoMaster.SCHEMA_VERSION, before any DAO is used.
        SQLiteOpenHelper helper = new DaoMaster.DevOpenHelper(MyApplication.getSharedContext(), "client-db", null);
        DaoMaster master = new DaoMaster(helper.getWritableDatabase());
        DaoSession daoSession = master.newSession();

        this.songTable = daoSession.getSongDao();
        this.playlistTable = daoSession.getPlaylistDao();
        this.relPlaylistSong = daoSession.getPlaylist_To_SongDao();
        this.albumTable = daoSession.getAlbumDao();
        this.artistTable = daoSession.getArtistDao();
        this.adTable = daoSession.getAdDao();
        this.playerTable = daoSession.getPlayerlistDao();
        this.playerSongTable = daoSession.getPlayerSongDao();
        this.database = daoSession.getDatabase();
    }

    public static DBHelper getInstance()
    {
        // The first call does the database opening work; later calls return the same object.
        if (instance == null)
            instance = new DBHelper();
        return instance;
    }

    public ArtistDao getArtistTable()
    {
        return artistTable;
    }

    public PlaylistDao getPlaylistTable()
    {
        return playlistTable;
    }

    public Playlist_To_SongDao getPSRelTable()
    {
        return relPlaylistSong;
    }

    public AlbumDao getAlbumTable()
    {
        return albumTable;
    }

    public SongDao getSongTable()
    {
        return songTable;
    }

    public AdDao getAdTable()
    {
        return adTable;
    }

    public PlayerlistDao getPlayerTable()
    {
        return playerTable;
    }
    public PlayerSongDao getPlayerSongTable()
    {return playerSongTable;}

    public SQLiteDatabase getDatabase()
    {
        return database;
    }

    /**
     * Empties both the playlist table and the playlist-to-song link table; song rows are left in
     * place.
     */
    public void deletePlaylistData()
    {
        playlistTable.deleteAll();
        relPlaylistSong.deleteAll();
    }
}
