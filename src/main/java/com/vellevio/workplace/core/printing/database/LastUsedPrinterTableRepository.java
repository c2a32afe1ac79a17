/*
 * Records which printer was used most recently and rebuilds it on request. Each row in
 * lastUsedPrinterTable holds a printer id, a type code (1 network, 2 wifi) and a millisecond
 * timestamp. saveLastUsed updates the row with a matching id or inserts one. getLastUsedPrinter
 * reads the newest row and turns it back into a printer, taking network names from the current
 * account configuration and wifi printers from WifiPrinterRepository. Each database method opens
 * the shared PrinterSQLiteHelper database and closes it before returning.
 */
package com.vellevio.workplace.core.printing.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.account.ccs.configuration.Printer;
import com.vellevio.workplace.core.printing.data.AbstractPrinter;
import com.vellevio.workplace.core.printing.data.NetworkPrinter;
import com.vellevio.workplace.core.printing.data.WifiPrinter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LastUsedPrinterTableRepository {

    public static final String TABLE_NAME = "lastUsedPrinterTable";

    public static final String COLUMN_PRINTER_ID = "printerId";
    public static final String COLUMN_LAST_USED = "lastUsed";
    public static final String COLUMN_PRINTER_TYPE = "printerType";

    /**
     * Lazily created shared instance; the context of the first getInstance call is kept and later
     * contexts are ignored.
     */
    private static LastUsedPrinterTableRepository instance;
    private Context context;

    public LastUsedPrinterTableRepository(Context context) {
        this.context = context;
    }

    public static LastUsedPrinterTableRepository getInstance(Context context) {
        if (instance == null) {
            instance = new LastUsedPrinterTableRepository(context);
        }

        return instance;
    }

    public AbstractPrinter getLastUsedPrinter() {
        PrinterSQLiteHelper sqLiteHelper = PrinterSQLiteHelper.getInstance(context);
        SQLiteDatabase database = sqLiteHelper.getWritableDatabase();

        // PrinterManager.COLUMN_LAST_USED is the same column name, "lastUsed", so the newest row
        // comes first.
        Cursor cursor = database.query(LastUsedPrinterTableRepository.TABLE_NAME, null, null, null, null, null, PrinterManager.COLUMN_LAST_USED + " DESC");

        AbstractPrinter printer = null;

        // Only the first, newest row is read; an empty table, or a type other than 1 or 2, leaves
        // printer null.
        if (cursor.moveToFirst()) {
            String id = cursor.getString(cursor.getColumnIndex(COLUMN_PRINTER_ID));
            int type = cursor.getInt(cursor.getColumnIndex(COLUMN_PRINTER_TYPE));

            // type 1: network printer
            if (type == 1) {
                // The stored id is a queue name, so the printer is rebuilt only if the account
                // still lists that id; otherwise null is returned even though a row exists.
                String name = getPrinterName(id);
                if (name != null) {
                    printer = new NetworkPrinter(id, name, null);
                }
            }

            // type 2: wifi printer
            if (type == 2) {
                // Wifi ids are stored as the decimal text of the service id, so parsing them back
                // gives the key for findById.
                printer = WifiPrinterRepository.getInstance(context).findById(Long.parseLong(id));
            }
        }

        cursor.close();
        database.close();

        return printer;
    }

    /**
     * Turns the account's printer map into Printer objects, with each key as the first argument,
     * its value as the second and an empty third argument; a null or empty map gives an empty
     * list.
     */
    public List<Printer> getAccountPrinters() {
        List<Printer> printers = new ArrayList<Printer>();

        Map<String, String> accountPrinters = CCSAccountManager.getInstance().getCcsAccount(context).getConfiguration().getPrinters().getPrinters();

        if(accountPrinters != null && !accountPrinters.isEmpty()) {
            for(String key : accountPrinters.keySet()) {
                printers.add(new Printer(key, accountPrinters.get(key), ""));
            }
        }

        return printers;
    }

    public void saveLastUsed(AbstractPrinter printer) {
        PrinterSQLiteHelper sqLiteHelper = PrinterSQLiteHelper.getInstance(context);
        SQLiteDatabase database = sqLiteHelper.getWritableDatabase();

        ContentValues values = new ContentValues();

        // The id and type code written here are the ones getLastUsedPrinter decodes: queue name
        // with type 1, service id as text with type 2.
        if(printer instanceof NetworkPrinter) {
            values.put(LastUsedPrinterTableRepository.COLUMN_PRINTER_ID, ((NetworkPrinter) printer).getQueueName());
            values.put(LastUsedPrinterTableRepository.COLUMN_PRINTER_TYPE, Integer.valueOf(1));
        }

        if(printer instanceof WifiPrinter) {
            values.put(LastUsedPrinterTableRepository.COLUMN_PRINTER_ID, String.valueOf(((WifiPrinter) printer).getServiceId()));
            values.put(LastUsedPrinterTableRepository.COLUMN_PRINTER_TYPE, Integer.valueOf(2));
        }

        // The timestamp is stored as text, matching the VARCHAR column created by createTableSql.
        values.put(LastUsedPrinterTableRepository.COLUMN_LAST_USED, String.valueOf(System.currentTimeMillis()));

        // The lookup matches on printerId alone and ignores the type column, so an existing row
        // for that id is overwritten rather than duplicated.
        Cursor cursor = database.query(LastUsedPrinterTableRepository.TABLE_NAME, null, LastUsedPrinterTableRepository.COLUMN_PRINTER_ID + "= ?", new String[]{values.get(LastUsedPrinterTableRepository.COLUMN_PRINTER_ID).toString()}, null,
                null, null);

        if (cursor.moveToFirst()) {
            database.update(LastUsedPrinterTableRepository.TABLE_NAME, values, LastUsedPrinterTableRepository.COLUMN_PRINTER_ID + "= ?",
                    new String[]{values.get(LastUsedPrinterTableRepository.COLUMN_PRINTER_ID).toString()});
        } else {
            database.insert(LastUsedPrinterTableRepository.TABLE_NAME, null, values);
        }

        cursor.close();
        database.close();

    }

    /**
     * Linear search over the account printers, rebuilt on every call; returns null when no id
     * matches.
     */
    private String getPrinterName(String id) {
        for(Printer printer : getAccountPrinters()) {
            if(printer.getId().equals(id)) {
                return printer.getName();
            }
        }
        return null;
    }

    /**
     * IF NOT EXISTS lets both onCreate and the version 2 upgrade run this statement.
     */
    public static String createTableSql() {
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                PrinterSQLiteHelper.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_PRINTER_ID + " VARCHAR(1000), " +
                COLUMN_LAST_USED + " VARCHAR(1000), " +
                COLUMN_PRINTER_TYPE + " INTEGER)";
    }
}
