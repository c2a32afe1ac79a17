/*
 * Resets the AUTOINCREMENT counters that SQLite keeps in its sqlite_sequence table, for use by
 * repositories that clear their tables.
 */
package com.vellevio.workplace.core.printing.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class SqliteSequenceRepository {

    public static final String TABLE_NAME = "sqlite_sequence";

    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_SEQ = "seq";


    private static SqliteSequenceRepository instance;

    private Context context;

    public SqliteSequenceRepository(Context context) {
        this.context = context;
    }

    public static SqliteSequenceRepository getInstance(Context context) {
        if (instance == null) {
            instance = new SqliteSequenceRepository(context);
        }
        return instance;
    }

    /**
     * Sets the stored counter for the given table, so with a sequence of 0 the next AUTOINCREMENT
     * _id is 1. If the table has never had a row inserted, it has no entry in sqlite_sequence and
     * this update changes nothing.
     */
    public void resetSequence(String table, long sequence) {
        SQLiteDatabase db = PrinterSQLiteHelper.getInstance(context).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(SqliteSequenceRepository.COLUMN_SEQ, Long.valueOf(sequence));

        db.update(SqliteSequenceRepository.TABLE_NAME, values, SqliteSequenceRepository.COLUMN_NAME + " = ?", new String[]{table});

        db.close();
    }
}
