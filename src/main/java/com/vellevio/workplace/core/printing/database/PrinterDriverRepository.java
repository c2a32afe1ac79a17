/*
 * Stores printer driver catalogues as flat rows of manufacturer, manufacturer alias, model and
 * driver in the printerDriver table of the shared printer database. insertMerge flattens one
 * PrinterDriverMerge into a row per model. getMergedDrivers rebuilds one merge per distinct alias
 * and uses getModelsByAlias to collect that alias's models. clearAll empties the table and resets
 * its id counter.
 */
package com.vellevio.workplace.core.printing.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellevio.android.httplibrary.request.printing.Model;
import com.vellevio.workplace.core.printing.service.PrinterDriverMerge;

import java.util.ArrayList;

public class PrinterDriverRepository {

    public static final String TABLE_NAME = "printerDriver";
    public static final String COLUMN_MANUFACTURER = "manufacturer";
    public static final String COLUMN_MANUFACTURER_ALIAS = "manufacturer_alias";
    public static final String COLUMN_MODEL_NAME = "model_name";
    public static final String COLUMN_DRIVER_NAME = "driver_name";

    private static  PrinterDriverRepository instance;

    private Context context;

    public PrinterDriverRepository(Context context) {
        this.context = context;
    }

    public static PrinterDriverRepository getInstance(Context context) {
        if (instance == null) {
            instance = new PrinterDriverRepository(context);
        }

        return instance;
    }

    /**
     * Deletes all rows, then sets the sqlite_sequence entry for this table back to 0 so new ids
     * restart at 1.
     */
    public void clearAll() {
        SQLiteDatabase db = PrinterSQLiteHelper.getInstance(context).getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
        SqliteSequenceRepository.getInstance(context).resetSequence(TABLE_NAME, 0L);
        db.close();
    }

    public ArrayList<PrinterDriverMerge> getMergedDrivers() {
        ArrayList<PrinterDriverMerge> printerDriverList = new ArrayList<PrinterDriverMerge>();

        SQLiteDatabase db = PrinterSQLiteHelper.getInstance(context).getWritableDatabase();

        // Grouping by alias yields one row per alias. With SELECT *, the manufacturer read from
        // that row comes from one of the group's rows, so aliases stored with differing
        // manufacturer names return just one of them.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " GROUP BY " + COLUMN_MANUFACTURER_ALIAS + " ORDER BY " + COLUMN_MANUFACTURER_ALIAS + " ASC", null);

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String manufacturerAlias = cursor.getString(cursor.getColumnIndex(PrinterDriverRepository.COLUMN_MANUFACTURER_ALIAS));
                // A second query runs for each alias to load all of its models, because the
                // grouped row carries only one model.
                ArrayList<Model> modelList = getModelsByAlias(manufacturerAlias);

                // Each merge gets the manufacturer and alias from the grouped row, the models from
                // the second query and a new empty list as its fourth argument.
                printerDriverList.add(new PrinterDriverMerge(cursor.getString(cursor.getColumnIndex(PrinterDriverRepository.COLUMN_MANUFACTURER)), cursor.getString(cursor.getColumnIndex(PrinterDriverRepository.COLUMN_MANUFACTURER_ALIAS)), modelList, new ArrayList<>()));

                cursor.moveToNext();
            }
        }

        cursor.close();
        db.close();

        return printerDriverList;
    }

    /**
     * Writes one row per model, repeating the merge's manufacturer name and key on each. A merge
     * with no models writes nothing, so getMergedDrivers will never return it.
     */
    public void insertMerge(PrinterDriverMerge merge) {
        SQLiteDatabase db = PrinterSQLiteHelper.getInstance(context).getWritableDatabase();

        for (Model driver : merge.getModels()) {
            ContentValues values = new ContentValues();
            values.put(PrinterDriverRepository.COLUMN_MANUFACTURER, merge.getManufacturerName());
            values.put(PrinterDriverRepository.COLUMN_MANUFACTURER_ALIAS, merge.getKey());

            values.put(PrinterDriverRepository.COLUMN_MODEL_NAME, driver.getModel());
            values.put(PrinterDriverRepository.COLUMN_DRIVER_NAME, driver.getDriver());

            db.insert(PrinterDriverRepository.TABLE_NAME, null, values);
        }
        db.close();
    }

    /**
     * Exact match on the alias through a bound parameter. An unknown alias gives an empty list.
     */
    public ArrayList<Model> getModelsByAlias(String alias) {
        ArrayList<Model> modelList = new ArrayList<Model>();

        SQLiteDatabase db = PrinterSQLiteHelper.getInstance(context).getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_MANUFACTURER_ALIAS + " = ?", new String[]{alias});

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                Model m = new Model();
                m.setDriver(cursor.getString(cursor.getColumnIndex(PrinterDriverRepository.COLUMN_DRIVER_NAME)));
                m.setModel(cursor.getString(cursor.getColumnIndex(PrinterDriverRepository.COLUMN_MODEL_NAME)));

                modelList.add(m);

                cursor.moveToNext();
            }
        }

        cursor.close();
        db.close();

        return modelList;
    }

    public static String createTableSql() {
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                PrinterSQLiteHelper.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_MANUFACTURER + " VARCHAR(1000), " +
                COLUMN_MANUFACTURER_ALIAS + " VARCHAR(1000), " +
                COLUMN_MODEL_NAME + " VARCHAR(1000), " +
                COLUMN_DRIVER_NAME + " VARCHAR(1000))";
    }
}
