/*
 * Holds the names and SQL text for the download database: its file name and version, plus one
 * nested class per table with column names, a CREATE statement and parameterised queries. Episodes
 * link to breakpoints through episodeTable.id and breakPointTable.episodeId, and to albums through
 * a shared vimeoId. Every ? in a query is a positional placeholder that the caller binds in order.
 * The Trigger class only holds trigger names and statement text.
 */
package com.tormeria.download.db;

public class SqlConstants {

    /**
     * DlDBHelper passes this name and version to SQLiteOpenHelper. Raising the version makes
     * onUpgrade drop and recreate every table.
     */
    public final static String DB_NAME = "dl.db";

    public final static int DB_VERSION = 3;

    /**
     * Saved resume points, each row tied to an episodeId and holding current and breakpoint
     * lengths.
     */
    public static class BreakPointTable {

        public static final String TABLE_NAME = "breakPointTable";

        public static final String id = "id";

        public static final String episodeId = "episodeId";

        public static final String currentLength = "currentLength";

        public static final String breakPointLength = "breakPointLength";

        public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS breakPointTable ( "
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "episodeId INTEGER, "
                + "currentLength LONG, "
                + "breakPointLength LONG);";

        /**
         * Looks up the breakpoint rows for one episode; bind its episodeId.
         */
        public static final String SQL_QUERY = "SELECT * FROM breakPointTable WHERE episodeId=?";

        public static final String SQL_QUERY_ALL = "SELECT * FROM breakPointTable";
    }

    /**
     * Column names for episodeTable. The create statement stores status as INTEGER and size,
     * duration and progress as LONG.
     */
    public static class EpisodeTable {

        public static final String TABLE_NAME = "episodeTable";

        public static final String id = "id";

        public static final String vimeoId = "vimeoId";

        public static final String breakPoint = "breakPoint";

        public static final String episode = "episode";

        public static final String episodeName = "episodeName";

        public static final String img = "img";

        public static final String url = "url";

        public static final String md5 = "md5";

        public static final String status = "status";

        public static final String size = "size";

        public static final String duration = "duration";

        public static final String currentProgress = "currentProgress";


        public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS episodeTable ( "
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

        /**
         * Identifies one episode by album vimeoId plus episode number, since many episodes share a
         * vimeoId.
         */
        public static final String SQL_QUERY = "SELECT * FROM episodeTable WHERE vimeoId=? AND episode=?";

        public static final String SQL_QUERY_ALL = "SELECT * FROM episodeTable";

        public static final String SQL_QUERY_ALBUMS = "SELECT * FROM episodeTable WHERE vimeoId=?";

        public static final String SQL_QUERY_PAUSE = "SELECT * FROM episodeTable WHERE status=?";

        /**
         * Needs four bound status values and returns rows whose status equals any of them.
         */
        public static final String SQL_QUERY_WORKING = "SELECT * FROM episodeTable WHERE status=? OR status=? OR status=? OR status=?";

        /**
         * Returns every episode whose status differs from the single bound value.
         */
        public static final String SQL_QUERY_UNFINISH = "SELECT * FROM episodeTable WHERE status<>?";

        /**
         * This is an inner join, so episodes with no albumTable row of the same vimeoId are left
         * out, and an episode appears once per matching album row. Cursor readers that use column
         * indexes depend on this select order, which starts with e.id at index 0.
         */
        public static final String queryAllUnFinish = "SELECT e.id, a.title, a.token, a.albumImg, a.vimeoId, e.episodeName, e.img, e.url, e.md5, e.status, e.episode, e.size, e.duration, e.currentProgress "
                + "FROM episodeTable e JOIN albumTable a "
                + "ON a.vimeoId=e.vimeoId WHERE e.status<>?";

        /**
         * Bind the status first, then the vimeoId, to match placeholder order.
         * SQL_QUERY_COMPLETE_ALBUM has the same text.
         */
        public static final String SQL_QUERY_FINISH = "SELECT * FROM episodeTable WHERE status=? AND vimeoId=?";


        /**
         * Same text as SQL_QUERY_ALBUMS: returns all episodes of one vimeoId.
         */
        public static final String SQL_QUERY_EPISODES = "SELECT * FROM episodeTable WHERE vimeoId=?";

        public static final String SQL_QUERY_COMPLETE_ALBUM = "SELECT * FROM episodeTable WHERE status=? AND vimeoId=?";
    }

    /**
     * Album metadata keyed by vimeoId, which the create statement declares NOT NULL.
     */
    public static class AlbumTable {

        public static final String TABLE_NAME = "albumTable";

        public static final String id = "id";

        public static final String vimeoId = "vimeoId";

        public static final String title = "title";

        public static final String token = "token";

        public static final String albumImg = "albumImg";

        public static final String episode = "episode";

        public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS albumTable ( "
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "title VARCHAR, "
                + "token VARCHAR, "
                + "albumImg VARCHAR, "
                + "vimeoId VARCHAR NOT NULL, "
                + "FOREIGN KEY(vimeoId) REFERENCES episodeTable(vimeoId));";

        /**
         * Built by concatenating the constants above. The result is still a compile-time constant
         * that reads SELECT * FROM albumTable WHERE vimeoId=?.
         */
        public static final String SQL_QUERY = "SELECT * FROM " + TABLE_NAME + " WHERE " + vimeoId + "=?";

        public static final String SQL_QUERY_ALL = "SELECT * FROM " + TABLE_NAME;

    }


    /**
     * Trigger names paired with CREATE TRIGGER statements kept as strings. Each name constant
     * matches the name used in one statement.
     */
    public static class Trigger {

        public static final String INSERT_TRIGGER_NAME = "breakPointInsert";

        public static final String UPDATE_TRIGGER_NAME = "breakPointUpdate";

        public static final String INSERT_ALBUM_TRIGGER_NAME = "albumInsert";

        public static final String CREATE_TRIGGER_ALBUM = "CREATE TRIGGER albumInsert " +
                "ON albumTable " +
                "AFTER INSERT " +
                "AS " +
                "begin " +
                "declare @episodeId int; " +
                "select @episodeId = id from breakPointTable " +
                "if not exists (select id from episodeTable where breakPoint=@episodeId) " +
                "insertEpisode into episodeTable (breakPoint) values(@episodeId); " +
                "update episodeTable set breakPoint =@episodeId; " +
                "end";

        public static final String CREATE_TRIGGER_INSERT_EPISODE = "CREATE TRIGGER breakPointInsert " +
                "ON episodeTable " +
                "AFTER INSERT " +
                "AS " +
                "begin " +
                "declare @episodeId int; " +
                "select @episodeId = id from breakPointTable " +
                "if exists (select id from episodeTable where breakPoint=@episodeId) " +
                "update episodeTable set episode =@episodeId; " +
                "end";

        public static final String CREATE_TRIGGER_UPDATE_EPISODE = "CREATE TRIGGER breakPointUpdate " +
                "ON episodeTable " +
                "AFTER UPDATE " +
                "AS " +
                "begin " +
                "declare @episodeId int; " +
                "select @episodeId = id from breakPointTable " +
                "if exists (select id from episodeTable where breakPoint=@episodeId) " +
                "update episodeTable set breakPoint =@episodeId; " +
                "end";
    }
}
