/*
 * Keeps a many-to-many list of alias to manufacturer pairs in the printerAlias table of the shared
 * printer database. insertAliases writes one row per manufacturer under a single alias,
 * getAliasMap folds the rows back into a map from alias to manufacturer list, and clearAll empties
 * the table and resets its id counter.
 */
package com.vellevio.workplace.core.printing.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrinterAliasRepository {

    public static final String TABLE_NAME = "printerAlias";
    public static final String COLUMN_ALIAS = "alias";
    public static final String COLUMN_MANUFACTURER = "manufacturer";

    private static PrinterAliasRepository instance;

    private Context context;

    public PrinterAliasRepository(Context context) {
        this.context = context;
    }

    public static PrinterAliasRepository getInstance(Context context) {
        if (instance == null) {
            instance = new PrinterAliasRepository(context);
        }
        return instance;
    }

    /**
     * Deletes every row, then resets the AUTOINCREMENT counter through SqliteSequenceRepository so
     * the next inserted _id starts at 1 again.
     */
    public void clearAll() {
        SQLiteDatabase db = PrinterSQLiteHelper.getInstance(context).getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
        SqliteSequenceRepository.getInstance(context).resetSequence(TABLE_NAME, 0L);
        db.close();
    }

    /**
     * Groups rows by alias. For example, rows (hp, A) and (hp, B) give {"hp": [A, B]}. The SQL
     * order by alias is lost in the HashMap, but each list keeps its manufacturers in the order
     * their rows were read.
     */
    public HashMap<String, List<String>> getAliasMap() {
        HashMap<String, List<String>> aliases = new HashMap<String, List<String>>();

        SQLiteDatabase db = PrinterSQLiteHelper.getInstance(context).getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " ORDER BY " + COLUMN_ALIAS + " ASC", null);


        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String alias = cursor.getString(cursor.getColumnIndex(PrinterAliasRepository.COLUMN_ALIAS));
                String manufacturer = cursor.getString(cursor.getColumnIndex(PrinterAliasRepository.COLUMN_MANUFACTURER));

                // The first row for an alias creates its list; later rows with the same alias
                // append to it.
                if (!aliases.containsKey(alias)) {
                    List<String> manufacturers = new ArrayList<String>();
                    manufacturers.add(manufacturer);
                    aliases.put(alias, manufacturers);
                } else {
                    aliases.get(alias).add(manufacturer);
                }

                cursor.moveToNext();
            }
        }

        cursor.close();
        db.close();

        return aliases;
    }

    /**
     * No duplicate check: calling this twice with the same data stores every pair twice. An empty
     * list inserts nothing.
     */
    public void insertAliases(String alias, ArrayList<String> manufacturers) {
        SQLiteDatabase db = PrinterSQLiteHelper.getInstance(context).getWritableDatabase();

        for (String s : manufacturers) {
            ContentValues values = new ContentValues();
            values.put(PrinterAliasRepository.COLUMN_ALIAS, alias);
            values.put(PrinterAliasRepository.COLUMN_MANUFACTURER, s);

            db.insert(PrinterAliasRepository.TABLE_NAME, null, values);
        }
        db.close();
    }

    public static String createTableSql() {
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                PrinterSQLiteHelper.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_ALIAS + " VARCHAR(1000), " +
                COLUMN_MANUFACTURER + " VARCHAR(1000))";
    }
}
