/*
 * Opens the file_status.db SQLite database through one process-wide instance built on the
 * application context. On first creation it creates the job table from the repository's SQL.
 */
package com.vellevio.workplace.core.browsing.filestatus;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database for keeping long running job IDs.
 */
public class FileStatusJobIDSQLiteHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "file_status.db";
    /**
     * onUpgrade is empty, so raising this version leaves the existing schema unchanged.
     */
    private static final int DATABASE_VERSION = 1;
    private static FileStatusJobIDSQLiteHelper instance;

    /**
     * Primary key column of the job table. The repository's where clauses spell "_id" literally,
     * so the two must stay equal.
     */
    public static final String ID_COLUMN = "_id";

    private FileStatusJobIDSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized FileStatusJobIDSQLiteHelper getInstance(Context context) {
        if (instance == null) {
            // Uses the application context, so the long-lived singleton does not hold on to the
            // caller's Context.
            instance = new FileStatusJobIDSQLiteHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(FileStatusJobIDRepository.createTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
