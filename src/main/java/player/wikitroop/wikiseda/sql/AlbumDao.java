/*
 * greenDAO mapping between Album objects and the ALBUM table. One order of fourteen columns ties
 * everything together: Properties ordinals, the CREATE TABLE list, the values array in bindValues
 * and the cursor offsets in both readEntity methods. Adding or moving a column means changing all
 * of them in step, or values land in the wrong fields. The album's song list has no column and is
 * never read or written here.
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
 * DAO for table "ALBUM".
 */
public class AlbumDao extends AbstractDao<Album, Long> {

    public static final String TABLENAME = "ALBUM";

    public static class Properties {
        /**
         * An ordinal is the column's position from the start of the row; for example, ArtistId at
         * 13 is read at offset + 13 and bound at index 14.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property File_name = new Property(2, String.class, "file_name", false, "FILE_NAME");
        public final static Property Artist_name = new Property(3, String.class, "artist_name", false, "ARTIST_NAME");
        public final static Property Poster = new Property(4, String.class, "poster", false, "POSTER");
        public final static Property Poster_big = new Property(5, String.class, "poster_big", false, "POSTER_BIG");
        public final static Property Date = new Property(6, String.class, "date", false, "DATE");
        public final static Property Trackcount = new Property(7, Long.class, "trackcount", false, "TRACKCOUNT");
        public final static Property Popularity = new Property(8, Long.class, "popularity", false, "POPULARITY");
        public final static Property Rate_count = new Property(9, Long.class, "rate_count", false, "RATE_COUNT");
        public final static Property View = new Property(10, Long.class, "view", false, "VIEW");
        public final static Property Timestamp = new Property(11, Long.class, "timestamp", false, "TIMESTAMP");
        public final static Property Lastplayedtime = new Property(12, Long.class, "lastplayedtime", false, "LASTPLAYEDTIME");
        /**
         * ARTIST_ID is a plain INTEGER in the schema, with no foreign-key constraint.
         */
        public final static Property ArtistId = new Property(13, Long.class, "artistId", false, "ARTIST_ID");
    }

    public AlbumDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // ifNotExists adds IF NOT EXISTS, so the call does nothing on an existing table; without
        // it, creating the table twice fails with an SQL error.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"ALBUM\" (\"_id\" INTEGER PRIMARY KEY ,"
                + "\"NAME\" TEXT,\"FILE_NAME\" TEXT,\"ARTIST_NAME\" TEXT,\"POSTER\" TEXT,\"POSTER_BIG\" TEXT,"
                + "\"DATE\" TEXT,\"TRACKCOUNT\" INTEGER,\"POPULARITY\" INTEGER,\"RATE_COUNT\" INTEGER,"
                + "\"VIEW\" INTEGER,\"TIMESTAMP\" INTEGER,\"LASTPLAYEDTIME\" INTEGER,\"ARTIST_ID\" INTEGER);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ALBUM\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Album entity) {
        // The array order must match the column order; a null entry is bound as SQL NULL.
        Object[] values = {entity.getId(), entity.getName(), entity.getFile_name(), entity.getArtist_name(),
                entity.getPoster(), entity.getPoster_big(), entity.getDate(), entity.getTrackcount(),
                entity.getPopularity(), entity.getRate_count(), entity.getView(), entity.getTimestamp(),
                entity.getLastplayedtime(), entity.getArtistId()};
        // Bind indexes start at 1, hence i + 1: values[0], the id, goes to parameter 1.
        for (int i = 0; i < values.length; i++)
            DatabaseUtils.bindObjectToProgram(stmt, i + 1, values[i]);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected Album readEntity(Cursor cursor, int offset) {
        // Number columns are null-checked first because getLong reads NULL as 0, which would look
        // like a real count or time. TEXT columns need no check, since getString returns null for
        // NULL.
        return new Album(
                cursor.isNull(offset) ? null : cursor.getLong(offset),
                cursor.getString(offset + 1),
                cursor.getString(offset + 2),
                cursor.getString(offset + 3),
                cursor.getString(offset + 4),
                cursor.getString(offset + 5),
                cursor.getString(offset + 6),
                cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7),
                cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8),
                cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9),
                cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10),
                cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11),
                cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12),
                cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
    }

    @Override
    protected void readEntity(Cursor cursor, Album entity, int offset) {
        // Refills an existing Album in place, using the same offsets as the constructor form;
        // offset lets a query read the album's columns from the middle of a wider row.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setName(cursor.getString(offset + 1));
        entity.setFile_name(cursor.getString(offset + 2));
        entity.setArtist_name(cursor.getString(offset + 3));
        entity.setPoster(cursor.getString(offset + 4));
        entity.setPoster_big(cursor.getString(offset + 5));
        entity.setDate(cursor.getString(offset + 6));
        entity.setTrackcount(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setPopularity(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setRate_count(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setView(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setTimestamp(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setLastplayedtime(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setArtistId(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
    }

    @Override
    protected Long updateKeyAfterInsert(Album entity, long rowId) {
        // _id is an INTEGER PRIMARY KEY and so SQLite's rowid; the new row id therefore becomes
        // the album's id.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(Album entity) {
        // A null entity yields a null key instead of throwing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO write keys and refreshed values back into the Album objects
        // passed to it.
        return true;
    }
}
