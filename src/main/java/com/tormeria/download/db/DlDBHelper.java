/*
 * Opens the download SQLite database through one shared helper and builds its schema. getInstance
 * creates the helper once under a class lock, and the name and version passed to SQLiteOpenHelper
 * come from SqlConstants. onCreate makes breakPointTable, episodeTable and albumTable in that
 * order. onUpgrade drops all three tables and calls onCreate again.
 */
package com.tormeria.download.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DlDBHelper extends SQLiteOpenHelper {

    private final static String DB_NAME = "uu_dl.db";

    private final static int DB_VERSION = 2;

    private static volatile DlDBHelper uniqueInstance = null;

    /**
     * Uses double-checked locking. The volatile field lets later calls skip the lock once it is
     * set, and the inner check stops two threads that both saw null from each creating a helper.
     * Only the first caller's Context is used; later ones are ignored.
     */
    public static DlDBHelper getInstance(Context context) {
        if (uniqueInstance == null) {
            synchronized (DlDBHelper.class) {
                if (uniqueInstance == null) {
                    uniqueInstance = new DlDBHelper(context);
                    Log.e("dl", "DlDBHelper............");
                }
            }
        }
        return uniqueInstance;
    }


    /**
     * SQLiteOpenHelper creates or upgrades the file lazily on first database access, comparing the
     * stored version with SqlConstants.DB_VERSION.
     */
    private DlDBHelper(Context context) {
        super(context, SqlConstants.DB_NAME, null, SqlConstants.DB_VERSION);
    }

    /* 以下是表名以及它的所有列名，在操作表的时候调用可以防止拼写错误 */

    //下载内容相关的表名
    public static final String TABLE_NAME = "Downlaod_info";

    //id
    public static final String Id = "Id";

    //文件父路径
    public static final String parentPath = "parentPath";

    //文件名称，不包括路径
    public static final String fileName = "fileName";

    //文件下载地址
    public static final String url = "url";

    //MD5
    public static final String md5 = "md5";

    //优先级
    public static final String priority = "priority";

    //总大小
    public static final String totalLength = "totalLength";

    //已下载大小
    public static final String breakPointLength = "breakPointLength";

    //status
    public static final String status = "status";

    //章节缩略图地址
    public static final String episodeImage = "episodeImage";

    //该章节所属专辑的缩略图地址
    public static final String albumImage = "albumImage";

    //专辑token
    public static final String token = "token";

    //vimeoId
    public static final String vimeoId = "vimeoId";

    //当前下载节数
    public static final String episode = "episode";

    //下载清晰度的index
    public static final String qualityIndex = "qualityIndex";

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("PRAGMA foreign_keys = ON;");

        // Created first because episodeTable's foreign key names it. The text matches
        // SqlConstants.BreakPointTable.SQL_CREATE_TABLE, so a schema change must be made in both.
        String sqlCreateBreakPoint = "CREATE TABLE IF NOT EXISTS breakPointTable ( "
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "episodeId INTEGER, "
                + "currentLength LONG, "
                + "breakPointLength LONG);";
        db.execSQL(sqlCreateBreakPoint);

        // Same text as SqlConstants.EpisodeTable.SQL_CREATE_TABLE. LONG columns get NUMERIC
        // affinity in SQLite and still hold whole numbers as integers.
        String sqlCreateEpisode = "CREATE TABLE IF NOT EXISTS episodeTable ( "
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "vimeoId VARCHAR, "
                + "episodeName VARCHAR, "
                + "img VARCHAR, "
                + "url VARCHAR, "
                + "md5 VARCHAR, "
                + "status INTEGER, "
                + "episode INTEGER, "
                + "size LONG, "
                + "duration LONG, "
                + "currentProgress LONG, "
                + "FOREIGN KEY (id) "
                + " REFERENCES breakPointTable(episodeId));";
        db.execSQL(sqlCreateEpisode);

        // Created last. Each album row's vimeoId refers to episodeTable.vimeoId, which several
        // episodes of one album can share.
        String sqlCreateAlbum = "CREATE TABLE IF NOT EXISTS albumTable ( "
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "title VARCHAR, "
                + "token VARCHAR, "
                + "albumImg VARCHAR, "
                + "vimeoId VARCHAR NOT NULL, "
                + "FOREIGN KEY(vimeoId) REFERENCES episodeTable(vimeoId));";
        db.execSQL(sqlCreateAlbum);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Moving to a newer version discards all stored breakpoints, episodes and albums, then
        // rebuilds empty tables.
        db.execSQL("DROP TABLE IF EXISTS breakPointTable");
        db.execSQL("DROP TABLE IF EXISTS episodeTable");
        db.execSQL("DROP TABLE IF EXISTS albumTable");
        onCreate(db);
    }
}
