package com.vellevio.workplace.core.browsing.sorting;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Pair;

import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.android.utilslibrary.logging.Logz;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.browsing.path.PathUtils;

/**
 * Represents the table which stores user sort entries. Contains SQL about how to create, upgrade, purge,
 * load and save sort entries.
 */
public class SortTable {

	/**
	 * The name of the table to store the details.
	 */
	public static final String TABLE_NAME = "sort";

	/**
	 * The column name for the absolute path of the entry. This is the primary key.
	 */
	public static final String COLUMN_PATH = "path";

	/**
	 * The column name for the sort category.
	 */
	public static final String COLUMN_CATEGORY = "sort_category";

	/**
	 * The column name for the sort order.
	 */
	public static final String COLUMN_ORDER = "sort_order";

	/**
	 * "on conflict replace" on the primary key turns a second insert for the same path into an
	 * overwrite, which saveSort depends on.
	 */
	private static final String CREATE_TABLE_SQL = "create table " + TABLE_NAME + "(" + COLUMN_PATH
			+ " text primary key on conflict replace, " + COLUMN_CATEGORY + " integer not null, "
			+ COLUMN_ORDER + " integer not null " + ");";

	public static final String TAG = GenericUtils.getClassSimpleName(SortTable.class);

	/**
	 * Creates the required table to store the {@link SortDatabaseHelper}.
	 * <p>
	 * Warning: This will alter the state of the DB. Therefore call this method only once.
	 *
	 * @param database The database to use. Must not be null.
	 */
	public static void createTable(SQLiteDatabase database) {
		GenericUtils.checkNotNull(database);

		// There is no "if not exists", so running this on a database that already has the table
		// throws.
		database.execSQL(CREATE_TABLE_SQL);
	}

	/**
	 * Purges the entire table to remove all sort entries.
	 * <p>
	 * Warning: This will alter the state of the DB.
	 *
	 * @param database The database to use. Must not be null.
	 */
	public static void purgeTable(SQLiteDatabase database) {
		GenericUtils.checkNotNull(database);

		Logz.logInfoTo(TAG, "Purging sort from " + database, true, true);
		// A missing table is logged rather than thrown, so clearing works on a fresh database.
		try {
			// A null where clause deletes every row while keeping the table.
			database.delete(TABLE_NAME, null, null);
		} catch (SQLiteException e) {
			//This might happen if the table was not created yet. But let's log it
			Logz.logErrorWithThrowableTo(TAG, "SQLiteException during purging suppressed. The table may not be created yet.", e, true, true);
		}
	}

	/**
	 * Performs the table upgrade. We simply purge the table of old sort data.
	 * <p>
	 * Warning: This will alter the state of the DB.
	 *
	 * @param database   The database to use. Must not be null.
	 * @param oldVersion Previous database version, never used.
	 * @param newVersion Version to upgrade to, never used.
	 */
	public static void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
		GenericUtils.checkNotNull(database);

		// The schema is left as created; only the rows are lost.
		purgeTable(database);
	}

	/**
	 * Loads a row of the sort table according to the given {@code path}. The return
	 * {@link android.util.Pair} holds the category as first argument and the order as the second argument, if
	 * something can be found. If no entry for a given path is found, then the default value pair is returned.
	 * Furthermore the default category and order for the given {@link Path} is available by
	 * {@link SortManager#DEFAULT_CATEGORY} and {@link SortManager#DEFAULT_ORDER}.
	 * This implementation will never return a {@link android.util.Pair} with a {@code null} value.
	 *
	 * @param database The database to use. It must not be null.
	 * @param path     The sort preference to load. Must not be null.
	 * @return A {@link android.util.Pair} containing the details with the category as {@code first} and the
	 * order as {@code second}.
	 */
	public static Pair<Integer, Integer> loadSort(SQLiteDatabase database, Path path) {
		GenericUtils.checkNotNull(database);
		GenericUtils.checkNotNull(path);

		String[] columns = {COLUMN_CATEGORY, COLUMN_ORDER};
		// The key is the path's display string, and saveSort must use the same conversion or
		// lookups will miss.
		String[] args = {PathUtils.toDisplayString(path)};

		// Query the column and put the data into convenient data structures for multiple usages
		Cursor cursor = database.query(TABLE_NAME, columns, COLUMN_PATH + " = ?", args, null, null, null);

		// These defaults are returned when no row matches.
		int categoryRes = SortManager.DEFAULT_CATEGORY;
		int orderRes = SortManager.DEFAULT_ORDER;
		// The path is the primary key, so there is at most one row.
		if (cursor.moveToFirst()) {
			categoryRes = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_CATEGORY));
			orderRes = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ORDER));
		}

		cursor.close();
		return new Pair<>(categoryRes, orderRes);

	}

	/**
	 * Stores the given sort preference to the table. If an entry for the path is already present, then
	 * it will be replaced.
	 *
	 * @param database The database to use. It must not be null.
	 * @param path     The sort preference to store. Must not be null.
	 * @param category The category for sorting. Must be one of the {@code CATEGORY_} constants.
	 * @param order    The order for sorting. Must be one of the {@code ORDER_} constants.
	 */
	public static void saveSort(SQLiteDatabase database, Path path, int
			category, int order) {
		GenericUtils.checkNotNull(database);
		GenericUtils.checkNotNull(path);
		SortManager.validateCategory(category);
		SortManager.validateOrder(order);

		ContentValues contentValues = new ContentValues();
		// Must match the conversion used in loadSort.
		contentValues.put(COLUMN_PATH, PathUtils.toDisplayString(path));
		contentValues.put(COLUMN_CATEGORY, category);
		contentValues.put(COLUMN_ORDER, order);

		// A plain insert replaces the row because of the conflict clause in CREATE_TABLE_SQL.
		database.insert(TABLE_NAME, null, contentValues);
	}

}
