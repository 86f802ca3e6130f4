/*
 * Maps UserInfoResponse objects to rows of the keyless USER_INFO_RESPONSE table for greenDAO.
 * Writes bind the five fields in column order and leave null strings as SQL NULL. Reads fill an
 * entity from five cursor columns starting at a given offset. With Void as the key type, every key
 * method here answers null or false, so rows carry no key that greenDAO can use to tell them
 * apart.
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
 * DAO for table "USER_INFO_RESPONSE" (no key column), in the form greenDAO generates.
 */
public class UserInfoResponseDao extends AbstractDao<UserInfoResponse, Void> {

    public static final String TABLENAME = "USER_INFO_RESPONSE";

    /**
     * Ordinals 0 to 4 follow the column order of createTable and the cursor offsets in readEntity;
     * none of them is marked as the primary key.
     */
    public static class Properties {
        public final static Property Status = new Property(0, String.class, "status", false, "STATUS");
        public final static Property Token = new Property(1, String.class, "token", false, "TOKEN");
        public final static Property UserName = new Property(2, String.class, "userName", false, "USER_NAME");
        public final static Property IsVip = new Property(3, int.class, "isVip", false, "IS_VIP");
        public final static Property DueTime = new Property(4, String.class, "dueTime", false, "DUE_TIME");
    }

    public UserInfoResponseDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // No primary key column is declared, so SQLite keeps only its hidden rowid, and nothing in
        // the table stops several rows from being stored.
        db.execSQL("CREATE TABLE " + constraint + "\"USER_INFO_RESPONSE\" (" +
                "\"STATUS\" TEXT," +
                "\"TOKEN\" TEXT," +
                "\"USER_NAME\" TEXT," +
                "\"IS_VIP\" INTEGER NOT NULL ," +
                "\"DUE_TIME\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_INFO_RESPONSE\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UserInfoResponse entity) {
        // Clearing first makes every string that bindString skips NULL, instead of a value left
        // over from an earlier entity.
        stmt.clearBindings();
        bindString(stmt, 1, entity.status);
        bindString(stmt, 2, entity.token);
        bindString(stmt, 3, entity.userName);
        // isVip is a primitive int and is bound every time, matching the NOT NULL IS_VIP column.
        stmt.bindLong(4, entity.isVip);
        bindString(stmt, 5, entity.dueTime);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, UserInfoResponse entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    /**
     * Null values are skipped, so after clearBindings those parameters stay NULL.
     */
    private static void bindString(DatabaseStatement stmt, int index, String value) {
        if (value != null) {
            stmt.bindString(index, value);
        }
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }

    @Override
    public UserInfoResponse readEntity(Cursor cursor, int offset) {
        UserInfoResponse entity = new UserInfoResponse();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, UserInfoResponse entity, int offset) {
        entity.status = cursor.isNull(offset) ? null : cursor.getString(offset);
        entity.token = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.userName = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        // Read without a null check because IS_VIP is NOT NULL.
        entity.isVip = cursor.getInt(offset + 3);
        entity.dueTime = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
    }

    @Override
    protected final Void updateKeyAfterInsert(UserInfoResponse entity, long rowId) {
        // The row id SQLite returns is dropped, since the entity has no field to hold it.
        return null;
    }

    @Override
    public Void getKey(UserInfoResponse entity) {
        return null;
    }

    @Override
    public boolean hasKey(UserInfoResponse entity) {
        return false;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
