/*
 * Stores download records in the Downlaod_info SQLite table through one shared StoreManager
 * instance. Each data operation calls initDb, runs its statement inside a transaction, and in its
 * finally block ends any transaction still open, closes the handles and calls close, so no
 * database connection is kept between calls. Single records are matched by vimeoId plus episode,
 * and insertOrReplace calls query first, falling through to update when a match already exists.
 * Read methods copy columns by position into DownloadInfo objects. Exceptions are printed and
 * turned into -1 or null results rather than passed to the caller.
 */
package com.tormeria.download.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.tormeria.download.DLStatus;
import com.tormeria.download.bean.DownloadInfo;
import com.tormeria.download.tool.DownloadContext;
import com.tormeria.download.tool.IOUtil;

import java.util.ArrayList;

/**
 * 数据存储类
 * 
 */
public class StoreManager
{

	private StoreManager()
	{

	}

	/**
	 * The nested holder class is loaded only on the first call here, so the single instance is
	 * created lazily and only once.
	 */
	public static StoreManager getInstance()
	{
		return StoreManager.Singleton.INSTANCE;
	}

	private static class Singleton
	{
		private static StoreManager INSTANCE = new StoreManager();
	}

	/**
	 * Shared helper that is null between operations, because every data method ends with close();
	 * initDb fetches it again from the context held in DownloadContext.context.
	 */
	private DlDBHelper db;

	/**
	 * 初始化db
	 */
	private synchronized void initDb()
	{
		if (db == null)
		{
			db = DlDBHelper.getInstance(DownloadContext.context);
		}
	}

	/**
	 * 保存一条下载信息
	 * 
	 * @param info
	 * @return
	 */
	public synchronized int insertOrReplace(DownloadInfo info)
	{
		if (info == null)
		{
			return -1;
		}
		// query ends by calling close(), so the initDb call below opens the helper again; when a
		// match exists, the caller's info.id is returned, not the id stored in the row.
		DownloadInfo result = query(info.vimeoId,
				String.valueOf(info.episode));
		if (null != result)
		{
			update(info);
			return info.id;
		}
		SQLiteDatabase database = null;
		long rowId = -1;
		try
		{
			initDb();
			database = db.getWritableDatabase();
			database.beginTransaction();
			// 把内容放在ContentValues中
			ContentValues cv = new ContentValues();
			cv.put("priority", info.priority);
			cv.put("totalLength", info.totalLength);
			cv.put("breakPointLength", info.breakPointLength);
			cv.put("fileName", info.fileName);
			cv.put("parentPath", info.albumTitle);
			// The albumTitle value is kept in the parentPath column, and the read methods put
			// column 5 back into albumTitle.
			cv.put("url", info.url);
			cv.put("md5", info.md5);
			cv.put("vimeoId", info.vimeoId);
			cv.put("status", info.status.status);
			cv.put("episode", info.episode);
			cv.put("qualityIndex", info.qualityIndex);
			cv.put("albumImage", info.albumImage);
			cv.put("episodeImage", info.episodeImage);
			cv.put("token", info.token);
			// 插入ContentValues中的数据
			rowId = database.insertOrThrow("Downlaod_info", null, cv);
			database.setTransactionSuccessful();
			database.endTransaction();

		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			// If an exception skipped the endTransaction above, the transaction is still open
			// here, and ending it without setTransactionSuccessful rolls the insert back.
			endOpenTransaction(database);
			IOUtil.closeAll(database);
			close();
		}
		// rowId stays -1 when insertOrThrow throws, for example on a constraint failure, so
		// callers see -1 both for a null info and for a failed insert.
		return (int) rowId;
	}

	/**
	 * 查询一条下载信息
	 * 
	 * @param vimeoId
	 * @param episode
	 * @return
	 */
	public synchronized DownloadInfo query(String vimeoId, String episode)
	{
		DownloadInfo info = null;
		Cursor cursor = null;
		SQLiteDatabase database = null;
		try
		{
			initDb();
			database = db.getReadableDatabase();
			database.beginTransaction();
			String sql = "select * from Downlaod_info where vimeoId=? and episode=?";
			cursor = database.rawQuery(sql,
					new String[] { vimeoId, episode });
			Log.e("dl", "查询的记录数：" + cursor.getCount());
			// Only the first matching row is read, so any duplicates for the same vimeoId and
			// episode are ignored; null is returned when nothing matches or an error occurs.
			if (cursor.moveToNext())
			{
				info = new DownloadInfo();
				// Columns are read by position, so this relies on select * returning id, priority,
				// totalLength, breakPointLength, fileName, parentPath, url, md5, vimeoId, status,
				// episode, qualityIndex, albumImage, episodeImage, token in that order.
				info.id = cursor.getInt(0);
				info.priority = cursor.getInt(1);
				info.totalLength = cursor.getLong(2);
				info.breakPointLength = cursor.getLong(3);
				info.fileName = cursor.getString(4);
				info.albumTitle = cursor.getString(5);
				info.url = cursor.getString(6);
				info.md5 = cursor.getString(7);
				info.vimeoId = cursor.getString(8);
				// The status column holds an int, which DLStatus.toDlStatus converts back into the
				// enum value that insert and update wrote.
				info.status = DLStatus.toDlStatus(cursor.getInt(9));
				info.episode = cursor.getInt(10);
				info.qualityIndex = cursor.getInt(11);
				info.albumImage = cursor.getString(12);
				info.episodeImage = cursor.getString(13);
				info.token = cursor.getString(14);
			}
			database.setTransactionSuccessful();
			database.endTransaction();
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			endOpenTransaction(database);
			IOUtil.closeAll(database, cursor);
			close();
		}
		return info;
	}

	/**
	 * 根据列值查询
	 * 
	 * @param column 键
	 * @param value 值
	 * @return
	 */
	public synchronized ArrayList<DownloadInfo> queryList(String column, String value)
	{
		ArrayList<DownloadInfo> list = null;
		Cursor cursor = null;
		SQLiteDatabase database = null;
		try
		{
			// 列名直接拼进SQL，只接受普通标识符
			if (column != null && !column.matches("[A-Za-z_][A-Za-z0-9_]*"))
			{
				// The throw happens inside the try, so the catch below handles it and the method
				// returns a null list; a value such as "status; x" fails the pattern and no SQL
				// runs.
				throw new IllegalArgumentException("invalid column: " + column);
			}
			initDb();
			database = db.getReadableDatabase();
			database.beginTransaction();
			String sql = "select * from Downlaod_info where " + column + "=?";
			cursor = database.rawQuery(sql, new String[] {value});
			// The list is created only after the query succeeds, so no matching rows gives an
			// empty list, while a failure before this point gives null.
			list = new ArrayList<DownloadInfo>(cursor.getCount());
			while (cursor.moveToNext())
			{
				DownloadInfo info = new DownloadInfo();
				info.id = cursor.getInt(0);
				info.priority = cursor.getInt(1);
				info.totalLength = cursor.getLong(2);
				info.breakPointLength = cursor.getLong(3);
				info.fileName = cursor.getString(4);
				info.albumTitle = cursor.getString(5);
				info.url = cursor.getString(6);
				info.md5 = cursor.getString(7);
				info.vimeoId = cursor.getString(8);
				info.status = DLStatus.toDlStatus(cursor.getInt(9));
				info.episode = cursor.getInt(10);
				info.qualityIndex = cursor.getInt(11);
				info.albumImage = cursor.getString(12);
				info.episodeImage = cursor.getString(13);
				info.token = cursor.getString(14);
				list.add(info);
			}
			database.setTransactionSuccessful();
			database.endTransaction();
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			endOpenTransaction(database);
			IOUtil.closeAll(cursor, database);
			close();
		}
		return list;
	}

	/**
	 * 获取全部下载任务
	 * 
	 * @return
	 */
	public synchronized ArrayList<DownloadInfo> queryAll()
	{
		ArrayList<DownloadInfo> list = null;
		Cursor cursor = null;
		SQLiteDatabase database = null;
		try
		{
			initDb();
			database = db.getReadableDatabase();
			database.beginTransaction();
			String sql = "select * from Downlaod_info";
			cursor = database.rawQuery(sql, new String[] {});
			// As in queryList, an empty table yields an empty list and an error before this line
			// yields null.
			list = new ArrayList<DownloadInfo>(cursor.getCount());
			while (cursor.moveToNext())
			{
				DownloadInfo info = new DownloadInfo();
				info.id = cursor.getInt(0);
				info.priority = cursor.getInt(1);
				info.totalLength = cursor.getLong(2);
				info.breakPointLength = cursor.getLong(3);
				info.fileName = cursor.getString(4);
				info.albumTitle = cursor.getString(5);
				info.url = cursor.getString(6);
				info.md5 = cursor.getString(7);
				info.vimeoId = cursor.getString(8);
				info.status = DLStatus.toDlStatus(cursor.getInt(9));
				info.episode = cursor.getInt(10);
				info.qualityIndex = cursor.getInt(11);
				info.albumImage = cursor.getString(12);
				info.episodeImage = cursor.getString(13);
				info.token = cursor.getString(14);
				list.add(info);
			}
			database.setTransactionSuccessful();
			database.endTransaction();
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			endOpenTransaction(database);
			IOUtil.closeAll(cursor, database);
			close();
		}
		return list;
	}

	/**
	 * 更新一条下载信息
	 * 
	 * @param info
	 * @return
	 */
	public synchronized int update(DownloadInfo info)
	{
		if (info == null)
		{
			return -1;
		}

		SQLiteDatabase database = null;
		int result = -1;
		try
		{
			initDb();
			database = db.getWritableDatabase();
			database.beginTransaction();
			// 把内容放在ContentValues中
			ContentValues cv = new ContentValues();
			cv.put("priority", info.priority);
			cv.put("totalLength", info.totalLength);
			cv.put("breakPointLength", info.breakPointLength);
			cv.put("fileName", info.fileName);
			cv.put("parentPath", info.albumTitle);
			cv.put("url", info.url);
			cv.put("md5", info.md5);
			cv.put("vimeoId", info.vimeoId);
			cv.put("status", info.status.getStatus());
			cv.put("episode", info.episode);
			cv.put("qualityIndex", info.qualityIndex);
			cv.put("albumImage", info.albumImage);
			cv.put("episodeImage", info.episodeImage);
			cv.put("token", info.token);
			// 用ContentValues中的数据更新记录
			result = database.update("Downlaod_info", cv,
					"vimeoId=? and episode=?",
					new String[] {info.vimeoId, String.valueOf(info.episode)});
			database.setTransactionSuccessful();
			database.endTransaction();

		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			endOpenTransaction(database);
			IOUtil.closeAll(database);
			close();
		}
		// result is the count of rows changed, 0 when no row has this vimeoId and episode, and -1
		// for a null info or a failure.
		return result;
	}

	/**
	 * Ends a transaction that a failed call left open, before the database is closed.
	 */
	private static void endOpenTransaction(SQLiteDatabase database)
	{
		// On the success path endTransaction was already called, so inTransaction is false and
		// this does nothing.
		if (database != null && database.inTransaction())
		{
			database.endTransaction();
		}
	}

	/**
	 * 关闭资源
	 */
	public void close()
	{
		// The null check lets close run again after an operation has already closed the helper;
		// the next operation gets a fresh helper through initDb.
		if (db != null)
		{
			db.close();
			db = null;
		}
	}

	/**
	 * 删除一个下载任务
	 * 
	 * @param info
	 */
	public synchronized int delete(DownloadInfo info)
	{
		if (info == null)
		{
			return -1;
		}

		SQLiteDatabase database = null;
		int result = -1;
		try
		{
			initDb();
			database = db.getWritableDatabase();
			database.beginTransaction();
			// 删除对应vimeoId和集数的下载信息
			result = database.delete("Downlaod_info",
					"vimeoId=? and episode=?",
					new String[] {info.vimeoId, String.valueOf(info.episode)});
			database.setTransactionSuccessful();
			database.endTransaction();

		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			endOpenTransaction(database);
			IOUtil.closeAll(database);
			close();
		}

		// Returns the number of rows removed, so 0 means no row matched this vimeoId and episode.
		return result;
	}

	/**
	 * 删除一组下载任务
	 * 
	 * @param vimeoId
	 * @return
	 */
	public synchronized int deleteAlbum(String vimeoId)
	{
		// A null or empty vimeoId returns -1 without opening the database.
		if(TextUtils.isEmpty(vimeoId)){
			return -1;
		}
		SQLiteDatabase database = null;
		int result = -1;
		try
		{
			initDb();
			database = db.getWritableDatabase();
			database.beginTransaction();
			// 删除对应vimeoId且已完成的下载信息
			result = database.delete("Downlaod_info",
					"vimeoId=? and status=?",
					new String[] {vimeoId,String.valueOf(DLStatus.FINISH.status)});
			database.setTransactionSuccessful();
			database.endTransaction();

		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			endOpenTransaction(database);
			IOUtil.closeAll(database);
			close();
		}
		// Only rows whose status equals DLStatus.FINISH are removed, so episodes of the same
		// vimeoId that are still in other states remain in the table.
		return result;
	}
	
	/**
	 * 删除所有的下载任务
	 */
	public synchronized int deleteAll()
	{
		SQLiteDatabase database = null;
		int result = -1;
		try
		{
			initDb();
			database = db.getWritableDatabase();
			database.beginTransaction();
			// 删除全部下载信息
			result = database.delete("Downlaod_info",null,
					new String[] {});
			database.setTransactionSuccessful();
			database.endTransaction();

		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			endOpenTransaction(database);
			IOUtil.closeAll(database);
			close();
		}
		// The null where clause matches every row, so the result is the total number of rows
		// removed, or -1 if the delete failed.
		return result;
	}
}
