/*
 * Keeps one timestamp per cache filename in an SQLite table owned by PreviewCacheSQLiteHelper, and
 * reads, writes and deletes those rows. Each operation fetches the database from the helper
 * singleton, runs its query or change, and closes the database before it returns, so no connection
 * is held between calls. The schema comes from getCreateTableSql, which the helper runs when the
 * database file is first created.
 */
package com.vellevio.workplace.core.preview.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class CacheTimestampRepository {

    /**
     * Table name used by getCreateTableSql and by every query and change in this class.
     */
    public static final String tableName = "printerAlias";
    public static final String cacheFilenameColumn = "cacheFilename";
    public static final String timestampColumn = "timestamp";

    private Context context;

    /**
     * Created lazily by getInstance, which keeps the Context from its first call and ignores the
     * Context passed on later calls.
     */
    private static CacheTimestampRepository instance = null;

    public CacheTimestampRepository(Context context){
        this.context = context;
    }

    /**
     * Returns the same object for every call once it exists; the constructor is public, so other
     * instances can still be made directly.
     */
    public static CacheTimestampRepository getInstance(Context context){
        if (instance == null)
            instance = new CacheTimestampRepository(context);

        return instance;
    }


    /**
     * Returns the stored timestamp for the filename, or 0 when no row matches. If several rows
     * share the name, moveToFirst takes the first one the query returns. The database is closed
     * here only when a cursor was obtained.
     */
    public long getTimestamp(String cacheFilename){
        SQLiteDatabase database = PreviewCacheSQLiteHelper.getInstance(context).getWritableDatabase();

        Cursor cursor = null;
        try {
            cursor = database.query(
                    tableName,
                    new String[]{timestampColumn},
                    cacheFilenameColumn + "= ?",
                    new String[]{cacheFilename},
                    null,
                    null,
                    null);

            if (cursor != null && cursor.moveToFirst())
                return cursor.getLong(cursor.getColumnIndex(timestampColumn));
            else
                return 0;
        } finally {
            if(cursor != null){
                cursor.close();
                database.close();
            }
        }
    }

    /**
     * Update-or-insert: the lookup query only decides between the two. For example,
     * saveTimestamp("a.pdf", 42) on an empty table inserts a row, and a later
     * saveTimestamp("a.pdf", 57) rewrites that row instead of adding a second one.
     */
    public void saveTimestamp(String cacheFilename, long timestamp){
        ContentValues contentValues = null;
        Cursor cursor = null;
        SQLiteDatabase database = PreviewCacheSQLiteHelper.getInstance(context).getWritableDatabase();

        cursor = database.query(
                tableName,
                null,
                cacheFilenameColumn + "= ?",
                new String[]{cacheFilename},
                null,
                null,
                null);

        contentValues = new ContentValues();

        contentValues.put(cacheFilenameColumn, cacheFilename);
        contentValues.put(timestampColumn, timestamp);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                database.update(tableName, contentValues, cacheFilenameColumn + "= ?", new String[]{cacheFilename});
            } else {
                database.insert(tableName, null, contentValues);
            }
        } finally {
            if(cursor != null)
                cursor.close();
            // The database is closed even when no cursor was returned, unlike in getTimestamp.
            database.close();
        }
    }

    /**
     * Empties the table but keeps its schema; the db null check guards both the delete and the
     * close.
     */
    public void deleteAll() {
        SQLiteDatabase db = PreviewCacheSQLiteHelper.getInstance(context).getWritableDatabase();
        try {
            if (db != null) {
                db.delete(tableName, null, null);
            }
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Deletes every row with this exact filename; a name with no rows is not an error.
     */
    public void deleteByFilename(String cacheFilename) {
        SQLiteDatabase db = PreviewCacheSQLiteHelper.getInstance(context).getWritableDatabase();
        db.delete(tableName, cacheFilenameColumn + "=?", new String[] { cacheFilename  });
        db.close();
    }

    /**
     * Produces "CREATE TABLE IF NOT EXISTS printerAlias (_id INTEGER PRIMARY KEY AUTOINCREMENT,
     * cacheFilename VARCHAR(1000), timestamp INTEGER)". There is no unique constraint on the
     * filename, so only saveTimestamp's lookup keeps it to one row per name.
     */
    public static String getCreateTableSql() {
        StringBuilder sb = new StringBuilder();

        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(tableName);
        sb.append(" (");
        sb.append(PreviewCacheSQLiteHelper.idColumn);
        sb.append(" ");
        sb.append("INTEGER PRIMARY KEY AUTOINCREMENT");
        sb.append(", ");
        sb.append(cacheFilenameColumn);
        sb.append(" VARCHAR(1000)");
        sb.append(", ");
        sb.append(timestampColumn);
        sb.append(" INTEGER");
        sb.append(")");

        return sb.toString();
    }
}
