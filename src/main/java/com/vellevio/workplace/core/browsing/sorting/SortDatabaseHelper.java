package com.vellevio.workplace.core.browsing.sorting;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Provides a database to store {@link FileInfo} sort orders persistently according to its
 * {@link Path}. The information is saved system-wide, instead of per user.
 */
public class SortDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * The database name for the file contains sort preferences.
	 */
	private static final String DATABASE_NAME = "sort_preferences.db";

	/**
	 * The database version when using sort_preferences.db.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * One helper per process, so every caller and the delete receiver act on the same connection.
	 */
	private static SortDatabaseHelper instance;

	private SortDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Returns the SortDatabaseHelper instance to be used.
	 *
	 * @param context The Context within which to work, used to create the DB. It must not be null.
	 * @return The instance to use.
	 */
	public static synchronized SortDatabaseHelper getInstance(Context context) {
		// Synchronized so that concurrent first calls create a single instance. The context from
		// the first call is the one kept.
		if (instance == null) {
			instance = new SortDatabaseHelper(context);
		}

		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		SortTable.createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade only deletes stored rows. Raising DATABASE_VERSION therefore drops all saved
		// preferences.
		SortTable.upgradeTable(db, oldVersion, newVersion);
	}
}
