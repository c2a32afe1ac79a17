/*
 * Discovery that always yields one virtual printer, which produces PDFs instead of sending pages
 * to a device. It is named with the given device name and uses the fixed local id PDF_PRINTER_ID.
 * It offers 600 dpi, ISO A1 to A4 with A4 as the default, no margins, and color only.
 */
package com.vellevio.printing.service;

import android.content.Context;
import android.print.PrintAttributes;

import com.vellevio.account.ccs.CCSAccount;

import java.util.ArrayList;
import java.util.List;

public class CcsPdfStorePrinterDiscovery extends BasicPrinterDiscovery {

    public static final String PDF_PRINTER_ID = "pdf_printer";

    private CCSAccount account;

    private String deviceName;
    private Context context;



    public CcsPdfStorePrinterDiscovery(PrinterDiscoveryCallback callback, Context context, CCSAccount account, String deviceName) {
        super(callback);
        this.context = context;
        this. account = account;
        this.deviceName = deviceName;
    }

    @Override
    public void discover() {
        //add PDF Printer
        DiscoveryPrinter pdfPrinter = new DiscoveryPrinter();
        // A supported color mode of COLOR is what makes CcsPrintService send jobs for this printer
        // to PdfOpenInPrintTask instead of CcsPrintTask.
        pdfPrinter.setSupportedColorModes(PrintAttributes.COLOR_MODE_COLOR);
        pdfPrinter.setLocalId(PDF_PRINTER_ID);

        pdfPrinter.setDisplayName(deviceName);
        List<PrintAttributes.Resolution> resolutions = new ArrayList<>();
        // One 600x600 dpi resolution, which also serves as the default, so the print dialog offers
        // no choice.
        PrintAttributes.Resolution mPrintResoution = new PrintAttributes.Resolution("600dpi", "600 dpi", 600, 600);
        resolutions.add(mPrintResoution);
        pdfPrinter.setResolutions(resolutions);
        pdfPrinter.setDefaultResolution(mPrintResoution);
        List<PrintAttributes.MediaSize> mediaSizes = new ArrayList<>();
        mediaSizes.add(PrintAttributes.MediaSize.ISO_A4);
        mediaSizes.add(PrintAttributes.MediaSize.ISO_A1);
        mediaSizes.add(PrintAttributes.MediaSize.ISO_A2);
        mediaSizes.add(PrintAttributes.MediaSize.ISO_A3);
        pdfPrinter.setMediaSizes(mediaSizes);
        pdfPrinter.setDefaultMediaSize(PrintAttributes.MediaSize.ISO_A4);
        pdfPrinter.setDefaultColorMode(PrintAttributes.COLOR_MODE_COLOR);
        pdfPrinter.setDefaultDuplexMode(PrintAttributes.DUPLEX_MODE_LONG_EDGE);
        pdfPrinter.setMargins(PrintAttributes.Margins.NO_MARGINS);
        // No failure path: run() reports STATE_SUCCESS with this single printer.
        addPrinter(pdfPrinter);

    }
}
