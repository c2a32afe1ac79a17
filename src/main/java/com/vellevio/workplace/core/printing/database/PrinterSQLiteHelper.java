/*
 * Opens the printer.db database, currently at version 3, as one shared helper built on the
 * application context. onCreate creates the driver, alias, wifi printer and last-used tables.
 * onUpgrade chooses one migration step based on the stored version. The repositories in this
 * package get their database through getInstance.
 */
package com.vellevio.workplace.core.printing.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PrinterSQLiteHelper extends SQLiteOpenHelper {

    private static final int VERSION_2 = 2;
    private static final int VERSION_3 = 3;
    private static final String DATABASE_NAME = "printer.db";
    private static final int DATABASE_VERSION = VERSION_3;

    public static final String COLUMN_ID = "_id";
    private static PrinterSQLiteHelper instance;

    private PrinterSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so concurrent first calls create only one helper. The application context is
     * used so the helper does not hold on to a shorter-lived context.
     */
    public static synchronized PrinterSQLiteHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PrinterSQLiteHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(PrinterDriverRepository.createTableSql());
        database.execSQL(PrinterAliasRepository.createTableSql());
        database.execSQL(WifiPrinterRepository.getCreateTableStatement());
        database.execSQL(LastUsedPrinterTableRepository.createTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only one branch runs: a database below version 2 gets the version 2 step, and one at
        // version 2 gets the version 3 step.
        if (oldVersion < VERSION_2) {
            upgradeToVersion2(database);
        } else if (oldVersion < VERSION_3) {
            upgradeToVersion3(database);
        }
    }

    private void upgradeToVersion3(SQLiteDatabase database) {
        // Adds the manually column to wifiPrinter; existing rows get 0.
        String addColumnIfNotExists = "ALTER TABLE wifiPrinter ADD manually INTEGER DEFAULT 0";
        database.execSQL(addColumnIfNotExists);
    }

    private void upgradeToVersion2(SQLiteDatabase database) {

        database.execSQL(PrinterDriverRepository.createTableSql());
        database.execSQL(PrinterAliasRepository.createTableSql());
        database.execSQL(WifiPrinterRepository.getCreateTableStatement());

        // before version 2 lastUsedPrinterTable held only network printers; keep the most recent entry
        Cursor cursor = database.query(LastUsedPrinterTableRepository.TABLE_NAME, null, null, null, null, null, PrinterManager.COLUMN_LAST_USED + " DESC");

        String printerId = null;
        String lastUsed = null;

        if (cursor.moveToFirst()) {
            printerId = cursor.getString(cursor.getColumnIndex(PrinterManager.COLUMN_PRINTER_ID));
            lastUsed = cursor.getString(cursor.getColumnIndex(PrinterManager.COLUMN_LAST_USED));
        }

        cursor.close();

        // remove current data
        database.execSQL("DELETE FROM " + LastUsedPrinterTableRepository.TABLE_NAME);

        // add the printer type column
        String PRINTER_TYPE_DEFAULT_COLUMN_STRING = "ALTER TABLE " + LastUsedPrinterTableRepository.TABLE_NAME + " ADD " + LastUsedPrinterTableRepository.COLUMN_PRINTER_TYPE + " INTEGER";
        database.execSQL(PRINTER_TYPE_DEFAULT_COLUMN_STRING);

        // insert the old network printer values, if exists
        if (printerId != null && lastUsed != null) {
            ContentValues values = new ContentValues();
            values.put(LastUsedPrinterTableRepository.COLUMN_PRINTER_ID, printerId);
            values.put(LastUsedPrinterTableRepository.COLUMN_LAST_USED, lastUsed);
            values.put(LastUsedPrinterTableRepository.COLUMN_PRINTER_TYPE, Integer.valueOf(1));

            database.insert(LastUsedPrinterTableRepository.TABLE_NAME, null, values);
        }
    }
}
