/*
 * Discovery that lists the printers configured on the server in the account's configuration. It
 * turns each id/name entry into a monochrome, A4-only, 600 dpi printer without margins. It fails
 * with a logon error when no account is available.
 */
package com.vellevio.printing.service;

import android.print.PrintAttributes;
import android.printservice.PrintService;

import com.vellevio.account.ccs.CCSAccount;
import com.vellevio.account.ccs.configuration.Configuration;
import com.vellevio.android.httplibrary.exception.LogonFailedException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CcsPrinterDiscovery extends BasicPrinterDiscovery {

    private PrintService printService;
    private CCSAccount account;

    public CcsPrinterDiscovery(PrinterDiscoveryCallback callback, PrintService printService, CCSAccount account) {
        super(callback);
        this.printService = printService;
        this.account = account;
    }

    private void addConfiguredPrinter(String printerId, String displayName) {
        DiscoveryPrinter printer = new DiscoveryPrinter();
        // Monochrome marks server printers, so CcsPrintService sends their jobs to CcsPrintTask.
        printer.setSupportedColorModes(PrintAttributes.COLOR_MODE_MONOCHROME);
        printer.setLocalId(printerId);
        printer.setDisplayName(displayName);
        List<PrintAttributes.Resolution> resolutions = new ArrayList<>();
        PrintAttributes.Resolution mPrintResoution = new PrintAttributes.Resolution("600dpi", "600 dpi", 600, 600);
        resolutions.add(mPrintResoution);
        printer.setResolutions(resolutions);
        printer.setDefaultResolution(mPrintResoution);
        List<PrintAttributes.MediaSize> mediaSizes = new ArrayList<>();
        mediaSizes.add(PrintAttributes.MediaSize.ISO_A4);
        printer.setMediaSizes(mediaSizes);
        printer.setDefaultMediaSize(PrintAttributes.MediaSize.ISO_A4);
        printer.setDefaultColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);
        printer.setDefaultDuplexMode(PrintAttributes.DUPLEX_MODE_LONG_EDGE);
        printer.setMargins(PrintAttributes.Margins.NO_MARGINS);
        addPrinter(printer);
    }

    @Override
    public void discover() throws DiscoveryFailedException {

        if (this.account == null) {
            // Wrapped so that run() unwraps it. The callback then receives STATE_FAILED with a
            // LogonFailedException from getError().
            throw new DiscoveryFailedException(new LogonFailedException());
        }

        Configuration configuration = account.getConfiguration();
        //add printer configured on server
        if (configuration.getPrinters().getPrinters().size() > 0) {
            Map<String, String> configuredPrinters = configuration.getPrinters().getPrinters();
            for (Map.Entry<String, String> entry : configuredPrinters.entrySet()) {
                // The map key becomes the local printer id and the value the display name. For
                // example, an entry "p1" to "Floor 2" yields a printer with id p1 shown as Floor
                // 2.
                addConfiguredPrinter(entry.getKey(), entry.getValue());
            }
        }

    }
}
