/*
 * Keeps download records in SQLite through one shared DlDBHelper. albumTable has one row per
 * vimeoId, episodeTable has one row per episode with its status and byte counts, and
 * breakPointTable has the resume points of each episode. The query, insert, update and delete
 * methods take a database from the helper and run their statements between beginTransaction and
 * endTransaction. They map cursor rows by column position into DownloadTask, Episode, Album or
 * BreakPoint objects, and the task queries add album fields through the private queryAlbum on the
 * same handle. Public data methods are synchronized on the singleton, so threads take turns, and
 * the private helpers re-enter that lock. Errors are printed and swallowed: list queries then
 * return null or the rows read so far, and inserts and updates return -1 or -2.
 */
package com.tormeria.download.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.tormeria.download.DLStatus;
import com.tormeria.download.bean.Album;
import com.tormeria.download.bean.BreakPoint;
import com.tormeria.download.bean.DownloadTask;
import com.tormeria.download.bean.Episode;
import com.tormeria.download.tool.DownloadContext;
import com.tormeria.download.tool.IOUtil;

import java.io.Closeable;
import java.util.ArrayList;

public class DlDaoManager {
    private static final String TAG = "dl";

    /**
     * Single lazily built instance; with the constructor private, getInstance is the only way to
     * reach it.
     */
    private static DlDaoManager instance;

    /**
     * Shared helper; methods ask it for a database on each call rather than holding one open
     * between calls.
     */
    private volatile DlDBHelper db;

    private DlDaoManager() {
        Log.e(TAG, "DlDaoManager............");
        // DownloadContext.context is read at this moment, so it has to be assigned before the
        // first getInstance call.
        db = DlDBHelper.getInstance(DownloadContext.context);
    }

    public static DlDaoManager getInstance() {
        // Double-checked creation: the outer test skips the lock once the instance exists, and the
        // inner test, under the class lock, keeps two threads that both saw null from each
        // building one.
        if (instance == null) {
            synchronized (DlDaoManager.class) {
                if (instance == null) {
                    instance = new DlDaoManager();
                }
            }
        }

        return instance;
    }

    /**
     * 数据库查询 所有的任务 除去已完成的任务
     * 查询时的状态限定
     * 未下载完成
     * 满足以上条件的query返回
     */
    public synchronized ArrayList<DownloadTask> queryAllWorkingTasks() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ArrayList<DownloadTask> list = null;
        try {
            db = this.db.getWritableDatabase();
            db.beginTransaction();
            // The not-equal test keeps every status except FINISH, so rows in states such as IDLE
            // or ERROR are included as well.
            cursor = db.rawQuery("SELECT * FROM episodeTable WHERE status<>?",
                    new String[]{String.valueOf(DLStatus.FINISH.status)});
            db.setTransactionSuccessful();
            // The transaction is closed before the rows are walked; the cursor is still read
            // afterwards, and each queryAlbum call below opens its own transaction on the same
            // handle.
            db.endTransaction();
            // getCount only sets the starting capacity; the list still grows one entry per row in
            // the loop.
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                DownloadTask task = new DownloadTask();
                // Columns are read by position: 0 id, 1 vimeoId, 2 title, 3 image, 4 url, 5 md5, 6
                // status code, 7 episode number, 8 total length, 9 duration, 10 progress. Every
                // episodeTable reader in this class relies on that order, so reordering the
                // table's columns would put values into the wrong fields everywhere.
                task.id = cursor.getInt(0);
                task.vimeoId = cursor.getString(1);
                task.episodeTitle = cursor.getString(2);
                task.episodeImage = cursor.getString(3);
                task.url = cursor.getString(4);
                task.md5 = cursor.getString(5);
                task.status = DLStatus.toDlStatus(cursor.getInt(6));
                task.episode = cursor.getInt(7);
                task.totalLength = cursor.getLong(8);
                task.duration = cursor.getLong(9);
                task.currentProgress = cursor.getLong(10);
                // Looked up per row because the rows of this query can come from several albums; a
                // task whose album row is missing keeps its album fields unset.
                Album album = queryAlbum(db, task.vimeoId);
                if (album != null) {
                    task.albumTitle = album.title;
                    task.albumImage = album.albumImg;
                    task.token = album.token;
                }
                list.add(task);
            }
        } catch (Exception e) {
            // After a failure the list is returned as it stands: null if the error came before it
            // was created, otherwise holding the rows mapped so far.
            e.printStackTrace();
        } finally {
            IOUtil.closeAll(cursor, db);
        }
        return list;
    }

    /**
     * 包含Album album 信息
     * 单个专辑的所有集数 各种不同状态下的task
     */
    public synchronized ArrayList<DownloadTask> queryAlbumTasks(String vimeoId) {
        Cursor cursor = null;
        ArrayList<DownloadTask> list = null;
        SQLiteDatabase db = null;
        try {
            db = this.db.getWritableDatabase();
            db.beginTransaction();
            // No status filter, so finished, paused and in-progress episodes of this album all
            // come back.
            cursor = db.rawQuery("SELECT * FROM episodeTable WHERE vimeoId=?",
                    new String[]{vimeoId});
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                DownloadTask task = new DownloadTask();
                task.id = cursor.getInt(0);
                task.vimeoId = cursor.getString(1);
                task.episodeTitle = cursor.getString(2);
                task.episodeImage = cursor.getString(3);
                task.url = cursor.getString(4);
                task.md5 = cursor.getString(5);
                task.status = DLStatus.toDlStatus(cursor.getInt(6));
                task.episode = cursor.getInt(7);
                task.totalLength = cursor.getLong(8);
                task.duration = cursor.getLong(9);
                task.currentProgress = cursor.getLong(10);
                list.add(task);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            if (!list.isEmpty()) {
                // One lookup serves every task because all rows share the vimeoId passed in; it
                // runs only when rows were found, so an album without episodes yields an empty
                // list without reading albumTable.
                Album album = queryAlbum(db, vimeoId);
                for (DownloadTask task : list) {
                    task.albumTitle = album.title;
                    task.albumImage = album.albumImg;
                    task.token = album.token;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeAll(cursor, db);
        }
        return list;
    }

    /**
     * 查询所有的download 任务 已完成的或者未完成的
     * 根据数据库  计算内存空间
     */
    public synchronized long queryDownloadStore() {
        // Stays 0 for an empty table, or when the query fails before any row is added.
        long res = 0;
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            db = this.db.getWritableDatabase();
            db.beginTransaction();
            cur = db.rawQuery("SELECT * FROM episodeTable", new String[]{});
            while (cur.moveToNext()) {
                // Column 8 is each episode's total length, summed over finished and unfinished
                // rows alike; for example, rows of 100 and 250 give 350.
                res += cur.getLong(8);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeAll(cur,db);
        }
        return res;
    }

    /**
     * 查询下载中、等待、暂停或出错的任务
     * 专辑信息取自每个任务所属的专辑
     */
    public synchronized ArrayList<DownloadTask> queryWorkingOrReadyTasks() {
        ArrayList<DownloadTask> list = null;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = this.db.getWritableDatabase();
            db.beginTransaction();
            // The four placeholders pick WORKING, READY, PAUSE and ERROR rows; FINISH rows and
            // statuses such as IDLE are not returned.
            cursor = db.rawQuery("SELECT * FROM episodeTable WHERE status=? OR status=? OR status=? OR status=?",
                    new String[]{String.valueOf(DLStatus.WORKING.status),
                            String.valueOf(DLStatus.READY.status),
                            String.valueOf(DLStatus.PAUSE.status),
                            String.valueOf(DLStatus.ERROR.status)});
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                DownloadTask task = new DownloadTask();
                task.id = cursor.getInt(0);
                task.vimeoId = cursor.getString(1);
                task.episodeTitle = cursor.getString(2);
                task.episodeImage = cursor.getString(3);
                task.url = cursor.getString(4);
                task.md5 = cursor.getString(5);
                task.status = DLStatus.toDlStatus(cursor.getInt(6));
                task.episode = cursor.getInt(7);
                task.totalLength = cursor.getLong(8);
                task.duration = cursor.getLong(9);
                task.currentProgress = cursor.getLong(10);
                list.add(task);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            if (!list.isEmpty()) {
                // Each task gets the title, image and token of its own album, as the tasks can
                // belong to different albums.
                for (DownloadTask task : list) {
                    Album album = queryAlbum(db, task.vimeoId);
                    if (album != null) {
                        task.albumTitle = album.title;
                        task.albumImage = album.albumImg;
                        task.token = album.token;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeAll(cursor, db);
        }
        return list;
    }

    /**
     * 查询专辑下已完成的任务
     * @return  完成的任务, 专辑不存在时为null
     */
    public synchronized ArrayList<DownloadTask> queryFinishTasks(String vimeoId) {
        ArrayList<DownloadTask> list = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.db.getWritableDatabase();
            // The album is looked up before this method opens its own transaction. Without an
            // album row, the episode query is skipped and null comes back. An album with no
            // finished episodes gives an empty list instead.
            Album album = queryAlbum(db, vimeoId);
            if (album != null) {
                db.beginTransaction();
                cursor = db.rawQuery("SELECT * FROM episodeTable WHERE status=? AND vimeoId=?",
                        new String[]{String.valueOf(DLStatus.FINISH.status), vimeoId});
                list = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    DownloadTask task = new DownloadTask();
                    task.id = cursor.getInt(0);
                    task.vimeoId = cursor.getString(1);
                    task.episodeTitle = cursor.getString(2);
                    task.episodeImage = cursor.getString(3);
                    task.url = cursor.getString(4);
                    task.md5 = cursor.getString(5);
                    task.status = DLStatus.toDlStatus(cursor.getInt(6));
                    task.episode = cursor.getInt(7);
                    task.totalLength = cursor.getLong(8);
                    task.duration = cursor.getLong(9);
                    task.currentProgress = cursor.getLong(10);
                    // Every row matches the vimeoId of the album found above, so that one album's
                    // fields are copied into each task.
                    task.albumTitle = album.title;
                    task.albumImage = album.albumImg;
                    task.token = album.token;
                    list.add(task);
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeAll(cursor, db);
        }
        return list;
    }

    /**
     * 查询暂停的任务
     */
    public synchronized ArrayList<DownloadTask> queryPauseTasks() {
        ArrayList<DownloadTask> list = null;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = this.db.getWritableDatabase();
            db.beginTransaction();
            // Only PAUSE rows; tasks in ERROR or READY come from queryWorkingOrReadyTasks instead.
            cursor = db.rawQuery("SELECT * FROM episodeTable WHERE status=?",
                    new String[]{String.valueOf(DLStatus.PAUSE.status)});
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                DownloadTask task = new DownloadTask();
                task.id = cursor.getInt(0);
                task.vimeoId = cursor.getString(1);
                task.episodeTitle = cursor.getString(2);
                task.episodeImage = cursor.getString(3);
                task.url = cursor.getString(4);
                task.md5 = cursor.getString(5);
                task.status = DLStatus.toDlStatus(cursor.getInt(6));
                task.episode = cursor.getInt(7);
                task.totalLength = cursor.getLong(8);
                task.duration = cursor.getLong(9);
                task.currentProgress = cursor.getLong(10);
                list.add(task);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            if (!list.isEmpty()) {
                // Album fields come from each task's own album, as in queryWorkingOrReadyTasks.
                for (DownloadTask task : list) {
                    Album album = queryAlbum(db, task.vimeoId);
                    if (album != null) {
                        task.albumTitle = album.title;
                        task.albumImage = album.albumImg;
                        task.token = album.token;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeAll(cursor, db);
        }
        return list;
    }

    /**
     * 查询已完成的任务按照专辑来归类
     */
    public synchronized ArrayList<Album> queryAllCompleteTasks() {
        ArrayList<Album> list = null;
        Cursor cursor = null;
        Cursor cursorEpisode = null;
        SQLiteDatabase db = null;
        try {
            db = this.db.getWritableDatabase();
            db.beginTransaction();
            // Walks every album row and runs a second query per album for its finished episodes,
            // so the query count grows with the number of albums.
            cursor = db.rawQuery("SELECT * FROM albumTable",
                    new String[]{});
            db.setTransactionSuccessful();
            db.endTransaction();
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                Album album = new Album();
                album.id = cursor.getInt(0);
                album.title = cursor.getString(1);
                album.token = cursor.getString(2);
                album.albumImg = cursor.getString(3);
                album.vimeoId = cursor.getString(4);
                // The database is taken from the helper again for each album before its episode
                // query.
                db = this.db.getWritableDatabase();
                db.beginTransaction();
                cursorEpisode = db.rawQuery("SELECT * FROM episodeTable WHERE status=? AND vimeoId=?",
                        new String[]{String.valueOf(DLStatus.FINISH.status), album.vimeoId});
                db.setTransactionSuccessful();
                db.endTransaction();
                // Each finished row adds its size to album.fileSize and one to album.count; for
                // example, finished episodes of 100 and 200 give fileSize 300 and count 2.
                while (cursorEpisode.moveToNext()) {
                    Episode episode = new Episode();
                    episode.id = cursorEpisode.getInt(0);
                    episode.vimeoId = cursorEpisode.getString(1);
                    episode.title = cursorEpisode.getString(2);
                    episode.img = cursorEpisode.getString(3);
                    episode.url = cursorEpisode.getString(4);
                    episode.md5 = cursorEpisode.getString(5);
                    episode.status = DLStatus.toDlStatus(cursorEpisode.getInt(6));
                    episode.episode = cursorEpisode.getInt(7);
                    episode.size = cursorEpisode.getLong(8);
                    episode.duration = cursorEpisode.getLong(9);
                    episode.currentProgress = cursorEpisode.getLong(10);
                    if (episode.status == DLStatus.FINISH) {
                        album.fileSize += episode.size;
                        album.count++;
                    }
                }

                // Albums whose count is still 0 after the loop have no finished episode and are
                // left out, so albums with only unfinished downloads do not appear.
                if (album.count > 0) {
                    list.add(album);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeAll(cursor,cursorEpisode,db);
        }

        return list;
    }

    /**
     * Returns the row id of the episode identified by vimeoId and episode number, inserting it
     * only when absent. Two calls with the same pair give the same id and leave one row. The
     * result -2 means a null task or a failure.
     */
    public synchronized int insertEpisode(DownloadTask task) {
        if (task == null) {
            return -2;
        }
        SQLiteDatabase db = null;
        try {
            db = this.db.getWritableDatabase();
            // The existing-row check comes first, so a task already stored is neither inserted
            // again nor updated here.
            Episode episode = queryEpisode(db,task.vimeoId,task.episode);
            if (episode != null) {
                return episode.id;
            }
            // The album row is built from the task's albumTitle, token and albumImage only when no
            // row for this vimeoId exists yet, so later tasks of the same album never change those
            // stored fields.
            Album album = queryAlbum(db, task.vimeoId);
            if (album == null) {
                insertAlbum(db,task);
            }
            // The id returned by the insert is ignored and read back through the vimeoId and
            // episode pair. If the insert failed, that lookup yields null, the exception from
            // reading its id is caught, and -2 is returned.
            insertEpisode(db, task);
            episode = queryEpisode(db,task.vimeoId,task.episode);
            return episode.id;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Only the database is handed to closeAll here; the private helpers deal with their
            // own cursors.
            IOUtil.closeAll(db);
        }

        return -2;
    }

    public synchronized ArrayList<Episode> queryEpisodes() {
        Cursor cursor = null;
        ArrayList<Episode> list = null;

        SQLiteDatabase db = null;
        try {
            db = this.db.getWritableDatabase();
            db.beginTransaction();
            // Every episode of every status, as plain Episode objects without album fields; size
            // holds the stored total length.
            cursor = db.rawQuery("SELECT * FROM episodeTable",
                    new String[]{});
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                Episode episode = new Episode();
                episode.id = cursor.getInt(0);
                episode.vimeoId = cursor.getString(1);
                episode.title = cursor.getString(2);
                episode.img = cursor.getString(3);
                episode.url = cursor.getString(4);
                episode.md5 = cursor.getString(5);
                episode.status = DLStatus.toDlStatus(cursor.getInt(6));
                episode.episode = cursor.getInt(7);
                episode.size = cursor.getLong(8);
                episode.duration = cursor.getLong(9);
                episode.currentProgress = cursor.getLong(10);
                list.add(episode);
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeAll(cursor, db);
        }
        return list;
    }

    public synchronized Episode queryEpisode(String vimeoId, int index) {
        Cursor cursor = null;
        Episode episode = null;
        SQLiteDatabase db = null;
        try {
            db = this.db.getWritableDatabase();
            db.beginTransaction();
            // Only the first matching row is mapped. Null comes back when the album has no episode
            // with that number or when the query fails.
            cursor = db.rawQuery("SELECT * FROM episodeTable WHERE vimeoId=? AND episode=?",
                    new String[]{vimeoId, String.valueOf(index)});
            if (cursor.moveToNext()) {
                episode = new Episode();
                episode.id = cursor.getInt(0);
                episode.vimeoId = cursor.getString(1);
                episode.title = cursor.getString(2);
                episode.img = cursor.getString(3);
                episode.url = cursor.getString(4);
                episode.md5 = cursor.getString(5);
                episode.status = DLStatus.toDlStatus(cursor.getInt(6));
                episode.episode = cursor.getInt(7);
                episode.size = cursor.getLong(8);
                episode.duration = cursor.getLong(9);
                episode.currentProgress = cursor.getLong(10);
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeAll(cursor, db);
        }
        return episode;
    }

    public synchronized ArrayList<Episode> queryEpisode(String vimeoId) {
        Cursor cursor = null;
        ArrayList<Episode> list = null;
        SQLiteDatabase db = null;
        try {
            db = this.db.getWritableDatabase();
            db.beginTransaction();
            // All episodes of one album in any status, mapped with the same column positions as
            // the other readers.
            cursor = db.rawQuery("SELECT * FROM episodeTable WHERE vimeoId=?",
                    new String[]{vimeoId});
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                Episode episode = new Episode();
                episode.id = cursor.getInt(0);
                episode.vimeoId = cursor.getString(1);
                episode.title = cursor.getString(2);
                episode.img = cursor.getString(3);
                episode.url = cursor.getString(4);
                episode.md5 = cursor.getString(5);
                episode.status = DLStatus.toDlStatus(cursor.getInt(6));
                episode.episode = cursor.getInt(7);
                episode.size = cursor.getLong(8);
                episode.duration = cursor.getLong(9);
                episode.currentProgress = cursor.getLong(10);
                list.add(episode);
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeAll(cursor, db);
        }
        return list;
    }

    /**
     * Works on a handle owned by the caller and leaves it open, passing only its cursor to
     * closeAll, so insertEpisode can chain several steps on one handle. If the caller has a
     * transaction open, this one nests inside it.
     */
    private synchronized Episode queryEpisode(SQLiteDatabase db, String vimeoId, int index) {
        Cursor cursor = null;
        Episode episode = null;
        try {
            db.beginTransaction();
            cursor = db.rawQuery("SELECT * FROM episodeTable WHERE vimeoId=? AND episode=?",
                    new String[]{vimeoId, String.valueOf(index)});
            if (cursor.moveToNext()) {
                episode = new Episode();
                episode.id = cursor.getInt(0);
                episode.vimeoId = cursor.getString(1);
                episode.title = cursor.getString(2);
                episode.img = cursor.getString(3);
                episode.url = cursor.getString(4);
                episode.md5 = cursor.getString(5);
                episode.status = DLStatus.toDlStatus(cursor.getInt(6));
                episode.episode = cursor.getInt(7);
                episode.size = cursor.getInt(8);
                episode.duration = cursor.getLong(9);
                episode.currentProgress = cursor.getLong(10);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeAll(cursor);
        }
        return episode;
    }

    public synchronized ArrayList<Album> queryAlbums() {
        Cursor cursor = null;
        ArrayList<Album> list = null;
        SQLiteDatabase db = null;
        try {
            // The readable database is taken here, while the other methods take the writable one.
            db = this.db.getReadableDatabase();
            db.beginTransaction();
            cursor = db.rawQuery("SELECT * FROM albumTable",
                    new String[]{});
            // Lists every album row whether or not it has episodes; count and fileSize are not
            // filled here, unlike in queryAllCompleteTasks.
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                Album album = new Album();
                // albumTable positions: 0 id, 1 title, 2 token, 3 albumImg, 4 vimeoId; queryAlbum
                // and queryAllCompleteTasks read the same order.
                album.id = cursor.getInt(0);
                album.title = cursor.getString(1);
                album.token = cursor.getString(2);
                album.albumImg = cursor.getString(3);
                album.vimeoId = cursor.getString(4);
                list.add(album);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeAll(cursor, db);
        }
        return list;
    }

    /**
     * Returns the first album with this vimeoId, or null. Like the private queryEpisode, it keeps
     * the caller's handle open and passes only its cursor to closeAll.
     */
    private synchronized Album queryAlbum(SQLiteDatabase db, String vimeoId) {
        Cursor cursor = null;
        Album album = null;
        try {
            db.beginTransaction();
            cursor = db.rawQuery("SELECT * FROM albumTable WHERE vimeoId=?",
                    new String[]{vimeoId});
            if (cursor.moveToNext()) {
                album = new Album();
                album.id = cursor.getInt(0);
                album.title = cursor.getString(1);
                album.token = cursor.getString(2);
                album.albumImg = cursor.getString(3);
                album.vimeoId = cursor.getString(4);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeAll(cursor);
        }
        return album;
    }

    private synchronized long insertAlbum(SQLiteDatabase db, DownloadTask task) {
        long id = -1;
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("title", task.albumTitle);
            values.put("token", task.token);
            values.put("albumImg", task.albumImage);
            values.put("vimeoId", task.vimeoId);
            // insertOrThrow raises on a failed insert instead of returning -1; the catch prints it
            // and id stays -1.
            id = db.insertOrThrow("albumTable", null, values);
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    private synchronized long insertEpisode(SQLiteDatabase db, DownloadTask task) {
        long id = -1;
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("vimeoId", task.vimeoId);
            values.put("episodeName", task.episodeTitle);
            values.put("img", task.episodeImage);
            values.put("url", task.url);
            values.put("md5", task.md5);
            // A missing status is stored as IDLE and also written back into the task, so the
            // caller's object matches the new row.
            if (task.status == null) {
                values.put("status", DLStatus.IDLE.status);
                task.status = DLStatus.IDLE;
            } else {
                values.put("status", task.status.status);
            }
            values.put("episode", task.episode);
            // totalLength goes into the size column, which the readers map back to
            // DownloadTask.totalLength or Episode.size.
            values.put("size", task.totalLength);
            values.put("duration", task.duration);
            values.put("currentProgress", task.currentProgress);
            id = db.insertOrThrow("episodeTable", null, values);
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Overwrites every column of the row whose id equals task.id, so the task must carry all
     * fields, not only the changed ones. Returns the number of rows changed (0 when no row has
     * that id), or -1 on failure.
     */
    public synchronized long updateEpisode(DownloadTask task) {
        long rows = -1;

        SQLiteDatabase db = null;
        try {
            db = this.db.getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("vimeoId", task.vimeoId);
            values.put("episodeName", task.episodeTitle);
            values.put("img", task.episodeImage);
            values.put("url", task.url);
            values.put("md5", task.md5);
            // A null status is stored as IDLE, but unlike the insert path the task itself keeps
            // its null.
            if (task.status == null) {
                values.put("status", DLStatus.IDLE.status);
            } else {
                values.put("status", task.status.status);
            }
            values.put("episode", task.episode);
            values.put("size", task.totalLength);
            values.put("duration", task.duration);
            values.put("currentProgress", task.currentProgress);
            rows = db.update("episodeTable", values, "id=?", new String[]{String.valueOf(task.id)});
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeAll(db);
        }
        return rows;
    }

    /**
     * 某一集的所有断点
     */
    public synchronized ArrayList<BreakPoint> queryBreakPoint(int episodeId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ArrayList<BreakPoint> list = null;
        try {
            db = this.db.getWritableDatabase();
            db.beginTransaction();
            // All breakpoints of one episode row id, in columns 0 id, 1 episodeId, 2
            // currentLength, 3 breakPointLength; an episode with none gives an empty list.
            cursor = db.rawQuery("SELECT * FROM breakPointTable WHERE episodeId=?",
                    new String[]{String.valueOf(episodeId)});
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                BreakPoint breakPoint = new BreakPoint();
                breakPoint.id = cursor.getInt(0);
                breakPoint.episodeId = cursor.getInt(1);
                breakPoint.currentLength = cursor.getLong(2);
                breakPoint.breakPointLength = cursor.getLong(3);
                list.add(breakPoint);
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeAll(cursor, db);
        }
        return list;

    }

    public synchronized ArrayList<BreakPoint> queryBreakPoint() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ArrayList<BreakPoint> list = null;
        try {
            db = this.db.getWritableDatabase();
            db.beginTransaction();
            // Every breakpoint of every episode, mapped with the same column positions as the
            // per-episode query.
            cursor = db.rawQuery("SELECT * FROM breakPointTable", new String[]{});
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                BreakPoint breakPoint = new BreakPoint();
                breakPoint.id = cursor.getInt(0);
                breakPoint.episodeId = cursor.getInt(1);
                breakPoint.currentLength = cursor.getLong(2);
                breakPoint.breakPointLength = cursor.getLong(3);
                list.add(breakPoint);
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeAll(cursor, db);
        }
        return list;

    }

    public synchronized int insertBreakPoint(BreakPoint breakPoint) {
        int id = -1;
        SQLiteDatabase db = null;
        try {
            db = this.db.getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("episodeId", breakPoint.episodeId);
            values.put("currentLength", breakPoint.currentLength);
            values.put("breakPointLength", breakPoint.breakPointLength);
            // SQLiteDatabase.insert returns -1 on failure instead of throwing; the long row id is
            // narrowed to int before returning.
            id = (int) db.insert("breakPointTable", null, values);
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeAll(db);
        }
        return id;
    }

    public synchronized long updateBreakPoint(DownloadTask task) {
        SQLiteDatabase db = null;
        long rows = -1;
        try {
            db = this.db.getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            // The task's totalLength is stored as currentLength. The row is chosen where
            // breakPointTable id equals task.id, so which row changes depends on the id the caller
            // placed in the task. Returns the rows changed, or -1.
            values.put("currentLength", task.totalLength);
            values.put("breakPointLength", task.breakPointLength);
            rows = db.update("breakPointTable",
                    values,
                    "id=?",
                    new String[]{String.valueOf(task.id)});
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeAll(db);
        }
        return rows;

    }

    public synchronized void deleteBreakPoint(int episodeId) {
        SQLiteDatabase db = null;
        try {
            db = this.db.getWritableDatabase();
            db.beginTransaction();
            // Removes every breakpoint of the episode in one statement; matching no rows is not
            // treated as an error.
            db.delete("breakPointTable", "episodeId=?", new String[]{String.valueOf(episodeId)});
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeAll(db);
        }
    }

    public synchronized void deleteEpisode(String vimeoId, int index) {
        SQLiteDatabase db = null;
        try {
            db = this.db.getWritableDatabase();
            db.beginTransaction();
            // Matches on vimeoId and episode number rather than row id; the episode's breakpoints
            // and its album row stay until deleteBreakPoint and deleteAlbum remove them.
            db.delete("episodeTable", "vimeoId=? AND episode=?", new String[]{vimeoId, String.valueOf(index)});
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeAll(db);
        }
    }

    public synchronized void deleteAlbum(String vimeoId) {
        SQLiteDatabase db = null;
        try {
            db = this.db.getWritableDatabase();
            db.beginTransaction();
            // Only the album row goes; episode rows with this vimeoId remain in episodeTable until
            // deleteEpisode removes them.
            db.delete("albumTable", "vimeoId=?", new String[]{vimeoId});
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeAll(db);
        }
    }

    /**
     * Calls close on the shared helper but keeps both the helper and the singleton references, so
     * later calls still go through the same helper object.
     */
    public void close() {
        if (db != null) {
            db.close();
        }
    }
}
