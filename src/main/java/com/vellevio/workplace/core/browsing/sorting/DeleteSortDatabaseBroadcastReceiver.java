package com.vellevio.workplace.core.browsing.sorting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

/**
 * Broadcast Receiver that consumes Android broadcast intents. When the
 * ACTION_DELETE_SORT_DATABASE intent is received, then the sort database and all its content is
 * going to be deleted instantly.<br>
 * <br>
 * It ensures that the database file is only deleted after the database has been closed.
 */
public class DeleteSortDatabaseBroadcastReceiver extends BroadcastReceiver {

	/**
	 * The intent that must be broadcast, in order to delete the system-wide sort database.
	 */
	public static final String ACTION_DELETE_SORT_DATABASE = "com.vellevio.android.ACTION_DELETE_SORT_DATABASE";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions are ignored.
		if (intent.getAction().equals(ACTION_DELETE_SORT_DATABASE)) {
			SortDatabaseHelper sortDatabaseHelper = SortDatabaseHelper.getInstance(context);
			// The shared singleton's connection is closed before the file is removed, so the file
			// is not deleted while open. getWritableDatabase opens or creates the database just so
			// it can be closed.
			closeDatabase(sortDatabaseHelper);
			// The file is deleted by the helper's own name, and the next getWritableDatabase
			// recreates it through onCreate.
			context.deleteDatabase(sortDatabaseHelper.getDatabaseName());
		}
	}

	private void closeDatabase(SortDatabaseHelper sortDatabaseHelper) {
		SQLiteDatabase sortDatabase = sortDatabaseHelper.getWritableDatabase();
		sortDatabase.close();
	}

}
