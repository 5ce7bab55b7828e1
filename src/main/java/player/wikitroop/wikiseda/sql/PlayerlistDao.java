/*
 * Stores Playerlist rows in PLAYERLIST for greenDAO, one row per id with a playing position, loop
 * state, progress and a shuffle flag. greenDAO drives the hooks: bindValues writes a statement,
 * readEntity builds or refreshes an object from a cursor row starting at offset, and
 * updateKeyAfterInsert copies the row id into the entity. Entities that pass through attachEntity
 * are also given the DaoSession.
 */
package player.wikitroop.wikiseda.sql;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "PLAYERLIST".
 */
public class PlayerlistDao extends AbstractDao<Playerlist, Long> {

    public static final String TABLENAME = "PLAYERLIST";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Playingindex = new Property(1, Integer.class, "playingindex", false, "PLAYINGINDEX");
        public final static Property Loopstate = new Property(2, Integer.class, "loopstate", false, "LOOPSTATE");
        public final static Property Progress = new Property(3, Long.class, "progress", false, "PROGRESS");
        /**
         * SHUFFLING is a Boolean kept in an INTEGER column: true is written as 1 and false as 0,
         * and reading turns any non-zero value back into true.
         */
        public final static Property Shuffling = new Property(4, Boolean.class, "shuffling", false, "SHUFFLING");
    }

    public PlayerlistDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"PLAYERLIST\" (\"_id\" INTEGER PRIMARY KEY ,"
                + "\"PLAYINGINDEX\" INTEGER,\"LOOPSTATE\" INTEGER,\"PROGRESS\" INTEGER,\"SHUFFLING\" INTEGER);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PLAYERLIST\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Playerlist entity) {
        // Parameter numbers count from 1, so the value at array index i goes to parameter i + 1;
        // for example getProgress, at index 3, binds to parameter 4.
        Object[] values = {entity.getId(), entity.getPlayingindex(), entity.getLoopstate(), entity.getProgress(),
                entity.getShuffling()};
        for (int i = 0; i < values.length; i++)
            DatabaseUtils.bindObjectToProgram(stmt, i + 1, values[i]);
    }

    @Override
    protected void attachEntity(Playerlist entity) {
        super.attachEntity(entity);
        // The cast holds because the constructor takes only a DaoSession, which AbstractDao keeps
        // in its session field.
        entity.__setDaoSession((DaoSession) session);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin; a NULL _id gives a null
        // key rather than the 0 that getLong alone would return.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected Playerlist readEntity(Cursor cursor, int offset) {
        return new Playerlist(
                cursor.isNull(offset) ? null : cursor.getLong(offset),
                cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2),
                cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3),
                cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
    }

    @Override
    protected void readEntity(Cursor cursor, Playerlist entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setPlayingindex(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setLoopstate(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setProgress(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setShuffling(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
    }

    @Override
    protected Long updateKeyAfterInsert(Playerlist entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(Playerlist entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
