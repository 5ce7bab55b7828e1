/*
 * greenDAO mapping between Ad objects and the AD table: Properties names each column, createTable
 * and dropTable manage the schema, and the bind and read methods convert one row. Column positions
 * must agree everywhere: _id, BANNER and URL are 0, 1 and 2 in Properties and in cursor offsets,
 * but 1, 2 and 3 as statement bind indexes.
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
 * DAO for table "AD".
 */
public class AdDao extends AbstractDao<Ad, Long> {

    public static final String TABLENAME = "AD";

    public static class Properties {
        /**
         * Ordinal 0 and the primary-key flag mark id as the key property, stored in _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Banner = new Property(1, String.class, "banner", false, "BANNER");
        public final static Property Url = new Property(2, String.class, "url", false, "URL");
    }

    public AdDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "")
                + "\"AD\" (\"_id\" INTEGER PRIMARY KEY ,\"BANNER\" TEXT,\"URL\" TEXT);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"AD\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Ad entity) {
        // bindObjectToProgram binds a null value as SQL NULL, so a null id lets SQLite choose the
        // row id.
        DatabaseUtils.bindObjectToProgram(stmt, 1, entity.getId());
        DatabaseUtils.bindObjectToProgram(stmt, 2, entity.getBanner());
        DatabaseUtils.bindObjectToProgram(stmt, 3, entity.getUrl());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // The isNull check is needed because getLong would read NULL as 0, which looks like a real
        // id.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected Ad readEntity(Cursor cursor, int offset) {
        return new Ad(cursor.isNull(offset) ? null : cursor.getLong(offset),
                cursor.getString(offset + 1), cursor.getString(offset + 2));
    }

    @Override
    protected void readEntity(Cursor cursor, Ad entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setBanner(cursor.getString(offset + 1));
        entity.setUrl(cursor.getString(offset + 2));
    }

    @Override
    protected Long updateKeyAfterInsert(Ad entity, long rowId) {
        // _id is an INTEGER PRIMARY KEY and so SQLite's rowid; the rowid of the inserted row
        // therefore becomes the entity's id.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(Ad entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
