/*
 * Maps PlayerSong objects to rows of the PLAYER_SONG table for greenDAO, which calls the
 * overridden hooks. bindValues fills an insert or update statement. readKey and the two readEntity
 * methods turn a cursor row back into a key or an object. updateKeyAfterInsert stores the new row
 * id. The Properties ordinals, the column order in createTable, the bind order and the cursor
 * offsets must all agree. Each row ties a PLAYER_ID to a SONG_ID with a plain and a shuffled
 * position, and unlike the other DAOs here no session is attached to loaded entities.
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
 * DAO for table "PLAYER_SONG".
 */
public class PlayerSongDao extends AbstractDao<PlayerSong, Long> {

    public static final String TABLENAME = "PLAYER_SONG";

    /**
     * Each ordinal is the column's position in a row: Index has ordinal 1, so readEntity reads it
     * at offset + 1 and bindValues binds it to parameter 2.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Index = new Property(1, Integer.class, "index", false, "INDEX");
        public final static Property Shuffleindex = new Property(2, Integer.class, "shuffleindex", false, "SHUFFLEINDEX");
        public final static Property PlayerId = new Property(3, Long.class, "playerId", false, "PLAYER_ID");
        public final static Property SongId = new Property(4, Long.class, "songId", false, "SONG_ID");
    }

    public PlayerSongDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Column names are quoted, which lets INDEX, an SQL keyword, serve as a column name; with
     * ifNotExists false the statement fails if the table already exists.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"PLAYER_SONG\" (\"_id\" INTEGER PRIMARY KEY ,"
                + "\"INDEX\" INTEGER,\"SHUFFLEINDEX\" INTEGER,\"PLAYER_ID\" INTEGER,\"SONG_ID\" INTEGER);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PLAYER_SONG\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, PlayerSong entity) {
        // A null id binds NULL, so SQLite picks a new row id for the INTEGER PRIMARY KEY; the
        // other null fields are stored as NULL.
        Object[] values = {entity.getId(), entity.getIndex(), entity.getShuffleindex(), entity.getPlayerId(),
                entity.getSongId()};
        for (int i = 0; i < values.length; i++)
            DatabaseUtils.bindObjectToProgram(stmt, i + 1, values[i]);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected PlayerSong readEntity(Cursor cursor, int offset) {
        return new PlayerSong(
                cursor.isNull(offset) ? null : cursor.getLong(offset),
                cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2),
                cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3),
                cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
    }

    @Override
    protected void readEntity(Cursor cursor, PlayerSong entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setIndex(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setShuffleindex(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setPlayerId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setSongId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
    }

    @Override
    protected Long updateKeyAfterInsert(PlayerSong entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(PlayerSong entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Returns every row whose PLAYER_ID equals playerId, in no set order, since the query adds no
     * ORDER BY.
     */
    public List<PlayerSong> _queryPlayerlist_Player_songs(Long playerId) {
        return queryBuilder().where(Properties.PlayerId.eq(playerId)).list();
    }
}
