/*
 * Keeps download tasks in an SQLite table, one row per track, storing the whole task as JSON next
 * to separate status, progress and size columns. Tasks are inserted by save, rewritten by
 * updateSoundRecord and removed by track id. readDownloadList rebuilds each task from its JSON,
 * then overwrites status and progress with the column values, and can hand unfinished tasks to a
 * thread pool. The batch save and delete methods open a transaction on the database from getDb,
 * and the single-row calls they make fetch it again inside that transaction.
 */
package com.ximalaya.subting.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 下载任务表。每个任务一行：几列常用的状态值，加上整个任务的 JSON（声音、专辑信息、下载地址和保存目录）
 */
public class DownloadTableHandler {

	static final String TABLE = "download_task";
	private static final String COL_ID = "_id";
	/**
	 * Marked UNIQUE, so a second insert for the same track fails and save reports false instead of
	 * adding a duplicate row.
	 */
	private static final String COL_TRACK_ID = "track_id";
	private static final String COL_STATUS = "download_status";
	private static final String COL_DOWNLOADED = "downloaded";
	private static final String COL_FILESIZE = "filesize";
	private static final String COL_CREATE_TIME = "create_time";
	private static final String COL_DATA = "data";

	static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " ("
			+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COL_TRACK_ID + " INTEGER NOT NULL UNIQUE, "
			+ COL_STATUS + " INTEGER NOT NULL DEFAULT 0, "
			+ COL_DOWNLOADED + " INTEGER NOT NULL DEFAULT 0, "
			+ COL_FILESIZE + " INTEGER NOT NULL DEFAULT 0, "
			+ COL_CREATE_TIME + " INTEGER NOT NULL, "
			+ COL_DATA + " TEXT)";

	private Context appContext;

	public DownloadTableHandler(Context context) {
		// Only the application context is kept, so holding this handler does not keep an Activity
		// alive.
		appContext = context.getApplicationContext();
	}

	/**
	 * The batch methods begin a transaction on the database returned here, and the per-row calls
	 * then fetch it again. They depend on this returning the same database object each time.
	 */
	private SQLiteDatabase getDb() {
		return DataBaseHelper.getInstance(appContext).getWritableDatabase();
	}

	public int getCount() {
		return (int) DatabaseUtils.queryNumEntries(getDb(), TABLE);
	}

	/**
	 * @return 是否插入成功（同一声音已在表中时为 false）
	 */
	public boolean save(DownloadTask task) {
		// toValues fills only status, progress, size and JSON. Track id and creation time are
		// added here, so they are set on insert and never changed by updateSoundRecord.
		ContentValues values = toValues(task);
		values.put(COL_TRACK_ID, task.trackId);
		values.put(COL_CREATE_TIME, System.currentTimeMillis());
		// SQLiteDatabase.insert returns -1 on failure, including a unique-constraint violation on
		// track_id, rather than throwing.
		return getDb().insert(TABLE, null, values) != -1;
	}

	/**
	 * 在一个事务里逐个插入，结果与 tasks 一一对应
	 */
	public List<Boolean> save(List<DownloadTask> tasks) {
		// Results line up with tasks by index. A failed insert only adds false and does not abort
		// the transaction, so the other rows are still committed.
		List<Boolean> results = new ArrayList<Boolean>(tasks.size());
		SQLiteDatabase db = getDb();
		db.beginTransaction();
		try {
			for (DownloadTask task : tasks) {
				results.add(save(task));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return results;
	}

	public ArrayList<DownloadTask> readDownloadList(ThreadPoolExecutor downloadPool) {
		return readDownloadList(downloadPool, 0);
	}

	/**
	 * 读出全部任务，新加的在前。进程重启后没有任务在下载，所以未完成的任务都读成暂停（2）；
	 * event 为 DownloadHandler.RESUME_DOWNLOAD 时再把它们按加入的先后交给 downloadPool 继续下载。
	 */
	public ArrayList<DownloadTask> readDownloadList(ThreadPoolExecutor downloadPool, int event) {
		ArrayList<DownloadTask> list = new ArrayList<DownloadTask>();
		// Rows are ordered newest first. _id breaks ties between tasks saved in the same
		// millisecond, for example by one batch save.
		Cursor cursor = getDb().query(TABLE,
				new String[] { COL_DATA, COL_STATUS, COL_DOWNLOADED, COL_FILESIZE },
				null, null, null, null, COL_CREATE_TIME + " DESC, " + COL_ID + " DESC");
		try {
			while (cursor.moveToNext()) {
				DownloadTask task;
				try {
					// A row whose JSON does not parse is logged and left out of the list, but it
					// stays in the table.
					task = JSON.parseObject(cursor.getString(0), DownloadTask.class);
				} catch (Exception e) {
					Logger.e("DownloadTableHandler", "解析下载任务失败：" + e.getMessage());
					continue;
				}
				// Only finished (4) survives a restart. Any other stored status, for example 1
				// left by a download cut off mid-way, is read back as paused (2).
				task.downloadStatus = cursor.getInt(1) == 4 ? 4 : 2;
				task.downloaded = cursor.getLong(2);
				task.filesize = cursor.getLong(3);
				task.isRunning = false;
				list.add(task);
			}
		} finally {
			cursor.close();
		}

		if (event == DownloadHandler.RESUME_DOWNLOAD && downloadPool != null) {
			// The list is newest first, so walking it backwards submits tasks oldest first, in the
			// order they were added. Each task is marked running and queued (0) before it reaches
			// the pool.
			for (int i = list.size() - 1; i >= 0; i--) {
				DownloadTask task = list.get(i);
				if (task.downloadStatus != 4) {
					task.isRunning = true;
					task.downloadStatus = 0;
					downloadPool.execute(task);
				}
			}
		}
		return list;
	}

	public boolean contains(long trackId) {
		// Limit "1" stops the query at the first match, since only existence matters.
		Cursor cursor = getDb().query(TABLE, new String[] { COL_ID }, COL_TRACK_ID + "=?",
				new String[] { String.valueOf(trackId) }, null, null, null, "1");
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	/**
	 * 写回任务当前的状态、进度、大小和整个任务
	 */
	public void updateSoundRecord(DownloadTask task) {
		// Matches by track id. If the track has no row, nothing is written and nothing is
		// reported.
		getDb().update(TABLE, toValues(task), COL_TRACK_ID + "=?",
				new String[] { String.valueOf(task.trackId) });
	}

	public boolean deleteRecord(long trackId) {
		// True when at least one row with this track id was removed.
		return getDb().delete(TABLE, COL_TRACK_ID + "=?",
				new String[] { String.valueOf(trackId) }) > 0;
	}

	public void deleteRecords(List<DownloadTask> tasks) {
		SQLiteDatabase db = getDb();
		db.beginTransaction();
		try {
			for (DownloadTask task : tasks) {
				deleteRecord(task.trackId);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void deleteAllRows() {
		getDb().delete(TABLE, null, null);
	}

	private ContentValues toValues(DownloadTask task) {
		ContentValues values = new ContentValues();
		values.put(COL_STATUS, task.downloadStatus);
		values.put(COL_DOWNLOADED, task.downloaded);
		values.put(COL_FILESIZE, task.filesize);
		// The JSON also holds the status and progress fields, but readDownloadList takes those
		// from the columns instead.
		values.put(COL_DATA, JSON.toJSONString(task));
		return values;
	}
}
