/*
 * Exercises Wi-Fi printing end to end. One test adds a printer by host, picks its driver from the
 * catalogue and prints; it then changes the driver and removes the printer through the row's menu.
 * The other advertises printers over mDNS on the loopback address and prints to a discovered one
 * whose model the catalogue already knows. A NetworkPrinter from StubFileServer listens as the
 * device and keeps each payload it receives. chooseDriver walks the catalogue's expandable list by
 * manufacturer, then model, and text reads a view's text.
 */
package com.vellevio.workplace.core.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.vellevio.android.httplibrary.request.printing.Model;
import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.printing.data.WifiHelper;
import com.vellevio.workplace.core.printing.data.WifiPrinter;
import com.vellevio.workplace.core.printing.database.WifiPrinterRepository;
import com.vellevio.workplace.core.printing.ui.PrintDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.ServiceInfoImpl;

import fileserver.StubFileServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class WifiPrintTest extends PrintTestBase {

    @Test
    public void addsAWifiPrinterByHostChoosesItsDriverAndStreamsTheFileToIt() throws Exception {
        // The device listens on port 9100 so the loopback host answers when it is added;
        // try-with-resources closes it when the test ends.
        try (StubFileServer.NetworkPrinter device = new StubFileServer.NetworkPrinter(9100)) {
            Activity browsing = logOn();
            settle();
            open(browsing, "Documents");
            PrintDialogActivity print = print(browsing, "Welcome.txt");
            print.findViewById(R.id.rl_prt_dlg_main_printer_select_container).performClick();
            ShadowLooper.idleMainLooper();
            print.findViewById(R.id.rl_dlg_printer_selection_tab_wifi_printer).performClick();
            print.findViewById(R.id.b_prt_dlg_printer_selection_add_printer).performClick();
            ShadowLooper.idleMainLooper();
            // An unknown host shows its message; a host that answers on port 9100 is added.
            EditText host = print.findViewById(R.id.et_prt_dlg_add_wifi_printer_host);
            // A name under '.invalid' cannot resolve, so the unknown-host message must become
            // visible.
            host.setText("no-such-printer.invalid");
            print.findViewById(R.id.b_prt_dlg_add_wifi_printer_add_wifi).performClick();
            View unknown = print.findViewById(R.id.tv_prt_dlg_add_wifi_printer_error_unknown_host);
            // await needs a non-null value, so the visibility check returns the view or null.
            await(() -> unknown.getVisibility() == View.VISIBLE ? unknown : null);
            host.setText("127.0.0.1");
            print.findViewById(R.id.b_prt_dlg_add_wifi_printer_add_wifi).performClick();

            // The driver catalogue lists the server's manufacturers; choosing a model saves it with the printer.
            chooseDriver(print, "HP", "HP LaserJet Pro M404");
            // A printer added by host is named by that host.
            assertEquals("127.0.0.1", text(print, R.id.tv_prt_dlg_main_printer_name_text));
            ((EditText) print.findViewById(R.id.et_copies)).setText("2");
            print.findViewById(R.id.b_prt_dlg_main_print_button).performClick();
            Notification done = await(() -> notification("Welcome.txt was printed."));
            assertEquals("127.0.0.1", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            // The first payload is decoded as ISO-8859-1, which maps each byte to one character,
            // so binary PDF content cannot break the text search.
            String data = new String(await(() -> device.getReceived().isEmpty() ? null : device.getReceived().get(0)), StandardCharsets.ISO_8859_1);
            // The header must name the model and driver picked above and the copies count typed
            // in, and the payload must carry PDF data.
            assertTrue(data, data.contains("MODEL=\"HP LaserJet Pro M404\" DRIVER=\"HP Universal Printing PCL 6\""));
            assertTrue(data, data.contains("@PJL SET COPIES=2") && data.contains("%PDF"));
            // The server still records a job for the Wi-Fi print, and its properties string starts
            // and ends with an empty field.
            assertEquals(",1,2,1,2,", server.getPrintJobs().get(0).properties);

            // Next time the printer is offered first and listed with the saved printers;
            // its menu changes the driver and removes it.
            print = print(browsing, "notes.csv");
            assertEquals("127.0.0.1", text(print, R.id.tv_prt_dlg_main_printer_name_text));
            print.findViewById(R.id.rl_prt_dlg_main_printer_select_container).performClick();
            ShadowLooper.idleMainLooper();
            print.findViewById(R.id.rl_dlg_printer_selection_tab_wifi_printer).performClick();
            // An unchanging copy, because the lambdas below can capture only effectively final
            // variables and print is reassigned.
            PrintDialogActivity screen = print;
            await(() -> row(screen, "127.0.0.1")).findViewById(R.id.ll_prt_list_row_wifi_printer_overflow).performClick();
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_change_driver, 0);
            chooseDriver(print, "Brother", "Brother HL-L2350DW");
            // Looked up by the current network's SSID, this shows the driver change was saved and
            // not only shown.
            assertEquals("Brother HL-L2350DW", WifiPrinterRepository.getInstance(context).findBySsid(WifiHelper.getSsid(context)).get(0).getModel());
            print.findViewById(R.id.rl_prt_dlg_main_printer_select_container).performClick();
            ShadowLooper.idleMainLooper();
            await(() -> row(screen, "127.0.0.1")).findViewById(R.id.ll_prt_list_row_wifi_printer_overflow).performClick();
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_remove_printer, 0);
            // Drains the looper so the removal reaches the list before row lays it out again.
            ShadowLooper.idleMainLooper();
            assertNull(row(print, "127.0.0.1"));
        }
    }

    @Test
    public void findsPrintersOnTheNetworkAndPrintsToOneWhoseModelIsKnown() throws Exception {
        // The device's Wi-Fi address is 127.0.0.1, where a JmDNS instance advertises two printers; one has no "ty" name.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // A NetworkPrinter built without a port reports it through getPort, which both advertised
        // services and the saved printer use.
        try (StubFileServer.NetworkPrinter device = new StubFileServer.NetworkPrinter();
             JmDNS network = JmDNS.create(InetAddress.getByName("127.0.0.1"))) {
            ServiceInfo lobby = ServiceInfo.create(WifiPrinter.SERVICE_TYPE_PDL, "Lobby", device.getPort(), 0, 0,
                    Map.of("ty", "Lobby printer", "usb_MFG", "HP", "usb_MDL", "HP LaserJet Pro M404"));
            network.registerService(lobby);
            network.registerService(ServiceInfo.create(WifiPrinter.SERVICE_TYPE_PDL, "Mailroom", device.getPort(), 0, 0, Map.of("note", "mail")));
            WifiPrinter saved = new WifiPrinter();
            saved.setName("Basement");
            saved.setServiceName("127.0.0.1");
            saved.setPort(device.getPort());
            // The printer URI is set to the current SSID, the same value findBySsid looks up in
            // the other test.
            saved.setPrinterUri(WifiHelper.getSsid(context));
            WifiPrinterRepository.getInstance(context).savePrinter(saved);
            Activity browsing = logOn();
            settle();
            open(browsing, "Documents");
            PrintDialogActivity print = print(browsing, "Welcome.txt");
            // Waits up to 20 seconds for the Lobby service to be announced before the Wi-Fi tab is
            // opened.
            assertTrue(((ServiceInfoImpl) lobby).waitForAnnounced(20_000));

            // The Wi-Fi tab lists the saved printer with the discovered ones; a model the catalogue knows needs no driver choice.
            print.findViewById(R.id.rl_prt_dlg_main_printer_select_container).performClick();
            ShadowLooper.idleMainLooper();
            print.findViewById(R.id.rl_dlg_printer_selection_tab_wifi_printer).performClick();
            View found = await(() -> row(print, "Lobby printer"));
            assertNotNull(row(print, "Basement"));
            found.findViewById(R.id.ll_list_row_wifi_printer_container).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("Lobby printer", text(print, R.id.tv_prt_dlg_main_printer_name_text));
            // Print is pressed with no driver chosen, yet the payload below still names the model
            // and driver that fit the advertised usb_MFG and usb_MDL.
            print.findViewById(R.id.b_prt_dlg_main_print_button).performClick();
            assertNotNull(await(() -> notification("Welcome.txt was printed.")));
            String data = new String(await(() -> device.getReceived().isEmpty() ? null : device.getReceived().get(0)), StandardCharsets.ISO_8859_1);
            assertTrue(data, data.contains("MODEL=\"HP LaserJet Pro M404\" DRIVER=\"HP Universal Printing PCL 6\""));

            // Next time that printer is offered first.
            assertEquals("Lobby printer", text(print(browsing, "notes.csv"), R.id.tv_prt_dlg_main_printer_name_text));
        }
    }

    private static void chooseDriver(PrintDialogActivity print, String manufacturer, String model) throws InterruptedException {
        // findViewById is retried until the driver list exists, then the main looper is drained
        // once more before the adapter is read.
        ExpandableListView drivers = await(() -> print.findViewById(R.id.lv_prt_dlg_driver_selection_list));
        ShadowLooper.idleMainLooper();
        for (int group = 0; group < drivers.getExpandableListAdapter().getGroupCount(); group++) {
            if (manufacturer.equals(drivers.getExpandableListAdapter().getGroup(group))) {
                // Expanding the group first gives its children flat list positions; the matching
                // child's packed position is converted to that flat position.
                drivers.expandGroup(group);
                for (int child = 0; child < drivers.getExpandableListAdapter().getChildrenCount(group); child++) {
                    if (model.equals(((Model) drivers.getExpandableListAdapter().getChild(group, child)).getModel())) {
                        int position = drivers.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
                        // A null view is passed, so the list's item-click handling runs without a
                        // row view; the loops do not stop early, so every group and child with
                        // matching names is clicked.
                        drivers.performItemClick(null, position, 0);
                    }
                }
            }
        }
        // Drains the looper so the driver choice takes effect before the caller continues.
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity print, int id) {
        return ((TextView) print.findViewById(id)).getText().toString();
    }
}
