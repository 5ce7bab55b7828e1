/*
 * greenDAO mapping between Artist objects and the ARTIST table: ten columns whose order is shared
 * by the Properties ordinals, CREATE TABLE, the bindValues array and the cursor offsets. The
 * counts are nullable INTEGERs, and FOLLOWING holds a nullable Boolean in an INTEGER column.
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
 * DAO for table "ARTIST".
 */
public class ArtistDao extends AbstractDao<Artist, Long> {

    public static final String TABLENAME = "ARTIST";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property File_name = new Property(2, String.class, "file_name", false, "FILE_NAME");
        public final static Property Url = new Property(3, String.class, "url", false, "URL");
        public final static Property Avatar = new Property(4, String.class, "avatar", false, "AVATAR");
        public final static Property Poster = new Property(5, String.class, "poster", false, "POSTER");
        public final static Property Albums = new Property(6, Long.class, "albums", false, "ALBUMS");
        public final static Property Tracks = new Property(7, Long.class, "tracks", false, "TRACKS");
        public final static Property Fans = new Property(8, Long.class, "fans", false, "FANS");
        /**
         * SQLite has no BOOLEAN type, so FOLLOWING is declared INTEGER and holds 1 or 0.
         */
        public final static Property Following = new Property(9, Boolean.class, "following", false, "FOLLOWING");
    }

    public ArtistDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // ifNotExists adds IF NOT EXISTS, so repeating the call on an existing table does nothing
        // instead of raising an SQL error.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"ARTIST\" (\"_id\" INTEGER PRIMARY KEY ,"
                + "\"NAME\" TEXT,\"FILE_NAME\" TEXT,\"URL\" TEXT,\"AVATAR\" TEXT,\"POSTER\" TEXT,"
                + "\"ALBUMS\" INTEGER,\"TRACKS\" INTEGER,\"FANS\" INTEGER,\"FOLLOWING\" INTEGER);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ARTIST\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Artist entity) {
        // Positions matter: getFollowing, at array index 9, is bound as parameter 10.
        // bindObjectToProgram writes Boolean true as 1, false as 0 and null as NULL.
        Object[] values = {entity.getId(), entity.getName(), entity.getFile_name(), entity.getUrl(),
                entity.getAvatar(), entity.getPoster(), entity.getAlbums(), entity.getTracks(), entity.getFans(),
                entity.getFollowing()};
        for (int i = 0; i < values.length; i++)
            DatabaseUtils.bindObjectToProgram(stmt, i + 1, values[i]);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // The isNull check keeps a NULL key from being read as 0.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected Artist readEntity(Cursor cursor, int offset) {
        // The three counts and FOLLOWING are null-checked first, so a missing value stays null
        // instead of becoming 0 or false. FOLLOWING is true for any nonzero value: 1 gives true
        // and 0 gives false.
        return new Artist(
                cursor.isNull(offset) ? null : cursor.getLong(offset),
                cursor.getString(offset + 1),
                cursor.getString(offset + 2),
                cursor.getString(offset + 3),
                cursor.getString(offset + 4),
                cursor.getString(offset + 5),
                cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6),
                cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7),
                cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8),
                cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
    }

    @Override
    protected void readEntity(Cursor cursor, Artist entity, int offset) {
        // Uses the same offsets as the constructor form but writes into an existing Artist; offset
        // is where this table's columns start in the cursor row.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setName(cursor.getString(offset + 1));
        entity.setFile_name(cursor.getString(offset + 2));
        entity.setUrl(cursor.getString(offset + 3));
        entity.setAvatar(cursor.getString(offset + 4));
        entity.setPoster(cursor.getString(offset + 5));
        entity.setAlbums(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setTracks(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setFans(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setFollowing(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
    }

    @Override
    protected Long updateKeyAfterInsert(Artist entity, long rowId) {
        // _id is the table's INTEGER PRIMARY KEY, so the inserted row id becomes the artist's id.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(Artist entity) {
        // A null entity gives a null key.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
