/*
 * Opens the updownload.db database at version 1 and creates the download and upload tables when
 * the database is first created. Because onUpgrade is empty, schema changes reach only databases
 * created afresh.
 */
package com.vellevio.android.httplibrary.request.faulttolerant.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vellevio.android.httplibrary.request.faulttolerant.upload.UploadStatus;

public class UpDownloadSQLiteHelper extends SQLiteOpenHelper {

	private final static String DB_NAME = "updownload.db";
	private final static int DB_VERSION = 1;
	
	/**
	 * Autoincrement primary key column in the download table.
	 */
	public final static String COLUMN_ID = "_id";

	public UpDownloadSQLiteHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DownloadStatus.CREATE_TABLE_SQL);
		db.execSQL(UploadStatus.CREATE_TABLE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
