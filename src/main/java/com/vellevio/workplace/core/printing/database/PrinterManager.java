/*
 * Tracks printer usage by id in lastUsedPrinterTable, the same table that
 * LastUsedPrinterTableRepository uses, but without a printer type. markAsUsed stamps an id with
 * the current time, inserting or updating. getRecentPrinters walks the rows newest first and keeps
 * those whose id matches a printer from the current account configuration.
 */
package com.vellevio.workplace.core.printing.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.account.ccs.configuration.Printer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrinterManager {

    public static final String TABLE_NAME = "lastUsedPrinterTable";

    public static final String COLUMN_PRINTER_ID = "printerId";
    public static final String COLUMN_LAST_USED = "lastUsed";

    /**
     * Declares the table with only id and timestamp columns, storing lastUsed as an integer.
     */
    public static final String CREATE_TABLE_SQL = "create table " + TABLE_NAME + "(" + PrinterSQLiteHelper.COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_PRINTER_ID + " text, " + COLUMN_LAST_USED + " integer);";

    private final String TAG = PrinterManager.class.getSimpleName();
    private Context context;

    public PrinterManager(Context context) {
        this.context = context;
    }

    /**
     * Values for both insert and update; the timestamp is taken at call time in milliseconds.
     */
    private ContentValues buildValues(String id) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PRINTER_ID, id);
        values.put(COLUMN_LAST_USED, System.currentTimeMillis());
        return values;
    }

    /**
     * One Printer per entry of the account's printer map, in the map's key iteration order.
     */
    public List<Printer> getAccountPrinters() {

        List<Printer> printers = new ArrayList<Printer>();

        Map<String, String> accountPrinters = CCSAccountManager.getInstance().getCcsAccount(context).getConfiguration().getPrinters().getPrinters();

        for (String key : accountPrinters.keySet()) {
            printers.add(new Printer(key, accountPrinters.get(key), ""));
        }

        return printers;
    }

    /**
     * Update-or-insert keyed on printerId, so each id has at most one row written by this method.
     */
    public void markAsUsed(String printerId) {
        PrinterSQLiteHelper sqLiteHelper = PrinterSQLiteHelper.getInstance(context);
        SQLiteDatabase database = sqLiteHelper.getWritableDatabase();

        Cursor cursor = database.query(TABLE_NAME, null, COLUMN_PRINTER_ID + "= ?", new String[]{printerId}, null,
                null, null);

        if (cursor.moveToFirst()) {
            database.update(TABLE_NAME, buildValues(printerId), COLUMN_PRINTER_ID + "= ?",
                    new String[]{printerId});
        } else {
            database.insert(TABLE_NAME, null, buildValues(printerId));
        }

        cursor.close();
        database.close();
    }

    /**
     * Returns at most count account printers, most recently used first. Ids no longer in the
     * account are skipped and do not use up the count.
     */
    public List<Printer> getRecentPrinters(int count) {
        PrinterSQLiteHelper sqLiteHelper = PrinterSQLiteHelper.getInstance(context);
        SQLiteDatabase database = sqLiteHelper.getWritableDatabase();

        Cursor cursor = database.query(TABLE_NAME, null, null, null, null, null, COLUMN_LAST_USED + " DESC");
        List<Printer> printers = new ArrayList<Printer>();

        if (cursor.moveToFirst()) {
            // Account printers are loaded only when the table has at least one row.
            List<Printer> knownPrinters = getAccountPrinters();

            do {
                String id = cursor.getString(cursor.getColumnIndex(COLUMN_PRINTER_ID));
                // Probe holding only the id. The contains and indexOf lookups find a match only if
                // Printer equality accepts this probe for a printer with that id.
                Printer p = new Printer(id, null, null);

                if (knownPrinters.contains(p)) {
                    printers.add(knownPrinters.get(knownPrinters.indexOf(p)));
                    count--;
                }
            } while (cursor.moveToNext() && count > 0);
        }

        cursor.close();
        database.close();

        return printers;
    }
}
