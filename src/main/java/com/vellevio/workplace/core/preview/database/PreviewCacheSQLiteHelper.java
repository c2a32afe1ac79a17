/*
 * Opens preview_cache.db through a single shared SQLiteOpenHelper and creates its one table, using
 * CacheTimestampRepository's SQL, when the file is first created.
 */
package com.vellevio.workplace.core.preview.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PreviewCacheSQLiteHelper extends SQLiteOpenHelper {


    public static final String idColumn = "_id";

    private static final String databaseName = "preview_cache.db";
    private static final int databaseVersion = 1;

    private static PreviewCacheSQLiteHelper instance;

    private PreviewCacheSQLiteHelper(Context context){
        super(context, databaseName, null, databaseVersion);
    }

    /**
     * Synchronized, so concurrent first calls build only one helper. The application context is
     * kept rather than the caller's, so no activity is held by the singleton.
     */
    public static synchronized PreviewCacheSQLiteHelper getInstance(Context context){
        if (instance == null)
            instance = new PreviewCacheSQLiteHelper(context.getApplicationContext());

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        String createCacheTimestampTableSql = CacheTimestampRepository.getCreateTableSql();
        database.execSQL(createCacheTimestampTableSql);
    }

    /**
     * The database version is 1 and this body is empty, so raising the version would leave the
     * schema unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
