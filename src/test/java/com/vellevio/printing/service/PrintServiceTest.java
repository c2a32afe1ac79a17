/*
 * Plays Android's print system against CcsPrintService through its IPrintService binder. The test
 * binds the service, gives it an IPrintServiceClient stub, starts printer discovery and queues
 * print jobs. The stub records the offered printers and each job's state and error message, and
 * writes a fixed small PDF whenever the service asks for job data. connectAndDiscover must run
 * first in each service test, because queue looks printers up in the offered list and calls the
 * bound service. The tests cover the offered printers and their capabilities, a job printed on the
 * server with its options, a job refused by user rights, a job failed by a license error, and the
 * PDF store saving to Downloads; a sixth checks the paper format mapping alone.
 */
package com.vellevio.printing.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import com.vellevio.account.ccs.configuration.UserRights;
import com.vellevio.printing.R;
import com.vellevio.workplace.core.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import fileserver.StubFileServer;

/** The print service as Android's print system calls it: the test plays the print system. */
@RunWith(RobolectricTestRunner.class)
public class PrintServiceTest extends AppTestBase {

    /**
     * The bytes the client writes as every job's document, compared later with what reaches the
     * server or the Downloads folder.
     */
    private static final byte[] DOCUMENT = "%PDF-1.4 print me".getBytes();

    /** The print system's side: printers the service offered and the states of its jobs. */
    private final List<PrinterInfo> offered = new ArrayList<>();
    /**
     * ConcurrentHashMap lets states and messages be written from whatever thread the service
     * reports on while await polls them from the test thread.
     */
    private final Map<PrintJobId, Integer> states = new ConcurrentHashMap<>();
    /**
     * Only states reported with a non-null error add an entry here.
     */
    private final Map<PrintJobId, String> messages = new ConcurrentHashMap<>();
    /**
     * Set by connectAndDiscover; queue hands jobs to the service through it.
     */
    private IPrintService service;

    private final IPrintServiceClient.Stub client = new IPrintServiceClient.Stub() {
        public List<PrintJobInfo> getPrintJobInfos() { return new ArrayList<>(); }
        public PrintJobInfo getPrintJobInfo(PrintJobId id) { return null; }
        public boolean setPrintJobState(PrintJobId id, int state, String error) {
            // Each report overwrites the last, so the map holds the job's latest state.
            states.put(id, state);
            if (error != null) messages.put(id, error);
            return true;
        }
        public boolean setPrintJobTag(PrintJobId id, String tag) { return true; }
        public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
            // The document goes straight to the descriptor the service passes. An IOException is
            // rethrown unchecked because the overriding method cannot declare it.
            try {
                new FileOutputStream(fd.getFileDescriptor()).write(DOCUMENT);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        public void setProgress(PrintJobId id, float progress) { }
        public void setStatus(PrintJobId id, CharSequence status) { }
        public void setStatusRes(PrintJobId id, int res, CharSequence pkg) { }
        // Discovery reports printers here. Reports accumulate, and removals are ignored.
        public void onPrintersAdded(ParceledListSlice printers) { offered.addAll(printers.getList()); }
        public void onPrintersRemoved(ParceledListSlice ids) { }
        public void onCustomPrinterIconLoaded(PrinterId id, android.graphics.drawable.Icon icon) { }
    };

    private void connectAndDiscover() throws Exception {
        logOn();
        // create runs the service's onCreate. onBind with the print service action returns the
        // binder that asInterface wraps as IPrintService.
        CcsPrintService printService = Robolectric.buildService(CcsPrintService.class).create().get();
        service = IPrintService.Stub.asInterface(printService.onBind(new Intent(PrintService.SERVICE_INTERFACE)));
        service.setClient(client);
        service.createPrinterDiscoverySession();
        service.startPrinterDiscovery(null);
        // Waits for three printers, the PDF store and the two server printers the first test
        // checks by name.
        await(() -> offered.size() >= 3);
    }

    private PrintJobId queue(String printer, PrintAttributes.MediaSize size, Bundle advanced) throws Exception {
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel("report");
        info.setPrinterId(printer(printer).getId());
        info.setState(PrintJobInfo.STATE_QUEUED);
        // The job asks for 2 copies, 600 dpi, monochrome, no margins and the given paper; these
        // reach the server as the job's properties string.
        info.setCopies(2);
        info.setAttributes(new PrintAttributes.Builder().setMediaSize(size)
                .setResolution(new PrintAttributes.Resolution("600dpi", "600 dpi", 600, 600))
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());
        info.setDocumentInfo(new PrintDocumentInfo.Builder("report.pdf").build());
        info.setAdvancedOptions(advanced);
        service.onPrintJobQueued(info);
        // Waits until the service has reported a state other than STATE_STARTED for this job, so
        // the caller reads a later state such as completed, canceled or failed.
        await(() -> states.containsKey(info.getId()) && states.get(info.getId()) != PrintJobInfo.STATE_STARTED);
        return info.getId();
    }

    private PrinterInfo printer(String name) {
        // Printers are matched by local id. A name that was not offered fails the test and lists
        // what was offered.
        for (PrinterInfo p : offered) if (p.getId().getLocalId().equals(name)) return p;
        throw new AssertionError(name + " not offered: " + offered);
    }

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 400 times with 25 ms sleeps (about ten seconds), idling the main looper each
        // round so posted work moves on. One more idle before the final check runs work posted in
        // the last round.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void offersThePdfStoreAndTheServerPrintersWithValidCapabilities() throws Exception {
        connectAndDiscover();
        assertEquals(3, offered.size());
        assertEquals(context.getString(R.string.pdf_store_name), printer(CcsPdfStorePrinterDiscovery.PDF_PRINTER_ID).getName());
        // The PDF store offers colour. Office-Laser offers only monochrome, and Office-Color
        // defaults to A4 in monochrome.
        assertEquals(PrintAttributes.COLOR_MODE_COLOR, printer(CcsPdfStorePrinterDiscovery.PDF_PRINTER_ID).getCapabilities().getColorModes());
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, printer("Office-Laser").getCapabilities().getColorModes());
        assertEquals(PrintAttributes.MediaSize.ISO_A4, printer("Office-Color").getCapabilities().getDefaults().getMediaSize());
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, printer("Office-Color").getCapabilities().getDefaults().getColorMode());
    }

    @Test
    public void aQueuedJobIsUploadedAndPrintedWithItsOptions() throws Exception {
        connectAndDiscover();
        Bundle duplex = new Bundle();
        // The duplex value 2 comes back as the fourth field of the job's properties string.
        duplex.putInt(CcsPrintService.OPTION_DUPLEX, 2);
        PrintJobId id = queue("Office-Color", PrintAttributes.MediaSize.ISO_A5, duplex);

        assertEquals(Integer.valueOf(PrintJobInfo.STATE_COMPLETED), states.get(id));
        List<StubFileServer.PrintJob> jobs = server.getPrintJobs();
        assertEquals(1, jobs.size());
        assertEquals("Office-Color", jobs.get(0).printer);
        // A server print job arrives in the .print folder as a PDF file tagged with the printer
        // name.
        assertEquals(".print", jobs.get(0).folder);
        assertTrue(jobs.get(0).file.endsWith(".pdf"));
        assertEquals("%PDF-1.4 print me", new String(jobs.get(0).data));
        // paper (A5), orientation, colour (monochrome), duplex, copies, resolution
        assertEquals("11,1,1,2,2,600", jobs.get(0).properties);
    }

    @Test
    public void aJobIsRefusedWhenPrintingIsNotAllowed() throws Exception {
        connectAndDiscover();
        // With BITMASK_DENY_ANDROID_PRINT set for the user, the job must be canceled with a toast,
        // and nothing may reach the server.
        server.setRights(USER, UserRights.BITMASK_DENY_ANDROID_PRINT, 0);
        PrintJobId id = queue("Office-Laser", PrintAttributes.MediaSize.ISO_A4, new Bundle());

        assertEquals(Integer.valueOf(PrintJobInfo.STATE_CANCELED), states.get(id));
        assertEquals(context.getString(R.string.notification_printing_disabled_toast_text), ShadowToast.getTextOfLatestToast());
        assertTrue(server.getPrintJobs().isEmpty());
    }

    @Test
    public void aServerErrorFailsTheJobWithItsMessage() throws Exception {
        connectAndDiscover();
        // With the license error set, the service must fail the job and report the server-license
        // text as its error message.
        server.setLicenseError(2);
        PrintJobId id = queue("Office-Laser", PrintAttributes.MediaSize.ISO_A4, new Bundle());

        assertEquals(Integer.valueOf(PrintJobInfo.STATE_FAILED), states.get(id));
        assertEquals(context.getString(R.string.print_error_server_license), messages.get(id));
    }

    @Test
    public void thePdfStoreSavesTheDocumentToDownloadsAndOffersIt() throws Exception {
        // Points the public directories at external storage so that Downloads resolves in the test
        // environment and the saved file can be found there.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        connectAndDiscover();
        PrintJobId id = queue(CcsPdfStorePrinterDiscovery.PDF_PRINTER_ID, PrintAttributes.MediaSize.ISO_A3, new Bundle());

        assertEquals(Integer.valueOf(PrintJobInfo.STATE_COMPLETED), states.get(id));
        // Started intents are taken in order until one with ACTION_PDF_UPLOAD turns up, skipping
        // any others.
        Intent offer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (offer != null && !CcsPrintService.ACTION_PDF_UPLOAD.equals(offer.getAction())) {
            offer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(offer);
        // The offer uses a content: URI whose last path segment is the name of the file saved in
        // Downloads.
        assertEquals("content", offer.getData().getScheme());
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                offer.getData().getLastPathSegment());
        assertEquals("%PDF-1.4 print me", new String(java.nio.file.Files.readAllBytes(saved.toPath())));
        // The PDF store keeps the document on the device, so no job reaches the server.
        assertTrue(server.getPrintJobs().isEmpty());
    }

    @Test
    public void paperFormatsMapBothWaysAndOthersAreUnknown() {
        // A3 and A4 map to their constants, and A5 survives the round trip. US Letter has no
        // format and gives -1, and FORMAT_OTHER_10 maps back to null.
        assertEquals(PrintPaperFormat.FORMAT_A3, PrintPaperFormat.toPaperFormat(PrintAttributes.MediaSize.ISO_A3));
        assertEquals(PrintPaperFormat.FORMAT_A4, PrintPaperFormat.toPaperFormat(PrintAttributes.MediaSize.ISO_A4));
        assertEquals(PrintAttributes.MediaSize.ISO_A5, PrintPaperFormat.fromPaperFormat(PrintPaperFormat.toPaperFormat(PrintAttributes.MediaSize.ISO_A5)));
        assertEquals(-1, PrintPaperFormat.toPaperFormat(PrintAttributes.MediaSize.NA_LETTER));
        assertNull(PrintPaperFormat.fromPaperFormat(PrintPaperFormat.FORMAT_OTHER_10));
    }
}
