/*
 * Stores Wi‑Fi printers in one SQLite table and converts rows to and from WifiPrinter objects.
 * Every method gets the database through the PrinterSQLiteHelper singleton, runs one query or
 * write, then closes its cursor and the database before returning plain objects. All five read
 * methods fill a WifiPrinter with the same column-to-setter mapping, and savePrinter writes the
 * same fields back, so a change to that mapping has to be made in all six places. savePrinter
 * closes its own handle and then reads its row back through findById.
 */
package com.vellevio.workplace.core.printing.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellevio.workplace.core.printing.data.WifiPrinter;

import java.util.ArrayList;

public class WifiPrinterRepository {

    /**
     * The column names below are shared by getCreateTableStatement and every query, so renaming
     * one changes both the schema and all reads and writes; CREATE TABLE IF NOT EXISTS leaves a
     * table that already exists untouched.
     */
    public static final String TABLE_NAME = "wifiPrinter";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_IP_ADDRESS = "ip_address";
    /**
     * Port is declared as text: savePrinter stores the printer's port and readers turn it back
     * into an int with Integer.parseInt, which throws NumberFormatException on a NULL or
     * non-numeric value.
     */
    public static final String COLUMN_PORT = "port";
    public static final String COLUMN_HOST_NAME = "host_name";
    public static final String COLUMN_MANUFACTURER = "manufacturer";
    public static final String COLUMN_MODEL_NAME = "model_name";
    public static final String COLUMN_DRIVER_NAME = "driver_name";
    public static final String COLUMN_SSID = "ssid";
    public static final String COLUMN_BSSID = "bssid";
    /**
     * Holds the printer's selected flag as 1 or 0; it defaults to 0 when an insert leaves it out.
     */
    public static final String COLUMN_MANUALLY = "manually";


    /**
     * Builds the DDL with an autoincrementing _id that readers copy into the printer's service id;
     * IF NOT EXISTS lets it run again without error.
     */
    public static String getCreateTableStatement() {
        String createStatement = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_NAME + " VARCHAR(1000), " +
                COLUMN_IP_ADDRESS + " VARCHAR(1000), " +
                COLUMN_PORT + " VARCHAR(255), " +
                COLUMN_HOST_NAME + " VARCHAR(1000), " +
                COLUMN_MANUFACTURER + " VARCHAR(1000), " +
                COLUMN_MODEL_NAME + " VARCHAR(1000), " +
                COLUMN_DRIVER_NAME + " VARCHAR(1000), " +
                COLUMN_SSID + " VARCHAR(255), " +
                COLUMN_BSSID + " VARCHAR(255), " +
                COLUMN_MANUALLY + " INTEGER DEFAULT 0)";

        return createStatement;
    }


    /**
     * Shared instance, created by the first getInstance call.
     */
    private static WifiPrinterRepository instance;
    /**
     * Used only to reach the PrinterSQLiteHelper singleton in each operation.
     */
    private Context context;


    public WifiPrinterRepository(Context context) {
        this.context = context;
    }

    /**
     * Lazily creates the shared repository; once it exists, later calls return it as is and ignore
     * the context they pass.
     */
    public static WifiPrinterRepository getInstance(Context context) {
        if (instance == null) {
            instance = new WifiPrinterRepository(context);
        }
        return instance;
    }


    /**
     * Returns every stored printer sorted by name ascending, or an empty list when the table has
     * no rows.
     */
    public ArrayList<WifiPrinter> getAllPrinters() {
        ArrayList<WifiPrinter> printerList = new ArrayList<>();
        WifiPrinter printer;

        PrinterSQLiteHelper sqLiteHelper = PrinterSQLiteHelper.getInstance(context);
        // A writable handle is requested even for reads; like every method here, this one closes
        // it before returning.
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

        String query = "SELECT * FROM " + TABLE_NAME + " ORDER BY " + WifiPrinterRepository.COLUMN_NAME +" ASC";
        Cursor cursor = db.rawQuery(query, null);
        // moveToFirst returns false on an empty result, which skips the loop and leaves the list
        // empty.
        if (cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                printer = new WifiPrinter();
                // The row's _id becomes the service id, which savePrinter and deletePrinter later
                // use to find the row again.
                printer.setServiceId(cursor.getLong(cursor.getColumnIndex("_id")));
                printer.setName(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_NAME)));
                // ip_address is read into the service name, and below ssid goes into the printer
                // URI and bssid into the service host; savePrinter writes the same fields to the
                // same columns, so a save followed by a read returns the same values.
                printer.setServiceName(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_IP_ADDRESS)));
                printer.setPort(Integer.parseInt(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_PORT))));
                printer.setHostName(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_HOST_NAME)));
                printer.setManufacturer(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_MANUFACTURER)));
                printer.setModel(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_MODEL_NAME)));
                printer.setDeviceId(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_DRIVER_NAME)));
                printer.setPrinterUri(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_SSID)));
                printer.setServiceHost(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_BSSID)));
                int manually = cursor.getInt(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_MANUALLY));
                // Only a stored 1 counts as true; any other value gives false.
                boolean manuallyCreated = (manually == 1) ? true : false;
                printer.setSelected(manuallyCreated);

                printerList.add(printer);

                cursor.moveToNext();
            }
        }

        cursor.close();
        db.close();

        return printerList;
    }


    /**
     * Inserts a printer that has no service id, or updates the row whose _id matches its id, and
     * then returns a fresh copy read back from the table. For example, a new printer inserted as
     * row 7 comes back with service id 7, while a printer with id 12 and no row 12 is neither
     * inserted nor updated, so findById(12) returns null.
     */
    public WifiPrinter savePrinter(WifiPrinter printer) {
        long id;
        PrinterSQLiteHelper sqLiteHelper = PrinterSQLiteHelper.getInstance(context);
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(WifiPrinterRepository.COLUMN_NAME, printer.getName());
        contentValues.put(WifiPrinterRepository.COLUMN_IP_ADDRESS, printer.getServiceName());
        contentValues.put(WifiPrinterRepository.COLUMN_HOST_NAME, printer.getHostName());
        contentValues.put(WifiPrinterRepository.COLUMN_PORT, printer.getPort());
        contentValues.put(WifiPrinterRepository.COLUMN_MANUFACTURER, printer.getManufacturer());
        contentValues.put(WifiPrinterRepository.COLUMN_MODEL_NAME, printer.getModel());
        contentValues.put(WifiPrinterRepository.COLUMN_DRIVER_NAME, printer.getDeviceId());
        contentValues.put(WifiPrinterRepository.COLUMN_SSID, printer.getPrinterUri());
        contentValues.put(WifiPrinterRepository.COLUMN_BSSID, printer.getServiceHost());
        // The selected flag is stored as 1 or 0, and readers map it back by comparing with 1.
        contentValues.put(WifiPrinterRepository.COLUMN_MANUALLY, (printer.isSelected()) ? 1 : 0);

        if (printer.getServiceId() != null) {
            // Printer has an id, check whether it exists
            Cursor cursor = db.query(WifiPrinterRepository.TABLE_NAME, null,
                    "_id" + "= ?",
                    new String[]{String.valueOf(printer.getServiceId())}, null, null, null);
            if (cursor.moveToFirst()) {
                // Printer exists, update
                db.update(WifiPrinterRepository.TABLE_NAME, contentValues,
                        "_id" + "= ?",
                        new String[]{String.valueOf(printer.getServiceId())});
            }

            // The caller's id is used whether or not the update ran, so the read-back below shows
            // what is actually stored under it.
            id = printer.getServiceId();

            cursor.close();
        } else {
            // Printer not exists yet, create
            id = db.insert(WifiPrinterRepository.TABLE_NAME, null, contentValues);
        }

        // The handle is closed before findById, which opens its own through the helper.
        db.close();

        // db.insert returns -1 on failure; findById then finds no row and this method returns
        // null.
        WifiPrinter newPrinter = findById(id);

        return newPrinter;
    }


    /**
     * Find a printer by it's name
     */
    public WifiPrinter findByName(String name) {
        // Stays null when no row has exactly this name; if several rows match, only the first one
        // returned is used.
        WifiPrinter printer = null;

        PrinterSQLiteHelper sqLiteHelper = PrinterSQLiteHelper.getInstance(context);
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

        // The name is bound as an argument rather than spliced into the SQL, and SQLite's default
        // comparison is case-sensitive.
        String selection = WifiPrinterRepository.COLUMN_NAME + "= ?";
        String[] whereArgs = {name};
        Cursor cursor = db.query(WifiPrinterRepository.TABLE_NAME, null, selection, whereArgs,
                null, null, null);
        if (cursor.moveToFirst()) {
            printer = new WifiPrinter();

            printer.setServiceId(cursor.getLong(cursor.getColumnIndex("_id")));
            printer.setName(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_NAME)));
            printer.setServiceName(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_IP_ADDRESS)));
            printer.setPort(Integer.parseInt(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_PORT))));
            printer.setHostName(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_HOST_NAME)));
            printer.setManufacturer(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_MANUFACTURER)));
            printer.setModel(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_MODEL_NAME)));
            printer.setDeviceId(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_DRIVER_NAME)));
            printer.setPrinterUri(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_SSID)));
            printer.setServiceHost(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_BSSID)));
            int manually = cursor.getInt(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_MANUALLY));
            boolean manuallyCreated = (manually == 1) ? true : false;
            printer.setSelected(manuallyCreated);
        }

        cursor.close();
        db.close();

        return printer;
    }

    /**
     * Find the printers of an ssid
     */
    public ArrayList<WifiPrinter> findBySsid(String ssid) {
        // Returns all printers whose ssid equals the argument, or those with no ssid when the
        // argument is null; the list is empty when none match.
        ArrayList<WifiPrinter> printerList = new ArrayList<>();
        WifiPrinter printer;


        PrinterSQLiteHelper sqLiteHelper = PrinterSQLiteHelper.getInstance(context);
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

        Cursor cursor = null;

        // A separate IS NULL query is needed because in SQL "= NULL" never matches, so rows with a
        // null ssid can't be reached through the bound "= ?" form.
        if (ssid != null) {
            String selection = WifiPrinterRepository.COLUMN_SSID + "= ?";
            String[] whereArgs = {ssid};
            cursor = db.query(WifiPrinterRepository.TABLE_NAME, null, selection, whereArgs,
                    null, null, null);
        } else {
            String query = "SELECT * FROM " + WifiPrinterRepository.TABLE_NAME + " WHERE " +
                    WifiPrinterRepository.COLUMN_SSID + " IS NULL";

            cursor = db.rawQuery(query, null);
        }

        // Uses the same loop and mapping as getAllPrinters but without ORDER BY, so rows arrive in
        // whatever order SQLite returns them.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                printer = new WifiPrinter();
                printer.setServiceId(cursor.getLong(cursor.getColumnIndex("_id")));
                printer.setName(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_NAME)));
                printer.setServiceName(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_IP_ADDRESS)));
                printer.setPort(Integer.parseInt(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_PORT))));
                printer.setHostName(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_HOST_NAME)));
                printer.setManufacturer(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_MANUFACTURER)));
                printer.setModel(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_MODEL_NAME)));
                printer.setDeviceId(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_DRIVER_NAME)));
                printer.setPrinterUri(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_SSID)));
                printer.setServiceHost(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_BSSID)));
                printer.setSelected((cursor.getInt(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_MANUALLY)) == 1) ? true : false);

                printerList.add(printer);

                cursor.moveToNext();
            }
        }


        cursor.close();
        db.close();

        return printerList;
    }


    /**
     * Returns the printer whose _id equals id, or null when there is none; _id is the primary key,
     * so at most one row matches.
     */
    public WifiPrinter findById(long id) {
        WifiPrinter printer = null;

        PrinterSQLiteHelper sqLiteHelper = PrinterSQLiteHelper.getInstance(context);
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

        String selection = "_id" + "= ?";
        // The id is passed as text because query arguments are strings; the column's integer
        // affinity converts it for the comparison.
        String[] whereArgs = {String.valueOf(id)};
        Cursor cursor = db.query(WifiPrinterRepository.TABLE_NAME, null, selection, whereArgs,
                null, null, null);
        if (cursor.moveToFirst()) {
            printer = new WifiPrinter();

            printer.setServiceId(cursor.getLong(cursor.getColumnIndex("_id")));
            printer.setName(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_NAME)));
            printer.setServiceName(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_IP_ADDRESS)));
            printer.setPort(Integer.parseInt(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_PORT))));
            printer.setHostName(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_HOST_NAME)));
            printer.setManufacturer(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_MANUFACTURER)));
            printer.setModel(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_MODEL_NAME)));
            printer.setDeviceId(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_DRIVER_NAME)));
            printer.setPrinterUri(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_SSID)));
            printer.setServiceHost(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_BSSID)));
            printer.setSelected((cursor.getInt(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_MANUALLY)) == 1) ? true : false);
        }

        cursor.close();
        db.close();

        return printer;
    }


    /**
     * Removes the row for the printer's service id and returns true only if that row existed; a
     * printer without an id, or whose row is already gone, returns false and nothing changes.
     */
    public boolean deletePrinter(WifiPrinter printer) {
        if (printer.getServiceId() == null) {
            return false;
        }

        boolean deleted = false;
        PrinterSQLiteHelper sqLiteHelper = PrinterSQLiteHelper.getInstance(context);
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

        // Check if printer exists
        Cursor cursor = db.query(WifiPrinterRepository.TABLE_NAME, null,
                "_id" + "= ?",
                new String[]{String.valueOf(printer.getServiceId())}, null, null, null);
        // Existence is checked first because execSQL reports no count of affected rows, so this
        // query is the only source of the returned flag.
        if (cursor.moveToFirst()) {
            // Printer exists, delete
            db.execSQL("DELETE FROM " + WifiPrinterRepository.TABLE_NAME + " WHERE " +
                    "_id" + " = " + printer.getServiceId());
            deleted = true;
        }

        cursor.close();
        db.close();

        return deleted;
    }

    /**
     * Looks up one printer by exact name within one network, where a null ssid means rows with no
     * network recorded; returns the first match or null.
     */
    public WifiPrinter findByNameAndSsid(String name, String ssid) {
         WifiPrinter printer = null;
        PrinterSQLiteHelper sqLiteHelper = PrinterSQLiteHelper.getInstance(context);
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

        Cursor cursor = null;

        // As in findBySsid, a null ssid needs the IS NULL form because "= ?" can't match NULL; the
        // name stays a bound argument in both branches.
        if (ssid != null) {
            String selection = WifiPrinterRepository.COLUMN_NAME + "= ? AND " +
                    WifiPrinterRepository.COLUMN_SSID + "= ?";
            String[] whereArgs = {name, ssid};
            cursor = db.query(WifiPrinterRepository.TABLE_NAME, null, selection, whereArgs,
                    null, null, null);
        } else {
            String query = "SELECT * FROM " + WifiPrinterRepository.TABLE_NAME + " WHERE " +
                    WifiPrinterRepository.COLUMN_SSID + " IS NULL AND " +
                    WifiPrinterRepository.COLUMN_NAME + " = ?";
            String[] args = new String[1];
            args[0] = name;

            cursor = db.rawQuery(query, args);
        }

        // Only the first matching row is read; any other rows with the same name and ssid are
        // ignored.
        if (cursor.moveToFirst()) {
            printer = new WifiPrinter();

            printer.setServiceId(cursor.getLong(cursor.getColumnIndex("_id")));
            printer.setName(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_NAME)));
            printer.setServiceName(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_IP_ADDRESS)));
            printer.setPort(Integer.parseInt(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_PORT))));
            printer.setHostName(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_HOST_NAME)));
            printer.setManufacturer(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_MANUFACTURER)));
            printer.setModel(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_MODEL_NAME)));
            printer.setDeviceId(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_DRIVER_NAME)));
            printer.setPrinterUri(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_SSID)));
            printer.setServiceHost(cursor.getString(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_BSSID)));
            printer.setSelected((cursor.getInt(cursor.getColumnIndex(WifiPrinterRepository.COLUMN_MANUALLY)) == 1) ? true : false);
        }

        cursor.close();
        db.close();

        return printer;
    }
}
