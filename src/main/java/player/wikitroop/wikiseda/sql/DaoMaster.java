/*
 * Defines the database schema for the greenDAO entities and how the SQLite file is created and
 * migrated. Static helpers create or drop all eight tables, the open helpers wire them into
 * SQLiteOpenHelper's create and upgrade callbacks, and a DaoMaster instance registers each DAO
 * class and produces DaoSession objects. The version number passed to SQLiteOpenHelper decides
 * whether onCreate or onUpgrade runs when the database is first opened.
 */
package player.wikitroop.wikiseda.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 4): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper and AbstractDaoMaster; raising it makes Android call onUpgrade on
     * existing databases, so a matching case must be added there.
     */
    public static final int SCHEMA_VERSION = 4;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false each CREATE fails if the table already exists; true lets it skip
        // existing tables.
        ArtistDao.createTable(db, ifNotExists);
        AlbumDao.createTable(db, ifNotExists);
        SongDao.createTable(db, ifNotExists);
        PlaylistDao.createTable(db, ifNotExists);
        AdDao.createTable(db, ifNotExists);
        Playlist_To_SongDao.createTable(db, ifNotExists);
        PlayerSongDao.createTable(db,ifNotExists);
        PlayerlistDao.createTable(db,ifNotExists);

    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        ArtistDao.dropTable(db, ifExists);
        AlbumDao.dropTable(db, ifExists);
        SongDao.dropTable(db, ifExists);
        PlaylistDao.dropTable(db, ifExists);
        AdDao.dropTable(db, ifExists);
        Playlist_To_SongDao.dropTable(db, ifExists);
        PlayerSongDao.dropTable(db,ifExists);
        PlayerlistDao.dropTable(db,ifExists);
    }

    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            // Every subclass opens the database at SCHEMA_VERSION.
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Called only for a brand new database file, so plain CREATE without IF NOT EXISTS is
            // used.
            createAllTables(db, false);
        }
    }

    /** Migrates older schema versions step by step; cases fall through on purpose. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
          // The start point is the stored version and newVersion is not read. Trace: from version
          // 1 all three steps run (FILE_NAME columns, the two player tables, then RATING); from 2
          // the tables and RATING; from 3 only RATING.
          switch(oldVersion){
              case 1:
                  db.execSQL("ALTER TABLE ALBUM ADD COLUMN 'FILE_NAME' TEXT;");
                  db.execSQL("ALTER TABLE ARTIST ADD COLUMN 'FILE_NAME' TEXT;");
                  db.execSQL("ALTER TABLE SONG ADD COLUMN 'FILE_NAME' TEXT;");
              case 2:
                // These tables first appear in version 3, so a version 2 database gets them here.
                PlayerSongDao.createTable(db,false);
                PlayerlistDao.createTable(db,false);
              case 3:
                  db.execSQL("ALTER TABLE SONG ADD COLUMN 'RATING' REAL;");
                  break;
              // An oldVersion outside 1 to 3 leaves the database unchanged.
              default:
                  break;
          }
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        // registerDaoClass fills daoConfigMap, which each DaoSession later copies; a DAO missing
        // here would make the session's lookup return null.
        super(db, SCHEMA_VERSION);
        registerDaoClass(ArtistDao.class);
        registerDaoClass(AlbumDao.class);
        registerDaoClass(SongDao.class);
        registerDaoClass(PlaylistDao.class);
        registerDaoClass(AdDao.class);
        registerDaoClass(Playlist_To_SongDao.class);
        registerDaoClass(PlayerSongDao.class);
        registerDaoClass(PlayerlistDao.class);

    }

    public DaoSession newSession() {
        // Session scope keeps one cached entity object per primary key within the returned
        // session.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}
