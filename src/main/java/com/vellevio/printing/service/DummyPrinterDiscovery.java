/*
 * Simulated discovery runnable: after sleeping delayMs, it reports one printer named printerName
 * with fixed capabilities and signals state 1.
 */
package com.vellevio.printing.service;

import android.print.PrintAttributes;

import java.util.ArrayList;
import java.util.List;

public class DummyPrinterDiscovery extends BasicPrinterDiscovery {

    private String printerName;
    /**
     * Sleep before discovery starts, in milliseconds.
     */
    private long delayMs;

    public DummyPrinterDiscovery(PrinterDiscoveryCallback printerDiscoveryCallback, String printerName, long delayMs) {
        super(printerDiscoveryCallback);
        this.printerName = printerName;
        this.delayMs = delayMs;
    }

    /**
     * Throws a DiscoveryFailedException whose cause is an InterruptedException.
     */
    private void simulateFailure() throws DiscoveryFailedException {
        try {
            throw new InterruptedException();
        }
        catch (InterruptedException e) {
            throw new DiscoveryFailedException("Something happened", e);
        }
    }

    /**
     * Builds the single printer: local id and display name both set to printerName, one 600×600
     * dpi resolution, A4, A1, A2 and A3 with A4 as default, color only, no margins and long-edge
     * duplex as default.
     */
    @Override
    public void discover() {

        DiscoveryPrinter basicPrinter = new DiscoveryPrinter();

        basicPrinter.setDefaultDuplexMode(DiscoveryPrinter.DUPLEX_TWO_SIDED_LONG);

        basicPrinter.setLocalId(printerName);
        basicPrinter.setDisplayName(printerName);

        List<PrintAttributes.Resolution> supportedResolutions = new ArrayList<>();

        PrintAttributes.Resolution resolution = new PrintAttributes.Resolution("600dpi", "600 dpi", 600, 600);
        supportedResolutions.add(resolution);

        basicPrinter.setResolutions(supportedResolutions);
        // The same Resolution object as the list entry, so the session's reference test flags it
        // as default.
        basicPrinter.setDefaultResolution(resolution);

        // mediasizes
        List<PrintAttributes.MediaSize> mediaSizes = new ArrayList<>();

        mediaSizes.add(PrintAttributes.MediaSize.ISO_A4);
        mediaSizes.add(PrintAttributes.MediaSize.ISO_A1);
        mediaSizes.add(PrintAttributes.MediaSize.ISO_A2);
        mediaSizes.add(PrintAttributes.MediaSize.ISO_A3);

        basicPrinter.setMediaSizes(mediaSizes);
        // The ISO_A4 constant is the same object added to the list above.
        basicPrinter.setDefaultMediaSize(PrintAttributes.MediaSize.ISO_A4);

        // COLOR_MODE_COLOR alone, value 2, so color is the only supported mode.
        basicPrinter.setSupportedColorModes(DiscoveryPrinter.COLOR_MODE_COLOR);
        basicPrinter.setDefaultColorMode(DiscoveryPrinter.COLOR_MODE_COLOR);

        basicPrinter.setMargins(PrintAttributes.Margins.NO_MARGINS);

        addPrinter(basicPrinter);
    }

    @Override
    public void run() {

        try {
            Thread.sleep(delayMs);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Reports state 1, which the session treats as success; a DiscoveryFailedException instead
        // reports state 2 with the exception's cause.
        try {
            if (false) {
                simulateFailure();
            }
            discover();
            // discovery successful
            setState(1);
        }
        catch (DiscoveryFailedException e) {
            e.printStackTrace();
            // discovery failed
            notifyState(2, e.getCause());
        }
    }
}
