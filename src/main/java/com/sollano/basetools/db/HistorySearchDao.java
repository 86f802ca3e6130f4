/*
 * Maps HistorySearch objects to rows of the HISTORY_SEARCH table for greenDAO. It creates and
 * drops the table, binds an entity's fields to statement parameters for writes, and reads rows
 * back from cursors. The _id column is the key: it is null on a new entity and is filled from the
 * row id after insert.
 */
package com.sollano.basetools.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "HISTORY_SEARCH", in the form greenDAO generates.
 */
public class HistorySearchDao extends AbstractDao<HistorySearch, Long> {

    public static final String TABLENAME = "HISTORY_SEARCH";

    /**
     * Ordinals 0 to 3 follow the column order of createTable, which is also the order of cursor
     * offsets that readEntity uses.
     */
    public static class Properties {
        public final static Property _id = new Property(0, Long.class, "_id", true, "_id");
        public final static Property Id = new Property(1, int.class, "id", false, "ID");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Title_en = new Property(3, String.class, "title_en", false, "TITLE_EN");
    }

    public HistorySearchDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Because _id is INTEGER PRIMARY KEY AUTOINCREMENT, SQLite assigns it when none is bound
        // and does not reuse the ids of deleted rows.
        db.execSQL("CREATE TABLE " + constraint + "\"HISTORY_SEARCH\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"ID\" INTEGER NOT NULL ," +
                "\"TITLE\" TEXT," +
                "\"TITLE_EN\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"HISTORY_SEARCH\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, HistorySearch entity) {
        // Clearing first leaves unbound parameters NULL, so a null title on this entity cannot
        // inherit a value bound for an earlier entity on the same reused statement.
        stmt.clearBindings();
        if (entity._id != null) {
            // Bind indexes start at 1 while cursor offsets start at 0, so _id is parameter 1 but
            // offset plus 0.
            stmt.bindLong(1, entity._id);
        }
        stmt.bindLong(2, entity.id);
        if (entity.title != null) {
            stmt.bindString(3, entity.title);
        }
        if (entity.title_en != null) {
            stmt.bindString(4, entity.title_en);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, HistorySearch entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public HistorySearch readEntity(Cursor cursor, int offset) {
        HistorySearch entity = new HistorySearch();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, HistorySearch entity, int offset) {
        entity._id = cursor.isNull(offset) ? null : cursor.getLong(offset);
        // ID is NOT NULL, so it is read without a null check.
        entity.id = cursor.getInt(offset + 1);
        entity.title = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.title_en = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
    }

    @Override
    protected final Long updateKeyAfterInsert(HistorySearch entity, long rowId) {
        // Writes the new row id back into the entity so that hasKey and getKey report it from then
        // on.
        entity._id = rowId;
        return rowId;
    }

    @Override
    public Long getKey(HistorySearch entity) {
        return entity != null ? entity._id : null;
    }

    @Override
    public boolean hasKey(HistorySearch entity) {
        return entity._id != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
