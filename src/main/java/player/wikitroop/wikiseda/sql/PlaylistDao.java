/*
 * Persists Playlist objects to the seven-column PLAYLIST table through greenDAO's hooks.
 * bindValues writes the fields in ordinal order, readEntity builds a new object or overwrites an
 * existing one from a cursor row, and attachEntity gives entities the DaoSession. Besides a name,
 * a numeric date and a poster string, each row carries three flags, DELETED, CREATED and SYNCHED,
 * kept as 0 or 1 integers.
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
 * DAO for table "PLAYLIST".
 */
public class PlaylistDao extends AbstractDao<Playlist, Long> {

    public static final String TABLENAME = "PLAYLIST";

    /**
     * DATE is a Long stored as INTEGER, while NAME and POSTER are TEXT; each Property's ordinal is
     * its cursor column offset and its bind parameter minus one.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Date = new Property(2, Long.class, "date", false, "DATE");
        public final static Property Poster = new Property(3, String.class, "poster", false, "POSTER");
        public final static Property Deleted = new Property(4, Boolean.class, "deleted", false, "DELETED");
        public final static Property Created = new Property(5, Boolean.class, "created", false, "CREATED");
        public final static Property Synched = new Property(6, Boolean.class, "synched", false, "SYNCHED");
    }

    public PlaylistDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"PLAYLIST\" (\"_id\" INTEGER PRIMARY KEY ,"
                + "\"NAME\" TEXT,\"DATE\" INTEGER,\"POSTER\" TEXT,\"DELETED\" INTEGER,\"CREATED\" INTEGER,"
                + "\"SYNCHED\" INTEGER);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PLAYLIST\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Playlist entity) {
        // A Boolean flag binds as 1 or 0 and a null one as NULL, so each of DELETED, CREATED and
        // SYNCHED can hold three states.
        Object[] values = {entity.getId(), entity.getName(), entity.getDate(), entity.getPoster(),
                entity.getDeleted(), entity.getCreated(), entity.getSynched()};
        for (int i = 0; i < values.length; i++)
            DatabaseUtils.bindObjectToProgram(stmt, i + 1, values[i]);
    }

    @Override
    protected void attachEntity(Playlist entity) {
        super.attachEntity(entity);
        entity.__setDaoSession((DaoSession) session);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected Playlist readEntity(Cursor cursor, int offset) {
        // NAME and POSTER need no isNull check, as SQLite cursors return null from getString for a
        // NULL column; getLong and getShort would return 0 and turn a missing flag into false,
        // hence their checks.
        return new Playlist(
                cursor.isNull(offset) ? null : cursor.getLong(offset),
                cursor.getString(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2),
                cursor.getString(offset + 3),
                cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0,
                cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0,
                cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
    }

    @Override
    protected void readEntity(Cursor cursor, Playlist entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setName(cursor.getString(offset + 1));
        entity.setPoster(cursor.getString(offset + 3));
        entity.setDeleted(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setCreated(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setSynched(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        // DATE is set last here, out of column order, which does no harm because each setter reads
        // its own fixed column.
        entity.setDate(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
    }

    @Override
    protected Long updateKeyAfterInsert(Playlist entity, long rowId) {
        // _id is an INTEGER PRIMARY KEY, so it equals SQLite's rowid and the rowId passed in is
        // the new row's _id.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(Playlist entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
