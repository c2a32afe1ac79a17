/*
 * Prints through the print dialog to a server printer and checks what reaches the stub server. It
 * covers the Print button's guard and the chosen options sent as one properties string. It also
 * covers success and failure notifications titled with the printer, the last-used printer being
 * offered first, and a device file uploaded before it is printed.
 */
package com.vellevio.workplace.core.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.widget.EditText;
import android.widget.TextView;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.printing.ui.PrintDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import fileserver.StubFileServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ServerPrintTest extends PrintTestBase {

    @Test
    public void printsServerAndDeviceFilesToAServerPrinterWithTheChosenOptions() throws Exception {
        server.addPrinter("Floor-2", "\\\\printsrv\\Floor-2");
        Activity browsing = logOn();
        settle();
        open(browsing, "Documents");
        PrintDialogActivity print = print(browsing, "Welcome.txt");
        // No printer chosen yet: printing stays off.
        assertFalse(print.findViewById(R.id.b_prt_dlg_main_print_button).isEnabled());
        // With the copies field cleared, Print sends nothing and the dialog stays.
        ((EditText) print.findViewById(R.id.et_copies)).setText("");
        // The click after choosing a printer must leave the activity running, because copies is
        // still empty.
        choose(print, false, "Office-Color");
        print.findViewById(R.id.b_prt_dlg_main_print_button).performClick();
        assertFalse(print.isFinishing());
        ((EditText) print.findViewById(R.id.et_copies)).setText("2");
        select(print, R.id.spn_colors, "Grayscale");
        select(print, R.id.spn_orientation, "Landscape");
        select(print, R.id.spn_duplex, "Long edge");
        select(print, R.id.spn_media_type, "A4");
        select(print, R.id.spn_resolution, "600 dpi");
        print.findViewById(R.id.b_prt_dlg_main_print_button).performClick();
        // A valid click finishes the dialog, but the print itself completes later, hence the wait
        // for its notification.
        assertTrue(print.isFinishing());
        Notification done = await(() -> notification("Welcome.txt was printed."));
        assertEquals("Office-Color", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        StubFileServer.PrintJob job = server.getPrintJobs().get(0);
        // The properties string is compared whole, so it pins both the codes for the options
        // chosen above and their order.
        assertEquals(List.of("Office-Color", "\\Documents", "Welcome.txt", "9,2,1,2,2,600"),
                List.of(job.printer, job.folder, job.file, job.properties));

        // The last used printer is offered first; a file gone from the server fails.
        print = print(browsing, "notes.csv");
        assertEquals("Office-Color", ((TextView) print.findViewById(R.id.tv_prt_dlg_main_printer_name_text)).getText().toString());
        // The file is deleted after the dialog opened, so the failure comes from the print
        // request, not from choosing the file.
        assertTrue(new File(server.getRoot(), "Documents/notes.csv").delete());
        print.findViewById(R.id.b_prt_dlg_main_print_button).performClick();
        Notification failed = await(() -> notification("notes.csv could not be printed."));
        assertEquals("Office-Color", failed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // A device file is uploaded to ".print" first and printed from there.
        Files.writeString(new File(local, "scan-print.txt").toPath(), "scanned");
        browsing.findViewById(R.id.local).performClick();
        settle();
        print = print(browsing, "scan-print.txt");
        print.findViewById(R.id.b_prt_dlg_main_print_button).performClick();
        assertNotNull(await(() -> notification("scan-print.txt was printed.")));
        // The index is 1, not 2, because the failed notes.csv print left no entry in the job list.
        job = server.getPrintJobs().get(1);
        assertEquals(List.of(".print", "scan-print.txt", 4), List.of(job.folder, job.file, job.flags));
    }
}
