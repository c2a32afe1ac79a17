/*
 * Checks printing rules that need no screen. It covers how the print dialog's option labels become
 * the server's numeric codes and how a printer's manufacturer and model are matched against the
 * driver catalogue and its alias groups. It also covers how version 1 and version 2 printer
 * databases are upgraded, and how a resolved mDNS service's TXT record fills a Wi-Fi printer. Each
 * test starts from cleared database singletons, and the database checks read results back through
 * rows.
 */
package com.vellevio.workplace.core.printing;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellevio.android.httplibrary.request.printing.Model;
import com.vellevio.workplace.core.printing.data.PrinterMatchResult;
import com.vellevio.workplace.core.printing.data.TxtRecordPrinterDescription;
import com.vellevio.workplace.core.printing.data.WifiPrinter;
import com.vellevio.workplace.core.printing.database.PrinterAliasRepository;
import com.vellevio.workplace.core.printing.database.PrinterDriverRepository;
import com.vellevio.workplace.core.printing.database.PrinterManager;
import com.vellevio.workplace.core.printing.database.PrinterSQLiteHelper;
import com.vellevio.workplace.core.printing.service.PrintPropertiesMapper;
import com.vellevio.workplace.core.printing.service.PrinterDriverManager;
import com.vellevio.workplace.core.printing.service.PrinterDriverMerge;
import com.vellevio.workplace.core.printing.service.prinerrequest.JmDnsWifiPrinterDiscovery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrintRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshPrinterDatabase() {
        // Clears the singleton helper and repositories, so each test opens the printer database
        // with this test's application context.
        PrintTestBase.resetPrinterDatabase();
    }

    @Test
    public void printOptionLabelsMapToTheServersCodes() {
        // Worked mapping: Grayscale, Portrait and no duplex each give 1, A4 gives 9 and '1200 dpi'
        // gives 1200; the next mapper shows Color and Landscape as 2, short-edge duplex as 3, and
        // 'Auto' as 0 for both paper and resolution.
        PrintPropertiesMapper chosen = new PrintPropertiesMapper(context, "Grayscale", "Portrait", "None", "A4", "1200 dpi");
        assertEquals(List.of(1, 1, 1, 9, 1200), List.of(chosen.getColorMode(), chosen.getOrientation(),
                chosen.getDuplexMode(), chosen.getPaperSize(), chosen.getResolution()));
        PrintPropertiesMapper others = new PrintPropertiesMapper(context, "Color", "Landscape", "Short edge", "Auto", "Auto");
        assertEquals(List.of(2, 2, 3, 0, 0), List.of(others.getColorMode(), others.getOrientation(),
                others.getDuplexMode(), others.getPaperSize(), others.getResolution()));
        PrintPropertiesMapper rest = new PrintPropertiesMapper(context, "Color", "Landscape", "Long edge", "Legal", "72 dpi");
        // Long edge gives 2 and Legal gives 8, while '72 dpi' yields -1.
        assertEquals(List.of(2, 8, -1), List.of(rest.getDuplexMode(), rest.getPaperSize(), rest.getResolution()));
    }

    @Test
    public void printersMatchDriversByManufacturerGroupThenModelOrDriver() {
        PrinterDriverRepository.getInstance(context).insertMerge(new PrinterDriverMerge("HP", "HP",
                List.of(model("HP LaserJet Pro M404", "HP Universal Printing PCL 6")), new ArrayList<>()));
        PrinterDriverRepository.getInstance(context).insertMerge(new PrinterDriverMerge("Brother", "Brother",
                List.of(model("Brother HL-L2350DW", "Brother Laser Type1 Class Driver")), new ArrayList<>()));
        // Puts 'Hewlett-Packard' in the HP group, which lets a printer reporting that manufacturer
        // reach the HP drivers.
        PrinterAliasRepository.getInstance(context).insertAliases("HP", new ArrayList<>(List.of("HP", "Hewlett-Packard")));
        PrinterDriverManager drivers = new PrinterDriverManager(context);

        // A group member's name and a loosely written model match exactly.
        PrinterMatchResult exact = drivers.matchPrinter(printer("Hewlett-Packard", "hp laserjet pro m-404"));
        // Level 2 means both manufacturer and model matched; the result carries the catalogue's
        // spelling of the model and its driver, not the printer's own text.
        assertEquals(List.of(2, "HP", "HP LaserJet Pro M404", "HP Universal Printing PCL 6"),
                List.of(exact.getMatchLevel(), exact.getManufacturer(), exact.getModel(), exact.getDriver()));
        // A model given by its driver's name matches too.
        assertEquals("Brother HL-L2350DW", drivers.matchPrinter(printer("Brother", "Brother Laser Type1 Class Driver")).getModel());
        // A known manufacturer written in lower case with an unknown model yields level 1. An
        // unknown manufacturer yields 0 even when the model names a catalogue entry, and null
        // fields yield 0 without throwing.
        assertEquals(1, drivers.matchPrinter(printer("brother", "HL-9999")).getMatchLevel());
        assertEquals(0, drivers.matchPrinter(printer("Epson", "HP LaserJet Pro M404")).getMatchLevel());
        assertEquals(0, drivers.matchPrinter(printer(null, null)).getMatchLevel());
    }

    @Test
    public void olderPrinterDatabasesAreUpgraded() {
        // Version 1 kept only network printers as last used; the newest one stays, typed as network printer.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("printer.db"), null);
        // The two rows differ only in lastUsed, 100 and 200; after the upgrade only the one with
        // 200 remains.
        old.execSQL(PrinterManager.CREATE_TABLE_SQL);
        old.execSQL("INSERT INTO lastUsedPrinterTable (printerId, lastUsed) VALUES ('Office-Laser', 100), ('Office-Color', 200)");
        old.setVersion(1);
        old.close();
        // Opening through the helper is what upgrades the version 1 file created just above.
        SQLiteDatabase db = PrinterSQLiteHelper.getInstance(context).getWritableDatabase();
        assertEquals(List.of("Office-Color:1"), rows(db, "SELECT printerId || ':' || printerType FROM lastUsedPrinterTable"));
        // COUNT over the new column gives 0 on an empty table, which shows that wifiPrinter now
        // exists with a manually column.
        assertEquals(List.of("0"), rows(db, "SELECT COUNT(manually) FROM wifiPrinter"));
        db.close();

        // Version 2 had Wi-Fi printers without the "manually" column.
        PrintTestBase.resetPrinterDatabase();
        // With the singleton cleared just before and the file deleted here, the second upgrade
        // starts from a fresh version 2 file instead of the one already upgraded.
        context.deleteDatabase("printer.db");
        old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("printer.db"), null);
        old.execSQL("CREATE TABLE wifiPrinter (_id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR(1000))");
        old.execSQL("INSERT INTO wifiPrinter (name) VALUES ('Lobby')");
        old.setVersion(2);
        old.close();
        db = PrinterSQLiteHelper.getInstance(context).getWritableDatabase();
        // The existing row survives the upgrade and gets 0 in the added column.
        assertEquals(List.of("Lobby:0"), rows(db, "SELECT name || ':' || manually FROM wifiPrinter"));
        db.close();
    }

    @Test
    public void txtRecordFieldsGoToThePrinterFieldsTheyName() throws Exception {
        // The resolved service is handed over directly, so every TXT field can be checked.
        String[] fields = {"ty", "HP LaserJet Pro M404", "note", "2nd floor", "product", "(LaserJet M404)", "UUID", "1234",
                "priority", "50", "adminurl", "http://lobby/", "pdl", "application/pdf", "URF", "W8", "rp", "queue1",
                "Duplex", "T", "Color", "F", "Copies", "T", "usb_MFG", "Hewlett-Packard", "usb_MDL", "LaserJet Pro M404"};
        Map<String, String> txt = new HashMap<>();
        // Keys and values alternate in fields, so the loop steps by two.
        for (int i = 0; i < fields.length; i += 2) {
            txt.put(fields[i], fields[i + 1]);
        }
        // Port 9100, weight 5 and priority 7 go to ServiceInfo.create; only the port is checked
        // below.
        ServiceInfo info = ServiceInfo.create(WifiPrinter.SERVICE_TYPE_PDL, "Lobby", 9100, 5, 7, txt);
        // The loopback address is attached through addAddress by reflection, and it becomes the
        // printer's service name below.
        ReflectionHelpers.callInstanceMethod(info, "addAddress",
                ReflectionHelpers.ClassParameter.from(Inet4Address.class, InetAddress.getByName("127.0.0.1")));
        JmDnsWifiPrinterDiscovery discovery = new JmDnsWifiPrinterDiscovery(context);
        discovery.setServiceType(WifiPrinter.SERVICE_TYPE_PDL);
        // The resolved event is delivered between start and stop, with no network involved.
        discovery.start();
        discovery.serviceResolved(event(info));
        discovery.stop();

        WifiPrinter printer = discovery.getPrinters().get(0);
        // The name comes from 'ty', and the model and manufacturer come from 'usb_MDL' and
        // 'usb_MFG' rather than 'product'; the service name is the attached address.
        assertEquals(List.of("HP LaserJet Pro M404", "LaserJet Pro M404", "Hewlett-Packard", "127.0.0.1", 9100),
                List.of(printer.getName(), printer.getModel(), printer.getManufacturer(), printer.getServiceName(), printer.getPort()));
        TxtRecordPrinterDescription record = printer.getTxtRecord();
        // Each TXT key lands in its own record field: note becomes the location, rp the queue, and
        // the Duplex, Color and Copies flags keep their raw T or F text.
        assertEquals(List.of("HP LaserJet Pro M404", "2nd floor", "(LaserJet M404)", "1234", "50", "http://lobby/", "W8", "queue1", "T", "F", "T"),
                List.of(record.getName(), record.getLocation(), record.getProduct(), record.getUuid(), record.getPriority(), record.getAdminUrl(),
                        record.getUrf(), record.getQueue(), record.getDuplexFlag(), record.getColorFlag(), record.getCopiesFlag()));
    }

    /**
     * Wraps a prepared ServiceInfo as a resolution event; no JmDNS instance exists here, so getDNS
     * returns null.
     */
    private static ServiceEvent event(ServiceInfo info) {
        return new ServiceEvent(info) {
            @Override
            public JmDNS getDNS() {
                return null;
            }

            @Override
            public String getType() {
                return info.getType();
            }

            @Override
            public String getName() {
                return info.getName();
            }

            @Override
            public ServiceInfo getInfo() {
                return info;
            }
        };
    }

    private static Model model(String name, String driver) {
        Model model = new Model();
        model.setModel(name);
        model.setDriver(driver);
        return model;
    }

    /**
     * Sets only manufacturer and model, the two fields matchPrinter is checked on here; either may
     * be null.
     */
    private static WifiPrinter printer(String manufacturer, String model) {
        WifiPrinter printer = new WifiPrinter();
        printer.setManufacturer(manufacturer);
        printer.setModel(model);
        return printer;
    }

    /**
     * Returns column 0 of every result row as a string; try-with-resources closes the cursor even
     * if a read fails.
     */
    private static List<String> rows(SQLiteDatabase db, String sql) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        }
        return rows;
    }
}
