/*
 * Opens the app's SQLite database through a lazily created singleton and creates the download
 * table when the database is first made. The app opens it at start and closes it again at exit.
 */
package com.ximalaya.subting.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 应用的数据库，目前只有下载任务表。整个进程共用一个实例
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "subting.db";
	private static final int DB_VERSION = 1;

	private static DataBaseHelper instance = null;

	private DataBaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public static synchronized DataBaseHelper getInstance(Context context) {
		if (instance == null) {
			// The application context is kept so that the singleton never holds on to an activity.
			instance = new DataBaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * 启动时打开（第一次则创建）数据库
	 */
	public static void cleanOnAppStart(Context context) {
		// getWritableDatabase triggers onCreate when the database file does not exist yet.
		getInstance(context).getWritableDatabase();
	}

	/**
	 * 退出时关闭数据库，之后的 getInstance 会重新打开
	 */
	public static synchronized void releaseOnExit() {
		if (instance != null) {
			instance.close();
			instance = null;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DownloadTableHandler.CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 只有第一版
	}
}
