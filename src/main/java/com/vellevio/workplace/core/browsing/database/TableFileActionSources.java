/*
 * Defines the SQLite schema of the file_action_sources table, one row per source of a file action.
 * Each row's action_id references the id column of file_actions, and the source is stored as a
 * location text plus a path text. createTable runs the CREATE statement on the given database.
 */
package com.vellevio.workplace.core.browsing.database;

import android.database.sqlite.SQLiteDatabase;

public class TableFileActionSources {

    public static final String TABLE_NAME = "file_action_sources";

    public static final String COLUMN_ACTION_ID = "action_id";
    public static final String COLUMN_SOURCE_LOCATION = "source_location";
    public static final String COLUMN_SOURCE_PATH = "source_path";

    public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + "(" +
            COLUMN_ACTION_ID + " REFERENCES file_actions(id), " +
            COLUMN_SOURCE_LOCATION + " TEXT, " +
            COLUMN_SOURCE_PATH + " TEXT" +
            ");";

    public static void createTable(SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE_SQL);
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
