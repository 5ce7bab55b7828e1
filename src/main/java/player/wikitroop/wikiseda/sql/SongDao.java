/*
 * Maps the 21-field Song entity to the SONG table for greenDAO. Names, URLs, posters, TIME and
 * DATE go in TEXT columns; popularity, rate count, views, PUBLISH_DATE, TIMESTAMP, LASTPLAYEDTIME
 * and the ids go in INTEGER; RATING goes in REAL; ISSAVED is stored as 0 or 1. greenDAO calls
 * bindValues to write a row, readEntity to build or refresh a Song from a cursor row starting at
 * offset, updateKeyAfterInsert to store the new row id, and attachEntity to give the Song the
 * DaoSession. ARTIST_ID and ALBUM_ID are plain columns with no foreign key clause.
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
 * DAO for table "SONG".
 */
public class SongDao extends AbstractDao<Song, Long> {

    public static final String TABLENAME = "SONG";

    /**
     * Ordinals run 0 to 20 without gaps and must match the order in createTable, bindValues and
     * readEntity; adding a column in the middle means shifting every later ordinal, bind index and
     * offset.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property File_name = new Property(2, String.class, "file_name", false, "FILE_NAME");
        public final static Property Artist_name = new Property(3, String.class, "artist_name", false, "ARTIST_NAME");
        public final static Property Url = new Property(4, String.class, "url", false, "URL");
        public final static Property Mp3high_url = new Property(5, String.class, "mp3high_url", false, "MP3HIGH_URL");
        public final static Property Mp3low_url = new Property(6, String.class, "mp3low_url", false, "MP3LOW_URL");
        public final static Property Poster = new Property(7, String.class, "poster", false, "POSTER");
        public final static Property Poster_big = new Property(8, String.class, "poster_big", false, "POSTER_BIG");
        /**
         * TIME and DATE are strings, unlike PUBLISH_DATE and TIMESTAMP, which are Long.
         */
        public final static Property Time = new Property(9, String.class, "time", false, "TIME");
        public final static Property Date = new Property(10, String.class, "date", false, "DATE");
        public final static Property Popularity = new Property(11, Long.class, "popularity", false, "POPULARITY");
        public final static Property Rate_count = new Property(12, Long.class, "rate_count", false, "RATE_COUNT");
        /**
         * Rating is the only Float: DatabaseUtils binds it with bindDouble into the REAL column
         * and readEntity reads it back with getFloat.
         */
        public final static Property Rating = new Property(13, Float.class, "rating", false, "RATING");
        public final static Property View = new Property(14, Long.class, "view", false, "VIEW");
        public final static Property Publish_date = new Property(15, Long.class, "publish_date", false, "PUBLISH_DATE");
        public final static Property Timestamp = new Property(16, Long.class, "timestamp", false, "TIMESTAMP");
        public final static Property Lastplayedtime = new Property(17, Long.class, "lastplayedtime", false, "LASTPLAYEDTIME");
        public final static Property Issaved = new Property(18, Boolean.class, "issaved", false, "ISSAVED");
        public final static Property ArtistId = new Property(19, Long.class, "artistId", false, "ARTIST_ID");
        public final static Property AlbumId = new Property(20, Long.class, "albumId", false, "ALBUM_ID");
    }

    public SongDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Twenty-one columns in Properties order; only _id carries a constraint, so every other column
     * accepts NULL.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"SONG\" (\"_id\" INTEGER PRIMARY KEY ,"
                + "\"NAME\" TEXT,\"FILE_NAME\" TEXT,\"ARTIST_NAME\" TEXT,\"URL\" TEXT,\"MP3HIGH_URL\" TEXT,"
                + "\"MP3LOW_URL\" TEXT,\"POSTER\" TEXT,\"POSTER_BIG\" TEXT,\"TIME\" TEXT,\"DATE\" TEXT,"
                + "\"POPULARITY\" INTEGER,\"RATE_COUNT\" INTEGER,\"RATING\" REAL,\"VIEW\" INTEGER,"
                + "\"PUBLISH_DATE\" INTEGER,\"TIMESTAMP\" INTEGER,\"LASTPLAYEDTIME\" INTEGER,\"ISSAVED\" INTEGER,"
                + "\"ARTIST_ID\" INTEGER,\"ALBUM_ID\" INTEGER);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SONG\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Song entity) {
        // Values follow ordinal order; for example getRating at index 13 binds to parameter 14,
        // and getIssaved at index 18 binds to parameter 19 as 1 or 0.
        Object[] values = {entity.getId(), entity.getName(), entity.getFile_name(), entity.getArtist_name(),
                entity.getUrl(), entity.getMp3high_url(), entity.getMp3low_url(), entity.getPoster(),
                entity.getPoster_big(), entity.getTime(), entity.getDate(), entity.getPopularity(),
                entity.getRate_count(), entity.getRating(), entity.getView(), entity.getPublish_date(),
                entity.getTimestamp(), entity.getLastplayedtime(), entity.getIssaved(), entity.getArtistId(),
                entity.getAlbumId()};
        // DatabaseUtils picks the bind call from the runtime type: NULL for null, bindDouble for
        // Float, bindLong for Long and Boolean, bindString for String.
        for (int i = 0; i < values.length; i++)
            DatabaseUtils.bindObjectToProgram(stmt, i + 1, values[i]);
    }

    @Override
    protected void attachEntity(Song entity) {
        super.attachEntity(entity);
        // session is the DaoSession given to the constructor, so the cast cannot fail.
        entity.__setDaoSession((DaoSession) session);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // A NULL _id gives null, not the 0 that getLong returns for NULL.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected Song readEntity(Cursor cursor, int offset) {
        // String columns use getString alone, which already yields null for NULL; every numeric
        // and Boolean column checks isNull first so NULL stays null instead of 0 or false.
        return new Song(
                cursor.isNull(offset) ? null : cursor.getLong(offset),
                cursor.getString(offset + 1),
                cursor.getString(offset + 2),
                cursor.getString(offset + 3),
                cursor.getString(offset + 4),
                cursor.getString(offset + 5),
                cursor.getString(offset + 6),
                cursor.getString(offset + 7),
                cursor.getString(offset + 8),
                cursor.getString(offset + 9),
                cursor.getString(offset + 10),
                cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11),
                cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12),
                cursor.isNull(offset + 13) ? null : cursor.getFloat(offset + 13),
                cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14),
                cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15),
                cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16),
                cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17),
                cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0,
                cursor.isNull(offset + 19) ? null : cursor.getLong(offset + 19),
                cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20));
    }

    /**
     * Overwrites every field of an existing Song from the row, letting greenDAO reuse that object
     * instead of building one; the offsets match those of the other readEntity one for one.
     */
    @Override
    protected void readEntity(Cursor cursor, Song entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setName(cursor.getString(offset + 1));
        entity.setFile_name(cursor.getString(offset + 2));
        entity.setArtist_name(cursor.getString(offset + 3));
        entity.setUrl(cursor.getString(offset + 4));
        entity.setMp3high_url(cursor.getString(offset + 5));
        entity.setMp3low_url(cursor.getString(offset + 6));
        entity.setPoster(cursor.getString(offset + 7));
        entity.setPoster_big(cursor.getString(offset + 8));
        entity.setTime(cursor.getString(offset + 9));
        entity.setDate(cursor.getString(offset + 10));
        entity.setPopularity(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setRate_count(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setRating(cursor.isNull(offset + 13) ? null : cursor.getFloat(offset + 13));
        entity.setView(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
        entity.setPublish_date(cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15));
        entity.setTimestamp(cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16));
        entity.setLastplayedtime(cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17));
        // Any non-zero stored value reads as true, so 1 and 2 both give true and 0 gives false.
        entity.setIssaved(cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0);
        entity.setArtistId(cursor.isNull(offset + 19) ? null : cursor.getLong(offset + 19));
        entity.setAlbumId(cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20));
    }

    @Override
    protected Long updateKeyAfterInsert(Song entity, long rowId) {
        // Copies the rowid SQLite assigned into the entity; it is the row's _id because _id is an
        // INTEGER PRIMARY KEY.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(Song entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
