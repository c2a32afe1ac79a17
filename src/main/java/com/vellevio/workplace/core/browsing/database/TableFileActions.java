/*
 * Defines the SQLite schema of the file_actions table, one row per action. Each row has an integer
 * primary key id, the action as text, a progress percent, an integer state, and a destination
 * split into location and path text. The id is the value that file_action_sources.action_id
 * references, and createTable executes the statement on the given database.
 */
package com.vellevio.workplace.core.browsing.database;

import android.database.sqlite.SQLiteDatabase;

public class TableFileActions {

    public static final String TABLE_NAME = "file_actions";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_ACTION = "action";
    public static final String COLUMN_PROGRESS_PERCENT = "progress_percent";
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_DEST_LOCATION = "dest_location";
    public static final String COLUMN_DEST_PATH = "dest_path";

    public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + "(" +
            COLUMN_ID + " INTEGER PRIMARY KEY, " +
            COLUMN_ACTION + " TEXT, " +
            COLUMN_PROGRESS_PERCENT + " INTEGER, " +
            COLUMN_STATE + " INTEGER, " +
            COLUMN_DEST_LOCATION + " TEXT, " +
            COLUMN_DEST_PATH + " TEXT" +
            ");";

    public static void createTable(SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE_SQL);
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
