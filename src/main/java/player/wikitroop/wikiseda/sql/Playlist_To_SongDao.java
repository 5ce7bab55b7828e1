/*
 * Reads and writes Playlist_To_Song link rows, each pairing a PLAYLIST_ID with a SONG_ID, and
 * offers a lookup by either id. Both foreign ids are primitive and their columns NOT NULL, so
 * binding and reading skip null handling for them. No session is attached to the link entities.
 */
package player.wikitroop.wikiseda.sql;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "PLAYLIST_TO_SONG".
 */
public class Playlist_To_SongDao extends AbstractDao<Playlist_To_Song, Long> {

    public static final String TABLENAME = "PLAYLIST_TO_SONG";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PlaylistId = new Property(1, long.class, "playlistId", false, "PLAYLIST_ID");
        public final static Property SongId = new Property(2, long.class, "songId", false, "SONG_ID");
    }

    public Playlist_To_SongDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"PLAYLIST_TO_SONG\" ("
                + "\"_id\" INTEGER PRIMARY KEY ,\"PLAYLIST_ID\" INTEGER NOT NULL ,\"SONG_ID\" INTEGER NOT NULL );");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PLAYLIST_TO_SONG\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Playlist_To_Song entity) {
        // Only the id can be null; a null id binds NULL so SQLite gives the row the next rowid,
        // while the two longs bind directly with bindLong.
        DatabaseUtils.bindObjectToProgram(stmt, 1, entity.getId());
        stmt.bindLong(2, entity.getPlaylistId());
        stmt.bindLong(3, entity.getSongId());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected Playlist_To_Song readEntity(Cursor cursor, int offset) {
        // getLong on the two NOT NULL columns needs no isNull check.
        return new Playlist_To_Song(cursor.isNull(offset) ? null : cursor.getLong(offset),
                cursor.getLong(offset + 1), cursor.getLong(offset + 2));
    }

    @Override
    protected void readEntity(Cursor cursor, Playlist_To_Song entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setPlaylistId(cursor.getLong(offset + 1));
        entity.setSongId(cursor.getLong(offset + 2));
    }

    @Override
    protected Long updateKeyAfterInsert(Playlist_To_Song entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(Playlist_To_Song entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Gives one link per playlist the song is in; the table has no unique constraint on the pair,
     * so a song added twice to one playlist comes back twice.
     */
    public List<Playlist_To_Song> _querySong_PlaylistsLink(Long songId) {
        return queryBuilder().where(Properties.SongId.eq(songId)).list();
    }

    public List<Playlist_To_Song> _queryPlaylist_SongsLink(Long playlistId) {
        // Returns the song links of one playlist in no set order, as the query has no ORDER BY.
        return queryBuilder().where(Properties.PlaylistId.eq(playlistId)).list();
    }
}
